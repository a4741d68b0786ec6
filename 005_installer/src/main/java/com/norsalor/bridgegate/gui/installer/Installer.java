package com.norsalor.bridgegate.gui.installer;

import com.norsalor.bridgegate.gui.installer.Utils.ServiceAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import org.apache.tools.ant.DirectoryScanner;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * The Installer lets the user pick which of the server types and the client
 * to install; any subset can be installed as it exists on the file system.
 * The Installer calls the individual wizards to handle the installation of
 * each selected product.
 * 
 * @see DirectoryScanner 
 */
public class Installer {

    public static final String PRODUCT_BRAND = "PRODUCT_BRAND";
    public static final String BRIDGEGATE_STANDARD = "BRIDGEGATE_STANDARD";
    public static final String BRIDGEGATE_HEALTH = "BRIDGEGATE_HEALTH";
    
    public static int shellWinX = 630;
    public static int shellWinY = 535;
    private Shell shell;
    private Display display;
    private String resourcePath;
    private static int shellX = 50;
    private static int shellY = 50;


    private Button chkInstallServer;
    private Button chkInstallMySql;
    private Button chkInstallFTPServer;
    private Button chkInstallSSH;
    private Button chkInstallClient;
    private Button chkInstallAS2;
    private Button btnNext;
    private static boolean wait = false;
    private static Cursor cursor = null;

    private final Map<String, String> props;

    private final List<String> docsList = new ArrayList<String>(); // paths of located docs, in the order of the combo entries

    private static BufferedReader stdInput = null;
    private static int loopMax = 4;
    private static int sysWaitTime = 30000;
    final static Logger log = Logger
            .getLogger("com.norsalor.bridgegate.gui.installer.Installer");


    public static void main(String[] args) {
        new Installer(new HashMap<String, String>());
    }

    public Installer(Map<String, String> properties) {
        this.props = properties;
        createInterface();


    }

    /**
     * Builds no interface, and props starts empty.
     */
    Installer() {
        this.props = new HashMap<String, String>();
    }

