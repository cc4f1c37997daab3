package ir.dorbenor.tikcheck.model;

/**
 * A participant category. toString gives the name, which the drop-down lists show and filter on.
 */
public class CategoryModel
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
	
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	@Override
	public String toString()
	{
		return name;
	}
}
