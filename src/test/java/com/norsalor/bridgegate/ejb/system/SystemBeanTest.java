/*
 * Calls the SystemBean singleton with request maps shaped as the console pages send them, and
 * checks the effect on log levels, on the controller singleton and on the keystore. The two log
 * tests set a logger to TRACE through two different page entry points and read the level back from
 * Log4j. The refresh tests create a controller in a temporary folder, change its state, refresh,
 * and check that the state survived. The certificate test builds a JKS holding a key pair, writes
 * that pair back out as PEM files with an encrypted key, and uploads them.
 */
package com.norsalor.bridgegate.ejb.system;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server management pages' requests as the console controllers hand them to the system bean. */
public class SystemBeanTest {

	/**
	 * The controller tests create their instance with this folder as root, and the keystore and
	 * PEM files are written into it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loggerLevelLinkOfTheLog4jPageSetsTheLevel() {
		// the log4j page's level links send operation=changeLogLevel&logger=...&newLogLevel=...
		Map<String, String> request = new HashMap<String, String>();
		// The three target keys carry the operation, the logger and the new level. Each test uses
		// its own logger name, so one test's level cannot satisfy the other test's assertion.
		request.put("targetOperation", "changeLogLevel");
		request.put("targetLogger", "com.norsalor.h19.probe");
		request.put("targetLogLevel", "TRACE");
		SystemBean.getInstance().getLocalLog4jProperties(request);
		assertEquals(Level.TRACE, LogManager.getLogger("com.norsalor.h19.probe").getLevel());
	}

	@Test
	public void loggerLevelLinkLandingOnTheWorkflowLoggingPageSetsTheLevel() {
		// the links of the log pages all go to clstr/logworkflow, whose controller hands them here
		Map<String, String> request = new HashMap<String, String>();
		request.put("targetOperation", "changeLogLevel");
		request.put("targetLogger", "com.norsalor.h19.probe2");
		request.put("targetLogLevel", "TRACE");
		// This is the same request as above, handed to the workflow logging page's entry point,
		// which must apply it as well.
		SystemBean.getInstance().getLogWorkflowProperties(request);
		assertEquals(Level.TRACE, LogManager.getLogger("com.norsalor.h19.probe2").getLevel());
	}

	@Test
	public void settingsRefreshKeepsTheFolderTheWebApplicationIsServedFrom() throws Exception {
		// A new controller instance is created and given a web root. The refresh must carry that
		// value over to the instance that getInstance returns afterwards.
		com.norsalor.bridgegate.BridgeGateController.createInstance(tmp.getRoot().getPath()).setBridgeGateWebRoot("/srv/webapps/ROOT");
		// the console's refresh after a configuration save
		SystemBean.getInstance().refreshLocalBridgeGateController();
		assertEquals("/srv/webapps/ROOT", com.norsalor.bridgegate.BridgeGateController.getInstance().getBridgeGateWebRootLocation());
	}

	@Test
	public void settingsRefreshKeepsALockedOutUserLockedOut() throws Exception {
		com.norsalor.bridgegate.BridgeGateController.createInstance(tmp.getRoot().getPath());
		// Five failed logins are recorded for one user, with null for the two other arguments. The
		// test expects the lock to still hold after the refresh.
		for (int i = 0; i < 5; i++) {
			com.norsalor.bridgegate.BridgeGateController.getInstance().incrementLoginFailures("mallory", null, null);
		}
		SystemBean.getInstance().refreshLocalBridgeGateController();
		org.junit.Assert.assertTrue(com.norsalor.bridgegate.BridgeGateController.getInstance().isLoginLocked("mallory"));
	}

	/**
	 * Writes DER bytes as a PEM file: the Base64 text from the MIME encoder, which breaks lines at
	 * 76 characters, placed between BEGIN and END lines of the given type.
	 */
	private java.io.File pem(String type, byte[] der) throws Exception {
		java.io.File f = tmp.newFile();
		java.nio.file.Files.writeString(f.toPath(), "-----BEGIN " + type + "-----\n"
				+ java.util.Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
		return f;
	}

	@Test
	public void certificateWithAnEncryptedKeyIsAddedWithTheKeyPassword() throws Exception {
		com.norsalor.bridgegate.BridgeGateController.createInstance(tmp.getRoot().getPath());
		com.norsalor.bridgegate.util.CreateJKSData data = new com.norsalor.bridgegate.util.CreateJKSData();
		data.setFileLocation(tmp.getRoot() + "/made.jks");
		data.setKeystorePassword("storepw");
		data.setKeyAlias("made");
		data.setDistinguishedName("CN=partner");
		data.setValidityDays(30);
		data.setKeySize(2048);
		// The bean creates a JKS at the given path, with a 2048-bit key entry for CN=partner under
		// alias made that is valid for 30 days. Its key and certificate feed the upload below.
		SystemBean.getInstance().createJksOnCluster(data);
		java.security.KeyStore made = java.security.KeyStore.getInstance("JKS");
		made.load(new java.io.FileInputStream(data.getFileLocation()), "storepw".toCharArray());
		// The private key is encrypted with the password keypw using PBES2 with HMAC-SHA256 and
		// AES-256 at 1000 iterations, so the upload receives an encrypted PKCS#8 key.
		String alg = "PBEWithHmacSHA256AndAES_256";
		javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(alg);
		c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance(alg).generateSecret(new javax.crypto.spec.PBEKeySpec("keypw".toCharArray())),
				new javax.crypto.spec.PBEParameterSpec(new byte[8], 1000, new javax.crypto.spec.IvParameterSpec(new byte[16])));
		// The cipher's own parameters are read back as PBES2 AlgorithmParameters, which
		// EncryptedPrivateKeyInfo needs in order to encode the algorithm identifier.
		java.security.AlgorithmParameters pbes2 = java.security.AlgorithmParameters.getInstance("PBES2");
		pbes2.init(c.getParameters().getEncoded());
		// getEncoded of the stored private key gives its PKCS#8 form, which is the plaintext
		// encrypted below.
		byte[] key = made.getKey("made", "storepw".toCharArray()).getEncoded();
		// the inputs as the certificate manager's upload of a .crt and its .key hands them over
		Map<String, String> inputs = new HashMap<String, String>();
		inputs.put("alias", "partner");
		inputs.put("crtFilePath", pem("CERTIFICATE", made.getCertificate("made").getEncoded()).getPath());
		inputs.put("keyFilePath", pem("ENCRYPTED PRIVATE KEY", new javax.crypto.EncryptedPrivateKeyInfo(pbes2, c.doFinal(key)).getEncoded()).getPath());
		// The certificate password is empty, and the key password keypw must decrypt the uploaded
		// key file.
		inputs.put("certPassword", "");
		inputs.put("keyPasword", "keypw");
		// Success means the returned map has no exception entry. The alias partner must then be a
		// key entry in the controller's keystore, not just a certificate entry.
		Map<String, Object> result = SystemBean.getInstance().uploadCrtCpmOrKey(inputs);
		assertEquals(null, result.get("exception"));
		java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
		ks.load(new java.io.FileInputStream(com.norsalor.bridgegate.BridgeGateController.getInstance().getKeystore()), new char[0]);
		assertEquals(true, ks.isKeyEntry("partner"));
	}
}
