/*
 * Opens Repository > Data connections through the menu against a local HttpServer on a free port
 * that answers the GUI requests, and checks what the dialog shows and what it writes back. Each
 * test queues its dialog work with asyncExec before firing the menu item, so the work runs inside
 * the event loop the dialog opens. The assertions after the menu call read what that task left in
 * final arrays or lists. The handler records every request's strings in requests and answers "_H"
 * for account acme from stored. start() fills stored with one Google Cloud Storage connection, and
 * the display tests add to it.
 */
package com.norsalor.bridgegate.gui.screen.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Repository > Data connections against a stand-in of the GUI servlet that answers "_H" (the
 * account's connections, chunked) and takes "_H2" (all connections written back) as the servlet
 * does: a Google Cloud Storage connection is edited on its adapter screen and saved.
 */
public class DataConnectionDialogTest {

	private Display display;
	private Shell shell;
	private HttpServer server;
	/**
	 * Strings of each request in arrival order, without the first string of the body, which the
	 * handler reads and drops; index 0 is the request code.
	 */
	private final List<List<String>> requests = new ArrayList<List<String>>();
	/**
	 * Connections the server hands out for "_H", written with the dialog's own
	 * formatDataConnections.
	 */
	private final List<DataConnection> stored = new ArrayList<DataConnection>();

	@Before
	public void start() throws Exception {
		display = Display.getDefault();
		shell = XMLEditor.createMainWindow(display);
		HashMap props = new HashMap();
		props.put("ADAPTER_TYPE", "Google Cloud Storage");
		props.put("PROJECT_ID", "p1");
		props.put("BUCKET_NAME", "old-bucket");
		stored.add(new DataConnection("gcs", "IN", props));

		// Port 0 lets the system pick a free port; the chosen port is read back from getAddress()
		// for LOGGED_IN_SERVER.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/portal/gui", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			List<String> request = new ArrayList<String>();
			// The first string of the body is dropped and the rest are read until the stream ends,
			// which readUTF signals with EOFException.
			in.readUTF();
			try {
				while (true) {
					request.add(in.readUTF());
				}
			} catch (EOFException e) {
				// all parameters read
			}
			requests.add(request);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Only "_H" for account acme gets the stored connections followed by "DONE"; "_H2" is
			// acknowledged with "_X1" and any other request with "_X0".
			if ("_H".equals(request.get(0)) && "acme".equals(request.get(1))) {
				out.writeUTF(DataConnectionDialog.formatDataConnections(stored));
				out.writeUTF("DONE");
			} else {
				out.writeUTF("_H2".equals(request.get(0)) ? "_X1" : "_X0");
			}
			// The answer is fully buffered first, so its exact length can go into the response
			// headers.
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		// The client reaches the server at this address with the free port, as account acme and
		// login admin, with the data connection rights set to TRUE.
		Session.setAttribute("LOGGED_IN_SERVER", "127.0.0.1:" + server.getAddress().getPort());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		Session.setAttribute("LOGIN_NAME", "admin");
		Session.setAttribute(Session.RIGHTS_FOR_DATA_CONNECTIONS, "TRUE");
		SessionBase.setLastLoginUserName("admin");
		SessionBase.setLastLoginPassword("secret");
	}

	@After
	public void stop() {
		server.stop(0);
		shell.dispose();
	}

	@Test
	public void connectionEditedOnItsAdapterScreenIsSaved() {
		// One-element arrays let the lambda, which runs later in the dialog's event loop, hand its
		// results back to the test method.
		final boolean[] dirtyBeforeSave = new boolean[1];
		final boolean[] saved = new boolean[1];
		// Queued before the menu item is fired, so it runs once the dialog opened by the item
		// dispatches events; the checks after the menu call rely on this task having closed the
		// dialog by then.
		display.asyncExec(() -> {
			DataConnectionDialog dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
			assertEquals("gcs", dialog.txtName.getText());
			assertEquals("IN", dialog.cmbDirection.getText());
			// the screen's fields: project, credentials, bucket, object
			List<Text> fields = new ArrayList<Text>();
			for (Control control : dialog.adapterComposite.getChildren()) {
				if (control instanceof Text) {
					fields.add((Text) control);
				}
			}
			assertEquals("p1", fields.get(0).getText());
			assertEquals("old-bucket", fields.get(2).getText());
			// FocusOut is fired by hand because no real focus change happens; the test expects the
			// dialog to be dirty after it and clean after save.
			fields.get(2).setText("new-bucket");
			fields.get(2).notifyListeners(SWT.FocusOut, new Event());
			dirtyBeforeSave[0] = dialog.dirty;
			saved[0] = dialog.save();
			assertFalse(dialog.dirty);
			// After Close the dialog is expected to be gone from the session's
			// DATA_CONNECTION_DIALOG.
			dialog.btnClose.notifyListeners(SWT.Selection, new Event());
		});

		MenubarManager.enableClientMenus();
		assertTrue(MenubarManager.itmDataConnections.getEnabled());
		MenubarManager.itmDataConnections.notifyListeners(SWT.Selection, new Event());

		assertTrue(dirtyBeforeSave[0]);
		assertTrue(saved[0]);
		assertNull(Session.getAttribute("DATA_CONNECTION_DIALOG"));
		// The last request is the save: code "_H2", then the formatted connections, then the
		// account. Parsing that text gives back the single edited connection with the new bucket
		// and the unchanged project.
		List<String> save = requests.get(requests.size() - 1);
		assertEquals("_H2", save.get(0));
		assertEquals("acme", save.get(2));
		List<DataConnection> written = DataConnectionDialog.parseDataConnections(save.get(1));
		assertEquals(1, written.size());
		assertEquals("gcs", written.get(0).getName());
		assertEquals("IN", written.get(0).getDirection());
		assertEquals("new-bucket", written.get(0).getProps().get("BUCKET_NAME"));
		assertEquals("p1", written.get(0).getProps().get("PROJECT_ID"));
	}

	/** The adapter type and the texts of its screen the dialog shows for the first stored connection, of the given type and connection string. */
	private List<String> shownConnection(String name, String direction, String adapterType, String connectionString) {
		HashMap props = new HashMap();
		props.put("ADAPTER_TYPE", adapterType);
		props.put("CONNECTIONSTRING", connectionString);
		// Inserted at index 0, ahead of the gcs connection from start(), so it is the connection
		// the dialog shows on opening.
		stored.add(0, new DataConnection(name, direction, props));
		final List<String> shown = new ArrayList<String>();
		display.asyncExec(() -> {
			DataConnectionDialog dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
			// shown gets the adapter type first, then the texts of the adapter screen's Text
			// fields in child order.
			shown.add(dialog.cmbAdapterType.getText());
			for (Control control : dialog.adapterComposite.getChildren()) {
				if (control instanceof Text) {
					shown.add(((Text) control).getText());
				}
			}
			dialog.btnClose.notifyListeners(SWT.Selection, new Event());
		});
		MenubarManager.enableClientMenus();
		MenubarManager.itmDataConnections.notifyListeners(SWT.Selection, new Event());
		return shown;
	}

	@Test
	public void aGraphQLConnectionIsShownOnTheGraphQLAdapterScreen() {
		List<String> shown = shownConnection("orders api", "OUT", "GraphQL", "https://api.acme.test/graphql");
		assertEquals("GraphQL", shown.get(0));
		assertTrue(shown.toString(), shown.contains("https://api.acme.test/graphql"));
	}

	/** An email connection is shown on the email adapter screen. */
	@Test
	public void anEmailConnectionIsShownOnTheEmailAdapterScreen() {
		List<String> shown = shownConnection("mailbox", "IN", "EMAIL", "mail.acme.test");
		assertEquals("EMAIL", shown.get(0));
		assertTrue(shown.toString(), shown.contains("mail.acme.test"));
	}

	@Test
	public void aConnectionOfATypeWithoutScreenShowsNoAdapterTypeOfAnother() {
		HashMap props = new HashMap();
		props.put("ADAPTER_TYPE", "DATABASE");
		// Added after gcs, so it is entry 1 in the list. Selecting it with a Selection event, as a
		// click would, must leave the adapter type combo empty rather than keep Google Cloud
		// Storage.
		stored.add(new DataConnection("db", "OUT", props));
		final String[] type = new String[1];
		display.asyncExec(() -> {
			DataConnectionDialog dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
			assertEquals("Google Cloud Storage", dialog.cmbAdapterType.getText());
			dialog.lstConnections.select(1);
			dialog.lstConnections.notifyListeners(SWT.Selection, new Event());
			type[0] = dialog.cmbAdapterType.getText();
			dialog.btnClose.notifyListeners(SWT.Selection, new Event());
		});
		MenubarManager.enableClientMenus();
		MenubarManager.itmDataConnections.notifyListeners(SWT.Selection, new Event());
		assertEquals("", type[0]);
	}
}
