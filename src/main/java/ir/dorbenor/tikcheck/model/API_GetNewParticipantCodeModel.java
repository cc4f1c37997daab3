/*
 * Holds the reply to a request for a new participant code, which Gson binds to the keys status,
 * message and new_participant_code.
 */
package ir.dorbenor.tikcheck.model;

import com.google.gson.annotations.SerializedName;

public class API_GetNewParticipantCodeModel
{
	private int status;
	
	private String message;
	
	@SerializedName("new_participant_code")
	private String newParticipantCode;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	/**
	 * The accessors are named getNewCode and setNewCode, but the JSON key stays
	 * new_participant_code through the field annotation.
	 */
	public String getNewCode()
	{
		return newParticipantCode;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setNewCode(String newParticipantCode)
	{
		this.newParticipantCode = newParticipantCode;
	}
}
