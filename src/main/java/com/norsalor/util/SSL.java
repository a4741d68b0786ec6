package com.norsalor.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keystore helpers for the TLS and signing settings.
 */
public class SSL {

	/** Keystore types tried in this order when reading a keystore of unknown type. */
	private static final String[] KEYSTORE_TYPES = { "PKCS12", "JKS", "JCEKS" };

	/**
	 * The aliases of the private-key entries of a keystore (PKCS12, JKS or JCEKS), sorted. The
	 * stream is read to its end but not closed.
	 */
	public static List<String> getKeyAliases(InputStream keystore, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = load(keystore, password);
		List<String> aliases = new ArrayList<String>();
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				aliases.add(alias);
			}
		}
		Collections.sort(aliases);
		return aliases;
	}

	/** Loads a keystore whose type is not known, trying the usual types in turn. */
	public static KeyStore load(InputStream keystore, String password) throws IOException, GeneralSecurityException {
		byte[] data = keystore.readAllBytes();
		char[] pw = password == null ? null : password.toCharArray();
		Exception last = null;
		for (String type : KEYSTORE_TYPES) {
			try {
				KeyStore ks = KeyStore.getInstance(type);
				ks.load(new ByteArrayInputStream(data), pw);
				return ks;
			} catch (IOException | GeneralSecurityException e) {
				last = e;
			}
		}
		if (last instanceof IOException) {
			throw (IOException) last;
		}
		throw (GeneralSecurityException) last;
	}
}
