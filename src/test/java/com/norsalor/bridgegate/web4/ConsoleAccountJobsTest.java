/*
 * Runs the web console's account and login jobs against a real test database and a local GreenMail
 * server, with each request dispatched through the same handler mappings and interceptors the
 * servlet dispatcher would use. server() drops and recreates the database, writes a settings file
 * pointing at it and at the mail server, applies the schema, and builds the auth context and a
 * console context that has it as parent. Tests share that one database, mail server and pair of
 * contexts, so each inserts rows under its own names and counts mail from the number already
 * received. Most console requests go through loggedIn(), which performs a real login and copies
 * its session into a new request. Static flags such as the server's active state, mfaEnabled and
 * isShowTrackingReports are switched inside try blocks and put back in finally.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.servlet.DownloadServlet;
import com.norsalor.bridgegate.web4.servlet.HTTPInboundDataServlet;
import com.norsalor.bridgegate.web4.servlet.MigrationServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The web console's account jobs on the test database bg_test_p7jobs (MariaDB 127.0.0.1:3306), each
 * sent through the dispatcher's handler mapping as web.xml joins it: log out, forgotten and reset
 * password (mail to a GreenMail server on 127.0.0.1), two-factor set-up and check, the licence
 * upload (refused), users, accounts and authentication services, and the servlets that download a
 * client build, take inbound data and answer the migration protocol.
 */
public class ConsoleAccountJobsTest {

	/**
	 * Written as ADMIN_INITIAL_PASSWORD in the settings, so after the schema is applied it is the
	 * admin user's password every login here uses.
	 */
	private static final String PASSWORD = "p7-Jobs-Secret";
	/**
	 * Temporary directory holding the settings file, conf, and the client builds folder; the
	 * licence test checks that nothing is written under conf.
	 */
	private static File root;
	private static GreenMail mail;
	/**
	 * The auth context holds the login, password and two-factor handlers; the console context is
	 * its child and resolves shared beans from it.
	 */
	private static FileSystemXmlApplicationContext auth;
	private static FileSystemXmlApplicationContext console;

	@BeforeClass
	public static void server() throws Exception {
		// Dropping the database first means each run starts from an empty schema, since the pool's
		// URL recreates it with createDatabaseIfNotExist=true.
		try (Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS bg_test_p7jobs");
		}
		int smtpPort;
		// Binding port 0 lets the system pick a free port; the socket is closed again so GreenMail
		// can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			smtpPort = free.getLocalPort();
		}
		mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
		mail.start();
		// The pool is shut down before the controller is created from the new settings, and again
		// in stop().
		DBPool.shutdown();
		root = Files.createTempDirectory("bg_p7jobs").toFile();
		new File(root, "conf").mkdirs();
		// These properties become the settings file the controller reads; the SMTP server points
		// at GreenMail and the link base is what the mailed reset link is built on.
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		p.setProperty("DB.JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_test_p7jobs?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		p.setProperty("ADMIN_INITIAL_PASSWORD", PASSWORD);
		p.setProperty("SYSADMIN_SMTP_SERVER", "127.0.0.1:" + smtpPort);
		p.setProperty("SYSADMIN_EMAIL", "bridgegate@127.0.0.1");
		p.setProperty("PASSWORD_ASSIST_LINK_URL", "http://127.0.0.1:8080");
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		// Must run after the settings file exists, because the controller is created from the
		// directory holding it, and before applySchema and any sql() call, which go through
		// DBPool.
		BridgeGateController.createInstance(root.getAbsolutePath());
		SchemaMigratorUtil.applySchema();
		// Gives admin an email address for mail and a default account, p7jobs, which several tests
		// look up by name and the single-account test expects to be chosen.
		sql("INSERT INTO bg_accounts (ACCOUNT_NAME) VALUES ('p7jobs')");
		sql("UPDATE bg_portal_user SET LOGIN_DATE = NOW(), EMAIL = 'admin@127.0.0.1', DEFAULT_ACCOUNT_ID = (SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs') WHERE USERNAME = 'admin'");
		// The auth context is refreshed at construction; the console one is built with refresh set
		// to false so a post-processor can be added before its beans are created.
		auth = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml", "src/main/webapp/WEB-INF/auth-servlet.xml");
		// the console's handlers without its views (Tiles needs the web app's servlet context)
		console = new FileSystemXmlApplicationContext(new String[] { "src/main/webapp/WEB-INF/bridgegate-servlet.xml" }, false, auth);
		// Removing the definition must happen before refresh(), since once refreshed the context
		// would already have tried to create the Tiles bean.
		console.addBeanFactoryPostProcessor(f -> ((BeanDefinitionRegistry) f).removeBeanDefinition("tilesConfigurer"));
		console.refresh();
		// Marks the server active for all tests; the licence test turns it off and restores it in
		// its finally block.
		BridgeGateController.setServerActive(true);
	}

	@AfterClass
	public static void stop() {
		// Contexts are closed child first, then parent, then the mail server and pool.
		BridgeGateController.setServerActive(false);
		console.close();
		auth.close();
		mail.stop();
		DBPool.shutdown();
	}

