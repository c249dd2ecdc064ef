/*
 * Restores vSphere inventory objects and virtual machines from backup file lists, either to their
 * original places or, for VMs only, to an alternate location. For original restores,
 * restoreEntities builds a tree of RestoreEntity nodes and restoreEntityToOriginal walks it depth
 * first, creating, updating or removing each object, and handing VM nodes to restoreVM. For each
 * VM, restoreVM sorts the files into groups, clears the target through isReadyToRestoreVm (lock
 * prompt, power off, unregister, delete lists) and checks the UUID. It then either starts a Run
 * Direct session or uploads the files, creates the VM, applies VDDK deltas and completes it. Run
 * Direct sessions flagged for migration are collected and migrated after all items finish. The
 * callbacks object from vCenter must be a RestoreCallbacks, and user interruption is polled
 * between steps and turned into a VCenterException.
 */
package com.ixdaria.cloudbacko;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.IConstants.CheckVmRestoreTargetStatus;
import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.VCenterException;
import com.ixdaria.afc.vmware.VmDiskSource;
import com.ixdaria.afc.vmware.VmDiskSourceAlt;
import com.ixdaria.afc.vmware.VmFilePath;
import com.ixdaria.afc.vmware.VmInventoryItem;
import com.ixdaria.afc.vmware.VmPath;
import com.ixdaria.afc.vmware.VmPathRequest;
import com.ixdaria.afc.vmware.attrib.ContainerEntityConfig;
import com.ixdaria.afc.vmware.attrib.ErrorWrapper;
import com.ixdaria.afc.vmware.attrib.ExceptionFormatter;
import com.ixdaria.afc.vmware.attrib.GroupEntityConfig;
import com.ixdaria.afc.vmware.attrib.HostConfig;
import com.ixdaria.afc.vmware.attrib.HostConnectionInfo;
import com.ixdaria.afc.vmware.attrib.IConfigUtils;
import com.ixdaria.afc.vmware.attrib.ManagedEntityConfig;
import com.ixdaria.afc.vmware.attrib.OptionalEntityConfig;
import com.ixdaria.afc.vmware.attrib.PoolInfo;
import com.ixdaria.afc.vmware.attrib.PoolSelection;
import com.ixdaria.afc.vmware.attrib.TaskLogMessage;
import com.ixdaria.afc.vmware.attrib.UserInterruptedError;
import com.ixdaria.afc.vmware.attrib.VddkDiskConfig;
import com.ixdaria.afc.vmware.attrib.VddkVmConfig;
import com.ixdaria.afc.vmware.attrib.VmContainerConfig;
import com.ixdaria.afc.vmware.attrib.VmDiskInfo;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.ixdaria.afc.vmware.attrib.VmFileTypeResolver;
import com.ixdaria.afc.vmware.attrib.VmLockRequest;
import com.ixdaria.afc.vmware.attrib.VmObjectRef;
import com.ixdaria.afc.vmware.attrib.VmStateQuery;
import com.ixdaria.afc.vmware.attrib.VmUuidQuery;
import com.ixdaria.afc.vmware.vddk.VddkDeltaFile;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.obx.core.restore.vmware.rundirect.AbstractRunDirectEngine;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectSession;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

/**
 * <pre>
 * Utilities class for VMware vSphere restore.
 *
 * </pre>
 */
