/*
 * The tests call WorkbenchServlet.doProcess inside the test JVM, with Proxy-built request and
 * response objects made by send. Each request is signed with an HS256 token that jwt builds from
 * the same secret the settings file gives the server. startServer runs once for the class. It
 * recreates the MariaDB test database, starts a small HttpServer standing in for another server,
 * writes the settings, creates the controller and schema, and lays out account acme with groups
 * wg1 and wg2, help documents and a plugin map. All tests share that account and file tree. Each
 * one therefore works under its own file and group names, and most remove what they create. Some
 * also start the client's HTTP server, a portal server or the scheduler for their own use.
 */
package com.norsalor.bridgegate.workbenchAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.security.AES;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.servlet.GUIServlet;
import com.norsalor.bridgegate.web4.servlet.WorkbenchServlet;
import com.norsalor.bridgegate.workbenchAPI.service.HelpAPIService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Year;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests of the Workbench client to /bridgegate/workbench/* through WorkbenchServlet, its request
 * handler and the API class the action names (test database bg_test_p6wb on MariaDB).
 */
public class WorkbenchServletTest {
	/**
	 * DB appears in the JDBC URLs, the grants and the expected schema list. SECRET is written as
	 * JWT_SECRET_PWD so that tokens signed with it are accepted. REMOTE is the fake remote
	 * server's base URL, set once the server has started.
	 */
	private static final String DB = "bg_test_p6wb";
	private static final String SECRET = "workbench-test-secret";
	private static String REMOTE;

