package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.attrib.VddkDiskConfig;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectSession;

import java.util.Map;
import java.util.function.Consumer;

/**
 * What the library's caller does for a restore; handed in through the connection
 */
public interface RestoreCallbacks
{
	/**
	 * Restores a file of a container on this machine and returns its path
	 */
	String restoreFile(VmFileEntry entry) throws Exception;

	/**
	 * Uploads a file of a VM to its directory and name
	 */
	void uploadFile(VCenterConnection vCenter,
		VmFileEntry entry,
		VmEntityConfig vmc,
		boolean isVmExist,
		Map<String, String> vmxFiles) throws Exception;

	/**
	 * Applies a backed-up delta to a disk restored through VDDK
	 */
	void restoreVddkDelta(VCenterConnection vCenter, VddkDiskConfig disk, VmFileEntry delta) throws Exception;

	boolean isRetryEnabled();

	/**
	 * Starts a notice that the job waits; null when none starts
	 */
	Thread startNotice(String kind, String waitInfo);

	void stopNotice(Thread notice);

	Consumer<RunDirectSession> getSessionListener();
}
