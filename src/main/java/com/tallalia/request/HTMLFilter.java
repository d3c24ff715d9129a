/*
 * Escapes five HTML special characters as entities; & goes first so the entities added afterwards
 * are not escaped twice.
 */
package com.tallalia.request;

/**
 * 把html的特殊字符转换为实体，防止输出的内容被当作html执行
 *
 */
public class HTMLFilter
{
	public static String htmlSpecialChars(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
