/*
 * Exercises GUIServlet's /portal/gui protocol by writing the request body as writeUTF strings into
 * ServletFakes and reading the answer in the same order. Some tests also stand up a second
 * "server": a JDK HttpServer on a free loopback port that hands each exchange to a GUIServlet.
 * Client-side services such as RemoteDeployAPIService and MigrationAPIService then talk over real
 * HTTP back to this same process and database. Tests share the active flag, the controller's
 * account root, preferences nodes under /bridgegate and the database, so each removes the nodes it
 * creates and resets the flag after every test.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;
import com.norsalor.bridgegate.db.DataDepotPersister;
import com.norsalor.bridgegate.web4.servlet.GUIServlet;
import com.norsalor.bridgegate.workbenchAPI.service.RemoteDeployAPIService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Test;

/**
 * The Workbench client's endpoint /portal/gui: it answers no command while the server is
 * inactive (the licence gate), and answers the client's keep-alive "_K" once it is active; an
 * exported template whose revision is not above the server's is questioned first.
 */
public class GUIServletTest {

	@After
	public void inactive() {
		// Resets the static active flag so the next test starts with the servlet gated.
		BridgeGateController.setServerActive(false);
	}

	/**
	 * Sends a body holding only the command, with no AUTH_DATA line. It returns the fakes
	 * themselves, so callers can check both the size and the content of what was written.
	 */
	private static ServletFakes send(GUIServlet servlet, String command) throws Exception {
		ServletFakes f = new ServletFakes("POST", "/portal/gui");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		new DataOutputStream(body).writeUTF(command);
		f.body = body.toByteArray();
		servlet.service(f.request(), f.response());
		return f;
	}

	@Test
	public void commandAnsweredOnlyWhileServerActive() throws Exception {
		GUIServlet servlet = new GUIServlet();
		// While the server is inactive the servlet writes nothing at all, so zero bytes come back.
		assertEquals(0, send(servlet, "_K").out.size());

		BridgeGateController.setServerActive(true);
		// The same servlet instance now answers, so the gate is checked on each request and not
		// when the servlet is constructed.
		DataInputStream answer = new DataInputStream(new ByteArrayInputStream(send(servlet, "_K").out.toByteArray()));
		assertEquals("_X4", answer.readUTF());
		// The keep-alive answer contains the same string written twice, so it is read twice from
		// one stream.
		assertEquals("_X4", answer.readUTF());
	}

	/** Another server's migration login ("_BG_REMOTE_VER") compares the major version this server answers with its own. */
	@Test
	public void remoteVersionIsThisServersVersion() throws Exception {
		BridgeGateController.setServerActive(true);
		DataInputStream answer = new DataInputStream(new ByteArrayInputStream(send(new GUIServlet(), "_BG_REMOTE_VER").out.toByteArray()));
		// The answer must equal Version.getVersion() exactly, because the calling server compares
		// it with its own.
		assertEquals(com.norsalor.bridgegate.Version.getVersion(), answer.readUTF());
	}

