/*
 * Stand-in for the maker's obx Run Direct engine, which can't be had. A session's VM is registered
 * from the backed-up files in the session's folder, where they are; a migration copies them to a
 * datastore.
 */
package com.ixdaria.obx.core.restore.vmware.rundirect;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.VCenterException;
import com.ixdaria.afc.vmware.VmPath;
import com.ixdaria.afc.vmware.VmPathRequest;
import com.ixdaria.afc.vmware.attrib.PoolInfo;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;

import lombok.SneakyThrows;

/**
 * Starts, migrates and stops Run Direct sessions
 */
public abstract class AbstractRunDirectEngine
{
	private final ArrayList<RunDirectSession> sessions = new ArrayList<RunDirectSession>();

	public ArrayList<RunDirectSession> getSessions()
	{
		return sessions;
	}

	public RunDirectSession findSession(String id)
	{
		for (RunDirectSession s : sessions)
		{
			if (s.getId().equals(id))
			{
				return s;
			}
		}
		return null;
	}

	/**
	 * Deletes the listed files, then runs the VM from the backed-up files in the session's folder
	 */
	public RunDirectSession startSession(VCenterConnection vCenter,
		VmEntityConfig vmc,
		String sessionFolder,
		Object vmFiles,
		Map<String, String> fileMap,
		ArrayList<String> vmdkFilesToDelete,
		ArrayList<String> vmxFilesToDelete,
		boolean isUuidUnique,
		boolean overwrite,
		boolean x,
		String startMode,
		String networkMode,
		boolean overrideBlockGuid,
		String hostName,
		String datastoreName,
		String folderName,
		String instanceId,
		String accName,
		String resourcePoolName,
		String diskMode,
		String powerMode,
		boolean powerOnAfterMigrate) throws Exception
	{
		ArrayList<String> toDelete = new ArrayList<String>(vmdkFilesToDelete);
		toDelete.addAll(vmxFilesToDelete);
		for (String path : toDelete)
		{
			VmPathRequest request = new VmPathRequest(vmc.getLocation(), path);
			if (vCenter.fileExists(request))
			{
				vCenter.deleteFile(request);
			}
		}

		File[] vmx = new File(sessionFolder).listFiles((dir, name) -> name.endsWith(".vmx"));
		if (vmx == null || vmx.length == 0)
		{
			throw new VCenterException("No VM config file in " + sessionFolder);
		}

		RunDirectSession rds = new RunDirectSession(vmc, vmx[0]);
		rds.vm = vCenter.registerVm(vmc.getPath(), vCenter.resolvePath(new VmPath(vmx[0].getAbsolutePath())));
		if (!"off".equals(powerMode))
		{
			vCenter.powerOnVm(rds.vm);
		}
		sessions.add(rds);
		return rds;
	}

	/**
	 * Tells the listener the session's status now and at each change
	 */
	public void monitorSession(RunDirectSession rds, Consumer<RunDirectSession> listener)
	{
		rds.listener = listener;
		if (listener != null)
		{
			listener.accept(rds);
		}
	}

	/**
	 * Copies the session's files to the pool's datastore and runs the VM from there
	 */
	@SneakyThrows
	public void migrateSession(VCenterConnection vCenter,
		RunDirectSession rds,
		String instanceId,
		boolean powerOn,
		boolean x,
		PoolInfo pool)
	{
		VmEntityConfig vmc = rds.getVmInfo();
		String home = vmc.getHomePath();
		String folder = VCenterConnection.getDatastoreFolder(pool.getDatastore()) + " " + home.substring(home.indexOf(']') + 1).trim();

		for (File f : rds.getVmxFile().getParentFile().listFiles())
		{
			vCenter.upload(f, folder + f.getName());
		}
		vCenter.waitForUploads();

		vCenter.powerOffVm(rds.vm, vmc.getName(), null);
		vCenter.unregisterVm(rds.vm);
		VirtualMachine vm = vCenter.registerVm(vmc.getPath(), folder + rds.getVmxFile().getName());
		if (powerOn)
		{
			vCenter.powerOnVm(vm);
		}
		end(rds, "MIGRATED");
	}

	/**
	 * Powers off and unregisters the session's VM
	 */
	@SneakyThrows
	public void stopSession(VCenterConnection vCenter, RunDirectSession rds)
	{
		vCenter.powerOffVm(rds.vm, rds.getVmInfo().getName(), null);
		vCenter.unregisterVm(rds.vm);
		end(rds, "STOPPED");
	}

	private void end(RunDirectSession rds, String status)
	{
		sessions.remove(rds);
		rds.setStatus(status);
	}
}
