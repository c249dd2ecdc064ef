/* Stand-in for the maker's afc path request, which can't be had. */
package com.ixdaria.afc.vmware;

import com.ixdaria.afc.vmware.attrib.VmObjectRef;

/**
 * A datastore path as seen from a host
 */
public class VmPathRequest
{
	private final VmObjectRef location;
	private final String path;

	public VmPathRequest(VmObjectRef location, String path)
	{
		this.location = location;
		this.path = path;
	}

	public VmObjectRef getLocation()
	{
		return location;
	}

	public String getPath()
	{
		return path;
	}
}
