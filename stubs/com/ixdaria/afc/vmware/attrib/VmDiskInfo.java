/* Stand-in for the maker's afc delta disk info, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The base disk that a VDDK delta belongs to
 */
@Getter
@AllArgsConstructor
public class VmDiskInfo
{
	private final String baseDiskKey;
}
