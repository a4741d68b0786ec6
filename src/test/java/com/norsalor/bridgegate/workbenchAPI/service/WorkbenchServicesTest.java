/*
 * Integration tests that call the Workbench service singletons and the ApiCall entry point against
 * a MariaDB server on the local host and a temporary server root. The class setup runs once. It
 * drops the test database, writes a settings file pointing the controller at that database, copies
 * the English docs, shuts down the connection pool, builds the controller on the temporary root
 * and migrates the schema. Every test then shares that one database and root folder. Several tests
 * reuse account acme and user tester, so rows and files one test leaves behind are visible to the
 * others.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BGSQL;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.oam.Template;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Workbench API services in the build: the help search over the documents folder (Lucene) and
 * the AI chat with its history (test database bg_test_p6 on MariaDB).
 */
public class WorkbenchServicesTest {
	/**
	 * Used both in the DROP at startup and in the JDBC URL written to the settings file, so each
	 * run begins without the tables of an earlier run.
	 */
	private static final String DB = "bg_test_p6";
	/**
	 * Temporary server root, set once in startServer and read by tests that place or read files
	 * under conf or docs.
	 */
	private static File root;

	/**
	 * Runs once before any test. Every service call below depends on the controller and schema it
	 * sets up.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// Connects to the server with no database in the URL, so the test database can be dropped
		// whether or not it exists. Try-with-resources closes the statement and the connection
		// before the controller opens its own.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
		}
		root = Files.createTempDirectory("bg_p6").toFile();
		new File(root, "conf").mkdirs();
		try (Writer w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			w.write("DB.DRIVER=org.mariadb.jdbc.Driver\n");
			// The MariaDB driver option createDatabaseIfNotExist recreates the database dropped
			// above on the first connection the controller makes.
			w.write("DB.JDBCURL=jdbc:mariadb://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true\n");
			w.write("DB.USERNAME=root\nDB.PASSWORD=\n");
		}
		// The source path is relative to the working directory. Copying it puts the help pages
		// under the temporary root, where the help service writes its formatted pages and builds
		// its index.
		FileUtils.copyDirectory(new File("docs/en"), new File(root, "docs/en"));
		// The order matters: the pool is shut down, the controller is built from the root holding
		// the new settings, and only then is the schema migrated against the database those
		// settings name.
		DBPool.shutdown();
		BridgeGateController.createInstance(root.getPath());
		BridgegatePersister.getInstance().migrateDBSchema();
	}

	@Test
	public void renamedDataDepotFieldRenamesItsColumn() throws Exception {
		RepositoryAPIService repo = RepositoryAPIService.getInstance();
		assertEquals(ResponseStatus.SUCCESS, repo.createDataDepot("acme", "orders").getResponseStatus());
		assertEquals(ResponseStatus.SUCCESS, repo.createDataDepotField("acme", "orders", "PO", "STRING").getResponseStatus());
		assertEquals(ResponseStatus.SUCCESS, repo.updateDataDepotField("acme", "orders", "PO", "PO_NUMBER", "STRING").getResponseStatus());
		// The table is named dd_<account>_<depot>. The test expects the depot's first field at
		// column index 2, after the two columns the table holds ahead of it.
		assertEquals("PO_NUMBER", BGSQL.getInstance().getColumns("dd_acme_orders")[2].getName());
	}

	@Test
	public void partnerValueIsChangedAsTheServersConfigurationAllows() throws Exception {
		// Puts the server's own configuration, taken from the working directory, into the root's
		// conf folder before the trading partner change is made.
		FileUtils.copyFile(new File("conf/bridgegate.xml"), new File(root, "conf/bridgegate.xml"));
		AdminPersister.getInstance().createAccount(new Account("tpacct"));
		TradingPartnerPersister tpp = TradingPartnerPersister.getInstance();
		tpp.createNewTradingPartner("globex", "tpacct", null);
		// Adds key DUNS to every trading partner of tpacct, which at this point is only globex.
		tpp.createNewKeyForAllTradingPartnersInAccount("DUNS", "tpacct", "N", "N");
		// The service takes a json-simple object whose keys are partner ids mapping to key/value
		// pairs: here globex gets DUNS 789.
		org.json.simple.JSONObject change = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse("{\"globex\": {\"DUNS\": \"789\"}}");
		assertEquals(ResponseStatus.SUCCESS, RepositoryAPIService.getInstance().updateValueForSpecificTradingPartner(change, "tpacct").getResponseStatus());
		// Reads the partners back from the database, so the assertion checks the stored value
		// rather than the object that was passed in.
		Account read = tpp.getTradingPartnerInfo(new Account("tpacct"));
		assertEquals("789", tpp.getTPIFromListById(read.getTradingPartnerInfoList(), "globex").getValue("DUNS"));
	}

	@Test
	public void sqlOnSeveralLinesIsComparedFieldByField() {
		// The second statement spreads its select list over three lines. The response map's
		// "result" is a list of rows, and row 1, column 1 is expected to hold the field b.
		java.util.Map map = (java.util.Map) DatabaseAPIService.getInstance().compareSqlResult("SELECT a FROM t", "SELECT a,\n b\nFROM t").getResponse();
		assertEquals("b", ((ArrayList) ((ArrayList) map.get("result")).get(1)).get(1));
	}

	@Test
	public void selectModifierAndAliasOnTheirOwnLinesAreReadApart() {
		// DISTINCT stands alone on its line and the alias is split as "b AS" / "c". The assertion
		// joins column 1 of the first two rows, so "[a, b]" means the modifier and alias were not
		// read as field names.
		java.util.Map map = (java.util.Map) DatabaseAPIService.getInstance().compareSqlResult("SELECT DISTINCT a FROM t", "SELECT DISTINCT\n a,\n b AS\n c\nFROM t").getResponse();
		ArrayList result = (ArrayList) map.get("result");
		assertEquals("[a, b]", "[" + ((ArrayList) result.get(0)).get(1) + ", " + ((ArrayList) result.get(1)).get(1) + "]");
	}

	@Test
	public void helpSearchFindsAndHighlightsDocuments() throws Exception {
		HelpAPIService help = new HelpAPIService();
		// Returns the file name of a highlighted copy of the page, relative to docs/en under the
		// root. The first match is wrapped in the goto-1 anchor.
		String shown = help.getSearchedDocumentFormatted("Workbench/Templates.html", "translation", "en", "tester");
		File page = new File(root, "docs/en/" + shown);
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<b id=\"goto-1\"><font color=red>translation</font></b>"));
		assertTrue(html, html.contains("<div id=\"bgbuttons\" >"));
		// The generated page is removed before indexing. The delete must succeed, or the assertion
		// fails.
		assertTrue(page.delete());

		// documentSearch reads the index, so indexing must run first. Results come back grouped by
		// folder: one entry per directory, with the matching pages as its children.
		help.indexDocuments("en");
		JSONArray found = help.documentSearch("translation", "en");
		assertEquals(1, found.length());
		JSONObject dir = found.getJSONObject(0);
		assertEquals("Workbench", dir.getString("title"));
		assertEquals("Templates.html", dir.getJSONArray("children").getJSONObject(0).getString("title"));
		assertEquals(1, dir.getJSONArray("children").length());
		// A word found nowhere gives an empty array, not null.
		assertEquals(0, help.documentSearch("nosuchword", "en").length());
	}

	@Test
	public void chatAnswersAndKeepsPagedHistory() throws Exception {
		AIChatAPIService chat = AIChatAPIService.getInstance();
		// A message of only spaces is refused with FAILED.
		assertEquals(ResponseStatus.FAILED, chat.sendChatMessage("tester", "acme", "  ").getResponseStatus());
		GenericServiceResponse answer = chat.sendChatMessage("tester", "acme", "first question");
		assertEquals(ResponseStatus.SUCCESS, answer.getResponseStatus());
		chat.sendChatMessage("tester", "acme", "second question");
		// Another user's message in the same account, used later to show that paging and clearing
		// are kept per user.
		chat.sendChatMessage("someone", "acme", "not mine");

		// Page size 1 with no cursor gives the newest message, "second question". hasMore is TRUE
		// because "first question" remains.
		org.json.simple.JSONObject page = (org.json.simple.JSONObject) chat.getChatHistory("tester", "acme", 1, null).getResponse();
		assertEquals(Boolean.TRUE, page.get("hasMore"));
		org.json.simple.JSONArray messages = (org.json.simple.JSONArray) page.get("messages");
		assertEquals("second question", ((org.json.simple.JSONObject) messages.get(0)).get("userMessage"));

		// The lastMessageId of the previous page is the cursor. With size 5 only the one older
		// message of tester is left, so hasMore turns FALSE and user someone's message is not
		// included.
		page = (org.json.simple.JSONObject) chat.getChatHistory("tester", "acme", 5, (Integer) page.get("lastMessageId")).getResponse();
		assertEquals(Boolean.FALSE, page.get("hasMore"));
		messages = (org.json.simple.JSONArray) page.get("messages");
		assertEquals(1, messages.size());
		assertEquals("first question", ((org.json.simple.JSONObject) messages.get(0)).get("userMessage"));

		// Clearing removes tester's history for acme only. The check on someone afterwards shows
		// their message survives.
		chat.clearChatHistory("tester", "acme");
		page = (org.json.simple.JSONObject) chat.getChatHistory("tester", "acme", 5, null).getResponse();
		assertTrue(((org.json.simple.JSONArray) page.get("messages")).isEmpty());
		page = (org.json.simple.JSONObject) chat.getChatHistory("someone", "acme", 5, null).getResponse();
		assertFalse(((org.json.simple.JSONArray) page.get("messages")).isEmpty());
	}

	@Test
	public void revisionHistoryKeepsServerAndWorkspaceRevisions() throws Exception {
		AdminPersister db = AdminPersister.getInstance();
		// A path with no stored revision gives 0 as its maximum server revision id.
		assertEquals(0, db.getMaxServerRevisionId("acme/orders/inbound_templates/po.json"));
		// Stored with backslashes. Because the maximum for the forward-slash path becomes 2 after
		// the next add, both spellings are counted as the same path.
		db.addRevisionHistory(new Template("acme\\orders\\inbound_templates\\po.json", "{\"v\":1}", "tester", "1", "", 7, "first"));
		// This comment text is read back later as an empty string.
		db.addRevisionHistory(new Template("acme/orders/inbound_templates/po.json", "{\"v\":2}", "tester", "2", "", 8, "[Enter your comment here]"));
		// A different file added with the same sixth constructor argument, 8, as revision 2. It is
		// expected to appear in revision 2's related group.
		db.addRevisionHistory(new Template("acme/orders/workflows/load.json", "{}", "tester", "1", "", 8, "deployed with po"));
		assertEquals(2, db.getMaxServerRevisionId("acme/orders/inbound_templates/po.json"));

		// Looked up by the path without its .json extension. The list is newest first, so index 0
		// is revision 2.
		ArrayList<Template> revisions = db.getServerRevisionHistory("acme/orders/inbound_templates/po", true);
		assertEquals(2, revisions.size());
		assertEquals("2", revisions.get(0).getRevisionId());
		assertEquals("", revisions.get(0).getComment());
		assertEquals("acme/orders/workflows/load.json", revisions.get(0).getRelatedGroup().get(0).getPath());
		assertEquals("{\"v\":2}", db.getLatestRevisionHistory("acme/orders/inbound_templates/po.json").getData());

		// Two user revisions on server revision 2 get local revision ids 1 and 2, in the order
		// added.
		db.addUserRevisionHistory("tester", new Template("acme/orders/inbound_templates/po.json", "{\"v\":3}", "tester", "2", "", 0, ""), true);
		db.addUserRevisionHistory("tester", new Template("acme/orders/inbound_templates/po.json", "{\"v\":4}", "tester", "2", "", 0, ""), true);
		assertEquals("2", db.getLatestUserRevisionHistory("tester", "acme/orders/inbound_templates/po.json").getLocalRevisionId());
		// Server revision 2 with local revision 1 is the first of the two user saves, so its data
		// is {"v":3}.
		assertEquals("{\"v\":3}", db.getUserTemplateByRevisionId("tester", "acme/orders/inbound_templates/po.json", "2", "1").getData());
		assertEquals(2, db.getUserRevisionHistory("tester", "acme/orders/inbound_templates/po.json").size());
		// A user with no saved revisions gives null rather than an empty template.
		assertNull(db.getLatestUserRevisionHistory("someone", "acme/orders/inbound_templates/po.json"));
	}

	@Test
	public void xmlTemplateIsDeletedFromTheServer() throws Exception {
		File server = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/orders/inbound_templates/old.xml");
		server.getParentFile().mkdirs();
		FileUtils.writeStringToFile(server, "<TEMPLATE/>", StandardCharsets.UTF_8);
		// Delete of the server copy, with flags true, false, true. The user-space test below
		// differs only in the two middle flags.
		GenericServiceResponse r = TemplateUtilsAPIService.getInstance().deleteTemplate("orders", "old", "acme", "tester", true, false, true,
				new com.norsalor.bridgegate.workbenchAPI.UserSession("tester"), "xml");
		assertEquals(ResponseStatus.SUCCESS, r.getResponseStatus());
		assertFalse(server.exists());
	}

	@Test
	public void xmlTemplateIsDeletedFromTheUserSpace() throws Exception {
		// The user's copy lives under the user root, in
		// accounts/<account>/<group>/inbound_templates.
		File mine = new File(BridgeGateController.getUserRootDir("tester"), "accounts/acme/orders/inbound_templates/old.xml");
		mine.getParentFile().mkdirs();
		FileUtils.writeStringToFile(mine, "<TEMPLATE/>", StandardCharsets.UTF_8);
		// Flags true, true, false remove the copy in the user space. Only the file's absence is
		// checked.
		TemplateUtilsAPIService.getInstance().deleteTemplate("orders", "old", "acme", "tester", true, true, false,
				new com.norsalor.bridgegate.workbenchAPI.UserSession("tester"), "xml");
		assertFalse(mine.exists());
	}

	@Test
	public void serverXmlWorkflowIsCopied() throws Exception {
		File xml = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/copies/orders.xml");
		xml.getParentFile().mkdirs();
		FileUtils.writeStringToFile(xml, "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\" NAME=\"orders\"></WORKFLOW></WORKFLOW_DEFINITION>", StandardCharsets.UTF_8);
		// Copies workflow orders of group copies to orders2 in the same group. The returned text
		// is checked only for naming the new workflow.
		String copy = WorkflowAPIService.getInstance().createWorkflowUsingCopyFunctionality("orders", "copies", "acme", "orders2", "copies", "copier");
		assertTrue(copy, copy.contains("orders2"));
	}

	/**
	 * Sends one Workbench API call as user tester. Data is the request body (null for none) and
	 * params are name/value pairs in order.
	 */
	private static String api(String data, String... params) {
		return com.norsalor.bridgegate.workbenchAPI.ApiCall.send("tester", data, params);
	}

