/* Stand-in for the maker's afc VM disk source, which can't be had. */
package com.ixdaria.afc.vmware;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a VM's files from its vmx on the datastore
 */
public class VmDiskSource extends VmInventoryItem
{
	private static final Pattern ENTRY = Pattern.compile("^\\s*([^=\\s]+)\\s*=\\s*\"(.*)\"\\s*$");

	public VmDiskSource(String vmxPath, VCenterConnection vCenter, Object x) throws Exception
	{
		config = new VmFilePath(vmxPath);
		String folder = vmxPath.substring(0, vmxPath.lastIndexOf('/') + 1);
		File vmx = new File(vCenter.resolveEnvironmentPath(new VmPathRequest(null, vmxPath)));

		for (String line : Files.readAllLines(vmx.toPath()))
		{
			Matcher m = ENTRY.matcher(line);
			if (!m.matches())
			{
				continue;
			}

			String key = m.group(1);
			String value = m.group(2);
			String path = value.startsWith("[") ? value : folder + value;
			if ("displayName".equals(key))
			{
				name = value;
			}
			else if (key.endsWith(".fileName") && value.endsWith(".vmdk"))
			{
				disks.add(new VmFilePath(path));
			}
			else if (value.startsWith("[") && !value.startsWith(folder))
			{
				extraFiles.add(new VmFilePath(path));
			}
		}

		for (File f : vmx.getParentFile().listFiles())
		{
			String path = folder + f.getName();
			if (disks.stream().noneMatch(d -> d.getPath().equals(path)))
			{
				files.add(new VmFilePath(path));
			}
		}
	}
}
