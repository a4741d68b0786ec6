/*
 * Drives the server-install progress page. It builds an SWT window, then starts a worker thread
 * that extracts the setup archives, optionally backs up an existing install first for an upgrade,
 * rewrites the database and XML configuration, and registers and starts Windows services. Every
 * step reports into a read-only log through append. The UI thread stays in an event loop until the
 * shell is disposed, and the worker reaches widgets only through asyncExec or syncExec. The shared
 * props map carries the wizard's choices in and is rewritten along the way, and session attributes
 * carry install and backup locations and progress flags between this page and others.
 */
package com.norsalor.bridgegate.gui.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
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
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the progress page of the installation.
 */
public class ServerWizard3 implements HTTPServerWizard {
    /**
     * Taken from the session's DISPLAY attribute in the constructor; when it is null no window is
     * built and append only prints to the console.
     */
    private final Display display;
    private Shell shell;
    private Button btnBack;
    private Button btnNext;
    private Button btnFinish;
    private Text txtStatus;
    private Label lblStatus;

    private final String installToDrive;  // the Drive the user desires to install to
    private String installFromDrive;      // the Drive where the installation files are located

    /**
     * The port the user wants; the constructor replaces it with PORT from props when present, and
     * setHttpPort changes it later.
     */
    private String httpPort = "8080";
    /**
     * Compared with httpPort before install; because both start at "8080", server.xml is only
     * rewritten when a different port was chosen or set.
     */
    private String oldPort = "8080";

    /**
     * Held by reference, not copied, so the values written here (MAX_MEMORY, PORT,
     * SERVER_COMPLETE) are seen by whichever wizard page receives the same map next.
     */
    private final Map<String, String> props;

    public ServerWizard3(Map<String, String> properties) {
        props = properties;

        if (props.get("PORT") != null) {
            httpPort = props.get("PORT");
        } else {
            httpPort = "8080";
        }
        // Concatenated directly with folder names such as "bridgegate", so the value must end in a
        // separator: "D:\" gives "D:\bridgegate".
        installToDrive = props.get("DRIVE_LETTER");

        File testFile = new File(installToDrive + "bridgegate");
        // Recorded before any work starts; doUpgrade later overwrites this attribute with the
        // location it computes itself.
        ServerWizardSession.setAttribute("BG_INSTALL_LOCATION", testFile.getAbsolutePath());

        installFromDrive = "";
        display = (Display) ServerWizardSession.getAttribute("DISPLAY");
        // Without a display nothing is built, so the worker thread that performs the install is
        // never started.
        if (display != null) {
            createInterface();
        }
    }

    void createInterface() {
        // Blocks the caller: after the window opens, this method stays in its event loop until the
        // shell is disposed by a button or an upgrade error.
        shell = new Shell(display, SWT.TITLE | SWT.BORDER);
        shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
        shell.setSize(Installer.shellWinX, Installer.shellWinY);
        shell.setLayout(new FormLayout());
        shell.setImage(ServerWizardSession.imgApplicationIcon);

        Rectangle rect = shell.getBounds();
        int x = Installer.getCenterXofInstaller(rect.width);
        int y = Installer.getCenterYofInstaller(rect.height);

        shell.setLocation(x, y);
        btnBack = new Button(shell, SWT.PUSH);
        btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
        // Back returns to the upgrade page when UPGRADE_TO_40 is exactly "true", otherwise to the
        // cluster page; props go along unchanged.
        btnBack.addListener(SWT.Selection, event -> {
            shell.dispose();
            String upgradeTo40 = "false";
            ServerWizardSession.getAttribute("UPGRADE_TO_40");

            upgradeTo40 = ServerWizardSession.getAttribute("UPGRADE_TO_40") != null ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false";

            if ("true".equals(upgradeTo40)) {
                new UpgradeServerWizard(props);
            } else {
                new ClusterConfigurationWizard(props);
            }
        });

        btnNext = new Button(shell, SWT.PUSH);
        btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
        btnNext.setEnabled(false);
        // The flags are tested in a fixed order (FTP, SSH, AS2, client) and only the first one
        // equal to "TRUE" decides the next page.
        btnNext.addListener(SWT.Selection, event -> {

            if ("TRUE".equals(props.get("INSTALL_FTP_SERVER"))) {
                shell.dispose();
                new FTPServerInstallationWizard(props);
            } else if ("TRUE".equals(props.get("INSTALL_SSH"))) {
                shell.dispose();
                new SSHServerInstallationWizard(props);
            } else if ("TRUE".equals(props.get("INSTALL_AS2"))) {
                shell.dispose();
                new AS2InstallationWizard(props);
            } else if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                shell.dispose();
                new WorkbenchInstallationWizard(props);
            }
        });

        btnFinish = new Button(shell, SWT.PUSH);
        btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
        btnFinish.setEnabled(false);
        // Finish goes back to the installer's start page with the same props map.
        btnFinish.addListener(SWT.Selection, event -> {
            shell.dispose();
            new Installer(props);
        });

        Button btnCancel = new Button(shell, SWT.PUSH);
        btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
        // Cancel ends the JVM with status 1 at once, even while the worker thread is still
        // extracting or running processes.
        btnCancel.addListener(SWT.Selection, event -> System.exit(1));

        Label lblMessage = new Label(shell, SWT.CENTER);
        lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
        lblMessage.setBackground(ServerWizardSession.getWhite());
        lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_SERVER"));

        Label lblMessage2 = new Label(shell, SWT.CENTER);
        lblMessage2.setBackground(ServerWizardSession.getWhite());
        lblMessage2.setText(InstallerLocalizedText.getLocalizedString("STATUS_MESSAGES"));

        txtStatus = new Text(shell, SWT.READ_ONLY | SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        txtStatus.setBackground(ServerWizardSession.getWhite());

        lblStatus = new Label(shell, SWT.LEFT);
        lblStatus.setBackground(ServerWizardSession.getWhite());
        // Placeholder text until append or updateLabel puts a status line here.
        lblStatus.setText("                                                                ");

        Label lblBackdrop = new Label(shell, SWT.NONE);
        lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

        FormData data = new FormData();
        // Offsets are in pixels: the title sits 100 pixels below the top edge and 10 from the
        // left.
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
        // The log box stretches with the window and leaves 120 pixels at the bottom for the status
        // line and the buttons.
        data.bottom = new FormAttachment(100, -120);
        txtStatus.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(txtStatus, 8);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        lblStatus.setLayoutData(data);

        Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);

