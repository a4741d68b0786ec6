/*
 * Opens Workbench dialogs through their constructors, which return once the dialog closes, and
 * acts on each dialog from a task posted with onDialog before that call. All tests share one main
 * window made once for the class. Inputs go through static state the dialogs read, such as
 * Session's save cache, the controller's account root and WorkflowController's selected item,
 * which some tests reset afterwards. Widgets are found by type and position in pre-order or by
 * button text, so the tests depend on the order of controls in each dialog. Results are checked on
 * the objects passed in, on saved files, or by reopening a dialog on data read back.
 */
package com.norsalor.bridgegate.gui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundLoopProcessor;
import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.comp.OutboundConditionFilterDialog;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.adapter.GraphQLAdapter;
import com.norsalor.bridgegate.gui.screen.outbound.DataProvider;
import com.norsalor.bridgegate.gui.screen.outbound.datasource.inbound.InboundDataTree;
import com.norsalor.bridgegate.gui.screen.save.SaveDialog;
import com.norsalor.bridgegate.gui.screen.workflow.HTTP_FormDataDialog;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.widgets.LocalizedCombo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.TranslationRunner;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the Workbench's dialogs, done through their own code: each dialog runs its own event
 * loop, so the test acts on it from a task the loop runs.
 */
public class WorkbenchDialogsTest {

	/**
	 * Shared by all tests; onDialog tells mainWindow apart from dialogs, and it is disposed once
	 * after the last test.
	 */
	private static Display display;
	private static Shell mainWindow;

	@BeforeClass
	public static void start() {
		display = Display.getDefault();
		mainWindow = XMLEditor.createMainWindow(display);
	}

	@AfterClass
	public static void stop() {
		mainWindow.dispose();
	}

