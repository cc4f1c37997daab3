package ir.dorbenor.tikcheck.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response for exporting results, with the name of the file to download.
 */
public class API_ExportResultsModel
{
	private int status;
	
	private String message;
	
	@SerializedName("file_name")
	private String fileName;
	
	
	public int getStatus()
	{
		return status;
	}
	
	
	public String getMessage()
	{
		return message;
	}
	
	
	public String getFileName()
	{
		return fileName;
	}
}
