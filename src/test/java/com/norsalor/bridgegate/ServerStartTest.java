/*
 * Covers startup work against one shared server root created once by P2Server.start(): the schema
 * and the initial admin, the licence gate, the file service, clustering, the load-balance loop,
 * template and workflow counts, temp cleanup and the adapter list. The tests change static state
 * such as the server active flag and the cluster type. Each one that does puts it back in a
 * finally block, so the order the tests run in does not matter. The licence test writes its files
 * into the root's conf folder and deletes them again, so the missing-licence test still finds no
 * licence.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.bridgegate.security.Ldtr;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.util.Base64;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: the database check and schema, and the licence gate. */
public class ServerStartTest {
	private static File root;

	@BeforeClass
	public static void startServer() throws Exception {
		root = P2Server.start();
	}

	@Test
	public void databaseCheckCreatesTheSchemaOnce() throws Exception {
		// Must return true; it creates the schema in the empty database.
		assertTrue(BridgeGateStartupListener.checkDatabase());
		try (Connection c = DBPool.getConnection()) {
			assertEquals(SchemaMigratorUtil.CURRENT_SCHEMA_VERSION, SchemaMigratorUtil.readVersion(c));
			// a second start finds every table and creates none
			assertEquals(0, SchemaMigratorUtil.applySchema(c));
		}
		// The password is the initial admin password that P2Server writes into the settings.
		User admin = AdminPersister.getInstance().getUser("admin", "secret");
		assertNotNull(admin);
		assertTrue(admin.hasRight("ADMIN_RIGHTS"));
		assertTrue(admin.isPermanent());
	}

	@Test
	public void missingLicenceIsRefusedAndServerStaysInactive() {
		// Set active first, so the last check proves that the refused licence switched the server
		// off.
		BridgeGateController.setServerActive(true);
		assertFalse(Ldtr.check());
		assertFalse(Ldtr.getCurrentLicenseIsValid());
		assertFalse(BridgeGateController.isServerActive());
		assertFalse(Ldtr.getLicenseMessage().isEmpty());
	}

	@Test
	public void licenceSignedByAnUntrustedKeyIsRefused() throws Exception {
		File conf = new File(root, "conf");
		File ks = new File(conf, Ldtr.LIC_KEYSTORE_FILE);
		// Uses keytool from the running JDK to create a new 2048-bit RSA key pair in a JKS store
		// under the licence keystore file name.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "lic",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Licence", "-storetype", "JKS", "-keystore", ks.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// Exit code 0 means the keystore was written. Otherwise loading it below would fail.
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		String terms = "<LICENSE><CUSTOMER>Test</CUSTOMER><TYPE>PROD</TYPE><EXPIRES>2099-01-01</EXPIRES></LICENSE>";
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign((PrivateKey) store.getKey("lic", "changeit".toCharArray()));
		sig.update(terms.getBytes(StandardCharsets.UTF_8));
		// The licence is the terms followed by a SIGNATURE element holding the Base64
		// SHA256withRSA signature of the terms' UTF-8 bytes.
		String lic = terms + "<SIGNATURE>" + Base64.getEncoder().encodeToString(sig.sign()) + "</SIGNATURE>";
		Files.write(new File(conf, Ldtr.LIC_CONF_FILE).toPath(), lic.getBytes(StandardCharsets.UTF_8));
		try {
			assertFalse(Ldtr.checkLicense(conf.getPath()));
			assertFalse(Ldtr.check());
			assertFalse(BridgeGateController.isServerActive());
			// No expiry date is recorded even though the terms name one, because the licence was
			// refused.
			assertNull(Ldtr.getCurrentLicenseExpireDate());
		} finally {
			// Both files are removed, so other tests again find no licence in conf.
			ks.delete();
			new File(conf, Ldtr.LIC_CONF_FILE).delete();
		}
	}

	@Test
	public void fileIsSavedAndReadBackThroughTheFileService() throws Exception {
		IFile files = SystemManager.getFileEJB();
		String node = "/bridgegate/acme/orders/po.json";
		files.writeFileToAllServers("{\"a\":1}\nline2\n", "acme/orders/po.json", 1, node + "~7~alice~Jan 01, 2026 10:00AM");
		File saved = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/orders/po.json");
		assertTrue(saved.isFile());
		assertEquals("{\"a\":1}\nline2\n", files.getFile("acme/orders/po.json", 1));
		assertEquals("line2\n", files.locateFile("acme/orders/po.json", 1, 1, true, null));
		assertEquals("7", java.util.prefs.Preferences.userRoot().node(node).get("REVISION_ID", "?"));
		HashMap stats = files.getFileWithStats("acme/orders/po.json", 1, -1, "UTF-8");
		assertEquals("po.json", stats.get("FILE_NAME"));
		// a user's space is under that user's root; another server is refused
		files.writeFileToAllServers("{}", "acme/x.json", 6, "/bridgegate/acme/x.json~ ~bob~now");
		assertTrue(new File(BridgeGateController.getUserRootDir("bob"), "accounts/acme/x.json").isFile());
		files.deleteFileFromAllServers("acme/x.json", "bob", 6);
		assertFalse(new File(BridgeGateController.getUserRootDir("bob"), "accounts/acme/x.json").exists());
		try {
			// A server address other than this one must throw BridgeGateException rather than
			// return content.
			files.getFile("192.0.2.1", "acme/orders/po.json", 1, -1, true);
			org.junit.Assert.fail("another server's file was read");
		} catch (BridgeGateException expected) {
		}
		files.deleteFileFromAllServers("acme/orders/po.json", 1);
		assertFalse(saved.exists());
	}

