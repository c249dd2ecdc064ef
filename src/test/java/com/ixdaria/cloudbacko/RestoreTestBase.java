/*
 * Fixture for the restore tests. Before each test it makes a datastore root with folders ds1 and
 * ds2 in a fresh JUnit temporary folder, and a VCenterConnection that knows datacenter DC1 and
 * host esx1 and is handed the Callbacks below. Callbacks extends the example's file callbacks: it
 * records the vmx map of each upload and the status of each Run Direct session, and its retry flag
 * and notice thread come from fields that tests set. The restore helpers build the item list and
 * call restoreEntities; log and msg give the text that assertions compare.
 */
package com.ixdaria.cloudbacko;

import com.ixdaria.afc.vmware.VCenterConnection;
import com.ixdaria.afc.vmware.attrib.ManagedEntityConfig;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.ixdaria.obx.core.restore.vmware.rundirect.AbstractRunDirectEngine;
import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A datastore root with ds1 and ds2, a datacenter with host esx1, and a caller's callbacks
 */
abstract class RestoreTestBase
{
	/**
	 * JUnit injects a fresh temporary folder for each test and deletes it afterwards
	 */
	@TempDir
	File work;
	File root;
	VCenterConnection vCenter;
	String workingDir;
	/**
	 * Anonymous subclass with no overrides, passed to every restore
	 */
	final AbstractRunDirectEngine engine = new AbstractRunDirectEngine() {};
	final List<String> sessionStatuses = new ArrayList<String>();
	/**
	 * Replaced on each upload, so it holds the map from the last call
	 */
	Map<String, String> uploadMap;
	boolean retryEnabled;
	Thread notice;

	class Callbacks extends RestoreExample.FileCallbacks
	{
		Callbacks()
		{
			super(new File(work, "restored"));
		}

		@Override
		public void uploadFile(VCenterConnection vc, VmFileEntry entry, VmEntityConfig vmc, boolean isVmExist, Map<String, String> vmxFiles) throws Exception
		{
			// Records the map, then uploads like the example
			uploadMap = vmxFiles;
			super.uploadFile(vc, entry, vmc, isVmExist, vmxFiles);
		}

		@Override
		public boolean isRetryEnabled()
		{
			return retryEnabled;
		}

		@Override
		public Thread startNotice(String kind, String waitInfo)
		{
			// May be null, which means no notice starts
			return notice;
		}

		@Override
		public Consumer<RunDirectSession> getSessionListener()
		{
			// Appends the status of each session the listener receives
			return s -> sessionStatuses.add(s.getStatus());
		}
	}

	@BeforeEach
	void setUp() throws Exception
	{
		root = new File(work, "datastores");
		new File(root, "ds1").mkdirs();
		new File(root, "ds2").mkdirs();
		workingDir = work.getPath();
		vCenter = new VCenterConnection(root, new Callbacks());
		vCenter.addEntity("/DC1", "Datacenter");
		vCenter.addEntity("/DC1/host/esx1", "HostSystem");
	}

	/**
	 * Writes backed-up files into a folder; each holds its name and directory
	 */
	ArrayList<VmFileEntry> backup(File folder, String directory, String... names) throws Exception
	{
		folder.mkdirs();
		ArrayList<VmFileEntry> entries = new ArrayList<VmFileEntry>();
		for (String name : names)
		{
			File file = new File(folder, name);
			// A vmx gets fixed content naming web.vmdk; any other file holds "name from
			// directory", such as "web-flat.vmdk from [ds1] web", so tests can tell which source a
			// restored file came from
			Files.writeString(file.toPath(), name.endsWith(".vmx") ? "displayName = \"web\"\nscsi0:0.fileName = \"web.vmdk\"\n" : name + " from " + directory);
			entries.add(new VmFileEntry(file, directory, name));
		}
		return entries;
	}

	ArrayList<VmFileEntry> webFiles() throws Exception
	{
		// Each call rewrites the same files in backup/web and returns new entries
		return backup(new File(work, "backup/web"), "[ds1] web", "web.vmx", "web.vmdk", "web-flat.vmdk", "web.nvram", "vmware.log");
	}

	static VmEntityConfig webConfig()
	{
		return new VmEntityConfig("vm-12", "web", "/DC1/vm/web", "[ds1] web/web.vmx", "/DC1/host/esx1");
	}

	static RestoreItem item(ManagedEntityConfig config, ArrayList<VmFileEntry> files)
	{
		// The error detail is built from the config's type and id
		return new RestoreItem(config, files, new ErrorDetail(config.getType(), config.getId()));
	}

	void restore(AlternateLocation alt, RunDirectOption rdOpt, boolean overrideBlockGuid, RestoreItem... items)
	{
		// The alternate flag is true only when a location is given, and the seventh argument is
		// always false here
		RestoreVSphereEntityUtils.restoreEntities(vCenter, new ArrayList<RestoreItem>(Arrays.asList(items)), "job-1", workingDir, alt != null, alt, false, overrideBlockGuid, engine, rdOpt);
	}

	void restore(RestoreItem... items)
	{
		restore(null, null, false, items);
	}

	String log()
	{
		// One log entry per line, matched with equals, contains or endsWith
		return String.join("\n", vCenter.getLog());
	}

	static String msg(String key, String... args)
	{
		// Formats from the same bundle as the code under test, so assertions match its exact text
		return new ErrorMessage(key, args).getMessage();
	}

	String read(String datastorePath) throws Exception
	{
		return Files.readString(new File(root, datastorePath).toPath());
	}
}
