/* Stand-in for the maker's afc state query, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * Asks the user whether to replace an existing entity
 */
public class VmStateQuery extends VmLockRequest
{
	public VmStateQuery(String name)
	{
		super(name, null);
	}
}
