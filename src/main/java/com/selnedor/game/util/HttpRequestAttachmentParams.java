package com.selnedor.game.util;

public class HttpRequestAttachmentParams
{
	private String name;
	private String fileName;
	private String filePath;

	/**
	 * @param name
	 *            form field name or null for the default one
	 * @param fileName
	 *            file name sent to the server or null for the default one
	 * @param filePath
	 *            path of the file to send
	 */
	public HttpRequestAttachmentParams(String name, String fileName, String filePath)
	{
		this.name = name;
		this.fileName = fileName;
		this.filePath = filePath;
	}

	public String getName()
	{
		return name;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFilePath()
	{
		return filePath;
	}
}
