/* Stand-in for the maker's afc disk source of a registered VM, which can't be had. */
package com.ixdaria.afc.vmware;

import com.vmware.vim25.mo.VirtualMachine;

/**
 * Reads a registered VM's files from its vmx on the datastore
 */
public class VmDiskSourceAlt extends VmDiskSource
{
	public VmDiskSourceAlt(String vmxPath, VCenterConnection vCenter, VirtualMachine vm, Object x) throws Exception
	{
		super(vmxPath, vCenter, x);
	}
}