	/**
	 * Runs one statement on a pooled connection; used for setup rows that the web pages are then
	 * asked about.
	 */
	private static void sql(String statement) throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	/**
	 * Returns the first column of the first row as text, or null when the query finds no row, so
	 * tests use null to mean that no matching row exists.
	 */
	private static String value(String query) throws Exception {
		try (Connection c = DBPool.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** The request through the dispatcher's handler mapping, its interceptors and the handler it names. */
	private static ModelAndView dispatch(FileSystemXmlApplicationContext dispatcher, ServletFakes f, HttpServletRequest request) throws Exception {
		// The first mapping that returns a chain wins and later mappings are not asked; if none
		// matches, chain stays null and the next loop throws a NullPointerException.
		HandlerExecutionChain chain = null;
		for (HandlerMapping m : dispatcher.getBeansOfType(HandlerMapping.class).values()) {
			chain = chain != null ? chain : m.getHandler(request);
		}
		// Every interceptor must let the request through; a false preHandle fails with the
		// interceptor's class name as the message, and the handler is never called.
		for (HandlerInterceptor i : chain.getInterceptors()) {
			assertTrue(i.getClass().getSimpleName(), i.preHandle(request, f.response(), chain.getHandler()));
		}
		// Handlers are assumed to be Controller beans; a handler of another type fails here with a
		// ClassCastException.
		return ((Controller) chain.getHandler()).handleRequest(request, f.response());
	}

	/**
	 * Uses the fake's own request; the three-argument form is for callers that wrap the request,
	 * such as the multipart upload.
	 */
	private static ModelAndView dispatch(FileSystemXmlApplicationContext dispatcher, ServletFakes f) throws Exception {
		return dispatch(dispatcher, f, f.request());
	}

	/** A request in the session of a fresh login of admin. */
	private static ServletFakes loggedIn(String method, String uri, String... params) throws Exception {
		// Each call logs in afresh, so every console page in a test runs in its own newly created
		// admin session.
		ServletFakes login = new ServletFakes("POST", "/auth_bridgegate/login", "userName", "admin", "password", PASSWORD, "localePref", "en_US");
		assertEquals("redirect:/bridgegate/home", dispatch(auth, login).getViewName());
		ServletFakes f = new ServletFakes(method, uri, params);
		// The new fake's session is opened before the login's attributes, such as the active user,
		// are copied into it.
		f.session();
		f.sessionAttributes.putAll(login.sessionAttributes);
		return f;
	}

	/**
	 * Sends the request as logged-in admin to the console context and returns its ModelAndView for
	 * the test to inspect.
	 */
	private static ModelAndView page(String method, String uri, String... params) throws Exception {
		return dispatch(console, loggedIn(method, uri, params));
	}

	// ------------------------------------------------------------------ login and sessions

	@Test
	public void logoutEndsTheSession() throws Exception {
		// The logged-in fake is dispatched to the auth context, since logout is one of its
		// handlers.
		ServletFakes f = loggedIn("GET", "/auth_bridgegate/logout");
		assertEquals("redirect:/auth_bridgegate/login", dispatch(auth, f).getViewName());
		// After logout SessionManager finds no user in the same session, and an informational
		// message is left for the login page.
		assertNull(auth.getBean(SessionManager.class).getUser(f.request()));
		assertNotNull(f.sessionAttributes.get("MSG_INFORM"));
	}

	@Test
	public void forgottenPasswordMailsALinkThatSetsANewOne() throws Exception {
		// A fresh user with an email address, so the request by address can find them.
		sql("INSERT INTO bg_portal_user (USERNAME, PASSWORD, EMAIL, STATUS, LOGIN_DATE) VALUES ('forgetful', 'Old-Pass-1', 'forgetful@127.0.0.1', 'ACTIVE', NOW())");
		// Counting mail first makes the new message's index known even after other tests have sent
		// mail to the shared server.
		int before = mail.getReceivedMessages().length;
		ServletFakes ask = new ServletFakes("POST", "/auth_bridgegate/forgotPwd", "userNameEmail", "forgetful@127.0.0.1");
		// The handler writes its answer to the response and returns no ModelAndView.
		assertNull(dispatch(auth, ask));
		// Waits up to 5000 ms for one more message than before; the response text is the failure
		// message.
		assertTrue(ask.out.toString(), mail.waitForIncomingEmail(5000, before + 1));
		String body = GreenMailUtil.getBody(mail.getReceivedMessages()[before]);
		// The reset link carries a hex token in _fp; the captured group is posted back below as
		// the same parameter.
		Matcher link = Pattern.compile("/auth_bridgegate/forgotPassword\\?_fp=([0-9a-f]+)").matcher(body);
		assertTrue(body, link.find());

		// The token plus the new password and its confirmation; a login lookup with the new
		// password then has to succeed.
		ServletFakes reset = new ServletFakes("POST", "/auth_bridgegate/forgotPassword", "_fp", link.group(1), "password", "New-Pass-2", "cpassword", "New-Pass-2");
		assertEquals("redirect:/auth_bridgegate/login", dispatch(auth, reset).getViewName());
		assertNotNull(AdminPersister.getInstance().getUser("forgetful", "New-Pass-2"));
		// and the user is told of the change
		assertTrue(mail.waitForIncomingEmail(5000, before + 2));
		assertEquals("BridgeGate Password Change Notification", mail.getReceivedMessages()[before + 1].getSubject());
	}

	@Test
	public void forgottenPasswordRequestLogsNoOneIn() throws Exception {
		// This user has no email address, so the request by name must not log them in.
		sql("INSERT INTO bg_portal_user (USERNAME, PASSWORD, STATUS, LOGIN_DATE) VALUES ('mailless', 'Pass-1', 'ACTIVE', NOW())");
		ServletFakes known = new ServletFakes("POST", "/auth_bridgegate/forgotPwd", "userNameEmail", "mailless");
		assertNull(dispatch(auth, known));
		// No user is put in the session by a forgotten-password request.
		assertNull(auth.getBean(SessionManager.class).getUser(known.request()));
		// An unknown name gets an error message written to the response rather than an exception.
		ServletFakes unknown = new ServletFakes("POST", "/auth_bridgegate/forgotPwd", "userNameEmail", "nobody-here");
		assertNull(dispatch(auth, unknown));
		assertTrue(unknown.out.toString(), unknown.out.toString().contains("Unable to find User"));
	}

	@Test
	public void resetPasswordNeedsTheCurrentOne() throws Exception {
		sql("INSERT INTO bg_portal_user (USERNAME, PASSWORD, STATUS, LOGIN_DATE) VALUES ('changer', 'Old-Pass-1', 'ACTIVE', NOW())");
		// The user object the reset page expects in the session as the active user.
		User changer = AdminPersister.getInstance().getUser("changer", "Old-Pass-1");
		ServletFakes wrong = new ServletFakes("POST", "/auth_bridgegate/resetPassword", "opassword", "not-it", "password", "New-Pass-2", "cpassword", "New-Pass-2");
		wrong.sessionAttributes.put("ACTIVE_USER_MODEL", changer);
		// A wrong current password returns the reset form view and leaves the stored password
		// unchanged, which the next lookup confirms.
		assertEquals("auth_bridgegate/resetPassword", dispatch(auth, wrong).getViewName());
		assertNull(AdminPersister.getInstance().getUser("changer", "New-Pass-2"));

		ServletFakes right = new ServletFakes("POST", "/auth_bridgegate/resetPassword", "opassword", "Old-Pass-1", "password", "New-Pass-2", "cpassword", "New-Pass-2");
		right.sessionAttributes.put("ACTIVE_USER_MODEL", changer);
		// With the right current password the change is saved and the user is sent back to the
		// login page.
		assertEquals("redirect:/auth_bridgegate/login", dispatch(auth, right).getViewName());
		assertNotNull(AdminPersister.getInstance().getUser("changer", "New-Pass-2"));
	}

	@Test
	public void twoFactorSetUpThenCheckedWithTheCurrentCode() throws Exception {
		ServletFakes setup = new ServletFakes("POST", "/auth_bridgegate/setup2FA", "userName", "admin");
		// Set-up writes its answer, which includes a QR code, to the response and stores a secret
		// for admin in SECRET_KEY.
		assertNull(dispatch(auth, setup));
		assertTrue(setup.out.toString(), setup.out.toString().contains("QRCODE"));
		String secret = value("SELECT SECRET_KEY FROM bg_portal_user WHERE USERNAME = 'admin'");
		// Setting up two factors does not change admin's password.
		assertNotNull(AdminPersister.getInstance().getUser("admin", PASSWORD));

		// The code "1" is not the current code, so the check must throw
		// UserInputValidationException; reaching fail() means it passed.
		ServletFakes wrong = new ServletFakes("POST", "/auth_bridgegate/check2FA", "userName", "admin", "totpcode", "1");
		try {
			dispatch(auth, wrong);
			fail("a wrong code passed");
		} catch (UserInputValidationException expected) {
		}
		// The code is computed from the stored secret for the current 30-second step, as an
		// authenticator app would.
		String code = totp(secret);
		ServletFakes right = new ServletFakes("POST", "/auth_bridgegate/check2FA", "userName", "admin", "totpcode", code);
		assertEquals("redirect:/bridgegate/home", dispatch(auth, right).getViewName());
		assertEquals("admin", ((User) auth.getBean(SessionManager.class).getUser(right.request())).getUserName());
		// Clears the secret set up in this test.
		sql("UPDATE bg_portal_user SET SECRET_KEY = NULL WHERE USERNAME = 'admin'");
	}

	@Test
	public void loginWithTwoFactorOnAsksForTheCodeAndLogsInOnlyWithIt() throws Exception {
		// A fixed Base32 secret stored with the user, so the test can compute the matching code
		// itself.
		String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
		sql("INSERT INTO bg_portal_user (USERNAME, PASSWORD, STATUS, LOGIN_DATE, REQUIRE_2FA, SECRET_KEY, DEFAULT_ACCOUNT_ID) VALUES ('twofactor', 'Two-Pass-1', 'ACTIVE', NOW(), 'Y', '"
				+ secret + "', (SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'))");
		// Two-factor login only takes effect while the controller's mfaEnabled flag is set;
		// finally turns it off again.
		BridgeGateController.getInstance().mfaEnabled = true;
		try {
			ServletFakes password = new ServletFakes("POST", "/auth_bridgegate/login", "userName", "twofactor", "password", "Two-Pass-1", "localePref", "en_US");
			ModelAndView asked = dispatch(auth, password);
			// The password alone does not log in: the model asks for a code with MFA_MODE
			// SUBMIT-2FA and the session holds no user.
			assertEquals("SUBMIT-2FA", asked.getModel().get("MFA_MODE"));
			assertNull(auth.getBean(SessionManager.class).getUser(password.request()));

			// The second step posts MFA_MODE CHECK2FA with the current code and no password, and
			// then reaches the home page.
			ServletFakes code = new ServletFakes("POST", "/auth_bridgegate/login", "MFA_MODE", "CHECK2FA", "userName", "twofactor", "totpcode", totp(secret), "localePref", "en_US");
			assertEquals("redirect:/bridgegate/home", dispatch(auth, code).getViewName());
		} finally {
			BridgeGateController.getInstance().mfaEnabled = false;
		}
	}

	/** The authenticator app's code of now (RFC 6238, 30-second steps, 6 digits). */
	private static String totp(String secret) throws Exception {
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
		mac.init(new javax.crypto.spec.SecretKeySpec(new org.apache.commons.codec.binary.Base32().decode(secret), "HmacSHA1"));
		// The counter is the number of 30-second steps since the epoch, e.g. 90,000 ms gives 3,
		// written as 8 big-endian bytes and signed with HMAC-SHA1.
		byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000L).array());
		// The offset is the low 4 bits of the last byte, 0 to 15, so the 4 bytes read from it
		// always fit in the 20-byte SHA-1 result.
		int o = h[h.length - 1] & 0x0F;
		// The mask clears the sign bit, the remainder keeps the last six digits, and %06d pads
		// them, so 4321 becomes 004321.
		return String.format("%06d", (java.nio.ByteBuffer.wrap(h, o, 4).getInt() & 0x7FFFFFFF) % 1_000_000);
	}

