/*
 * Runs the inbound screen end to end against a temporary account root: each test builds the main
 * window, points BridgeGateController at the TemporaryFolder, copies the p5 orders_in.json
 * resource into acme's sales group and opens the screen through SashManager. The tests then send
 * synthetic events (tree selection, mouse up, key down, and drag and drop through a reflectively
 * built DNDEvent) and check the model objects, the template files, the Session save cache, or the
 * URL the embedded browser loaded and the local HTTP server's answer to a JWT-signed request.
 * Every test disposes its window in finally; the later ones also clear DataProvider's inbound
 * template and reload the screen, so no template is left held for the next test.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The inbound template screen opens the template chosen in its navigator as the inbound page of
 * the client's web app, served by the client's own HTTP server, which answers the page's Workbench
 * API requests.
 */
public class InboundTemplateScreenTest {
	/**
	 * Written into the settings file as JWT_SECRET_PWD and used by jwt() as the HMAC key; the
	 * request below passes only while both stay equal.
	 */
	private static final String SECRET = "inbound-screen-secret";

	/**
	 * A new folder for each test method, so templates copied by one test are gone in the next.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void templateChosenOpensInThePageServedByTheClient() throws Exception {
		// the window first: its fonts read the client preferences, which set the client's account root
		Display display = Display.getDefault();
		Shell mainWindow = XMLEditor.createMainWindow(display);
		new File(root.getRoot(), "conf").mkdirs();
		Files.write(new File(root.getRoot(), BridgeGateController.SETTINGS_FILE).toPath(),
				("JWT_SECRET_PWD=" + SECRET + "\n").getBytes(StandardCharsets.UTF_8));
		// The controller is created over the temporary folder and its account root is then set to
		// the same path.
		BridgeGateController.createInstance(root.getRoot().getPath()).setAccountRootDir(root.getRoot().getPath());
		copyOrdersTemplate("orders_in");
		try {
			Session.setAttribute("ACCOUNT_NAME", "acme");
			Session.setAttribute("LOGIN_NAME", "tester");
			InboundSash sash = (InboundSash) SashManager.showScreen(SashManager.INBOUND_SCREEN);
			TreeItem item = sash.workflowNavigatorTree.getItem(0).getItem(0);
			assertEquals("orders_in", item.getText());
			// setSelection alone sends no event, so Selection is fired by hand with event.item
			// naming the chosen template, as a click would.
			sash.workflowNavigatorTree.setSelection(item);
			Event event = new Event();
			event.item = item;
			sash.workflowNavigatorTree.notifyListeners(SWT.Selection, event);
			assertTrue(sash.bodyTree.getItemCount() > 0);

			// The browser appears only after queued events run, so the loop dispatches them for up
			// to 10000 ms, sleeping when none is waiting; on timeout jxBrowser stays null and the
			// next line throws.
			long end = System.currentTimeMillis() + 10000;
			while (InboundSash.jxBrowser == null && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			String url = InboundSash.jxBrowser.navigation().currentUrl();
			String base = "http://localhost:" + GUIHttpServer.httpPort;
			assertTrue(url, url.startsWith(base + "/workbench_react/build/index.html?page=inbound&account=acme&user=tester"));
			assertTrue(url, url.endsWith("&workflow_group_name=sales&template=orders_in"));
			assertEquals(SashManager.getMainViewForm().getContent(), InboundSash.jsSashForm);

			// Calls the Workbench API with the same account, user and group the page URL carries,
			// signed with the bearer token from jwt().
			HttpURLConnection connection = (HttpURLConnection) new URL(base
					+ "/workbench?action=get_inbound_templates&user=tester&account=acme&workflow_group_name=sales").openConnection();
			connection.setRequestProperty("Authorization", jwt());
			assertEquals(200, connection.getResponseCode());
			String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer, answer.contains("orders_in"));
		} finally {
			// Stopping the server in finally keeps a failed assert from leaving its port in use
			// for later tests.
			mainWindow.dispose();
			GUIHttpServer.stop();
		}
	}

	@Test
	public void aFieldGroupDraggedInTheRecordTreeMovesAmongTheFieldsOfTheRecordDroppedOn() throws Exception {
		Display display = Display.getDefault();
		Shell mainWindow = acmeMainWindow(display);
		// A body of two records, ORDER holding one FieldGroup and ITEM empty; the group's parent
		// is set to ORDER so the move can be checked by its parent afterwards.
		Record body = new Record();
		Record order = new Record();
		order.setRecordType("ORDER");
		Record item = new Record();
		item.setRecordType("ITEM");
		FieldGroup address = new FieldGroup();
		address.setParentRecord(order);
		order.getFieldList().add(address);
		body.getRecordList().add(order);
		body.getRecordList().add(item);
		File file = copyOrdersTemplate("orders_in");
		InboundTemplateMaintenance template = new InboundTemplateMaintenance();
		template.parseJSONTemplate(file.getPath(), false);
		// The copied template is parsed and its body replaced by the hand-built one, so the record
		// tree shows only ORDER and ITEM.
		template.setBody(body);
		InboundSash sash = (InboundSash) SashManager.showScreen(SashManager.INBOUND_SCREEN);
		try {
			DataProvider.setInboundTemplate(template);
			InboundController.fillRecordTrees(sash, template);
			sash.tabFolder.setSelection(1);
			// Dispatches whatever is queued after the tab change without sleeping; the loop ends
			// when readAndDispatch finds nothing left.
			while (display.readAndDispatch()) {
			}
			sash.bodyTree.setSelection(sash.bodyTree.getItem(0).getItem(0));
			// DragStart goes to the drag source over the selected group, then Drop to the drop
			// target over item 1, the ITEM record; both are read from the tree's DND data keys.
			dnd(sash.bodyTree.getData(DND.DRAG_SOURCE_KEY), DND.DragStart, null);
			dnd(sash.bodyTree.getData(DND.DROP_TARGET_KEY), DND.Drop, sash.bodyTree.getItem(1));
			assertFalse(order.getFieldList().contains(address));
			assertEquals(Arrays.asList(address), item.getFieldList());
			// The group must arrive among ITEM's fields and not as a child record.
			assertTrue(item.getRecordList().isEmpty());
			assertEquals(item, address.getParentRecord());
		} finally {
			DataProvider.setInboundTemplate(null);
			sash.reloadCurrentScreen();
			mainWindow.dispose();
		}
	}

	@Test
	public void aCommentClickedInTheRecordTreeShowsItsAttributes() throws Exception {
		Display display = Display.getDefault();
		Shell mainWindow = acmeMainWindow(display);
		File file = new File(root.getRoot(), "acme/sales/inbound_templates/noted_in.json");
		file.getParentFile().mkdirs();
		// A delimited template whose only record, HDR, holds a single COMMENT_ITEM, so the comment
		// is the first child of the first tree item.
		Files.write(file.toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\"}, \"BODY\": {\"RECORD\": ["
				+ "{\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"COMMENT_ITEM\": {\"COMMENT\": \"order header\"}}]}]}}}")
				.getBytes(StandardCharsets.UTF_8));
		InboundSash sash = (InboundSash) SashManager.showScreen(SashManager.INBOUND_SCREEN);
		try {
			InboundController.showTemplate("sales", "noted_in.json");
			TreeItem comment = sash.bodyTree.getItem(0).getItem(0);
			sash.bodyTree.setSelection(comment);
			// The attributes are shown on MouseUp; they fill a table, the first child of
			// centerSash, with the name in column 0 and the value in column 1.
			sash.bodyTree.notifyListeners(SWT.MouseUp, new Event());
			Table table = (Table) sash.centerSash.getChildren()[0];
			assertEquals("COMMENT", table.getItem(0).getText(0));
			assertEquals("order header", table.getItem(0).getText(1));
		} finally {
			DataProvider.setInboundTemplate(null);
			sash.reloadCurrentScreen();
			mainWindow.dispose();
		}
	}

	@Test
	public void aTemplateDeletedWithUnsavedChangesIsNotSavedAgain() throws Exception {
		Display display = Display.getDefault();
		Shell mainWindow = acmeMainWindow(display);
		copyOrdersTemplate("orders_in");
		copyOrdersTemplate("returns_in");
		InboundSash sash = (InboundSash) SashManager.showScreen(SashManager.INBOUND_SCREEN);
		try {
			InboundController.showTemplate("sales", "orders_in.json");
			sash.inboundDescScreen.populateTemplateProperties();
			// Changing the description puts orders_in in the save cache; showing returns_in next
			// leaves that unsaved change behind.
			sash.inboundDescScreen.txtDescription.setText("changed");
			assertTrue(Session.isInboundTemplateInSaveCache("sales", "orders_in.json"));
			InboundController.showTemplate("sales", "returns_in.json");

			// Ctrl+X on the first template in the navigator deletes it, after the user agrees
			sash.workflowNavigatorTree.setSelection(sash.workflowNavigatorTree.getItem(0).getItem(0));
			// One-element array, because a lambda cannot name itself while being initialised and
			// must reschedule itself here.
			Runnable[] answer = new Runnable[1];
			answer[0] = () -> {
				// Every 100 ms the runnable looks for the modal dialog kept under this display key
				// and reschedules itself until it is there.
				MessageBox box = (MessageBox) display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
				if (box == null) {
					display.timerExec(100, answer[0]);
					return;
				}
				try {
					Field handle = MessageBox.class.getDeclaredField("handle");
					handle.setAccessible(true);
					// Reads the MessageBox's native handle by reflection and emits the GTK
					// response signal with SWT.YES, which answers the confirmation; a Runnable
					// cannot throw checked exceptions, so failures are rethrown unchecked.
					OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), (long) SWT.YES);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			};
			// Scheduled before the key is sent, since the confirmation opens inside
			// notifyListeners and the timer must fire while it waits.
			display.timerExec(100, answer[0]);
			Event key = new Event();
			key.character = (char) 24;
			sash.workflowNavigatorTree.notifyListeners(SWT.KeyDown, key);

			assertFalse(new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json").exists());
			// Deleting must drop the pending save too, or the cached change would write the file
			// back.
			assertFalse(Session.isInboundTemplateInSaveCache("sales", "orders_in.json"));
		} finally {
			DataProvider.setInboundTemplate(null);
			sash.reloadCurrentScreen();
			mainWindow.dispose();
		}
	}

	/** The workbench's main window on the display, the account acme chosen, its root the temporary folder. */
	private Shell acmeMainWindow(Display display) {
		Shell mainWindow = XMLEditor.createMainWindow(display);
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getPath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		return mainWindow;
	}

