/*
 * Tests restoring items to their original inventory paths and datastore folders: a folder, a host,
 * a vApp with its files, and VMs. They cover the log order of a normal run, overwriting a running
 * VM once the overwrite is confirmed, skipping it when the overwrite is declined, and which of the
 * old files are deleted with and without overrideBlockGuid. They also check that a VM without
 * files, or one not ready in time, fails while its siblings still restore, and that an extent with
 * no descriptor is left out.
 */
package com.ixdaria.cloudbacko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.vmware.attrib.HostConfig;
import com.ixdaria.afc.vmware.attrib.ManagedEntityConfig;
import com.ixdaria.afc.vmware.attrib.VmContainerConfig;
import com.ixdaria.afc.vmware.attrib.VmEntityConfig;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class RestoreOriginalTest extends RestoreTestBase
{
	private ManagedEntityConfig folder()
	{
		// A VM folder at /DC1/vm/projects with no files of its own
		return new ManagedEntityConfig("Folder", "group-v7", "projects", "/DC1/vm/projects");
	}

	@Test
	void restoresVmAndFolderToTheirOriginalPlace() throws Exception
	{
		// The folder comes first and carries an empty file list
		restore(item(folder(), new ArrayList<VmFileEntry>()), item(webConfig(), webFiles()));

		for (String name : new String[] { "web.vmx", "web.vmdk", "web-flat.vmdk", "web.nvram", "vmware.log" })
		{
			// The vmx is expected to hold exactly the backed-up text; every other file holds "name
			// from [ds1] web", as written by backup
			assertEquals(name.endsWith(".vmx") ? "displayName = \"web\"\nscsi0:0.fileName = \"web.vmdk\"\n" : name + " from [ds1] web", read("ds1/web/" + name));
		}
		assertEquals("[ds1] web/web.vmx", vCenter.getVmxPath(vCenter.findEntity("/DC1/vm/web")));
		assertNotNull(vCenter.findEntity("/DC1/vm/projects"));
		// The whole log must be exactly these four lines, in this order: start, folder, VM, end
		assertEquals(String.join("\n", msg("RESTORE_START"), msg("RESTORE", "projects", "/DC1/vm/projects"), msg("RESTORE_VM", "web"), msg("RESTORE_END")), log());
	}

	/** Restores web once, powers it on and leaves a stale config file and disk in its folder */
	private void restoreRunningWeb() throws Exception
	{
		restore(item(webConfig(), webFiles()));
		vCenter.powerOnVm((VirtualMachine) vCenter.findEntity("/DC1/vm/web"));
		// web.vmsd and old-s001.vmdk are not in the backup, so only a deletion step can remove
		// them
		Files.writeString(new File(root, "ds1/web/web.vmsd").toPath(), "stale");
		Files.writeString(new File(root, "ds1/web/old-s001.vmdk").toPath(), "stale");
		// Changed so the test can tell whether the backed-up nvram was written back
		Files.writeString(new File(root, "ds1/web/web.nvram").toPath(), "changed");
	}

	@Test
	void overwritesAConfirmedVmAndDeletesItsOldFiles() throws Exception
	{
		restoreRunningWeb();
		// Confirms the overwrite of the existing VM
		vCenter.setAnswer(true);
		// overrideBlockGuid is false here
		restore(null, null, false, item(webConfig(), webFiles()));

		VirtualMachine vm = (VirtualMachine) vCenter.findEntity("/DC1/vm/web");
		assertFalse(vCenter.isPoweredOn(vm));
		// The running VM must be powered off before it is unregistered, and the log shows both
		// steps in that order
		assertTrue(log().contains("POWEROFF_VM: web (/DC1/vm/web)\nUNREGISTER_VM: web (/DC1/vm/web)"));
		assertFalse(new File(root, "ds1/web/web.vmsd").exists());
		// Without overrideBlockGuid the stale config file goes but the stale disk stays
		assertTrue(new File(root, "ds1/web/old-s001.vmdk").exists());
		// The backed-up nvram replaced the changed one
		assertEquals("web.nvram from [ds1] web", read("ds1/web/web.nvram"));

		// with overrideBlockGuid the disks' folder goes too
		vCenter.powerOnVm(vm);
		// Same restore with overrideBlockGuid set, after powering the VM on again
		restore(null, null, true, item(webConfig(), webFiles()));
		// Now the stale disk is gone too, while the restored extent and the registration remain
		assertFalse(new File(root, "ds1/web/old-s001.vmdk").exists());
		assertTrue(new File(root, "ds1/web/web-flat.vmdk").exists());
		assertNotNull(vCenter.findEntity("/DC1/vm/web"));
	}

	@Test
	void skipsAVmWhoseOverwriteIsDeclined() throws Exception
	{
		restoreRunningWeb();
		// Declines the overwrite
		vCenter.setAnswer(false);
		restore(item(webConfig(), webFiles()));

		// The skip is the last step before the end of the restore
		assertTrue(log().endsWith(msg("SKIP_RESTORE", "web") + "\n" + msg("RESTORE_END")));
		assertEquals("changed", read("ds1/web/web.nvram"));
		// A declined VM keeps its changed file and stays powered on
		assertTrue(vCenter.isPoweredOn((VirtualMachine) vCenter.findEntity("/DC1/vm/web")));
	}

	@Test
	void keepsAnExistingFolderAndAddsHostsOnlyWithCredentials() throws Exception
	{
		restore(item(folder(), new ArrayList<VmFileEntry>()));
		// The second restore meets a folder that already exists, and a host added while no host
		// credentials are set
		restore(item(folder(), new ArrayList<VmFileEntry>()), item(new HostConfig("host-9", "esx2", "/DC1/host/esx2"), new ArrayList<VmFileEntry>()));

		assertTrue(log().contains(msg("OBJECT_ALREADY_EXISTS", "projects", "/DC1/vm/projects")));
		// The failure text is a literal in the log, not a key from the message bundle
		assertTrue(log().contains(msg("RESTORE_FAILED", "esx2", "/DC1/host/esx2", "InValid host connection info")));
		assertNull(vCenter.findEntity("/DC1/host/esx2"));

		// With credentials set, the same host item restores
		vCenter.setHostConnectionInfo("root", "secret");
		restore(item(new HostConfig("host-9", "esx2", "/DC1/host/esx2"), new ArrayList<VmFileEntry>()));
		assertNotNull(vCenter.findEntity("/DC1/host/esx2"));
	}

	@Test
	void restoresAVAppWithItsFilesAndItsVm() throws Exception
	{
		// Container files have an empty directory
		ArrayList<VmFileEntry> appFiles = backup(new File(work, "backup/app"), "", "app.ovf");
		VmEntityConfig vmc = new VmEntityConfig("vm-13", "web", "/DC1/vm/app/web", "[ds1] web/web.vmx", "/DC1/host/esx1");
		// The VM's path lies under the vApp's path, so the tree puts it under the container
		restore(item(new VmContainerConfig("vapp-1", "app", "/DC1/vm/app"), appFiles), item(vmc, webFiles()));

		assertEquals("VirtualApp", vCenter.findEntity("/DC1/vm/app").getMOR().getType());
		// Container files go through restoreFile into the local restored folder, not onto a
		// datastore
		assertTrue(new File(work, "restored/app.ovf").isFile());
		assertNotNull(vCenter.findEntity("/DC1/vm/app/web"));
	}

	@Test
	void failsAVmWithoutFilesAndGoesOnWithItsSiblings() throws Exception
	{
		VmEntityConfig empty = new VmEntityConfig("vm-14", "db", "/DC1/vm/db", "[ds1] db/db.vmx", "/DC1/host/esx1");
		// db has no files; web follows it as a sibling under /DC1/vm
		restore(item(empty, new ArrayList<VmFileEntry>()), item(webConfig(), webFiles()));

		// db fails with NO_FILES, and web is still restored after it
		assertTrue(log().contains(msg("RESTORE_FAILED", "db", "/DC1/vm/db", msg("NO_FILES"))));
		assertNotNull(vCenter.findEntity("/DC1/vm/web"));
	}

	@Test
	void leavesOutExtentsWithoutADescriptor() throws Exception
	{
		ArrayList<VmFileEntry> files = webFiles();
		// lost-flat.vmdk is an extent that no backed-up descriptor names
		files.addAll(backup(new File(work, "backup/web"), "[ds1] web", "lost-flat.vmdk"));
		restore(item(webConfig(), files));

		assertFalse(new File(root, "ds1/web/lost-flat.vmdk").exists());
		assertTrue(new File(root, "ds1/web/web-flat.vmdk").exists());
	}

	@Test
	void waitsForTheVmWhenRetryIsEnabled() throws Exception
	{
		retryEnabled = true;
		// Stands in for the wait notice: it sleeps for a minute unless interrupted
		notice = new Thread(() ->
		{
			try
			{
				Thread.sleep(60000);
			}
			catch (InterruptedException e)
			{
				// stopped by the restore
			}
		});
		notice.start();
		// With retry enabled, startNotice hands out this thread and stopNotice interrupts it, so
		// it ends well within the five-second join
		restore(item(webConfig(), webFiles()));
		assertNotNull(vCenter.findEntity("/DC1/vm/web"));
		notice.join(5000);
		assertFalse(notice.isAlive());

		// startNotice now returns null
		notice = null;
		VmEntityConfig vmc = new VmEntityConfig("vm-14", "db", "/DC1/vm/db", "[ds1] db/db.vmx", "/DC1/host/esx1");
		// A zero ready timeout makes the VM fail with VM_NOT_READY, and it is left unregistered
		vmc.setReadyTimeout(0);
		restore(item(vmc, backup(new File(work, "backup/db"), "[ds1] db", "db.vmx")));
		assertTrue(log().contains(msg("RESTORE_FAILED", "db", "/DC1/vm/db", msg("VM_NOT_READY", "db"))));
		assertNull(vCenter.findEntity("/DC1/vm/db"));
	}
}
