/*
 * Checks the console's login and a Workbench client command against a database built fresh for the
 * class. database() drops that database, writes a settings file naming it and the administrator's
 * initial password into a temporary root, creates the controller on that root and applies the
 * schema, which seeds the admin user. The login tests load the auth dispatcher's Spring contexts
 * from the webapp's XML files and push fake servlet requests through dispatch, which runs the
 * mapped interceptors before the controller. The tests share the database and the controller's
 * static active flag: rows they add stay, and the first login test leaves the server active.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.mvc.GroupMgrController;
import com.norsalor.bridgegate.web4.servlet.gui.ClientAuthentication;
import com.norsalor.bridgegate.web4.servlet.gui.FileDownloadCommandExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Logins on the test database bg_test_p7 (MariaDB 127.0.0.1:3306) with its seeded administrator
 * "admin": the console's login (POST /auth_bridgegate/login through the auth dispatcher's beans,
 * refused while the licence leaves the server inactive) and a Workbench client command that needs
 * the client's credentials.
 */
public class WebConsoleLoginTest {

	/**
	 * Stored as ADMIN_INITIAL_PASSWORD in the settings file, so the seeded admin's password is
	 * this value; the first-login test changes the stored password and writes the old stored value
	 * back in its finally block.
	 */
	private static final String ADMIN_PASSWORD = "p7-Admin-Secret";
	/**
	 * Temporary BridgeGate root made by database(); clientCommandAnswersOnlyAnAuthenticatedClient
	 * writes conf/krb5.conf below it for the download command's relative path.
	 */
	private static File root;

