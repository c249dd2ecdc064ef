/*
 * Stand-in for the maker's afc vCenter connection and for the vCenter server itself, which can't be
 * had. Each folder under the datastore root is a datastore ("[ds1] web/web.vmx" is
 * <root>/ds1/web/web.vmx); the inventory is kept in memory, keyed by inventory path.
 */
package com.ixdaria.afc.vmware;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.vmware.IConstants.CheckVmRestoreTargetStatus;
import com.ixdaria.afc.vmware.attrib.HostConnectionInfo;
import com.ixdaria.afc.vmware.attrib.PoolSelection;
import com.ixdaria.afc.vmware.attrib.VddkVmConfig;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.ixdaria.afc.vmware.attrib.VmLockRequest;
import com.ixdaria.afc.vmware.attrib.VmStateQuery;
import com.ixdaria.afc.vmware.attrib.VmUuidQuery;
import com.vmware.vim25.DatastoreCapability;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;

/**
 * A vCenter server on this machine
 */
public class VCenterConnection
{
	private static final Pattern DATASTORE_PATH = Pattern.compile("^\\[([^\\]]+)\\]\\s*(.*)$");
	private static final List<String> BUILT_IN_FOLDERS = Arrays.asList("vm", "host", "datastore", "network");

	private final File datastoreRoot;
	@Getter
	private final Object callbacks;
	@Getter
	private final String instanceId = UUID.randomUUID().toString();
	private final Map<String, ManagedEntity> inventory = new LinkedHashMap<String, ManagedEntity>();
	private final Map<String, String> vmxPaths = new HashMap<String, String>();
	private final Map<String, String> configIds = new HashMap<String, String>();
	private final Set<String> poweredOn = new HashSet<String>();
	@Getter
	private final ArrayList<String> log = new ArrayList<String>();
	private final Semaphore uploadSlots = new Semaphore(2);
	private volatile Exception uploadError;
	private int nextId;
	private boolean vddkSessionOpen;
	private String hostUser;
	private String hostPassword;

	/** The user's answer to every question; null means nobody answers */
	@Setter
	private Boolean answer;
	@Getter
	@Setter
	private boolean debug;
	@Getter
	@Setter
	private boolean trace;
	@Getter
	@Setter
	private boolean vddkEnabled = true;

	public VCenterConnection(File datastoreRoot, Object callbacks)
	{
		this.datastoreRoot = datastoreRoot.getAbsoluteFile();
		this.callbacks = callbacks;
	}

	public static String getDatastoreFolder(String datastore)
	{
		return "[" + datastore + "]";
	}

	public static boolean isHostNfsNetworkDown(HostSystem host)
	{
		return false;
	}

	public static boolean isDatastoreNfsNetworkDown(HostSystem host, Datastore ds)
	{
		return false;
	}

	public void setHostConnectionInfo(String user, String password)
	{
		hostUser = user;
		hostPassword = password;
	}

	/**
	 * Adds an entity under an existing parent; a datacenter gets its built-in folders
	 */
	public ManagedEntity addEntity(String path, String type) throws VCenterException
	{
		String parent = path.substring(0, path.lastIndexOf('/'));
		if (inventory.containsKey(path) || (!parent.isEmpty() && !inventory.containsKey(parent)))
		{
			throw new VCenterException("Cannot add " + type + " at " + path);
		}

		ManagedEntity me = MorUtil.createExactManagedEntity(null, MorUtil.createMOR(type, type.toLowerCase() + "-" + (++nextId)));
		inventory.put(path, me);
		if ("Datacenter".equals(type))
		{
			for (String folder : BUILT_IN_FOLDERS)
			{
				addEntity(path + "/" + folder, "Folder");
			}
		}
		return me;
	}

	/**
	 * Registers a VM from its vmx, which must be on a datastore
	 */
	public VirtualMachine registerVm(String path, String vmxPath) throws VCenterException
	{
		if (!toLocalFile(vmxPath).isFile())
		{
			throw new VCenterException("VM config file not found: " + vmxPath);
		}
		ManagedEntity vm = addEntity(path, "VirtualMachine");
		vmxPaths.put(key(vm), vmxPath);
		return (VirtualMachine) vm;
	}

	/**
	 * Removes an entity and everything under it
	 */
	public void removeEntity(String path)
	{
		inventory.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
	}

	public void unregisterVm(VirtualMachine vm) throws VCenterException
	{
		String path = getEntityPath(vm);
		if (path == null)
		{
			throw new VCenterException("VM is not registered");
		}
		removeEntity(path);
		poweredOn.remove(key(vm));
	}

