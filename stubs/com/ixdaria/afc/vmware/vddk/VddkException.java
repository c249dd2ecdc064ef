/* Stand-in for the maker's afc VDDK error, which can't be had. */
package com.ixdaria.afc.vmware.vddk;

/**
 * A VDDK error
 */
public class VddkException extends Exception
{
	public VddkException(String msg)
	{
		super(msg);
	}
}
