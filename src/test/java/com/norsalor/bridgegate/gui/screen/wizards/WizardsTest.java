/*
 * Drives the client's wizards on the SWT display and checks the files they write under a temporary
 * root. Each test queues one handler per wizard page in pages, calls drive, then fires the menu
 * item that opens the wizard. drive posts runnables with asyncExec; each one takes the first
 * visible shell other than the main window as the current page and hands it to the next handler.
 * The checks placed right after firing the item rely on all those runnables having run while the
 * wizard was open. An empty deque afterwards shows that every expected page appeared, and the
 * watchdog turns a page that never closes into a failure instead of a hang.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wizards as the client opens them: a new inbound template from the XML formats of the data
 * formats repository or from an XML sample (File menu), the rename of a workflow group (workflow
 * navigator menu) with the workflows calling it rewritten. Each page is driven when it is shown.
 */
public class WizardsTest {

	/**
	 * A fresh folder for each test serves as the controller's root, with the accounts folder under
	 * it, so no templates or workflows carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Shared by all tests and created once in start, so every test runs on the same display thread
	 * and main window.
	 */
	private static Display display;
	private static Shell mainWindow;
	/**
	 * Page handlers in the order the wizard shows its pages; drive polls them from the head, one
	 * for each visible page.
	 */
	private final Deque<Consumer<Shell>> pages = new ArrayDeque<Consumer<Shell>>();
	/** Closes the pages left open too long, so that the test fails instead of waiting. */
	private final Runnable watchdog = () -> Arrays.stream(display.getShells())
			.filter(shell -> shell != mainWindow && !shell.isDisposed()).forEach(Shell::dispose);

	@BeforeClass
	public static void start() {
		// Display.getDefault gives the display of the calling thread, so the wizards, timers and
		// asyncExec runnables all run on the test thread.
		display = Display.getDefault();
		mainWindow = XMLEditor.createMainWindow(display);
		// the client's settings set the folders first; the test's account folders come after
		ClientController.getInstance();
	}

	@AfterClass
	public static void stop() {
		// Disposed only after the last test, because every test's screens and wizards hang off
		// this window.
		mainWindow.dispose();
	}

	@Before
	public void account() {
		// Points both roots into the temporary folder before each test; accounts live under
		// root/accounts, so the account's files land in root/accounts/acme.
		BridgeGateController.getInstance().setBridgeGateRootDir(root.getRoot().getAbsolutePath());
		BridgeGateController.getInstance().setAccountRootDir(new File(root.getRoot(), "accounts").getAbsolutePath());
		// The wizards write into the session's account, which the expected paths below take as
		// acme.
		Session.setAttribute("ACCOUNT_NAME", "acme");
		// Pre-makes the sales group folder; the group combo defaults to it, as the first test
		// asserts, and the created templates are expected under it.
		new File(root.getRoot(), "accounts/acme/sales").mkdirs();
		// Empties the session's unsaved-workflow cache so that a cached workflow from an earlier
		// test cannot reach this test's rename or save.
		Session.saveCache.clear();
		// Arms the watchdog for 30000 ms; stopWatchdog cancels it when the test ends in time.
		display.timerExec(30000, watchdog);
	}

	@After
	public void stopWatchdog() {
		// A negative delay cancels the pending timerExec for this same runnable, so the watchdog
		// cannot fire in a later test.
		display.timerExec(-1, watchdog);
	}

