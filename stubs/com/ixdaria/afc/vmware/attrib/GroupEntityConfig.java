/* Stand-in for the maker's afc GroupEntityConfig, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * An entity that is not restored itself; only its children are
 */
public class GroupEntityConfig extends ManagedEntityConfig
{
	public GroupEntityConfig(String type, String id, String name, String path)
	{
		super(type, id, name, path);
	}
}
