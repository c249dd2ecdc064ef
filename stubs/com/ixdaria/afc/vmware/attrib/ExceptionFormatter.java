/* Stand-in for the maker's afc exception formatter, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * Turns exceptions into text
 */
public class ExceptionFormatter
{
	public static String format(String text, Throwable t)
	{
		return text + ": " + describe(t);
	}

	/**
	 * Gets the exception's message, or its class name when it has none
	 */
	public static String describe(Throwable t)
	{
		String msg = t.getMessage();
		return msg == null || msg.isEmpty() ? t.getClass().getName() : msg;
	}
}
