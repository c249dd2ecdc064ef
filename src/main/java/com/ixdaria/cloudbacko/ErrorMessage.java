/*
 * Keeps a message key and its arguments, and formats them only when the text is asked for.
 */
package com.ixdaria.cloudbacko;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message whose text comes from Messages.properties
 */
public class ErrorMessage
{
	/**
	 * Loaded once, when the class is initialised, for the default locale
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.ixdaria.cloudbacko.Messages");

	private final String key;
	private final String[] args;

	public ErrorMessage(String key, String... args)
	{
		this.key = key;
		this.args = args;
	}

	public String getMessage()
	{
		// The cast passes the arguments as the varargs array itself, so {0}, {1} and so on map to
		// them in order; a key absent from the bundle throws MissingResourceException.
		return MessageFormat.format(MESSAGES.getString(key), (Object[]) args);
	}

	@Override
	public String toString()
	{
		return getMessage();
	}
}