	@Test
	public void anInboundTemplateIsMadeFromTheXMLFormatsOfTheRepository() throws Exception {
		// The repository is laid out as conf/data_formats/<format path>/inbound_templates, and the
		// path typed into the combo below, XML/cxml/orders, names this folder.
		File formats = new File(root.getRoot(), "conf/data_formats/XML/cxml/orders/inbound_templates");
		formats.mkdirs();
		String template = "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"XML\"},\"BODY\":{\"RECORD\":[]}}}";
		// The table lists the file name without .json, so this file shows up as the row
		// order_request.
		Files.write(new File(formats, "order_request.json").toPath(), template.getBytes("UTF-8"));

		pages.add(page -> {
			// Both radios are set because setSelection on a radio sends no event and does not
			// clear the other radio of its group.
			button(page, "LBL_TEMPLATE_FROM_REPOSITORY").setSelection(true);
			button(page, "LBL_TEMPLATE_FROM_FILE").setSelection(false);
			find(page, Combo.class).setText("XML/cxml/orders");
			click(page, "BTN_NEXT");
		});
		pages.add(page -> {
			// Column 1 of the first row holds the template name.
			Table table = find(page, Table.class);
			assertEquals("order_request", table.getItem(0).getText(1));
			// The selection event with event.item set lets the page's listener see the row;
			// setChecked alone sends no event, so both are done.
			Event event = new Event();
			event.item = table.getItem(0);
			table.notifyListeners(SWT.Selection, event);
			table.getItem(0).setChecked(true);
			click(page, "BTN_NEXT");
		});
		pages.add(page -> {
			// sales is the only group folder of the account, so the combo shows it.
			assertEquals("sales", find(page, Combo.class).getText());
			// Typed in mixed case; the file is expected at 125 as orders_in.json.
			find(page, Text.class).setText("Orders_In");
			click(page, "BTN_FINISH");
		});
		// drive is called before the item fires, so that its first runnable is already queued when
		// the wizard's page shows.
		drive();
		MenubarManager.itmNewInboundTemplate.notifyListeners(SWT.Selection, new Event());

		// An empty deque means each queued page was shown and driven.
		assertTrue(pages.isEmpty());
		File created = new File(root.getRoot(), "accounts/acme/sales/inbound_templates/orders_in.json");
		// The template made from the repository is compared byte for byte with the file written at
		// 99.
		assertEquals(template, new String(Files.readAllBytes(created.toPath()), "UTF-8"));
	}

	/** Going back from the name page to the NCPDP page shows the root element chosen there. */
	@Test
	public void theNCPDPRootChosenIsCheckedOnGoingBack() throws Exception {
		// A release folder holding one schema with a single top-level element, so the root table
		// has just one row, item 0.
		File release = new File(root.getRoot(), "conf/data_formats/NCPDP/R10");
		release.mkdirs();
		Files.write(new File(release, "ncpdp_10.xsd").toPath(), ("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<xs:element name=\"Claim\"><xs:complexType><xs:sequence><xs:element name=\"id\" type=\"xs:string\"/>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>").getBytes("UTF-8"));
		// An array, so that the page handler can pass its reading back to the test thread.
		boolean[] checked = new boolean[1];
		pages.add(page -> {
			button(page, "LBL_TEMPLATE_FROM_REPOSITORY").setSelection(true);
			button(page, "LBL_TEMPLATE_FROM_FILE").setSelection(false);
			find(page, Combo.class).setText("NCPDP/R10");
			click(page, "BTN_NEXT");
		});
		pages.add(page -> {
			find(page, Table.class).getItem(0).setChecked(true);
			click(page, "BTN_NEXT");
		});
		// On the name page, going back returns to the root page, whose check is read by the next
		// handler.
		pages.add(page -> click(page, "BTN_BACK"));
		pages.add(page -> {
			checked[0] = find(page, Table.class).getItem(0).getChecked();
			// Cancelled, so the wizard ends without writing a template.
			click(page, "BTN_CANCEL");
		});
		drive();
		MenubarManager.itmNewInboundTemplate.notifyListeners(SWT.Selection, new Event());

		assertTrue(pages.isEmpty());
		assertTrue(checked[0]);
	}

