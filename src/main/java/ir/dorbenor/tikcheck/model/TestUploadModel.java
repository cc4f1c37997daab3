/*
 * Holds an upload payload that pairs a participant with a map from question id to chosen answer.
 * Gson serializes it under the keys participant and answers.
 */
package ir.dorbenor.tikcheck.model;

import java.util.HashMap;

import com.google.gson.annotations.SerializedName;

public class TestUploadModel
{
	@SerializedName("participant")
	private ParticipantModel participant;
	
	@SerializedName("answers")
	private HashMap<Integer, Integer> answers;
	
	
	/**
	 * answers must be set first, or put throws NullPointerException. A repeated questionId
	 * overwrites the earlier answer.
	 */
	public void changeAnswer(Integer questionId, Integer answer)
	{
		answers.put(questionId, answer);
	}
	
	
	public HashMap<Integer, Integer> getAnswers()
	{
		return answers;
	}
	
	
	public ParticipantModel getParticipant()
	{
		return participant;
	}
	
	
	public void setAnswers(HashMap<Integer, Integer> answers)
	{
		this.answers = answers;
	}
	
	
	public void setParticipant(ParticipantModel participant)
	{
		this.participant = participant;
	}
}