	/** A data connection whose name has a space, as listed by the API, is found and deleted by that name. */
	@Test
	public void listedDataConnectionWithASpaceIsFoundAndDeleted() throws Exception {
		AdminPersister.getInstance().createAccount(new Account("pdcacct"));
		com.norsalor.bridgegate.accountMgt.User tester = new com.norsalor.bridgegate.accountMgt.User();
		tester.setUserName("tester");
		tester.setPassword("pw");
		tester.setEmail("tester@example.com");
		// Creates user tester before the API calls below are made as that user.
		AdminPersister.getInstance().createUser(tester);
		String saved = api("{\"ADAPTER_TYPE\":\"DATABASE\",\"DATABASE_TYPE\":\"MYSQL\",\"DRIVER\":\"org.mariadb.jdbc.Driver\",\"JDBCURL\":\"jdbc:mariadb://127.0.0.1:3306/" + DB
				+ "\",\"USERNAME\":\"root\",\"PASSWORD\":\"" + com.norsalor.bridgegate.security.AES.newEncrypt("pw") + "\"}",
				"action", "save_predefined_connection", "account", "pdcacct", "direction", "out", "name", "my db");
		String listed = api(null, "action", "get_predefined_connections_list", "account", "pdcacct", "direction", "out");
		// The name is taken from the listing, not from the literal above, so get and delete are
		// tested with exactly the form the list returns.
		String name = new JSONObject(listed).getJSONArray("predefined_connections").getString(0);
		String got = api(null, "action", "get_predefined_connection", "account", "pdcacct", "direction", "out", "name", name);
		String deleted = api(null, "action", "delete_predefined_connection", "account", "pdcacct", "direction", "out", "name", name);
		// The message joins all four responses so a failure shows which call went wrong. Both get
		// and delete must report SUCCESS.
		assertTrue(saved + listed + got + deleted, got.contains("\"current_state\":\"SUCCESS\"") && deleted.contains("\"current_state\":\"SUCCESS\""));
	}

