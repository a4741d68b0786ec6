/*
 * Upgrades an existing server installation in place, behind an SWT progress window.
 * createInterface opens the window, starts a worker thread, and then runs the event loop until the
 * shell is disposed. The worker stops the Windows services, renames the old tree to a timestamped
 * backup, unpacks the new tree, restores data and configuration from the backup, rewrites
 * configuration files line by line, and restarts the services. Progress goes through append to the
 * UI thread, and failures set the UPGRADE_ERROR session attribute, which the idle event loop
 * polls. doUpgrade must run first, because it stores the install and backup paths that the later
 * steps read.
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
import java.io.PrintWriter;
import java.io.StringWriter;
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

/**
 * Widgets are built and touched on the UI thread only. The worker thread reaches them through
 * display.syncExec or asyncExec, inside append, updateLabel and the button-enabling blocks.
 */
public class Upgrade11xWizard {
    /**
     * Read from the session attribute DISPLAY. When it is null, no window is built and append only
     * prints to the console. The worker thread is started from createInterface, so without a
     * display no upgrade step runs.
     */
    private final Display display;
    private Shell shell;
    private Button btnBack, btnNext, btnFinish;
    private Text txtStatus;
    private Label lblStatus;

    /**
     * Drive prefix from DRIVE_LETTER. It is joined to names such as "bridgegate/bin/..." with no
     * separator in between, so it must end in one: "C:/" gives
     * "C:/bridgegate/bin/bg_service.conf".
     */
    private final String installToDrive;
    /**
     * Stays empty until performExtractOfSetupFiles sets it to the canonical working directory,
     * where the client installer is looked up.
     */
    private String installFromDrive;
    /**
     * The same map is handed to the next wizard page. startServices adds *_COMPLETE flags and
     * performInstall removes INSTALL_* entries, so the following page sees what this upgrade
     * finished.
     */
    private final Map<String, String> props;

    /**
     * Construction does all the work. With a display present, the call blocks inside
     * createInterface until this window is disposed.
     */
    public Upgrade11xWizard(Map<String, String> initialProps) {
        props = initialProps;
        installToDrive = props.get("DRIVE_LETTER");
        installFromDrive = "";

        display = (Display) ServerWizardSession.getAttribute("DISPLAY");
        if (display != null) {
            createInterface();
        }
    }

    /**
     * Builds the window, queues two start messages, launches the upgrade worker, and then pumps
     * events on the calling thread. It returns only after the shell is disposed, by a button or by
     * the upgrade-error check in the loop.
     */
    void createInterface() {
        shell = new Shell(display, SWT.BORDER | SWT.TITLE);
        shell.setText( InstallerLocalizedText.getLocalizedString("BG_INSTALLATION") );
        shell.setSize(Installer.shellWinX, Installer.shellWinY);
        shell.setLayout(new FormLayout());
        shell.setImage(ServerWizardSession.imgApplicationIcon);

        Rectangle rect = shell.getBounds();
        int x = Installer.getCenterXofInstaller(rect.width);
        int y = Installer.getCenterYofInstaller(rect.height);
        shell.setLocation(x, y);

        btnBack = new Button(shell, SWT.PUSH);
        btnBack.setText( InstallerLocalizedText.getLocalizedString("BTN_BACK") );
        // Back replaces this page with the server installation page and passes the same props map
        // on, flags included.
        btnBack.addListener(SWT.Selection, event -> {
            shell.dispose();
            new ServerInstallationWizard(props);
        });

        btnNext = new Button(shell, SWT.PUSH);
        btnNext.setText( InstallerLocalizedText.getLocalizedString("BTN_NEXT") );
        // Next and Finish start disabled. performInstall enables exactly one of them at the end,
        // and the failed-writability path in performExtractOfSetupFiles enables Finish together
        // with Back.
        btnNext.setEnabled(false);
        btnNext.addListener(SWT.Selection, event -> {
            // Next acts only when INSTALL_CLIENT is "TRUE", the same test performInstall uses to
            // decide that Next, not Finish, gets enabled.
            if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                shell.dispose();
                new WorkbenchInstallationWizard(props);
            }
        });

        btnFinish = new Button(shell, SWT.PUSH);
        btnFinish.setText( InstallerLocalizedText.getLocalizedString("BTN_FINISH") );
        btnFinish.setEnabled(false);
        btnFinish.addListener(SWT.Selection, event -> {
            shell.dispose();
            new Installer(props);
        });

        Button btnCancel = new Button(shell, SWT.PUSH);
        btnCancel.setText( InstallerLocalizedText.getLocalizedString("BTN_CANCEL") );
        // Cancel ends the JVM with status 1 at once, even while the worker is moving or copying
        // files.
        btnCancel.addListener(SWT.Selection, event -> System.exit(1));

        Label lblMessage = new Label(shell, SWT.CENTER);
        lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
        lblMessage.setBackground(ServerWizardSession.getWhite());
        lblMessage.setText( InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_SERVER") );

        Label lblMessage2 = new Label(shell, SWT.CENTER);
        lblMessage2.setBackground(ServerWizardSession.getWhite());
        lblMessage2.setText( InstallerLocalizedText.getLocalizedString("STATUS_MESSAGES") );

        txtStatus = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
        txtStatus.setBackground(ServerWizardSession.getWhite());

        lblStatus = new Label(shell, SWT.LEFT);
        lblStatus.setBackground(ServerWizardSession.getWhite());
        lblStatus.setText("                                                                ");

        Label lblBackdrop = new Label(shell, SWT.NONE);
        lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

        FormData data = new FormData();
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
        // The status box stretches from under the second label down to 120 pixels above the bottom
        // edge, which leaves room for the one-line status label and the button row that
        // setButtonsLocations places.
        data.bottom = new FormAttachment(100, -120);
        txtStatus.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(txtStatus, 8);
        data.left = new FormAttachment(0, 10);
        data.right = new FormAttachment(100, -10);
        lblStatus.setLayoutData(data);

        Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);