    private void createInterface() {
        final Preferences prefs = Preferences.systemRoot().node("/bridgegate/client/11.0/language");
        Locale locale = Locale.getDefault();
        final Locale origDefaultLocale = locale;

        List<String> knownLocales  = Utils.listOf("en", "jp", "cn");
        if (prefs != null) {
            try {
                prefs.put("LANGUAGE", locale.toString());
            } catch (Exception ex) {
        		ex.printStackTrace();
            }
        }
        resourcePath = locale.getLanguage();
        // Any language other than en, jp or cn falls back to US English. The preference is then
        // rewritten with en_US, and the user is warned once the shell exists.
        boolean forceLocaleEng = !knownLocales.contains(resourcePath);
        if (!knownLocales.contains(resourcePath)) {
            try {
                locale = java.util.Locale.US;
                Locale.setDefault(locale);
                if (prefs != null) {
                    try {
                        prefs.put("LANGUAGE", locale.toString());
                    } catch (Exception ex) {
                		ex.printStackTrace();
                    }
                }
                resourcePath = locale.getLanguage();
                InstallerLocalizedText.setLocale(locale);
            } catch (Exception ex) {
        		ex.printStackTrace();            }
        }
        getProductBrand();
        // Reuses the Display left in the session by an earlier screen. SWT allows only one Display
        // per thread.
        display = (Display) ServerWizardSession.getAttribute("DISPLAY");
        if (display == null) {
            display = new Display();
        }
        shell = new Shell(display, SWT.BORDER | SWT.TITLE);
        shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
        shell.setSize(shellWinX, shellWinY);
        shell.setLayout(new FormLayout());
        ServerWizardSession.setAttribute("DISPLAY", display);
        ServerWizardSession.setAttribute("RESOURCE_PATH", resourcePath);
        ServerWizardSession.initImages();

        shell.setImage(ServerWizardSession.imgApplicationIcon);

        // The window always opens at 50,50. Wizards take their position from the static shellX and
        // shellY, which are updated in nextScreen.
        int x = 50;
        int y = 50;
        shell.setLocation(x, y);
        
        if (forceLocaleEng) {
            MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
            box.setMessage("Unknown Locale detected: "+origDefaultLocale+
            				", defaulting to English");
            box.setText("Warning");
            box.open();
        } 
        
        Button btnBack = new Button(shell, SWT.PUSH);
        btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
        btnBack.setEnabled(false);

        btnNext = new Button(shell, SWT.PUSH);
        btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
        btnNext.setEnabled(false);
        btnNext.addListener(SWT.Selection, event -> nextScreen());

        Button btnFinish = new Button(shell, SWT.PUSH);
        btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
        btnFinish.setEnabled(false);

        Button btnCancel = new Button(shell, SWT.PUSH);
        btnCancel.setText(" " + InstallerLocalizedText.getLocalizedString("MNU_EXIT") + " ");
        btnCancel.addListener(SWT.Selection, event -> shutdown(true));

        Label lblMessage = new Label(shell, SWT.CENTER);
        lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
        lblMessage.setBackground(ServerWizardSession.getWhite());
        lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_SELECT_COMPONENTS_TO_INSTALL"));

        chkInstallServer = new Button(shell, SWT.CHECK);
        chkInstallServer.setText(InstallerLocalizedText
                .getLocalizedString("BTN_START_SERVER_INSTALL"));
        chkInstallServer.setBackground(ServerWizardSession.getWhite());
        // Selecting the server also selects MySQL and sets its flag. Unselecting clears both MySQL
        // flags and disables MySQL, so MySQL can only be installed together with the server.
        chkInstallServer.addListener(SWT.Selection, event -> {
                    if (chkInstallServer.getSelection()) {
                        props.put("INSTALL_SERVER_64", "TRUE");
                        props.put("INSTALL_SERVER", "TRUE");
                        chkInstallMySql.setEnabled(true);
                        chkInstallMySql.setSelection(true);
                        props.put("INSTALL_MYSQL", "TRUE");
                        // Re-applies the file-system checks after enabling MySQL above, so MySQL
                        // stays disabled when its archives are missing.
                        checkProducts();
                    } else {
                        props.remove("INSTALL_SERVER_64");
                        props.remove("INSTALL_SERVER");
                        chkInstallMySql.setSelection(false);
                        chkInstallMySql.setEnabled(false);
                        props.remove("INSTALL_MYSQL");
                    }
                    showButtons();
                });

        chkInstallMySql = new Button(shell, SWT.CHECK);
        chkInstallMySql.setText(InstallerLocalizedText
                .getLocalizedString("BTN_MYSQL_INSTALL"));
        chkInstallMySql.setBackground(ServerWizardSession.getWhite());
        chkInstallMySql.setEnabled(false);
        chkInstallMySql.setSelection(false);

        chkInstallMySql.addListener(SWT.Selection, event -> {
                    if (chkInstallMySql.getSelection()) {
                        props.put("INSTALL_MYSQL", "TRUE");
                        checkProducts();
                    } else {
                        props.remove("INSTALL_MYSQL");
                    }
                    showButtons();
                });

        chkInstallFTPServer = new Button(shell, SWT.CHECK);
        chkInstallFTPServer.setText(InstallerLocalizedText
                .getLocalizedString("BTN_START_FTP_SERVER_INSTALL"));
        chkInstallFTPServer.setBackground(ServerWizardSession.getWhite());
        chkInstallFTPServer.addListener(SWT.Selection, event -> {
                    if (chkInstallFTPServer.getSelection()) {
                        props.put("INSTALL_FTP_SERVER", "TRUE");
                    } else {
                        props.remove("INSTALL_FTP_SERVER");
                    }
                    showButtons();
                    checkProducts();
                });

        chkInstallSSH = new Button(shell, SWT.CHECK);
        chkInstallSSH.setText(InstallerLocalizedText
                .getLocalizedString("BTN_START_SFTP_INSTALL"));
        chkInstallSSH.setBackground(ServerWizardSession.getWhite());
        chkInstallSSH.addListener(SWT.Selection, event -> {
                    if (chkInstallSSH.getSelection()) {
                        props.put("INSTALL_SSH", "TRUE");
                    } else {
                        props.remove("INSTALL_SSH");
                    }
                    showButtons();
                });

        chkInstallAS2 = new Button(shell, SWT.CHECK);
        chkInstallAS2.setText(InstallerLocalizedText
                .getLocalizedString("BTN_START_AS2_INSTALL"));
        chkInstallAS2.setBackground(ServerWizardSession.getWhite());
        chkInstallAS2.addListener(SWT.Selection, event -> {
                    if (chkInstallAS2.getSelection()) {
                        props.put("INSTALL_AS2", "TRUE");
                    } else {
                        props.remove("INSTALL_AS2");
                    }
                    showButtons();
                });        

        chkInstallClient = new Button(shell, SWT.CHECK);
        chkInstallClient.setText(InstallerLocalizedText
                .getLocalizedString("BTN_START_CLIENT_INSTALL"));
        chkInstallClient.setBackground(ServerWizardSession.getWhite());
        if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
            chkInstallClient.setSelection(true);
        }
        chkInstallClient.addListener(SWT.Selection, event -> {
                    if (chkInstallClient.getSelection()) {
                        props.put("INSTALL_CLIENT", "TRUE");
                    } else {
                        props.remove("INSTALL_CLIENT");
                    }
                    showButtons();
                });

        if ("TRUE".equals(props.get("INSTALL_FTP_SERVER"))) {
            chkInstallFTPServer.setEnabled(true);
            chkInstallFTPServer.setSelection(true);
        }

        if ("TRUE".equals(props.get("INSTALL_SERVER"))) {
            chkInstallServer.setSelection(true);
            chkInstallFTPServer.setEnabled(true);
        }