	@Test
	public void anInboundTemplateIsMadeFromAnXMLSample() throws Exception {
		File sample = root.newFile("orders.xml");
		// The repeated line elements, each with a sku, must show up in the built template, as
		// asserted at 179.
		Files.write(sample.toPath(), "<order><id>1</id><line><sku>a</sku></line><line><sku>b</sku></line></order>".getBytes("UTF-8"));

		pages.add(page -> {
			find(page, Text.class).setText(sample.getAbsolutePath());
			click(page, "BTN_NEXT");
		});
		pages.add(page -> {
			// The name page proposes the sample file's base name, orders.
			assertEquals("orders", find(page, Text.class).getText());
			click(page, "BTN_FINISH");
		});
		drive();
		MenubarManager.itmNewInboundTemplate.notifyListeners(SWT.Selection, new Event());

		assertTrue(pages.isEmpty());
		String created = new String(Files.readAllBytes(
				new File(root.getRoot(), "accounts/acme/sales/inbound_templates/orders.json").toPath()), "UTF-8");
		assertTrue(created.contains("\"line\"") && created.contains("\"sku\""));
	}

	/** A template made while the inbound screen is shown is listed in its navigator. */
	@Test
	public void aNewInboundTemplateIsListedOnTheInboundScreen() throws Exception {
		File sample = root.newFile("orders.xml");
		Files.write(sample.toPath(), "<order><id>1</id></order>".getBytes("UTF-8"));
		// The inbound screen is shown before the wizard opens, so that its navigator is on screen
		// when the template is made.
		InboundSash sash = (InboundSash) SashManager.showScreen(SashManager.INBOUND_SCREEN);

		pages.add(page -> {
			find(page, Text.class).setText(sample.getAbsolutePath());
			click(page, "BTN_NEXT");
		});
		// The name is left as proposed, so the template is listed as orders.
		pages.add(page -> click(page, "BTN_FINISH"));
		drive();
		MenubarManager.itmNewInboundTemplate.notifyListeners(SWT.Selection, new Event());

		assertTrue(pages.isEmpty());
		// The first group's first child is the new template.
		assertEquals("orders", sash.workflowNavigatorTree.getItem(0).getItem(0).getText());
	}

