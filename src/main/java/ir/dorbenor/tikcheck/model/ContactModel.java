/*
 * Holds one contact entry as a name and a value. The underscore field names are the JSON keys Gson
 * binds to, and the accessors keep those names.
 */
package ir.dorbenor.tikcheck.model;

public final class ContactModel
{
	private String contact_name;
	
	private String contact_value;
	
	
	public String getContact_name()
	{
		return contact_name;
	}
	
	
	public String getContact_value()
	{
		return contact_value;
	}
	
	
	public void setContact_name(String contact_name)
	{
		this.contact_name = contact_name;
	}
	
	
	public void setContact_value(String contact_value)
	{
		this.contact_value = contact_value;
	}
}
