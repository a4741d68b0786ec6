/*
 * Checks that the trading partner form controller puts a partner's key value into its model.
 * Before the tests the class starts P2Server, applies the schema, marks the server active and
 * finds or creates the "tppage" account, so repeated runs reuse it. The test stores a partner,
 * adds a key for every partner of the account and sets its value for this partner, then calls
 * tpView with a GET that selects the partner and a session holding an admin user and that account.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P2Server;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.server.mvc.ServerMgrController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The console's trading partner page over the trading partner rows the persister keeps (test database bg_test_p2). */
public class TradingPartnerPageTest {
	private static Account acme;

	@BeforeClass
	public static void startBehindTheGate() throws Exception {
		P2Server.start();
		SchemaMigratorUtil.applySchema();
		BridgeGateController.setServerActive(true);
		acme = AdminPersister.getInstance().getAccountByName("tppage");
		if (acme == null) {
			acme = AdminPersister.getInstance().createAccount(new Account("tppage"));
		}
	}

	@Test
	public void selectedTradingPartnerShowsItsKeys() throws Exception {
		TradingPartnerPersister tpp = TradingPartnerPersister.getInstance();
		tpp.createNewTradingPartner("hooli", "tppage", null);
		// The key is created for all partners of the account and then given a value only for this
		// partner.
		tpp.createNewKeyForAllTradingPartnersInAccount("DUNS", "tppage", "N", "N");
		tpp.updateValueForSpecificTradingPartnerKey("DUNS", "987", "hooli", "tppage");

		User admin = new User();
		admin.setId("1");
		admin.setUserName("admin");
		// ADMIN_RIGHTS is granted so the page acts for a user with full rights.
		admin.setRight("ADMIN_RIGHTS", true);
		ServerMgrController c = new ServerMgrController();
		c.setSessionMgr(new SessionManager());
		c.setGroupService(new GroupServiceImpl());
		c.setTpView("admin/repomgmt/tpform");
		ServletFakes page = new ServletFakes("GET", "/bridgegate/admin/repomgmt/tpform", "selecteditem", "hooli");
		page.sessionAttributes.put("ACTIVE_USER_MODEL", admin);
		page.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(acme)));
		List<TradingPartnerInfo> rows = (List<TradingPartnerInfo>) c.tpView(page.request(), page.response()).getModel().get("TRADE_PARTNER_VALS");
		// anyMatch is used, so other rows in TRADE_PARTNER_VALS do not fail the check; only the
		// pair DUNS=987 must be present.
		assertTrue(rows.stream().anyMatch(t -> "DUNS".equals(t.getFieldKey()) && "987".equals(t.getFieldValue())));
	}
}
