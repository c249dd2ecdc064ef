/*
 * Sets up a temporary datastore root holding folder ds1, writes five backed-up files of VM web,
 * each entered under directory "[ds1] web", and restores a folder and that VM to their original
 * inventory paths through RestoreVSphereEntityUtils.restoreEntities. FileCallbacks reaches the
 * restore through the VCenterConnection built over that root. It copies container files into a
 * local folder, uploads VM files to their directory and name, and appends VDDK deltas to the disk
 * file. After the restore, main prints whether the VM is registered and lists the files under the
 * root.
 */
package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.VmPathRequest;
import com.ixdaria.afc.vmware.attrib.ManagedEntityConfig;
import com.ixdaria.afc.vmware.attrib.VddkDiskConfig;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Restores a backed-up VM and a folder to their original place on a datastore folder
 */
public class RestoreExample
{
	/**
	 * Callbacks that restore files from the backup folder through the connection
	 */
	public static class FileCallbacks implements RestoreCallbacks
	{
		/**
		 * Local folder that restoreFile copies into, keeping each entry's file name
		 */
		private final File restoreDir;

		public FileCallbacks(File restoreDir)
		{
			this.restoreDir = restoreDir;
		}

		@Override
		public String restoreFile(VmFileEntry entry) throws Exception
		{
			// A file name with subfolders, such as "a/b.ovf", lands in a subfolder of restoreDir,
			// which is why the parent is created first. Files.copy without REPLACE_EXISTING throws
			// when the target already exists.
			Path target = new File(restoreDir, entry.getFileName()).toPath();
			Files.createDirectories(target.getParent());
			return Files.copy(entry.getBackupFile().toPath(), target).toString();
		}

		@Override
		public void uploadFile(VCenterConnection vCenter, VmFileEntry entry, VmEntityConfig vmc, boolean isVmExist, Map<String, String> vmxFiles) throws Exception
		{
			// The target is the entry's directory and name joined by "/", such as "[ds1]
			// web/web.vmx"; the VM config, existence flag and vmx map are not used here.
			vCenter.upload(entry.getBackupFile(), entry.getDirectory() + "/" + entry.getFileName());
		}

		@Override
		public void restoreVddkDelta(VCenterConnection vCenter, VddkDiskConfig disk, VmFileEntry delta) throws Exception
		{
			Path target = Path.of(vCenter.resolveEnvironmentPath(new VmPathRequest(null, disk.getDiskFilePath())));
			// The whole delta is read into memory and added to the end of the resolved disk file;
			// with APPEND alone and no CREATE, the disk file must already exist.
			Files.write(target, Files.readAllBytes(delta.getBackupFile().toPath()), StandardOpenOption.APPEND);
		}

		@Override
		public boolean isRetryEnabled()
		{
			return false;
		}

		@Override
		public Thread startNotice(String kind, String waitInfo)
		{
			return null;
		}

		@Override
		public void stopNotice(Thread notice)
		{
			// Interrupts the thread that startNotice returned
			notice.interrupt();
		}

		@Override
		public Consumer<RunDirectSession> getSessionListener()
		{
			return null;
		}
	}

	public static void main(String[] args) throws Exception
	{
		File work = Files.createTempDirectory("restore-example").toFile();
		File root = new File(work, "datastores");
		new File(root, "ds1").mkdirs();
		File backup = new File(work, "backup/web");
		backup.mkdirs();

		ArrayList<VmFileEntry> files = new ArrayList<VmFileEntry>();
		// Pairs of file name and content: the vmx names the descriptor web.vmdk and the nvram, and
		// the descriptor names its extent web-flat.vmdk
		String[][] content = {
			{ "web.vmx", "displayName = \"web\"\nscsi0:0.fileName = \"web.vmdk\"\nnvram = \"web.nvram\"\n" },
			{ "web.vmdk", "# Disk DescriptorFile\nRW 2048 VMFS \"web-flat.vmdk\"\n" },
			{ "web-flat.vmdk", "disk data" },
			{ "web.nvram", "nvram" },
			{ "vmware.log", "log" } };
		for (String[] f : content)
		{
			File file = new File(backup, f[0]);
			Files.writeString(file.toPath(), f[1]);
			// The directory given here also becomes the entry's pathKey
			files.add(new VmFileEntry(file, "[ds1] web", f[0]));
		}

		VCenterConnection vCenter = new VCenterConnection(root, new FileCallbacks(new File(work, "restored")));
		vCenter.addEntity("/DC1", "Datacenter");
		vCenter.addEntity("/DC1/host/esx1", "HostSystem");

		ArrayList<RestoreItem> items = new ArrayList<RestoreItem>();
		items.add(new RestoreItem(new ManagedEntityConfig("Folder", "group-v7", "projects", "/DC1/vm/projects"), new ArrayList<VmFileEntry>(), new ErrorDetail("Folder", "group-v7")));
		items.add(new RestoreItem(new VmEntityConfig("vm-12", "web", "/DC1/vm/web", "[ds1] web/web.vmx", "/DC1/host/esx1"), files, new ErrorDetail("VirtualMachine", "vm-12")));

		// By the argument order in RestoreTestBase.restore, this call asks for no alternate
		// location, no override of block GUIDs, no Run Direct engine and no Run Direct options
		RestoreVSphereEntityUtils.restoreEntities(vCenter, items, "job-1", work.getPath(), false, null, false, false, null, null);

		System.out.println("VM /DC1/vm/web registered: " + (vCenter.findEntity("/DC1/vm/web") != null));
		System.out.println("Files on the datastore folder " + root + ":");
		// try-with-resources closes the walk stream, which holds open directory handles until
		// closed
		try (Stream<Path> paths = Files.walk(root.toPath()))
		{
			// Paths are printed relative to the root, such as ds1/web/web.vmx
			paths.filter(Files::isRegularFile).forEach(p -> System.out.println("  " + root.toPath().relativize(p)));
		}
	}
}
