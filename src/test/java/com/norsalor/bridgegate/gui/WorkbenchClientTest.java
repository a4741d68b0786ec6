package com.norsalor.bridgegate.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Workbench client's start: its main window, and its login against a stand-in of the GUI
 * servlet that answers "_K40" as the servlet does (one user, "admin"/"secret", two accounts).
 */
public class WorkbenchClientTest {

	private static Display display;
	private static Shell shell;
	private static HttpServer server;
	private static String serverAddress;
	private static final List<String> requested = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		display = Display.getDefault();
		shell = XMLEditor.createMainWindow(display);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/portal/gui", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			String header = in.readUTF();
			String code = in.readUTF();
			requested.add(code);
			if ("_DL_UPDATER".equals(code)) { // no updater here (length -1, empty reason): the client neither starts it nor exits
				byte[] none = { -1, -1, -1, -1, -1, -1, -1, -1, 0, 0 };
				exchange.sendResponseHeaders(200, none.length);
				exchange.getResponseBody().write(none);
				exchange.close();
				return;
			}
			String user = in.readUTF();
			String password = in.readUTF();
			in.readUTF();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			boolean ok = header.startsWith("AUTH_DATA: ") && "_K40".equals(code)
					&& ("admin".equals(user) || "old".equals(user)) && "secret".equals(password);
			if (ok) {
				out.writeUTF("\u001Eacme\u001Eglobex\u001Fgroup1");
				out.writeUTF("old".equals(user) ? "_X2" : "_X1"); // "old" logs in with an outdated build
				out.writeUTF("client");
				out.writeUTF(String.join("\u001F", "FALSE", "TRUE", "TRUE", "FALSE", "TRUE", "FALSE", "TRUE",
						"FALSE", "FALSE", "FALSE", "FALSE", "FALSE"));
				out.writeUTF("11.0.0");
				out.writeUTF("admin");
			} else {
				out.writeUTF("_X0");
				out.writeUTF("_X0");
				out.writeUTF("_X0");
				out.writeUTF("client");
			}
			exchange.getResponseHeaders().set("Connection", "close");
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		serverAddress = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
		shell.dispose();
	}

	@Test
	public void startCreatesMainWindow() {
		assertSame(shell, Session.getAttribute("SHELL"));
		assertSame(display, Session.getAttribute("DISPLAY"));
		assertNotNull(shell.getMenuBar());
		assertTrue(shell.getMenuBar().getItemCount() >= 4);
		assertNotNull(SashManager.getMainViewForm());
	}

	@Test
	public void loginRefusesWrongPasswordAndAcceptsRightOne() {
		assertFalse(MenubarManager.itmRepository.getEnabled());
		assertFalse(MenubarManager.itmTransfer.getEnabled());
		assertNotNull(XMLEditor.login(serverAddress, "admin", "wrong"));
		assertNull(Session.getAttribute("LOGGED_IN_SERVER"));

		assertNull(XMLEditor.login(serverAddress, "admin", "secret"));
		assertEquals(serverAddress, Session.getAttribute("LOGGED_IN_SERVER"));
		assertEquals("admin", Session.getAttribute("LOGIN_NAME"));
		assertEquals(Arrays.asList("acme", "globex"), Session.getAttribute("ACCOUNTS"));
		assertEquals("TRUE", Session.getAttribute(Session.RIGHTS_FOR_DATA_CONNECTIONS));
		assertEquals("TRUE", Session.getAttribute(Session.RIGHTS_FOR_TEMPLATE_TRANSFER));

		XMLEditor.showLoggedIn();
		assertEquals(2, ToolbarManager.cmbAccounts.getItemCount());
		assertTrue(MenubarManager.itmRepository.getEnabled());
		ClientSashForm home = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		assertEquals(SashManager.HOME_SCREEN, home.type);

		// choosing the other account shows the screen again for it
		ToolbarManager.selectAccount("globex");
		assertEquals("globex", Session.getAttribute("ACCOUNT_NAME"));
		assertTrue(home.isDisposed());
		assertFalse(((ClientSashForm) Session.getAttribute("CURRENT_SASH")).isDisposed());
	}

	/** The server version the login answers is the one transfers check the server by (before 4.0 only .class files). */
	@Test
	public void loginKeepsTheServersVersionForTransfers() {
		ClientController.setLastLoginServerVersion("");
		assertNull(XMLEditor.login(serverAddress, "admin", "secret"));
		Session.setAttribute("LOGGED_IN_SERVER", null);
		assertEquals(11.0f, ClientController.getLastLoginServerVersionFloat(), 0f);
	}

	/** A login the server answers with an update available ("_X2") fetches the updater to run it with the user's login. */
	@Test
	public void loginWithAnUpdateAvailableRunsTheUpdater() {
		requested.clear();
		assertNull(XMLEditor.login(serverAddress, "old", "secret"));
		Session.setAttribute("LOGGED_IN_SERVER", null);
		assertTrue(requested.contains("_DL_UPDATER"));
	}

	/** Before the Updater starts (it reads the server from the client's file, and the client exits) the login's server is written, not a second later. */
	@Test
	public void loginWithAnUpdateWritesTheServerBeforeTheUpdaterStarts() throws Exception {
		String server = "http://" + serverAddress; // stored as given: no other login stores this
		assertNull(XMLEditor.login(server, "old", "secret"));
		Session.setAttribute("LOGGED_IN_SERVER", null);
		JSONObject stored = new JSONObject(new String(Files.readAllBytes(Paths.get(BridgeGateController.getRootDir(), ".storage", "all_prefs.json"))));
		assertEquals(server, stored.getString(XMLEditor.CLIENT_PREFERENCES_NODE + "." + XMLEditor.LAST_LOGIN_SERVER));
	}
}
