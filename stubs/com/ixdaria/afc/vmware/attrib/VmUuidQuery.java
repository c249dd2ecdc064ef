/* Stand-in for the maker's afc UUID query, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * Asks the user whether a VM's UUID is unique
 */
public class VmUuidQuery extends VmLockRequest
{
	public VmUuidQuery(String name, String path)
	{
		super(name, path);
	}
}
