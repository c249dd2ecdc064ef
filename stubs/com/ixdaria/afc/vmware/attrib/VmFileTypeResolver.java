/* Stand-in for the maker's afc file type resolver, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

/**
 * Tells a VM file's type from its name
 */
public class VmFileTypeResolver
{
	public static IConfigUtils.FileType getFileType(String path)
	{
		return path.matches(".*\\.(vmx|vmxf|vmsd|nvram)") ? IConfigUtils.FileType.VmConfigFile : IConfigUtils.FileType.VmOtherFile;
	}
}
