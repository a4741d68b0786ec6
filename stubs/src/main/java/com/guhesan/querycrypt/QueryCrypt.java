// Stand-in for the QueryCrypt library: encrypts query strings into one parameter and decrypts them again (AES-GCM, JDK crypto).
package com.guhesan.querycrypt;

import com.guhesan.querycrypt.beans.RequestParameterObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Encrypts a query string ("A=1&amp;B=2") into a single request parameter
 * ({@value #PARAM}=...) and decrypts it from a request. The key is made for
 * the user's session and kept in it, so a link works only in the session that
 * made it. The values come back as they were given (callers that encode a
 * value decode it themselves).
 */
public class QueryCrypt {

	/** The request parameter that carries the encrypted query string. */
	public static final String PARAM = "eq";

	private static final String KEY_ATTRIBUTE = QueryCrypt.class.getName() + ".KEY";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private static final QueryCrypt INSTANCE = new QueryCrypt();
	private static final SecureRandom RANDOM = new SecureRandom();

	public static QueryCrypt getInstance() {
		return INSTANCE;
	}

	/**
	 * @return "eq=" and the encrypted, URL-safe form of the query string
	 */
	public static String encrypt(HttpServletRequest request, String query) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(request.getSession(true)), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal((query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
			ByteBuffer out = ByteBuffer.allocate(iv.length + sealed.length);
			out.put(iv).put(sealed);
			return PARAM + "=" + Base64.getUrlEncoder().withoutPadding().encodeToString(out.array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Query string could not be encrypted", e);
		}
	}

	/**
	 * @return the parameters of the request's encrypted query string; empty if
	 *         it carries none or it can not be decrypted with the session's key
	 */
	public static RequestParameterObject decrypt(HttpServletRequest request) {
		RequestParameterObject result = new RequestParameterObject();
		String sealed = request.getParameter(PARAM);
		HttpSession session = request.getSession(false);
		if (sealed == null || sealed.isEmpty() || session == null || session.getAttribute(KEY_ATTRIBUTE) == null) {
			return result;
		}
		String query;
		try {
			byte[] data = Base64.getUrlDecoder().decode(sealed);
			if (data.length <= IV_LENGTH) {
				return result;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(session), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			query = new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return result;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.setParameter(name, value);
		}
		return result;
	}

	private static SecretKey key(HttpSession session) throws GeneralSecurityException {
		synchronized (session) {
			SecretKey key = (SecretKey) session.getAttribute(KEY_ATTRIBUTE);
			if (key == null) {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				key = generator.generateKey();
				session.setAttribute(KEY_ATTRIBUTE, key);
			}
			return key;
		}
	}
}