        // These calls run on the UI thread before the worker starts. SWT's syncExec runs the
        // runnable directly when called from the UI thread, so append works here too.
        append( InstallerLocalizedText.getLocalizedString("BTN_START_SERVER_INSTALL") );
        append( InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT") );
        shell.setDefaultButton(btnNext);
        shell.open();

        // Worker order: back up first, and only if that succeeds, unpack, add external libraries,
        // open permissions, restore data, then configure and restart. Extraction comes before
        // restore, so restoreBGDirs deletes and overwrites directories of the freshly unpacked
        // tree.
        new Thread() {
            @Override
            public void run() {
                boolean success = doUpgrade();
                if(success) {
                    performExtractOfSetupFiles();
                    ExternalLibsUtil libs = new ExternalLibsUtil(display, shell, txtStatus, lblStatus);
                    libs.processExtLibs();

                    // Both attributes are non-null here, because doUpgrade returns true only after
                    // it has stored them.
                    String installPath = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
                    File installDir = new File(installPath);
                    String backupPath = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
                    File backupDir = new File(backupPath);
                    // The first call runs chmod on the backup tree and the second on the new tree.
                    // Both take the drive letter from installDir to locate the tool.
                    chmod777(installDir, backupDir);
                    chmod777(installDir);
                    // Restoring needs both the new tree and the backup; if either is missing, the
                    // step is skipped and configuration still proceeds.
                    if(installDir.exists() && backupDir.exists()) {
                        restoreBGDirs(installDir, backupDir);
                    }
                    performInstall();
                }else{
                    // A failed backup has set UPGRADE_ERROR. wake makes the sleeping event loop
                    // return so it runs its idle check and shows the warning without waiting for
                    // some other event.
                    display.wake();
                }
            }
        }.start();

        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
            {
                // The check runs only when readAndDispatch finds no pending event, once per idle
                // pass. Any step that sets UPGRADE_ERROR to "TRUE", even mid-upgrade, disposes
                // this window and returns to the main installer.
                if(ServerWizardSession.getAttribute("UPGRADE_ERROR") != null) {
                    String upgradeError = (String) ServerWizardSession.getAttribute("UPGRADE_ERROR");
                    if("TRUE".equalsIgnoreCase(upgradeError)) {
                        showError("Warning - an error occurred during Upgrade.\n\nPerform Backup Restoration to recover previous installation.");
                        shell.dispose();
                        new Installer(props);
                    }
                }
                display.sleep();
            }
        }
    }

    /**
     * Unpacks the new tree onto installToDrive in four steps: a writability probe, the bundled
     * Java directory, the two archives (with a retry dialog), and the client installer copy into
     * the downloads web application. Everything runs on the worker thread.
     */
    void performExtractOfSetupFiles() {
        // Buttons are disabled asynchronously, so the worker does not wait for the UI thread
        // before it starts extracting.
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        try {
            append( InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES") );
            File currentDir = new File(".");
            // Relative names below, such as "java", "bridgegate.zip" and the client installer, all
            // resolve against this same working directory.
            installFromDrive = currentDir.getCanonicalPath();
            System.out.println("Install directory " + currentDir.getAbsolutePath());

            File testFile = new File(installToDrive + "bridgegate");
            System.out.println("Testing writability to: " + testFile.getAbsolutePath());
            // mkdirs is used as the write test. If the directory still does not exist afterwards,
            // the drive is treated as not writable.
            testFile.mkdirs();
            if (!testFile.exists()){
                InstallerDynamicText dt = new InstallerDynamicText( InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_WRITE_TO_INSTALL_DRIVE") );
                dt.setNextPlaceHolder(testFile.getAbsolutePath());
                append("\r\n\r\n" + dt.getText());
                display.asyncExec(() -> {
                    btnBack.setEnabled(true);
                    btnFinish.setEnabled(true);
                });

                // Returning here also skips the BG_UPGRADE_FILESEXTRACTED flag at the end of the
                // method, so only a run that passed the probe sets it.
                return;
            }

            try {
                File srcDir = new File( "java" );
                File dstDir = new File( installToDrive + "bridgegate/java" );
                append( "Installing Java 21 from " + srcDir.getAbsolutePath());
                append( InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT") );
                ServerWizardSession.copyDirectory(srcDir, dstDir);
                append( "Java install complete." );
            } catch (Exception e) {
                // A failed Java copy raises UPGRADE_ERROR, which the event loop turns into a
                // warning. This thread still goes on to the archives.
                ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
                e.printStackTrace();
                append( "\r\n" + e.getMessage(), true);
            }

            // Each pass unpacks both archives from the start and overwrites anything written by an
            // earlier pass. The loop ends only on a clean pass or when the user cancels.
            boolean completed = false;
            while(!completed) {
                String zipFile = "bridgegate.zip";
                System.out.println("Unzipping " + zipFile);
                // A new FileInputStream is opened on every pass, and unzip closes it through its
                // ZipInputStream. If the archive is missing, FileNotFoundException skips the loop
                // and the client copy and lands in the outer catch.
                List<IOException> errors = unzip(new FileInputStream("bridgegate.zip"), new File(installToDrive));
                if (errors.isEmpty()) {
                    append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));
                    // The second archive is attempted only when the first produced no errors. Its
                    // errors are added to the same list, so one dialog reports either archive.
                    zipFile = "bridgegateW2k64.zip";
                    System.out.println("Unzipping " + zipFile);
                    errors.addAll(unzip(new FileInputStream(zipFile), new File(installToDrive)));
                }
                if (errors.isEmpty()) {
                    completed = true;
                    continue;
                }
                StringBuilder messageBuilder = new StringBuilder("Errors occurred while installing BridgeGate:\n");
                // Each reported line carries the error's message and, when present, its cause's
                // message. The list comes from Utils.take with a limit of 20.
                for (IOException error : Utils.take(errors,20)) {
                    messageBuilder.append(error.getLocalizedMessage());
                    if (error.getCause() != null) {
                        messageBuilder.append(": ").append(error.getCause().getLocalizedMessage());
                    }
                    messageBuilder.append("\n");
                }
                System.err.println(messageBuilder);
                String message = messageBuilder.toString();
                // syncExec blocks this worker until the user answers. RETRY returns normally, so
                // the list is cleared and the loop unpacks again. CANCEL deletes the partly
                // written tree under installToDrive and then calls Utils.abort with
                // ERROR_EXPANDING_DATA.
                display.syncExec(() -> {
                    MessageBox error = new MessageBox(shell, SWT.CANCEL | SWT.RETRY | SWT.ICON_ERROR);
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
                completed = false; //set to false to try again.
            }

            String productBrand = (String) ServerWizardSession.getAttribute("PRODUCT_BRAND");
            // The installer name comes from a brand-specific localized key, for example
            // WORKBENCH_INSTALLER_ followed by PRODUCT_BRAND. A null or empty lookup falls back to
            // the default executable name.
            String clientInstaller = InstallerLocalizedText.getLocalizedString("WORKBENCH_INSTALLER_"+productBrand);
            if(clientInstaller == null || clientInstaller.length() == 0) {
                clientInstaller = "BridgeGateWorkbench.exe";
            }

            //copy bridgegate client
            File bgClient = new File(installFromDrive + File.separator + clientInstaller);
            // The client installer is optional. A missing file only adds a message, and extraction
            // is still marked as finished.
            if(bgClient.exists()) {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_BG_CLIENT"));
                File targetDir = new File( installToDrive + "bridgegate/server/webapps/downloads");
                targetDir.mkdirs();

                // The copy uses a 1 MiB buffer. The target is opened with append set to false, so
                // an existing copy is overwritten, and read returns -1 at end of file to end the
                // loop.
                byte buf[] = new byte[1048576];
                int byteCount;
                try (FileOutputStream os = new FileOutputStream(new File(targetDir, clientInstaller), false); FileInputStream io = new FileInputStream(bgClient))
                {
                    while ((byteCount = io.read(buf, 0, 1048576)) > -1) {
                        os.write(buf, 0, byteCount);
                    }
                }
                catch (Exception e) {
                    append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT") + " " + e.getMessage());
                }
            } else {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT") + " " + bgClient.getAbsolutePath() + " not found in CD Install.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                append("" + e.getMessage());
            }
        }

        append("-----" + InstallerLocalizedText.getLocalizedString("LOG_FINISH_UNZIP") + "-----\r\n");
        ServerWizardSession.setAttribute("BG_UPGRADE_FILESEXTRACTED", "TRUE");
    }

    /**
     * Rewrites configuration, restarts the services, records install paths in system preferences,
     * and finally enables Next or Finish. It runs on the worker thread after restoreBGDirs, so the
     * restored data is in place before services start.
     */
    public void performInstall() {
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_BRIDGEGATE"));

        // Configuration is patched before any service is started, so the services come up with the
        // rewritten files.
        perform11xInstall();

        // Both calls set *_COMPLETE entries in props for each service whose NET START command
        // launched. The printed result reflects only the second call.
        boolean started = startMysqlOnly();
        started = startBGServices();
        if(started) {
            append("BridgeServices restarted.");
        }else{
            append("Unable to restart one or more BridgeServices.");
        }

        append( InstallerLocalizedText.getLocalizedString("LOG_FINISH_BG_UPGRADE") );

        Preferences prefs;
        // System-root preferences are machine-wide, and on Windows the Java preferences API keeps
        // them in the registry. The paths written here are built from installToDrive the same way
        // as the extraction paths.
        prefs = Preferences.systemRoot().node("/bridgegate/server/install");
        if (prefs != null)
            prefs.put("INSTALL_DRIVE", installToDrive );
        prefs = Preferences.systemRoot().node("/bridgegate/client/11.0");
        if (prefs != null) {
            prefs.put("ACCOUNT_ROOT_DIR", installToDrive + "bridgegate/accounts");
            prefs.put("DATA_ARCHIVE", installToDrive + "bridgegate/data_archive");
            prefs.put("PGP_EXE", installToDrive + "bridgegate/PGP/pgp.exe");
        }

        //remove the install flags of components that were started successfully
        try{
            // The *_COMPLETE values come from startServices, which sets them whenever NET START
            // launches without throwing.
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
        }catch(Exception e){e.printStackTrace();}

        try{

            // The service configuration is checked after it has been rewritten. A false result
            // only adds a recommendation, and a check failure is shown only if the exception has a
            // message.
            if(!Utils.checkGCSettings((String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION") + File.separator + "bin/bg_service.conf")) {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("MSG_RECOMMEND_GC"));
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                append(InstallerLocalizedText.getLocalizedString("LBL_GC_CHECK_FAILED") + " " + e.getMessage());
            }
        }

        // The choice uses the same INSTALL_CLIENT test as the Next handler, so the enabled button
        // always leads somewhere: the client page, or back to the installer.
        display.asyncExec(() -> {
            if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                btnNext.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
            } else {
                btnFinish.setEnabled(true);
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_FINISH"));
            }
        });

        ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
    }

    /**
     * Converts every backslash to a slash and collapses runs, keeping a leading UNC "\\" intact.
     * For example, \\srv\dir\\x//y loses its prefix, becomes srv\dir\\x/y, then srv\dir/x/y, then
     * srv/dir/x/y, and is returned as \\srv/dir/x/y.
     */
    public static String makePathConsistant(String path) {
        String prefix = "";
        if (path.startsWith("\\\\")) {
            prefix = "\\\\";
            path = path.substring(2);
        }
        while (path.contains("//")) {
            path = path.replace("//", "/");
        }
        // Doubled backslashes must become one slash before single ones are replaced. Otherwise
        // a\\b would turn into a//b after the "//" pass has already run.
        while (path.contains("\\\\")) {
            path = path.replace("\\\\", "/");
        }
        while (path.contains("\\")) {
            path = path.replace("\\", "/");
        }
        return prefix + path;
    }

    /**
     * Carries configuration and web applications from the backup into the new tree, patches the
     * main XML configuration, and then runs the per-file updaters. It reads both roots from
     * session attributes set by doUpgrade.
     */
    private void perform11xInstall(){

        append("\r\nperform11xInstall");
        String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
        String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");

        // Each entry is relative to both roots. A file missing from the backup is skipped, so the
        // freshly unpacked copy stays.
        String[] desired_files = {"conf/bridgegate.xml", "conf/BGLic.xml", "conf/lic.keystore",
                                 "conf/log4j.xml", "conf/urlrewrite.xml",
                                 "conf/hazelcast.xml","server/conf/logging.properties", "server/conf/server.xml",
                                 "bin/bg_service.conf", "bin/bg_as2_service.conf", "bin/bg_ftp_service.conf",
                                 "bin/bg_ssh_service.conf"};

        //make sure some directories exist
        try{
            // mkdir creates only the last path level, so these succeed only when the install root,
            // and for server/conf the server directory, already exist.
            File confDir = new File(bgInstallLocation + File.separator + "conf");
            if(!confDir.exists())
                confDir.mkdir();
        } catch (Exception e) { e.printStackTrace(); }

        try{
            File confDir= new File(bgInstallLocation + File.separator + "conf");
            if(!confDir.exists())
                confDir.mkdir();
        } catch (Exception e) { e.printStackTrace(); }


        try{
            File serverConfDir = new File(bgInstallLocation + File.separator + "server" + File.separator + "conf");
            if(!serverConfDir.exists())
                serverConfDir.mkdir();
        } catch (Exception e) { e.printStackTrace(); }

        //copy the listed configuration files over from the backup
        try{
            for (String move_file : desired_files) {

                // Each file has its own try, so one failed copy does not stop the rest. A
                // successful copy overwrites the file just unpacked from the archive.
                try {
                    File srcDir = new File(bgBackupLocation + File.separator + move_file);
                    File dstDir = new File(bgInstallLocation + File.separator + move_file);


                    if ( srcDir.exists() ) {
                        ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath() );
                        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_FILE") + " " + dstDir.getAbsolutePath());
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        } catch (Exception e) { e.printStackTrace(); }

        //copy vcruntime140.dll & msvcp140.dll
        try{
            //vcruntime140.dll
            File srcDir = new File(bgInstallLocation + File.separator + "java" + File.separator + "bin" + File.separator + "vcruntime140.dll");
            // Both runtime libraries are copied from java/bin into mysql/bin, but only when they
            // exist in the new Java directory.
            File dstDir = new File(bgInstallLocation + File.separator + "mysql" + File.separator + "bin" + File.separator + "vcruntime140.dll");
            if ( srcDir.exists() ) {
                ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
            }

            //msvcp140.dll
            srcDir = new File(bgInstallLocation + File.separator + "java" + File.separator + "bin" + File.separator + "msvcp140.dll");
            dstDir = new File(bgInstallLocation + File.separator + "mysql" + File.separator + "bin" + File.separator + "msvcp140.dll");
            if ( srcDir.exists() ) {
                ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath() );
            }
        } catch (Exception e) { e.printStackTrace(); }

        //copy over all webapplications that exist on the server except for: ROOT, ROOT.war, downloads, update, update.war
        File dstWebappDir = new File(bgInstallLocation + File.separator + "server/webapps");
        if ( !dstWebappDir.exists() ) {
            dstWebappDir.mkdir();
        }
        File srcWebappDir = new File(bgBackupLocation + File.separator + "server/webapps");

        if ( srcWebappDir.exists() ) {
            // listFiles returns null when the directory cannot be read, and the empty array turns
            // that into a loop that does nothing.
            File[] files = srcWebappDir.listFiles();
            if (files == null) {
                files = new File[0];
            }
            for (File file : files) {
                try {
                    // The skip list is compared case-insensitively. Anything else under the old
                    // webapps, folder or archive file, is copied over the new tree.
                    if (file == null) {
                        continue;
                    } else if ("ROOT.war".equalsIgnoreCase(file.getName())
                            || "ROOT".equalsIgnoreCase(file.getName())
                            || "downloads".equalsIgnoreCase(file.getName())
                            || "update".equalsIgnoreCase(file.getName())
                            || "update.war".equalsIgnoreCase(file.getName())) {
                        continue;
                    }

                    if (file.isDirectory()) {
                        ServerWizardSession.copyDirectory(file, new File(dstWebappDir.getAbsolutePath() + File.separator + file.getName()));
                    } else {
                        ServerWizardSession.copyFile(file.getAbsolutePath(), dstWebappDir.getAbsolutePath() + File.separator + file.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        //read through the config file and add ACTIVE_TRANSACTION_LOCATION & HISTORICAL_TRANSACTION_LOCATION if they are not there.
        String results = "";
        try {
            // The file is read completely and closed before the FileWriter below truncates it, so
            // the rewrite works on the same path. An exception during reading leaves the file
            // unchanged.
            File file = new File(installToDrive + "bridgegate/conf/bridgegate.xml");
            StringBuilder content = new StringBuilder();
            int loc;

            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                while ((s = bin.readLine()) != null) {
                    if (s.contains("<BRIDGEGATE VERSION=")) {
                        // Every "10.0" on the root element's line is replaced, not only the one in
                        // the VERSION attribute.
                        s = s.replace("10.0", "11.0");  //change the version
                        content.append(s).append("\n");
                    } else if (s.contains("<DB_ARCHIVE")) {
                        if (s.contains("ACTIVE_TRANSACTION_LOCATION") && s.contains("HISTORICAL_TRANSACTION_LOCATION")) {
                            //good to go.  No changes necessary
                            content.append(s).append("\n");
                        } else {
                            // The element must close with "/>" on this same line; otherwise
                            // indexOf returns -1, substring throws, and the whole rewrite is
                            // abandoned. Example: <DB_ARCHIVE X="1" /> becomes <DB_ARCHIVE X="1"
                            // ACTIVE_TRANSACTION_LOCATION="/bridgegate/db_history"
                            // HISTORICAL_TRANSACTION_LOCATION="/bridgegate/db_history/backup" />,
                            // and the leading indentation is lost to trim.
                            int closeTagStartInt = s.indexOf("/>");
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
                    } else if(s.contains("JDBCURL=\"jdbc:mysql") && !s.contains("allowPublicKeyRetrieval")) {
                        //insert allowPublicKeyRetrieval=true before the useUnicode parameter of the JDBC URL
                        loc = s.indexOf("useUnicode=true");
                        // The parameter is inserted only when useUnicode=true appears past the
                        // start of the line. The "&amp;" is the XML escape needed inside an
                        // attribute value. That branch appends no newline, so the line's own
                        // ending comes from the original text after loc.
                        if(loc>10) {
                            String tmpStr = s.substring(0, loc);
                            content.append(tmpStr);
                            content.append("allowPublicKeyRetrieval=true&amp;");
                            content.append(s.substring(loc));
                        }else{
                            content.append(s).append("\n");
                        }
                        // The replacement runs over everything collected so far, not only over
                        // this line. Any earlier "convertToNull" in the file is changed as well.
                        content = new StringBuilder(content.toString().replaceAll("convertToNull", "CONVERT_TO_NULL"));
                    } else {
                        content.append(s).append("\n");
                    }
                }
                // trim drops the trailing newline. A file without a closing root tag gets one
                // appended, and a closing tag that shares a line with a preceding tag is moved
                // onto its own line.
                results = content.toString().trim();

                if(!results.contains("</BRIDGEGATE>")) {
                    results = results + "\n" + "</BRIDGEGATE>";
                }else{
                    results = results.replace("></BRIDGEGATE>", ">\n</BRIDGEGATE>");
                }
            }

            try(BufferedWriter bos = new BufferedWriter(new FileWriter(file))){
                bos.write(results);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_BRIDEGATE_CONFIG_FILE") + " " + e.getMessage());
        }


        // Each updater reads and rewrites one file and reports its own errors, so a missing file
        // stops only its own step.
        updateAs2ServiceConf();
        updateBgServiceConf();
        updateFtpServiceConf();
        updateSshServiceConf();
        updateServerXml();
        updateCatalinaProps();
    }


    /**
     * Rewrites the AS2 service wrapper file in one pass. Three flags mark the first classpath,
     * library-path and main-class lines; once a flag is set, later lines of the same kind are
     * dropped. The result is written back over the same file.
     */
    private void updateAs2ServiceConf() {
        //update bridgegate/bin/bg_as2_service.conf
        try {
            File file = new File(installToDrive + "bridgegate/bin/bg_as2_service.conf");

            StringBuilder content = new StringBuilder();
            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                boolean wrapperClasspathFixed = false;
                boolean wrapperJavaLibraryPathFixed = false;
                boolean mainclassFixed = false;
                while ((s = bin.readLine()) != null) {
                    // The first classpath.1 line is replaced by three fixed entries. Every later
                    // classpath line is dropped, including the file's own .2 and .3.
                    if (!wrapperClasspathFixed && s.contains("wrapper.java.classpath.1")) {
                        content.append("wrapper.java.classpath.1=../server/webapps/ROOT/WEB-INF/lib/*.jar").append("\n");
                        content.append("wrapper.java.classpath.2=../lib/*.jar").append("\n");
                        content.append("wrapper.java.classpath.3=${bridgegate_home}/ext/lib/*.jar").append("\n");
                        wrapperClasspathFixed = true;
                    } else if (wrapperClasspathFixed && s.contains("wrapper.java.classpath")) {
                        continue;
                    } else if (!wrapperJavaLibraryPathFixed && s.contains("wrapper.java.library.path.1")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.library.path.2=${bridgegate_home}/ext/lib").append("\n");
                        wrapperJavaLibraryPathFixed = true;
                    } else if (wrapperJavaLibraryPathFixed && s.contains("wrapper.java.library.path")) {
                        continue;
                    } else if (s.contains("wrapper.java.additional.7")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.additional.8=-XX:+UseStringDeduplication").append("\n");


                        content.append("wrapper.java.additional.9=--add-opens=java.base/java.lang=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.10=--add-opens=java.base/java.io=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.11=--add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.12=--add-opens=java.base/java.net=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.13=--add-modules=java.se").append("\n");
                        content.append("wrapper.java.additional.14=--add-exports=java.base/jdk.internal.ref=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.15=--add-opens=java.base/sun.nio.ch=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.16=--add-opens=java.management/sun.management=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.17=--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.18=--add-opens=java.base/sun.security.x509=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.19=--add-opens=java.base/sun.security.pkcs=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.20=--add-opens=java.base/sun.security.ssl=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.21=--add-opens=java.base/sun.security.util=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.22=--add-opens=java.base/java.nio=ALL-UNNAMED").append("\n");

                        content.append("\n").append("\n");
                    } else if (!mainclassFixed && s.contains("wrapper.java.app.mainclass")) {
                        content.append("wrapper.java.app.mainclass=com.norsalor.as2.app.AS2Server").append("\n");
                        content.append("wrapper.app.parameter.1=../AS2Server/config.xml").append("\n");
                        content.append("\n").append("\n");
                        mainclassFixed = true;
                    } else if (mainclassFixed && (s.contains("wrapper.java.app.mainclass") || s.contains("wrapper.app.parameter"))) {
                        continue;
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String s = content.toString();
                bos.write(s);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("Error updating bg_as2_service.conf configuration file " + e.getMessage());
        }
    }

    /**
     * Rewrites the main service wrapper file. The .1 and .2 JVM options are replaced, two option
     * types are commented out, and a fixed block of options is put in after additional.18,
     * dropping the file's own lines for the keys that block reuses.
     */
    private void updateBgServiceConf() {
        //update bridgegate/bin/bg_service.conf
        try {
            File file = new File(installToDrive + "bridgegate/bin/bg_service.conf");

            StringBuilder content = new StringBuilder();
            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                while ((s = bin.readLine()) != null) {
                    // A .1 line that does not start with -Djava.awt becomes -server, followed by a
                    // headless .2. A .1 line that already holds -Djava.awt falls to the next
                    // branch and is removed, as is any .2 line.
                    if (s.contains("wrapper.java.additional.1=") && !s.contains("wrapper.java.additional.1=-Djava.awt")) {
                        content.append("wrapper.java.additional.1=-server").append("\n");
                        content.append("wrapper.java.additional.2=-Djava.awt.headless=true").append("\n");
                    } else if (s.contains("wrapper.java.additional.1=") || s.contains("wrapper.java.additional.2=")) {
                        continue;
                    } else if (s.contains("java.endorsed.dirs") || s.contains("PrintStringDeduplicationStatistics")) {
                        content.append("#");
                        content.append(s).append("\n");
                    } else if (s.contains("wrapper.java.additional.18")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.additional.19=--add-opens=java.base/java.net=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.20=--add-modules=java.se").append("\n");
                        content.append("wrapper.java.additional.21=--add-exports=java.base/jdk.internal.ref=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.22=--add-opens=java.base/sun.nio.ch=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.23=--add-opens=java.management/sun.management=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.24=--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.25=--add-opens=java.base/sun.security.x509=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.26=--add-opens=java.base/sun.security.pkcs=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.27=--add-opens=java.base/sun.security.ssl=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.28=--add-opens=java.base/sun.security.util=ALL-UNNAMED").append("\n");

                        content.append("\n");
                        content.append("wrapper.java.additional.29=-XX:+UseStringDeduplication").append("\n");

                        content.append("\n");
                        content.append("#For JVM > 10g comment out UseG1GC and NewRatio uncomment the following 3").append("\n");
                        content.append("#wrapper.java.additional.30=-XX:+UnlockExperimentalVMOptions").append("\n");
                        content.append("#wrapper.java.additional.31=-XX:+UseZGC").append("\n");
                        content.append("#wrapper.java.additional.32=-XX:-ZUncommit").append("\n").append("\n");

                        content.append("wrapper.java.additional.33=--add-opens=java.base/java.nio=ALL-UNNAMED").append("\n\n");

                        content.append("wrapper.java.additional.36=-Dhazelcast.logging.type=slf4j").append("\n\n");

                        content.append("wrapper.java.additional.40=-Djava.net.preferIPv4Stack=true").append("\n");
                        content.append("#wrapper.java.additional.41=-Dlog4j.configuration=file:${bridgegate_home}/conf/log4j.xml").append("\n");
                        content.append("wrapper.java.additional.41=-Dlog4j2.configurationFile=file:${bridgegate_home}/conf/log4j2.xml").append("\n");
                        content.append("wrapper.java.additional.42=-Djava.util.logging.config.file=${tomcat_home}/conf/logging.properties").append("\n\n");

                        content.append("#wrapper.java.additional.50=-Xdebug").append("\n");
                        content.append("#wrapper.java.additional.51=-Xrunjdwp:transport=dt_socket\\,address=*:8787\\,server=y\\,suspend=n").append("\n\n");
                    } else if (s.contains("wrapper.java.additional.19")
                            || s.contains("wrapper.java.additional.20")
                            || s.contains("wrapper.java.additional.21")
                            || s.contains("#For JVM")
                            || s.contains("#wrapper.java.additional.20")
                            || s.contains("#wrapper.java.additional.21")
                            || s.contains("#wrapper.java.additional.22")
                            || s.contains("wrapper.java.additional.23")
                            || s.contains("wrapper.java.additional.24")
                            || s.contains("wrapper.java.additional.25")
                            || s.contains("wrapper.java.additional.26")
                            || s.contains("wrapper.java.additional.27")
                            || s.contains("wrapper.java.additional.28")
                            || s.contains("wrapper.java.additional.29")
                            || s.contains("wrapper.java.additional.30")
                            || s.contains("wrapper.java.additional.31")
                            || s.contains("wrapper.java.additional.32")
                            || s.contains("-Xdebug")
                            || s.contains("-Xrunjdwp")) {
                        // The filter applies only to lines read from the file. The block written
                        // by the additional.18 branch goes straight into content and is never
                        // tested again.
                        continue;
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String s = content.toString();
                bos.write(s);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("Error updating bg_service.conf configuration file " + e.getMessage());
        }
    }

    /**
     * Every line containing "shared.loader=", commented or not, is replaced by one that loads the
     * ext/lib folder and its jars. All other lines pass through unchanged.
     */
    private void updateCatalinaProps() {
        try {
            File file = new File(installToDrive + "bridgegate/server/conf/catalina.properties");

            StringBuilder content = new StringBuilder();
            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                while ((s = bin.readLine()) != null) {
                    if (s.contains("shared.loader=")) {
                        content.append("shared.loader=\"${bridgegate_home}/ext/lib\",\"${bridgegate_home}/ext/lib/*.jar\"");
                        content.append("\n");
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String s = content.toString();
                bos.write(s);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("Error updating catalina.properties configuration file " + e.getMessage());
        }
    }

    /**
     * Before every line containing "</Host>", three Context elements are put in. The line itself
     * is rewritten as a bare closing tag, so any other text on it is dropped.
     */
    private void updateServerXml() {
        try {
            File file = new File(installToDrive + "bridgegate/server/conf/server.xml");
            StringBuilder content = new StringBuilder();
            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                while ((s = bin.readLine()) != null) {
                    if (s.contains("</Host>")) {
                        content.append("\n<Context docBase=\"${catalina.home}/../workbench_js\"  path=\"/wbjs\" />\n");
                        content.append("<Context docBase=\"${catalina.home}/../workbench_react\"  path=\"/wbreact\" />\n");
                        content.append("<Context docBase=\"${catalina.home}/../docs\"  path=\"/docs\" />\n\n");
                        content.append("</Host>");
                        content.append("\n");
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String s = content.toString();
                bos.write(s);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("Error updating catalina.properties configuration file " + e.getMessage());
        }
    }

    /**
     * Rewrites the FTP service wrapper file with the same first-line flags as the AS2 updater. It
     * also replaces the JVM option block, comments out old log4j options, makes sure a log4j2
     * option exists before the main class, and keeps a single application parameter.
     */
    private void updateFtpServiceConf() {
        try {
            File file = new File(installToDrive + "bridgegate/bin/bg_ftp_service.conf");

            StringBuilder content = new StringBuilder();
            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                boolean foundLog4j2 = false;
                boolean wrapperClasspathFixed = false;
                boolean wrapperJavaLibraryPathFixed = false;
                boolean mainclassFixed = false, appParamFixed = false;
                int count = 1;
                while ((s = bin.readLine()) != null) {
                    if (!wrapperClasspathFixed && s.contains("wrapper.java.classpath.1=")) {

                        content.append("wrapper.java.classpath.1=../server/webapps/ROOT/WEB-INF/lib/*.jar").append("\n");
                        content.append("wrapper.java.classpath.2=../lib/*.jar").append("\n");
                        content.append("wrapper.java.classpath.3=${bridgegate_home}/ext/lib/*.jar").append("\n");

                        wrapperClasspathFixed = true;
                    } else if (wrapperClasspathFixed && s.contains("wrapper.java.classpath")) {
                        continue;
                    } else if (!wrapperJavaLibraryPathFixed && s.contains("wrapper.java.library.path.1")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.library.path.2=${bridgegate_home}/ext/lib").append("\n");
                        wrapperJavaLibraryPathFixed = true;
                    } else if (wrapperJavaLibraryPathFixed && s.contains("wrapper.java.library.path")) {
                        continue;
                    } else if (s.contains("UseStringDeduplication")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.additional.7=-XX:+UseStringDeduplication").append("\n");

                        content.append("wrapper.java.additional.8=--add-opens=java.base/java.lang=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.9=--add-opens=java.base/java.io=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.10=--add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED").append("\n");

                        content.append("wrapper.java.additional.12=--add-opens=java.base/java.net=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.13=--add-modules=java.se").append("\n");

                        content.append("wrapper.java.additional.14=--add-exports=java.base/jdk.internal.ref=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.15=--add-opens=java.base/sun.nio.ch=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.16=--add-opens=java.management/sun.management=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.17=--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED").append("\n");

                        content.append("wrapper.java.additional.18=--add-opens=java.base/sun.security.x509=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.19=--add-opens=java.base/sun.security.pkcs=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.20=--add-opens=java.base/sun.security.ssl=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.21=--add-opens=java.base/sun.security.util=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.22=--add-opens=java.base/java.nio=ALL-UNNAMED").append("\n");

                        content.append("\n").append("\n");
                    } else if (s.contains("add-opens")) {
                        continue;
                    } else if (s.contains("-Dlog4j.configuration=")) {
                        // Old log4j configuration lines are commented out, and lines that already
                        // start with "#" are left as they are.
                        if (!s.startsWith("#")) {
                            content.append("#");
                        }
                        content.append(s).append("\n");
                    } else if (!foundLog4j2 && s.contains("-Dlog4j2.configurationFile=")) {
                        foundLog4j2 = true;
                        content.append(s).append("\n");
                    } else if (!mainclassFixed && s.contains("wrapper.java.app.mainclass")) {

                        // If no log4j2 option was met before the main class line, one is added
                        // here. count is never changed, so the key is wrapper.java.additional.6 (1
                        // + 5).
                        if (!foundLog4j2) {
                            String log4j2Str = "wrapper.java.additional." + (count + 5) + "=-Dlog4j2.configurationFile=file:${bridgegate_home}/FTPServer/log4j2.properties";
                            content.append(log4j2Str).append("\n");
                        }

                        content.append("wrapper.java.app.mainclass=com.norsalor.ftp.server.ftpd").append("\n");
                        content.append("\n").append("\n");
                        mainclassFixed = true;
                    } else if (mainclassFixed && s.contains("wrapper.java.app.mainclass")) {
                        continue;
                    } else if (!appParamFixed && s.contains("wrapper.app.parameter")) {
                        content.append("wrapper.app.parameter.1=${bridgegate_home}/conf").append("\n");
                        content.append("\n").append("\n");
                        appParamFixed = true;
                    } else if (appParamFixed && s.contains("wrapper.app.parameter")) {
                        continue;
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String s = content.toString();
                bos.write(s);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("Error updating bg_ftp_service.conf configuration file " + e.getMessage());
        }
    }

    private void updateSshServiceConf() {
        try {
            File file = new File(installToDrive + "bridgegate/bin/bg_ssh_service.conf");

            StringBuilder content = new StringBuilder();
            try (BufferedReader bin = new BufferedReader(new FileReader(file))) {
                String s;
                boolean foundLog4j2 = false;
                boolean wrapperClasspathFixed = false;
                boolean wrapperJavaLibraryPathFixed = false;
                boolean mainclassFixed = false;
                int count = 1;

                while ((s = bin.readLine()) != null) {
                    if (!wrapperClasspathFixed && s.contains("wrapper.java.classpath.1")) {

                        content.append("wrapper.java.classpath.1=../server/webapps/ROOT/WEB-INF/lib/*.jar").append("\n");
                        content.append("wrapper.java.classpath.2=../lib/*.jar").append("\n");
                        content.append("wrapper.java.classpath.3=../conf/*").append("\n");
                        content.append("wrapper.java.classpath.4=${bridgegate_home}/ext/lib/*.jar").append("\n");

                        wrapperClasspathFixed = true;
                    } else if (wrapperClasspathFixed && s.contains("wrapper.java.classpath")) {
                        continue;
                    } else if (!wrapperJavaLibraryPathFixed && s.contains("wrapper.java.library.path.1")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.library.path.2=${bridgegate_home}/ext/lib").append("\n");
                        wrapperJavaLibraryPathFixed = true;
                    } else if (wrapperJavaLibraryPathFixed && s.contains("wrapper.java.library.path")) {
                        continue;
                    } else if (s.contains("UseStringDeduplication")) {
                        content.append(s).append("\n");
                        content.append("wrapper.java.additional.7=-XX:+UseStringDeduplication").append("\n");

                        content.append("wrapper.java.additional.8=--add-opens=java.base/java.lang=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.9=--add-opens=java.base/java.io=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.10=--add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED").append("\n");

                        content.append("wrapper.java.additional.12=--add-opens=java.base/java.net=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.13=--add-modules=java.se").append("\n");

                        content.append("wrapper.java.additional.14=--add-exports=java.base/jdk.internal.ref=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.15=--add-opens=java.base/sun.nio.ch=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.16=--add-opens=java.management/sun.management=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.17=--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED").append("\n");

                        content.append("wrapper.java.additional.18=--add-opens=java.base/sun.security.x509=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.19=--add-opens=java.base/sun.security.pkcs=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.20=--add-opens=java.base/sun.security.ssl=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.21=--add-opens=java.base/sun.security.util=ALL-UNNAMED").append("\n");
                        content.append("wrapper.java.additional.22=--add-opens=java.base/java.nio=ALL-UNNAMED").append("\n");

                        content.append("\n").append("\n");
                    } else if (s.contains("add-opens")) {
                        continue;
                    } else if (s.contains("-Dlog4j.configuration=")) {
                        if (!s.startsWith("#")) {
                            content.append("#");
                        }
                        content.append(s).append("\n");
                    } else if (!foundLog4j2 && s.contains("-Dlog4j2.configurationFile=")) {
                        foundLog4j2 = true;
                        content.append(s).append("\n");
                    } else if (!mainclassFixed && s.contains("wrapper.java.app.mainclass")) {
                        if (!foundLog4j2) {
                            String log4j2Str = "wrapper.java.additional." + (count + 5) + "=-Dlog4j2.configurationFile=file:${bridgegate_home}/FTPServer/SFTPServer/log4j2.properties";
                            content.append(log4j2Str).append("\n");
                        }

                        content.append("wrapper.java.app.mainclass=com.norsalor.ftp.ssh.server.SSHDaemon").append("\n");
                        content.append("\n").append("\n");
                        mainclassFixed = true;
                    } else if ((mainclassFixed && s.contains("wrapper.java.app.mainclass"))) {
                        continue;
                    } else if (s.contains("wrapper.app.parameter")) {
                        continue;
                    } else {
                        content.append(s).append("\n");
                    }
                }
            }

            try (BufferedWriter bos = new BufferedWriter(new FileWriter(file))) {
                String s = content.toString();
                bos.write(s);
                bos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("Error updating bg_ssh_service.conf configuration file " + e.getMessage());
        }
    }

    /**
     * Starts the given builder and optionally feeds stdin from a file. Each stdout line and then
     * each stderr line goes to the status box as it is read. It returns once both streams end,
     * without asking for the exit code.
     */
    private void executeProcessBuilder(ProcessBuilder pb, String inputPath, String beginningStatus) {
        if ( inputPath != null ) {
            System.out.println("Executing " + inputPath);
            append(inputPath);
            pb.redirectInput(new File(inputPath));
        }
        try {
            Process p = pb.start();
            DataInputStream stdOut = new DataInputStream(p.getInputStream());
            DataInputStream stdErr = new DataInputStream(p.getErrorStream());
            StringBuilder stdOutBuff = new StringBuilder();
            stdOutBuff.append(beginningStatus).append("\r\n");
            BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
            String s;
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
     * Runs a command with Runtime.exec, logs it with the first "password..." word cut out, and
     * shows the output only after both streams have ended. It then waits up to 600 seconds for
     * exit. It throws only if the launch or the wait fails; a nonzero exit code is not reported.
     */
    private void executeProcess(String command, String beginningStatus) throws Exception {
        //log command before executing - hiding pws if present
        try{
            String tmpStr = command;
            // The cut runs from "password" to the next space. For cmd -password=x next, the log
            // shows cmd - next. With no space after it, substring throws and the catch simply
            // skips logging.
            if ( tmpStr.toLowerCase().contains("password") ) {
                int idx1 = tmpStr.toLowerCase().indexOf("password");
                int idx2 = tmpStr.toLowerCase().indexOf(" ", idx1);
                tmpStr = command.substring(0, idx1);
                tmpStr = tmpStr + command.substring(idx2);
            }
            System.out.println("Executing " + tmpStr);
            append(tmpStr);
        }
        catch (Exception pwe){/* logging the command is optional */}

        Runtime r = Runtime.getRuntime();
        Process p = r.exec(command);

        DataInputStream stdOut = new DataInputStream(p.getInputStream());
        DataInputStream stdErr = new DataInputStream(p.getErrorStream());
        StringBuilder stdOutBuff = new StringBuilder();
        stdOutBuff.append(beginningStatus).append("\r\n");
        StringBuilder allOut = new StringBuilder();


        BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
        String s;
        while ((s = procOutRdr.readLine()) != null) {
            // Output lines mentioning a password are kept off the screen and the console. Stderr
            // lines with "service name is invalid" are hidden too.
            if ( !s.toLowerCase().contains("password") ) {
                allOut.append(s + "\n");
                System.out.println(s);
            }
        }
        procOutRdr.close();


        BufferedReader procErrRdr = new BufferedReader(new InputStreamReader(stdErr));
        while ((s = procErrRdr.readLine()) != null) {
            if ( !s.toLowerCase().contains("service name is invalid") ) {
                allOut.append(s + "\n");
            }
        }
        procErrRdr.close();
        append(allOut.toString());
        p.waitFor(600, TimeUnit.SECONDS);
    }

    /**
     * Runs a command and shows stdout, then stderr, each as one block. Lines are joined with no
     * separator. When stderr is empty, endingStatus is shown in its place. It does not wait for
     * the process to exit.
     */
    private void executeProcess(String str, String beginningStatus, String endingStatus) throws Exception {
        System.out.println("Executing " + str);
        append(str);

        Runtime r = Runtime.getRuntime();
        Process p = r.exec(str);

        DataInputStream stdOut = new DataInputStream(p.getInputStream());
        DataInputStream stdErr = new DataInputStream(p.getErrorStream());
        StringBuilder stdOutBuff = new StringBuilder();
        stdOutBuff.append(beginningStatus).append("\r\n");

        BufferedReader procOutRdr = new BufferedReader(new InputStreamReader(stdOut));
        String s;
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

    /**
     * Shows the message, then the full stack trace, both in normal colour. A failure while
     * formatting is only printed to the console.
     */
    void append(Exception e) {
        try{
           append(e.getMessage(), false);
           StringWriter sw = new StringWriter();
           PrintWriter pw  = new PrintWriter(sw);
           e.printStackTrace(pw);
           append(sw.toString() + "\n", false);
        }catch(Exception ee){
            ee.printStackTrace();
        }
    }

    void append(String s) {
        append(s, false);
    }

    /**
     * Always prints to the console. With a display, it updates the status label and the log box on
     * the UI thread and blocks the caller until that is done. Nothing is shown once the log box is
     * disposed.
     */
    void append(String s, boolean isError) {
        System.out.println(s);
        if (display != null)
            display.syncExec(() -> {
                if (!txtStatus.isDisposed()) {
                    lblStatus.setText(s);
                    txtStatus.setText(txtStatus.getText() + s + "\r\n");
                    // Selecting the final two characters, the "\r\n" just added, scrolls the box
                    // to the end.
                    txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());
                    if (isError) {
                        // The foreground applies to the whole text widget, so after one error
                        // every line, earlier ones included, is drawn dark red.
                        txtStatus.setForeground(display.getSystemColor(SWT.COLOR_DARK_RED));
                    }
                }
            });
    }

    //------- UPGRADE FUNCTIONALITY -------
    public boolean doUpgrade() {
        // Stops the services and renames the install tree to a timestamped backup directory next
        // to it. It returns true only when that move succeeded. BG_UPGRADE_DOUPGRADE in the
        // session mirrors the result, and a failed move also raises UPGRADE_ERROR.
        boolean upgraded = false;
        append( InstallerLocalizedText.getLocalizedString("LBL_BACKUP_EXISTING_FILES") );
        SimpleDateFormat formatter = new SimpleDateFormat( "yyMMddHHmmssZ" );
        String bg_version = props.get("BG_JAR_VERSION");
        String appRootDirParam = props.get("DRIVE_LETTER");
        String rootDir = "/bridgegate";
        try {
            // The backup is attempted only when stopBGServices returns true; otherwise upgraded
            // stays false.
            if(stopBGServices()) {
                try {
                    // Without DRIVE_LETTER, the BRIDGEGATE_ROOT system property is used, then
                    // "/bridgegate/". "/bridgegate" is appended to whichever value is chosen.
                    if (appRootDirParam == null) {
                        appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
                        if (appRootDirParam == null) {
                            appRootDirParam = "/bridgegate/";
                        }
                    }

                    appRootDirParam = appRootDirParam.replace('\\', '/');
                    appRootDirParam = appRootDirParam + rootDir;
                    String appRootDir = appRootDirParam;

                    File installDir = new File(appRootDir);
                    // Both locations are stored before the move is tried, so the restore and
                    // configuration steps can read them later.
                    ServerWizardSession.setAttribute("BG_INSTALL_LOCATION", installDir.getAbsolutePath());
                    // The backup sits beside the install root. Its name adds "_", the
                    // BG_JAR_VERSION value, "_", and a timestamp: two-digit year through seconds
                    // plus the zone offset. Two runs within one second would produce the same
                    // name.
                    File backupDir = new File(appRootDir + "_" + bg_version + "_" + formatter.format(new Date()));
                    ServerWizardSession.setAttribute("BG_BACKUP_LOCATION", backupDir.getAbsolutePath());

                    append( "\r\nBG_INSTALL_LOCATION=" + installDir.getAbsolutePath() );
                    append( "\r\nBG_BACKUP_LOCATION=" + backupDir.getAbsolutePath() );

                    chmod777(installDir);

                    boolean success = false;
                    try {
                        success = installDir.renameTo(backupDir);
                    } catch (SecurityException e) {
                        System.out.println("SecurityException thrown while attempting to rename " + installDir.getAbsolutePath() + " to " + backupDir.getAbsolutePath());
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        System.out.println("NullPointerException thrown while attempting to rename " + installDir.getAbsolutePath() + " to " + backupDir.getAbsolutePath());
                        e.printStackTrace();
                    } catch (Exception e) {
                        System.out.println("Exception thrown while attempting to rename " + installDir.getAbsolutePath() + " to " + backupDir.getAbsolutePath());
                        e.printStackTrace();
                    }

                    // When File.renameTo returns false, Files.move is tried with REPLACE_EXISTING.
                    // Any exception listed below leaves success false.
                    if ( !success ) { //java.io.file.renameTo() failed. Attempting to use java.nio.file.Files.move()
                        Path sourcePath = Paths.get(installDir.getAbsolutePath());
                        Path destinationPath = Paths.get(backupDir.getAbsolutePath());
                        System.out.println( "java.io.file.renameTo() failed.\r\nAttempting to use java.nio.Files.move() to move " + sourcePath + " to " + destinationPath);
                        try {
                            // The move counts as a success when the path that Files.move returns
                            // exists afterwards.
                            success = Files.exists(Files.move(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING));
                        } catch (UnsupportedOperationException e) {
                            System.out.println("UnsupportedOperationException thrown while attempting to rename " + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (FileAlreadyExistsException e) {
                            System.out.println("FileAlreadyExistsException thrown while attempting to rename " + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (DirectoryNotEmptyException e) {
                            System.out.println("DirectoryNotEmptyException thrown while attempting to rename " + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (AtomicMoveNotSupportedException e) {
                            System.out.println("AtomicMoveNotSupportedException thrown while attempting to rename " + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (IOException e) {
                            System.out.println("IOException thrown while attempting to rename " + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            System.out.println("SecurityException thrown while attempting to rename " + sourcePath + " to " + destinationPath);
                            e.printStackTrace();
                        }
                    }

                    if (!success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_FAILED") );
                    }

                    if (success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_COMPLETED") + " " + backupDir.getAbsolutePath());
                        upgraded = true;
                        // The separate configuration file copy is made only after the tree is
                        // safely in its backup location.
                        backupMycnf(); //copy the my.cnf file to the backup location
                    } else {
                        append("\r\n\r\nFailed to rename " + installDir.getAbsolutePath() + " to " + backupDir.getAbsolutePath());
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BACKUP_FAILED") );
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
        } else { //do not allow continue installation if Upgrade wizard Backup fails
            // Clearing the attribute to null tells later steps that the backup did not happen, so
            // installation must not continue.
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", null);
        }

        return upgraded;
    }


    /**
     * Copies c:/my.cnf, if present, into the backup's mysql folder under a name with a version and
     * timestamp suffix. The session keeps the target as a File object. The completion flag is set
     * whether or not a copy happened.
     */
    public void backupMycnf() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat( "yyMMddHHmmssZ" );
            String bg_version = props.get("BG_JAR_VERSION");
            String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
            File srcDir = new File("c:/my.cnf");
            File dstDir = new File( bgBackupLocation + "/mysql/my.cnf" + "_" + bg_version + "_" + formatter.format(new Date()) );
            ServerWizardSession.setAttribute( "MYCNF_BACKUP_LOCATION", dstDir );

            if ( srcDir.exists() ) {
                boolean success = ServerWizardSession.copyFile( srcDir.getAbsolutePath(), dstDir.getAbsolutePath() );
                if (success) {
                    append( "\r\n" + InstallerLocalizedText.getLocalizedString("LBL_MYCNF_BACKUP_CMPLTD") + dstDir.getAbsolutePath());
                } else {
                    append( "\r\n" + InstallerLocalizedText.getLocalizedString("LBL_MYCNF_BACKUP_FAILED") );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ServerWizardSession.setAttribute("BG_UPGRADE_MYCNFBACKEDUP", "TRUE");
    }

    /**
     * Here dst is the new install tree and src the backup. Data directories are moved from the
     * backup, so they then exist only in the new tree. The other directories are copied with this
     * class's copyDirectory. Any failure raises UPGRADE_ERROR.
     */
    public void restoreBGDirs(File dst, File src) {
        try{
            String moveDir;
            String[] move_dirs = { "mysql/data", "data_archive", "data_history", "db_history" };
            for ( String move_dir : move_dirs ) {
                try {
                    moveDir = move_dir;
                    File srcDir = new File( src.getAbsolutePath() + File.separator + moveDir );
                    File dstDir = new File( dst.getAbsolutePath() + File.separator + moveDir );
                    if ( srcDir.exists() ) {
                        // The freshly unpacked directory is deleted first, so the rename into its
                        // place finds no existing target.
                        if ( dstDir.exists() ) {
                            ServerWizardSession.deleteDirectory(dstDir);
                            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_40_DIR_DEL") + " " + dstDir.getAbsolutePath());
                        }
                        append(InstallerLocalizedText.getLocalizedString("LBL_MOVE_ORIGNL_DIR") + " " + dstDir.getAbsolutePath());
                        append( InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT") );
                        srcDir.renameTo(dstDir);
                        append( InstallerLocalizedText.getLocalizedString("LBL_RESTORE_COMPLETED") );
                    }
                } catch (Exception e) {
                    ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
                    e.printStackTrace();
                }
            }

            //rename the old error template in the backup so the copied accounts keep it as errortemplate_original_en.xml
            try{
                File srcDirErrTemp = new File(src.getAbsolutePath() + File.separator + "accounts"  + File.separator +
                                    "STANDARD_TEMPLATE_LIBRARY"  + File.separator + "STANDARD_ERROR_TEMPLATES" + File.separator +
                                    "outbound_templates"  + File.separator + "errortemplate_en.xml");
                File dstDirErrTemp = new File(src.getAbsolutePath() + File.separator + "accounts"  + File.separator +
                                    "STANDARD_TEMPLATE_LIBRARY"  + File.separator + "STANDARD_ERROR_TEMPLATES" + File.separator +
                                    "outbound_templates"  + File.separator + "errortemplate_original_en.xml");
                srcDirErrTemp.renameTo(dstDirErrTemp);
            } catch (Exception e) {
                ServerWizardSession.setAttribute( "UPGRADE_ERROR", "TRUE" );
                e.printStackTrace();
            }

            String copyDir;
            // These are merged with copyDirectory over the new tree. Files in the backup overwrite
            // unpacked ones with the same name, and new-only files stay.
            String[] copy_dirs = { "accounts", "FTPServer", "AS2Server", "ext", "certificates" };
            for ( String copy_dir : copy_dirs ) {
                try {
                    copyDir = copy_dir;
                    File srcDir = new File( src.getAbsolutePath() + File.separator + copyDir );
                    File dstDir = new File( dst.getAbsolutePath() + File.separator + copyDir );
                    if ( srcDir.exists() ) {
                        if ( !dst.exists() ) {
                            dst.mkdir();
                        }
                        append( InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + " " + dstDir.getAbsolutePath() );
                        append( InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT") );
                        copyDirectory(srcDir, dstDir);
                        append( InstallerLocalizedText.getLocalizedString("LBL_RESTORE_COMPLETED") );
                    }
                } catch (Exception e) {
                    ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
                    e.printStackTrace();
                    append("\r\n" + e.getMessage(), true );
                }
            }

            // copyDirectory records its failures only in this attribute, because it catches every
            // exception. It is turned into UPGRADE_ERROR here so the event loop reports it.
            if( ServerWizardSession.getAttribute("BG_UPGRADE_COPYDIR_FAILED") != null ) {
                ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
            }
        } catch(Exception e) {
            ServerWizardSession.setAttribute("UPGRADE_ERROR", "TRUE");
            e.printStackTrace();
        }
    }

    /**
     * Stops only the MYSQL service, using the same retry rules as stopBGServices.
     */
    private boolean stopMysql() {
        String[] desired_processes = { "MYSQL" };
        return stopServices(desired_processes);
    }


    /**
     * Services are stopped in the listed order, with MYSQL last. startBGServices starts them in
     * the opposite direction, MYSQL first.
     */
    private boolean stopBGServices() {
        String[] desired_processes = { "BridgeGate FTP Server",
                                       "BridgeGate SFTP Server (SSH)",
                                       "BridgeGate AS2 Server",
                                       "BridgeGate", "MYSQL" };
        return stopServices(desired_processes);
    }


    /**
     * For each service, it runs NET STOP and decides from stderr whether to stop trying, wait and
     * retry, or give up. IOExceptions per service are shown in red, and the loop moves on to the
     * next service.
     */
    private boolean stopServices(String[] desired_processes) {
        boolean stoppedAll = true;
        try {
            boolean looping;
            // loopCnt is declared outside the service loop, so at most three 30-second retries are
            // shared by all services in one call.
            int cnt, loopMax, loopCnt = 0;

            for ( String desired_process : desired_processes ) {
                try {
                    BufferedReader stdInput, stdError;
                    boolean stopped = false;
                    boolean isTerminated;
                    String ln, s;
                    int sysWaitTime;

                    looping = true;

                    while (looping) {
                        System.out.println("attempting to stop " + desired_process + " process... ");
                        Process p = Runtime.getRuntime().exec("NET STOP " + "\"" + desired_process + "\"");
                        stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                        loopMax = 3;
                        // read consumes the first stderr character as a probe. Any stderr output
                        // counts as a failed stop, unless one of the phrases below shows the
                        // service is already down or absent.
                        if (stdError.read() > -1 && loopCnt < loopMax) {
                            isTerminated = false;

                            while ((ln = stdError.readLine()) != null) {
                                // A service that is not started, does not exist, or has an invalid
                                // name is treated as stopped, which ends its retries at once.
                                if (ln.toLowerCase().contains("service is not started")
                                        || ln.toLowerCase().contains("service does not exist")
                                        || ln.toLowerCase().contains("service name is invalid")
                                ) {

                                    System.out.println(ln);
                                    isTerminated = true;
                                    break;
                                }
                            }

                            if (isTerminated) {
                                stopped = true;
                                break;
                            }

                            cnt = loopMax - loopCnt;
                            System.out.println("couldn't stop the " + desired_process + " process, tries left: " + cnt);
                            try {
                                sysWaitTime = 30 * 1000;
                                Thread.sleep(sysWaitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            loopCnt++;
                        } else if (stdError.read() == -1) {
                            looping = false;

                            // read the output from the command
                            while ((s = stdInput.readLine()) != null) {
                                System.out.println(s);
                            }

                        } else {
                            looping = false;
                            System.out.println("couldn't stop the " + desired_process + " process, maximum tries reached...");
                            // read any errors from the attempted command
                            while ((s = stdError.readLine()) != null) {
                                System.out.println(s);
                            }
                        }
                    }//while(looping)

                } catch (IOException ioe) {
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
        String[] desired_processes = { "MYSQL", "BridgeGate", "BridgeGate FTP Server",
                                       "BridgeGate SFTP Server (SSH)", "BridgeGate AS2 Server" };

        return startServices(desired_processes);
    }


    /**
     * Runs NET START for each service in order. A flag is recorded only when executeProcess
     * returns, which means the command launched and its output was read; the exit status is not
     * checked. A failure for one service clears the result and continues with the next.
     */
    private boolean startServices(String[] desired_processes) {
        boolean startedAll = true;
        try {

            for ( String desired_process : desired_processes ) {
                try{
                    String processString = "NET START " + "\"" + desired_process + "\"";
                    executeProcess(processString, "Starting " + desired_process + " service.");

                    if( "MYSQL".equals(desired_process) ) {
                        props.put("MYSQL_COMPLETE", "TRUE");
                    }
                    if("BridgeGate".equals(desired_process)) {
                        props.put("SERVER_COMPLETE", "TRUE");
                    }
                    if ( "BridgeGate FTP Server".equals(desired_process) ) {
                        props.put("FTP_COMPLETE", "TRUE");
                    }
                    if ( "BridgeGate SFTP Server (SSH)".equals(desired_process) ) {
                        props.put("SSH_COMPLETE", "TRUE");
                    }
                    if ( "BridgeGate AS2 Server".equals(desired_process) ) {
                        props.put("AS2_COMPLETE", "TRUE");
                    }
                } catch (Exception e) {
                    startedAll = false; //only set the return flag and log it allowing any subsequent services to continue.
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

    /**
     * Unlike append, this queues the update asynchronously and does not block the worker. It also
     * does not check whether the label has been disposed.
     */
    void updateLabel(String message) {
        if (display == null) {
            System.out.println(message);
        } else
            display.asyncExec(() -> {
                System.out.println(message);
                lblStatus.setText(message);
            });
    }

    /**
     * Unpacks a zip stream under destination and returns every error instead of throwing. An empty
     * list means success. A failed file is recorded and the next entry is still processed, while a
     * broken stream ends extraction with one more error.
     */
    List<IOException> unzip(InputStream zipFile, File destination) {
        List<IOException> errors = new ArrayList<>();

        // A missing or non-directory destination returns a single error before the stream is read.
        // The stream is then not closed here.
        if (!destination.exists()) {
            errors.add(new IOException("The target location " + destination.getAbsolutePath() + " does not exist.\n"));
        } else if(!destination.isDirectory()){
            append("The target location " + destination.getAbsolutePath() + " is not a directory.\n");
            errors.add(new IOException("The target location " + destination.getAbsolutePath() + " does not exist.\n"));
        }
        if (errors.isEmpty()) {
            try (ZipInputStream zip = new ZipInputStream(zipFile)) {
                ZipEntry ze = zip.getNextEntry();
                while (ze != null) {
                    String fileName = ze.getName();
                    // Entry names are resolved against destination exactly as stored in the
                    // archive.
                    File newFile = new File(destination, fileName);
                    if(ze.isDirectory()){
                        if(!newFile.exists()) {
                            String message = "Creating directory " +newFile.getAbsolutePath();
                            updateLabel(message);
                            newFile.mkdirs();
                        }
                    } else {
                        // The parent is created for each file because archives need not list
                        // directory entries before the files inside them.
                        new File(newFile.getParent()).mkdirs();
                        updateLabel("Installing file: " + newFile.getAbsolutePath());
                        byte[] buffer = new byte[1048576];

                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            // ZipInputStream.read returns -1 at the end of the current entry,
                            // which ends the copy. getNextEntry then moves on.
                            while ((len = zip.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }catch(IOException e){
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

    /**
     * Must be called on the UI thread, as the event loop does, because it creates and opens a
     * modal MessageBox.
     */
    private void showError(String message) {
        MessageBox mb = new MessageBox (shell, SWT.ICON_ERROR | SWT.OK);
        mb.setMessage(message);
        System.err.println(message);
        mb.open();
    }



    /**
     * Copies a file or directory tree. It recurses per child and creates missing directories. An
     * existing target directory gets chmod first. Each error is shown and sets
     * BG_UPGRADE_COPYDIR_FAILED instead of being thrown, so restoreBGDirs checks that attribute
     * afterwards.
     */
    public void copyDirectory(File srcDir, File dstDir) {
        try {
            if ( srcDir != null && srcDir.isDirectory() && dstDir != null ) {
                if ( !dstDir.exists() ) {
                    dstDir.mkdirs();
                }else{
                    chmod777(dstDir);
                }

                String[] children = srcDir.list();
                if ( children != null ) {
                    for (String aChildren : children) {
                        try {
                            if ( aChildren != null ) {
                                copyDirectory(new File(srcDir, aChildren), new File(dstDir, aChildren));
                            }
                        } catch (Exception e) {
                            append("\r\n" + e.getMessage(), true );
                        }
                    }
                }
            }else {
                // Non-directories and null arguments end up here. A null srcDir throws at
                // getAbsolutePath and is reported by the catch below, which prints "null" for it.
                chmod777(dstDir);
                copyFileNIO2(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                // copyFileNIO2 swallows its own errors, so the result is checked by looking at the
                // target. A missing or empty target is copied again with streams, and an empty
                // source file is therefore copied twice.
                if ( !dstDir.exists() || dstDir.length()==0 ) {
                    copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                }
            }
        }catch(Exception e){
            ServerWizardSession.setAttribute("BG_UPGRADE_COPYDIR_FAILED", "TRUE");
            e.printStackTrace();
            append("\r\n error copying from " + (srcDir!=null?srcDir.getAbsolutePath():"null") + " to " + (dstDir!=null?dstDir.getAbsolutePath():"null") + "\r\n" + e.getMessage(), true );
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open; closing them is up to the caller.
     */
    public void copyFile(InputStream is, OutputStream os) throws Exception {
        byte buf[] = new byte[1024];
        int byteCount;
        while ((byteCount = is.read(buf, 0, 1024)) > -1) {
            os.write(buf, 0, byteCount);
        }
    }

    /**
     * Both files are closed by try-with-resources. The destination is created or truncated first,
     * so a failed read can leave it short or empty.
     */
    public void copyFile(String fromFileName, String toFileName) throws Exception {
        try (FileInputStream io = new FileInputStream(fromFileName);
             FileOutputStream fo = new FileOutputStream(toFileName)) {
            copyFile(io, fo);
        }
    }

    /**
     * Overwrites an existing target. Errors are shown in red and not rethrown, so callers have to
     * check the target themselves.
     */
    public void copyFileNIO2(String fromFileName, String toFileName){
        try{
            Path copyTo = Paths.get(toFileName);
            Path copyFrom = Paths.get(fromFileName);
            Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING);
        } catch(Exception e) {
            e.printStackTrace();
            append("\r\n error copying from " + fromFileName + " to " + toFileName + "\r\n" + e.getMessage(), true );
        }
    }

    public void chmod777(File dir) {
        chmod777(dir, dir);
    }


    /**
     * Runs the chmod tool from the install drive's utils folder recursively on dstDir, with mode
     * 777. Nothing runs when dstDir is missing or installDir is null.
     */
    public void chmod777(File installDir, File dstDir) {
        try{
            if (dstDir != null && dstDir.exists() && installDir != null) {
                String installToDrive = installDir.getAbsolutePath().substring(0, installDir.getAbsolutePath().indexOf(':'));
                String processString = installToDrive + ":" + "\\bridgegate\\utils\\chmod.exe" + " -R 777 " + dstDir.getAbsolutePath();

                try {
                    System.out.println("Executing " + processString);
                    Runtime r = Runtime.getRuntime();
                    // exec returns as soon as the process starts. The tool's output is not read
                    // and its completion is not awaited before the caller moves on.
                    r.exec(processString);
                } catch (Exception e) {
                    e.printStackTrace();
                    append("\r\n" + " error Executing " + processString + "\r\n" + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            append("\r\n" + " error chmod777 installDir=" + (installDir) + " dstDir=" + (dstDir) + "\r\n" + e.getMessage(), true );
        }
    }
}
