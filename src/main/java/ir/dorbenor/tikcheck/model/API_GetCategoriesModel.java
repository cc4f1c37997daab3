/*
 * Holds a reply carrying category records, which Gson binds to the JSON keys status, message and
 * categories. Setters replace the stored references and getters hand them back, so callers share
 * one list.
 */
package ir.dorbenor.tikcheck.model;

import java.util.List;

public class API_GetCategoriesModel
{
	private int status;
	
	private String message;
	
	private List<CategoryModel> categories;
	
	
	public List<CategoryModel> getCategories()
	{
		return categories;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public void setCategories(List<CategoryModel> categories)
	{
		this.categories = categories;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
}
