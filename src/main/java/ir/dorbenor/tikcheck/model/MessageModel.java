package ir.dorbenor.tikcheck.model;

import com.google.gson.annotations.SerializedName;

/**
 * An inbox message. text may hold HTML. isNew marks a message the school has not seen yet.
 */
public class MessageModel
{
	private String date;
	
	private String time;
	
	private String text;
	
	@SerializedName("is_new")
	private boolean isNew;
	
	
	public String getDate()
	{
		return date;
	}
	
	
	public String getTime()
	{
		return time;
	}
	
	
	public String getText()
	{
		return text;
	}
	
	
	public boolean isNew()
	{
		return isNew;
	}
}
