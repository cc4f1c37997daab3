package ir.dorbenor.tikcheck.utils;

/**
 * A failed server call: the HTTP code or the server's status, with its message.
 */
public class ApiException extends Exception
{
	private final int statusCode;
	
	private final String errorMessage;
	
	
	public ApiException(int statusCode, String errorMessage)
	{
		super(errorMessage);
		this.statusCode = statusCode;
		this.errorMessage = errorMessage;
	}
	
	
	public int getStatusCode()
	{
		return statusCode;
	}
	
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
