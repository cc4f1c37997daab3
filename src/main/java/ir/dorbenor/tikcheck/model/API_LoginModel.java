package ir.dorbenor.tikcheck.model;

/**
 * Response for signing in: the token for later calls and the school signed in.
 */
public class API_LoginModel
{
	private int status;
	
	private String message;
	
	private String token;
	
	private SchoolModel school;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public String getToken()
	{
		return token;
	}
	
	
	public SchoolModel getSchool()
	{
		return school;
	}
}
