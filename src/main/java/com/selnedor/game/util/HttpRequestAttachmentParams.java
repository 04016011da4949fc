/*
 * Describes one file to attach to a POST: the form part name, the file name sent for it and the
 * local path its bytes come from. Null name and fileName give "bin_file" and "file.bin", as the
 * request test shows.
 */
package com.selnedor.game.util;

public class HttpRequestAttachmentParams
{
	private String name;
	private String fileName;
	private String filePath;

	/** A null name or fileName is the default one */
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
