package com.norsalor.bridgegate.db;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The AS2 messages of the console's AS2 page as bg_as2_messages records them. */
public class AS2MessagesMendsTest {

	private static void sql(String statement) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + P3Server.DB, "root", ""); Statement s = c.createStatement()) {
			s.executeUpdate(statement);
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		P3Server.start();
	}

	@AfterClass
	public static void stop() {
		P3Server.stop();
	}

	/** A sent message's rows, its send and then its MDN: the page shows the message's newest state, the MDN's. */
	@Test
	public void aSentMessageIsListedWithTheStatusOfItsMdn() throws Exception {
		String cols = "INSERT INTO bg_as2_messages (MESSAGE_ID, SERVER_IP, DIRECTION, STATUS, EVENT_TYPE, SENDER_ID, RECEIVER_ID, BG_TIMESTAMP) VALUES ";
		sql(cols + "('<m1@bg>', '10.0.0.5', 'OUT', 'PENDING', 1, 'BG', 'ACME', NOW() - INTERVAL 1 MINUTE)");
		sql(cols + "('<m1@bg>', '10.0.0.5', 'OUT', 'SUCCESS', 536870912, 'BG', 'ACME', NOW())");
		AS2Stats stats = BridgegatePersister.getInstance().getAS2ServerStats(new AS2Stats("10.0.0.5", "4080", "as2/10.0.0.5", 0L), null, null, null, null, null);
		assertEquals(1, stats.getAS2MessageStats().size());
		assertEquals("SUCCESS", stats.getAS2MessageStats().get("<m1@bg>").getEvent().getStatus());
	}
}
