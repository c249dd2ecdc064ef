/* Stand-in for the maker's afc host credentials, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.Getter;
import lombok.Setter;

/**
 * The credentials to add a host with
 */
@Getter
@Setter
public class HostConnectionInfo
{
	private final String name;
	private String user;
	private String password;

	public HostConnectionInfo(String name)
	{
		this.name = name;
	}
}
