package com.norsalor.oam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.db.DBPool;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

/** The data history purge deletes history files older than the Data History Purge schedule's retention. */
public class DatabaseDataHistoryPurgerTest {

	@Test
	public void historyFilesPastTheRetentionAreDeleted() throws Exception {
		P3Server.start();
		try (Connection c = DBPool.getConnection();
				PreparedStatement ps = c.prepareStatement("REPLACE INTO bg_system_schedules (NAME, RETENTION_DAYS) VALUES (?, ?)")) {
			ps.setString(1, "Data History Purge");
			ps.setInt(2, 30);
			ps.executeUpdate();
		}
		File dir = new File(BridgeGateController.getInstance().getDataHistoryRootDir());
		dir.mkdirs();
		File old = new File(dir, "old.zip");
		File recent = new File(dir, "recent.zip");
		Files.write(old.toPath(), new byte[] { 1 });
		Files.write(recent.toPath(), new byte[] { 2 });
		long day = 24L * 60 * 60 * 1000;
		old.setLastModified(System.currentTimeMillis() - 40 * day);
		recent.setLastModified(System.currentTimeMillis() - 10 * day);

		String status = new DatabaseDataHistoryPurger().execute();

		assertFalse(status, old.exists());
		assertTrue(recent.exists());
		assertEquals("30", BridgeGateController.getInstance().getDBHistoryPeriod());
	}
}
