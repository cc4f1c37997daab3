/*
 * Holds one participant as Gson reads it from the server's JSON, mapping the snake_case keys
 * full_name, national_code and category_id onto the fields. Only the name, grade, national code
 * and category have setters, so id and code come solely from the parsed JSON.
 */
package ir.dorbenor.tikcheck.model;

import com.google.gson.annotations.SerializedName;

/**
 * A participant. code is the 10-digit code printed and scanned on the sheets; grade is the grade
 * label.
 */
public class ParticipantModel
{
	private int id;
	
	private String code;
	
	@SerializedName("full_name")
	private String fullName;
	
	private String grade;
	
	@SerializedName("national_code")
	private String nationalCode;
	
	/**
	 * A plain int, so a response without category_id leaves it at 0.
	 */
	@SerializedName("category_id")
	private int categoryId;
	
	
	public int getId()
	{
		return id;
	}
	
	
	public String getCode()
	{
		return code;
	}
	
	
	public String getFullName()
	{
		return fullName;
	}
	
	
	public String getGrade()
	{
		return grade;
	}
	
	
	public String getNationalCode()
	{
		return nationalCode;
	}
	
	
	public int getCategoryId()
	{
		return categoryId;
	}
	
	
	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}
	
	
	public void setGrade(String grade)
	{
		this.grade = grade;
	}
	
	
	public void setNationalCode(String nationalCode)
	{
		this.nationalCode = nationalCode;
	}
	
	
	public void setCategoryId(int categoryId)
	{
		this.categoryId = categoryId;
	}
}
