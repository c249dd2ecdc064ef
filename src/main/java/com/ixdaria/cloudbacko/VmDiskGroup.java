/*
 * Groups a disk's descriptor files with its extent files, filled by callers through the list
 * getters.
 */
package com.ixdaria.cloudbacko;

import java.util.ArrayList;

import lombok.Getter;

/**
 * A disk: its descriptors and extents
 */
@Getter
public class VmDiskGroup
{
	private final ArrayList<VmFileEntry> mainFiles = new ArrayList<VmFileEntry>();
	private final ArrayList<VmFileEntry> extentFiles = new ArrayList<VmFileEntry>();

	public VmFileEntry getMainFile()
	{
		// The first descriptor added; throws IndexOutOfBoundsException when no descriptor was
		// added
		return mainFiles.get(0);
	}
}
