package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.attrib.ManagedEntityConfig;
import com.vmware.vim25.DatastoreCapability;

import java.util.ArrayList;

import lombok.Getter;

/**
 * A backed-up VM whose disks are deltas of a given format
 */
public class DeltaDiskItem extends RestoreItem
{
	/**
	 * The format of the delta disks
	 */
	public enum DiskFormat
	{
		THIN, SESPARSE;

		public boolean isSupportedBy(DatastoreCapability capability)
		{
			return this == THIN ? capability.isPerFileThinProvisioningSupported() : Boolean.TRUE.equals(capability.getSeSparseSupported());
		}
	}

	@Getter
	private final DiskFormat diskFormat;

	public DeltaDiskItem(ManagedEntityConfig config, ArrayList<VmFileEntry> files, ErrorDetail detail, DiskFormat diskFormat)
	{
		super(config, files, detail);
		this.diskFormat = diskFormat;
	}
}
