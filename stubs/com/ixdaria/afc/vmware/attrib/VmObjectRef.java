/* Stand-in for the maker's afc object reference, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.vmware.vim25.mo.ManagedEntity;

/**
 * A reference to an inventory entity by its path
 */
public class VmObjectRef
{
	private final VCenterConnection vCenter;
	private final String path;

	public VmObjectRef(VCenterConnection vCenter, String path)
	{
		this.vCenter = vCenter;
		this.path = path;
	}

	public ManagedEntity getEntity()
	{
		return vCenter.findEntity(path);
	}

	public String getName()
	{
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}
}
