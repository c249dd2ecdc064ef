/* Stand-in for the maker's afc storage pool, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A datastore to migrate to
 */
@Getter
@AllArgsConstructor
public class PoolInfo
{
	private final String datastore;
}