        // These calls run on the UI thread, where append's syncExec runs its runnable directly, so
        // the lines appear before the window opens.
        append(InstallerLocalizedText.getLocalizedString("BTN_START_SERVER_INSTALL"));
        append(InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));
        append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));
        shell.setDefaultButton(btnNext);
        shell.open();

        // The install runs off the UI thread so the event loop below keeps repainting and handling
        // dialogs. On the upgrade path extraction only happens after a successful backup and the
        // port test is skipped; otherwise server.xml may be rewritten and the port is tested
        // before performInstall.
        new Thread() {
            @Override
            public void run() {
                String upgradeTo40 = "false";
                ServerWizardSession.getAttribute("UPGRADE_TO_40");
                upgradeTo40 = ServerWizardSession.getAttribute("UPGRADE_TO_40") != null ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false";

                if ("true".equals(upgradeTo40)) {
                    boolean success = doUpgrade();
                    if (success) {
                        performExtractOfSetupFiles();
                        ExternalLibsUtil externalLibsUtil = new ExternalLibsUtil(display, shell, txtStatus, lblStatus);
                        externalLibsUtil.processExtLibs();
                        performInstall();
                    } else {
                        // Wakes the sleeping event loop so it sees the UPGRADE_ERROR attribute
                        // that a failed backup sets.
                        display.wake();
                    }
                } else {
                    performExtractOfSetupFiles();
                    ExternalLibsUtil externalLibsUtil = new ExternalLibsUtil(display, shell, txtStatus, lblStatus);
                    externalLibsUtil.processExtLibs();

                    // Example: with a chosen port of "9090", oldPort "8080" differs, so the first
                    // "8080" on each line of server.xml becomes "9090".
                    if (!oldPort.equals(httpPort)) {
                        modifyHTTPPort(oldPort, httpPort);
                    }

                    // When the port is busy, isPortAvailable has already opened the change-port
                    // dialog and returns false, so performInstall is not called from here.
                    if (isPortAvailable()) {
                        performInstall();
                    }
                }
            }
        }.start();

        // Each time the queue is empty the loop checks UPGRADE_ERROR; a "TRUE" value (any case)
        // disposes this page and reopens the upgrade page, which ends the loop.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                if (ServerWizardSession.getAttribute("UPGRADE_ERROR") != null) {
                    String upgradeError = (String) ServerWizardSession.getAttribute("UPGRADE_ERROR");

                    if ("TRUE".equalsIgnoreCase(upgradeError)) {
                        shell.dispose();
                        new UpgradeServerWizard(props);
                    }
                }

                display.sleep();
            }
        }
    }

    @Override
    public void cancelInstall() {
        append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_HTTP_ALREADY_EXISTS"));

        btnBack.setEnabled(true);
        btnNext.setEnabled(false);
        btnFinish.setEnabled(true);
    }

    /**
     * This method is responsible for extracting all of the installation data.
     */
    void performExtractOfSetupFiles() {
        // Runs on the worker thread, so navigation is disabled through asyncExec while files are
        // being written.
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        try {
            // Each zipped set needs to be expanded to the drive letter selected for installation.

            File f = new File(".");
            // The canonical working directory becomes the source for the client installer here and
            // for the license files in performInstall, so extraction has to run before
            // performInstall.
            installFromDrive = f.getCanonicalPath();
            System.out.println("Install directory " + f.getAbsolutePath());

            File testFile = new File(installToDrive + "bridgegate");
            System.out.println("Testing writability to: " + testFile.getAbsolutePath());
            // The result of mkdirs is not checked; the exists test below decides whether the drive
            // can be written.
            testFile.mkdirs();

            if (!testFile.exists()) {
                // Unable to write to the installation drive... display error message and stop installation
                InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_WRITE_TO_INSTALL_DRIVE"));
                dt.setNextPlaceHolder(testFile.getAbsolutePath());
                append("\r\n\r\n" + dt.getText());

                display.asyncExec(() -> {
                    btnBack.setEnabled(true);
                    btnFinish.setEnabled(true);
                });

                // This return skips the finish marker and the BG_UPGRADE_FILESEXTRACTED flag; the
                // caller in createInterface still goes on to processExtLibs.
                return;
            }

            boolean completed = false;
            // Repeats until a pass ends with no errors. After a failed pass the user picks Retry,
            // which runs both archives again, or Cancel, which deletes the install folder and
            // calls Utils.abort.
            while (!completed) {

                String zipFile = "bridgegate.zip";

                System.out.println("Unzipping " + zipFile);
                // Archives are opened relative to the working directory. The platform archive is
                // only extracted when the base archive produced no errors.
                List<IOException> errors = unzip(new FileInputStream("bridgegate.zip"), new File(installToDrive));
                if (errors.isEmpty()) {
                    append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));
                    // Boolean.valueOf accepts "true" in any case; a missing or other value selects
                    // the non-64 archive name.
                    zipFile = (Boolean.valueOf(props.get("INSTALL_SERVER_64"))) ? "bridgegateW2k64.zip" : "bridgegateW2k.zip";
                    System.out.println("Unzipping " + zipFile);
                    // The FileInputStream is closed by unzip, whose try-with-resources closes the
                    // ZipInputStream and with it the stream it wraps.
                    errors.addAll(unzip(new FileInputStream(zipFile), new File(installToDrive)));
                }

                // The bundled Java runtime is copied on every pass, whether or not the archives
                // extracted cleanly.
                File srcDir = new File("java");
                File dstDir = new File(installToDrive + "bridgegate/java");
                ServerWizardSession.copyDirectory(srcDir, dstDir);

                if (errors.isEmpty()) {
                    completed = true;
                } else {
                    StringBuilder messageBuilder = new StringBuilder("Errors occurred while installing BridgeGate:\n");
                    for (IOException error : Utils.take(errors, 20)) {
                        messageBuilder.append(error.getLocalizedMessage());
                        if (error.getCause() != null) {
                            messageBuilder.append(": ").append(error.getCause().getLocalizedMessage());
                        }
                        messageBuilder.append("\n");
                    }
                    System.err.println(messageBuilder);
                    String message = messageBuilder.toString();
                    // syncExec holds the worker until the user answers; Retry falls through, the
                    // list is cleared and the while loop extracts again.
                    display.syncExec(() -> {
                        MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL);
                        error.setMessage(message);
                        int result = error.open();
                        if (result == SWT.CANCEL) {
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

            //
            //---- For client if available ----
            //
            String productBrand = (String) ServerWizardSession.getAttribute("PRODUCT_BRAND");
            // The client installer's file name is looked up per product brand; an empty or missing
            // entry falls back to the default executable name.
            String clientInstaller = InstallerLocalizedText.getLocalizedString("WORKBENCH_INSTALLER_" + productBrand);
            if (null == clientInstaller || clientInstaller.length() == 0) {
                clientInstaller = "BridgeGateWorkbench.exe";
            }

            File bgClient = new File(installFromDrive + File.separator + clientInstaller);
            if (bgClient.exists()) {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_BG_CLIENT"));
                File targetDir = new File(installToDrive + "bridgegate/server/webapps/downloads");
                targetDir.mkdirs();
                // Copies in 1 MiB chunks; read returns -1 only at end of file, and a zero-length
                // read just writes nothing.
                byte[] bytes = new byte[1048576];
                // false opens the target for overwrite, so a client installer left by an earlier
                // run is replaced.
                try (FileOutputStream os = new FileOutputStream(new File(targetDir, clientInstaller), false);
                     FileInputStream io = new FileInputStream(bgClient)) {
                    int byteCount;
                    while ((byteCount = io.read(bytes, 0, 1048576)) > -1) {
                        os.write(bytes, 0, byteCount);
                    }
                } catch (Exception e) {
                    append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT") + " " + e.getMessage());
                }

            } else {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT"));
            }


            /////////////////////////////////////////////
            // copy the database files from the backup
            /////////////////////////////////////////////
            String upgradeTo40;
            // On an upgrade the freshly extracted database folders are replaced by those from the
            // backup made in doUpgrade.
            upgradeTo40 = (String) ServerWizardSession.getAttribute("UPGRADE_TO_40");

            if ("true".equals(upgradeTo40)) {

                // Getting backup and installation locations
                String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
                String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");

                // Paths relative to the install and backup locations that doUpgrade stored in the
                // session.
                String[] desired_dirs = {
                        "mysql/data",
                        "mysql/ibdata",
                        "mysql/iblogs"
                };

                try {
                    for (String desired_dir : desired_dirs) {
                        File srcDir = new File(bgBackupLocation + File.separator + desired_dir);
                        File dstDir = new File(bgInstallLocation + File.separator + desired_dir);

                        // A failed delete is only reported; the copy from the backup is still
                        // attempted for that folder.
                        try {
                            if (dstDir.exists()) {
                                ServerWizardSession.deleteDirectory(dstDir);
                                append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_40_DIR_DEL") + " " + dstDir.getAbsolutePath());
                            }
                        } catch (Throwable th) {
                            append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_BG_40_DIR_DEL") + " " + dstDir.getAbsolutePath());
                        }

                        if (srcDir.exists()) {
                            ServerWizardSession.copyDirectory(srcDir, dstDir);
                            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + " " + dstDir.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                append("" + e.getMessage());
            }
        }

        append("-----" + InstallerLocalizedText.getLocalizedString("LOG_FINISH_UNZIP") + "-----\r\n");

        // Set after normal completion and after a caught exception, but not after the
        // unwritable-drive return.
        ServerWizardSession.setAttribute("BG_UPGRADE_FILESEXTRACTED", "TRUE");
    }

    /**
     * Test to see if targeted port is available
     *
     * @return true if available
     */
    boolean isPortAvailable() {
        // A reply on the port counts as busy. If nothing accepts the connection, openStream throws
        // and the port counts as free; an answer with no first line (null) also counts as free.
        append(InstallerLocalizedText.getLocalizedString("LBL_TESTING_HTTP_CONNECTION") + " " + httpPort + "...");

        try {
            URL url = new URL("http://localhost:" + httpPort);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String str = in.readLine();
            in.close();

            if (str == null) {
                return true;
            } else {
                append(str);
                // The check runs on the install thread; the dialog is a window, so it opens on the UI thread.
                display.syncExec(() -> new ChangeHTTPPortDialog(httpPort, this));
                return false;
            }
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void performInstall() {
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        // check for BGLic.xml
        java.io.File licCp = new java.io.File(installFromDrive + "/conf/BGLic.xml");
        if (licCp.exists()) {
            ServerWizardSession.copyFile(installFromDrive + "/conf/BGLic.xml", installToDrive + "bridgegate/conf/BGLic.xml");
        }
        // check for lic.keystore
        licCp = new java.io.File(installFromDrive + "/conf/lic.keystore");
        if (licCp.exists()) {
            ServerWizardSession.copyFile(installFromDrive + "/conf/lic.keystore", installToDrive + "bridgegate/conf/lic.keystore");
        }

        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_MYSQL"));

        // Decrease of memory to 90% for MYSQL service
        String max_bg_svc_conf = props.get("MAX_MEMORY");
        // MAX_MEMORY must be an integer string; a missing or bad value throws
        // NumberFormatException, which nothing in this method catches. Example: "1000" becomes 900
        // in props for the database config, while the original "1000" is still passed to the
        // service settings at the bg_service.conf step.
        Integer i = Integer.valueOf(max_bg_svc_conf);
        int newMax = (int) (i * 0.9);
        props.put("MAX_MEMORY", "" + newMax);

        // change drive letter on mysql config file
        try {
            // The template is read whole, adjusted by Utils.updateMysqlCnf from props, and then
            // every "c:" or "C:" is replaced by the install prefix.
            File file = new File(installToDrive + "bridgegate/mysql/my.cnf.win");
            StringBuilder str = new StringBuilder();
            String s;
            BufferedReader bin = new BufferedReader(new FileReader(file));

            while ((s = bin.readLine()) != null) {
                str.append(s).append("\n");
            }

            bin.close();

            str = Utils.updateMysqlCnf(str, props);

            String dv = installToDrive;
            // The regex matches one backslash, so "D:\" becomes "D:/" before it is used as the
            // drive replacement.
            dv = dv.replaceAll("\\\\", "/");

            // The finished configuration is written to a fixed path on the C drive, whatever drive
            // was chosen.
            BufferedWriter bos = new BufferedWriter(new FileWriter("c:/my.cnf"));
            bos.write(str.toString().replaceAll("c:", dv).replaceAll("C:", dv));
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
            InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_MYSQL_CONFIG_FILE"));
            dt.setNextPlaceHolder(installToDrive);
            append(dt.getText() + " " + e.getMessage());
        }

        // change drive letter on bridgegate config file
        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_BRIDGEGATE"));

        Map<String, String> updateMap = new HashMap<>();
        File configFile = new File(installToDrive + "bridgegate/conf/bridgegate.xml");

        // The XML is parsed fully into a DOM before the output stream is opened, because opening a
        // FileOutputStream truncates the same file.
        try (InputStream file = new FileInputStream(configFile)) {
            Document doc = installBridgeGateConfiguration(file);
            try (OutputStream out = new FileOutputStream(configFile)) {
                Utils.writeToStream(out, doc);
            }
        } catch (Exception e) {
            e.printStackTrace();
            append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_BRIDEGATE_CONFIG_FILE") + " " + e.getMessage());
        }

        // Only the exact value "TRUE" installs the database.
        boolean installMySQL = props.get("INSTALL_MYSQL") != null && props.get("INSTALL_MYSQL").equals("TRUE");

        if (installMySQL) {
            installMySQL();
        }

        //
        // Install BridgeGate service
        //
        try {
            String confFileName = installToDrive + "bridgegate/bin/bg_service.conf";
            // The service configuration gets the install drive and the original MAX_MEMORY value,
            // not the reduced one stored in props.
            Utils.updateDriveLetter(confFileName, installToDrive);
            Utils.updateMemorySettings(confFileName, max_bg_svc_conf);

            String javaPath = installToDrive + "bridgegate/java/bin/java";

            // Registers the service with the bundled Java and the wrapper jar; executeProcess may
            // run the command twice if it writes errors.
            String processString = javaPath + " -jar " + installToDrive + "bridgegate/bin/wrapper.jar -i " + confFileName;
            executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_BRIDGEGATE_SERVICE"));

            Utils.restoreConfiguration(confFileName);

            // The service is started only when the database was installed in this run.
            if (installMySQL) {
                processString = "NET START BridgeGate";

                executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_STARTING_BRIDGEGATE_SERVICE"));
            } else {
                append("MySQL has not been installed per your selection. "
                        + "Please edit the bridgegate.xml file manually and enter the database information. "
                        + "Bridgegate service has been added which can be started manually.");
            }

        } catch (Exception e) {
            if (e.getMessage() != null) {
                append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_BRIDGEGATE_SERVICE") + " " + e.getMessage());
            }
        }

        append(InstallerLocalizedText.getLocalizedString("LOG_FINISH_BG_INSTALL"));

        append(InstallerLocalizedText.getLocalizedString("LOG_ADMIN_PORTAL") + httpPort);

        // Stored in the system preference tree, so other programs can find the install drive and
        // the client paths.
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

        // Marks the server part as done in the shared map for the pages that follow.
        props.put("SERVER_COMPLETE", "TRUE");

        // The first selected later component in the order FTP, SSH, AS2, client, monitor enables
        // Next; with none selected only Finish is enabled.
        display.asyncExec(() -> {
            if ("TRUE".equals(props.get("INSTALL_FTP_SERVER"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else if ("TRUE".equals(props.get("INSTALL_SSH"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else if ("TRUE".equals(props.get("INSTALL_AS2"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else if ("TRUE".equals(props.get("INSTALL_MONITOR"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else {
                btnFinish.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_FINISH"));
            }
        });

        // set attribute for BG installation
        ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
    }

    /**
     * Order matters: initialize the data folder with an empty root password, register and start
     * the service, wait for port 3306, then feed the SQL scripts. Failures are appended to the log
     * and not rethrown.
     */
    private void installMySQL() {
        try {
            String processString = installToDrive + "bridgegate/mysql/bin/mysqld --initialize-insecure";
            executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_INITIALIZE_MYSQL"));

            // Installing MYSQL
            processString = installToDrive + "bridgegate/mysql/bin/mysqld --install";
            executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_MYSQL"));

            // Start MYSQL service
            processString = "NET START mysql";
            executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_STARTING_MYSQL_SERVICE"));

            InetSocketAddress address = new InetSocketAddress("localhost", 3306);
            // Utils.connectToSocket is given 30 seconds; the scripts run only once the database
            // port accepts a connection.
            try (Socket mysqlSocket = Utils.connectToSocket(address, 30L, TimeUnit.SECONDS)) {
                ProcessBuilder pb = new ProcessBuilder(installToDrive + "bridgegate/mysql/bin/mysql", "--user", "root");
                // Backslashes are turned into slashes before the script path is used as the
                // client's standard input file.
                executeProcessBuilder(pb, (installToDrive + "bridgegate/mysql/secure.sql").replaceAll("\\\\", "/"),
                        InstallerLocalizedText.getLocalizedString("LBL_LOADING_MYSQL_SCHEMA"));

                // The mysql client reads its password from MYSQL_PWD, so the first script runs
                // without one and the later scripts run with it.
                pb.environment().put("MYSQL_PWD", "CHANGE_ME");
                executeProcessBuilder(pb, (installToDrive + "bridgegate/mysql/usergrant.sql").replaceAll("\\\\", "/"),
                        InstallerLocalizedText.getLocalizedString("LBL_LOADING_MYSQL_SCHEMA"));
                executeProcessBuilder(pb, (installToDrive + "bridgegate/mysql/db.sql").replaceAll("\\\\", "/"),
                        InstallerLocalizedText.getLocalizedString("LBL_LOADING_MYSQL_SCHEMA"));
                executeProcessBuilder(pb, (installToDrive + "bridgegate/mysql/db_data.sql").replaceAll("\\\\", "/"),
                        InstallerLocalizedText.getLocalizedString("LBL_LOADING_BRIDGEGATE_DATA_TO_MYSQL"));
            } catch (ConnectException ce) {
                if (ce.getMessage() != null) {
                    append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_MYSQL_SERVICE") + " " + ce.getMessage());
                }

                MessageBox err = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                err.setText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_CREATE_DATABASE"));
                err.setMessage(InstallerLocalizedText.getLocalizedString("MSG_UNABLE_TO_CREATE_DATABASE"));
                err.open();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_MYSQL_SERVICE") + " " + e.getMessage());
            }
        }
    }

    Map<String, ElementUpdater> getConfigMap() {
        // The trailing separator is cut from the install folder, where the files were laid. For
        // example "D:\" becomes "D:" and "/opt/bg/" becomes "/opt/bg". Location paths are
        // appended to this value.
        String driveLetter = (installToDrive.endsWith("\\") || installToDrive.endsWith("/")) && installToDrive.length() >= 2
                ? installToDrive.substring(0, installToDrive.length() - 1) : installToDrive;
        // Keys are names of elements directly under the config root;
        // installBridgeGateConfiguration calls the matching updater for each one. The data root
        // and temp root entries both write the data_archive path.
        Map<String, ElementUpdater> updaterMap = new HashMap<>();
        updaterMap.put("BRIDGEGATE_ACCOUNTS", new AccountUpdater(driveLetter));
        updaterMap.put("BRIDGEGATE_CLUSTER", new ClusterUpdater(props));
        updaterMap.put("BRIDGEGATE_DATA_ROOT", new DataRootUpdater(driveLetter));
        updaterMap.put("BRIDGEGATE_TEMP_ROOT", new DataRootUpdater(driveLetter));
        updaterMap.put("BRIDGEGATE_ROOT", new BridgeGateRootUpdater(driveLetter));
        updaterMap.put("DATA_ARCHIVE", new DataArchiveUpdater(driveLetter));
        updaterMap.put("DB_ARCHIVE", new DBArchiveUpdater(driveLetter));
        updaterMap.put("FTP_SERVER", new FTPServerUpdater(driveLetter));
        updaterMap.put("SCHEDULE_CONFIG", new ScheduleConfigUpdater(props));
        updaterMap.put("SERVER_CONFIG", new ServerConfigUpdater(props));
        updaterMap.put("SYSTEM_ERROR", new SystemErrorUpdater(props));
        updaterMap.put("DATABASE_CONNECTION_POOL", new DatabaseConnectionConfigUpdater(props));

        return updaterMap;
    }

    /**
     * One call per matching config element; implementations change that element in place.
     */
    public interface ElementUpdater {
        /**
         * Update the specified element.
         *
         * @param e the element to update.
         */
        void update(Element e);
    }

    /**
     * Copies wizard values into attributes. When a key is missing, the attribute is left as the
     * file had it.
     */
    public static abstract class PropertyBasedUpdater implements ElementUpdater {
        public final Map<String, String> props;

        public PropertyBasedUpdater(Map<String, String> props) {
            this.props = props;
        }

        public void setAttribute(Element e, String attr) {
            setAttribute(e, attr, attr);
        }

        /**
         * Example: setAttribute(e, "BIND", "CLUSTER_NETWORK_INTERFACE") writes the interface value
         * into BIND only if that key is in props.
         */
        public void setAttribute(Element e, String attr, String key) {
            if (props.containsKey(key)) {
                e.setAttribute(attr, props.get(key));
            }
        }
    }

    /**
     * Writes the drive prefix followed by a fixed path into one attribute: "D:" with
     * "/bridgegate/accounts" gives "D:/bridgegate/accounts".
     */
    public static abstract class LocationUpdater implements ElementUpdater {
        private final String driveLetter;
        private final String attribute;
        private final String path;

        public LocationUpdater(String driveLetter, String attribute, String path) {
            this.driveLetter = driveLetter;
            this.attribute = attribute;
            this.path = path;
        }

        public String getDriveLetter() {
            return driveLetter;
        }

        @Override
        public void update(Element e) {
            e.setAttribute(attribute, driveLetter + path);
        }
    }

    public static class SystemErrorUpdater extends PropertyBasedUpdater {
        public SystemErrorUpdater(Map<String, String> props) {
            super(props);
        }

        @Override
        public void update(Element e) {
            // These three attributes are set whether or not their keys exist in props.
            e.setAttribute("SYS_ADMIN_SMTP", props.get("SMTP_SERVER"));
            e.setAttribute("HTML_CONTENT", props.get("HTML_CONTENT"));
            e.setAttribute("SYS_ADMIN_EMAIL", props.get("EMAIL_ADDRESS"));
            // USER_NAME decides both credentials: when present both are written, when absent both
            // are removed.
            if (props.containsKey("USER_NAME")) {

                e.setAttribute("USER_NAME", props.get("USER_NAME"));
                e.setAttribute("PASSWORD", props.get("PASSWORD"));
            } else {
                e.removeAttribute("USER_NAME");
                e.removeAttribute("PASSWORD");
            }
        }
    }

    public static class BridgeGateRootUpdater extends LocationUpdater {

        public BridgeGateRootUpdater(String driveLetter) {
            // An empty path makes DRIVE just the prefix, for example "D:".
            super(driveLetter, "DRIVE", "");
        }
    }

    public static class AccountUpdater extends LocationUpdater {
        public AccountUpdater(String driveLetter) {
            super(driveLetter, "LOCATION", "/bridgegate/accounts");
        }
    }

    public static class DataRootUpdater extends LocationUpdater {
        public DataRootUpdater(String driveLetter) {
            super(driveLetter, "LOCATION", "/bridgegate/data_archive");
        }
    }

    public static class DataArchiveUpdater extends LocationUpdater {

        public DataArchiveUpdater(String driveLetter) {
            super(driveLetter, "LOCATION", "/bridgegate/data_history");
        }
    }

    public static class DBArchiveUpdater extends LocationUpdater {
        public DBArchiveUpdater(String driveLetter) {
            super(driveLetter, "LOCATION", "/bridgegate/db_history");
        }

        @Override
        public void update(Element e) {
            // Besides LOCATION, the dump tool folder is set from the same prefix.
            super.update(e);
            e.setAttribute("MYSQLDUMP_PATH", getDriveLetter() + "/bridgegate/mysql/bin");
        }
    }

    public static class FTPServerUpdater extends LocationUpdater {
        public FTPServerUpdater(String driveLetter) {
            super(driveLetter, "USER_ROOT", "/bridgegate/FTPServer/accounts");
        }
    }

    public static class ClusterUpdater extends PropertyBasedUpdater {

        public ClusterUpdater(Map<String, String> props) {
            super(props);
        }

        /**
         * Each standalone install gets a random name and password.
         */
        private Node generateStandaloneConfiguration(Element element) {
            element.setAttribute("NAME", UUID.randomUUID().toString());
            element.setAttribute("PASSWORD", UUID.randomUUID().toString());
            return element;
        }

        /**
         * Missing values fall back to the defaults "default" and "CHANGE_ME" through Utils.get;
         * the optional attributes are only written when their keys exist.
         */
        private Node generateClusteredConfiguration(Element element, Map<String, String> properties) {
            element.setAttribute("NAME", Utils.get(properties, "CLUSTER_GROUP", "default"));
            element.setAttribute("PASSWORD", Utils.get(properties, "CLUSTER_PASSWORD", "CHANGE_ME"));
            setAttribute(element, "BIND", "CLUSTER_NETWORK_INTERFACE");
            setAttribute(element, "PING_RATE");
            setAttribute(element, "WEIGHT");
            String failoverType = Utils.get(properties, "FAILOVER", "ACTIVE");
            // FAILOVER becomes "TRUE" only when the type equals "failover" ignoring case; the
            // default "ACTIVE" gives "FALSE".
            element.setAttribute("FAILOVER", Boolean.toString(failoverType.equalsIgnoreCase("failover")).toUpperCase());
            setAttribute(element, "USE_SYNCHRONIZATION");
            return element;
        }

        public void update(Element e) {
            // CLUSTER_TYPE must be present, since a null value throws here; any type other than
            // the two cases leaves the attributes alone.
            switch (props.get("CLUSTER_TYPE").toUpperCase()) {
                case "STANDALONE":
                    generateStandaloneConfiguration(e);
                    break;

                case "CLUSTERED":
                    generateClusteredConfiguration(e, props);
                    break;
            }

            // Every child node is removed afterwards, whichever branch ran.
            List<Node> children = Utils.toList(e.getChildNodes());
            children.forEach(e::removeChild);
        }
    }

    public static class ServerConfigUpdater extends PropertyBasedUpdater {
        public ServerConfigUpdater(Map<String, String> props) {
            super(props);
        }

        public String getServerURL(Map<String, String> properties) {
            Boolean ssl = Boolean.parseBoolean(Utils.get(properties, "SSL", "FALSE"));
            String scheme = ssl ? "https" : "http";
            String address = Utils.get(properties, "IP_ADDRESS", "localhost");
            String portString = Utils.get(properties, "PORT", "8080");
            String urlString;
            try {
                int port = Utils.toInt(portString, 8080);
                URL url = new URL(scheme, address, port, "/");
                urlString = url.toExternalForm();
            } catch (MalformedURLException e) {
                // Will use default on fail
                System.out.println("The server URL is not correct: " + scheme + "://" + address + ":" + portString + "/");
                urlString = "http://localhost:8080";
            }

            return urlString;
        }

        public void update(Element e) {
            // SERVER_URL is only rebuilt when an IP address was entered; PORT is kept current by
            // setHttpPort.
            if (props.containsKey("IP_ADDRESS")) {
                e.setAttribute("SERVER_URL", getServerURL(props));
            }
            setAttribute(e, "ALIAS", "SYSTEM_ALIAS");
            setAttribute(e, "MAX_MEMORY");
            setAttribute(e, "MAX_CONCURRENT");
        }
    }

    public static class DatabaseConnectionConfigUpdater extends PropertyBasedUpdater {
        public DatabaseConnectionConfigUpdater(Map<String, String> props) {
            super(props);
        }

        @Override
        public void update(Element e) {
            // A missing attribute reads as "", so nothing matches and JDBCURL is written back as
            // "".
            String jdbcStr = e.getAttribute("JDBCURL");

            // Switch allowPublicKeyRetrieval to true in the connection string.
            StringBuilder newJdbcStr = new StringBuilder(jdbcStr);
            int loc = jdbcStr.indexOf("allowPublicKeyRetrieval=false");
            // The rewrite happens only when the flag starts after index 10, so it cannot sit at
            // the front of the URL. Only the flag is replaced. For example
            // "...?a=1&allowPublicKeyRetrieval=false&b=2" becomes
            // "...?a=1&allowPublicKeyRetrieval=true&b=2".
            if (loc > 10) {
                String tmpStr = jdbcStr.substring(0, loc);
                newJdbcStr = new StringBuilder(tmpStr);
                newJdbcStr.append("allowPublicKeyRetrieval=true");
                newJdbcStr.append(jdbcStr.substring(loc + "allowPublicKeyRetrieval=false".length()));
            }

            e.setAttribute("JDBCURL", newJdbcStr.toString());
        }
    }

    public class ScheduleConfigUpdater extends PropertyBasedUpdater {
        public ScheduleConfigUpdater(Map<String, String> props) {
            super(props);
        }

        public void update(Element e) {
            // 300 is a default only: a SLEEP_TIME already in the file is kept.
            if (!e.hasAttribute("SLEEP_TIME")) {
                e.setAttribute("SLEEP_TIME", "300");
            }
        }
    }

    /**
     * Only direct children of the root are visited, taken as a list first so removing text nodes
     * does not disturb the walk. Whitespace text between elements is dropped.
     */
    private Document installBridgeGateConfiguration(InputStream file) throws IOException {
        Map<String, ElementUpdater> configUpdateMap = getConfigMap();

        Document doc = Utils.parseXML(file);
        Element root = doc.getDocumentElement();
        List<Node> children = Utils.toList(root.getChildNodes());
        for (Node child : children) {
            if (child instanceof Element) {
                String name = child.getNodeName();
                ElementUpdater updater = configUpdateMap.get(name);
                if (updater != null) {
                    updater.update((Element) child);
                }
            }

            if (child instanceof org.w3c.dom.Text) {
                root.removeChild(child);
            }
        }

        // Any PRODUCT_BRAND element already in the file is removed before the session's brand is
        // written.
        List<Node> brands = Utils.toList(root.getElementsByTagName("PRODUCT_BRAND"));
        brands.forEach(root::removeChild);

        String productBrand = (String) ServerWizardSession.getAttribute("PRODUCT_BRAND");
        // With no brand or the standard brand, no element is added. Otherwise, for example, a
        // brand "X" adds <PRODUCT_BRAND NAME="X"/> before the first accounts element, or at the
        // front when there is none.
        if (null != productBrand && !"BRIDGEGATE_STANDARD".equals(productBrand)) {
            Element brandElement = doc.createElement("PRODUCT_BRAND");
            brandElement.setAttribute("NAME", productBrand);

            NodeList accountList = root.getElementsByTagName("BRIDGEGATE_ACCOUNTS");
            if (accountList.getLength() >= 1) {
                root.insertBefore(brandElement, accountList.item(0));
            } else {
                root.insertBefore(brandElement, root.getFirstChild());
            }

        }

        return doc;
    }

    /**
     * Starts the given process, feeding it the given file, and appends its output to the status.
     *
     * @param pb              the process to start.
     * @param str             the file fed to the standard input of the process.
     * @param beginningStatus the status text.
     */
    private void executeProcessBuilder(ProcessBuilder pb, String str, String beginningStatus) {
        // A null file starts the process with its standard input left as it is.
        if (str != null) {
            System.out.println("Executing " + str);
            append(str);
            pb.redirectInput(new File(str));
        }

        try {
            // Standard output is read to its end before standard error, and the method returns
            // when both streams close, without waiting for the exit code.
            Process p = pb.start();
            DataInputStream stdOut = new DataInputStream(p.getInputStream());
            DataInputStream stdErr = new DataInputStream(p.getErrorStream());
            // read any data send to standard out by the process and append it to the output
            StringBuilder stdOutBuff = new StringBuilder();
            String s;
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
     * Runs the given command line and appends its output to the status; it is run once more
     * if it reported errors.
     *
     * @param str             the command line being executed.
     * @param beginningStatus the status text.
     */
    private void executeProcess(String str, String beginningStatus) throws Exception {
        // The command runs at most twice (counter 0 and 1). After each pass, retry holds what the
        // last error line decided, or true if an exception was caught; exceptions are appended and
        // never leave the method.
        boolean retry = true;
        for (int counter = 0; retry && counter <= 1; counter++) {
            try {
                retry = false;
                System.out.println("Executing " + str);
                append(str);
                Runtime r = Runtime.getRuntime();
                // Runtime.exec with one string splits at whitespace, so no argument in the command
                // may contain spaces.
                Process p = r.exec(str);
                DataInputStream stdOut = new DataInputStream(p.getInputStream());
                DataInputStream stdErr = new DataInputStream(p.getErrorStream());

                // read any data send to standard out by the process and append it to the output
                StringBuilder stdOutBuff = new StringBuilder();
                String s;
                stdOutBuff.append(beginningStatus).append("\r\n");

                BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
                while ((s = procOutRdr.readLine()) != null) {
                    append(s);
                    System.out.println(s);
                }

                procOutRdr.close();

                BufferedReader procErrRdr = new BufferedReader(new InputStreamReader(stdErr));
                while ((s = procErrRdr.readLine()) != null) {
                    // Each error line resets retry, so the last line decides. Example: a final
                    // line containing "HELPMSG 2185" after its first character means no second
                    // run, while any other line means one more run.
                    if (s.indexOf("HELPMSG 2185") > 0) {
                        retry = false;
                    } else {
                        append(s);
                        retry = true;
                    }
                }
                procErrRdr.close();
                // Waits up to 260 seconds for exit, after both streams are drained.
                p.waitFor(260, TimeUnit.SECONDS);
            } catch (Exception e) {
                append(e.getMessage());
                retry = true;
            }
        }
    }

    /**
     * Always prints to the console. syncExec keeps log lines in order and blocks the worker until
     * the line is shown; called on the UI thread it runs at once.
     */
    void append(String s) {
        System.out.println(s);

        if (display != null) {
            display.syncExec(() -> {
                // Skipped once the window is gone, so late output from the worker does not touch
                // disposed widgets.
                if (!txtStatus.isDisposed()) {
                    lblStatus.setText(s);
                    txtStatus.setText(txtStatus.getText() + s + "\r\n");
                    // Selecting the last two characters, the trailing "\r\n", scrolls the log to
                    // its end.
                    txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());
                }
            });
        }
    }

    @Override
    public boolean modifyHTTPPort(String oldPort, String newPort) {
        boolean retVal = true;
        List<String> filesToSearch = new ArrayList<>();
        filesToSearch.add(installToDrive + "bridgegate/server/conf/server.xml");
        for (String aFilesToSearch : filesToSearch) {
            try {
                File thisFile = new File(aFilesToSearch);
                append(InstallerLocalizedText.getLocalizedString("LBL_MODIFYING_FILE") + " " + thisFile.getAbsolutePath());
                BufferedReader in = new BufferedReader(new FileReader(thisFile));
                String str;
                StringBuilder buf = new StringBuilder();

                while ((str = in.readLine()) != null) {
                    if (str.contains(oldPort)) {
                        String newStr = str.substring(0, str.indexOf(oldPort));
                        newStr = newStr + newPort;
                        newStr = newStr + str.substring(str.indexOf(oldPort) + oldPort.length());
                        buf.append(newStr).append("\r\n");
                    } else {
                        buf.append(str).append("\r\n");
                    }
                }

                in.close();
                in = null;

                // now output the lines to the file
                BufferedWriter out = new BufferedWriter(new FileWriter(thisFile));
                out.write(buf.toString());
                out.flush();
                out.close();
                out = null;
                thisFile = null;

                append(InstallerLocalizedText.getLocalizedString("LBL_MODIFICATION_COMPLETE"));
            } catch (Exception e) {
                e.printStackTrace();
                append(InstallerLocalizedText.getLocalizedString("LBL_MODIFICATION_FAILED") + e.getMessage());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(baos, true);
                e.printStackTrace(ps);
                append(baos.toString());
                // The first failure is logged with its stack trace and ends the method with false.
                return false;
            }
        }

        return true;
    }

    public String getHttpPort() {
        return httpPort;
    }

    @Override
    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
        // SERVER_CONFIG's SERVER_URL in bridgegate.xml is built from PORT
        props.put("PORT", httpPort);
    }

    public String getOldPort() {
        return oldPort;
    }

    @Override
    public void setOldPort(String oldPort) {
        this.oldPort = oldPort;
    }

    /**
     * @return True if the existing installation was backed up, false otherwise.
     */
    public boolean doUpgrade() {
        boolean upgraded = false;

        // The backup folder name is the install folder plus "_", the version from props, "_" and
        // this timestamp, so each run gets a new name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssZ");

        String bg_version = props.get("BG_XML_VERSION");

        // Setting up the location where the current install will be moved to
        String appRootDirParam = props.get("DRIVE_LETTER");

        String rootDir = "/bridgegate";

        File file;
        File file2;

        try {
            // Services are stopped before the install folder is renamed.
            boolean retFlag = stopBGServices();

            if (retFlag) {
                try {
                    // Generating backup directory name and absolute file objects
                    String appRootDir;
                    // The root comes from DRIVE_LETTER, then the BRIDGEGATE_ROOT system property,
                    // then "/bridgegate/"; backslashes become slashes and "/bridgegate" is
                    // appended.
                    if (appRootDirParam == null) {
                        appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
                        if (appRootDirParam == null) {
                            appRootDirParam = "/bridgegate/";
                        }
                    }
                    appRootDirParam = appRootDirParam.replace('\\', '/');
                    appRootDirParam = appRootDirParam + rootDir;
                    appRootDir = appRootDirParam;

                    file = new File(appRootDir);
                    // Replaces the location recorded by the constructor.
                    ServerWizardSession.setAttribute("BG_INSTALL_LOCATION", file.getAbsolutePath());

                    file2 = new File(appRootDir + "_" + bg_version + "_" + formatter.format(new Date()));
                    ServerWizardSession.setAttribute("BG_BACKUP_LOCATION", file2.getAbsolutePath());

                    try {
                        // The drive is the text before the first ':' of the absolute path; a path
                        // with no ':' throws here and is caught below.
                        String installToDrive = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf(':'));
                        String processString = installToDrive + ":/bridgegate/utils/chmod.exe -R 777 " + file.getAbsolutePath();
                        System.out.println("Executing " + processString);
                        append(processString);
                        Runtime r = Runtime.getRuntime();
                        // The permission change is started but not waited for before the rename.
                        r.exec(processString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            append(e.getMessage());
                        }
                    }

                    // The rename moves the whole install to the backup name; the selected data
                    // folders are then copied back into a new install folder.
                    boolean success = file.renameTo(file2);

                    if (!success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_FAILED"));
                    }

                    if (success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_COMPLETED") + " " + file2.getAbsolutePath());
                        upgraded = true;

                        //
                        // Extract desired sub dir's
                        //
                        String[] desired_dirs = {
                                "accounts",
                                "FTPServer",
                                "AS2Server",
                                "data_archive",
                                "data_history",
                                "db_history"};

                        try {
                            for (String desired_dir : desired_dirs) {
                                File srcDir = new File(file2.getAbsolutePath() + File.separator + desired_dir);
                                File dstDir = new File(file.getAbsolutePath() + File.separator + desired_dir);

                                if (srcDir.exists()) {
                                    if (!file.exists()) {
                                        // mkdir creates only the last folder, so its parent must
                                        // already exist.
                                        file.mkdir();
                                    }

                                    ServerWizardSession.copyDirectory(srcDir, dstDir);
                                    append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + dstDir.getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        append(InstallerLocalizedText.getLocalizedString("LBL_BACKUP_FAILED"));
                        // Read by the event loop in createInterface, which sends the user back to
                        // the upgrade page.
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
            // A null value records that no backup happened.
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", "TRUE");
        } else {
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", null);
        }

        return upgraded;
    }

    private boolean stopBGServices() {
        // Stopped in this order, so the database service comes last.
        String[] desired_processes = {
                "BridgeGate FTP Server",
                "BridgeGate SFTP Server (SSH)",
                "BridgeGate AS2 Server",
                "BridgeGate",
                "MYSQL"};

        boolean stoppedAll = true;

        try {
            // the retry count is shared by all services
            int loopCnt = 0;

            // The three retries are shared across the whole list, so a slow service uses up
            // retries that later services can no longer get.
            for (String desired_process : desired_processes) {
                boolean stopped = false;
                int sysWaitTime = 30000; // 30 secs

                while (true) {
                    System.out.println("attempting to stop " + desired_process + " process... ");

                    Process p = Runtime.getRuntime().exec("NET STOP \"" + desired_process + "\"");

                    BufferedReader stdInput = new BufferedReader(new
                            InputStreamReader(p.getInputStream()));

                    BufferedReader stdError = new BufferedReader(new
                            InputStreamReader(p.getErrorStream()));

                    int loopMax = 3;

                    // Error output while retries remain goes here; "not started", "does not exist"
                    // and "name is invalid" count as stopped, and any other error waits 30 seconds
                    // and runs NET STOP again.
                    if (stdError.read() > -1 && loopCnt < loopMax) {
                        String ln;
                        boolean isTerminated = false;

                        while ((ln = stdError.readLine()) != null) {

                            if (ln.toLowerCase().contains("service is not started") ||
                                    ln.toLowerCase().contains("service does not exist") ||
                                    ln.toLowerCase().contains("service name is invalid")) {

                                System.out.println(ln);

                                isTerminated = true;
                                stopped = true;
                                break;
                            }
                        }

                        if (!isTerminated) {

                            // Example: after one failed try, loopCnt is 1, so the message reports
                            // 2 tries left.
                            int cnt = loopMax - loopCnt;
                            System.out.println("couldn't stop the " + desired_process + " process, tries left: " + cnt);

                            try {
                                Thread.sleep(sysWaitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            loopCnt++;
                            continue;
                        }
                    } else if (stdError.read() == -1) {
                        String s;
                        while ((s = stdInput.readLine()) != null) {
                            System.out.println(s);
                        }

                    } else {
                        System.out.println("couldn't stop the " + desired_process + " process, maximum tries reached...");

                        String s;
                        while ((s = stdError.readLine()) != null) {
                            System.out.println(s);
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stoppedAll;
    }

    /**
     * Unlike append, this posts with asyncExec and changes only the status line, so a fast unzip
     * loop is not held up by the UI.
     */
    void updateLabel(String message) {
        if (display == null) System.out.println(message);
        else display.asyncExec(() -> {
            System.out.println(message);
            lblStatus.setText(message);
        });
    }

    /**
     * Failures are collected, not thrown: the destination must exist and be a directory. A failed
     * entry is recorded and the next one is extracted, while a failure reading the archive itself
     * ends the loop.
     */
    List<IOException> unzip(InputStream zipFile, File destination) {
        List<IOException> errors = new ArrayList<>();

        // Make sure the destination exists
        if (!destination.exists()) {
            errors.add(new IOException("The target location " + destination.getAbsolutePath() + " does not exist.\n"));
        } else if (!destination.isDirectory()) {
            append("The target location " + destination.getAbsolutePath() + " is not a directory.\n");
            errors.add(new IOException("The target location " + destination.getAbsolutePath() + " is not a directory.\n"));
        }

        if (errors.isEmpty()) {
            // Expand the entries in a zip file
            try (ZipInputStream zip = new ZipInputStream(zipFile)) {
                ZipEntry ze = zip.getNextEntry();

                while (ze != null) {
                    String fileName = ze.getName();
                    // Entry names are resolved against the destination just as they appear in the
                    // archive.
                    File newFile = new File(destination, fileName);
                    if (ze.isDirectory()) {
                        if (!newFile.exists()) {
                            String message = "Creating directory " + newFile.getAbsolutePath();
                            updateLabel(message);
                            newFile.mkdirs();
                        }
                    } else {
                        // Parent folders are created because an archive can list files without
                        // separate directory entries.
                        new File(newFile.getParent()).mkdirs();
                        updateLabel("Installing file: " + newFile.getAbsolutePath());

                        byte[] buffer = new byte[1024];

                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            // Each read returns data for the current entry only and -1 at its end,
                            // so one file is copied per entry.
                            while ((len = zip.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        } catch (IOException e) {
                            String error = "Could not expand installation file: " + newFile.getAbsolutePath();
                            System.err.println(error);
                            updateLabel(error);
                            errors.add(new IOException(error, e));
                        }
                    }

                    ze = zip.getNextEntry();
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
}
