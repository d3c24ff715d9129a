/*
 * Joins paths with / only.
 */
package com.tallalia.tool;

/**
 * 路径拼接工具，统一使用/作为分隔符
 *
 */
public class AbsolutePath
{
	/**
	 * 用一个/连接两个路径，反斜杠转换为/，结尾不带/
	 * @param base
	 * @param path 为空时返回base
	 * @return
	 */
	public static String getConcatPath(String base, String path)
	{
		String ret = base.replace('\\', '/');
		if (path != null && path.length() != 0)
			ret = ret.replaceAll("/+$", "") + "/" + path.replace('\\', '/').replaceAll("^/+", "");
		// Example: base "C:\a\" and path "\b\" give "C:/a/b". The lookbehind keeps a lone "/" as
		// it is.
		return ret.replaceAll("(?<=.)/+$", "");
	}
}
