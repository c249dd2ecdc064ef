package com.ixdaria.cloudbacko;

import java.util.ArrayList;

import lombok.Getter;

/**
 * A base disk restored through VDDK and its deltas
 */
@Getter
public class VmVddkDiskGroup
{
	private final VmFileEntry baseFile;
	private final ArrayList<VmFileEntry> deltaFiles = new ArrayList<VmFileEntry>();

	public VmVddkDiskGroup(VmFileEntry baseFile)
	{
		this.baseFile = baseFile;
	}

	/**
	 * Gets the base, then the deltas
	 */
	public ArrayList<VmFileEntry> getAllFiles()
	{
		ArrayList<VmFileEntry> all = new ArrayList<VmFileEntry>();
		all.add(baseFile);
		all.addAll(deltaFiles);
		return all;
	}
}
