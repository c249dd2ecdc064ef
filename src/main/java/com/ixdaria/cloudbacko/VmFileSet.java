package com.ixdaria.cloudbacko;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;

import java.util.ArrayList;

import lombok.Getter;

/**
 * The source files of the VM being overwritten
 */
public class VmFileSet
{
	@Getter
	private String vmName;
	@Getter
	private String configPath;
	private final ArrayList<String> diskFiles = new ArrayList<String>();
	@Getter
	private final ArrayList<String> files = new ArrayList<String>();

	public void setVmInfo(String vmName, String configPath)
	{
		this.vmName = vmName;
		this.configPath = configPath;
	}

	public void addDiskFile(String path)
	{
		diskFiles.add(path);
	}

	public void addFile(String path)
	{
		if (!files.contains(path))
		{
			files.add(path);
		}
	}

	/**
	 * Adds the VM's vmx when it is not there yet
	 */
	public void addVm(VmEntityConfig vmc)
	{
		addFile(vmc.getVmxPath());
	}

	/**
	 * Gets the directory, ending with its separator, of a disk in a directory of this name
	 */
	public String findDiskDirectory(String dirName)
	{
		for (String disk : diskFiles)
		{
			String sep = PathUtil.getSeparator(disk);
			int end = disk.lastIndexOf(sep);
			if (end < 0)
			{
				continue;
			}

			String dir = disk.substring(0, end);
			if (dir.substring(Math.max(dir.lastIndexOf(sep), dir.indexOf("] ") + 1) + 1).equals(dirName))
			{
				return dir + sep;
			}
		}
		return null;
	}

	/**
	 * Gets the disk at the target path, also with the instance folder after the disk path taken out
	 */
	public String findDiskFile(String targetPath, String vmDiskPath, String instanceId)
	{
		if (diskFiles.contains(targetPath))
		{
			return targetPath;
		}

		String prefix = vmDiskPath + instanceId + PathUtil.getSeparator(targetPath);
		if (targetPath.startsWith(prefix))
		{
			String path = vmDiskPath + targetPath.substring(prefix.length());
			if (diskFiles.contains(path))
			{
				return path;
			}
		}
		return null;
	}
}