public class RestoreVSphereEntityUtils
{
	/**
	 * Identifies the running direct session
	 * 
	 * @return found running direct session
	 */
	private static RunDirectSession findRunDirectSession(AbstractRunDirectEngine engine,
		VCenterConnection vCenter,
		VmEntityConfig vmc)
	{
		// A null engine means no Run Direct sessions can exist, so the caller treats the VM as
		// having none.
		if (engine == null)
		{
			return null;
		}

		// Sessions are matched against the entity this config resolves to; a config with no entity
		// can never match one.
		ManagedEntity me = vmc.getEntity();
		if (me != null)
		{
			ArrayList<RunDirectSession> sessions = engine.getSessions();
			if (sessions != null)
			{
				for (RunDirectSession s : sessions)
				{
					// The first session in the engine's list that RunDirectSession.matches accepts
					// is returned; later matches are not looked at.
					if (s.matches(vCenter, me))
					{
						return s;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Find the config files of a VM
	 */
	private static void collectConfigFiles(VmInventoryItem vmItem,
		VmFileSet vmFileSet)
	{
		// A null item leaves the file set untouched, which happens when there was nothing to read.
		if (vmItem == null)
		{
			return;
		}

		// The set records the VM name and its config path before any file is added, so later disk
		// lookups on the set can relate files to this VM.
		vmFileSet.setVmInfo(vmItem.getName(), vmItem.getConfig().getPath());

		// The item's file list is replaced with a new empty list before its disks, files and extra
		// files are read below.
		vmItem.setFileList(new ArrayList<String>());

		// Every disk path is added without filtering, while the two loops below keep only paths
		// that VmFileTypeResolver classifies as VM config files.
		for (VmFilePath p : vmItem.getDisks())
		{
			vmFileSet.addDiskFile(p.getPath());
		}

		for (VmFilePath p : vmItem.getFiles())
		{
			String path = p.getPath();
			if (VmFileTypeResolver.getFileType(path) == IConfigUtils.FileType.VmConfigFile)
			{
				vmFileSet.addFile(path);
			}
		}

		for (VmFilePath p : vmItem.getExtraFiles())
		{
			String path = p.getPath();
			if (VmFileTypeResolver.getFileType(path) == IConfigUtils.FileType.VmConfigFile)
			{
				vmFileSet.addFile(path);
			}
		}
	}

	/**
	 * Get source VM file path of this item
	 * 
	 * @return source VM file path of this item
	 */
	private static String getVmFilePath(VCenterConnection vCenter,
		VmFileEntry item)
	{
		// The directory is normalized and a separator is appended when missing. With separator
		// "/", directory "ds/vm1" and file "vm1.vmx" give "ds/vm1/vm1.vmx" before resolvePath is
		// applied.
		String path = vCenter.normalizePath(item.getDirectory());
		String sep = PathUtil.getSeparator(path);
		if (!path.endsWith(sep))
		{
			path = path + sep;
		}

		return vCenter.resolvePath(new VmPath(path + item.getFileName()));
	}

	/**
	 * Checks if the VM is ready to be restored and collects the source files to delete
	 */
	@SneakyThrows
	private static boolean isReadyToRestoreVm(VCenterConnection vCenter,
		VmEntityConfig vmc,
		boolean isRunDirect,
		ArrayList<VmFileEntry> vmItemList,
		AbstractRunDirectEngine rde,
		VmRestoreFiles vmFiles,
		ArrayList<String> vmxFilesToDelete,
		ArrayList<String> vmdkFilesToDelete)
	{
		// Every later step reads the name, path, entity and location from vmc, so a null config
		// fails at once.
		if (vmc == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.isReadyToRestoreVm] vmc is NULL");
		}

		// Local status codes for the target VM; the first test below that matches sets the status,
		// and NOT_EXIST stays only when none does.
		final int NOT_EXIST = -1;
		final int EXIST_IN_INVENTORY = 0;
		final int EXIST_IN_INVENTORY_CONFIG_FILE_MISSING = 1;
		final int HAVE_CONFIG_FILE = 2;
		final int HAVE_DISK_FILE_WITHOUT_CONFIG_FILE = 3;

		VirtualMachine vm = null;
		int vmStatus = NOT_EXIST;

		String vmName = vmc.getName();
		String vmPath = vmc.getPath();

		// For Run Direct the target host's NFS network is checked first, so a down network throws
		// before any lock prompt, power off or unregister.
		if (isRunDirect)
		{
			if (VCenterConnection.isHostNfsNetworkDown((HostSystem) vmc.getHostRef().getEntity()))
			{
				ErrorMessage msg = new ErrorMessage("NFS_NETWORK_ERROR");
				ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}
		}

		// set NULL as placeholder
		VmLockRequest lockRequest = null;

		// If a Run Direct session already serves this VM, the lock must be granted and confirmed
		// before the session is stopped. The lookup is repeated to prove the session is gone. A
		// refused lock returns false so the caller skips the VM, and the same request object is
		// reused at the second lock step below.
		RunDirectSession rds = findRunDirectSession(rde, vCenter, vmc);
		if (rds != null)
		{
			lockRequest = new VmLockRequest(vmName, vmPath);
			if (vCenter.askLock(lockRequest) && lockRequest.isConfirmed())
			{
				rde.stopSession(vCenter, rds);
				rds = findRunDirectSession(rde, vCenter, vmc);
				if (rds != null)
				{
					throw new VCenterException("Fail to remove Run Direct VM session");
				}
			}
			else
			{
				return false;
			}
		}

		// Status order: an existing entity or a resolved VirtualMachine gives EXIST_IN_INVENTORY,
		// a resolved entity of another type gives EXIST_IN_INVENTORY_CONFIG_FILE_MISSING, the vmx
		// on the datastore gives HAVE_CONFIG_FILE, and any listed backup file present on the
		// datastore gives HAVE_DISK_FILE_WITHOUT_CONFIG_FILE.
		ManagedEntity me = vmc.getExistingEntity();
		if (me != null)
		{
			vm = (VirtualMachine) me;
			vmStatus = EXIST_IN_INVENTORY;
		}
		else
		{
			ManagedEntity registered = vmc.getEntity();
			if (registered instanceof VirtualMachine)
			{
				vm = (VirtualMachine) registered;
				vmStatus = EXIST_IN_INVENTORY;
			}
			else if (registered != null)
			{
				vmStatus = EXIST_IN_INVENTORY_CONFIG_FILE_MISSING;
			}
			else if (vCenter.fileExists(new VmPathRequest(vmc.getLocation(),
				vmc.getVmxPath())))
			{
				vmStatus = HAVE_CONFIG_FILE;
			}
			else if (vmItemList != null)
			{
				// check whether any of the VM files exists in the datastore
				for (VmFileEntry vi : vmItemList)
				{
					if (vCenter.fileExists(new VmPathRequest(vmc.getLocation(),
						getVmFilePath(vCenter, vi))))
					{
						vmStatus = HAVE_DISK_FILE_WITHOUT_CONFIG_FILE;
						break;
					}
				}
			}
		}

		// Nothing exists at the target, so there is no lock prompt and both delete lists stay as
		// the caller gave them.
		if (vmStatus == NOT_EXIST)
		{
			return true;
		}

		if (lockRequest == null)
		{
			lockRequest = new VmLockRequest(vmName, vmPath);
		}

		// The lock must be granted and confirmed before anything is changed; otherwise false is
		// returned and the caller logs SKIP_RESTORE.
		if (vCenter.askLock(lockRequest) && lockRequest.isConfirmed())
		{
			VmFileSet vmFileSet = new VmFileSet();

			// For this status the file set stays empty, so no config file is queued and the disk
			// lookups below run against an empty set.
			if (vmStatus == HAVE_DISK_FILE_WITHOUT_CONFIG_FILE)
			{
				// leave it unchanged
			}
			else if (vmStatus == HAVE_CONFIG_FILE)
			{
				try
				{
					// The VM's file list is read from the vmx on the datastore. Any failure is
					// swallowed, with a stack trace only in debug mode, leaving the set empty or
					// partly filled.
					VmInventoryItem vmItem = new VmDiskSource(vmc.getVmxPath(),
						vCenter,
						null);

					collectConfigFiles(vmItem, vmFileSet);

				}
				catch (Throwable t)
				{
					if (vCenter.isDebug())
					{
						t.printStackTrace();
					}
				}
			}
			else if (vmStatus == EXIST_IN_INVENTORY_CONFIG_FILE_MISSING)
			{
				try
				{
					// The name is held by an inventory object that is not a VM; it is removed to
					// free the slot, and a failure aborts with a VCenterException.
					vmc.remove();
				}
				catch (Exception e1)
				{
					String errorMsg = ExceptionFormatter.format("This inventory is already used by others, failed to remove it", e1);
					throw new VCenterException(errorMsg, e1);
				}
			}
			else if (vmStatus == EXIST_IN_INVENTORY)
			{
				// power it off if it is started
				if (vm == null)
				{
					throw new RuntimeException("[RestoreVSphereEntityUtils.isReadyToRestoreVm] VM is NULL");
				}

				// The VM is refreshed before its power state is read, so isPoweredOn sees current
				// state.
				vCenter.refreshVm(vm,
					vCenter.getEntityPath(vm),
					vCenter.getEntityPath(vm));

				// A running VM is powered off before its files are read and it is unregistered; a
				// power-off failure aborts the whole restore of this VM.
				if (vCenter.isPoweredOn(vm))
				{
					try
					{
						vCenter.logTask(new TaskLogMessage("POWEROFF_VM", vmName, vmPath));

						vCenter.powerOffVm(vm, vmName, null);
					}
					catch (Exception e)
					{
						String errorMsg = ExceptionFormatter.format("Fail to power off virtual machine", e);
						throw new VCenterException(errorMsg, e);
					}
				}

				try
				{
					// Reading the live config and collecting its files is best effort: failures
					// are only printed in debug mode, and unregistering still follows.
					VmEntityConfig vmEc = vCenter.loadVmConfig(vm.getMOR());
					if (vmEc != null && vmEc.isAccessible())
					{
						VmInventoryItem vmItem = new VmDiskSourceAlt(vmEc.getVmxPath(),
							vCenter,
							vmEc.getVirtualMachine(),
							null);

						collectConfigFiles(vmItem, vmFileSet);
						vmFileSet.addVm(vmEc);
					}
				}
				catch (Throwable t)
				{
					if (vCenter.isDebug())
					{
						t.printStackTrace();
					}
				}

				// remove the registration from vCenter server
				try
				{
					vCenter.logTask(new TaskLogMessage("UNREGISTER_VM", vmName, vmPath));

					// The VM registration is removed from vCenter; a failure here is wrapped and
					// rethrown, so the delete lists below are not filled.
					vCenter.unregisterVm(vm);
				}
				catch (VCenterException e)
				{
					String errorMsg = ExceptionFormatter.format("Fail to remove virtual machine from inventory", e);
					throw new VCenterException(errorMsg, e);
				}
			}
			else
			{
				throw new RuntimeException("[RestoreVSphereEntityUtils.isReadyToRestoreVm] Unknown VM status");
			}

			// Every config file found for the existing VM is queued in the caller's vmx delete
			// list.
			for (String vmxFilePath : vmFileSet.getFiles())
			{
				if (vCenter.isDebug())
				{
					vCenter.logDebug("Source VM file to delete: " + vmxFilePath);
				}
				vmxFilesToDelete.add(vmxFilePath);
			}

			// vmDiskPath comes from the first disk among the other files, cut before the last
			// occurrence of the instance id. With id "job1", "ds/vm/job1/a.vmdk" gives "ds/vm/";
			// without the id the full path is kept, and with no disk it stays "".
			String vmDiskPath = "";
			String instanceId = vCenter.getInstanceId();

			// find where the source VM disk files are located
			for (VmFileEntry fi : vmFiles.getOtherFiles())
			{
				String filePath = getVmFilePath(vCenter, fi);
				if (VmEntityConfig.isVmDisk(filePath))
				{
					int pos = filePath.lastIndexOf(instanceId);
					if (pos == -1)
					{
						vmDiskPath = filePath;
					}
					else
					{
						vmDiskPath = filePath.substring(0,
							pos);
					}
					break;
				}
			}

			// For each VDDK base disk, the source directory found by the backup file's parent
			// directory name and the matching source disk file are queued, each path at most once.
			for (VmVddkDiskGroup vmVddkDiskGroup : vmFiles.getVddkDiskGroups())
			{
				VmFileEntry baseFile = vmVddkDiskGroup.getBaseFile();

				// getParentDirName takes the second-last path part, e.g. "x/vm1/disk.vmdk" gives
				// "vm1".
				String parentDirName = getParentDirName(baseFile.getBackupFile().getPath());
				String srcVmDiskDirPath = vmFileSet.findDiskDirectory(parentDirName);
				if (srcVmDiskDirPath != null && !vmdkFilesToDelete.contains(srcVmDiskDirPath))
				{
					if (vCenter.isDebug())
					{
						vCenter.logDebug("Source VM disk (VDDK) to delete: " + srcVmDiskDirPath);
					}
					vmdkFilesToDelete.add(srcVmDiskDirPath);
				}

				String srcVmDiskFilePath = vmFileSet.findDiskFile(getVmFilePath(vCenter, baseFile),
					vmDiskPath,
					instanceId);
				if (srcVmDiskFilePath != null && !vmdkFilesToDelete.contains(srcVmDiskFilePath))
				{
					if (vCenter.isDebug())
					{
						vCenter.logDebug("Source VM disk (VDDK) to delete: " + srcVmDiskFilePath);
					}
					vmdkFilesToDelete.add(srcVmDiskFilePath);
				}
			}

			// Standard disk groups are handled like the VDDK groups above, using each group's main
			// file.
			for (VmDiskGroup vmDiskGroup : vmFiles.getDiskGroups())
			{
				VmFileEntry mainFile = vmDiskGroup.getMainFile();

				String parentDirName = getParentDirName(mainFile.getBackupFile().getPath());
				String srcVmDiskDirPath = vmFileSet.findDiskDirectory(parentDirName);
				if (srcVmDiskDirPath != null && !vmdkFilesToDelete.contains(srcVmDiskDirPath))
				{
					if (vCenter.isDebug())
					{
						vCenter.logDebug("Source VM disk to delete: " + srcVmDiskDirPath);
					}
					vmdkFilesToDelete.add(srcVmDiskDirPath);
				}

				String srcVmDiskFilePath = vmFileSet.findDiskFile(getVmFilePath(vCenter, mainFile),
					vmDiskPath,
					instanceId);
				if (srcVmDiskFilePath != null && !vmdkFilesToDelete.contains(srcVmDiskFilePath))
				{
					if (vCenter.isDebug())
					{
						vCenter.logDebug("Source VM disk to delete: " + srcVmDiskFilePath);
					}
					vmdkFilesToDelete.add(srcVmDiskFilePath);
				}
			}

			// true means the lock was granted and the source was cleared of any registration, with
			// its files queued in the two lists.
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks whether the VM has a UUID and it is confirmed to be unique
	 * 
	 * @throws Exception if the UUID cannot be read or is not unique
	 */
	private static boolean isUuidUnique(VCenterConnection vCenter,
		VmEntityConfig vmc) throws Exception
	{
		String vmName = vmc.getName();
		String vmPath = vmc.getPath();

		String vmUuid = null;
		try
		{
			// Any failure to read the UUID becomes a plain Exception with a fixed message; the
			// original exception is not attached.
			vmUuid = vmc.getUuid();
		}
		catch (Exception e)
		{
			throw new Exception("Fail to get VM UUID");
		}

		// A null or empty UUID returns false without asking, so false only ever means the VM has
		// no UUID.
		if (vmUuid == null || "".equals(vmUuid))
		{
			return false;
		}

		VmUuidQuery uuidQuery = new VmUuidQuery(vmName, vmPath);

		// A non-empty UUID must be accepted and confirmed through askUuid; otherwise the method
		// throws instead of returning false.
		if (vCenter.askUuid(uuidQuery) && uuidQuery.isConfirmed())
		{
			return true;
		}
		else
		{
			throw new Exception("VM UUID is not unique");
		}
	}

	/**
	 * Uploads the VM files
	 */
	@SneakyThrows
	private static void uploadVmFiles(VCenterConnection vCenter,
		VmEntityConfig vmc,
		VmRestoreFiles vmFiles,
		Map<String, String> vmxFiles,
		ArrayList<String> vmdkFilesToDelete,
		ArrayList<String> vmxFilesToDelete,
		boolean isVmExist,
		boolean override,
		ArrayList<String> restoredVddkDiskFiles)
	{
		// The callbacks do the per-file upload, so a vCenter without RestoreCallbacks is rejected
		// before anything is deleted.
		RestoreCallbacks callbacks = null;

		if (vCenter.getCallbacks() instanceof RestoreCallbacks)
		{
			callbacks = (RestoreCallbacks) vCenter.getCallbacks();
		}

		if (callbacks == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.uploadVmFiles] callbacks is NULL");
		}

		// Both delete lists are applied before any upload, so target files are gone by the time
		// new copies are written; override is passed through unchanged.
		VmConfigWriter.deleteFiles(vCenter,
			vmc.getLocation(),
			vmdkFilesToDelete,
			vmxFilesToDelete,
			override);

		// Uploads run in this order: other files, log files, then each disk group's main files
		// followed by its extents. VDDK base disks are not in this list and are restored in the
		// loop below.
		ArrayList<VmFileEntry> vmItemList = new ArrayList<VmFileEntry>();

		vmItemList.addAll(vmFiles.getOtherFiles());

		vmItemList.addAll(vmFiles.getLogFiles());

		for (VmDiskGroup vdg : vmFiles.getDiskGroups())
		{
			vmItemList.addAll(vdg.getMainFiles());

			vmItemList.addAll(vdg.getExtentFiles());
		}

		// VDDK base disks are restored one at a time to their target paths. Each path is recorded
		// so restoreVmVddkDelta applies deltas only to disks restored here.
		for (VmVddkDiskGroup vddkDG : vmFiles.getVddkDiskGroups())
		{
			if (vCenter.isInterrupted())
			{
				UserInterruptedError err = new UserInterruptedError("User Interrupted");
				ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			VmFileEntry vi = vddkDG.getBaseFile();

			String filePath = getVmFilePath(vCenter, vi);

			vCenter.logProgress(new ProgressMessage("RESTORE_VDISK", filePath));

			vi.getVddkDisk().restore(filePath,
				vmc.getFolderRef(),
				vmc.getHostRef());

			restoredVddkDiskFiles.add(filePath);
		}

		for (VmFileEntry vmItem : vmItemList)
		{
			if (vCenter.isInterrupted())
			{
				UserInterruptedError err = new UserInterruptedError("User Interrupted");
				ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			try
			{
				// Each upload waits for a free slot first; an InterruptedException while waiting
				// is reported as a user interruption.
				vCenter.waitForUploadSlot();
			}
			catch (InterruptedException e)
			{
				UserInterruptedError err = new UserInterruptedError("User Interrupted");
				ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			try
			{
				// vmxFiles maps original paths to renamed file names for alternate restores and is
				// null otherwise.
				callbacks.uploadFile(vCenter,
					vmItem,
					vmc,
					isVmExist,
					vmxFiles);
			}
			catch (Exception e)
			{
				// If the job was interrupted while this upload failed, the failure is reported as
				// a user interruption rather than as the upload error.
				if (vCenter.isInterrupted())
				{
					UserInterruptedError err = new UserInterruptedError("User Interrupted");
					ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
					throw new VCenterException(wrap.getMessage());
				}

				throw e;
			}
		}

		try
		{
			// All queued uploads must finish before returning, because restoreVM creates the VM
			// right after this call.
			vCenter.waitForUploads();
		}
		catch (InterruptedException e)
		{
			UserInterruptedError err = new UserInterruptedError("User Interrupted");
			ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
			throw new VCenterException(wrap.getMessage());
		}
	}

	/**
	 * Restores VMDK differential file
	 */
	@SneakyThrows
	private static void restoreVmVddkDelta(VCenterConnection vCenter,
		VddkVmConfig vc,
		ArrayList<VmFileEntry> dvItems,
		ArrayList<String> restoredVddkDiskFiles)
	{
		RestoreCallbacks callbacks = null;

		if (vCenter.getCallbacks() instanceof RestoreCallbacks)
		{
			callbacks = (RestoreCallbacks) vCenter.getCallbacks();
		}

		if (callbacks == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.restoreVmVddkDelta] callbacks is NULL");
		}

		// The callbacks check runs before this early return, so missing callbacks still throw even
		// when there are no deltas to apply.
		if (vc == null || dvItems == null || dvItems.size() == 0 || restoredVddkDiskFiles.size() == 0)
		{
			return;
		}

		String vmName = vc.getName();
		String vmPath = vc.getPath();

		String errorMsg = null;

		// Support is tested before enablement, so only the first failing test's message is logged.
		if (!vCenter.isVddkSupported())
		{
			ErrorMessage msg = new ErrorMessage("VDDK_NOT_SUPPORT");
			errorMsg = msg.toString();
		}
		else if (!vCenter.isVddkEnabled())
		{
			ErrorMessage msg = new ErrorMessage("VDDK_NOT_ENABLE");
			errorMsg = msg.toString();
		}

		if (errorMsg != null && !"".equals(errorMsg))
		{
			vCenter.logProgress(new ProgressMessage("VDDK_VM_RESTORE_FAILED",
				vmName,
				vmPath,
				errorMsg));

			// The failure detail travels in the progress message logged just above; the thrown
			// exception only stops the restore.
			throw new Exception("");
		}

		vCenter.logProgress(new ProgressMessage("VDDK_VM_RESTORE_START",
			vmName,
			vmPath,
			errorMsg));

		try
		{
			// The nested finally blocks keep the order: disks are unmounted, then the session is
			// closed, even when applying a delta throws.
			vCenter.openVddkSession(vc);

			try
			{
				vCenter.mountVddkDisks(vc);

				try
				{
					for (ManagedEntityConfig mc : vc.getDeviceConfigs())
					{
						if (mc instanceof VddkDiskConfig)
						{
							VddkDiskConfig vddkMec = (VddkDiskConfig) mc;

							String diskFilePath = vddkMec.getDiskFilePath();
							// Only disks whose target path uploadVmFiles recorded get deltas;
							// other disk configs are skipped.
							if (!restoredVddkDiskFiles.contains(diskFilePath))
							{
								// disk not restored
								continue;
							}

							ArrayList<VmFileEntry> dvItemsInGroup = new ArrayList<VmFileEntry>();

							for (VmFileEntry item : dvItems)
							{
								VmDiskInfo diInfo = item.getDeltaDiskInfo();
								// A delta belongs to this disk when its base disk key equals the
								// disk's key; entries with no delta info are ignored.
								if (diInfo != null && diInfo.getBaseDiskKey().equals(vddkMec.getDiskKey()))
								{
									dvItemsInGroup.add(item);
								}
							}

							if (dvItemsInGroup.size() == 0)
							{
								continue;
							}

							// The group is put into the order returned by VddkDeltaFile.sortChain,
							// and each delta is applied in that order through the callbacks.
							VmFileEntry[] vddkDeltaList = getVddkDeltaFiles(vCenter,
								dvItemsInGroup);

							for (VmFileEntry delta : vddkDeltaList)
							{
								if (vCenter.isInterrupted())
								{
									UserInterruptedError err = new UserInterruptedError("User Interrupted");
									ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
									throw new VCenterException(wrap.getMessage());
								}

								callbacks.restoreVddkDelta(vCenter,
									vddkMec,
									delta);
							}
						}
					}
				}
				finally
				{
					vCenter.unmountVddkDisks();
				}
			}
			finally
			{
				vCenter.closeVddkSession(vc);
			}

			// When a revert is pending, finish(false) runs first; finish(true) then runs on every
			// successful path.
			if (vc.isRevertPending())
			{
				vc.finish(false);
			}

			vc.finish(true);
		}
		catch (Exception e)
		{
			// On any failure the error is logged, the VM is unregistered with errors from that
			// step ignored, and the restore is aborted by rethrowing.
			vCenter.logProgress(new ProgressMessage("VDDK_VM_RESTORE_FAILED",
				vmName,
				vmPath,
				ExceptionFormatter.describe(e)));

			// integrity check
			try
			{
				vCenter.logTask(new TaskLogMessage("UNREGISTER_VM",
					vmName,
					vmPath));

				vCenter.unregisterVm(vc.getVirtualMachine());
			}
			catch (Exception e2)
			{

			}

			throw new Exception("");
		}
		finally
		{
			// COMPLETE is logged in finally, so it follows a FAILED message as well as a success.
			vCenter.logProgress(new ProgressMessage("VDDK_VM_RESTORE_COMPLETE",
				vmName,
				vmPath));
		}
	}

	/**
	 * Gets the VMDK differential files in restore order
	 * 
	 * @throws VddkException if the delta chain is broken
	 */
	private static VmFileEntry[] getVddkDeltaFiles(VCenterConnection vCenter,
		ArrayList<VmFileEntry> vItemList) throws VddkException
	{
		// An empty group cannot form a chain and is treated as a broken delta.
		if (vItemList.size() == 0)
		{
			throw new VddkException("VDDK delta is broken");
		}

		ArrayList<VddkDeltaFile> deltaFiles = new ArrayList<VddkDeltaFile>();

		for (VmFileEntry vi : vItemList)
		{
			// Entries for which create returns null are dropped; if every entry is dropped,
			// sortChain receives an empty list.
			VddkDeltaFile deltaFile = VddkDeltaFile.create(vi.getBackupFile().getName(),
				vi);

			if (deltaFile != null)
			{
				deltaFiles.add(deltaFile);
			}
		}

		// The cast below requires each chain element to be the VmFileEntry handed to
		// VddkDeltaFile.create.
		Object[] chain = VddkDeltaFile.sortChain(deltaFiles);

		// A null or empty chain means the deltas could not be linked, and the restore of this disk
		// is aborted.
		if (chain == null || chain.length == 0)
		{
			throw new VddkException("VDDK delta is broken");
		}

		VmFileEntry[] itemList = new VmFileEntry[chain.length];

		for (int i = 0; i < itemList.length; i++)
		{
			itemList[i] = (VmFileEntry) chain[i];

			if (vCenter.isTrace())
			{
				vCenter.logTrace(itemList[i].getBackupFile().getName());
			}
		}

		return itemList;
	}

	/**
	 * Gets the parent path of the given path
	 */
	private static String getParentPath(String filePath)
	{
		// Returns the path up to its last separator with the separator kept: "ds/vm/vm.vmx" gives
		// "ds/vm/". A path without the separator makes lastIndexOf return -1 and substring throw.
		String sep = PathUtil.getSeparator(filePath);
		String path = filePath.substring(0,
			filePath.lastIndexOf(sep));
		if (!path.endsWith(sep))
		{
			path = path + sep;
		}
		return path;
	}

	/**
	 * Updates file paths and destination file names for alternate restore
	 * 
	 * @return map of the original file paths to the new file names
	 */
	private static Map<String, String> updateFilePathForAlternateRestore(VCenterConnection vCenter,
		VmEntityConfig vmc,
		ArrayList<? extends VmFileEntry> fileList)
	{
		// An empty list is rejected, since the caller only renames when a VM has files.
		if (fileList == null || fileList.size() == 0)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.updateFilePathForAlternateRestore] No file to process");
		}

		Map<String, String> vmxFileMap = new LinkedHashMap<String, String>();

		// The VM folder comes from the home path and the disk folder from the vmx path; both are
		// turned into environment paths for comparing and rewriting entry locations.
		final String altVmFilePath = getParentPath(vmc.getHomePath());
		final String altVmDiskPath = getParentPath(vmc.getVmxPath());

		final String altEnvVmFilePath = vCenter.resolveEnvironmentPath(new VmPathRequest(vmc.getLocation(),
			altVmFilePath));

		final String altEnvVmDiskPath = vCenter.resolveEnvironmentPath(new VmPathRequest(vmc.getLocation(),
			altVmDiskPath));

		// Update the file path
		Map<String, ArrayList<VmFileEntry>> alternateMap = new TreeMap<String, ArrayList<VmFileEntry>>();

		// Entries are changed in place: every non-delta entry's directory is set to the alternate
		// disk folder.
		for (VmFileEntry di : fileList)
		{
			// Skip the VDDK delta items
			if (di.getDeltaDiskInfo() != null)
			{
				continue;
			}

			// Apply the current alternate disk path to update item's path 
			di.setDirectory(altEnvVmDiskPath);

			// Entries are grouped by path key in a TreeMap, so groups are later visited in key
			// order; entries with a null or empty key are moved but never renamed.
			String pathKey = di.getPathKey();

			if (pathKey != null && !"".equals(pathKey))
			{
				ArrayList<VmFileEntry> fileRefList = alternateMap.get(pathKey);

				if (fileRefList == null)
				{
					fileRefList = new ArrayList<VmFileEntry>();
					alternateMap.put(pathKey,
						fileRefList);
				}

				fileRefList.add(di);
			}
		}

		String srcVmName = null;
		String destVmName = null;

		Map<String, String> vmNameCheckMap = new TreeMap<String, String>();

		ArrayList<String> vmNameList = new ArrayList<String>();

		int counter;

		// Get a unique suffix for each VM name
		for (Map.Entry<String, ArrayList<VmFileEntry>> entry : alternateMap.entrySet())
		{
			// Each group gets a suffix unique among the names seen so far. Three groups whose base
			// names are "vm", "vm", "vm" get no suffix, "_1" and "_2" respectively, because the
			// counter restarts at 0 for each group and climbs until a free name is found.
			counter = 0;

			// The group's base VM name is taken from its first entry's file name.
			srcVmName = vmc.extractVmName(entry.getValue().get(0).getFileName());
			destVmName = srcVmName;

			String uniqueIndex = null;

			while (true)
			{
				if (!vmNameList.contains(destVmName))
				{
					vmNameList.add(destVmName);
					vmNameCheckMap.put(entry.getKey(),
						uniqueIndex);

					break;
				}
				else
				{
					counter += 1;

					uniqueIndex = "_" + counter;

					destVmName = srcVmName + uniqueIndex;
				}
			}
		}

		// Get the new destination file name
		String osFileSep = PathUtil.getSeparator(altEnvVmDiskPath);

		// Each entry gets its target name from the group's suffix, which is null for the first
		// group with a given name.
		for (Map.Entry<String, ArrayList<VmFileEntry>> entry : alternateMap.entrySet())
		{
			String uniqueIndex = vmNameCheckMap.get(entry.getKey());

			for (VmFileEntry vi : entry.getValue())
			{
				String oldPath = vi.getFileName();
				String curPath = null;

				// VDDK configs use their own target-name rule; all others use getTargetFileName.
				if (vmc instanceof VddkVmConfig)
				{
					curPath = vmc.getVddkTargetFileName(vi.getFileName(),
						uniqueIndex);
				}
				else
				{
					curPath = vmc.getTargetFileName(vi.getFileName(),
						uniqueIndex);
				}

				String loc = vi.getLocation();

				// Make sure the location ends with a separator
				if (!loc.endsWith(osFileSep))
				{
					loc = loc + osFileSep;
				}

				// Files in the VM folder whose name is unchanged need no update
				if (vCenter.normalizePath(loc).equals(vCenter.normalizePath(altEnvVmFilePath)))
				{
					// Inside the VM folder only files whose name changes are mapped and renamed;
					// outside it every file is mapped, even when the name is unchanged.
					if (!oldPath.equals(curPath))
					{
						vmxFileMap.put(vCenter.normalizePath(loc + oldPath),
							curPath);
						vi.setFileName(curPath);
					}
				}
				else
				{
					vmxFileMap.put(vCenter.normalizePath(loc + oldPath),
						curPath);
					vi.setFileName(curPath);
				}
			}
		}

		// The LinkedHashMap returns the mappings in the order they were added, which follows the
		// TreeMap key order above.
		return vmxFileMap;
	}

	/**
	 * Assigns source VM files into groups
	 */
	private static void classifyFiles(VCenterConnection vCenter,
		ArrayList<VmFileEntry> fileList,
		VmRestoreFiles vmFiles)
	{
		ArrayList<VmFileEntry> vmFileList = new ArrayList<VmFileEntry>();
		ArrayList<VmFileEntry> vmDiskFileList = new ArrayList<VmFileEntry>();
		ArrayList<VmFileEntry> vddkBaseList = new ArrayList<VmFileEntry>();
		ArrayList<VmFileEntry> vddkDeltaList = new ArrayList<VmFileEntry>();

		// The first matching category wins: delta, VDDK base, disk file, config file, log file,
		// then other. Log and other files go straight into vmFiles; the rest are grouped below.
		for (VmFileEntry vi : fileList)
		{
			if (vi.getDeltaDiskInfo() != null)
			{
				// Diff Disk
				vddkDeltaList.add(vi);
			}
			else if (vi.getVddkDisk() != null)
			{
				// Base (Parent)
				vddkBaseList.add(vi);
			}
			else if (VmEntityConfig.isDiskFile(vi.getFileName()))
			{
				vmDiskFileList.add(vi);
			}
			else if (VmEntityConfig.isConfigFile(vi.getFileName()))
			{
				vmFileList.add(vi);
			}
			else if (VmEntityConfig.isLogFile(vi.getFileName()))
			{
				vmFiles.getLogFiles().add(vi);
			}
			else
			{
				vmFiles.getOtherFiles().add(vi);
			}
		}

		// Collect Vddk Base/Parent VMDK File
		Map<String, VmVddkDiskGroup> vddkBaseDiskGroupMap = new LinkedHashMap<String, VmVddkDiskGroup>();

		for (VmFileEntry vi : vddkBaseList)
		{
			// One group per VDDK base, keyed by disk key. A repeated key replaces the map entry,
			// but both groups stay in the list.
			VmVddkDiskGroup vmVddkDiskGroup = new VmVddkDiskGroup(vi);

			vddkBaseDiskGroupMap.put(vi.getVddkDisk().getDiskKey(),
				vmVddkDiskGroup);

			vmFiles.getVddkDiskGroups().add(vmVddkDiskGroup);
		}

		// Collect Vddk Diff VMDK File
		for (VmFileEntry vi : vddkDeltaList)
		{
			// A delta joins the group of its base disk key; a delta whose base is not in this
			// restore is dropped.
			VmVddkDiskGroup vmVddkDiskGroup = vddkBaseDiskGroupMap.get(vi.getDeltaDiskInfo().getBaseDiskKey());

			if (vmVddkDiskGroup != null)
			{
				vmVddkDiskGroup.getDeltaFiles().add(vi);
			}
		}

		// Collect Standard VMDK File
		Map<String, VmDiskGroup> diskGroupMap = new LinkedHashMap<String, VmDiskGroup>();

		for (VmFileEntry vi : vmFileList)
		{
			// Each config-file entry opens its own group as main file, keyed by getDiskKey of its
			// target path; a repeated key keeps only the later group in the map.
			String diskKey = VmInventoryItem.getDiskKey(getVmFilePath(vCenter,
				vi));

			VmDiskGroup vg = new VmDiskGroup();
			vg.getMainFiles().add(vi);

			diskGroupMap.put(diskKey,
				vg);

			vmFiles.getDiskGroups().add(vg);
		}

		// Collect Standard VMDK File
		for (VmFileEntry vi : vmDiskFileList)
		{
			// Disk-file entries join the group with the same key as extents; entries with no
			// matching group are dropped and never uploaded.
			VmDiskGroup vg = diskGroupMap.get(VmInventoryItem.getDiskKey(getVmFilePath(vCenter,
				vi)));
			if (vg != null)
			{
				vg.getExtentFiles().add(vi);
			}
		}
	}

	/**
	 * Gets the parent directory name
	 */
	private static String getParentDirName(String filePath)
	{
		String sep = PathUtil.getSeparator(filePath);
		// "ds/vm1/disk.vmdk" split on "/" gives "vm1"; a path with fewer than two parts gives "".
		String[] parts = StringUtil.split(filePath,
			sep);

		if (parts != null && parts.length >= 2)
		{
			return parts[parts.length - 2]; // get the second last
		}

		return "";
	}

	/**
	 * Restores a VM
	 */
	@SneakyThrows
	private static void restoreVM(String instanceId,
		String workingDir,
		boolean isAlternate,
		boolean overwrite,
		boolean overrideBlockGuid,
		RunDirectOption rdOpt,
		AbstractRunDirectEngine rde,
		VCenterConnection vCenter,
		VmEntityConfig vmc,
		RestoreItem rs,
		String accName,
		ArrayList<RunDirectSession> runDirectSessions)
	{
		RestoreCallbacks callbacks = null;

		if (vCenter.getCallbacks() instanceof RestoreCallbacks)
		{
			callbacks = (RestoreCallbacks) vCenter.getCallbacks();
		}

		if (callbacks == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.restoreVM] callbacks is NULL");
		}

		// The datastore is needed for the delta format check and the NFS check below, so a missing
		// one aborts at once.
		Datastore ds = vmc.getDatastore();
		if (ds == null)
		{
			throw new Exception("Failed to find target datastore.");
		}

		// The delta-disk format is checked against the datastore only when not restoring with Run
		// Direct.
		if (rdOpt == null && rs instanceof DeltaDiskItem)
		{
			DeltaDiskItem ddi = (DeltaDiskItem) rs;
			if (!ddi.getDiskFormat().isSupportedBy(ds.getCapability()))
			{
				throw new Exception(vCenter.getText(new ErrorMessage("DELTA_DISK_FORMAT_NOT_SUPPORT_BY_DATASTORE")));
			}
		}

		ArrayList<VmFileEntry> vmItemList = rs.getFiles();

		// A VM with no files cannot be restored and ends in the NO_FILES error at the else branch.
		if (vmItemList != null && vmItemList.size() != 0)
		{
			if (vCenter.isInterrupted())
			{
				UserInterruptedError err = new UserInterruptedError("User Interrupted");
				ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			VmObjectRef folderRef = vmc.getFolderRef();
			VmObjectRef hostRef = vmc.getHostRef();

			// The target folder and host must both resolve; the host error names the host within
			// its folder.
			if (folderRef.getEntity() == null)
			{
				ProgressMessage msg = new ProgressMessage("OBJECT_NOT_FOUND",
					folderRef.getName());

				ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			if (hostRef.getEntity() == null)
			{
				ProgressMessage msg = new ProgressMessage("RESTORE_VM_WITHOUT_HOST",
					vCenter.describeHost(hostRef.getName(),
						folderRef.getEntity()));

				ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			// The NFS check uses the resolved host and target datastore, after both are known to
			// exist.
			if (VCenterConnection.isDatastoreNfsNetworkDown((HostSystem) hostRef.getEntity(),
				ds))
			{
				ErrorMessage msg = new ErrorMessage("NFS_NETWORK_ERROR");

				ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			String vmName = vmc.getName();

			Thread noticeThread = null;

			try
			{
				// For original restores with retry enabled, the loop waits until the VM is ready.
				// It throws on interruption or timeout. When shouldNotify is set, a notice thread
				// is started; a non-null thread ends the loop and is stopped in finally, while a
				// null one resets the retry limits and logs a retry message.
				if (callbacks.isRetryEnabled() && !isAlternate)
				{
					RetryState retryState = new RetryState(vmc,
						vmc.getReadyTimeout());

					while (true)
					{
						if (vCenter.isInterrupted())
						{
							UserInterruptedError err = new UserInterruptedError("User Interrupted");
							ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
							throw new VCenterException(wrap.getMessage());
						}

						if (retryState.isTimedOut())
						{
							ProgressMessage msg = new ProgressMessage("VM_NOT_READY",
								vmName);

							ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
							throw new VCenterException(wrap.getMessage());
						}

						if (retryState.shouldNotify())
						{
							noticeThread = callbacks.startNotice("restore",
								retryState.getWaitInfo());

							if (noticeThread != null)
							{
								break;
							}

							retryState.setRetryLimit(RetryState.RETRY_LIMIT);
							retryState.setRetryInterval(RetryState.RETRY_INTERVAL);
							// The retry interval is divided by 1000 for the message.
							vCenter.logProgress(new ProgressMessage("VM_NOT_READY_WITH_RETRY", vmName, "", String.valueOf(RetryState.RETRY_INTERVAL / 1000L)));
						}

						new Sleeper().sleep(RetryState.RETRY_INTERVAL);
					}
				}

				VmRestoreFiles vmFiles = new VmRestoreFiles();

				// Classification must come first, since isReadyToRestoreVm and the upload read the
				// groups it fills.
				classifyFiles(vCenter,
					vmItemList,
					vmFiles);

				ArrayList<String> vmxFilesToDelete = new ArrayList<String>();
				ArrayList<String> vmdkFilesToDelete = new ArrayList<String>();

				// Alternate restores pass a null list, which skips the datastore file scan. A
				// false result logs SKIP_RESTORE and leaves the VM untouched.
				if (!isReadyToRestoreVm(vCenter,
					vmc,
					rdOpt != null,
					isAlternate ? null : vmItemList,
					rde,
					vmFiles,
					vmxFilesToDelete,
					vmdkFilesToDelete))
				{
					vCenter.logProgress(new ProgressMessage("SKIP_RESTORE", vmName));
					return;
				}

				// A non-unique UUID throws here; the result, true only when a UUID exists and is
				// confirmed, is passed on to the session or the upload.
				boolean isUuidUnique = isUuidUnique(vCenter,
					vmc);

				Map<String, String> vmxFiles = null;

				if (rdOpt != null)
				{
					// Run Direct adds the option's own delete lists. It starts the session with
					// the rename map from updateFilePathForAlternateRestore, which also moves the
					// entries in place. The session is monitored and kept for migration when
					// isMigrateAfterStart is set.
					vmdkFilesToDelete.addAll(rdOpt.getVddkFilesToDelete());
					vmxFilesToDelete.addAll(rdOpt.getFilesToDelete());

					RunDirectSession rds = rde.startSession(vCenter,
						vmc,
						workingDir,
						vmFiles,
						updateFilePathForAlternateRestore(vCenter,
							vmc,
							vmItemList),
						vmdkFilesToDelete,
						vmxFilesToDelete,
						isUuidUnique,
						overwrite,
						false,
						rdOpt.getStartMode(),
						rdOpt.getNetworkMode(),
						overrideBlockGuid,
						rdOpt.getHostName(),
						rdOpt.getDatastoreName(),
						rdOpt.getFolderName(),
						instanceId,
						accName,
						rdOpt.getResourcePoolName(),
						rdOpt.getDiskMode(),
						rdOpt.getPowerMode(),
						rdOpt.isPowerOnAfterMigrate());

					if (rds != null)
					{
						rde.monitorSession(rds,
							callbacks.getSessionListener());

						if (rdOpt.isMigrateAfterStart())
						{
							runDirectSessions.add(rds);
						}
					}
				}
				else
				{
					vCenter.logProgress(new ProgressMessage("RESTORE_VM", vmName));

					// Only alternate restores rename files; otherwise vmxFiles stays null.
					if (isAlternate)
					{
						vmxFiles = updateFilePathForAlternateRestore(vCenter,
							vmc,
							vmItemList);
					}

					// The target path of every file about to be uploaded is added to the delete
					// lists. These paths are computed after the alternate rename above, so they
					// point at the new locations.
					for (VmFileEntry vi : vmFiles.getOtherFiles())
					{
						String path = getVmFilePath(vCenter, vi);
						if (!vmxFilesToDelete.contains(path))
						{
							if (vCenter.isDebug())
							{
								vCenter.logDebug("Restore VM file to delete: " + path);
							}
							vmxFilesToDelete.add(path);
						}
					}

					for (VmFileEntry vi : vmFiles.getLogFiles())
					{
						String path = getVmFilePath(vCenter, vi);
						if (!vmxFilesToDelete.contains(path))
						{
							if (vCenter.isDebug())
							{
								vCenter.logDebug("Restore VM file to delete: " + path);
							}
							vmxFilesToDelete.add(path);
						}
					}

					for (VmDiskGroup vdg : vmFiles.getDiskGroups())
					{
						for (VmFileEntry vi : vdg.getMainFiles())
						{
							String path = getVmFilePath(vCenter, vi);
							if (!vmxFilesToDelete.contains(path))
							{
								if (vCenter.isDebug())
								{
									vCenter.logDebug("Restore VM disk to delete: " + path);
								}
								vmxFilesToDelete.add(path);
							}
						}

						for (VmFileEntry vi : vdg.getExtentFiles())
						{
							String path = getVmFilePath(vCenter, vi);
							if (!vmxFilesToDelete.contains(path))
							{
								if (vCenter.isDebug())
								{
									vCenter.logDebug("Restore VM disk to delete: " + path);
								}
								vmxFilesToDelete.add(path);
							}
						}
					}

					// Collect all the Vddk Disk/Delta Files in VmVddkDiskGroup
					for (VmVddkDiskGroup vdg : vmFiles.getVddkDiskGroups())
					{
						// VDDK base and delta files go to the vmdk list, while standard disks
						// above go to the vmx list.
						for (VmFileEntry vi : vdg.getAllFiles())
						{
							String path = getVmFilePath(vCenter, vi);
							if (!vmdkFilesToDelete.contains(path))
							{
								if (vCenter.isDebug())
								{
									vCenter.logDebug("Restore VM disk (VDDK) to delete: " + path);
								}
								vmdkFilesToDelete.add(path);
							}
						}
					}

					ArrayList<String> restoredVddkDiskFiles = new ArrayList<String>();

					// Order matters: files are uploaded, then the VM is created, then VDDK deltas
					// are applied to the restored base disks, and finally the VM is completed.
					uploadVmFiles(vCenter,
						vmc,
						vmFiles,
						vmxFiles,
						vmdkFilesToDelete,
						vmxFilesToDelete,
						isUuidUnique,
						overrideBlockGuid,
						restoredVddkDiskFiles);

					vmc.create();

					if (vmc instanceof VddkVmConfig)
					{
						restoreVmVddkDelta(vCenter,
							(VddkVmConfig) vmc,
							vmItemList,
							restoredVddkDiskFiles);
					}

					vmc.complete(overwrite);
				}
			}
			finally
			{
				if (noticeThread != null)
				{
					// A notice thread started during the retry wait is stopped however the restore
					// ends.
					callbacks.stopNotice(noticeThread);
				}
			}
		}
		else
		{
			ErrorMessage msg = new ErrorMessage("NO_FILES");

			ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
			throw new VCenterException(wrap.getMessage());
		}
	}

	/**
	 * Restore the VmEntityTree with the original recovery target
	 */
	@SneakyThrows
	private static void restoreEntityToOriginal(final String instanceId,
		String workingDir,
		boolean overwrite,
		boolean overrideBlockGuid,
		RunDirectOption rdOpt,
		AbstractRunDirectEngine rde,
		VCenterConnection vCenter,
		RestoreEntity restoreEntity,
		ArrayList<RunDirectSession> runDirectSessions)
	{
		RestoreCallbacks callbacks = null;

		if (vCenter.getCallbacks() instanceof RestoreCallbacks)
		{
			callbacks = (RestoreCallbacks) vCenter.getCallbacks();
		}

		if (callbacks == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.restoreEntityToOriginal] callbacks is NULL");
		}

		// A null node is skipped without checking for interruption.
		if (restoreEntity == null)
		{
			return;
		}

		if (vCenter.isInterrupted())
		{
			UserInterruptedError err = new UserInterruptedError("User Interrupted");
			ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
			throw new VCenterException(wrap.getMessage());
		}

		boolean isCurSelected = true;
		RestoreItem curRestoreItem = restoreEntity.getRestoreItem();
		ManagedEntityConfig curMec = null;
		ArrayList<VmFileEntry> vmItemList = new ArrayList<VmFileEntry>();
		String curMecName = "";
		String curMecPath = "";

		// A node without a restore item only exists in the tree, so it is not restored itself, but
		// its children are still visited.
		if (curRestoreItem == null)
		{
			isCurSelected = false;
		}
		else
		{
			curMec = curRestoreItem.getEntityConfig(vCenter);
			vmItemList = curRestoreItem.getFiles();

			if (curMec != null)
			{
				curMecName = curMec.getName();
				if (curMecName == null)
				{
					curMecName = curMec.getId();
				}
				curMecPath = curMec.getPath();
			}
		}

		// Excluded optional entities, containers and groups are not restored themselves; their
		// children still are.
		if ((curMec != null &&
			curMec instanceof OptionalEntityConfig &&
			((OptionalEntityConfig) curMec).isExcluded()) ||
			curMec instanceof ContainerEntityConfig ||
			curMec instanceof GroupEntityConfig)
		{
			isCurSelected = false;
		}

		if (isCurSelected && curMec == null)
		{
			throw new RuntimeException("[RestoreVSphereEntityUtils.restoreEntityToOriginal] Cannot restore NULL mec");
		}

		try
		{
			if (isCurSelected)
			{
				try
				{
					// Referential and integrity check
					curMec.validate();
				}
				catch (Exception e)
				{
					vCenter.logTask(new TaskLogMessage("RAW_MESSAGE_HIDE", curMecName, curMecPath, buildErrorMessage(curRestoreItem,
						curMecName,
						curMecPath,
						"Invalid ManagedEntityConfig")

					));
					throw e;
				}

				// VM nodes are fully handled by restoreVM and return at once, so no children are
				// visited for a VM.
				if (curMec instanceof VmEntityConfig)
				{
					restoreVM(instanceId,
						workingDir,
						false,
						overwrite,
						overrideBlockGuid,
						rdOpt,
						rde,
						vCenter,
						(VmEntityConfig) curMec,
						curRestoreItem,
						curMecName,
						runDirectSessions);

					return;
				}
				else if (curMec instanceof VmContainerConfig)
				{
					// Each file of the container is restored through the callbacks, and non-empty
					// destinations are recorded by mapFile; the existence checks below then
					// follow.
					VmContainerConfig vcc = (VmContainerConfig) curMec;

					// Restore the files of this entity
					for (VmFileEntry vi : vmItemList)
					{
						if (vCenter.isInterrupted())
						{
							UserInterruptedError err = new UserInterruptedError("User Interrupted");
							ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
							throw new VCenterException(wrap.getMessage());
						}

						String srcPath = vi.getFileName();
						String destPath = callbacks.restoreFile(vi);

						if (destPath != null && !"".equals(destPath))
						{
							vcc.mapFile(srcPath,
								destPath);
						}
					}
				}
			}

			ManagedEntity cur = null;
			boolean alreadyExist = false;

			if (isCurSelected)
			{
				// For an existing object: a match only logs OBJECT_ALREADY_EXISTS for non-built-in
				// objects. Otherwise a creatable object is skipped if the state query is answered
				// and not confirmed, and a removable one is removed when confirmed and skipped
				// when not.
				cur = curMec.getExistingEntity();

				if (cur != null)
				{
					if (curMec.matches(cur))
					{
						alreadyExist = true;
						if (!vCenter.isBuiltInEntity(cur))
						{
							vCenter.logProgress(new ProgressMessage("OBJECT_ALREADY_EXISTS", curMecName, curMecPath));
						}
					}
					else if (curMec.isCreatable())
					{
						VmStateQuery stateQuery = new VmStateQuery(curMecName);
						if (vCenter.askState(stateQuery) && !stateQuery.isConfirmed())
						{
							isCurSelected = false;
							vCenter.logTask(new TaskLogMessage("SKIP_RESTORE", curMecName, curMecPath));
						}
					}
					else if (curMec.isRemovable())
					{
						VmStateQuery stateQuery = new VmStateQuery(curMecName);
						if (vCenter.askState(stateQuery) && stateQuery.isConfirmed())
						{
							curMec.remove();
						}
						else
						{
							isCurSelected = false;
							vCenter.logTask(new TaskLogMessage("SKIP_RESTORE", curMecName, curMecPath));
						}
					}
				}
				else
				{
					// For a missing object: an uncreatable one is logged with details and skipped,
					// and a creatable and removable one is removed when confirmed and skipped when
					// not.
					if (!curMec.isCreatable())
					{
						isCurSelected = false;
						vCenter.logTask(new TaskLogMessage("RAW_MESSAGE_HIDE", curMecName, curMecPath, buildErrorMessage(curRestoreItem,
							curMecName,
							curMecPath,
							"Uncreatable Item not exist")

						));
					}
					else if (curMec.isRemovable())
					{
						VmStateQuery stateQuery = new VmStateQuery(curMecName);
						if (vCenter.askState(stateQuery) && stateQuery.isConfirmed())
						{
							curMec.remove();
						}
						else
						{
							isCurSelected = false;
							vCenter.logTask(new TaskLogMessage("SKIP_RESTORE", curMecName, curMecPath));
						}
					}
				}
			}

			if (isCurSelected && !alreadyExist)
			{
				vCenter.logProgress(new ProgressMessage("RESTORE", curMecName, curMecPath));
			}

			// Only objects with no existing entity are created. A host needs connection
			// credentials first, and without them the restore fails. After a host is created the
			// inventory is refreshed so objects below it can find it.
			if (isCurSelected && cur == null)
			{
				if (curMec instanceof HostConfig)
				{
					HostConnectionInfo connInfo = new HostConnectionInfo(curMecName);

					if (vCenter.askConnectionInfo(connInfo))
					{
						((HostConfig) curMec).setConnectionInfo(connInfo.getUser(),
							connInfo.getPassword());
					}
					else
					{
						throw new Exception("InValid host connection info");
					}
				}

				curMec.create();

				if (curMec instanceof HostConfig)
				{
					vCenter.refreshInventory();
				}
			}

			// Children are restored after this object is created and before its references are
			// resolved below; each child catches its own failures.
			for (RestoreEntity childEntity : restoreEntity.getChildren())
			{
				restoreEntityToOriginal(instanceId,
					workingDir,
					overwrite,
					overrideBlockGuid,
					rdOpt,
					rde,
					vCenter,
					childEntity,
					runDirectSessions);
			}

			if (isCurSelected)
			{
				try
				{
					// A reference failure is rethrown with the MISSING_REFERENCES_OBJ message and
					// the cause's description.
					curMec.resolveReferences();
				}
				catch (Exception e)
				{
					ErrorMessage msg = new ErrorMessage("MISSING_REFERENCES_OBJ");
					ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), ExceptionFormatter.describe(e));
					throw new Exception(wrap.getMessage());
				}

				// An existing object that differs from the config is updated; a newly created one
				// is completed.
				if (cur != null)
				{
					if (!curMec.matches(cur))
					{
						curMec.update(cur,
							overwrite);
					}
				}
				else
				{
					curMec.complete(overwrite);
				}
			}

		}
		catch (Throwable t)
		{
			// Every failure, including interruption, is logged as RESTORE_FAILED and not rethrown,
			// so the caller moves on to the next sibling.
			vCenter.logProgress(new ProgressMessage("RESTORE_FAILED", curMecName, curMecPath, ExceptionFormatter.describe(t)));
		}
	}

	/**
	 * Restore the VmEntityTree with the alternate recovery target
	 */
	@SneakyThrows
	private static void restoreEntityToAlternate(final String instanceId,
		String workingDir,
		AlternateLocation vmLocation,
		boolean overwrite,
		boolean overrideBlockGuid,
		RunDirectOption rdOpt,
		AbstractRunDirectEngine rde,
		VCenterConnection vCenter,
		ArrayList<RestoreItem> restoreItemList,
		ArrayList<RunDirectSession> runDirectSessions)
	{
		// The alternate location is required for every item, so it is checked once before the
		// loop.
		if (vmLocation == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.restoreEntityToAlternate] vmLocation is NULL");
		}

		for (RestoreItem rs : restoreItemList)
		{
			// The interruption check is outside the per-item try, so it ends the whole loop rather
			// than just one item.
			if (vCenter.isInterrupted())
			{
				UserInterruptedError err = new UserInterruptedError("User Interrupted");
				ErrorWrapper wrap = new ErrorWrapper(err.getMessage(), null);
				throw new VCenterException(wrap.getMessage());
			}

			// Only VM configs are restored to an alternate location; all other items are skipped.
			ManagedEntityConfig mec = rs.getEntityConfig(vCenter);

			// VM only
			if (!(mec instanceof VmEntityConfig))
			{
				continue;
			}

			VmEntityConfig vmc = (VmEntityConfig) mec;

			String rsName = vmc.getName();

			// The name falls back to the config id when the VM has no name.
			if (rsName == null)
			{
				rsName = vmc.getId();
			}

			String name = rsName;
			String path = vmc.getPath();

			try
			{
				vmc.validate();

				// The datastore name must be non-empty, and the host folder, host, resource pool
				// and VM folder must all resolve.
				String destDs = vmLocation.getDatastore();
				ManagedEntity hostFolder = vCenter.findEntity(vmLocation.getHostFolder());
				ManagedEntity host = vCenter.findEntity(vmLocation.getHost());
				ManagedEntity rp = vCenter.findEntity(vmLocation.getResourcePool());
				ManagedEntity vmFolder = vCenter.findEntity(vmLocation.getVmFolder());

				if (destDs == null || "".equals(destDs) || hostFolder == null || host == null || rp == null || vmFolder == null)
				{
					ErrorMessage msg = new ErrorMessage("NO_VM_RESTORE_LOCATION");

					ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), null);
					throw new VCenterException(wrap.getMessage());
				}

				CheckVmRestoreTargetStatus targetStatus = vCenter.checkVmRestoreTarget(destDs,
					hostFolder,
					host,
					rp,
					vmFolder,
					vmc.getRestoreName());

				// NoError passes. VmExistsInDatastore is tolerated only for Run Direct, and any
				// other status aborts this VM with the status name.
				if (targetStatus != CheckVmRestoreTargetStatus.NoError && (rdOpt == null || targetStatus != CheckVmRestoreTargetStatus.VmExistsInDatastore))
				{
					throw new VCenterException(targetStatus.toString());
				}

				String datastoreFolder = VCenterConnection.getDatastoreFolder(destDs);

				try
				{
					// Relocation points the config at the new target; any failure is reported as
					// INVALID_VM_RESTORE_LOCATION with the cause.
					vmc.relocate(datastoreFolder,
						hostFolder,
						host,
						rp,
						vmFolder);
				}
				catch (Exception e)
				{
					ErrorMessage msg = new ErrorMessage("INVALID_VM_RESTORE_LOCATION");

					ErrorWrapper wrap = new ErrorWrapper(msg.getMessage(), ExceptionFormatter.describe(e));
					throw new VCenterException(wrap.getMessage());
				}

				// Name and path are reread so a later failure message names the relocated VM; the
				// pre-relocation name is passed to restoreVM as accName.
				name = vmc.getName();
				path = vmc.getPath();

				restoreVM(instanceId,
					workingDir,
					true,
					overwrite,
					overrideBlockGuid,
					rdOpt,
					rde,
					vCenter,
					vmc,
					rs,
					rsName,
					runDirectSessions);
			}
			catch (Throwable t)
			{
				// A failure is logged for this VM only, and the loop goes on with the next item.
				vCenter.logProgress(new ProgressMessage("RESTORE_FAILED", name, path, ExceptionFormatter.describe(t)));
			}
		}
	}

	/**
	 * Restores vCenter server inventories and VMs
	 */
	protected static void restoreEntities(VCenterConnection vCenter,
		ArrayList<RestoreItem> restoreItemList,
		String instanceId,
		String workingDir,
		boolean isAlternate,
		AlternateLocation altParam,
		boolean overwrite,
		boolean overrideBlockGuid,
		AbstractRunDirectEngine rde,
		RunDirectOption rdOpt)
	{
		// vCenter is required before anything is logged, since all logging goes through it.
		if (vCenter == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.restoreEntities] vCenter is NULL");
		}

		// RESTORE_START is paired with RESTORE_END in finally, so the end marker is logged even
		// when restoring throws.
		vCenter.logMessage(new ErrorMessage("RESTORE_START"));

		try
		{
			if (vCenter.isDebug())
			{
				vCenter.logDebug("[restoreEntities option] sRestoreJob                 : " + instanceId);
				vCenter.logDebug("[restoreEntities option] sWorkingDir                 : " + workingDir);
				vCenter.logDebug("[restoreEntities option] bRestoreToAlternate         : " + isAlternate);
				if (altParam != null)
				{
					vCenter.logDebug("[restoreEntities option] alternateVmLocation         :\n" + altParam);
				}
				vCenter.logDebug("[restoreEntities option] bRestoreWithAlarmPermission : " + overwrite);
				vCenter.logDebug("[restoreEntities option] bAskForOverwriteVmFiles     : " + overrideBlockGuid);
				if (rdOpt != null)
				{
					vCenter.logDebug("[restoreEntities option] runDirectOption             :\n" + rdOpt);
				}
			}

			// Sessions to migrate are collected during restore and migrated only after every item
			// has been processed.
			ArrayList<RunDirectSession> runDirectSessions = new ArrayList<RunDirectSession>();

			if (isAlternate)
			{
				restoreEntityToAlternate(instanceId,
					workingDir,
					altParam,
					overwrite,
					overrideBlockGuid,
					rdOpt,
					rde,
					vCenter,
					restoreItemList,
					runDirectSessions);
			}
			else
			{
				// Items are arranged into a tree; the root itself is never restored, only its
				// children are walked.
				RestoreEntity restoreEntityTree = RestoreEntity.buildTree(restoreItemList);

				for (RestoreEntity childEntity : restoreEntityTree.getChildren())
				{
					restoreEntityToOriginal(instanceId,
						workingDir,
						overwrite,
						overrideBlockGuid,
						rdOpt,
						rde,
						vCenter,
						childEntity,
						runDirectSessions);
				}
			}

			for (RunDirectSession rds : runDirectSessions)
			{
				// Each session migrates to the first pool in the spec built from its VM info, with
				// power-on taken from the Run Direct option; an empty pool list makes get(0)
				// throw.
				VmRestoreSpec spec = new VmRestoreSpec(rds.getVmInfo(),
					false,
					true);

				ArrayList<PoolInfo> poolInfoList = spec.getPoolInfoList();

				vCenter.setPoolSelection(new PoolSelection(spec.getPoolSummary()));

				rde.migrateSession(vCenter,
					rds,
					instanceId,
					rdOpt != null && rdOpt.isPowerOnAfterMigrate(),
					true,
					poolInfoList.get(0));
			}
		}
		finally
		{
			vCenter.logMessage(new ErrorMessage("RESTORE_END"));
		}
	}

	/**
	 * Migrates a running Run Direct VM
	 */
	protected static void migrateRunDirectVm(VCenterConnection vCenter,
		String instanceId,
		AbstractRunDirectEngine rde,
		MigrateOption mo)
	{
		if (vCenter == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.migrateRunDirectVm] vCenter is NULL");
		}

		vCenter.logMessage(new ErrorMessage("RESTORE_START"));

		try
		{
			// The engine check is inside the try, so RESTORE_END is still logged when it fails.
			if (rde == null)
			{
				throw new IllegalArgumentException("[RestoreVSphereEntityUtils.migrateRunDirectVm] runDirectEngine is NULL");
			}

			// The session is looked up by the option's id; a missing or invalid session aborts,
			// and the invalid case includes its status.
			RunDirectSession rds = rde.findSession(mo.getSessionId());

			if (rds == null)
			{
				throw new RuntimeException("[RestoreVSphereEntityUtils.migrateRunDirectVm] Running session not found.");
			}

			if (!rds.isValid())
			{
				throw new RuntimeException("[RestoreVSphereEntityUtils.migrateRunDirectVm] Session is not valid ("
					+ rds.getStatus()
					+ ")");
			}

			// The target pool is chosen as in restoreEntities: the first pool from the spec, with
			// the pool summary set on the connection first.
			VmRestoreSpec spec = new VmRestoreSpec(rds.getVmInfo(),
				false,
				true);

			ArrayList<PoolInfo> poolInfoList = spec.getPoolInfoList();

			vCenter.setPoolSelection(new PoolSelection(spec.getPoolSummary()));

			rde.migrateSession(vCenter,
				rds,
				instanceId,
				mo.isPowerOnAfterMigrate(),
				true,
				poolInfoList.get(0));
		}
		finally
		{
			vCenter.logMessage(new ErrorMessage("RESTORE_END"));
		}
	}

