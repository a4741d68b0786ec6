/*
 * Builds a modal login form whose server and user name start from the client preferences, and
 * reports the outcome through the loggedIn flag. The constructor only lays the dialog out; open
 * must then be called to show it and run its event loop. Login, and Enter through the default
 * button, runs login, which sets loggedIn and disposes the shell on success. Cancel and the close
 * box dispose it with loggedIn still false, so open then returns false.
 */
package com.norsalor.bridgegate.gui;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The login dialog of the Workbench client: server, user name and password, checked by the
 * server (XMLEditor.login). It stays open until the server accepts the user or the user cancels.
 */
public class LoginDialog
{
	Shell shell;
	Text txtServer;
	Text txtUserName;
	Text txtPassword;
	Button btnLogin;
	Button btnCancel;
	/**
	 * Set only by a successful login and read by open once the shell is gone.
	 */
	boolean loggedIn = false;

	public LoginDialog(Shell parent)
	{
		// The shell is a modal child of the given parent, so it stays above that window.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_LOGIN"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("TIT_LOGIN"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite fields = new Composite(shell, SWT.NONE);
		fields.setLayout(new GridLayout(2, false));
		fields.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Preferences prefs = Preferences.of(XMLEditor.CLIENT_PREFERENCES_NODE);
		txtServer = addField(fields, "LBL_SERVER", SWT.BORDER);
		txtServer.setText(prefs.get(XMLEditor.LAST_LOGIN_SERVER, "127.0.0.1:8080"));
		txtUserName = addField(fields, "LBL_USER_NAME", SWT.BORDER);
		txtUserName.setText(prefs.get(XMLEditor.LAST_LOGIN_USERNAME, ""));
		// The password is never prefilled, and the PASSWORD style masks what is typed.
		txtPassword = addField(fields, "LBL_PASSWORD", SWT.BORDER | SWT.PASSWORD);

		Composite buttons = new Composite(shell, SWT.NONE);
		// Two equal columns give Login and Cancel the same width; the row is pushed to the right
		// end.
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		btnLogin = new Button(buttons, SWT.PUSH);
		btnLogin.setText(LocalizedText.getLocalizedString("BTN_LOGIN"));
		btnLogin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnLogin.addListener(SWT.Selection, event -> login());
		btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnLogin);

		// pack fits the dialog to its contents, and the width is then raised to at least 380
		// pixels: a packed width of 300 becomes 380, while 450 is kept.
		shell.pack();
		Rectangle rect = shell.getBounds();
		rect.width = Math.max(rect.width, 380);
		shell.setSize(rect.width, rect.height);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		// With a remembered user name, focus goes straight to the password, the only field still
		// to fill.
		if (txtUserName.getText().length() > 0)
		{
			txtPassword.setFocus();
		}
	}

	/**
	 * Adds a label and a text box as one row of the two-column grid; the box fills its cell and
	 * asks for 220 pixels.
	 */
	private Text addField(Composite parent, String key, int style)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(LocalizedText.getLocalizedString(key));
		Text text = new Text(parent, style);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 220;
		text.setLayoutData(data);
		return text;
	}

	/**
	 * Asks the server; a refusal is shown and the dialog stays open for another try.
	 */
	void login()
	{
		String error = XMLEditor.login(txtServer.getText(), txtUserName.getText(), txtPassword.getText());
		// XMLEditor.login returns null when the server accepted the user, otherwise the message to
		// show.
		if (error == null)
		{
			loggedIn = true;
			shell.dispose();
			return;
		}
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText(LocalizedText.getLocalizedString("TIT_LOGIN"));
		box.setMessage(error);
		box.open();
		// The refused password is cleared and focused so the next try starts from an empty field.
		txtPassword.setText("");
		txtPassword.setFocus();
	}

	/**
	 * Shows the dialog until it is closed; true when the user logged in.
	 */
	public boolean open()
	{
		shell.open();
		// Blocks the caller by dispatching events until login or Cancel disposes the shell.
		while (!shell.isDisposed())
		{
			if (!shell.getDisplay().readAndDispatch())
			{
				shell.getDisplay().sleep();
			}
		}
		return loggedIn;
	}
}
