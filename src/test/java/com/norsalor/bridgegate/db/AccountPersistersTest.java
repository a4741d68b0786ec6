/*
 * Runs users, accounts, trading partners, data depots, data connections and API token history
 * through the persisters and the GUI services that call them. The class starts the server, applies
 * the schema and creates account acme once. All tests then share one database and that account.
 * Each test uses its own user, account, depot and connection names, so none depends on rows
 * another test leaves, whatever order JUnit runs them in. Where a test says "as the form saves
 * it", it calls the same service method the screen does, with the object shaped as that screen
 * builds it.
 */
package com.norsalor.bridgegate.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.P2Server;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.services.auth.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.workbenchAPI.service.MigrationAPIService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Behind the licence gate: users, accounts and trading partners through the persisters. */
public class AccountPersistersTest {
	/**
	 * One persister instance serves every test.
	 */
	private static final AdminPersister ap = AdminPersister.getInstance();
	/**
	 * Set once in the class setup from createAccount's return value, so it carries the stored
	 * account id.
	 */
	private static Account acme;

	@BeforeClass
	public static void startBehindTheGate() throws Exception {
		P2Server.start();
		// The schema must exist before the first persister call below.
		SchemaMigratorUtil.applySchema();
		BridgeGateController.setServerActive(true);
		acme = ap.createAccount(new Account("acme"));
	}

	/**
	 * Builds an unsaved user holding only EXECUTE_RIGHTS, with an email derived from the name, in
	 * account acme; callers may replace the accounts before storing.
	 */
	private static User newUser(String name, String password) {
		User u = new User();
		u.setUserName(name);
		u.setPassword(password);
		u.setEmail(name + "@example.com");
		u.setRight("EXECUTE_RIGHTS", true);
		u.setAccounts(Arrays.asList(acme));
		return u;
	}

	@Test
	public void userIsCreatedReadChangedAndDeleted() throws Exception {
		// createUser returns the stored user with its id filled in.
		User u = ap.createUser(newUser("jdoe", "pw1"));
		assertNotNull(u.getId());

		// getUser matches both name and password; the later checks show it returns null on a wrong
		// password.
		User read = ap.getUser("jdoe", "pw1");
		assertTrue(read.hasRight("EXECUTE_RIGHTS"));
		assertFalse(read.hasRight("ADMIN_RIGHTS"));
		assertEquals(Arrays.asList("acme"), read.getAccountNames());
		assertEquals("acme", read.getActiveAccount().getAccountName());

		// After the user is modified, the assertions expect pw2 to log in, pw1 to fail and pw1 to
		// count as used before.
		User.updatePasswordHistory("test", read, "pw2");
		read.setEmail("john@example.com");
		ap.modifyUser(read);
		assertNull(ap.getUser("jdoe", "pw1"));
		User changed = ap.getUser("jdoe", "pw2");
		assertEquals("john@example.com", changed.getEmail());
		assertTrue(changed.isPasswordUsedBefore("pw1"));

		// A null event id leaves the id to the persister.
		UserEvent e = new UserEvent(null, changed.getId(), acme.getAccountId(), UserEvent.LOGIN_HISTORY, new Date(), "User \"jdoe\" logged in");
		UserEventPersister.logEvent(e);
		assertTrue(UserEventPersister.getInstance().getUserEventTypes().contains(UserEvent.LOGIN_HISTORY));

		// After the delete, even a lookup without the password finds nothing.
		ap.deleteUser(changed);
		assertNull(ap.getUserWithoutPassword("jdoe"));
	}