	/** The web Workbench's remote deploy lists another server's templates ("_WFG_LIST_ALL") with the revision each has there. */
	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void remoteTemplateListingCarriesTheServersRevisions() throws Exception {
		File root = Files.createTempDirectory("accounts").toFile();
		new File(root, "acme/sales/inbound_templates").mkdirs();
		new File(root, "acme/sales/inbound_templates/orders.xml").createNewFile();
		// Sets the account root on the shared controller, so the listing finds the single
		// orders.xml created above.
		BridgeGateController.getInstance().setAccountRootDir(root.getAbsolutePath());
		BridgeGateController.getInstance().setWfGroupMap(null);
		// A file's revision lives in a user preferences node whose path is /bridgegate followed by
		// the file's path under the account root.
		Preferences node = Preferences.userRoot().node("/bridgegate/acme/sales/inbound_templates/orders.xml");
		node.put("REVISION_ID", "3");
		BridgeGateController.setServerActive(true);
		// This local server stands in for the remote side that listRemoteTemplates queries.
		com.sun.net.httpserver.HttpServer server = serve(new GUIServlet());
		try {
			// Builds the private nested CachedCredentials (user, password, URL) by reflection.
			Class<?> type = Class.forName(RemoteDeployAPIService.class.getName() + "$CachedCredentials");
			java.lang.reflect.Constructor<?> credentials = type.getDeclaredConstructor(String.class, String.class, String.class);
			credentials.setAccessible(true);
			java.lang.reflect.Field tokens = RemoteDeployAPIService.class.getDeclaredField("tokenCache");
			tokens.setAccessible(true);
			((Map) tokens.get(null)).put("rsp_test", credentials.newInstance("admin", "x", "http://127.0.0.1:" + server.getAddress().getPort() + "/portal/gui"));
			Map data = (Map) new RemoteDeployAPIService().listRemoteTemplates("rsp_test", "acme", true, true, null, null, null).getResponse();
			Map group = (Map) ((List) data.get("workflowGroups")).get(0);
			// Walks workflowGroups[0].templateFolders[0].files[0]; only one template exists, so
			// index 0 is that template.
			Map file = (Map) ((List) ((Map) ((List) group.get("templateFolders")).get(0)).get("files")).get(0);
			assertEquals("orders.xml", file.get("name"));
			// The "3" can only come from the preferences node read on the serving side, since the
			// file itself is empty.
			assertEquals("3", ((Map) file.get("server")).get("revisionId"));
		} finally {
			server.stop(0);
			// Removes the node so the revision does not leak into other tests that share the user
			// preferences.
			node.removeNode();
		}
	}

	/** A data depot migrated to another server ("_SDD", written as "_RDD" lists it) arrives with its fields. */
	@Test
	public void migratedDataDepotArrivesWithItsFields() throws Exception {
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		DataDepotPersister depots = DataDepotPersister.getInstance();
		DataDepot stored = new DataDepot("parcels");
		stored.setAccountName("wbdepot");
		// The stored depot starts with CARRIER as its only field.
		stored.getFields().add(new DataDepotField(null, "CARRIER", "STRING"));
		depots.createDataDepot(stored);
		// Reads the depot back from the database so the copy carries its stored identity. WEIGHT
		// is then added in memory only, so the database lacks it until "_SDD" arrives.
		DataDepot sent = depots.getDataDepotByName("wbdepot", "parcels");
		sent.getFields().add(new DataDepotField(null, "WEIGHT", "STRING"));
		BridgeGateController.setServerActive(true);
		ServletFakes f = new ServletFakes("POST", "/portal/gui");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		// "_SDD" takes each depot in its toString form, and "DONE" ends the list.
		for (String s : new String[] { "AUTH_DATA: un=admin&pwd=x&cv=11.0.0", "_SDD", sent.toString(), "DONE" }) {
			data.writeUTF(s);
		}
		f.body = body.toByteArray();
		new GUIServlet().service(f.request(), f.response());
		assertEquals("_X1", new DataInputStream(new ByteArrayInputStream(f.out.toByteArray())).readUTF());
		List<String> names = new java.util.ArrayList<String>();
		for (DataDepotField field : depots.getDataDepotFields("wbdepot", "parcels")) {
			names.add(field.getFieldName());
		}
		// Both fields in order means the existing CARRIER field was kept and WEIGHT was appended.
		assertEquals(java.util.Arrays.asList("CARRIER", "WEIGHT"), names);
	}