	public void powerOnVm(VirtualMachine vm)
	{
		poweredOn.add(key(vm));
	}

	public void powerOffVm(VirtualMachine vm, String name, Object x)
	{
		poweredOn.remove(key(vm));
	}

	public boolean isPoweredOn(VirtualMachine vm)
	{
		return poweredOn.contains(key(vm));
	}

	public ManagedEntity findEntity(String path)
	{
		return path == null ? null : inventory.get(path);
	}

	public String getEntityPath(ManagedEntity me)
	{
		return findPath(key(me));
	}

	private String findPath(String key)
	{
		for (Map.Entry<String, ManagedEntity> e : inventory.entrySet())
		{
			if (key(e.getValue()).equals(key))
			{
				return e.getKey();
			}
		}
		return null;
	}

	public boolean isBuiltInEntity(ManagedEntity me)
	{
		String path = getEntityPath(me);
		ManagedEntity parent = findEntity(path.substring(0, path.lastIndexOf('/')));
		return parent != null && "Datacenter".equals(parent.getMOR().getType()) && BUILT_IN_FOLDERS.contains(path.substring(path.lastIndexOf('/') + 1));
	}

	public String getVmxPath(ManagedEntity vm)
	{
		return vmxPaths.get(key(vm));
	}

	public String getConfigId(ManagedEntity me)
	{
		return configIds.get(key(me));
	}

	public void setConfigId(ManagedEntity me, String id)
	{
		configIds.put(key(me), id);
	}

	public void refreshInventory()
	{
		// the inventory is in memory: nothing to refresh
	}

	public void refreshVm(VirtualMachine vm, String oldPath, String newPath)
	{
		// the inventory is in memory: nothing to refresh
	}

	/**
	 * Gets a datastore by name, or null when its folder is not there
	 */
	public Datastore getDatastore(String name)
	{
		if (!new File(datastoreRoot, name).isDirectory())
		{
			return null;
		}

		// Every datastore gets the same fixed capability here, with per-file thin provisioning on
		// and SE sparse off, whereas vSphere reports each datastore's own capabilities.
		return new Datastore(null, MorUtil.createMOR("Datastore", name))
		{
			@Override
			public DatastoreCapability getCapability()
			{
				DatastoreCapability capability = new DatastoreCapability();
				capability.setPerFileThinProvisioningSupported(true);
				capability.setSeSparseSupported(false);
				return capability;
			}
		};
	}

