/* Stand-in for the maker's afc pool selection, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.AllArgsConstructor;

/**
 * The pools chosen for a migration
 */
@AllArgsConstructor
public class PoolSelection
{
	private final String summary;

	@Override
	public String toString()
	{
		return summary;
	}
}
