/*
 * Holds a reply carrying contact entries, which Gson binds to the JSON keys status, message and
 * contacts. Each accessor reads or replaces one field, and getContacts returns the stored list
 * itself.
 */
package ir.dorbenor.tikcheck.model;

import java.util.List;

public final class API_GetContactsModel
{
	private int status;
	
	private String message;
	
	private List<ContactModel> contacts;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public List<ContactModel> getContacts()
	{
		return contacts;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setContacts(List<ContactModel> contacts)
	{
		this.contacts = contacts;
	}
}