	@Test
	public void wrongPasswordAndDuplicateNamesAreRefused() throws Exception {
		ap.createUser(newUser("asmith", "right"));
		AuthServiceImpl auth = new AuthServiceImpl();
		// Authentication returns the user's rights as a map of right name to boolean.
		assertTrue(auth.authenticateUser("asmith", "right", Locale.ENGLISH).getRights().get("EXECUTE_RIGHTS"));
		assertNull(ap.getUser("asmith", "wrong"));
		try {
			auth.authenticateUser("asmith", "wrong", Locale.ENGLISH);
			fail("a wrong password was accepted");
		} catch (Exception e) {
			// the service reports every refused login with the same message
			assertEquals(LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN", Locale.ENGLISH), e.getMessage());
		}
		try {
			ap.createUser(newUser("asmith", "other"));
			fail("a duplicate user name was accepted");
		} catch (BridgeGateException expected) {
			// The refused duplicate must not leave a second asmith row behind.
			assertEquals(1, ap.getUserListForWeb("USERNAME", false).stream().filter(u -> "asmith".equals(u.getUserName())).count());
		}
		try {
			// ACME differs from the existing acme only in case, and it is still refused.
			ap.createAccount(new Account("ACME"));
			fail("a duplicate account name was accepted");
		} catch (BridgeGateException expected) {
			assertTrue(BridgegatePersister.getInstance().doesAccountExist("acme"));
		}
	}

	@Test
	public void accountListOfStatusAllHoldsEveryAccount() throws Exception {
		User admin = new User();
		// A bare user with admin rights, no id and no account is enough for the ALL list.
		admin.setRight("ADMIN_RIGHTS", true);
		// the account list's status box offers ALL
		assertTrue(new GroupServiceImpl().getAccountsList(admin, "ALL", Locale.ENGLISH).contains(acme));
	}

	@Test
	public void accountAdminSeesAUserOfTwoOfHisAccountsOnce() throws Exception {
		// Two fresh accounts, so boss administers exactly these two and shared belongs to both.
		Account north = ap.createAccount(new Account("north"));
		Account south = ap.createAccount(new Account("south"));
		User shared = newUser("shared", "pw");
		shared.setAccounts(Arrays.asList(north, south));
		ap.createUser(shared);
		User boss = ap.createUser(newUser("boss", "pw"));
		north.setAccountAdminUserId(boss.getId());
		ap.modifyAccount(north);
		south.setAccountAdminUserId(boss.getId());
		ap.modifyAccount(south);
		// Found through both accounts, shared must still appear once, not twice.
		assertEquals(1, new GroupServiceImpl().getAllUsersList(boss, "userName", Locale.ENGLISH, true).stream()
				.filter(u -> "shared".equals(u.getUserName())).count());
	}

	@Test
	public void permissionsChosenOnTheUserFormAreStored() throws Exception {
		User form = new User();
		form.setUserName("dave");
		form.setPassword("pw");
		form.setEmail("dave@example.com");
		form.setAccounts(Arrays.asList(acme));
		// Permissions arrive as a string array, as the form posts them; ExtractUserPermissions
		// turns them into rights before storeUser.
		form.setUsrPermissions(new String[] {"VIEW_RIGHTS"});
		// as the user form saves it
		GroupServiceImpl gs = new GroupServiceImpl();
		gs.storeUser(gs.ExtractUserPermissions(form), Locale.ENGLISH);
		assertTrue(ap.getUserByUserName("dave").hasRight("VIEW_RIGHTS"));
	}

	@Test
	public void passwordResetAtLoginIsKeptAsDone() throws Exception {
		User u = newUser("erin", "pw1");
		u.setResetOnLogin(true);
		ap.createUser(u);
		// as the reset password page saves the new password
		User form = ap.getUserByUserName("erin").copy();
		User.updatePasswordHistory("test", form, "pw2");
		form.setLoginDate(new Date());
		new GroupServiceImpl().storeUser(form, Locale.ENGLISH);
		assertNotNull(ap.getUserByUserName("erin").getLoginDate());
	}

	@Test
	public void authServiceParameterKeepsItsBackslash() throws Exception {
		HashMap<String, String> p = new HashMap<String, String>();
		// The Java literal is CORP, one backslash, then nagios; a round trip that read it as an
		// escape would give a newline followed by agios.
		p.put("BIND_USER", "CORP\\nagios");
		int id = ap.createAuthService(new AuthService(0, "corp-ldap", "LDAP", p)).getId();
		assertEquals("CORP\\nagios", ap.getAuthService(id).getParameter("BIND_USER"));
	}

	@Test
	public void tradingPartnersAreCreatedReadChangedAndDeleted() throws Exception {
		TradingPartnerPersister tpp = TradingPartnerPersister.getInstance();
		// The second create, Globex, returns false, so partner names are compared without case
		// within an account.
		assertTrue(tpp.createNewTradingPartner("globex", "acme", null));
		assertFalse(tpp.createNewTradingPartner("Globex", "acme", null));
		assertTrue(tpp.createNewTradingPartner("initech", "acme", null));
		// Adds key DUNS to every partner of acme, with both flags Y.
		assertTrue(tpp.createNewKeyForAllTradingPartnersInAccount("DUNS", "acme", "Y", "Y"));
		assertTrue(tpp.updateValueForSpecificTradingPartnerKey("DUNS", "123", "globex", "acme"));

		// a unique key's value may belong to one trading partner only
		assertNotNull(tpp.checkIfUniqueFieldForAccountAllowed("DUNS", "acme", "123", "initech"));
		// True after the check above refused value 123 for initech.
		assertTrue(tpp.getUniqueValueForKey());
		// Value 456 is held by no partner, so initech may take it and the check gives null.
		assertNull(tpp.checkIfUniqueFieldForAccountAllowed("DUNS", "acme", "456", "initech"));

		Account read = tpp.getTradingPartnerInfo(new Account("acme"));
		TradingPartnerInfo globex = tpp.getTPIFromListById(read.getTradingPartnerInfoList(), "globex");
		assertEquals("123", globex.getValue("DUNS"));
		assertTrue(globex.getTradingPartnerInfoMap().get("DUNS").isUnique());
		// as the first-commit screens read them: {key: value} maps; key to [searchable, unique, value]
		assertTrue(tpp.getKeysForSpecificTradingPartner("globex", "acme").contains(Collections.singletonMap("DUNS", "123")));
		assertTrue(tpp.getTradingPartnerListForAccount(acme.getAccountId()).contains("globex"));
		// DUNS carries both Y flags from its creation and globex's value 123.
		assertEquals(Arrays.asList("Y", "Y", "123"), ((Map) tpp.getDistinctTradingPartnerKeysAndSeachableForAccountNameAndTp("acme", "globex").get(0)).get("DUNS"));

		// Arguments are new name, old name, account; the key value follows the rename.
		assertTrue(tpp.renameTradingPartner("globex2", "globex", "acme"));
		assertEquals("123", tpp.getKeyValuesForSpecificTradingPartner("globex2", "acme").get("DUNS"));
		assertTrue(tpp.deleteTradingPartner("globex2", "acme"));
		// With globex2 deleted, initech is the only partner left in acme.
		assertEquals(Arrays.asList("initech"), tpp.getTradingPartnerNamesForAccountName("acme"));
	}

	@Test
	public void tradingPartnersSavedByTheWorkbenchKeepTheirKeyFlagsAndUser() throws Exception {
		TradingPartnerPersister tpp = TradingPartnerPersister.getInstance();
		Account wb = ap.createAccount(new Account("wbtp"));
		User owner = ap.createUser(newUser("jdoe2", "pw"));
		// The third argument names the owning user, whose id is checked below.
		tpp.createNewTradingPartner("umbrella", "wbtp", "jdoe2");
		tpp.createNewKeyForAllTradingPartnersInAccount("EDI_ID", "wbtp", "Y", "Y");
		// the Workbench's trading partners (_J) as the GUI servlet parses them: name to [{key: value}]
		HashMap<String, Object> sent = new HashMap<String, Object>();
		// Each partner maps to a list whose first entry names it under TP_NAME, followed by one
		// entry per key value.
		sent.put("umbrella", new java.util.ArrayList<Object>(Arrays.asList(Collections.singletonMap("TP_NAME", "umbrella"),
				Collections.singletonMap("EDI_ID", "U1"))));
		tpp.setTradingPartnerKeysForAccountName(sent, "wbtp");
		// The Y flags set when the key was created survive the Workbench save.
		assertEquals(Arrays.asList("Y", "Y"), ((Map) tpp.getDistinctTradingPartnerKeysAndSeachableForAccountName(wb.getAccountName()).get(0)).get("EDI_ID"));
		// The stored owner is jdoe2's id, compared as an int.
		assertEquals(Integer.parseInt(owner.getId()), tpp.getTPUserIdForAccount("umbrella", wb.getAccountId()));
	}

	@Test
	public void dataDepotMigrationLeavesTheStoredDepotAsItIs() throws Exception {
		DataDepotPersister ddp = DataDepotPersister.getInstance();
		DataDepot d = new DataDepot("shipments");
		d.setAccountName("acme");
		// A null id leaves the field's id to the persister.
		d.getFields().add(new DataDepotField(null, "CARRIER", "STRING"));
		String id = ddp.createDataDepot(d).getId();
		// a migration (here to a server that can't be reached) reads the depot and its fields to send them
		MigrationAPIService.getInstance().migrateDataDepot("acme", "N", "shipments", "127.0.0.1:1", Locale.ENGLISH);
		// Same id and still one field: the migration attempt neither recreated nor dropped the
		// depot.
		assertEquals(id, ddp.getDataDepotByName("acme", "shipments").getId());
		assertEquals(1, ddp.getDataDepotFields("acme", "shipments").size());
	}

	@Test
	public void depotFieldsAddedAndChangedThroughTheWorkbenchKeepTheirTypes() throws Exception {
		com.norsalor.bridgegate.workbenchAPI.service.RepositoryAPIService repo = com.norsalor.bridgegate.workbenchAPI.service.RepositoryAPIService.getInstance();
		repo.createDataDepot("acme", "typed");
		repo.createDataDepotField("acme", "typed", "QTY", "NUMBER");
		// the depot has its table now: the next field is added to it as a column
		repo.createDataDepotField("acme", "typed", "SHIPPED", "DATE");
		// Renames QTY to AMOUNT and retypes it as INTEGER, so types are looked up by the new name
		// below.
		repo.updateDataDepotField("acme", "typed", "QTY", "AMOUNT", "INTEGER");
		Map<String, String> types = new HashMap<String, String>();
		for (DataDepotField f : DataDepotPersister.getInstance().getDataDepotFields("acme", "typed")) {
			types.put(f.getFieldName(), f.getDataType());
		}
		assertEquals("DATE", types.get("SHIPPED"));
		assertEquals("INTEGER", types.get("AMOUNT"));
	}

	@Test
	public void depotMigratedFromAnotherServerTakesTheRecordsOfItsFields() throws Exception {
		DataDepotPersister ddp = DataDepotPersister.getInstance();
		// as GUIServlet "_SDD" stores a depot another server sends: account~name~id~field~type~...
		ddp.saveDataDepot(DataDepot.parse("acme~routes~~STOP~STRING"));
		// The second message carries the id the first save stored and adds field ETA, so it
		// updates the same depot rather than making a new one.
		DataDepot sent = DataDepot.parse("acme~routes~" + ddp.getDataDepotByName("acme", "routes").getId() + "~STOP~STRING~ETA~STRING");
		ddp.saveDataDepot(sent);
		// Both values go into the same pending record under "t1" and "o1", which writeRecord then
		// writes as one row.
		ddp.addRecordValue("t1", "o1", sent, "STOP", "Depot 4");
		ddp.addRecordValue("t1", "o1", sent, "ETA", "10:30");
		ddp.writeRecord("t1", false, "o1");
		try (Connection c = DBPool.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT STOP, ETA FROM " + sent.getTableName())) {
			assertTrue(rs.next());
			assertEquals("Depot 4", rs.getString(1));
			assertEquals("10:30", rs.getString(2));
		}
	}

	@Test
	public void dataConnectionIsStoredWithItsPasswordEncrypted() throws Exception {
		BridgegatePersister bp = BridgegatePersister.getInstance();
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("ADAPTER_TYPE", "DATABASE");
		props.put("JDBCURL", "jdbc:mariadb://127.0.0.1:3306/x");
		props.put("PASSWORD", "s3cret");
		// The first save of orders/IN returns true; the same name and direction again returns
		// false.
		assertTrue(bp.saveDataConnection("acme", new DataConnection("orders", "IN", props), null, false, null, null));
		assertFalse(bp.saveDataConnection("acme", new DataConnection("orders", "IN", props), null, false, null, null));
		try (Connection c = DBPool.getConnection(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("SELECT PROPS FROM bg_data_connections WHERE NAME = 'orders'")) {
			assertTrue(rs.next());
			// The stored PROPS text must not contain the plain password.
			assertFalse(rs.getString(1).contains("s3cret"));
		}
		DataConnection dc = bp.getDataConnectionByPDCName("acme", "orders", "IN");
		// Reading back through the persister returns the plain password.
		assertEquals("s3cret", dc.getProps().get("PASSWORD"));
		// The list is filtered by adapter type DATABASE and direction IN.
		assertEquals(Arrays.asList("orders"), bp.getDataConnectionsListBy("acme", "DATABASE", "IN", false));
		assertTrue(bp.deleteDataConnection("acme", dc));
		assertNull(bp.getDataConnectionByPDCName("acme", "orders", "IN"));
	}

	@Test
	public void apiTokenUseRecordsTheWorkflowGroupAndWorkflowOfTheRequest() throws Exception {
		try (Connection c = DBPool.getConnection(); Statement st = c.createStatement()) {
			// The token row is inserted directly, so the test needs no token creation call.
			st.executeUpdate("INSERT INTO bg_api_tokens (NAME, TOKEN, STATUS) VALUES ('ci', 'tok-1', 'ACTIVE')");
		}
		// a Workbench API request made with the token, as WorkbenchRequestHandler hands it on
		HashMap<String, String> request = new HashMap<String, String>();
		// The request IP is given as address, slash, host name.
		request.put("request_ip", "10.0.0.9/ci-host");
		request.put("account", "acme");
		request.put("workflow_group_name", "sales");
		request.put("workflow_name", "orders");
		// The history entry must take the group and workflow from the request map.
		ap.saveAPITokenHistory("tok-1", request);
		com.norsalor.bridgegate.auth.APITokenHistory h = ap.getAPIToken("tok-1").getTokenHist().get(0);
		assertEquals("sales", h.getWorkflowGrp());
		assertEquals("orders", h.getWorkflow());
	}

	@Test
	public void dataConnectionOpenedInTheConsoleKeepsItsDirection() throws Exception {
		BridgegatePersister bp = BridgegatePersister.getInstance();
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("ADAPTER_TYPE", "DATABASE");
		props.put("JDBCURL", "jdbc:mariadb://127.0.0.1:3306/archive");
		bp.saveDataConnection("acme", new DataConnection("archive", "OUT", props), null, false, null, null);
		// as the console's data connection editor reads it (its save writes back under name%1Ddirection)
		String text = bp.getDataConnection("acme", "archive", "OUT", "\u001f", "\u001e", "\u001d");
		// Parses the editor's text back into connections; the first one must keep direction OUT.
		DataConnection dc = new com.norsalor.bridgegate.web4.server.mvc.ServerMgrController().parseDataConnections("acme", text).get(0);
		assertEquals("OUT", dc.getDirection());
	}
}
