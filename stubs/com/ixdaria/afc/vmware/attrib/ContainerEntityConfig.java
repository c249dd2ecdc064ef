/* Stand-in for the maker's afc ContainerEntityConfig, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * An entity that is not restored itself; only its children are
 */
public class ContainerEntityConfig extends ManagedEntityConfig
{
	public ContainerEntityConfig(String type, String id, String name, String path)
	{
		super(type, id, name, path);
	}
}
