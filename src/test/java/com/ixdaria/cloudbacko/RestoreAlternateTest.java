/*
 * Tests restoring VMs to an alternate location: datastore ds2, host esx1 and VM folder
 * /DC1/vm/alt. They check that a restore name renames every VM file and the registered vmx path,
 * that an unchanged name adds nothing to the vmx map given to uploadFile, and that disks from a
 * second source folder get a numbered suffix. A target vmx that already exists, or a host missing
 * from the inventory, fails the VM while leaving the datastore and the inventory as they were.
 */
package com.ixdaria.cloudbacko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.vmware.attrib.VmEntityConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestoreAlternateTest extends RestoreTestBase
{
	/**
	 * Arguments in order: datastore, host folder, host, resource pool (here the host itself) and
	 * VM folder
	 */
	private final AlternateLocation alt = new AlternateLocation("ds2", "/DC1/host", "/DC1/host/esx1", "/DC1/host/esx1", "/DC1/vm/alt");

	@BeforeEach
	void addFolder() throws Exception
	{
		// The VM folder named by alt must exist in the inventory before each test
		vCenter.addEntity("/DC1/vm/alt", "Folder");
	}

	private VmEntityConfig web2()
	{
		VmEntityConfig vmc = webConfig();
		// The restore name web2 is what the files on ds2 and the registered VM are expected to
		// carry
		vmc.setRestoreName("web2");
		return vmc;
	}

	@Test
	void restoresAVmUnderItsRestoreNameToAnotherDatastore() throws Exception
	{
		restore(alt, null, false, item(web2(), webFiles()));

		for (String name : new String[] { "web2.vmx", "web2.vmdk", "web2-flat.vmdk", "web2.nvram" })
		{
			assertTrue(new File(root, "ds2/web2/" + name).isFile(), name);
		}
		assertEquals("[ds2] web2/web2.vmx", vCenter.getVmxPath(vCenter.findEntity("/DC1/vm/alt/web2")));
		// The vmx map passed to uploadFile keys the path where the vmx lands under its backed-up
		// name, ds2/web2/web.vmx, to its new name web2.vmx
		assertEquals("web2.vmx", uploadMap.get(new File(root, "ds2/web2/web.vmx").getPath()));
		// Nothing may be written to the original folder on ds1
		assertFalse(new File(root, "ds1/web").exists());
	}

	@Test
	void restoresEverySelectedVm() throws Exception
	{
		VmEntityConfig db = new VmEntityConfig("vm-13", "db", "/DC1/vm/db", "[ds1] db/db.vmx", "/DC1/host/esx1");
		// db comes from its own backup folder and keeps its name, so it is expected under ds2/db
		restore(alt, null, false, item(web2(), webFiles()), item(db, backup(new File(work, "backup/db"), "[ds1] db", "db.vmx", "db.vmdk")));

		assertEquals("[ds2] web2/web2.vmx", vCenter.getVmxPath(vCenter.findEntity("/DC1/vm/alt/web2")));
		assertEquals("[ds2] db/db.vmx", vCenter.getVmxPath(vCenter.findEntity("/DC1/vm/alt/db")));
	}

	@Test
	void mapsNoFileWhoseNameStays() throws Exception
	{
		restore(alt, null, false, item(webConfig(), webFiles()));

		assertTrue(new File(root, "ds2/web/web-flat.vmdk").isFile());
		// With no rename, neither the vmx nor the extent gets an entry in the map
		assertFalse(uploadMap.containsKey(new File(root, "ds2/web/web.vmx").getPath()));
		assertFalse(uploadMap.containsKey(new File(root, "ds2/web/web-flat.vmdk").getPath()));
	}

	@Test
	void givesDisksFromASecondSourceFolderTheirOwnSuffix() throws Exception
	{
		ArrayList<VmFileEntry> files = webFiles();
		// The same two disk names again, but under directory "[ds3] web", so these entries have a
		// pathKey different from the first set
		files.addAll(backup(new File(work, "backup/web-ds3"), "[ds3] web", "web.vmdk", "web-flat.vmdk"));
		restore(alt, null, false, item(web2(), files));

		assertEquals("web-flat.vmdk from [ds1] web", Files.readString(new File(root, "ds2/web2/web2-flat.vmdk").toPath()));
		// File contents tell the sources apart: the first folder keeps the plain web2 names, and
		// the second gets the suffix _1 on both descriptor and extent
		assertEquals("web-flat.vmdk from [ds3] web", Files.readString(new File(root, "ds2/web2/web2_1-flat.vmdk").toPath()));
		assertEquals("web.vmdk from [ds3] web", Files.readString(new File(root, "ds2/web2/web2_1.vmdk").toPath()));
	}

	@Test
	void failsWhenTheTargetStandsOrTheLocationDoesNot() throws Exception
	{
		new File(root, "ds2/web2").mkdirs();
		// A vmx already standing at the target makes the restore fail
		Files.writeString(new File(root, "ds2/web2/web2.vmx").toPath(), "existing");
		restore(alt, null, false, item(web2(), webFiles()));
		// The failure names the VM by its original name and path, not by web2
		assertTrue(log().contains(msg("RESTORE_FAILED", "web", "/DC1/vm/web", "VmExistsInDatastore")));
		// The standing vmx must keep its content
		assertEquals("existing", Files.readString(new File(root, "ds2/web2/web2.vmx").toPath()));

		// esx9 was never added to the inventory
		AlternateLocation noHost = new AlternateLocation("ds2", "/DC1/host", "/DC1/host/esx9", "/DC1/host/esx9", "/DC1/vm/alt");
		restore(noHost, null, false, item(webConfig(), webFiles()));
		assertTrue(log().contains(msg("RESTORE_FAILED", "web", "/DC1/vm/web", msg("NO_VM_RESTORE_LOCATION"))));
		assertNull(vCenter.findEntity("/DC1/vm/alt/web"));
	}
}
