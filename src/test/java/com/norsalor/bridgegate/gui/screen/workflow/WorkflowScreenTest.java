/*
 * Exercises the workflow and inbound screens on the SWT display without wizards. Each test writes
 * workflows, templates or schedules as JSON under a temporary account root, then shows a screen
 * through SashManager. It drives that screen by setting widget values and firing the events their
 * listeners wait for (Selection, MouseUp, FocusOut), and reads the saved files back to check them.
 * WorkflowController holds the selected workflow and the current item screen, which the tests cast
 * and edit. Drag and drop is simulated by dropOn and dnd: they build SWT's drag and drop event by
 * reflection and answer the message boxes the drop opens from a repeating timer. The display and
 * main window are static and shared by all tests, while each test's files stay in its own
 * temporary folder.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workflow screen: a workflow of the account is opened from the navigator, its translate and
 * send data steps (email, then GraphQL posting form data) are edited on their screens and the
 * workflow is saved from the item tree's menu; a workflow, or an inbound template on the inbound
 * screen, is dragged onto another group.
 */
public class WorkflowScreenTest {

	/**
	 * Used directly as the account root, so an account's files lie at root/<account>/<group>, with
	 * no accounts folder in between.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Created once in start and shared by every test; all widget calls run on this display's
	 * thread.
	 */
	private static Display display;
	private static Shell mainWindow;

	@BeforeClass
	public static void start() {
		display = Display.getDefault();
		// Builds the main window that SashManager shows its screens in.
		mainWindow = XMLEditor.createMainWindow(display);
	}

	@AfterClass
	public static void stop() {
		// Disposed only after the last test has run.
		mainWindow.dispose();
	}

