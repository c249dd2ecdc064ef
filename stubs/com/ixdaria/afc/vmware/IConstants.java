/* Stand-in for the maker's afc constants, which can't be had. */
package com.ixdaria.afc.vmware;

/**
 * vCenter constants
 */
public interface IConstants
{
	enum CheckVmRestoreTargetStatus
	{
		NoError, DatastoreNotFound, VmExistsInDatastore, VmExistsInInventory
	}
}
