/*
 * Base for dynamic handlers: each exchange is wrapped in a Request and passed to the subclass's
 * execute, and the returned string is written back as a UTF-8 HTML body. A callback parameter
 * wraps that result in a call, and any exception becomes a 500 page that shows the escaped stack
 * trace. The two context getters give the path under which a server registers the handler.
 */
package com.tallalia.request;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 此抽象类对象只是实现了获取request对象的。还有一些响应流的对象需要继承的类自己实现
 * 例如resposeBody的方法需要自己实现
 *
 */
public abstract class HttpResponseHandler extends Thread
		implements HttpHandler
{
	
	/**
	 * The server joins this prefix in front of context when it registers the handler, and
	 * subclasses can reassign either field before that happens.
	 */
	protected String baseContext = "/servlet";     //在当前的服务器服务内的处理之前必须加上此字符串来定位需要处理的内容
	protected String context = "/";

	@Override
	public void handle(HttpExchange httpExchange) throws IOException
	{
		String responseString = "";
		int status = 200;
		Request request = new Request(httpExchange);
		try
		{
			request.addResponseHeaders("Content-Type", "text/html; charset=utf-8");
			responseString = execute(request);
			// With callback=cb and a result of {"a":1}, the body becomes cb({"a":1}); only the
			// callback name is escaped.
			String callback = request.getParameter("callback");
			if (callback!=null)
				responseString=HTMLFilter.htmlSpecialChars(callback)+"("+responseString+")";
			
		}catch (Exception e)
		{
			status = 500;
			responseString = "505 file is not exist: <br/><br/>"+ getExceptionStack(e);
			e.printStackTrace();
		}finally
		{
			// This runs on success and on failure, so exactly one response is sent, and its length
			// must be the UTF-8 byte count rather than the char count.
			httpExchange.sendResponseHeaders(status, 
					responseString.getBytes("UTF-8").length);
			
			OutputStream out = httpExchange.getResponseBody();
			out.write(responseString.getBytes("UTF-8"));
			out.flush();
			request.close();
		}
	}
	
	
	public abstract String execute(Request request);
	
	
	/**
	 * 获取此对象针对的上下文
	 * @return
	 */
	public String getContext(){
		return this.context;
	}
	
	/**
	 * 获取此对象针对的请求地址前缀
	 * @return
	 */
	public String getBaseContext(){
		return this.baseContext;
	}
	
	
	/**
	 * 获取对象异常栈
	 * @param e
	 * @return
	 */
	protected String getExceptionStack(Exception e)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(HTMLFilter.htmlSpecialChars(String.valueOf(e.getMessage()))).append("<br/>");
		StackTraceElement[] elements = e.getStackTrace();
		for(int i=0;i<elements.length;i++)
			ret.append(HTMLFilter.htmlSpecialChars(elements[i].toString())).append("<br/>");
		return ret.toString();
	}
	
}
