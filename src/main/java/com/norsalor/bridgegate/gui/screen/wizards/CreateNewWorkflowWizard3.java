/*
 * A modal SWT dialog that asks for a workflow group and a name, pre-filled from props for a copy.
 * On Finish it saves a Workflow through WorkFlowTemplateMaintenance and reloads the workflow data.
 * Unlike the template wizard steps, it always opens centred at a fixed size, and only Finish
 * stores its bounds in ClientController.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The last step of the new workflow wizard, also the copy of a workflow (props "TYPE" "COPY"):
 * the workflow group and name of the workflow. A copy takes the workflow "COPYWORKFLOW" (from the
 * group "COPYDIR", named "COPYFILE"), with its unsaved changes; a new workflow starts empty.
 * Finish writes the workflow to its group and shows it in the navigator. The constructor returns
 * when the wizard is closed.
 */
public class CreateNewWorkflowWizard3
{
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	Tree workflowNavigatorTree;
	/**
	 * A raw map read by cast: "TYPE", "COPYDIR" and "COPYFILE" as String, "COPYWORKFLOW" as
	 * Workflow.
	 */
	HashMap props;
	Combo cmbWorkflowGroup;
	Text txtName;
	Label lblStatus;

	public CreateNewWorkflowWizard3(Tree tree, HashMap _props)
	{
		workflowNavigatorTree = tree;
		props = _props;
		// Copy mode changes only the title; the name and group defaults come from COPYDIR and
		// COPYFILE, whatever the type.
		boolean copy = "COPY".equals(props.get("TYPE"));
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(2, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString(copy ? "DIAG_COPY_WORKFLOW_TIT" : "DIAG_NEW_WORKFLOW_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_TEMP_GROUP"));
		cmbWorkflowGroup = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		cmbWorkflowGroup.setItems(Utils.getWorkflowGroupNamesForCombo());
		cmbWorkflowGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (props.get("COPYDIR") != null)
		{
			cmbWorkflowGroup.setText((String) props.get("COPYDIR"));
		}
		else if (cmbWorkflowGroup.getItemCount() > 0)
		{
			cmbWorkflowGroup.select(0);
		}

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtName = new Text(shell, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// For example, COPYFILE "orders" suggests "orders_copy", which keeps the copy from
		// clashing with its source in the same group.
		if (props.get("COPYFILE") != null)
		{
			txtName.setText(props.get("COPYFILE") + "_copy");
		}

		lblStatus = new Label(shell, SWT.WRAP);
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		Button btnFinish = new Button(buttons, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnFinish.addListener(SWT.Selection, event -> {
			try
			{
				if (finish())
				{
					ClientController.setWizardLocation(shell.getBounds());
					shell.dispose();
					// Runs after the dispose, so the workflow data is reloaded with the saved
					// workflow included.
					WorkflowController.initWorkflowData();
				}
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Cancel does not store the bounds, unlike Finish.
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnFinish);

		// A fixed size, always centred on the workbench, ignoring any stored wizard location.
		shell.setSize(420, 220);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		Utils.changeStyles(shell);
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * Writes the workflow; false (with the reason shown) when the name is not a valid file name or
	 * the group already has a workflow of that name.
	 */
	boolean finish() throws Exception
	{
		// Lower-cased before the existence check, so "Orders" and "orders" count as the same name.
		String name = txtName.getText().trim().toLowerCase();
		String groupName = cmbWorkflowGroup.getText();
		if (name.length() == 0 || !Utils.validateFileName(name) || groupName.length() == 0
				|| LocalizedText.getLocalizedString("EMPTY_COMBO").equals(groupName))
		{
			lblStatus.setText(LocalizedText.getLocalizedString("LBL_ENTER_ITEM_NAME"));
			return false;
		}
		// The group combines the session's account with the chosen group; the duplicate check and
		// the save both use it.
		WorkflowGroup group = new WorkflowGroup((String) Session.getAttribute("ACCOUNT_NAME"), groupName);
		if (WorkFlowTemplateMaintenance.doesWorkflowFileNameExist(group, name))
		{
			lblStatus.setText(groupName + "/" + name + ": " + LocalizedText.getLocalizedString("BOX_ERR"));
			return false;
		}
		Workflow original = (Workflow) props.get("COPYWORKFLOW");
		// Only a clone is renamed and moved, so the workflow being copied keeps its own name and
		// group.
		Workflow workflow = (original != null) ? (Workflow) original.clone() : new Workflow();
		workflow.setName(name);
		workflow.setWfGroup(group);
		WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
		wftm.setWorkflowGroup(group);
		// finish reports success whenever this call returns; if it throws, the exception reaches
		// the ExceptionScreen and the dialog stays open.
		wftm.saveWorkflowExJSON(group, workflow, null, true);
		return true;
	}
}