	/** The transfer screen's server tree shows the revision "_A" keeps for each file "_Q0" lists. */
	@Test
	public void folderListingCarriesTheRevisionsOfItsFiles() throws Exception {
		File root = Files.createTempDirectory("accounts").toFile();
		new File(root, "acme/sales/inbound_templates").mkdirs();
		new File(root, "acme/sales/inbound_templates/orders_in.json").createNewFile();
		BridgeGateController.getInstance().setAccountRootDir(root.getAbsolutePath());
		Preferences node = Preferences.userRoot().node("/bridgegate/acme/sales/inbound_templates/orders_in.json");
		// Gives the listed file revision 3, using the same node path scheme as the remote listing
		// test.
		node.put("REVISION_ID", "3");
		BridgeGateController.setServerActive(true);
		try {
			ServletFakes f = new ServletFakes("POST", "/portal/gui");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(body);
			for (String s : new String[] { "AUTH_DATA: un=admin&pwd=x&cv=11.0.0", "_Q0", "acme/sales/inbound_templates", ".json" }) {
				data.writeUTF(s);
			}
			f.body = body.toByteArray();
			new GUIServlet().service(f.request(), f.response());
			DataInputStream answer = new DataInputStream(new ByteArrayInputStream(f.out.toByteArray()));
			assertEquals("orders_in.json\u001E", answer.readUTF());
			// The second field is written as the text "null" when no one holds a lock on the file.
			assertEquals("null\u001E", answer.readUTF());
			// The third field is the revision taken from the preferences node.
			assertEquals("3\u001E", answer.readUTF());
		} finally {
			node.removeNode();
		}
	}

