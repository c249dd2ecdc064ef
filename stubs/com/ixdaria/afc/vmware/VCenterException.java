/* Stand-in for the maker's afc vCenter error, which can't be had. */
package com.ixdaria.afc.vmware;

/**
 * An error from the vCenter server
 */
public class VCenterException extends Exception
{
	public VCenterException(String msg)
	{
		super(msg);
	}

	public VCenterException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
