/*
 * Mounts RequestTest, which the assertions expect at /servlet/aa, and a handler that always
 * throws, then captures System.out. It checks what RequestTest prints for a GET and for a form
 * POST, the escaped callback reply, and the 500 reply with escaped exception text.
 */
package com.tallalia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

/**
 * RequestTest挂在/servlet/aa上时打印的参数、请求体，以及callback和异常的响应
 */
public class RequestHandlerTest
{
	@Test
	public void requestTestPrintsParametersAndBody() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		HttpResponser server = new HttpResponser(port, "target");
		server.addHandler(new RequestTest());
		server.addHandler(new HttpResponseHandler()
		{
			{ context = "/fail"; }
			@Override
			public String execute(Request request)
			{
				throw new IllegalStateException("<b>boom</b>");
			}
		});
		server.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Swapped in after start and restored in finally; autoflush and UTF-8 match the decoding
		// done in the assertions.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		String base = "http://localhost:" + port + "/servlet";
		try
		{
			HttpURLConnection get = (HttpURLConnection) new URL(base + "/aa?aa=1&bb=x%20y").openConnection();
			assertEquals(200, get.getResponseCode());
			String out = printed.toString("UTF-8");
			// %20 in bb decodes to a space; an absent name prints null.
			assertTrue(out, out.contains("request.getParameter(\"aa\"):1\n"));
			assertTrue(out, out.contains("request.getParameter(\"bb\"):x y\n"));
			assertTrue(out, out.contains("request.getParameter(\"cc\"):null\n"));
			assertTrue(out, out.contains("/servlet/aa?aa=1&bb=x%20y\n"));

			// Cleared so the POST assertions only see output from that request.
			printed.reset();
			HttpURLConnection post = (HttpURLConnection) new URL(base + "/aa?aa=2").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream body = post.getOutputStream()) { body.write("cc=hello%21".getBytes("UTF-8")); }
			assertEquals(200, post.getResponseCode());
			out = printed.toString("UTF-8");
			// The raw body is printed undecoded, and the parameter string joins the query and then
			// the body with &.
			assertTrue(out, out.contains("\ncc=hello%21\n"));
			assertTrue(out, out.contains("request.getParameter(\"aa\"):2\n"));
			assertTrue(out, out.contains("request.getParameter(\"cc\"):hello!\n"));
			assertTrue(out, out.contains("\naa=2&cc=hello%21\n"));

			// The callback value <b> comes back entity-escaped, followed by ().
			assertEquals("&lt;b&gt;()", new String(new URL(base + "/aa?callback=%3Cb%3E").openStream().readAllBytes(), "UTF-8"));
			HttpURLConnection fail = (HttpURLConnection) new URL(base + "/fail").openConnection();
			assertEquals(500, fail.getResponseCode());
			String failed = new String(fail.getErrorStream().readAllBytes(), "UTF-8");
			// The exception message is entity-escaped inside the error body.
			assertTrue(failed, failed.startsWith("505 file is not exist: <br/><br/>&lt;b&gt;boom&lt;/b&gt;<br/>"));
		} finally
		{
			// Restores stdout before stopping the server, even on failure.
			System.setOut(stdout);
			server.stop();
		}
	}
}
