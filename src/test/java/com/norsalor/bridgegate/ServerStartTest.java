package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.accountMgt.User;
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
		assertTrue(BridgeGateStartupListener.checkDatabase());
		try (Connection c = DBPool.getConnection()) {
			assertEquals(SchemaMigratorUtil.CURRENT_SCHEMA_VERSION, SchemaMigratorUtil.readVersion(c));
			// a second start finds every table and creates none
			assertEquals(0, SchemaMigratorUtil.applySchema(c));
		}
		User admin = AdminPersister.getInstance().getUser("admin", "secret");
		assertNotNull(admin);
		assertTrue(admin.hasRight("ADMIN_RIGHTS"));
		assertTrue(admin.isPermanent());
	}

	@Test
	public void missingLicenceIsRefusedAndServerStaysInactive() {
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
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "lic",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Licence", "-storetype", "JKS", "-keystore", ks.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		assertEquals(0, p.waitFor());
		KeyStore store = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, "changeit".toCharArray());
		}
		String terms = "<LICENSE><CUSTOMER>Test</CUSTOMER><TYPE>PROD</TYPE><EXPIRES>2099-01-01</EXPIRES></LICENSE>";
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign((PrivateKey) store.getKey("lic", "changeit".toCharArray()));
		sig.update(terms.getBytes(StandardCharsets.UTF_8));
		String lic = terms + "<SIGNATURE>" + Base64.getEncoder().encodeToString(sig.sign()) + "</SIGNATURE>";
		Files.write(new File(conf, Ldtr.LIC_CONF_FILE).toPath(), lic.getBytes(StandardCharsets.UTF_8));
		try {
			assertFalse(Ldtr.checkLicense(conf.getPath()));
			assertFalse(Ldtr.check());
			assertFalse(BridgeGateController.isServerActive());
			assertNull(Ldtr.getCurrentLicenseExpireDate());
		} finally {
			ks.delete();
			new File(conf, Ldtr.LIC_CONF_FILE).delete();
		}
	}
}
