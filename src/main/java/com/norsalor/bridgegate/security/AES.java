/*
 * Turns stored secrets into base64 strings of IV followed by cipher text and back, using one AES
 * key that key() loads once from the key file under the server root or creates there. The four
 * public methods only choose a transformation and IV length, while encrypt and decrypt do the
 * shared work. The IV length also picks the parameter spec: 12 bytes means GCM with a 128-bit tag.
 * Decryption never throws, because any text that fails to decode or decrypt comes back unchanged,
 * so plain stored values pass through.
 */
package com.norsalor.bridgegate.security;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the passwords the server stores (data connections, cloud users, remote deploys) with
 * the server's own AES key, kept in conf/bridgegate.aes (made on first use). bridgegate_encrypt
 * uses AES/CBC, newEncrypt AES/GCM; both put the random IV before the cipher text, base64 encoded.
 */
public final class AES {
	private static final String KEY_FILE = "conf" + File.separator + "bridgegate.aes";
	private static byte[] key;

	private AES() {
	}

	/**
	 * Synchronized so the key is read or created only once, and the cached bytes then serve every
	 * later call. A missing file gets 16 random bytes (an AES-128 key), written in base64.
	 */
	private static synchronized SecretKeySpec key() throws Exception {
		if (key == null) {
			File f = new File(BridgeGateController.getRootDir(), KEY_FILE);
			if (f.isFile()) {
				key = Base64.getDecoder().decode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
			} else {
				key = new byte[16];
				new SecureRandom().nextBytes(key);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), Base64.getEncoder().encode(key));
				Log.info(AES.class, "Created the encryption key " + f);
			}
		}
		return new SecretKeySpec(key, "AES");
	}

	private static String encrypt(String text, String transformation, int ivLength) {
		if (text == null) {
			return null;
		}
		try {
			byte[] iv = new byte[ivLength];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance(transformation);
			// A 12-byte IV selects GCM parameters with a 128-bit tag, and any other length selects
			// a plain IV spec.
			c.init(Cipher.ENCRYPT_MODE, key(), ivLength == 12 ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
			byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Output is IV then cipher text. For GCM with a 5-byte text that is 12 + 5 + 16 (tag)
			// = 33 bytes before base64.
			byte[] out = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/** The plain text, or the given text itself when it is not a text this class encrypted. */
	private static String decrypt(String text, String transformation, int ivLength) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		try {
			byte[] in = Base64.getDecoder().decode(text);
			// Input no longer than the IV holds no cipher text, so it is returned as plain text.
			if (in.length <= ivLength) {
				return text;
			}
			Cipher c = Cipher.getInstance(transformation);
			byte[] iv = java.util.Arrays.copyOf(in, ivLength);
			c.init(Cipher.DECRYPT_MODE, key(), ivLength == 12 ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
			return new String(c.doFinal(in, ivLength, in.length - ivLength), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.debug(AES.class, "Not an encrypted text, kept as it is");
			return text;
		}
	}

	public static String bridgegate_encrypt(String text) {
		return encrypt(text, "AES/CBC/PKCS5Padding", 16);
	}

	public static String bridgegate_decrypt(String text) {
		return decrypt(text, "AES/CBC/PKCS5Padding", 16);
	}

	/**
	 * Because of the GCM tag, newDecrypt returns a changed cipher text unchanged rather than
	 * returning wrong plain text.
	 */
	public static String newEncrypt(String text) {
		return encrypt(text, "AES/GCM/NoPadding", 12);
	}

	public static String newDecrypt(String text) {
		return decrypt(text, "AES/GCM/NoPadding", 12);
	}
}
