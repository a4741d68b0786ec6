package com.norsalor.bridgegate.gui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.util.HashMap;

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

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void aValueIsReplacedInTheWorkflowFromTheItemTreeMenu() throws Exception {
		Display display = Display.getDefault();
		Shell mainWindow = XMLEditor.createMainWindow(display);
		try {
			BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
			Session.setAttribute("ACCOUNT_NAME", "acme");
			WorkflowGroup group = new WorkflowGroup("acme", "sales");
			new File(root.getRoot(), "acme/sales").mkdirs();
			Workflow workflow = new Workflow();
			workflow.setName("orders");
			workflow.setWfGroup(group);
			for (String name : new String[] { "read_invoices", "read_orders" }) {
				GetData get = new GetData();
				get.setId(name);
				get.setName(name);
				HashMap attributes = new HashMap();
				attributes.put("ADAPTER_TYPE", "FILE");
				attributes.put("DIRECTORY", "/data/acme/" + name);
				get.setAdapterAttribMap(attributes);
				get.setParentItem(workflow);
				workflow.addItemToList(get);
			}
			new WorkFlowTemplateMaintenance().saveWorkflow(group, workflow);

			WorkflowSash sash = (WorkflowSash) SashManager.showScreen(SashManager.WORKFLOW_SCREEN);
			sash.workflowNavigatorTree.setSelection(sash.workflowNavigatorTree.getItem(0).getItem(0));
			sash.workflowNavigatorTree.notifyListeners(SWT.Selection, new Event());

			final String[] found = new String[2];
			display.asyncExec(() -> {
				ReplaceDialog dialog = (ReplaceDialog) Session.getAttribute("ReplaceDialog");
				try {
					dialog.txtFindWhat.setText("ORDERS");
					dialog.btnFind.notifyListeners(SWT.Selection, new Event());
					found[0] = dialog.txtStatus.getText();
					found[1] = (sash.workflowItemTree.getSelectionCount() == 1) ? sash.workflowItemTree.getSelection()[0].getText() : null;
					dialog.btnSearchByName.setSelection(false);
					dialog.btnSearchByValue.setSelection(true);
					dialog.txtFindWhat.setText("acme");
					dialog.btnFind.notifyListeners(SWT.Selection, new Event());
					dialog.txtReplaceWith.setText("globex");
					dialog.btnReplaceAll.notifyListeners(SWT.Selection, new Event());
				} finally {
					dialog.btnDone.notifyListeners(SWT.Selection, new Event());
				}
			});
			for (MenuItem item : MenubarManager.getWorkflowItemPopupMenu(sash.workflowItemTree).getItems()) {
				if (LocalizedText.getLocalizedString("DIAG_REPLACE_TITLE").equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
			assertEquals("Found ... 1", found[0]);
			assertEquals("read_orders", found[1]);
			Workflow shown = WorkflowController.getSelectedWorkflow();
			assertEquals("/data/globex/read_invoices", ((GetData) shown.getItemList().get(0)).getAdapterAttribMap().get("DIRECTORY"));
			assertEquals("/data/globex/read_orders", ((GetData) shown.getItemList().get(1)).getAdapterAttribMap().get("DIRECTORY"));
			assertTrue(Session.isWorkflowInSaveCache("orders", "sales", "acme"));
		} finally {
			mainWindow.dispose();
		}
	}
}
