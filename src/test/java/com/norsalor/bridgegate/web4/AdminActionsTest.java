/*
 * Drives the console's admin controllers as the dispatcher would. Each controller is built by
 * hand: a PropertiesMethodNameResolver maps request paths to method names, and its services and
 * view names are set as the servlet XML sets them. Each request is a ServletFakes whose session
 * holds the in-memory admin user and the account acme. Class setup drops the database, writes a
 * settings file into a temporary root, starts a GreenMail SMTP server, creates the controller
 * instance, applies the schema and marks the server active. All tests share that database and
 * root, and some clean up in finally blocks. Results are read from the returned model, the
 * response bytes in out, or plain SQL.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guhesan.querycrypt.QueryCrypt;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.bam.EventHistory;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.web4.bam.mvc.BamFormController;
import com.norsalor.bridgegate.web4.bam.mvc.BamMgrController;
import com.norsalor.bridgegate.web4.bam.svc.BamServiceImpl;
import com.norsalor.bridgegate.web4.bam.validate.BamFormValidator;
import com.norsalor.bridgegate.web4.dashboard.mvc.TrackingReportsFormController;
import com.norsalor.bridgegate.web4.dashboard.mvc.TrackingReportsMgrController;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.mvc.ScheduleFormController;
import com.norsalor.bridgegate.web4.schedule.mvc.ScheduleMgrController;
import com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.group.mvc.AccountFormController;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.validate.GroupFormValidator;
import com.norsalor.bridgegate.web4.server.mvc.FirewallMgrController;
import com.norsalor.bridgegate.web4.server.mvc.ServerMgrController;
import com.norsalor.bridgegate.web4.server.svc.ServerServiceImpl;
import com.norsalor.bridgegate.web4.servlet.CloudUploadServlet;
import com.norsalor.bridgegate.web4.support.mvc.SupportMgrController;
import com.norsalor.bridgegate.web4.support.svc.SupportServiceImpl;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.SrvrLogWorkflowPropertiesListDecorator;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.bridgegate.web4.workflow.proc.mvc.BGServicesMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.svc.BGServicesServiceImpl;
import com.norsalor.bridgegate.web4.workflow.svc.WorkFlowServiceImpl;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;

/**
 * The administrator's actions of the console's admin pages (keystore, configuration files, partner
 * connections, account keys, trading partners, firewall, schedules, BAM, tracking reports, service
 * packs, services and message queues, cloud links), each sent to its controller as the dispatcher
 * sends it (the path's method, the decrypted query's values as request attributes), on the test
 * database bg_test_p8admin (MariaDB 127.0.0.1:3306), behind the licence gate.
 */
public class AdminActionsTest {
	/**
	 * Server URL with no database name; sql and the settings file append the database themselves.
	 */
	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
	/**
	 * Temporary server root holding conf, the settings file and every file the tests write; shared
	 * by all tests.
	 */
	private static File root;
	/**
	 * Built in memory and never saved; call puts it into each fake session as the logged-in user.
	 */
	private static User admin;
	/**
	 * The account created in setup. Its account ID is used by the account key and message queue
	 * tests.
	 */
	private static Account acme;
	/**
	 * Receives the mail the server sends through the SMTP address written into the settings.
	 */
	private static GreenMail mail;

