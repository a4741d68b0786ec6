/*
 * Shows a modal dialog for the last step of creating or copying an inbound template. It runs its
 * own event loop until the shell is disposed, so the constructor blocks its caller until then. The
 * group combo starts at "COPYDIR" or at the first group; for a copy, the name starts as the source
 * file's name plus "_copy". Finish calls finish(). Only a true result stores the dialog's bounds,
 * closes it and rebuilds the inbound navigator; false leaves the reason in lblStatus and keeps the
 * dialog open. finish either copies the source file as it is or saves a new template whose body is
 * an empty Record.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.inbound.InboundController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.nio.file.Files;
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
 * The last step of the new inbound template wizard, also the copy of an inbound template (props
 * "TYPE" "COPY"): the workflow group and name of the template. A copy takes the template file
 * "COPYFILE" (its path without ".json", in the group "COPYDIR"); a new template starts with an
 * empty body, of the file type "FILETYPE" (delimited when none is given). Finish writes the
 * template to the group's inbound_templates folder and reads the navigator again. The constructor
 * returns when the wizard is closed.
 */
public class CreateNewInboundWizard4
{
	/**
	 * The constructor's event loop reads and dispatches on this display.
	 */
	Display display = (Display) Session.getAttribute("DISPLAY");
	Shell shell;
	Tree inboundTree;
	HashMap props;
	Combo cmbWorkflowGroup;
	Text txtName;
	Label lblStatus;

	public CreateNewInboundWizard4(Tree tree, HashMap _props)
	{
		inboundTree = tree;
		props = _props;
		// This is a copy only when "TYPE" is exactly "COPY"; any other value, null included, makes
		// a new template.
		boolean copy = "COPY".equals(props.get("TYPE"));
		shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_NEW_IN_TEM_WIZ"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(2, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_INBOUND_WIZARD1_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_TEMP_GROUP"));
		cmbWorkflowGroup = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		cmbWorkflowGroup.setItems(Utils.getWorkflowGroupNamesForCombo());
		cmbWorkflowGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (props.get("COPYDIR") != null)
		{
			// On a READ_ONLY combo, setText selects the matching item; a name that is not in the
			// list leaves the combo unchanged.
			cmbWorkflowGroup.setText((String) props.get("COPYDIR"));
		}
		else if (cmbWorkflowGroup.getItemCount() > 0)
		{
			// With no groups the combo stays empty, and finish then rejects the empty group name.
			cmbWorkflowGroup.select(0);
		}

		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_NAME"));
		txtName = new Text(shell, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (copy && props.get("COPYFILE") != null)
		{
			// COPYFILE is a path without ".json", so a path ending in
			// ".../inbound_templates/orders" gives "orders_copy".
			txtName.setText(new File((String) props.get("COPYFILE")).getName() + "_copy");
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
					// The bounds are read before dispose, because a disposed shell can no longer
					// give them.
					ClientController.setWizardLocation(shell.getBounds());
					shell.dispose();
					InboundController.refreshNavigator();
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
		// Cancel writes nothing and leaves the navigator as it is.
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnFinish);

		shell.setSize(420, 220);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		Utils.changeStyles(shell);
		shell.open();
		// This nested loop is what makes the constructor return only after Finish, Cancel or
		// anything else disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * Writes the template; false (with the reason shown) when the name is not a valid file name or
	 * the group already has an inbound template of that name.
	 */
	boolean finish() throws Exception
	{
		String name = txtName.getText().trim();
		String groupName = cmbWorkflowGroup.getText();
		// A group equal to the localized EMPTY_COMBO text counts as no group, the same as an empty
		// one.
		if (name.length() == 0 || !Utils.validateFileName(name) || groupName.length() == 0
				|| LocalizedText.getLocalizedString("EMPTY_COMBO").equals(groupName))
		{
			lblStatus.setText(LocalizedText.getLocalizedString("LBL_ENTER_ITEM_NAME"));
			return false;
		}
		// For example, account "acct", group "Sales" and name "orders" give "acct/Sales/" +
		// INBOUND_TEMPLATES_FOLDER + "/orders.json", relative to the account root.
		String relativePath = Session.getAttribute("ACCOUNT_NAME") + "/" + groupName + "/"
				+ InboundController.INBOUND_TEMPLATES_FOLDER + "/" + name + ".json";
		File target = new File(BridgeGateController.getInstance().getAccountRootDir(), relativePath);
		// An existing template is never overwritten; the status shows the group and name with the
		// generic error text.
		if (target.exists())
		{
			lblStatus.setText(groupName + "/" + name + ": " + LocalizedText.getLocalizedString("BOX_ERR"));
			return false;
		}
		// This creates the inbound templates folder when the group has none yet; its boolean
		// result is not checked.
		target.getParentFile().mkdirs();
		if ("COPY".equals(props.get("TYPE")))
		{
			// ".json" is added back to COPYFILE here. The file is copied byte for byte, so the
			// header and last-modified data stay those of the source.
			Files.copy(new File(props.get("COPYFILE") + ".json").toPath(), target.toPath());
			return true;
		}
		InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
		HashMap header = new HashMap();
		// The header's FILETYPE and setFileType get the same value, which is DELIMITED when props
		// gives none.
		header.put("FILETYPE", props.get("FILETYPE") != null ? props.get("FILETYPE") : "DELIMITED");
		itMaint.setTemplateHeader(header);
		itMaint.setFileType((String) header.get("FILETYPE"));
		itMaint.setBody(new Record());
		// The login name of the session is recorded as the template's last modifier.
		itMaint.updateLastModified((String) Session.getAttribute("LOGIN_NAME"));
		// The template is saved under the same relativePath that the exists check used; a false
		// result keeps the dialog open with the error shown.
		if (!itMaint.saveTemplateJSON(itMaint.getTemplateJSON(false), relativePath))
		{
			lblStatus.setText(groupName + "/" + name + ": " + LocalizedText.getLocalizedString("BOX_ERR"));
			return false;
		}
		return true;
	}
}
