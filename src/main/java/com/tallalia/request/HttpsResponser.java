/*
 * HTTPS counterpart of the plain server, with the same static-file handler at /, the same handler
 * registration and pool rules, and a TLS context built from a JKS keystore file. Every constructor
 * registers the / context and then calls setSSL. A bad keystore, password or key therefore makes
 * construction fail before start. main starts a server with the default WebRoot from command-line
 * arguments.
 */
package com.tallalia.request;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 基于https的服务器，默认拥有一个web处理模块
 *
 */
public class HttpsResponser
{
	private HttpsServer _server;
	//默认的线程数量
	private static int DEFAULT_THREADNUM=0; //0 表示使用可拓展的线程池
	/**
	 * Zero means a cached pool at start, and a positive value a fixed pool of that size.
	 */
	private int threadnum = DEFAULT_THREADNUM;
	private ExecutorService es;
	
	public HttpsResponser(String keystore, String keystorepass, String keypassword, int port)
	        throws IOException, UnrecoverableKeyException,
	        KeyManagementException, KeyStoreException,
	        NoSuchAlgorithmException, CertificateException
	{
		_server = HttpsServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(""));
		setSSL(keystore, keystorepass, keypassword);
	}

	public HttpsResponser(String keystore, String keystorepass, String keypassword, int port, int threadnum)
			throws IOException, UnrecoverableKeyException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException
	{
		this.threadnum = threadnum;
		_server = HttpsServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(""));
		setSSL(keystore, keystorepass, keypassword);
	}
	
	public HttpsResponser(String keystore, String keystorepass, String keypassword, int port, String webrootPath)
			throws IOException, UnrecoverableKeyException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException
	{
		_server = HttpsServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(webrootPath));
		setSSL(keystore, keystorepass, keypassword);
	}

	public HttpsResponser(String keystore, String keystorepass, String keypassword, int port, int threadnum, String webrootPath)
			throws IOException, UnrecoverableKeyException,
			KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException
	{
		this.threadnum = threadnum;
		_server = HttpsServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(webrootPath));
		setSSL(keystore, keystorepass, keypassword);
	}

	/**
	 * 添加处理器
	 * 
	 * @param handler
	 */
	public void addHandler(HttpResponseHandler handler)
	{
		String baseContext = handler.getBaseContext();
		String context = handler.getContext();
		context = baseContext+context;
		// The repeated replaceAll collapses runs of up to four slashes, so //servlet///x becomes
		// /servlet/x; an empty result falls back to /.
		context = context.replaceAll("//", "/");
		context = context.replaceAll("//", "/");
		if ("".equals(context))
		{
			context = "/";
		}
		_server.createContext(context, handler);
	}

	public void start()
	{
		if (this.threadnum==DEFAULT_THREADNUM)
		{
			// The executor must be set before start, and each call builds a new pool.
			es = Executors.newCachedThreadPool();
		}else
		{
			es = Executors.newFixedThreadPool(this.threadnum);
		}
		_server.setExecutor(es);
		_server.start();
	}

	public void stop()
	{
		// Waits up to 1000 seconds for current exchanges before the pool is shut down.
		if (_server!=null)
			_server.stop(1000);
		if (es!=null)
			es.shutdown();
	}

	public static void main(String[] args)
			throws Exception
	{
		//参数：keystore路径 keystore密码 key密码 端口
		new HttpsResponser(args[0], args[1], args[2], Integer.parseInt(args[3])).start();
	}
	
	
	/**
	 * 设置服务器使用ssl
	 * @throws FileNotFoundException 
	 * @throws CertificateException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws IOException 
	 * @throws UnrecoverableKeyException 
	 * @throws KeyManagementException 
	 */
	private void setSSL(String keystore, String keystorepass, String keypassword)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException, IOException,
			UnrecoverableKeyException, KeyManagementException
	{
		// The store password opens the keystore file, and the separate key password unlocks the
		// private key. A wrong store password fails in load, and a wrong key password fails in
		// kmf.init.
		KeyStore ks = KeyStore.getInstance("JKS");
		// try-with-resources closes the file even when load throws.
		try (FileInputStream in = new FileInputStream(keystore))
		{
			ks.load(in, keystorepass.toCharArray());
		}
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, keypassword.toCharArray());
		
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the platform defaults, so only this
		// server's own key material is supplied.
		sslContext.init(kmf.getKeyManagers(), null, null);
		
		/**
		 * 可以进一步的设置
		 */
		HttpsConfigurator httpsConfigurator = new HttpsConfigurator(sslContext);
		
		// This must be set before start, which the constructors ensure by calling this method.
		_server.setHttpsConfigurator(httpsConfigurator);
		
	}
}
