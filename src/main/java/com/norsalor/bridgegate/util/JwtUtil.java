package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the bearer JWTs that callers of the Workbench API may present instead of an API token.
 * A token is accepted when it is signed with HMAC (HS256, HS384 or HS512) under the shared
 * secret of the server settings and is within its time ("exp", "nbf"). Without a configured
 * secret no JWT is accepted.
 */
public class JwtUtil {

	/** Seconds of clock difference allowed between the issuer and this server. */
	private static final long CLOCK_SKEW_SECONDS = 60;

	public static boolean validateToken(String token) {
		String secret;
		try {
			secret = BridgeGateController.getInstance().getJwtSecret();
		} catch (Exception e) {
			Log.debug(JwtUtil.class, "No JWT secret available: " + e.getMessage());
			return false;
		}
		return validateToken(token, secret, System.currentTimeMillis() / 1000L);
	}

	/** Validates the token against the secret at the given time (seconds since 1970). */
	public static boolean validateToken(String token, String secret, long nowSeconds) {
		if (token == null || secret == null || secret.isEmpty()) {
			return false;
		}
		String[] parts = token.trim().split("\\.");
		if (parts.length != 3) {
			return false;
		}
		try {
			Base64.Decoder decoder = Base64.getUrlDecoder();
			JSONObject header = new JSONObject(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
			String macAlgorithm;
			switch (header.optString("alg")) {
				case "HS256": macAlgorithm = "HmacSHA256"; break;
				case "HS384": macAlgorithm = "HmacSHA384"; break;
				case "HS512": macAlgorithm = "HmacSHA512"; break;
				default:
					Log.debug(JwtUtil.class, "JWT algorithm not accepted: " + header.optString("alg"));
					return false;
			}
			Mac mac = Mac.getInstance(macAlgorithm);
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), macAlgorithm));
			byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!MessageDigest.isEqual(expected, decoder.decode(parts[2]))) {
				Log.debug(JwtUtil.class, "JWT signature does not match");
				return false;
			}
			JSONObject claims = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
			if (claims.has("exp") && nowSeconds > claims.getLong("exp") + CLOCK_SKEW_SECONDS) {
				Log.debug(JwtUtil.class, "JWT expired");
				return false;
			}
			if (claims.has("nbf") && nowSeconds + CLOCK_SKEW_SECONDS < claims.getLong("nbf")) {
				Log.debug(JwtUtil.class, "JWT not yet valid");
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.debug(JwtUtil.class, "Invalid JWT: " + e.getMessage());
			return false;
		}
	}
}
