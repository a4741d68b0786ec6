package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DBPool;

import java.io.File;
import java.io.FileWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web console in an embedded Jetty on src/main/webapp (its web.xml, Spring XML, Tiles and JSPs,
 * the JSPs compiled by Jasper), on the test database bg_test_console (MariaDB 127.0.0.1:3306),
 * behind the licence gate: the administrator logs in through the login form, opens the pages of
 * the console's menu and sends its forms.
 */
public class WebConsolePagesTest {
	private static final String PASSWORD = "Console-Admin-Secret";
	private static Server jetty;
	private static String base;
	private static HttpClient http;

	/** The pages of the menu (users, accounts, services, server, partners, firewall, schedules, dashboard, reports, operations, support). */
	private static final String[] PAGES = {
			"/bridgegate/admin/usracc/acc", "/bridgegate/admin/usracc/acc/new", "/bridgegate/admin/usracc/usr",
			"/bridgegate/admin/usracc/usr/new", "/bridgegate/admin/usracc/authsvc", "/bridgegate/admin/usracc/authsvc/new",
			"/bridgegate/admin/servmgmt/clstr", "/bridgegate/admin/servmgmt/clstr/log", "/bridgegate/admin/servmgmt/clstr/chart",
			"/bridgegate/admin/servmgmt/clstr/config", "/bridgegate/admin/servmgmt/clstr/log4j",
			"/bridgegate/admin/servmgmt/clstr/certmgr", "/bridgegate/admin/servmgmt/clstr/createcert",
			"/bridgegate/admin/servmgmt/dbpool", "/bridgegate/admin/servmgmt/sysscheds", "/bridgegate/admin/servmgmt/restoretranhistory",
			"/bridgegate/admin/servmgmt/firewall", "/bridgegate/admin/servmgmt/firewall/edit/log",
			"/bridgegate/admin/servmgmt/ftpstats", "/bridgegate/admin/servmgmt/sshstats", "/bridgegate/admin/servmgmt/as2stats",
			"/bridgegate/admin/repomgmt/pdcadmin", "/bridgegate/admin/repomgmt/accountkeyadmin", "/bridgegate/admin/repomgmt/tpform",
			"/bridgegate/ops/schedadmin/sched", "/bridgegate/ops/schedadmin/sched/new", "/bridgegate/ops/schedadmin/queues",
			"/bridgegate/dashboard/charts/home", "/bridgegate/dashboard/reports/home", "/bridgegate/dashboard/treports/trackreport",
			"/bridgegate/dashboard/bam/main", "/bridgegate/dashboard/bam/notif", "/bridgegate/dashboard/bam/rules", "/bridgegate/dashboard/bam/rules/new",
			"/bridgegate/dashboard/bam/conn", "/bridgegate/support/updates/updates",
			"/bridgegate/ops/txn/search", "/bridgegate/ops/proc/services",
			"/bridgegate/ops/proc/services/list", "/bridgegate/ops/proc/exec", "/bridgegate/ops/proc/prtlexechistory",
			"/bridgegate/ops/proc/actvtxn", "/bridgegate/ops/txn/dtl/view", "/bridgegate/ops/proc/msgqueues", "/bridgegate/ops/schedadmin/cal", "/bridgegate/ops/schedadmin/scheduler", "/bridgegate/admin/servmgmt/clstr/kerberos", "/bridgegate/admin/usracc/userinteractions",
			"/bridgegate/admin/usracc/userinteractions/list" };

