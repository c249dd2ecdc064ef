/* Stand-in for the maker's afc host config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VCenterException;

/**
 * A host, which needs its credentials to be added
 */
public class HostConfig extends ManagedEntityConfig
{
	private String user;
	private String password;

	public HostConfig(String id, String name, String path)
	{
		super("HostSystem", id, name, path);
	}

	public void setConnectionInfo(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	@Override
	public void create() throws Exception
	{
		if (user == null || password == null)
		{
			throw new VCenterException("No connection info for host " + name);
		}
		super.create();
	}
}