	/** Another server's /portal/gui, answered by the servlet. */
	private static com.sun.net.httpserver.HttpServer serve(GUIServlet servlet) throws Exception {
		// Port 0 lets the operating system choose a free port, which callers read back from
		// getAddress().
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/portal/gui", exchange -> {
			// Each exchange gets new fakes holding the raw request body, so requests never share
			// buffers.
			ServletFakes f = new ServletFakes("POST", "/portal/gui");
			f.body = exchange.getRequestBody().readAllBytes();
			try {
				servlet.service(f.request(), f.response());
			} catch (javax.servlet.ServletException e) {
				// HttpHandler.handle may only throw IOException, so ServletException is wrapped.
				throw new java.io.IOException(e);
			}
			// The length sent is the exact byte count the servlet wrote, and the headers must go
			// out before the body.
			exchange.sendResponseHeaders(200, f.out.size());
			exchange.getResponseBody().write(f.out.toByteArray());
			exchange.close();
		});
		server.start();
		return server;
	}

	/** A data depot migrated with overwrite to a server given as entered ("host:port") updates the depot "_RDD" finds there. */
	@Test
	@SuppressWarnings("rawtypes")
	public void depotMigratedWithOverwriteUpdatesTheOtherServersDepot() throws Exception {
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		DataDepot stored = new DataDepot("crates");
		stored.setAccountName("wbmigr");
		// The depot must already exist locally so that it can be migrated.
		stored.getFields().add(new DataDepotField(null, "SIZE", "STRING"));
		DataDepotPersister.getInstance().createDataDepot(stored);
		BridgeGateController.setServerActive(true);
		com.sun.net.httpserver.HttpServer server = serve(new GUIServlet());
		try {
			Map data = (Map) com.norsalor.bridgegate.workbenchAPI.service.MigrationAPIService.getInstance().migrateDataDepot("wbmigr", "Y", "crates",
					"127.0.0.1:" + server.getAddress().getPort(), java.util.Locale.ENGLISH).getResponse();
			// The status map is keyed by depot name.
			assertEquals("Success", ((Map) data.get("dataDepot_migration_status")).get("crates"));
		} finally {
			server.stop(0);
		}
	}

	/** A tracking report migrated with overwrite updates the other server's fields, which it names by their ids there: their records stay. */
	@Test
	public void trackingReportMigratedWithOverwriteKeepsTheOtherServersRecords() throws Exception {
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		com.norsalor.bridgegate.db.AdminPersister.getInstance().createAccount(new com.norsalor.bridgegate.accountMgt.Account("wbtrack"));
		com.norsalor.bridgegate.db.TrackingReport tr = new com.norsalor.bridgegate.db.TrackingReport("shipped");
		tr.setAccountName("wbtrack");
		tr.setUserName("admin");
		tr.getFields().add(new com.norsalor.bridgegate.db.TrackingReportField("PO", "STRING", "20", true, true, true));
		tr.getFields().add(new com.norsalor.bridgegate.db.TrackingReportField("QTY", "STRING", "20", true, true, false));
		com.norsalor.bridgegate.db.TrackingReportsPersister.getInstance().saveTrackingReport(tr);
		try (java.sql.Connection c = com.norsalor.bridgegate.db.DBPool.getConnection(); java.sql.Statement st = c.createStatement()) {
			// A row added before the migration; it must survive if the overwrite only updates
			// fields.
			st.executeUpdate("INSERT INTO " + tr.getTableName() + " (PO, QTY) VALUES ('A1', '2')");
		}
		BridgeGateController.setServerActive(true);
		// the other server (this database) keeps the report's fields under ids of its own
		com.sun.net.httpserver.HttpServer server = serve(new GUIServlet() {
			@Override
			public void service(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws javax.servlet.ServletException, java.io.IOException {
				DataInputStream in = new DataInputStream(req.getInputStream());
				// The first string is the login line; the second is the command being tested.
				in.readUTF();
				if ("_RTR".equals(in.readUTF())) {
					try (java.sql.Connection c = com.norsalor.bridgegate.db.DBPool.getConnection(); java.sql.Statement st = c.createStatement()) {
						// Shifting every ID by 1000 (for example, 1 becomes 1001) makes ids on the
						// two sides differ, so the overwrite must use the ids that "_RTR"
						// reported.
						st.executeUpdate("UPDATE bg_tracking_report_xref SET ID = ID + 1000 WHERE ACCOUNT_NAME = 'wbtrack'");
					} catch (java.sql.SQLException e) {
						throw new java.io.IOException(e);
					}
				}
				super.service(req, resp);
			}
		});
		try {
			com.norsalor.bridgegate.workbenchAPI.service.MigrationAPIService.getInstance().migrateTrackingReport("wbtrack", "Y", "shipped",
					"127.0.0.1:" + server.getAddress().getPort(), java.util.Locale.ENGLISH);
			try (java.sql.Connection c = com.norsalor.bridgegate.db.DBPool.getConnection(); java.sql.Statement st = c.createStatement();
					java.sql.ResultSet rs = st.executeQuery("SELECT PO FROM " + tr.getTableName())) {
				rs.next();
				// The A1 row is still there, so the overwrite did not drop and recreate the table.
				assertEquals("A1", rs.getString(1));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void exportOfARevisionNotAboveTheServersIsQuestioned() throws Exception {
		// The node path matches the template path sent with "_A" below.
		Preferences node = Preferences.userRoot().node("/bridgegate/acme/sales/orders_in.json");
		node.put("REVISION_ID", "3");
		BridgeGateController.setServerActive(true);
		try {
			ServletFakes f = new ServletFakes("POST", "/portal/gui");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(body);
			// "_A" carries the template content with REVISION_ID 2, then its path, then "FALSE".
			// Because the server holds 3, and 2 is not above 3, the export is questioned.
			for (String s : new String[] { "AUTH_DATA: un=admin&pwd=x&cv=11.0.0", "_A", "{\"REVISION_ID\": \"2\"}", "acme/sales/orders_in.json", "FALSE" }) {
				data.writeUTF(s);
			}
			f.body = body.toByteArray();
			new GUIServlet().service(f.request(), f.response());
			DataInputStream answer = new DataInputStream(new ByteArrayInputStream(f.out.toByteArray()));
			assertEquals("_X2", answer.readUTF());
			// After "_X2" the server sends its own revision, so the client can show it.
			assertEquals("3", answer.readUTF());
		} finally {
			node.removeNode();
		}
	}

	/** A template deployed from another server ("_AbinRev") is refused while the templates exceed the licence, as "_A" refuses it. */
	@Test
	public void deployRefusedWhileTemplatesExceedTheLicence() throws Exception {
		File root = Files.createTempDirectory("accounts").toFile();
		new File(root, "acme/sales/templates").mkdirs();
		new File(root, "acme/sales/templates/a.json").createNewFile();
		// Two templates are already on disk before the deploy.
		new File(root, "acme/sales/templates/b.json").createNewFile();
		BridgeGateController.getInstance().setAccountRootDir(root.getAbsolutePath());
		java.lang.reflect.Field limit = com.norsalor.bridgegate.security.Ldtr.class.getDeclaredField("currentLicenseNumTemplates");
		limit.setAccessible(true);
		// Sets the static licence limit to 1 by reflection; with two templates already present,
		// the limit is exceeded.
		limit.set(null, 1);
		BridgeGateController.setServerActive(true);
		try {
			ServletFakes f = new ServletFakes("POST", "/portal/gui");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(body);
			byte[] file = "{\"REVISION_ID\": \"4\"}".getBytes("UTF-8");
			data.writeUTF("AUTH_DATA: un=admin&pwd=x&cv=11.0.0");
			data.writeUTF("_AbinRev");
			// "_AbinRev" expects the content length as an 8-byte long, then path, comment and user
			// as strings, then the raw bytes. The servlet reads them in that order.
			data.writeLong(file.length);
			for (String s : new String[] { "acme/sales/templates/c.json", "to prod", "admin" }) {
				data.writeUTF(s);
			}
			data.write(file);
			f.body = body.toByteArray();
			new GUIServlet().service(f.request(), f.response());
			DataInputStream answer = new DataInputStream(new ByteArrayInputStream(f.out.toByteArray()));
			assertEquals("_X0", answer.readUTF());
			// Besides the "_X0" answer, no c.json may be written.
			assertEquals(false, new File(root, "acme/sales/templates/c.json").exists());
		} finally {
			// Restores the static field to -1 so later tests are not held to a limit of 1.
			limit.set(null, -1);
		}
	}

	/** A template exported by the desktop client ("_A", then "_RE_WFS" as the transfer screen ends) is the one the next run uses. */
	@Test
	public void exportedOutboundTemplateIsTheOneTheNextRunUses() throws Exception {
		com.norsalor.bridgegate.workbenchAPI.TemplateCacheMendsTest.startServerWithTemplates();
		File work = Files.createTempDirectory("bg_export").toFile();
		// Output of a run before the export, used as the baseline.
		assertEquals("1001\n", com.norsalor.bridgegate.workbenchAPI.TemplateCacheMendsTest.run(work));
		BridgeGateController.setServerActive(true);
		GUIServlet servlet = new GUIServlet();
		// Only this test calls init() before sending commands.
		servlet.init();
		// Both commands go through one servlet instance in order: "_A" exports the outbound
		// template with an added CUSTOMER field mapped from record HDR, then "_RE_WFS" follows.
		for (String[] command : new String[][] { { "_A", com.norsalor.bridgegate.workbenchAPI.TemplateCacheMendsTest.outbound(", {\"FIELD\": {\"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\"}}"),
				"acme/sales/outbound_templates/orders_out.json", "FALSE", "admin", "now", "USEREVENT_ACTION_MODIFY", "", "" }, { "_RE_WFS" } }) {
			ServletFakes f = new ServletFakes("POST", "/portal/gui");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(body);
			data.writeUTF("AUTH_DATA: un=admin&pwd=x&cv=11.0.0");
			for (String s : command) {
				data.writeUTF(s);
			}
			f.body = body.toByteArray();
			servlet.service(f.request(), f.response());
			// The command is passed as the assertion message, so a failure names the step that did
			// not answer "_X1".
			assertEquals(command[0], "_X1", new DataInputStream(new ByteArrayInputStream(f.out.toByteArray())).readUTF());
		}
		// The added field's value now appears after a pipe, which shows that the next run used the
		// exported template.
		assertEquals("1001|ACM\n", com.norsalor.bridgegate.workbenchAPI.TemplateCacheMendsTest.run(work));
	}
}
