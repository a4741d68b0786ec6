/*
 * Opens a modal, resizable dialog on the display held in the session. It has a title label, a
 * multi-line body field and a right-aligned row of "...", Done and Cancel. Only Done writes to the
 * caller's map: it stores the text under BODY and then passes that same map to
 * WorkflowController.updateAdapterAtributeMap. Cancel, like closing the window, only disposes the
 * shell.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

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

/**
 * Edits the body of the e-mail a send data item sends (the adapter attribute BODY; session
 * variables, %NAME%, are put in by the server when it sends). Done keeps the body in the
 * attributes, Cancel leaves them as they were. The constructor returns when the dialog is closed.
 */
public class EmailBodyDialog
{
	Shell shell;
	Text txtBody;

	public EmailBodyDialog(final HashMap attributeMap)
	{
		// No default display is used here, and the event loop at the end drives this same display.
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("BTN_ENTER_EMAIL_BODY_HERE"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		txtBody = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		// A missing BODY shows an empty field, and a value that is not a String is shown through
		// its toString.
		Object body = attributeMap.get("BODY");
		txtBody.setText(body != null ? body.toString() : "");
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// heightHint sets the field's starting height to 300 pixels; since it grabs both
		// directions, it grows when the dialog is resized.
		data.heightHint = 300;
		txtBody.setLayoutData(data);

		Composite buttons = new Composite(shell, SWT.NONE);
		// Three equal-width columns give the buttons the same width, and the END alignment keeps
		// the row at the right edge.
		buttons.setLayout(new GridLayout(3, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Button btnVariable = new Button(buttons, SWT.PUSH);
		btnVariable.setText("...");
		btnVariable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnVariable.addListener(SWT.Selection, event -> {
			HashMap props = new HashMap();
			// The live Text widget is passed, not its contents, so the wizard is given the body
			// field itself; TYPE carries the localized prompt text.
			props.put("TXT_REMOTE", txtBody);
			props.put("TYPE", LocalizedText.getLocalizedString("BTN_ENTER_EMAIL_BODY_HERE"));
			new WFSessionVarWizard2(props, true);
		});
		Button btnDone = new Button(buttons, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
		btnDone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnDone.addListener(SWT.Selection, event -> {
			// BODY is written into the caller's map before dispose, because the Text widget can no
			// longer be read once the shell is disposed.
			attributeMap.put("BODY", txtBody.getText());
			// This is called after the put, so it receives the map with the new BODY.
			WorkflowController.updateAdapterAtributeMap(attributeMap);
			shell.dispose();
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());

		shell.setSize(520, 440);
		// getBounds follows setSize, so the centring uses the 520 by 440 size.
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		// This is called once every widget exists and before the shell is shown.
		Utils.changeStyles(shell);
		shell.open();
		// The constructor blocks here until Done, Cancel or the window's close disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}
}
