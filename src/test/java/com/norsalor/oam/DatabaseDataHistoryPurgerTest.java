/*
 * Checks the data history purge: it stores a ONCE schedule with 20 retention days, places zip
 * files 25 and 10 days old under the data history root (one in a subfolder), then starts the
 * Scheduler and waits for the purge. Files past the retention must go, both at the top and in a
 * folder, while the newer one stays. The controller must report the stored retention.
 */
package com.norsalor.oam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The data history purge, run by its system schedule, deletes history files older than the
 * schedule's retention days.
 */
public class DatabaseDataHistoryPurgerTest {

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void historyFilesPastTheRetentionAreDeleted() throws Exception {
		P3Server.start();
		// REPLACE sets a retention of 20 days even if an earlier run left a row behind.
		try (Connection c = DBPool.getConnection();
				PreparedStatement ps = c.prepareStatement("REPLACE INTO bg_system_schedules (NAME, INTERVAL_UNIT, INTERVAL_QTY, RETENTION_DAYS) VALUES (?, 'ONCE', 0, ?)")) {
			ps.setString(1, "Data History Purge");
			ps.setInt(2, 20);
			ps.executeUpdate();
		}
		File dir = new File(BridgeGateController.getInstance().getDataHistoryRootDir());
		dir.mkdirs();
		File old = new File(dir, "old.zip");
		File recent = new File(dir, "recent.zip");
		File oldInFolder = new File(dir, "acme/old.zip");
		oldInFolder.getParentFile().mkdirs();
		Files.write(oldInFolder.toPath(), new byte[] { 3 });
		Files.write(old.toPath(), new byte[] { 1 });
		Files.write(recent.toPath(), new byte[] { 2 });
		// One day in milliseconds.
		long day = 24L * 60 * 60 * 1000;
		// 25 days is past the 20-day retention and 10 days is within it, so only old and
		// oldInFolder qualify.
		old.setLastModified(System.currentTimeMillis() - 25 * day);
		oldInFolder.setLastModified(System.currentTimeMillis() - 25 * day);
		recent.setLastModified(System.currentTimeMillis() - 10 * day);

		// The first system schedule is polled as the purge.
		Schedule purge = Scheduler.getInstance().getSystemSchedules().get(0);
		try {
			// Waits up to about ten seconds, stopping early once old is deleted and the schedule
			// is no longer executing.
			for (int i = 0; i < 100 && (old.exists() || purge.isExecuting()); i++) Thread.sleep(100);
		} finally {
			Scheduler.stopInstance();
			SchedulerThreadQueue.shutdown();
		}

		assertFalse(old.exists());
		assertFalse("a history file in a folder is purged too", oldInFolder.exists());
		assertTrue(recent.exists());
		// The retention stored in the schedule row is what getDBHistoryPeriod reports.
		assertEquals("20", BridgeGateController.getInstance().getDBHistoryPeriod());
	}
}
