/* Stand-in for the maker's afc path helpers, which can't be had. */
package com.ixdaria.afc.util;

/**
 * Path helpers
 */
public class PathUtil
{
	/**
	 * Gets the separator that a path uses: "\\" for a path with a backslash and no slash, else "/"
	 */
	public static String getSeparator(String path)
	{
		if (path != null && path.indexOf('\\') >= 0 && path.indexOf('/') < 0)
		{
			return "\\";
		}
		return "/";
	}
}
