/* Stand-in for the maker's afc VM file path, which can't be had. */
package com.ixdaria.afc.vmware;

/**
 * A path of a VM file on a datastore or on this machine
 */
public class VmFilePath
{
	private final String path;

	public VmFilePath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