	/**
	 * Stops a Run Direct VM session
	 */
	protected static void stopRunDirectVm(VCenterConnection vCenter,
		AbstractRunDirectEngine rde,
		StopOption so)
	{
		if (vCenter == null)
		{
			throw new IllegalArgumentException("[RestoreVSphereEntityUtils.stopRunDirectVm] vCenter is NULL");
		}

		vCenter.logMessage(new ErrorMessage("RESTORE_START"));

		try
		{
			// As in migrateRunDirectVm, the engine check sits inside the try so the end marker is
			// still logged.
			if (rde == null)
			{
				throw new IllegalArgumentException("[RestoreVSphereEntityUtils.stopRunDirectVm] runDirectEngine is NULL");
			}

			// Only a session found by the option's id is stopped; a missing session throws.
			RunDirectSession rds = rde.findSession(so.getSessionId());

			if (rds == null)
			{
				throw new RuntimeException("[RestoreVSphereEntityUtils.stopRunDirectVm] Session not found.");
			}

			rde.stopSession(vCenter,
				rds);
		}
		finally
		{
			vCenter.logMessage(new ErrorMessage("RESTORE_END"));
		}
	}

	/**
	 * Builds a one-line message from the item's error detail, e.g. "Invalid ManagedEntityConfig
	 * (Type: T, Info: I, Inventory: n, Name: p)". Both callers only reach it when the restore item
	 * is non-null.
	 */
	private static String buildErrorMessage(RestoreItem curRestoreItem,
		String name,
		String path,
		String message)
	{
		ErrorDetail detail = curRestoreItem.getDetail();

		return new StringBuilder().append(message)
			.append(" (")
			.append("Type: ").append(detail.getType())
			.append(", ")
			.append("Info: ").append(detail.getInfo())
			.append(", ")
			.append("Inventory: ").append(name)
			.append(", ")
			.append("Name: ").append(path)
			.append(")")
			.toString();
	}
}
