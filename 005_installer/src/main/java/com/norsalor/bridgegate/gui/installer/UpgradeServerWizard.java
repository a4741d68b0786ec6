/*
 * Shows a window that asks whether to upgrade an existing installation, then hands the shared
 * property map to the next installer window. The constructor does all the work: it builds the
 * shell, buttons, message and radio pair, lays them out, and runs its own SWT event loop until a
 * button disposes the shell. The two radios write "true" or "false" under UPGRADE_TO_40 in the
 * map. On Next that value is copied into the wizard session and, together with the INSTALL_*
 * flags, decides which wizard is constructed after this shell is disposed. Back returns to
 * Installer and Cancel ends the process.
 */
package com.norsalor.bridgegate.gui.installer;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/** This class creates the Upgrade Server Wizard.
 * It lets the user choose whether to upgrade an existing BridgeGate installation.
 */
public class UpgradeServerWizard {

	/**
	 * Shared SWT display read from the wizard session; the event loop at the end of the
	 * constructor reads and dispatches on it.
	 */
	Display display;
	
	/** the shell in which the small frame window with buttons will be placed */
	Shell shell;
	
	/** all the buttons on the installation frame window */
	Button btnBack, btnNext, btnFinish, btnCancel, btnUpgrade, btnNoUpgrade;
	
	/**
	 * Read from the wizard session under RESOURCE_PATH when the window is built.
	 */
	String resourcePath;
	/**
	 * Property map passed from window to window; this class reads the INSTALL_* flags and
	 * BG_XML_VERSION entries and writes UPGRADE_TO_40 and DRIVE_LETTER.
	 */
	Map<String, String> props;

