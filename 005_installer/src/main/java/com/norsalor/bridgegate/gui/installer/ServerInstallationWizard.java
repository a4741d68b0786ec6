/*
 * Builds the installer's configuration page in an SWT shell: a target drive, a port, mail settings
 * and login details, all written into the shared props map that every wizard page receives.
 * Choosing a drive runs a free-space check and then starts a background thread. That thread reads
 * any existing install on the drive, first the version in the server jar's version.properties and
 * then the VERSION attribute of the config XML. It may open an upgrade document in a browser shell
 * and ask whether to upgrade automatically, which sets an UPGRADE_TO_* flag. The constructor runs
 * its own event loop until the shell is disposed, so Back and Next move on by disposing this shell
 * and constructing the next page with the same map.
 */
package com.norsalor.bridgegate.gui.installer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

public class ServerInstallationWizard {

    /**
     * 5 * 1024^3 = 5368709120 bytes; below this amount verifyFreeSpace refuses the drive outright.
     */
    private static final long MIN_REQUIRED_SPACE = 5368709120L; // 5GB
    /**
     * 20 * 1024^3 = 21474836480 bytes; between the minimum and this amount the user is asked to
     * confirm the drive.
     */
    private static final long WARN_REQUIRED_SPACE = 21474836480L;// 20GB

    Display display;
    Shell shell;
    Button btnBack;
    Button btnNext;
    Button btnFinish;
    Button btnCancel;
    Button btnHTMLContent;
    Button btnRunAs;

    Text txtPort;
    Text txtSMTPServer;
    Text txtEmailAddress;
    Text txtUserName;
    Text txtPassword;
    Text txtRunAs;

    Label lblRunAs;
    Label lblRunAs1;

    Combo cmbDrive;

    String resourcePath;
    /**
     * Map shared with the other wizard pages; every listener on this page writes its choice into
     * it under keys such as DRIVE_LETTER, PORT and PASSWORD, and onNext routes on the INSTALL_*
     * and UPGRADE_TO_* keys.
     */
    Map<String, String> props;

    static final Logger log = Logger.getLogger("com.norsalor.bridgegate.gui.installer.ServerInstallationWizard");

