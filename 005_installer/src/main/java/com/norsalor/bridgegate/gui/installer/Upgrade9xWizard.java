/*
 * Upgrades an existing server installation in place from an SWT wizard window. The constructor
 * builds the window, and a background thread stops the Windows services. That thread then renames
 * the old install directory to a timestamped backup, unpacks the new distribution from zip
 * archives, and brings configuration, data, web apps and certificates back from the backup.
 * Finally it restarts the services. The worker passes progress to a read-only status text through
 * append, which uses syncExec, and queues button changes with asyncExec. State is shared through
 * ServerWizardSession attributes and through the props map handed to the next wizard, and the UI
 * loop polls UPGRADE_ERROR to abort.
 */
package com.norsalor.bridgegate.gui.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Widgets are kept as fields so the worker thread can reach them inside display callbacks. No
 * window exists unless a Display was registered in the session.
 */
public class Upgrade9xWizard {
    /**
     * Taken from the session at construction. When it is null no window is built, and append and
     * updateLabel only print to standard output.
     */
    private final Display display;
    private Shell shell;

    private Button btnBack;
    private Button btnNext;
    private Button btnFinish;
    private Text txtStatus;
    private Label lblStatus;

    /**
     * Used as a raw prefix with no separator added, as in installToDrive + "bridgegate/conf". The
     * DRIVE_LETTER value must therefore end with a separator, for example "C:/", for these paths
     * to land under the drive root.
     */
    private final String installToDrive;
    /**
     * Set by performExtractOfSetupFiles to the canonical working directory. The client installer
     * executable is looked for there.
     */
    private String installFromDrive;
    /**
     * Mutable map that is passed on unchanged to the Back, Next and Finish targets. startServices
     * adds *_COMPLETE flags to it, and performInstall removes INSTALL_* keys according to those
     * flags.
     */
    private final Map<String, String> props;

    /**
     * Constructing the wizard runs it. When a display is available, createInterface opens the
     * window and does not return until the window is disposed.
     */
    public Upgrade9xWizard(final Map<String, String> props) {

        this.props = props;

        this.installToDrive = this.props.get("DRIVE_LETTER");
        this.installFromDrive = "";

        display = (Display) ServerWizardSession.getAttribute("DISPLAY");
        if (display != null) {
            createInterface();
        }
    }

    /**
     * Builds the window, starts the upgrade worker thread, and then runs the SWT event loop on the
     * calling thread. It therefore returns only after a button handler or the error check disposes
     * the shell.
     */
    void createInterface() {
        shell = new Shell(display, SWT.TITLE | SWT.BORDER);
        shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
        shell.setSize(Installer.shellWinX, Installer.shellWinY);
        shell.setLayout(new FormLayout());
        shell.setImage(ServerWizardSession.imgApplicationIcon);

        // Centering uses the installer's helpers with the size already set above, so setSize must
        // come before getBounds.
        Rectangle rect = shell.getBounds();
        int x = Installer.getCenterXofInstaller(rect.width);
        int y = Installer.getCenterYofInstaller(rect.height);
        shell.setLocation(x, y);

        // create buttons
        btnBack = new Button(shell, SWT.PUSH);
        btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
        // Back closes this window and reopens the server installation wizard with the same props
        // map.
        btnBack.addListener(SWT.Selection, event -> {
            shell.dispose();
            new ServerInstallationWizard(props);
        });

        btnNext = new Button(shell, SWT.PUSH);
        btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
        // Starts disabled. performInstall enables it only when INSTALL_CLIENT is "TRUE", which is
        // also the only case in which its handler does anything.
        btnNext.setEnabled(false);
        btnNext.addListener(SWT.Selection, event -> {
            if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                shell.dispose();
                new WorkbenchInstallationWizard(props);
            }
        });

        btnFinish = new Button(shell, SWT.PUSH);
        btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
        // Stays disabled until performInstall completes without a client install, or until the
        // writability check fails and Back and Finish are re-enabled.
        btnFinish.setEnabled(false);
        btnFinish.addListener(SWT.Selection, event -> {
            shell.dispose();
            new Installer(props);
        });

        Button btnCancel = new Button(shell, SWT.PUSH);
        btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
        // Cancel ends the JVM with status 1 at once, even while the worker thread is in the middle
        // of moving or copying directories.
        btnCancel.addListener(SWT.Selection, event -> System.exit(1));

        // Now Build the Dialog Contents
        Label lblMessage = new Label(shell, SWT.CENTER);
        lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
        lblMessage.setBackground(ServerWizardSession.getWhite());
        lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_SERVER"));

        Label lblMessage2 = new Label(shell, SWT.CENTER);
        lblMessage2.setBackground(ServerWizardSession.getWhite());
        lblMessage2.setText(InstallerLocalizedText.getLocalizedString("STATUS_MESSAGES"));

        txtStatus = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
        txtStatus.setBackground(ServerWizardSession.getWhite());

        lblStatus = new Label(shell, SWT.LEFT);
        lblStatus.setBackground(ServerWizardSession.getWhite());
        // Gives the status label an initial blank text. Afterwards it shows only the most recent
        // line passed to append or updateLabel.
        lblStatus.setText("                                                                ");

        Label lblBackdrop = new Label(shell, SWT.NONE);
        lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