	@Test
	public void licenceUploadIsRefusedAndTheServerStaysInactive() throws Exception {
		// The server is made inactive first so the test can show the refused upload does not
		// activate it; finally sets it active for the other tests.
		BridgeGateController.setServerActive(false);
		try {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			// The archive holds a licence file and a keystore entry; closing the stream in the try
			// block finishes the archive before its bytes are taken.
			try (ZipOutputStream z = new ZipOutputStream(zip)) {
				z.putNextEntry(new ZipEntry("BGLic.xml"));
				z.write("<license/>".getBytes(StandardCharsets.UTF_8));
				z.putNextEntry(new ZipEntry("lic.keystore"));
				z.write(new byte[] { 1, 2, 3 });
			}
			ServletFakes f = new ServletFakes("POST", "/auth_bridgegate/licenseUpload");
			ModelAndView mv = dispatch(auth, f, multipart(f, "license.zip", zip.toByteArray()));
			// The upload answers with a redirect to the login page.
			assertEquals("/auth_bridgegate/login", ((RedirectView) mv.getView()).getUrl());
			// The licence is not valid, nothing is written to conf, and the server stays inactive.
			assertFalse(Ldtr.getCurrentLicenseIsValid());
			assertFalse(new File(root, "conf/BGLic.xml").exists());
			assertFalse(BridgeGateController.isServerActive());
		} finally {
			BridgeGateController.setServerActive(true);
		}
	}