        final Preferences bgInstallPrefs = Preferences.systemRoot().node("/bridgegate/server/install");
        String installLocation = (bgInstallPrefs != null ? bgInstallPrefs.get("INSTALL_DRIVE", null) : null);
        if (installLocation != null) {
            chkInstallFTPServer.setEnabled(true);
            chkInstallSSH.setEnabled(true);
            chkInstallAS2.setEnabled(true);
        }

        // Components already finished in this session arrive marked *_COMPLETE and are unchecked,
        // so returning to this screen does not reinstall them.
        if ("TRUE".equals(props.get("SERVER_COMPLETE"))) {
            chkInstallServer.setSelection(false);
            props.remove("INSTALL_SERVER");
        }

        if ("TRUE".equals(props.get("MYSQL_COMPLETE"))) {
            chkInstallMySql.setSelection(false);
            props.remove("INSTALL_MYSQL");
        }

        if ("TRUE".equals(props.get("FTP_COMPLETE"))) {
            chkInstallFTPServer.setSelection(false);
            props.remove("INSTALL_FTP_SERVER");
        }

        if ("TRUE".equals(props.get("SSH_COMPLETE"))) {
            chkInstallSSH.setSelection(false);
            props.remove("INSTALL_SSH");
        }

        if ("TRUE".equals(props.get("AS2_COMPLETE"))) {
            chkInstallAS2.setSelection(false);
            props.remove("INSTALL_AS2");
        }

        if ("TRUE".equals(props.get("CLIENT_COMPLETE"))) {
            chkInstallClient.setSelection(false);
            props.remove("INSTALL_CLIENT");
        }

        showButtons();

        // Runs after the earlier enables from props and preferences, so the file-system checks
        // have the final say on what can be chosen.
        checkProducts(); // enables or disables options based on file system

        // Overrides checkProducts for MySQL: it stays unavailable unless the server is selected.
        if (!chkInstallServer.getSelection()) {
            chkInstallMySql.setEnabled(false);
            chkInstallMySql.setSelection(false);
        }
        
        // documentation drop-down
        Label lblViewDocs = new Label(shell, SWT.NONE);
        lblViewDocs.setText(InstallerLocalizedText.getLocalizedString("DOCUMENTATION"));
        lblViewDocs.setBackground(ServerWizardSession.getWhite());
        final Combo docsCombo = new Combo(shell, SWT.NONE);
        loadComboFromFileSystem(docsCombo);
        docsCombo.addListener(SWT.Selection,event -> {
            try {
                File file = new File( "." );
                System.out.println("Executing " + file.getAbsolutePath());
                Shell docsShell = new Shell(display);
                docsShell.setText(InstallerLocalizedText.getLocalizedString("DOCUMENTATION") + " "+ docsCombo.getText());
                docsShell.setSize(800, 600);
                docsShell.setLayout(new FormLayout());

                Browser browser = new Browser(docsShell, SWT.NONE);
                FormData data1 = new FormData();
                data1.top = new FormAttachment(0,  0);
                data1.left = new FormAttachment(0,  0);
                data1.right = new FormAttachment(100,  0);
                data1.bottom = new FormAttachment(100,0);
                browser.setLayoutData(data1);
                // The selection index is valid here because docsList and the combo entries are
                // filled in the same order and never diverge.
                String docUrl = docsList.get(docsCombo.getSelectionIndex());
                System.out.println(docUrl);
                browser.setUrl(docUrl);
                docsShell.open();
            } catch (Exception e) {
            	e.printStackTrace();
            }
        });


        Label lblWorld = new Label(shell, SWT.NONE);
        lblWorld.setImage(ServerWizardSession.imgWorld);
        Label lblBackdrop = new Label(shell, SWT.NONE);
        lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

