/*
 * Read-only id and name that Gson fills inside the sign-in response.
 */
package ir.dorbenor.tikcheck.model;

/**
 * The school signed in.
 */
public class SchoolModel
{
	private int id;
	
	private String name;
	
	
	public int getId()
	{
		return id;
	}
	
	
	public String getName()
	{
		return name;
	}
}
