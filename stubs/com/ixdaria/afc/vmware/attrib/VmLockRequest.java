/* Stand-in for the maker's afc lock request, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.Getter;
import lombok.Setter;

/**
 * Asks the user to overwrite a VM
 */
@Getter
public class VmLockRequest
{
	private final String name;
	private final String path;
	@Setter
	private boolean confirmed;

	public VmLockRequest(String name, String path)
	{
		this.name = name;
		this.path = path;
	}
}
