/*
 * Modal dialog that collects a username and password and reports which button closed it. open()
 * builds an application-modal shell, then calls createUsernamePasswordCanvas, createButtons and
 * layoutDialog in that order, because the layout attaches to widgets the first two create. It then
 * runs a nested event loop until a button handler disposes the shell and returns the result code.
 * Values set through the setters before open() prefill the fields, and OK copies the typed text
 * back so the getters can read it afterwards.
 */
package com.norsalor.bridgegate.gui.installer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UsernamePasswordDialog extends Dialog {

	Display display;
	
	Shell shell;
	
	/** all the buttons and labels on the installation frame window */
	Label lblUsername, lblPassword, lblDupPassword, lblHeader;
	Text txtUsername, txtPassword, txtDupPassword;
	Button btnOK, btnCancel, btnReset;
	
	/**
	 * Left unchanged if the shell is closed from its title bar, so open() then returns 0 on first
	 * use or the code from an earlier call.
	 */
	int result;
	String username;
	String password;
	String dupPassword;	
	
	/**
	 * Result codes returned by open().
	 */
	public static final int OK = 1;
	public static final int CANCEL = 2;
	public static final int RESET = 3;

	public UsernamePasswordDialog(Shell parent, int style) {
		super (parent, style);
	}
	
	public UsernamePasswordDialog(Shell parent) {
		super(parent);
	}
	
	public void createUsernamePasswordCanvas(Shell parent) {
		lblHeader = new Label (parent, SWT.WRAP | SWT.LEFT);
		lblHeader.setBackground(ServerWizardSession.getWhite());
		lblHeader.setText(InstallerLocalizedText.getLocalizedString("LBL_USERNAME_PASSWORD_HELP"));
		
		lblUsername = new Label(parent, SWT.NONE);
		lblUsername.setBackground(ServerWizardSession.getWhite());
		lblUsername.setText(InstallerLocalizedText.getLocalizedString("LBL_USERNAME"));
		txtUsername = new Text(parent, SWT.BORDER);
		txtUsername.setBackground(ServerWizardSession.getWhite());
		// The text fields are filled only when a value was set beforehand; otherwise they start
		// empty.
		if (username != null) {
			txtUsername.setText(username);
		}
		
		lblPassword = new Label(parent, SWT.NONE);
		lblPassword.setBackground(ServerWizardSession.getWhite());
		lblPassword.setText(InstallerLocalizedText.getLocalizedString("LBL_PASSWORD"));
		txtPassword = new Text(parent, SWT.BORDER);
		txtPassword.setBackground(ServerWizardSession.getWhite());
		// Masks the typed password with asterisks.
		txtPassword.setEchoChar('*');
		if (password != null) {
			txtPassword.setText(password);
		}


	}

	public void createButtons(Shell parent) {
	    btnOK = new Button(parent, SWT.PUSH);
	    btnOK.setText(InstallerLocalizedText.getLocalizedString("BTN_OK"));
	    btnOK.addListener(SWT.Selection, event -> {
            // The text must be read before dispose; after the shell is disposed its Text widgets
            // can no longer be queried.
            setUsername(txtUsername.getText());
            setPassword(txtPassword.getText());
            
            result = UsernamePasswordDialog.OK;
            shell.dispose();
        });
	    
	    btnReset = new Button(parent, SWT.PUSH);
	    btnReset.setText(InstallerLocalizedText.getLocalizedString("BTN_RESET"));	   
	    btnReset.addListener(SWT.Selection, event -> {
            result = UsernamePasswordDialog.CANCEL;
            shell.dispose();
        });
	    
	    btnCancel = new Button(parent, SWT.PUSH);
	    btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));	   
	    btnCancel.addListener(SWT.Selection, event -> {
            result = UsernamePasswordDialog.RESET;
            shell.dispose();
        });
	}
	
	/**
	 * Needs the header, labels, text fields and buttons to exist already; any field still null
	 * here causes a NullPointerException.
	 */
	public void layoutDialog() {
		FormData data = new FormData();
	    data.top = new FormAttachment(0, 20);
	    data.left = new FormAttachment(0, 20);
	    data.right = new FormAttachment(100, -10);
	    lblHeader.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(lblHeader, 8);
	    data.left = new FormAttachment(0, 20);
	    lblUsername.setLayoutData(data);

	    data = new FormData();
	    data.top = new FormAttachment(lblHeader, 8);
	    data.left = new FormAttachment(lblUsername, 8);
	    data.right = new FormAttachment(100, -20);
	    txtUsername.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(lblUsername, 8);
	    data.left = new FormAttachment(0, 20);
	    lblPassword.setLayoutData(data);

	    data = new FormData();
	    data.top = new FormAttachment(lblUsername, 8);
	    data.left = new FormAttachment(lblUsername, 8);
	    data.right = new FormAttachment(100, -20);
	    txtPassword.setLayoutData(data);
	    
	    data = new FormData();
	    // Each button is 30 pixels above the bottom edge and 75 wide with 10-pixel gaps, so OK
	    // starts at x=10, Reset at 95 and Cancel at 180, ending at 255 inside the 300-pixel shell.
	    data.top = new FormAttachment(100, -30);
	    data.left = new FormAttachment(0, 10);
	    data.width = 75;
	    btnOK.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(100, -30);
	    data.left = new FormAttachment(btnOK, 10);
	    data.width = 75;
	    btnReset.setLayoutData(data);
	    	    
	    data = new FormData();
	    data.top = new FormAttachment(100, -30);
	    data.left = new FormAttachment(btnReset, 10);
	    data.width = 75;
	    btnCancel.setLayoutData(data);
	   

	}

	public int open () {
	    display = (Display) (ServerWizardSession.getAttribute("DISPLAY"));
	    Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText(getText());
        shell.setSize(300, 180);
        shell.setBackground(ServerWizardSession.getWhite());

        /** Offset the frame by half its size */ 
    	int x = shell.getBounds().x + (shell.getBounds().width / 2);
    	// With the 300x180 size set above, this moves the shell 150 pixels right and 90 down from
    	// where it was first placed.
    	int y = shell.getBounds().y + (shell.getBounds().height / 2);
	    shell.setLocation(x, y);
        
    	shell.setLayout(new FormLayout());

    	createUsernamePasswordCanvas(shell);
    	createButtons(shell);
    	layoutDialog();
    	
		shell.open();
		
		// This local shadows the display field, so the loop below runs on the parent shell's
		// display.
		Display display = parent.getDisplay();
		
		/**  Run the event loop until the shell is disposed */
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		// Reached only after a button handler or the title-bar close has disposed the shell.
		return result;
	}

	/**
	 * @return the Username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the Username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the Password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the Password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
