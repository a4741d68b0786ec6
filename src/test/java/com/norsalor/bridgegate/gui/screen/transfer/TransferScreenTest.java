/*
 * Opens Tools > Transfer through the menu against a local HttpServer that keeps server files in
 * serverFiles, keyed by path, and answers each request code the way the GUI servlet does. Tests
 * select files in the client or server tree, press a button on the sash's button bar and spin the
 * display until the log shows the operation's closing line, because transfers finish while events
 * are dispatched. Dialogs the screen opens run their own event loops, so work for them is queued
 * with asyncExec or timerExec before the button that opens them. Every request's code is appended
 * to codes and its parameters are stored in requests under that code, so a test can check which
 * calls were made.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tools > Transfer against a stand-in of the GUI servlet that keeps the server's files as the
 * servlet does ("_Q1"/"_Q0" list them with their revisions, "_W" sends one, "_A" takes one, "_D"
 * deletes one, "_RRH" and "_RSR" give a file's revisions): templates are exported, imported and
 * deleted, an export equal to the server's copy is detected, and a file's revisions are listed and
 * compared.
 */
public class TransferScreenTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	private Display display;
	private Shell mainWindow;
	private HttpServer server;
	/**
	 * Server files by path with their text; the TreeMap keeps "_Q0" listings in path order.
	 */
	private final Map<String, String> serverFiles = new TreeMap<String, String>();
	/**
	 * Request codes in arrival order; a test clears it to check the calls of one step alone.
	 */
	private final List<String> codes = new ArrayList<String>();
	/**
	 * Parameters of the latest request of each code; a later request of the same code replaces the
	 * earlier one.
	 */
	private final Map<String, List<String>> requests = new TreeMap<String, List<String>>();
	/**
	 * When true, every "_A" is answered with "_X0" and the message "refused" and nothing is
	 * stored.
	 */
	private boolean refuseExports;

	@Before
	public void start() throws Exception {
		display = Display.getDefault();
		mainWindow = XMLEditor.createMainWindow(display);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/portal/gui", exchange -> {
			DataInputStream in = new DataInputStream(exchange.getRequestBody());
			List<String> p = new ArrayList<String>();
			// The first string is dropped, the second is the code, and the rest up to the end of
			// the stream are its parameters.
			in.readUTF();
			String code = in.readUTF();
			try {
				while (true) {
					p.add(in.readUTF());
				}
			} catch (EOFException e) {
				// all parameters read
			}
			codes.add(code);
			requests.put(code, p);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if ("_Q1".equals(code)) {
				// "_Q1" is answered with two separator-ended strings, the first naming the group
				// sales.
				out.writeUTF("sales\u001E");
				out.writeUTF("null\u001E");
			} else if ("_Q0".equals(code)) {
				StringBuilder names = new StringBuilder();
				StringBuilder revisions = new StringBuilder();
				for (String file : serverFiles.keySet()) {
					// Lists the files whose directory part equals the first parameter. Each name
					// and each revision ends with the separator character, with an empty string
					// between the two lists.
					if (file.substring(0, file.lastIndexOf('/')).equals(p.get(0))) {
						names.append(file.substring(file.lastIndexOf('/') + 1)).append('\u001E');
						// The regex keeps only the digits of a REVISION_ID entry, and a file
						// without one yields an empty revision. For example {"REVISION_ID": "3"}
						// gives 3, while {} gives an empty string.
						revisions.append(serverFiles.get(file).replaceAll("(?s).*\"REVISION_ID\"\\s*:\\s*\"(\\d+)\".*|.*", "$1")).append('\u001E');
					}
				}
				out.writeUTF(names.toString());
				out.writeUTF("");
				out.writeUTF(revisions.toString());
			} else if ("_W".equals(code) || "_RSR".equals(code) || "_RRH".equals(code)) {
				// "_RRH" answers with two fixed records, revision 2 and then revision 1; "_RSR"
				// echoes the requested revision in a small JSON text; "_W" sends the stored file,
				// or an empty string for an unknown path.
				String data = "_RRH".equals(code) ? "admin\u001FMar 02, 2026\u001F2\u001Fnew customer\u001F0\u001E"
						+ "admin\u001FMar 01, 2026\u001F1\u001Ffirst\u001F0\u001E" : serverFiles.get(p.get(0));
				out.writeUTF("_RSR".equals(code) ? "{\"REVISION\": \"" + p.get(1) + "\"}" : data == null ? "" : data);
				out.writeUTF("DONE");
			} else if ("_Wbin".equals(code)) {
				// "_Wbin" answers with the byte count as a long, followed by that many raw bytes.
				out.writeLong(3);
				out.writeBytes("PNG");
			} else if ("_H".equals(code)) {
				out.writeUTF("\u001Dgcs\u001E%7BDIRECTION%3DOUT%7D");
				out.writeUTF("DONE");
			} else if ("_A".equals(code) && refuseExports) {
				out.writeUTF("_X0");
				out.writeUTF("refused");
			} else if ("_A".equals(code)) {
				// The first parameter of "_A" is the content and the second is the path, so an
				// export lands in serverFiles.
				serverFiles.put(p.get(1), p.get(0));
				out.writeUTF("_X1");
			} else {
				// "_D" on a path that is not stored gets "_X0"; every other remaining code is
				// acknowledged with "_X1".
				out.writeUTF("_D".equals(code) && serverFiles.remove(p.get(0)) == null ? "_X0" : "_X1");
			}
			exchange.getResponseHeaders().set("Connection", "close"); // no kept-alive connection the server may have dropped
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("LOGGED_IN_SERVER", "127.0.0.1:" + server.getAddress().getPort());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		Session.setAttribute("LOGIN_NAME", "admin");
		Session.setAttribute(Session.RIGHTS_FOR_TEMPLATE_TRANSFER, "TRUE");
		SessionBase.setLastLoginUserName("admin");
		SessionBase.setLastLoginPassword("secret");
		ClientController.setLastLoginServerVersion("11.0.0");
	}

	@After
	public void stop() {
		server.stop(0);
		mainWindow.dispose();
	}

	/** Opens Tools > Transfer as the user does. */
	private TransferSash openTransferScreen() {
		MenubarManager.enableClientMenus();
		assertTrue(MenubarManager.itmTransfer.getEnabled());
		MenubarManager.itmTransfer.notifyListeners(SWT.Selection, new Event());
		// The menu action is expected to have made the transfer sash the session's CURRENT_SASH.
		return (TransferSash) Session.getAttribute("CURRENT_SASH");
	}

	/** The item of the file in the tree: account, group, folder (by index), file. */
	private static TreeItem file(Tree tree, int folder, String name) {
		// In these tests folder 1 holds inbound_templates and folder 2 outbound_templates. A name
		// that is not found gives null, which callers use to check that a file has gone.
		for (TreeItem item : tree.getItem(0).getItem(0).getItem(folder).getItems()) {
			if (item.getText(0).equals(name)) {
				return item;
			}
		}
		return null;
	}

	/** Chooses the file and presses the button; waits for the transfer's closing line in the log. */
	private void transfer(TransferSash sash, Tree tree, String button, String doneKey, TreeItem... items) {
		tree.setSelection(items);
		String done = LocalizedText.getLocalizedString(doneKey);
		// Counts the closing lines already in the log. split with limit -1 keeps trailing empty
		// parts, so a log holding the line twice splits into 3 parts. The message is used as a
		// regex, and waiting for the count to rise ignores lines from earlier transfers.
		int before = sash.txtLog.getText().split(done, -1).length;
		// Child 1 of the sash is the composite that holds the action buttons.
		press((Composite) sash.getChildren()[1], button);
		spin(() -> sash.txtLog.getText().split(done, -1).length > before);
	}

	private void spin(BooleanSupplier done) {
		// Dispatches events for up to 20 seconds; when none are pending, a 20 ms timer wakes sleep
		// so the condition is checked again.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
		assertTrue("transfer did not finish", done.getAsBoolean());
	}

	@Test
	public void templatesAreExportedImportedAndDeletedAndAnEqualExportIsDetected() throws Exception {
		File local = new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json");
		local.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/templates/p5/orders_in.json"), local.toPath());
		serverFiles.put("acme/sales/outbound_templates/orders_out.json", "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {}}}");
		TransferSash sash = openTransferScreen();
		assertEquals("sales", sash.serverTree.getItem(0).getItem(0).getText());

		// export: the server gets the file with its revision raised to 1
		transfer(sash, sash.clientTree, "BTN_EXPORT", "FRG_EXPORT_COMP", file(sash.clientTree, 1, "orders_in"));
		String exported = serverFiles.get("acme/sales/inbound_templates/orders_in.json");
		assertEquals(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8), exported);
		assertTrue(exported, exported.replace(" ", "").contains("\"REVISION_ID\":\"1\""));
		assertEquals("1", file(sash.serverTree, 1, "orders_in").getText(1));
		assertEquals("1", file(sash.clientTree, 1, "orders_in").getText(1));

		// the same file again: equal to the server's copy, it is not sent
		codes.clear();
		transfer(sash, sash.clientTree, "BTN_EXPORT", "FRG_EXPORT_COMP", file(sash.clientTree, 1, "orders_in"));
		assertFalse(codes.contains("_A"));
		assertTrue(sash.txtLog.getText().contains(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_SYSTEM")
				+ ": acme/sales/inbound_templates/orders_in.json"));

		// import: the server's outbound template is written into the account
		transfer(sash, sash.serverTree, "BTN_IMPORT", "FRG_IMPORT_COMP", file(sash.serverTree, 2, "orders_out"));
		File imported = new File(root.getRoot(), "acme/sales/outbound_templates/orders_out.json");
		assertEquals(serverFiles.get("acme/sales/outbound_templates/orders_out.json"),
				new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8));
		assertTrue(file(sash.clientTree, 2, "orders_out") != null);

		// delete on the server; a file the server can no longer delete does not stop the others
		serverFiles.remove("acme/sales/inbound_templates/orders_in.json");
		transfer(sash, sash.serverTree, "BTN_DELETE", "FRG_DEL_COMP", file(sash.serverTree, 1, "orders_in"),
				file(sash.serverTree, 2, "orders_out"));
		assertTrue(sash.txtLog.getText().contains(LocalizedText.getLocalizedString("FRG_UNABLE_DEL_FILE_")));
		assertFalse(serverFiles.containsKey("acme/sales/outbound_templates/orders_out.json"));
		spin(() -> file(sash.serverTree, 2, "orders_out") == null);
		assertTrue(imported.exists());
	}

	@Test
	public void importOverANewerLocalRevisionAsksFirst() throws Exception {
		Session.setAttribute("ACCOUNT_NAME", "Acme"); // an account named with capitals
		File local = new File(root.getRoot(), "Acme/sales/inbound_templates/Orders_In.json");
		local.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/templates/p5/orders_in.json"), local.toPath());
		// The local file is set to revision 2 while the server's "{}" has none, so the import
		// would put an older copy over a newer one.
		Template.updateAndSaveJSONTemplateInfo(local, "2", null);
		serverFiles.put("Acme/sales/inbound_templates/orders_in.json", "{}");
		TransferSash sash = openTransferScreen();
		assertEquals("2", file(sash.clientTree, 1, "Orders_In").getText(1));
		String[] asked = new String[1];
		long end = System.currentTimeMillis() + 20000;
		Runnable[] answer = new Runnable[1];
		// Polls every 50 ms for up to 20 seconds for the warning box. It keeps the text of the
		// box's child 1 label and presses No in child 3, which stops the import.
		answer[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (shell.isVisible() && LocalizedText.getLocalizedString("BOX_WARN").equals(shell.getText())) {
					asked[0] = ((Label) shell.getChildren()[1]).getText();
					press((Composite) shell.getChildren()[3], "BTN_NO");
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				display.timerExec(50, answer[0]);
			}
		};
		display.timerExec(50, answer[0]);
		// The poller was started before the import, so it is already running when the warning box
		// opens.
		transfer(sash, sash.serverTree, "BTN_IMPORT", "FRG_IMPORT_COMP", file(sash.serverTree, 1, "orders_in"));
		assertEquals(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_CAPTION"), asked[0]);
		assertTrue(sash.txtLog.getText().contains(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER")
				+ ": acme/sales/inbound_templates/orders_in.json"));
	}

	/** A binary file is imported through the GUI servlet, as the other transfers are. */
	@Test
	public void aBinaryFileIsImportedFromTheServlet() throws Exception {
		TransferSash sash = openTransferScreen();
		// The logo item is added by hand under the group, with the PATH and FILE data the sash
		// reads, and transfer is called directly. The file's bytes come from the "_Wbin" answer.
		TreeItem logo = new TreeItem(sash.serverTree.getItem(0).getItem(0), SWT.NONE);
		logo.setData("PATH", "sales/logo.png");
		logo.setData("FILE", Boolean.TRUE);
		sash.serverTree.setSelection(logo);
		sash.transfer(TransferItem.IMPORT, sash.serverTree);
		File imported = new File(root.getRoot(), "acme/sales/logo.png");
		spin(imported::exists);
		assertEquals("PNG", new String(Files.readAllBytes(imported.toPath()), StandardCharsets.UTF_8));
	}

	/** An exported XML workflow's web services are checked against the server's (they were looked for in the server's copy). */
	@Test
	public void anExportedXmlWorkflowsWebServiceIsCheckedForDuplicates() throws Exception {
		File local = new File(root.getRoot(), "acme/sales/orders.xml");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), ("<WORKFLOW_DEFINITION NAME=\"orders\">\r\n<WF_ITEM ACTION=\"GET_DATA\" "
				+ "ADAPTER_TYPE=\"BridgeGateWebService\" CONNECTIONSTRING=\"orders_in\"/>\r\n</WORKFLOW_DEFINITION>\r\n")
				.getBytes(StandardCharsets.UTF_8));
		TransferSash sash = openTransferScreen();
		TreeItem workflow = new TreeItem(sash.clientTree.getItem(0).getItem(0).getItem(0), SWT.NONE);
		workflow.setData("PATH", "sales/orders.xml");
		workflow.setData("FILE", Boolean.TRUE);
		// The export is expected to send "_DUPE_BGWEB", whose first parameter is the local path
		// with forward slashes, followed by the connection string orders_in and the remaining ~
		// separators.
		transfer(sash, sash.clientTree, "BTN_EXPORT", "FRG_EXPORT_COMP", workflow);
		spin(() -> requests.containsKey("_DUPE_BGWEB"));
		assertEquals(local.getAbsolutePath().replace('\\', '/') + "~orders_in~~~", requests.get("_DUPE_BGWEB").get(0));
	}

	/** An export the server refuses leaves the file's revision as it was (it was set one below), in XML and in JSON. */
	@Test
	public void aRefusedExportKeepsTheFilesRevision() throws Exception {
		File local = new File(root.getRoot(), "acme/sales/orders.xml");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "<WORKFLOW_DEFINITION REVISION_ID=\"3\" NAME=\"orders\">\r\n</WORKFLOW_DEFINITION>\r\n"
				.getBytes(StandardCharsets.UTF_8));
		File json = new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json");
		json.getParentFile().mkdirs();
		Files.copy(getClass().getResourceAsStream("/templates/p5/orders_in.json"), json.toPath());
		Template.updateAndSaveJSONTemplateInfo(json, "3", null);
		serverFiles.put("acme/sales/inbound_templates/orders_in.json", "{\"REVISION_ID\": \"3\"}");
		// Every export is refused from here on.
		refuseExports = true;
		TransferSash sash = openTransferScreen();
		TreeItem workflow = null;
		// The item is added to both trees, server tree first, so workflow ends up as the client
		// tree's item, which the export uses.
		for (Tree tree : new Tree[] { sash.serverTree, sash.clientTree }) {
			workflow = new TreeItem(tree.getItem(0).getItem(0).getItem(0), SWT.NONE);
			workflow.setText(new String[] { "orders", "3" });
			workflow.setData("PATH", "sales/orders.xml");
			workflow.setData("FILE", Boolean.TRUE);
		}
		transfer(sash, sash.clientTree, "BTN_EXPORT", "FRG_EXPORT_COMP", workflow);
		// The refusal message reaches the log and the XML keeps REVISION_ID 3; the JSON template,
		// at revision 3 on both sides, also keeps 3 after its refused export.
		assertTrue(sash.txtLog.getText().contains("refused"));
		assertTrue(new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8).contains("REVISION_ID=\"3\""));
		transfer(sash, sash.clientTree, "BTN_EXPORT", "FRG_EXPORT_COMP", file(sash.clientTree, 1, "orders_in"));
		String template = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
		assertTrue(template, template.replace(" ", "").contains("\"REVISION_ID\":\"3\""));
	}

	/** The export checks a workflow's predefined connections against those the transfer screen reads ("_H"). */
	@Test
	public void transferScreenReadsTheAccountsPredefinedConnections() throws Exception {
		openTransferScreen();
		// Opening the screen sends "_H", and its single connection, gcs, is expected in the
		// session's DATA_CONNECTIONS list.
		List<?> connections = (List<?>) Session.getAttribute("DATA_CONNECTIONS");
		assertEquals("gcs", ((DataConnection) connections.get(0)).getName());
	}

	/** The dialog shown over the main window and the given shells. */
	private Shell dialog(Shell... others) {
		for (Shell shell : display.getShells()) {
			// Returns the first visible, undisposed shell that is neither the main window nor one
			// of others; the revision test passes the history dialog to reach the compare dialog
			// above it.
			if (shell != mainWindow && !shell.isDisposed() && shell.isVisible() && !Arrays.asList(others).contains(shell)) {
				return shell;
			}
		}
		throw new AssertionError("no dialog");
	}

	/** Presses the button of the label key among the children. */
	private static void press(Composite parent, String key) {
		for (Control c : parent.getChildren()) {
			// Buttons are matched by their localized label, so the key must be the one the screen
			// used for the button's text.
			if (c instanceof Button && ((Button) c).getText().equals(LocalizedText.getLocalizedString(key))) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + key);
	}

	@Test
	public void revisionsOfAServerTemplateAreListedAndCompared() throws Exception {
		serverFiles.put("acme/sales/inbound_templates/orders_in.json", "{}");
		TransferSash sash = openTransferScreen();
		sash.serverTree.setSelection(file(sash.serverTree, 1, "orders_in"));
		String[] shown = new String[2];
		// Queued before the history button is pressed, so it runs in the history dialog's event
		// loop.
		display.asyncExec(() -> {
			Shell history = dialog();
			Table table = (Table) Arrays.stream(history.getChildren()).filter(c -> c instanceof Table).findFirst().get();
			// Columns 0 and 3 of the first two rows hold revision and comment from the "_RRH"
			// records, giving 2 new customer and 1 first.
			shown[0] = table.getItemCount() + ": " + table.getItem(0).getText(0) + " " + table.getItem(0).getText(3) + ", "
					+ table.getItem(1).getText(0) + " " + table.getItem(1).getText(3);
			table.selectAll();
			// Queued again before Compare, so this task runs in the compare dialog's loop. It
			// reads the page file behind the browser's URL and disposes the dialog, and only then
			// is Close pressed on the history.
			display.asyncExec(() -> {
				Shell diff = dialog(history);
				try {
					shown[1] = new String(Files.readAllBytes(Paths.get(URI.create(((Browser) diff.getChildren()[0]).getUrl()))),
							StandardCharsets.UTF_8);
				} catch (Exception e) {
					shown[1] = e.toString();
				}
				diff.dispose();
			});
			press(history, "BTN_COMPARE");
			press(history, "BTN_CLOSE");
		});
		press((Composite) sash.getChildren()[1], "DIAG_REVISION_HISTORY_TIT");

		// The compare page is titled with the file's path without extension and shows each
		// selected revision's "_RSR" text.
		assertEquals("2: 2 new customer, 1 first", shown[0]);
		assertTrue(shown[1], shown[1].contains("<title>acme/sales/inbound_templates/orders_in</title>"));
		assertTrue(shown[1], shown[1].contains("Server Revision: 1 Updated by: admin")
				&& shown[1].contains("{\"REVISION\": \"1\"}</textarea>") && shown[1].contains("{\"REVISION\": \"2\"}</textarea>"));
	}

	/** Retrieve in the revision history writes the chosen revision over the account's file of that name. */
	@Test
	public void aRetrievedRevisionIsWrittenUnderTheFilesName() throws Exception {
		serverFiles.put("acme/sales/inbound_templates/orders_in.json", "{}");
		TransferSash sash = openTransferScreen();
		sash.serverTree.setSelection(file(sash.serverTree, 1, "orders_in"));
		display.asyncExec(() -> {
			// Row 1 is revision 1. Retrieve may close the history itself, so Close is pressed only
			// while the history is still open.
			Shell history = dialog();
			((Table) Arrays.stream(history.getChildren()).filter(c -> c instanceof Table).findFirst().get()).select(1);
			press(history, "BTN_RETRIEVE");
			if (!history.isDisposed()) {
				press(history, "BTN_CLOSE");
			}
		});
		press((Composite) sash.getChildren()[1], "DIAG_REVISION_HISTORY_TIT");

		// The retrieved text replaces the account's file under its own name, without a second
		// .json ending.
		File retrieved = new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json");
		assertTrue(retrieved.exists());
		assertEquals("{\"REVISION\": \"1\"}", new String(Files.readAllBytes(retrieved.toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json.json").exists());
	}
}
