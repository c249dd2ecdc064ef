package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.attrib.ManagedEntityConfig;

import java.util.ArrayList;

import lombok.Getter;

/**
 * A backed-up entity with its files
 */
public class RestoreItem
{
	final ManagedEntityConfig config;
	@Getter
	private final ArrayList<VmFileEntry> files;
	@Getter
	private final ErrorDetail detail;

	public RestoreItem(ManagedEntityConfig config, ArrayList<VmFileEntry> files, ErrorDetail detail)
	{
		this.config = config;
		this.files = files;
		this.detail = detail;
	}

	/**
	 * Gets the entity's config, attached to the connection
	 */
	public ManagedEntityConfig getEntityConfig(VCenterConnection vCenter)
	{
		config.setConnection(vCenter);
		return config;
	}
}