	@BeforeClass
	public static void startServer() throws Exception {
		// This needs a local MariaDB on port 3306 reachable as root with an empty password.
		// Dropping the database gives each run an empty schema, which the settings'
		// createDatabaseIfNotExist creates again. The dedicated user is granted the test database
		// so predefined connections can log in as someone other than root.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DB);
			s.execute("CREATE USER IF NOT EXISTS 'bg_p6wb'@'127.0.0.1' IDENTIFIED BY 'p6wb'");
			s.execute("GRANT ALL ON " + DB + ".* TO 'bg_p6wb'@'127.0.0.1'");
		}
		// another server: its accelerator list, and the answers of its migration and GUI servlets
		HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Paths under /accelerators get a JSON accelerator list. Every other path gets two strings
		// written with DataOutputStream.writeUTF, each a two-byte length followed by its bytes,
		// for the migration and GUI callers that read this server.
		remote.createContext("/", x -> {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (x.getRequestURI().getPath().startsWith("/accelerators")) {
				b.write("{\"EDI_X12\":{\"version\":\"1.0\"}}".getBytes(StandardCharsets.UTF_8));
			} else {
				DataOutputStream d = new DataOutputStream(b);
				d.writeUTF("9.1");
				d.writeUTF("_X1");
			}
			// Closing the connection and sending the exact length from b.size() lets the client
			// find the end of the body without reusing the connection.
			x.getResponseHeaders().set("Connection", "close");
			x.sendResponseHeaders(200, b.size());
			x.getResponseBody().write(b.toByteArray());
			x.close();
		});
		remote.start();
		// The server was bound to port 0, so the real port is read back from its address.
		REMOTE = "http://127.0.0.1:" + remote.getAddress().getPort();
		File root = Files.createTempDirectory("bg_p6wb").toFile();
		new File(root, "conf").mkdirs();
		// createInstance reads these settings: the test database, the token secret and an
		// accelerator URL that points at the fake remote server.
		try (Writer w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			w.write("DB.DRIVER=org.mariadb.jdbc.Driver\n");
			w.write("DB.JDBCURL=jdbc:mariadb://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true\n");
			w.write("DB.USERNAME=root\nDB.PASSWORD=\nJWT_SECRET_PWD=" + SECRET + "\n");
			w.write("ACCELERATORS_CONTROL_URL=" + REMOTE + "/accelerators\n");
		}
		// The pool is shut down before the controller is created with these settings, so database
		// work afterwards goes through the pool set up under them.
		DBPool.shutdown();
		BridgeGateController.createInstance(root.getPath());
		// The schema migration runs after createInstance because it works on the database those
		// settings name.
		BridgegatePersister.getInstance().migrateDBSchema();
		// the account with two server workflow groups (one with a service), the help documents, the plugins found in the web app's lib folder (PluginClassLoaderTest)
		AdminPersister.getInstance().createAccountUserLinksForNewAccount(AdminPersister.getInstance().createAccount(new Account("acme")).getAccountId());
		File wg1 = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1");
		new File(wg1, "outbound_templates").mkdirs();
		new File(wg1, "schedules").mkdirs();
		// Files.copy without REPLACE_EXISTING fails on an existing target. That does not happen
		// here, because root is a new temporary folder on each run.
		Files.copy(WorkbenchServletTest.class.getResourceAsStream("/templates/p4/orders_out.json"), new File(wg1, "outbound_templates/orders_out.json").toPath());
		Files.write(new File(wg1, "schedules/nightly.json").toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"nightly\"}}}".getBytes(StandardCharsets.UTF_8));
		new File(wg1.getParentFile(), "wg2").mkdirs();
		// This service workflow is enabled and has a BridgeGateHTTP get data. The get_services row
		// expects it listed with exactly that adapter and enabled set to true.
		Files.write(new File(wg1.getParentFile(), "wg2/orders_svc.json").toPath(), ("{\"WORKFLOW_DEFINITION\":{\"SERVICE\":{\"ENABLED\":\"TRUE\"},\"WORKFLOW\":{\"NAME\":\"orders_svc\","
				+ "\"WF_ITEM\":[{\"ACTION\":\"GET_DATA\",\"ID\":\"1\",\"NAME\":\"receive\",\"INBOUND\":{\"ADAPTER_TYPE\":\"BridgeGateHTTP\"}}]}}}").getBytes(StandardCharsets.UTF_8));
		// The docs folder is copied from the working directory. Indexing "en" builds the index
		// that the search_documentation row and the upper-case language test search.
		FileUtils.copyDirectory(new File("docs"), new File(root, "docs"));
		HelpAPIService.getInstance().indexDocuments("en");
		// The plugin map is set directly. The get_pluginList row expects exactly this one entry
		// back.
		BridgeGateController.getInstance().setPluginMap(new HashMap<String, String>(Collections.singletonMap("DifferencePlugin", "com.plugin.DifferencePlugin")));
	}

	@Test
	public void strippingRequestAnswersStrippedData() throws Exception {
		// The strip value "- [VERBATIM]" is expected to remove each "-", turning "12-34-56" into
		// "123456".
		Map<String, Object> answer = send("stripping", jwt(SECRET), "{\"testData\":\"12-34-56\",\"strip\":\"- [VERBATIM]\"}");
		assertEquals(200, answer.get("status"));
		JSONObject json = new JSONObject((String) answer.get("body"));
		assertEquals("SUCCESS", json.getString("current_state"));
		assertEquals("123456", json.getString("data"));
	}

	/** Posts the body to the action through the Workbench client's own HTTP server (started for the call); the answer. */
	private static JSONObject postToClientServer(String action, String body) throws Exception {
		// The client's server is started for each call and stopped in finally, so a failed request
		// does not leave it listening. Its port is read only after it has started.
		GUIHttpServer.start();
		try {
			// Action and user travel in the query string and the body is posted as is, so the
			// server has to hand the body on to the action itself.
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + GUIHttpServer.httpPort + "/workbench?action=" + action + "&user=admin").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Authorization", jwt(SECRET));
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			// getInputStream throws on an error status, so any answer other than success fails the
			// test with an exception.
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			GUIHttpServer.stop();
		}
	}

	/** The Workbench client's own HTTP server hands the request's body on to the action, as the servlet does. */
	@Test
	public void clientHttpServerHandsOnTheRequestBody() throws Exception {
		JSONObject answer = postToClientServer("stripping", "{\"testData\":\"12-34-56\",\"strip\":\"- [VERBATIM]\"}");
		assertEquals(answer.toString(), "123456", answer.optString("data"));
	}

	/** The client's own HTTP server hands a form-body value on URL-decoded, as the servlet does. */
	@Test
	public void clientHttpServerDecodesFormBodyValues() throws Exception {
		// "yyyy%20yyyy" decodes to "yyyy yyyy", and each yyyy becomes the current year, separated
		// by a space. Without decoding, the "%20" would reach the pattern as it is.
		JSONObject answer = postToClientServer("validate_date_pattern", "date_pattern=yyyy%20yyyy");
		assertEquals(answer.toString(), Year.now() + " " + Year.now(), answer.optString("message"));
	}

	@Test
	public void missingOrForgedTokenAndUnknownActionAreRefused() throws Exception {
		// This token is signed with another secret, so its signature does not match and the
		// servlet is expected to answer 403, with ERROR and no data.
		Map<String, Object> answer = send("stripping", jwt("another-secret"), "{\"testData\":\"12-34-56\",\"strip\":\"- [VERBATIM]\"}");
		assertEquals(403, answer.get("status"));
		JSONObject json = new JSONObject((String) answer.get("body"));
		assertEquals("ERROR", json.getString("current_state"));
		assertFalse(json.has("data"));

		// A null authorization makes the fake request report no Authorization header. Only the
		// state is checked here, not the status.
		answer = send("get_accounts", null, "");
		assertEquals("ERROR", new JSONObject((String) answer.get("body")).getString("current_state"));

		// With a valid token an unknown action still gets 200, so the refusal arrives as ERROR
		// with "Unknown action" in the message.
		answer = send("no_such_action", jwt(SECRET), "");
		assertEquals(200, answer.get("status"));
		json = new JSONObject((String) answer.get("body"));
		assertEquals("ERROR", json.getString("current_state"));
		assertTrue(json.getString("message"), json.getString("message").contains("Unknown action"));
	}

	/** One request of each action family: action, parameters, body, a piece of the answer (without blanks); "~" polls. */
	@Test
	public void eachActionFamilyAnswersWithItsData() throws Exception {
		// The wg prefix is shared by the rows of group wg1. in is the p4 inbound template that the
		// first row saves.
		String wg = "account=acme&workflow_group_name=wg1&", in = new String(WorkbenchServletTest.class.getResourceAsStream("/templates/p4/orders_in.json").readAllBytes(), StandardCharsets.UTF_8);
		// The rows run in order and depend on one another. The inbound template is saved before it
		// is read, listed, tested and deleted, a test is started before its state is polled, wf1
		// is saved before its debug run, and bgdb is saved before its schema list.
		String[][] table = {
			{ "save_inbound_template", wg + "template_name=orders_in", in, "\"current_state\":\"SUCCESS\"" },
			{ "get_inbound_template", wg + "template_name=orders_in.json&ignore_unsaved=true", "", "\"INBOUND_PATTERN\":\"yyyyMMdd\"" },
			{ "get_inbound_templates_tree", "account=acme", "", "{\"name\":\"orders_in\",\"type\":\"TEMPLATE\",\"ext\":\"json\",\"location\":\"userspace\"}" },
			{ "get_user_revision_history", "path=acme/wg1/inbound_templates/orders_in.json", "", "\"lastModifiedUser\":\"admin\"" },
			{ "start_test_template", "account=acme&inbound=orders_in&wfgroupname_in=wg1&outbound=wg1/orders_out&input=H,1001,ACME,20240101\r\nL,W1,7\r\n", "", "\"session_id\"" },
			{ "~get_test_template_state", "", "", "\"data\":\"1001|ACME|01/01/2024\\nI|1001|W1|BIG\\n\"" },
			{ "delete_inbound_template", wg + "template_name=orders_in&is_userspace=true", "", "\"current_state\":\"SUCCESS\"" },
			{ "get_outbound_template", wg + "template_name=orders_out.json", "", "\"PATTERN\":\"dd%2FMM%2Fyyyy\"" },
			{ "save_workflow_template", wg + "workflow_name=wf1", "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf1\",\"WF_ITEM\":[]}}}", "\"current_state\":\"SUCCESS\"" },
			{ "start_test_workflow_debug", wg + "workflow_name=wf1", "", "\"NAME\":\"wf1\"" },
			{ "~get_test_workflow_state", "", "", "\"CURRENT_STATUS\":\"FINISHED\"" },
			{ "save_predefined_connection", "account=acme&direction=out&name=bgdb", "{\"ADAPTER_TYPE\":\"DATABASE\",\"DATABASE_TYPE\":\"MYSQL\",\"DRIVER\":\"org.mariadb.jdbc.Driver\",\"JDBCURL\":\"jdbc:mariadb://127.0.0.1:3306/" + DB
					+ "\",\"USERNAME\":\"bg_p6wb\",\"PASSWORD\":\"" + AES.newEncrypt("p6wb") + "\"}", "\"current_state\":\"SUCCESS\"" },
			{ "test_predefined_connection", "direction=out", "{\"ADAPTER_TYPE\":\"DATABASE\",\"DATABASE_TYPE\":\"MYSQL\",\"DRIVER\":\"org.mariadb.jdbc.Driver\",\"JDBCURL\":\"jdbc:mariadb://127.0.0.1:3306/" + DB
					+ "\",\"USERNAME\":\"bg_p6wb\",\"PASSWORD\":\"" + AES.newEncrypt("p6wb") + "\"}", "Connectionsuccessful:MariaDB" },
			{ "get_schema_list", "account_name=acme&pdc_name=bgdb&direction=out", "", "\"data\":[\"" + DB + "\"]" },
			{ "export_deploy_csv", "account=acme", "", "ServerLastModifiedDateacme,wg1,,,orders_out,,0," },
			{ "save_remote_connection", "account=acme", "{\"name\":\"prod\",\"url\":\"" + REMOTE + "\"}", "\"name\":\"prod\"" },
			{ "get_documentation_list", "", "", "{\"title\":\"index.html\",\"type\":\"file\"}" },
			{ "search_documentation", "keyword=template", "", "[{\"title\":\"Templates.html\",\"type\":\"file\"}]" },
			{ "get_schedules", "account=acme", "", "\"name\":\"nightly\"" },
			{ "get_services", "account=acme", "", "\"workflows\":[{\"name\":\"orders_svc\",\"adapter\":\"BridgeGateHTTP\",\"enabled\":true" },
			{ "validate_date_pattern", "date_pattern=yyyy", "", "\"message\":\"" + Year.now() + "\"" },
			{ "get_accelerator_list", "account=acme", "", "\"EDI_X12\":{\"version\":\"1.0\"}" },
			{ "get_conversion_type_list", "", "", "\"BASE64_ENCODE\"" },
			{ "verify_migration_login_details", "", "{\"migration_url\":\"" + REMOTE + "\",\"username\":\"admin\",\"password\":\"x\",\"local_version\":\"9.0\"}", "\"login_status\":\"Valid\"" },
			{ "get_pluginList", "", "", "{\"DifferencePlugin\":\"com.plugin.DifferencePlugin\"}" },
			{ "get_pluginDetails", "pluginname=DifferencePlugin&account=acme", "", "\"OutValues\":[\"DIFFERENT\",\"ERRORS\"]" } };
		for (String[] r : table) {
			String body = "";
			// Each row gets at most 50 tries. The update sleeps 200 ms for "~" rows before the
			// condition is checked, so a poll waits about ten seconds at most. Any other row
			// leaves after its first try.
			for (int i = 0; i < 50 && !body.contains(r[3]); i++, Thread.sleep(r[0].startsWith("~") ? 200 : 0)) {
				Map<String, Object> answer = send(r[0].replace("~", ""), jwt(SECRET), r[1], r[2]);
				assertEquals(r[0], 200, answer.get("status"));
				// All whitespace is removed, even inside strings, so the expected fragments are
				// written without blanks, as in "Connectionsuccessful:MariaDB".
				body = ((String) answer.get("body")).replaceAll("\\s", "");
				// Parsing also checks that a JSON body is well formed. A body starting with
				// neither bracket, such as the CSV export, stays plain text.
				Object json = body.startsWith("[") ? new JSONArray(body) : body.startsWith("{") ? new JSONObject(body) : body;
				// An object without current_state counts as SUCCESS, and EXECUTING or FINISHED are
				// accepted so a poll can still be running.
				assertTrue(r[0] + ": " + body, !(json instanceof JSONObject) || ((JSONObject) json).optString("current_state", "SUCCESS").matches("SUCCESS|EXECUTING|FINISHED"));
				if (!r[0].startsWith("~")) break;
			}
			assertTrue(r[0] + ": " + body, body.contains(r[3]));
		}
	}

	@Test
	public void renamedOutboundTemplateNamesItselfInItsHeader() throws Exception {
		File out = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates");
		// The header names the template "wg1/old_out", and after the rename it is expected to read
		// "wg1/new_out".
		Files.write(new File(out, "old_out.json").toPath(), "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"TEMPLATENAME\":\"wg1/old_out\"}}}".getBytes(StandardCharsets.UTF_8));
		String body = (String) send("rename_outbound_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&template_name=old_out&template_rename=new_out&is_server=true", "").get("body");
		assertTrue(body, body.contains("SUCCESS"));
		String renamed = new String(Files.readAllBytes(new File(out, "new_out.json").toPath()), StandardCharsets.UTF_8);
		assertTrue(renamed, renamed.replaceAll("\\s", "").contains("\"TEMPLATENAME\":\"wg1/new_out\""));
		new File(out, "new_out.json").delete();
	}

	/** A workflow renamed on the server and in the user space keeps each place's own copy. */
	@Test
	public void workflowRenamedInBothPlacesKeepsTheUsersDraft() throws Exception {
		File server = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1");
		// The user space copies the server layout under the user's root:
		// accounts/<account>/<group>.
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme/wg1");
		user.mkdirs();
		Files.write(new File(server, "two.json").toPath(), "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"two\",\"DESC\":\"server\"}}}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(user, "two.json").toPath(), "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"two\",\"DESC\":\"draft\"}}}".getBytes(StandardCharsets.UTF_8));
		// Both flags are set, so each place is renamed from its own copy, and the DESC values tell
		// the two copies apart afterwards.
		send("rename_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=two&workflow_rename=three&is_server=true&is_userspace=true", "");
		assertTrue(new String(Files.readAllBytes(new File(user, "three.json").toPath()), StandardCharsets.UTF_8).contains("draft"));
		assertTrue(new String(Files.readAllBytes(new File(server, "three.json").toPath()), StandardCharsets.UTF_8).contains("server"));
		new File(server, "three.json").delete();
	}

	/** The deploy tree asked for one workflow group (wfGroupName, a parameter the servlet hands on in lower case) lists that group alone. */
	@Test
	public void templateListKeepsToTheAskedWorkflowGroup() throws Exception {
		// Only wg2 is asked for, so the body must name wg2 and must not name wg1, which also
		// exists on the server.
		String body = ((String) send("list_templates", jwt(SECRET), "account=acme&server=true&userspace=false&wfGroupName=wg2", "").get("body")).replaceAll("\\s", "");
		assertTrue(body, body.contains("\"name\":\"wg2\"") && !body.contains("\"name\":\"wg1\""));
	}

	/** A file locked and unlocked from the transfer tree (lock_folder/unlock_folder, path below the account) shows so in the folder listing. */
	@Test
	public void fileLockedFromTheTreeShowsLockedInTheFolderListing() throws Exception {
		File out = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates/lock_out.json");
		Files.write(out.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		// The item path starts at the workflow group, below the account, without "acme/".
		String items = "{\"user\":\"admin\",\"selectedItems\":[{\"name\":\"lock_out.json\",\"path\":\"wg1/outbound_templates/lock_out.json\",\"type\":\"file\"}]}";
		String list = "account=acme&wf_group_name=wg1&folder_path=outbound_templates&server=true&userspace=false";
		// get_folder_files reports the locking user as lockStatus, so "admin" appears after the
		// lock and is gone after the unlock.
		send("lock_folder", jwt(SECRET), "account=acme", items);
		String body = ((String) send("get_folder_files", jwt(SECRET), list, "").get("body")).replaceAll("\\s", "");
		assertTrue(body, body.contains("\"lockStatus\":\"admin\""));
		send("unlock_folder", jwt(SECRET), "account=acme", items);
		body = ((String) send("get_folder_files", jwt(SECRET), list, "").get("body")).replaceAll("\\s", "");
		assertFalse(body, body.contains("\"lockStatus\":\"admin\""));
		out.delete();
	}

	/** A template locked by lock_template under its name without ".json" (as the other template actions take it) shows locked in the folder listing. */
	@Test
	public void templateLockedByItsNameShowsLockedInTheFolderListing() throws Exception {
		File out = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates/lk_out.json");
		Files.write(out.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		String tpl = "account=acme&wf_group_name=wg1&folder_path=outbound_templates&template_name=lk_out", list = "account=acme&wf_group_name=wg1&folder_path=outbound_templates&server=true&userspace=false";
		// lock_template gets the name without ".json", while the listing shows the file
		// lk_out.json.
		send("lock_template", jwt(SECRET), tpl, "");
		String locked = (String) send("get_folder_files", jwt(SECRET), list, "").get("body");
		send("unlock_template", jwt(SECRET), tpl, "");
		String unlocked = (String) send("get_folder_files", jwt(SECRET), list, "").get("body");
		// The file is removed before the assertions, so a failed assertion does not leave it
		// behind for other tests.
		out.delete();
		assertTrue(locked, locked.replaceAll("\\s", "").contains("\"lockStatus\":\"admin\""));
		assertFalse(unlocked, unlocked.replaceAll("\\s", "").contains("\"lockStatus\":\"admin\""));
	}

	/** A cancelled test session removes its output file, named by the session's id. */
	@Test
	public void cancelledDebugSessionRemovesItsOutputFile() throws Exception {
		// The output file's name is "testtempout-" followed by the session id and ".txt", in the
		// data archive root.
		File out = new File(BridgeGateController.getInstance().getDataArchiveRootDir(), "testtempout-cancel_me.txt");
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), "x".getBytes(StandardCharsets.UTF_8));
		UserSession.cancelPreviousDebug(new com.norsalor.bridgegate.debug.DebugSession("cancel_me", null));
		assertFalse(out.exists());
	}

	/** A documentation search for a language in upper case searches that language's index (the list lowercases it too). */
	@Test
	public void documentationSearchTakesTheLanguageInAnyCase() throws Exception {
		// EN in upper case must find the index built for "en" in startServer.
		String body = ((String) send("search_documentation", jwt(SECRET), "keyword=template&language=EN", "").get("body")).replaceAll("\\s", "");
		assertTrue(body, body.contains("{\"title\":\"Templates.html\",\"type\":\"file\"}"));
	}

	/** Under a locale whose word for "Success" differs, a data connection saved and deleted is answered as saved and deleted. */
	@Test
	public void dataConnectionSavedAndDeletedUnderAnotherLocaleAnswersSuccess() throws Exception {
		// Writes a bundle for language "qq" next to the English bundle on the classpath, with a
		// different word for SUCCESS. This needs the resource to be a plain file, so that its
		// folder can be written to.
		File qq = new File(new File(com.norsalor.bridgegate.localization.LocalizedText.class.getResource("/properties/bridgegate_en.properties").toURI()).getParentFile(), "bridgegate_qq.properties");
		Files.write(qq.toPath(), "SUCCESS=Erfolg\n".getBytes(StandardCharsets.UTF_8));
		java.util.Locale locale = java.util.Locale.getDefault();
		// The default locale is swapped for the save and the delete, then restored in finally
		// together with removing the bundle, so later tests see neither.
		java.util.Locale.setDefault(new java.util.Locale("qq"));
		try {
			String saved = (String) send("save_predefined_connection", jwt(SECRET), "account=acme&direction=out&name=qq_db", "{\"ADAPTER_TYPE\":\"DATABASE\",\"DATABASE_TYPE\":\"MYSQL\","
					+ "\"DRIVER\":\"org.mariadb.jdbc.Driver\",\"JDBCURL\":\"jdbc:mariadb://127.0.0.1:3306/" + DB + "\",\"USERNAME\":\"bg_p6wb\",\"PASSWORD\":\"" + AES.newEncrypt("p6wb") + "\"}").get("body");
			String deleted = (String) send("delete_predefined_connection", jwt(SECRET), "account=acme&direction=out&name=qq_db", "").get("body");
			// The state must still read SUCCESS even though the bundle's SUCCESS text is another
			// word.
			assertTrue(saved + deleted, saved.contains("\"current_state\":\"SUCCESS\"") && deleted.contains("\"current_state\":\"SUCCESS\""));
		} finally {
			java.util.Locale.setDefault(locale);
			qq.delete();
		}
	}

	/** A data connection whose password was corrected through the Workbench connects. */
	@Test
	public void dataConnectionWhosePasswordWasCorrectedConnects() throws Exception {
		// The "?pw" suffix gives this connection a JDBC URL of its own, distinct from bgdb's.
		// props stops at the opening quote of the password, so each save adds its encrypted
		// password and the closing text.
		String props = "{\"ADAPTER_TYPE\":\"DATABASE\",\"DATABASE_TYPE\":\"MYSQL\",\"DRIVER\":\"org.mariadb.jdbc.Driver\",\"JDBCURL\":\"jdbc:mariadb://127.0.0.1:3306/" + DB + "?pw\",\"USERNAME\":\"bg_p6wb\",\"PASSWORD\":\"";
		// The first save stores an encrypted wrong password, so opening a connection with the
		// stored properties must fail.
		send("save_predefined_connection", jwt(SECRET), "account=acme&direction=in&name=pw_db", props + AES.newEncrypt("typo") + "\"}");
		try (Connection c = DBPool.getConnection(BridgegatePersister.getInstance().getDataConnectionByPDCName("acme", "pw_db", "IN").getProps())) {
			// This line runs only if the connection opened. The AssertionError it raises is not an
			// SQLException, so the catch does not hide it.
			assertTrue("a wrong password was accepted", false);
		} catch (java.sql.SQLException expected) {
			// refused
		}
		// old_pdc_name names the existing connection, so this save replaces pw_db's properties
		// with the right password.
		String saved = (String) send("save_predefined_connection", jwt(SECRET), "account=acme&direction=in&name=pw_db&old_pdc_name=pw_db", props + AES.newEncrypt("p6wb") + "\"}").get("body");
		assertTrue(saved, saved.contains("\"current_state\":\"SUCCESS\""));
		try (Connection c = DBPool.getConnection(BridgegatePersister.getInstance().getDataConnectionByPDCName("acme", "pw_db", "IN").getProps())) {
			// isValid waits up to 2 seconds for the database to answer.
			assertTrue(c.isValid(2));
		}
	}

	/** A workflow group deleted on the server and in the user space is gone from both. */
	@Test
	public void deletedWorkflowGroupIsGoneFromServerAndUserSpace() throws Exception {
		File server = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg_gone");
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme/wg_gone");
		new File(server, "inbound_templates").mkdirs();
		new File(user, "inbound_templates").mkdirs();
		// Both flags are set, so one request has to remove the group's folder on the server and in
		// the user space.
		send("delete_workflow_group", jwt(SECRET), "account=acme&workflow_group_name=wg_gone&is_server=true&is_userspace=true", "");
		assertFalse(server.exists());
		assertFalse(user.exists());
	}

	/** A deploy to the server of a file another user has locked is not answered as a success. */
	@Test
	public void deployOfAFileLockedByAnotherUserFails() throws Exception {
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme/wg1/outbound_templates");
		user.mkdirs();
		Files.write(new File(user, "held_out.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		// The lock is stored in the client transfer preferences node, keyed by the path from the
		// account down and holding the lock owner "bob". admin's deploy is therefore of a file
		// locked by another user.
		com.norsalor.bridgegate.prefs.Preferences.of("/bridgegate/client/transfer/locks").put("acme/wg1/outbound_templates/held_out.json", "bob");
		String body = ((String) send("deploy_folder_to_server", jwt(SECRET), "account=acme", "{\"user\":\"admin\",\"selectedItems\":[{\"name\":\"held_out.json\","
				+ "\"path\":\"wg1/outbound_templates/held_out.json\",\"type\":\"file\"}]}").get("body")).replaceAll("\\s", "");
		// The answer must report FAILED with one failed item, and no server copy may have been
		// written.
		assertTrue(body, body.contains("\"current_state\":\"FAILED\"") && body.contains("\"failedCount\":1"));
		assertFalse(new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates/held_out.json").exists());
		new File(user, "held_out.json").delete();
	}

	/** A folder deployed to the server whose file another user has locked is not answered as a success. */
	@Test
	public void folderDeployWithALockedFileFails() throws Exception {
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme/wg_dep/outbound_templates");
		user.mkdirs();
		Files.write(new File(user, "held.json").toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		com.norsalor.bridgegate.prefs.Preferences.of("/bridgegate/client/transfer/locks").put("acme/wg_dep/outbound_templates/held.json", "bob");
		// overwrite is true and the item is the whole template folder. One locked file inside it
		// must still make the answer FAILED.
		String body = ((String) send("deploy_folder_to_server", jwt(SECRET), "account=acme", "{\"user\":\"admin\",\"overwrite\":true,\"selectedItems\":[{\"name\":\"outbound_templates\","
				+ "\"path\":\"wg_dep/outbound_templates\",\"type\":\"template_folder\"}]}").get("body")).replaceAll("\\s", "");
		assertTrue(body, body.contains("\"current_state\":\"FAILED\""));
		FileUtils.deleteDirectory(user.getParentFile());
	}

	/** A deploy to the server whose write fails (a folder where the file goes) answers failure and keeps the user's copy; so does a save straight to the server. */
	@Test
	public void deployWhoseWriteFailsIsAnsweredAsFailure() throws Exception {
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme/wg1/inbound_templates/stuck_in.json");
		File server = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/inbound_templates/stuck_in.json");
		user.getParentFile().mkdirs();
		Files.write(user.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		// mkdirs creates a folder at the path where the template file should be written, so
		// writing the file there fails.
		server.mkdirs();
		try {
			String body = (String) send("deploy_inbound_template_to_server", jwt(SECRET), "account=acme&workflow_group_name=wg1&template_name=stuck_in", "").get("body");
			// The deploy must answer ERROR and leave the user's copy in place. The save with
			// save_to_server below hits the same folder.
			assertTrue(body, body.contains("\"current_state\":\"ERROR\"") && user.exists());
			body = (String) send("save_inbound_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&template_name=stuck_in&save_to_server=true", "{}").get("body");
			assertTrue(body, body.contains("\"current_state\":\"ERROR\""));
		} finally {
			// Both paths can be deleted here because the folder holds nothing.
			server.delete();
			user.delete();
		}
	}

	/** A copy on the server whose write fails (a folder where the copy goes) is answered as failure, not as copied. */
	@Test
	public void copyWhoseWriteFailsIsAnsweredAsFailure() throws Exception {
		File server = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates/stuck_copy.json");
		// Again a folder takes the place of the copy's target file, so the copy from orders_out
		// cannot be written.
		server.mkdirs();
		try {
			String body = (String) send("copy_outbound_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&template_name=stuck_copy&source_account=acme"
					+ "&source_workflow_group_name=wg1&source_template_name=orders_out&is_server=true&is_overwrite=yes", "").get("body");
			assertTrue(body, body.contains("\"current_state\":\"ERROR\""));
		} finally {
			server.delete();
		}
	}

	/** A workflow moved in both places whose server copy another user has locked is moved in the user space. */
	@Test
	public void workflowLockedOnTheServerIsMovedInTheUserSpace() throws Exception {
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme");
		new File(user, "wg1").mkdirs();
		Files.write(new File(user, "wg1/mv_wf.json").toPath(), "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"mv_wf\"}}}".getBytes(StandardCharsets.UTF_8));
		// Only a user copy of mv_wf exists, and its server path is locked by bob. The move in both
		// places must still succeed and leave the user copy in wg2.
		com.norsalor.bridgegate.prefs.Preferences.of("/bridgegate/client/transfer/locks").put("acme/wg1/mv_wf.json", "bob");
		String body = (String) send("move_workflow_template", jwt(SECRET), "account=acme&source_workflow_group_name=wg1&destination_workflow_group_name=wg2"
				+ "&source_workflow_name=mv_wf&destination_workflow_name=mv_wf&is_server=true&is_userspace=true&is_overwrite=yes", "").get("body");
		assertTrue(body, body.contains("\"current_state\":\"SUCCESS\"") && new File(user, "wg2/mv_wf.json").exists());
		new File(user, "wg2/mv_wf.json").delete();
	}

	/** The quick-add column order saved is read back column by column. */
	@Test
	public void savedQuickAddColumnOrderIsReadBack() throws Exception {
		// With only a body, the first call saves a column order. The second call, with an empty
		// body, reads the saved order back.
		send("quick_add_column_order", jwt(SECRET), "{\"column_order\":[{\"colId\":\"name\",\"width\":\"120\"},{\"colId\":\"type\",\"width\":\"80\"}]}");
		String body = ((String) send("quick_add_column_order", jwt(SECRET), "").get("body")).replaceAll("\\s", "");
		assertTrue(body, body.contains("{\"colId\":\"type\",\"width\":\"80\"}"));
	}

	/** A save to the user space whose write fails (a folder where the file goes) is answered as failure, not as saved. */
	@Test
	public void userSpaceSaveWhoseWriteFailsIsAnsweredAsFailure() throws Exception {
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/acme/wg1/inbound_templates/stuck_us.json");
		user.mkdirs();
		try {
			String body = (String) send("save_inbound_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&template_name=stuck_us", "{}").get("body");
			assertTrue(body, body.contains("\"current_state\":\"ERROR\""));
		} finally {
			user.delete();
		}
	}

	/** A schedule's unsaved draft, as get_unsaved_templates lists it (under "schedule"), is dropped by revert_templates. */
	@Test
	public void revertedScheduleDraftIsDropped() throws Exception {
		String wg = "account=acme&workflow_group_name=wg1&schedule_name=nightly";
		// store_unsaved_changes keeps the schedule as a draft whose DESC is "draft", and
		// get_schedule then returns that draft.
		send("save_schedule", jwt(SECRET), wg + "&store_unsaved_changes=true", "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"nightly\",\"DESC\":\"draft\"}}}");
		assertTrue(((String) send("get_schedule", jwt(SECRET), wg, "").get("body")).contains("draft"));
		// The revert lists drafts under the "schedule" key by account, group and template.
		// Afterwards get_schedule must return the nightly schedule written in startServer, without
		// the draft.
		send("revert_templates", jwt(SECRET), "account=acme", "{\"schedule\":[{\"account\":\"acme\",\"workflow_group\":\"wg1\",\"template\":\"nightly\"}]}");
		String body = (String) send("get_schedule", jwt(SECRET), wg, "").get("body");
		assertTrue(body, body.contains("nightly") && !body.contains("draft"));
	}

	/** A workflow saved to the server is the one the server then runs (its group is read again from the files). */
	@Test
	public void workflowSavedToTheServerIsRunAsSaved() throws Exception {
		send("save_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=wf_srv&save_to_server=true", "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf_srv\","
				+ "\"WF_ITEM\":[{\"ACTION\":\"GET_DATA\",\"ID\":\"1\",\"NAME\":\"receive\",\"INBOUND\":{\"ADAPTER_TYPE\":\"BridgeGateHTTP\"}}]}}}");
		// The workflow is looked up in the controller right after the save. The file is removed
		// before the assertion so it does not outlast a failure.
		com.norsalor.bridgegate.workflow.Workflow wf = BridgeGateController.getInstance().getWorkflowByName("acme", "wg1", "wf_srv");
		new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/wf_srv.json").delete();
		assertTrue(String.valueOf(wf), wf != null && wf.getWfItemByName("receive") != null);
	}

	/** A workflow saved to a group whose folder has capitals (Wg3) is run as saved: the group is read again from its folder. */
	@Test
	public void workflowSavedToAGroupWithCapitalsIsRunAsSaved() throws Exception {
		new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/Wg3").mkdirs();
		// The capitalised group Wg3 is loaded into the controller before the save, so the save has
		// an existing group to read again.
		BridgeGateController.getInstance().loadWfGroupMap("acme", "Wg3", null);
		send("save_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=Wg3&workflow_name=wf_cap&save_to_server=true", "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf_cap\",\"WF_ITEM\":[]}}}");
		assertTrue(BridgeGateController.getInstance().getWorkflowByName("acme", "Wg3", "wf_cap") != null);
	}

	/** The inbound template tree lists a template of a server group whose folder has capitals (Wg4), and the group as on the server. */
	@Test
	public void templateTreeListsAGroupWithCapitals() throws Exception {
		File in = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/Wg4/inbound_templates");
		in.mkdirs();
		Files.write(new File(in, "cap_in.json").toPath(), "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"TEMPLATE\":\"cap_in\"}}}".getBytes(StandardCharsets.UTF_8));
		String body = ((String) send("get_inbound_templates_tree", jwt(SECRET), "account=acme", "").get("body")).replaceAll("\\s", "");
		// The group folder is removed before the assertion. The expected text requires Wg4 with
		// wfg_location server and cap_in as its first inbound template.
		FileUtils.deleteDirectory(in.getParentFile());
		assertTrue(body, body.contains("{\"name\":\"Wg4\",\"wfg_location\":\"server\",\"inbound_templates\":[{\"name\":\"cap_in\",\"type\":\"TEMPLATE\""));
	}

	/** The data type of a template in a group whose folder has capitals (Wg5) is the template's file type. */
	@Test
	public void templateDatatypeInAGroupWithCapitals() throws Exception {
		File in = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/Wg5/inbound_templates");
		in.mkdirs();
		Files.write(new File(in, "dt_in.json").toPath(), "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"DELIMITED\"}}}".getBytes(StandardCharsets.UTF_8));
		String body = (String) send("get_inbound_template_datatype", jwt(SECRET), "account=acme&workflow_group_name=Wg5&template_name=dt_in", "").get("body");
		FileUtils.deleteDirectory(in.getParentFile());
		// The whole body must be exactly this JSON object, with the FILETYPE from the template's
		// header.
		assertEquals("{\"datatype\":\"DELIMITED\"}", body);
	}

	/** A template with a long path saved to the server is listed for deploy as last changed by its saver (the save and the listing share one preferences node). */
	@Test
	public void longNamedTemplateSavedToTheServerIsListedWithItsSaver() throws Exception {
		String name = "a_rather_long_outbound_template_name_x";
		// save_to_server writes the template straight to the server. The later listing must report
		// admin as the server copy's last modifier.
		send("save_outbound_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&template_name=" + name + "&save_to_server=true", "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"DELIMITED\"}}}");
		String body = (String) send("get_folder_files", jwt(SECRET), "account=acme&wf_group_name=wg1&folder_path=outbound_templates&server=true&userspace=false", "").get("body");
		new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates/" + name + ".json").delete();
		JSONArray files = new JSONObject(body).getJSONObject("data").getJSONArray("files");
		String user = null;
		for (int i = 0; i < files.length(); i++) {
			if ((name + ".json").equals(files.getJSONObject(i).getString("name"))) {
				user = files.getJSONObject(i).getJSONObject("server").getString("lastModifiedUser");
			}
		}
		// Only the start "admin@" is checked, so whatever follows the @ in lastModifiedUser is
		// left open.
		assertTrue(body, user != null && user.startsWith("admin@"));
	}

	/** A file of the user's space deleted from the tree goes, also when the user (admin) has the account's name. */
	@Test
	public void userSpaceFileOfAnAccountNamedAsTheUserIsDeleted() throws Exception {
		// The account is named "admin", the same as the user, so its user-space path is
		// accounts/admin under admin's root.
		File user = new File(BridgeGateController.getUserRootDir("admin"), "accounts/admin/wg1/outbound_templates/gone_out.json");
		user.getParentFile().mkdirs();
		Files.write(user.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		String body = (String) send("delete_selected_items", jwt(SECRET), "account=admin", "{\"user\":\"admin\",\"userspace\":true,\"server\":false,"
				+ "\"selectedItems\":[{\"name\":\"gone_out.json\",\"path\":\"wg1/outbound_templates/gone_out.json\",\"type\":\"file\"}]}").get("body");
		// Existence is recorded before the cleanup, so the folder is removed even when the
		// assertion then fails.
		boolean kept = user.exists();
		FileUtils.deleteDirectory(new File(BridgeGateController.getUserRootDir("admin"), "accounts/admin"));
		assertFalse(body, kept);
	}

	/** A workflow deleted on the server is no longer run by the server. */
	@Test
	public void workflowDeletedOnTheServerIsNoLongerRun() throws Exception {
		send("save_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=wf_del&save_to_server=true", "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf_del\",\"WF_ITEM\":[]}}}");
		assertTrue(BridgeGateController.getInstance().getWorkflowByName("acme", "wg1", "wf_del") != null);
		String body = (String) send("delete_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=wf_del&is_server=true", "").get("body");
		assertTrue(body, body.contains("\"current_state\":\"SUCCESS\""));
		assertTrue(BridgeGateController.getInstance().getWorkflowByName("acme", "wg1", "wf_del") == null);
	}

	/** Workflow group wg (a workflow and an hourly schedule) on the server and in the running scheduler while the check runs. */
	private static void withScheduledGroup(String wg, Callable<?> check) throws Exception {
		// Creates group wg with one empty workflow and an hourly schedule. The schedule's ENABLED
		// is FALSE, yet it is still expected in the schedule map.
		File server = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/" + wg);
		new File(server, "schedules").mkdirs();
		Files.write(new File(server, "wf.json").toPath(), "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf\",\"WF_ITEM\":[]}}}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(server, "schedules/" + wg + "_hourly.json").toPath(), ("{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"" + wg
				+ "_hourly\",\"INTERVAL_UNIT\":\"HOUR\",\"INTERVAL_QTY\":1,\"ENABLED\":\"FALSE\"}}}").getBytes(StandardCharsets.UTF_8));
		// The group is loaded into the controller before the scheduler is refreshed from the file
		// system.
		BridgeGateController.getInstance().loadWfGroupMap("acme", wg, null);
		// The scheduler and its thread queue are stopped in finally only when they were not
		// already running, so a scheduler started by an earlier test is left as found.
		boolean wasRunning = Scheduler.isRunning(); // an earlier test may have started it
		Scheduler.getInstance().refreshFromFileSystem(false);
		try {
			// Schedule map keys contain "/<wg>_hourly", which is the name written in the schedule
			// file above.
			assertTrue(Scheduler.getInstance().getScheduleMap().keySet().toString().contains("/" + wg + "_hourly"));
			check.call();
		} finally {
			if (!wasRunning) {
				Scheduler.stopInstance();
				SchedulerThreadQueue.shutdown();
			}
		}
	}

	/** Workflow group wg deleted by the call is no longer listed nor run, and its schedule leaves the scheduler. */
	private static void deletedGroupLeavesGroupsAndScheduler(String wg, Callable<?> delete) throws Exception {
		// After the delete callable runs, the folder, the controller's group and the schedule key
		// must all be gone.
		withScheduledGroup(wg, () -> {
			delete.call();
			assertFalse(new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/" + wg).exists());
			assertTrue(BridgeGateController.getInstance().getWfGroupByName("acme", wg) == null);
			String keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
			assertFalse(keys, keys.contains("/" + wg + "_hourly"));
			return null;
		});
	}

	@Test
	public void workflowGroupDeletedOnTheServerLeavesGroupsAndScheduler() throws Exception {
		// The group is deleted through delete_workflow_group on the server only. The helper's
		// checks then apply.
		deletedGroupLeavesGroupsAndScheduler("wg_drop", () -> send("delete_workflow_group", jwt(SECRET), "account=acme&workflow_group_name=wg_drop&is_server=true", ""));
	}

	/** The same through the Workbench tree's delete of selected items. */
	@Test
	public void selectedWorkflowGroupDeletedOnTheServerLeavesGroupsAndScheduler() throws Exception {
		deletedGroupLeavesGroupsAndScheduler("wg_sel", () -> {
			// Here the group is the one selected item, of type workflow_group, with only server
			// set in the body.
			String body = (String) send("delete_selected_items", jwt(SECRET), "account=acme", "{\"user\":\"admin\",\"userspace\":false,\"server\":true,"
					+ "\"selectedItems\":[{\"name\":\"wg_sel\",\"path\":\"wg_sel\",\"type\":\"workflow_group\"}]}").get("body");
			assertTrue(body, body.contains("\"current_state\":\"SUCCESS\""));
			return null;
		});
	}

	/** A workflow group renamed on the server has its schedules in the running scheduler under the new name only. */
	@Test
	public void renamedWorkflowGroupHasItsSchedulesUnderTheNewName() throws Exception {
		withScheduledGroup("wg_rn_old", () -> {
			// The schedule map keys include "acme/<group>/", so after the rename they must hold
			// wg_rn_new and no longer wg_rn_old.
			String body = (String) send("rename_workflow_group", jwt(SECRET), "account=acme&workflow_group_name=wg_rn_old&new_workflow_group_name=wg_rn_new", "").get("body");
			assertTrue(body, body.contains("\"current_state\":\"SUCCESS\""));
			String keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
			assertTrue(keys, keys.contains("acme/wg_rn_new/") && !keys.contains("acme/wg_rn_old/"));
			return null;
		});
	}

	/** A workflow or template name longer than 50 characters is refused with the bundle's text, its length filled in. */
	@Test
	public void tooLongWorkflowNameIsRefusedWithTheMaximumLength() throws Exception {
		// 51 characters is one more than the 50 allowed, and the message must carry that maximum
		// filled in.
		String body = (String) send("create_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&type=NEW&workflow_name=" + "w".repeat(51), "").get("body");
		assertTrue(body, body.contains("The maximum length of a name is 50 characters."));
		// The template check is called directly on the service, and a 51-character template name
		// must give the same text.
		String msg = com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService.getInstance().isValidTemplateName("wg1", "t".repeat(51), "acme", "admin", false).getMsg();
		assertTrue(msg, msg.contains("The maximum length of a name is 50 characters.")); // a template's too
	}

	/** A calendar the scheduler does not delete (there is none of the name) is not answered as deleted. */
	@Test
	public void calendarNotDeletedIsAnsweredAsFailure() throws Exception {
		// No calendar of this name exists, so nothing is deleted and the answer must be ERROR.
		String body = (String) send("delete_calendar", jwt(SECRET), "account=acme&calendar_name=no_such_cal", "").get("body");
		assertTrue(body, body.contains("\"current_state\":\"ERROR\""));
	}

	/** After a workflow test run, get_test_templates_for_workflow (a test-template action naming "workflow") names the run's templates. */
	@Test
	public void testTemplatesOfAWorkflowRunAreNamed() throws Exception {
		String wg = "account=acme&workflow_group_name=wg1&workflow_name=wf_tt";
		// Saves wf_tt and starts its debug run without polling. The next request must then name
		// both an inbound and an outbound template.
		send("save_workflow_template", jwt(SECRET), wg, "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf_tt\",\"WF_ITEM\":[]}}}");
		send("start_test_workflow_debug", jwt(SECRET), wg, "");
		String body = (String) send("get_test_templates_for_workflow", jwt(SECRET), "account=acme", "").get("body");
		assertTrue(body, body.contains("\"inbound_template\"") && body.contains("\"outbound_template\""));
	}

	/** The length of the HL7 component the request names (fieldName, handed on in lower case), not of the first one. */
	@Test
	public void hl7FieldLengthIsTheNamedComponents() throws Exception {
		// fieldName contains a space and is sent as it is, because send does no URL decoding. The
		// named XPN component must report length 30.
		String body = ((String) send("get_hl7_datatype_field_length", jwt(SECRET), "datatype=XPN&fieldName=Given Name", "").get("body")).replaceAll("\\s", "");
		assertTrue(body, body.contains("\"length\":30"));
	}

	/** An HL7 inbound template new in the user space (where the wizard saves it) gets its ACK, as an EDI inbound template gets its 997. */
	@Test
	public void hl7AckIsGeneratedForAnInboundTemplateOfTheUserSpace() throws Exception {
		String wg = "account=acme&workflow_group_name=wg1&template_name=adt_in&file_type=HL7&title=ADT_A01&release_key=25";
		// new_inbound_template is called twice with the same HL7 parameters, and only the second
		// call asks for an ACK. That second call must answer SUCCESS.
		send("new_inbound_template", jwt(SECRET), wg, "");
		String body = (String) send("new_inbound_template", jwt(SECRET), wg + "&generate_ack=true", "").get("body");
		assertTrue(body, body.contains("\"current_state\":\"SUCCESS\""));
	}

	/** Saves workflow wf_tr: a translate "map" whose conditional template has the outbound condition "orders_out". */
	private static void saveTranslateWorkflow() throws Exception {
		// The translate step "map" with ID 3 has a conditional template on orders_in in wg1 and an
		// outbound condition with OUTBOUND_ID 5, named orders_out, pointing at the orders_out
		// template.
		String wf = "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"wf_tr\",\"WF_ITEM\":[{\"ACTION\":\"TRANSLATE\",\"ID\":\"3\",\"NAME\":\"map\",\"CONDITIONAL_TEMPLATE\":"
				+ "[{\"TEMPLATE_LOCATION\":\"acme/wg1/inbound_templates\",\"TEMPLATE\":\"orders_in.json\",\"OUTBOUND_CONDITION\":[{\"OUTBOUND_ID\":\"5\",\"OUTBOUND_NAME\":\"orders_out\","
				+ "\"TEMPLATE_LOCATION\":\"acme/wg1/outbound_templates\",\"TEMPLATE\":\"orders_out.json\"}]}]}]}}}";
		assertTrue(((String) send("save_workflow_template", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=wf_tr", wf).get("body")).contains("SUCCESS"));
	}

	@Test
	public void sessionVariableTreeListsTheOutboundConditionsOfATranslate() throws Exception {
		saveTranslateWorkflow();
		String body = ((String) send("get_session_var_names", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=wf_tr", "").get("body")).replaceAll("\\s", "");
		// The session variable tree must contain a node whose text is the outbound condition's
		// name.
		assertTrue(body, body.contains("\"text\":\"orders_out\""));
	}

	@Test
	public void sessionDataOfATranslateOutboundConditionHoldsTheTranslateVariables() throws Exception {
		saveTranslateWorkflow();
		// The request names the translate item and its outbound condition, and the answer must
		// list the VALIDATION_ERRORS variable.
		String body = (String) send("get_session_data", jwt(SECRET), "account=acme&workflow_group_name=wg1&workflow_name=wf_tr&source_record_name=session_data&wf_item=map&outbound_condition_name=orders_out", "").get("body");
		assertTrue(body, body.contains("\"VALIDATION_ERRORS\""));
	}

	/** The remote deploy job with this server as the "remote" (its /portal/gui on a port of 127.0.0.1): login and the listing of a server folder. */
	@Test
	public void remoteDeployLogsInAndListsAFolderOfThisServer() throws Exception {
		// A GUIServlet is set up inside the test JVM, and the portal server below passes each HTTP
		// exchange to it through fake servlet objects.
		GUIServlet gui = new GUIServlet();
		gui.setAuthService(new AuthServiceImpl());
		gui.init();
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		portal.createContext("/portal/gui", x -> {
			InputStream body = x.getRequestBody();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			HttpServletRequest rq = fake(HttpServletRequest.class, (m, a) -> "getInputStream".equals(m) ? new ServletInputStream() {
				public int read() throws java.io.IOException { return body.read(); }
				// isFinished always answers false, so reading ends only when read returns -1 at
				// the end of the exchange body.
				public boolean isFinished() { return false; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			} : "getSession".equals(m) ? fake(HttpSession.class, (sm, sa) -> "getId".equals(sm) ? "remote-deploy" : null)
					: m.startsWith("getRemote") ? "127.0.0.1" : "getRequestURI".equals(m) ? "/portal/gui" : null);
			HttpServletResponse rs = fake(HttpServletResponse.class, (m, a) -> "getOutputStream".equals(m) ? new ServletOutputStream() {
				public void write(int c) { b.write(c); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener l) { }
			} : null);
			try {
				// HttpHandler.handle may throw only IOException, so any servlet exception is
				// wrapped in one.
				gui.service(rq, rs);
			} catch (Exception e) {
				throw new java.io.IOException(e);
			}
			x.getResponseHeaders().set("Connection", "close");
			x.sendResponseHeaders(200, b.size());
			x.getResponseBody().write(b.toByteArray());
			x.close();
		});
		portal.start();
		// The server is marked active for the remote calls and set back to inactive in finally.
		BridgeGateController.setServerActive(true);
		try {
			String login = (String) send("remote_server_login", jwt(SECRET), "{\"remoteUrl\":\"127.0.0.1:" + portal.getAddress().getPort()
					+ "\",\"username\":\"admin\",\"password\":\"admin\",\"account\":\"acme\"}").get("body");
			// The token from the login answer identifies the remote session in each later request,
			// as remote_token.
			String token = new JSONObject(login).getJSONObject("data").getString("token");
			String files = (String) send("get_remote_folder_files", jwt(SECRET), "account=acme&wf_group_name=wg1&folder_path=outbound_templates&remote_token=" + token, "").get("body");
			assertTrue(files, files.contains("\"name\":\"orders_out.json\""));
			// a deployed template is written there and kept as the remote's revision, so the same revision is blocked next time
			File deployed = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/wg1/outbound_templates/deployed_out.json");
			// The deployed file carries REVISION_ID 4. The second deploy of the same file is
			// expected to be blocked, with serverRevisionId 4.
			Files.write(deployed.toPath(),
					"{\"REVISION_ID\": \"4\", \"NAME\": \"deployed_out\"}".getBytes(StandardCharsets.UTF_8));
			String deploy = "{\"remote_token\":\"" + token + "\",\"user\":\"admin\",\"comment\":\"to prod\",\"selectedItems\":[{\"name\":\"deployed_out.json\",\"path\":\"wg1/outbound_templates/deployed_out.json\",\"type\":\"file\"}]}";
			String first = (String) send("deploy_to_remote_server", jwt(SECRET), "account=acme", deploy).get("body");
			assertTrue(first, first.contains("\"deployedCount\":1"));
			String again = (String) send("deploy_to_remote_server", jwt(SECRET), "account=acme", deploy).get("body");
			assertTrue(again, again.contains("\"blockedCount\":1") && again.contains("\"serverRevisionId\":\"4\""));
			String groups = (String) send("list_remote_templates", jwt(SECRET), "account=acme&remote_token=" + token, "").get("body");
			assertTrue(groups, groups.contains("\"current_state\":\"SUCCESS\""));
			// a remote file carries the template type the local listing gives (WORKFLOW, not the folder name)
			assertTrue(groups, groups.replaceAll("\\s", "").contains("\"templateType\":\"WORKFLOW\""));
			// the workflow is listed once, by its name with ".xml" (not its file name with ".xml" added)
			assertFalse(groups, groups.contains("orders_svc.json.xml"));
			deployed.delete();
		} finally {
			BridgeGateController.setServerActive(false);
			portal.stop(0);
		}
	}

	/** An interface answered by the given function of method name and arguments (false/0 for primitives it leaves null). */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answers) {
		// The handler returns the function's answer. When the answer is null and the return type
		// is primitive, it returns false for boolean, 0L for long and Integer 0 otherwise, because
		// returning null there would throw.
		return (T) Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object r = answers.apply(m.getName(), a);
			return r != null || !m.getReturnType().isPrimitive() ? r : m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
		});
	}

	/** An HS256 token signed with the secret. */
	private static String jwt(String secret) throws Exception {
		// JWT parts use URL-safe Base64 without padding. The header and payload are fixed, with
		// subject "tester".
		Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
		String signed = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ enc.encodeToString("{\"sub\":\"tester\"}".getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The signature is HMAC-SHA256 over the ASCII bytes of "header.payload", appended after a
		// dot, and the token is prefixed with "Bearer ".
		return "Bearer " + signed + "." + enc.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
	}

	/** POSTs the action (parameters "a=b&c=d") for user "admin" with the body as the servlet container hands it on; the answer's status and body. */
	private static Map<String, Object> send(String action, String authorization, String body) throws Exception {
		// There is no query, so only action and user are set as parameters.
		return send(action, authorization, "", body);
	}

	private static Map<String, Object> send(String action, String authorization, String query, String body) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// Splits on "&" and then at the first "=", without URL decoding. For example "a=b=c" gives
		// a mapped to "b=c", and a piece without "=" is skipped.
		for (String kv : query.split("&")) if (kv.contains("=")) params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		// action and user are put after the query is parsed, so they replace any same-named query
		// parameters.
		params.put("action", action);
		params.put("user", "admin");
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		Map<String, Object> answer = new HashMap<String, Object>();
		StringWriter out = new StringWriter();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return "POST";
					case "getRequestURI": return "/bridgegate/workbench/api";
					case "getContentType": return "application/json";
					case "getCharacterEncoding": return "UTF-8";
					case "getContentLength": return body.length();
					case "getParameter": return params.get(a[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					// Authorization is the only header with a value. A null token acts as a
					// missing header.
					case "getHeader": return "Authorization".equals(a[0]) ? authorization : null;
					case "getRemoteAddr": case "getRemoteHost": return "127.0.0.1";
					// Each getSession call builds a new proxy session whose id is always
					// "test-session".
					case "getSession": return Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
							(s, sm, sa) -> "getId".equals(sm.getName()) ? "test-session" : null);
					case "getInputStream": return new ServletInputStream() {
						public int read() { return in.read(); }
						// The stream counts as finished once the in-memory body has been read to
						// the end.
						public boolean isFinished() { return in.available() == 0; }
						public boolean isReady() { return true; }
						public void setReadListener(ReadListener l) { }
					};
					// Any other method gets false, 0 or 0L for those primitive types and null
					// otherwise.
					default: return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null;
					}
				});
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(WorkbenchServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					// Only setStatus is recorded. If the servlet never calls it, the answer has no
					// status entry.
					case "setStatus": answer.put("status", a[0]); return null;
					// A PrintWriter over a StringWriter has no buffer of its own, so written text
					// reaches out without a flush.
					case "getWriter": return new PrintWriter(out);
					default: return null;
					}
				});
		// doProcess is called directly, with no servlet container, and the body is read from out
		// once it returns.
		new WorkbenchServlet().doProcess(request, response);
		answer.put("body", out.toString());
		return answer;
	}
}