        // set location of all objects within shell.
        FormData data = new FormData();
        // The title sits 100 pixels below the top edge and 10 from the left. The controls below
        // attach to it in a chain, each offset from the one above.
        data.top = new FormAttachment(0, 100);
        data.left = new FormAttachment(0, 10);
        lblMessage.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblMessage, 15);
        data.left = new FormAttachment(0, 10);
        lblMessage2.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblMessage2, 8);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        // The status text stretches from under the second label to 120 pixels above the bottom
        // edge. The status label is attached in that strip just below the text.
        data.bottom = new FormAttachment(100, -120);
        txtStatus.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(txtStatus, 8);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        lblStatus.setLayoutData(data);

        Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);

        // These lines run on the UI thread before the shell opens. append uses syncExec, which SWT
        // runs directly when it is called from the display thread.
        append(InstallerLocalizedText.getLocalizedString("BTN_START_SERVER_INSTALL"));
        append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));

        shell.setDefaultButton(btnNext);
        shell.open();

        // Upgrade work runs off the UI thread so the event loop below keeps the window responsive.
        // The order matters: doUpgrade must succeed first, because it stores BG_INSTALL_LOCATION
        // and BG_BACKUP_LOCATION in the session, and every later step reads those paths.
        new Thread() {
            @Override
            public void run() {
                boolean success = doUpgrade();
                if (success) {
                    performExtractOfSetupFiles();

                    // file is the path of the new install tree and file2 is the renamed backup,
                    // both as recorded by doUpgrade.
                    String filePath = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
                    File file = new File(filePath);

                    String file2Path = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
                    File file2 = new File(file2Path);

                    // The two-argument call runs chmod on the backup tree and uses file only to
                    // get the drive letter for the chmod tool. The one-argument call does the same
                    // for the new tree.
                    chmod777(file, file2);
                    chmod777(file);

                    // Data is restored only when both trees exist. performInstall runs either way,
                    // against whatever is present.
                    if (file.exists() && file2.exists()) {
                        restoreBGDirs(file, file2);
                    }
                    performInstall();
                } else {
                    // Wakes the sleeping event loop so it checks again at once and sees
                    // UPGRADE_ERROR if doUpgrade set it. Otherwise the window stays open with only
                    // Back and Cancel usable.
                    display.wake();
                }
            }
        }.start();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {

                // check if we need to abort.
                if (ServerWizardSession.getAttribute("UPGRADE_ERROR") != null) {
                    String upgradeError = (String) ServerWizardSession.getAttribute("UPGRADE_ERROR");
                    if ("TRUE".equalsIgnoreCase(upgradeError)) {
                        // This runs on the UI thread, so showError can open its MessageBox
                        // directly.
                        showError(
                                "Warning - an error occurred during Upgrade.\n\nPerform Backup Restoration to recover previous installation.");
                        shell.dispose();
                        // Returns to the main installer screen with the same props after the
                        // warning has been acknowledged.
                        new Installer(props);
                    }
                }
                display.sleep();
            }
        }
    }

    /**
     * Runs on the worker thread. It checks that the install drive is writable, then unpacks
     * bridgegate.zip and a platform archive, retrying on user request until both unpack with no
     * errors. It then copies the client installer into the server's downloads web app. Exceptions
     * are only reported to the status text, and BG_UPGRADE_FILESEXTRACTED is set on every path
     * except the early return after a failed writability check.
     */
    void performExtractOfSetupFiles() {
        // Queued without waiting, so the buttons may be disabled slightly after extraction has
        // started.
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        try {
            append(InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));

            File currentDir = new File(".");
            // Setup archives and the client installer are read relative to this working directory.
            installFromDrive = currentDir.getCanonicalPath();
            System.out.println("Install directory " + currentDir.getAbsolutePath());

            // Extract the Setup files
            // Make sure we can write to the installToDrive from here.
            File testFile = new File(installToDrive + "bridgegate");
            System.out.println("Testing writability to: " + testFile.getAbsolutePath());
            // The result of mkdirs is ignored, and the directory's existence afterwards is the
            // test. A directory that already exists therefore passes.
            testFile.mkdirs();
            if (!testFile.exists()) {
                // Fills the localized message's placeholder with the path that could not be
                // created.
                InstallerDynamicText dt = new InstallerDynamicText(
                        InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_WRITE_TO_INSTALL_DRIVE"));
                dt.setNextPlaceHolder(testFile.getAbsolutePath());
                append("\r\n\r\n" + dt.getText());

                // Back and Finish are re-enabled so the user can leave. Next stays disabled.
                display.asyncExec(() -> {
                    btnBack.setEnabled(true);
                    btnFinish.setEnabled(true);
                });
                // After this return the worker thread still goes on to the chmod, restore and
                // install steps.
                return;
            }

            boolean completed = false;
            // Each pass unpacks both archives from scratch. The loop ends only when a pass
            // collects no errors, or when the user picks Cancel in the dialog and Utils.abort is
            // called.
            while (!completed) {

                //@formatter:off
                String zipFile = "bridgegate.zip";
                System.out.println("Unzipping " + zipFile);
                // If bridgegate.zip is missing, the constructor throws FileNotFoundException. That
                // skips the retry dialog and lands in the outer catch, which reports the message.
                List<IOException> errors = unzip(new FileInputStream("bridgegate.zip"), new File(installToDrive));
                if (errors.isEmpty()) {
                    append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));
                    // Boolean.valueOf accepts "true" in any case. "TRUE" selects
                    // bridgegateW2k64.zip, while null or any other text selects bridgegateW2k.zip.
                    zipFile = Boolean.valueOf(((String) props.get("INSTALL_SERVER_64")))
                            ? "bridgegateW2k64.zip"
                            : "bridgegateW2k.zip";
                    System.out.println("Unzipping " + zipFile);
                    // The second archive's errors go into the same list, so one emptiness check
                    // covers both archives.
                    errors.addAll(unzip(new FileInputStream(zipFile), new File(installToDrive)));
                }

                if (errors.isEmpty()) {
                    completed = true;
                } else {
                    StringBuilder messageBuilder = new StringBuilder("Errors occurred " +
                        "while installing BridgeGate:\n");
                    // Builds one message from the errors Utils.take returns for a limit of 20.
                    // Each error gets its cause's message when there is one, because unzip wraps
                    // the underlying IOException as the cause.
                    for (IOException error : Utils.take(errors, 20)) {
                        messageBuilder.append(error.getLocalizedMessage());
                        if (error.getCause() != null) {
                            messageBuilder.append(": ").append(error.getCause().getLocalizedMessage());
                        }
                        messageBuilder.append("\n");
                    }
                    System.err.println(messageBuilder);

                    String message = messageBuilder.toString();

                    // syncExec holds the worker thread until the user answers. Retry simply falls
                    // through so the loop unpacks again.
                    display.syncExec(() -> {
                        MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL);

                        error.setMessage(message);
                        int result = error.open();
                        if (result == SWT.CANCEL) {
                            // On Cancel the partly unpacked bridgegate directory is deleted before
                            // aborting. A failed delete is only logged.
                            File installDir = new File(installToDrive, "bridgegate");
                            try {
                                Utils.deleteRecursively(installDir.toPath());
                            } catch (IOException e1) {
                                System.err.println("Could not clean up data from " + installDir.getAbsolutePath());
                            }
                            Utils.abort("Could not expand data", ReturnCode.ERROR_EXPANDING_DATA);
                        }
                    });
                    errors.clear();
                }
            }
            
            // The brand selects a localized installer name under the key "WORKBENCH_INSTALLER_"
            // plus the brand. A missing attribute makes that key end in "null".
            String productBrand = (String) ServerWizardSession.getAttribute("PRODUCT_BRAND");
            
            String clientInstaller = InstallerLocalizedText.getLocalizedString("WORKBENCH_INSTALLER_" + productBrand);
            // Falls back to the default executable name when the lookup gives null or an empty
            // string.
            if (clientInstaller == null || clientInstaller.length() == 0) {
                clientInstaller = "BridgeGateWorkbench.exe";
            }
            
            File bgClient = new File(installFromDrive + File.separator + clientInstaller);
            
            // Unzip the client.
            if (bgClient.exists()) {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_BG_CLIENT"));

                // The installer is placed in the new tree's downloads web app, which is created if
                // needed.
                File targetDir = new File(
                        installToDrive + "bridgegate/server/webapps/downloads");
                targetDir.mkdirs();

                // Copies in 1 MiB chunks. read returns -1 at end of file, which ends the loop, and
                // false opens the target for overwrite rather than append.
                byte[] bytes = new byte[1048576];
                try (FileOutputStream os = new FileOutputStream(new File(targetDir, clientInstaller), false);
                        FileInputStream io = new FileInputStream(bgClient)) {
                    int byteCount;

                    while ((byteCount = io.read(bytes, 0, 1048576)) > -1) {
                        os.write(bytes, 0, byteCount);
                    }
                } catch (Exception e) {
                    // A failed client copy is reported, but extraction still counts as finished.
                    append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT") + " "
                            + e.getMessage());
                }
            } else {
                // A missing client installer is reported, not treated as fatal.
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT") + " "
                        + bgClient.getAbsolutePath() + " not found in CD Install.");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception without a message is printed only to standard error, not to the status
            // text.
            if (e.getMessage() != null) {
                append("" + e.getMessage());
            }
        }

        append("-----" + InstallerLocalizedText.getLocalizedString("LOG_FINISH_UNZIP") + "-----\r\n");
        ServerWizardSession.setAttribute("BG_UPGRADE_FILESEXTRACTED", "TRUE");
    }

    /**
     * Runs on the worker thread after extraction and restoration. It copies old configuration into
     * the new tree, starts MySQL alone to run mysql_upgrade, then starts every service. It records
     * install paths in the system Preferences and finally enables Next or Finish depending on
     * INSTALL_CLIENT. Each stage reports its own errors and the next stage still runs.
     */
    public void performInstall() {
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_BRIDGEGATE"));
        // Configuration from the backup is copied into the new tree before any service is started,
        // so the services start with the restored settings.
        perform9xInstall();

        // startMysqlOnly returns false only when launching NET START threw. In that case the
        // schema upgrade is skipped.
        boolean started = startMysqlOnly();
        if (started) {
            try {
                // Connecting to localhost:3306 with a 30-second limit comes before mysql_upgrade.
                // A ConnectException there leads to the database error dialog instead of the
                // upgrade.
                try (Socket mysqlSocket = Utils.connectToSocket(new InetSocketAddress("localhost", 3306), 30L,
                        TimeUnit.SECONDS)) {

                    // Execute upgrade
                    String processString = installToDrive
                            + "bridgegate/mysql/bin/mysql_upgrade --user root --password=MYSQL_ROOT_PASSWORD";
                    // executeProcess strips the password option from the text it logs, so the
                    // command line shown to the user omits it.
                    executeProcess(processString, "Upgrading MySQL Schema");

                    // MySQL is stopped after the schema upgrade, and startBGServices then starts
                    // it again together with the other services.
                    stopMysql();
                    append("Unable to stop MySql after running mysql_upgrade. You may need to manually restart all services once you exit the Installer.");

                } catch (ConnectException ce) {
                    if (ce.getMessage() != null) {
                        append("Unable to Upgrade MySQL " + ce.getMessage());
                    }

                    final MessageBox err = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                    err.setText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_CREATE_DATABASE"));
                    err.setMessage(InstallerLocalizedText.getLocalizedString("MSG_UNABLE_TO_CREATE_DATABASE"));
                    err.open();
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    // Catches failures of the upgrade or stop step, such as an IOException when
                    // launching the process.
                    append("Unable to Upgrade MySql " + e.getMessage());
                }
            }
        }

        // Every service is started in dependency order. The result is false only when at least one
        // NET START launch threw.
        started = startBGServices();
        if (started) {
            append("BridgeServices restarted.");
        } else {
            append("Unable to restart one or more BridgeServices.");
        }

        append(InstallerLocalizedText.getLocalizedString("LOG_FINISH_BG9X_UPGRADE"));

        // preset these entries no matter if the Workbench get's installed or not
        Preferences prefs = Preferences.systemRoot().node("/bridgegate/server/install");
        if (prefs != null) {
            prefs.put("INSTALL_DRIVE", installToDrive);
        }
        prefs = Preferences.systemRoot().node("/bridgegate/client/11.0");
        if (prefs != null) {
            prefs.put("ACCOUNT_ROOT_DIR", installToDrive + "bridgegate/accounts");
            prefs.put("DATA_ARCHIVE", installToDrive + "bridgegate/data_archive");
            prefs.put("PGP_EXE", installToDrive + "bridgegate/PGP/pgp.exe");
        }

        // remove installed flags
        try {
            // These removals depend on startServices having put the *_COMPLETE flags into props
            // for each service it launched. SERVER_COMPLETE has no matching removal here.
            if ("TRUE".equals(props.get("MYSQL_COMPLETE"))) {
                props.remove("INSTALL_MYSQL");
            }
            if ("TRUE".equals(props.get("FTP_COMPLETE"))) {
                props.remove("INSTALL_FTP_SERVER");
            }
            if ("TRUE".equals(props.get("SSH_COMPLETE"))) {
                props.remove("INSTALL_SSH");
            }
            if ("TRUE".equals(props.get("AS2_COMPLETE"))) {
                props.remove("INSTALL_AS2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The restored bg_service.conf is checked. A false result adds the GC recommendation,
            // and an exception is reported as a failed check.
            if (!Utils
                    .checkGCSettings(((String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION")) + File.separator
                            + "bin/bg_service.conf")) {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("MSG_RECOMMEND_GC"));
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                append(InstallerLocalizedText.getLocalizedString("LBL_GC_CHECK_FAILED") + " " + e.getMessage());
            }
        }

        // Enable the next or the finish button
        display.asyncExec(() -> {
            // Runs on the UI thread. append called here goes through syncExec on that same thread,
            // which executes immediately.
            if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else {
                btnFinish.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_FINISH"));
            }
        });

        // Set right after the button update is queued, so the flag may be visible before the
        // button is actually enabled.
        ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
    }

    public static String makePathConsistant(String path) {
        String prefix = "";
        // keep a leading UNC prefix
        if (path.startsWith("\\\\")) {
            prefix = "\\\\";
            path = path.substring(2);
        }

        // ensure dir separator is consistent
        while (path.contains("//")) {
            // Repeated replace calls handle runs such as "///", which becomes "//" on the first
            // pass and "/" on the second.
            path = path.replace("//", "/");
        }
        while (path.contains("\\\\")) {
            // A pair of backslashes becomes a single slash, so a\\b gives a/b, not a//b.
            path = path.replace("\\\\", "/");
        }
        while (path.contains("\\")) {
            path = path.replace("\\", "/");
        }

        // Add back any leading slashes
        path = prefix + path;

        return path;
    }

    /**
     * Brings the previous installation's settings into the freshly unpacked tree, with each part
     * in its own try so one failure does not stop the rest. It copies a fixed list of config files
     * and the deployed web apps other than ROOT, downloads and update. It then patches the version
     * and archive attributes of bridgegate.xml and copies the X.509 keystore folder named in the
     * old bridgegate.xml.
     */
    private void perform9xInstall() {
        append("\r\nperform9xInstall");

        String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
        String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
        // Paths are relative to both roots. A file absent from the backup is skipped and the
        // unpacked version stays.
        String[] desired_files = { "conf/bridgegate.xml", "conf/BGLic.xml", "conf/lic.keystore", "conf/log4j.xml",
                "conf/urlrewrite.xml", "server/conf/logging.properties",
                "server/conf/server.xml", "bin/bg_service.conf", "bin/bg_as2_service.conf",
                "bin/bg_ftp_service.conf", "bin/bg_ssh_service.conf" };

        // conf dir
        try {
            File confDir = new File(bgInstallLocation + File.separator + "conf");
            if (!confDir.exists()) {
                confDir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            File confDir = new File(bgInstallLocation + File.separator + "conf");
            if (!confDir.exists()) {
                confDir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // mkdir creates only the last level, so this needs the server directory to exist
            // already, as it does once the archives have unpacked.
            File serverConfDir = new File(bgInstallLocation + File.separator + "server" + File.separator + "conf");
            if (!serverConfDir.exists()) {
                serverConfDir.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            for (String desired_file : desired_files) {
                try {
                    File srcDir = new File(bgBackupLocation + File.separator + desired_file);
                    File dstDir = new File(bgInstallLocation + File.separator + desired_file);

                    // Each file has its own try, so one failed copy does not stop the remaining
                    // ones.
                    if (srcDir.exists()) {
                        ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_FILE") + " "
                                + dstDir.getAbsolutePath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // copy the legacy deployed apps into the webapps location
        // and its directory structure.

        File dstWebappDir = new File(bgInstallLocation + File.separator + "server/webapps");
        if (!dstWebappDir.exists()) {
            dstWebappDir.mkdir();
        }

        // ROOT, downloads and update apps are skipped
        File srcWebappDir = new File(bgBackupLocation + File.separator + "server/webapps");
        if (srcWebappDir.exists()) { // its okay if it doesn't exist, its not required anymore.
            // Each entry is copied in its own try, directories with copyDirectory and plain files
            // with copyFile.
            File[] files = srcWebappDir.listFiles();
            for (File file : files) {
                try {
                    // Names are compared case-insensitively, so "Root" or "Downloads" are skipped
                    // as well.
                    if (file != null && !"ROOT.war".equalsIgnoreCase(file.getName())
                            && !"ROOT".equalsIgnoreCase(file.getName())
                            && !"downloads".equalsIgnoreCase(file.getName())
                            && !"update".equalsIgnoreCase(file.getName())
                            && !"update.war".equalsIgnoreCase(file.getName())) {
                        if (file.isDirectory()) {
                            ServerWizardSession.copyDirectory(file, new File(
                                    dstWebappDir.getAbsolutePath() + File.separator + file.getName()));
                        } else {
                            ServerWizardSession.copyFile(file.getAbsolutePath(),
                                    dstWebappDir.getAbsolutePath() + File.separator + file.getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // update the new bridgegate.xml with a Version 9.0 line.
        try {
            // This is the bridgegate.xml the copy loop above restored from the backup, when the
            // backup had one. It is read fully into memory and then overwritten.
            File file = new File(installToDrive + "bridgegate/conf/bridgegate.xml");
            StringBuilder content = new StringBuilder();

            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                while ((s = bin.readLine()) != null) {

                    // Any line containing the version tag is replaced whole by a fixed 9.0 opening
                    // tag, so other text on that line is dropped.
                    if (s.contains("<BRIDGEGATE VERSION=")) {
                        String line = "<BRIDGEGATE VERSION=\"9.0\">";
                        content.append(line).append("\n");
                    } else if (s.contains("<DB_ARCHIVE")) {
                        // Both attributes present means the line is kept as is. Otherwise the
                        // missing ones are inserted before "/>". For example, <DB_ARCHIVE
                        // ACTIVE_TRANSACTION_LOCATION="x"/> gains
                        // HISTORICAL_TRANSACTION_LOCATION="/bridgegate/db_history/backup" and ends
                        // with " />".
                        if (s.contains("ACTIVE_TRANSACTION_LOCATION") && s.contains("HISTORICAL_TRANSACTION_LOCATION")) {
                            content.append(s).append("\n");
                        } else {
                            // Assumes the element closes with "/>" on the same line. Without it,
                            // indexOf gives -1 and substring throws, the outer catch reports it,
                            // and the file is left unwritten.
                            int closeTagStartInt = s.indexOf("/>");

                            // trim also drops the line's leading indentation.
                            String tmpStr = s.substring(0, closeTagStartInt).trim();
                            content.append(tmpStr);

                            if (!s.contains("ACTIVE_TRANSACTION_LOCATION")) {
                                content.append(" ACTIVE_TRANSACTION_LOCATION=\"/bridgegate/db_history\"");
                            }
                            if (!s.contains("HISTORICAL_TRANSACTION_LOCATION")) {
                                content.append(" HISTORICAL_TRANSACTION_LOCATION=\"/bridgegate/db_history/backup\"");
                            }
                            content.append(" />").append("\n");
                        }
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            // FileWriter truncates the file and uses the platform charset. Every line is written
            // back ending in "\n", whatever the original line endings were.
            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String results = content.toString();
                bos.write(results);
                bos.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
            append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_BRIDEGATE_CONFIG_FILE") + " "
                    + e.getMessage());
        }

        // restore x509 legacy certificate installs and associated resources.
        try {
            append("\nDocumentBuilderFactory parsing bridgegate.xml");

            String x509CertsLocation = null;
            Document doc;
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // do not resolve external entities
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            // The keystore location is read from the backup's bridgegate.xml, not the rewritten
            // one.
            File bgXmlFile = new File(bgBackupLocation + File.separator + "conf/bridgegate.xml");
            append("\n\rbgXmlFile=" + bgXmlFile.getAbsolutePath());
            if (bgXmlFile.exists()) {
                doc = docBuilder.parse(bgXmlFile);
                doc.getDocumentElement().normalize();
                // Only direct children of the root element are scanned, and the first
                // X509_KEYSTORE element (name compared case-insensitively) wins. If that element
                // lacks PATH_TO_KEYSTORE, getNamedItem gives null and the Throwable catch below
                // absorbs the NullPointerException.
                NodeList info = doc.getDocumentElement().getChildNodes();
                for (int x = 0; x < info.getLength(); x++) {
                    if (info.item(x).getNodeType() == Node.ELEMENT_NODE
                            && info.item(x).getNodeName().equalsIgnoreCase("X509_KEYSTORE")) {
                        // get the X509 x509CertsLocation location
                        x509CertsLocation = info.item(x).getAttributes().getNamedItem("PATH_TO_KEYSTORE")
                                .getNodeValue();
                        break;
                    }
                }
            }
            append("\n\rx509CertsLocation=" + x509CertsLocation);

            if (x509CertsLocation != null) {
                // replace the x509CertsLocation slashes correctly.
                x509CertsLocation = makePathConsistant(x509CertsLocation);

                // Skip this one if it targets the existing default java cert file.
                if (!x509CertsLocation.contains("java/jre")) {

                    // The location is turned into an absolute path, which resolves a relative
                    // value against the working directory before the next steps trim it.
                    File certsPath = new File(x509CertsLocation);
                    x509CertsLocation = makePathConsistant(certsPath.getAbsolutePath()); // get the absolute
                    // path for
                    // clarification

                    if (x509CertsLocation.contains(":")) {
                        // Cuts the drive prefix and the separator after the colon. For example,
                        // C:/bridgegate/certs/keystore.jks becomes bridgegate/certs/keystore.jks.
                        x509CertsLocation = x509CertsLocation.substring(x509CertsLocation.indexOf(":") + 2);
                    }

                    append("\n\rx509CertsLocation=" + x509CertsLocation);

                    if (x509CertsLocation.startsWith("/")) {
                        x509CertsLocation = x509CertsLocation.substring(1);
                    }

                    if (x509CertsLocation.contains("/")) {
                        // Drops the first folder, which is the install root name, so the example
                        // becomes certs/keystore.jks.
                        x509CertsLocation = x509CertsLocation.substring(x509CertsLocation.indexOf("/") + 1);
                    }

                    if (x509CertsLocation.contains("/")) {
                        // Keeps only the next folder name, so the example ends as "certs". That
                        // folder is then copied from the backup root to the install root.
                        x509CertsLocation = x509CertsLocation.substring(0, x509CertsLocation.indexOf("/"));
                    }

                    append("\n\rx509CertsLocation=" + x509CertsLocation);

                    File dstX509Dir = new File(bgInstallLocation + File.separator + x509CertsLocation);
                    if (!dstX509Dir.exists()) {
                        // The target folder is created even when the backup has nothing to copy
                        // into it.
                        dstX509Dir.mkdirs();
                    }
                    append("\r\n" + dstX509Dir.getAbsolutePath());

                    File srcX509Dir = new File(bgBackupLocation + File.separator + x509CertsLocation);
                    append("\r\nsrcX509Dir=" + srcX509Dir.getAbsolutePath());
                    if (srcX509Dir.exists()) {
                        try {
                            if (srcX509Dir.isDirectory()) {
                                File[] files = srcX509Dir.listFiles();
                                for (File file : files) {
                                    try {
                                        append("\r\nfile to copy=" + file.getAbsolutePath());
                                        if (file.isDirectory()) {
                                            ServerWizardSession.copyDirectory(file, new File(
                                                    dstX509Dir.getAbsolutePath() + File.separator + file.getName()));
                                        } else {
                                            ServerWizardSession.copyFile(file.getAbsolutePath(),
                                                    dstX509Dir.getAbsolutePath() + File.separator + file.getName());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } // end for
                            } else {
                                // When the location names a single file rather than a folder, that
                                // file is copied into the target folder under its own name.
                                ServerWizardSession.copyFile(srcX509Dir.getAbsolutePath(), dstX509Dir.getAbsolutePath()
                                        + File.separator + srcX509Dir.getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    append("\n\r***********************************");
                    append(
                            "\n\rSkipping restore of x509 certificates since it is the default java cacert x509CertsLocation="
                                    + x509CertsLocation);
                    append(
                            "\n\rIf you previously modified the cacerts file you will need to do that again to the new java cacerts file.");
                    append("\n\r***********************************");
                }
            } // end if x509CertsLocation
        } catch (Throwable t) {
            // Catching Throwable means a malformed keystore entry in the old file cannot stop the
            // rest of the install.
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    private void executeProcessBuilder(ProcessBuilder pb, String inputPath, String beginningStatus) {
        String s;
        if (inputPath != null) {
            System.out.println("Executing " + inputPath);
            append(inputPath);
            // Input redirection has to be configured before start, which is why it comes before
            // pb.start.
            pb.redirectInput(new File(inputPath));
        }

        try {
            Process p = pb.start();
            DataInputStream stdOut = new DataInputStream(p.getInputStream());
            DataInputStream stdErr = new DataInputStream(p.getErrorStream());

            StringBuilder stdOutBuff = new StringBuilder();
            stdOutBuff.append(beginningStatus).append("\r\n");
            BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
            while ((s = procOutRdr.readLine()) != null) {
                append(s);
                System.out.println(s);
            }
            procOutRdr.close();

            BufferedReader procErrRdr = new BufferedReader(new InputStreamReader(stdErr));
            while ((s = procErrRdr.readLine()) != null) {
                append(s);
            }
            procErrRdr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a command line through Runtime.exec and echoes it with any password option removed. It
     * relays standard output and standard error to the status text, then waits up to 600 seconds.
     * A non-zero exit status raises nothing, so callers see an exception only when launching or
     * reading the streams fails.
     */
    private void executeProcess(String command, String beginningStatus) throws Exception {
        try {
            String tmpStr = command;
            // For "tool --password=secret --x", idx1 points at "password" and idx2 at the
            // following space, so the logged text is "tool -- --x". If no space follows,
            // substring(-1) throws and the empty catch skips logging the command at all.
            if (tmpStr.toLowerCase().contains("password")) {
                int idx1 = tmpStr.toLowerCase().indexOf("password");
                int idx2 = tmpStr.toLowerCase().indexOf(" ", idx1);
                tmpStr = command.substring(0, idx1);
                tmpStr += command.substring(idx2);
            }
            System.out.println("Executing " + tmpStr);
            append(tmpStr);
        } catch (Exception e) {
            // ignore exceptions in this instance
        }

        Runtime r = Runtime.getRuntime();
        Process p = r.exec(command);
        DataInputStream stdOut = new DataInputStream(p.getInputStream());
        DataInputStream stdErr = new DataInputStream(p.getErrorStream());
        String s;

        StringBuilder stdOutBuff = new StringBuilder();
        stdOutBuff.append(beginningStatus).append("\r\n");
        BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
        while ((s = procOutRdr.readLine()) != null) {
            // Output lines that mention a password in any case are left out of both the status
            // text and standard output.
            if (!s.toLowerCase().contains("password")) {
                append(s);
                System.out.println(s);
            }
        }
        procOutRdr.close();

        BufferedReader procErrRdr = new BufferedReader(new InputStreamReader(stdErr));
        while ((s = procErrRdr.readLine()) != null) {
            append(s);
        }
        procErrRdr.close();
        // The result of the timed wait is not used. A process still running after 600 seconds is
        // left running and the method returns normally.
        p.waitFor(600L, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unused")
    private void executeProcess(String command, String beginningStatus, String endingStatus) throws Exception {
        System.out.println("Executing " + command);
        append(command);
        Runtime r = Runtime.getRuntime();
        Process p = r.exec(command);

        DataInputStream stdOut = new DataInputStream(p.getInputStream());
        DataInputStream stdErr = new DataInputStream(p.getErrorStream());

        String s;

        StringBuilder stdOutBuff = new StringBuilder();
        stdOutBuff.append(beginningStatus).append("\r\n");

        BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
        while ((s = procOutRdr.readLine()) != null) {
            stdOutBuff.append(s);
        }
        System.out.println(stdOutBuff.toString());
        append(stdOutBuff.toString());
        procOutRdr.close();

        StringBuilder stdErrBuff = new StringBuilder();
        BufferedReader procErrRdr = new BufferedReader(new InputStreamReader(stdErr));
        while ((s = procErrRdr.readLine()) != null) {
            stdErrBuff.append(s);
        }
        if (stdErrBuff.length() == 0) {
            stdErrBuff.append(endingStatus);
        }
        System.out.println(stdErrBuff.toString());
        append(stdErrBuff.toString());
        procErrRdr.close();
    }

    void append(final String s) {
        // Plain status lines are not marked as errors, so the text colour is left unchanged.
        append(s, false);
    }

    /**
     * Prints to standard output and, when there is a display, blocks in syncExec until the line is
     * added. It can therefore be called from the worker thread or the UI thread. An error line
     * turns the whole status text dark red, and it stays that colour for later lines.
     */
    void append(final String s, final boolean isError) {
        System.out.println(s);

        if (display != null) {
            display.syncExec(() -> {
                if (!txtStatus.isDisposed()) {
                    lblStatus.setText(s);
                    txtStatus.setText((txtStatus.getText() + s + "\r\n"));
                    // Selecting the last two characters, normally the appended "\r\n", scrolls the
                    // text to its end.
                    txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());

                    if (isError) {
                        txtStatus.setForeground(display.getSystemColor(SWT.COLOR_DARK_RED));
                    }
                }
            });
        }
    }

    /**
     * Stops the services, then moves the current install directory aside to a sibling named
     * root_<BG_JAR_VERSION>_<timestamp>. It tries File.renameTo first and Files.move if that
     * fails. Only a successful move returns true, after which my.cnf is backed up. A failed move
     * sets UPGRADE_ERROR, while an exception elsewhere returns false without setting it.
     */
    public boolean doUpgrade() {
        boolean upgraded = false;

        append(InstallerLocalizedText.getLocalizedString("LBL_BACKUP_EXISTING_FILES"));
        // The pattern gives a two-digit year through seconds followed by the numeric zone offset.
        // Runs at least a second apart therefore get distinct backup names.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssZ");
        String bg_version = props.get("BG_JAR_VERSION");

        String rootDir = "/bridgegate";

        String appRootDirParam = props.get("DRIVE_LETTER");

        try {
            if (stopBGServices()) {
                try {
                    if (appRootDirParam == null) {
                        appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
                        if (appRootDirParam == null) {
                            appRootDirParam = "/bridgegate/";
                        }
                    }

                    appRootDirParam = appRootDirParam.replace('\\', '/');
                    appRootDirParam = appRootDirParam + rootDir;

                    String appRootDir = appRootDirParam;
                    File file = new File(appRootDir);
                    // Both paths are stored before the move is attempted, because the worker
                    // thread and later steps read them from the session.
                    ServerWizardSession.setAttribute("BG_INSTALL_LOCATION", file.getAbsolutePath());
                    File file2 = new File(appRootDir + "_" + bg_version + "_" + formatter.format(new Date()));
                    ServerWizardSession.setAttribute("BG_BACKUP_LOCATION", file2.getAbsolutePath());

                    append("\r\nBG_INSTALL_LOCATION=" + file.getAbsolutePath());
                    append("\r\nBG_BACKUP_LOCATION=" + file2.getAbsolutePath());

                    // chmod is started on the tree before the rename, and the method does not wait
                    // for it to finish.
                    chmod777(file);

                    boolean success = false;
                    try {
                        // renameTo reports most failures by returning false. The catches below
                        // only log, leaving success false.
                        success = file.renameTo(file2);
                    } catch (SecurityException e) {
                        System.out.println("SecurityException thrown while attempting to rename "
                                + file.getAbsolutePath() + " to " + file2.getAbsolutePath());
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        System.out.println("NullPointerException thrown while attempting to rename "
                                + file.getAbsolutePath() + " to " + file2.getAbsolutePath());
                        e.printStackTrace();
                    } catch (Exception e) {
                        System.out.println(
                                "Exception thrown while attempting to rename " + file.getAbsolutePath() + " to "
                                        + file2.getAbsolutePath());
                        e.printStackTrace();
                    }

                    if (!success) {
                        Path sourcePath = Paths.get(file.getAbsolutePath());
                        Path destinationPath = Paths.get(file2.getAbsolutePath());
                        System.out.println("java.io.file.renameTo() failed.\r\n"
                                + "Attempting to use java.nio.Files.move() to move "
                                + sourcePath + " to " + destinationPath);
                        try {
                            // REPLACE_EXISTING is passed, and success means the destination exists
                            // once the move returns. Each exception type is only logged and leaves
                            // success false.
                            success = Files.exists(Files.move(sourcePath, destinationPath,
                                    StandardCopyOption.REPLACE_EXISTING));
                        } catch (UnsupportedOperationException e) {
                            System.out.println("UnsupportedOperationException thrown while attempting to rename "
                                    + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (FileAlreadyExistsException e) {
                            System.out.println("FileAlreadyExistsException thrown while attempting to rename "
                                    + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (DirectoryNotEmptyException e) {
                            System.out.println("DirectoryNotEmptyException thrown while attempting to rename "
                                    + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (AtomicMoveNotSupportedException e) {
                            System.out.println("AtomicMoveNotSupportedException thrown while attempting to rename "
                                    + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (IOException e) {
                            System.out.println("IOException thrown while attempting to rename "
                                    + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            System.out.println("SecurityException thrown while attempting to rename "
                                    + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        }
                    }

                    if (!success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_FAILED"));
                    }

                    if (success) {

                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_COMPLETED") + " "
                                + file2.getAbsolutePath());

                        upgraded = true;
                        // my.cnf is backed up only after a successful move, because its copy goes
                        // inside the backup tree.
                        backupMycnf();

                    } else {
                        append("\r\n\r\nFailed to rename " + file.getAbsolutePath() + " to "
                                + file2.getAbsolutePath());
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BACKUP_FAILED"));
                        ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
                        upgraded = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (upgraded) {
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", "TRUE");
        } else {
            // The flag is cleared to null rather than "FALSE" when the upgrade did not happen.
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", null);
        }

        return upgraded; // return true if success, false if not.
    }

    /**
     * Copies c:/my.cnf into the backup's mysql folder with a version and timestamp suffix.
     * MYCNF_BACKUP_LOCATION is stored as a File, not a String, even when no source file exists.
     * BG_UPGRADE_MYCNFBACKEDUP is set whether or not a copy was made.
     */
    public void backupMycnf() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssZ");
            String bg_version = props.get("BG_JAR_VERSION");

            String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");

            File srcDir = new File("c:/my.cnf");
            File dstDir = new File(bgBackupLocation + "/mysql/my.cnf_" + bg_version + "_" + formatter.format(new Date()));

            ServerWizardSession.setAttribute("MYCNF_BACKUP_LOCATION", dstDir);

            if (srcDir.exists()) {
                boolean success = ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                if (success) {
                    append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_MYCNF_BACKUP_CMPLTD")
                            + dstDir.getAbsolutePath());
                } else {
                    append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_MYCNF_BACKUP_FAILED"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        ServerWizardSession.setAttribute("BG_UPGRADE_MYCNFBACKEDUP", "TRUE");
    }

    /**
     * dst is the new install tree and src the backup. Data directories are moved back by rename,
     * and user-content directories are copied recursively. Any failure sets UPGRADE_ERROR, which
     * makes the UI loop show the restoration warning and return to the main installer.
     */
    public void restoreBGDirs(File dst, File src) {
        try {
            // move dirs

            String[] move_dirs = { "mysql/data", "data_archive", "data_history", "db_history" };

            // These directories are moved, not copied. Any folder of the same name in the new tree
            // is deleted first and the backup's folder is renamed into place, so the backup no
            // longer holds them afterwards.
            for (String moveDir : move_dirs) {
                try {
                    File srcDir = new File(src.getAbsolutePath() + File.separator + moveDir);
                    File dstDir = new File(dst.getAbsolutePath() + File.separator + moveDir);

                    if (srcDir.exists()) {
                        if (dstDir.exists()) {
                            ServerWizardSession.deleteDirectory(dstDir);
                            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_40_DIR_DEL") + " "
                                    + dstDir.getAbsolutePath());
                        }

                        append(InstallerLocalizedText.getLocalizedString("LBL_MOVE_ORIGNL_DIR") + " "
                                + dstDir.getAbsolutePath());
                        append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));
                        srcDir.renameTo(dstDir);
                        append(InstallerLocalizedText.getLocalizedString("LBL_RESTORE_COMPLETED"));
                    }
                } catch (Exception e) {
                    ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
                    e.printStackTrace();
                }
            } // end for

            // These directories are merged by copyDirectory into any existing destination, so
            // files from the new distribution that are missing in the backup remain.
            String[] copy_dirs = { "accounts", "FTPServer", "AS2Server", "ext" };

            for (String copyDir : copy_dirs) {
                try {
                    File srcDir = new File(src.getAbsolutePath() + File.separator + copyDir);
                    File dstDir = new File(dst.getAbsolutePath() + File.separator + copyDir);

                    if (srcDir.exists()) {
                        // Creates the install root itself when missing, so copyDirectory can
                        // create the child directory under it.
                        if (!dst.exists()) {
                            dst.mkdir();
                        }

                        append(InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + " "
                                + dstDir.getAbsolutePath());
                        append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));

                        copyDirectory(srcDir, dstDir);

                        append(InstallerLocalizedText.getLocalizedString("LBL_RESTORE_COMPLETED"));
                    }
                } catch (Exception e) {
                    ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
                    e.printStackTrace();
                    append("\r\n" + e.getMessage(), true);
                }
            } // end for

            // copyDirectory reports its failures through BG_UPGRADE_COPYDIR_FAILED instead of
            // throwing, and this converts that flag into UPGRADE_ERROR.
            if (ServerWizardSession.getAttribute("BG_UPGRADE_COPYDIR_FAILED") != null) {
                ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
            }

        } catch (Exception e) {
            ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
            e.printStackTrace();
        }
    }

    private boolean stopMysql() {
        String[] desired_processes = { "MYSQL" };
        return stopServices(desired_processes);
    }

    /**
     * Dependent services come first and MySQL last, the reverse of the order in startBGServices.
     */
    private boolean stopBGServices() {
        String[] desired_processes = {
                "BridgeGate FTP Server",
                "BridgeGate SFTP Server (SSH)",
                "BridgeGate AS2 Server",
                "BridgeGate",
                "MYSQL" };
        return stopServices(desired_processes);
    }

    /**
     * Runs NET STOP for each name in order. A service counts as handled when NET STOP writes
     * nothing to standard error, or when its error text says the service is not started, does not
     * exist or the name is invalid. Other error output causes a 30-second sleep and another
     * attempt. loopCnt is declared outside the loop over names, so the three retries are one
     * budget shared by the whole list.
     */
    private boolean stopServices(String[] desired_processes) {
        boolean stoppedAll = true;
        try {
            boolean looping = true;
            int loopCnt = 0;
            for (String desired_process : desired_processes) {
                try {
                    boolean stopped = false;
                    while (true) {
                        System.out.println("attempting to stop " + desired_process + " process... ");
                        Process p = Runtime.getRuntime().exec("NET STOP \"" + desired_process + "\"");
                        BufferedReader stdInput = new BufferedReader(
                                new InputStreamReader(p.getInputStream()));
                        BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                        int loopMax = 3;
                        // Each read() consumes one character, so the first line checked below is
                        // missing its first character. The phrase checks still match because they
                        // look for substrings.
                        if ((stdError.read() > -1) && (loopCnt < loopMax)) {
                            boolean isTerminated = false;
                            String ln;
                            while ((ln = stdError.readLine()) != null) {
                                if (ln.toLowerCase().contains("service is not started")
                                        || ln.toLowerCase().contains("service does not exist")
                                        || ln.toLowerCase().contains("service name is invalid")) {
                                    System.out.println(ln);
                                    isTerminated = true;
                                    break;
                                }
                            }
                            if (isTerminated) {
                                stopped = true;
                                break;
                            }
                            // With loopMax 3, the first failure prints 3 tries left, then 2, then
                            // 1. After that this branch is no longer taken.
                            int cnt = (loopMax - loopCnt);
                            System.out.println("couldn't stop the " + desired_process + " process, tries left: " + cnt);
                            try {
                                int sysWaitTime = 30000;
                                Thread.sleep(sysWaitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loopCnt++;
                        } else if (stdError.read() == -1) {
                            String s;
                            while ((s = stdInput.readLine()) != null) {
                                System.out.println(s);
                            }
                            break;
                        } else {
                            // Retries are exhausted. The remaining error output is printed and the
                            // loop moves to the next service without a status-text message.
                            System.out
                                    .println("couldn't stop the " + desired_process + " process, maximum tries reached...");
                            String s;
                            while ((s = stdError.readLine()) != null) {
                                System.out.println(s);
                            }
                            break;
                        }
                    }

                } catch (IOException ioe) {
                    // An I/O failure for one service is reported and the loop carries on with the
                    // next name.
                    ioe.printStackTrace();
                    append("\r\n" + ioe.getMessage(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("\r\n" + e.getMessage(), true);
        }
        return stoppedAll;
    }

    private boolean startMysqlOnly() {
        String[] desired_processes = { "MYSQL" };
        return startServices(desired_processes);
    }

    private boolean startBGServices() {
        // Top entry is needed by the subsequent services.
        String[] desired_processes = { "MYSQL", "BridgeGate", "BridgeGate FTP Server", "BridgeGate SFTP Server (SSH)",
                "BridgeGate AS2 Server" };
        return startServices(desired_processes);
    }

    /**
     * Issues NET START for each name through executeProcess. When a launch returns without
     * exception, the matching *_COMPLETE flag is recorded in props for performInstall. A service
     * that was already running or failed to start still gets its flag, because executeProcess
     * ignores exit status. Only an exception clears startedAll.
     */
    private boolean startServices(String[] desired_processes) {
        boolean startedAll = true;
        try {
            for (String desired_process : desired_processes) {
                try {
                    String processString = "NET START \"" + desired_process + "\"";
                    executeProcess(processString, "Starting " + desired_process + " service.");

                    if ("MYSQL".equals(desired_process)) {
                        props.put("MYSQL_COMPLETE", "TRUE");
                    }
                    if ("BridgeGate".equals(desired_process)) {
                        props.put("SERVER_COMPLETE", "TRUE");
                    }

                    if ("BridgeGate FTP Server".equals(desired_process)) {
                        props.put("FTP_COMPLETE", "TRUE");
                    }
                    if ("BridgeGate SFTP Server (SSH)".equals(desired_process)) {
                        props.put("SSH_COMPLETE", "TRUE");
                    }
                    if ("BridgeGate AS2 Server".equals(desired_process)) {
                        props.put("AS2_COMPLETE", "TRUE");
                    }
                } catch (Exception e) {
                    startedAll = false;
                    if (e.getMessage() != null) {
                        append("Error starting " + desired_process + " service. " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startedAll;
    }

    void updateLabel(final String message) {
        if (display == null) {
            System.out.println(message);
        } else {
            // asyncExec does not block, so unzip's per-entry updates do not hold up the worker
            // thread.
            display.asyncExec(() -> {
                System.out.println(message);
                lblStatus.setText(message);
            });
        }
    }

    /**
     * Extracts every entry of the stream under destination and returns the problems as a list
     * instead of throwing. An empty list means success. A failed file write is recorded and
     * extraction continues with the next entry, while a failure reading the archive stops
     * extraction. The stream is closed, through the ZipInputStream, only when the destination
     * check passes.
     */
    List<IOException> unzip(InputStream zipFile, File destination) {
        List<IOException> errors = new ArrayList<>();

        if (!destination.exists()) {
            errors.add(new IOException("The target location " + destination.getAbsolutePath() + " does not exist.\n"));
        } else if (!destination.isDirectory()) {
            append("The target location " + destination.getAbsolutePath() + " is not a directory.\n");
            errors.add(new IOException("The target location " + destination.getAbsolutePath() + " does not exist.\n"));
        }

        if (errors.isEmpty()) {
            try (ZipInputStream zip = new ZipInputStream(zipFile);) {
                for (ZipEntry ze = zip.getNextEntry(); ze != null; ze = zip.getNextEntry()) {
                    String fileName = ze.getName();
                    // Entry names are resolved against destination as given, including their
                    // subfolders.
                    File newFile = new File(destination, fileName);

                    if (ze.isDirectory()) {
                        if (!newFile.exists()) {
                            String message = "Creating directory " + newFile.getAbsolutePath();
                            updateLabel(message);
                            newFile.mkdirs();
                        }
                    } else {
                        // Parent folders are created here because an archive may list a file
                        // before, or without, its directory entry.
                        new File(newFile.getParent()).mkdirs();
                        updateLabel("Installing file: " + newFile.getAbsolutePath());
                        byte[] buffer = new byte[1024];
                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            for (int len = zip.read(buffer); len > 0; len = zip.read(buffer)) {
                                fos.write(buffer, 0, len);
                            }
                        } catch (IOException e) {
                            String error = "Could not expand installation file: " + newFile.getAbsolutePath();
                            System.err.println(error);
                            updateLabel(error);
                            errors.add(new IOException(error, e));
                        }
                    }
                }
            } catch (IOException e) {
                String error = "Could not expand zip file";
                System.err.println(error);
                updateLabel(error);
                errors.add(new IOException(error, e));
            }
        }
        return errors;
    }

    private void showError(String message) {

        // Opens a modal dialog, so it must run on the UI thread. The event loop is its only
        // caller.
        MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
        mb.setMessage(message);
        System.err.println(message);
        mb.open();
    }

    // does a recursive copy of all files in srcDir to dstDir.
    public void copyDirectory(File srcDir, File dstDir) {
        // Directories are created, or chmod'ed when they already exist, and each child is handled
        // by a recursive call. Anything else, including a missing source, takes the file branch.
        // Errors are not thrown; they set BG_UPGRADE_COPYDIR_FAILED and are appended in red.
        try {
            if (srcDir != null && srcDir.isDirectory() && dstDir != null) {
                if (!dstDir.exists()) {

                    dstDir.mkdirs();

                } else {
                    chmod777(dstDir);
                }

                String[] children = srcDir.list();
                if (children != null) {
                    for (String aChildren : children) {
                        try {
                            if (aChildren != null) {
                                copyDirectory(new File(srcDir, aChildren),
                                        new File(dstDir, aChildren));
                            }
                        } catch (Exception e) {
                            append("\r\n" + e.getMessage(), true);
                        }
                    }
                }
            } else {
                chmod777(dstDir);
                // copyFileNIO2 reports its own errors without throwing, so success is judged from
                // the destination. If it is missing or empty afterwards, the stream copy runs,
                // which for a truly empty source just rewrites the empty file.
                copyFileNIO2(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());

                if (!dstDir.exists() || (dstDir.length() == 0)) {
                    copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            ServerWizardSession.setAttribute("BG_UPGRADE_COPYDIR_FAILED", "TRUE");
            e.printStackTrace();
            append("\r\n error copying from " + (srcDir != null ? srcDir.getAbsolutePath() : "null") +
                    " to " + (dstDir != null ? dstDir.getAbsolutePath() : "null") +
                    "\r\n" + e.getMessage(), true);
        }

    }

    /**
     * Copies in 1 KB chunks until read returns -1. It closes neither stream, so the caller owns
     * both.
     */
    public void copyFile(InputStream is, OutputStream os) throws Exception {
        byte[] bytes = new byte[1024];
        int byteCount;

        while ((byteCount = is.read(bytes, 0, 1024)) > -1) {
            os.write(bytes, 0, byteCount);
        }
    }

    /**
     * Both streams are closed by try-with-resources, and opening FileOutputStream truncates an
     * existing target.
     */
    public void copyFile(String fromFileName, String toFileName) throws Exception {
        try (FileInputStream io = new FileInputStream(fromFileName);
                FileOutputStream fo = new FileOutputStream(toFileName)) {
            copyFile(io, fo);
        }
    }

    /**
     * REPLACE_EXISTING lets the copy overwrite a file already unpacked from the archives.
     */
    public void copyFileNIO2(String fromFileName, String toFileName) {
        try {
            Path copyTo = Paths.get(toFileName);
            Path copyFrom = Paths.get(fromFileName);
            Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            e.printStackTrace();
            append("\r\n error copying from " + fromFileName + " to " + toFileName +
                    "\r\n" + e.getMessage(), true);
        }

    }

    public void chmod777(File dir) {
        chmod777(dir, dir);
    }

    public void chmod777(File installDir, File dstDir) {
        try {
            if (dstDir != null && dstDir.exists() && installDir != null) {

                // This local name hides the field and holds only the letter before the colon. A
                // path without ':' makes indexOf return -1 and substring throw, which the outer
                // catch reports.
                String installToDrive = installDir.getAbsolutePath().substring(0,
                        installDir.getAbsolutePath().indexOf(':'));

                String processString = installToDrive + ":\\bridgegate\\utils\\chmod.exe -R 777 "
                        + dstDir.getAbsolutePath();
                try {
                    System.out.println("Executing " + processString);
                    Runtime r = Runtime.getRuntime();
                    r.exec(processString);
                } catch (Exception e) {
                    e.printStackTrace();
                    append("\r\n error Executing " + processString +
                            "\r\n" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("\r\n error chmod777 installDir=" + installDir + " dstDir=" + dstDir +
                    "\r\n" + e.getMessage(), true);
        }
    }
}
