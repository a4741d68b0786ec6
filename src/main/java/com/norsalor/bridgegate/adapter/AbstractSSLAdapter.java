package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Base of the adapters that talk HTTPS: the client key managers from the server key store and
 * the retry settings for failed calls (RETRY_ON_FAILURE, RETRY_COUNT).
 */
public abstract class AbstractSSLAdapter extends AdapterBase {

	private static final long serialVersionUID = 1L;

	/** Attempts when RETRY_ON_FAILURE is set and RETRY_COUNT is not. */
	public static final int DEFAULT_RETRY_COUNT = 3;

	public boolean retryOnFailure() {
		return isAttributeTrue("RETRY_ON_FAILURE");
	}

	/** How many attempts a retried call gets in all. */
	public int getRetryCount() {
		Object v = attributeMap != null ? attributeMap.get("RETRY_COUNT") : null;
		if (v == null) return DEFAULT_RETRY_COUNT;
		try {
			return Math.max(1, Integer.parseInt(expandWithSessionVars(wfItemId, String.valueOf(v), "RETRY_COUNT").trim()));
		} catch (NumberFormatException e) {
			return DEFAULT_RETRY_COUNT;
		}
	}

	/**
	 * Key managers over the key store file, offering only the key of the given alias when one is
	 * named (so the client presents that certificate), or all keys when none is. No key store
	 * gives no key managers.
	 */
	public KeyManager[] getKeyManagers(File keyStoreFile, String password, String alias) throws Exception {
		if (keyStoreFile == null || !keyStoreFile.isFile()) return null;
		char[] pw = password != null ? password.toCharArray() : new char[0];
		KeyStore ks = KeyStore.getInstance(BridgeGateController.getInstance().getKeystoreType());
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		KeyManager[] kms = kmf.getKeyManagers();
		if (alias == null || alias.trim().length() == 0) return kms;
		for (int i = 0; i < kms.length; i++) {
			if (kms[i] instanceof X509KeyManager) kms[i] = new AliasKeyManager((X509KeyManager) kms[i], alias.trim());
		}
		return kms;
	}

	/** Offers only one alias as the client key. */
	private static class AliasKeyManager implements X509KeyManager {
		private final X509KeyManager km;
		private final String alias;

		AliasKeyManager(X509KeyManager km, String alias) {
			this.km = km;
			this.alias = alias;
		}

		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return alias;
		}

		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return new String[] { alias };
		}

		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return km.getServerAliases(keyType, issuers);
		}

		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return km.chooseServerAlias(keyType, issuers, socket);
		}

		public X509Certificate[] getCertificateChain(String a) {
			return km.getCertificateChain(a);
		}

		public PrivateKey getPrivateKey(String a) {
			return km.getPrivateKey(a);
		}
	}
}
