/* Stand-in for the maker's afc VDDK VM config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VCenterConnection;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * A VM whose disks are restored through VDDK
 */
public class VddkVmConfig extends VmEntityConfig
{
	@Getter
	private final ArrayList<ManagedEntityConfig> deviceConfigs = new ArrayList<ManagedEntityConfig>();
	@Getter
	@Setter
	private boolean revertPending;

	public VddkVmConfig(String id, String name, String path, String vmxPath, String hostPath)
	{
		super(id, name, path, vmxPath, hostPath);
	}

	@Override
	public void setConnection(VCenterConnection connection)
	{
		super.setConnection(connection);
		for (ManagedEntityConfig mc : deviceConfigs)
		{
			mc.setConnection(connection);
		}
	}

	/**
	 * Ends the VDDK restore: reverts a pending change, or commits it
	 */
	public void finish(boolean commit)
	{
		revertPending = false;
		connection.logTask((commit ? "VDDK restore committed for " : "VDDK restore reverted for ") + name);
	}
}