	/**
	 * Drops trailing separators
	 */
	public String normalizePath(String path)
	{
		String sep = PathUtil.getSeparator(path);
		while (path.length() > 1 && path.endsWith(sep))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Turns a path on this machine under the datastore root into "[ds] rel"; other paths stay
	 */
	public String resolvePath(VmPath vmPath)
	{
		String path = vmPath.getPath();
		String root = datastoreRoot.getPath() + File.separator;
		if (!path.startsWith(root))
		{
			return path;
		}

		String rel = path.substring(root.length()).replace(File.separatorChar, '/');
		int pos = rel.indexOf('/');
		return pos < 0 ? getDatastoreFolder(rel) : getDatastoreFolder(rel.substring(0, pos)) + " " + rel.substring(pos + 1);
	}

	/**
	 * Turns "[ds] rel" into the path on this machine; other paths stay
	 */
	public String resolveEnvironmentPath(VmPathRequest request)
	{
		Matcher m = DATASTORE_PATH.matcher(request.getPath());
		if (!m.matches())
		{
			return request.getPath();
		}
		return new File(new File(datastoreRoot, m.group(1)), m.group(2)).getPath();
	}

	private File toLocalFile(String path)
	{
		return new File(resolveEnvironmentPath(new VmPathRequest(null, path)));
	}

	public boolean fileExists(VmPathRequest request)
	{
		return toLocalFile(request.getPath()).exists();
	}

	/**
	 * Deletes a file, or a folder with its content
	 */
	public void deleteFile(VmPathRequest request) throws VCenterException, IOException
	{
		File file = toLocalFile(request.getPath());
		if (!file.exists())
		{
			throw new VCenterException("File not found: " + request.getPath());
		}
		try (var paths = Files.walk(file.toPath()))
		{
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Copies a file to a datastore path, with at most two copies at a time
	 */
	public void upload(File source, String path) throws InterruptedException
	{
		File target = toLocalFile(path);
		uploadSlots.acquire();
		Thread copy = new Thread(() ->
		{
			try
			{
				target.getParentFile().mkdirs();
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException e)
			{
				uploadError = e;
			}
			finally
			{
				uploadSlots.release();
			}
		});
		copy.setDaemon(true);
		copy.start();
	}

	public void waitForUploadSlot() throws InterruptedException
	{
		uploadSlots.acquire();
		uploadSlots.release();
	}

	/**
	 * Waits until every upload has ended; fails when one of them failed
	 */
	public void waitForUploads() throws InterruptedException, VCenterException
	{
		uploadSlots.acquire(2);
		uploadSlots.release(2);
		Exception e = uploadError;
		uploadError = null;
		if (e != null)
		{
			throw new VCenterException("Upload failed", e);
		}
	}

	/**
	 * Loads the config of a registered VM
	 */
	public VmEntityConfig loadVmConfig(ManagedObjectReference mor)
	{
		String path = findPath(mor.getVal());
		if (path == null)
		{
			return null;
		}
		VmEntityConfig vc = new VmEntityConfig(configIds.get(mor.getVal()), path.substring(path.lastIndexOf('/') + 1), path, vmxPaths.get(mor.getVal()), null);
		vc.setConnection(this);
		return vc;
	}

	public CheckVmRestoreTargetStatus checkVmRestoreTarget(String datastore,
		ManagedEntity hostFolder,
		ManagedEntity host,
		ManagedEntity pool,
		ManagedEntity vmFolder,
		String name)
	{
		if (!new File(datastoreRoot, datastore).isDirectory())
		{
			return CheckVmRestoreTargetStatus.DatastoreNotFound;
		}
		if (toLocalFile(getDatastoreFolder(datastore) + " " + name + "/" + name + ".vmx").exists())
		{
			return CheckVmRestoreTargetStatus.VmExistsInDatastore;
		}
		if (inventory.containsKey(getEntityPath(vmFolder) + "/" + name))
		{
			return CheckVmRestoreTargetStatus.VmExistsInInventory;
		}
		return CheckVmRestoreTargetStatus.NoError;
	}

	public String describeHost(String name, ManagedEntity folder)
	{
		return name + " (" + getEntityPath(folder) + ")";
	}

	public String getText(Object msg)
	{
		return String.valueOf(msg);
	}

	public void setPoolSelection(PoolSelection selection)
	{
		log("Pool selected: " + selection);
	}

	public boolean isInterrupted()
	{
		return Thread.currentThread().isInterrupted();
	}

	public boolean askLock(VmLockRequest request)
	{
		return ask(request);
	}

	public boolean askUuid(VmUuidQuery query)
	{
		return ask(query);
	}

	public boolean askState(VmStateQuery query)
	{
		return ask(query);
	}

	private boolean ask(VmLockRequest request)
	{
		if (answer == null)
		{
			return false;
		}
		request.setConfirmed(answer);
		return true;
	}

	public boolean askConnectionInfo(HostConnectionInfo info)
	{
		if (hostUser == null)
		{
			return false;
		}
		info.setUser(hostUser);
		info.setPassword(hostPassword);
		return true;
	}

	public boolean isVddkSupported()
	{
		return true;
	}

	/**
	 * No VDDK connection is made in this stub: opening only sets a flag and logs, and mounting
	 * only checks that flag and logs, while real VDDK connects to the host and mounts the disks.
	 */
	public void openVddkSession(VddkVmConfig vc)
	{
		vddkSessionOpen = true;
		log("VDDK session opened for " + vc.getName());
	}

	public void mountVddkDisks(VddkVmConfig vc) throws VCenterException
	{
		if (!vddkSessionOpen)
		{
			throw new VCenterException("No VDDK session is open");
		}
		log("VDDK disks mounted for " + vc.getName());
	}

	public void unmountVddkDisks()
	{
		log("VDDK disks unmounted");
	}

	public void closeVddkSession(VddkVmConfig vc)
	{
		vddkSessionOpen = false;
		log("VDDK session closed for " + vc.getName());
	}

	public void logMessage(Object msg)
	{
		log(String.valueOf(msg));
	}

	public void logProgress(Object msg)
	{
		log(String.valueOf(msg));
	}

	public void logTask(Object msg)
	{
		log(String.valueOf(msg));
	}

	public void logDebug(String text)
	{
		if (debug)
		{
			log(text);
		}
	}

	public void logTrace(String text)
	{
		if (trace)
		{
			log(text);
		}
	}

	private void log(String line)
	{
		System.out.println(line);
		log.add(line);
	}

	private static String key(ManagedEntity me)
	{
		return me.getMOR().getVal();
	}
}
