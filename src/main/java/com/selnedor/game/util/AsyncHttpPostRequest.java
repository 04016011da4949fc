/*
 * Runs a background task that POSTs a multipart/form-data body made of name-value fields and an
 * optional file attachment. The response text is then passed to a listener on the UI thread
 * together with the caller's cookie. The URL is the first argument to execute. The whole body is
 * built in memory first, so its exact byte length can be used for fixed-length streaming. Any null
 * result becomes onRequestFailed. A null result comes from a missing URL, nothing to post, an HTTP
 * status of 400 or more, or any exception.
 */
package com.selnedor.game.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class AsyncHttpPostRequest extends AsyncTask<String, Void, String>
{
	/**
	 * An int chosen by the caller and handed back unchanged to the listener, so one listener can
	 * tell its requests apart.
	 */
	private int cookie = 0;
	private Listener listener = null;
	private HttpPostRequestArgs requestArgs = null;
	private final int param_URL = 0;
	private final String CRLF = "\r\n";

	/**
	 * 
	 * @param cookie
	 *            the cookie
	 * @param listener
	 *            for responses or null
	 * @param requestArgs
	 *            arguments (params, attachment file with headers) or null
	 */
	public AsyncHttpPostRequest(int cookie, Listener listener, HttpPostRequestArgs requestArgs)
	{
		super();
		this.cookie = cookie;
		this.requestArgs = requestArgs;
		this.listener = listener;
	}

	private boolean hasDataToPost()
	{
		boolean existParams = false;
		if (requestArgs != null)
		{
			ArrayList<NameValuePair> params = requestArgs.getParams();
			HttpRequestAttachmentParams attachment = requestArgs.getAttachmentParams();
			// An attachment counts even if its file does not exist. In that case the body holds
			// only the fields and the closing boundary.
			existParams = ((params != null) && !params.isEmpty()) || (attachment != null);
		}
		return existParams;
	}

	@Override
	protected String doInBackground(String... sUrl)
	{
		// Empty or missing input returns null, and onPostExecute turns that into onRequestFailed.
		if ((sUrl.length < 1) || (sUrl[param_URL] == null) || sUrl[param_URL].isEmpty()) return null;

		if (!hasDataToPost()) return null;

		String result = null;
		// build multipart body, post it and read the response
		HttpURLConnection urlConnection = null;
		OutputStream urlOutput = null;
		String boundary = StringUtils.DefValue(requestArgs.getBoundary(), "shs-boundary");
		String contentType = "multipart/form-data; boundary=" + boundary;

		try
		{
			ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
			String charset = "UTF-8";
			// With autoflush, append still does not flush. The explicit flush calls are what put
			// the text parts into requestBody ahead of the raw file bytes written straight into
			// it.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(requestBody, charset), true);

			if (requestArgs.getParams() != null)
			{
				for (NameValuePair nvp : requestArgs.getParams())
				{
					// Each field part is a CRLF, the "--boundary" delimiter line, a
					// Content-Disposition header, a blank line and then the value.
					writer.append(CRLF).append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: form-data; name=\"").append(nvp.getName()).append("\";").append(CRLF);
					writer.append(CRLF).append(nvp.getValue()).append(CRLF).flush();
				}
			}

			HttpRequestAttachmentParams fileParam = requestArgs.getAttachmentParams();
			File uploadFile;

			if (fileParam != null)
			{
				uploadFile = new File(fileParam.getFilePath());

				if (uploadFile.exists())
				{
					// Write upload file binary data
					String attachPropertyName = StringUtils.DefValue(fileParam.getName(), "bin_file");

					String fileName = StringUtils.DefValue(fileParam.getFileName(), "file.bin");

					writer.append(CRLF).append("--" + boundary).append(CRLF);
					writer.append("Content-Disposition: attachment; name=\"").append(attachPropertyName).append("\";");
					writer.append(" filename=\"").append(fileName).append("\";").append(CRLF);
					writer.append(CRLF).flush();

					FileInputStream inputStream = new FileInputStream(uploadFile);
					FileChannel inChannel = inputStream.getChannel();
					WritableByteChannel outChannel = Channels.newChannel(requestBody);
					// Copies the file bytes directly into the in-memory body between the
					// attachment headers and the trailing CRLF.
					inChannel.transferTo(0, inChannel.size(), outChannel);
					inputStream.close();
					requestBody.flush();

					writer.append(CRLF).flush();
				}
			}
			// The closing delimiter "--boundary--" ends the multipart body.
			writer.append("--").append(boundary).append("--").append(CRLF).flush();
			requestBody.close();
			byte[] byteData = requestBody.toByteArray();

			URL pageUrl = new URL(sUrl[param_URL]);
			urlConnection = (HttpURLConnection) pageUrl.openConnection();

			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);//it is post request
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(false);
			// The size is known from the finished buffer, so the request is sent with that exact
			// length.
			urlConnection.setFixedLengthStreamingMode(byteData.length);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", contentType);

			// write paramsAndAttachment bytes
			urlOutput = urlConnection.getOutputStream();
			urlOutput.write(byteData);
			urlOutput.close();

			int resultCode = urlConnection.getResponseCode();
			// A status of 400 or more still has its error body read, but the result is then
			// discarded. Because redirects are not followed, a 3xx response body is returned as a
			// success.
			InputStream content = (resultCode >= 400) ? urlConnection.getErrorStream() : urlConnection.getInputStream();
			result = inputStream2String(content);
			if (resultCode >= 400) result = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			result = null;
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// Runs on the UI thread, and with no listener the result is simply discarded.
		if (this.listener != null)
		{
			if (result != null)
			{
				this.listener.onRequestSucceeded(this.cookie, result);
			}
			else
			{
				this.listener.onRequestFailed(this.cookie);
			}
		}
	}

	private String inputStream2String(InputStream input)
	{
		BufferedReader bRead = null;

		StringBuilder text = new StringBuilder();
		try
		{
			// Reads one character at a time using the platform default charset until end of
			// stream. Any read error makes the method return null.
			bRead = new BufferedReader(new InputStreamReader(input));
			do
			{
				int ch = bRead.read();
				if (ch == -1) break;
				text.append((char) ch);
			} while (true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			text = null;
		}

		if (bRead != null)
		{
			try
			{
				bRead.close();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}

		return (text != null) ? text.toString() : null;
	}

	public interface Listener
	{
		public void onRequestSucceeded(int cookie, String string);

		public void onRequestFailed(int cookie);
	}
}
