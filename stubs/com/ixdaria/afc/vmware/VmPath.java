/* Stand-in for the maker's afc VM path, which can't be had. */
package com.ixdaria.afc.vmware;

/**
 * A path to resolve to its datastore form
 */
public class VmPath extends VmFilePath
{
	public VmPath(String path)
	{
		super(path);
	}
}
