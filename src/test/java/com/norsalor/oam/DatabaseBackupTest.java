/*
 * Tests the transaction backup, its restore and the admin backup against a server started by
 * P3Server.start and its database reached through DBPool. The first test stores a ONCE schedule
 * and transactions from yesterday and today, then starts the Scheduler. It polls until a backup
 * history row appears for yesterday's zip, empties the tables, restores from the zip and expects
 * only yesterday's row back, with its text intact. The second test records an old zip and expects
 * its details to name the history folder. The third runs the admin archiver directly.
 */
package com.norsalor.oam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The transaction backup, run by its system schedule, writes the previous day's transactions to the
 * active backup folder, where the restore puts them back into the database.
 */
public class DatabaseBackupTest {

	@AfterClass
	public static void giveBackTheServer() {
		// Runs once after all tests; each test calls P3Server.start itself.
		P3Server.stop();
	}

	@Test
	public void yesterdaysTransactionsAreBackedUpAndRestored() throws Exception {
		P3Server.start();
		// 86400000 ms is one day, so this is the same moment on the previous day.
		Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// REPLACE overwrites any schedule row left by an earlier run, so the schedule is
			// always ONCE with quantity 0 before the Scheduler starts.
			s.executeUpdate("REPLACE INTO bg_system_schedules (NAME, INTERVAL_UNIT, INTERVAL_QTY) VALUES ('Database Backup Transaction Tables', 'ONCE', 0)");
			// t1's comment holds a quote, a newline and a backslash, which the restore must bring
			// back unchanged; t2 is dated today, so it must stay out of yesterday's backup.
			s.executeUpdate("INSERT INTO bg_transactions (TRANS_ID, COMMENTS, BEGIN_TIME) VALUES ('t1', 'it''s\nfine\\\\', NOW() - INTERVAL 1 DAY), ('t2', '', NOW())");
			// One item per transaction, so the join further down counts 1 for each restored
			// transaction.
			s.executeUpdate("INSERT INTO bg_wf_items (TRANS_ID, WF_ITEM_ID, NAME) VALUES ('t1', '2', 'pick up'), ('t2', '2', 'pick up')");
		}
		// The expected zip sits in a folder named for yesterday's four-digit year, with a name
		// built from yesterday's two-digit year, month and day.
		File zip = new File(BridgeGateController.getInstance().getDbBackUpActiveTransLoc() + File.separator + new SimpleDateFormat("yyyy").format(yesterday),
				"bg_transactions_" + new SimpleDateFormat("yyMMdd").format(yesterday) + ".zip");
		try {
			Scheduler.getInstance();
			// Waits at most 100 × 100 ms, about ten seconds, for the backup's history entry to
			// appear.
			for (int i = 0; i < 100 && BridgegatePersister.getInstance().getBackupHistoryByFileName(zip.getName()) == null; i++) Thread.sleep(100);
		} finally {
			// Stopping in finally keeps scheduler threads from outliving the test even when the
			// wait times out.
			Scheduler.stopInstance();
			SchedulerThreadQueue.shutdown();
		}
		assertTrue(zip.exists());

		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// Both tables are emptied, so any row found afterwards must have come from the
			// restore.
			s.executeUpdate("DELETE FROM bg_wf_items");
			s.executeUpdate("DELETE FROM bg_transactions");
			BridgegatePersister.getInstance().executeBackupScript(zip.getPath());
			try (ResultSet rs = s.executeQuery("SELECT t.TRANS_ID, t.COMMENTS, COUNT(*) FROM bg_transactions t JOIN bg_wf_items i ON i.TRANS_ID = t.TRANS_ID GROUP BY t.TRANS_ID")) {
				assertTrue(rs.next());
				assertEquals("t1", rs.getString(1));
				assertEquals("it's\nfine\\", rs.getString(2));
				assertEquals(1, rs.getInt(3));
				// A second group would mean t2 was backed up as well.
				assertTrue("only the previous day's transactions", !rs.next());
			}
		}
		assertTrue(BridgegatePersister.getInstance().getBackupHistoryByFileName(zip.getName()).getStatus().endsWith(BackUpStatus.RESTORE_SUCCESSFUL.getStatus()));
	}

	@Test
	public void aBackupMovedToTheHistoryFolderIsDetailedThere() throws Exception {
		P3Server.start();
		BridgeGateController bgc = BridgeGateController.getInstance();
		// A date 40 days back.
		Date old = new Date(System.currentTimeMillis() - 40 * 86400000L);
		String year = new SimpleDateFormat("yyyy").format(old);
		File zip = new File(bgc.getDbBackUpActiveTransLoc() + File.separator + year, "bg_transactions_" + new SimpleDateFormat("yyMMdd").format(old) + ".zip");
		zip.getParentFile().mkdirs();
		// An empty zip in the active folder, recorded in the control table under its date.
		zip.createNewFile();
		BridgegatePersister.getInstance().addEntryinControlTable(new SimpleDateFormat("yyyy-MM-dd").format(old), zip);
		new DatabaseBackup().backupTransactions(1);
		// After backupTransactions, the file's details must name the history folder for the same
		// year.
		assertEquals(bgc.getDbBackUpHistoryTransLoc() + File.separator + year,
				BridgegatePersister.getInstance().getBackupTransactionsDetailsByFileName(zip.getName()).get("File Location"));
	}

	@Test
	public void backupNowWritesTheAdministrativeTables() throws Exception {
		// start returns the server's root folder, under which backup/admin is looked up.
		File root = P3Server.start();
		try {
			Scheduler.getInstance().runDBArchiver();
		} finally {
			Scheduler.stopInstance();
			SchedulerThreadQueue.shutdown();
		}
		File[] zips = new File(root, "backup" + File.separator + "admin").listFiles();
		// Exactly one admin zip is expected; only its first entry is read.
		assertEquals(1, zips.length);
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zips[0]))) {
			in.getNextEntry();
			String sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(sql.contains("REPLACE INTO `bg_accounts`") && sql.contains("'acme'"));
			// Admin tables such as bg_accounts, with the 'acme' account, are written, while the
			// transaction table is left out.
			assertTrue(!sql.contains("`bg_transactions`"));
		}
	}
}