	public UpgradeServerWizard (Map<String, String> props) {
	    this.props = props;
	    this.resourcePath = (String) (ServerWizardSession.getAttribute("RESOURCE_PATH"));
	    
		/** get the display */
	    display = (Display) (ServerWizardSession.getAttribute("DISPLAY"));
	    
		/** initialize shell */
        shell = new Shell(display, SWT.TITLE | SWT.BORDER);
        shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
        // The size is set before the bounds are read below, so the centering helpers receive a
        // width of 622 and a height of 497.
        shell.setSize(622, 497);
        shell.setLayout(new FormLayout());
        shell.setImage(ServerWizardSession.imgApplicationIcon);

        /** Place the frame in the center of the screen */ 
    	Rectangle rect = shell.getBounds();
	    int x = Installer.getCenterXofInstaller(rect.width);
	    int y = Installer.getCenterYofInstaller(rect.height);
	    shell.setLocation(x, y);
	    
		/** create buttons */
	    btnBack = new Button(shell, SWT.PUSH);
	    btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
	    btnBack.addListener(SWT.Selection, event -> {
            shell.dispose();
            // The shell is disposed first so this window's event loop ends once the previous
            // window is built.
            new Installer(props);
        });
	    
	    btnNext = new Button(shell, SWT.PUSH);
	    btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
	    btnNext.setEnabled(true);

	    // Only the first INSTALL_* flag equal to "TRUE", checked case-sensitively in the order
	    // server, FTP, SSH, AS2, opens a window. If none matches, the shell stays open and nothing
	    // happens.
	    btnNext.addListener(SWT.Selection, event -> {

            /** clear the upgrade error and open the next Installation wizard window based on the install options */
            ServerWizardSession.setAttribute("UPGRADE_ERROR", null);
            // A missing value counts as "false", and is stored in both the map and the session so
            // later windows see the same choice.
            String upgradeTo401 = props.get("UPGRADE_TO_40") != null ? props.get("UPGRADE_TO_40") : "false";
            props.put("UPGRADE_TO_40", upgradeTo401);
            ServerWizardSession.setAttribute("UPGRADE_TO_40", upgradeTo401);
            if ("true".equals(upgradeTo401)) {
            	String bridgeGateXMLVersionDrive = (String) (props.get("BG_XML_VERSION_DRIVE"));
            	// On the upgrade path the drive of the found installation becomes the target
            	// drive, or the empty string if it is absent.
            	props.put("DRIVE_LETTER", bridgeGateXMLVersionDrive != null ? bridgeGateXMLVersionDrive : "");

                if ("TRUE".equals(props.get("INSTALL_SERVER"))) {
                    shell.dispose();
                    // Only the server choice differs between the two branches: an upgrade goes to
                    // ServerWizard3, a fresh install to ServerInstallationWizard. FTP, SSH and AS2
                    // open the same wizards either way.
                    new ServerWizard3(props);
                } else if ("TRUE".equals(props.get("INSTALL_FTP_SERVER"))) {
                    shell.dispose();
                    new FTPServerInstallationWizard(props);	
                } else if ("TRUE".equals(props.get("INSTALL_SSH"))) {
                    shell.dispose();
                    new SSHServerInstallationWizard(props);	
                } else if ("TRUE".equals(props.get("INSTALL_AS2"))) {
                    shell.dispose();
                    new AS2InstallationWizard(props);	
                }
            } else {
                if ("TRUE".equals(props.get("INSTALL_SERVER"))) {
                    shell.dispose();
                    new ServerInstallationWizard(props);
                } else if ("TRUE".equals(props.get("INSTALL_FTP_SERVER"))) {
                    shell.dispose();
                    new FTPServerInstallationWizard(props);	
                } else if ("TRUE".equals(props.get("INSTALL_SSH"))) {
                    shell.dispose();
                    new SSHServerInstallationWizard(props);	
                } else if ("TRUE".equals(props.get("INSTALL_AS2"))) {
                    shell.dispose();
                    new AS2InstallationWizard(props);	
                }
            }
        });
	    
	    btnFinish = new Button(shell, SWT.PUSH);
	    btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
	    btnFinish.setEnabled(false);
	    btnCancel = new Button(shell, SWT.PUSH);
	    btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));	   
	    // Exits the JVM with status 1 at once, without disposing the shell.
	    btnCancel.addListener(SWT.Selection, event -> System.exit(1));

	    /** Creates the title label */
	    Label lblMessage = new Label(shell, SWT.CENTER);
	    lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
	    lblMessage.setBackground(ServerWizardSession.getWhite());
	    lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_BRIDGEGATE_UPGRADE"));
	    
	    /** Creates the display message for the user */
	    Label lblMessage2 = new Label(shell, SWT.LEFT);
        lblMessage2.setBackground(ServerWizardSession.getWhite());
        InstallerDynamicText dt = 
        	new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_INSTALL_UPGRADE_OPTION"));
        // Supplies the installed version and then its drive as the placeholder values for the
        // localized option message.
        dt.setNextPlaceHolder((String) (props.get("BG_XML_VERSION")));
        dt.setNextPlaceHolder((String) (props.get("BG_XML_VERSION_DRIVE")));
        
        StringBuilder textSb = new StringBuilder();
        // UPGRADE_ERROR is cleared on Next, so the backup-failed text and a blank line appear only
        // when this window is reopened after a failed backup.
        if (ServerWizardSession.getAttribute("UPGRADE_ERROR") != null) {
        	textSb.append(InstallerLocalizedText.getLocalizedString("LBL_BACKUP_FAILED"));
        	textSb.append("\n\n");
        }
        
        textSb.append(dt.getText());
        lblMessage2.setText(textSb.toString());
	    
        // Upgrade is the preselected choice, so the map must agree with the radio state before the
        // user touches it.
        props.put("UPGRADE_TO_40", "true");
        btnUpgrade = new Button(shell, SWT.RADIO);
        btnUpgrade.setText(InstallerLocalizedText.getLocalizedString("BTN_UPGRADE_TO_40"));
        btnUpgrade.setEnabled(true);
        btnUpgrade.setSelection(true);
        // SWT sends Selection to both radios of a group when the choice changes, so either
        // listener alone keeps the map value matching the selected radio.
        btnUpgrade.addListener(SWT.Selection, 
        		event -> props.put("UPGRADE_TO_40", btnUpgrade.getSelection() ? "true" : "false"));
        
        btnNoUpgrade = new Button(shell, SWT.RADIO);
        btnNoUpgrade.setText(InstallerLocalizedText.getLocalizedString("BTN_NO_UPGRADE_TO_40"));
        btnNoUpgrade.setEnabled(true);
        btnUpgrade.setSelection(false);
        btnNoUpgrade.addListener(SWT.Selection, 
        		event -> props.put("UPGRADE_TO_40", btnNoUpgrade.getSelection() ? "false" : "true"));
        
        // The value is non-null after the earlier put, so this yields "true" and the next line
        // leaves the Upgrade radio selected.
        String upgradeTo40 = props.get("UPGRADE_TO_40") != null ? props.get("UPGRADE_TO_40") : "false";
        props.put("UPGRADE_TO_40", upgradeTo40);
        btnUpgrade.setSelection("true".equals(upgradeTo40));

	    Label lblBackdrop = new Label(shell, SWT.NULL);
	    lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

	    FormData data = null;
	    	    
	    /** Position the components within the wizard frame;  */
	    data = new FormData();
	    // The title sits 100 pixels from the top and 50 from the left; the message and the radios
	    // below are indented 80 pixels and stacked 25, 32 and 8 pixels apart.
	    data.top = new FormAttachment(0,100);
	    data.left = new FormAttachment(0,50);
	    lblMessage.setLayoutData(data);

	    data = new FormData();
	    data.top = new FormAttachment(lblMessage, 25);
	    data.left = new FormAttachment(0, 80);
	    lblMessage2.setLayoutData(data);
        
	    data = new FormData();
	    data.top = new FormAttachment(lblMessage2, 32);
	    data.left = new FormAttachment(0, 80);
	    btnUpgrade.setLayoutData(data);
	    
	    data = new FormData();
	    data.top = new FormAttachment(btnUpgrade, 8);
	    data.left = new FormAttachment(0, 80);
	    btnNoUpgrade.setLayoutData(data);
		
	    // The four navigation buttons are placed by the shared installer helper rather than by
	    // FormData here.
	    Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);
	    
	    /** The Enter key triggers the Next button */
	    shell.setDefaultButton(btnNext);

		// dialog should be fully defined here
		shell.open();
		
		/**  Run the event loop until the shell is disposed */
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
	
	/**
	 * Key filter for numeric text fields. It lets digits plus left and right arrows, Home, End,
	 * Delete and Backspace through and cancels every other key by setting doit to false. For
	 * example '7' passes, while 'a' or '-' is dropped.
	 */
	public static void checkInteger(KeyEvent event) {
		if (!Character.isDigit(event.character) && 
				event.keyCode != SWT.ARROW_LEFT &&
				event.keyCode != SWT.ARROW_RIGHT &&
				event.keyCode != SWT.HOME &&
				event.keyCode != SWT.END &&
				event.keyCode != SWT.DEL &&
				event.keyCode != SWT.BS) {
			event.doit = false;
		} else {
			event.doit = true;
		}
	}

}
