/* Stand-in for the maker's afc optional entity config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.Getter;
import lombok.Setter;

/**
 * An entity that the user may leave out of the restore
 */
public class OptionalEntityConfig extends ManagedEntityConfig
{
	@Getter
	@Setter
	private boolean excluded;

	public OptionalEntityConfig(String type, String id, String name, String path)
	{
		super(type, id, name, path);
	}
}
