/*
 * Starts an HttpResponser on a free port with target/webtest as its root and checks, over real
 * HTTP, that the index is served for / and for a folder, and that a missing file gets a 404 with
 * its text. Paths that climb out of the root, including a sibling sharing its name prefix, also
 * get 404. If-Modified-Since, given as the returned Last-Modified or as a far-future date, gets
 * 304.
 */
package com.tallalia.request;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * web根目录下的静态文件：首页、文件夹的首页、404、越出根目录(包括同名前缀的兄弟目录)和304(毫秒数和HTTP日期)
 */
public class HttpResponseWebTest
{
	@Test
	public void servesWebRootFiles() throws Exception
	{
		new File("target/webtest/sub").mkdirs();
		Files.writeString(new File("target/webtest/index.html").toPath(), "home");
		Files.writeString(new File("target/webtest/sub/index.html").toPath(), "sub home");
		Files.writeString(new File("target/outside.txt").toPath(), "outside");
		new File("target/webtest2").mkdirs();
		Files.writeString(new File("target/webtest2/sibling.txt").toPath(), "sibling");
		int port;
		// Binds port 0 to learn a free port, then releases it so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		HttpResponser server = new HttpResponser(port, "target/webtest");
		server.start();
		String base = "http://localhost:" + port;
		try
		{
			assertEquals("home", new String(new URL(base + "/").openStream().readAllBytes(), "UTF-8"));
			assertEquals("sub home", new String(new URL(base + "/sub").openStream().readAllBytes(), "UTF-8"));

			HttpURLConnection missing = (HttpURLConnection) new URL(base + "/nope.html").openConnection();
			assertEquals(404, missing.getResponseCode());
			assertEquals("404: /nope.html file is not exist", new String(missing.getErrorStream().readAllBytes(), "UTF-8"));
			HttpURLConnection climb = (HttpURLConnection) new URL(base + "/../outside.txt").openConnection();
			assertEquals(404, climb.getResponseCode());
			// target/webtest2 shares the prefix target/webtest, so this checks that containment is
			// not a plain string-prefix test.
			HttpURLConnection sibling = (HttpURLConnection) new URL(base + "/../webtest2/sibling.txt").openConnection();
			assertEquals(404, sibling.getResponseCode());

			HttpURLConnection first = (HttpURLConnection) new URL(base + "/sub/index.html").openConnection();
			assertEquals(200, first.getResponseCode());
			HttpURLConnection again = (HttpURLConnection) new URL(base + "/sub/index.html").openConnection();
			again.setRequestProperty("If-Modified-Since", first.getHeaderField("Last-Modified"));
			assertEquals(304, again.getResponseCode());
			HttpURLConnection dated = (HttpURLConnection) new URL(base + "/sub/index.html").openConnection();
			dated.setRequestProperty("If-Modified-Since", "Fri, 01 Jan 2100 00:00:00 GMT");
			assertEquals(304, dated.getResponseCode());
		} finally
		{
			// Stops the server even when an assertion fails, so later tests do not find the port
			// still held.
			server.stop();
		}
	}
}
