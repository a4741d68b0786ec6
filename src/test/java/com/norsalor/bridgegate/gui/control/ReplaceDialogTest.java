/*
 * Saves a workflow, shows it on the Workbench's workflow screen, opens its find and replace dialog
 * through the item tree's popup menu, and runs steps on the dialog from a queued display task. The
 * shared helper saves the workflow under account acme, group sales in a temporary account root,
 * selects it in the navigator, and returns the workflow the screen then holds, so the assertions
 * see what the dialog changed. The tests cover finding by name, Replace All by value over adapter
 * attributes and plugin arguments, and stepping forward and backward through matches.
 */
package com.norsalor.bridgegate.gui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Find and replace on the workflow screen, opened from the item tree's menu: an item is found by
 * its name, then a value of its adapter is replaced in the workflow.
 */
public class ReplaceDialogTest {

	/**
	 * Used as the account root, so each test saves its workflow into a fresh folder.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void aValueIsReplacedInTheWorkflowFromTheItemTreeMenu() throws Exception {
		Workflow workflow = new Workflow();
		workflow.setName("orders");
		for (String name : new String[] { "read_invoices", "read_orders" }) {
			workflow.addItemToList(getData(workflow, name));
		}
		final String[] found = new String[2];
		Workflow shown = replaceInWorkflow(workflow, dialog -> {
			// The name search for ORDERS is expected to report one match, read_orders, so matching
			// by name ignores case for this input.
			dialog.txtFindWhat.setText("ORDERS");
			dialog.btnFind.notifyListeners(SWT.Selection, new Event());
			found[0] = dialog.txtStatus.getText();
			found[1] = (dialog.currentTree.getSelectionCount() == 1) ? dialog.currentTree.getSelection()[0].getText() : null;
			// Searching by value, acme occurs in the DIRECTORY value of both items, and Replace
			// All must change both of them.
			dialog.btnSearchByName.setSelection(false);
			dialog.btnSearchByValue.setSelection(true);
			dialog.txtFindWhat.setText("acme");
			dialog.btnFind.notifyListeners(SWT.Selection, new Event());
			dialog.txtReplaceWith.setText("globex");
			dialog.btnReplaceAll.notifyListeners(SWT.Selection, new Event());
		});
		assertEquals("Found ... 1", found[0]);
		assertEquals("read_orders", found[1]);
		assertEquals("/data/globex/read_invoices", ((GetData) shown.getItemList().get(0)).getAdapterAttribMap().get("DIRECTORY"));
		assertEquals("/data/globex/read_orders", ((GetData) shown.getItemList().get(1)).getAdapterAttribMap().get("DIRECTORY"));
		// The change must also put the workflow into the session's save cache under its name,
		// group and account.
		assertTrue(Session.isWorkflowInSaveCache("orders", "sales", "acme"));
	}

	/** A file Get Data of the workflow reading /data/acme/NAME. */
	private static GetData getData(Workflow workflow, String name) {
		GetData get = new GetData();
		get.setId(name);
		get.setName(name);
		HashMap attributes = new HashMap();
		attributes.put("ADAPTER_TYPE", "FILE");
		attributes.put("DIRECTORY", "/data/acme/" + name);
		get.setAdapterAttribMap(attributes);
		get.setParentItem(workflow);
		return get;
	}

	/** Forward chosen after stepping back to the first match lets Next step forward again (its listener waited for a key). */
	@Test
	public void forwardChosenAfterSteppingBackEnablesNext() throws Exception {
		Workflow workflow = new Workflow();
		workflow.setName("reads");
		for (String name : new String[] { "read_a", "read_b", "read_c" }) {
			workflow.addItemToList(getData(workflow, name));
		}
		final String[] shown = new String[1];
		replaceInWorkflow(workflow, dialog -> {
			dialog.txtFindWhat.setText("read");
			dialog.btnFind.notifyListeners(SWT.Selection, new Event());
			// Wrap search is turned off so that stepping stops at the ends of the matches instead
			// of cycling.
			dialog.btnWrapSearch.setSelection(false);
			dialog.btnWrapSearch.notifyListeners(SWT.Selection, new Event());
			// Trace with matches read_a, read_b and read_c, starting from the first found: Next
			// goes to read_b, and going backward Next returns to read_a. Going forward again, Next
			// must be enabled and move to read_b.
			dialog.btnNext.notifyListeners(SWT.Selection, new Event());
			dialog.btnBackward.setSelection(true);
			dialog.btnForward.setSelection(false);
			dialog.btnBackward.notifyListeners(SWT.Selection, new Event());
			dialog.btnNext.notifyListeners(SWT.Selection, new Event());
			dialog.btnForward.setSelection(true);
			dialog.btnBackward.setSelection(false);
			dialog.btnForward.notifyListeners(SWT.Selection, new Event());
			// Next is pressed only when it is enabled, so a disabled Next leaves read_a selected
			// and the assertion fails.
			if (dialog.btnNext.getEnabled()) {
				dialog.btnNext.notifyListeners(SWT.Selection, new Event());
			}
			shown[0] = dialog.currentTree.getSelection()[0].getText();
		});
		assertEquals("read_b", shown[0]);
	}

