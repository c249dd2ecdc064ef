/* Stand-in for the maker's afc error wrapper, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.AllArgsConstructor;

/**
 * An error message with an optional detail
 */
@AllArgsConstructor
public class ErrorWrapper
{
	private final String message;
	private final String detail;

	public String getMessage()
	{
		return detail == null ? message : message + ": " + detail;
	}
}
