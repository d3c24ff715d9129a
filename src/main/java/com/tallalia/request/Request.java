/*
 * Wraps one HttpExchange so a handler can read the path, query and body, look up parameters and
 * add response headers. The body stream can only be read once, so getBody caches it, and
 * getParameterString and getParameter reuse that cache. For urlencoded form POSTs the body is
 * appended to the query, so parameters from both are searched, with the query first.
 */
package com.tallalia.request;

import com.tallalia.tool.AbsolutePath;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * 对HttpExchange的封装，处理器通过此对象读取请求内容和设置响应头
 *
 */
public class Request
{
	private HttpExchange httpExchange;
	private String body;     //请求体只能读取一次，读取后保存在这里

	public Request(HttpExchange httpExchange)
	{
		this.httpExchange = httpExchange;
	}

	/**
	 * 获取解码后的请求路径，不含参数
	 * @return
	 */
	public String getUri()
	{
		return httpExchange.getRequestURI().getPath();
	}

	/**
	 * 获取客户端发送的请求地址，含参数
	 * @return
	 */
	public String getUrl()
	{
		return httpExchange.getRequestURI().toString();
	}

	/**
	 * 获取请求体的内容
	 * @return
	 */
	public String getBody()
	{
		// Reads the body on the first call and caches it; an IOException is rethrown unchecked. An
		// empty body gives "", which is cached as well.
		if (body == null)
		{
			try
			{
				body = new String(httpExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
		return body;
	}

	/**
	 * 获取参数字符串，表单提交的POST请求把请求体也加在后面
	 * @return
	 */
	public String getParameterString()
	{
		String query = httpExchange.getRequestURI().getRawQuery();
		if (query == null) query = "";
		String contentType = getRequestHeadersValue("Content-Type");
		if ("POST".equalsIgnoreCase(httpExchange.getRequestMethod()) && contentType != null
				&& contentType.startsWith("application/x-www-form-urlencoded"))
		{
			// Example: query "aa=2" and body "cc=hello%21" give "aa=2&cc=hello%21"; with no query,
			// the body is used alone.
			query = query.length() == 0 ? getBody() : query + "&" + getBody();
		}
		return query;
	}

	/**
	 * 获取参数的第一个值，没有此参数时返回null
	 * @param name
	 * @return
	 */
	public String getParameter(String name)
	{
		// Splits on & and decodes key and value as UTF-8, where + becomes a space. The first
		// matching pair wins, a key with no = gives "", and the string is parsed again on every
		// call.
		for (String pair : getParameterString().split("&"))
		{
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8)))
				return i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
		}
		return null;
	}

	/**
	 * 获取请求头的第一个值
	 * @param name
	 * @return
	 */
	public String getRequestHeadersValue(String name)
	{
		return httpExchange.getRequestHeaders().getFirst(name);
	}

	/**
	 * 添加响应头
	 * @param name
	 * @param value
	 */
	public void addResponseHeaders(String name, String value)
	{
		httpExchange.getResponseHeaders().add(name, value);
	}

	/**
	 * 获取相对于当前工作目录的绝对路径
	 * @param path
	 * @return
	 */
	public String getRealPath(String path)
	{
		// Joins path onto the JVM's working directory (user.dir).
		return AbsolutePath.getConcatPath(System.getProperty("user.dir"), path);
	}

	/**
	 * 获取本地接收请求的ip地址
	 * @return
	 */
	public String getLocalAddr()
	{
		return httpExchange.getLocalAddress().getAddress().getHostAddress();
	}

	/**
	 * 获取本地接收请求的主机名
	 * @return
	 */
	public String getLocalName()
	{
		return httpExchange.getLocalAddress().getAddress().getHostName();
	}

	public void close()
	{
		httpExchange.close();
	}
}
