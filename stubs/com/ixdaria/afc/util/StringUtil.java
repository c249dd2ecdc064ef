/* Stand-in for the maker's afc string helpers, which can't be had. */
package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * String helpers
 */
public class StringUtil
{
	/**
	 * Splits the text on the literal separator; empty parts are dropped
	 */
	public static String[] split(String text, String sep)
	{
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		while (start <= text.length())
		{
			int pos = text.indexOf(sep, start);
			if (pos < 0)
			{
				pos = text.length();
			}
			if (pos > start)
			{
				parts.add(text.substring(start, pos));
			}
			start = pos + sep.length();
		}
		return parts.toArray(new String[0]);
	}
}
