/*
 * Holds the reply to adding a participant, which Gson fills from JSON: status, message, a new
 * participant code and the participant record. Each field has a plain getter and setter.
 */
package ir.dorbenor.tikcheck.model;

import com.google.gson.annotations.SerializedName;

public class API_AddParticipantModel
{
	private int status;
	
	private String message;
	
	/**
	 * Gson binds this field to the JSON key new_participant_code; the fields without an annotation
	 * bind by their own names.
	 */
	@SerializedName("new_participant_code")
	private String newParticipantCode;
	
	private ParticipantModel participant;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public String getNewParticipantCode()
	{
		return newParticipantCode;
	}
	
	
	public ParticipantModel getParticipant()
	{
		return participant;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setNewParticipantCode(String newParticipantCode)
	{
		this.newParticipantCode = newParticipantCode;
	}
	
	
	public void setParticipant(ParticipantModel participant)
	{
		this.participant = participant;
	}
	
}
