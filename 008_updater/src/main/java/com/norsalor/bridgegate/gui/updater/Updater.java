/*
 * Updates a desktop client installation from a server. A worker thread fetches a list of file
 * paths with SHA-1 hashes, downloads each file whose local hash differs into ./temp, copies the
 * files into the installation root, refreshes an external library archive and rewrites the class
 * path in the launcher INI files. The thread that builds the SWT window then only runs the event
 * loop, and the worker changes widgets only through helpers that call display.asyncExec or
 * syncExec. Downloads, copies and INI backups add their failures to nonUpdatedList, which
 * startUpdater shows in an error box at the end. Paths are relative to the working directory,
 * whose parent is treated as the installation root, and executeRestart finally starts a separate
 * library updater JVM with a command that restarts the client, then exits once that process has
 * started.
 */
package com.norsalor.bridgegate.gui.updater;

import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class Updater {

    /**
     * Display and shell are created in execute on the thread that then runs the event loop; the
     * worker thread reaches widgets only through display.asyncExec or syncExec.
     */
    private Display display;
    private Shell shell;
    private ProgressBar bar;
    private Button btnCancel;
    private Label lblProgress;
    /**
     * The four arrow labels hold either five spaces or "-->"; moving the arrow text from one label
     * to the next marks the current step beside lblStep1 to lblStep4.
     */
    private Label lblArrow1;
    private Label lblArrow2;
    private Label lblArrow3;
    private Label lblArrow4;
    private Label lblStep1;
    private Label lblStep2;
    private Label lblStep3;
    private Label lblStep4;
    private Label lblMonolith;
    private Label lblMessage;

    /**
     * Locale folder names other than the selected one: execute fills the list with en, jp and cn,
     * then removes the current resourcePath, and each remaining name becomes a docs exclusion
     * entry.
     */
    private final List<String> invalidLocales = new ArrayList<>();
    /**
     * Replaced by a new list at the start of the download phase, then appended to by copyFile and
     * downloadFile whenever a copy or download fails; a non-empty list is shown in an error box
     * after installation.
     */
    private List<String> nonUpdatedList = new ArrayList<>();
    private final List<String> exclusionList = new ArrayList<>();
    /**
     * Absolute paths that chmod777 has already run its command for, so a second call for the same
     * path does nothing; a path is added only when starting the command did not throw.
     */
    private final List<String> chmod777List = new ArrayList<>();
    /**
     * Starts as ".." and is replaced in execute by the canonical path of the parent directory;
     * chmod777 and checkDirectoryPath compare paths against it as text after makePathConsistant.
     */
    String bgWorkbenchRoot = "..";
    /**
     * Staging folder relative to the working directory: downloadFile writes under it,
     * installUpdates and deleteUpdates walk it, and installUpdatesRecurse searches absolute paths
     * for this exact text to map staged files to their install locations.
     */
    private final String tempDirectory = "." + File.separator + "temp";

    private String serverUrl;
    String mode;
    private String resourcePath = "en";
    /**
     * Running byte total of the current download, reset at the start of each downloadFile call and
     * of the processExtLibs download, and shown in the progress text.
     */
    private int totalCount = 0;
    private int byteCount = 0;
    int fileSize = 0;
    /**
     * Set by installUpdatesRecurse when a staged path contains "swt" or "updater.jar"; this class
     * does not copy such files.
     */
    private boolean hasSWTDownload = false;
    /**
     * Set when any downloaded path starts with the docs folder, which makes startUpdater delete
     * the search index folder of the current language.
     */
    private boolean docsUpdated = false;
    /**
     * Taken from the first two program arguments; executeRestart adds the login arguments to the
     * restart command only when both are non-null.
     */
    private String user;
    private String pwd;
    /**
     * Holds the single worker task and is shut down right after that task is submitted.
     */
    private ExecutorService exec;

    /**
     * Joins the values with Guava's Joiner, which throws NullPointerException on a null element;
     * for example ["a","b"] with ", " gives "a, b".
     */
    public static String join(Iterable<String> values, String separator) {
        return Joiner.on(separator).join(values);
    }

    /**
     * Entry point; all the work, including the SWT event loop, happens inside execute on this
     * thread.
     */
    public static void main(String[] args) {
        new Updater().execute(args);
    }

    Updater() {
    }

    /**
     * Sets the locale and exclusions from preferences and arguments, builds the window, starts the
     * worker task and then blocks in the event loop until the shell is disposed.
     */
    private void execute(final String[] args) {
        exec = Executors.newCachedThreadPool();
        try {
        	// On IOException the field keeps its initial ".." text, so later path comparisons use
        	// that relative value.
        	bgWorkbenchRoot = getBGRootDir().getCanonicalPath();
        }catch (IOException ioe){
        	System.err.println("<Updater> chmod777() error calling getBGRootDir(): "+ioe.getMessage());
        }finally{
        	System.out.println("<Updater> execute() bgWorkbenchRoot = "+bgWorkbenchRoot);
        }
        
        // The language is read from a user preference node; four values are recognised, and each
        // maps to a resource folder name used for images and docs.
        Preferences prefs = Preferences.userRoot().node("/bridgegate/client/11.0/language");
        
        String language = prefs.get("LANGUAGE", "en_US");
        // Set language here ...
        if ("en_US".equals(language)) {
            System.out.println("<Updater> Setting Default Locale to US");
            Locale.setDefault(Locale.US);
            resourcePath = "en";
        }else if ("ja_JP".equals(language)) {
            System.out.println("<Updater> Setting Default Locale to Japan");
            Locale.setDefault(Locale.JAPAN);
            resourcePath = "jp";
        }else if ("zh_CN".equals(language)) {
            System.out.println("<Updater> Setting Default Locale to China");
            Locale.setDefault(Locale.CHINA);
            resourcePath = "cn";
        } else if ("es_ES".equals(language)) {
            Locale locale = new Locale("es", "ES");
            Locale.setDefault(locale);
            resourcePath = "es";
            System.out.println("<Updater> Setting Default Locale to Spanish");
        }else {
            prefs.put("LANGUAGE", "en_US");
            System.out.println("<Updater> DEFAULT LOCALE NOT ALLOWED - Setting Default Locale to US!");
            Locale.setDefault(Locale.US);
            resourcePath = "en";
        }

        // Images are looked up under the language folder plus "/4.0", so Japanese gives
        // "images/jp/4.0/monolith.png".
        String resourcePath40 = resourcePath+"/4.0";
        try {
            // With no arguments the index error is swallowed and both fields stay null; with one
            // argument user is set and pwd stays null, so no login is passed on restart.
            this.user = args[0];
            this.pwd = args[1];

        } catch (Exception ex) {
        }

        System.out.println("User: " + user);

        invalidLocales.add("en");
        invalidLocales.add("jp");
        invalidLocales.add("cn");

        // Only the selected locale is removed: "jp" leaves en and cn, while "es" is not in the
        // list and leaves all three.
        invalidLocales.remove(resourcePath);

        // Paths to never update
        exclusionList.add("conf" + File.separator + "MISSING_");
        exclusionList.add("conf" + File.separator + "KEYS_MISSING_");

        // For each remaining locale a prefix such as "docs/en/", built with the platform
        // separator, is added to exclusionList.
        for (String invalidLocale : invalidLocales) {
            exclusionList.add("docs" + File.separator + invalidLocale + File.separator);
        }

        try {
            Display.setAppName("BridgeGate Workbench Updater");

            display = new Display();
            shell = new Shell(display, SWT.BORDER | SWT.TITLE | SWT.RESIZE);
            shell.setText(UpdaterLocalizedText.getLocalizedString("LBL_BG_CLIENT_UPDATER"));
            shell.setLayout(new FormLayout());
            // The fixed pixel offsets in the layout below are measured from the edges of this 675
            // by 375 shell.
            shell.setSize(675, 375);

            // The last login server alias is read from the client preferences, with a fixed host
            // as default, and translated to a URL through AVAILABLE_SERVERS; every request uses
            // the result, and the step 1 label shows it.
            serverUrl = getURLFromAlias(getProperty("bridgegate/client/11.0", "LAST_LOGIN_SERVER", "www.updateserver.example"));

            // getImage and getTransparentImage return null when a resource cannot be loaded, so
            // the label then shows no image and startup goes on.
            Image imgMonolothImage = getImage("images/" + resourcePath40 + "/monolith.png");
            Image imgOILogoImage = getTransparentImage("images/" + resourcePath40 + "/oiLogo.gif");
            Image imgLineImage = getImage("images/" + resourcePath40 + "/line.jpg");

            Image imgApplicationIcon = getImage("images/" + resourcePath40 + "/bridgegate.ico");
            shell.setImage(imgApplicationIcon);

            lblMonolith = new Label(shell, SWT.NONE);
            lblMonolith.setImage(imgMonolothImage);

            Label lblOILogo = new Label(shell, SWT.NONE);
            lblOILogo.setImage(imgOILogoImage);

            Label lblLine = new Label(shell, SWT.NONE);
            lblLine.setImage(imgLineImage);

            lblArrow1 = new Label(shell, SWT.NONE);
            lblArrow1.setText("     ");

            lblArrow2 = new Label(shell, SWT.NONE);
            lblArrow2.setText("     ");

            lblArrow3 = new Label(shell, SWT.NONE);
            lblArrow3.setText("     ");

            lblArrow4 = new Label(shell, SWT.NONE);
            lblArrow4.setText("     ");

            Label lblBridgegate = new Label(shell, SWT.NONE);
            lblBridgegate.setText(UpdaterLocalizedText.getLocalizedString("LBL_BG_CLIENT"));
            lblBridgegate.setFont(new Font(display, "Arial", 14, SWT.BOLD));

            lblMessage = new Label(shell, SWT.NONE);
            lblMessage.setText(UpdaterLocalizedText.getLocalizedString("LBL_UPDATER_IS_CHECKING_FOR_UPDATES"));

            lblStep1 = new Label(shell, SWT.NONE);
            lblStep1.setText(UpdaterLocalizedText.getLocalizedString("LBL_CONNECTING_TO_SERVER") + ": " + serverUrl);


            lblStep2 = new Label(shell, SWT.NONE);
            lblStep2.setText(UpdaterLocalizedText.getLocalizedString("LBL_GETTING_UPDATE_INFORMATION"));

            lblStep3 = new Label(shell, SWT.NONE);
            lblStep3.setText(UpdaterLocalizedText.getLocalizedString("LBL_DOWNLOADING_UPDATES"));

            lblStep4 = new Label(shell, SWT.NONE);
            lblStep4.setText(UpdaterLocalizedText.getLocalizedString("LBL_INSTALLING_UPDATES"));


            lblProgress = new Label(shell, SWT.NONE);
            lblProgress.setText(UpdaterLocalizedText.getLocalizedString("LBL_CLICK_START_UPDATE_TO_START_UPDATE_PROCESS"));

            bar = new ProgressBar(shell, SWT.SMOOTH);

            btnCancel = new Button(shell, SWT.PUSH);
            btnCancel.setText(UpdaterLocalizedText.getLocalizedString("CANCEL"));
            // Disposing the shell ends the event loop at the end of execute; the worker task is
            // not interrupted, and the widget helpers skip any widget that is already disposed.
            btnCancel.addListener(SWT.Selection, event -> shell.dispose());

            // Left column: the monolith image sits at 10,10. Everything in the right column hangs
            // off its right edge, with arrows 30 pixels and step labels 70 pixels from it, so
            // "-->" appears just left of its step.
            FormData data = new FormData();
            data.top = new FormAttachment(0, 10);
            data.left = new FormAttachment(0, 10);
            lblMonolith.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(0, 265);
            data.left = new FormAttachment(0, 10);
            lblOILogo.setLayoutData(data);

            // The separator line runs from the logo to 15 pixels short of the right edge, so it
            // stretches when the shell is resized.
            data = new FormData();
            data.top = new FormAttachment(0, 273);
            data.left = new FormAttachment(lblOILogo, 5);
            data.right = new FormAttachment(100, -15);
            lblLine.setLayoutData(data);

            // The cancel button is a fixed 220 by 25 pixels, right aligned under the separator
            // line.
            data = new FormData();
            data.top = new FormAttachment(lblLine, 10);
            data.right = new FormAttachment(100, -15);
            data.height = 25;
            data.width = 220;
            btnCancel.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(0, 10);
            data.left = new FormAttachment(lblMonolith, 20);
            lblBridgegate.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblBridgegate, 20);
            data.left = new FormAttachment(lblMonolith, 20);
            lblMessage.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblMessage, 20);
            data.left = new FormAttachment(lblMonolith, 70);
            lblStep1.setLayoutData(data);

            // Each arrow sits 18 pixels under the element above it, which places it 2 pixels
            // higher than the step label beside it.
            data = new FormData();
            data.top = new FormAttachment(lblMessage, 18);
            data.left = new FormAttachment(lblMonolith, 30);
            lblArrow1.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep1, 20);
            data.left = new FormAttachment(lblMonolith, 70);
            lblStep2.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep1, 18);
            data.left = new FormAttachment(lblMonolith, 30);
            lblArrow2.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep2, 20);
            data.left = new FormAttachment(lblMonolith, 70);
            lblStep3.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep2, 18);
            data.left = new FormAttachment(lblMonolith, 30);
            lblArrow3.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep3, 20);
            data.left = new FormAttachment(lblMonolith, 70);
            lblStep4.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep3, 18);
            data.left = new FormAttachment(lblMonolith, 30);
            lblArrow4.setLayoutData(data);

            data = new FormData();
            data.top = new FormAttachment(lblStep4, 20);
            data.left = new FormAttachment(lblMonolith, 20);
            data.right = new FormAttachment(100, -15);
            lblProgress.setLayoutData(data);

            // The bar is attached below the progress text and stretches with the window at a fixed
            // height of 25.
            data = new FormData();
            data.top = new FormAttachment(lblProgress, 7);
            data.left = new FormAttachment(lblMonolith, 10);
            data.right = new FormAttachment(100, -15);
            data.height = 25;
            bar.setLayoutData(data);

            // startUpdater and executeRestart run in order on a pool thread, so the UI thread
            // stays free for the event loop. An unchecked exception from startUpdater would end
            // the task inside the Future, which is not read, and executeRestart would then not
            // run.
            exec.submit(() -> {
                startUpdater();
                executeRestart();
            });
            // shutdown only refuses new tasks; the submitted task still runs to completion.
            exec.shutdown();

            shell.open();
            // Each pass dispatches pending events, including the asyncExec runnables the worker
            // posts, and sleeps when none are queued; the loop ends when Cancel or the manual
            // download dialog disposes the shell.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            new ExceptionScreen(display, e);
        }
    }

    private String getURLFromAlias(String serverAlias) {
        String availableServersString = getProperty("bridgegate/client/11.0", "AVAILABLE_SERVERS", null);
        if (availableServersString != null) {
            StringTokenizer tokenizer = new StringTokenizer(availableServersString, ",");
            HashMap<String, String> map = new HashMap();
            while (tokenizer.hasMoreTokens()) {
                String url = tokenizer.nextToken();

                String alias = " ";
                if (tokenizer.hasMoreTokens()) {
                    alias = tokenizer.nextToken();
                }

                if ((alias != null) && (alias.equals(serverAlias))) {
                    return url;
                }
            }
        }
        return serverAlias;
    }

    /**
     * Builds two commands, launches the second as a separate JVM and then exits this process. The
     * restart command runs the client launcher, with a login option only when both user and pwd
     * are set. The update command starts LibraryUpdater with three arguments: the staged lib
     * folder, the installed lib folder and the whole restart command.
     */
    private void executeRestart() {
        File tempDir = new File("temp/lib");
        File updaterJar = new File(tempDir, "updater.jar");
        File targetLib = new File("../lib");
        String exeFile = "./BGWorkbench.exe";
        String os = java.lang.System.getProperties().getProperty("os.name").toUpperCase();
        // When the uppercased operating system name contains "MAC", the shell script launcher is
        // used instead of the executable.
        if (os.indexOf("MAC") >= 0) {
            System.out.println("Updater running on MAC");
            exeFile = "./BGWorkbenchMacOS.sh";
        }

        File exec = new File(exeFile);

        List<String> restartCommand = new ArrayList<>();
        // The launcher path is made absolute so that it does not depend on the working directory
        // of the process that later runs it.
        restartCommand.add(exec.getAbsolutePath());

        if (this.user != null) {
            if (this.pwd != null) {
                restartCommand.add("-updaterlogin");
                restartCommand.add(this.user);
                restartCommand.add(this.pwd);
            }
        }

        List<String> updateCommand = new ArrayList<>();

        String javaHome = java.lang.System.getProperty("java.home");
        // The child uses the same Java installation as this process, found through the java.home
        // system property.
        updateCommand.add(javaHome + "/bin/java");
        updateCommand.add("-classpath");
        // A staged updater.jar under temp/lib is preferred, and deleteUpdatesRecurse keeps files
        // whose paths contain "updater.jar", so a freshly downloaded copy is still present here;
        // otherwise the installed ../lib copy is used.
        if (updaterJar.exists()) {
            updateCommand.add(updaterJar.getAbsolutePath());
        } else {
            updateCommand.add(new File(targetLib, "updater.jar").getAbsolutePath());
        }
        updateCommand.add(LibraryUpdater.class.getCanonicalName());
        updateCommand.add(tempDir.getAbsolutePath());
        updateCommand.add(targetLib.getAbsolutePath());
        // Joined with single spaces into one argument, for example
        // "/opt/app/client/./BGWorkbench.exe -updaterlogin user1 pw1".
        updateCommand.add(Joiner.on(" ").join(restartCommand));

        // Keep the password out of the log output
        String commandText = Joiner.on(" ").join(updateCommand);
        // An empty password is skipped because String.replace with an empty target would insert
        // the mask between every character of the logged command.
        if (this.pwd != null && !this.pwd.isEmpty()) {
            commandText = commandText.replace(this.pwd, "********");
        }
        System.out.println("<Updater> Calling library updater with the following: " + commandText);
        // The list is passed as separate arguments, so the joined restart command stays one
        // argument for the child.
        ProcessBuilder pb = new ProcessBuilder(updateCommand);
        try {
            // The child uses the current directory as its working directory. The JVM exits only
            // after start succeeds; on IOException the trace is printed and this process keeps
            // running.
            pb.directory(new File(".")).start();
            java.lang.System.exit(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Widgets may only be changed on the UI thread, so each helper posts a runnable with
     * display.asyncExec and returns at once. The runnables run in posting order, and the null and
     * isDisposed checks make updates after Cancel do nothing.
     */
    private void updateLabel(final Label label, final String text) {
        display.asyncExec(() -> {
            if (label != null && !label.isDisposed()) {
                label.setText(text);
            }
        });
    }

    /**
     * Sets the bar range to 0..value; this is used with the file count for downloads and with the
     * zip entry count for extraction.
     */
    private void updateProgressBarMaximum(final ProgressBar bar, final int value) {
        display.asyncExec(() -> {
            if (bar != null && !bar.isDisposed()) {
                bar.setMaximum(value);
            }
        });
    }

    /**
     * The current selection is read when the runnable runs on the UI thread, so several increments
     * posted in a row each add one.
     */
    private void updateProgressBarIncrementByOne(final ProgressBar bar) {
        display.asyncExec(() -> {
            if (bar != null && !bar.isDisposed()) {
                bar.setSelection(bar.getSelection() + 1);
            }
        });
    }

    /**
     * Replaces the selection outright; startUpdater uses 0 to restart the bar between the install
     * pass and the delete pass.
     */
    private void updateProgressBar(final ProgressBar bar, final int value) {
        display.asyncExec(() -> {
            if (bar != null && !bar.isDisposed()) {
                bar.setSelection(value);
            }
        });
    }

    /**
     * Runs the whole update on the worker thread and reports each stage through the labels:
     * version check, update list, download into the staging folder, install, cleanup, external
     * library refresh and INI rewrite. Every path returns normally, so execute's task goes on to
     * executeRestart.
     */
    private void startUpdater() {
        updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_CONNECTING_TO_SERVER") + "...");

        updateLabel(lblArrow1, "-->");

        // checkVersion returns "TRUE", "FALSE" or "EXCEPTION" as text, and only "TRUE" goes on to
        // the update request.
        String versionCheck = this.checkVersion();

        // When the server does not report an 11.x version, or the check fails, the message stays
        // visible for two seconds before the method returns and the restart begins.
        if ("FALSE".equals(versionCheck)) {
            try {
                updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_11X_VERSION_CONNECTING_TO"));
                Thread.sleep(2000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if ("EXCEPTION".equals(versionCheck)) {
            try {
                updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_EXCEPTION_CONNECTING_TO"));
                Thread.sleep(2000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {


            List<String> updates = null;

            // null means the request or the local hash comparison failed; an empty list means
            // every listed file already matches.
            updates = requestUpdates();

            if (updates != null) {
                if (updates.size() == 0) {
                    updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_NO_UPDATES_FOUND"));

                    // Even with nothing downloaded, the class path in the INI files is rebuilt
                    // from the current lib folder.
                    updateINIFile();

                    return;
                } else {
                    updateLabel(lblProgress, updates.size() + " " + UpdaterLocalizedText.getLocalizedString("FRG_FILES_FOUND"));
                    // One bar step per file: after each download the selection is set to the
                    // running count, so 3 of 8 files fills 3/8 of the bar.
                    updateProgressBarMaximum(bar, updates.size());
                    int counter = 0;

                    // A fresh list, so only failures from this run's downloads, copies and INI
                    // backups are reported below.
                    this.nonUpdatedList = new ArrayList<>();
                    updateLabel(lblArrow2, "     ");
                    updateLabel(lblArrow3, "-->");
                    for (int i = 0; i < updates.size(); i++) {
                        try {
                            counter++;
                            String fileName = updates.get(i);
                            String message = UpdaterLocalizedText.getLocalizedString("FRG_DOWNLOADING_FILE") + " " + counter + " " + UpdaterLocalizedText.getLocalizedString("FRG_OF") + " " + updates.size();
                            updateLabel(lblProgress, message);


                            // downloadFile catches its own errors and records the name in
                            // nonUpdatedList, so one failed file does not stop the loop; the catch
                            // here covers failures around that call.
                            this.downloadFile(fileName, message);
                            updateProgressBar(bar, counter);

                            // Server paths may use either separator, so both docs prefixes are
                            // checked.
                            if (fileName.startsWith("docs\\") || fileName.startsWith("docs/")) {
                                this.docsUpdated = true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The bar is reused for the install pass and then the delete pass. Each pass
                    // resets it to 0, installUpdatesRecurse and deleteUpdatesRecurse add one per
                    // file, and the maximum is still the download count.
                    try {
                        updateProgressBar(bar, updates.size());
                        updateLabel(lblArrow3, "     ");
                        updateLabel(lblArrow4, "-->");
                        updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_INSTALLING_UPDATES"));
                        updateProgressBar(bar, 0);
                        // Installing must come before deleteUpdates, which removes the staged
                        // copies other than files with swt or updater.jar in their paths.
                        this.installUpdates();
                        updateProgressBar(bar, 0);
                        this.deleteUpdates();
                        updateProgressBar(bar, updates.size());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        // processExtLibs runs after the copy, so it works on the updated install;
                        // its failures are only printed, so the INI rewrite still runs.
                        this.processExtLibs();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    updateINIFile();

                    updateLabel(lblArrow4, "     ");
                    updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_UPDATE_COMPLETE"));

                    System.out.println("docsUpdated=" + docsUpdated);

                    if (docsUpdated) {
                        try {
                            // Only the direct children of the language's search index folder are
                            // deleted. File.delete fails on a non-empty folder, and such entries
                            // are left to deleteOnExit.
                            File file = new File("../docs/" + resourcePath + "/lucene_index");
                            File files[] = file.listFiles();
                            if (files != null) {
                                for (File file2 : files) {
                                    System.out.println("deleting [" + file2.getAbsolutePath() + "] ");
                                    boolean b = file2.delete();
                                    if (!b) {
                                        file2.deleteOnExit();
                                    }
                                }
                            }

                            // The index folder itself is removed last, once its files are gone; if
                            // that fails, it is also scheduled for deletion at exit.
                            boolean b = file.delete();
                            System.out.println("deleting [" + file.getAbsolutePath() + "]");
                            if (!b) {
                                file.deleteOnExit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    System.out.println("nonUpdatedList.size()=" + nonUpdatedList.size());
                    // Builds one tab-indented line per failed path under a localized heading and
                    // shows it in an error box posted to the UI thread.
                    if (this.nonUpdatedList.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(UpdaterLocalizedText.getLocalizedString("MSG_THE_FOLLOWING_FILES_COULD_NOT_BE_UPDATED") + "\n");
                        for (String aNonUpdatedList : this.nonUpdatedList) sb.append("\t").append(aNonUpdatedList).append("\n");
                        final String message = sb.toString();

                        display.asyncExec(() -> {
                            MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            box.setMessage(message);
                            box.setText(UpdaterLocalizedText.getLocalizedString("BOX_ERR"));
                            box.open();
                        });
                    }

                }
            } else {
                // requestUpdates returned null, so only the connection error and the server URL
                // are shown.
                updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_ERROR_CONNECTING_TO") + " " + serverUrl);
            }


        }
    }


    /**
     * Resolves "../lib" against the working directory; if canonicalisation fails the relative File
     * is returned instead, so the result is never null.
     */
    private File getLibDir() {
        File libDir = new File(".." + File.separator + "lib");

        try {
            libDir = libDir.getCanonicalFile();
        } catch (IOException ioe) {
            System.err.println("getLibDir() error: " + ioe.getMessage());
        }

        return libDir;
    }

    /**
     * The concatenation leaves a doubled separator in the path text; the canonical form removes
     * it, and on failure the raw relative File is returned.
     */
    private File getExtLibDir() {
        File extLibDir = new File(".." + File.separator + "/ext/lib");

        try {
            extLibDir = extLibDir.getCanonicalFile();
        } catch (IOException ioe) {
            System.err.println("getExtLibDir() error: " + ioe.getMessage());
        }

        return extLibDir;
    }

    /**
     * The installation root is the parent of the working directory; as with the other folder
     * helpers, a failed canonicalisation returns the relative File.
     */
    private File getBGRootDir() {
        File bgRootDir = new File(".." + File.separator);

        try {
            bgRootDir = bgRootDir.getCanonicalFile();
        } catch (IOException ioe) {
            System.err.println("getBGRootDir() error: " + ioe.getMessage());
        }

        return bgRootDir;
    }

    /**
     * Rebuilds the "Class Path=" line of BGWorkbench.ini from the jars now in the lib folder and
     * resets the "Cmd=" line of Updater.ini, first copying each file to an _old.ini backup.
     * Nothing is rewritten when the lib folder holds no jar.
     */
    private void updateINIFile() {
        File dir = getLibDir();
        List<String> list = new ArrayList<>();
        if (dir != null) {
            File files[] = dir.listFiles();
            if (files != null) {
                // listFiles returns entries in no specified order, so the jar order in the class
                // path follows whatever the file system returns.
                for (File jarFile : files) {
                    try {
                        String jarFilePath = jarFile.getCanonicalPath();
                        if (jarFilePath.toLowerCase().endsWith(".jar")) {
                            list.add(jarFilePath);
                        }
                    } catch (IOException ioe) {
                        System.err.println("updateINIFile() error adding jar file: " + ioe.getMessage());
                    }
                }
            }
        }
        // Each fallback here is a relative path, used only when the canonical path cannot be
        // obtained.
        String libDirPath = "../lib";

        try {
            libDirPath = dir.getCanonicalPath();
        } catch (IOException ioe) {
            System.err.println("updateINIFile() error getting libDirPath: " + ioe.getMessage());
        }

        String bgRootDirPath = "..";
        try {
            bgRootDirPath = getBGRootDir().getCanonicalPath();
        } catch (IOException ioe) {
            System.err.println("updateINIFile() error getting bgRootDirPath: " + ioe.getMessage());
        }

        File extLibdir = getExtLibDir();
        String extLibdirPath = "../ext/lib";
        try {
            extLibdirPath = extLibdir.getCanonicalPath();
        } catch (IOException ioe) {
            System.err.println("updateINIFile() error getting libDirPath: " + ioe.getMessage());
        }


        if (list.size() > 0) {
            String classPath = "";
            for (String file : list) {
                if (!file.endsWith("updater.jar")) {
                    classPath += file + ";";
                }
            }

            classPath += bgRootDirPath + File.separator + "conf;" + libDirPath;

            classPath += ";" + extLibdirPath + File.separator + "*.jar;";


            System.out.println("Updater.updateINIFile() New Classpath: " + classPath);

            try {
                System.out.println("Copy From: ./BGWorkbench.ini");
                System.out.println("Copy To: ./BGWorkbench_old.ini");
                // The backup goes through copyFile, so a failed backup is logged and added to
                // nonUpdatedList but the rewrite still goes ahead.
                boolean b = copyFile("./BGWorkbench.ini", "./BGWorkbench_old.ini");
                System.out.println("Copy successfull: " + b);

                File file = new File("./BGWorkbench.ini");
                // chmod777 is attempted on the file before it is read and rewritten.
                chmod777(file);
                BufferedReader in = new BufferedReader(new FileReader(file));
                StringBuilder buf = new StringBuilder();
                String str = "";

                // The whole file is read into memory first. Only lines starting exactly with
                // "Class Path=" are replaced, and every line is written back with CRLF endings,
                // whatever the original endings were.
                while ((str = in.readLine()) != null) {
                    if (str.startsWith("Class Path=")) {
                        buf.append("Class Path=" + classPath + "\r\n");
                    } else {
                        buf.append(str + "\r\n");
                    }
                }// end - while

                in.close();
                // FileWriter truncates the file, so the buffered content is all that remains.
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                out.write(buf.toString());
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                System.out.println("Copy From: ./Updater.ini");
                System.out.println("Copy To: ./Updater_old.ini");
                boolean b = copyFile("./Updater.ini", "./Updater_old.ini");
                System.out.println("Copy successfull: " + b);

                File file = new File("./Updater.ini");
                chmod777(file);
                BufferedReader in = new BufferedReader(new FileReader(file));
                StringBuilder buf = new StringBuilder();
                String str = "";

                System.out.print("Updater.ini file length: ");
                System.out.println("" + file != null ? file.length() : 48);

                while ((str = in.readLine()) != null) {
                    // The "Cmd=" line gets the fixed value $CMD_LINE_ARGUMENTS$; all other lines
                    // are kept.
                    if (str.startsWith("Cmd=")) {
                        buf.append("Cmd=$CMD_LINE_ARGUMENTS$\r\n");
                    } else {
                        buf.append(str + "\r\n");
                    }

                }// end - while

                in.close();

                System.out.println("Updater.ini read");

                BufferedWriter out = new BufferedWriter(new FileWriter(file));

                System.out.println("Updater.ini written out");

                out.write(buf.toString());
                out.flush();
                out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Deletes each subfolder of the staging folder through deleteUpdatesRecurse, then the staging
     * folder itself. Plain files directly inside temp are not visited, and a folder that still
     * holds kept files cannot be deleted, so it is scheduled with deleteOnExit instead.
     */
    private void deleteUpdates() {
        File file = new File("." + File.separator + "temp");
        File[] dirs = file.listFiles();
        if (dirs != null) {
            for (File entry : dirs) {
                try {
                    File dir = entry;
                    if (dir.isDirectory()) {
                        deleteUpdatesRecurse(dir);
                        boolean b = dir.delete();
                        if (!b) {
                            dir.deleteOnExit();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        file.delete();
        boolean b = file.delete();
        if (!b) {
            file.deleteOnExit();
        }
    }

    /**
     * Walks depth-first, so subfolders are emptied before they are deleted. Any file whose
     * absolute path contains "swt" or "updater.jar" anywhere is kept, so the restart step can
     * still use it.
     */
    private void deleteUpdatesRecurse(File dir) {
        File files[] = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        deleteUpdatesRecurse(file);
                        boolean b = file.delete();
                        if (!b) {
                            file.deleteOnExit();
                        }
                    } else {
                        if (file.getAbsolutePath().contains("swt") || file.getAbsolutePath().contains("updater.jar")) {

                        } else {
                            System.out.println("Deleting temp file: " + file.getAbsolutePath());
                            boolean b = file.delete();
                            if (!b) {
                                file.deleteOnExit();
                            }
                        }
                        // One bar step per file, whether it was deleted or kept; folders do not
                        // count.
                        updateProgressBarIncrementByOne(bar);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks each subfolder of ./temp, which follows the folder layout that downloadFile creates
     * from the server's relative paths.
     */
    private void installUpdates() {
        File file = new File("." + File.separator + "temp");
        File[] dirs = file.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    installUpdatesRecurse(dir);
                }
            }
        }
    }

    /**
     * Copies every staged file to the same relative path under the installation root, found from
     * its absolute path. For "/opt/app/client/./temp/lib/a.jar", the last "client" before "./temp"
     * gives "/opt/app/", and the text after "./temp" adds "/lib/a.jar", giving
     * "/opt/app//lib/a.jar". Without "client" before the staging folder, substring throws, the
     * error is printed, and the file is neither copied nor listed in nonUpdatedList.
     */
    private void installUpdatesRecurse(File dir) {
        File files[] = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    installUpdatesRecurse(file);
                } else {
                    try {
                        String tempLocation = file.getAbsolutePath();

                        String installLocation = tempLocation.substring(0, tempLocation.lastIndexOf("client", tempLocation.indexOf(tempDirectory)));
                        installLocation = installLocation + tempLocation.substring(tempLocation.indexOf(tempDirectory) + tempDirectory.length());

                        System.out.println("Copy From: " + file.getAbsolutePath());
                        System.out.println("Copy To: " + installLocation);

                        // Matching files are only noted in hasSWTDownload and stay in the staging
                        // folder, whose lib subfolder executeRestart passes to the library updater
                        // process.
                        if (tempLocation.contains("swt") || tempLocation.contains("updater.jar")) {
                            hasSWTDownload = true;
                        } else {
                            boolean b = copyFile(tempLocation, installLocation);
                            System.out.println("Copy successful: " + b);
                        }
                        // One bar step per staged file, whether it was copied, skipped or failed.
                        updateProgressBarIncrementByOne(bar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Hex digit characters indexed by a 4-bit value, used by asHex.
     */
    static final String HEXES = "0123456789ABCDEF";

    /**
     * SHA-1 is the digest that calculateUpdates compares with the server's list; the stream is
     * read to its end and left open for the caller to close.
     */
    static byte[] generateSHA(InputStream input) throws NoSuchAlgorithmException, IOException {
        return generateSHA(input, "SHA-1");
    }

    static byte[] generateSHA(InputStream input, String algorithm) throws NoSuchAlgorithmException, IOException {
        // An unknown algorithm name raises NoSuchAlgorithmException before any bytes are read.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        DigestInputStream stream = new DigestInputStream(input, digest);
        // Copying to Guava's null stream just drains the input, and DigestInputStream feeds every
        // byte that passes through it into the digest.
        ByteStreams.copy(stream, ByteStreams.nullOutputStream());
        return stream.getMessageDigest().digest();
    }

    /**
     * Turns each byte into two uppercase hex digits, high half first; null gives null and an empty
     * array gives "".
     */
    static String asHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // The masks undo sign extension of the promoted byte: for -1 (0xFF) the high part is
            // 0xF0 >> 4 = 15 and the low part is 15, giving "FF" rather than a negative index.
            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Posts a single request command to serverUrl plus "/portal/gui", reads back the path and hash
     * list and turns it into the list of files to download. Any exception, from connecting to
     * hashing local files, is printed and gives null, which startUpdater reports as a connection
     * error.
     */
    private List<String> requestUpdates() {
        try {
            String str_Url = serverUrl + "/portal/gui";
            URLConnection con = getConnection(str_Url);

            // The body is built in memory first, so its length is known for the Content-length
            // header before the connection's output stream is opened.
            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                // writeUTF writes a two-byte length followed by the modified UTF-8 bytes, and the
                // reply is read back in the same framing with readUTF.
                out.writeUTF("_80Update");
                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);

                // The request body is written and the stream closed before getInputStream is
                // called to read the reply.
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                }
            }

            updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_GETTING_UPDATE_INFORMATION") + "...");
            updateLabel(lblArrow1, "     ");
            updateLabel(lblArrow2, "-->");

            try (DataInputStream dataIn = new DataInputStream(con.getInputStream())) {
                List<SHA> shas = getResult(dataIn);
                // Server paths are resolved against the installation root, the parent of the
                // working directory.
                return calculateUpdates(getBGRootDir(), shas);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes each local file named in the server list with SHA-1 and keeps the paths whose hash
     * differs or whose file cannot be opened, written with '/' separators. A server hash "ab12"
     * matches a local value of "AB12" because the comparison ignores case. FileInputStream reports
     * missing files, folders and unreadable files as FileNotFoundException, so all of these count
     * as needing an update; other I/O errors propagate.
     */
    List<String> calculateUpdates(File root, List<SHA> shas) throws IOException, NoSuchAlgorithmException {
        List<String> updates = new ArrayList<>();

        Path rootPath = root.toPath();
        for (SHA shaInfo : shas) {
            Path path = rootPath.resolve(shaInfo.path);
            try (InputStream input = new FileInputStream(path.toFile())) {
                String localSHA = asHex(generateSHA(input));
                if (!localSHA.equalsIgnoreCase(shaInfo.sha)) {
                    // The platform separator is turned back into '/', so on Windows "lib\a.jar" is
                    // listed as "lib/a.jar" for the download URL.
                    updates.add(shaInfo.path.toString().replace(File.separatorChar, '/'));
                }
            } catch (FileNotFoundException e) {
                updates.add(shaInfo.path.toString().replace(File.separatorChar, '/'));
            }
        }

        System.out.println("The following files must be updated: \n"
                + Joiner.on("\n").join(updates));

        return updates;
    }

    /**
     * Reads length-prefixed strings until the "_X1" marker; "_X0" aborts with an IOException, and
     * a stream that ends before the marker throws EOFException. Each other string is split on ':'
     * and kept only when it has exactly two parts, path and hash, so a string with a further
     * colon, such as one holding a drive letter, is skipped.
     */
    List<SHA> getResult(DataInputStream inputStream) throws IOException {
        List<SHA> list = new ArrayList<>();
        String sha;
        while (!((sha = inputStream.readUTF()).equals("_X1"))) {
            System.out.println("[" + sha + "]");
            if (sha.equals("_X0")) {
                throw new IOException("Could not retrieve service pack information");
            }
            String[] parts = sha.split(":");
            if (parts.length == 2) {
                // Paths.get may throw InvalidPathException for text the file system rejects; that
                // reaches the catch in requestUpdates and ends the request with null.
                list.add(new SHA(Paths.get(parts[0]), parts[1]));
            }
        }
        return list;
    }

    /**
     * Copies a file byte for byte to a new name, creating missing parent folders first and
     * truncating any existing target. On any exception it adds the target name to nonUpdatedList
     * and returns false, so startUpdater reports failures of both update copies and INI backups at
     * its end.
     */
    private boolean copyFile(String fromFileName, String toFileName) {
        boolean retVal = true;
        try {
            File file = new File(fromFileName);
            byte[] bytes = new byte[1024];
            int byteCount;

            checkDirectoryPath(toFileName);


            try (FileInputStream fis = new FileInputStream(file); BufferedInputStream bis = new BufferedInputStream(fis); FileOutputStream fos = new FileOutputStream(toFileName); BufferedOutputStream bos = new BufferedOutputStream(fos)
            ) {
                // read returns -1 at end of file; until then each chunk of up to 1 KB is written
                // as it is read.
                while ((byteCount = bis.read(bytes, 0, 1024)) > -1) {
                    bos.write(bytes, 0, byteCount);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
            this.nonUpdatedList.add(toFileName);
        }

        return retVal;
    }

    /**
     * Creates each missing parent folder of fileName one level at a time, because File.mkdir only
     * makes the last folder of a path. For "/opt/app/lib/a.jar" the tokens are opt, app, lib and
     * a.jar, and the loop stops on the fourth, so /opt, /opt/app and /opt/app/lib are checked and
     * created. Backslashes are turned into '/' first, so both separators split the same way.
     */
    private void checkDirectoryPath(String fileName) {
        if (fileName == null) {
            return;
        }
        fileName = fileName.replace('\\', '/');

        String fullPath = "";
        StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
        int total = tokenizer.countTokens();
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            // The count is checked before the token is taken, so the last token, the file name, is
            // never made into a folder.
            if (++count == total) {
                return;
            }
            fullPath += ("/" + tokenizer.nextToken());
            File file = new File(fullPath);

            try {
                if (!file.exists()) {
                    file.mkdir();
                }
            } catch (Exception ex) {
                System.err.println("<Updater> checkDirectoryPath() Unable to mkdir: " + ex.getMessage());
            } finally {
                // This runs in finally, so each folder on the path goes to chmod777 whether it was
                // created, already present or failed, but only when its normalised lowercase path
                // contains the normalised installation root.
                if (makePathConsistant(file.getAbsolutePath()).toLowerCase().contains(makePathConsistant(this.bgWorkbenchRoot))) {
                    this.chmod777(file);
                }
            }
        }
    }

    /**
     * Downloads one file from the update area of the server into the same relative path under
     * ./temp and shows the bytes received. Any failure, including a name that escapes the staging
     * folder, is printed and the name is added to nonUpdatedList rather than thrown.
     */
    private void downloadFile(String fileName, String message) {
        try {
            // Names ending in init.txt, in any letter case, are never downloaded.
            if (fileName.toLowerCase().endsWith("init.txt")) return;
            String str_Url = serverUrl + "/update/update_root";
            // Backslashes become '/' and spaces become %20, which is the only URL escaping done;
            // "docs/en/User Guide.pdf" is requested as
            // ".../update/update_root/docs/en/User%20Guide.pdf".
            while (fileName.contains("\\")) {
                fileName = fileName.replace("\\", "/");
            }
            String urlFileName = fileName;
            while (urlFileName.contains(" ")) {
                urlFileName = urlFileName.replace(" ", "%20");
            }
            str_Url = str_Url + "/" + urlFileName;

            URLConnection con = getConnection(str_Url);

            byte[] data = new byte[1048576];
            int len = 0;
            this.totalCount = 0;
            this.byteCount = 0;
            int fileSize = 0;

            System.out.println("<Updater> -------- Header info ---------");

            // The loop stops only when both key and value are null, because for HTTP the entry at
            // index 0 is the status line, which has a null key.
            for (int i = 0; ; i++) {
                String headerName = con.getHeaderFieldKey(i);
                String headerValue = con.getHeaderField(i);

                if (headerName == null && headerValue == null) {
                    break;  // No more headers
                }

                System.out.println("<Updater> key: [" + headerName + "] value: [" + headerValue + "]");
            }

            System.out.println("<Updater> ------------------------------");

            String strFileSize = con.getHeaderField("Content-length");

            System.out.println("<Updater> Content Length found: " + strFileSize);
            // Without Content-length, the size comes from a weak ETag: W/"1234-abcd" loses its
            // first three characters and is cut at the first '-', giving 1234. Without such an
            // ETag fileSize stays 0, which only affects the progress text. A parse failure is
            // rethrown, and the file is recorded as not updated.
            if (strFileSize == null) {
                try {
                    System.out.println("<Updater> No content length, checking for weak entity tag");
                    String entityTag = con.getHeaderField("ETag");
                    if (entityTag != null) {
                        if (entityTag.toLowerCase().contains("w/")) {
                            System.out.println("<Updater> ETag found: " + entityTag);
                            entityTag = entityTag.substring(3);
                            entityTag = entityTag.substring(0, entityTag.indexOf("-"));
                            fileSize = Integer.parseInt(entityTag);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("<Updater> Unable to parse file length: " + e.getMessage());
                    throw e;
                }
            } else {
                try {
                    fileSize = Integer.parseInt(strFileSize);
                } catch (Exception e) {
                    System.err.println("<Updater> Unable to parse file length: " + e.getMessage());
                    throw e;
                }
            }

            // Backslashes were already replaced above, so sep is '/' here; for a name with no '/',
            // lastIndexOf returns -1, substring throws, and the file is recorded as not updated.
            String sep = "\\";
            if (!fileName.contains(sep)) {
                sep = "/";
            }

            String dir = fileName.substring(0, fileName.lastIndexOf(sep));

            File tempBase = new File(tempDirectory).getCanonicalFile();
            File file = new File(tempDirectory + File.separator + fileName);
            // The canonical target must lie strictly inside the canonical staging folder:
            // "../lib/x.jar" resolves outside ./temp and is rejected before anything is written.
            if (!file.getCanonicalPath().startsWith(tempBase.getPath() + File.separator)) {
                throw new IOException("File name outside of the update directory: " + fileName);
            }

            File parentDir = new File(tempDirectory + File.separator + dir);
            // Folders for the name's relative path are created under ./temp, matching what
            // installUpdates later walks.
            parentDir.mkdirs();

            if (!file.exists()) {
                file.createNewFile();
            }

            try (InputStream is = con.getInputStream(); FileOutputStream fos = new FileOutputStream(file)
            ) {
                System.out.println("<Updater> Writing file: " + file.getAbsolutePath());

                // The body is read in chunks of up to 1 MiB, and the label and console get the
                // running total after each chunk, e.g. "( 2097152 of 5000000 bytes )".
                while ((len = is.read(data)) > -1) {
                    this.totalCount += len;
                    fos.write(data, 0, len);
                    updateLabel(lblProgress, message + "( " + totalCount + " of " + fileSize + " bytes )");
                    System.out.println(message + "( " + totalCount + " of " + fileSize + " bytes )");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The recorded name is the '/'-normalised form, not the URL-escaped one.
            this.nonUpdatedList.add(fileName);
        }
    }

    /**
     * Loads an image from the system class path together with a mask built from its transparent
     * pixel, so those pixels show the window background. Any failure, including a missing
     * resource, is printed and gives null.
     */
    private Image getTransparentImage(String filename) {
        try {
            ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(filename));

            ImageData maskData = imgData.getTransparencyMask();
            return new Image(display, imgData, maskData);
        } catch (Throwable e) {
            System.err.println("<Updater> Unable to locate resource: " + filename);
            System.err.println("<Updater> Please ensure the resources.jar file is in your classpath.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads the same way as getTransparentImage but without a mask, and returns null on any
     * failure.
     */
    private Image getImage(String filename) {
        try {
            ImageData imgData = new ImageData(ClassLoader.getSystemResourceAsStream(filename));

            return new Image(display, imgData);
        } catch (Throwable e) {
            System.err.println("<Updater> Unable to locate resource: " + filename);
            System.err.println("<Updater> Please ensure the resources.jar file is in your classpath.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks the key up first in the client's own preference store, with no default. Only when that
     * gives null does it fall back to the system preference root, where defaultValue applies, so a
     * null defaultValue can give null, which getURLFromAlias checks for.
     */
    public static String getProperty(String node, String key, String defaultValue) {
        String retVal = com.norsalor.bridgegate.prefs.Preferences.of(node).get(key, null); // the client's store (JSON off Windows)
        if (retVal == null) {
            retVal = Preferences.systemRoot().node(node).get(key, defaultValue);
        }

        return retVal;
    }

    /**
     * Adds a scheme when one is missing and opens a connection; for https it first installs a
     * default SSL socket factory for every HttpsURLConnection in the process. Because the test is
     * plain text, "host:443" and "host:8443" both become https, while "host:8080" becomes http. A
     * scheme is always present after the prefix step, so one of the two branches always runs and
     * con is never null below.
     */
    private static URLConnection getConnection(String serverURL) throws Exception {
        URLConnection con = null;

        String str_Url = serverURL;

        if (!str_Url.startsWith("https://") && !str_Url.startsWith("http://")) {
            if (str_Url.contains("443")) {
                str_Url = "https://" + str_Url;
            } else {
                str_Url = "http://" + str_Url;
            }
        }

        System.out.println("<Updater> Connecting to " + str_Url);
        if (str_Url.startsWith("http://")) {
            URL url = new URL(str_Url);
            con = url.openConnection();
        } else if (str_Url.startsWith("https://")) {
            URL url = new URL(str_Url);

            // Sets a JVM-wide system property naming the package searched for URL protocol
            // handlers.
            System.setProperty("java.protocol.handler.pkgs", "javax.net.ssl");

            try {
                // Use the platform's default trust managers
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Null arguments make init use the default key managers and the default
                // SecureRandom; installing it as the default socket factory affects every later
                // HttpsURLConnection in this JVM.
                sslContext.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                System.err.println("<Updater> [Problem in SSL Context configuration]");
                System.err.println("<Updater> [ Not found the trusted certificate]");
                throw e;
            }

            con = url.openConnection();
        }

        // File downloads only enable output, while the portal requests, which post a body and read
        // a reply, also disable caching and enable input.
        if (str_Url.contains("/update/update_root")) {
            con.setDoOutput(true);
        } else {
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
        }

        return con;
    }

    /**
     * Normalises a path string to '/' separators with no doubled slashes, keeping a leading "\\"
     * of a UNC path. For "C:\a\\b//c", the "//" pass gives "C:\a\\b/c", the double-backslash pass
     * gives "C:\a/b/c" and the single-backslash pass gives "C:/a/b/c"; "\\srv\share" keeps its
     * prefix and becomes "\\srv/share".
     */
    public static String makePathConsistant(String pathText) {
        String prefix = "";
        // Handle naked UNC path
        if (pathText.startsWith("\\\\")) {
            prefix = "\\\\";
            pathText = pathText.substring(2);
        }

        // Each loop repeats until no match remains, so runs of three or more are collapsed too.
        while (pathText.contains("//")) {
            pathText = pathText.replace("//", "/");
        }
        while (pathText.contains("\\\\")) {
            pathText = pathText.replace("\\\\", "/");
        }
        while (pathText.contains("\\")) {
            pathText = pathText.replace("\\", "/");
        }
        return prefix + pathText;
    }


    /**
     * Refreshes the external libraries. It reads the archive name and base URL from
     * conf/external_pin.txt under the installation root, downloads the archive into the extlib
     * folder unless it is already there, then clears ext/lib and workbench_react and unpacks the
     * archive into the root. A manual-download dialog takes over when the download fails, and
     * errors are shown in the progress label and printed instead of thrown.
     */
    protected void processExtLibs() {
        String extLibName = "";
        File extLibsJar = null;
        try {
            String bgInstallLocation = this.tempDirectory;

            if (bgInstallLocation != null) {
                bgInstallLocation = makePathConsistant(bgInstallLocation);
                File installLoc = new File(bgInstallLocation);
                // The relative staging path is made absolute and normalised, for example
                // "/opt/app/client/temp".
                Path path = installLoc.toPath().toAbsolutePath().normalize();
                bgInstallLocation = makePathConsistant(path.toString());

                // The root is cut at the first "client", so "/opt/app/client/temp" gives
                // "/opt/app/"; without "client" in the path, the staging folder itself is used as
                // the root.
                if (bgInstallLocation.indexOf("client") > -1) {
                    bgInstallLocation = bgInstallLocation.substring(0, bgInstallLocation.indexOf("client"));
                    installLoc = new File(bgInstallLocation);
                    path = installLoc.toPath().toAbsolutePath().normalize();
                }

                updateLabel(lblProgress, "processExtLibs() path=" + path);

                File svcPkDir = new File(makePathConsistant(bgInstallLocation + File.separator + "extlib"));
                // The extlib folder that holds the downloaded archive is created if missing, so
                // the FileOutputStream below can create the file.
                if (!svcPkDir.exists()) {
                    svcPkDir.mkdirs();
                }

                Properties props = new Properties();
                // A missing or unreadable pin file throws here and ends the method through the
                // outer catch, before any download or deletion.
                try (FileInputStream fis = new FileInputStream(makePathConsistant(path.toString() + "/conf/external_pin.txt"))) {
                    props.load(fis);
                }
                extLibName = props.getProperty("wb.externallibs.filename");
                String extUrl = props.getProperty("wb.externallibs.url");

                String svcPackDirPath = makePathConsistant(svcPkDir.getAbsolutePath());

                String urlPath = extUrl + ((extUrl != null) && !extUrl.endsWith("/") ? "/" : "") + extLibName;

                extLibsJar = new File(svcPackDirPath + File.separator + extLibName);

                if (extLibsJar.exists()) {
                }
                try {

                    // An archive already in extlib is reused, so deleting it from there forces a
                    // fresh download on the next run.
                    if (extLibsJar.exists()) {
                        updateLabel(lblProgress, "<Updater> Required external jars already downloaded, using pre-existing copy.");
                        System.out.println("<Updater> Required external jars already downloaded, using pre-existing copy." + extLibsJar.getAbsolutePath());
                    } else {
                        updateLabel(lblProgress, "<Updater> Attempting to download the external jars file.");
                        byte[] data = new byte[1048576];
                        int len = 0;
                        this.totalCount = 0;
                        URL website = new URL(urlPath);

                        // The bar range is fixed at 12000 here and stepped once per read chunk.
                        updateProgressBarMaximum(bar, 12000);
                        int counter = 0;
                        try (InputStream is = website.openStream(); FileOutputStream fos = new FileOutputStream(extLibsJar)
                        ) {
                            updateLabel(lblProgress, "<Updater> Downloading external jars file.");
                            System.out.println("<Updater> Downloading external jars file to: " + extLibsJar.getAbsolutePath());

                            while ((len = is.read(data)) > -1) {
                                counter++;
                                this.totalCount += len;
                                fos.write(data, 0, len);
                                updateProgressBarIncrementByOne(bar);
                            }
                        }
                    }
                } catch (Exception ex) {
                    updateLabel(lblProgress, "Could not download the external jars file from " + urlPath);
                    // The dialog in doNotifyManual blocks this thread until the user has placed
                    // the file or given up.
                    doNotifyManual(urlPath, extLibsJar);
                    ex.printStackTrace();
                } finally {
                    // This runs whether the archive was already present, just downloaded or placed
                    // by hand; only an existing file leads to the delete and unpack steps.
                    if (extLibsJar.exists()) {
                        try {
                            // The bar range becomes the zip entry count; if the file cannot be
                            // opened as a zip, the previous range is kept.
                            int progressBarCount = (new ZipFile(extLibsJar)).size();
                            updateProgressBarMaximum(bar, progressBarCount);
                        } catch (Exception ex) {
                        } finally {
                            updateProgressBar(bar, 0);
                        }

                        updateLabel(lblProgress, "Successfully downloaded the external jars file to " + extLibsJar.getAbsolutePath() + " size=" + extLibsJar.length());
                        // Old ext/lib contents and workbench_react are removed before unpacking,
                        // because unzipFile only adds or overwrites files and would leave stale
                        // ones behind.
                        removeOldExtLibs(path.toFile());
                        removeOldReactFiles(path.toFile());
                        // An IOException from unzipFile leaves this finally block and is reported
                        // by the outer catch.
                        unzipFile(extLibsJar, path.toFile());

                    } else {
                        updateLabel(lblProgress, "Failed to downloaded the external jars file to " + extLibsJar.getAbsolutePath());
                    }
                    updateProgressBar(bar, 0);
                }
            }
        } catch (Exception ex) {
            updateLabel(lblProgress, "Could not download the external jars file " + extLibName);
            ex.printStackTrace();
        }
    }//end process jar method

    /**
     * Shows a blocking dialog on the UI thread that asks the user to fetch the archive from
     * urlPath into the extlib folder by hand; syncExec keeps the worker waiting meanwhile. Each OK
     * press checks whether the file now exists, the loop ends when it does or on the fifth
     * opening, and the outcome is written into the progress label.
     */
    private void doNotifyManual(final String urlPath, final File extLibsJar) {
        updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_NOTIFY"));
        try {
            display.syncExec(() -> {
                MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
                box.setText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_TITLE"));

                // The localized text's placeholders receive, in order, the URL and the extlib
                // folder path.
                UpdaterDynamicText dt1 = new UpdaterDynamicText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_MSG"));
                dt1.setNextPlaceHolder(urlPath);
                dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());

                box.setMessage(dt1.getText());

                boolean closeBox = false;
                int counter = 0;
                // counter counts dialog openings. After the first OK with no file, the box is
                // replaced by one with an error icon and another message, and after the fourth the
                // message changes again, so the fifth opening is the last.
                while (!closeBox) {
                    counter++;
                    int result = box.open();

                    // Cancel disposes the main shell, which ends the event loop in execute.
                    if (result == SWT.CANCEL) {
                        shell.dispose();
                        continue;
                    } else if (extLibsJar.exists() || counter == 5) {
                        closeBox = true;
                        if (extLibsJar.exists()) {
                            dt1 = new UpdaterDynamicText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_SUCCESS"));
                            dt1.setNextPlaceHolder(extLibsJar.getAbsolutePath());
                            dt1.setNextPlaceHolder("" + extLibsJar.length());

                            updateLabel(lblProgress, dt1.getText());
                        } else {
                            dt1 = new UpdaterDynamicText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_FAIL_X_TIMES"));
                            dt1.setNextPlaceHolder(extLibsJar.getAbsolutePath());
                            dt1.setNextPlaceHolder("" + counter);

                            updateLabel(lblProgress, dt1.getText());

                            dt1 = new UpdaterDynamicText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_NOTE"));
                            dt1.setNextPlaceHolder(urlPath);
                            dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());
                            // The root given to the note is the parent of the extlib folder, and
                            // ext is appended to it for the last placeholder.
                            String bgRoot = makePathConsistant(extLibsJar.getParentFile().getParentFile().getAbsolutePath());
                            dt1.setNextPlaceHolder(bgRoot);
                            dt1.setNextPlaceHolder(makePathConsistant(bgRoot + File.separator + "ext" + File.separator));

                            updateLabel(lblProgress, dt1.getText());
                        }
                    } else {
                        if (counter == 1) {
                            box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
                            box.setText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_TITLE"));

                            dt1 = new UpdaterDynamicText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_NOTIFY_MSG"));
                            dt1.setNextPlaceHolder(urlPath);
                            dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());

                            box.setMessage(dt1.getText());
                        } else if (counter == 4) {
                            dt1 = new UpdaterDynamicText(UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_NOTIFY_LAST_MSG"));
                            dt1.setNextPlaceHolder(urlPath);
                            dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());

                            box.setMessage(dt1.getText());
                        }
                        updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_RESUME"));
                    }
                }
            });
        } catch (Exception ex) {
            updateLabel(lblProgress, "Exception deleting old external jars file " + ex.getMessage());
            ex.printStackTrace();
        }


    }

    /**
     * Deletes the workbench_react folder under target with all its contents, printing each path.
     */
    private void removeOldReactFiles(File target) {
        File webappTarget = new File(target, "/workbench_react");
        try {
            if (webappTarget.exists()) {
                updateLabel(lblProgress, "Attempting to delete old workbench_react file from " + webappTarget);
                try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(webappTarget.toPath())) {
                    // Files.walk lists a folder before its contents, and sorting in reverse path
                    // order puts every child before its parent, so folders are already empty when
                    // their turn comes. Deletion results are ignored, so a file that cannot be
                    // deleted just stays.
                    walk.sorted(java.util.Comparator.reverseOrder())
                            .map(Path::toFile)
                            .peek(System.out::println)
                            .forEach(File::delete);
                }
                try {
                    // A last attempt on the folder itself, falling back to deleteOnExit when
                    // something inside it remains.
                    if (!webappTarget.delete()) {
                        webappTarget.deleteOnExit();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            updateLabel(lblProgress, "Exception deleting old workbench_react file " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Deletes ext/lib under target with everything in it, using the same reverse-ordered walk, and
     * recreates it empty in finally, so it exists for the unpack step and for the marker file that
     * unzipFile writes.
     */
    private void removeOldExtLibs(File target) {
        File webappTarget = new File(target, "/ext/lib");
        try {
            if (webappTarget.exists()) {
                updateLabel(lblProgress, "Attempting to delete old external jars file from " + webappTarget);
                try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(webappTarget.toPath())) {
                    walk.sorted(java.util.Comparator.reverseOrder())
                            .map(Path::toFile)
                            .peek(System.out::println)
                            .forEach(File::delete);
                }

            } else {
                updateLabel(lblProgress, "removeOldExtLibs() external jars lib does not exist dir=" + webappTarget);
            }
        } catch (Exception ex) {
            updateLabel(lblProgress, "Exception deleting old external jars file " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            webappTarget.mkdirs();
        }
    }

    /**
     * Unpacks every zip entry into target, creating folders as needed and stepping the bar once
     * per file entry; errors are shown in the label and rethrown. In finally, when the archive
     * name contains "external" in any case, an empty marker file named after it, e.g.
     * "external.zip.txt", is created in target/ext/lib, even when extraction failed.
     */
    private void unzipFile(File zipFile, File target) throws IOException {
        updateLabel(lblProgress, "Attempting to unzipFile() file=" + zipFile + " target=" + target);

        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[1048576];

            while ((entry = zip.getNextEntry()) != null) {
                String fileName = entry.getName();
                File newFile = new File(target, fileName);

                // Skip entries that would be written outside the target directory
                if (!newFile.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    // For example, an entry named "../x.jar" resolves outside target and is
                    // skipped without writing anything.
                    continue;
                }

                if (entry.isDirectory()) {
                    if (!newFile.exists()) {
                        updateLabel(lblProgress, "Creating directory: " + newFile.getAbsolutePath());
                        newFile.mkdirs();
                    }
                } else {
                    // Parent folders are created for file entries too, since an archive may hold
                    // no separate folder entries.
                    new File(newFile.getParent()).mkdirs();
                    updateLabel(lblProgress, "Exploding file: " + newFile.getAbsolutePath());

                    int len;

                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        // zip.read returns data for the current entry only, so this loop stops at
                        // the end of the entry, not of the archive.
                        while ((len = zip.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        updateLabel(lblProgress, "There was a problem reading the entry " + entry.getName() + ":" + e.getMessage());
                        throw e;
                    } finally {
                        // The bar advances even when writing the entry failed.
                        updateProgressBarIncrementByOne(bar);
                    }
                }

            }
        } catch (FileNotFoundException e) {
            updateLabel(lblProgress, "Could not find the file " + zipFile.getAbsolutePath());
            throw e;
        } catch (IOException e) {
            updateLabel(lblProgress, "There was a problem reading the file " + zipFile.getAbsolutePath() + ":" + e.getMessage());
            throw e;
        } finally {
            try {
                if (zipFile != null) {
                    if (zipFile.getName().toLowerCase().contains("external")) {
                        File jarsVerFile = new File(makePathConsistant(target.getAbsolutePath() + "/ext/lib"), zipFile.getName() + ".txt");
                        if (!jarsVerFile.exists()) {
                            jarsVerFile.createNewFile();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }//end - unzipfile method

    /**
     * Posts a version request to serverUrl plus "/portal/gui" and reads every string the server
     * sends back. The first string counts as the server version unless it is blank or "_X0".
     * "TRUE" is returned only when the version starts with "11.", so "11.2.0" gives "TRUE" while
     * "10.9" or an empty reply gives "FALSE", and any exception gives "EXCEPTION".
     */
    private String checkVersion() {
        String retval = "FALSE";
        try {
            String str_Url = serverUrl + "/portal/gui";
            URLConnection con = getConnection(str_Url);

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                out.writeUTF("_BG_REMOTE_VER_BUILD");
                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);

                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                }
            }

            updateLabel(lblProgress, UpdaterLocalizedText.getLocalizedString("LBL_GETTING_SERVER_VERSION") + "...");
            updateLabel(lblArrow1, "     ");
            updateLabel(lblArrow2, "-->");

	        List<String> response;
            String remoteServerVersionBuild = null;

            try (DataInputStream dataIn = new DataInputStream(con.getInputStream())) {
                response = receiveResponse(dataIn);
                if (response != null) {
                    if (!response.isEmpty()) {
                        String version = response.get(0);
                        if ((version != null) && (version.trim().length() != 0)) {
                            if (!version.equals("_X0")) {
                                remoteServerVersionBuild = version;
                            }
                        }
                        System.out.print("[Updater] checkVersion() version=" + version);
                    }
                }
            }

            if ((remoteServerVersionBuild != null) && (remoteServerVersionBuild.startsWith("11."))) {
                retval = "TRUE";
            }
        } catch (Exception e) {
            e.printStackTrace();
            retval = "EXCEPTION";
        }
        System.out.print("[Updater] checkVersion()=" + retval);
        return retval;
    }

    /**
     * Reads length-prefixed strings until EOFException marks the end of the reply and returns them
     * in order; an empty reply gives an empty list. A stream that is cut off inside a string also
     * raises EOFException and is treated the same way.
     */
    private static ArrayList<String> receiveResponse(DataInputStream in) throws IOException {
        ArrayList retVal = new ArrayList();
        try {
            while (true) {
                String  stringValue = in.readUTF();

                retVal.add(stringValue);
            }
        } catch (EOFException e) {
            in.close();
        }
        return retVal;
    }

    /**
     * Runs chmod.exe from the installation root's utils folder with "-R 777" on an existing path,
     * at most once per absolute path. The command runs only when the normalised, lowercased path
     * does not contain the normalised root text; otherwise the path is logged as skipped. The
     * process gets at most 60 seconds and is destroyed in finally either way.
     */
    public void chmod777(File dstDir) {
        try {
            if ((dstDir != null) && (dstDir.exists())) {
                if (!this.chmod777List.contains(dstDir.getAbsolutePath())) {
                    if (!makePathConsistant(dstDir.getAbsolutePath()).toLowerCase().contains(makePathConsistant(this.bgWorkbenchRoot))) {
                        String processString = this.bgWorkbenchRoot + "\\utils\\chmod.exe -R 777 " + dstDir.getAbsolutePath();
                        Process p = null;
                        try {
                            System.out.println("<Updater> chmod777() Executing " + processString);
                            Runtime r = Runtime.getRuntime();
                            p = r.exec(processString);
                            if (p != null) {
                                try {
                                    // waitFor with a timeout returns false while the process is
                                    // still running, so the negated value is true and the message
                                    // is printed only on timeout.
                                    Boolean success = !p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS);
                                    if (success) {
                                        System.out.println("<Updater> chmod777() unsuccessful attempt for " + processString);
                                    }
                                } catch (InterruptedException ie) {
                                    System.err.print("<Updater> chmod777() interrupted executing " + processString + "\r\n" + ie.getMessage());
                                }
                            }
                            // The path is recorded even after a timeout; if exec itself throws,
                            // the path is not recorded, so a later call tries again.
                            this.chmod777List.add(dstDir.getAbsolutePath());
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.err.print("<Updater> chmod777() error Executing " + processString + "\r\n" + e.getMessage());

                        } finally {

                            try {
                                if (p != null) {
                                    p.destroy();
                                    p = null;
                                }
                            } catch (Exception ex) {
                                System.err.print("<Updater> chmod777() error destroying process " + processString + "\r\n" + ex.getMessage());
                            }
                        }
                    } else {
                        System.out.println("<Updater> chmod777() Skipping " + dstDir.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.print("<Updater> chmod777() error chmod777 bgWorkbenchRoot=" + this.bgWorkbenchRoot + " dstDir=" + dstDir + "\r\n" + e.getMessage());
        }

    }
}