	@Test
	public void aStepIsEditedOnTheWorkflowScreenAndSaved() throws Exception {
		// Sets the account root and the session account, and makes the sales folder.
		WorkflowGroup group = acmeGroup("sales");
		Workflow workflow = workflowWithTranslate(group, "orders");
		// A send data step whose outbound template is of adapter type EMAIL, which decides the
		// adapter screen checked at 435.
		SendData send = new SendData();
		send.setId("11");
		send.setName("send");
		HashMap attributes = new HashMap();
		attributes.put("ID", "out1");
		attributes.put("ADAPTER_TYPE", "EMAIL");
		// The outbound ID matches the ID attribute of the template map.
		send.setOutboundId("out1");
		send.setOutboundTemplate(new OutboundTemplate("acme", attributes));
		send.setParentItem(workflow);
		workflow.addItemToList(send);
		// Written to acme/sales/orders.json, the file read back at 470.
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow)));

		WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
		// sales is the only group, so it is item 0.
		TreeItem groupItem = sash.workflowNavigatorTree.getItem(0);
		assertEquals("sales", groupItem.getText());
		sash.workflowNavigatorTree.setSelection(groupItem.getItem(0));
		// The navigator acts on the Selection event, which sets the selected workflow in
		// WorkflowController.
		sash.workflowNavigatorTree.notifyListeners(SWT.Selection, new Event());
		assertEquals("orders", WorkflowController.getSelectedWorkflow().getName());

		sash.workflowItemTree.setSelection(sash.workflowItemTree.getItem(0));
		// The item tree opens an item's screen on MouseUp, and that screen becomes
		// WorkflowController.currentWfScreenBase.
		sash.workflowItemTree.notifyListeners(SWT.MouseUp, new Event());
		TranslateScreen translateScreen = (TranslateScreen) WorkflowController.currentWfScreenBase;
		translateScreen.txtTranslateName.setText("translate_orders");
		// Text fields store their value into the item on FocusOut; setText alone leaves the item
		// unchanged.
		translateScreen.txtTranslateName.notifyListeners(SWT.FocusOut, new Event());

		TreeItem step = sash.workflowItemTree.getItem(1);
		assertEquals("send", step.getText());
		sash.workflowItemTree.setSelection(step);
		sash.workflowItemTree.notifyListeners(SWT.MouseUp, new Event());
		SendDataScreen screen = (SendDataScreen) WorkflowController.currentWfScreenBase;
		assertTrue(screen.adapterScreen instanceof com.norsalor.bridgegate.gui.screen.adapter.EmailAdapter);
		screen.txtName.setText("send_invoice");
		screen.txtName.notifyListeners(SWT.FocusOut, new Event());
		// The data source combo is matched by its localized label, not by the stored key.
		screen.cmbDataSourceType.setText(LocalizedText.getLocalizedString("LOCAL_FILE_SYSTEM"));
		screen.cmbDataSourceType.notifyListeners(SWT.Selection, new Event());
		screen.txtSourceFileMask.setText("*.csv");
		screen.txtSourceFileMask.notifyListeners(SWT.FocusOut, new Event());
		// The item tree's label follows the step name once FocusOut has stored it.
		assertEquals("send_invoice", step.getText());
		screen.cmbAdapterType.setText("GraphQL");
		// Switching the adapter type rebuilds adapterComposite, so the URL field is looked up
		// again after this event.
		screen.cmbAdapterType.notifyListeners(SWT.Selection, new Event());
		// The first Text of the rebuilt composite is the URL field, stored as CONNECTIONSTRING
		// (checked at 475).
		Text url = (Text) Arrays.stream(screen.adapterComposite.getChildren()).filter(c -> c instanceof Text).findFirst().get();
		url.setText("http://127.0.0.1/graphql");
		url.notifyListeners(SWT.FocusOut, new Event());
		// a POST request offers form data as the source; choosing it opens the form data fields
		Combo requestType = (Combo) Arrays.stream(screen.adapterComposite.getChildren())
				.filter(c -> c instanceof Combo && "POST".equals(((Combo) c).getText())).findFirst().get();
		// Fired with POST already shown, so that form data becomes a choice in the data source
		// combo.
		requestType.notifyListeners(SWT.Selection, new Event());
		// Posted before choosing form data, because that choice opens a dialog, and this runnable
		// runs once the dialog is shown. It takes the first table of the dialog's first tab, fills
		// row 0, and presses the button that is the dialog's second child.
		display.asyncExec(() -> {
			Shell dialog = Arrays.stream(display.getShells()).filter(d -> d != mainWindow && d.isVisible()).findFirst().get();
			Table fields = (Table) Arrays.stream(((Composite) ((TabFolder) dialog.getChildren()[0]).getItem(0).getControl())
					.getChildren()).filter(c -> c instanceof Table).findFirst().get();
			// Column 1 is the field name and column 2 its value.
			fields.getItem(0).setText(1, "customer");
			fields.getItem(0).setText(2, "acme");
			((Button) dialog.getChildren()[1]).notifyListeners(SWT.Selection, new Event());
		});
		screen.cmbDataSourceType.setText(LocalizedText.getLocalizedString("FORM_DATA"));
		screen.cmbDataSourceType.notifyListeners(SWT.Selection, new Event());

		// The save is fired from the item tree's popup menu, picked by its localized label.
		Menu menu = MenubarManager.getWorkflowItemPopupMenu(sash.workflowItemTree);
		for (MenuItem item : menu.getItems()) {
			if (LocalizedText.getLocalizedString("BTN_SAVE").equals(item.getText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
		// Saving takes the workflow out of the session's save cache.
		assertFalse(Session.isWorkflowInSaveCache("orders", "sales", "acme"));
		Workflow saved = new WorkFlowTemplateMaintenance().readTemplate(group,
				new File(root.getRoot(), "acme/sales/orders.json").getAbsolutePath());
		assertEquals("translate_orders", ((Translate) saved.getItemList().get(0)).getName());
		SendData savedStep = (SendData) saved.getItemList().get(1);
		assertEquals("GraphQL", savedStep.getAdapterType());
		assertEquals("http://127.0.0.1/graphql", savedStep.getAdapterAttribMap().get("CONNECTIONSTRING"));
		assertEquals("send_invoice", savedStep.getName());
		assertEquals("*.csv", savedStep.getSourceFileMask());
		assertEquals("FORM_DATA", savedStep.getSourceType());
		// The form data fields are stored as one string holding the row's name, value and File
		// entries.
		assertEquals("customer\u001Facme\u001FFile\u001E", savedStep.getAdapterAttribMap().get("FORM_DATA"));

		// a revision taken back into the file is shown, the unsaved change dropped
		((Translate) WorkflowController.getSelectedWorkflow().getItemList().get(0)).setName("unsaved");
		// The controller is told of the unsaved rename before the reload. reloadWorkflow(false)
		// then rereads the file, so the item tree shows the saved name and the cache holds
		// nothing.
		WorkflowController.checkForChanges();
		WorkflowController.reloadWorkflow(false);
		assertEquals("translate_orders", sash.workflowItemTree.getItem(0).getText());
		assertFalse(Session.isWorkflowInSaveCache("orders", "sales", "acme"));
	}

	/** A send data item saved posting form data reopens with form data as its source. */
	@Test
	public void aFormDataSendDataReopensShowingFormData() throws Exception {
		WorkflowGroup group = acmeGroup("sales");
		Workflow workflow = workflowWithTranslate(group, "forms");
		SendData send = new SendData();
		send.setId("11");
		send.setName("post");
		// The source type is saved as FORM_DATA with a GraphQL POST adapter, the setup the screen
		// must reproduce when the item is reopened.
		send.setSourceType("FORM_DATA");
		HashMap attributes = new HashMap();
		attributes.put("ADAPTER_TYPE", "GraphQL");
		attributes.put("REQUEST_TYPE", "POST");
		send.setOutboundTemplate(new OutboundTemplate("acme", attributes));
		send.setParentItem(workflow);
		workflow.addItemToList(send);
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow)));

		// Item 1 is the send data step, after the translate at index 0.
		openItem(1);
		SendDataScreen screen = (SendDataScreen) WorkflowController.currentWfScreenBase;
		// The combo shows the localized label of the stored key.
		assertEquals(LocalizedText.getLocalizedString("FORM_DATA"), screen.cmbDataSourceType.getText());
	}

	/** Opens the workflow screen on the first group's first workflow and the screen of its item at the index. */
	private static void openItem(int index) {
		// Opens the first workflow of the first group, which is the only one in each test using
		// it.
		WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
		sash.workflowNavigatorTree.setSelection(sash.workflowNavigatorTree.getItem(0).getItem(0));
		sash.workflowNavigatorTree.notifyListeners(SWT.Selection, new Event());
		// Selection plus MouseUp is the same pair of events the first test uses to open an item's
		// screen.
		sash.workflowItemTree.setSelection(sash.workflowItemTree.getItem(index));
		sash.workflowItemTree.notifyListeners(SWT.MouseUp, new Event());
	}

	/** A translate reading no get data is shown so, and opening it leaves the workflow unchanged. */
	@Test
	public void aTranslateWithoutGetDataIsOpenedUnchanged() throws Exception {
		WorkflowGroup group = acmeGroup("billing");
		Workflow workflow = workflowWithTranslate(group, "invoices");
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow)));

		openItem(0);

		// The translate built by workflowWithTranslate has no inbound name, and opening its screen
		// must not set one.
		assertEquals(null, ((Translate) WorkflowController.getSelectedWorkflow().getItemList().get(0)).getInboundName());
		WorkflowController.checkForChanges();
		// Had opening the screen changed the workflow, checkForChanges would be expected to put it
		// in the save cache.
		assertFalse(Session.isWorkflowInSaveCache("invoices", "billing", "acme"));
	}

	/** The translate screen's View button opens the inbound screen's page on the template its combos name. */
	@Test
	public void inboundTemplateViewedFromTheTranslateScreenIsOpened() throws Exception {
		WorkflowGroup group = acmeGroup("billing");
		// A login name gives the inbound screen a preference node of its own, and INBOUND_TEMPLATE
		// is set empty there before the view.
		Session.setAttribute("LOGIN_NAME", "viewer");
		Preferences.of("/bridgegate/workbench/viewer/inbound").put("INBOUND_TEMPLATE", "");
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(group, workflowWithTranslate(group, "invoices"))));
		openItem(0);
		TranslateScreen screen = (TranslateScreen) WorkflowController.currentWfScreenBase;
		screen.cmbInboundTemplateGroup.setText("billing");
		// Added by hand, since no template file of that name exists for the combo to list.
		screen.cmbInboundTemplate.add("invoices_in");
		screen.cmbInboundTemplate.setText("invoices_in");
		// a browser left by an earlier test's inbound screen: the stand-in view it closes is gone with that screen
		InboundSash.jxBrowser = null;
		try {
			screen.btnViewInboundTemplate.notifyListeners(SWT.Selection, new Event());
			// Pumps events for up to ten seconds until the main view shows the inbound sash form,
			// because the view does not switch within the button's listener.
			long end = System.currentTimeMillis() + 10000;
			while (SashManager.getMainViewForm().getContent() != InboundSash.jsSashForm && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			String url = InboundSash.jxBrowser.navigation().currentUrl();
			// The URL is expected to end in the group and template chosen in the combos.
			assertTrue(url, url.endsWith("&workflow_group_name=billing&template=invoices_in"));
		} finally {
			// Stopped in finally, so the server does not outlive this test even when the assertion
			// fails.
			GUIHttpServer.stop();
		}
	}

	/** Unchecking an outbound condition's validation drops the flag from the outbound template its combo names. */
	@Test
	public void outboundValidationUncheckedIsDroppedFromTheOutboundTemplate() throws Exception {
		WorkflowGroup group = acmeGroup("sales");
		File inbound = new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json");
		inbound.getParentFile().mkdirs();
		// The inbound template is copied from a classpath resource; the outbound template written
		// below depends on it.
		try (java.io.InputStream in = getClass().getResourceAsStream("/templates/p5/orders_in.json")) {
			Files.copy(in, inbound.toPath());
		}
		File outbound = new File(root.getRoot(), "acme/sales/outbound_templates/orders_out.json");
		outbound.getParentFile().mkdirs();
		// An outbound template with VALIDATE_DATA TRUE in its header; after unchecking, the key
		// must be gone from this file.
		Files.write(outbound.toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"VALIDATE_DATA\": \"TRUE\","
				+ " \"DEPENDENCIES\": \"sales/inbound_templates/orders_in\"}, \"BODY\": {\"DESCRIPTION\": \"BODY\", \"RECORD_DETAILS\": []}}}")
				.getBytes(StandardCharsets.UTF_8));
		Workflow workflow = workflowWithTranslate(group, "orders");
		HashMap attributes = new HashMap();
		attributes.put("TEMPLATE", "orders_in.json");
		attributes.put("TEMPLATE_LOCATION", "acme/sales/inbound_templates");
		ConditionalTemplate ct = new ConditionalTemplate("acme", attributes);
		HashMap outAttributes = new HashMap();
		outAttributes.put("TEMPLATE", "orders_out.json");
		outAttributes.put("TEMPLATE_LOCATION", "acme/sales/outbound_templates");
		outAttributes.put("VALIDATE_DATA", "TRUE");
		// The outbound condition carries VALIDATE_DATA TRUE too, so the checkbox starts checked.
		ct.getOutboundConditions().add(new OutboundCondition("acme", outAttributes));
		((Translate) workflow.getItemList().get(0)).getCondTemplateList().add(ct);
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow)));

		openItem(0);
		TranslateScreen screen = (TranslateScreen) WorkflowController.currentWfScreenBase;
		// In the condition tree, item 0 is the conditional template and its child 0 is the
		// outbound condition.
		screen.translateConditionTree.setSelection(screen.translateConditionTree.getItem(0).getItem(0));
		screen.translateConditionTree.notifyListeners(SWT.Selection, new Event());
		// The combo names the outbound template as group/name, without .json.
		assertEquals("sales/orders_out", screen.cmbOutboundTemplate.getText());
		screen.btnValidateOutbound.setSelection(false);
		// No save is fired after this, so the checkbox's listener must write the outbound file
		// itself for 599 to pass.
		screen.btnValidateOutbound.notifyListeners(SWT.Selection, new Event());

		String saved = new String(Files.readAllBytes(outbound.toPath()), StandardCharsets.UTF_8);
		assertFalse(saved, saved.contains("VALIDATE_DATA"));
	}

	@Test
	public void aWorkflowDroppedOnAnotherGroupMovesWithItsCallersAndSchedules() throws Exception {
		// This test and the next set the account root and session account themselves instead of
		// calling acmeGroup.
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		WorkflowGroup sales = new WorkflowGroup("acme", "sales");
		WorkflowGroup billing = new WorkflowGroup("acme", "billing");
		// With archive, billing and sales, the navigator puts archive at item 0 and sales at item
		// 2, which the selections rely on.
		new File(root.getRoot(), "acme/archive").mkdirs();
		new File(root.getRoot(), "acme/billing").mkdirs();
		// A schedule in sales that runs sales/orders; after the move it must name archive.
		File schedule = new File(root.getRoot(), "acme/sales/schedules/nightly.json");
		schedule.getParentFile().mkdirs();
		Files.write(schedule.toPath(), ("{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"nightly\","
				+ "\"WORKFLOW_KEY\":[{\"WF_GROUP\":\"sales\",\"WF_NAME\":\"orders\"}]}}}").getBytes(StandardCharsets.UTF_8));
		Workflow orders = new Workflow();
		orders.setName("orders");
		orders.setWfGroup(sales);
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(sales, orders)));
		Workflow invoice = new Workflow();
		invoice.setName("invoice");
		invoice.setWfGroup(billing);
		CallWorkflow call = new CallWorkflow();
		call.setId("5");
		call.setName("call orders");
		call.setWfGroupName("sales");
		call.setWfName("orders");
		call.setParentItem(invoice);
		invoice.addItemToList(call);
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(billing, invoice)));
		// invoice has unsaved changes: a call of another workflow of the old group
		CallWorkflow other = new CallWorkflow();
		// A call of returns, another workflow of sales, left in unsaved changes; the move of
		// orders must leave it on sales (642).
		other.setWfGroupName("sales");
		other.setWfName("returns");
		other.setParentItem(invoice);
		invoice.addItemToList(other);
		// invoice is cached unsaved, so the move must rewrite the cached copy as well as the file.
		Session.addToSaveCache(invoice);

		WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
		TreeItem archive = sash.workflowNavigatorTree.getItem(0);
		// Selects orders, the only workflow under sales, as the dragged item.
		sash.workflowNavigatorTree.setSelection(sash.workflowNavigatorTree.getItem(2).getItem(0));
		// The drop's message boxes list invoice.json among the callers.
		assertTrue(dropOn(sash.workflowNavigatorTree, archive).contains("invoice.json"));
		// The cached call object itself is rewritten, while the call of returns is left alone.
		assertEquals("archive", call.getWfGroupName());
		assertEquals("sales", other.getWfGroupName());
		// Taken out of the cache before the files are read back.
		Session.removeFromSaveCache(invoice, true);

		assertFalse(new File(root.getRoot(), "acme/sales/orders.json").exists());
		assertTrue(new File(root.getRoot(), "acme/archive/orders.json").exists());
		Workflow caller = new WorkFlowTemplateMaintenance().readTemplate(billing,
				new File(root.getRoot(), "acme/billing/invoice.json").getAbsolutePath());
		// The saved caller file names archive too.
		assertEquals("archive", ((CallWorkflow) caller.getItemList().get(0)).getWfGroupName());
		assertEquals("archive", ScheduleTemplateMaintenance.readTemplate(sales, schedule.getAbsolutePath())
				.getWorkflows().get(0).getWorkflowGroup());

		// a schedule written since the groups were loaded is found for a workflow nobody calls
		Workflow returns = new Workflow();
		returns.setName("returns");
		returns.setWfGroup(sales);
		// returns is saved only after the groups were loaded, and weekly.json is written after
		// that.
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(sales, returns)));
		File weekly = new File(schedule.getParentFile(), "weekly.json");
		Files.write(weekly.toPath(), ("{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"weekly\","
				+ "\"WORKFLOW_KEY\":[{\"WF_GROUP\":\"sales\",\"WF_NAME\":\"returns\"}]}}}").getBytes(StandardCharsets.UTF_8));
		// Reloads the workflow data so the navigator lists returns, now the first child of sales,
		// since orders has moved.
		WorkflowController.initWorkflowData();
		sash.workflowNavigatorTree.setSelection(sash.workflowNavigatorTree.getItem(2).getItem(0));
		// Dropped on archive, item 0; the schedule written since the load must be rewritten as
		// well.
		dropOn(sash.workflowNavigatorTree, sash.workflowNavigatorTree.getItem(0));
		assertTrue(new File(root.getRoot(), "acme/archive/returns.json").exists());
		assertEquals("archive", ScheduleTemplateMaintenance.readTemplate(sales, weekly.getAbsolutePath())
				.getWorkflows().get(0).getWorkflowGroup());
	}

	@Test
	public void anInboundTemplateDroppedOnAnotherGroupIsFoundThereByTheWorkflowsUsingIt() throws Exception {
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		WorkflowGroup sales = new WorkflowGroup("acme", "sales");
		new File(root.getRoot(), "acme/billing").mkdirs();
		File template = new File(root.getRoot(), "acme/sales/inbound_templates/orders_in.json");
		template.getParentFile().mkdirs();
		// The template's content does not matter here, only its file and location.
		Files.write(template.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
		Workflow orders = new Workflow();
		orders.setName("orders");
		orders.setWfGroup(sales);
		Translate translate = new Translate();
		translate.setId("10");
		translate.setParentItem(orders);
		HashMap attributes = new HashMap();
		attributes.put("TEMPLATE", "orders_in.json");
		attributes.put("TEMPLATE_LOCATION", "acme/sales/inbound_templates");
		translate.getCondTemplateList().add(new ConditionalTemplate("acme", attributes));
		// a second conditional template, after the moved one, uses another template
		HashMap returns = new HashMap();
		returns.put("TEMPLATE", "returns_in.json");
		returns.put("TEMPLATE_LOCATION", "acme/sales/inbound_templates");
		// The second conditional template names a template that is not moved, and is expected to
		// keep its location.
		translate.getCondTemplateList().add(new ConditionalTemplate("acme", returns));
		orders.addItemToList(translate);
		assertFalse("ERROR".equals(new WorkFlowTemplateMaintenance().saveWorkflow(sales, orders)));

		// On the inbound screen billing is item 0 and sales item 1, whose first child is
		// orders_in.
		Tree navigator = ((InboundSash) SashManager.showScreen(SashManager.INBOUND_SCREEN)).workflowNavigatorTree;
		navigator.setSelection(navigator.getItem(1).getItem(0));
		dropOn(navigator, navigator.getItem(0));
		assertTrue(new File(root.getRoot(), "acme/billing/inbound_templates/orders_in.json").exists());
		Workflow saved = new WorkFlowTemplateMaintenance().readTemplate(sales,
				new File(root.getRoot(), "acme/sales/orders.json").getAbsolutePath());
		// Only the first conditional template, the one naming the moved file, is checked for its
		// new location.
		assertEquals("acme/billing/inbound_templates", ((ConditionalTemplate) ((Translate) saved.getItemList().get(0))
				.getCondTemplateList().get(0)).getTemplateLocation());
	}

	/** The account acme chosen, its root the temporary folder; gives the account's group of the name, its folder made. */
	private WorkflowGroup acmeGroup(String name) {
		// Sets the controller's account root and the session account, then makes the group's
		// folder.
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		WorkflowGroup group = new WorkflowGroup("acme", name);
		new File(root.getRoot(), "acme/" + name).mkdirs();
		return group;
	}

	/** A workflow of the group whose first step is a translate (ID 10, named translate). */
	private static Workflow workflowWithTranslate(WorkflowGroup group, String name) {
		Workflow workflow = new Workflow();
		workflow.setName(name);
		workflow.setWfGroup(group);
		// The translate gets ID 10 and the name translate, and becomes item 0 of the workflow.
		Translate translate = new Translate();
		translate.setId("10");
		translate.setName("translate");
		translate.setParentItem(workflow);
		workflow.addItemToList(translate);
		return workflow;
	}

	/**
	 * Drags the navigator's selected item onto the item, confirms the move in the question the
	 * drop asks and closes the boxes shown after it; gives the messages of the boxes.
	 */
	private static String dropOn(Tree navigator, TreeItem item) throws ReflectiveOperationException {
		// Starts the drag on the tree's drag source with no item; the dragged item is the tree's
		// selection, which callers set beforehand.
		dnd(navigator.getData(DND.DRAG_SOURCE_KEY), DND.DragStart, null);
		StringBuilder shown = new StringBuilder();
		// A one-element array so that the runnable can schedule itself again.
		Runnable[] answer = new Runnable[1];
		answer[0] = () -> {
			// Reads the open modal dialog from the display's data under that key; while no box is
			// open it is null and the runnable only re-arms.
			MessageBox box = (MessageBox) display.getData("org.eclipse.swt.internal.gtk.getModalDialog");
			try {
				if (box != null) {
					shown.append(box.getMessage());
					// The box's native handle is read by reflection so that the GTK response
					// signal can be sent to it with SWT.YES, answering the box with yes; the
					// signal name is NUL-terminated for the native call.
					Field handle = MessageBox.class.getDeclaredField("handle");
					handle.setAccessible(true);
					OS.g_signal_emit_by_name(handle.getLong(box), "response\0".getBytes(), (long) SWT.YES);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Re-armed every 100 ms, so that each box the drop opens in turn gets answered.
			display.timerExec(100, answer[0]);
		};
		display.timerExec(100, answer[0]);
		// The drop runs synchronously, and the boxes open and are answered within this call.
		dnd(navigator.getData(DND.DROP_TARGET_KEY), DND.Drop, item);
		// Cancels the timer so that it stops answering boxes once the drop has returned.
		display.timerExec(-1, answer[0]);
		return shown.toString();
	}

	/** Hands the tree's drag source or drop target a drag and drop event over the item. */
	private static void dnd(Object target, int type, TreeItem item) throws ReflectiveOperationException {
		// DNDEvent is not public, so its constructor is made accessible by reflection.
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event event = (Event) dndEvent.newInstance();
		event.widget = (Widget) target;
		event.item = item;
		event.doit = true;
		// DROP_MOVE asks the listener to move the item rather than copy it.
		event.detail = DND.DROP_MOVE;
		((Widget) target).notifyListeners(type, event);
	}
}
