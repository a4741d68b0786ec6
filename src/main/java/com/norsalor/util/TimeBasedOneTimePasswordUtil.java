package com.norsalor.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.commons.codec.binary.Base32;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238: HMAC-SHA1, 30-second steps, 6 digits), the codes of
 * authenticator apps, for the second login factor of the web console.
 */
public class TimeBasedOneTimePasswordUtil {

	public static final int TIME_STEP_SECONDS = 30;
	private static final int DIGITS = 6;
	private static final int SECRET_BYTES = 20;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A new random secret (160 bits) in Base32, as authenticator apps take it. */
	public static String generateBase32Secret() {
		byte[] secret = new byte[SECRET_BYTES];
		RANDOM.nextBytes(secret);
		return new Base32().encodeToString(secret).replace("=", "");
	}

	/**
	 * True when the code is the one of the current time step, or of the step of now minus or plus
	 * windowMillis (to allow for clock difference and typing time).
	 */
	public static boolean validateCurrentNumber(String base32Secret, int authNumber, long windowMillis)
			throws GeneralSecurityException {
		return validateNumber(base32Secret, authNumber, windowMillis, System.currentTimeMillis());
	}

	static boolean validateNumber(String base32Secret, int authNumber, long windowMillis, long timeMillis)
			throws GeneralSecurityException {
		long from = (timeMillis - windowMillis) / 1000L / TIME_STEP_SECONDS;
		long to = (timeMillis + windowMillis) / 1000L / TIME_STEP_SECONDS;
		for (long step = from; step <= to; step++) {
			if (generateNumber(base32Secret, step) == authNumber) {
				return true;
			}
		}
		return false;
	}

	/** The code of the time step (seconds since 1970 / 30). */
	static int generateNumber(String base32Secret, long timeStep) throws GeneralSecurityException {
		byte[] key = new Base32().decode(base32Secret.trim().toUpperCase());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeStep).array());
		int offset = hash[hash.length - 1] & 0x0F;
		int binary = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		return binary % 1_000_000;
	}

	/**
	 * The QR code image (a data: URL of a PNG) of the key URI an authenticator app reads
	 * (otpauth://totp/...) for the key id (already URL-encoded by the caller) and secret. It is
	 * drawn here, so the secret never leaves the server for an outside QR service.
	 */
	public static String qrImageUrl(String keyId, String base32Secret) {
		String issuer = keyId;
		int colon = keyId.indexOf("%3A");
		if (colon > 0) {
			issuer = keyId.substring(0, colon);
		}
		String otpauth = "otpauth://totp/" + keyId + "?secret=" + URLEncoder.encode(base32Secret, StandardCharsets.UTF_8)
				+ "&issuer=" + issuer + "&digits=" + DIGITS + "&period=" + TIME_STEP_SECONDS;
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(otpauth, BarcodeFormat.QR_CODE, 200, 200), "PNG", png);
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
		} catch (WriterException | IOException e) {
			throw new IllegalStateException("The QR code of the key cannot be drawn", e);
		}
	}
}