	/**
	 * Builds a one-part multipart/form-data body in the fake and wraps the request so its content
	 * type, length and encoding describe that body.
	 */
	private static HttpServletRequest multipart(ServletFakes f, String fileName, byte[] content) {
		String boundary = "p7jobs";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Headers are encoded as ISO-8859-1, one byte per character, which matches the encoding
		// the wrapper reports.
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.writeBytes(content);
		body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		// The body is set on the fake before f.request() is called, so the wrapped request reads
		// these bytes and the reported length equals them.
		f.body = body.toByteArray();
		return new HttpServletRequestWrapper(f.request()) {
			public String getContentType() { return "multipart/form-data; boundary=" + boundary; }
			public int getContentLength() { return f.body.length; }
			public long getContentLengthLong() { return f.body.length; }
			public String getCharacterEncoding() { return "ISO-8859-1"; }
		};
	}

	// ------------------------------------------------------------------ users, accounts, authentication services

	@Test
	public void accountCreatedChangedAndDeletedAndADuplicateNameRefused() throws Exception {
		// Pairs of name and value; index 3 is the account name and index 5 the account admin's
		// user name, which the duplicate case below replaces.
		String[] form = { "MODE", "new", "accountName", "acme", "accountAdminUser.userName", "acmeadmin", "accountAdminUser.password", "Acme-Pass-1",
				"accountAdminUser.cpassword", "Acme-Pass-1", "accountAdminUser.email", "acme@example.com", "accountAdminUser.FTPStartDirectory", "/", "accountAdminUser.usrPermissions", "VIEW_RIGHTS" };
		ModelAndView created = page("POST", "/bridgegate/admin/usracc/acc/new", form);
		// A saved account redirects to its view page; the rest of the URL is not checked.
		assertTrue(created.getViewName(), created.getViewName().startsWith("redirect:/bridgegate/admin/usracc/acc/view"));
		String id = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'acme'");
		assertNotNull(id);

		// the new account is given to the administrators in the background; the next login waits for it
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("updateUsersNewAccount-thread".equals(t.getName())) {
				t.join();
			}
		}
		// Same name in upper case with a different admin name, so only the account name collides.
		form[3] = "ACME";
		form[5] = "acmeadmin2";
		ModelAndView duplicate = page("POST", "/bridgegate/admin/usracc/acc/new", form);
		// The duplicate returns the form view, and the count, compared in upper case, stays at one
		// account.
		assertEquals("admin/usracc/acc/form", duplicate.getViewName());
		assertEquals("1", value("SELECT COUNT(*) FROM bg_accounts WHERE UPPER(ACCOUNT_NAME) = 'ACME'"));

