/*
 * Tests web console controllers and cloud servlets directly against a real MariaDB database,
 * recreated in @BeforeClass, and a cluster joined there. Statistics objects are put into the
 * cluster maps "bg_as2_stats" and "bg_ftp_stats", where the controllers read them. resolver() maps
 * one request path to one handler method name, so a multi-action controller's handleRequest
 * dispatches to that method; page() adds the empty active-accounts list the pages expect in the
 * session. Cloud tests begin with uploadByPlugin and copy its session, which holds the logged-in
 * cloud user, into later requests. The database, FTP root and cluster are shared, so assertions
 * find their own rows by file name.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudFileLink;
import com.norsalor.bridgegate.clustering.SoftwareInstall;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.web4.as2.mvc.AS2MgrController;
import com.norsalor.bridgegate.web4.as2.svc.AS2ServiceImpl;
import com.norsalor.bridgegate.web4.cloud.mvc.BrandingFormController;
import com.norsalor.bridgegate.web4.cloud.mvc.CloudFileListingController;
import com.norsalor.bridgegate.web4.cloud.mvc.CloudMgrController;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.ftp.mvc.FtpMgrController;
import com.norsalor.bridgegate.web4.ftp.svc.FtpServiceImpl;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.servlet.CloudUploadServlet;
import com.norsalor.bridgegate.web4.servlet.CloudViewServlet;
import com.norsalor.bridgegate.web4.support.mvc.SupportMgrController;
import com.norsalor.bridgegate.web4.support.svc.SupportServiceImpl;
import com.guhesan.querycrypt.QueryCrypt;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;

/**
 * The AS2 and FTP pages (on the statistics the servers publish to the cluster), the service pack
 * upload and the cloud drive's upload and view servlets, on the test database bg_test_p8 (MariaDB 127.0.0.1:3306).
 */
public class P8PagesTest {
	/**
	 * Base URL with no database, so that sql() can append one, or nothing for server-level
	 * statements such as DROP DATABASE.
	 */
	private static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
	/**
	 * The temporary install root; tests check uploaded and staged files beneath it.
	 */
	private static File root;

	@BeforeClass
	public static void server() throws Exception {
		// Dropping the database first means the schema is applied to an empty database on every
		// class run.
		sql("DROP DATABASE IF EXISTS bg_test_p8", "");
		// Closes any pool left by earlier test classes before the new settings take effect.
		DBPool.shutdown();
		root = Files.createTempDirectory("bg_p8").toFile();
		new File(root, "conf").mkdirs();
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		// createDatabaseIfNotExist lets the first connection recreate the database dropped above.
		p.setProperty("DB.JDBCURL", DB + "bg_test_p8?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		p.setProperty("ADMIN_INITIAL_PASSWORD", "P8-Admin-Secret");
		p.setProperty("CLUSTER_NAME", "bg-p8-test");
		p.setProperty("CLUSTER_PORT", "5781");
		// The cloud drive stores user files beneath this folder, for example
		// ftproot/admin/in/hello.txt.
		p.setProperty("FTP_USER_ROOT", new File(root, "ftproot").getPath());
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		// Reads the settings file just written; schema creation and cluster join follow in that
		// order.
		BridgeGateController.createInstance(root.getAbsolutePath());
		SchemaMigratorUtil.applySchema();
		SystemManager.getCluster();
	}

	@AfterClass
	public static void stop() {
		// Clears the active flag, leaves the cluster and closes the pool once every test has run.
		BridgeGateController.setServerActive(false);
		SystemManager.leaveCluster();
		DBPool.shutdown();
	}

	/**
	 * Runs a statement on a fresh JDBC connection, outside the pool. A statement starting with
	 * uppercase "SELECT" returns the first column of its first row as an int, or -1 when no row
	 * comes back. Any other statement returns its update count.
	 */
	private static int sql(String statement, String db) throws Exception {
		try (Connection c = DriverManager.getConnection(DB + db, "root", ""); Statement s = c.createStatement()) {
			if (statement.startsWith("SELECT")) {
				ResultSet rs = s.executeQuery(statement);
				return rs.next() ? rs.getInt(1) : -1;
			}
			return s.executeUpdate(statement);
		}
	}

	/**
	 * The resolver maps this single path to the method name, which is why each test sets one up
	 * for the exact URI it requests.
	 */
	private static PropertiesMethodNameResolver resolver(String path, String method) {
		PropertiesMethodNameResolver r = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		p.setProperty(path, method);
		r.setMappings(p);
		return r;
	}

	private static ServletFakes page(String method, String uri, String... params) {
		ServletFakes f = new ServletFakes(method, uri, params);
		f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>());
		return f;
	}