        FormData data = new FormData();
        data.top = new FormAttachment(0, 100);
        data.left = new FormAttachment(0, -10);
        lblWorld.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 75);
        data.right = new FormAttachment(100, -10);
        data.height = 40;
        lblMessage.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblMessage, 15);
        data.left = new FormAttachment(lblWorld, 5);
        chkInstallServer.setLayoutData(data);
        data = new FormData();
        data.top = new FormAttachment(lblMessage, 35);
        data.left = new FormAttachment(lblWorld, 5);
        chkInstallMySql.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(chkInstallMySql, 10);
        data.left = new FormAttachment(lblWorld, 5);
        chkInstallFTPServer.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(chkInstallFTPServer, 10);
        data.left = new FormAttachment(lblWorld, 5);
        chkInstallSSH.setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(chkInstallSSH, 10);
        data.left = new FormAttachment(lblWorld, 5);
        chkInstallAS2.setLayoutData(data);        

        data = new FormData();
        data.top = new FormAttachment(chkInstallAS2, 10);
        data.left = new FormAttachment(lblWorld, 5);
        chkInstallClient.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(chkInstallClient, 10);
        data.left = new FormAttachment(lblWorld, 5);
        lblViewDocs.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(lblViewDocs, 25);
        data.left = new FormAttachment(lblWorld, 5);
        docsCombo.setLayoutData(data);

        setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);
        
        shell.setDefaultButton(btnNext);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        // Runs once the shell is disposed, either by the user or by nextScreen before a wizard
        // opens. It does not exit the JVM, which lets the install flow continue.
        shutdown(false);
        if (cursor != null) cursor.dispose();
    }


    /**
     * Buttons are chained right to left from Cancel, each 5 pixels left of the next, all 50 pixels
     * above the bottom edge.
     */
    public static void setButtonsLocations(Button btnCancel, Button btnFinish, Button btnNext, Button btnBack) {
        FormData data = new FormData();
        data.top = new FormAttachment(100, -50);
        data.right = new FormAttachment(100, -25);
        btnCancel.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(100, -50);
        data.right = new FormAttachment(btnCancel, -5);
        btnFinish.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(100, -50);
        data.right = new FormAttachment(btnFinish, -5);
        btnNext.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(100, -50);
        data.right = new FormAttachment(btnNext, -5);
        btnBack.setLayoutData(data);
    }


    protected String getProductBrand()  {

        System.out.println("Getting product brand");

        // Store the product brand in the session
        String productBrand = ServerWizardSession.getProductBrand();
        ServerWizardSession.setAttribute(PRODUCT_BRAND, productBrand);

        System.out.println("Got product brand: " + productBrand);

        return productBrand;
    }


    /**
     * returns true if any of the given files exists
     */
    private boolean anyExist(List<File> files) {
        boolean exists = false;
        for (File f : files) {
            if (f.exists()) {
                exists = true;
                break;
            }
        }
        return exists;
    }
    private void checkProducts() {

        // The server, FTP, SSH and AS2 options depend on the same archive being in the working
        // directory, so they are all enabled or disabled together.
        Utils.setEnabled(new File("./bridgegateW2k64.zip").exists(),
                Utils.listOf(chkInstallServer, chkInstallFTPServer, chkInstallSSH, chkInstallAS2));
        Utils.setEnabled(anyExist(Utils.listOf(new File("./BGHealthWorkbench.exe"), new File("./BridgeGateWorkbench.exe"))),
                Utils.listOf(chkInstallClient));
        // MySQL is offered only on a 64-bit architecture when both server archives are present.
        Utils.setEnabled(Utils.is64BitArchitecture() && new File("./bridgegate.zip").exists() && new File("./bridgegateW2k64.zip").exists(),
                Utils.listOf(chkInstallMySql));
    }

    /**
     * This is used to load the drop down docs selection with the locally saved
     * docs that have been installed under the /docs path
     * 
     * @param combo a Combo to fill selection values with
     * 
     * @see Combo
     */
    private void loadComboFromFileSystem(Combo combo) {
        // The docs are loaded only once per instance. A second call with a list already filled
        // leaves the combo untouched.
        if (docsList.size() == 0) {
            try {
                File file = new File( "." );
                DirectoryScanner dirScan = new DirectoryScanner();
                String[] fileMaskList = {"*"};
                String fileLocation = file.getAbsolutePath() + "/docs/" + resourcePath;
                dirScan.setIncludes(fileMaskList);
                String[] fileExclude = {"Portal","images"};
                dirScan.setExcludes(fileExclude);   
                dirScan.setBasedir( fileLocation );
                dirScan.setCaseSensitive( false );
                dirScan.scan();
                // Subfolders of docs/<language> are listed, except Portal and images. The language
                // folder is resourcePath, chosen during locale setup.
                String[] dirs = dirScan.getIncludedDirectories();
                for (String dir : dirs) {
                    DirectoryScanner recScan = new DirectoryScanner();
                    String[] fileMaskList2 = {"*.html","*.htm","*.mht"}; 
                    String fileLocation2 = fileLocation + File.separator +dir;
                    recScan.setIncludes(fileMaskList2);
                    String[] fileExclude2 = {"Portal","images"};
                    recScan.setExcludes(fileExclude2);   
                    recScan.setBasedir( fileLocation2 );                    
                    recScan.setCaseSensitive( false );                  
                    recScan.scan();
                    String[] files = recScan.getIncludedFiles();
                    // Only subfolders holding at least one html, htm or mht file are listed. Named
                    // folders open a fixed page, others open the first file the scanner returns.
                    if (files.length >= 1) {
                        if ("AS2 Server".equalsIgnoreCase(dir)) {
                            // Collapses doubled backslashes into single ones in the built path.
                            // For example, "C:\\docs" becomes "C:\docs".
                            String fileStr = replaceString(fileLocation2 + "/installation_configuration.html", "\\\\", "\\");
                            docsList.add(fileStr);
                            combo.add(dir);
                        } else if ("BridgeGate Server Installation".equalsIgnoreCase(dir)) {
                            String fileStr = replaceString(fileLocation2 + "/installation_configuration.html", "\\\\", "\\");
                            docsList.add(fileStr);
                            combo.add(dir);
                        } else if ("BridgeGate Upgrade".equalsIgnoreCase(dir)) {
                            String fileStr = replaceString(fileLocation2 + "/BridgeGate11xUpgrade.htm", "\\\\", "\\");
                            docsList.add(fileStr);
                            combo.add(dir);
                        } else if ("Developing Plugins".equalsIgnoreCase(dir)) {
                            String fileStr = replaceString(fileLocation2 + "/plugin_implementation_guide.html", "\\\\", "\\");
                            docsList.add(fileStr);
                            combo.add(dir);
                        } else {
                            String fileStr = replaceString(fileLocation2 + "/" + files[0], "\\\\", "\\");
                            docsList.add(fileStr);
                            combo.add(dir);
                        }
                    }
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }
    
    /**   
     * Given a String replaces the old pattern in the passed in string with the
     * new pattern
     * 
     * @param inString the string to inspect&replace if need be
     * @param oldPattern the old string pattern
     * @param newPattern the pattern to replace in string if found
     * 
     * @return a string containing either just the passed in String or
     * 		a String with the old pattern replaced with the new one
     */
    private static String replaceString(String inString, String oldPattern, String newPattern) {
        // A null input gives null. A null pattern leaves the input unchanged. An empty oldPattern
        // would loop forever, because indexOf finds it at pos each time.
        if (inString == null) {
            return null;
        }
        if (oldPattern == null || newPattern == null) {
            return inString;
        }

        // Create output StringBuilder object
        StringBuilder sbuf = new StringBuilder();

        // Initialize search parameters
        int pos = 0; // our position in the old string
        int index = inString.indexOf(oldPattern);

        int patLen = oldPattern.length();

        // Replace all occurances of the old pattern with the new pattern
        while (index >= 0) {

            // Copy characters before the pattern
            sbuf.append(inString.substring(pos, index));

            // Copy the replacement characters
            sbuf.append(newPattern);

            // Update the position within the string
            pos = index + patLen;

            index = inString.indexOf(oldPattern, pos);
        }

        // Copy tail portion of the string
        sbuf.append(inString.substring(pos));

        // Return new string object
        return sbuf.toString();
    }
    
    /**
     * This is used to show the next button if any components that
     * are able to be installed have been selected
     * 
     */
    private void showButtons() {
    	// NOTE boxes are enabled/disabled based on filesystem
        List<Button> buttons = Utils.listOf(chkInstallServer, chkInstallFTPServer,
                chkInstallClient, chkInstallSSH, chkInstallAS2);

        // True when at least one option is both enabled and selected. A selection on a box that
        // checkProducts has disabled does not count. MySQL is not in the list, so it alone never
        // enables Next.
        boolean showNext = buttons
                .stream()
                .map(b -> b.isEnabled() && b.getSelection())
                .filter(b -> b)
                .findFirst()
                .isPresent();
        btnNext.setEnabled(showNext);
    }
    
    /**
     * This method reads the version attribute in the bridgegate.xml file
     * to see if upgrading a 3x bridgegate installation or not. The installation drive data
     * is retrieved from the system by key value: /bridgegate/server/install. This data is
     * then used to access the bridgegate.xml file with path 
     * drive\bridgegate\conf\bridgegate.xml. Once opened if and when the bridgegate version
     * attribute is found the method will check if the 3x designation exists. If so upgrade
     * 
     * @return a boolean flag indicating if the workflow should be upgrade mode or not
     */
    private boolean check3X() {
    	final Preferences prefs = Preferences.systemRoot().node("/bridgegate/server/install");
        String drive = (prefs != null ? prefs.get("INSTALL_DRIVE", null) : null);
        boolean is3X = false;
        
        // No recorded install drive, or an empty one, means this is never treated as an upgrade.
        if (drive != null && drive.length() > 0) {
	        try {
	            File dir = new File(drive + File.separator + "bridgegate");
	            if (dir.exists()) {
	                try {
	                    File file = new File(drive + File.separator + "bridgegate" + File.separator + "conf" + File.separator + "bridgegate.xml");
	                    BufferedReader reader =
	                            new BufferedReader(new FileReader(file));
	                    String line;
	                    while ((line = reader.readLine()) != null) {
	                        if (line.contains("<BRIDGEGATE VERSION=")) {
	                            // The version is taken between the first and last double quote on
	                            // the line. For example, <BRIDGEGATE VERSION="3.2"> gives 3.2.
	                            int start = line.indexOf("\"") + 1;
	                            int end = line.lastIndexOf("\"");
	                            String tmpBGVersion = line.substring(start, end);
	                            // Only a version beginning with "3" is stored. Other versions
	                            // leave BG_XML_VERSION as it was and the scan of the file
	                            // continues.
	                            if (tmpBGVersion.startsWith("3")) {
									ServerWizardSession.setAttribute("BG_XML_VERSION", tmpBGVersion);
	                                break;
	                            }
	                        }
	                    }
	                    reader.close();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	
	            }
	        } catch (Exception e) {
	        }
	        // Reads the session value rather than a local, so a 3.x version recorded earlier in
	        // the session still counts even if the file could not be read now.
	        String bridgeGateXMLVersion = (String) ServerWizardSession.getAttribute("BG_XML_VERSION");
	        if (bridgeGateXMLVersion != null && bridgeGateXMLVersion.startsWith("3")) {
	        	ServerWizardSession.setAttribute("BG_XML_VERSION_DRIVE", drive);
	            is3X = true;
	        }
	        
        }
        return is3X;
        
    }

    /**
     * Used to move on to the wizard of the next selected component to be installed
     */
    void nextScreen() {
        // The upgrade wizard runs for server, FTP or SSH selections when a 3.x install is found;
        // it leads on to the install wizards itself, so the chain below is not run again.
        if (check3X()) {
            // Run Upgrade check/workflow - if necessary
            if (chkInstallServer.getSelection() || chkInstallFTPServer.getSelection() || chkInstallSSH.getSelection()) {
                shell.dispose();
                String bridgeGateXMLVersion = (String)ServerWizardSession.getAttribute("BG_XML_VERSION");
                props.put("BG_XML_VERSION", bridgeGateXMLVersion != null ? bridgeGateXMLVersion : "");
                String bridgeGateXMLVersionDrive = (String)ServerWizardSession.getAttribute("BG_XML_VERSION_DRIVE");
                props.put("BG_XML_VERSION_DRIVE", bridgeGateXMLVersionDrive != null ? bridgeGateXMLVersionDrive : "");
                new UpgradeServerWizard(props);
                return;
            }
        }

        // Read before any dispose in the chain below, so wizards can place themselves where the
        // installer window was.
        shellX = shell.getBounds().x;
        shellY = shell.getBounds().y;


        // The first selected component in this fixed order gets its wizard. Only one wizard is
        // started from here, and props carries the remaining selections on.
        if (chkInstallServer.getSelection()) {
            shell.dispose();
            new ServerInstallationWizard(props);
        } else if (chkInstallFTPServer.getSelection()) {
            shell.dispose();
            new FTPServerInstallationWizard(props);
        } else if (chkInstallSSH.getSelection()) {
            shell.dispose();
            new SSHServerInstallationWizard(props);
        } else if (chkInstallAS2.getSelection()) {
            shell.dispose();
            new AS2InstallationWizard(props);
        } else if (chkInstallClient.getSelection()) {
            shell.dispose();
            new WorkbenchInstallationWizard(props);
        }
    }


    /**
     * Used by other wizards to get the installer's x point to place their UI
     * 
     * @param width the width of UI to center
     * @return the X location where to start drawing the next UI
     */
    public static int getCenterXofInstaller(int width) {
        // The width is ignored: this returns the installer's last recorded left edge, 50 until
        // nextScreen records another.
        int leftX = shellX;
        return leftX;
    }


    /**
     * Used by other wizards to get the installer's y point to place their UI
     * 
     * @param height the height of UI to center
     * @return the Y location where to start drawing the next UI
     */
    public static int getCenterYofInstaller(int height) {
        // The height is ignored: this returns the installer's last recorded top edge, 50 until
        // nextScreen records another.
        int topY = shellY;
        return topY;
    }

    /**
     * Configures java.util.logging to write the installer log
     * to the console at the FINEST level
     */
    private static void configureLogging() {
        try {
            // Must be set before the SimpleFormatter is created, because the format property is
            // read when the formatter is built.
            System.setProperty("java.util.logging.SimpleFormatter.format",
            		"%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %4$-7s [%3$s] (%2$s) %5$s %6$s%n");

            final ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel( Level.FINEST );
            consoleHandler.setFormatter( new SimpleFormatter() );

            log.setLevel( Level.FINEST );
            log.addHandler( consoleHandler );
        } catch (Exception e) {
            e.printStackTrace();
        }
        log.info("[Installer] configureLogging() - java.util.logging properties successfully configured -- programmatically");
    }


    /**
     * Used to exit the UI and change cursor state
     */
    private void shutdown(boolean systemExit) {
        try {
            // wait toggles on every call, so the cursor alternates between the wait and the arrow
            // shape. The old cursor is disposed before it is replaced, which avoids leaking the
            // native handle.
            wait = !wait;
            if (cursor != null) cursor.dispose();
            cursor = wait ? new Cursor(display, SWT.CURSOR_WAIT) : new Cursor(display, SWT.CURSOR_ARROW);
            // After the event loop the window is already gone; only a live window takes the cursor.
            if (!shell.isDisposed()) shell.setCursor(cursor);

            System.out.println("Installer - shutdown() systemExit=" + systemExit);

            setDependencies();

        } finally {
            // On exit status 1 the JVM stops here, even if setting dependencies threw. When
            // systemExit is false, control returns to the caller.
            if (systemExit)
                System.exit(1);
        }
    }


    /**
     * This method makes sc calls to set the service dependencies:
     * BridgeGate depends on MySQL, and the FTP, SFTP (SSH) and AS2
     * servers depend on BridgeGate, for those services that are present
     */
    private static void setDependencies() {
        String[] processes = {"BridgeGate FTP Server",
                "BridgeGate SFTP Server (SSH)",
                "BridgeGate AS2 Server",
                "BridgeGate",
                "MySQL"};


        try {
            // With retry enabled, every service that is absent or does not answer with 0 is
            // retried up to loopMax times with sysWaitTime pauses, so this step can take minutes
            // per missing service.
            List<String> currentServices = issueWmiServiceCall(
                    Arrays.asList(processes),
                    ServiceAction.STATUS, "0", true);

            System.out.println("Current Services are: " + currentServices.toString());

            // A dependency is set only when both services answered the status query, so a missing
            // MySQL leaves BridgeGate without a dependency.
            if (currentServices != null && !currentServices.isEmpty()) {

                //MySQL should be first
                if (currentServices.contains("MySQL") && currentServices.contains("BridgeGate")) {
                    System.out.println("BridgeGate dependency on MySQL set, " +
                            setDependency("sc config BridgeGate depend= MySQL"));
                }

                if (currentServices.contains("BridgeGate") && currentServices.contains("BridgeGate FTP Server")) {
                    System.out.println("BridgeGate FTP Server dependency on BridgeGate set, " +
                            setDependency("sc config \"BridgeGateFTPServer\" depend=BridgeGate"));
                }

                if (currentServices.contains("BridgeGate") && currentServices.contains("BridgeGate SFTP Server (SSH)")) {
                    System.out.println("BridgeGate SFTP Server (SSH) dependency on BridgeGate set, " +
                            setDependency("sc config \"BridgeGate SFTP Server (SSH)\" depend=BridgeGate"));
                }

                if (currentServices.contains("BridgeGate") && currentServices.contains("BridgeGate AS2 Server")) {
                    System.out.println("BridgeGate AS2 Server dependency on BridgeGate set, " +
                            setDependency("sc config \"BridgeGateAS2\" depend=BridgeGate"));
                }

            }

        } catch (Exception ex) {
            System.out.println("Set Dependencies failed: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * This actually runs the sc call that sets a dependency
     * @return "Successful" if the command exited with 0, otherwise "Failed"
     */
    private static String setDependency(String dependencyCommand) {
        int retVal = 1;
        Process p = null;
        try {
            // The command string is run as given by Runtime.exec, which splits it on whitespace.
            p = Runtime.getRuntime().exec(dependencyCommand.toString());
            // The wait is bounded at 5 seconds. If sc has not exited by then, exitValue throws,
            // the result becomes 1 ("Failed") and the process is destroyed in the finally block.
            p.waitFor(5, TimeUnit.SECONDS);
            retVal = p.exitValue();
        } catch (Exception ex) {
            retVal = 1;
            System.out.println("Set Dependencies failed: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
                p = null;
            }
        }


        return (retVal == 0 ? "Successful" : "Failed");
    }

    /**
     * this method will send a given command to
     * <java>wmic.exe</java> for each service name and
     * collect those that answered with the success code
     *
     * @param desired_processes the bridgegate processes to issue a request
     *                          for to wmic.exe
     * @param serviceAction     the service wmi action to execute
     * @param successCode       the wmi ReturnValue that counts as success
     * @param retryOnFailure    whether to retry the wmi command when it
     *                          returns a different value
     * @return a <java>List&lt;java.lang.String&gt;</java> containing the
     * bridgegate processes that returned the success code
     */
    static List<String> issueWmiServiceCall(List<String> desired_processes, ServiceAction serviceAction,
                                                    String successCode, boolean retryOnFailure) {


        String retVal;
        List<String> processStatus = new ArrayList<>();

        //Issue the action for each process in input list
        for (String process : desired_processes) {

            // Each service is queried in turn, so with retries enabled a failing service can hold
            // up the whole list for the full retry span.
            retVal = wmiServiceCall(process, serviceAction, retryOnFailure, successCode);

            // Only names starting with BRIDGEGATE or equal to MYSQL, ignoring case, can be added
            // to the result. A matching name whose code differs from successCode is logged and
            // left out.
            if ((process.toUpperCase().startsWith("BRIDGEGATE") || process.toUpperCase().equals("MYSQL")) && (!retVal.equals(successCode))) {
                // result != expected
                log.info("Problem with " + serviceAction.toString().toLowerCase() + " " + process + " wmi ReturnCode=" + retVal);
            } else if (process.toUpperCase().startsWith("BRIDGEGATE") || process.toUpperCase().equals("MYSQL")) {
                processStatus.add(process);
            } else {
                log.info("invalid process option was provided, must be a valid bridgegate process, option: " + process);
            }

        }

        return processStatus;
    }

    /**
     * This method will send a given command to
     * <java>wmic.exe</java> by service name. If the
     * returned value differs from the expected one and
     * retrying is requested, the call is repeated after
     * a pause, up to loopMax attempts
     *
     * @param process        the bridgegate process to issue a request
     *                       for to wmic.exe
     * @param serviceAction  the service wmi action to execute
     * @param retryOnFailure whether to retry the wmi command when it
     *                       returns a different value
     * @param expectedValue  the wmi ReturnValue expected on success
     * @return the wmi ReturnValue, or "-1" if none was read
     */
    private static String wmiServiceCall(String process, ServiceAction serviceAction, boolean retryOnFailure, String expectedValue) {


        // "-1" means no ReturnValue line was seen. It also stops any retry, and it is what the
        // caller gets back after an IOException.
        String retVal = "-1";
        String command = "";
        Process proc;
        ProcessBuilder pb;
        // Setting the number of calls set for retry
        int loopCnt = 0;
        // Each action maps to one wmic service method. STATUS uses interrogateService, whose
        // ReturnValue 0 is treated by callers as the service being present and answering.
        if (serviceAction.equals(ServiceAction.START)) {
            command = "startService";
        }
        if (serviceAction.equals(ServiceAction.STOP)) {
            command = "stopService";
        }
        if (serviceAction.equals(ServiceAction.STATUS)) {
            command = "interrogateService";
        }


        log.info("Attempting to  " + command + " for process " + process);

        List<String> commandList = new ArrayList<>();
        commandList.add("wmic.exe");

        try {

            boolean flag = true;
            while (flag) {
                loopCnt++;
                pb = new ProcessBuilder(commandList);
                // Error output is merged into standard output so the read loop below sees
                // everything and the process cannot stall on an unread error stream.
                pb.redirectErrorStream(true);
                proc = pb.start();
                OutputStreamWriter oStream = new OutputStreamWriter(proc.getOutputStream());
                // The command is written to wmic's standard input rather than passed as arguments,
                // and the output stream is closed straight away so that wmic reaches end of input
                // and exits after one command.
                oStream.write("service where caption='" + process + "' call " + command + " /nointeractive");
                oStream.flush();
                oStream.close();
                proc.getOutputStream().close();

                InputStreamReader isr = null;
                StringBuilder sb = new StringBuilder("");

                try {
                    isr = new InputStreamReader(proc.getInputStream());
                    stdInput = new BufferedReader(isr);
                    String line;
                    //Read the wmic output up to the ReturnValue line
                    while ((line = stdInput.readLine()) != null) {
                        sb.append(line).append("\n");
                        if (line.contains("ReturnValue =")) {
                            int beginIndex = line.lastIndexOf("=") + 1;
                            // Takes the text after the last '=' and drops the trailing semicolon,
                            // so "ReturnValue = 0;" yields "0", which is compared as a string
                            // against expectedValue.
                            String result = line.substring(beginIndex).trim().replaceAll(";", "");
                            if (result.equals(expectedValue)) {
                                retVal = expectedValue;
                                flag = false;
                                log.info("Successful " + command + " for process '" + process + "' With expected Return Value " + expectedValue);
                            } else {
                                retVal = result;
                                log.info("Failed on " + command + " for process '" + process + "' wmi Call returncode=" + retVal + " expectedValue was " + expectedValue);
                            }
                            // Reading stops at the first ReturnValue line. Any output after it is
                            // not consumed, and the wait below is bounded at 30 seconds.
                            break;
                        }
                    }
                    try {
                        boolean success = proc.waitFor(30, TimeUnit.SECONDS);
                        if (!success) {
                            log.info("Unsuccessful attempt for process=" + process + "command = " + command);
                        }
                    } catch (InterruptedException ex) {
                    }
                } finally {

                    if (stdInput != null) {
                        stdInput.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }

                    if (proc.getInputStream() != null) {
                        proc.getInputStream().close();
                    }
                }
                if (retVal.equals("-1")) {
                    log.info("Results from command=> " + command + " for process '" + process + "' Wmi-Call: ");
                    log.info(sb.toString());
                    log.info("***");
                }

                // Retrying stops after loopMax attempts, when retryOnFailure is false, or when no
                // ReturnValue line was read at all ("-1"). With loopMax 4 and a persistent
                // mismatch, wmic runs four times with three pauses of sysWaitTime between them,
                // about 90 seconds per service.
                if (!(loopMax > loopCnt && retryOnFailure) || retVal.equals("-1")) {
                    flag = false;
                }
                if (flag) {
                    // wait sysWaitTime milliseconds before calling again
                    try {
                        Thread.sleep(sysWaitTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Attempts left counts the attempt about to start as already used: after the
                    // first attempt with loopMax 4 this logs 2.
                    log.info("Reattempting " + command + " for process '" + process + "' Attempts left=" + (loopMax - (loopCnt + 1)));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();

        }


        return retVal;
    }


}