		ModelAndView changed = page("POST", "/bridgegate/admin/usracc/acc/edit", "MODE", "edit", "AID", id, "accountName", "acme", "address.city", "Springfield");
		assertTrue(changed.getViewName(), changed.getViewName().startsWith("redirect:/bridgegate/admin/usracc/acc/view"));
		// The edit saves the city in the account's address row, found through ADDRESS_ID.
		assertEquals("Springfield", value("SELECT ad.CITY FROM bg_accounts a JOIN bg_address ad ON ad.ID = a.ADDRESS_ID WHERE a.ID = " + id));

		// the users whose default account it was get the one chosen on the page
		String other = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// Deleting names another account, p7jobs, to move default accounts to; the row remains
		// with status DELETED.
		page("POST", "/bridgegate/admin/usracc/acc/del", "MODE", "delete", "AID", id, "defaultNewAccount", other);
		assertEquals("DELETED", value("SELECT STATUS FROM bg_accounts WHERE ID = " + id));
	}

	@Test
	public void userAndGroupCreatedChangedAndDeleted() throws Exception {
		String account = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// A group is a portal user row with TYPE group; it is created first so the user below can
		// name it in selGroupName.
		ModelAndView group = page("POST", "/bridgegate/admin/usracc/usr/new", "MODE", "new", "TYPE", "group", "userName", "operators", "ftpQuota", "100", "password", "Group-Pass-1",
				"cpassword", "Group-Pass-1", "email", "ops@example.com", "status", "ACTIVE", "defaultAccountIds", account, "usrAccounts", account, "usrPermissions", "VIEW_RIGHTS");
		assertTrue(group.getViewName(), group.getViewName().startsWith("redirect:/bridgegate/admin/usracc/usr/"));
		String groupId = value("SELECT ID FROM bg_portal_user WHERE USERNAME = 'operators' AND TYPE = 'group'");
		assertNotNull(groupId);

		ModelAndView created = page("POST", "/bridgegate/admin/usracc/usr/new", "MODE", "new", "userName", "carol", "password", "Carol-Pass-1", "selGroupName", "operators",
				"cpassword", "Carol-Pass-1", "email", "carol@example.com", "status", "ACTIVE", "defaultAccountIds", account, "usrAccounts", account, "usrPermissions", "VIEW_RIGHTS");
		assertTrue(created.getViewName(), created.getViewName().startsWith("redirect:/bridgegate/admin/usracc/usr/"));
		String id = value("SELECT ID FROM bg_portal_user WHERE USERNAME = 'carol'");
		// The user created with selGroupName points at the group's ID in GROUP_ID.
		assertEquals(groupId, value("SELECT GROUP_ID FROM bg_portal_user WHERE ID = " + id));

		// The edit posts only the fields it changes, plus the user's accounts.
		page("POST", "/bridgegate/admin/usracc/usr/edit", "MODE", "edit", "UID", id, "userName", "carol", "email", "carol2@example.com", "status", "ACTIVE", "usrAccounts", account);
		assertEquals("carol2@example.com", value("SELECT EMAIL FROM bg_portal_user WHERE ID = " + id));

		// The user is deleted before its group; afterwards neither name may have a row whose
		// status is other than DELETED.
		page("POST", "/bridgegate/admin/usracc/usr/del", "MODE", "delete", "UID", id);
		page("POST", "/bridgegate/admin/usracc/usr/del", "MODE", "delete", "UID", groupId);
		assertNull(value("SELECT ID FROM bg_portal_user WHERE USERNAME IN ('carol', 'operators') AND STATUS <> 'DELETED'"));
	}

	@Test
	public void userFormMarksTheUsersDefaultAccount() throws Exception {
		sql("INSERT INTO bg_accounts (ACCOUNT_NAME) VALUES ('zdefault')");
		String zdefault = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'zdefault'");
		String account = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// The user belongs to two accounts and has the second as default, so a flag on the first
		// alone would not pass.
		page("POST", "/bridgegate/admin/usracc/usr/new", "MODE", "new", "userName", "dora", "password", "Dora-Pass-1", "cpassword", "Dora-Pass-1",
				"email", "dora@example.com", "status", "ACTIVE", "defaultAccountIds", zdefault, "usrAccounts", account, "usrAccounts", zdefault);
		String id = value("SELECT ID FROM bg_portal_user WHERE USERNAME = 'dora'");
		assertEquals(zdefault, value("SELECT DEFAULT_ACCOUNT_ID FROM bg_portal_user WHERE ID = " + id));
		// the edit form offers the accounts with the default one marked, which its default account list selects
		java.util.List<com.norsalor.bridgegate.accountMgt.Account> accounts = (java.util.List) page("GET", "/bridgegate/admin/usracc/usr/edit", "MODE", "edit", "UID", id)
				.getModel().get("accounts");
		for (com.norsalor.bridgegate.accountMgt.Account a : accounts) {
			// The flag must be true for the default account and false for every other one; the
			// account name labels a failure.
			assertEquals(a.getAccountName(), a.getAccountId().equals(zdefault), a.getDefAccountFlag());
		}
	}

	@Test
	public void groupWithANegativeFtpQuotaIsRefusedWithTheMessageThePageShows() throws Exception {
		String account = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// A group posted with a quota of -5 is refused and the form is shown again.
		ModelAndView refused = page("POST", "/bridgegate/admin/usracc/usr/new", "MODE", "new", "TYPE", "group", "userName", "quotagrp", "ftpQuota", "-5",
				"status", "ACTIVE", "defaultAccountIds", account, "usrAccounts", account);
		assertEquals("admin/usracc/usr/form", refused.getViewName());
		// the page's messages show each error's default message
		org.springframework.validation.BindingResult result = (org.springframework.validation.BindingResult) refused.getModel()
				.get(org.springframework.validation.BindingResult.MODEL_KEY_PREFIX + "command");
		assertEquals("The FTP quota is not valid.", result.getGlobalError().getDefaultMessage());
	}

	@Test
	public void groupsReportListsTheDirectoryUserWhoLoggedInThroughItsGroup() throws Exception {
		// Creates a directory authentication service so the group row below can refer to it by ID.
		com.norsalor.bridgegate.services.auth.AuthService ldap = AdminPersister.getInstance().createAuthService(
				new com.norsalor.bridgegate.services.auth.AuthService(0, "report-ldap", com.norsalor.bridgegate.services.auth.AuthService.TYPE_LDAP));
		sql("INSERT INTO bg_portal_user (USERNAME, STATUS, TYPE, AUTH_SERVICE_ID) VALUES ('dirgroup', 'ACTIVE', 'group', " + ldap.getId() + ")");
		// a directory user's login is logged under its group's record, named as the user (as AuthServiceImpl gives it)
		User group = AdminPersister.getInstance().getUserByUserName("dirgroup");
		group.setUserName("erin");
		new com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl().logUserEvent(null, null, group, "login_history", java.util.Locale.US);
		// The export writes CSV to the response; the groups report must list the group name, the
		// user name and the status on one line.
		ServletFakes export = loggedIn("GET", "/bridgegate/admin/usracc/usr/list/export", "reportMode", "groups");
		dispatch(console, export);
		String csv = export.out.toString("UTF-8");
		assertTrue(csv, csv.contains("dirgroup,erin,ACTIVE"));
	}

	@Test
	public void ftpServerGroupsAreTheActiveAccountsWithTheirUsers() throws Exception {
		// An active account with one user linked through bg_account_users.
		sql("INSERT INTO bg_accounts (ACCOUNT_NAME, STATUS) VALUES ('ftpacct', 'ACTIVE')");
		sql("INSERT INTO bg_portal_user (USERNAME, PASSWORD, STATUS) VALUES ('ftpuser', 'Ftp-Pass-1', 'ACTIVE')");
		sql("INSERT INTO bg_account_users (ACCOUNT_ID, USER_ID) SELECT a.ID, u.ID FROM bg_accounts a, bg_portal_user u WHERE a.ACCOUNT_NAME = 'ftpacct' AND u.USERNAME = 'ftpuser'");
		// the FTP server's command "_M" of /portal/gui: its folders and a group of users for each active account
		ServletFakes call = new ServletFakes("POST", "/portal/gui");
		ByteArrayOutputStream command = new ByteArrayOutputStream();
		// The command is written with writeUTF, a two-byte length followed by the text, which is
		// how the servlet reads its input.
		new DataOutputStream(command).writeUTF("_M");
		call.body = command.toByteArray();
		new com.norsalor.bridgegate.web4.servlet.GUIServlet().service(call.request(), call.response());
		DataInputStream answer = new DataInputStream(new ByteArrayInputStream(call.out.toByteArray()));
		java.util.List<String> lines = new java.util.ArrayList<String>();
		// ByteArrayInputStream reports exactly the unread bytes, so this reads every UTF string of
		// the answer and stops at the end.
		while (answer.available() > 0) {
			lines.add(answer.readUTF());
		}
		// The account's group line names the group after the account with a Group suffix and lists
		// admin and the account's user.
		assertTrue(lines.toString(), lines.contains("group ftpacctGroup admin ftpuser"));
	}

	@Test
	public void authenticationServiceCreatedTestedAndDeleted() throws Exception {
		// The service points at port 1 on the local host, and the test page below reports failure
		// for it.
		ModelAndView created = page("POST", "/bridgegate/admin/usracc/authsvc/new", "MODE", "new", "name", "corp-ldap", "type", "LDAP",
				"parameters[LDAP_HOST]", "127.0.0.1:1", "parameters[LDAP_BASE_DN]", "dc=example");
		assertEquals("redirect:/bridgegate/admin/usracc/authsvc/list", created.getViewName());
		String id = value("SELECT ID FROM bg_auth_services WHERE NAME = 'corp-ldap'");
		assertNotNull(id);

		ModelAndView tested = page("GET", "/bridgegate/admin/usracc/authsvc/test", "MODE", "test", "ASID", id);
		assertEquals("admin/usracc/authsvc/form", tested.getViewName());
		// Testing returns the form view with a MESSAGE naming the failed service.
		assertTrue(String.valueOf(tested.getModel().get("MESSAGE")).contains("Test FAILED for [corp-ldap]"));

		page("POST", "/bridgegate/admin/usracc/authsvc/del", "MODE", "delete", "ASID", id);
		// Deleting removes the service's row, so no ID is found by its name.
		assertNull(value("SELECT ID FROM bg_auth_services WHERE NAME = 'corp-ldap'"));
	}

	@Test
	public void authenticationServiceEditedWithItsPasswordUnchangedKeepsIt() throws Exception {
		page("POST", "/bridgegate/admin/usracc/authsvc/new", "MODE", "new", "name", "pw-ldap", "type", "LDAP", "parameters[LDAP_HOST]", "127.0.0.1:1",
				"parameters[LDAP_BASE_DN]", "dc=example", "parameters[LDAP_USER]", "cn=svc", "parameters[LDAP_PASS]", "svc-secret");
		String id = value("SELECT ID FROM bg_auth_services WHERE NAME = 'pw-ldap'");
		// the form shows the stored password masked and posts the mask back when it is not retyped
		String mask = String.valueOf((char) 28);
		page("POST", "/bridgegate/admin/usracc/authsvc/edit", "MODE", "edit", "ASID", id, "id", id, "name", "pw-ldap", "type", "LDAP",
				"parameters[LDAP_HOST]", "127.0.0.2:1", "parameters[LDAP_BASE_DN]", "dc=example", "parameters[LDAP_USER]", "cn=svc",
				"parameters[LDAP_PASS]", mask, "txt_password", mask);
		// The host changes in the edit, but the stored LDAP_PASS is still the original, not the
		// mask.
		assertEquals("svc-secret", AdminPersister.getInstance().getAuthService(Integer.parseInt(id)).getParameter("LDAP_PASS"));
	}

	// ------------------------------------------------------------------ servlets

	@Test
	public void clientBuildDownloaded() throws Exception {
		File builds = new File(root, "client");
		builds.mkdirs();
		Files.write(new File(builds, "CURRENT_VERSION").toPath(), "11.2".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(builds, "workbench.zip").toPath(), new byte[] { 7, 8, 9 });
		// The proxy answers getInitParameter only for the client update path key, with the builds
		// folder, and returns null for every other call.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(p, m, a) -> "getInitParameter".equals(m.getName()) && "BRIDGEGATE.LATEST_CLIENT_UPDATE_PATH".equals(a[0]) ? builds.getPath() : null);
		// The servlet's config gives it only that servlet context.
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
				(p, m, a) -> "getServletContext".equals(m.getName()) ? context : null);
		DownloadServlet servlet = new DownloadServlet();
		servlet.init(config);
		ServletFakes f = new ServletFakes("GET", "/portal/download", "file_name", "workbench.zip");
		servlet.service(f.request(), f.response());
		// The three bytes written above are sent back as they are, ending with 9.
		assertEquals(3, f.out.size());
		assertEquals(9, f.out.toByteArray()[2]);

		// A name that climbs out of the builds folder to the settings file gets no bytes at all.
		ServletFakes outside = new ServletFakes("GET", "/portal/download", "file_name", "../" + BridgeGateController.SETTINGS_FILE);
		servlet.service(outside.request(), outside.response());
		assertEquals(0, outside.out.size());
	}

	@Test
	public void inboundDataTakenOnlyFromAKnownId() throws Exception {
		HTTPInboundDataServlet servlet = new HTTPInboundDataServlet();
		// The id admin names a known user, so the data is taken and a SUCCESS result is written.
		ServletFakes known = new ServletFakes("POST", "/portal/inbound", "id", "admin", "file_name", "order.xml", "file_data", "<order/>");
		servlet.service(known.request(), known.response());
		assertTrue(known.out.toString(), known.out.toString().contains("<RESULT TYPE=\"SUCCESS\" />"));

		// An unknown id is answered with a failure result whose reason names the unrecognized id.
		ServletFakes unknown = new ServletFakes("POST", "/portal/inbound", "id", "nobody", "file_name", "order.xml", "file_data", "<order/>");
		servlet.service(unknown.request(), unknown.response());
		assertTrue(unknown.out.toString().contains("REASON=\"Unrecognized id.\""));
	}

	@Test
	public void migrationProtocolChecksTheClientsLogin() throws Exception {
		// _L with admin's password answers _X1, with a wrong password _X0, and _CG for an account
		// and a group that does not exist answers _X2.
		assertEquals("_X1", migration("_L", "admin", PASSWORD));
		assertEquals("_X0", migration("_L", "admin", "wrong-password"));
		assertEquals("_X2", migration("_CG", "p7jobs", "no-such-group"));
	}

	/**
	 * Writes each argument with writeUTF, sends them as the request body, and returns only the
	 * first UTF string of the answer.
	 */
	private static String migration(String... utf) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(request);
		for (String s : utf) {
			out.writeUTF(s);
		}
		ServletFakes f = new ServletFakes("POST", "/migration");
		f.body = request.toByteArray();
		new MigrationServlet().service(f.request(), f.response());
		return new DataInputStream(new ByteArrayInputStream(f.out.toByteArray())).readUTF();
	}

	@Test
	public void groupQuotaPostedInItsHiddenFieldIsSaved() throws Exception {
		String account = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// The quota is posted only in the hidden field and must still be saved as the group's
		// FTP_QUOTA.
		ModelAndView group = page("POST", "/bridgegate/admin/usracc/usr/new", "MODE", "new", "TYPE", "group", "userName", "hiddenquota", "ftpQuotaHidden", "250",
				"status", "ACTIVE", "defaultAccountIds", account, "usrAccounts", account);
		assertTrue(group.getViewName(), group.getViewName().startsWith("redirect:/bridgegate/admin/usracc/usr/"));
		assertEquals("250", value("SELECT FTP_QUOTA FROM bg_portal_user WHERE USERNAME = 'hiddenquota'"));
	}

	@Test
	public void openingAnAccountsDeletePageKeepsItInTheSessionsAccounts() throws Exception {
		String account = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// Opening the delete page with GET must leave the account in the session's account list.
		ServletFakes f = loggedIn("GET", "/bridgegate/admin/usracc/acc/del", "MODE", "delete", "AID", account);
		dispatch(console, f);
		boolean kept = false;
		for (com.norsalor.bridgegate.accountMgt.Account a : (java.util.List<com.norsalor.bridgegate.accountMgt.Account>) f.sessionAttributes.get("ACTIVE_ACCOUNTS_MODEL")) {
			// Any matching ID in the list sets kept; a missing list attribute would throw here.
			kept |= a.getAccountId().equals(account);
		}
		assertTrue(kept);
	}

	@Test
	public void deletedAccountIsShownAfterTheDelete() throws Exception {
		// A fresh account with admin user ID 1, so deleting it does not touch the p7jobs account
		// other tests use.
		sql("INSERT INTO bg_accounts (ACCOUNT_NAME, ADMIN_USER_ID) VALUES ('gone', 1)");
		String id = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'gone'");
		ServletFakes f = loggedIn("POST", "/bridgegate/admin/usracc/acc/del", "MODE", "delete", "AID", id);
		String target = dispatch(console, f).getViewName();
		assertEquals("DELETED", value("SELECT STATUS FROM bg_accounts WHERE ID = " + id));
		// The redirect target's path is taken between "redirect:" and the first '?', e.g.
		// "redirect:/v?eq=ab" gives "/v".
		ServletFakes view = new ServletFakes("GET", target.substring("redirect:".length(), target.indexOf('?')));
		// The encrypted query after "?eq=", four characters, is passed as the QueryCrypt
		// parameter, e.g. "ab" from the example above.
		view.params.put(com.guhesan.querycrypt.QueryCrypt.PARAM, target.substring(target.indexOf("?eq=") + 4));
		view.session();
		// The view request reuses the delete request's session, so no new login takes place; the
		// deleted account's page must still return a model.
		view.sessionAttributes.putAll(f.sessionAttributes);
		assertNotNull(target, dispatch(console, view));
	}

	@Test
	public void singleAccountPageOpenedWithAllAccountsChosenTakesTheUsersDefaultAccount() throws Exception {
		ServletFakes f = loggedIn("GET", "/bridgegate/dashboard/treports/trackreport/list");
		// ALL stands for all accounts in the session; a page for a single account replaces it with
		// the user's default account.
		f.sessionAttributes.put("ACTIVE_ACCOUNT_NAME", "ALL");
		// The tracking report page is only served while this static flag is on; finally turns it
		// off again.
		BridgeGateController.isShowTrackingReports = true;
		try {
			dispatch(console, f);
		} finally {
			BridgeGateController.isShowTrackingReports = false;
		}
		// After the page, the session's active account is admin's default, the p7jobs account set
		// in server().
		assertEquals(value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'"), f.sessionAttributes.get("ACTIVE_ACCOUNT_NAME"));
	}

	@Test
	public void userEditedWithoutANewPasswordKeepsItsPasswordChangeDate() throws Exception {
		String account = value("SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7jobs'");
		// The user has an expiring password and a fixed last-change time, so any update of that
		// column shows in the comparison below.
		sql("INSERT INTO bg_portal_user (USERNAME, PASSWORD, EMAIL, STATUS, LOGIN_DATE, PWD_EXPIRES, PWD_EXPIRY, PWD_CHANGE_DATE, DEFAULT_ACCOUNT_ID) "
				+ "VALUES ('expiring', 'Old-Pass-12', 'exp@example.com', 'ACTIVE', NOW(), 'Y', 30, '2020-01-02 03:04:05', " + account + ")");
		String id = value("SELECT ID FROM bg_portal_user WHERE USERNAME = 'expiring'");
		// The edit posts no password fields, only a new email address.
		page("POST", "/bridgegate/admin/usracc/usr/edit", "MODE", "edit", "UID", id, "userName", "expiring", "email", "exp2@example.com", "status", "ACTIVE", "usrAccounts", account);
		assertEquals("exp2@example.com", value("SELECT EMAIL FROM bg_portal_user WHERE ID = " + id));
		// The change time is compared as formatted text, so it must be exactly the one inserted.
		assertEquals("2020-01-02 03:04:05", value("SELECT DATE_FORMAT(PWD_CHANGE_DATE, '%Y-%m-%d %H:%i:%s') FROM bg_portal_user WHERE ID = " + id));
	}
}