	@BeforeClass
	public static void server() throws Exception {
		// Drops the database so each run starts empty. The JDBC URL below recreates it through
		// createDatabaseIfNotExist when the pool first connects.
		sql("DROP DATABASE IF EXISTS bg_test_p8admin");
		// Closes the connection pool before new settings are written.
		DBPool.shutdown();
		root = Files.createTempDirectory("bg_p8admin").toFile();
		new File(root, "conf").mkdirs();
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		p.setProperty("DB.JDBCURL", DB + "bg_test_p8admin?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		p.setProperty("KEYSTORE_PASSWORD", "changeit");
		p.setProperty("ADMIN_INITIAL_PASSWORD", "P8-Admin-Secret");
		p.setProperty("FTP_USER_ROOT", new File(root, "ftproot").getPath());
		// Port 0 with dynamicPort lets GreenMail choose a free port; the port it chose goes into
		// SYSADMIN_SMTP_SERVER.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
		mail.start();
		p.setProperty("SYSADMIN_SMTP_SERVER", "127.0.0.1:" + mail.getSmtp().getPort());
		// The settings file is written into the root before createInstance is given that root.
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		BridgeGateController.createInstance(root.getAbsolutePath());
		// The schema is applied once the instance exists for this root.
		SchemaMigratorUtil.applySchema();
		BridgeGateController.setServerActive(true);
		acme = AdminPersister.getInstance().createAccount(new Account("acme"));
		// User ID 1 with ADMIN_RIGHTS set, the rights the admin pages ask for.
		admin = new User();
		admin.setId("1");
		admin.setUserName("admin");
		admin.setRight("ADMIN_RIGHTS", true);
	}

	@AfterClass
	public static void stop() {
		// Undoes setup: stops mail, marks the server inactive and closes the pool.
		mail.stop();
		BridgeGateController.setServerActive(false);
		DBPool.shutdown();
	}

	/**
	 * DROP statements connect with no database, since that database may not exist. A SELECT
	 * returns the first column of the first row as an int, or -1 when there are no rows. Any other
	 * statement returns its update count.
	 */
	private static int sql(String statement) throws Exception {
		String db = statement.startsWith("DROP") ? "" : "bg_test_p8admin";
		try (Connection c = DriverManager.getConnection(DB + db, "root", ""); Statement s = c.createStatement()) {
			if (statement.startsWith("SELECT")) {
				ResultSet rs = s.executeQuery(statement);
				return rs.next() ? rs.getInt(1) : -1;
			}
			return s.executeUpdate(statement);
		}
	}

	/**
	 * Arguments are paired as path, then method name. An odd last argument is ignored, because the
	 * loop needs both i and i+1 inside the array.
	 */
	private static PropertiesMethodNameResolver resolver(String... pathsAndMethods) {
		PropertiesMethodNameResolver r = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		for (int i = 0; i + 1 < pathsAndMethods.length; i += 2) {
			p.setProperty(pathsAndMethods[i], pathsAndMethods[i + 1]);
		}
		r.setMappings(p);
		return r;
	}

	/** A request of the logged in administrator working on acme; the decrypted query's values are its attributes. */
	private static ServletFakes call(String method, String uri, Map<String, Object> query, String... params) {
		// The HTTP method, the URI and the parameters are passed to ServletFakes.
		ServletFakes f = new ServletFakes(method, uri, params);
		// The session as it is after login: the admin user and a list holding only acme.
		f.sessionAttributes.put("ACTIVE_USER_MODEL", admin);
		f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(acme)));
		// A null query adds no request attributes.
		if (query != null) {
			f.attributes.putAll(query);
		}
		return f;
	}

	/**
	 * Same pairing as resolver, name then value. A repeated name keeps its last value, and an odd
	 * last argument is ignored.
	 */
	private static Map<String, Object> query(Object... nameValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			m.put((String) nameValues[i], nameValues[i + 1]);
		}
		return m;
	}

	/**
	 * A ServerMgrController mapped to the keystore, configuration file, partner connection,
	 * account key and trading partner paths, with its services and view names. Tests that need
	 * other paths replace the resolver on the returned controller.
	 */
	private static ServerMgrController serverMgr() {
		ServerMgrController c = new ServerMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/clstr/createsubmit", "createSubmit",
				"/bridgegate/admin/servmgmt/clstr/certmgr", "certMgrView", "/bridgegate/admin/servmgmt/clstr/download", "dwnldJks",
				"/bridgegate/admin/servmgmt/clstr/delete", "deleteJks", "/bridgegate/admin/servmgmt/clstr/configfilecontents", "fileContentsView",
				"/bridgegate/admin/servmgmt/clstr/configsavefilecontents", "saveFileContentsView",
				"/bridgegate/admin/repomgmt/pdcadmin/edit", "editPdc", "/bridgegate/admin/repomgmt/pdcadmin/save", "savePdc",
				"/bridgegate/admin/repomgmt/accountkeyadmin/save", "saveAccountKey", "/bridgegate/admin/repomgmt/accountkeyadmin/delete",
				"deleteAccountKey", "/bridgegate/admin/repomgmt/tpform/tpsubmit", "tpSubmit"));
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		c.setServerService(new ServerServiceImpl());
		c.setGroupService(new GroupServiceImpl());
		c.setLbInputUtil(new ListBoxInputUtil());
		// The view names follow the console's; configView and fileContentsView share one name,
		// which the save test expects back.
		c.setCertMgrView("admin/servmgmt/clstr/certmgr");
		c.setCreateCertView("admin/servmgmt/clstr/createcert");
		c.setConfigView("admin/servmgmt/clstr/config");
		c.setFileContentsView("admin/servmgmt/clstr/config");
		c.setEditPdcView("admin/repomgmt/pdcadmin");
		c.setTpView("admin/repomgmt/tpform");
		return c;
	}

	// ---------------------------------------------------------------- keystore and certificates

	@Test
	public void certificateIsCreatedListedDownloadedAndDeleted() throws Exception {
		ServerMgrController c = serverMgr();
		// The new certificate goes into the server's own keystore file, named here as newFilePath.
		File keystore = BridgeGateController.getInstance().getKeystore();
		// The create form gives the keystore path and password, alias bgserver, the subject and a
		// validity in days.
		ServletFakes create = call("POST", "/bridgegate/admin/servmgmt/clstr/createsubmit", null, "newFilePath", keystore.getPath(),
				"keystorePassword", "changeit", "keyAlias", "bgserver", "distinguishedName", "CN=bg.example.com, O=Acme", "validityDays", "30");
		ModelAndView created = c.handleRequest(create.request(), create.response());
		// Success is a redirect to the certificate list.
		assertEquals("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", created.getViewName());

		ServletFakes list = call("GET", "/bridgegate/admin/servmgmt/clstr/certmgr", null);
		// The list page's model holds the keystore entries under CERTIFICATE_MGR: one entry, alias
		// bgserver.
		List<KeyStoreProperties> certs = (List<KeyStoreProperties>) c.handleRequest(list.request(), list.response()).getModel().get("CERTIFICATE_MGR");
		assertEquals(1, certs.size());
		assertEquals("bgserver", certs.get(0).getKeyAlias());

		// The FILE value is the alias whose certificate is downloaded.
		ServletFakes download = call("GET", "/bridgegate/admin/servmgmt/clstr/download", query("FILE", "bgserver"));
		assertNull("the answer is the file, no page after it", c.handleRequest(download.request(), download.response()));
		// The downloaded bytes must parse as an X.509 certificate. getName gives the subject in
		// RFC 2253 form, with no space after the comma.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(download.out.toByteArray()));
		assertEquals("CN=bg.example.com,O=Acme", cert.getSubjectX500Principal().getName());

		ServletFakes delete = call("GET", "/bridgegate/admin/servmgmt/clstr/delete", query("FILE", "bgserver"));
		c.handleRequest(delete.request(), delete.response());
		// The list request is sent again after the delete and now shows no entries.
		assertTrue(((List<?>) c.handleRequest(list.request(), list.response()).getModel().get("CERTIFICATE_MGR")).isEmpty());
		// The delete is also recorded as one user interaction row of type DELETE_CERTIFICATES_LOG.
		assertEquals(1, sql("SELECT COUNT(*) FROM bg_user_interaction WHERE TYPE = 'DELETE_CERTIFICATES_LOG'"));
	}

	@Test
	public void twoTransactionBackupsOfOneSizeAreBothRestored() throws Exception {
		// Backups go into a year folder under the transaction history location.
		File year = new File(BridgeGateController.getInstance().getDbBackUpHistoryTransLoc(), "2025");
		year.mkdirs();
		List<String> ids = new ArrayList<String>();
		// Two archives, one per day, each holding one REPLACE statement. The names and contents
		// differ only in one digit, and the assertion after the loop checks that both zips have
		// the same length, the case under test.
		for (String day : new String[] { "250101", "250102" }) {
			File zip = new File(year, "bg_transactions_" + day + ".zip");
			try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
				out.putNextEntry(new java.util.zip.ZipEntry("bg_transactions_" + day + ".sql"));
				out.write(("REPLACE INTO bg_transactions (TRANS_ID) VALUES ('r" + day + "');\n").getBytes(StandardCharsets.UTF_8));
			}
			// Each zip is registered in the backup control table under a date built from the day
			// string: 20 plus its first two digits as the year, month 01, and its last two digits
			// as the day.
			BridgegatePersister.getInstance().addEntryinControlTable("20" + day.substring(0, 2) + "-01-" + day.substring(4), zip);
			// Reads the control row back by file name; its ID goes into restoreList.
			ids.add(String.valueOf(BridgegatePersister.getInstance().getBackupHistoryByFileName(zip.getName()).getId()));
		}
		assertEquals(new File(year, "bg_transactions_250101.zip").length(), new File(year, "bg_transactions_250102.zip").length());
		// selectall is on, dontRestore is false, and both IDs are joined with a comma.
		ServletFakes restore = call("POST", "/bridgegate/admin/servmgmt/restoretranhistory/restore", null, "dontRestore", "false", "selectall", "on",
				"restoreList", String.join(",", ids));
		// doRestoreView is called directly rather than through handleRequest.
		serverMgr().doRestoreView(restore.request(), restore.response());
		// The rows may appear after the call returns, so this polls up to ten seconds for both
		// restored rows.
		for (int i = 0; i < 100 && sql("SELECT COUNT(*) FROM bg_transactions WHERE TRANS_ID IN ('r250101', 'r250102')") < 2; i++) Thread.sleep(100);
		assertEquals(2, sql("SELECT COUNT(*) FROM bg_transactions WHERE TRANS_ID IN ('r250101', 'r250102')"));
	}

	@Test
	public void keystoreRestoredWithItsOwnPasswordIsBackedUpAsItWasBefore() throws Exception {
		BridgeGateController bgc = BridgeGateController.getInstance();
		// Builds an empty keystore of the server's type and writes it as the current keystore file
		// under the password from setup.
		java.security.KeyStore ks = java.security.KeyStore.getInstance(bgc.getKeystoreType());
		ks.load(null, null);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(bgc.getKeystore())) {
			ks.store(out, "changeit".toCharArray());
		}
		// Keeps the current file's bytes to compare with the backup the restore makes.
		byte[] former = Files.readAllBytes(bgc.getKeystore().toPath());
		File backups = new File(root, "conf/keystore_backup");
		backups.mkdirs();
		// The same keystore is saved under another password as old.keystore in
		// conf/keystore_backup; this is the file to restore.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(backups, "old.keystore"))) {
			ks.store(out, "other1".toCharArray());
		}
		// The restore names old.keystore and passes that keystore's own password as
		// updatedPassword.
		ServletFakes restore = call("POST", "/bridgegate/admin/servmgmt/clstr/restoresubmit", null, "restore", "old.keystore", "updatedPassword", "other1");
		try {
			serverMgr().restoreSubmit(restore.request(), restore.response(), null);
		} finally {
			// Whatever the restore did to the settings, the settings file gets the setup's
			// KEYSTORE_PASSWORD back, and the instance is re-created and made active again for
			// later tests.
			Properties p = new Properties();
			try (java.io.FileReader r = new java.io.FileReader(new File(root, BridgeGateController.SETTINGS_FILE))) {
				p.load(r);
			}
			p.setProperty("KEYSTORE_PASSWORD", "changeit");
			try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
				p.store(w, null);
			}
			BridgeGateController.createInstance(root.getAbsolutePath());
			BridgeGateController.setServerActive(true);
		}
		File newest = null;
		// Backups are the files named after the keystore file followed by an underscore; the one
		// with the greatest name in string order is taken as the newest.
		for (File f : backups.listFiles((d, n) -> n.startsWith(bgc.getKeystore().getName() + "_"))) {
			if (newest == null || f.getName().compareTo(newest.getName()) > 0) newest = f;
		}
		// The newest backup must hold the keystore bytes as they were before the restore.
		assertTrue("the newest backup is the keystore before the restore", Arrays.equals(former, Files.readAllBytes(newest.toPath())));
	}

	// ---------------------------------------------------------------- configuration files

	@Test
	public void configurationFileIsShownAndABrokenOneRefused() throws Exception {
		ServerMgrController c = serverMgr();
		// A one-element urlrewrite.xml in conf is the file to show.
		Files.write(new File(root, "conf/urlrewrite.xml").toPath(), "<urlrewrite/>".getBytes(StandardCharsets.UTF_8));
		// ipAddress names the server as the page lists it, a name followed by host and port in
		// brackets.
		ServletFakes view = call("POST", "/bridgegate/admin/servmgmt/clstr/configfilecontents", null, "data", "urlrewrite.xml",
				"ipAddress", "bg (127.0.0.1:8080)");
		// The file's text is written to the response, and no view is returned.
		assertNull("the answer is the file's text, no page after it", c.handleRequest(view.request(), view.response()));
		assertTrue(view.out.toString("UTF-8"), view.out.toString("UTF-8").contains("<urlrewrite/>"));

		// An unclosed element is refused; the response body holds ParsingError.
		ServletFakes broken = call("POST", "/bridgegate/admin/servmgmt/clstr/configsavefilecontents", null, "data", "<urlrewrite>",
				"fileName", "urlrewrite.xml", "ipAddress", "bg (127.0.0.1:8080)");
		c.handleRequest(broken.request(), broken.response());
		assertTrue(broken.out.toString("UTF-8"), broken.out.toString("UTF-8").contains("ParsingError"));
		// A well-formed save returns the config view, and the file holds exactly the posted text.
		ServletFakes save = call("POST", "/bridgegate/admin/servmgmt/clstr/configsavefilecontents", null, "data", "<urlrewrite><rule/></urlrewrite>",
				"fileName", "urlrewrite.xml", "ipAddress", "bg (127.0.0.1:8080)");
		assertEquals("admin/servmgmt/clstr/config", c.handleRequest(save.request(), save.response()).getViewName());
		assertEquals("<urlrewrite><rule/></urlrewrite>", new String(Files.readAllBytes(new File(root, "conf/urlrewrite.xml").toPath()), StandardCharsets.UTF_8));
		// the server's configuration file, saved and refreshed, gives the running server its settings
		ServletFakes config = call("POST", "/bridgegate/admin/servmgmt/clstr/configsavefilecontents", null, "data",
				"<BRIDGEGATE><SYSADMIN><SYSADMIN_EMAIL>ops@console.test</SYSADMIN_EMAIL></SYSADMIN></BRIDGEGATE>", "fileName", "bridgegate.xml", "ipAddress", "bg (127.0.0.1:8080)");
		c.handleRequest(config.request(), config.response());
		assertEquals("ops@console.test", BridgeGateController.getInstance().getSysAdminEmail());
	}

	/** The server's log configuration (conf/log4j2.xml, which the log set-up reads) is edited where it lies. */
	@Test
	public void logConfigurationFileIsShownAndSavedInConf() throws Exception {
		ServerMgrController c = serverMgr();
		File log4j2 = new File(root, "conf/log4j2.xml");
		// A minimal log4j2.xml in conf, the file the page shows and saves.
		Files.write(log4j2.toPath(), "<Configuration/>".getBytes(StandardCharsets.UTF_8));
		ServletFakes view = call("POST", "/bridgegate/admin/servmgmt/clstr/configfilecontents", null, "data", "log4j2.xml", "ipAddress", "bg (127.0.0.1:8080)");
		c.handleRequest(view.request(), view.response());
		assertTrue(view.out.toString("UTF-8"), view.out.toString("UTF-8").contains("<Configuration/>"));
		ServletFakes save = call("POST", "/bridgegate/admin/servmgmt/clstr/configsavefilecontents", null, "data", "<Configuration status=\"WARN\"/>",
				"fileName", "log4j2.xml", "ipAddress", "bg (127.0.0.1:8080)");
		c.handleRequest(save.request(), save.response());
		// The saved file holds exactly the posted text, in the same conf folder.
		assertEquals("<Configuration status=\"WARN\"/>", new String(Files.readAllBytes(log4j2.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void realTimeChartOfAllServersShowsTheRecordedStatistics() throws Exception {
		// A stats row for this server's own IP, recorded five minutes ago, with TRANSACTION_COUNT
		// 7.
		sql("INSERT INTO bg_server_stats (SERVER_NAME, IP_ADDRESS, RECORD_TIME, THREAD_COUNT, TRANSACTION_COUNT, TOTAL_MEMORY, FREE_MEMORY, CPU_PERCENTAGE) "
				+ "VALUES ('bg', '" + BridgeGateController.getInstance().getIpAddress() + "', NOW() - INTERVAL 5 MINUTE, 3, 7, 3145728, 1048576, 1.0)");
		ServerMgrController c = serverMgr();
		// The resolver is replaced so that only the chart path is mapped.
		c.setMethodNameResolver(resolver("/bridgegate/call/srv/memChartView", "memChartView"));
		// MODE REALTIME and SERVER_URL ALLSERVERS ask for the live chart across every server.
		ServletFakes chart = call("POST", "/bridgegate/call/srv/memChartView", query("MODE", "REALTIME", "SERVER_URL", "ALLSERVERS"));
		c.handleRequest(chart.request(), chart.response());
		// The response is JSON; its actvchartjson member must carry the transaction total 7 as a
		// string.
		assertTrue(chart.out.toString("UTF-8"), new ObjectMapper().readTree(chart.out.toByteArray()).get("actvchartjson").toString()
				.contains("_Total_Transactions\":\"7\""));
	}

	@Test
	public void realTimeChartCountsTheRunningWorkflows() throws Exception {
		for (int minutesAgo : new int[] { 4, 2 }) {
			// Two stats rows for this server, recorded four and two minutes ago.
			sql("INSERT INTO bg_server_stats (SERVER_NAME, IP_ADDRESS, RECORD_TIME, THREAD_COUNT, TRANSACTION_COUNT, TOTAL_MEMORY, FREE_MEMORY, CPU_PERCENTAGE) "
					+ "VALUES ('bg', '" + BridgeGateController.getInstance().getIpAddress() + "', NOW() - INTERVAL " + minutesAgo + " MINUTE, 1, 1, 2097152, 1048576, 1.0)");
		}
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "charted");
		Workflow wf = new Workflow(wfAttrs);
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// Registers the workflow as running under thread key 9002; it is unregistered in finally,
		// so other tests do not see it.
		ActiveThreads.getInstance().register("9002", wf);
		ServerMgrController c = serverMgr();
		c.setMethodNameResolver(resolver("/bridgegate/call/srv/memChartView", "memChartView"));
		ServletFakes chart = call("POST", "/bridgegate/call/srv/memChartView", query("MODE", "REALTIME", "SERVER_URL", "ALLSERVERS"));
		try {
			c.handleRequest(chart.request(), chart.response());
		} finally {
			ActiveThreads.getInstance().unregister("9002");
		}
		// wfschartjson lists each running workflow as account/group/name with its count; here
		// acme/sales/charted with 1.
		assertTrue(chart.out.toString("UTF-8"), new ObjectMapper().readTree(chart.out.toByteArray()).get("wfschartjson").toString()
				.contains("[\"acme/sales/charted\",\"1\"]"));
	}

	// ---------------------------------------------------------------- server logging

	/** The page context a console JSP gets (Jasper's) for the request. */
	private static javax.servlet.jsp.PageContext pageContext(ServletFakes page) {
		// Any method of the config proxy answers with a ServletContext proxy, and every method of
		// that context returns null.
		javax.servlet.ServletConfig config = (javax.servlet.ServletConfig) Proxy.newProxyInstance(AdminActionsTest.class.getClassLoader(),
				new Class<?>[] { javax.servlet.ServletConfig.class }, (p, m, a) -> Proxy.newProxyInstance(AdminActionsTest.class.getClassLoader(),
						new Class<?>[] { javax.servlet.ServletContext.class }, (p2, m2, a2) -> null));
		// A servlet that does nothing and only supplies that config.
		javax.servlet.GenericServlet jsp = new javax.servlet.GenericServlet() {
			public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse r) { }
			public javax.servlet.ServletConfig getServletConfig() { return config; }
		};
		// Jasper's factory builds the page context with no error page, a session, an 8192-byte
		// buffer and autoflush on.
		return new org.apache.jasper.runtime.JspFactoryImpl().getPageContext(jsp, page.request(), page.response(), null, true, 8192, true);
	}

	/** An appender's level link on the server logging page, as its decorator writes it, sets the appender's threshold. */
	@Test
	public void appenderThresholdIsChangedFromTheServerLoggingPage() throws Exception {
		// The running log4j2 context is used, not a new one, so the logger and appender added here
		// are the server's.
		org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
		List<String> logged = new ArrayList<String>();
		// An appender named thresholdTest that records each message's text in logged.
		org.apache.logging.log4j.core.Appender appender = new org.apache.logging.log4j.core.appender.AbstractAppender("thresholdTest", null, null, true, null) {
			public void append(org.apache.logging.log4j.core.LogEvent e) { logged.add(e.getMessage().getFormattedMessage()); }
		};
		appender.start();
		ctx.getConfiguration().addAppender(appender);
		// A logger config at INFO with additivity off, so its events go only to this appender and
		// not to the root logger's.
		org.apache.logging.log4j.core.config.LoggerConfig lc = new org.apache.logging.log4j.core.config.LoggerConfig("console.threshold.test", org.apache.logging.log4j.Level.INFO, false);
		lc.addAppender(appender, null, null);
		lc.getAppenderRefs().add(org.apache.logging.log4j.core.config.AppenderRef.createAppenderRef("thresholdTest", null, null)); // as log4j2.xml names it
		ctx.getConfiguration().addLogger(lc.getName(), lc);
		// updateLoggers makes the existing loggers pick up the changed configuration.
		ctx.updateLoggers();
		try {
			ServerMgrController c = serverMgr();
			c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/clstr/log4j", "getLog4jProperties", "/bridgegate/admin/servmgmt/clstr/logworkflow", "getLogWorkflowProperties"));
			c.setLog4jView("admin/servmgmt/clstr/log4j");
			c.setLogworkflowView("admin/servmgmt/clstr/logworkflow");
			// The page is asked for this server's own IP.
			ServletFakes page = call("GET", "/bridgegate/admin/servmgmt/clstr/log4j", null, "SERVER_IP", BridgeGateController.getInstance().getIpAddress());
			// Each appender is a map; AppenderSkeletonName and AppenderSkeletonThreshold are the
			// keys read below.
			List<Map<String, String>> appenders = (List<Map<String, String>>) c.handleRequest(page.request(), page.response()).getModel().get("LOG4J_APPENDERS");
			// The decorator writes each row's action links; it is given the page context and the
			// list, as the table gives them.
			SrvrLogWorkflowPropertiesListDecorator row = new SrvrLogWorkflowPropertiesListDecorator();
			row.init(pageContext(page), appenders, null);
			// The thresholdTest row is made current. The regex then keeps the href of the link
			// labelled [Error].
			row.initRow(appenders.stream().filter(a -> "thresholdTest".equals(a.get("AppenderSkeletonName"))).findFirst().get(), 0, 0);
			String link = row.getAppenderActions().replaceFirst(".*<a href=\"([^\"]+)\" >\\[Error\\].*", "$1");
			// The link's path becomes the URI, and the text after eq= becomes its single
			// parameter, an encrypted query.
			ServletFakes follow = call("GET", link.substring(0, link.indexOf('?')), null, "eq", link.substring(link.indexOf("eq=") + 3));
			follow.sessionAttributes.putAll(page.sessionAttributes); // the session whose key encrypted the link
			// session() is called after the attributes are copied and before the query is
			// decrypted.
			follow.session();
			// QueryCrypt decrypts eq, and its parameters become request attributes, as the
			// dispatcher does for a real request.
			follow.attributes.putAll(QueryCrypt.decrypt(follow.request()).getParameterMap());
			c.handleRequest(follow.request(), follow.response());
			// With the threshold now at ERROR, the INFO message is dropped and only the ERROR
			// message reaches the appender.
			org.apache.logging.log4j.LogManager.getLogger("console.threshold.test").info("below the threshold");
			org.apache.logging.log4j.LogManager.getLogger("console.threshold.test").error("at the threshold");
			assertEquals(Arrays.asList("at the threshold"), logged);
			// The page is read again to see the new threshold in the appender's row.
			ServletFakes again = call("GET", "/bridgegate/admin/servmgmt/clstr/log4j", null, "SERVER_IP", BridgeGateController.getInstance().getIpAddress());
			assertTrue("the page shows the new threshold", ((List<Map<String, String>>) c.handleRequest(again.request(), again.response()).getModel().get("LOG4J_APPENDERS"))
					.stream().anyMatch(a -> "thresholdTest".equals(a.get("AppenderSkeletonName")) && "ERROR".equals(a.get("AppenderSkeletonThreshold"))));
		} finally {
			// Removes the test logger even when an assertion fails, and updates the loggers again.
			ctx.getConfiguration().removeLogger(lc.getName());
			ctx.updateLoggers();
		}
	}

	/** An emptied Lines field of the server log page reads the default number of lines. */
	@Test
	public void serverLogWithAnEmptiedLinesFieldIsShown() throws Exception {
		new File(root, "logs").mkdirs();
		// A one-line server.log under root/logs.
		Files.write(new File(root, "logs/server.log").toPath(), "* the last line\n".getBytes(StandardCharsets.UTF_8));
		ServerMgrController c = serverMgr();
		c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/clstr/log", "logView"));
		c.setLogView("admin/servmgmt/clstr/log");
		// LOG_LINES_BACK is sent empty, as an emptied form field is, for the WEBSERVER log.
		ServletFakes page = call("POST", "/bridgegate/admin/servmgmt/clstr/log", query("LOG_LINES_BACK", "", "SERVER_TYPE", "WEBSERVER"));
		Map<String, Object> model = c.handleRequest(page.request(), page.response()).getModel();
		// The empty field becomes the default of 50000 lines in the model.
		assertEquals("50000", model.get("LOG_LINES_BACK"));
		assertTrue((String) model.get("LOG_MODEL"), ((String) model.get("LOG_MODEL")).contains("the last line"));
	}

	// ---------------------------------------------------------------- partner data connections, account keys, trading partners

	@Test
	public void partnerDataConnectionIsEditedTestedWithTheFormsValuesAndSaved() throws Exception {
		HashMap<String, String> props = new HashMap<String, String>();
		// A DATABASE connection at port 1 of the local host, saved for acme in direction IN, with
		// no password.
		props.put("ADAPTER_TYPE", "DATABASE");
		props.put("JDBCURL", "jdbc:mariadb://127.0.0.1:1/nowhere");
		props.put("USERNAME", "root");
		assertTrue(BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection("orders", "IN", props), null, false, admin, null));
		ServerMgrController c = serverMgr();
		// Opening the edit page puts the account's connections into the session as PDCLIST.
		ServletFakes edit = call("GET", "/bridgegate/admin/repomgmt/pdcadmin/edit", query("ACCOUNT_NAME", "acme", "PDC", "orders", "pdcDirection", "IN"));
		c.handleRequest(edit.request(), edit.response());
		assertEquals(1, ((List<?>) edit.sessionAttributes.get("PDCLIST")).size());

		// actionSet TEST-PDC tests the connection with the form's arg_ values, not the stored
		// ones. The posted URL points at the test database, so the answer names MariaDB.
		ServletFakes test = call("POST", "/bridgegate/admin/repomgmt/pdcadmin/save", null, "actionSet", "TEST-PDC", "accountName", "acme",
				"pdcDirection", "IN", "connName", "orders", "arg_JDBCURL", DB + "bg_test_p8admin", "arg_USERNAME", "root");
		// The edit page's session attributes are carried over, so the test sees PDCLIST.
		test.sessionAttributes.putAll(edit.sessionAttributes);
		c.handleRequest(test.request(), test.response());
		assertTrue(test.out.toString("UTF-8"), test.out.toString("UTF-8").contains("MariaDB"));

		// Without actionSet the same form saves; the stored JDBCURL becomes the posted one.
		ServletFakes save = call("POST", "/bridgegate/admin/repomgmt/pdcadmin/save", null, "accountName", "acme", "pdcDirection", "IN",
				"connName", "orders", "arg_JDBCURL", DB + "bg_other", "arg_USERNAME", "root");
		save.sessionAttributes.putAll(edit.sessionAttributes);
		c.handleRequest(save.request(), save.response());
		assertEquals(DB + "bg_other", BridgegatePersister.getInstance().getDataConnectionByPDCName("acme", "orders", "IN").getProps().get("JDBCURL"));
	}

	/** A predefined connection of each adapter kind edited and saved on the console keeps its settings (the save drops the keys its form does not show). */
	@Test
	public void predefinedConnectionsSavedOnTheConsoleKeepTheirSettings() throws Exception {
		// Each row gives a direction, an adapter type and two key/value settings.
		String[][] connections = { { "IN", "FILE", "FILE_LOCATION", "/data/in", "FILENAMEMASK", "*.edi" }, { "OUT", "FILE", "FILE_LOCATION", "/data/out", "FILENAME", "order.out" },
				{ "IN", "Web Service", "CONNECTIONSTRING", "http://partner/ws", "SOAP_ACTION", "list" }, { "OUT", "Web Service", "CONNECTIONSTRING", "http://partner/ws", "SOAP_ACTION", "order" },
				{ "IN", "BridgeGateSocket", "PORT", "7001", "BIND_ADDRESS", "0.0.0.0" }, { "OUT", "BridgeGateMSMQ", "HOST", "mq", "QUEUE_NAME", "orders" },
				{ "IN", "AS2", "AS2_ID", "XYZWidgetAS2", "SENDER_AS2_ID", "BridgeGateAS2" }, { "OUT", "AS2", "AS2_URL", "http://partner/as2", "AS2_ID", "XYZWidgetAS2" } };
		ServerMgrController c = serverMgr();
		for (String[] conn : connections) {
			// The name includes type and direction, so each row is a separate connection.
			String name = "kept " + conn[1] + " " + conn[0];
			HashMap<String, String> props = new HashMap<String, String>();
			props.put("ADAPTER_TYPE", conn[1]);
			props.put(conn[2], conn[3]);
			props.put(conn[4], conn[5]);
			assertTrue(BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection(name, conn[0], props), null, false, admin, null));
			ServletFakes edit = call("GET", "/bridgegate/admin/repomgmt/pdcadmin/edit", query("ACCOUNT_NAME", "acme", "PDC", name, "pdcDirection", conn[0]));
			c.handleRequest(edit.request(), edit.response());
			// Form fields are the setting keys prefixed with arg_, as the edit form posts them.
			ServletFakes save = call("POST", "/bridgegate/admin/repomgmt/pdcadmin/save", null, "accountName", "acme", "pdcDirection", conn[0], "connName", name,
					"arg_" + conn[2], conn[3], "arg_" + conn[4], conn[5]);
			save.sessionAttributes.putAll(edit.sessionAttributes);
			c.handleRequest(save.request(), save.response());
			props.remove("ADAPTER_TYPE"); // kept as the connection's type
			// After the save, the stored properties must equal exactly the two settings given,
			// with no key dropped or added.
			assertEquals(name, props, BridgegatePersister.getInstance().getDataConnectionByPDCName("acme", name, conn[0]).getProps());
		}
	}

	@Test
	public void accountKeyAndTradingPartnerAreSavedAndDeleted() throws Exception {
		ServerMgrController c = serverMgr();
		// MODE NEW with the numbered fields NEW_ACCOUNT_KEY0 and NEW_ACCOUNT_VALUE0 adds the key
		// DUNS with its value to acme.
		ServletFakes save = call("POST", "/bridgegate/admin/repomgmt/accountkeyadmin/save", query("MODE", "NEW", "ACCOUNT_NAME", "acme"),
				"NEW_ACCOUNT_KEY0", "DUNS", "NEW_ACCOUNT_VALUE0", "123456789");
		c.handleRequest(save.request(), save.response());
		String accountId = acme.getAccountId();
		assertEquals("123456789", TradingPartnerPersister.getInstance().getAccountKeysAndFields(accountId, "DUNS").getFieldValue());
		ServletFakes delete = call("GET", "/bridgegate/admin/repomgmt/accountkeyadmin/delete", query("ACCOUNTKEY", "DUNS", "ACCOUNT_NAME", "acme"));
		c.handleRequest(delete.request(), delete.response());
		// After the delete, the lookup for DUNS returns null.
		assertNull(TradingPartnerPersister.getInstance().getAccountKeysAndFields(accountId, "DUNS"));

		// mode createnewtp with usrInput creates the trading partner initech.
		ServletFakes tp = call("POST", "/bridgegate/admin/repomgmt/tpform/tpsubmit", null, "mode", "createnewtp", "usrInput", "initech");
		c.handleRequest(tp.request(), tp.response());
		// acme must have initech as its only trading partner.
		assertEquals(Arrays.asList("initech"), TradingPartnerPersister.getInstance().getTradingPartnerNamesForAccountName("acme"));
		// mode deletetp with selectedTp deletes it again.
		ServletFakes tpDelete = call("POST", "/bridgegate/admin/repomgmt/tpform/tpsubmit", null, "mode", "deletetp", "selectedTp", "initech");
		c.handleRequest(tpDelete.request(), tpDelete.response());
		assertTrue(TradingPartnerPersister.getInstance().getTradingPartnerNamesForAccountName("acme").isEmpty());
	}

	// ---------------------------------------------------------------- firewall

	@Test
	public void firewallRuleIsAddedListedAndDeletedAndTheLogShown() throws Exception {
		FirewallMgrController c = new FirewallMgrController();
		// The rule page and its log page share this controller; the log path adds /log.
		c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/firewall/edit", "firewallView",
				"/bridgegate/admin/servmgmt/firewall/edit/log", "firewallLogView"));
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		c.setServerService(new ServerServiceImpl());
		c.setGroupService(new GroupServiceImpl());
		c.setLbInputUtil(new ListBoxInputUtil());
		c.setFirewallView("admin/servmgmt/firewall");
		c.setFirewallLogView("admin/servmgmt/firewall/log");
		// MODE SAVENEW with the fields of index 0 adds one rule: host IP, port, protocol and
		// description.
		ServletFakes add = call("POST", "/bridgegate/admin/servmgmt/firewall/edit", query("MODE", "SAVENEW"), "fwr_hostip_0", "10.1.2.3",
				"fwr_port_0", "4080", "fwr_protocol_0", "AS2", "fwr_descr_0", "partner");
		List<FirewallRule> rules = (List<FirewallRule>) c.handleRequest(add.request(), add.response()).getModel().get("FIREWALL_RULES");
		assertEquals(1, rules.size());
		assertEquals("10.1.2.3", rules.get(0).getIpaddress());
		// The firewall allows the new host and port straight after the save.
		assertTrue(BridgeGateController.getInstance().getFirewallController().isAllowed("10.1.2.3", "4080"));

		// A check for a host that no rule names, so that the log page below has an entry to show.
		BridgeGateController.getInstance().getFirewallController().isAllowed("10.9.9.9", "4080");
		ServletFakes log = call("GET", "/bridgegate/admin/servmgmt/firewall/edit/log", null);
		assertFalse(((List<?>) c.handleRequest(log.request(), log.response()).getModel().get("FIREWALL_LOGS")).isEmpty());

		// The rule's ID from the model is the one to delete.
		ServletFakes delete = call("GET", "/bridgegate/admin/servmgmt/firewall/edit", query("MODE", "DELETE", "ID", rules.get(0).getId()));
		assertTrue(((List<?>) c.handleRequest(delete.request(), delete.response()).getModel().get("FIREWALL_RULES")).isEmpty());
		// The delete is recorded as one FIREWALL_RULE_DELETED_HISTORY row.
		assertEquals(1, sql("SELECT COUNT(*) FROM bg_user_interaction WHERE TYPE = 'FIREWALL_RULE_DELETED_HISTORY'"));
	}

	/** A rule older than the console's search limit is still among the rules in force: its duplicate is refused. */
	@Test
	public void firewallRuleBeyondTheSearchLimitIsStillKnownToTheFirewall() throws Exception {
		// firewallRuleSearchLimit is static and shared, so it is saved here and put back in
		// finally.
		int limit = BridgeGateController.firewallRuleSearchLimit;
		try {
			BridgeGateController.firewallRuleSearchLimit = 1;
			// The third rule repeats the first IP. With a limit of 1, the search reaches only the
			// newest rule, yet the duplicate must still be refused.
			for (String ip : new String[] { "10.7.0.1", "10.7.0.2", "10.7.0.1" }) {
				BridgeGateController.getInstance().getFirewallController()
						.createFireWallRules(Arrays.asList(new FirewallRule(ip, "4090", "AS2", "", "", null, null, "1")));
				// Waits 1.1 s between rules, so each is created in a different second.
				Thread.sleep(1100);
			}
			// Only one rule for the repeated IP is stored.
			assertEquals(1, sql("SELECT COUNT(*) FROM bg_firewall_rules WHERE IPADDRESS = '10.7.0.1'"));
		} finally {
			BridgeGateController.firewallRuleSearchLimit = limit;
			// Deletes every rule on port 4090 and reloads the firewall's rules, so later tests see
			// none of these.
			sql("DELETE FROM bg_firewall_rules WHERE PORT = '4090'");
			BridgeGateController.getInstance().getFirewallController().updateFirewallRules();
		}
	}

	// ---------------------------------------------------------------- schedules

	@Test
	public void scheduleIsCreatedListedSwitchedChangedAndDeletedAndCalendarsListed() throws Exception {
		// One form controller for the new, edit, delete and status paths, with the list view as
		// its success view.
		ScheduleFormController form = scheduleForm("ops/schedadmin/sched/list", "/bridgegate/ops/schedadmin/sched/new", "newSched",
				"/bridgegate/ops/schedadmin/sched/edit", "editSched", "/bridgegate/ops/schedadmin/sched/del", "delSched",
				"/bridgegate/ops/schedadmin/sched/chngstat", "chngStatus");
		ScheduleMgrController list = new ScheduleMgrController();
		list.setMethodNameResolver(resolver("/bridgegate/ops/schedadmin/sched", "listScheds"));
		list.setSessionMgr(new SessionManager());
		list.setScheduleService(new ScheduleServiceImpl());
		list.setLbInputUtil(new ListBoxInputUtil());
		list.setMsger(new Msger());
		list.setListView("ops/schedadmin/sched/list");

		// The name is posted as Nightly and the group as acme/sales.
		ServletFakes create = call("POST", "/bridgegate/ops/schedadmin/sched/new", query("MODE", "new"), "accountName", "acme", "wfGroup", "acme/sales",
				"name", "Nightly", "intervalUnit", "DAY", "intervalQty", "1");
		assertEquals("ops/schedadmin/sched/list", form.handleRequest(create.request(), create.response()).getViewName());
		ServletFakes listed = call("GET", "/bridgegate/ops/schedadmin/sched", null);
		List<Schedule> schedules = (List<Schedule>) list.handleRequest(listed.request(), listed.response()).getModel().get("SCHEDULES_MODEL");
		assertEquals(1, schedules.size());
		// The list shows the name in lower case.
		assertEquals("nightly", schedules.get(0).getName());
		// The key is account/group/null/name: the group posted as acme/sales is stored as sales,
		// and the name in lower case.
		String key = "acme/sales/null/nightly";

		// MODE DISABLE with the key switches the schedule off; schedule() reads it back from the
		// service.
		ServletFakes off = call("GET", "/bridgegate/ops/schedadmin/sched/chngstat", query("MODE", "DISABLE", "SCHED", key));
		form.handleRequest(off.request(), off.response());
		assertFalse(schedule().isEnabled());

		// The edit changes the interval to every 6 hours.
		ServletFakes edit = call("POST", "/bridgegate/ops/schedadmin/sched/edit", query("SCHED", key), "accountName", "acme", "wfGroup", "sales",
				"name", "nightly", "intervalUnit", "HOUR", "intervalQty", "6");
		assertEquals("ops/schedadmin/sched/list", form.handleRequest(edit.request(), edit.response()).getViewName());
		assertEquals(6, schedule().getIntervalQty());

		// a schedule without its name is refused by the scheduler, new or changed
		for (String path : new String[] { "/bridgegate/ops/schedadmin/sched/new", "/bridgegate/ops/schedadmin/sched/edit" }) {
			// The same query and fields, but with an empty name, go to both the new path and the
			// edit path. Each returns the form view with ERR_SCHEDULE_NAME_REQUIRED as the global
			// error in the binding result.
			ServletFakes nameless = call("POST", path, query("SCHED", key), "accountName", "acme", "wfGroup", "sales", "name", "",
					"intervalUnit", "HOUR", "intervalQty", "6");
			ModelAndView refused = form.handleRequest(nameless.request(), nameless.response());
			assertEquals("ops/schedadmin/sched/form", refused.getViewName());
			assertEquals(LocalizedText.getLocalizedString("ERR_SCHEDULE_NAME_REQUIRED"),
					((BindingResult) refused.getModel().get(BindingResult.MODEL_KEY_PREFIX + "command")).getGlobalError().getDefaultMessage());
		}

		ServletFakes delete = call("GET", "/bridgegate/ops/schedadmin/sched/del", query("SCHED", key));
		form.handleRequest(delete.request(), delete.response());
		// After the delete, schedule() returns null.
		assertNull(schedule());

		// the calendars tab lists the account's calendars
		new ScheduleServiceImpl().addOrReplaceCalendar("acme", "holidays", new org.quartz.impl.calendar.HolidayCalendar(), null);
		// The resolver is switched to the calendars path on the same list controller.
		list.setMethodNameResolver(resolver("/bridgegate/ops/schedadmin/cal", "listCals"));
		ServletFakes cals = call("GET", "/bridgegate/ops/schedadmin/cal", null);
		List<ScheduleCalendar> calendars = (List<ScheduleCalendar>) list.handleRequest(cals.request(), cals.response()).getModel().get("CALENDARS");
		// The first calendar listed is holidays, added just above.
		assertEquals("holidays", calendars.get(0).getCalendarName());
		// the calendars' folder is no workflow group
		assertFalse(BridgeGateController.getInstance().loadWfGroupMap().keySet().stream().anyMatch(k -> k.toLowerCase().endsWith("calendars")));
	}

	/** The schedule form with its services, as bridgegate-servlet.xml makes it, on the success view and the paths and methods given. */
	private static ScheduleFormController scheduleForm(String successView, String... pathsAndMethods) {
		ScheduleFormController form = new ScheduleFormController();
		form.setMethodNameResolver(resolver(pathsAndMethods));
		// command is the model key the tests read the shown schedule and the binding result under.
		form.setCommandName("command");
		form.setCommandClass(Schedule.class);
		form.setFormView("ops/schedadmin/sched/form");
		form.setSuccessView(successView);
		form.setSessionMgr(new SessionManager());
		form.setScheduleService(new ScheduleServiceImpl());
		form.setGroupService(new GroupServiceImpl());
		form.setLbInputUtil(new ListBoxInputUtil());
		form.setMsger(new Msger());
		return form;
	}

	private static Schedule schedule() throws Exception {
		// Looks up nightly in group sales of acme and returns the SCHEDULE_MODEL entry, which is
		// null when there is no such schedule.
		return (Schedule) new ScheduleServiceImpl().getSchedule(new HashMap(), acme, "nightly", "sales", null).get("SCHEDULE_MODEL");
	}

	@Test
	public void userScheduleFormKeepsItsIntervalAndWorkflows() throws Exception {
		ScheduleFormController form = scheduleForm("ops/schedadmin/sched/list", "/bridgegate/ops/schedadmin/sched/new", "newSched",
				"/bridgegate/ops/schedadmin/sched/edit", "editSched");
		// Adds the calendar shutdowns so the form can name it.
		new ScheduleServiceImpl().addOrReplaceCalendar("acme", "shutdowns", new org.quartz.impl.calendar.HolidayCalendar(), null);
		// the fields as sched_form.jsp posts them: the workflow as its "item/group/workflow" id, the calendar by name
		ServletFakes create = call("POST", "/bridgegate/ops/schedadmin/sched/new", query("MODE", "new"), "accountName", "acme", "wfGroup", "sales",
				"name", "hourly", "intervalUnit", "HOUR", "intervalQty", "2", "timeString", "08:30", "wfIds", "item/sales/orders",
				"calendarNames", "shutdowns", "_enabled", "on", "enabled", "true");
		form.handleRequest(create.request(), create.response());
		// The scheduler is reloaded from the file system before the edit page is opened.
		com.norsalor.bridgegate.scheduler.Scheduler.getInstance().refreshFromFileSystem(false);

		// The SCHED key and the AID account of the new schedule, shared by the open and edit
		// requests.
		Map<String, Object> sched = query("SCHED", "acme/sales/null/hourly", "AID", "acme");
		ServletFakes open = call("GET", "/bridgegate/ops/schedadmin/sched/edit", sched);
		Schedule shown = (Schedule) form.handleRequest(open.request(), open.response()).getModel().get("command");
		// The form shows the unit, quantity and time as they were posted.
		assertEquals("HOUR 2 08:30", shown.getIntervalUnit() + " " + shown.getIntervalQty() + " " + shown.getTimeString());
		assertEquals("item/sales/orders", shown.getWfIds());
		// wfIds item/sales/orders resolves to the workflow key acme, sales, orders.
		assertEquals(Arrays.asList(new com.norsalor.bridgegate.workflow.WorkflowKey("acme", "sales", "orders")), shown.getWorkflows());

		// The edit posts the shown time and wfIds back unchanged and changes only the quantity. It
		// sends _enabled without enabled, which Spring's field marker binds as false.
		ServletFakes edit = call("POST", "/bridgegate/ops/schedadmin/sched/edit", sched, "accountName", "acme", "wfGroup", "sales", "name", "hourly",
				"intervalUnit", "HOUR", "intervalQty", "3", "timeString", shown.getTimeString(), "wfIds", shown.getWfIds(), "calendarNames", "shutdowns",
				"_enabled", "on");
		form.handleRequest(edit.request(), edit.response());
		com.norsalor.bridgegate.scheduler.Scheduler.getInstance().refreshFromFileSystem(false);
		Schedule saved = (Schedule) new ScheduleServiceImpl().getSchedule(new HashMap(), acme, "hourly", "sales", null).get("SCHEDULE_MODEL");
		// The schedule is removed before the assertions run, so it does not outlast the test even
		// when one fails.
		new ScheduleServiceImpl().removeSchedule(new HashMap(), saved, null);
		assertEquals(3, saved.getIntervalQty());
		assertEquals(shown.getWorkflows(), saved.getWorkflows());
		assertEquals(Arrays.asList("shutdowns"), saved.getCalendarNames());
		// Disabled, because only the _enabled marker was posted.
		assertFalse(saved.isEnabled());
	}

	// ---------------------------------------------------------------- system schedules

	/** The system schedules' form (successView "redirect:...") or switch (successView the list page), as bridgegate-servlet.xml makes them. */
	private static ScheduleFormController sysSchedForm(String successView) {
		// Maps the edit and status paths of the system schedules page to the shared schedule form.
		return scheduleForm(successView, "/bridgegate/admin/servmgmt/sysscheds/edit", "editSched", "/bridgegate/admin/servmgmt/sysscheds/chngstat", "chngStatus");
	}

	/** The system schedule of the name as the system schedules page lists it. */
	private static Schedule listedSystemSchedule(String name) throws Exception {
		// A server controller mapped only to the system schedules page; the schedules are read
		// from SYSTEM_SCHEDULES in its model.
		ServerMgrController c = serverMgr();
		c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/sysscheds", "sysSchedsView"));
		c.setSysSchedsView("admin/servmgmt/sysscheds");
		ServletFakes page = call("GET", "/bridgegate/admin/servmgmt/sysscheds", null);
		for (Schedule s : (List<Schedule>) c.handleRequest(page.request(), page.response()).getModel().get("SYSTEM_SCHEDULES")) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		// null when no listed schedule has that name.
		return null;
	}

	@Test
	public void systemScheduleIsSwitchedOnAndOffFromItsPage() throws Exception {
		ScheduleFormController stat = sysSchedForm("admin/servmgmt/sysscheds");
		// System schedule keys use account BridgeGateSystem, group NONE and the schedule's name.
		String key = "BridgeGateSystem/NONE/null/Data History Purge";
		ServletFakes on = call("POST", "/bridgegate/admin/servmgmt/sysscheds/chngstat", query("SCHED", key, "AID", "BridgeGateSystem", "MODE", "ENABLE"));
		ModelAndView back = stat.handleRequest(on.request(), on.response());
		// The switch redirects to the list page with a query string appended.
		assertTrue(((org.springframework.web.servlet.view.RedirectView) back.getView()).getUrl().startsWith("/bridgegate/admin/servmgmt/sysscheds?"));
		assertTrue(listedSystemSchedule("Data History Purge").isEnabled());
		// An enabled schedule has a next run time; after the switch off, it has none.
		assertTrue(listedSystemSchedule("Data History Purge").getNextRunTime() != null);

		ServletFakes off = call("POST", "/bridgegate/admin/servmgmt/sysscheds/chngstat", query("SCHED", key, "AID", "BridgeGateSystem", "MODE", "DISABLE"));
		stat.handleRequest(off.request(), off.response());
		assertFalse(listedSystemSchedule("Data History Purge").isEnabled());
		assertNull(listedSystemSchedule("Data History Purge").getNextRunTime());
	}

	@Test
	public void systemScheduleIsOpenedInTheScheduleFormAndChanged() throws Exception {
		// The form's success view is a redirect back to the system schedules page.
		ScheduleFormController form = sysSchedForm("redirect:/bridgegate/admin/servmgmt/sysscheds");
		String name = "Database Backup Administrative Tables";
		Map<String, Object> query = query("SCHED", "BridgeGateSystem/NONE/null/" + name, "AID", "BridgeGateSystem");
		ServletFakes open = call("GET", "/bridgegate/admin/servmgmt/sysscheds/edit", query);
		ModelAndView shown = form.handleRequest(open.request(), open.response());
		// The system schedule opens in the ordinary schedule form view.
		assertEquals("ops/schedadmin/sched/form", shown.getViewName());
		assertEquals(name, ((Schedule) shown.getModel().get("command")).getName());

		// The save posts the name, account and group of the system schedule, plus a new interval
		// and retentionDays.
		ServletFakes save = call("POST", "/bridgegate/admin/servmgmt/sysscheds/edit", query, "name", name, "accountName", "BridgeGateSystem", "wfGroup", "NONE",
				"intervalQty", "3", "intervalUnit", "DAY", "retentionDays", "30");
		assertEquals("redirect:/bridgegate/admin/servmgmt/sysscheds", form.handleRequest(save.request(), save.response()).getViewName());
		assertEquals(3, listedSystemSchedule(name).getIntervalQty());
		assertEquals(30, listedSystemSchedule(name).getRetentionDays());
	}

	/** Backup Now on a paused server, whose scheduler the load balancer stopped, backs up without starting the scheduler again. */
	@Test
	public void backupNowOnAPausedServerLeavesItsSchedulerStopped() throws Exception {
		// Keeps the scheduler-enabled flag to put back in finally.
		boolean enabled = BridgeGateController.isBridgeGateSchedulerEnabled();
		try {
			// Creates the scheduler instance before processing is paused and the local scheduler
			// stopped.
			com.norsalor.bridgegate.scheduler.Scheduler.getInstance();
			com.norsalor.util.Utils.pauseBridgeGteProcessing();
			com.norsalor.bridgegate.SystemManager.getSchedulerEJB().stopLocalBridgeGateScheduler(); // as the load balancer then does
			ServerMgrController c = serverMgr();
			c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/sysscheds", "sysSchedsView"));
			c.setSysSchedsView("admin/servmgmt/sysscheds");
			ServletFakes now = call("GET", "/bridgegate/admin/servmgmt/sysscheds",
					query("SCHED", "BridgeGateSystem/NONE/null/Database Backup Administrative Tables", "AID", "BridgeGateSystem", "MODE", "BACKUPNOW"));
			// MODE BACKUPNOW on the system schedules page runs the admin tables backup at once.
			c.handleRequest(now.request(), now.response());
			// Exactly one file is expected in root/backup/admin.
			assertEquals(1, new File(root, "backup" + File.separator + "admin").listFiles().length);
			// The scheduler must still be stopped after the backup.
			assertFalse(com.norsalor.bridgegate.scheduler.Scheduler.isRunning());
		} finally {
			// Stops the scheduler instance whatever happened, then restores the flag.
			com.norsalor.bridgegate.scheduler.Scheduler.stopInstance();
			BridgeGateController.setBridgeGateSchedulerEnabled(enabled);
		}
	}

	// ---------------------------------------------------------------- BAM

	@Test
	public void bamRuleIsSwitchedOffAndItsNotificationListed() throws Exception {
		// A rule on workflow errors of acme/sales/orders, saved as Active; saving gives it the ID
		// the event below uses.
		Rule rule = new Rule();
		rule.setName("late-orders");
		rule.setAccountName("acme");
		rule.setRule_type("BAM_WORKFLOW_ERRORS");
		rule.setStatus("Active");
		rule.setMonitor_account("acme");
		rule.setMonitor_wf_group("sales");
		rule.setMonitor_workflow("orders");
		BridgegatePersister.getInstance().saveBamRules(new ArrayList<Rule>(Arrays.asList(rule)));
		// An OPEN event of that rule, the notification the notif page lists.
		EventHistory event = new EventHistory();
		event.setRule_id(rule.getId());
		event.setRuleName("late-orders");
		event.setRuleMonitorAccount("acme");
		event.setRuleMonitorWfGroup("sales");
		event.setRuleMonitorWorkflow("orders");
		event.setStatus("OPEN");
		event.setMessage("orders failed");
		BridgegatePersister.getInstance().saveBamEvent(event);

		BamMgrController c = bamMgr();
		// operation disableRule with the rule's ID sets its status to InActive.
		ServletFakes off = call("GET", "/bridgegate/dashboard/bam/rules", query("operation", "disableRule", "rule", String.valueOf(rule.getId())));
		List<Rule> rules = (List<Rule>) c.handleRequest(off.request(), off.response()).getModel().get("bamRules");
		assertEquals("InActive", rules.get(0).getStatus());
		// The new status is in the database as well as in the returned list.
		assertEquals("InActive", BridgegatePersister.getInstance().getBamRuleById(rule.getId()).getStatus());

		ServletFakes notif = call("GET", "/bridgegate/dashboard/bam/notif", null);
		List<EventHistory> events = (List<EventHistory>) c.handleRequest(notif.request(), notif.response()).getModel().get("eventHistory");
		// The first listed event carries this message.
		assertEquals("orders failed", events.get(0).getMessage());
	}

	private static BamMgrController bamMgr() {
		BamMgrController c = new BamMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/dashboard/bam/rules", "bamRulesView", "/bridgegate/dashboard/bam/notif", "bamNotifView"));
		c.setSessionMgr(new SessionManager());
		c.setLbInputUtil(new ListBoxInputUtil());
		c.setScheduleService(new ScheduleServiceImpl());
		// The BAM manager gets a WorkFlowMgrController of its own, given a session manager and a
		// list box util.
		WorkFlowMgrController wfs = new WorkFlowMgrController();
		wfs.setSessionMgr(new SessionManager());
		wfs.setLbInputUtil(new ListBoxInputUtil());
		c.setWfMgrController(wfs);
		c.setBamRulesView("dashboard/bam/rules");
		c.setBamNotifView("dashboard/bam/notif");
		return c;
	}

	@Test
	public void bamRuleIsCreatedThroughItsFormAndListedAndOneWithoutNameRefused() throws Exception {
		BamFormController form = new BamFormController();
		form.setMethodNameResolver(resolver("/bridgegate/dashboard/bam/rules/new", "createRule", "/bridgegate/dashboard/bam/rules/edit", "modifyRule"));
		form.setCommandName("command");
		form.setValidator(new BamFormValidator());
		form.setFormView("dashboard/bam/rules/form");
		form.setSuccessView("redirect:/bridgegate/dashboard/bam/rules");
		form.setSessionMgr(new SessionManager());
		form.setBamService(new BamServiceImpl());
		form.setScheduleService(new ScheduleServiceImpl());
		ServletFakes open = call("GET", "/bridgegate/dashboard/bam/rules/new", null);
		assertEquals("dashboard/bam/rules/form", form.handleRequest(open.request(), open.response()).getViewName());
		// Field name/value pairs: index 1 is the name's value and index 15 the wfIds value, both
		// changed in place below. wfIds joins two workflows with ~.
		String[] fields = { "name", "slow-invoices", "description", "invoices failing", "rule_type", "BAM_WORKFLOW_ERRORS", "wf_err_type", "ANY",
				"icon", "red", "emailpdc", "EMAIL", "email", "ops@acme.test", "wfIds", "item/acme/billing/invoices~item/acme/billing/credits" };
		ServletFakes create = call("POST", "/bridgegate/dashboard/bam/rules/new", null, fields);
		// The create request gets the session attributes that opening the new form set.
		create.sessionAttributes.putAll(open.sessionAttributes);
		assertEquals("redirect:/bridgegate/dashboard/bam/rules", form.handleRequest(create.request(), create.response()).getViewName());
		ServletFakes list = call("GET", "/bridgegate/dashboard/bam/rules", null);
		Rule listed = ((List<Rule>) bamMgr().handleRequest(list.request(), list.response()).getModel().get("bamRules")).stream()
				.filter(r -> "slow-invoices".equals(r.getName())).findFirst().get();
		// One rule naming two workflows lists those two workflows.
		assertEquals(2, listed.getWorkflows().size());

		// changed to one workflow: the other workflow's row goes
		ServletFakes edit = call("GET", "/bridgegate/dashboard/bam/rules/edit", query("rule", String.valueOf(listed.getId())));
		form.handleRequest(edit.request(), edit.response());
		// wfIds now names only credits.
		fields[15] = "item/acme/billing/credits";
		ServletFakes change = call("POST", "/bridgegate/dashboard/bam/rules/edit", null, fields);
		change.sessionAttributes.putAll(edit.sessionAttributes);
		form.handleRequest(change.request(), change.response());
		// The rule's group keeps a single row, and it is for credits.
		assertEquals(1, BridgegatePersister.getInstance().getBamRulesByGroupId(listed.getGroup_id()).size());
		assertEquals("credits", BridgegatePersister.getInstance().getBamRulesByGroupId(listed.getGroup_id()).get(0).getMonitor_workflow());

		// Empties the name, so the create is refused: the form view returns with ERR_BAMRULE_NAME
		// as its global error.
		fields[1] = "";
		ServletFakes nameless = call("POST", "/bridgegate/dashboard/bam/rules/new", null, fields);
		nameless.sessionAttributes.putAll(open.sessionAttributes);
		ModelAndView refused = form.handleRequest(nameless.request(), nameless.response());
		assertEquals("dashboard/bam/rules/form", refused.getViewName());
		assertEquals(LocalizedText.getLocalizedString("ERR_BAMRULE_NAME", Locale.US),
				((BindingResult) refused.getModel().get(BindingResult.MODEL_KEY_PREFIX + "command")).getGlobalError().getDefaultMessage());
	}

	// ---------------------------------------------------------------- service packs

	@Test
	public void servicePackFileIsDownloadedAndAServicePackDeleted() throws Exception {
		SupportMgrController c = new SupportMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/support/updates/updates/file", "dwnldView",
				"/bridgegate/support/updates/updates/delete", "deleteServicePack"));
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		SupportServiceImpl svc = new SupportServiceImpl();
		svc.setMsger(new Msger());
		c.setSupportService(svc);
		c.setUpdatesView("support/updates/updates");
		c.setDwnldView("support/updates/error");
		// update.war under deploy is a folder here, holding the file to download.
		File war = new File(root, "server/bridgegate/deploy/update.war");
		war.mkdirs();
		Files.write(new File(war, "workbench.zip").toPath(), new byte[] { 7, 8, 9 });
		ServletFakes download = call("GET", "/bridgegate/support/updates/updates/file", query("FILE", "workbench.zip"));
		// A download writes the bytes to the response and returns no view.
		assertNull(c.handleRequest(download.request(), download.response()));
		assertTrue(Arrays.equals(new byte[] { 7, 8, 9 }, download.out.toByteArray()));

		// The service pack zip in root/servicepack is deleted by its file name, and the updates
		// page is returned.
		File pack = new File(root, "servicepack/bridgegateSP_2.3.1_240115.zip");
		pack.getParentFile().mkdirs();
		Files.write(pack.toPath(), new byte[] { 1 });
		ServletFakes delete = call("GET", "/bridgegate/support/updates/updates/delete", query("FILE", pack.getName()));
		assertEquals("support/updates/updates", c.handleRequest(delete.request(), delete.response()).getViewName());
		assertFalse(pack.exists());
	}

	// ---------------------------------------------------------------- a form refused by its validator

	@Test
	public void accountFormWithoutANameIsRefusedAsItsValidatorSays() throws Exception {
		AccountFormController c = new AccountFormController();
		c.setMethodNameResolver(resolver("/bridgegate/admin/usracc/acc/new", "createAccount"));
		c.setCommandName("command");
		c.setCommandClass(Account.class);
		// With session form off, the POST binds a new Account without a form having been shown
		// first.
		c.setSessionForm(false);
		c.setValidator(new GroupFormValidator());
		c.setFormView("admin/usracc/acc/form");
		c.setSuccessView("redirect:/bridgegate/admin/usracc/acc/view");
		c.setSessionMgr(new SessionManager());
		c.setGroupService(new GroupServiceImpl());
		c.setAuthService(new AuthServiceImpl());
		c.setMsger(new Msger());
		// Only accountName is empty; the admin user name and the matching passwords are valid.
		ServletFakes f = call("POST", "/bridgegate/admin/usracc/acc/new", null, "accountName", "", "usrAccountFlag", "false",
				"accountAdminUser.userName", "acmeadmin", "accountAdminUser.password", "Acme-Admin-1", "accountAdminUser.cpassword", "Acme-Admin-1");
		ModelAndView mv = c.handleRequest(f.request(), f.response());
		assertEquals("admin/usracc/acc/form", mv.getViewName());
		BindingResult errors = (BindingResult) mv.getModel().get(BindingResult.MODEL_KEY_PREFIX + "command");
		// Exactly one error, the account name length, reported as a global error.
		assertEquals(errors.getAllErrors().toString(), 1, errors.getErrorCount());
		assertEquals(LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", Locale.US),
				errors.getGlobalError().getDefaultMessage());
		// No account is created; acme from setup is the only row.
		assertEquals(1, sql("SELECT COUNT(*) FROM bg_accounts"));
	}

	// ---------------------------------------------------------------- cloud drive

	@Test
	public void cloudFileIsSharedByALinkSentByMail() throws Exception {
		// CUSTOM branding gives the share base URL and the sender the mail uses.
		sql("REPLACE INTO bg_cloud_branding (TYPE, URL, SHARE_FROM_EMAIL, HEADER_TOP_BG_COLOR) VALUES ('CUSTOM', 'https://files.acme.example', "
				+ "'cloud@acme.example', '#003366')");
		// The plugin's headers carry the user name and password, DESede-encrypted with key.
		Crypt crypt = new Crypt("DESede");
		String key = "CLOUD_PLUGIN_CRYPT_KEY_PLACEHOLDER";
		// Built directly rather than through call: the plugin sends its login in headers, so no
		// session user is set.
		ServletFakes share = new ServletFakes("POST", "/cloud/upload");
		// A multipart body with boundary b and the fields ACTION SHARE, FILE_NAME, directory,
		// email and message.
		share.body = ("--b\r\nContent-Disposition: form-data; name=\"ACTION\"\r\n\r\nSHARE\r\n--b\r\nContent-Disposition: form-data; "
				+ "name=\"FILE_NAME\"\r\n\r\nreport.pdf\r\n--b\r\nContent-Disposition: form-data; name=\"directory\"\r\n\r\nout\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"email\"\r\n\r\njo@example.com\r\n--b\r\nContent-Disposition: form-data; name=\"message\"\r\n\r\nyour report\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8);
		// User-Agent names the plugin; Map.get returns null for any other header name.
		Map<String, String> headers = Map.of("User-Agent", "CloudUploadPlugin", "CloudUploadPluginUser", crypt.encrypt("admin", key),
				"CloudUploadPluginUserPassword", crypt.encrypt("P8-Admin-Secret", key));
		// The wrapper supplies the headers, the multipart content type with boundary b, and the
		// body length in both its int and long forms.
		HttpServletRequest request = new HttpServletRequestWrapper(share.request()) {
			public String getHeader(String name) { return headers.get(name); }
			public String getContentType() { return "multipart/form-data; boundary=b"; }
			public int getContentLength() { return share.body.length; }
			public long getContentLengthLong() { return share.body.length; }
			public String getCharacterEncoding() { return "UTF-8"; }
		};
		CloudUploadServlet servlet = new CloudUploadServlet();
		// The servlet gets a config proxy whose methods all return null.
		servlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class }, (x, m, a) -> null));
		servlet.service(request, share.response());
		JsonNode answer = new ObjectMapper().readTree(share.out.toByteArray());
		// The JSON answer must have SHARE_ResultCode 200; the whole answer is the failure message.
		assertEquals(answer.toString(), 200, answer.get("SHARE_ResultCode").asInt());
		String link = answer.get("SHARE_LINK").get("link").asText();
		// The link is stored once in bg_cloud_share_link.
		assertEquals(1, sql("SELECT COUNT(*) FROM bg_cloud_share_link WHERE LINK = '" + link + "'"));
		// Exactly one mail is sent, and its body holds the branded base URL followed by
		// clouddrive?link= and the link.
		assertEquals(1, mail.getReceivedMessages().length);
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("https://files.acme.example/clouddrive?link=" + link));
	}

	// ---------------------------------------------------------------- tracking reports

	@Test
	public void trackingReportIsListedAndFiltered() throws Exception {
		TrackingReportsPersister trp = TrackingReportsPersister.getInstance();
		TrackingReport tr = new TrackingReport("orders");
		tr.setAccountName("acme");
		tr.setUserName("admin");
		// Default fields for type OTHER, then an ORDER_NO column with its three flags set.
		trp.addDefaultDataFields(tr, "OTHER");
		tr.getFields().add(new TrackingReportField("ORDER_NO", "VARCHAR", "50", true, true, true));
		trp.createTrackingReport(tr);
		// The report's table name is read back from the persister, and two rows are inserted into
		// it with SQL.
		sql("INSERT INTO " + trp.getTrackingReportByName(tr, "acme", "orders").getTableName() + " (ORDER_NO) VALUES ('PO-1'), ('PO-2')");

		TrackingReportsMgrController c = new TrackingReportsMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/dashboard/treports/trackreport/list", "trackingReportList"));
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		c.setLbInputUtil(new ListBoxInputUtil());
		c.setTrackingReportList("dashboard/treports/trackreport/list");
		// selectedtrackingreport names the report as account~name.
		ServletFakes all = call("POST", "/bridgegate/dashboard/treports/trackreport/list", null, "selectedtrackingreport", "acme~orders");
		Map model = (Map) c.handleRequest(all.request(), all.response()).getModel().get("model");
		// TOTAL_RECORDS is compared as a boxed Integer 2.
		assertEquals(2, model.get("TOTAL_RECORDS"));
		// Filter 0 is field ORDER_NO, operator EQ, value PO-2, so only that row comes back.
		ServletFakes one = call("POST", "/bridgegate/dashboard/treports/trackreport/list", null, "selectedtrackingreport", "acme~orders",
				"trfltrby.0", "ORDER_NO", "trfltrop.0", "EQ", "trfltrval.0", "PO-2");
		model = (Map) c.handleRequest(one.request(), one.response()).getModel().get("model");
		List<TrackingReport> rows = (List<TrackingReport>) model.get("trackingReports");
		assertEquals(1, rows.size());
		assertEquals("PO-2", rows.get(0).getFieldByName("ORDER_NO").getField().getValue());
	}

	@Test
	public void trackingReportIsShownThroughItsPage() throws Exception {
		TrackingReport tr = new TrackingReport("invoices");
		tr.setAccountName("acme");
		tr.setUserName("admin");
		TrackingReportsPersister.getInstance().addDefaultDataFields(tr, "OTHER");
		tr.getFields().add(new TrackingReportField("INVOICE_NO", "VARCHAR", "50", true, true, true));
		TrackingReportsPersister.getInstance().createTrackingReport(tr);

		TrackingReportsFormController c = new TrackingReportsFormController();
		c.setMethodNameResolver(resolver("/bridgegate/dashboard/treports/trackreport/view", "trackingReportView"));
		c.setCommandName("command");
		// With session form off, the chosen report is carried through the session attributes
		// instead.
		c.setSessionForm(false);
		c.setFormView("dashboard/treports/trackreport/view");
		c.setSuccessView("redirect:/bridgegate/dashboard/treports/trackreport/view");
		c.setSessionMgr(new SessionManager());
		c.setGroupService(new GroupServiceImpl());
		c.setLbInputUtil(new ListBoxInputUtil());
		c.setMsger(new Msger());
		// Choosing the report redirects to the view page.
		ServletFakes choose = call("POST", "/bridgegate/dashboard/treports/trackreport/view", null, "selectedtrackingreport", "acme~invoices");
		assertEquals("redirect:/bridgegate/dashboard/treports/trackreport/view", c.handleRequest(choose.request(), choose.response()).getViewName());
		ServletFakes show = call("GET", "/bridgegate/dashboard/treports/trackreport/view", null);
		// The show request gets the choice's session attributes, so the page has the chosen
		// report.
		show.sessionAttributes.putAll(choose.sessionAttributes);
		ModelAndView page = c.handleRequest(show.request(), show.response());
		assertEquals("dashboard/treports/trackreport/view", page.getViewName());
		// TRF_CUSTOMIZATION lists the columns, each as a field, a flag and a number; INVOICE_NO
		// must be among them.
		List<Tuple3<TrackingReportField, Boolean, Integer>> columns = (List<Tuple3<TrackingReportField, Boolean, Integer>>) page.getModel().get("TRF_CUSTOMIZATION");
		assertTrue(columns.stream().anyMatch(col -> "INVOICE_NO".equals(col.getFirst().getFieldName())));
	}

	// ---------------------------------------------------------------- services

	@Test
	public void runningWorkflowOfTheSessionsAccountsIsListedAmongTheActiveTransactions() throws Exception {
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "running");
		Workflow wf = new Workflow(wfAttrs);
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// Two running workflows under keys 9001 and 9002, one of acme and one of beta; the session
		// holds only acme.
		ActiveThreads.getInstance().register("9001", wf);
		// The same attribute map serves both workflows; only their groups' accounts differ.
		Workflow other = new Workflow(wfAttrs);
		new WorkflowGroup("beta", "sales").addWorkflow(other);
		ActiveThreads.getInstance().register("9002", other);
		BGServicesMgrController c = new BGServicesMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/ops/proc/actvtxn/list", "listActvTxns"));
		c.setTxnService(new TxnServiceImpl());
		c.setSessionMgr(new SessionManager());
		c.setListActvTxnView("ops/proc/actvtxn");
		ServletFakes list = call("GET", "/bridgegate/ops/proc/actvtxn/list", null);
		try {
			// ACTIVE_TRANSACTIONS holds only the acme workflow.
			assertEquals(Arrays.asList(wf), c.handleRequest(list.request(), list.response()).getModel().get("ACTIVE_TRANSACTIONS"));
		} finally {
			// Both workflows are unregistered even when the assertion fails.
			ActiveThreads.getInstance().unregister("9001");
			ActiveThreads.getInstance().unregister("9002");
		}
	}

	@Test
	public void fileServiceIsSwitchedOnAndOffAndMessageQueuesAddedChangedAndDeleted() throws Exception {
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "inbox");
		wfAttrs.put("ID", "1");
		Workflow wf = new Workflow(wfAttrs);
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		HashMap gdAttrs = new HashMap();
		gdAttrs.put("ACTION", "GET_DATA");
		gdAttrs.put("ID", "2");
		gdAttrs.put("NAME", "pick up");
		GetData gd = (GetData) WorkflowFactory.getWfItem(gdAttrs);
		HashMap adapter = new HashMap();
		adapter.put("ADAPTER_TYPE", "FILE");
		// A FILE get data watching root/inbox.
		adapter.put("FILE_LOCATION", new File(root, "inbox").getPath());
		gd.setAdapterAttribMap(adapter);
		wf.addItemToList(gd);
		// The workflow is saved as a file of acme/sales and then loaded into the controller's
		// group map.
		new WorkFlowTemplateMaintenance().saveWorkflow(group, wf);
		BridgeGateController.getInstance().loadWfGroupMap();

		BGServicesMgrController c = new BGServicesMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/ops/proc/services/chngstat", "chngStatus"));
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		c.setLbInputUtil(new ListBoxInputUtil());
		c.setWfService(new WorkFlowServiceImpl());
		c.setListServicesView("ops/proc/services");
		// MODE true enables the inbox workflow's service, named by AID, WFGID and WFID; MODE false
		// below disables it.
		ServletFakes on = call("GET", "/bridgegate/ops/proc/services/chngstat", query("AID", "acme", "WFGID", "sales", "WFID", "inbox", "MODE", "true"));
		c.handleRequest(on.request(), on.response());
		assertTrue(BridgeGateController.getInstance().getWorkflowByName("acme", "sales", "inbox").getService().isEnabled());
		ServletFakes off = call("GET", "/bridgegate/ops/proc/services/chngstat", query("AID", "acme", "WFGID", "sales", "WFID", "inbox", "MODE", "false"));
		c.handleRequest(off.request(), off.response());
		assertFalse(BridgeGateController.getInstance().getWorkflowByName("acme", "sales", "inbox").getService().isEnabled());

		// message queues: added, listed, renamed, deleted
		c.setMethodNameResolver(resolver("/bridgegate/ops/proc/msgqueues", "listMsgQues", "/bridgegate/ops/proc/msgqueues/new", "newMsgQue",
				"/bridgegate/ops/proc/msgqueues/edit", "modMsgQues", "/bridgegate/ops/proc/msgqueues/del", "delMsgQue"));
		// The queue actions need the services service in addition to the workflow service.
		c.setBgservicesService(new BGServicesServiceImpl());
		c.setDelMsgQueView("ops/proc/msgqueues");
		// A new queue acme.orders of type QUEUE for acme.
		ServletFakes add = call("POST", "/bridgegate/ops/proc/msgqueues/new", null, "accountName", "acme", "queueName", "acme.orders", "queueType", "QUEUE");
		c.handleRequest(add.request(), add.response());
		ServletFakes list = call("GET", "/bridgegate/ops/proc/msgqueues", null);
		// ACCOUNT_MSGQUELST sits inside the model map; its first entry is the new queue.
		List<MsgQueParams> queues = (List<MsgQueParams>) ((Map) c.handleRequest(list.request(), list.response()).getModel().get("model")).get("ACCOUNT_MSGQUELST");
		assertEquals("acme.orders", queues.get(0).getQueueName());
		String queueId = queues.get(0).getQueueId();
		// The indexed msgQueParamsList[0] fields bind the edit: the same ID with the new name
		// acme.invoices.
		ServletFakes edit = call("POST", "/bridgegate/ops/proc/msgqueues/edit", null, "msgQueParamsList[0].accountId", acme.getAccountId(),
				"msgQueParamsList[0].queueId", queueId, "msgQueParamsList[0].queueName", "acme.invoices", "msgQueParamsList[0].queueType", "QUEUE");
		c.handleRequest(edit.request(), edit.response());
		// acme's queue map now has acme.invoices, and its first value is the queue's ID.
		assertEquals(queueId, AdminPersister.getInstance().getJMSMessageQueuesMap(acme.getAccountId()).get("acme.invoices").get(0));
		ServletFakes delete = call("GET", "/bridgegate/ops/proc/msgqueues/del", query("QID", queueId, "AID", acme.getAccountId()));
		c.handleRequest(delete.request(), delete.response());
		// After the delete, acme has no queues.
		assertTrue(AdminPersister.getInstance().getJMSMessageQueuesMap(acme.getAccountId()).isEmpty());
	}
}
