/*
 * Starts the webapp in an embedded Jetty with Jasper-compiled JSPs on a freshly dropped database,
 * logs the seeded administrator in once through the login form, and then drives the console over
 * HTTP as a browser would. The shared HttpClient keeps the administrator's session cookie and
 * follows redirects, so every test using get and post acts as that administrator; tests that need
 * another user build their own client and log in themselves. Many tests scrape a link or form out
 * of one page with a regular expression and request it, so they check that pages link to URLs
 * their controllers accept. page() is the common check that an answer is the console layout and
 * not the error or login page. Rows, files and settings one test creates stay in the shared
 * database and root; some tests undo theirs in finally blocks or at their end.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.ByteArrayOutputStream;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringEscapeUtils;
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
	/**
	 * Becomes ADMIN_INITIAL_PASSWORD in the settings file, so the seeded admin logs in with it;
	 * the emailed-link test sets the admin's password to this same value, leaving later logins
	 * unchanged.
	 */
	private static final String PASSWORD = "Console-Admin-Secret";
	/**
	 * Started in startConsole and stopped in stopConsole; null only when startConsole failed
	 * before creating it.
	 */
	private static Server jetty;
	/**
	 * Scheme, loopback host and the port the connector actually bound; every helper prefixes its
	 * request paths with it.
	 */
	private static String base;
	/**
	 * Its CookieManager keeps the administrator's session from the login in startConsole, so get
	 * and post act as that user.
	 */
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
			"/bridgegate/ops/proc/actvtxn", "/bridgegate/ops/txn/dtl/view", "/bridgegate/ops/proc/msgqueues", "/bridgegate/ops/schedadmin/cal", "/bridgegate/ops/schedadmin/cal/new", "/bridgegate/ops/txn/summary", "/bridgegate/ops/proc/mngworkflow", "/bridgegate/ops/txn/txnqueued", "/bridgegate/ops/txn/search/list", "/bridgegate/ops/txn/dtl/item", "/bridgegate/ops/schedadmin/scheduler", "/bridgegate/admin/servmgmt/clstr/kerberos", "/bridgegate/admin/usracc/userinteractions",
			"/bridgegate/admin/usracc/userinteractions/list", "/bridgegate/admin/servmgmt/clstr/list",
			"/bridgegate/support/download/download", "/bridgegate/support/contact/contact" };

	@BeforeClass
	public static void startConsole() throws Exception {
		// Connects without a database name, since bg_test_console may not exist yet; dropping it
		// makes each run start from the schema alone.
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS bg_test_console");
		}
		// Closes a pool left by an earlier test class, so the pool opened later follows this
		// class's settings.
		DBPool.shutdown();
		File root = Files.createTempDirectory("bg_console").toFile();
		new File(root, "conf").mkdirs();
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		p.setProperty("DB.JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_test_console?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		p.setProperty("ADMIN_INITIAL_PASSWORD", PASSWORD);
		// CLUSTER_NAME is read back from the served settings file in
		// serverSettingsFileIsReadThroughItsRowsLinkOnTheConfigTab as proof that the file is this
		// root's.
		p.setProperty("CLUSTER_NAME", "bg-console-test");
		p.setProperty("CLUSTER_PORT", "5811");
		// the application server's root (webapps/), apart from the BridgeGate root as in an installed server
		p.setProperty("SERVER_ROOT", new File(root, "jboss").getAbsolutePath());
		// Each flag is set TRUE so the menu parts the tests open (BAM, charts, reports, AS2, FTP,
		// SSH, partners, firewall, cloud) are offered.
		for (String page : new String[] { "BAM_ACTIVE", "CHARTS_ACTIVE", "REPORTS_ACTIVE", "SHOW_TRACKING_REPORTS", "SHOW_AS2_MGMT", "SHOW_AS2_MGMT_FEATURES",
				"SHOW_FTP_MGMT", "SHOW_FTP_MGMT_FEATURES", "SHOW_SSH_MGMT", "SHOW_SSH_MGMT_FEATURES", "SHOW_TP_MGMT", "SHOW_FIREWALL_MENU", "CLOUDDRIVE_ACTIVE" }) {
			p.setProperty(page, "TRUE");
		}
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		// No controller is created here; the root is handed over by this property, which the tests
		// also read to put files below the root.
		System.setProperty("BRIDGEGATE_ROOT", root.getAbsolutePath());

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		// Bound to loopback; the connector is given no port, so the one it binds is read after
		// start.
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// With parent loader priority the webapp loads classes from the test classpath first, so
		// it shares the static state the tests set directly, such as the active flag and the pool.
		app.setParentLoaderPriority(true);
		// Jars on the container classpath whose names match are scanned like the webapp's own
		// jars, so the JSPs find the tag libraries of displaytag, struts, spring-webmvc and the
		// standard taglib.
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/(displaytag|struts|spring-webmvc|taglibs-standard-impl)[^/]*\\.jar$");
		// Jasper takes the InstanceManager from this context attribute to create tag handlers and
		// servlets; SimpleInstanceManager creates them without injection.
		app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// Sets Jasper up as the JSP engine when the context starts, so the JSPs are compiled on
		// their first request.
		app.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		jetty.setHandler(app);
		jetty.start();
		// getLocalPort is known only after start.
		base = "http://127.0.0.1:" + connector.getLocalPort();

		// Set before logging in: while the server is inactive the login is refused, as
		// WebConsoleLoginTest shows.
		BridgeGateController.setServerActive(true);
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// an administrator who has logged in before and has a default account
			s.execute("INSERT INTO bg_accounts (ACCOUNT_NAME) VALUES ('console')");
			// Without LOGIN_DATE the admin's first login would stop at the reset password step
			// instead of reaching the console.
			s.execute("UPDATE bg_portal_user SET LOGIN_DATE = NOW(), DEFAULT_ACCOUNT_ID = (SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'console') "
					+ "WHERE USERNAME = 'admin'");
		}
		// Following redirects lets the login post end on the landing page, whose URI is checked
		// below.
		http = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> home = post("/auth_bridgegate/login", "userName", "admin", "password", PASSWORD, "localePref", "en_US");
		// the start page sends the administrator on to the homepage its rights give
		assertEquals("/bridgegate/ops/txn/search", home.uri().getPath());
		// The landing page has to be inside the logged-in layout too.
		page(home);
	}

	@AfterClass
	public static void stopConsole() throws Exception {
		if (jetty != null) {
			jetty.stop();
		}
		// Static state is reset so a later test class in the same JVM starts inactive, without
		// this root and with a new pool.
		BridgeGateController.setServerActive(false);
		System.clearProperty("BRIDGEGATE_ROOT");
		DBPool.shutdown();
	}

	private static HttpResponse<String> get(String path) throws Exception {
		// Redirects are followed, so the response's URI may differ from the path asked for.
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Fields alternate name and value; a trailing name without a value is dropped by the i + 1
	 * bound. Only values are URL-encoded, so names must already be form-safe. Example: post(p,
	 * "a", "x y", "b", "1") sends "a=x+y&b=1"; a repeated name is sent twice, which multi-valued
	 * fields need.
	 */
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
		// Both URIs go into each message, so a redirect to the login or error page shows where the
		// request ended.
		String where = r.request().uri() + " -> " + r.uri() + ": ";
		assertEquals(where + r.body(), 200, r.statusCode());
		// The two ids are what tells the console layout from the login page.
		assertTrue(where + r.body(), r.body().contains("id=\"tabMenu\"") && r.body().contains("id=\"logout\""));
		// A refusal inside the layout also fails here; the refusal tests check their answers
		// without page.
		assertFalse(where + r.body(), r.body().contains("BridgeGate - Error") || r.body().contains("not authorized"));
		return r.body();
	}

	@Test
	public void everyPageOfTheMenuOpens() throws Exception {
		// Failures are collected instead of stopping at the first, so one run reports every broken
		// page.
		List<String> failed = new ArrayList<String>();
		for (String path : PAGES) {
			try {
				page(get(path));
			} catch (AssertionError e) {
				// Each message holds the whole page body, so it is cut to 3000 characters.
				failed.add(e.getMessage().length() > 3000 ? e.getMessage().substring(0, 3000) : e.getMessage());
			}
		}
		assertTrue(failed.size() + " pages failed:\n" + String.join("\n\n", failed), failed.isEmpty());
	}

	@Test
	public void decoratorPopupShowsAValuesPartsAndTheLayoutLoadsTheScript() throws Exception {
		// a details link's value as PDCDecorator builds it: title~map lines, "%" sent as "%25", URL-encoded
		Map<String, String> props = new TreeMap<String, String>();
		// The '+', '%' and '&' in these values check that they survive the encoding and come out
		// as text.
		props.put("host", "a+b.example");
		props.put("rate", "5% & up");
		// Traced for rate: the value's "5%" becomes "5%25" by the replace and "5%2525" by URL
		// encoding, while " & " becomes "+%26+"; the popup shows "5% &amp; up", undoing both
		// steps. The host's '+' is sent as %2B, so it arrives as '+' and not as a space.
		String map = URLEncoder.encode(TextUtil.formatMapToString(props, true).replaceAll("%", "%25"), "UTF-8");
		String popup = get("/fragments/popup_itlists.jsp?field=pdcProperties&localeLang=en&localeCntry=US&value=Details~" + map).body();
		assertTrue(popup, popup.contains("<h4>Details</h4>") && popup.contains("<li>host = a+b.example</li>")
				&& popup.contains("<li>rate = 5% &amp; up</li>"));
		// For adapterParms the heading is Calendars, a word the value does not hold, and the items
		// W2 and Weekends come from the value.
		popup = get("/fragments/popup_itlists.jsp?field=adapterParms&value=W1~W2CALENDAR_VALUEHolidays~Weekends").body();
		assertTrue(popup, popup.contains("<h4>Calendars</h4>") && popup.contains("<li>W2</li>") && popup.contains("<li>Weekends</li>"));

		// A console page's layout is expected to load console.js; the accountkeyadmin page stands
		// for the others.
		assertTrue(page(get("/bridgegate/admin/repomgmt/accountkeyadmin")).contains("src=\"/js/console.js\""));
		String js = get("/js/console.js").body();
		// Functions the console's pages call from their links, so the script has to define them.
		for (String f : new String[] { "confirmation(", "removeRow(", "popWindowCntrd(", "popWindowCntrdWide(" }) {
			assertTrue(f, js.contains("function " + f));
		}
	}

	@Test
	public void accountIsCreatedOnceAndADuplicateOrOneWithoutItsAdminRefused() throws Exception {
		// Pairs of name and value: index 3 holds the account name's value, 9 the admin user name's
		// and 11 the admin password's, which the later steps overwrite.
		String[] form = { "MODE", "new", "accountName", "globex", "accountStatus", "ACTIVE", "address.email", "ops@globex.test",
				"accountAdminUser.userName", "globexadmin", "accountAdminUser.password", "Globex-Secret-1",
				"accountAdminUser.cpassword", "Globex-Secret-1", "accountAdminUser.email", "admin@globex.test",
				"accountAdminUser.usrPermissions", "TRANSACTION_RIGHTS", "SUBMIT", "Save" };
		page(post("/bridgegate/admin/usracc/acc/new", form));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'globex'"));

		// A new admin user name but the same account name, so the refusal can come from the
		// duplicate account.
		form[9] = "globexadmin2";
		String refused = page(post("/bridgegate/admin/usracc/acc/new", form));
		// The refused form is shown again with a field marked by the problem class, and no second
		// row is written.
		assertTrue(refused, refused.contains("id=\"accountForm\"") && refused.contains("class=\"problem"));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'globex'"));

		// A new account name with an empty admin password, its confirmation still set, is refused
		// with the required-fields message and not stored.
		form[3] = "initech";
		form[11] = "";
		refused = page(post("/bridgegate/admin/usracc/acc/new", form));
		assertTrue(refused, refused.contains("Login and password are required."));
		assertEquals(0, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'initech'"));
	}

	@Test
	public void firewallRuleIsAddedOnceAndADuplicateReported() throws Exception {
		// SAVENEW with the fields of row 0, as the page's new-rule row sends them.
		String[] rule = { "MODE", "SAVENEW", "fwr_hostip_0", "127.0.0.2", "fwr_port_0", "8080", "fwr_protocol_0", "HTTP", "fwr_descr_0", "console rule" };
		assertTrue(page(post("/bridgegate/admin/servmgmt/firewall/edit", rule)).contains("console rule"));
		// The same rule posted again is reported as a duplicate; the count below shows it was
		// stored once.
		assertTrue(page(post("/bridgegate/admin/servmgmt/firewall/edit", rule)).contains("Duplicate FireWallRules"));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_firewall_rules WHERE IPADDRESS = '127.0.0.2'"));
	}

	@Test
	public void serverConfigFileIsDownloadedAndTheMemoryChartAnswered() throws Exception {
		// The download is asked of this server by its own address.
		String ip = BridgeGateController.getInstance().getIpAddress();
		// FILE is the URL-encoded "/system.properties"; the answer comes as an attachment whose
		// name gets ".html" appended, and its body holds the JVM's properties such as
		// java.version.
		HttpResponse<String> file = get("/bridgegate/admin/servmgmt/clstr/configdownload?FILE=%2Fsystem.properties&IPADDRESS=" + ip);
		assertEquals("attachment; filename=/system.properties.html", file.headers().firstValue("Content-Disposition").orElse(""));
		assertTrue(file.body(), file.body().contains("java.version"));
		// The chart data is answered as JSON, its body starting with '{'.
		HttpResponse<String> chart = get("/bridgegate/call/srv/memChartView");
		assertTrue(chart.body(), chart.statusCode() == 200 && chart.body().startsWith("{"));
	}

	@Test
	public void loggerLevelIsChangedFromTheServerLoggingPage() throws Exception {
		org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger("console.level.test");
		// Set to INFO first, so a later ERROR level can come only from the page's link.
		org.apache.logging.log4j.core.config.Configurator.setLevel(logger.getName(), org.apache.logging.log4j.Level.INFO);
		String ip = BridgeGateController.getInstance().getIpAddress();
		// Filtering by the exact name leaves this logger's row, whose [Error] link is taken below.
		String loggers = page(get("/bridgegate/admin/servmgmt/clstr/log4j?actionReq=filter&logNameFilterType=equals&logNameFilter=console.level.test&SERVER_IP=" + ip));
		// replaceFirst over the whole page keeps only the captured link; with the leading greedy
		// ".*" the last matching link is taken, and with no match the whole page comes back
		// unchanged, so the request made from it fails. The same holds for every such extraction
		// in this class.
		page(get(loggers.replaceFirst("(?s).*id=\"logger\".*<a href=\"([^\"]+)\" >\\[Error\\]</a>.*", "$1")));
		// The level is read in this JVM, where the webapp made the change.
		assertEquals(org.apache.logging.log4j.Level.ERROR, logger.getLevel());
	}

	@Test
	public void schedulerIsStoppedAndStartedFromItsTab() throws Exception {
		// arg0 carries the new status, and the answer is JSON with that status.
		assertEquals("{\"STATUS\":false}", post("/bridgegate/call/srv/updateSchedulerStatus", "arg0", "false").body());
		assertTrue(page(get("/bridgegate/ops/schedadmin/scheduler")).contains("The scheduler is stopped."));
		// Started again last, so later tests find the scheduler running.
		assertEquals("{\"STATUS\":true}", post("/bridgegate/call/srv/updateSchedulerStatus", "arg0", "true").body());
		assertTrue(page(get("/bridgegate/ops/schedadmin/scheduler")).contains("The scheduler is running."));
	}

	@Test
	public void calendarIsSavedChangedAndDeletedOnItsTab() throws Exception {
		// excludedDates holds one date per line.
		page(post("/bridgegate/ops/schedadmin/cal/new", "accountName", "console", "CAL", "holidays", "description", "plant closed",
				"excludedDates", "2027-12-24\n2027-12-25"));
		String list = page(get("/bridgegate/ops/schedadmin/cal"));
		assertTrue(list, list.contains("plant closed"));
		// The edit link of a calendar in the list; the greedy match takes the last such link.
		String edit = page(get(list.replaceFirst("(?s).*href=\"(/bridgegate/ops/schedadmin/cal/edit[^\"]+)\".*", "$1")));
		// The dates come back in the edit form with their line break kept.
		assertTrue(edit, edit.contains("2027-12-24\n2027-12-25"));
		page(post("/bridgegate/ops/schedadmin/cal/del", "accountName", "console", "CAL", "holidays"));
		assertFalse(page(get("/bridgegate/ops/schedadmin/cal")).contains("plant closed"));
	}

	@Test
	public void backupRestoreBamResolveAndTrackingReportsLinksAreAllowed() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// An open event, so the notifications page has an event to resolve.
			s.execute("INSERT INTO bg_bam_event_history (RULE_NAME, MONITOR_ACCOUNT, STATUS, MESSAGE) VALUES ('late', 'console', 'OPEN', 'late file')");
		}
		for (String path : new String[] { "/bridgegate/admin/servmgmt/restoretranhistory", "/bridgegate/dashboard/bam/notif" }) {
			// The action of the last form of this pattern on the page, as taken by the greedy
			// match.
			String action = page(get(path)).replaceFirst("(?s).*<form method=\"post\" action=\"([^\"]+)\".*", "$1");
			// One set of fields serves both forms: dontRestore for the restore page, EVENT_ID and
			// resolvenote for the notifications page; only that each answer comes inside the
			// layout is checked.
			page(post(action, "dontRestore", "true", "EVENT_ID", "1", "resolvenote", "seen"));
		}
		// The tracking reports link on the reports home page has to lead to a page the admin may
		// open.
		page(get(page(get("/bridgegate/dashboard/reports/home")).replaceFirst("(?s).*id=\"trackingReports\" href=\"([^\"]+)\".*", "$1")));
	}

	@Test
	public void accountKeysAndDataConnectionsTabsListTheAccountsRows() throws Exception {
		// A new account key DUNS for the console account, saved through the tab's save action.
		page(post("/bridgegate/admin/repomgmt/accountkeyadmin/save", "MODE", "NEW", "ACCOUNT_NAME", "console", "NEW_ACCOUNT_KEY", "DUNS",
				"NEW_ACCOUNT_VALUE", "123456789"));
		String keys = page(get("/bridgegate/admin/repomgmt/accountkeyadmin"));
		// The row shows its key, its value and an edit link.
		assertTrue(keys, keys.contains(">DUNS<") && keys.contains(">123456789<") && keys.contains("/bridgegate/admin/repomgmt/accountkeyadmin/edit?"));

		HashMap<String, String> props = new HashMap<String, String>();
		props.put("ADAPTER_TYPE", "DATABASE");
		props.put("JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_test_console");
		// Saved directly as an IN connection, so the tab's direction filter is what the next two
		// pages check.
		BridgegatePersister.getInstance().saveDataConnection("console", new DataConnection("orders", "IN", props), null, false, null, null);
		assertFalse(page(get("/bridgegate/admin/repomgmt/pdcadmin?pdcDirection=OUT")).contains(">orders<"));
		String list = page(get("/bridgegate/admin/repomgmt/pdcadmin?pdcDirection=IN"));
		// The edit link of the IN list's row, the last such link on the page.
		String edit = page(get(list.replaceFirst("(?s).*href=\"(/bridgegate/admin/repomgmt/pdcadmin/edit\\?[^\"]+)\".*", "$1")));
		// Each property of the connection is shown as a field named arg_ followed by its key.
		assertTrue(edit, edit.contains("name=\"arg_JDBCURL\" value=\"jdbc:mariadb://127.0.0.1:3306/bg_test_console\""));
		// The edit form's action is posted with a changed JDBCURL, and the stored connection is
		// read back below.
		page(post(edit.replaceFirst("(?s).*id=\"pdcForm\" method=\"post\" action=\"([^\"]+)\".*", "$1"), "accountName", "console", "pdcDirection", "IN",
				"connName", "orders", "arg_ADAPTER_TYPE", "DATABASE", "arg_JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_other"));
		assertEquals("jdbc:mariadb://127.0.0.1:3306/bg_other", BridgegatePersister.getInstance().getDataConnectionByPDCName("console", "orders", "IN").getProps().get("JDBCURL"));
	}

	@Test
	public void tradingPartnerChosenOnItsTabShowsItsKeys() throws Exception {
		TradingPartnerPersister tpp = TradingPartnerPersister.getInstance();
		// The partner is created in the console account, the key made for every partner of the
		// account, and this partner's value set.
		tpp.createNewTradingPartner("hooli", "console", null);
		tpp.createNewKeyForAllTradingPartnersInAccount("ISA06", "console", "N", "N");
		tpp.updateValueForSpecificTradingPartnerKey("ISA06", "HOOLI01", "hooli", "console");
		String tab = page(get("/bridgegate/admin/repomgmt/tpform"));
		// The name of the select whose first option is hooli is taken, so the partner is chosen by
		// the parameter the tab itself uses.
		String chosen = tab.replaceFirst("(?s).*<select name=\"([^\"]+)\">\\s*<option\\s*>hooli<.*", "$1");
		String keys = page(get("/bridgegate/admin/repomgmt/tpform?" + chosen + "=hooli"));
		assertTrue(keys, keys.contains(">ISA06<") && keys.contains(">HOOLI01<"));
	}

	@Test
	public void tradingPartnerValueChangedInItsFormIsSavedAndShownAgain() throws Exception {
		TradingPartnerPersister tpp = TradingPartnerPersister.getInstance();
		tpp.createNewTradingPartner("umbrella", "console", null);
		tpp.createNewKeyForAllTradingPartnersInAccount("GS02", "console", "N", "N");
		tpp.updateValueForSpecificTradingPartnerKey("GS02", "UMB01", "umbrella", "console");
		// The selecteditem parameter opens the form with umbrella chosen.
		String page = page(get("/bridgegate/admin/repomgmt/tpform?selecteditem=umbrella"));
		// what a browser posts from the form: its hidden fields and text areas, the GS02 box changed
		List<String> fields = hiddenFields(page, "tpForm");
		// Each text area's content is unescaped, as a browser would post it, and the box holding
		// UMB01 is posted as UMB02.
		Matcher area = Pattern.compile("(?s)<textarea[^>]*name=[\"']([^\"']*)[\"'][^>]*>(.*?)</textarea>").matcher(page);
		while (area.find()) {
			String value = StringEscapeUtils.unescapeHtml(area.group(2));
			fields.add(area.group(1));
			fields.add("UMB01".equals(value) ? "UMB02" : value);
		}
		// The action of the tpForm form.
		String action = action(form(page, "tpForm"));
		String shown = page(post(action, fields.toArray(new String[0])));
		// Exactly one row holds the new value for this key.
		assertEquals(1, count("SELECT COUNT(*) FROM bg_trading_partners WHERE TRADING_PARTNER = 'umbrella' AND FIELD_KEY = 'GS02' AND FIELD_VALUE = 'UMB02'"));
		// The page the save shows has the new value and no trace of the old one.
		assertTrue(shown, shown.contains(">UMB02</textarea>") && !shown.contains("UMB01"));
	}

	@Test
	public void uploadedLicenseZipWithoutTheLicenseIsRefused() throws Exception {
		// A zip holding only readme.txt and no licence.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("readme.txt"));
			z.write("no license".getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Built by hand with the boundary "b": a HOST_IP field, then the zip as the licenseZip
		// file part; the closing "--b--" ends the body.
		body.write(("--b\r\nContent-Disposition: form-data; name=\"HOST_IP\"\r\n\r\n127.0.0.1:8080\r\n--b\r\nContent-Disposition: form-data; "
				+ "name=\"licenseZip\"; filename=\"license.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(zip.toByteArray());
		body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		// The upload form's action on the cluster page.
		String path = page(get("/bridgegate/admin/servmgmt/clstr")).replaceFirst("(?s).*id=\"licenseUpload\" method=\"post\" enctype=\"multipart/form-data\" action=\"([^\"]+)\".*", "$1");
		HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=b")
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
		// page(r) makes the refusal appear inside the layout.
		assertTrue(page(r), r.body().contains("The license is not valid."));
	}

	@Test
	public void cloudBrandingIsSavedFromItsTab() throws Exception {
		// The three fields are posted to the branding tab, then read back through the service and
		// through the page.
		page(post("/bridgegate/ops/clouddrive/branding", "URL", "https://files.console.test", "headerTopBGColor", "#003366", "defaultMessage", "hello"));
		assertEquals("https://files.console.test", new CloudServiceImpl().getBrandingInfo().getURL());
		assertTrue(page(get("/bridgegate/ops/clouddrive/branding")).contains("value=\"#003366\""));
	}

	@Test
	public void cloudFileOpensFromItsLinkOnTheCloudTab() throws Exception {
		// The file lies under the FTP user root, in the admin's directory.
		File file = new File(BridgeGateController.getInstance().ftpUserRoot, "admin/seen.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "seen in the cloud".getBytes(StandardCharsets.UTF_8));
		// A history record of an upload by admin, whose logging makes the file appear on the cloud
		// tab.
		com.norsalor.bridgegate.cloud.CloudFileHistory hist = new com.norsalor.bridgegate.cloud.CloudFileHistory();
		hist.setDirectory("admin");
		hist.setDirectoryIncludesUserRoot(true);
		hist.setFilename("seen.txt");
		hist.setUser("admin");
		com.norsalor.bridgegate.cloud.CloudHistoryItem item = new com.norsalor.bridgegate.cloud.CloudHistoryItem();
		item.setAction(com.norsalor.bridgegate.db.CloudPersister.FILE_UPLOAD);
		item.setSourceUser("admin");
		item.setActionUser("admin");
		hist.addCloudHistory(item);
		com.norsalor.bridgegate.db.CloudPersister.getInstance().logFileActivity(hist, "admin");
		// The last /clouddrive link on the cloud tab.
		String link = page(get("/bridgegate/ops/clouddrive/cloud")).replaceFirst("(?s).*<a href=\"(/clouddrive\\?[^\"]+)\">.*", "$1");
		// The link's "&amp;" is unescaped before use; the answer is the file's content.
		assertEquals("seen in the cloud", get(link.replace("&amp;", "&")).body());
	}

	@Test
	public void listsLinkToTheirRowsPagesAndOnlyToAllowedActions() throws Exception {
		String users = page(get("/bridgegate/admin/usracc/usr"));
		// The view link whose text is admin.
		String user = page(get(users.replaceFirst("(?s).*href=\"(/bridgegate/admin/usracc/usr/view\\?[^\"]+)\">admin<.*", "$1")));
		// the administrator's rights give no reset of a password (that is the user's own action)
		assertTrue(user, user.contains("id=\"editUser\"") && !user.contains("usr/resetpwd"));
		String accounts = page(get("/bridgegate/admin/usracc/acc"));
		assertTrue(page(get(accounts.replaceFirst("(?s).*href=\"(/bridgegate/admin/usracc/acc/view\\?[^\"]+)\">console<.*", "$1"))).contains(">console<"));
		// The server list is loaded from the link with id clusterServers on the cluster page.
		String servers = page(get(page(get("/bridgegate/admin/servmgmt/clstr")).replaceFirst("(?s).*id=\"clusterServers\" href=\"([^\"]+)\".*", "$1")));
		// the server's logging levels are changed on the server the list names, also after a filter
		String ip = servers.replaceFirst("(?s).*href=\"/bridgegate/admin/servmgmt/clstr/log4j\\?SERVER_IP=([^\"]+)\".*", "$1");
		// The log4j page keeps the server's address in its SERVER_IP field.
		assertTrue(page(get("/bridgegate/admin/servmgmt/clstr/log4j?SERVER_IP=" + ip)).contains("name=\"SERVER_IP\" value=\"" + ip + "\""));
		// a trigger without its fields comes back to the page with its message, the chosen files not read as the file list
		HttpResponse<String> exec = post("/bridgegate/ops/proc/exec/trigger", "ALL_OR_ONE", "ALL");
		// The answer has to be a complete page ending in </html>.
		assertTrue(page(exec), exec.body().contains("</html>"));
		// with no message queue there is no list the queues' save could read
		assertFalse(page(get("/bridgegate/ops/proc/msgqueues")).contains("msgqueues/edit"));
	}

	@Test
	public void passwordLoginStaysTheServersOwnWhenASignOnServiceIsSetUp() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// A SAML sign-on service, so the login page offers sign-on.
			s.execute("INSERT INTO bg_auth_services (NAME, TYPE) VALUES ('corp sso', 'SAML')");
		}
		try {
			// A client without the admin's cookies is served the login page.
			HttpClient own = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String login = own.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/login")).build(), HttpResponse.BodyHandlers.ofString()).body();
			// the password form posts no sign-on service (its choice sends every login there); the service has its own form
			assertFalse(login, form(login, "loginForm").contains("selectedId"));
			// The service is offered in the ssoForm form.
			assertTrue(login, form(login, "ssoForm").contains(">corp sso<"));
		} finally {
			try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
				// Deleted in finally so later login pages are unaffected.
				s.execute("DELETE FROM bg_auth_services WHERE NAME = 'corp sso'");
			}
		}
	}

	@Test
	public void groupMembersEditFormKeepsItsGroup() throws Exception {
		// The user later made a group; getId() is read from the User object createUser was given.
		User group = consoleUser("night_ops", "Night-Ops-1");
		consoleUser("gina", "Gina-Pass-1");
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// night_ops is turned into a group and gina made its member by SQL.
			s.execute("UPDATE bg_portal_user SET TYPE = 'group' WHERE USERNAME = 'night_ops'");
			s.execute("UPDATE bg_portal_user SET GROUP_ID = " + group.getId() + " WHERE USERNAME = 'gina'");
		}
		String users = page(get("/bridgegate/admin/usracc/usr"));
		String view = page(get(users.replaceFirst("(?s).*href=\"(/bridgegate/admin/usracc/usr/view\\?[^\"]+)\">gina<.*", "$1")));
		// The edit link from the view page, its "&amp;" unescaped.
		String edit = page(get(view.replaceFirst("(?s).*id=\"editUser\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&")));
		// the edit posts the member's group (setGrpVals reads a missing group as none)
		assertTrue(edit, edit.contains("<option value=\"night_ops\" selected>"));
	}

	@Test
	public void serviceFileIsListedAndDeletedOnTheExecPageWithTheGroupItOffers() throws Exception {
		// The inbox lies under the BridgeGate root.
		File inbox = new File(System.getProperty("BRIDGEGATE_ROOT"), "execinbox");
		inbox.mkdirs();
		File data = new File(inbox, "order1.txt");
		// One byte is enough; only the file's name is listed.
		Files.write(data.toPath(), new byte[] { 1 });
		HashMap<String, Object> adapter = new HashMap<String, Object>();
		adapter.put("ADAPTER_TYPE", "FILE");
		// The GET_DATA item reads its files from the inbox directory.
		adapter.put("FILE_LOCATION", inbox.getPath());
		// In group sales of the console account.
		saveWorkflow("sales", getDataWorkflow("inbox", adapter));

		// the group the page offers; Delete with no file chosen lists the workflow's files
		String wfg = page(get("/bridgegate/ops/proc/exec")).replaceFirst("(?s).*<option value=\"([^\"]*)\" label=\"sales\".*", "$1");
		// No WORKFLOW_FILES is sent, so the answer lists the workflow's files instead of deleting.
		String files = page(post("/bridgegate/ops/proc/exec/trigger", "WORKFLOW_GROUP", wfg, "WORKFLOW_ITEM_NAME", wfg + "/inbox", "ALL_OR_ONE", "ALL",
				"deleteFiles", "true"));
		assertTrue(files, files.contains("value=\"order1.txt\""));
		// the listed page's fields delete the chosen file
		page(post("/bridgegate/ops/proc/exec/trigger", "WORKFLOW_GROUP", files.replaceFirst("(?s).*name=\"WORKFLOW_GROUP\"[^>]* value=\"([^\"]*)\".*", "$1"),
				"WORKFLOW_ITEM_NAME", files.replaceFirst("(?s).*name=\"WORKFLOW_ITEM_NAME\" value=\"([^\"]*)\".*", "$1"), "ALL_OR_ONE", "ALL",
				"WORKFLOW_FILES", "order1.txt", "deleteFiles", "true"));
		assertFalse(data.exists());
	}

	@Test
	public void refusedActionShowsTheRefusalInTheLayout() throws Exception {
		// the AS2 tab's rights give no configuration action
		HttpResponse<String> r = get("/bridgegate/admin/servmgmt/as2stats/config");
		// The refusal is answered 200 inside the layout; page is not used since it fails on "not
		// authorized".
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("id=\"tabMenu\"") && r.body().contains("not authorized"));
	}

	@Test
	public void userWithTransactionRightsOpensItsAccountWithoutBecomingItsAdministrator() throws Exception {
		// A console user with transaction and transaction search rights, created with a login date
		// so no reset step comes first.
		User clerk = consoleUser("clerk", "Clerk-Secret-1", "TRANSACTION_RIGHTS", "TRANSACTION_SEARCH_RIGHTS");
		// Its own cookie store, so this session is the clerk's and not the admin's.
		HttpClient own = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> home = own.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("userName=clerk&password=Clerk-Secret-1&localePref=en_US")).build(), HttpResponse.BodyHandlers.ofString());
		// The clerk lands where the admin landed.
		assertEquals("/bridgegate/ops/txn/search", home.uri().getPath());
		String list = page(own.send(HttpRequest.newBuilder(URI.create(base + "/bridgegate/admin/usracc/acc")).GET().build(), HttpResponse.BodyHandlers.ofString()));
		// The last view link of the account list.
		String view = list.replaceFirst("(?s).*href=\"(/bridgegate/admin/usracc/acc/view[^\"]+)\".*", "$1").replace("&amp;", "&");
		page(own.send(HttpRequest.newBuilder(URI.create(base + view)).GET().build(), HttpResponse.BodyHandlers.ofString()));
		// After opening the account, no account names the clerk as its administrator.
		assertEquals(0, count("SELECT COUNT(*) FROM bg_accounts WHERE ADMIN_USER_ID = " + clerk.getId()));
	}

	@Test
	public void newUserFormRefusedByItsValidatorComesBackWithItsFields() throws Exception {
		// The new-user link of the user list, unescaped.
		String form = page(get("/bridgegate/admin/usracc/usr")).replaceFirst("(?s).*href=\"(/bridgegate/admin/usracc/usr/new[^\"]*)\".*", "$1").replace("&amp;", "&");
		// An empty user name and two different passwords, which the validator refuses.
		StringBuilder fields = new StringBuilder("userName=&password=One-Pass-1&cpassword=Other-Pass-2");
		// The form's hidden fields are added so the post matches what a browser would send.
		java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page(get(form)));
		while (hidden.find()) {
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
		}
		String again = page(http.send(HttpRequest.newBuilder(URI.create(base + "/bridgegate/admin/usracc/usr/new")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(), HttpResponse.BodyHandlers.ofString()));
		// The form comes back with its fields, require2FA among them.
		assertTrue(again, again.contains("id=\"userForm\"") && again.contains("name=\"require2FA\""));
	}

	@Test
	public void transactionsMenuLinkOfAUserWithoutATransactionTabShowsTheRefusalInTheLayout() throws Exception {
		// A user with transaction rights only.
		consoleUser("txnonly", "Txnonly-Secret-1", "TRANSACTION_RIGHTS");
		HttpClient own = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		String home = own.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("userName=txnonly&password=Txnonly-Secret-1&localePref=en_US")).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The menu still links the transactions tab.
		assertTrue(home, home.contains("href=\"/bridgegate/ops/txn\""));
		HttpResponse<String> r = own.send(HttpRequest.newBuilder(URI.create(base + "/bridgegate/ops/txn")).GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(r.body(), 200, r.statusCode());
		// Refused inside the layout, with status 200.
		assertTrue(r.body(), r.body().contains("id=\"tabMenu\"") && r.body().contains("not authorized"));
	}

	@Test
	public void userResetsItsPasswordThroughTheFormItsViewPageLinks() throws Exception {
		consoleUser("resetter", "Resetter-Old-1", "TRANSACTION_RIGHTS");
		HttpClient own = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		// The login's answer is not checked; the pages that follow show whether it worked.
		own.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("userName=resetter&password=Resetter-Old-1&localePref=en_US")).build(), HttpResponse.BodyHandlers.ofString());
		// the user list shows a user without administration rights its own page, which links the reset form
		String view = page(own.send(HttpRequest.newBuilder(URI.create(base + "/bridgegate/admin/usracc/usr")).GET().build(), HttpResponse.BodyHandlers.ofString()));
		// The resetUser link on the user's own page.
		String form = page(own.send(HttpRequest.newBuilder(URI.create(base + view.replaceFirst("(?s).*id=\"resetUser\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&")))
				.GET().build(), HttpResponse.BodyHandlers.ofString()));
		// the form's fields: its hidden and text values, the current password and the new one in its password fields
		StringBuilder fields = new StringBuilder();
		// Each input's type, name and, when present, value.
		java.util.regex.Matcher input = java.util.regex.Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]+)\"(?: value=\"([^\"]*)\")?").matcher(form);
		while (input.find()) {
			// Non-password inputs keep their value; one without a value attribute gives null,
			// which URLEncoder.encode cannot take, so the form has to give each such input a
			// value. Of the password inputs, opassword gets the current password and every other
			// one the new password.
			String value = !"password".equals(input.group(1)) ? input.group(3) : "opassword".equals(input.group(2)) ? "Resetter-Old-1" : "Resetter-New-2";
			fields.append(fields.length() == 0 ? "" : "&").append(input.group(2)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		// Posted to the action of the userForm form.
		own.send(HttpRequest.newBuilder(URI.create(base + form.replaceFirst("(?s).*<form id=\"userForm\" method=\"post\" action=\"([^\"]+)\".*", "$1")))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		// The new password now finds the user.
		assertTrue(AdminPersister.getInstance().getUser("resetter", "Resetter-New-2") != null);
	}

	@Test
	public void scheduleSwitchedOffFromTheListIsListedAgain() throws Exception {
		// _enabled is the marker Spring's checkbox binding posts next to a checkbox; with enabled
		// true the schedule is on.
		page(post("/bridgegate/ops/schedadmin/sched/new", "MODE", "new", "accountName", "console", "wfGroup", "sales", "name", "Weekly", "intervalUnit", "WEEK",
				"intervalQty", "1", "wfIds", "item/sales/orders", "_enabled", "on", "enabled", "true"));
		// All schedules, so the new one is listed whatever its state.
		String list = page(post("/bridgegate/ops/schedadmin/sched", "SCHEDULE_STATUS", "SCHEDULE_ALL"));
		// the Disable link posts the list's form (its hidden fields and its choices) to the switch, which shows the list again
		StringBuilder fields = new StringBuilder("SCHED_GROUP_BY=SCHEDULES&SCHEDULE_STATUS=SCHEDULE_ALL");
		java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(list);
		while (hidden.find()) {
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
		}
		// The link is the second argument of formActionSubmit('schedform', ...); the last such
		// call on the page is taken.
		String link = list.replaceFirst("(?s).*formActionSubmit\\('schedform','([^']+)'\\).*", "$1").replace("&amp;", "&");
		String after = page(http.send(HttpRequest.newBuilder(URI.create(base + link)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(), HttpResponse.BodyHandlers.ofString()));
		// The schedule is removed before the assertion, so it is gone even when the check fails;
		// the list and the removal use its name in lower case, as the assertion expects.
		new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl().removeSchedule(new HashMap(), (com.norsalor.bridgegate.scheduler.Schedule) new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl()
				.getSchedule(new HashMap(), AdminPersister.getInstance().getAccountByName("console"), "weekly", "sales", null).get("SCHEDULE_MODEL"), null);
		assertTrue(after, after.contains("<td>weekly</td>"));
	}

	@Test
	public void savedScheduleIsListedOnThePageTheSaveShows() throws Exception {
		// A Monthly schedule; the page the save shows is checked after the removal below.
		String saved = page(post("/bridgegate/ops/schedadmin/sched/new", "MODE", "new", "accountName", "console", "wfGroup", "sales", "name", "Monthly",
				"intervalUnit", "MONTH", "intervalQty", "1", "wfIds", "item/sales/orders", "_enabled", "on", "enabled", "true"));
		// Removed before the assertion, under its lower-case name.
		new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl().removeSchedule(new HashMap(), (com.norsalor.bridgegate.scheduler.Schedule) new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl()
				.getSchedule(new HashMap(), AdminPersister.getInstance().getAccountByName("console"), "monthly", "sales", null).get("SCHEDULE_MODEL"), null);
		assertTrue(saved, saved.contains("<td>monthly</td>"));
	}

	@Test
	public void serverSettingsFileIsReadThroughItsRowsLinkOnTheConfigTab() throws Exception {
		String config = page(get("/bridgegate/admin/servmgmt/clstr/config"));
		// The lazy ".*?" takes the first link after the bridgegate.properties cell, the one in
		// that file's row.
		String link = config.replaceFirst("(?s).*<td>bridgegate.properties</td>.*?href=\"([^\"]+)\".*", "$1").replace("&amp;", "&");
		String file = get(link).body();
		// CLUSTER_NAME=bg-console-test was written by startConsole, so the served file is this
		// root's settings file.
		assertTrue(link + ": " + file, file.contains("CLUSTER_NAME=bg-console-test"));
	}

	@Test
	public void messageQueueIsAddedForTheAccountItsFormOffers() throws Exception {
		// The account the form offers in its accountName text field.
		String account = page(get("/bridgegate/ops/proc/msgqueues")).replaceFirst("(?s).*<input type=\"text\" name=\"accountName\" value=\"([^\"]*)\">.*", "$1");
		// The list this post shows includes the new queue.
		String list = page(post("/bridgegate/ops/proc/msgqueues/new", "accountName", account, "queueName", "console.invoices", "queueType", "QUEUE"));
		assertTrue(account + ": " + list, list.contains("value=\"console.invoices\""));
		// the page again without the queue, as the other tests find it
		page(get(list.replaceFirst("(?s).*href=\"(/bridgegate/ops/proc/msgqueues/del\\?[^\"]+)\".*", "$1").replace("&amp;", "&")));
	}

	@Test
	public void serviceIsListedInTheAdapterAndTheWorkflowViewOfTheServicesTab() throws Exception {
		HashMap<String, Object> adapter = new HashMap<String, Object>();
		adapter.put("ADAPTER_TYPE", "BridgeGateHTTP");
		Workflow wf = getDataWorkflow("httpin", adapter);
		// The service names the console account, the group and the workflow.
		wf.setService(new com.norsalor.bridgegate.services.Service("console", "receiving", "httpin"));
		saveWorkflow("receiving", wf);
		// The default view and the one restricted to workflows.
		for (String view : new String[] { "", "?RESTRICT_BY=WORKFLOWS" }) {
			// Read without page: only the row and a complete document ending in </html> are
			// checked.
			String list = get("/bridgegate/ops/proc/services/list" + view).body();
			assertTrue(view + ": " + list, list.contains("<td>httpin</td>") && list.contains("</html>"));
		}
	}

	/** Creates the console account's tracking report of one text field with the given rows; its table. */
	private static String trackingReport(String name, String field, String rows) throws Exception {
		TrackingReportsPersister trp = TrackingReportsPersister.getInstance();
		TrackingReport tr = new TrackingReport(name);
		tr.setAccountName("console");
		tr.setUserName("admin");
		// The report gets the default data fields of type OTHER before its own field.
		trp.addDefaultDataFields(tr, "OTHER");
		// A VARCHAR(50) field named by the caller, with its three flags set true.
		tr.getFields().add(new TrackingReportField(field, "VARCHAR", "50", true, true, true));
		trp.createTrackingReport(tr);
		// The report's table is named by the persister, so its name is read back.
		String table = trp.getTrackingReportByName(tr, "console", name).getTableName();
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// rows goes into the SQL as it stands and must be value tuples: "('SH-1'), ('SH-2')"
			// inserts two rows.
			s.execute("INSERT INTO " + table + " (" + field + ") VALUES " + rows);
		}
		return table;
	}

	@Test
	public void trackingReportRowIsResolvedFromItsList() throws Exception {
		String table = trackingReport("orders", "ORDER_NO", "('PO-7')");
		// A report is chosen as account~name.
		String list = page(post("/bridgegate/dashboard/treports/trackreport/list", "selectedtrackingreport", "console~orders"));
		// the row's Resolve link calls the page's verifyRowAction, which sends the page's form with the row
		assertTrue(list, list.contains("function verifyRowAction(action, id)"));
		// The post carries the list's own report field, ROW_ACTION_COMMENT, the row id from the
		// comment action's verifyRowAction call, and the comment's text.
		page(post("/bridgegate/dashboard/treports/trackreport/list", "selectedtrackingreport",
				list.replaceFirst("(?s).*name=\"selectedtrackingreport\" value=\"([^\"]*)\".*", "$1"), "rowMode", "ROW_ACTION_COMMENT",
				"rowId", list.replaceFirst("(?s).*verifyRowAction\\('comment','([^']+)'\\).*", "$1"), "rowComment", "checked"));
		// The comment is stored in the row's RESOLVED_COMMENT.
		assertEquals(1, count("SELECT COUNT(*) FROM " + table + " WHERE RESOLVED_COMMENT = 'checked'"));
	}

	@Test
	public void searchedTransactionOpensItsRunFromTheSearchList() throws Exception {
		saveWorkflow("searching", workflow("nightly"));
		// Run at once with no input, so a transaction exists to be searched.
		String id = BridgeGateController.getInstance().getWorkflowByName("console", "searching", "nightly").execute(null).getTransaction().getTransactionId();
		String list = page(post("/bridgegate/ops/txn/search", "wfGroup", "searching", "wfName", "nightly", "qty", "10"));
		// The link whose text is the transaction's id.
		String run = page(get(list.replaceFirst("(?s).*<a href=\"([^\"]+)\" >" + id + "</a>.*", "$1")));
		// The run's page shows the id and the workflow's account/group/name path.
		assertTrue(run, run.contains("<td>" + id + "</td>") && run.contains("console/searching/nightly"));
	}

	@Test
	public void serviceIsSwitchedOffAndOnFromTheServicesList() throws Exception {
		HashMap<String, Object> adapter = new HashMap<String, Object>();
		adapter.put("ADAPTER_TYPE", "BridgeGateHTTP");
		Workflow wf = getDataWorkflow("httpswitch", adapter);
		wf.setService(new com.norsalor.bridgegate.services.Service("console", "switching", "httpswitch"));
		saveWorkflow("switching", wf);
		// Disable runs first and Enable last, so the service ends enabled for later tests.
		for (String state : new String[] { "Disable", "Enable" }) {
			String list = get("/bridgegate/ops/proc/services/list").body();
			// In the row of httpswitch, the first link named after the current step.
			page(get(list.replaceFirst("(?s).*<td>httpswitch</td>.*?<a href=\"([^\"]+)\" >" + state + "</a>.*", "$1")));
			// The service is enabled only after the Enable step; the message names the step.
			assertEquals(state, "Enable".equals(state), BridgeGateController.getInstance().getWorkflowByName("console", "switching", "httpswitch").getService().isEnabled());
		}
	}

	@Test
	public void onDemandWorkflowIsListedOnItsPage() throws Exception {
		saveWorkflow("ondemand", workflow("manual"));
		// a run from the console (the service name of a workflow run on demand)
		com.norsalor.bridgegate.services.Service run = new com.norsalor.bridgegate.services.Service("console", "ondemand", "manual");
		// The run is logged under the encoded WEB_EXECUTED_MENU key as its service name.
		run.setName(com.norsalor.bridgegate.localization.LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
		BridgegatePersister.getInstance().logServiceStatus(run, "SUCCESS");
		String shell = page(get("/bridgegate/ops/proc/prtlexechistory"));
		// The history's list is loaded from the prtlExecList link of the shell page.
		String list = page(get(shell.replaceFirst("(?s).*id=\"prtlExecList\" href=\"([^\"]*)\".*", "$1")));
		assertTrue(list, list.contains("<td>manual</td>"));
	}

	@Test
	public void dashboardsOwnPathShowsItsRefusalInTheLayout() throws Exception {
		// /bridgegate/dashboard itself answers with the refusal in the layout and status 200.
		HttpResponse<String> r = get("/bridgegate/dashboard");
		assertEquals(r.body(), 200, r.statusCode());
		assertTrue(r.body(), r.body().contains("id=\"tabMenu\"") && r.body().contains("not authorized"));
	}

	@Test
	public void servicePackIsDeletedThroughItsListsLinkAndLogged() throws Exception {
		// The name follows the bridgegateSP_ pattern of the packs the updates page lists.
		File pack = new File(System.getProperty("BRIDGEGATE_ROOT"), "servicepack/bridgegateSP_2.3.1_240115.zip");
		pack.getParentFile().mkdirs();
		Files.write(pack.toPath(), new byte[] { 1 });
		String list = page(get("/bridgegate/support/updates/updates"));
		// The delete call's base URL, from the page's last location.href assignment.
		String deleteCall = list.replaceFirst("(?s).*location.href = '([^']*)'.*", "$1");
		// The argument before the pack's name in its showDeleteConfirm call is appended to that
		// URL.
		page(get(deleteCall + list.replaceFirst("(?s).*showDeleteConfirm\\('([^']*)','" + pack.getName() + "'\\).*", "$1")));
		assertFalse(pack.exists());
		// The deletion is logged once as a user interaction.
		assertEquals(1, count("SELECT COUNT(*) FROM bg_user_interaction WHERE TYPE = 'SERVICE_PACK_DELETED'"));
	}

	@Test
	public void latestServicePackIsDownloadedFromItsListsLink() throws Exception {
		String name = "bridgegateSP_11.0.1_261215.zip";
		// A local HTTP server on a free port, answering the pack's path with three bytes.
		com.sun.net.httpserver.HttpServer sp = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		sp.createContext("/" + name, x -> {
			x.sendResponseHeaders(200, 3);
			x.getResponseBody().write(new byte[] { 1, 2, 3 });
			x.close();
		});
		sp.start();
		// The previous location is put back in finally.
		String before = BridgeGateController.getLatestServicePackLocation();
		try {
			BridgeGateController.setLatestServicePackLocation("http://127.0.0.1:" + sp.getAddress().getPort() + "/" + name);
			String list = page(get("/bridgegate/support/updates/updates"));
			// The Download and install link; after it, the install page names the pack and the
			// pack lies in servicepack.
			String install = page(get(list.replaceFirst("(?s).*href=\"([^\"]*)\" >Download and install<.*", "$1")));
			assertTrue(install, install.contains("Install the service pack " + name));
			assertTrue(new File(System.getProperty("BRIDGEGATE_ROOT"), "servicepack/" + name).isFile());
		} finally {
			BridgeGateController.setLatestServicePackLocation(before);
			sp.stop(0);
		}
	}

	@Test
	public void workbenchClientIsDownloadedThroughItsTabsLinkAndLogged() throws Exception {
		// dwnldView reads the client below the application server's root, where the FTP/SSH/AS2 wizards lay it
		File client = new File(System.getProperty("BRIDGEGATE_ROOT"), "jboss/server/bridgegate/deploy/update.war/BridgeGateWorkbench.exe");
		client.getParentFile().mkdirs();
		// Only that the download equals these bytes matters.
		byte[] bytes = { 'M', 'Z', 7 };
		Files.write(client.toPath(), bytes);
		// The link with id bgClient on the support download page.
		String link = page(get("/bridgegate/support/download/download")).replaceFirst("(?s).*id=\"bgClient\" href=\"([^\"]+)\".*", "$1");
		HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(base + link)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("attachment; filename=BridgeGateWorkbench.exe", r.headers().firstValue("Content-Disposition").orElse(""));
		assertTrue(java.util.Arrays.equals(bytes, r.body()));
		// The download is logged once, under the type name as it stands.
		assertEquals(1, count("SELECT COUNT(*) FROM bg_user_interaction WHERE TYPE = 'DOWNLOAD_HISTORY_'"));
	}

	@Test
	public void sftpServersAndTheirTransfersAreShownAndTheAS2PagesLinksOpen() throws Exception {
		// The date text these stats carry: day, month, date, time, numeric zone and year.
		String now = new java.text.SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy").format(new java.util.Date());
		FtpStats ftp = new FtpStats("127.0.0.1", "1", "ftphost/127.0.0.1", System.currentTimeMillis(), now);
		FtpStats ssh = new FtpStats("127.0.0.1", "2", "sshhost/127.0.0.1", System.currentTimeMillis(), now);
		// A transfer on the SSH server only.
		ssh.getFtpUserReports().add(new FtpReportItem("ann", "download", "TRUE", "/acme/ann/b.edi", 40, 1, now));
		AS2Stats as2 = new AS2Stats("127.0.0.1", "3", "as2host/127.0.0.1", System.currentTimeMillis());
		try {
			// The console's stats pages read these cluster maps, keyed by each stats object's
			// address key.
			SystemManager.getCluster().getMap("bg_ftp_stats").put(ftp.getIpAddressKey(), ftp);
			SystemManager.getCluster().getMap("bg_ssh_stats").put(ssh.getIpAddressKey(), ssh);
			SystemManager.getCluster().getMap("bg_as2_stats").put(as2.getIpAddressKey(), as2);
			assertTrue(get("/bridgegate/admin/servmgmt/ftpstats/list").body().contains("ftphost"));
			String sshList = get("/bridgegate/admin/servmgmt/sshstats/list").body();
			// The SSH list shows the SSH server and not the FTP one.
			assertTrue(sshList, sshList.contains("sshhost") && !sshList.contains("ftphost"));
			String chart = page(get("/bridgegate/admin/servmgmt/sshstats/chart?IPADDRESS=127.0.0.1:2"));
			// The chart page fetches its report from a URL to which the server key is appended,
			// ":" encoded as %3A.
			String report = get(chart.replaceFirst("(?s).*fetch\\('([^']*)'.*", "$1") + "127.0.0.1%3A2").body();
			assertTrue(report, report.contains("/acme/ann/b.edi"));

			String as2Pages = page(get("/bridgegate/admin/servmgmt/as2stats")) + get("/bridgegate/admin/servmgmt/as2stats/list").body();
			// Every as2stats link on the page and its list has to open without a refusal.
			java.util.regex.Matcher links = java.util.regex.Pattern.compile("href=\"(/bridgegate/admin/servmgmt/as2stats/[^\"]*)\"").matcher(as2Pages);
			while (links.find()) {
				HttpResponse<String> r = get(links.group(1).replace("&amp;", "&"));
				assertTrue(links.group(1) + ": " + r.body(), r.statusCode() == 200 && !r.body().contains("not authorized"));
			}
		} finally {
			// Runs even when an assertion fails; the other tests that fill cluster maps end the
			// same way.
			SystemManager.leaveCluster();
		}
	}

	/** A user of the console account with these rights. */
	private static User consoleUser(String name, String password, String... rights) throws Exception {
		AdminPersister ap = AdminPersister.getInstance();
		User u = new User();
		u.setUserName(name);
		// The plain password is set; AdminPersister.getUser finds the user by it later.
		u.setPassword(password);
		u.setEmail(name + "@example.com");
		// A login date, so the user's first login goes straight to the console.
		u.setLoginDate(new java.util.Date());
		for (String right : rights) {
			u.setRight(right, true);
		}
		// The console account is its one account and its default.
		u.setAccounts(Arrays.asList(ap.getAccountByName("console")));
		u.setDefaultAccountId(ap.getAccountByName("console").getAccountId());
		ap.createUser(u);
		return u;
	}

	/** A workflow of the given name (item ID 1), of no group yet. */
	private static Workflow workflow(String name) {
		HashMap<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("NAME", name);
		// Item ID 1 for the workflow itself; getDataWorkflow gives its item ID 2.
		attrs.put("ID", "1");
		return new Workflow(attrs);
	}

	/** A workflow whose one item is a GET_DATA (ID 2) with the given adapter attributes. */
	private static Workflow getDataWorkflow(String name, HashMap<String, Object> adapter) throws Exception {
		Workflow wf = workflow(name);
		HashMap<String, Object> gdAttrs = new HashMap<String, Object>();
		gdAttrs.put("ACTION", "GET_DATA");
		gdAttrs.put("ID", "2");
		// WorkflowFactory builds the item from its ACTION; GET_DATA is expected to give a GetData.
		GetData gd = (GetData) WorkflowFactory.getWfItem(gdAttrs);
		gd.setAdapterAttribMap(adapter);
		wf.addItemToList(gd);
		return wf;
	}

	/** The workflow saved in the console account's group of the given name, and the server's groups loaded again. */
	private static void saveWorkflow(String groupName, Workflow wf) throws Exception {
		WorkflowGroup group = new WorkflowGroup("console", groupName);
		group.addWorkflow(wf);
		new WorkFlowTemplateMaintenance().saveWorkflow(group, wf);
		// Reloads the server's groups so the console sees the workflow at once.
		BridgeGateController.getInstance().loadWfGroupMap();
	}

	private static int count(String sql) throws Exception {
		// Callers build the SQL; the result is the first column of the first row, so each query
		// must return a row.
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** The migration wizard's login to another server (MigrationServices.verifyLogin) posts to that server's /migration. */
	@Test
	public void migrationLoginIsAnsweredByTheServersMigrationServlet() throws Exception {
		// verifyLogin posts to base's /migration; wrong credentials give this message.
		assertEquals("The user name or password is not valid.", new com.norsalor.bridgegate.migrate.MigrationServices()
				.verifyLogin(base, "nobody", "none", java.util.Locale.US, com.norsalor.bridgegate.Version.getVersion()));
	}

	/** A password set through the emailed link (forgotPassword?_fp=) is stored, and the login page shows the login form again. */
	@Test
	public void passwordSetThroughTheEmailedLinkLeavesTheLoginPageAsItWas() throws Exception {
		String id;
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT ID FROM bg_portal_user WHERE USERNAME = 'admin'")) {
			rs.next();
			id = rs.getString(1);
		}
		// The link's _fp value is the hex of the id, "~" and the current milliseconds; for id "1"
		// and time 5 the text "1~5" becomes "317e35".
		String fp = org.apache.commons.codec.binary.Hex.encodeHexString((id + "~" + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
		// A visitor without a session, as someone following the emailed link would be.
		HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		String form = visitor.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/forgotPassword?_fp=" + fp)).GET().build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(form, form.contains("id=\"forgotPasswordForm\""));
		// PASSWORD is set again, so the admin's password stays what the other tests use.
		StringBuilder fields = new StringBuilder("password=" + URLEncoder.encode(PASSWORD, StandardCharsets.UTF_8) + "&cpassword=" + URLEncoder.encode(PASSWORD, StandardCharsets.UTF_8));
		java.util.regex.Matcher hidden = java.util.regex.Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(form);
		while (hidden.find()) {
			fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
		}
		HttpResponse<String> after = visitor.send(HttpRequest.newBuilder(URI.create(base + "/auth_bridgegate/forgotPassword"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		// After redirects the visitor is on the login page, shown with its message and its login
		// form.
		assertEquals("/auth_bridgegate/login", after.uri().getPath());
		assertTrue(after.body(), after.body().contains("id=\"msgInform\"") && after.body().contains("id=\"loginForm\""));
	}

	/** A rule's Modify link (openModify) fills the page's modify form, whose post (MODE SAVE) changes the rule. */
	@Test
	public void firewallRuleIsChangedThroughItsModifyLink() throws Exception {
		String list = page(post("/bridgegate/admin/servmgmt/firewall/edit", "MODE", "SAVENEW", "fwr_hostip_0", "127.0.0.3", "fwr_port_0", "8081",
				"fwr_protocol_0", "HTTP", "fwr_descr_0", "rule to change"));
		// Captures the rule's id, openModify's first argument, for the rule of this address.
		java.util.regex.Matcher link = java.util.regex.Pattern.compile("openModify\\('(\\d+)','127\\.0\\.0\\.3'").matcher(list);
		// find() has to run here before group(1) is read below.
		assertTrue(list, link.find() && list.contains("function openModify("));
		String form = form(list, "modifyRuleForm");
		for (String field : new String[] { "value=\"SAVE\"", "name=\"id\"", "name=\"hostip\"", "name=\"port\"", "name=\"protocol\"", "name=\"description\"" }) {
			assertTrue(form, form.contains(field));
		}
		// tag is posted empty, as the form sends it.
		page(post(action(form), "MODE", "SAVE", "id", link.group(1), "hostip", "127.0.0.3", "port", "8081",
				"protocol", "HTTP", "description", "changed rule", "tag", ""));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_firewall_rules WHERE IPADDRESS = '127.0.0.3' AND DESCRIPTION = 'changed rule'"));
	}

	/** A settings file's Edit link (fileContentClass) on the config tab shows the file in the tab's form, whose post saves it. */
	@Test
	public void configFileIsShownAndSavedThroughItsEditLinkOnTheConfigTab() throws Exception {
		File file = new File(System.getProperty("BRIDGEGATE_ROOT"), "conf/urlrewrite.xml");
		Files.write(file.toPath(), "<urlrewrite/>".getBytes(StandardCharsets.UTF_8));
		String config = page(get("/bridgegate/admin/servmgmt/clstr/config"));
		// The address in the cell before the file's name in the same row.
		String ip = config.replaceFirst("(?s).*<td>([^<]*)</td>\\s*<td>urlrewrite.xml</td>.*", "$1");
		String form = form(config, "configFileForm");
		assertTrue(config, config.contains("fileContentClass") && config.contains("fetch('/bridgegate/admin/servmgmt/clstr/configfilecontents'")
				&& form.contains("name=\"fileName\"") && form.contains("name=\"ipAddress\"") && form.contains("name=\"data\""));
		// configfilecontents answers the file's text; data names the file in this call.
		assertTrue(post("/bridgegate/admin/servmgmt/clstr/configfilecontents", "data", "urlrewrite.xml", "ipAddress", ip).body().contains("<urlrewrite/>"));
		// The form's post saves the new text into the file.
		page(post(action(form), "fileName", "urlrewrite.xml", "ipAddress", ip, "data", "<urlrewrite><rule/></urlrewrite>"));
		assertEquals("<urlrewrite><rule/></urlrewrite>", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** A BAM rule's Disable link on the rules list switches it off. */
	@Test
	public void bamRuleIsSwitchedOffFromTheRulesList() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			s.execute("INSERT INTO bg_bam_rules (NAME, RULE_TYPE, STATUS, MONITOR_ACCOUNT, MONITOR_WF_GROUP, MONITOR_WORKFLOW) "
					+ "VALUES ('stalled', 'BAM_WORKFLOW_ERRORS', 'Active', 'console', 'sales', 'orders')");
		}
		String rules = page(get("/bridgegate/dashboard/bam/rules"));
		// The Disable link in the stalled rule's row, the first one after its name.
		String off = rules.replaceFirst("(?s).*<td>stalled</td>.*?href=\"([^\"]+)\">Disable</a>.*", "$1").replace("&amp;", "&");
		// The page shown after disabling offers Enable.
		assertTrue(page(get(off)).contains(">Enable</a>"));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_bam_rules WHERE NAME = 'stalled' AND STATUS = 'InActive'"));
	}

	/** A schedule opened from the list through its Edit link is deleted from its form. */
	@Test
	public void scheduleOpenedFromTheListIsDeletedFromItsForm() throws Exception {
		page(post("/bridgegate/ops/schedadmin/sched/new", "MODE", "new", "accountName", "console", "wfGroup", "sales", "name", "Hourly", "intervalUnit", "HOUR",
				"intervalQty", "1", "wfIds", "item/sales/orders", "_enabled", "on", "enabled", "true"));
		String list = page(post("/bridgegate/ops/schedadmin/sched", "SCHEDULE_STATUS", "SCHEDULE_ALL"));
		// The Edit link in the hourly row.
		String form = page(get(list.replaceFirst("(?s).*<td>hourly</td>.*?href=\"(/bridgegate/ops/schedadmin/sched/edit[^\"]+)\".*", "$1")));
		String delete = form(form, "schedDelete");
		// The schedule's SCHED value from the delete form's field.
		page(post(action(delete), "SCHED", delete.replaceFirst("(?s).*name=\"SCHED\" value=\"([^\"]*)\".*", "$1")));
		org.junit.Assert.assertNull(new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl().getSchedule(new HashMap(), AdminPersister.getInstance().getAccountByName("console"),
				"hourly", "sales", null).get("SCHEDULE_MODEL"));
	}

	/** A pool's Reload link on the database pools page closes and forgets that pool. */
	@Test
	public void databasePoolIsReloadedFromThePoolsPage() throws Exception {
		Map<String, String> attrs = new HashMap<String, String>();
		// Its own URL, with reloaded=1, makes a pool separate from the console's.
		attrs.put("JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_test_console?reloaded=1");
		attrs.put("USERNAME", "root");
		// The identity token names the pool on the pools page.
		String token = DBPool.createInstance(attrs).getIdentityToken();
		String pools = page(get("/bridgegate/admin/servmgmt/dbpool"));
		// Pattern.quote keeps the token's characters literal; the first Reload link after it is
		// the pool's.
		page(get(pools.replaceFirst("(?s).*identityToken=" + java.util.regex.Pattern.quote(token) + ".*?<a href=\"([^\"]+)\">Reload</a>.*", "$1").replace("&amp;", "&")));
		assertFalse(DBPool.getPoolProperties().stream().anyMatch(p -> token.equals(p.getProperty("identityToken"))));
	}

	/** A port's Clear link on the BAM connections page forgets that port's counted checks. */
	@Test
	@SuppressWarnings("unchecked")
	public void bamConnectionStatsOfOnePortAreClearedFromItsRow() throws Exception {
		HashMap<String, Object> adapter = new HashMap<String, Object>();
		adapter.put("ADAPTER_TYPE", "BridgeGateSocket");
		adapter.put("PORT", "65011");
		Workflow wf = getDataWorkflow("listening", adapter);
		wf.setService(new com.norsalor.bridgegate.services.Service("console", "sockets", "listening"));
		saveWorkflow("sockets", wf);
		com.norsalor.bridgegate.bam.ConnectionStatsMonitor monitor = com.norsalor.bridgegate.bam.ConnectionStatsMonitor.getInstance();
		// The monitor's private stats map, port to an array of numbers, is filled by reflection to
		// give the page a row; the four numbers stand as they are and only the port matters to the
		// check.
		java.lang.reflect.Field stats = monitor.getClass().getDeclaredField("stats");
		stats.setAccessible(true);
		((Map<Integer, long[]>) stats.get(monitor)).put(65011, new long[] { 3, 0, 1, System.currentTimeMillis() });
		String conn = page(get("/bridgegate/dashboard/bam/conn"));
		// The Clear link of that port's row.
		page(get(conn.replaceFirst("(?s).*<td>65011</td>.*?<a href=\"([^\"]+)\">Clear</a>.*", "$1").replace("&amp;", "&")));
		assertFalse(monitor.getAllConnectionStats().stream().anyMatch(c -> "65011".equals(c.getListeningPort())));
	}

	/** An AS2 server's Clear link on the AS2 page has that server set its totals back to zero. */
	@Test
	public void as2ServerStatsAreClearedFromItsRow() throws Exception {
		java.util.concurrent.atomic.AtomicInteger cleared = new java.util.concurrent.atomic.AtomicInteger();
		com.sun.net.httpserver.HttpServer as2 = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		// Counts every request to /clearstats and answers 200 with no body (-1).
		as2.createContext("/clearstats", x -> {
			cleared.incrementAndGet();
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		as2.start();
		// The stats carry the fake server's port, so the console's clear request reaches it.
		AS2Stats stats = new AS2Stats("127.0.0.1", String.valueOf(as2.getAddress().getPort()), "as2clear/127.0.0.1", System.currentTimeMillis());
		try {
			SystemManager.getCluster().getMap("bg_as2_stats").put(stats.getIpAddressKey(), stats);
			assertTrue(page(get("/bridgegate/admin/servmgmt/as2stats")).contains("function loadAS2Stats(url)"));
			String list = get("/bridgegate/admin/servmgmt/as2stats/list").body();
			// The Clear link the page loads through loadAS2Stats; fetched directly it must answer
			// the stats fragment.
			HttpResponse<String> r = get(list.replaceFirst("(?s).*<a href=\"([^\"]+)\" onclick=\"loadAS2Stats\\(this.href\\); return false;\">Clear</a>.*", "$1").replace("&amp;", "&"));
			assertTrue(r.body(), r.statusCode() == 200 && r.body().contains("id=\"as2Stats\""));
			// The clear reached the server exactly once.
			assertEquals(1, cleared.get());
		} finally {
			SystemManager.leaveCluster();
			as2.stop(0);
		}
	}

	/** The tracking reports tab leads to the report chooser, whose Rows form sends the rows' filter to the list. */
	@Test
	public void trackingReportChosenFromItsTabIsListedThroughItsFilter() throws Exception {
		trackingReport("shipments", "SHIP_NO", "('SH-1'), ('SH-2')");
		String tab = page(get("/bridgegate/dashboard/treports/trackreport"));
		// The chooser link's post names the report as account~name.
		String view = page(post(tab.replaceFirst("(?s).*id=\"chooseTrackingReport\" href=\"([^\"]+)\".*", "$1"), "selectedtrackingreport", "console~shipments"));
		String form = form(view, "trackReportRows");
		// The filter's fields share a suffix, taken from the trfltrby field.
		String n = form.replaceFirst("(?s).*name=\"trfltrby\\.([^\"]+)\".*", "$1");
		assertTrue(form, form.contains("<option value=\"SHIP_NO\"") && form.contains("<option value=\"EQ\"") && form.contains("name=\"trfltrval." + n + "\""));
		// Filter SHIP_NO equal to SH-2, which only one of the two rows matches.
		String list = page(post(action(form), "selectedtrackingreport", "console~shipments",
				"trfltrby." + n, "SHIP_NO", "trfltrop." + n, "EQ", "trfltrval." + n, "SH-2"));
		assertTrue(list, list.contains("<span id=\"totalRecords\">1</span>"));
	}

	/** Over all accounts, a new account's Delete link opens its form, whose fields (its administrator's new default account among them) delete it. */
	@Test
	public void accountIsDeletedThroughTheFormItsDeleteLinkOpens() throws Exception {
		String view = null;
		// Two new accounts; view keeps the page of the last, umbrella.
		for (String name : new String[] { "stark", "umbrella" }) {
			view = page(post("/bridgegate/admin/usracc/acc/new", "MODE", "new", "accountName", name, "accountStatus", "ACTIVE", "accountAdminUser.userName", name + "admin",
					"accountAdminUser.password", "Account-Secret-1", "accountAdminUser.cpassword", "Account-Secret-1", "accountAdminUser.usrPermissions", "TRANSACTION_RIGHTS", "SUBMIT", "Save"));
		}
		// All accounts are made active so the delete form offers other accounts; finally sets the
		// console account back.
		post("/bridgegate/call/grp/setActiveAccount", "arg0", "ALL");
		try {
			String form = form(page(get(view.replaceFirst("(?s).*id=\"deleteAccount\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&"))), "accountForm");
			List<String> fields = new ArrayList<String>();
			// Each field's name with its value, or for a select its first option's value, as a
			// browser would post the untouched form.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s)name=\"([^\"]+)\"(?: value=\"([^\"]*)\"|>\\s*<option value=\"([^\"]*)\")").matcher(form);
			while (m.find()) {
				fields.addAll(Arrays.asList(m.group(1), m.group(2) != null ? m.group(2) : m.group(3)));
			}
			post(action(form), fields.toArray(new String[0]));
		} finally {
			post("/bridgegate/call/grp/setActiveAccount", "arg0", AdminPersister.getInstance().getAccountByName("console").getAccountId());
		}
		// The account is marked DELETED, not removed.
		assertEquals(1, count("SELECT COUNT(*) FROM bg_accounts WHERE ACCOUNT_NAME = 'umbrella' AND STATUS = 'DELETED'"));
	}

	/** The chart page of a day and time span asks memChartView for that span's statistics, each bound as one date-time. */
	@Test
	public void serverChartPageRequestsTheStatisticsOfItsSpan() throws Exception {
		String ip = BridgeGateController.getInstance().getIpAddress();
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// One record at 10:30 with 7 transactions, inside the 10:00 to 10:45 span posted
			// below.
			s.execute("INSERT INTO bg_server_stats (SERVER_NAME, IP_ADDRESS, RECORD_TIME, THREAD_COUNT, TRANSACTION_COUNT, TOTAL_MEMORY, FREE_MEMORY, CPU_PERCENTAGE) "
					+ "VALUES ('bg', '" + ip + "', '2026-01-02 10:30:00', 3, 7, 3145728, 1048576, 1.0)");
		}
		String chart = page(post("/bridgegate/admin/servmgmt/clstr/chart", "SERVER_IP", ip, "START_DATE", "2026-01-02", "START_TIME", "10:00",
				"END_DATE", "2026-01-02", "END_TIME", "10:45"));
		// The data URL from the chart's data-src attribute.
		String data = get(chart.replaceFirst("(?s).*id=\"chartData\" data-src=\"([^\"]+)\".*", "$1").replace("&amp;", "&")).body();
		assertTrue(data, data.contains("_Total_Transactions\":\"7\""));
	}

	/** With pausing shown, the server list's Pause processing link pauses this server's processing. */
	@Test
	public void processingIsPausedFromTheServerList() throws Exception {
		// Saved here and restored in finally.
		boolean enabled = BridgeGateController.isBridgeGateSchedulerEnabled();
		// The flag shows the Pause processing link on the server list; it is set back in finally.
		BridgeGateController.showPauseProcessing = true;
		BridgeGateController.setBridgeGateSchedulerEnabled(true);
		try {
			String list = page(get("/bridgegate/admin/servmgmt/clstr/list"));
			page(get(list.replaceFirst("(?s).*href=\"([^\"]+)\">Pause processing<.*", "$1").replace("&amp;", "&")));
			// Pausing turns the scheduler off.
			assertFalse(BridgeGateController.isBridgeGateSchedulerEnabled());
		} finally {
			BridgeGateController.showPauseProcessing = false;
			BridgeGateController.setBridgeGateSchedulerEnabled(enabled);
		}
	}

	/** The FTP transfers page's user filter lists that user's transfers; the header keeps the logged-in user. */
	@Test
	public void ftpTransfersOfTheUserTheChartPageSendsAreListed() throws Exception {
		String now = new java.text.SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy").format(new java.util.Date());
		// Two users' transfers on one server.
		FtpStats ftp = new FtpStats("127.0.0.1", "4", "ftpusers/127.0.0.1", System.currentTimeMillis(), now);
		ftp.getFtpUserReports().add(new FtpReportItem("ann", "download", "TRUE", "/acme/ann/a.edi", 40, 1, now));
		ftp.getFtpUserReports().add(new FtpReportItem("bob", "download", "TRUE", "/acme/bob/b.edi", 40, 1, now));
		try {
			SystemManager.getCluster().getMap("bg_ftp_stats").put(ftp.getIpAddressKey(), ftp);
			String form = form(page(get("/bridgegate/admin/servmgmt/ftpstats/chart?IPADDRESS=127.0.0.1:4")), "transferUser");
			assertTrue(form, form.contains("name=\"IPADDRESS\" value=\"127.0.0.1:4\"") && form.contains("name=\"USER_NAME\""));
			// The user filter is sent as the form's GET query.
			String chart = page(get(action(form) + "?IPADDRESS=127.0.0.1%3A4&USER_NAME=ann"));
			// The header keeps the logged-in admin, not the filtered user ann.
			assertTrue(chart, chart.contains("<span id=\"userName\">admin</span>"));
			String report = get(chart.replaceFirst("(?s).*fetch\\('([^']*)'.*", "$1") + "127.0.0.1%3A4").body();
			// Only ann's transfer is listed.
			assertTrue(report, report.contains("/acme/ann/a.edi") && !report.contains("/acme/bob/b.edi"));
		} finally {
			SystemManager.leaveCluster();
		}
	}

	/** The AS2 messages page sends an AS2 id and a limit: the newest message of that id is listed. */
	@Test
	public void as2MessagesOfAnIdAreListedUpToTheLimitTheirPageSends() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// Three messages: ACME at 10:00 and 11:00, BETA at 12:00; ACME with limit 1 should
			// list only the newer ACME one.
			s.execute("INSERT INTO bg_as2_messages (MESSAGE_ID, SERVER_IP, ACCOUNT, SENDER_ID, BG_TIMESTAMP) VALUES ('<a1@x>', '127.0.0.1', 'console', 'ACME', "
					+ "'2026-01-01 10:00:00'), ('<a2@x>', '127.0.0.1', 'console', 'ACME', '2026-01-01 11:00:00'), ('<b1@x>', '127.0.0.1', 'console', 'BETA', '2026-01-01 12:00:00')");
		}
		AS2Stats as2 = new AS2Stats("127.0.0.1", "5", "as2msgs/127.0.0.1", System.currentTimeMillis());
		try {
			SystemManager.getCluster().getMap("bg_as2_stats").put(as2.getIpAddressKey(), as2);
			// The first form of the view page.
			String form = get("/bridgegate/admin/servmgmt/as2stats/view?IPADDRESS=127.0.0.1%3A5").body().replaceFirst("(?s).*(<form.*?</form>).*", "$1");
			// The AS2 id field's full name, which begins with AS2_ID.
			String id = form.replaceFirst("(?s).*name=\"(AS2_ID[^\"]*)\".*", "$1");
			assertTrue(form, id.startsWith("AS2_ID") && form.contains("name=\"limit\""));
			String list = get(action(form) + "?IPADDRESS=127.0.0.1%3A5&" + id + "=ACME&limit=1").body();
			// Message ids appear HTML-escaped.
			assertTrue(list, list.contains("&lt;a2@x&gt;") && !list.contains("&lt;a1@x&gt;") && !list.contains("&lt;b1@x&gt;"));
		} finally {
			SystemManager.leaveCluster();
		}
	}

	/** The BAM connections page's boxes, unticked, come back unticked: the controller hides no duplicate or compliant port. */
	@Test
	public void bamConnectionsPageSendsItsUntickedHideBoxes() throws Exception {
		String form = form(page(get("/bridgegate/dashboard/bam/conn")), "bamConnFilter");
		// hideDupe is ticked by default.
		assertTrue(form, form.contains("name=\"hideDupe\" value=\"hideDupe\" checked") && form.contains("name=\"fromPage\""));
		// Only fromPage is posted, since unticked boxes send no field.
		String again = page(post(action(form), "fromPage", form.replaceFirst("(?s).*name=\"fromPage\" value=\"([^\"]*)\".*", "$1")));
		// Both boxes come back unticked.
		assertTrue(again, again.contains("name=\"hideDupe\" value=\"hideDupe\" />") && again.contains("name=\"hideCompliant\" value=\"hideCompliant\" />"));
	}

	/** The BAM notifications page's filter lists the events of the ticked status and the workflow. */
	@Test
	public void bamEventsOfAStatusAndAWorkflowAreListedThroughTheirPagesFilter() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// Two events of picking, ALERT and WARN, and one ALERT of packing.
			s.execute("INSERT INTO bg_bam_event_history (RULE_NAME, MONITOR_ACCOUNT, MONITOR_WF_GROUP, MONITOR_WORKFLOW, STATUS, MESSAGE) VALUES "
					+ "('r', 'console', 'sales', 'picking', 'ALERT', 'picking late'), ('r', 'console', 'sales', 'picking', 'WARN', 'picking slow'), "
					+ "('r', 'console', 'sales', 'packing', 'ALERT', 'packing late')");
		}
		String form = form(page(get("/bridgegate/dashboard/bam/notif")), "bamNotifFilter");
		assertTrue(form, form.contains("name=\"BAMFILTER\" value=\"ALERT\"") && form.contains("name=\"WORKFLOW_\""));
		// ALERT and picking match only "picking late".
		String list = page(post(action(form), "BAMFILTER", "ALERT", "WORKFLOW_", "picking"));
		assertTrue(list, list.contains("picking late") && !list.contains("picking slow") && !list.contains("packing late"));
	}

	/** The BAM rules page's filter lists the rules of the ticked status and the workflow. */
	@Test
	public void bamRulesOfAStatusAndAWorkflowAreListedThroughTheirPagesFilter() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// Active and inactive rules of feeds and an inactive rule of misc.
			s.execute("INSERT INTO bg_bam_rules (NAME, RULE_TYPE, STATUS, MONITOR_ACCOUNT, MONITOR_WF_GROUP, MONITOR_WORKFLOW) VALUES "
					+ "('feedon', 'BAM_WORKFLOW_ERRORS', 'Active', 'console', 'sales', 'feeds'), ('feedoff', 'BAM_WORKFLOW_ERRORS', 'InActive', 'console', 'sales', 'feeds'), "
					+ "('miscoff', 'BAM_WORKFLOW_ERRORS', 'InActive', 'console', 'sales', 'misc')");
		}
		String form = form(page(get("/bridgegate/dashboard/bam/rules")), "bamRulesFilter");
		assertTrue(form, form.contains("name=\"BAMFILTER\" value=\"InActive\"") && form.contains("name=\"WORKFLOW_\""));
		// InActive and feeds match only feedoff.
		String list = page(post(action(form), "BAMFILTER", "InActive", "WORKFLOW_", "feeds"));
		assertTrue(list, list.contains("<td>feedoff</td>") && !list.contains("<td>feedon</td>") && !list.contains("<td>miscoff</td>"));
	}

	/** The workflow logging page's filter lists the loggers of that workflow. */
	@Test
	public void workflowLoggersOfAWorkflowAreListedThroughTheirPagesFilter() throws Exception {
		// Workflow loggers are named bg.wf. followed by account/group/workflow.
		org.apache.logging.log4j.core.config.Configurator.setLevel("bg.wf.console/sales/restock", org.apache.logging.log4j.Level.DEBUG);
		org.apache.logging.log4j.core.config.Configurator.setLevel("bg.wf.console/sales/refunds", org.apache.logging.log4j.Level.DEBUG);
		String ip = BridgeGateController.getInstance().getIpAddress();
		String form = form(page(get("/bridgegate/admin/servmgmt/clstr/logworkflow?SERVER_IP=" + ip)), "wfLoggerFilter");
		assertTrue(form, form.contains("name=\"SERVER_IP\" value=\"" + ip + "\"") && form.contains("name=\"WORKFLOW_\""));
		// The filter is sent as the form's GET query.
		String list = page(get(action(form) + "?SERVER_IP=" + ip + "&WORKFLOW_=restock"));
		assertTrue(list, list.contains("console/sales/restock") && !list.contains("console/sales/refunds"));
	}

	@Test
	public void cloudUserLandsOnItsFileListingAfterTheCloudLogin() throws Exception {
		// A console user with cloud rights only.
		consoleUser("clouder", "Clouder-Secret-1", "CLOUDDRIVE_RIGHTS");
		HttpClient own = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		// The cloud login has its own path.
		HttpResponse<String> r = own.send(HttpRequest.newBuilder(URI.create(base + "/auth_cloud/login")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("userName=clouder&password=Clouder-Secret-1&localePref=en_US")).build(), HttpResponse.BodyHandlers.ofString());
		// After redirects the user is on the file listing.
		assertTrue(r.uri().getPath(), r.uri().getPath().startsWith("/cloud/fileListing"));
		assertTrue(r.statusCode() + r.body(), r.statusCode() == 200 && r.body().contains("id=\"cloudFiles\"") && r.body().contains("clouder"));
	}

	/** In a session of one account, an account's delete form offers that account as its users' new default account. */
	@Test
	public void accountDeleteFormOffersTheSessionsOneAccountAsItsUsersNewDefault() throws Exception {
		// wayne's page after saving holds its delete link.
		String view = page(post("/bridgegate/admin/usracc/acc/new", "MODE", "new", "accountName", "wayne", "accountStatus", "ACTIVE", "accountAdminUser.userName", "wayneadmin",
				"accountAdminUser.password", "Account-Secret-1", "accountAdminUser.cpassword", "Account-Secret-1", "accountAdminUser.usrPermissions", "TRANSACTION_RIGHTS", "SUBMIT", "Save"));
		String form = page(get(view.replaceFirst("(?s).*id=\"deleteAccount\" href=\"([^\"]+)\".*", "$1").replace("&amp;", "&")));
		String console = AdminPersister.getInstance().getAccountByName("console").getAccountId();
		// The select's first option is the console account, by id and name.
		assertTrue(form, form.matches("(?s).*<select name=\"defaultNewAccount\">\\s*<option value=\"" + console + "\">console</option>.*"));
	}

	/** A schedule of two calendars gets its row's own calendars link on the list. */
	@Test
	public void scheduleListGivesEachRowsCalendarsLinkItsRowNumber() throws Exception {
		// Two empty calendars of the console account.
		new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl().addOrReplaceCalendar("console", "closed", new org.quartz.impl.calendar.HolidayCalendar(), null);
		new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl().addOrReplaceCalendar("console", "audits", new org.quartz.impl.calendar.HolidayCalendar(), null);
		// calendarNames is sent twice, once per calendar.
		page(post("/bridgegate/ops/schedadmin/sched/new", "MODE", "new", "accountName", "console", "wfGroup", "sales", "name", "Twocals", "intervalUnit", "DAY",
				"intervalQty", "1", "wfIds", "item/sales/orders", "calendarNames", "closed", "calendarNames", "audits", "_enabled", "on", "enabled", "true"));
		String list = page(post("/bridgegate/ops/schedadmin/sched", "SCHEDULE_STATUS", "SCHEDULE_ALL"));
		// The row from the twocals cell to its end.
		String row = list.replaceFirst("(?s).*(<td>twocals</td>.*?</tr>).*", "$1");
		// The calendars link's id ends in a number, and the popup call is passed the same id.
		assertTrue(row, row.contains("audits") && row.matches("(?s).*<a id=\"calendarName\\d+\" onclick=\"popWindowCntrd\\(.*,'calendarName\\d+'\\)\".*"));
	}

	/** A trading partner is created through the partner page's new form, shown chosen, given a key and rid of it, and deleted through its delete form. */
	@Test
	public void tradingPartnerIsCreatedAndDeletedThroughItsPageForms() throws Exception {
		String page = page(get("/bridgegate/admin/repomgmt/tpform"));
		// The new-partner form's hidden fields, with the partner's name in usrInput.
		List<String> fields = hiddenFields(page, "tpNew");
		fields.add("usrInput");
		fields.add("hooli");
		String shown = page(post(action(form(page, "tpNew")), fields.toArray(new String[0])));
		// Rows are kept per key, so any count above zero shows the partner exists.
		assertTrue(count("SELECT COUNT(*) FROM bg_trading_partners WHERE TRADING_PARTNER = 'hooli'") > 0);
		// The key forms are taken from the page the creation showed.
		List<String> key = hiddenFields(shown, "tpKeyNew");
		key.addAll(Arrays.asList("usrInput", "ISA08"));
		page(post(action(form(shown, "tpKeyNew")), key.toArray(new String[0])));
		assertEquals(1, count("SELECT COUNT(*) FROM bg_trading_partners WHERE TRADING_PARTNER = 'hooli' AND FIELD_KEY = 'ISA08'"));
		// The tpKeyDelete form's hidden fields with the chosen key.
		key = hiddenFields(shown, "tpKeyDelete");
		key.addAll(Arrays.asList("selectedTpKey", "ISA08"));
		page(post(action(form(shown, "tpKeyDelete")), key.toArray(new String[0])));
		assertEquals(0, count("SELECT COUNT(*) FROM bg_trading_partners WHERE FIELD_KEY = 'ISA08'"));
		// The delete form's hidden fields are exactly mode deletetp and the partner.
		assertEquals(Arrays.asList("mode", "deletetp", "selectedTp", "hooli"), hiddenFields(shown, "tpDelete"));
		page(post(action(form(shown, "tpDelete")), hiddenFields(shown, "tpDelete").toArray(new String[0])));
		// No row of the partner is left.
		assertEquals(0, count("SELECT COUNT(*) FROM bg_trading_partners WHERE TRADING_PARTNER = 'hooli'"));
	}

	/** The page's form of that id. */
	private static String form(String page, String id) {
		// The leading greedy ".*" takes the last form with this id; the lazy ".*?" ends it at its
		// first </form>.
		String form = page.replaceFirst("(?s).*(<form id=\"" + id + "\".*?</form>).*", "$1");
		// With no such form replaceFirst returns the page unchanged, which fails this check with
		// the page as its message.
		assertTrue(page, form.startsWith("<form id=\"" + id + "\""));
		return form;
	}

	/** The action of the form. */
	private static String action(String form) {
		// The greedy match takes the last action attribute in the string; callers pass one form.
		String action = form.replaceFirst("(?s).*action=\"([^\"]+)\".*", "$1");
		// An action has to be a path on this server.
		assertTrue(form, action.startsWith("/"));
		return action;
	}

	/** The names and values of the hidden fields of the page's form of that id. */
	private static List<String> hiddenFields(String page, String id) {
		List<String> fields = new ArrayList<String>();
		// Only hidden inputs whose attributes come in the order type, name, value are found.
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form(page, id));
		while (hidden.find()) {
			fields.add(hidden.group(1));
			// Values are unescaped so they are posted as a browser would; names and values
			// alternate as post expects.
			fields.add(StringEscapeUtils.unescapeHtml(hidden.group(2)));
		}
		return fields;
	}

	/** A shared file of more than 2 GB (its BIGINT size) is listed with its size on the cloud tab's shared links page. */
	@Test
	public void sharedLinkOfAFileOverTwoGigabytesIsListedWithItsSize() throws Exception {
		String id;
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			// 3221225472 bytes is 3 × 1073741824, above int's 2147483647, so the size needs the
			// BIGINT column.
			s.execute("INSERT INTO bg_cloud_file (FILENAME, DIRECTORY, SIZE, ACCOUNT, SOURCE_USER) VALUES ('huge.iso', 'admin/big', 3221225472, 'admin', 'admin')");
			ResultSet rs = s.executeQuery("SELECT MAX(ID) FROM bg_cloud_file WHERE FILENAME = 'huge.iso'");
			rs.next();
			id = rs.getString(1);
		}
		// A share link of the file, so the shared links page lists it.
		com.norsalor.bridgegate.db.CloudPersister.getInstance().insertShareLink(id, "hugelink", null, "jo@example.com", false, false);
		String links = page(get("/bridgegate/ops/clouddrive/cloud/sharedlinks"));
		// The file's row shows its size as 3 GB.
		assertTrue(links, links.replaceFirst("(?s).*(huge\\.iso.*?</tr>).*", "$1").contains("<td>3 GB</td>"));
	}
}
