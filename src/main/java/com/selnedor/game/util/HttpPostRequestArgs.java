package com.selnedor.game.util;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class HttpPostRequestArgs
{
	private ArrayList<NameValuePair> params;
	private HttpRequestAttachmentParams attachmentParams;
	private String boundary;

	/**
	 * @param params
	 *            form fields or null
	 * @param attachmentParams
	 *            attachment file or null
	 * @param boundary
	 *            multipart boundary or null for the default one
	 */
	public HttpPostRequestArgs(ArrayList<NameValuePair> params, HttpRequestAttachmentParams attachmentParams, String boundary)
	{
		this.params = params;
		this.attachmentParams = attachmentParams;
		this.boundary = boundary;
	}

	public ArrayList<NameValuePair> getParams()
	{
		return params;
	}

	public HttpRequestAttachmentParams getAttachmentParams()
	{
		return attachmentParams;
	}

	public String getBoundary()
	{
		return boundary;
	}
}
