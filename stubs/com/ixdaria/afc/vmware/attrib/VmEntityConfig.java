/* Stand-in for the maker's afc VM config, which can't be had. */
package com.ixdaria.afc.vmware.attrib;

import com.ixdaria.afc.vmware.VCenterException;
import com.ixdaria.afc.vmware.VmPathRequest;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import lombok.Getter;
import lombok.Setter;

/**
 * The backed-up config of a VM: its inventory path, vmx path and host
 */
public class VmEntityConfig extends ManagedEntityConfig
{
	private static final String EXTENT_SUFFIX = "(-flat|-delta|-s\\d{3})";

	@Getter
	private String vmxPath;
	private String hostPath;
	@Getter
	@Setter
	private String uuid;
	@Getter
	@Setter
	private long readyTimeout = 600000L;
	@Setter
	private String restoreName;

	public VmEntityConfig(String id, String name, String path, String vmxPath, String hostPath)
	{
		super("VirtualMachine", id, name, path);
		this.vmxPath = vmxPath;
		this.hostPath = hostPath;
	}

	public static boolean isVmDisk(String path)
	{
		return path.endsWith(".vmdk");
	}

	/**
	 * Tells if the name is a disk extent
	 */
	public static boolean isDiskFile(String name)
	{
		return name.matches(".*" + EXTENT_SUFFIX + "\\.vmdk");
	}

	/**
	 * Tells if the name is a disk descriptor
	 */
	public static boolean isConfigFile(String name)
	{
		return isVmDisk(name) && !isDiskFile(name);
	}

	public static boolean isLogFile(String name)
	{
		return name.endsWith(".log");
	}

	/**
	 * Gets the folder of the vmx, ending with its separator
	 */
	public String getHomePath()
	{
		return vmxPath.substring(0, vmxPath.lastIndexOf('/') + 1);
	}

	public VmObjectRef getLocation()
	{
		return getHostRef();
	}

	public VmObjectRef getHostRef()
	{
		return new VmObjectRef(connection, hostPath);
	}

	public VmObjectRef getFolderRef()
	{
		return new VmObjectRef(connection, path.substring(0, path.lastIndexOf('/')));
	}

	public Datastore getDatastore()
	{
		return connection.getDatastore(vmxPath.substring(1, vmxPath.indexOf(']')));
	}

	public String getRestoreName()
	{
		return restoreName != null ? restoreName : name;
	}

	public boolean isAccessible()
	{
		return connection.fileExists(new VmPathRequest(getLocation(), vmxPath));
	}

	public VirtualMachine getVirtualMachine()
	{
		return (VirtualMachine) getEntity();
	}

	/**
	 * Moves the VM to a datastore, host and folder under its restore name
	 */
	public void relocate(String datastoreFolder,
		ManagedEntity hostFolder,
		ManagedEntity host,
		ManagedEntity pool,
		ManagedEntity vmFolder)
	{
		name = getRestoreName();
		vmxPath = datastoreFolder + " " + name + "/" + name + ".vmx";
		path = connection.getEntityPath(vmFolder) + "/" + name;
		hostPath = connection.getEntityPath(host);
	}

	/**
	 * Gets the VM name part of a file name: no extension, extent suffix or disk number
	 */
	public String extractVmName(String file)
	{
		return file.replaceFirst("\\.[^.]*$", "").replaceFirst(EXTENT_SUFFIX + "$", "").replaceFirst("_\\d+$", "");
	}

	/**
	 * Gets the file name with its VM name part replaced by the restore name and the index
	 */
	public String getTargetFileName(String file, String index)
	{
		return getRestoreName() + (index == null ? "" : index) + file.substring(extractVmName(file).length());
	}

	public String getVddkTargetFileName(String file, String index)
	{
		return getTargetFileName(file, index);
	}

	@Override
	public void create() throws VCenterException
	{
		connection.registerVm(path, vmxPath);
	}
}
