/*
 * Derives the datastore list for a VM from the bracketed name at the start of its vmx path and
 * joins the names into one summary.
 */
package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.attrib.PoolInfo;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The datastores that a VM is migrated to: the one its vmx path names
 */
public class VmRestoreSpec
{
	@Getter
	private final ArrayList<PoolInfo> poolInfoList = new ArrayList<PoolInfo>();

	public VmRestoreSpec(VmEntityConfig vmInfo, boolean thin, boolean keepLocation)
	{
		String vmxPath = vmInfo.getVmxPath();
		// Takes the text between the leading bracket and the first ']', so "[ds1] web/web.vmx"
		// gives "ds1"; a path with no ']' throws StringIndexOutOfBoundsException.
		poolInfoList.add(new PoolInfo(vmxPath.substring(1, vmxPath.indexOf(']'))));
	}

	public String getPoolSummary()
	{
		StringBuilder summary = new StringBuilder();
		for (PoolInfo pool : poolInfoList)
		{
			// The separator goes in only before the second and later names, giving for example
			// "ds1" or "ds1, ds2"
			summary.append(summary.length() == 0 ? "" : ", ").append(pool.getDatastore());
		}
		return summary.toString();
	}
}