	@Test
	public void aRenamedWorkflowGroupIsRenamedInTheWorkflowsCallingIt() throws Exception {
		// Two groups of the account; billing holds a workflow that calls orders in sales.
		WorkflowGroup sales = new WorkflowGroup("acme", "sales");
		WorkflowGroup billing = new WorkflowGroup("acme", "billing");
		new File(root.getRoot(), "accounts/acme/billing").mkdirs();
		Workflow orders = new Workflow();
		orders.setName("orders");
		orders.setWfGroup(sales);
		// The assertions here and at 220 only check that the save did not return the string ERROR.
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(sales, orders)));
		Workflow invoice = new Workflow();
		invoice.setName("invoice");
		invoice.setWfGroup(billing);
		// A call step naming sales/orders; after the rename it must name the new group.
		CallWorkflow call = new CallWorkflow();
		call.setId("5");
		call.setName("call orders");
		call.setWfGroupName("sales");
		call.setWfName("orders");
		call.setParentItem(invoice);
		invoice.addItemToList(call);
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(billing, invoice)));
		// This change is only in the save cache, not on disk; the renamed file is expected to
		// carry it, as 252 asserts.
		orders.setComments("unsaved change");
		Session.addToSaveCache(orders);

		WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
		// With billing and sales present, sales is item 1; the rename menu acts on the selected
		// group.
		TreeItem salesItem = sash.workflowNavigatorTree.getItem(1);
		assertEquals("sales", salesItem.getText());
		sash.workflowNavigatorTree.setSelection(salesItem);

		pages.add(page -> {
			// Leading, trailing and doubled spaces plus capitals, which 238 and 256 expect to come
			// out as east sales.
			find(page, Text.class).setText(" East  Sales ");
			click(page, "BTN_NEXT");
		});
		pages.add(page -> {
			// The second page lists the files of workflows that call the group, among them
			// billing/invoice.json.
			assertTrue(find(page, Text.class).getText().contains("/billing/invoice.json"));
			click(page, "BTN_NEXT");
		});
		pages.add(page -> {
			// The third page lists the cached workflow under its new path of account, group and
			// name.
			assertEquals("acme/east sales/orders", find(page, Table.class).getItem(0).getText());
			// Saves the listed unsaved workflows before finishing.
			click(page, "BTN_SAVE");
		});
		pages.add(page -> click(page, "BTN_FINISH"));
		drive();
		// The navigator's popup menu is built directly and its item is picked by its localized
		// title, since there is no real right-click.
		Menu menu = MenubarManager.getWorkflowPopupMenu(sash.workflowNavigatorTree, sash.workflowNavigatorTree);
		for (MenuItem item : menu.getItems()) {
			if (LocalizedText.getLocalizedString("DIAG_RENAME_WORKFLOW_GROUP_TIT").equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}

		assertTrue(pages.isEmpty());
		// The old group folder is gone after the rename.
		assertFalse(new File(root.getRoot(), "accounts/acme/sales").exists());
		assertEquals("unsaved change", new WorkFlowTemplateMaintenance().readTemplate(new WorkflowGroup("acme", "east sales"),
				new File(root.getRoot(), "accounts/acme/east sales/orders.json").getAbsolutePath()).getComments());
		Workflow rewritten = new WorkFlowTemplateMaintenance().readTemplate(billing,
				new File(root.getRoot(), "accounts/acme/billing/invoice.json").getAbsolutePath());
		assertEquals("east sales", ((CallWorkflow) rewritten.getItemList().get(0)).getWfGroupName());
		// The navigator's sales item is relabelled in place.
		assertEquals("east sales", sash.workflowNavigatorTree.getItem(1).getText());
	}

	@Test
	public void aNewWorkflowIsMadeFromTheNavigatorMenu() throws Exception {
		WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
		pages.add(page -> {
			find(page, Text.class).setText("Returns");
			// The name is typed in capitals; the workflow file is expected as returns.json in
			// sales, the account's only group folder.
			click(page, "BTN_FINISH");
		});
		drive();
		for (MenuItem item : MenubarManager.getWorkflowPopupMenu(sash.workflowNavigatorTree, sash.workflowNavigatorTree).getItems()) {
			if (LocalizedText.getLocalizedString("DIAG_NEW_WORKFLOW_TIT").equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}

		assertTrue(pages.isEmpty());
		assertTrue(new File(root.getRoot(), "accounts/acme/sales/returns.json").isFile());
		assertEquals("returns", sash.workflowNavigatorTree.getItem(0).getItem(0).getText());
	}

	/**
	 * Drives the next page when a wizard page is open, until none is left.
	 */
	private void drive() {
		// Posted rather than run at once, so it runs only once the display dispatches events while
		// the wizard is open.
		display.asyncExec(() -> {
			// The current page is the first visible shell that is not the main window and not yet
			// disposed.
			Shell page = Arrays.stream(display.getShells())
					.filter(shell -> shell != mainWindow && !shell.isDisposed() && shell.isVisible())
					.findFirst().orElse(null);
			// Stops the chain when no page is shown or no handler is left; a runnable that finds
			// no page open does not post itself again.
			if (page == null || pages.isEmpty()) {
				return;
			}
			// Re-posted before the handler runs, so it is already pending when the handler's click
			// shows the next page.
			drive();
			pages.poll().accept(page);
		});
	}

	private static Button button(Shell page, String key) {
		// Buttons are found by their localized label; get throws when no button has it, which
		// fails the test.
		String text = LocalizedText.getLocalizedString(key);
		return (Button) all(page).filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().get();
	}

	private static void click(Shell page, String key) {
		// notifyListeners runs the button's selection listeners synchronously without changing any
		// widget state.
		button(page, key).notifyListeners(SWT.Selection, new Event());
	}

	private static <T extends Control> T find(Shell page, Class<T> type) {
		// The first control of the type in pre-order, so a page with several combos or texts gives
		// the first one laid out.
		return type.cast(all(page).filter(type::isInstance).findFirst().get());
	}

	/**
	 * The control followed by all its descendants, depth first, through every nested Composite.
	 */
	private static java.util.stream.Stream<Control> all(Control control) {
		java.util.stream.Stream<Control> self = java.util.stream.Stream.of(control);
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			return java.util.stream.Stream.concat(self, Arrays.stream(((org.eclipse.swt.widgets.Composite) control).getChildren())
					.flatMap(WizardsTest::all));
		}
		return self;
	}
}
