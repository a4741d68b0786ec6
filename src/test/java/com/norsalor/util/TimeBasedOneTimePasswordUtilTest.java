/*
 * Checks TimeBasedOneTimePasswordUtil against fixed inputs, all using the one SECRET.
 * generateNumber takes a time-step counter (Unix seconds divided by 30), and validateNumber a
 * code, a window and a time in milliseconds. qrImageUrl gives a PNG data URL, whose QR code ZXing
 * reads back here.
 */
package com.norsalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The second login factor: codes as RFC 6238 defines them (SHA-1, 30 s, 6 digits). */
public class TimeBasedOneTimePasswordUtilTest {

	// Base32 of the RFC 6238 test key "12345678901234567890"
	private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

	@Test
	public void rfcTestVectors() throws Exception {
		// 59 / 30 is counter 1 in integer division.
		assertEquals(287082, TimeBasedOneTimePasswordUtil.generateNumber(SECRET, 59L / 30));
		// Counter 37037036; the int drops the code's leading zero, so 081804 compares as 81804.
		assertEquals(81804, TimeBasedOneTimePasswordUtil.generateNumber(SECRET, 1111111109L / 30));
	}

	@Test
	public void codeIsValidOnlyNearItsTimeStep() throws Exception {
		long t = 1111111109000L;
		assertTrue(TimeBasedOneTimePasswordUtil.validateNumber(SECRET, 81804, 300L, t));
		// Sixty seconds later is counter 37037038, two steps past the code's, and a window of 300
		// does not reach it.
		assertFalse(TimeBasedOneTimePasswordUtil.validateNumber(SECRET, 81804, 300L, t + 60000L));
		assertEquals(32, TimeBasedOneTimePasswordUtil.generateBase32Secret().length());
	}

	@Test
	public void qrImageHoldsTheKeyUriForTheAuthenticatorApp() throws Exception {
		// The label goes in percent-encoded and must come out unchanged in the URI.
		String url = TimeBasedOneTimePasswordUtil.qrImageUrl("BridgeGate%3Aadmin", SECRET);
		assertTrue(url, url.startsWith("data:image/png;base64,"));
		byte[] png = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))));
		assertEquals("otpauth://totp/BridgeGate%3Aadmin?secret=" + SECRET + "&issuer=BridgeGate&digits=6&period=30",
				new QRCodeReader().decode(bitmap).getText());
	}
}
