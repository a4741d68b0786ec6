/*
 * Posts a log4j.xml whose text starts with a DOCTYPE line to the console controller's save-file
 * action, then checks that no parsing error was written back and that the file on disk equals the
 * posted text. P3Server.start() supplies the root directory the file is written under, and
 * P3Server.stop() runs once after the class.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.server.mvc.ServerMgrController;
import com.norsalor.bridgegate.web4.server.svc.ServerServiceImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;

/**
 * The console's configuration file editor saves log4j.xml as the page shows it: with its DOCTYPE
 * (the DTD is not fetched).
 */
public class ConfigFileDoctypeTest {

	/**
	 * Runs once after every test of the class, so the server started inside the test is stopped
	 * even when an assertion fails.
	 */
	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void log4jXmlWithItsDoctypeIsSaved() throws Exception {
		// The returned directory is where the controller's write lands, under conf/log4j.xml, and
		// is read back at the end.
		File root = P3Server.start();
		ServerMgrController c = new ServerMgrController();
		PropertiesMethodNameResolver r = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		// The resolver turns this request path into the name of the controller method to run;
		// without the mapping the controller has no method for the POST.
		p.setProperty("/bridgegate/admin/servmgmt/clstr/configsavefilecontents", "saveFileContentsView");
		r.setMappings(p);
		c.setMethodNameResolver(r);
		c.setSessionMgr(new SessionManager());
		c.setMsger(new Msger());
		c.setServerService(new ServerServiceImpl());
		c.setConfigView("admin/servmgmt/clstr/config");
		// The DOCTYPE line sits between the XML declaration and the root element, so the final
		// equality only holds if that line is written back unchanged.
		String log4j = "<?xml version=\"1.0\"?>\n<!DOCTYPE log4j:configuration SYSTEM \"http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/xml/doc-files/log4j.dtd\">\n"
				+ "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\"><root><priority value=\"info\"/></root></log4j:configuration>";
		User admin = new User();
		admin.setId("1");
		admin.setUserName("admin");
		// The user saved in the session below carries ADMIN_RIGHTS, the same attribute key the
		// console's logged-in requests use.
		admin.setRight("ADMIN_RIGHTS", true);
		ServletFakes save = new ServletFakes("POST", "/bridgegate/admin/servmgmt/clstr/configsavefilecontents", "data", log4j, "fileName", "log4j.xml",
				"ipAddress", "bg (127.0.0.1:8080)");
		// Session attributes are filled before handleRequest because the controller reads the
		// active user and account list from the request's session.
		save.sessionAttributes.put("ACTIVE_USER_MODEL", admin);
		save.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>());
		c.handleRequest(save.request(), save.response());
		// The response body is the failure message, so a failing run shows what the controller
		// answered.
		assertFalse(save.out.toString("UTF-8"), save.out.toString("UTF-8").contains("ParsingError"));
		// The file is read as UTF-8 and compared with the whole posted string, so any dropped or
		// rewritten DOCTYPE, declaration or whitespace fails here.
		assertEquals(log4j, new String(Files.readAllBytes(new File(root, "conf/log4j.xml").toPath()), StandardCharsets.UTF_8));
	}
}