    /**
     * Builds every widget, loads each field's value from props or a default, lays the form out and
     * then blocks in an event loop until the shell is disposed. The resource path and Display come
     * from ServerWizardSession, so the session must be populated before this page is built.
     */
    public ServerInstallationWizard(final Map<String, String> props) {
        super();

        this.props = props;
        resourcePath = (String) ServerWizardSession.getAttribute("RESOURCE_PATH");
        display = (Display) ServerWizardSession.getAttribute("DISPLAY");

        shell = new Shell (display,SWT.BORDER | SWT.TITLE);
        shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
        shell.setSize(Installer.shellWinX, Installer.shellWinY);
        shell.setLayout(new FormLayout());
        shell.setImage(ServerWizardSession.imgApplicationIcon);

        // The shell must be sized before this point, because the centred position is computed from
        // its current bounds.
        Rectangle rect = shell.getBounds();
        int x = Installer.getCenterXofInstaller(rect.width);
        int y = Installer.getCenterYofInstaller(rect.height);
        shell.setLocation(x,y);

        btnBack = new Button (shell,SWT.PUSH);
        btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
        // Back disposes this page before constructing Installer with the same props, so every
        // value entered here is still there if the user returns.
        btnBack.addListener(SWT.Selection, event -> {
            shell.dispose();
            new Installer(props);
        });

        btnNext = new Button (shell,SWT.PUSH);
        btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
        // Stays disabled until showButtons sees a usable drive and a non-blank port.
        btnNext.setEnabled(false);
        btnNext.addListener(SWT.Selection, event -> onNext());

        btnFinish = new Button (shell,SWT.PUSH);
        btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
        btnFinish.setEnabled(false);

        btnCancel = new Button (shell,SWT.PUSH);
        btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
        // Cancel ends the JVM with status 1 straight away; nothing in props is written anywhere.
        btnCancel.addListener(SWT.Selection, event -> System.exit(1));

        Label lblMessage = new Label(shell, SWT.CENTER);
        lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
        lblMessage.setBackground(ServerWizardSession.getWhite());
        lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_BRIDGEGATE_CONFIG"));

        Label lblMessage2 = new Label(shell, SWT.CENTER);
        lblMessage2.setBackground(ServerWizardSession.getWhite());
        lblMessage2.setText(InstallerLocalizedText.getLocalizedString("LBL_INSTALL_NEEDS_SOME_INFO"));

        Label lblDrive = new Label(shell, SWT.LEFT);
        lblDrive.setBackground(ServerWizardSession.getWhite());
        lblDrive.setText(InstallerLocalizedText.getLocalizedString("LBL_SELECT_DRIVE"));

        cmbDrive = new Combo(shell,SWT.BORDER);
        cmbDrive.setItems(ServerWizardSession.getAvailableDriveLetters());
        cmbDrive.select(0);
        cmbDrive.setBackground(ServerWizardSession.getWhite());
        // Handles a pick from the drive list. The empty text and the localized SELECT placeholder
        // both clear DRIVE_LETTER. A real drive is stored only if verifyFreeSpace accepts it, and
        // only then is the background upgrade check started. A refused drive puts the combo back
        // on its first entry.
        cmbDrive.addListener(SWT.Selection, event -> {
            String drive1 = cmbDrive.getText();
            if ((drive1.isEmpty()) || (drive1.equals(InstallerLocalizedText.getLocalizedString("SELECT")))) {
                props.remove("DRIVE_LETTER");
            }
            else if (verifyFreeSpace(drive1)) {
                props.put("DRIVE_LETTER", drive1);
                checkForUpgrade(drive1);
            } else {
                cmbDrive.select(0);
            }
            showButtons();
        });
        // Typed drive text is stored on each key release without the free-space or upgrade checks
        // that the selection listener runs, so a hand-typed drive reaches props unchecked.
        cmbDrive.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent event) {
                String drive = cmbDrive.getText();
                if (!drive.equals(InstallerLocalizedText.getLocalizedString("SELECT"))) {
                    props.put("DRIVE_LETTER", drive);
                } else if (drive.length() == 0) {
                    props.remove("DRIVE_LETTER");
                } else {
                    props.remove("DRIVE_LETTER");
                }
                showButtons();
            }
        });

        Label lblPort = new Label(shell, SWT.LEFT);
        lblPort.setBackground(ServerWizardSession.getWhite());
        lblPort.setText(InstallerLocalizedText.getLocalizedString("LBL_PORT"));

        txtPort = new Text(shell,SWT.BORDER);
        txtPort.setBackground(ServerWizardSession.getWhite());
        txtPort.setText("8080");
        // checkInteger cancels each key press that is not a digit or an editing key, so only
        // digits can be typed into the port field.
        txtPort.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                checkInteger(evt);
            }
        });
        // Validates the port when focus leaves the field. For example, "8443" is stored as "8443",
        // while "70000" parses but fails the 1 to 65535 range and "" throws NumberFormatException.
        // Both failures show the same error and leave the previous PORT value in props.
        txtPort.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                try {
                    int port = Integer.parseInt(txtPort.getText());
                    if (port > 0 && port <= 65535) {
                        props.put("PORT", ""+port);
                    } else {
                        MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR );
                        box.setMessage(InstallerLocalizedText.getLocalizedString("LBL_ENTER_VALID_PORT_NUMBER"));
                        box.setText(InstallerLocalizedText.getLocalizedString("BOX_ERR"));
                        box.open();
                    }
                } catch (NumberFormatException e) {
                    MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR );
                    box.setMessage(InstallerLocalizedText.getLocalizedString("LBL_ENTER_VALID_PORT_NUMBER"));
                    box.setText(InstallerLocalizedText.getLocalizedString("BOX_ERR"));
                    box.open();
                }
            }
        });

        Label lblSysAdminSupportInfo = new Label(shell, SWT.LEFT);
        lblSysAdminSupportInfo.setBackground(ServerWizardSession.getWhite());
        lblSysAdminSupportInfo.setText(InstallerLocalizedText.getLocalizedString("LBL_SYS_ADMIN_SUPPORT_INFO"));

        Label lblSMTPServer = new Label(shell, SWT.LEFT);
        lblSMTPServer.setBackground(ServerWizardSession.getWhite());
        lblSMTPServer.setText(InstallerLocalizedText.getLocalizedString("LBL_SMTP_MAIL_SERV"));

        txtSMTPServer = new Text(shell, SWT.BORDER);
        txtSMTPServer.setBackground(ServerWizardSession.getWhite());
        txtSMTPServer.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // Each mail and login field copies its text into props only when it loses focus,
                // so an edit does not reach props until the focus moves elsewhere.
                props.put("SMTP_SERVER","" + txtSMTPServer.getText());
            }
        });

        Label lblEmailAddress = new Label(shell, SWT.LEFT);
        lblEmailAddress.setBackground(ServerWizardSession.getWhite());
        lblEmailAddress.setText(InstallerLocalizedText.getLocalizedString("LBL_EMAIL_ADDR"));

        txtEmailAddress = new Text(shell, SWT.BORDER);
        txtEmailAddress.setBackground(ServerWizardSession.getWhite());
        txtEmailAddress.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                props.put("EMAIL_ADDRESS","" + txtEmailAddress.getText());
            }
        });

        btnHTMLContent = new Button (shell,SWT.CHECK);
        btnHTMLContent.setBackground(ServerWizardSession.getWhite());
        btnHTMLContent.setText(InstallerLocalizedText.getLocalizedString("BTN_USE_HTML_TO_FORMAT_EMAIL_BODY"));
        // Stored as the strings "true" or "false", the same form that is read back when the check
        // box is initialised below.
        btnHTMLContent.addListener(SWT.Selection, event -> props.put("HTML_CONTENT", btnHTMLContent.getSelection() ? "true" : "false"));

        Label lblIfAuthNeeded = new Label(shell, SWT.LEFT);
        lblIfAuthNeeded.setBackground(ServerWizardSession.getWhite());
        lblIfAuthNeeded.setText(InstallerLocalizedText.getLocalizedString("LBL_IF_AUTHENTICATION_REQUIRED"));

        Label lblUserName = new Label(shell, SWT.LEFT);
        lblUserName.setBackground(ServerWizardSession.getWhite());
        lblUserName.setText(InstallerLocalizedText.getLocalizedString("LBL_USER_NAME"));

        txtUserName = new Text(shell,SWT.BORDER);
        txtUserName.setBackground(ServerWizardSession.getWhite());
        txtUserName.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                props.put("USER_NAME","" + txtUserName.getText());
            }
        });

        Label lblPassword = new Label(shell, SWT.LEFT);
        lblPassword.setBackground(ServerWizardSession.getWhite());
        lblPassword.setText(InstallerLocalizedText.getLocalizedString("LBL_PASSWORD"));

        txtPassword = new Text(shell,SWT.BORDER);
        txtPassword.setBackground(ServerWizardSession.getWhite());
        // Only the on-screen echo is masked; the PASSWORD entry in props receives the typed
        // characters.
        txtPassword.setEchoChar('*');
        txtPassword.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                props.put("PASSWORD","" + txtPassword.getText());
            }
        });

        Label lblIfRunAs = new Label(shell, SWT.NONE);
        lblIfRunAs.setBackground(ServerWizardSession.getWhite());
        lblIfRunAs.setText(InstallerLocalizedText.getLocalizedString("LBL_IF_RUN_AS"));

        lblRunAs = new Label(shell, SWT.NONE);
        lblRunAs.setBackground(ServerWizardSession.getWhite());
        lblRunAs.setText(InstallerLocalizedText.getLocalizedString("LBL_RUN_AS"));

        lblRunAs1 = new Label(shell, SWT.NONE);
        lblRunAs1.setBackground(ServerWizardSession.getWhite());
        lblRunAs1.setText(InstallerLocalizedText.getLocalizedString("LBL_RUN_AS1"));

        // Restores a drive chosen earlier, for example after returning from a later page, and
        // recomputes whether Next should be enabled.
        String drive = props.get("DRIVE_LETTER");
        if (drive != null) {
            cmbDrive.setText(drive);
            showButtons();
        }

        // Each field follows the same pattern: a value already in props wins, otherwise a default
        // is used. The value is then written back to props, so later pages find every key set even
        // if the user never touches the field.
        String port = props.get("PORT") != null ? props.get("PORT") : "8080";
        props.put("PORT", port);
        txtPort.setText(port);

        String smtpServer = props.get("SMTP_SERVER") != null ? props.get("SMTP_SERVER") : "smtp.yourcompany.com";
        props.put("SMTP_SERVER", smtpServer);
        txtSMTPServer.setText(smtpServer);

        String emailAddress = props.get("EMAIL_ADDRESS") != null ? props.get("EMAIL_ADDRESS") :
                "youremail@yourcompany.com";
        props.put("EMAIL_ADDRESS", emailAddress);
        txtEmailAddress.setText(emailAddress);

        String userName = props.get("USER_NAME") != null ? props.get("USER_NAME") : "";
        props.put("USER_NAME", userName);
        txtUserName.setText(userName);

        String password = props.get("PASSWORD") != null ? props.get("PASSWORD") : "";
        props.put("PASSWORD", password);
        txtPassword.setText(password);

        String htmlContent = props.get("HTML_CONTENT") != null ? props.get("HTML_CONTENT") : "false";
        props.put("HTML_CONTENT", htmlContent);
        btnHTMLContent.setSelection("true".equals(htmlContent));

        Label lblBackdrop = new Label(shell,SWT.NULL);
        lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

        // FormLayout rows: labels start at x=60 and inputs at x=175. Each row is attached below
        // the previous row's label with an 8 px gap, or 15 px before a new section, and each input
        // shares its top attachment with its label so the two sit on one line.
        FormData data = null;
        data = new FormData();
        data.top = new FormAttachment( 0,85);
        data.left = new FormAttachment( 0,50);
        lblMessage.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblMessage,8);
        data.left = new FormAttachment(0,60);
        lblMessage2.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblMessage2,15);
        data.left = new FormAttachment(0,60);
        lblDrive.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblMessage2,15);
        data.left = new FormAttachment(0,175);
        data.width = 132;
        cmbDrive.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblDrive,8);
        data.left = new FormAttachment(0,60);
        lblPort.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblDrive,8);
        data.left = new FormAttachment(0,175);
        data.width = 150;
        txtPort.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblPort,15);
        data.left = new FormAttachment(0,60);
        lblSysAdminSupportInfo.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblSysAdminSupportInfo,10);
        data.left = new FormAttachment(0,60);
        lblSMTPServer.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblSysAdminSupportInfo,10);
        data.left = new FormAttachment(0,175);
        data.width = 250;
        txtSMTPServer.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblSMTPServer,8);
        data.left = new FormAttachment(0,60);
        lblEmailAddress.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblSMTPServer,8);
        data.left = new FormAttachment(0,175);
        data.width = 250;
        txtEmailAddress.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblEmailAddress,8);
        data.left = new FormAttachment(0,60);
        btnHTMLContent.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnHTMLContent,15);
        data.left = new FormAttachment(0,60);
        lblIfAuthNeeded.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblIfAuthNeeded,8);
        data.left = new FormAttachment(0,60);
        lblUserName.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblIfAuthNeeded,8);
        data.left = new FormAttachment(0,175);
        data.width = 250;
        txtUserName.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblUserName,8);
        data.left = new FormAttachment(0,60);
        lblPassword.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblUserName,8);
        data.left = new FormAttachment(0,175);
        data.width = 250;
        txtPassword.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblPassword,15);
        data.left = new FormAttachment(0,60);
        lblIfRunAs.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblIfRunAs,8);
        data.left = new FormAttachment(0,60);
        lblRunAs.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblRunAs,8);
        data.left = new FormAttachment(0,60);
        lblRunAs1.setLayoutData(data);

        Installer.setButtonsLocations(
                btnCancel,
                btnFinish,
                btnNext,
                btnBack);

        // Makes Enter press Next, which only has an effect while showButtons has enabled it.
        shell.setDefaultButton(btnNext);
        // Server settings are only shown when the server itself is being installed
        if(!"TRUE".equals(props.get("INSTALL_SERVER"))){
            // Hidden fields still carry their default values in props, so later pages see PORT,
            // SMTP_SERVER and the rest even when the server is not installed.
            lblPort.setVisible(false);
            txtPort.setVisible(false);
            lblSMTPServer.setVisible(false);
            txtSMTPServer.setVisible(false);
            lblEmailAddress.setVisible(false);
            lblSysAdminSupportInfo.setVisible(false);
            txtEmailAddress.setVisible(false);
            btnHTMLContent.setVisible(false);
            lblUserName.setVisible(false);
            lblIfAuthNeeded.setVisible(false);
            txtUserName.setVisible(false);
            lblPassword.setVisible(false);
            txtPassword.setVisible(false);
            lblIfRunAs.setVisible(false);
            lblRunAs.setVisible(false);
            lblRunAs1.setVisible(false);
        }
        // onNext and Back run inside readAndDispatch, so the next page's constructor, with its own
        // loop, starts nested inside this loop; this constructor returns only after that page
        // finishes and this shell is disposed.
        shell.open ();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    /**
     * Returns whether the drive may be used. For example, 3 GiB free is refused with an error and
     * returns false, 12 GiB free shows an OK/Cancel prompt whose answer is returned, and 25 GiB
     * free returns true without any dialog. A path that does not exist reports 0 bytes free and so
     * is refused.
     */
    public boolean verifyFreeSpace(String drive) {
        long usableSpace = getFreeSpace(drive);
        System.out.println("Found " + printableSpace(usableSpace) + " bytes on " + drive);
        System.out.println("Minimum space required is " + printableSpace(MIN_REQUIRED_SPACE) + ", warn with " + printableSpace(WARN_REQUIRED_SPACE));
        boolean useDrive = true;
        if (usableSpace < MIN_REQUIRED_SPACE) {
            useDrive = false;
            showError("The " + drive + " drive does not have enough space to install BridgeGate\n"
                    + printableSpace(usableSpace) + " is available, " + printableSpace(MIN_REQUIRED_SPACE) + " is required for install");
        } else if (usableSpace < WARN_REQUIRED_SPACE) {
            useDrive = confirm("The " + drive + " drive is low on space (" + printableSpace(usableSpace) + " available)."
                    + "\nAre you sure you want to install?");
        }
        return useDrive;
    }

    /**
     * Requires at least twice the current size of the MySQL data directory under the drive, plus
     * one byte. For example, a 3 GiB directory needs 6 GiB + 1 byte free; with less, an error is
     * shown and false is returned.
     */
    public boolean confirmMinDiskSpace(String drive) {
        long usableSpace = getFreeSpace(drive);
        String mysqlLocation = drive+"/bridgegate/mysql";
        File mysqlDir = new File(mysqlLocation);
        long spaceRequired = ServerWizardSession.getSize(mysqlDir.toPath());
        boolean useDrive = true;
        if (usableSpace < (spaceRequired*2 + 1)) {
            useDrive = false;
            showError("The " + drive + " drive does not have enough space to Auto Upgrade BridgeGate\n"
                    + printableSpace(usableSpace) + " is available, " + printableSpace(spaceRequired) + " is required for Upgrade");
        }
        return useDrive;
    }

    /**
     * The message is also written to stderr, so it appears in console logs as well as in the
     * dialog.
     */
    private void showError(String message) {
        MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
        mb.setMessage(message);
        System.err.println(message);
        mb.open();
    }

    /**
     * Returns true only when OK is pressed; Cancel or closing the box returns false.
     */
    private boolean confirm(String message) {
        MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL);
        mb.setMessage(message);
        return mb.open() == SWT.OK;
    }

    /**
     * Formats bytes with 1024-based units. For 5368709120, log(bytes)/log(1024) is about 3.23, so
     * exp is 3, the prefix is "G", and 5368709120 / 1024^3 gives "5.00 GiB". Values under 1024 are
     * shown as "n B".
     */
    private String printableSpace(long bytes) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("KMGTPE").charAt(exp - 1) + "i";
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * File.getFreeSpace returns 0 when the path does not name a partition, which verifyFreeSpace
     * then treats as too little space.
     */
    private long getFreeSpace(String drive) {
        return new File(drive).getFreeSpace();
    }

    /**
     * Runs the version lookup on a thread named "upgrade-check" so the file and jar reads do not
     * block the UI. showUpgradeInstructions hands its window and dialog work to the Display thread
     * through syncExec and asyncExec. Any exception is only printed to stderr.
     */
    private void checkForUpgrade(String drive)
    {
        new Thread(()-> {
            try {
                String installed = installedVersion(drive);
                String installedVersionFmJar = installedVersionFmJar(drive);
                // The jar version is preferred; the config XML version is stored only when the jar
                // yields none.
                props.put("BG_JAR_VERSION", installedVersionFmJar != null ? installedVersionFmJar : installed);
                if (installedVersionFmJar != null) {
                    int major = 0;
                    int minor = 0;
                    int patch = 0;
                    try {
                        // Splits on dots and parses up to three numbers; a part that fails to
                        // parse stops the parsing and leaves the remaining parts at 0. For
                        // example, "8.0.23" gives major 8, patch 23, and "8.x" gives major 8,
                        // patch 0. The minor number is parsed but plays no part in the choice
                        // below.
                        String[] splits = installedVersionFmJar.split("\\.");
                        if (splits != null && splits.length > 0)
                            major = Integer.parseInt(splits[0]);
                        if (splits != null && splits.length > 1)
                            minor = Integer.parseInt(splits[1]);
                        if (splits != null && splits.length > 2)
                            patch = Integer.parseInt(splits[2]);
                    } catch (Exception e) {
                        System.err.println("Could not retrieve version, skipping.");
                    }
                    // The branches are tested from the oldest major up and only the first match
                    // runs: a 9.x jar selects the 10x instructions, a 10.x jar the 11x ones.
                    if (major < 9) {
                        // Majors below 8 get the 7x instructions. Major 8 picks 8x for patches
                        // below 23 and 9x from patch 23 on, so "8.0.5" shows the 8x page and
                        // "8.0.23" the 9x page. A major of 11 or more shows nothing.
                        if (major < 8) {
                            showUpgradeInstructions(drive);
                        } else if (patch < 23) {
                            showUpgradeInstructions("8x",drive);
                        } else {
                            showUpgradeInstructions("9x",drive);
                        }
                    }
                    else if (major < 10) {
                        showUpgradeInstructions("10x",drive);
                    }
                    else if (major < 11) {
                        showUpgradeInstructions("11x",drive);
                    }
                } else if (installed != null) {
                    // With no jar version, the config XML value must match exactly. For example,
                    // "9.0" leads to the 10x instructions, and any other string leads to the
                    // disk-space check for an auto upgrade. When neither version is found, no
                    // earlier install is assumed and nothing is shown.
                    if (installed.equals("7.0")) {
                        showUpgradeInstructions(drive);
                    } else if (installed.equals("8.0")) {
                        showUpgradeInstructions("8x",drive);
                    } else if (installed.equals("9.0")) {
                        showUpgradeInstructions("10x",drive);
                    } else if (installed.equals("10.0")) {
                        showUpgradeInstructions("11x",drive);
                    } else {
                        if (confirmMinDiskSpace(drive)) {
                            showUpgradeInstructions(drive);
                        } else {
                            // Puts the combo back on its first entry when the drive is too small
                            // for an upgrade.
                            cmbDrive.select(0);
                        }
                    }
                }
            } catch (Exception e) {
                System.err.println("Error checking for upgrade."+e.getMessage());
            }
        },"upgrade-check").start();
    }

    /**
     * Setting doit to false cancels the key. Digits, the left and right arrows, Home, End, Delete
     * and Backspace pass; every other key is blocked.
     */
    public static void checkInteger(KeyEvent event) {
        if (Character.isDigit(event.character) ||
                event.keyCode == SWT.ARROW_LEFT  ||
                event.keyCode == SWT.ARROW_RIGHT ||
                event.keyCode == SWT.HOME        ||
                event.keyCode == SWT.END         ||
                event.keyCode == SWT.DEL         ||
                event.keyCode == SWT.BS)
        {
            event.doit = true;
        } else {
            event.doit = false;
        }
    }

    /**
     * Routes on the install flags in a fixed priority: server, then FTP, then SSH, then AS2. For a
     * server install, an upgrade flag (compared case-insensitively) picks the matching upgrade
     * wizard ahead of cluster configuration. If no flag is "TRUE", nothing happens and this page
     * stays open. Each branch disposes this shell before constructing the next page.
     */
    void onNext() {
        if("TRUE".equals(props.get("INSTALL_SERVER"))){
            shell.dispose();
            if ("TRUE".equalsIgnoreCase(props.get("UPGRADE_TO_9X"))) {
                new Upgrade9xWizard(props);
            } else if ("TRUE".equalsIgnoreCase(props.get("UPGRADE_TO_10X"))) {
                new Upgrade10xWizard(props);
            } else if ("TRUE".equalsIgnoreCase(props.get("UPGRADE_TO_11X"))) {
                new Upgrade11xWizard(props);
            } else {
                new ClusterConfigurationWizard(props);
            }
        } else if("TRUE".equals(props.get("INSTALL_FTP_SERVER"))){
            shell.dispose();
            new FTPServerInstallationWizard(props);
        } else if("TRUE".equals(props.get("INSTALL_SSH"))){
            shell.dispose();
            new SSHServerInstallationWizard(props);
        } else if("TRUE".equals(props.get("INSTALL_AS2"))){
            shell.dispose();
            new AS2InstallationWizard(props);
        }
    }

    /**
     * Enables Next when the drive text is non-empty and is not the localized SELECT placeholder
     * and the port text is non-blank. The port's 1 to 65535 range is checked only when the port
     * field loses focus, not here.
     */
    private void showButtons() {
        boolean showNext = false;
        String drive = cmbDrive.getText();
        if ((!drive.equals(InstallerLocalizedText.getLocalizedString("SELECT"))) && (txtPort.getText().trim().length() != 0)) {
            showNext = true;
        }
        if (drive.length() == 0) {
            showNext = false;
        }
        btnNext.setEnabled(showNext);
    }

    private boolean checkServices()
    {
        boolean servicesRunning = false;
        try {
            // Asks Utils for the status of the service names in Utils.processes and collects the
            // names it returns.
            List<String> currentServices = Utils.issueWmiServiceCall(Arrays.asList(Utils.processes),Utils.ServiceAction.STATUS, "0", true);
            log.info("Current Services are: "+currentServices.toString());
            // Any one of the listed MySQL or product service names in the result counts as
            // running; any exception leaves the result false.
            if (currentServices != null && !currentServices.isEmpty() &&
                    (currentServices.contains("MySQL") || currentServices.contains("BridgeGate") ||
                            currentServices.contains("BridgeGate FTP Server") ||
                            currentServices.contains("BridgeGate SFTP Server (SSH)") ||
                            currentServices.contains("BridgeGate AS2 Server")) )
            {
                servicesRunning = true;
            }
        } catch (Exception e) {
            log.info("Check services failed: " + e.getMessage());
            e.printStackTrace();
        }
        return servicesRunning;
    }

    /**
     * Builds a yyyyMMddhhmmss timestamp used as a rename suffix; hh is the 12-hour clock field.
     */
    private static final String getDate() {
        DateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
        return df.format(new Date());
    }

    /**
     * Moves an existing install directory aside by appending the timestamp to its name. Returns
     * false when there is nothing to rename, when renameTo fails, or when an exception is caught
     * and logged.
     */
    private boolean renameExistingBG(final String drive)
    {
        boolean success = false;
        try {
            String existingBG = drive+"/bridgegate";
            File existingBGDir = new File(existingBG);
            if (existingBGDir.exists()) {
                File toFile = new File(existingBG+getDate());
                success = existingBGDir.renameTo(toFile);
                log.info("Rename existing BridgeGate "+(success?"was successful.":"failed."));
            }
        } catch (Exception e) {
            log.info("Rename existing BG failed: "+e.getMessage());
            e.printStackTrace();
        }
        return success;
    }

    private void showUpgradeInstructions(String drive)
    {
        // With no type given, the 7x upgrade document and the plain information dialog are used.
        showUpgradeInstructions("7x", drive);
    }

    private void showUpgradeInstructions(String type, String drive)
    {
        // Document paths are relative to the working directory; any type other than 8x, 9x, 10x or
        // 11x keeps the 7x document.
        String upgradeDocVer = "./docs/en/BridgeGate Upgrade/BridgeGate7xUpgrade.htm";
        if ("8x".equalsIgnoreCase(type)) {
            upgradeDocVer = "./docs/en/BridgeGate Upgrade/BridgeGate8xUpgrade.htm";
        } else if ("9x".equalsIgnoreCase(type)) {
            upgradeDocVer = "./docs/en/BridgeGate Upgrade/BridgeGate9xUpgrade.htm";
        } else if ("10x".equalsIgnoreCase(type)) {
            upgradeDocVer = "./docs/en/BridgeGate Upgrade/BridgeGate10xUpgrade.htm";
        } else if ("11x".equalsIgnoreCase(type)) {
            upgradeDocVer = "./docs/en/BridgeGate Upgrade/BridgeGate11xUpgrade.htm";
        }
        final String upgradeDoc = upgradeDocVer;
        // syncExec blocks the calling upgrade-check thread until the browser shell has been
        // created and opened on the Display thread, placed beside the installer by
        // positionNoOverlap.
        display.syncExec(()->
        {
            Shell upgradeShell = new Shell(display);
            upgradeShell.setBounds(positionNoOverlap(shell, upgradeShell, 20));
            upgradeShell.setLayout(new FormLayout());

            Browser browser = new Browser (upgradeShell, SWT.NONE);
            browser.setUrl(new File(upgradeDoc).getAbsolutePath());
            FormData data = new FormData();
            data.top = new FormAttachment(0, 0);
            data.left = new FormAttachment(0, 0);
            data.right = new FormAttachment(100, 0);
            data.bottom = new FormAttachment(100,0);

            browser.setLayoutData(data);

            upgradeShell.open();
        });
        // For 9x, 10x and 11x an OK/Cancel warning is queued on the Display thread. Cancel
        // disposes this page and reopens Installer. OK sets the matching UPGRADE_TO_* flag, tries
        // the MySQL root login with a fixed password string, prompts for the real password if that
        // fails, and then calls onNext to move on.
        if ("9x".equalsIgnoreCase(type)) {
            display.asyncExec(() -> {
                MessageBox box = new MessageBox(shell, SWT.CANCEL | SWT.OK | SWT.ICON_WARNING);
                box.setText("Upgrade BridgeGate");
                box.setMessage("A previous version of BridgeGate is already installed!\n\nWarning - BridgeGate 9.x includes significant database schema changes. Ensure you have a recent DB backup before accepting the Automatic Upgrade option!\n\nNote - The Auto Upgrade may take awhile if the BridgeGate installation contains large directories to restore.\n\nClick OK to perform an automated upgrade as described in the displayed document.\n\nClick CANCEL if you prefer to perform the Prep and Backup of your system manually.");
                int result = box.open();
                if (result == SWT.CANCEL) {
                    shell.dispose();
                    new Installer(props);
                } else {
                    props.put("UPGRADE_TO_9X", "true");
                    if (!checkMysqlUser(drive, "MYSQL_ROOT_PASSWORD_PLACEHOLDER")) {
                        promptForPwd(drive, "Please enter the MySQL Server Root user Password.");
                    }
                    onNext();
                }
            });
        } else if ("10x".equalsIgnoreCase(type)) {
            display.asyncExec(() -> {
                MessageBox box = new MessageBox(shell, SWT.CANCEL | SWT.OK | SWT.ICON_WARNING);
                box.setText("Upgrade BridgeGate");
                box.setMessage("A previous version of BridgeGate is already installed!\n\nWarning - BridgeGate 10.x includes changes to Java and MySQL. Ensure you have a recent DB backup before accepting the Automatic Upgrade option!\n\nClick OK to perform an automated upgrade as described in the displayed document.\n\nClick CANCEL if you prefer to perform the Prep and Backup of your system manually.");
                int result = box.open();
                if (result == SWT.CANCEL) {
                    shell.dispose();
                    new Installer(props);
                } else {
                    props.put("UPGRADE_TO_10X", "true");
                    if (!checkMysqlUser(drive, "MYSQL_ROOT_PASSWORD_PLACEHOLDER")) {
                        promptForPwd(drive, "Please enter the MySQL Server Root user Password.");
                    }
                    onNext();
                }
            });
        } else if ("11x".equalsIgnoreCase(type)) {
            display.asyncExec(() -> {
                MessageBox box = new MessageBox(shell, SWT.CANCEL | SWT.OK | SWT.ICON_WARNING);
                box.setText("Upgrade BridgeGate");
                box.setMessage("A previous version of BridgeGate is already installed!\n\nWarning - Ensure you have a recent DB backup before accepting the BridgeGate 11.x Automatic Upgrade option!\n\nClick OK to perform an automated upgrade as described in the displayed document.\n\nClick CANCEL if you prefer to perform the Prep and Backup of your system manually.");
                int result = box.open();
                if (result == SWT.CANCEL) {
                    shell.dispose();
                    new Installer(props);
                } else {
                    props.put("UPGRADE_TO_11X", "true");
                    if (!checkMysqlUser(drive, "MYSQL_ROOT_PASSWORD_PLACEHOLDER")) {
                        promptForPwd(drive, "Please enter the MySQL Server Root user Password.");
                    }
                    onNext();
                }
            });
        } else {
            // Other types only get an information dialog; no flag is set, so the user stays on
            // this page.
            display.asyncExec(() -> {
                MessageBox dialog = new MessageBox(shell, SWT.OK);
                dialog.setText("Upgrade BridgeGate");
                dialog.setMessage("A previous version of BridgeGate is already installed!\nPlease follow the Upgrade Instructions to \nupgrade your system properly");
                dialog.open();
            });
        }
        // Fills any missing upgrade flag with "false" and copies each flag into the session. This
        // runs on the calling thread right after the prompts are queued with asyncExec, which may
        // not have run yet.
        String upgradeTo9x = props.get("UPGRADE_TO_9X") != null ? props.get("UPGRADE_TO_9X") : "false";
        props.put("UPGRADE_TO_9X", upgradeTo9x);
        ServerWizardSession.setAttribute("UPGRADE_TO_9X", upgradeTo9x);
        String upgradeTo10x = props.get("UPGRADE_TO_10X") != null ? props.get("UPGRADE_TO_10X") : "false";
        props.put("UPGRADE_TO_10X", upgradeTo10x);
        ServerWizardSession.setAttribute("UPGRADE_TO_10X", upgradeTo10x);
        String upgradeTo11x = props.get("UPGRADE_TO_11X") != null ? props.get("UPGRADE_TO_11X") : "false";
        props.put("UPGRADE_TO_11X", upgradeTo11x);
        ServerWizardSession.setAttribute("UPGRADE_TO_11X", upgradeTo11x);
    }

    /**
     * Puts the second shell to the right of the first and stretches it to the display edge. For
     * example, on a 1920x1080 display with the installer at x=400, width 600 and padding 20:
     * x=1020, width=1920-40-1020=860, y=20, height=1040.
     */
    private Rectangle positionNoOverlap(Shell left, Shell right, int padding) {
        Rectangle leftBounds = left.getBounds();
        Rectangle rightBounds = right.getBounds();
        Rectangle displayBounds = display.getBounds();
        rightBounds.x = leftBounds.x+leftBounds.width+20;
        rightBounds.width = displayBounds.width - padding * 2 - rightBounds.x;
        rightBounds.y = padding;
        rightBounds.height = displayBounds.height - 2 * padding; // fill
        return rightBounds;
    }

    /**
     * Returns the config XML under the install directory on the given drive, or null when the
     * drive is null or the file is missing.
     */
    private File installedConfiguration(String installLocation) {
        if (installLocation == null) {
            return null;
        } else {
            String configLocation = installLocation+"/bridgegate/conf/bridgegate.xml";
            File configFile = new File(configLocation);

            if (configFile.exists()) {
                return configFile;
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the VERSION attribute at the BRIDGEGATE element path of the config XML through Utils.
     * It returns null when the file is missing or cannot be read.
     */
    private String installedVersion(String drive) {
        String version = null;
        File configFile = installedConfiguration(drive);
        if (configFile != null) {
            String[] path = { "BRIDGEGATE" };
            try {
                InputStream input = new FileInputStream(configFile);
                Document doc = Utils.parseXML(input);
                version = Utils.getAttribute(doc, Arrays.asList(path), "VERSION");
            } catch (IOException e) {
                System.err.println("Could not retrieve bridgegate.xml, skipping.");
            }
        }

        return version;
    }

    /**
     * Looks in the web app's WEB-INF/lib for a jar whose lower-cased name starts with the product
     * prefix.
     */
    private File installedJar(String installLocation) {
        if (installLocation == null) {
            return null;
        } else {
            String jarLocation = installLocation+"/bridgegate/server/webapps/ROOT/WEB-INF/lib/";
            File jarDir = new File(jarLocation);
            if (jarDir.exists()) {
                File jarFile = null;
                FilenameFilter bgFilter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        String lowercaseName = name.toLowerCase();
                        if (lowercaseName.startsWith("bridgegate") && lowercaseName.endsWith(".jar")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };
                // When several jars match, the last non-directory entry from listFiles wins, and
                // listFiles returns entries in no guaranteed order. Null is returned when the
                // directory is missing or nothing matches.
                File[] files = jarDir.listFiles(bgFilter);
                for (File file : files){
                    if(!file.isDirectory()){
                        jarFile = file;
                    }
                }
                if (jarFile != null && jarFile.exists()) {
                    return jarFile;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private String installedVersionFmJar(String drive) {
        String version = null;
        File jarFile = installedJar(drive);
        if (jarFile != null) {
            try (ZipFile zip = new ZipFile(jarFile)) {
                // If the jar has no such entry, getEntry returns null and getInputStream then
                // throws. Only the outer catch handles that, so the method returns null.
                ZipEntry entry = zip.getEntry("com/norsalor/bridgegate/version.properties");
                Properties versionProps = new Properties();
                try {
                    versionProps.load(zip.getInputStream(entry));
                    // Returns the BridgeGateVersion property, or null when the key is absent.
                    if( versionProps != null && versionProps.containsKey("BridgeGateVersion")) {
                        version = versionProps.getProperty("BridgeGateVersion");
                    }
                }
                catch (IOException e) {
                    System.err.println("Could not retrieve version.properties, skipping.");
                }
            } catch (Exception e) {
                System.err.println("Could not retrieve version.properties, skipping.");
            }
        }
        return version;
    }

    /**
     * Renames the existing install aside only when the drive path exists; returns the rename
     * result, or false otherwise.
     */
    private boolean performAutoUpgrade(String drive) {
        boolean success = false;
        File upgradePath = new File(drive);
        if (upgradePath.exists()) {
            success = renameExistingBG(drive);
        }
        return success;
    }

    /**
     * Returns true only when mysqladmin runs with the given root password and prints a status line
     * containing "Uptime". On success the password is stored in the session as MYSQLPWD.
     */
    private boolean checkMysqlUser(String drive, String password) {
        boolean retVal = false;
        try {
            try {
                // Tries to start the Windows MySQL service first; any failure is ignored, because
                // the socket check below decides whether the server is reachable.
                String processString = "NET START MySQL";
                executeProcess(processString);
            }
            catch (Exception e) {
            }
            // Only query mysqladmin once the MySQL port accepts a connection
            try (Socket mysqlSocket = Utils.connectToSocket(new InetSocketAddress("localhost", 3306), 30, TimeUnit.SECONDS)) {
                // The socket to localhost:3306 has already connected within 30 seconds, so the
                // command is only run against a listening server.
                String processString = drive+ "bridgegate/mysql/bin/mysqladmin --user=root --password="+password+" status";
                String result = executeProcess(processString);
                if (result != null && (result).contains("Uptime")) {
                    ServerWizardSession.setAttribute("MYSQLPWD", password);
                    retVal = true;
                }
            } catch (ConnectException ce) {
                // A refused connection records in the session that a password prompt is needed,
                // and the method returns false.
                ServerWizardSession.setAttribute("PROMPT_FOR_MYSQL_PWD", "TRUE");
                ce.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Runs the command and returns all of its standard output followed by all of its standard
     * error as one string. On an exception it returns whatever had been collected, possibly empty.
     */
    private String executeProcess(String command) {
        StringBuilder sb = new StringBuilder();
        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(command);
            /***************************
             * Process Output
             ***************************/
            try (BufferedReader procOutRdr = new BufferedReader
                    (new InputStreamReader(new DataInputStream(process.getInputStream())))) {
                String line;
                // Lines are appended without separators; callers only search the result for a
                // substring, so the lost line breaks do not matter to them.
                while ((line = procOutRdr.readLine()) != null) {
                    sb.append(line);
                }
            }
            /***************************
             * Process Error
             ***************************/
            try (BufferedReader procErrRdr = new BufferedReader
                    (new InputStreamReader(new DataInputStream(process.getErrorStream())))) {
                String line;
                while ((line = procErrRdr.readLine()) != null) {
                    sb.append(line);
                }
            }
            // Waits at most 600 seconds for the process to exit after both streams have been
            // drained; the exit code is not checked.
            process.waitFor(600, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private void promptForPwd(String drive, String msg) {
        //prompt for password
        try {
            // After the dialog returns, the entered password is read from the session attribute
            // MYSQLPWD.
            new PasswordDialog(msg);
            String mysqlPwd = (String) ServerWizardSession.getAttribute("MYSQLPWD");
            // A wrong password prompts again with a retry message, recursively, until
            // checkMysqlUser succeeds or an exception ends the loop silently.
            if (!checkMysqlUser(drive, mysqlPwd)) {
                promptForPwd(drive, "The MySQL Server Root user Password failed, Please enter the MySQL Server Root user Password again.");
            }
        } catch (Exception e) { }
    }
}
