/*
 * Wraps a JDK HttpServer on the given port with the static-file handler at /, registers
 * HttpResponseHandler instances under their joined contexts, and runs them on a thread pool chosen
 * in start. Handlers must be added before start, and stop shuts down the server and then the pool.
 */
package com.tallalia.request;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpResponser
{
	private HttpServer _server;
	//默认的线程数量
	private static int DEFAULT_THREADNUM=0; //0 表示使用可拓展的线程池
	private int threadnum = DEFAULT_THREADNUM;
	private ExecutorService es;

	/**
	 * 创建server，默认拥有一个web处理模块
	 * @param port
	 * @throws IOException
	 */
	public HttpResponser(int port)
			throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(""));
	}

	public HttpResponser(int port, int threadnum) throws IOException
	{
		this.threadnum = threadnum;
		_server = HttpServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(""));
	}
	
	/**
	 * 创建server，默认拥有一个web处理模块
	 * @param port
	 * @throws IOException
	 */
	public HttpResponser(int port, String webrootPath)
	        throws IOException
	{
		_server = HttpServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(webrootPath));
	}

	public HttpResponser(int port, int threadnum, String webrootPath) throws IOException
	{
		this.threadnum = threadnum;
		_server = HttpServer.create(new InetSocketAddress(port), 0);
		_server.createContext("/", new HttpResponseWeb(webrootPath));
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
		// Two passes collapse up to four slashes: /servlet plus //x gives /servlet///x, then
		// /servlet//x, then /servlet/x. A context that is already registered makes createContext
		// throw.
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
		// The argument is the longest wait in seconds for open exchanges, so this call can block.
		if (_server!=null)
			_server.stop(1000);
		if (es!=null)
			es.shutdown();
	}
}
