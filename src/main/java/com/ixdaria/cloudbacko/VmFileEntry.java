package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.attrib.VddkDiskConfig;
import com.ixdaria.afc.vmware.attrib.VmDiskInfo;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * A backed-up file and the directory and name it is restored to
 */
@Getter
@Setter
public class VmFileEntry
{
	private final File backupFile;
	private String directory;
	private String fileName;
	/** The directory at backup time; files from one source folder share it */
	private final String pathKey;
	/** Set for a base disk restored through VDDK */
	private VddkDiskConfig vddkDisk;
	/** Set for a VDDK delta */
	private VmDiskInfo deltaDiskInfo;

	public VmFileEntry(File backupFile, String directory, String fileName)
	{
		this.backupFile = backupFile;
		this.directory = directory;
		this.fileName = fileName;
		this.pathKey = directory;
	}

	public String getLocation()
	{
		return directory;
	}
}
