/*
 * Drives the e-mail and Google Cloud Storage adapter screens through their own SWT widgets by
 * setting text and firing Selection or FocusOut events by hand, then reads the results from the
 * attribute map each screen was initialised with. One main window serves the whole class, and
 * every screen gets a fresh FormLayout composite on it.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.gui.XMLEditor;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.layout.FormLayout;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The adapter screens of get data and send data items edit their attributes as entered. */
public class AdapterScreensTest {

	/**
	 * Created once before the tests and disposed after all of them, so every composite made by
	 * composite() lives until the class ends.
	 */
	private static Shell mainWindow;

	@BeforeClass
	public static void start() {
		mainWindow = XMLEditor.createMainWindow(Display.getDefault());
	}

	@AfterClass
	public static void stop() {
		mainWindow.dispose();
	}

	private static Composite composite() {
		// Each call adds a new child to the shared window, so screens of different tests never
		// share widgets.
		Composite composite = new Composite(mainWindow, SWT.NONE);
		composite.setLayout(new FormLayout());
		return composite;
	}

	/** Choosing an OAuth sign-in for reading e-mail keeps the protocol chosen. */
	@Test
	public void anAuthTypeChosenForReadingEmailKeepsTheProtocol() {
		// The screen reads its starting values from this map and writes edits back into it, which
		// is why the asserts check the map and not the widgets.
		HashMap attributes = new HashMap();
		attributes.put("MAIL_TYPE", "POP3");
		EmailAdapter screen = new EmailAdapter();
		screen.init(composite(), attributes, null, 0x10);
		screen.cmbAuthType.setText("GOOGLE_OAUTH2");
		// setText sends no Selection event, so the listener that stores the choice runs only on
		// this explicit notify.
		screen.cmbAuthType.notifyListeners(SWT.Selection, new Event());
		assertEquals("GOOGLE_OAUTH2", attributes.get("AUTH_TYPE"));
		assertEquals("POP3", attributes.get("MAIL_TYPE"));
	}

	/** Credentials typed into the masked credentials field are kept; the mask shown is not. */
	@Test
	public void credentialsTypedAreKeptAndTheirMaskIsNot() {
		HashMap attributes = new HashMap();
		EmailAdapter email = new EmailAdapter();
		email.init(composite(), attributes, null, 0x10);
		email.cmbAuthType.setText("GOOGLE_OAUTH2");
		email.cmbAuthType.notifyListeners(SWT.Selection, new Event());
		email.txtCredentialsJson.setText("{\"type\":\"service_account\"}");
		email.txtCredentialsJson.notifyListeners(SWT.FocusOut, new Event());
		assertEquals("{\"type\":\"service_account\"}", attributes.get("CREDENTIALS_JSON"));

		GoogleCloudStorageAdapter gcs = new GoogleCloudStorageAdapter();
		// Initialised on the same map, this screen starts from the credentials the e-mail screen
		// stored; leaving the field untouched must keep them, and a new text must replace them.
		gcs.init(composite(), attributes, null, 0x20);
		gcs.txtCredentialsJson.notifyListeners(SWT.FocusOut, new Event());
		assertEquals("{\"type\":\"service_account\"}", attributes.get("CREDENTIALS_JSON"));
		gcs.txtCredentialsJson.setText("{}");
		gcs.txtCredentialsJson.notifyListeners(SWT.FocusOut, new Event());
		assertEquals("{}", attributes.get("CREDENTIALS_JSON"));
	}

	/** IMAP chosen again after MS Graph deletes the messages read, as after POP3. */
	@Test
	public void imapChosenAgainAfterMsGraphDeletesMessagesRead() {
		HashMap attributes = new HashMap();
		attributes.put("MAIL_TYPE", "IMAP");
		attributes.put("AFTER_READ_ACTION", "SEEN");
		EmailAdapter screen = new EmailAdapter();
		screen.init(composite(), attributes, null, 0x10);
		// Switches to MS_GRAPH and then back to IMAP, one Selection each; the SEEN put in the map
		// above must end as DELETED.
		for (String protocol : new String[] { "MS_GRAPH", "IMAP" }) {
			screen.cmbProtocol.setText(protocol);
			screen.cmbProtocol.notifyListeners(SWT.Selection, new Event());
		}
		assertEquals("DELETED", attributes.get("AFTER_READ_ACTION"));
	}
}
