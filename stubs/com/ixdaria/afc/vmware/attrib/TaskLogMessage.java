/* Stand-in for the maker's afc task message, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * A task on an entity, for the log
 */
public class TaskLogMessage
{
	private final String text;

	public TaskLogMessage(String key, String name, String path)
	{
		this(key, name, path, null);
	}

	public TaskLogMessage(String key, String name, String path, String text)
	{
		this.text = key + ": " + name + " (" + path + ")" + (text == null ? "" : " " + text);
	}

	@Override
	public String toString()
	{
		return text;
	}
}
