package com.ixdaria.cloudbacko;

/**
 * A progress message whose text comes from Messages.properties
 */
public class ProgressMessage extends ErrorMessage
{
	public ProgressMessage(String key, String... args)
	{
		super(key, args);
	}
}
