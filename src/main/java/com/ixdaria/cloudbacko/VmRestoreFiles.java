/*
 * Sorts a VM's files into other files, logs, plain disk groups and VDDK disk groups; each list is
 * final and is filled through its getter.
 */
package com.ixdaria.cloudbacko;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The files of a VM to restore, in groups
 */
@Getter
public class VmRestoreFiles
{
	private final ArrayList<VmFileEntry> otherFiles = new ArrayList<VmFileEntry>();
	private final ArrayList<VmFileEntry> logFiles = new ArrayList<VmFileEntry>();
	private final ArrayList<VmDiskGroup> diskGroups = new ArrayList<VmDiskGroup>();
	private final ArrayList<VmVddkDiskGroup> vddkDiskGroups = new ArrayList<VmVddkDiskGroup>();
}