	/** The p5 orders_in.json template copied into acme's sales group under the name given. */
	private File copyOrdersTemplate(String name) throws IOException {
		File file = new File(root.getRoot(), "acme/sales/inbound_templates/" + name + ".json");
		file.getParentFile().mkdirs();
		// The same p5 resource is copied whatever the name; REPLACE_EXISTING lets a test copy it
		// more than once.
		try (InputStream in = getClass().getResourceAsStream("/templates/p5/orders_in.json")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** Hands the tree's drag source or drop target a drag and drop event over the item. */
	private static void dnd(Object target, int type, TreeItem item) throws ReflectiveOperationException {
		// DNDEvent is not public, so it is built by reflection; doit true and DROP_MOVE ask the
		// listeners for a move rather than a copy.
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event event = (Event) dndEvent.newInstance();
		event.widget = (Widget) target;
		event.item = item;
		event.doit = true;
		event.detail = DND.DROP_MOVE;
		((Widget) target).notifyListeners(type, event);
	}

	/** An HS256 token signed with the secret of the settings. */
	private static String jwt() throws Exception {
		// JWT segments use URL-safe Base64 without padding; the payload names only the subject
		// tester.
		Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
		String signed = enc.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ enc.encodeToString("{\"sub\":\"tester\"}".getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// The HMAC-SHA256 signature covers header and payload joined by a dot and is appended as
		// the third segment, with the Bearer prefix the Authorization header takes.
		return "Bearer " + signed + "." + enc.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
	}
}
