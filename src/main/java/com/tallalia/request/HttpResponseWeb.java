/*
 * Serves static files from a directory resolved against the working directory, using WebRoot when
 * no path is given. handle maps the URI onto that directory and rejects any file whose canonical
 * path lies outside it. A bare root and any directory fall back to index.html, and files that
 * exist go to responseFile. responseFile adds caching headers and answers 304 when the client's
 * If-Modified-Since is not older than the file; missing files get a 404 and exceptions a 500 page.
 */
package com.tallalia.request;

import com.tallalia.tool.AbsolutePath;
import com.tallalia.tool.CalendarUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * 访问web根目录下的静态文件
 * 参数为相对于当前工作目录的web根目录，为空时使用WebRoot
 * 服务器自动在此目录下查找和返回请求的信息
 */
public class HttpResponseWeb
		implements HttpHandler
{
	protected String webroot;

	/**
	 * 设立web的站点的根目录
	 * @param webrootPath
	 */
	public HttpResponseWeb(String webrootPath)
	{
		if (webrootPath == null || webrootPath.trim().length() == 0)
		{
			webroot = getWebroot("WebRoot");
		}else
		{
			webroot = getWebroot(webrootPath);
		}
	}

	/**
	 * 获取web站点的根目录
	 * @param webroot
	 * @return
	 */
	protected String getWebroot(String webroot)
	{
		String absolutePath = System.getProperty("user.dir");
		return AbsolutePath.getConcatPath(absolutePath, webroot);
	}
	@Override
	public void handle(HttpExchange httpExchange) throws IOException
	{
		Request request = new Request(httpExchange);
		try
		{
			String uri = request.getUri();
			// A bare / becomes /index.html, while other directories are handled after the root
			// check.
			if (uri.equals("/")) uri += "index.html";
			String filepath = webroot + uri;
			File file = new File(filepath);
			String canonicalPath = file.getCanonicalPath();
			// The canonical form resolves .. segments, so with a webroot of /srv/WebRoot the URI
			// /../etc/x becomes /srv/etc/x and fails the prefix test that follows; adding a
			// trailing slash to both sides keeps /srv/WebRoot2 from matching /srv/WebRoot.
			canonicalPath = canonicalPath.replaceAll("\\\\", "/");
			System.out.println("web root path: " + webroot);
			System.out.println("request file path: " + filepath);
			System.out.println("file absolute path: " + file.getAbsolutePath());
			System.out.println("file canonical path: " + canonicalPath);
			/**
			 * 这里必须判断一下是否访问的是webroot下的文件
			 */
			if ((canonicalPath + "/").startsWith(webroot + "/"))
			{
				/**
				 * 判断是否是文件夹
				 */
				if (file.isDirectory())
				{
					// For example, /docs maps to /docs/index.html, and a directory without that
					// file falls through to the 404 below.
					if (!filepath.endsWith("/")) filepath += "/";
					filepath += "index.html";
					
					file = new File(filepath);
				}
				if (!file.exists())
				{
					response404(httpExchange, uri);
				}else
				{
					responseFile(httpExchange, file, request);
				}
			}else
			{
				response404(httpExchange, uri);
			}
		} catch (Exception e)
		{
			response500(httpExchange, e);
		} finally
		{
			request.close();
		}

	}

	private void response404(HttpExchange httpExchange, String uri)
			throws IOException
	{
		// The URI is echoed into the body, so it is escaped first.
		uri = HTMLFilter.htmlSpecialChars(uri);
		String error = "404: " + uri + " file is not exist";
		httpExchange.sendResponseHeaders(404, 
				error.getBytes("UTF-8").length);
		
		OutputStream out = httpExchange.getResponseBody();
		out.write(error.getBytes("UTF-8"));
		out.flush();

	}

	private void response500(HttpExchange httpExchange, Exception e)
			throws IOException
	{
		/**
		 * 表示发送的是一个500报错
		 */
		String error = "505 Server internal error: <br/><br/>" + getExceptionStack(e);
		httpExchange.sendResponseHeaders(500, 
				error.getBytes("UTF-8").length);
		OutputStream out = httpExchange.getResponseBody();
		out.write(error.getBytes("UTF-8"));
		out.flush();
	}

	private String getExceptionStack(Exception e)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(HTMLFilter.htmlSpecialChars(String.valueOf(e.getMessage()))).append("<br/>");
		StackTraceElement[] elements = e.getStackTrace();
		for (int i = 0; i < elements.length; i++)
			ret.append(HTMLFilter.htmlSpecialChars(elements[i].toString())).append("<br/>");
		return ret.toString();
	}

	private void responseFile(HttpExchange httpExchange, File file, Request request) throws IOException
	{
		
		// The file is opened before any header is sent, so an unreadable file throws into handle's
		// 500 path, and the finally block also closes it on the 304 return.
		FileInputStream fis = new FileInputStream(file);
		try
		{
			OutputStream out = httpExchange.getResponseBody();

			/**
			 * 时间校验
			 */
			Date hostDate = new Date(file.lastModified());
			
			request.addResponseHeaders("Server", "Http Web Server");
			request.addResponseHeaders("Cache-Control", "max-age=3600, must-revalidate");
			request.addResponseHeaders("Expires", tomorrowGMT(new Date()));
			// This header carries the raw millisecond count, not an HTTP date; a client that
			// echoes it back takes the digit branch below.
			request.addResponseHeaders("Last-Modified", String.valueOf(hostDate.getTime()));
			String clientDateStr = request.getRequestHeadersValue("If-Modified-Since");
			if (clientDateStr!=null && clientDateStr.length()!=0)
			{
				//浏览器送回Last-Modified的毫秒数，其他客户端发送标准的HTTP日期
				Date clientDate = clientDateStr.matches("\\d+") ? new Date(Long.parseLong(clientDateStr))
						: Date.from(ZonedDateTime.parse(clientDateStr, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
				// An RFC 1123 date has whole seconds, so for a file modified at 12:00:00.500 a
				// client date of 12:00:00 is smaller and the full file is sent again. An
				// unparsable date throws and becomes a 500.
				if (clientDate.getTime()>=hostDate.getTime())
				{
					httpExchange.sendResponseHeaders(304, 0);
					return;
				}
			}
			// The length is fixed from the file size, so the copy loop must write exactly that
			// many bytes, in 8192-byte blocks.
			httpExchange.sendResponseHeaders(200, file.length());
			
			byte[] bytes = new byte[8192];
			int len = 0;
			while ((len = fis.read(bytes)) != -1)
			{
				out.write(bytes, 0, len);
			}
			out.flush();
		} finally
		{
			fis.close();
		}

	}
	

	/**
	 * 获取明天的GMT时间
	 * @return
	 */
	public String tomorrowGMT(Date date)
	{
		// Adds one calendar day to the given time and formats it with Date.toGMTString for the
		// Expires header.
		Calendar cal = CalendarUtil.getLongCalendar(date);
		cal.add(Calendar.DATE, 1);
		return CalendarUtil.getLongDate(cal).toGMTString();
	}
}
