/* Stand-in for the maker's afc config constants, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * Config constants
 */
public interface IConfigUtils
{
	enum FileType
	{
		VmConfigFile, VmOtherFile
	}
}
