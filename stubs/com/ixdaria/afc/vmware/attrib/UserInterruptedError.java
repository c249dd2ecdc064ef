/* Stand-in for the maker's afc interruption error, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * The user stopped the job
 */
public class UserInterruptedError extends Error
{
	public UserInterruptedError(String msg)
	{
		super(msg);
	}
}
