/*
 * Drives GUIServlet through a fake POST to /portal/gui whose body is a run of writeUTF strings:
 * the AUTH_DATA login line, then a command and its arguments. The answer is read back with readUTF
 * in the order the servlet wrote it. Each test sets the static active flag before sending, and the
 * @After hook clears it again. State outlives a request only in shared singletons: the
 * controller's account root, CommonAPIService's locks, the preferences store and the database
 * started by P2Server.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.web4.servlet.GUIServlet;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the Workbench client sends to /portal/gui, as the server keeps and reads it. */
public class GUIServletKeysMendsTest {

	/**
	 * Gives each test a fresh folder to use as the account root; JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void inactive() {
		// The active flag is static, so without this reset every later test in the same JVM would
		// start with an active server.
		BridgeGateController.setServerActive(false);
	}

	/**
	 * Sends one request through a new GUIServlet, so nothing carries over in the servlet instance
	 * itself. Each string gets a two-byte length prefix from writeUTF, which lets the servlet
	 * split the body with readUTF. The returned stream must be read in write order.
	 */
	private static DataInputStream send(String... values) throws Exception {
		ServletFakes f = new ServletFakes("POST", "/portal/gui");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		// The login line always comes first, and its user is the sender that the account key test
		// expects to find in the log.
		data.writeUTF("AUTH_DATA: un=alice&pwd=x&cv=11.0.0");
		for (String s : values) {
			data.writeUTF(s);
		}
		f.body = body.toByteArray();
		new GUIServlet().service(f.request(), f.response());
		return new DataInputStream(new ByteArrayInputStream(f.out.toByteArray()));
	}

	/** A file the client marks held ("_MT") stays held in its folder listing ("_Q0") after the web Workbench looked at its lock. */
	@Test
	public void fileMarkedHeldStaysHeldAfterTheWebWorkbenchReadItsLock() throws Exception {
		File root = tmp.newFolder("bg");
		// Points the controller at the temporary folder, so the relative paths sent below resolve
		// beneath it.
		BridgeGateController.createInstance(root.getPath()).setAccountRootDir(root.getPath());
		new File(root, "acme/wg1/inbound_templates").mkdirs();
		// The file must exist on disk, because "_Q0" lists real files.
		new File(root, "acme/wg1/inbound_templates/orders_in.json").createNewFile();
		BridgeGateController.setServerActive(true);
		try {
			send("_MT", "acme/wg1/inbound_templates/orders_in.json", "alice");
			// Reads the lock back through CommonAPIService, which is where the web Workbench reads
			// it.
			assertEquals("alice", CommonAPIService.getInstance().getLockedByUser("acme/wg1/inbound_templates/orders_in.json"));

			DataInputStream listing = send("_Q0", "acme/wg1/inbound_templates", ".json");
			// Each answer field ends in the ASCII record separator, and the file name comes before
			// its lock holder.
			assertEquals("orders_in.json\u001E", listing.readUTF());
			assertEquals("alice\u001E", listing.readUTF());
		} finally {
			// The lock is kept in a shared preferences node keyed by the path, so it is removed
			// here to keep it out of later tests.
			com.norsalor.bridgegate.prefs.Preferences.of("/bridgegate/client/transfer/locks").remove("acme/wg1/inbound_templates/orders_in.json");
		}
	}

	/** Trading partner keys saved from the Workbench ("_J": group, partner, record, key, record, value, ...) are stored as sent. */
	@Test
	public void savedTradingPartnerKeysAreStoredAsSent() throws Exception {
		com.norsalor.bridgegate.P2Server.start();
		// Creates the tables before the account and its keys are written.
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		com.norsalor.bridgegate.db.AdminPersister.getInstance().createAccount(new com.norsalor.bridgegate.accountMgt.Account("wbtpkeys"));
		BridgeGateController.setServerActive(true);
		// The leading group separator opens the group, and record separators then split the
		// partner from the DUNS=123 and CITY=Oslo pairs; the second argument is the account.
		assertEquals("_X1", send("_J", "\u001DACME\u001EDUNS\u001E123\u001ECITY\u001EOslo", "wbtpkeys").readUTF());
		// A TreeMap sorts the keys, so toString does not depend on the persister's map order: CITY
		// comes before DUNS.
		assertEquals("{CITY=Oslo, DUNS=123}", new java.util.TreeMap<String, String>(
				com.norsalor.bridgegate.db.TradingPartnerPersister.getInstance().getKeyValuesForSpecificTradingPartner("ACME", "wbtpkeys")).toString());
	}

	/** An account key migrated from another server ("_MAK") is logged as added by the user who sent it. */
	@Test
	public void migratedAccountKeyIsLoggedUnderItsSender() throws Exception {
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		com.norsalor.bridgegate.db.AdminPersister.getInstance().createAccount(new com.norsalor.bridgegate.accountMgt.Account("wbmak"));
		BridgeGateController.setServerActive(true);
		assertEquals("_X1", send("_MAK", "DUNS~123", "wbmak", "N", "Y~N").readUTF());
		try (java.sql.Connection c = com.norsalor.bridgegate.db.DBPool.getConnection(); java.sql.Statement st = c.createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT DESCRIPTION FROM bg_user_interaction WHERE DESCRIPTION LIKE '%wbmak%'")) {
			rs.next();
			// "User " plus the five-letter login name plus " (" is exactly 12 characters, so this
			// checks the sender named in AUTH_DATA, not the account.
			assertEquals("User alice (", rs.getString(1).substring(0, 12));
		}
	}
}
