/*
 * Writes a preference under one node and checks that ClientController.main clears it. A second
 * test sets the font size and reads it back from a newly created status bar font.
 */
package com.norsalor.bridgegate.gui.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ClientController.main, run by the Workbench's uninstaller, clears the preferences the client
 * stored.
 */
public class ClientControllerTest {

	private static final String NODE = "bridgegate/client/11.0";

	@Test
	public void mainClearsStoredPreferences() {
		ClientController.setProperty(NODE, ClientController.LAST_LOGIN_USERNAME, "someone");
		assertEquals("someone", ClientController.getProperty(NODE, ClientController.LAST_LOGIN_USERNAME, ""));

		ClientController.main(new String[0]);

		assertEquals("", ClientController.getProperty(NODE, ClientController.LAST_LOGIN_USERNAME, ""));
	}

	@Test
	public void screenFontsTakeTheFontSizeOfThePreferences() {
		// The cached font is disposed first so that the next call creates it again at the new
		// size.
		Session.getDefaultStatusbarFont().dispose();
		ClientController.setFontSize(7);
		assertEquals(7, Session.getDefaultStatusbarFont().getFontData()[0].getHeight());
		// main runs again to clear the font size this test stored.
		ClientController.main(new String[0]);
	}
}
