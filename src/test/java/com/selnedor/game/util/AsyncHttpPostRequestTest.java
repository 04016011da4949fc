/*
 * Tests AsyncHttpPostRequest against a local JDK HTTP server. Each listener result is recorded as
 * a line in m_calls, which the tests compare in order. One test checks the exact multipart body
 * and both the success and the 404 paths; the other checks that an empty URL fails.
 */
package com.selnedor.game.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncHttpPostRequestTest implements AsyncHttpPostRequest.Listener
{
	private final List<String> m_calls = new ArrayList<String>();

	private void execute(AsyncHttpPostRequest request, String url) throws Exception
	{
		// get waits up to 10 seconds for the background work. The listener is then called on the
		// main thread, so the looper must be idled before m_calls is checked.
		request.execute(url).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void onRequestSucceeded(int cookie, String reply)
	{
		m_calls.add(cookie + " succeeded: " + reply);
	}

	public void onRequestFailed(int cookie)
	{
		m_calls.add(cookie + " failed");
	}

	@Test
	public void postsParamsAndAttachmentAsMultipart() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/scores", exchange -> {
			// The Content-Type header goes into the same buffer ahead of the body, so one string
			// assertion checks both.
			body.write(exchange.getRequestHeaders().getFirst("Content-Type").getBytes());
			exchange.getRequestBody().transferTo(body);
			// 7 is the byte length of "stored\n", so the listener sees the reply with its newline.
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("stored\n".getBytes());
			exchange.close();
		});
		server.start();
		String replay = Files.writeString(Files.createTempFile("replay", ".bin"), "replay-bytes").toString();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(List.of(new BasicNameValuePair("player", "ann"), new BasicNameValuePair("score", "42")));
		// Null attachment name, file name and boundary; the expected body shows the defaults
		// "bin_file", "file.bin" and "shs-boundary".
		HttpPostRequestArgs args = new HttpPostRequestArgs(params, new HttpRequestAttachmentParams(null, null, replay), null);
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			execute(new AsyncHttpPostRequest(7, this, args), url + "/scores");
			// no context here: the server answers 404
			execute(new AsyncHttpPostRequest(8, this, args), url + "/missing");
		}
		finally
		{
			// Stopping in finally releases the port even when a request throws.
			server.stop(0);
		}
		// Each field is its own part, in list order, followed by the attachment carrying the
		// file's bytes, then the closing boundary with two trailing dashes.
		assertEquals("multipart/form-data; boundary=shs-boundary\r\n--shs-boundary\r\nContent-Disposition: form-data; name=\"player\";\r\n\r\nann\r\n"
				+ "\r\n--shs-boundary\r\nContent-Disposition: form-data; name=\"score\";\r\n\r\n42\r\n"
				+ "\r\n--shs-boundary\r\nContent-Disposition: attachment; name=\"bin_file\"; filename=\"file.bin\";\r\n\r\nreplay-bytes\r\n--shs-boundary--\r\n", body.toString());
		// Cookies 7 and 8 tell the two results apart; the 404 gives onRequestFailed with no reply.
		assertEquals(List.of("7 succeeded: stored\n", "8 failed"), m_calls);
	}

	@Test
	public void emptyUrlFails() throws Exception
	{
		// Null args are accepted; the empty URL is reported as failed under cookie 3.
		execute(new AsyncHttpPostRequest(3, this, null), "");
		assertEquals(List.of("3 failed"), m_calls);
	}
}
