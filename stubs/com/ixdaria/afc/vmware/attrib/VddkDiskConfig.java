/* Stand-in for the maker's afc VDDK disk config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VmPathRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lombok.Getter;

/**
 * A base disk of a VM restored through VDDK
 */
public class VddkDiskConfig extends ManagedEntityConfig
{
	@Getter
	private final String diskFilePath;
	private final File source;

	public VddkDiskConfig(String diskKey, String diskFilePath, File source)
	{
		super("VirtualDisk", diskKey, diskKey, diskFilePath);
		this.diskFilePath = diskFilePath;
		this.source = source;
	}

	public String getDiskKey()
	{
		return id;
	}

	/**
	 * Writes the backed-up disk to a datastore path
	 */
	public void restore(String filePath, VmObjectRef folderRef, VmObjectRef hostRef) throws IOException
	{
		File target = new File(connection.resolveEnvironmentPath(new VmPathRequest(hostRef, filePath)));
		target.getParentFile().mkdirs();
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
