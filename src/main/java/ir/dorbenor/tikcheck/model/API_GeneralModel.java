package ir.dorbenor.tikcheck.model;

/**
 * Response that carries only a status and a message.
 */
public class API_GeneralModel
{
	private int status;
	
	private String message;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
}