	@Test
	public void clusterRunsOnThisMachineWithThisServersStats() {
		// Only the cluster type decides whether a cluster is used; it goes back to standalone in
		// finally after leaving the cluster.
		SystemManager.clusterType = ClusterType.CLUSTER;
		try {
			assertNotNull(SystemManager.getCluster().getSelf());
			assertTrue(SystemManager.isMaster());
			SystemManager.refreshCachedRealTimeStats();
			// This machine is the only member, so exactly one set of stats.
			assertEquals(1, SystemManager.getServerClusterStats().size());
			assertTrue(SystemManager.getCluster().getMember(BridgeGateController.getInstance().getLocalServerLoadStats()).isPresent());
		} finally {
			SystemManager.leaveCluster();
			SystemManager.clusterType = ClusterType.STANDALONE;
		}
	}

	@Test
	public void loadBalanceLoopRunsBehindTheGateUntilTheServerGoesInactive() throws Exception {
		// its constructor checks the licence, which is refused
		BridgeGateLoadBalancePolicy policy = new BridgeGateLoadBalancePolicy();
		assertFalse(BridgeGateController.isServerActive());
		// Switched on after the constructor refused the licence, so the loop has an active server
		// to run behind.
		BridgeGateController.setServerActive(true);
		Thread loop = new Thread(policy, "BridgeGateLoadBalancePolicy");
		loop.setDaemon(true);
		try {
			loop.start();
			// After 3 seconds the loop must still be running while the server is active.
			Thread.sleep(3000);
			assertTrue(loop.isAlive());
		} finally {
			// The loop is stopped by making the server inactive and interrupting it. The join
			// waits up to 10 seconds, so the check below sees the thread's real end.
			BridgeGateController.setServerActive(false);
			loop.interrupt();
			loop.join(10000);
			SystemManager.leaveCluster();
			SystemManager.clusterType = ClusterType.STANDALONE;
		}
		assertFalse(loop.isAlive());
	}

	@Test
	public void templatesAndWorkflowsOfTheAccountsAreCounted() throws Exception {
		// The counts are taken first because other tests may already have added templates or
		// workflows. Only the difference is checked.
		int templates = BridgeGateController.getTemplatewCount(), workflows = BridgeGateController.getWorkflowCount();
		File group = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/counted");
		for (String t : new String[] {"inbound_templates/po.json", "outbound_templates/inv.json"}) {
			new File(group, t).getParentFile().mkdirs();
			Files.write(new File(group, t).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		}
		HashMap attrs = new HashMap();
		attrs.put("NAME", "inbox");
		attrs.put("ID", "1");
		new WorkFlowTemplateMaintenance().saveWorkflow(new WorkflowGroup("acme", "counted"), new com.norsalor.bridgegate.workflow.Workflow(attrs));
		// The counts only change after the workflow groups are loaded again.
		BridgeGateController.getInstance().loadWfGroupMap();
		assertEquals(templates + 2, BridgeGateController.getTemplatewCount());
		assertEquals(workflows + 1, BridgeGateController.getWorkflowCount());
	}

	@Test
	public void oldTempFilesOfTheAdaptersAreCleanedAtStart() throws Exception {
		File old = new File(com.norsalor.util.FileUtil.getTempFileName("BRIDGEGATE_HTTP", "http_", "DAT")); // as the HTTP get data keeps a reply
		// 48 hours old, so it counts as old for the start-time cleanup.
		old.setLastModified(System.currentTimeMillis() - 48L * 3600000L);
		BridgeGateController.cleanTempAdapterDirectories();
		assertFalse(old.exists());
	}

	@Test
	public void workbenchListsTheAdaptersOfThisServer() {
		// The core API get_adapter_list answers with a map keyed by adapter type.
		java.util.Map adapters = (java.util.Map) com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService.getInstance()
				.getCoreApis("get_adapter_list", "", null).getResponse();
		assertTrue(adapters.containsKey("FILE"));
		assertTrue(BridgeGateController.getInstance().getAdapterMap().get("FILE") instanceof com.norsalor.bridgegate.adapter.AdapterBase);
	}
}
