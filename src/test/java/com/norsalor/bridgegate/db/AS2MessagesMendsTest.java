package com.norsalor.bridgegate.db;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The AS2 messages of the console's AS2 page as bg_as2_messages records them. */
public class AS2MessagesMendsTest {
	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/";

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement()) {
			s.executeUpdate(statement);
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		sql("DROP DATABASE IF EXISTS bg_test_as2m");
		DBPool.shutdown();
		File root = Files.createTempDirectory("bg_as2m").toFile();
		new File(root, "conf").mkdirs();
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		p.setProperty("DB.JDBCURL", DB + "bg_test_as2m?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		BridgeGateController.createInstance(root.getAbsolutePath());
		SchemaMigratorUtil.applySchema();
	}

	@AfterClass
	public static void stop() {
		DBPool.shutdown();
	}

	/** A sent message's rows, its send and then its MDN: the page shows the message's newest state, the MDN's. */
	@Test
	public void aSentMessageIsListedWithTheStatusOfItsMdn() throws Exception {
		String cols = "INSERT INTO bg_test_as2m.bg_as2_messages (MESSAGE_ID, SERVER_IP, DIRECTION, STATUS, EVENT_TYPE, SENDER_ID, RECEIVER_ID, BG_TIMESTAMP) VALUES ";
		sql(cols + "('<m1@bg>', '10.0.0.5', 'OUT', 'PENDING', 1, 'BG', 'ACME', NOW() - INTERVAL 1 MINUTE)");
		sql(cols + "('<m1@bg>', '10.0.0.5', 'OUT', 'SUCCESS', 536870912, 'BG', 'ACME', NOW())");
		AS2Stats stats = BridgegatePersister.getInstance().getAS2ServerStats(new AS2Stats("10.0.0.5", "4080", "as2/10.0.0.5", 0L), null, null, null, null, null);
		assertEquals(1, stats.getAS2MessageStats().size());
		assertEquals("SUCCESS", stats.getAS2MessageStats().get("<m1@bg>").getEvent().getStatus());
	}
}
