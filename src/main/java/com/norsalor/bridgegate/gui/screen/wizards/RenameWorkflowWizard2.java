/*
 * Shows a fixed-size, application-modal summary dialog and runs its own event loop until Finish
 * disposes it. It only reads the props map that earlier wizard steps filled. A null "ORIG_WFNAME"
 * switches every text to group wording, and the protected constructor can add a read-only list of
 * rewritten files. Wizard bounds pass between steps through ClientController: Finish stores them,
 * and a later dialog reuses them so that each step opens where the previous one was.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

/**
 * The last step of renaming a workflow, or a workflow group when props name no workflow
 * ("ORIG_WFNAME"): tells what was renamed ("ORIG_WFGROUPNAME"/"ORIG_WFNAME" to
 * "NEW_WFGROUPNAME"/"NEW_WFNAME"), the files depending on it left as they are. Finish reads the
 * workflow navigator again. The constructor returns when the wizard is closed.
 */
public class RenameWorkflowWizard2
{
	/**
	 * Read from the session when the object is created, before the constructor body runs, so the
	 * session must already hold "DISPLAY".
	 */
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	Tree workflowGroupNavigatorTree;
	HashMap props;

	/**
	 * The entry used for a plain workflow rename, so the list of updated files is never shown.
	 */
	public RenameWorkflowWizard2(Tree tree, HashMap _props)
	{
		this(tree, _props, false);
	}

	/**
	 * With listUpdated the files the wizard rewrote ("AFFECTED_TEMPLATES", relative to the account
	 * root) are listed.
	 */
	protected RenameWorkflowWizard2(Tree tree, HashMap _props, boolean listUpdated)
	{
		workflowGroupNavigatorTree = tree;
		props = _props;
		// For example, a group rename from "sales" to "sales2" shows "sales -> sales2". A workflow
		// rename joins group and workflow names, as in "sales/load -> sales/import".
		boolean group = props.get("ORIG_WFNAME") == null;
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString(group ? "DIAG_RENAME_WORKFLOW_GROUP_TIT" : "DIAG_RENAME_WORKFLOW_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblMessage = new Label(shell, SWT.WRAP);
		String from = group ? (String) props.get("ORIG_WFGROUPNAME") : props.get("ORIG_WFGROUPNAME") + "/" + props.get("ORIG_WFNAME");
		String to = group ? (String) props.get("NEW_WFGROUPNAME") : props.get("NEW_WFGROUPNAME") + "/" + props.get("NEW_WFNAME");
		lblMessage.setText(LocalizedText.getLocalizedString(group ? "WIZ_RENAME_WF_GROUP_2_MESSAGE_A" : "WIZ_RENAME_WF_2_MESSAGE_A")
				+ "\r\n" + from + " -> " + to);
		lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The list appears only when listUpdated is set and it has entries. A missing or empty
		// list leaves just the message.
		List affected = (List) props.get("AFFECTED_TEMPLATES");
		if (listUpdated && affected != null && !affected.isEmpty())
		{
			Text txtUpdated = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
			txtUpdated.setBackground(Session.getWhite());
			StringBuilder files = new StringBuilder();
			for (Object path : affected)
			{
				// Writes one line per path, each prefixed with the localized updated label and
				// ended with CRLF.
				files.append(LocalizedText.getLocalizedString("LBL_UPDATED")).append(" ").append(path).append("\r\n");
			}
			txtUpdated.setText(files.toString());
			txtUpdated.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.END, false, true));
		Button btnFinish = new Button(buttons, SWT.PUSH);
		btnFinish.setText(LocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnFinish.addListener(SWT.Selection, event -> {
			// The bounds are stored before dispose because a disposed shell can no longer report
			// them.
			ClientController.setWizardLocation(shell.getBounds());
			shell.dispose();
			// Runs after dispose, so the dialog is already closed when the workflow data is read
			// again.
			WorkflowController.initWorkflowData();
		});
		shell.setDefaultButton(btnFinish);

		// The 495x300 default is replaced, position and size together, when stored wizard bounds
		// exist. Otherwise it is centred on the workbench.
		shell.setSize(495, 300);
		if (ClientController.getWizardLocation() != null)
		{
			shell.setBounds(ClientController.getWizardLocation());
		}
		else
		{
			Rectangle rect = shell.getBounds();
			shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		}
		shell.open();
		Utils.changeStyles(shell);
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}
}
