/*
 * Generates a fresh self-signed RSA key in a JKS keystore with keytool and sets up a client that
 * trusts only that key. It then starts HttpsResponser with the keystore and checks over TLS that /
 * serves the root index. It also checks that a handler with context /hi answers at /servlet/hi
 * using its name parameter.
 */
package com.tallalia.request;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * 用测试时生成的JKS证书启动https服务器，读取静态文件和处理器的响应
 */
public class HttpsResponserTest
{
	@Test
	public void servesOverTls() throws Exception
	{
		File keystore = new File("target/test.jks");
		// Deleted first because keytool refuses to generate a key pair under an alias that already
		// exists in the keystore.
		keystore.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keystore", keystore.getPath(), "-storetype", "JKS",
				"-storepass", "storepass", "-keypass", "keypass", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		// Exit code 0 means the keystore was written.
		assertEquals(0, keytool.waitFor());
		new File("target/tlsroot").mkdirs();
		Files.writeString(new File("target/tlsroot/index.html").toPath(), "tls home");

		KeyStore trusted = KeyStore.getInstance("JKS");
		trusted.load(new FileInputStream(keystore), "storepass".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext client = SSLContext.getInstance("TLS");
		// Null key managers mean the client presents no certificate and only trusts the generated
		// one.
		client.init(null, tmf.getTrustManagers(), null);

		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		HttpsResponser server = new HttpsResponser(keystore.getPath(), "storepass", "keypass", port, "target/tlsroot");
		server.addHandler(new HttpResponseHandler()
		{
			{ context = "/hi"; }
			@Override
			public String execute(Request request)
			{
				return "hello " + request.getParameter("name");
			}
		});
		server.start();
		try
		{
			assertEquals("tls home", get(client, "https://localhost:" + port + "/"));
			assertEquals("hello tls", get(client, "https://localhost:" + port + "/servlet/hi?name=tls"));
		} finally
		{
			server.stop();
		}
	}

	private static String get(SSLContext client, String url) throws Exception
	{
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		c.setSSLSocketFactory(client.getSocketFactory());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
