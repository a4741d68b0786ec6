/*
 * Shows a modal dialog in a two-column grid, with the message and a masked password field each
 * spanning both columns and OK and Cancel side by side below. It runs its own event loop, so the
 * caller gets control back only after the dialog closes.
 */
package com.norsalor.bridgegate.gui.installer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the MySQL root password with the given message. The constructor blocks until the
 * dialog is closed; the entry is then in the session as MYSQLPWD (unchanged on Cancel).
 */
public class PasswordDialog {

	public PasswordDialog(String message) {
		Display display = (Display) ServerWizardSession.getAttribute("DISPLAY");
		if (display == null) {
			// Unlike InstallerWizard, this does not store the default display back into the
			// session.
			display = Display.getDefault();
		}
		Shell shell = new Shell(display, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
		shell.setImage(ServerWizardSession.imgApplicationIcon);
		shell.setLayout(new GridLayout(2, false));

		Label lblMessage = new Label(shell, SWT.WRAP);
		lblMessage.setText(message);
		lblMessage.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		Text txtPassword = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		txtPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Button btnOK = new Button(shell, SWT.PUSH);
		btnOK.setText(InstallerLocalizedText.getLocalizedString("BTN_OK"));
		btnOK.addListener(SWT.Selection, event -> {
			// The text is read before dispose, because the Text widget is disposed together with
			// the shell.
			ServerWizardSession.setAttribute("MYSQLPWD", txtPassword.getText());
			shell.dispose();
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		// Enter in the password field selects OK.
		shell.setDefaultButton(btnOK);

		shell.setSize(420, 180);
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
