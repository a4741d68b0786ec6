/*
 * Checks TextUtil's number, name and e-mail checks, its escaping and size formatting, and Crypt's
 * encrypt and decrypt round trips with the AES and DESede ciphers.
 */
package com.norsalor.bridgegate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

/** Validation and escaping rules of the console forms and the template writers, and the stored secrets. */
public class TextUtilTest {

	@Test
	public void numericChecks() {
		assertTrue(TextUtil.isIntegralNumeric("0"));
		assertTrue(TextUtil.isIntegralNumeric("-12"));
		assertFalse(TextUtil.isIntegralNumeric("12a"));
		// An empty string is not a number.
		assertFalse(TextUtil.isIntegralNumeric(""));
		// Zero counts as integral but not as positive; a leading zero still counts as positive.
		assertFalse(TextUtil.isPositiveIntegralNumeric("0"));
		assertFalse(TextUtil.isPositiveIntegralNumeric("-3"));
		assertTrue(TextUtil.isPositiveIntegralNumeric("081208"));
		// Text with no digits gives null, not an empty string; otherwise every non-digit is
		// dropped.
		assertNull(TextUtil.stripNonNumerical("none"));
		assertEquals("5551234567", TextUtil.stripNonNumerical("(555) 123-4567"));
	}

	@Test
	public void namesAndPasswordsAllowTheRequiredSpecialCharactersOnly() {
		// '#' and '!' are allowed, while a single quote, a slash, a double quote and null are
		// refused.
		assertTrue(TextUtil.isAllowed("Secret#2024!"));
		assertFalse(TextUtil.isAllowed("a'b"));
		assertFalse(TextUtil.isAllowed("acct/one"));
		assertFalse(TextUtil.isAllowed("a\"b"));
		assertFalse(TextUtil.isAllowed(null));
		assertTrue(TextUtil.isValidEmail("ops@example.com"));
		// An address with no dot in its domain is refused.
		assertFalse(TextUtil.isValidEmail("ops@example"));
	}

	@Test
	public void escaping() {
		// Each comma becomes the unit separator character U+001F.
		assertEquals("LEFT\u001f2\u001f3", TextUtil.replaceForAttribs("LEFT,2,3"));
		// quoteJSON adds the surrounding quotes and escapes the quote, the backslash and the
		// newline.
		assertEquals("\"a\\\"b\\\\c\\n\"", TextUtil.quoteJSON("a\"b\\c\n"));
		// The six-character value after password= is replaced by eight asterisks, and the rest of
		// the text is kept.
		assertEquals("user password=******** host", TextUtil.obfuscatePassword("user password=s3cret host"));
	}

	@Test
	public void sizes() {
		// 1536 bytes is 1.5 KB.
		assertEquals("1.5 KB", TextUtil.formatSizeString(1536, false, Locale.US));
		// Zero bytes give an empty string unless the boolean is true, which gives 0 B.
		assertEquals("", TextUtil.formatSizeString(0, false, Locale.US));
		assertEquals("0 B", TextUtil.formatSizeString(0, true, Locale.US));
	}

	@Test
	public void cryptRoundTripAndUnencryptedValue() {
		Crypt crypt = new Crypt("AES");
		String stored = crypt.encrypt("pa55word", "key-1");
		// The stored form differs from the plain text and decrypts back with the same key, with no
		// error messages.
		assertNotEquals("pa55word", stored);
		assertEquals("pa55word", crypt.decrypt(stored, "key-1"));
		assertTrue(crypt.getErrorMessages().isEmpty());
		// a value stored before encryption was used is kept as it is, with an error reported
		assertEquals("plain", crypt.decrypt("plain", "key-1"));
		assertFalse(crypt.getErrorMessages().isEmpty());
		// The DESede cipher must round-trip as well.
		Crypt des = new Crypt("DESede");
		assertEquals("x", des.decrypt(des.encrypt("x", "k"), "k"));
	}
}