	@BeforeClass
	public static void startConsole() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS bg_test_console");
		}
		DBPool.shutdown();
		File root = Files.createTempDirectory("bg_console").toFile();
		new File(root, "conf").mkdirs();
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		p.setProperty("DB.JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_test_console?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		p.setProperty("ADMIN_INITIAL_PASSWORD", PASSWORD);
		for (String page : new String[] { "BAM_ACTIVE", "CHARTS_ACTIVE", "REPORTS_ACTIVE", "SHOW_TRACKING_REPORTS", "SHOW_AS2_MGMT", "SHOW_AS2_MGMT_FEATURES",
				"SHOW_FTP_MGMT", "SHOW_FTP_MGMT_FEATURES", "SHOW_SSH_MGMT", "SHOW_SSH_MGMT_FEATURES", "SHOW_TP_MGMT", "SHOW_FIREWALL_MENU" }) {
			p.setProperty(page, "TRUE");
		}
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		System.setProperty("BRIDGEGATE_ROOT", root.getAbsolutePath());

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setParentLoaderPriority(true);
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/(displaytag|struts|spring-webmvc|taglibs-standard-impl)[^/]*\\.jar$");
		app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		app.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		jetty.setHandler(app);
		jetty.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();

		BridgeGateController.setServerActive(true);
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// an administrator who has logged in before and has a default account
			s.execute("INSERT INTO bg_accounts (ACCOUNT_NAME) VALUES ('console')");
			s.execute("UPDATE bg_portal_user SET LOGIN_DATE = NOW(), DEFAULT_ACCOUNT_ID = (SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'console') "
					+ "WHERE USERNAME = 'admin'");
		}
		http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> home = post("/auth_bridgegate/login", "userName", "admin", "password", PASSWORD, "localePref", "en_US");
		// the start page sends the administrator on to the homepage its rights give
		assertEquals("/bridgegate/ops/txn/search", home.uri().getPath());
		page(home);
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		if (jetty != null) {
			jetty.stop();
		}
		BridgeGateController.setServerActive(false);
		System.clearProperty("BRIDGEGATE_ROOT");
		DBPool.shutdown();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String path, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** The page answered 200 inside the console's layout, not the error page nor the login page. */
	private static String page(HttpResponse<String> r) {
		String where = r.request().uri() + " -> " + r.uri() + ": ";
		assertEquals(where + r.body(), 200, r.statusCode());
		assertTrue(where + r.body(), r.body().contains("id=\"tabMenu\"") && r.body().contains("id=\"logout\""));
		assertFalse(where + r.body(), r.body().contains("BridgeGate - Error") || r.body().contains("not authorized"));
		return r.body();
	}

	@Test
	public void everyPageOfTheMenuOpens() throws Exception {
		List<String> failed = new ArrayList<String>();
		for (String path : PAGES) {
			try {
				page(get(path));
			} catch (AssertionError e) {
				failed.add(e.getMessage().length() > 3000 ? e.getMessage().substring(0, 3000) : e.getMessage());
			}
		}
		assertTrue(failed.size() + " pages failed:\n" + String.join("\n\n", failed), failed.isEmpty());
	}

	@Test
	public void accountIsCreatedOnceAndADuplicateOrOneWithoutItsAdminRefused() throws Exception {
		String[] form = { "MODE", "new", "accountName", "globex", "accountStatus", "ACTIVE", "address.email", "ops@globex.test",
				"accountAdminUser.userName", "globexadmin", "accountAdminUser.password", "Globex-Secret-1",
				"accountAdminUser.cpassword", "Globex-Secret-1", "accountAdminUser.email", "admin@globex.test",
				"accountAdminUser.usrPermissions", "TRANSACTION_RIGHTS", "SUBMIT", "Save" };
		page(post("/bridgegate/admin/usracc/acc/new", form));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'globex'"));

		form[9] = "globexadmin2";
		String refused = page(post("/bridgegate/admin/usracc/acc/new", form));
		assertTrue(refused, refused.contains("id=\"accountForm\"") && refused.contains("class=\"problem"));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'globex'"));

		form[3] = "initech";
		form[11] = "";
		refused = page(post("/bridgegate/admin/usracc/acc/new", form));
		assertTrue(refused, refused.contains("Login and password are required."));
		assertEquals(0, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'initech'"));
	}

	@Test
	public void firewallRuleIsAddedOnceAndADuplicateReported() throws Exception {
		String[] rule = { "MODE", "SAVENEW", "fwr_hostip_0", "127.0.0.2", "fwr_port_0", "8080", "fwr_protocol_0", "HTTP", "fwr_descr_0", "console rule" };
		assertTrue(page(post("/bridgegate/admin/servmgmt/firewall/edit", rule)).contains("console rule"));
		assertTrue(page(post("/bridgegate/admin/servmgmt/firewall/edit", rule)).contains("Duplicate FireWallRules"));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_firewall_rules WHERE IPADDRESS = '127.0.0.2'"));
	}

	@Test
	public void serverConfigFileIsDownloadedAndTheMemoryChartAnswered() throws Exception {
		String ip = BridgeGateController.getInstance().getIpAddress();
		HttpResponse<String> file = get("/bridgegate/admin/servmgmt/clstr/configdownload?FILE=%2Fsystem.properties&IPADDRESS=" + ip);
		assertEquals("attachment; filename=/system.properties.html", file.headers().firstValue("Content-Disposition").orElse(""));
		assertTrue(file.body(), file.body().contains("java.version"));
		HttpResponse<String> chart = get("/bridgegate/call/srv/memChartView");
		assertTrue(chart.body(), chart.statusCode() == 200 && chart.body().startsWith("{"));
	}

	@Test
	public void schedulerIsStoppedAndStartedFromItsTab() throws Exception {
		assertEquals("{\"STATUS\":false}", post("/bridgegate/call/srv/updateSchedulerStatus", "arg0", "false").body());
		assertTrue(page(get("/bridgegate/ops/schedadmin/scheduler")).contains("The scheduler is stopped."));
		assertEquals("{\"STATUS\":true}", post("/bridgegate/call/srv/updateSchedulerStatus", "arg0", "true").body());
		assertTrue(page(get("/bridgegate/ops/schedadmin/scheduler")).contains("The scheduler is running."));
	}

	@Test
	public void backupRestoreBamResolveAndTrackingReportsLinksAreAllowed() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			s.execute("INSERT INTO bg_bam_event_history (RULE_NAME, MONITOR_ACCOUNT, STATUS, MESSAGE) VALUES ('late', 'console', 'OPEN', 'late file')");
		}
		for (String path : new String[] { "/bridgegate/admin/servmgmt/restoretranhistory", "/bridgegate/dashboard/bam/notif" }) {
			String action = page(get(path)).replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\".*", "$1");
			page(post(action, "dontRestore", "true", "EVENT_ID", "1", "resolvenote", "seen"));
		}
		page(get(page(get("/bridgegate/dashboard/reports/home")).replaceFirst("(?s).*id=\"trackingReports\" href=\"([^\"]+)\".*", "$1")));
	}

	private static int count(String sql) throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
