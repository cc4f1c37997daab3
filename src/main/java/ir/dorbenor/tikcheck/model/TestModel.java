package ir.dorbenor.tikcheck.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A test. sheetType 1 is the 60-question sheet, 2 the 200-question sheet; grades holds grade codes.
 * toString gives the name, which the drop-down list shows.
 */
public class TestModel
{
	private int id;
	
	private String name;
	
	private String date;
	
	@SerializedName("sheet_type")
	private int sheetType;
	
	private List<Integer> grades;
	
	
	public int getId()
	{
		return id;
	}
	
	
	public String getName()
	{
		return name;
	}
	
	
	public String getDate()
	{
		return date;
	}
	
	
	public int getSheetType()
	{
		return sheetType;
	}
	
	
	public List<Integer> getGrades()
	{
		return grades;
	}
	
	
	@Override
	public String toString()
	{
		return name;
	}
}
