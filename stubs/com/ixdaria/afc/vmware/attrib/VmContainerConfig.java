/* Stand-in for the maker's afc vApp config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VCenterException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A vApp, whose own files are restored before it is created
 */
public class VmContainerConfig extends ManagedEntityConfig
{
	private final Map<String, String> fileMap = new LinkedHashMap<String, String>();

	public VmContainerConfig(String id, String name, String path)
	{
		super("VirtualApp", id, name, path);
	}

	/**
	 * Records where a file of the vApp was restored
	 */
	public void mapFile(String source, String destination)
	{
		fileMap.put(source, destination);
	}

	@Override
	public void create() throws Exception
	{
		for (Map.Entry<String, String> e : fileMap.entrySet())
		{
			if (!new File(e.getValue()).exists())
			{
				throw new VCenterException("vApp file " + e.getKey() + " not found at " + e.getValue());
			}
		}
		super.create();
	}
}