	@Test
	public void schedulesOfAGroupFolderWithCapitalsAreListed() throws Exception {
		// Group folder Sales has a capital letter. Its schedules must still be listed, located on
		// the server.
		File schedules = new File(BridgeGateController.getInstance().getAccountRootDir(), "caps/Sales/schedules");
		schedules.mkdirs();
		FileUtils.writeStringToFile(new File(schedules, "hourly.json"), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\"}}}", StandardCharsets.UTF_8);
		String json = api(null, "action", "get_schedules", "account", "caps");
		JSONObject group = new JSONObject(json).getJSONObject("data").getJSONArray("workflow_groups").getJSONObject(0);
		assertEquals(json, "server", group.getString("wfg_location"));
		assertEquals("hourly", group.getJSONArray("schedules").getJSONObject(0).getString("name"));
	}

	@Test
	public void outboundTemplateMappingSequencePluginAndVariableOutputsIsChecked() throws Exception {
		AdminPersister.getInstance().createAccount(new Account("outacct"));
		// Format for one output argument: map name, then record type.
		String arg = "\"OUT_ARG\": [{\"MAPNAME\": \"%s\", \"RECORD_TYPE\": \"%s\"}]";
		// Format for a field numbered f1 to f4 that maps one output by name and record type.
		String map = "{\"FIELD\": {\"NAME\": \"f%s\", \"MAPNAME\": \"%s\", \"RECORD_TYPE\": \"%s\"}}";
		// A delimited outbound template whose body defines a sequence, a query field, a plugin and
		// a variable list. It also has four fields mapping each of their outputs: NEXT_NO,
		// CUST_NAME, P_OUT and TOTAL.
		String out = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DEPENDENCIES\": \"orders_in\"}, \"BODY\": {\"DESCRIPTION\": \"BODY\", \"TYPE\": \"ORDERS\", \"RECORD_DETAILS\": ["
				+ "{\"CUSTOM_FIELD\": {\"TYPE\": \"SEQUENCE\", \"NAME\": \"seq\", " + String.format(arg, "NEXT_NO", "SEQUENCE") + "}}, "
				+ "{\"CUSTOM_FIELD\": {\"TYPE\": \"QUERY\", \"NAME\": \"qry\", " + String.format(arg, "CUST_NAME", "CUSTOM_DB_FIELD") + "}}, "
				+ "{\"PLUGIN\": {\"NAME\": \"plg\", \"CLASS\": \"x.Plg\", " + String.format(arg, "P_OUT", "PLUGIN") + "}}, "
				+ "{\"VARIABLE_LIST\": {\"NAME\": \"TOTAL\", \"TYPE\": \"VARIABLE\", \"VARIABLE\": [{\"NAME\": \"TOTAL\"}]}}, "
				+ String.format(map, 1, "NEXT_NO", "SEQUENCE") + ", " + String.format(map, 2, "CUST_NAME", "CUSTOM_DB_FIELD") + ", "
				+ String.format(map, 3, "P_OUT", "PLUGIN") + ", " + String.format(map, 4, "TOTAL", "VARIABLE") + "]}}}";
		File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "outacct/sales/outbound_templates");
		dir.mkdirs();
		// The template is written to the server folder and also saved through the API as an
		// unsaved change of tester.
		FileUtils.writeStringToFile(new File(dir, "seq_out.json"), out, StandardCharsets.UTF_8);
		api(out, "action", "save_outbound_template", "account", "outacct", "user", "tester", "workflow_group_name", "sales", "template_name", "seq_out",
				"store_unsaved_changes", "true");
		String json = api(null, "action", "get_unsaved_templates", "account", "outacct", "user", "tester");
		JSONArray outbound = new JSONObject(json).getJSONObject("data").getJSONArray("outbound_templates");
		// An empty warnings list for the first unsaved outbound template means every mapped output
		// was matched to what defines it.
		assertEquals(json, "[]", outbound.getJSONObject(0).getJSONArray("warnings").toString());
	}
}
