/*
 * Holds the reply listing available tests, which Gson binds to the JSON keys status, message and
 * tests. getTests returns the stored list itself, and it is null if the key was absent.
 */
package ir.dorbenor.tikcheck.model;

import java.util.List;

public final class API_AvailableTestsModel
{
	private int status;
	
	private String message;
	
	private List<TestModel> tests;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public List<TestModel> getTests()
	{
		return tests;
	}
	
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	
	public void setTests(List<TestModel> tests)
	{
		this.tests = tests;
	}
}
