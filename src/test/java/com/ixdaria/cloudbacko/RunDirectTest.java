/*
 * Tests run-direct restores of the VM web. Each test opens a session through start(), which
 * restores web from files placed under root/backup/web. The tests then check four things: the
 * vCenter stub's inventory, its power state and vmx path, the engine's session list, and the
 * session statuses recorded so far. The cases are: starting with files to delete, migrating right
 * after start, migrating and stopping a session by its id, and a later normal restore of web that
 * must be confirmed before it ends the running session. start() returns only the first session, so
 * each test expects a single session to be open.
 */
package com.ixdaria.cloudbacko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.obx.core.restore.vmware.rundirect.RunDirectSession;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class RunDirectTest extends RestoreTestBase
{
	/** Starts a session of web from backed-up files kept on the datastore "backup" */
	private RunDirectSession start(RunDirectOption option) throws Exception
	{
		// The folder sits under datastore "backup" as "[backup] web", which is the vmx path
		// startsASessionFromTheBackedUpFiles expects for the running VM.
		File folder = new File(root, "backup/web");
		workingDir = folder.getPath();
		// The files are backed up as coming from "[ds1] web", so a migration puts them back on
		// ds1, where the migration tests look for them.
		restore(null, option, false, item(webConfig(), backup(folder, "[ds1] web", "web.vmx", "web.vmdk", "web-flat.vmdk")));
		// Null when the restore opened no session; otherwise the first one.
		return engine.getSessions().isEmpty() ? null : engine.getSessions().get(0);
	}

	/**
	 * The VM is looked up by inventory path on each call because stopping or unregistering removes
	 * it; findEntity then gives null, as stopsASessionById expects.
	 */
	private VirtualMachine web()
	{
		return (VirtualMachine) vCenter.findEntity("/DC1/vm/web");
	}

	@Test
	void startsASessionFromTheBackedUpFiles() throws Exception
	{
		// A stale vmx is put on ds1 and named in getFilesToDelete by its datastore path, so the
		// last assertion can show that starting the session deleted it.
		new File(root, "ds1/old").mkdirs();
		Files.writeString(new File(root, "ds1/old/old.vmx").toPath(), "old");
		RunDirectOption option = new RunDirectOption();
		option.getFilesToDelete().add("[ds1] old/old.vmx");
		RunDirectSession rds = start(option);

		// Before any migration the VM runs from the backup datastore, not ds1.
		assertEquals("[backup] web/web.vmx", vCenter.getVmxPath(web()));
		assertTrue(vCenter.isPoweredOn(web()));
		assertTrue(rds.isValid());
		assertEquals(List.of("RUNNING"), sessionStatuses);
		assertFalse(new File(root, "ds1/old/old.vmx").exists());
	}

	@Test
	void migratesAfterStartWhenAsked() throws Exception
	{
		// Power mode is "off" while powerOnAfterMigrate is true; the assertions below expect the
		// VM powered on once migration ends.
		RunDirectOption option = new RunDirectOption();
		option.setMigrateAfterStart(true);
		option.setPowerOnAfterMigrate(true);
		option.setPowerMode("off");
		start(option);

		// The finished migration removes the session, and both the vmx and the flat disk are then
		// on ds1.
		assertTrue(engine.getSessions().isEmpty());
		assertEquals("[ds1] web/web.vmx", vCenter.getVmxPath(web()));
		assertTrue(new File(root, "ds1/web/web-flat.vmdk").isFile());
		assertTrue(vCenter.isPoweredOn(web()));
		assertEquals(List.of("RUNNING", "MIGRATED"), sessionStatuses);
		// The vCenter stub logs "Pool selected: " followed by the selection, so this line shows
		// ds1 was chosen as the pool.
		assertTrue(log().contains("Pool selected: ds1"));
	}

	@Test
	void migratesARunningSessionById() throws Exception
	{
		RunDirectSession rds = start(new RunDirectOption());
		// With the second argument false, the migrated VM is expected to stay powered off.
		RestoreVSphereEntityUtils.migrateRunDirectVm(vCenter, "job-2", engine, new MigrateOption(rds.getId(), false));

		assertEquals("[ds1] web/web.vmx", vCenter.getVmxPath(web()));
		assertFalse(vCenter.isPoweredOn(web()));
		assertTrue(engine.getSessions().isEmpty());

		// The first migration ended the session, so migrating the same id again throws "Running
		// session not found", while the log still ends with RESTORE_END.
		RuntimeException e = assertThrows(RuntimeException.class, () -> RestoreVSphereEntityUtils.migrateRunDirectVm(vCenter, "job-3", engine, new MigrateOption(rds.getId(), true)));
		assertTrue(e.getMessage().contains("Running session not found"));
		assertTrue(log().endsWith(msg("RESTORE_END")));
	}

	@Test
	void stopsASessionById() throws Exception
	{
		RunDirectSession rds = start(new RunDirectOption());
		RestoreVSphereEntityUtils.stopRunDirectVm(vCenter, engine, new StopOption(rds.getId()));

		assertNull(web());
		assertTrue(engine.getSessions().isEmpty());
		assertEquals(List.of("RUNNING", "STOPPED"), sessionStatuses);

		// Stopping an id a second time throws "Session not found", worded differently from the
		// migrate error.
		RuntimeException e = assertThrows(RuntimeException.class, () -> RestoreVSphereEntityUtils.stopRunDirectVm(vCenter, engine, new StopOption(rds.getId())));
		assertTrue(e.getMessage().contains("Session not found"));
	}

	@Test
	void stopsTheSessionOfAVmBeingRestoredOnlyWhenConfirmed() throws Exception
	{
		start(new RunDirectOption());
		// With false, the stub's ask methods answer but do not confirm, so the restore of web is
		// skipped and the session stays.
		vCenter.setAnswer(false);
		restore(item(webConfig(), webFiles()));
		assertEquals(1, engine.getSessions().size());
		assertTrue(log().contains(msg("SKIP_RESTORE", "web")));

		// With true, the restore is confirmed: it ends the session and writes web back to ds1,
		// including vmware.log.
		vCenter.setAnswer(true);
		restore(item(webConfig(), webFiles()));
		assertTrue(engine.getSessions().isEmpty());
		assertEquals("[ds1] web/web.vmx", vCenter.getVmxPath(web()));
		assertTrue(new File(root, "ds1/web/vmware.log").isFile());
	}
}
