/*
 * Holds a reply carrying message records, which Gson binds to the JSON keys status, message and
 * messages. The singular message field is the server's text, while messages holds the list of
 * records.
 */
package ir.dorbenor.tikcheck.model;

import java.util.List;

public final class API_GetMessagesModel
{
	private int status;
	
	private String message;
	
	private List<MessageModel> messages;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public List<MessageModel> getMessages()
	{
		return messages;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setMessages(List<MessageModel> messages)
	{
		this.messages = messages;
	}
}