	/** The fake request as a multipart POST of the file and the form fields (name, value ...), with the headers. */
	private static HttpServletRequest multipart(ServletFakes f, String fileName, byte[] content, Map<String, String> headers, String... fields) {
		// A fixed boundary works because no form value or file content in these tests contains it.
		String boundary = "p8boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come in name/value pairs; a trailing name without a value is skipped by the i + 1
		// check.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		// The file part is always named "file" and comes last, after the form fields.
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(content);
		// The closing boundary carries a trailing "--" to end the multipart body.
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		f.body = body.toByteArray();
		return new HttpServletRequestWrapper(f.request()) {
			// Only headers in the given map are visible; every other name returns null.
			public String getHeader(String name) { return headers.get(name); }
			public String getContentType() { return "multipart/form-data; boundary=" + boundary; }
			public int getContentLength() { return f.body.length; }
			public long getContentLengthLong() { return f.body.length; }
			public String getCharacterEncoding() { return "UTF-8"; }
		};
	}

	@Test
	public void as2MessageListShowsTheServersStateAndLatestMessages() throws Exception {
		HttpServer as2Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		as2Server.createContext("/status", x -> {
			byte[] b = "<p>Inbox Total Size: 12 KB<br>acme: 3</p><p>Outbox Total Size: 0</p>".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		as2Server.start();
		try {
			AS2Stats stats = new AS2Stats("localhost", String.valueOf(as2Server.getAddress().getPort()), "as2host/127.0.0.1", System.currentTimeMillis());
			// Publishes the stats into the cluster map keyed by the stats' IP key, the same key
			// the request selects with IPADDRESS.
			SystemManager.getCluster().getMap("bg_as2_stats").put(stats.getIpAddressKey(), stats);
			// One inbound message row whose sender and receiver are the AS2 ids the page should
			// list.
			sql("INSERT INTO bg_as2_messages (MESSAGE_ID, SERVER_IP, DIRECTION, STATUS, EVENT_TYPE, SENDER_ID, RECEIVER_ID, ACCOUNT, DETAILS, "
					+ "BG_TIMESTAMP) VALUES ('<m1@acme>', 'localhost', 'IN', 'SUCCESS', 4, 'ACME', 'BG', 'acme', "
					+ "'AS2_SENDER_ID=ACME<br>AS2_RECEIVER_ID=BG<br>IN_FILENAME=order.edi', NOW())", "bg_test_p8");

			AS2MgrController c = new AS2MgrController();
			c.setMethodNameResolver(resolver("/bridgegate/ops/as2/msglist", "as2msgListView"));
			c.setAS2Service(new AS2ServiceImpl());
			c.setSessionMgr(new SessionManager());
			c.setMsger(new Msger());
			c.setAs2msgListView("as2/msg_list");
			ServletFakes f = page("GET", "/bridgegate/ops/as2/msglist", "IPADDRESS", stats.getIpAddressKey());
			ModelAndView mv = c.handleRequest(f.request(), f.response());

			assertEquals("as2/msg_list", mv.getViewName());
			AS2Stats shown = (AS2Stats) mv.getModel().get("as2Stats");
			// Active because the status page answered. The inbox total is parsed from the page,
			// and the inbound ids list the receiver before the sender.
			assertTrue(shown.isActive());
			assertEquals("12 KB", shown.getInboxTotal());
			assertEquals(Arrays.asList("BG", "ACME"), shown.getAs2IdIn());
			assertEquals(1, ((List<?>) mv.getModel().get("as2StatsMsgs")).size());
		} finally {
			as2Server.stop(0);
		}
	}

	@Test
	public void as2LogWithAnEmptiedLinesFieldIsShown() throws Exception {
		AS2MgrController c = new AS2MgrController();
		c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/as2stats/report", "as2LogView"));
		c.setSessionMgr(new SessionManager());
		c.setAs2LogView("ops/as2/log");
		ServletFakes f = page("GET", "/bridgegate/admin/servmgmt/as2stats/report", "LOG_LINES_BACK", "");
		// An empty LOG_LINES_BACK is replaced by "50000" in the model.
		assertEquals("50000", c.handleRequest(f.request(), f.response()).getModel().get("LOG_LINES_BACK"));
	}

	@Test
	public void ftpReportGivesTheUsersTransfersAndTotals() throws Exception {
		// Both the stats and each report item carry the time in this pattern.
		String now = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy").format(new Date());
		FtpStats ftp = new FtpStats("127.0.0.1", "1", "ftphost/127.0.0.1", System.currentTimeMillis(), now);
		ftp.getFtpUserReports().add(new FtpReportItem("jo", "upload", "TRUE", "/acme/jo/in/a.edi", 100, 0, now));
		ftp.getFtpUserReports().add(new FtpReportItem("jo", "download", "TRUE", "/acme/jo/out/b.edi", 40, 2, now));
		// The third item belongs to another user and is the only failed transfer.
		ftp.getFtpUserReports().add(new FtpReportItem("ann", "download", "FALSE", "/acme/ann/c.edi", 7, 1, now));
		SystemManager.getCluster().getMap("bg_ftp_stats").put(ftp.getIpAddressKey(), ftp);

		FtpMgrController c = new FtpMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/call/ftp/reportView", "reportView"));
		c.setFtpService(new FtpServiceImpl());
		c.setSessionMgr(new SessionManager());
		ServletFakes f = page("POST", "/bridgegate/call/ftp/reportView");
		// These are set as request attributes rather than parameters.
		f.attributes.put("IPADDRESS", ftp.getIpAddressKey());
		f.attributes.put("USER_NAME", "jo");
		// A null ModelAndView means the controller wrote the report to the response itself.
		assertNull(c.handleRequest(f.request(), f.response()));

		JsonNode report = new ObjectMapper().readTree(f.out.toByteArray());
		assertEquals(2, report.get("gridObject").size());
		assertEquals("/acme/jo/in/a.edi", report.get("gridObject").get(0).get("path").asText());
		assertEquals(1, report.get("totalUploadCount").asLong());
		assertEquals(40, report.get("totalDownloadSize").asLong());
		// Filtering on the user leaves two rows: upload count 1, download size 40, and zero failed
		// downloads, because the failed one belongs to the other user.
		assertEquals(0, report.get("totalFailedDownloadCount").asLong());
	}

	@Test
	public void stoppingTheSftpServerRunsTheSshStopCommand() throws Exception {
		List<String> lines = new ArrayList<String>();
		LoggerConfig root = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger();
		// Collects every formatted log message on the root logger, since the stop command is only
		// visible in the log.
		AbstractAppender appender = new AbstractAppender("p8-commands", null, null, true, Property.EMPTY_ARRAY) {
			public void append(LogEvent e) { lines.add(e.getMessage().getFormattedMessage()); }
		};
		appender.start();
		root.addAppender(appender, null, null);
		try {
			FtpMgrController c = new FtpMgrController();
			c.setMethodNameResolver(resolver("/bridgegate/admin/servmgmt/sshstats", "sshStatsView"));
			c.setSessionMgr(new SessionManager());
			c.setSshStatsView("ops/ssh/stats");
			ServletFakes f = page("GET", "/bridgegate/admin/servmgmt/sshstats");
			// Using the local server's own IP as both URL and key points the stop at this server.
			String ip = SystemManager.getLocalServerStats().getIpAddress();
			f.attributes.put("MODE", "STOPSSHSERVER");
			f.attributes.put("SERVER_URL", ip);
			f.attributes.put("IPADDRESS", ip);
			c.handleRequest(f.request(), f.response());
		} finally {
			// Removed in finally so later tests' logging is not collected.
			root.removeAppender("p8-commands");
		}
		// The collected lines are printed if the command was not logged.
		assertTrue(lines.toString(), lines.contains("Running the command /bridgegate/bin/stopSSH"));
	}

	/** Uploads the file into admin's folder "in" as the cloud upload plugin does; gives the upload's request (its session has the cloud user). */
	private ServletFakes uploadByPlugin(String fileName, String content) throws Exception {
		// The upload needs an active server, and unlimited quota keeps the size check from
		// refusing it.
		BridgeGateController.setServerActive(true);
		sql("UPDATE bg_portal_user SET FTP_QUOTA_UNLIMITED = 'Y' WHERE USERNAME = 'admin'", "bg_test_p8");
		// The plugin's user and password headers are DESede-encrypted with the key below.
		Crypt crypt = new Crypt("DESede");
		String key = "CLOUD_PLUGIN_CRYPT_KEY_PLACEHOLDER";
		ServletFakes up = new ServletFakes("POST", "/cloud/upload");
		HttpServletRequest upload = multipart(up, fileName, content.getBytes(StandardCharsets.UTF_8),
				Map.of("User-Agent", "CloudUploadPlugin", "CloudUploadPluginUser", crypt.encrypt("admin", key),
						"CloudUploadPluginUserPassword", crypt.encrypt("P8-Admin-Secret", key)),
				"ACTION", "UPLOAD", "directory", "in");
		CloudUploadServlet uploadServlet = new CloudUploadServlet();
		// A ServletConfig proxy that returns null for every method is enough for init.
		uploadServlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServletConfig.class }, (p, m, a) -> null));
		uploadServlet.service(upload, up.response());
		JsonNode answer = new ObjectMapper().readTree(up.out.toByteArray());
		// The plugin's JSON answer reports 200; the whole answer is printed on failure.
		assertEquals(answer.toString(), 200, answer.get("UPLOAD_ResultCode").asInt());
		assertEquals(content, new String(Files.readAllBytes(new File(root, "ftproot/admin/in/" + fileName).toPath()), StandardCharsets.UTF_8));
		// The returned fakes' session now holds the cloud user, which later requests copy.
		return up;
	}

	@Test
	public void cloudFileUploadedByThePluginIsViewed() throws Exception {
		uploadByPlugin("hello.txt", "hello cloud");
		ServletFakes view = new ServletFakes("GET", "/cloud/view");
		// QueryCrypt.encrypt gives a name=value pair; only the value after the first '=' goes into
		// the parameter.
		String eq = QueryCrypt.encrypt(view.request(), "path=admin/in&filename=hello.txt&username=admin");
		view.params.put(QueryCrypt.PARAM, eq.substring(eq.indexOf('=') + 1));
		Map<String, String> headers = new HashMap<>();
		// Captures headers the servlet sets, so Content-Disposition can be checked.
		new CloudViewServlet().service(view.request(), new HttpServletResponseWrapper(view.response()) {
			public void setHeader(String name, String value) { headers.put(name, value); }
		});
		assertEquals("hello cloud", view.out.toString("UTF-8"));
		// the browser is given the file's name, not its path on the server
		assertEquals("inline; filename=\"hello.txt\"", headers.get("Content-Disposition"));
		// without a custom branding the cloud pages and share links take the default one
		assertEquals("http://localhost:8080", new CloudServiceImpl().getBrandingInfo().getURL());
		// MAX(ID) picks the newest hello.txt row, and exactly one view must be recorded for it.
		assertEquals(1, sql("SELECT COUNT(*) FROM bg_cloud_history WHERE ACTION = 'FILE_VIEWED' AND CLOUD_FILE_ID = "
				+ "(SELECT MAX(ID) FROM bg_cloud_file WHERE FILENAME = 'hello.txt' AND DIRECTORY = 'admin/in')", "bg_test_p8"));
	}

	@Test
	public void cloudUsersFilesAreListedAfterTheUpload() throws Exception {
		ServletFakes up = uploadByPlugin("listed.txt", "listed");
		CloudFileListingController c = new CloudFileListingController();
		c.setCloudService(new CloudServiceImpl());
		c.setSessionMgr(new SessionManager());
		ServletFakes f = new ServletFakes("GET", "/cloud/fileListing");
		// Copies the upload's session, so the listing runs as the logged-in cloud user.
		f.sessionAttributes.putAll(up.sessionAttributes);
		ModelAndView mv = c.handleRequest(f.request(), f.response());
		assertEquals("clouddrive/file_listing", mv.getViewName());
		assertTrue(((List<CloudFileHistory>) mv.getModel().get("cloudFiles")).stream()
				.anyMatch(h -> "listed.txt".equals(h.getFilename()) && "admin/in".equals(h.getDirectory())));

		ServletFakes anonymous = new ServletFakes("GET", "/cloud/fileListing");
		// Without that session user the controller returns null.
		assertNull(c.handleRequest(anonymous.request(), anonymous.response()));
	}

	/** The cloud drive tab's action (its path below the tab, its method) in the session of the upload, with the decrypted parameters. */
	private static Map<String, Object> cloudTab(CloudMgrController c, ServletFakes up, String action, String method, String... attributes) throws Exception {
		c.setMethodNameResolver(resolver("/bridgegate/ops/clouddrive/cloud" + action, method));
		ServletFakes f = page("GET", "/bridgegate/ops/clouddrive/cloud" + action);
		f.sessionAttributes.putAll(up.sessionAttributes);
		for (int i = 0; i + 1 < attributes.length; i += 2) {
			f.attributes.put(attributes[i], attributes[i + 1]);
		}
		ModelAndView mv = c.handleRequest(f.request(), f.response());
		assertEquals("ops/clouddrive/cloud", mv.getViewName());
		return mv.getModel();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cloudDriveTabCreatesAFolderAndDeletesAShareLinkAndAFile() throws Exception {
		ServletFakes up = uploadByPlugin("drive.txt", "drive");
		CloudMgrController c = new CloudMgrController();
		c.setSessionMgr(new SessionManager());
		c.setCloudService(new CloudServiceImpl());
		c.setCloudView("ops/clouddrive/cloud");
		// The root listing must include the user's "in" folder created by the upload.
		assertTrue(((List<CloudFileHistory>) cloudTab(c, up, "", "listFiles").get("cloudFiles")).stream()
				.anyMatch(h -> h.isDirectory() && "admin/in".equals(h.getDirectory())));
		cloudTab(c, up, "/createfolder", "createFolder", "dir", "admin/in", "FILE_NAME", "reports");
		List<CloudFileHistory> in = (List<CloudFileHistory>) cloudTab(c, up, "", "listFiles", "dir", "admin/in").get("cloudFiles");
		assertTrue(in.stream().anyMatch(h -> h.isDirectory() && "admin/in/reports".equals(h.getDirectory())));
		CloudFileHistory file = in.stream().filter(h -> "drive.txt".equals(h.getFilename())).findFirst().get();

		// The share link is inserted through the persister directly, so that deleting it can be
		// tested.
		CloudPersister.getInstance().insertShareLink(file.getFileID(), "p8link", null, "jo@acme.test", false, false);
		CloudFileLink link = ((List<CloudFileLink>) cloudTab(c, up, "/sharedlinks", "listSharedLinks").get("cloudLinks")).stream()
				.filter(l -> "p8link".equals(l.getLink())).findFirst().get();
		cloudTab(c, up, "/deletesharelink", "deleteSharedLink", "CLOUD_LINK_ID", link.getLinkID());
		// the file's delete link carries its row's folder and name as CloudFileHistoryDecorator builds them
		cloudTab(c, up, "/delete", "deleteFile", "dir", "admin/in", "FILE_ID", file.getFileID(),
				"DELETE_INFO", "parrow1~" + file.getFullFileDirectory() + "~" + file.getFilename());
		// Deleting the file also removes it from the FTP root on disk.
		assertFalse(new File(root, "ftproot/admin/in/drive.txt").exists());

		List<CloudFileHistory> history = (List<CloudFileHistory>) cloudTab(c, up, "/history", "fileHistory", "FILE_ID", file.getFileID()).get("cloudFiles");
		assertEquals(1, history.size());
		// One history entry carries both the link deletion and the file deletion.
		assertTrue(history.get(0).hasActionOfType("DELETE_LINK") && history.get(0).hasActionOfType("FILE_DELETE"));
		// the history's User column (CloudFileHistoryDecorator.getActivity) names who acted
		assertEquals("admin", history.get(0).getCloudHistoryList().get(0).getUser());
		// The only link this test made was deleted above.
		assertTrue(((List<CloudFileLink>) cloudTab(c, up, "/sharedlinks", "listSharedLinks").get("cloudLinks")).isEmpty());
	}

	@Test
	public void shareLinksCarryTheAddressSavedOnTheBrandingTab() throws Exception {
		ServletFakes up = uploadByPlugin("branded.txt", "branded");
		BrandingFormController branding = new BrandingFormController();
		branding.setSuccessView("redirect:/bridgegate/ops/clouddrive/branding");
		branding.setMsger(new Msger());
		ServletFakes save = page("POST", "/bridgegate/ops/clouddrive/branding", "URL", "https://files.acme.test", "defaultMessage", "",
				"shareFromEmail", "", "headerTopBGColor", "", "headerLeftBGColor", "", "imageURL", "");
		try {
			branding.handleRequest(save.request(), save.response());
			CloudMgrController c = new CloudMgrController();
			c.setSessionMgr(new SessionManager());
			c.setCloudService(new CloudServiceImpl());
			c.setCloudView("ops/clouddrive/cloud");
			// the share links page's decorator builds each link on brandURL
			assertEquals("https://files.acme.test", cloudTab(c, up, "/sharedlinks", "listSharedLinks").get("brandURL"));
		} finally {
			// Resets the custom URL so other tests see the default branding.
			sql("UPDATE bg_cloud_branding SET URL = NULL WHERE TYPE = 'CUSTOM'", "bg_test_p8");
		}
	}

	@Test
	public void cloudQuotaCountsTheFilesBelowTheUsersStartFolder() throws Exception {
		User jo = new User();
		jo.setUserName("jo");
		jo.setFTPStartDirectory("/acme");
		jo.setAddUserToFtpStartDir(true);
		jo.setFtpQuota(1);
		// 1048576 bytes under acme/jo/in lies below the start folder /acme with the user name
		// added, /acme/jo.
		sql("INSERT INTO bg_cloud_file (FILENAME, DIRECTORY, SIZE, SOURCE_USER) VALUES ('big.edi', 'acme/jo/in', 1048576, 'jo')", "bg_test_p8");
		// With a quota of 1 against those 1048576 bytes, usage comes out at 100 percent.
		assertEquals(100d, new CloudServiceImpl().getFTPQuotaUsed(jo).get("percentUsed"), 0.001);
	}

	@Test
	public void uploadedServicePackIsPutIntoTheServicePacksOfTheCluster() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			// A zip holding one three-byte ROOT.war entry is enough for the upload to accept it.
			z.putNextEntry(new ZipEntry("ROOT.war"));
			z.write(new byte[] { 1, 2, 3 });
		}
		SupportMgrController c = new SupportMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/support/updates/updates/uploadcluster", "uploadClusterView"));
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		c.setUpldUpdtView("support/updates/upload");
		c.setUpdatesView("support/updates/updates");
		ServletFakes f = page("POST", "/bridgegate/support/updates/updates/uploadcluster");
		User admin = new User();
		admin.setId("1");
		admin.setUserName("admin");
		f.sessionAttributes.put("ACTIVE_USER_MODEL", admin);
		String name = "bridgegateSP_2.3.1_240115.zip";
		// The multipart request is sent with no headers, so every getHeader returns null.
		ModelAndView mv = c.handleRequest(multipart(f, name, zip.toByteArray(), Map.of()), f.response());
		assertEquals("support/updates/upload", mv.getViewName());
		// MODE INSTALL_UPLOAD, with the stored name in FILE, is what the next step takes.
		assertEquals("INSTALL_UPLOAD", mv.getModel().get("MODE"));

		SoftwareInstall install = new SoftwareInstall();
		// Distributes the pack named in the model; any errors are printed on failure.
		install.distributeServicePack((String) mv.getModel().get("FILE"));
		assertTrue(install.getErrors().toString(), install.getErrors().isEmpty());
		assertTrue(new File(root, "servicepack/" + name).isFile());
	}

	/**
	 * The revert as the console runs it (revert page's form to installView, MODE REVERT): the earlier
	 * service pack is staged in servicepack/tmp and the revert logged. A pack that is there goes on to
	 * start the SoftwareUpgrader (installing into "/"), so the console route is run with a missing one,
	 * which stops at "could not be located" before the upgrader.
	 */
	@Test
	public void revertStagesTheEarlierServicePackAndIsLogged() throws Exception {
		String earlier = "bridgegateSP_2.3.0_231201.zip";
		new File(root, "servicepack").mkdirs();
		// The earlier pack must exist in servicepack before it can be staged.
		Files.write(new File(root, "servicepack/" + earlier).toPath(), new byte[] { 1, 2 });
		SupportServiceImpl service = new SupportServiceImpl();
		// Stages the earlier pack into servicepack/tmp, as the revert page's preparation step
		// does.
		service.PrepareRevertServicePack(earlier, Locale.US);
		assertTrue(new File(root, "servicepack/tmp/" + earlier).isFile());

		SupportMgrController c = new SupportMgrController();
		c.setMethodNameResolver(resolver("/bridgegate/support/updates/updates/install", "installView"));
		c.setSessionMgr(new SessionManager());
		c.setSupportService(service);
		ServletFakes f = page("POST", "/bridgegate/support/updates/updates/install");
		f.attributes.put("MODE", "REVERT");
		// This pack does not exist, so the route stops before the upgrader starts.
		f.attributes.put("FILE", "bridgegateSP_2.2.0_230101.zip");
		User admin = new User();
		admin.setId("1");
		admin.setUserName("admin");
		f.sessionAttributes.put("ACTIVE_USER_MODEL", admin);
		assertNull(c.handleRequest(f.request(), f.response()));
		// The console writes the answer to the response itself, which is why handleRequest returns
		// null.
		assertTrue(f.out.toString(), f.out.toString().contains("bridgegateSP_2.2.0_230101.zip could not be located"));
		// Exactly one revert is logged, even though the pack could not be located.
		assertEquals(1, sql("SELECT COUNT(*) FROM bg_user_interaction WHERE TYPE = 'SERVICE_PACK_REVERT'", "bg_test_p8"));
	}
}
