/*
 * A wizard window that installs and starts a Windows service for the SFTP server. It can first
 * move an existing installation aside as a timestamped backup and restore its data. The
 * constructor builds the SWT window, starts one worker thread and then runs the event loop until
 * the window is disposed. In upgrade mode (session attribute UPGRADE_TO_40 is "true") the worker
 * runs doUpgrade, performExtractOfSetupFiles, the external-library step and performInstall, in
 * that order. Otherwise it runs performInstall alone. The worker reaches the UI only through
 * append and display.asyncExec. State is shared through ServerWizardSession attributes and the
 * props map, which is handed to the next wizard.
 */
package com.norsalor.bridgegate.gui.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SSHServerInstallationWizard {

    /**
     * Taken from the DISPLAY session attribute; the worker thread posts every widget update
     * through it.
     */
    Display display;
    Shell shell;
    /**
     * Back, Next and Finish start disabled; performInstall enables either Next or Finish when it
     * ends, and only the failed writability check in performExtractOfSetupFiles enables Back.
     */
    Button btnBack, btnNext, btnFinish, btnCancel;
    Text txtStatus;
    Label lblStatus;
    /**
     * Prefix for every target path, read from DRIVE_LETTER; performInstall re-reads it and may
     * fall back to the stored preference.
     */
    String installToDrive;
    /**
     * Starts empty and is set only by performExtractOfSetupFiles, to the absolute path of the
     * working directory.
     */
    String installFromDrive;
    String resourcePath;
    /**
     * Shared wizard state: read for DRIVE_LETTER, PORT and the INSTALL_* flags, written with PORT
     * and SSH_COMPLETE, and passed on to whichever wizard opens next.
     */
    Map<String, String> props;

    /**
     * Reassigned for every NET STOP attempt in stopBGServices.
     */
    private static BufferedReader stdInput = null;
    private static BufferedReader stdError = null;

    /**
     * Retry cap for stopBGServices; the counter it bounds is not reset between services, so with
     * the 30000 ms wait at most three sleeps (90 s) happen across the whole service list.
     */
    private static int loopMax = 3;

    // represents the time to wait for the system in millis
    private static int sysWaitTime = 30000;

    /**
     * Does not return until this window is disposed, because it runs its own event loop; any
     * wizard opened from a listener is constructed inside that loop.
     */
    public SSHServerInstallationWizard(Map<String, String> wizardProps) {

        this.props = wizardProps;
        this.installToDrive = props.get("DRIVE_LETTER");

        // An absent or empty drive letter skips this page entirely and reopens the server
        // installation wizard.
        if (installToDrive != null && installToDrive.length() != 0) {
            this.installFromDrive = "";

            this.resourcePath = (String) ServerWizardSession.getAttribute("RESOURCE_PATH");
            this.display = (Display) ServerWizardSession.getAttribute("DISPLAY");

            // SWT.TITLE | SWT.BORDER without SWT.CLOSE gives no close box, so the window can only
            // be left through its buttons.
            shell = new Shell(display, SWT.TITLE | SWT.BORDER);
            shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
            shell.setSize(Installer.shellWinX, Installer.shellWinY);
            shell.setLayout(new FormLayout());
            shell.setImage(ServerWizardSession.imgApplicationIcon);
            // Bounds are read after setSize so the centring helpers get the final width and
            // height.
            Rectangle rect = shell.getBounds();
            int x = Installer.getCenterXofInstaller(rect.width);
            int y = Installer.getCenterYofInstaller(rect.height);
            shell.setLocation(x, y);

            btnBack = new Button(shell, SWT.PUSH);
            btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
            btnBack.setEnabled(false);
            // Disposing the shell ends the event loop below; the wizard to return to depends on
            // whether this run is an upgrade.
            btnBack.addListener(SWT.Selection, event -> {
                shell.dispose();
                String upgradeTo40 = (ServerWizardSession.getAttribute("UPGRADE_TO_40") != null ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false");
                if ("true".equals(upgradeTo40)) {
                    new UpgradeServerWizard(props);
                } else {
                    new ServerInstallationWizard(props);
                }
            });

            btnNext = new Button(shell, SWT.PUSH);
            btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
            btnNext.setEnabled(false);
            // AS2 takes precedence over the client wizard; if neither flag is "TRUE" the click
            // leaves this window open.
            btnNext.addListener(SWT.Selection, event -> {
                if ("TRUE".equals(props.get("INSTALL_AS2"))) {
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
            // Finish disposes this window and returns to the main installer screen with the same
            // props.
            btnFinish.addListener(SWT.Selection, event -> {
                shell.dispose();
                // go back to the main installation screen.
                new Installer(props);
            });

            btnCancel = new Button(shell, SWT.PUSH);
            btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
            // Exits the JVM with status 1 immediately, even while the worker thread is still
            // running commands.
            btnCancel.addListener(SWT.Selection, event -> {
                System.exit(1);
            });

            Label lblMessage = new Label(shell, SWT.CENTER);
            lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
            lblMessage.setBackground(ServerWizardSession.getWhite());
            lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_SSH"));

            Label lblMessage2 = new Label(shell, SWT.CENTER);
            lblMessage2.setBackground(ServerWizardSession.getWhite());
            lblMessage2.setText(InstallerLocalizedText.getLocalizedString("STATUS_MESSAGES"));

            // Read-only log that append extends line by line; V_SCROLL plus the selection set in
            // append keeps the newest line visible.
            txtStatus = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
            txtStatus.setBackground(ServerWizardSession.getWhite());
            txtStatus.setText(InstallerLocalizedText.getLocalizedString("BTN_START_SFTP_INSTALL"));

            lblStatus = new Label(shell, SWT.LEFT);
            lblStatus.setBackground(ServerWizardSession.getWhite());
            lblStatus.setText("                                                                ");

            Label lblBackdrop = new Label(shell, SWT.NONE);
            lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

            FormData data = null;

            // The message label is offset 100 px from the top; the backdrop label has no FormData,
            // so FormLayout leaves it at the top-left corner.
            data = new FormData();
            data.top = new FormAttachment(0, 100);
            data.left = new FormAttachment(0, 10);
            lblMessage.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblMessage, 15);
            data.left = new FormAttachment(0, 10);
            lblMessage2.setLayoutData(data);

            // The bottom offset of -120 leaves room under the log for the status label and the
            // button row.
            data = new FormData();
            data.top = new FormAttachment(lblMessage2, 8);
            data.left = new FormAttachment(0, 10);
            data.right = new FormAttachment(100, -10);
            data.bottom = new FormAttachment(100, -120);
            txtStatus.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(txtStatus, 8);
            data.left = new FormAttachment(0, 10);
            data.right = new FormAttachment(100, -10);
            lblStatus.setLayoutData(data);

            Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);

            // Called on the UI thread, so append's syncExec runs at once, while its asyncExec
            // label update waits for the event loop.
            append(InstallerLocalizedText.getLocalizedString("BTN_START_SFTP_INSTALL"));
            append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));

            shell.setDefaultButton(btnNext);
            shell.open();

            // All blocking work (external processes, file copies, sleeps of up to 30 s) runs here
            // so the event loop below keeps repainting.
            new Thread() {
                public void run() {

                    String upgradeTo40 = (ServerWizardSession.getAttribute("UPGRADE_TO_40") != null ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false");
                    String doUpgrdDone = (ServerWizardSession.getAttribute("BG_UPGRADE_DOUPGRADE") != null ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_DOUPGRADE") : "false");

                    // Upgrade work runs only once per session: doUpgrade sets BG_UPGRADE_DOUPGRADE
                    // to "TRUE" on success, and the case-insensitive check then routes later
                    // passes straight to performInstall.
                    if ("true".equals(upgradeTo40) && !"true".equalsIgnoreCase(doUpgrdDone)) {
                        boolean success = true;
                        if (!"true".equalsIgnoreCase(doUpgrdDone)) {
                            success = doUpgrade();
                        }

                        if (success) {
                            // Extraction and the external-library step both test this one value,
                            // read before extraction, so on any pass they either both run or are
                            // both skipped.
                            String filesExtracted = (ServerWizardSession.getAttribute("BG_UPGRADE_FILESEXTRACTED") != null ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_FILESEXTRACTED") : "false");
                            if (!"true".equalsIgnoreCase(filesExtracted)) {
                                performExtractOfSetupFiles();
                            }

                            String extLibsProcessed = (ServerWizardSession.getAttribute("EXT_LIBS_PROCESSED") != null ? (String) ServerWizardSession.getAttribute("EXT_LIBS_PROCESSED") : "FALSE");

                            if (!"true".equalsIgnoreCase(filesExtracted)) {
                                new ExternalLibsUtil(display, shell, txtStatus, lblStatus).processExtLibs();
                            }

                            performInstall();
                        } else {
                            // On failure the worker only wakes the UI thread, so that
                            // display.sleep returns and the loop below re-checks UPGRADE_ERROR.
                            display.wake();
                        }
                    } else {
                        performInstall();
                    }
                }
            }.start();

            // UPGRADE_ERROR is only polled when no events are pending, which is why the worker
            // calls display.wake after a failed upgrade.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    if (ServerWizardSession.getAttribute("UPGRADE_ERROR") != null) {

                        String upgradeError = (String) ServerWizardSession.getAttribute("UPGRADE_ERROR");

                        // doUpgrade sets this attribute when renaming the installation fails; the
                        // loop then swaps this window for the upgrade wizard, and the loop ends
                        // because the shell is disposed.
                        if ("TRUE".equalsIgnoreCase(upgradeError)) {
                            shell.dispose();
                            new UpgradeServerWizard(props);
                        }
                    }
                    display.sleep();
                }
            }
        } else {
            // no drive selected
            new ServerInstallationWizard(props);
        }
    }

    /**
     * Runs on the worker thread. In upgrade mode it first migrates configuration from the backup:
     * it copies license files, writes a drive-adjusted MySQL config, restores conf files and
     * patches bridgegate.xml line by line. It then records paths in system preferences, writes two
     * log4j files, registers the service through wrapper.jar and starts it with NET START, and
     * finally enables Next or Finish.
     */
    private void performInstall() {

        // The buttons belong to the UI thread, so this thread must post the change rather than set
        // it directly.
        display.asyncExec(() -> {
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        String httpPort = "8080";

        if (props.get("PORT") != null) {
            httpPort = props.get("PORT");
        } else {
            httpPort = "8080";
        }

        // Adapter names already present in bridgegate.xml, with whitespace removed, so the closing
        // ADAPTER_LIST line can add only the missing ones.
        HashMap<String, String> bgxmlMap = new HashMap<String, String>();
        String upgradeTo40 = ServerWizardSession.getAttribute("UPGRADE_TO_40") != null ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false";

        String bgUpgrdDone = (ServerWizardSession.getAttribute("BG_UPGRADE_INSTALLED") != null ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_INSTALLED") : "false");

        // BG_UPGRADE_INSTALLED is set to "TRUE" further down, so this migration block runs at most
        // once per session.
        if ("true".equals(upgradeTo40) && !"true".equalsIgnoreCase(bgUpgrdDone)) {

            // Copy device license file
            File licCp = new File(installFromDrive + "\\conf\\BGLic.xml");
            // License files from the installer directory are optional and copied only when
            // present.
            if (licCp.exists()) {
                ServerWizardSession.copyFile(installFromDrive + "\\conf\\BGLic.xml", installToDrive
                        + "\\bridgegate\\conf\\BGLic.xml");
            }

            // Copy license keystore file
            licCp = new File(installFromDrive + "\\conf\\lic.keystore");
            if (licCp.exists()) {
                ServerWizardSession.copyFile(installFromDrive + "\\conf\\lic.keystore", installToDrive
                        + "\\bridgegate\\conf\\lic.keystore");
            }

            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_MYSQL"));

            // update data drive path in config files
            try {
                // Builds the MySQL config from the extracted my.cnf.win, adjusted by
                // Utils.updateMysqlCnf, and writes it to the fixed path c:\my.cnf whatever the
                // install drive.
                File file = new File(installToDrive + "\\bridgegate\\mysql\\my.cnf.win");
                StringBuilder str = new StringBuilder();
                BufferedReader bin = new BufferedReader(new FileReader(file));

                String s = "";
                while ((s = bin.readLine()) != null) {
                    str.append(s + "\n");
                }
                bin.close();

                str = Utils.updateMysqlCnf(str, props);

                String dv = installToDrive;
                dv = dv.replaceAll("\\\\", "/");
                BufferedWriter bos = new BufferedWriter(new FileWriter("c:\\my.cnf"));
                bos.write(str.toString().replaceAll("c:", dv).replaceAll("C:", dv));
                bos.flush();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
                InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_MYSQL_CONFIG_FILE"));
                dt.setNextPlaceHolder(installToDrive);
                // A failure is logged and the migration continues with the next step.
                append(dt.getText() + " " + e.getMessage());
            }

            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_BRIDGEGATE"));

            // Both locations were stored by doUpgrade earlier in this session.
            String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
            String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");

            // These copies run after the license copies above, so when the backup holds BGLic.xml
            // or lic.keystore those files replace the ones taken from the installer directory.
            String[] desired_files = { "conf\\bridgegate.xml", "conf\\BGLic.xml", "conf\\lic.keystore" };

            File confDir = new File(bgInstallLocation + "\\conf");
            if (!confDir.exists()) {
                // mkdir creates only the last level, so the install location itself must already
                // exist for the copies to land.
                confDir.mkdir();
            }

            try {

                for (String desired_file : desired_files) {
                    File srcDir = new File(bgBackupLocation + "\\" + desired_file);
                    File dstDir = new File(bgInstallLocation + "\\" + desired_file);

                    if (srcDir.exists()) {
                        ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                        append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_FILE")
                                + dstDir.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // update bridgegate.xml
            try {

                String newDriveLetter = installToDrive;

                if (newDriveLetter.endsWith("\\")) {
                    newDriveLetter = newDriveLetter.substring(0, 2);
                }

                // Each line goes through the first matching rule below, and nothing is written
                // until every line has been read. An exception anywhere in the loop therefore
                // leaves the file unchanged.
                File file = new File(installToDrive + "\\bridgegate\\conf\\bridgegate.xml");
                StringBuilder str = new StringBuilder();
                BufferedReader bin = new BufferedReader(new FileReader(file));

                String s = "";

                while ((s = bin.readLine()) != null) {

                    if (s.contains("<BRIDGEGATE VERSION=")) {
                        // The whole version line is replaced, so any other attributes on it are
                        // dropped.
                        String line = "<BRIDGEGATE VERSION=\"7" + ".0" + "\">";

                        str.append(line + "\n");
                    } else if (s.contains("<SYSTEM_ERROR")) {
                        // Adds the attribute just before the self-closing "/>". For example,
                        // <SYSTEM_ERROR A="1"/> becomes <SYSTEM_ERROR A="1"
                        // MAX_REPORTED_ERRORS="100"/>. A line without "/>" makes indexOf return
                        // -1, and substring then throws.
                        if (!s.contains("MAX_REPORTED_ERRORS")) {
                            int closeTagStartInt = s.indexOf("/>");
                            String tmpStr = s.substring(0, closeTagStartInt).trim();
                            str.append(tmpStr).append(" MAX_REPORTED_ERRORS=\"100\"/>").append("\n");
                        } else {
                            str.append(s + "\n");
                        }
                    } else if (s.contains("<ADAPTER ")) {
                        // The offset of 6 skips the 5 characters of NAME= plus the opening quote,
                        // and the value runs up to the next quote. NAME="Web Service" gives the
                        // key "WebService" once the whitespace is removed, which matches the check
                        // made when the adapter list closes.
                        int nameStartInt = s.indexOf("NAME=");
                        int nameEndInt = s.substring(nameStartInt + 6).indexOf('\"');
                        String key = s.substring(nameStartInt + 6, nameStartInt + 6 + nameEndInt).trim();
                        key = key.replaceAll("[\\s]+", "");
                        // Only the first line seen for each name is kept in the map, but every
                        // adapter line is still written out.
                        if (!bgxmlMap.containsKey(key)) {
                            bgxmlMap.put(key, s);
                        }
                        str.append(s + "\n");
                    } else if (s.contains("</ADAPTER_LIST")) {
                        // Missing adapters are inserted just before the closing tag, so they end
                        // up inside the list.
                        if (!bgxmlMap.containsKey("BridgeGateWebService")) {
                            String adapter = "<ADAPTER NAME=\"BridgeGateWebService\" CLASS=\"com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter\" />";
                            str.append(adapter + "\n");
                        }
                        if (!bgxmlMap.containsKey("WebService")) {
                            String adapter = "<ADAPTER  NAME=\"Web Service\" CLASS=\"com.norsalor.bridgegate.adapter.WebServiceAdapter\" />";
                            str.append(adapter + "\n");
                        }

                        str.append(s + "\n");
                    } else if (s.contains("</SERVER_CONFIG")) {
                        int urlStartInt = s.indexOf("SERVER_URL=");
                        int urlEndInt = s.substring(urlStartInt + 11).indexOf('\"');
                        String tmpStr = s.substring(urlStartInt + 11, urlStartInt + 11 + urlEndInt).trim();
                        httpPort = tmpStr.substring(tmpStr.lastIndexOf(":"), tmpStr.length() - 1).trim();

                        props.put("PORT", httpPort);
                    } else if (s.contains("<SCHEDULE_CONFIG")) {

                        // Same rewrite as for SYSTEM_ERROR: SLEEP_TIME="300" is inserted before
                        // "/>" only when the attribute is absent.
                        if (!s.contains("SLEEP_TIME")) {
                            int closeTagStartInt = s.indexOf("/>");
                            String tmpStr = s.substring(0, closeTagStartInt).trim();
                            str.append(tmpStr).append(" SLEEP_TIME=\"300\"/>").append("\n");
                        } else {
                            str.append(s + "\n");
                        }

                    } else {
                        str.append(s + "\n");
                    }
                }

                // The reader is closed before the FileWriter opens the same file, because the
                // FileWriter truncates the file as it opens it.
                bin.close();
                bin = null;

                BufferedWriter bos = new BufferedWriter(new FileWriter(file));
                String results = str.toString();

                bos.write(results);
                bos.flush();
                bos.close();
                bos = null;
                file = null;

            } catch (Exception e) {
                e.printStackTrace();
                append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_BRIDEGATE_CONFIG_FILE") + " "
                        + e.getMessage());
            }
        }

        // On Windows the system root preferences live in the machine-wide registry, which usually
        // needs administrator rights. The stored INSTALL_DRIVE is the fallback read when
        // DRIVE_LETTER is missing.
        Preferences prefs = Preferences.systemRoot().node("/bridgegate/server/install");
        if (prefs != null) {
            prefs.put("INSTALL_DRIVE", installToDrive);
        }

        prefs = Preferences.systemRoot().node("/bridgegate/client/11.0");
        if (prefs != null) {
            prefs.put("ACCOUNT_ROOT_DIR", installToDrive + "\\bridgegate\\accounts");
            prefs.put("DATA_ARCHIVE", installToDrive + "\\bridgegate\\data_archive");
            prefs.put("PGP_EXE", installToDrive + "\\bridgegate\\PGP\\pgp.exe");
        }

        // now we install as a service
        ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
        boolean informOfPortUseError = false;
        String portUseErrorMessage = "";

        // The drive is read again from props, so the fallback below applies only when the wizard
        // never received a drive letter.
        installToDrive = props.get("DRIVE_LETTER");
        if (installToDrive == null) {
            prefs = Preferences.systemRoot().node("/bridgegate/server/install");
            installToDrive = prefs != null ? prefs.get("INSTALL_DRIVE", null) : null;
        }

        if (installToDrive != null) {

            try {
                // conditional check -- only do this if the library jar is in place
                File file = new File(installToDrive + "\\bridgegate\\bin\\wrapper.jar");

                // A missing wrapper.jar is raised as FileNotFoundException so that it lands in the
                // catch that tells the user to install the server first. A FileWriter that cannot
                // create its file throws the same exception and gets the same message.
                if (!file.exists()) {
                    throw new FileNotFoundException("Unable to install, " + file.getAbsolutePath() + " does not exist!");
                }

                // just make sure that the FTP Server Accounts directory has been created and
                // the SFTP Server

                file = new File(installToDrive + "\\bridgegate\\FTPServer\\accounts");
                // mkdirs also creates FTPServer, so the log4j file below can be written into it.
                file.mkdirs();
                file = null;
                file = new File(installToDrive + "\\bridgegate\\FTPServer\\SFTPServer");
                file.mkdirs();
                file = null;

                // now create a new standardized log4j.properties file for the FTP Server
                // so that the log file will be in the proper location instead of in
                // the x:\mydocuments and settings\administrator\desktop directory
                file = new File(installToDrive + "\\bridgegate\\FTPServer\\log4j.properties");
                // The file is overwritten on every run and sets up a rolling log of at most 10000
                // KB with 10 backups under the install drive.
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                out.write("# For the general syntax of property based configuration files see the\n"
                        + "# documenation of org.apache.log4j.PropertyConfigurator.\n"
                        + "\n"
                        + "log4j.rootCategory=INFO, A1\n"
                        + "log4j.appender.A1=org.apache.log4j.RollingFileAppender\n"
                        + "log4j.appender.A1.Append=true\n"
                        + "log4j.appender.A1.MaxFileSize=10000KB\n"
                        + "log4j.appender.A1.MaxBackupIndex=10\n"
                        + "log4j.appender.A1.File="
                        + installToDrive + "/bridgegate/ftpserver/ftpServer.log\n"
                        + "log4j.appender.A1.layout=org.apache.log4j.PatternLayout\n"
                        + "\n"
                        + "# Print the date in ISO 8601 format\n"
                        + "log4j.appender.A1.layout.ConversionPattern=[%d] %-5p %c - %m%n");

                out.flush();
                out.close();
                file = null;

                // now create a new standardized log4j.properties file for the SFTP Server
                // so that the log file will be in the proper location instead of in
                // the x:\mydocuments and settings\administrator\desktop directory
                file = new File(installToDrive + "\\bridgegate\\FTPServer\\SFTPServer\\log4j.properties");
                // Written into the SFTPServer directory created above, with its own log file name.
                out = new BufferedWriter(new FileWriter(file));
                out.write("# For the general syntax of property based configuration files see the\n"
                        + "# documenation of org.apache.log4j.PropertyConfigurator.\n"
                        + "\n"
                        + "log4j.rootCategory=INFO, A1\n"
                        + "log4j.appender.A1=org.apache.log4j.RollingFileAppender\n"
                        + "log4j.appender.A1.Append=true\n"
                        + "log4j.appender.A1.MaxFileSize=10000KB\n"
                        + "log4j.appender.A1.MaxBackupIndex=10\n"
                        + "log4j.appender.A1.File="
                        + installToDrive + "/bridgegate/ftpserver/SFTPServer/sftpServer.log\n"
                        + "log4j.appender.A1.layout=org.apache.log4j.PatternLayout\n"
                        + "\n"
                        + "# Print the date in ISO 8601 format\n"
                        + "log4j.appender.A1.layout.ConversionPattern=[%d] %-5p %c - %m%n\n");
                out.flush();
                out.close();
                file = null;

                // need to replace the instances of [DRIVE_LETTER] with the installToDrive
                // and save
                Utils.updateDriveLetter(installToDrive + "\\bridgegate\\bin\\bg_ssh_service.conf",
                        installToDrive);

                String confFileName = installToDrive + "\\bridgegate\\bin\\bg_ssh_service.conf";
                // now run the command to install
                Utils.updateDriveLetter(confFileName, installToDrive);
                // No separator is added after installToDrive, so the drive must end with one. With
                // "E:\" the command starts with "E:\bridgegate\java\bin\java". Runtime.exec splits
                // the string on spaces, so the paths must not contain any.
                String processString = (installToDrive + "bridgegate\\java\\bin\\java -jar " + installToDrive
                        + "bridgegate\\bin\\wrapper.jar -i " + confFileName);
                // executeProcess returns only when both output streams of the command have ended.
                executeProcess(processString,
                        InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_BRIDGEGATE_SFTP_SERVICE"),
                        InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
                Utils.restoreConfiguration(confFileName);

                // now start the service
                processString = "NET START \"BridgeGate SFTP Server (SSH)\"";
                // The service is started by this exact display name through NET START.
                executeProcess(processString,
                        InstallerLocalizedText.getLocalizedString("LBL_STARTING_BRIDGEGATE_SFTP_SERVICE"),
                        InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));

            } catch (FileNotFoundException e) {
                append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_SFTP_SERVICE") + "\r\n"
                        + InstallerLocalizedText.getLocalizedString("LBL_PLEASE_INSTALL_BG_SERVER_FIRST"));
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_SFTP_SERVICE"));
                }
            }
            ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
        } else {
            // inform the user that the install drive was not given
            append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_SFTP_SERVICE") + "\r\n");
        }
        // Logged on every path, including failures, followed by the choice of the next step.
        append(InstallerLocalizedText.getLocalizedString("LOG_FINISH_BG_SFTP_INSTALL"));

        // move the user forward

        if (informOfPortUseError) {
            append(portUseErrorMessage);
        }

        // this keeps track of whether or not this action has been completed

        props.put("SSH_COMPLETE", "TRUE");

        // SSH_COMPLETE is set before this is posted, so the wizard opened by Next or Finish can
        // already see it.
        display.asyncExec(() -> {
            if ("TRUE".equals(props.get("INSTALL_AS2"))) {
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

    }

    /**
     * Starts the command with Runtime.exec, which splits it on whitespace. It reads stdout to its
     * end and then stderr to its end, and appends each to the log. Output lines are joined with no
     * separator, after the beginning status and its line break. The exit status is never read, so
     * a failing command shows only through its stderr text. When stderr is empty the ending status
     * is shown in its place.
     */
    private void executeProcess(String str, String beginningStatus, String endingStatus)
            throws Exception {
        System.out.println("Executing " + str);
        append(str);
        Runtime r = Runtime.getRuntime();
        Process p = r.exec(str);

        DataInputStream stdOut = new DataInputStream(p.getInputStream());
        DataInputStream stdErr = new DataInputStream(p.getErrorStream());

        StringBuilder stdOutBuff = new StringBuilder();
        stdOutBuff.append(beginningStatus + "\r\n");
        String s;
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
        // An empty stderr counts as success, so the caller's ending text (for example, the
        // no-errors message) is shown instead of a blank line.
        if (stdErrBuff.length() == 0) {
            stdErrBuff.append(endingStatus);
        }
        System.out.println(stdErrBuff.toString());
        append(stdErrBuff.toString());
        procErrRdr.close();
    }

    /**
     * Safe to call from the worker thread. The status label gets the latest message
     * asynchronously. The log update uses syncExec, so the caller waits until its line is in the
     * log and lines keep the order in which the work happened.
     */
    public void append(String s) {
        display.asyncExec(() -> lblStatus.setText(s));
        display.syncExec(() -> {
            // Checking for disposal keeps a late append from touching the log after its window has
            // been closed.
            if (!txtStatus.isDisposed()) {
                txtStatus.setText(txtStatus.getText() + s + "\r\n");
                // Selecting the last two characters (the trailing "\r\n") scrolls the read-only
                // text to its end.
                txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());
            }
        });
    }

    /**
     * Stops the services, moves the install directory to a backup directory, and copies the user
     * data directories back into a fresh install directory. The new and backup locations are
     * stored as session attributes for the later steps. Returns true only if the rename succeeded;
     * exceptions are printed and give false.
     */
    public boolean doUpgrade() {

        boolean upgraded = false;
        // The backup name is the install path plus "_" plus the BG_XML_VERSION value plus "_" plus
        // this timestamp, which includes the zone offset. This makes each backup name unique to
        // the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssZ");
        String bg_version = props.get("BG_XML_VERSION");
        String appRootDirParam = props.get("DRIVE_LETTER");
        String appRootDir = "../";
        String rootDir = "/bridgegate";

        try {
            // stop the services

            if (stopBGServices()) {

                try {

                    if (appRootDirParam == null) {
                        appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
                        if (appRootDirParam == null) {
                            appRootDirParam = "/bridgegate/";
                        }
                    }

                    appRootDirParam = appRootDirParam.replace('\\', '/');
                    appRootDirParam += rootDir;
                    appRootDir = appRootDirParam;

                    File file = new File(appRootDir);
                    if (file != null && file.getAbsolutePath() != null) {
                        ServerWizardSession.setAttribute("BG_INSTALL_LOCATION", file.getAbsolutePath());
                    }

                    File file2 = new File(appRootDir + "_" + bg_version + "_"
                            + formatter.format(new Date()));

                    if (file2 != null && file2.getAbsolutePath() != null) {
                        ServerWizardSession.setAttribute("BG_BACKUP_LOCATION", file2.getAbsolutePath());
                    }

                    // modify directory permissions using chmod
                    try {
                        // Takes the text before the first ':' as the drive letter; a path with no
                        // ':' throws here and the chmod step is skipped.
                        String installToDrive = file.getAbsolutePath().substring(0,
                                file.getAbsolutePath().indexOf(':'));

                        String processString = (installToDrive + ":\\bridgegate\\utils\\chmod.exe -R 777 " + file.getAbsolutePath());
                        System.out.println("Executing " + processString);
                        append(processString);
                        Runtime r = Runtime.getRuntime();

                        // exec returns without waiting, so chmod may still be running when the
                        // rename below starts.
                        r.exec(processString);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            append(e.getMessage());
                        }
                    }

                    // renameTo reports failure by returning false rather than throwing, which is
                    // why the result is checked.
                    boolean success = file.renameTo(file2);

                    if (!success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_FAILED"));
                    }

                    if (success) {
                        append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_COMPLETED")
                                + file2.getAbsolutePath());
                        upgraded = true;

                        // The install directory no longer exists after the rename, so it is
                        // recreated before each directory is copied back from the backup.
                        String[] desired_dirs = { "accounts", "FTPServer", "AS2Server", "data_archive", "data_history",
                                "db_history" };

                        try {

                            for (String desired_dir : desired_dirs) {
                                File srcDir = new File(file2.getAbsolutePath() + "\\" + desired_dir);
                                File dstDir = new File(file.getAbsolutePath() + "\\" + desired_dir);
                                if (srcDir.exists()) {
                                    if (!file.exists()) {
                                        file.mkdir();
                                    }
                                    com.norsalor.bridgegate.gui.installer.ServerWizardSession.copyDirectory(srcDir,
                                            dstDir);
                                    append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR")
                                            + dstDir.getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        append(InstallerLocalizedText.getLocalizedString("LBL_BACKUP_FAILED"));
                        // This attribute is what the constructor's event loop polls to switch back
                        // to the upgrade wizard.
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

        // The flag is cleared on failure so that a later pass runs the upgrade again.
        if (upgraded)
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", "TRUE");
        else
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", null);

        return upgraded;
    }

    /**
     * Takes the working directory as the source of the archives and tools, and checks that the
     * target can be created. It then unzips two archives over the drive, copies the client
     * executable into the deploy tree and, when upgrading, puts the backed-up MySQL data back.
     * Finally it grants the service logon right, runs chmod, and marks the files as extracted.
     */
    public void performExtractOfSetupFiles() {

        display.asyncExec(() -> {
            // De-sensitize all the buttons to provide a huge clue the process
            // has begun
            // and should not be disrupted
            btnBack.setEnabled(false);
            btnNext.setEnabled(false);
            btnFinish.setEnabled(false);
        });

        try {

            File f = new File(".");
            installFromDrive = f.getAbsolutePath();
            System.out.println("Install directory " + f.getAbsolutePath());

            // check to make sure that we can write to
            // the specified path

            File testFile = new File(installToDrive + "\\bridgegate");

            System.out.println("Testing writability to: " + testFile.getAbsolutePath());

            // just make the base directory
            testFile.mkdirs();

            // If the base directory cannot be created, the method enables Back and Finish and
            // returns before BG_UPGRADE_FILESEXTRACTED is set.
            if (!testFile.exists()) {
                // if the directory could not be created
                InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText
                        .getLocalizedString("LBL_UNABLE_TO_WRITE_TO_INSTALL_DRIVE"));
                dt.setNextPlaceHolder(testFile.getAbsolutePath());

                append("\r\n\r\n" + dt.getText());

                display.asyncExec(() -> {
                    btnBack.setEnabled(true);
                    btnFinish.setEnabled(true);
                });

                return;
            }

            // -o overwrites existing files without prompting; the second archive is extracted
            // after the first, so its copy of any shared file is the one that remains.
            String processString = ("cmd /c " + installFromDrive + "\\utils\\unzip.exe -o " + installFromDrive + "\\bridgegate.zip -d " + installToDrive);
            executeProcess(processString, "", InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));

            append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));

            processString = ("cmd /c " + installFromDrive + "\\utils\\unzip.exe -o " + installFromDrive + "\\bridgegateW2k.zip -d " + installToDrive);
            executeProcess(processString, "", InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));

            // just inject the bridgegate40client.exe file
            File bgClient = new File(installFromDrive + "\\BridgeGate40Client.exe");
            if (bgClient.exists()) {
                append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_BG_CLIENT"));
                // Copies the file in 1 MiB chunks until read returns -1; the false flag truncates
                // any existing target. The deploy directory must already exist from the archives,
                // or the error is logged.
                byte[] bytes = new byte[1024 * 1024];
                int byteCount = 0;
                try (FileOutputStream os = new FileOutputStream(installToDrive
                        + "\\bridgegate\\jboss\\server\\bridgegate\\deploy\\update.war\\BridgeGate40Client.exe",
                        false);
                     FileInputStream io = new FileInputStream(bgClient);) {
                    while ((byteCount = io.read(bytes, 0, bytes.length)) > -1) {
                        os.write(bytes, 0, byteCount);
                    }
                } catch (Exception e) {
                    append("\r\n\r\n"
                            + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT")
                            + " " + e.getMessage());
                }
            }

            String upgradeTo40 = (String) ServerWizardSession.getAttribute("UPGRADE_TO_40");

            // In upgrade mode the freshly extracted MySQL data, ibdata and iblogs directories are
            // deleted and replaced with the backed-up ones.
            if ("true".equals(upgradeTo40)) {
                String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
                String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");

                String[] desired_dirs = { "mysql\\data", "mysql\\ibdata", "mysql\\iblogs" };

                try {

                    for (String desired_dir : desired_dirs) {
                        File srcDir = new File(bgBackupLocation + "\\" + desired_dir);
                        File dstDir = new File(bgInstallLocation + "\\" + desired_dir);

                        try {
                            // A failed delete is only logged, and the copy from the backup is
                            // still attempted over whatever remains.
                            if (dstDir.exists()) {
                                ServerWizardSession.deleteDirectory(dstDir);
                                append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_40_DIR_DEL")
                                        + " " + dstDir.getAbsolutePath());
                            }
                        } catch (Throwable th) {
                            append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_BG_40_DIR_DEL")
                                    + " " + dstDir.getAbsolutePath());
                        }

                        if (srcDir.exists()) {
                            com.norsalor.bridgegate.gui.installer.ServerWizardSession.copyDirectory(srcDir, dstDir);
                            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR")
                                    + dstDir.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // grant the selected user the logon as service right
            try {
                // first, grant the logon as service right to the user
                if (props.get("RUNAS") != null) {
                    // Runs only when a RUNAS account is given; the name goes into a
                    // whitespace-split command, so a name containing a space becomes separate
                    // arguments.
                    processString = installFromDrive + "\\utils\\ntrights.exe -u " + ((String) props.get("RUNAS"))
                            + " +r SeServiceLogonRight";
                    executeProcess(processString, InstallerLocalizedText
                                    .getLocalizedString("LBL_GRANTING_USER_LOGON_RIGHT"),
                            InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
                }
            } catch (Exception e) {
                append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_GRANT_SERVICE_RIGHTS") + " "
                        + e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                append("" + e.getMessage());
            }
        }

        // Reached whether or not the steps above failed; only the early return at the writability
        // check skips it.
        append("-----" + InstallerLocalizedText.getLocalizedString("LOG_FINISH_UNZIP") + "-----\r\n");

        // modify directory permissions using chmod
        try {

            // Grants full permissions over the whole extracted tree; as in doUpgrade, the process
            // is started without waiting for it.
            String processString = (installToDrive + "\\bridgegate\\utils\\chmod.exe -R 777 " + installToDrive
                    + "\\bridgegate");
            System.out.println("Executing " + processString);
            append(processString);
            Runtime r = Runtime.getRuntime();

            r.exec(processString);

        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                append(e.getMessage());
            }
        }

        // Lets a later pass of the worker skip extraction and the external-library step.
        ServerWizardSession.setAttribute("BG_UPGRADE_FILESEXTRACTED", "TRUE");
    }

    /**
     * Issues NET STOP for each name in turn. When stderr reports that the service is not started,
     * does not exist or has an invalid name, it moves to the next service. Otherwise it waits
     * sysWaitTime and tries again, while the shared retry count is below loopMax. When stderr is
     * empty it prints stdout and moves on.
     */
    private boolean stopBGServices() {
        // make sure the services are not running!
        String[] desired_processes = { "BridgeGate FTP Server", "BridgeGate SFTP Server (SSH)", "BridgeGate AS2 Server",
                "BridgeGate",
                "MYSQL" };

        String s = null;
        Process p = null;
        boolean stoppedAll = true;

        try {

            boolean looping = true;
            int loopCnt = 0;

            for (String desired_process : desired_processes) {
                boolean stopped = false;

                while (looping) {

                    System.out.println("attempting to stop " + desired_process + " process... ");
                    p = Runtime.getRuntime().exec("NET STOP \"" + desired_process + "\"");

                    stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

                    // read() blocks until NET writes to stderr or closes it, and consumes the
                    // first character. The phrase checks below look anywhere in each lowercased
                    // line, so they still match, but they depend on English NET output.
                    if (stdError.read() > -1 && loopCnt < loopMax) {

                        String ln = null;
                        boolean isTerminated = false;

                        while ((ln = stdError.readLine()) != null) {
                            if (ln.toLowerCase().contains("service is not started")
                                    || ln.toLowerCase().contains("service does not exist")
                                    || ln.toLowerCase().contains("service name is invalid")) {
                                System.out.println(ln);
                                isTerminated = true;
                                break;
                            }
                        }

                        // A service that is already stopped or absent counts as stopped, so the
                        // method moves on without waiting.
                        if (isTerminated) {
                            stopped = true;
                            break;
                        }

                        int cnt = loopMax - loopCnt;
                        System.out.println("couldn't stop the " + desired_process + " process, tries left: " + cnt);

                        try {
                            Thread.sleep(sysWaitTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // loopCnt is shared by all services, so once three retries have been used,
                        // every later failure goes straight to the branch below.
                        loopCnt++;

                    } else {

                        // A second read() decides between a clean stop (nothing on stderr, so
                        // stdout is printed) and retries used up (the rest of stderr is printed).
                        if (stdError.read() == -1) {
                            while ((s = stdInput.readLine()) != null) {
                                System.out.println(s);
                            }
                        } else {
                            System.out.println("couldn't stop the " + desired_process
                                    + " process, maximum tries reached...");
                            while ((s = stdError.readLine()) != null) {
                                System.out.println(s);
                            }
                        }

                        // Leaves the retry loop for this service; looping is never set false, so
                        // every exit from the loop is one of these breaks.
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stoppedAll;
    }
}
