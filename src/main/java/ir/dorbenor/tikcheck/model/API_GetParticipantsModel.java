/*
 * Holds a reply carrying participant records, which Gson binds to the JSON keys status, message
 * and participants. status is 0 and the other fields are null when their keys are missing from the
 * reply.
 */
package ir.dorbenor.tikcheck.model;

import java.util.List;

public class API_GetParticipantsModel
{
	private int status;
	
	private String message;
	
	private List<ParticipantModel> participants;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public List<ParticipantModel> getParticipants()
	{
		return participants;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setParticipants(List<ParticipantModel> participants)
	{
		this.participants = participants;
	}
}
