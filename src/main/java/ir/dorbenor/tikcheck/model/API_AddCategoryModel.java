package ir.dorbenor.tikcheck.model;

/**
 * Response for adding a category, with the category created.
 */
public class API_AddCategoryModel
{
	private int status;
	
	private String message;
	
	private CategoryModel category;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public CategoryModel getCategory()
	{
		return category;
	}
}
