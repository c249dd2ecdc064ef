/*
 * Tests restoring web through VDDK. restoreWithDeltas builds one VddkVmConfig with the base disk
 * web.vmdk, adds the given delta entries and restores them. Each test then compares the restored
 * base disk's content and the lines the vCenter stub logged. One test passes the deltas out of
 * order to show they are applied in chain order, one leaves a gap in the chain, and one turns VDDK
 * off.
 */
package com.ixdaria.cloudbacko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.afc.vmware.attrib.VddkDiskConfig;
import com.ixdaria.afc.vmware.attrib.VddkVmConfig;
import com.ixdaria.afc.vmware.attrib.VmDiskInfo;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class VddkRestoreTest extends RestoreTestBase
{
	/** Restores web with its base disk through VDDK and the given deltas, each from a new key string */
	private void restoreWithDeltas(String... deltas) throws Exception
	{
		File folder = new File(work, "backup/web");
		// Index 1 is taken to be web.vmdk, the second name passed to backup, which is the entry
		// that gets the VDDK disk.
		ArrayList<VmFileEntry> files = backup(folder, "[ds1] web", "web.vmx", "web.vmdk");
		VddkVmConfig vmc = new VddkVmConfig("vm-12", "web", "/DC1/vm/web", "[ds1] web/web.vmx", "/DC1/host/esx1");
		// A fresh String("2000") is equal to, but not the same object as, each delta's key, so the
		// restore can pair disk and deltas only by equal content, not by reference.
		VddkDiskConfig disk = new VddkDiskConfig(new String("2000"), "[ds1] web/web.vmdk", new File(folder, "web.vmdk"));
		vmc.getDeviceConfigs().add(disk);
		files.get(1).setVddkDisk(disk);
		for (VmFileEntry delta : backup(folder, "[ds1] web", deltas))
		{
			// Each delta gets its own VmDiskInfo carrying key 2000, which ties it to the base
			// disk.
			delta.setDeltaDiskInfo(new VmDiskInfo(new String("2000")));
			files.add(delta);
		}
		restore(item(vmc, files));
	}

	@Test
	void appliesTheDeltasInChainOrder() throws Exception
	{
		restoreWithDeltas("web-000002.vmdk", "web-000001.vmdk");

		// The disk ends up as the three file texts in base, 000001, 000002 order, although 000002
		// was passed first.
		assertEquals("web.vmdk from [ds1] web" + "web-000001.vmdk from [ds1] web" + "web-000002.vmdk from [ds1] web", read("ds1/web/web.vmdk"));
		// The four VDDK steps must appear consecutively and in this order: open, mount, unmount,
		// close.
		assertTrue(log().contains("VDDK session opened for web\nVDDK disks mounted for web\nVDDK disks unmounted\nVDDK session closed for web"));
		assertTrue(log().endsWith(msg("VDDK_VM_RESTORE_COMPLETE", "web", "/DC1/vm/web") + "\n" + msg("RESTORE_END")));
		assertEquals("[ds1] web/web.vmx", vCenter.getVmxPath(vCenter.findEntity("/DC1/vm/web")));
	}

	@Test
	void unregistersTheVmWhenTheChainIsBroken() throws Exception
	{
		// 000002 is missing, so the chain breaks after 000001.
		restoreWithDeltas("web-000001.vmdk", "web-000003.vmdk");

		assertTrue(log().contains(msg("VDDK_VM_RESTORE_FAILED", "web", "/DC1/vm/web", "VDDK delta is broken")));
		assertTrue(log().contains(msg("RESTORE_FAILED", "web", "/DC1/vm/web", "java.lang.Exception")));
		assertNull(vCenter.findEntity("/DC1/vm/web"));
		// The failed chain leaves the base disk with only its own content and the VM unregistered.
		assertEquals("web.vmdk from [ds1] web", read("ds1/web/web.vmdk"));
	}

	@Test
	void failsWithoutVddk() throws Exception
	{
		// With VDDK off, the restore must fail before any VDDK session is opened.
		vCenter.setVddkEnabled(false);
		restoreWithDeltas("web-000001.vmdk");

		assertTrue(log().contains(msg("VDDK_VM_RESTORE_FAILED", "web", "/DC1/vm/web", msg("VDDK_NOT_ENABLE"))));
		assertFalse(log().contains("VDDK session opened"));
		assertTrue(log().contains(msg("RESTORE_FAILED", "web", "/DC1/vm/web", "java.lang.Exception")));
	}
}
