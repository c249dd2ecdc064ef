/* Stand-in for the maker's afc VM inventory item, which can't be had. */
package com.ixdaria.afc.vmware;

import java.util.ArrayList;

/**
 * The files of a VM as its config names them
 */
public class VmInventoryItem
{
	protected String name;
	protected VmFilePath config;
	protected final ArrayList<VmFilePath> disks = new ArrayList<VmFilePath>();
	protected final ArrayList<VmFilePath> files = new ArrayList<VmFilePath>();
	protected final ArrayList<VmFilePath> extraFiles = new ArrayList<VmFilePath>();
	protected ArrayList<String> fileList;

	/**
	 * Gets the disk key of a path: the path without ".vmdk" and an extent suffix
	 */
	public static String getDiskKey(String path)
	{
		return path.replaceFirst("(-flat|-delta|-s\\d{3})?\\.vmdk$", "");
	}

	public String getName()
	{
		return name;
	}

	public VmFilePath getConfig()
	{
		return config;
	}

	public ArrayList<VmFilePath> getDisks()
	{
		return disks;
	}

	public ArrayList<VmFilePath> getFiles()
	{
		return files;
	}

	public ArrayList<VmFilePath> getExtraFiles()
	{
		return extraFiles;
	}

	public void setFileList(ArrayList<String> fileList)
	{
		this.fileList = fileList;
	}
}
