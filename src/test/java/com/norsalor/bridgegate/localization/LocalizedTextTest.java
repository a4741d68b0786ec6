/*
 * Tests how LocalizedText looks up and expands texts. A key resolves in the asked locale, then in
 * English, then to the key itself. DynamicText fills its place holders in order. Encoded messages
 * and keys inside longer strings expand when read in a locale, and getGUIKey turns a lookup back
 * into its key. BridgeGateException keeps the encoded text as its message and expands it only in
 * getLocalizedMessage.
 */
package com.norsalor.bridgegate.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import com.norsalor.bridgegate.BridgeGateException;

public class LocalizedTextTest {

	@Test
	public void localeFallsBackToEnglishThenToTheKey() {
		// fr_FR has no file: the fr file holds YES only, NO comes from English
		assertEquals("Oui", LocalizedText.getLocalizedString("YES", Locale.FRANCE));
		assertEquals("No", LocalizedText.getLocalizedString("NO", Locale.FRANCE));
		// No Japanese text for YES is expected, so the English text answers.
		assertEquals("Yes", LocalizedText.getLocalizedString("YES", Locale.JAPAN));
		assertEquals("NOT_A_KEY_4711", LocalizedText.getLocalizedString("NOT_A_KEY_4711", Locale.FRANCE));
		// a user event type as the user interaction history shows it
		assertEquals("Login", LocalizedText.getLocalizedString("LOGIN_HISTORY_", Locale.FRANCE));
		// This overload takes no locale; a null key gives an empty string instead of an exception.
		assertEquals("", LocalizedText.getLocalizedString(null));
	}

	@Test
	public void placeHoldersAreFilledInOrder() {
		DynamicText dt = new DynamicText(
				LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_MOVE_TEMPLATE", Locale.ENGLISH),
				"orders", "east");
		assertEquals("Are you sure you want to move the template orders to the workflow group east?", dt.getText());
		// a value beyond the place holders is appended
		dt.setNextPlaceHolder("!");
		assertTrue(dt.getText().endsWith("east?!"));
	}

	@Test
	public void encodedMessageExpandsInTheReadersLocale() {
		EncodeableMessage msg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
		// The alias mixes |, #, ] and a backslash; the expected text shows they come back
		// unchanged after encoding and expanding.
		msg.addArgument("my|alias#]1\\x");
		msg.addArgument("/ks/keystore.jks");
		String status = "Step 1: " + LocalizedText.encodeMessage(msg) + " (see log)";
		// The encoded form carries the key and arguments, not the English text; the text appears
		// only once the status is expanded.
		assertFalse(status.contains("private key alias"));
		assertEquals("Step 1: The private key alias my|alias#]1\\x was not found in the keystore /ks/keystore.jks. (see log)",
				LocalizedText.expandCoreSubString(status, Locale.ENGLISH));

		// a text written for MessageFormat gets the arguments in its {n} places
		EncodeableMessage legacy = new EncodeableMessage("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
		legacy.addArgument("orders.json");
		assertTrue(LocalizedText.expandCoreSubString(LocalizedText.encodeMessage(legacy), Locale.ENGLISH)
				.startsWith("The workflow orders.json has schedules"));

		String key = LocalizedText.encodeKey("NO") + " a.txt";
		assertEquals("No a.txt", LocalizedText.expandCoreSubString(key, Locale.ENGLISH));
		// an unclosed encoded key stays as it is
		assertEquals("x [#NO", LocalizedText.expandCoreSubString("x [#NO", Locale.ENGLISH));

		BridgeGateException e = new BridgeGateException(key);
		assertEquals(key, e.getMessage());
		// getLocalizedMessage must match the no-locale expansion of the same string, while
		// getMessage stays encoded.
		assertEquals(LocalizedText.expandCoreSubString(key), e.getLocalizedMessage());
	}

	@Test
	public void guiTextMapsBackToItsKey() {
		// The English text of SEEN maps back to SEEN; text that is not a known GUI string comes
		// back as given.
		assertEquals("SEEN", LocalizedText.getGUIKey(LocalizedText.getLocalizedString("SEEN")));
		assertEquals("free text", LocalizedText.getGUIKey("free text"));
		assertEquals("", LocalizedText.getGUIKey(""));
	}
}
