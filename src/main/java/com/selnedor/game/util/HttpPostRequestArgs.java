/*
 * Holds what a multipart POST sends: form fields, an optional file attachment and the boundary
 * string. AsyncHttpPostRequest takes the whole object and reads it through the getters.
 */
package com.selnedor.game.util;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class HttpPostRequestArgs
{
	private ArrayList<NameValuePair> params;
	private HttpRequestAttachmentParams attachmentParams;
	private String boundary;

	/** Any of them may be null; a null boundary is the default one */
	public HttpPostRequestArgs(ArrayList<NameValuePair> params, HttpRequestAttachmentParams attachmentParams, String boundary)
	{
		// No copy is made, so later changes to the caller's list show through getParams.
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