	/** Runs the action on the dialog the next event loop shows, then lets it go on. */
	private static void onDialog(Consumer<Shell> action) {
		// asyncExec runs the task once, on the first pass of the loop the dialog starts. The
		// action goes to the first visible, undisposed shell other than mainWindow, and if there
		// is none the action is dropped.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell != mainWindow && !shell.isDisposed() && shell.isVisible()) {
					action.accept(shell);
					return;
				}
			}
		});
	}

	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		// Collects every descendant of the type, parent before children, so get(0) and get(1)
		// follow the dialog's layout order.
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	private static Button button(Shell shell, String text) {
		// Returns the first button whose text matches exactly; a missing one fails the test with
		// an AssertionError naming the text.
		for (Button b : find(shell, Button.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** An unsaved workflow and an unsaved schedule of one name in one group are both listed to be saved. */
	@Test
	public void aWorkflowAndAScheduleOfOneNameAreBothListedToSave() {
		// saveCache is static, so it is cleared before the test and again after the dialog closes.
		// The two entries share name, account and group and differ only in kind.
		Session.saveCache.clear();
		Workflow workflow = new Workflow();
		workflow.setName("orders");
		workflow.setWfGroup(new WorkflowGroup("acme", "sales"));
		Schedule schedule = new Schedule();
		schedule.setName("orders");
		schedule.setWfGroup("sales");
		schedule.setAccountName("acme");
		Session.addToSaveCache(workflow);
		Session.addToSaveCache(schedule);
		// One-element array so the lambda can pass the count out of the dialog's task.
		int[] listed = new int[1];
		onDialog(shell -> {
			listed[0] = find(shell, Table.class).get(0).getItemCount();
			button(shell, LocalizedText.getLocalizedString("BTN_CLOSE")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		new SaveDialog(false);
		Session.saveCache.clear();
		assertEquals(2, listed[0]);
	}

	/** Exit in the File menu saves the unsaved workflow the save dialog lists before the window closes. */
	@Test
	public void exitSavesTheUnsavedWorkflowBeforeTheWindowCloses() throws Exception {
		File root = Files.createTempDirectory("accounts").toFile();
		BridgeGateController.getInstance().setAccountRootDir(root.getAbsolutePath());
		new File(root, "acme/sales").mkdirs();
		Session.saveCache.clear();
		Workflow workflow = new Workflow();
		workflow.setName("orders");
		workflow.setWfGroup(new WorkflowGroup("acme", "sales"));
		Session.addToSaveCache(workflow);
		Shell window = XMLEditor.createMainWindow(display);
		try {
			// Armed before Exit, since the save dialog opens inside the menu's listener; the saved
			// file and the disposed window show that saving came before closing.
			onDialog(shell -> button(shell, LocalizedText.getLocalizedString("BTN_SAVE")).notifyListeners(SWT.Selection, new Event()));
			Menu file = window.getMenuBar().getItem(0).getMenu();
			// Exit is taken to be the last item of the first menu of the bar.
			file.getItem(file.getItemCount() - 1).notifyListeners(SWT.Selection, new Event());
			assertTrue(window.isDisposed());
			assertTrue(new File(root, "acme/sales/orders.json").isFile());
		} finally {
			// Puts mainWindow back as the session's SHELL attribute for the tests that follow.
			Session.setAttribute("SHELL", mainWindow);
		}
	}

	/** A condition on the field picked in the dialog's inbound source (the translate's own inbound template) names its record, so it holds on the server for data that fits it. */
	@Test
	public void conditionOnAPickedInboundFieldHoldsForTheTranslatedData() throws Exception {
		File root = Files.createTempDirectory("accounts").toFile();
		File templates = new File(root, "acme/sales/inbound_templates");
		templates.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/templates/p5/orders_in.json")) {
			Files.copy(in, new File(templates, "orders_in.json").toPath());
		}
		BridgeGateController.getInstance().setAccountRootDir(root.getAbsolutePath());
		DataProvider.setOutboundTemplate(null, "acme"); // the outbound screen's template is not the translate's
		HashMap attributes = new HashMap();
		attributes.put("TEMPLATE", "orders_in.json");
		attributes.put("TEMPLATE_LOCATION", "acme/sales/inbound_templates");
		// The conditional template names orders_in.json in acme/sales/inbound_templates, the file
		// copied above, so the dialog can offer it as inbound source.
		ConditionalTemplate ct = new ConditionalTemplate("acme", attributes);
		OutboundCondition oc = new OutboundCondition(new HashMap<String, String>());
		oc.setOutboundName("orders_out");
		ct.getOutboundConditions().add(oc);
		Translate translate = new Translate();
		translate.getCondTemplateList().add(ct);
		// The dialog reaches the translate through this static field; the finally resets it.
		WorkflowController.selectedWorkflowItem = translate;
		try {
			onDialog(shell -> {
				LocalizedCombo sourceType = find(shell, LocalizedCombo.class).get(0);
				sourceType.selectKey("INBOUND_DATA");
				sourceType.notifyListeners(SWT.Selection, new Event());
				Tree tree = find(shell, InboundDataTree.class).get(0).getTree();
				// Picks the third child of the tree's first root, which the assertion below
				// expects to be field CUSTOMER of record HDR.
				tree.setSelection(tree.getItem(0).getItem(2));
				tree.notifyListeners(SWT.Selection, new Event());
				// The second Text in pre-order takes the value ACM.
				find(shell, Text.class).get(1).setText("ACM");
				button(shell, LocalizedText.getLocalizedString("BTN_ADD")).notifyListeners(SWT.Selection, new Event());
				button(shell, "Done").notifyListeners(SWT.Selection, new Event());
			});
			new OutboundConditionFilterDialog(oc, null);
		} finally {
			WorkflowController.selectedWorkflowItem = null;
		}

		Condition saved = (Condition) oc.getConditionList().get(0);
		assertEquals("HDR CUSTOMER", saved.getRecordType() + " " + saved.getMapName());
		// Once the dialog is closed, the outbound screen's template, set to null above, has no
		// records again.
		assertEquals("the outbound screen's template is back", 0, DataProvider.getInboundBody().getRecordList().size());
		// Parses a one-line input with the same template; the saved condition must read ACM from
		// it, and the whole filter must hold.
		Relation parsed = TranslationRunner.parse("acme/sales/inbound_templates/orders_in.json", new DataStream("H,1001,ACM\r\n"), new WFSession(), new StatusContainer());
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		assertEquals("ACM", olp.valueOf(saved, parsed));
		assertTrue(oc.evaluateTree(c -> olp.valueOf(c, parsed)));
	}

	/** Conditions of an outbound condition's filter joined by OR are still joined by OR once the workflow is saved and read. */
	@Test
	public void outboundFilterJoinedByOrIsKeptInTheWorkflowFile() throws Exception {
		File root = Files.createTempDirectory("accounts").toFile();
		BridgeGateController.getInstance().setAccountRootDir(root.getAbsolutePath());
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		new File(root, "acme/sales").mkdirs();
		Workflow workflow = new Workflow();
		workflow.setName("orders");
		workflow.setWfGroup(group);
		Translate translate = new Translate();
		translate.setId("10");
		translate.setName("translate");
		translate.setParentItem(workflow);
		ConditionalTemplate ct = new ConditionalTemplate();
		ct.setName("orders_in");
		OutboundCondition oc = new OutboundCondition(new HashMap<String, String>());
		oc.setOutboundName("orders_out");
		ct.setOutboundConditions(new ArrayList(Arrays.asList(oc)));
		translate.getCondTemplateList().add(ct);
		workflow.addItemToList(translate);
		onDialog(shell -> {
			List<Text> texts = find(shell, Text.class);
			Button add = button(shell, LocalizedText.getLocalizedString("BTN_ADD"));
			// Each pass fills the first two Text fields and adds them as a row: STATUS NEW, then
			// TYPE ORDER.
			for (String[] row : new String[][] { { "STATUS", "NEW" }, { "TYPE", "ORDER" } }) {
				texts.get(0).setText(row[0]);
				texts.get(1).setText(row[1]);
				add.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			}
			// The second combo in pre-order joins the two rows; it is set to OR.
			find(shell, Combo.class).get(1).setText("OR");
			button(shell, "Done").notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		new OutboundConditionFilterDialog(oc, null);
		// Writes acme/sales/orders.json under the temporary root, which readTemplate loads back
		// below.
		new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow);

		Workflow read = new WorkFlowTemplateMaintenance().readTemplate(group, new File(root, "acme/sales/orders.json").getAbsolutePath());
		ConditionalTemplate readCt = (ConditionalTemplate) ((Translate) read.getItemList().get(0)).getCondTemplateList().get(0);
		String[] shown = new String[1];
		onDialog(shell -> {
			Table table = find(shell, Table.class).get(0);
			shown[0] = table.getItemCount() + " " + table.getItem(1).getText(0) + " " + find(shell, Combo.class).get(1).getText();
			// Disposing instead of pressing Done leaves the read condition untouched; shown holds
			// the row count, the second row's first column and the join combo.
			shell.dispose();
		});
		new OutboundConditionFilterDialog((OutboundCondition) readCt.getOutboundConditions().get(0), null);
		assertEquals("2 TYPE OR", shown[0]);
	}

	@Test
	public void httpFormDataIsEditedAndSavedToTheSelectedItem() {
		GetData getData = new GetData();
		WorkflowController.selectedWorkflowItem = getData;
		HashMap<String, String> attributes = new HashMap<String, String>();
		// FORM_DATA holds rows ended by U+001E, each with fields split by U+001F. Here there are
		// two rows: name bob Text, and doc /tmp/a.txt File.
		attributes.put("FORM_DATA", "name\u001Fbob\u001FText\u001Edoc\u001F/tmp/a.txt\u001FFile\u001E");
		final int[] rows = new int[1];
		onDialog(shell -> {
			Table table = find(shell, Table.class).get(0);
			rows[0] = table.getItemCount();
			// Column 2 of the first row is edited; the expected string shows it is that row's
			// value that changes, bob becoming alice.
			table.getItem(0).setText(2, "alice");
			Button done = button(shell, "Done");
			done.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		new HTTP_FormDataDialog(attributes, new HashMap<String, String>(), false);

		assertEquals(2, rows[0]);
		String expected = "name\u001Falice\u001FText\u001Edoc\u001F/tmp/a.txt\u001FFile\u001E";
		assertEquals(expected, attributes.get("FORM_DATA"));
		// Done must write the edit both into the attributes passed in and into the selected item's
		// adapter map.
		assertEquals(expected, getData.getAdapterAttribMap().get("FORM_DATA"));
	}

	/** A session variable picked for the key alias of a GraphQL get data (a combo) is put into the alias. */
	@Test
	public void sessionVariablePickedForAGraphQLKeyAliasIsTheAlias() {
		// A composite on mainWindow hosts the adapter's panel and is disposed after the click.
		Composite composite = new Composite(mainWindow, SWT.NONE);
		HashMap<String, String> attributes = new HashMap<String, String>();
		GraphQLAdapter adapter = new GraphQLAdapter();
		adapter.init(composite, attributes, null, 0x12);
		onDialog(shell -> {
			find(shell, Text.class).get(0).setText("%ORDER_KEY%");
			button(shell, LocalizedText.getLocalizedString("BTN_OK")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		});
		// The key alias button opens the dialog that the task above fills with %ORDER_KEY% and
		// confirms; the alias must then sit in attributes under KEY_ALIAS.
		adapter.btnKeyAlias.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		composite.dispose();

		assertEquals("%ORDER_KEY%", attributes.get("KEY_ALIAS"));
	}
}
