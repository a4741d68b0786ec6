/*
 * Creates a user granted the trading partner right, logs in through the GUI servlet with a request
 * of writeUTF-framed fields, and checks that the rights field of the reply starts with TRUE. The
 * embedded server, the schema and the active flag are set up before any persistence call, and the
 * flag is switched off after each test.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P2Server;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.servlet.GUIServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The rights the Workbench gets at its login (_K30) from the user's stored permissions (test database bg_test_p2). */
public class WorkbenchLoginRightsTest {

	@After
	public void inactive() {
		// Runs even when the test fails, so the static active flag is not left on for whatever
		// runs next.
		BridgeGateController.setServerActive(false);
	}

	@Test
	public void tradingPartnerRightReachesTheWorkbench() throws Exception {
		P2Server.start();
		SchemaMigratorUtil.applySchema();
		BridgeGateController.setServerActive(true);
		AdminPersister ap = AdminPersister.getInstance();
		Account acme = ap.getAccountByName("wbrights");
		// Reuses the account when an earlier run already created it, so a second run does not
		// create it again.
		if (acme == null) {
			acme = ap.createAccount(new Account("wbrights"));
		}
		User u = new User();
		u.setUserName("tpeditor");
		u.setPassword("pw");
		u.setEmail("tpeditor@example.com");
		u.setRight("TRADING_PARTNER_RIGHTS", true);
		u.setAccounts(Arrays.asList(acme));
		ap.createUser(u);

		GUIServlet servlet = new GUIServlet();
		servlet.setAuthService(new AuthServiceImpl());
		ServletFakes f = new ServletFakes("POST", "/portal/gui");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(body);
		// Each field is written with a two-byte length followed by modified UTF-8, in the order
		// command, user name, password, and an empty last field.
		for (String s : new String[] { "_K30", "tpeditor", "pw", "" }) {
			data.writeUTF(s);
		}
		f.body = body.toByteArray();
		servlet.service(f.request(), f.response());
		// The reply uses the same framing, so its fields must be read in order, even the ones that
		// are not checked.
		DataInputStream answer = new DataInputStream(new ByteArrayInputStream(f.out.toByteArray()));
		answer.readUTF(); // the accounts
		assertEquals("_X1", answer.readUTF());
		answer.readUTF(); // the client
		// trading partner, its view-only and manage workflow rights, ...
		assertEquals("TRUE", answer.readUTF().split("\u001F")[0]);
	}
}