	@BeforeClass
	public static void database() throws Exception {
		// Connects to the server without naming a database, since the test database may not exist
		// yet and is about to be dropped.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				java.sql.Statement s = c.createStatement()) {
			// Dropping first makes each run start from the schema alone; createDatabaseIfNotExist
			// in the URL below lets the first pooled connection create it again.
			s.execute("DROP DATABASE IF EXISTS bg_test_p7");
		}
		// Closes a pool an earlier test class may have left open, so connections made afterwards
		// follow the settings written below.
		DBPool.shutdown();
		root = Files.createTempDirectory("bg_p7").toFile();
		new File(root, "conf").mkdirs();
		Properties p = new Properties();
		p.setProperty("DB.DRIVER", "org.mariadb.jdbc.Driver");
		p.setProperty("DB.JDBCURL", "jdbc:mariadb://127.0.0.1:3306/bg_test_p7?createDatabaseIfNotExist=true");
		p.setProperty("DB.USERNAME", "root");
		p.setProperty("DB.PASSWORD", "");
		p.setProperty("ADMIN_INITIAL_PASSWORD", ADMIN_PASSWORD);
		// The controller reads its settings from this file under the root, so the file has to
		// exist before the controller is created.
		try (FileWriter w = new FileWriter(new File(root, BridgeGateController.SETTINGS_FILE))) {
			p.store(w, null);
		}
		BridgeGateController.createInstance(root.getAbsolutePath());
		// Comes after createInstance, so the schema goes into the database that the settings just
		// read name.
		SchemaMigratorUtil.applySchema();
	}

	@AfterClass
	public static void stop() {
		// Closes the pool so a later test class opens its own pool with its own settings.
		DBPool.shutdown();
	}

	@Test
	public void consoleLoginRefusesWrongPasswordAndKeepsTheRightOnesUser() throws Exception {
		try (FileSystemXmlApplicationContext auth = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml",
				"src/main/webapp/WEB-INF/auth-servlet.xml")) {
			SessionManager sessionMgr = auth.getBean(SessionManager.class);
			// Sent before setServerActive(true): while the licence leaves the server inactive,
			// even the right password ends on the login view with no user in the session.
			ServletFakes inactive = new ServletFakes("POST", "/auth_bridgegate/login", "userName", "admin", "password", ADMIN_PASSWORD, "localePref", "en_US");
			assertEquals("auth_bridgegate/login", dispatch(auth, inactive).getViewName());
			assertNull(sessionMgr.getUser(inactive.request()));

			// Stays active after this test; only the other login tests set it back to false.
			BridgeGateController.setServerActive(true);
			ServletFakes wrong = new ServletFakes("POST", "/auth_bridgegate/login", "userName", "admin", "password", "wrong-password", "localePref", "en_US");
			// A wrong password gets the same login view as a refused right one, so the session
			// check below is what tells refusal from success.
			assertEquals("auth_bridgegate/login", dispatch(auth, wrong).getViewName());
			assertNull(sessionMgr.getUser(wrong.request()));

			try (java.sql.Connection c = DBPool.getConnection(); java.sql.Statement s = c.createStatement()) {
				// an administrator who has logged in before (no password change due) and has a default account
				s.execute("INSERT INTO bg_accounts (ACCOUNT_NAME) VALUES ('p7')");
				// Without LOGIN_DATE the same login would stop at the reset password view, as
				// seededAdminFirstLoginResetsItsPassword shows. The subquery returns one ID only
				// while a single account has the name 'p7', which the fresh database gives.
				s.execute("UPDATE bg_portal_user SET LOGIN_DATE = NOW(), DEFAULT_ACCOUNT_ID = (SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7') WHERE USERNAME = 'admin'");
			}
			// Each request has its own ServletFakes, so the session read below is the one this
			// login filled.
			ServletFakes right = new ServletFakes("POST", "/auth_bridgegate/login", "userName", "admin", "password", ADMIN_PASSWORD, "localePref", "en_US");
			assertEquals("redirect:/bridgegate/home", dispatch(auth, right).getViewName());
			assertEquals("admin", ((User) sessionMgr.getUser(right.request())).getUserName());
		}
	}

	/** The seeded administrator's first login (reset on login) leads to the reset password step, and the reset is made. */
	@Test
	public void seededAdminFirstLoginResetsItsPassword() throws Exception {
		// The admin's stored password before the reset, written back in finally so the other tests
		// can still log in with ADMIN_PASSWORD.
		String stored;
		try (java.sql.Connection c = DBPool.getConnection(); java.sql.Statement s = c.createStatement()) {
			s.execute("INSERT INTO bg_accounts (ACCOUNT_NAME) VALUES ('p7-first')");
			// A NULL LOGIN_DATE makes this a first login, so a right password is sent on to the
			// reset step rather than home.
			s.execute("UPDATE bg_portal_user SET LOGIN_DATE = NULL, DEFAULT_ACCOUNT_ID = (SELECT ID FROM bg_accounts WHERE ACCOUNT_NAME = 'p7-first') WHERE USERNAME = 'admin'");
			java.sql.ResultSet rs = s.executeQuery("SELECT PASSWORD FROM bg_portal_user WHERE USERNAME = 'admin'");
			rs.next();
			stored = rs.getString(1);
		}
		try (FileSystemXmlApplicationContext auth = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml",
				"src/main/webapp/WEB-INF/auth-servlet.xml")) {
			BridgeGateController.setServerActive(true);
			ServletFakes login = new ServletFakes("POST", "/auth_bridgegate/login", "userName", "admin", "password", ADMIN_PASSWORD, "localePref", "en_US");
			assertEquals("auth_bridgegate/resetPassword", dispatch(auth, login).getViewName());
			ServletFakes reset = new ServletFakes("POST", "/auth_bridgegate/resetPassword", "opassword", ADMIN_PASSWORD, "password", "p7-New-Secret1", "cpassword", "p7-New-Secret1");
			// The reset request carries the session attributes the login left, as one browser
			// session would carry them from the login to the reset.
			reset.sessionAttributes.putAll(login.sessionAttributes);
			assertEquals("redirect:/auth_bridgegate/login", dispatch(auth, reset).getViewName());
			// The reset puts its message into the session, not the model, before redirecting to
			// the login page.
			assertEquals("Reset password", reset.sessionAttributes.get("MSG_INFORM"));
		} finally {
			// Runs even when an assertion fails: the server is made inactive again and the admin's
			// old stored password restored, so later logins are unaffected.
			BridgeGateController.setServerActive(false);
			try (java.sql.Connection c = DBPool.getConnection();
					java.sql.PreparedStatement ps = c.prepareStatement("UPDATE bg_portal_user SET PASSWORD = ? WHERE USERNAME = 'admin'")) {
				ps.setString(1, stored);
				ps.executeUpdate();
			}
		}
	}

	/** A new password sent without the emailed link's user is not set, and the login page says so. */
	@Test
	public void newPasswordWithoutItsUserIsRefusedWithItsMessage() throws Exception {
		try (FileSystemXmlApplicationContext auth = new FileSystemXmlApplicationContext("src/main/webapp/WEB-INF/applicationContext.xml",
				"src/main/webapp/WEB-INF/auth-servlet.xml")) {
			BridgeGateController.setServerActive(true);
			// Only the two password fields are posted, without the user an emailed link would
			// supply.
			ModelAndView page = dispatch(auth, new ServletFakes("POST", "/auth_bridgegate/forgotPassword", "password", "New-1", "cpassword", "New-1"));
			assertEquals("auth_bridgegate/login", page.getViewName());
			// Spring keeps a form's errors in the model under BindingResult.MODEL_KEY_PREFIX
			// followed by the command's name, here "command".
			BindingResult errors = (BindingResult) page.getModel().get(BindingResult.MODEL_KEY_PREFIX + "command");
			assertEquals("Unable to reset password, contact your BridgeGate administrator.", errors.getGlobalError().getDefaultMessage());
		} finally {
			BridgeGateController.setServerActive(false);
		}
	}

	/** The request through the auth dispatcher's handler mapping, its interceptors and the handler it names. */
	private static ModelAndView dispatch(FileSystemXmlApplicationContext auth, ServletFakes f) throws Exception {
		// The request is made once and the same object passes through mapping, interceptors and
		// controller, so attributes one step sets are seen by the next; response() is asked for at
		// each call.
		HttpServletRequest request = f.request();
		HandlerExecutionChain chain = auth.getBean(HandlerMapping.class).getHandler(request);
		for (HandlerInterceptor i : chain.getInterceptors()) {
			// A dispatcher would stop at an interceptor returning false; here that fails the test,
			// since every request is expected to get through to its controller.
			assertTrue(i.preHandle(request, f.response(), chain.getHandler()));
		}
		// The handler is cast to Spring's Controller interface, so dispatch works only for
		// handlers mapped to such controllers.
		return ((Controller) chain.getHandler()).handleRequest(request, f.response());
	}

	@Test
	public void clientCommandAnswersOnlyAnAuthenticatedClient() throws Exception {
		// Thirteen ASCII bytes, the length the accepted answer reports below.
		Files.write(new File(root, "conf/krb5.conf").toPath(), "[libdefaults]".getBytes(StandardCharsets.UTF_8));
		FileDownloadCommandExecutor krbConf = new FileDownloadCommandExecutor("conf/krb5.conf");

		ByteArrayOutputStream refused = new ByteArrayOutputStream();
		// The empty input stream gives the command no bytes beyond the credentials it is
		// constructed with.
		krbConf.execute(new ClientAuthentication("admin", "wrong-password", "11.0"),
				new DataInputStream(new ByteArrayInputStream(new byte[0])), new DataOutputStream(refused));
		DataInputStream r = new DataInputStream(new ByteArrayInputStream(refused.toByteArray()));
		// The refused answer is a single writeUTF string, compared as it stands.
		assertEquals("_X0", r.readUTF());

		ByteArrayOutputStream answered = new ByteArrayOutputStream();
		krbConf.execute(new ClientAuthentication("admin", ADMIN_PASSWORD, "11.0"),
				new DataInputStream(new ByteArrayInputStream(new byte[0])), new DataOutputStream(answered));
		DataInputStream a = new DataInputStream(new ByteArrayInputStream(answered.toByteArray()));
		// The accepted answer starts with the file's length as a long, 13 for "[libdefaults]",
		// then the file's text as one UTF string.
		assertEquals(13L, a.readLong());
		assertEquals("[libdefaults]", a.readUTF());
		// authenticate gives a non-null result for the right credentials on its own, outside the
		// command.
		assertNotNull(new ClientAuthentication("admin", ADMIN_PASSWORD, "11.0").authenticate());
	}

	@Test
	public void userSeesItsOwnSitesAndTheOthersAreAvailable() throws Exception {
		try (java.sql.Connection c = DBPool.getConnection(); java.sql.Statement s = c.createStatement()) {
			// Two sites, one per user; site 71 belongs to alice.
			s.execute("INSERT INTO bg_connect_sites (SITE_ID, ORG_NAME, USERNAME) VALUES (71, 'Org A', 'alice'), (72, 'Org B', 'bob')");
			// Only site 71 gets a socket configuration, whose port the assigned list is expected
			// to carry.
			s.execute("INSERT INTO bg_connect_socket_config (SITE_ID, ACCOUNT, SOCKET_PORT) VALUES (71, 'acct', 9001)");
		}
		GroupMgrController groups = new GroupMgrController();
		User alice = new User();
		alice.setUserName("alice");
		// A user without admin rights is assigned only the sites under its own user name.
		List<ConnectSite> assigned = groups.getAssignedSiteList(alice);
		assertEquals(1, assigned.size());
		assertEquals(71L, assigned.get(0).getSiteId());
		assertEquals(9001, assigned.get(0).getSocketPort());
		// Available sites are the ones not in the assigned list, here site 72 of Org B.
		List<ConnectSite> available = groups.getAvailableSiteList(assigned);
		assertEquals(1, available.size());
		assertEquals("Org B", available.get(0).getOrgName());

		// With ADMIN_RIGHTS the same user is assigned both sites, whoever they belong to.
		alice.setRight("ADMIN_RIGHTS", true);
		assertEquals(2, groups.getAssignedSiteList(alice).size());
	}
}
