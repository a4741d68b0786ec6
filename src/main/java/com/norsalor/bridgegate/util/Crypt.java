package com.norsalor.bridgegate.util;

import com.norsalor.util.log.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the secrets stored in templates and settings (passwords of adapters, fields marked to
 * be encrypted) with a symmetric cipher: "AES" (the default) or "DESede". The key is derived from
 * the key text the caller names (SHA-256 of its UTF-8 bytes, cut to the cipher's key length).
 * <p>
 * The stored form is Base64 of a fresh random IV followed by the CBC/PKCS5 cipher text, so the same
 * text encrypts differently each time. A failure does not throw: the input is returned unchanged
 * and the reason is in {@link #getErrorMessages()}, which holds the errors of the last call only.
 */
public class Crypt {

	private final String algorithm;
	private final List<String> errorMessages = new ArrayList<String>();
	private static final SecureRandom RANDOM = new SecureRandom();

	public Crypt(String algorithm) {
		if (algorithm == null || algorithm.trim().isEmpty()) {
			this.algorithm = "AES";
		} else {
			this.algorithm = algorithm.trim().toUpperCase().startsWith("DESEDE") ? "DESede" : algorithm.trim().toUpperCase();
		}
	}

	public String getAlgorithm() {
		return algorithm;
	}

	/** The errors of the last encrypt or decrypt call; empty when it succeeded. */
	public List<String> getErrorMessages() {
		return errorMessages;
	}

	/** The text encrypted with the key, as Base64; the text itself (and an error) on failure. */
	public String encrypt(String plainText, String key) {
		errorMessages.clear();
		if (plainText == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
			byte[] iv = new byte[cipher.getBlockSize()];
			RANDOM.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (GeneralSecurityException | RuntimeException e) {
			errorMessages.add("Encryption failed: " + e.getMessage());
			Log.debug(Crypt.class, "Encryption failed: " + e.getMessage());
			return plainText;
		}
	}

	/**
	 * The text decrypted with the key. When the text was not encrypted with this cipher and key,
	 * it is returned unchanged and the error is recorded.
	 */
	public String decrypt(String cipherText, String key) {
		errorMessages.clear();
		if (cipherText == null) {
			return null;
		}
		try {
			byte[] in = Base64.getDecoder().decode(cipherText.trim());
			Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
			int ivLength = cipher.getBlockSize();
			if (in.length <= ivLength) {
				throw new GeneralSecurityException("too short to be encrypted text");
			}
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOfRange(in, 0, ivLength)));
			return new String(cipher.doFinal(in, ivLength, in.length - ivLength), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			errorMessages.add("Decryption failed: " + e.getMessage());
			Log.debug(Crypt.class, "Decryption failed: " + e.getMessage());
			return cipherText;
		}
	}

	private SecretKeySpec secretKey(String key) throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
		int length = "DESede".equals(algorithm) ? 24 : 16;
		return new SecretKeySpec(Arrays.copyOf(hash, length), algorithm);
	}
}
