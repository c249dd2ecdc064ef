package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.VmPathRequest;
import com.ixdaria.afc.vmware.attrib.VmObjectRef;

import java.util.ArrayList;

/**
 * Writes the files of a VM on the datastore
 */
public class VmConfigWriter
{
	/**
	 * Deletes the listed vmx files, and the listed disk files or folders when override is set
	 */
	public static void deleteFiles(VCenterConnection vCenter,
		VmObjectRef location,
		ArrayList<String> vmdkFiles,
		ArrayList<String> vmxFiles,
		boolean override) throws Exception
	{
		ArrayList<String> paths = new ArrayList<String>(vmxFiles);
		if (override)
		{
			paths.addAll(vmdkFiles);
		}

		for (String path : paths)
		{
			VmPathRequest request = new VmPathRequest(location, path);
			if (vCenter.fileExists(request))
			{
				vCenter.deleteFile(request);
			}
		}
	}
}