	/** Saves the workflow of group acme/sales, opens it and runs the steps in the item tree's find and replace dialog. */
	private Workflow replaceInWorkflow(Workflow workflow, Consumer<ReplaceDialog> steps) throws Exception {
		Display display = Display.getDefault();
		Shell mainWindow = XMLEditor.createMainWindow(display);
		try {
			// The group folder acme/sales is created under the temporary account root before the
			// workflow is saved into it.
			BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
			Session.setAttribute("ACCOUNT_NAME", "acme");
			WorkflowGroup group = new WorkflowGroup("acme", "sales");
			new File(root.getRoot(), "acme/sales").mkdirs();
			workflow.setWfGroup(group);
			new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow);
			WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
			// Selects the first workflow under the navigator's first node and fires the selection
			// event, so the screen loads it as the selected workflow.
			sash.workflowNavigatorTree.setSelection(sash.workflowNavigatorTree.getItem(0).getItem(0));
			sash.workflowNavigatorTree.notifyListeners(SWT.Selection, new Event());
			// Queued before the menu item fires, because the dialog then runs its own loop. The
			// task takes the dialog from the session and always presses Done, even when a step
			// throws, so the loop ends and the helper can return.
			display.asyncExec(() -> {
				ReplaceDialog dialog = (ReplaceDialog) Session.getAttribute("ReplaceDialog");
				try {
					steps.accept(dialog);
				} finally {
					dialog.btnDone.notifyListeners(SWT.Selection, new Event());
				}
			});
			// Fires every popup menu item whose text equals the localized replace title.
			for (MenuItem item : MenubarManager.getWorkflowItemPopupMenu(sash.workflowItemTree).getItems()) {
				if (LocalizedText.getLocalizedString("DIAG_REPLACE_TITLE").equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			// Read after the dialog has closed, so the returned workflow carries the replacements.
			return WorkflowController.getSelectedWorkflow();
		} finally {
			// The main window is disposed even when a step fails, so the next test can create its
			// own.
			mainWindow.dispose();
		}
	}

	/** Replace All by value changes each argument of a plugin call by itself (the second took the first's new value). */
	@Test
	public void eachPluginArgumentGetsTheReplacementOfItsOwnValue() throws Exception {
		Workflow workflow = new Workflow();
		workflow.setName("archive");
		CallPlugin call = new CallPlugin();
		call.setId("1");
		call.setName("copy_files");
		ArrayList fields = new ArrayList();
		// Both argument values contain acme, and each must get its own value with acme replaced,
		// giving /data/globex/in and /data/globex/out.
		for (String[] arg : new String[][] { { "SOURCE", "/data/acme/in" }, { "TARGET", "/data/acme/out" } }) {
			HashMap attributes = new HashMap();
			attributes.put("ARGNAME", arg[0]);
			attributes.put("VALUE", arg[1]);
			fields.add(new Field(attributes));
		}
		call.getPlugin().setClassName("CopyPlugin");
		call.getPlugin().setInboundFieldList(fields);
		call.setParentItem(workflow);
		workflow.addItemToList(call);

		Workflow shown = replaceInWorkflow(workflow, dialog -> {
			dialog.btnSearchByName.setSelection(false);
			dialog.btnSearchByValue.setSelection(true);
			dialog.txtFindWhat.setText("acme");
			dialog.btnFind.notifyListeners(SWT.Selection, new Event());
			dialog.txtReplaceWith.setText("globex");
			dialog.btnReplaceAll.notifyListeners(SWT.Selection, new Event());
		});
		ArrayList args = ((CallPlugin) shown.getItemList().get(0)).getPlugin().getInboundFieldList();
		assertEquals("/data/globex/in", ((Field) args.get(0)).getValue());
		assertEquals("/data/globex/out", ((Field) args.get(1)).getValue());
	}
}
