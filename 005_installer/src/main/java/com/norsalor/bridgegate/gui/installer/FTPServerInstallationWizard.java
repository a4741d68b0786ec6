/*
 * Runs the FTP-server step of an SWT installer wizard, and for an upgrade it first backs up and
 * refreshes the existing install. The constructor builds the window and starts a worker thread,
 * then keeps the UI thread in its own event loop until the window is disposed. On an upgrade the
 * worker calls doUpgrade (stop services, rename the install folder to a backup, copy data folders
 * back), then performExtractOfSetupFiles, then external-library processing, and always finishes
 * with performInstall. State is shared through ServerWizardSession attributes, which act as
 * run-once flags, and through the props map that is handed from page to page. The worker touches
 * widgets only through append and display.asyncExec.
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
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

/**
 * One instance per visit to this page; the constructor does not return until this page's shell is
 * disposed, because it runs its own dispatch loop.
 */
public class FTPServerInstallationWizard {
	/**
	 * Taken from the session; every cross-thread UI update is posted through it.
	 */
	Display         display;
	Shell           shell;
	Button          btnBack;
	Button          btnNext;
	Button          btnFinish;
	Button          btnCancel;
	/**
	 * Accumulates every message passed to append, one per line.
	 */
	Text            txtStatus;
	/**
	 * Shows only the most recent message passed to append.
	 */
	Label 			lblStatus;
	
	/**
	 * Set from DRIVE_LETTER in the constructor and read again from props, or from stored
	 * preferences, inside performInstall.
	 */
	String			installToDrive;
	/**
	 * Stays "" until performExtractOfSetupFiles sets it to the working directory's absolute path,
	 * so paths built from it earlier begin with a backslash.
	 */
	String			installFromDrive;
	String			resourcePath;
	/**
	 * Shared with the other wizard pages; this page reads the INSTALL_* flags and writes PORT and
	 * FTP_COMPLETE.
	 */
	Map<String, String> props;
     /**
      * Reassigned for each NET STOP command in stopBGServices; stdError below is handled the same
      * way.
      */
     private static BufferedReader stdInput = null;
        private static BufferedReader stdError = null;
        /**
         * Retry limit for stopBGServices; the counter it bounds is not reset between services, so
         * it caps the retries of a whole call.
         */
        private static int loopMax = 3;//default value
        /**
         * Pause in milliseconds before each stopBGServices retry.
         */
        private static int sysWaitTime = 30000;//30 seconds
	
	public FTPServerInstallationWizard(final Map<String, String> props) {
		this.props = props;
		installToDrive = props.get("DRIVE_LETTER");
		// With no target drive, this page hands over to the main server wizard and builds no
		// window of its own.
		if (installToDrive == null || installToDrive.length() == 0) {
			new ServerInstallationWizard(props);
		} else { 
		installFromDrive = "";
		// Earlier pages must have stored DISPLAY in the session; the shell cannot be created
		// without it.
		resourcePath = (String) ServerWizardSession.getAttribute("RESOURCE_PATH");
		display = (Display) ServerWizardSession.getAttribute("DISPLAY");
		// Without SWT.CLOSE the title bar has no close box, so the window is left only through the
		// four buttons.
		shell= new Shell(display, SWT.BORDER | SWT.TITLE); 
		shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
		shell.setSize(Installer.shellWinX, Installer.shellWinY);
		shell.setLayout(new FormLayout());
		shell.setImage(ServerWizardSession.imgApplicationIcon);

		// center the window
		Rectangle rect = shell.getBounds();
		// The installer helpers give the top-left corner that centres a window of this size over
		// the installer.
		int x = Installer.getCenterXofInstaller((int)rect.width);
		int y = Installer.getCenterYofInstaller((int)rect.height);
		shell.setLocation(x, y);
		
		// build buttons
			
		btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
		// Back starts disabled; only a failed write test in performExtractOfSetupFiles enables it
		// again.
		btnBack.setEnabled(false);
		btnBack.addListener(SWT.Selection, event -> {
                        shell.dispose();
                        ServerWizardSession.getAttribute("UPGRADE_TO_40");
                        // The exact, case-sensitive string "true" chooses the upgrade wizard; any
                        // other value, or none, goes back to the fresh-install wizard.
                        String upgradeTo40 = (ServerWizardSession.getAttribute("UPGRADE_TO_40") != null) ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false";
                        if ("true".equals(upgradeTo40)) {
                                new UpgradeServerWizard(props);
                        } else {
                                new ServerInstallationWizard(props);
                        }
                });
		btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.setEnabled(false);
		// Opens the first remaining component flagged "TRUE", checked in the order SSH, AS2,
		// client; if none matches, the window stays open.
		btnNext.addListener(SWT.Selection, event -> {
                    if ("TRUE".equals(props.get("INSTALL_SSH"))) {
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
		// Returns to the top-level installer window with the same props.
		btnFinish.addListener(SWT.Selection, event -> {
                    shell.dispose();
                    new Installer(props);
            });
		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, event -> {
                    // Ends the JVM with status 1 at once, even while the worker thread is still
                    // installing.
                    System.exit(1);
            });

		// build form fields
		
		Label lblMessage = new Label(shell, SWT.CENTER);
		lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
		lblMessage.setBackground(ServerWizardSession.getWhite());
        lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_FTP_SERVER"));
		
		Label lblMessage2 = new Label(shell, SWT.CENTER);
		lblMessage2.setBackground(ServerWizardSession.getWhite());
		lblMessage2.setText(InstallerLocalizedText.getLocalizedString("STATUS_MESSAGES"));

		// Read-only multi-line log that append extends and scrolls to the end.
		txtStatus = new Text(shell, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		txtStatus.setBackground(ServerWizardSession.getWhite());
		txtStatus.setText(InstallerLocalizedText.getLocalizedString("BTN_START_FTP_SERVER_INSTALL"));

		lblStatus = new Label(shell, SWT.LEFT);
		lblStatus.setBackground(ServerWizardSession.getWhite());
		lblStatus.setText("                                                                ");

		// No layout data is given, so FormLayout leaves the backdrop at its default top-left
		// position.
		Label lblBackdrop = new Label(shell, SWT.NONE);
		lblBackdrop.setImage(ServerWizardSession.imgServerWizard);
		
		// set layout for the layout items
		
		FormData data = null;
		
		data = new FormData();
		// Places the title 100 pixels below the top; each later widget hangs below the one before
		// it.
		data.top = new FormAttachment(0,100);
		data.left = new FormAttachment(0,10);
		lblMessage.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblMessage, 15);
		data.left = new FormAttachment(0,10);
		lblMessage2.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblMessage2, 8);
		data.left = new FormAttachment(0,10);
		data.right = new FormAttachment(100,-10);
		// The log box stretches to 10 pixels from each side and stops 120 pixels above the bottom,
		// leaving room for the status label and the buttons.
		data.bottom = new FormAttachment(100,-120);
		txtStatus.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(txtStatus, 8);
		data.left = new FormAttachment(0,10);
		data.right = new FormAttachment(100,-10);
		lblStatus.setLayoutData(data);

		Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);
		
        // append can run on the UI thread here because syncExec runs its runnable directly when
        // called from the display's own thread.
        append(InstallerLocalizedText.getLocalizedString("BTN_START_FTP_SERVER_INSTALL"));
        append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));

        
        shell.setDefaultButton(btnNext);
		// The window is opened before the worker starts, so the first status messages are already
		// visible.
		shell.open();

		// Long installs run on this thread so that the loop below keeps the window painted and
		// responsive.
		new Thread() {
			public void run() {
                ServerWizardSession.getAttribute("UPGRADE_TO_40");
                String upgradeTo40 = (ServerWizardSession.getAttribute("UPGRADE_TO_40") != null) ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false";
                String doUpgrdDone = (ServerWizardSession.getAttribute("BG_UPGRADE_DOUPGRADE") != null) ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_DOUPGRADE") : "false";
                // The upgrade branch runs only while doUpgrade has not yet recorded success; if
                // the page is entered again after a successful backup, it goes straight to
                // performInstall.
                if ("true".equals(upgradeTo40) && (!"true".equalsIgnoreCase(doUpgrdDone))) {
                	boolean success = true;
                          if (!"true".equalsIgnoreCase(doUpgrdDone)) {
                                success = doUpgrade();
                          }
                          if (success) {
                                String filesExtracted = (ServerWizardSession.getAttribute("BG_UPGRADE_FILESEXTRACTED") != null) ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_FILESEXTRACTED") : "false";
                                
                                // performExtractOfSetupFiles sets BG_UPGRADE_FILESEXTRACTED when
                                // it ends, so the archives are unpacked at most once per session.
                                if (!"true".equalsIgnoreCase(filesExtracted)) {
                                      performExtractOfSetupFiles();
                                }
                                String extLibsProcessed = (ServerWizardSession.getAttribute("EXT_LIBS_PROCESSED") != null) ? (String) ServerWizardSession.getAttribute("EXT_LIBS_PROCESSED") : "FALSE";
                                if (!"true".equalsIgnoreCase(filesExtracted)) {
                                	// Given this page's widgets so that its progress is reported
                                	// in the same log.
                                	ExternalLibsUtil extLUtil = new ExternalLibsUtil(display, shell, txtStatus, lblStatus);
                                	extLUtil.processExtLibs();
                             
                                }
                                performInstall();
                          } else {
                                // Wakes the UI thread from display.sleep() so its loop re-reads
                                // UPGRADE_ERROR right away instead of waiting for the next event.
                                display.wake();
                          }
                    } else {
                          performInstall();
                    }
			}
		}.start();

        
		// While idle, the loop checks UPGRADE_ERROR, which doUpgrade sets when the backup rename
		// fails. On "TRUE" it disposes this shell, which also ends the loop, and opens the upgrade
		// wizard.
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
	} }

	
	
	/**
	 * Runs on the worker thread. It migrates configuration once for an upgrade, records install
	 * paths, refuses to continue if port 21 already answers, writes the FTP logging setup, and
	 * then installs and starts the Windows service.
	 */
	public void performInstall() {
		display.asyncExec(() -> {
                    btnBack.setEnabled(false);
                    btnNext.setEnabled(false);
                    btnFinish.setEnabled(false);
            });

		String httpPort = "8080";
		// The default 8080 applies unless props already carries PORT; the upgrade branch can
		// overwrite it from the old SERVER_CONFIG line.
		if (props.get("PORT") != null) { httpPort = props.get("PORT"); } else { httpPort = "8080"; }
		// Maps adapter names with all whitespace removed to their first source line, so adapters
		// that are already present are not added again.
		HashMap<String,String> bgxmlMap = new HashMap<String, String>();
        String upgradeTo40 = (ServerWizardSession.getAttribute("UPGRADE_TO_40") != null) ? (String) ServerWizardSession.getAttribute("UPGRADE_TO_40") : "false";
        String bgUpgrdDone = (ServerWizardSession.getAttribute("BG_UPGRADE_INSTALLED") != null) ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_INSTALLED") : "false";
	    // Migration of the old configuration runs once per session; BG_UPGRADE_INSTALLED is set
	    // further down on every path through this method that gets past the upgrade block.
	    if ("true".equals(upgradeTo40) && (!"true".equalsIgnoreCase(bgUpgrdDone))) {
	    	File licCp = new File(installFromDrive+"\\conf\\BGLic.xml");
	    	// License files shipped beside the installer are copied into the new conf folder only
	    	// when they exist there.
	    	if (licCp.exists()) { 
                ServerWizardSession.copyFile(installFromDrive+"\\conf\\BGLic.xml", installToDrive + "\\bridgegate\\conf\\BGLic.xml");
	    	}
	    	licCp = new File(installFromDrive+"\\conf\\lic.keystore"); 
	    	if (licCp.exists()) {
	    		ServerWizardSession.copyFile(installFromDrive+"\\conf\\lic.keystore", installToDrive + "\\bridgegate\\conf\\lic.keystore");
			} 
	            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_MYSQL"));
	            try { 
	                // rewrite existing (updated) config to c:\my.cnf
	                File file = new File(installToDrive + "\\bridgegate\\mysql\\my.cnf.win");
	                StringBuilder content = new StringBuilder();
	                BufferedReader bin = new BufferedReader(new FileReader(file));
	                String s = "";
	                while ((s = bin.readLine()) != null) {
	                	content.append(s + "\n");
	                }
	                bin.close();
	                content = Utils.updateMysqlCnf(content,props);
					String dv = installToDrive;
					// Backslashes become forward slashes because replaceAll treats a backslash in
					// the replacement string as an escape; with "D:" as the drive, "c:/bridgegate"
					// is written as "D:/bridgegate".
					dv = dv.replaceAll("\\\\", "/");
	                BufferedWriter bos = new BufferedWriter(new FileWriter("c:\\my.cnf"));
	                bos.write(content.toString().replaceAll("c:", dv).replaceAll("C:", dv));
	                bos.flush();
	                bos.close();
	                
	            } catch (Exception e) {
	                e.printStackTrace();
	                InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_MYSQL_CONFIG_FILE"));
	                dt.setNextPlaceHolder(installToDrive);
	                append( dt.getText() + " " + e.getMessage() );
	            }
	            
	            append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_BRIDGEGATE"));
	           
		    String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
                    String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
                    
                    // These files are taken from the backup made by doUpgrade and replace the
                    // freshly extracted copies wherever the backup has them.
                    String[] desired_files = {"conf\\bridgegate.xml", "conf\\BGLic.xml", "conf\\lic.keystore"};
                    
                    File confDir = new File(bgInstallLocation + "\\conf");
                    if (!confDir.exists()) {
                    	// mkdir creates a single level, so the install root must already exist.
                    	confDir.mkdir();
                    }
		    try {
                   	// Any exception ends the copy loop, leaving the remaining files uncopied, but
                   	// the install goes on.
                   	for (String desired_file : desired_files) {
                          File srcDir = new File(bgBackupLocation+"\\"+desired_file);
                          File dstDir = new File(bgInstallLocation+"\\"+desired_file);
                          if (srcDir.exists()) {
                              ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
                              append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_FILE") + dstDir.getAbsolutePath());
                          }
                   }

			} catch (Exception e) {
			    e.printStackTrace();
			}
		    try {
			String newDriveLetter = installToDrive;
			if (newDriveLetter.endsWith("\\")) newDriveLetter = newDriveLetter.substring(0, 2);
			//update bridgegate.xml for the new version
			File file = new File(installToDrive + "\\bridgegate\\conf\\bridgegate.xml");
			StringBuilder content = new StringBuilder();
			BufferedReader bin = new BufferedReader(new FileReader(file));
			String s = "";
			while ((s = bin.readLine()) != null) {
				// The whole version line is replaced, so any other attributes it carried are
				// dropped.
				if (s.contains("<BRIDGEGATE VERSION=")) { //  <BRIDGEGATE VERSION="7.0">
				      String line = "<BRIDGEGATE VERSION=\"7.0\">";
				      content.append(line+"\n");
				} else if (s.contains("<ADAPTER ")) {
					// The value starts 6 characters after NAME, which skips the characters NAME=".
					// For NAME="Web Service" the key becomes "WebService", which is why the check
					// below uses that spelling.
					int nameStartInt = s.indexOf("NAME=");
					int nameEndInt = s.substring(nameStartInt+6).indexOf('"');
					String key = s.substring(nameStartInt+6, nameStartInt+6+nameEndInt).trim();
					key = key.replaceAll("[\\s]+", "");
					if (!bgxmlMap.containsKey(key)) {bgxmlMap.put(key, s);}
					content.append(s + "\n");
				} else if (s.contains("</ADAPTER_LIST")) {
					if (!bgxmlMap.containsKey("BridgeGateWebService")) {
					      String adapter = "<ADAPTER NAME=\"BridgeGateWebService\" CLASS=\"com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter\" />";
                                        	      content.append(adapter+"\n");
					}
					if (!bgxmlMap.containsKey("WebService")) {
					      String adapter = "<ADAPTER  NAME=\"Web Service\" CLASS=\"com.norsalor.bridgegate.adapter.WebServiceAdapter\" />";
					      content.append(adapter+"\n");
					}
					content.append(s + "\n");
				} else if (s.contains("</SERVER_CONFIG")) {
					// The value of SERVER_URL starts 11 characters after the match, which skips
					// the characters SERVER_URL=" before it.
					int urlStartInt = s.indexOf("SERVER_URL=");
					int urlEndInt = s.substring(urlStartInt+11).indexOf('"');
					String tmpStr = s.substring(urlStartInt+11, urlStartInt+11+urlEndInt).trim(); 
					//http://localhost:80
					   httpPort = tmpStr.substring(tmpStr.lastIndexOf(":"), tmpStr.length()-1).trim();
					   props.put("PORT", httpPort);
				} else if (s.contains("<SCHEDULE_CONFIG")) {
					// A self-closing SCHEDULE_CONFIG tag without SLEEP_TIME gets SLEEP_TIME="300"
					// added before its "/>"; without "/>" on the same line, substring throws and
					// the catch below reports it.
					if (!s.contains("SLEEP_TIME")) {
						int closeTagStartInt = s.indexOf("/>");
						String tmpStr = s.substring(0, closeTagStartInt).trim();
						content.append(tmpStr).append(" SLEEP_TIME=\"300\"/>").append("\n");
					} else {
					content.append(s + "\n");
					}
				} else {
					content.append(s + "\n");
				}
			}
			bin.close(); bin=null;
			// The file is rewritten in place only after the reader has been closed and the whole
			// text is held in memory.
			BufferedWriter bos = new BufferedWriter(new FileWriter(file));
			String results = content.toString();
			bos.write(results);
			bos.flush();
			bos.close(); bos = null; file = null;
		 } catch (Exception e) {
                	e.printStackTrace();
                	append( InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_BRIDEGATE_CONFIG_FILE") + " " + e.getMessage());
           	 }			                        
			ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
	    }
        // System-wide preference nodes; the INSTALL_DRIVE stored here is the fallback read below
        // when props has no DRIVE_LETTER.
        Preferences prefs = Preferences.systemRoot().node("/bridgegate/server/install");
        if (prefs != null) {
            prefs.put("INSTALL_DRIVE", installToDrive);
        }
        // Client settings point to folders under the same install drive.
        prefs = Preferences.systemRoot().node("/bridgegate/client/11.0");
        if (prefs != null) {
        	prefs.put("ACCOUNT_ROOT_DIR", installToDrive + "\\bridgegate\\accounts");
        	prefs.put("DATA_ARCHIVE", installToDrive + "\\bridgegate\\data_archive");
        	prefs.put("PGP_EXE", installToDrive + "\\bridgegate\\PGP\\pgp.exe");
        }
        
        

        ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");
                	
        // install services
        append(InstallerLocalizedText.getLocalizedString("LBL_TESTING_FTP_CONNECTION") + " 21...");
        // Before the service is installed, the code connects to port 21 on the local host address;
        // if something accepts within 2 seconds and sends a line, it counts as an FTP server that
        // is already running.
        int port = 21;
        try (Socket sock = new Socket()){

            InetAddress addr = InetAddress.getLocalHost();

            // Creates a socket address from the local host address
            SocketAddress sockaddr = new InetSocketAddress(addr, port);

            // Establishes the connection
            int timeoutMs = 2000;   // 2 seconds
            sock.connect(sockaddr, timeoutMs);
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(sock.getInputStream()))) {
                  String response = rd.readLine();
                  if ( response == null) { 
                  } else {
                        // an FTP server already answers on this port
                        append(response);
                        append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_FTP_ALREADY_EXISTS"));
                        // Only Finish is enabled, and the early return skips the service install,
                        // FTP_COMPLETE and the Next/Finish choice at the end.
                        display.asyncExec(() -> btnFinish.setEnabled(true));
                        return;
                  }
            }
        } catch(IOException ex) {
        } // no FTP server is listening, continue with the install
        
		// The drive is read again from props; only when DRIVE_LETTER is missing does the stored
		// INSTALL_DRIVE preference take over.
		installToDrive = props.get("DRIVE_LETTER");
		if (installToDrive == null) {
			prefs = Preferences.systemRoot().node("/bridgegate/server/install");
		    installToDrive = (prefs != null) ? prefs.get("INSTALL_DRIVE", null) : null;		    
		}
		
		if (installToDrive != null) {
		
		try {
		    //test to make sure bridgegate server exists
		    File file = new File(installToDrive + "\\bridgegate\\bin\\wrapper.jar");
		    // Needs the server's service wrapper already installed; this exception, and a
		    // FileWriter below that cannot open its file, both go to the FileNotFoundException
		    // handler.
		    if (!file.exists()) throw new FileNotFoundException("Unable to install, " + file.getAbsolutePath() + " does not exist!");

		    //create log4j properties
		    File dir = new File(installToDrive + "\\bridgegate\\FTPServer\\accounts");
		    dir.mkdirs();dir=null;
		    dir = new File(installToDrive + "\\bridgegate\\FTPServer\\SFTPServer");
		    dir.mkdirs();dir = null;
		    file = new File(installToDrive + "\\bridgegate\\FTPServer\\log4j.properties");
		    // Overwrites any existing file on each run; the log path written into it uses forward
		    // slashes.
		    BufferedWriter out = new BufferedWriter(new FileWriter(file));
		    out.write("# For the general syntax of property based configuration files see the\n" +
			"# documenation of org.apache.log4j.PropertyConfigurator.\n\n" +
			"log4j.rootCategory=INFO, A1\n" +
			"log4j.appender.A1=org.apache.log4j.RollingFileAppender\n" +
			"log4j.appender.A1.Append=true\n" +
			"log4j.appender.A1.MaxFileSize=10000KB\n" +
			"log4j.appender.A1.MaxBackupIndex=10\n" +
			"log4j.appender.A1.File="+installToDrive+"/bridgegate/ftpserver/ftpServer.log\n" +
			"log4j.appender.A1.layout=org.apache.log4j.PatternLayout\n\n" +
			"# Print the date in ISO 8601 format\n" +
			"log4j.appender.A1.layout.ConversionPattern=[%d] %-5p %c - %m%n");
		    out.flush();
		    out.close();
		    file = null;
		    
		    //create log4j properties
		    file = new File(installToDrive + "\\bridgegate\\FTPServer\\SFTPServer\\log4j.properties");
		    out = new BufferedWriter(new FileWriter(file));
		    out.write("# For the general syntax of property based configuration files see the\n" +
			"# documenation of org.apache.log4j.PropertyConfigurator.\n\n" +
			"log4j.rootCategory=INFO, A1\n" +
			"log4j.appender.A1=org.apache.log4j.RollingFileAppender\n" +
			"log4j.appender.A1.Append=true\n" +
			"log4j.appender.A1.MaxFileSize=10000KB\n" +
			"log4j.appender.A1.MaxBackupIndex=10\n" +
			"log4j.appender.A1.File="+installToDrive+"/bridgegate/ftpserver/SFTPServer/sftpServer.log\n" +
			"log4j.appender.A1.layout=org.apache.log4j.PatternLayout\n\n" +
			"# Print the date in ISO 8601 format\n" +
			"log4j.appender.A1.layout.ConversionPattern=[%d] %-5p %c - %m%n\n");
		    out.flush();
		    out.close();
		    file = null;
                          
		    //this file was copied to this computer during install, we need to update it to reference this computers drives
		    String confFileName = installToDrive+"\\bridgegate\\bin\\bg_ftp_service.conf";
                              
                    // The service configuration from the archive is made to point at the chosen
                    // drive before the wrapper reads it.
                    Utils.updateDriveLetter(confFileName, installToDrive);
		    
		    String processString = installToDrive+"bridgegate\\java\\bin\\java -jar " + installToDrive + "bridgegate\\bin\\wrapper.jar -i " + confFileName;
		    // The wrapper's -i option registers the service described by confFileName;
		    // executeProcess throws only if the command cannot be started.
		    executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_BRIDGEGATE_FTP_SERVICE"),
		      InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
                          
		    // Utils.restoreConfiguration is called on the same file once the service install
		    // command has run.
		    Utils.restoreConfiguration(confFileName);
		    
		    // NET START takes the service's display name.
		    processString = "NET START \"BridgeGate FTP Server\"";
		    executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_STARTING_BRIDGEGATE_FTP_SERVICE"),
		      InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));

		 } catch (FileNotFoundException e) {
		    append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_BRIDGEGATE_FTP_SERVICE") + "\r\n" + InstallerLocalizedText.getLocalizedString("LBL_PLEASE_INSTALL_BG_SERVER_FIRST"));
		 } catch (Exception e) {
		    // An exception with a null message adds nothing to the log.
		    if (e.getMessage() != null) append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_BRIDGEGATE_FTP_SERVICE") + " " + e.getMessage());
		 }
		 } else {
			 append(InstallerLocalizedText.getLocalizedString("LBL_NO_DRIVE_LETTER_TO_INSTALL_FOUND"));
		 }
		 
		 append(InstallerLocalizedText.getLocalizedString("LOG_FINISH_BG_FTP_INSTALL"));

		 // Set after success, after a reported failure, or when no drive was found; only the
		 // port-21 early return skips it.
		 props.put("FTP_COMPLETE", "TRUE");
		 
                // Next is enabled if any later component is flagged "TRUE", checked in the order
                // SSH, AS2, client, monitor; otherwise Finish is enabled.
                display.asyncExec(() -> {
                    if ("TRUE".equals(props.get("INSTALL_SSH"))) {
                            btnNext.setEnabled(true);
                            append("\r\n\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
                    } else if ("TRUE".equals(props.get("INSTALL_AS2"))) {
                            btnNext.setEnabled(true);
                            append("\r\n\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
                    } else if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
                            btnNext.setEnabled(true);
                            append("\r\n\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
                    } else if ("TRUE".equals(props.get("INSTALL_MONITOR"))) {
                            btnNext.setEnabled(true);
                            append("\r\n\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
                    } else {
                            btnFinish.setEnabled(true);
                            append("\r\n\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CLICK_FINISH"));
                    }
            });
	}
	
        /**
         * Starts the command with Runtime.exec and reads all of stdout, then all of stderr,
         * appending each as one block whose lines are joined without separators. The exit code is
         * never checked; if stderr is empty, endingStatus is shown in its place.
         */
        private void executeProcess( String processString, String beginningStatus, String endingStatus) throws Exception {
            System.out.println("Executing "+processString);
            append(processString);

            Runtime r = Runtime.getRuntime();
            // Runtime.exec(String) splits the command at whitespace and starts it without a shell.
            Process p = r.exec(processString);
            DataInputStream stdOut = new DataInputStream(p.getInputStream() );
            DataInputStream stdErr = new DataInputStream(p.getErrorStream() );

            String s = null;
            StringBuilder stdOutBuff = new StringBuilder();
            stdOutBuff.append(beginningStatus+"\r\n");

            BufferedReader procOutRdr = new BufferedReader(new InputStreamReader( stdOut ) );
            while ( (s=procOutRdr.readLine()) != null ){
                stdOutBuff.append(s);
            }
            System.out.println(stdOutBuff.toString());
            append(stdOutBuff.toString());
            procOutRdr.close();


            StringBuilder stdErrBuff = new StringBuilder();
            BufferedReader procErrRdr = new BufferedReader(new InputStreamReader( stdErr ) );

            while ( (s=procErrRdr.readLine()) != null ){
                    stdErrBuff.append(s);
            }
            // An empty error stream is what counts as success here, and the success text is shown
            // instead.
            if(stdErrBuff.length()==0) stdErrBuff.append(endingStatus);
            System.out.println(stdErrBuff.toString());
            append(stdErrBuff.toString());
            procErrRdr.close();
        }

	
	
	/**
	 * Can be called from any thread. The status label is updated without waiting, while syncExec
	 * blocks the caller until the log text has been appended.
	 */
	public void append(final String s) {
                display.asyncExec(() -> {
                    lblStatus.setText(s);
            });
                display.syncExec(() -> {
                    // The worker may still be running after the shell is disposed, so the text
                    // widget is checked before use.
                    if (!txtStatus.isDisposed()) {
                            txtStatus.setText(txtStatus.getText() + s + "\r\n");
                            // Selecting the last two characters, the line break just added,
                            // scrolls the log to its end.
                            txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());
                    }
            });
	}	
	/**
	 * Stops the services, renames the install folder to a backup folder, and copies the user-data
	 * folders back into a new empty root. Returns true only when the rename worked, and records
	 * the result in BG_UPGRADE_DOUPGRADE.
	 */
	public boolean doUpgrade() {
		boolean upgraded = false;
		// The timestamp and BG_XML_VERSION form the backup suffix, as in root_version_timestamp;
		// if BG_XML_VERSION is missing, the text "null" appears in its place.
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssZ");
        String bg_version = (String) props.get("BG_XML_VERSION"); //pass in a prop if we have it
		
        String appRootDirParam = props.get("DRIVE_LETTER"); 
    	String appRootDir = "../";
        String rootDir = "/bridgegate";
        try {
            if (stopBGServices()) {
                try {

                	// If DRIVE_LETTER is missing, the BRIDGEGATE_ROOT system property is used, and
                	// after that a fixed default.
                	if (appRootDirParam == null) {
						appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
						if (appRootDirParam == null) {
							appRootDirParam = "/bridgegate/";
						}
					}
                	// Slashes are made uniform before "/bridgegate" is appended; for "D:" the root
                	// becomes "D:/bridgegate".
                	appRootDirParam = appRootDirParam.replace('\\', '/');
                	appRootDirParam = appRootDirParam + rootDir;
                    appRootDir = appRootDirParam;
                    File file = new File(appRootDir);
                    if (file != null && file.getAbsolutePath() != null) {
                            // performInstall and performExtractOfSetupFiles read both locations
                            // back from the session.
                            ServerWizardSession.setAttribute("BG_INSTALL_LOCATION",  file.getAbsolutePath());
                    }
					File file2 = new File(appRootDir + "_" + bg_version + "_" + formatter.format(new java.util.Date()));
                    if (file2 != null && file2.getAbsolutePath() != null) {
                            ServerWizardSession.setAttribute("BG_BACKUP_LOCATION",  file2.getAbsolutePath());
                    }

                    try {
                    	// The drive is the text before the first colon; a path without a colon
                    	// throws here and is only reported by the catch below.
                    	String installToDrive = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf(':'));
                    	String processString = installToDrive+ ":\\bridgegate\\utils\\chmod.exe -R 777 "+file.getAbsolutePath();
                    	System.out.println("Executing "+processString);
                    	append(processString);

                    	Runtime r = Runtime.getRuntime();
                    	// chmod is started without waiting for it to finish.
                    	r.exec(processString);
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	if (e.getMessage() != null) {
                    		append(e.getMessage());
                    	}
                    }		    

                    
					// renameTo returns false instead of throwing, so a failed backup is signalled
					// through success.
					boolean success = file.renameTo(file2);
                    if (!success) {
						append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_FAILED") );
                    }
                    if (success) {
						append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_COMPLETED") + file2.getAbsolutePath());
                        upgraded = true;
						
                        // Only these folders are copied back from the backup; the root is
                        // recreated first because the rename moved it away.
                        String[] desired_dirs = {"accounts", "FTPServer", "AS2Server", "data_archive", "data_history", "db_history"};
                        
                        try {
                            for (String desired_dir : desired_dirs) {
                        	File srcDir = new File(file2.getAbsolutePath() + "\\" + desired_dir);
							File dstDir = new File(file.getAbsolutePath() + "\\" + desired_dir);
                        	if (srcDir.exists()) {
                        		if (!file.exists()) {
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
                    	// The UI loop in the constructor picks up this flag and returns to the
                    	// upgrade wizard.
                    	ServerWizardSession.setAttribute("UPGRADE_ERROR",  "TRUE");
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
            // Clearing the flag lets a later attempt run the backup again.
            ServerWizardSession.setAttribute("BG_UPGRADE_DOUPGRADE", null);
        }
        return upgraded;
	}
	/**
	 * Runs on the worker thread. It tests that the target can be created, unpacks the two
	 * archives, copies the client installer, restores the database data folders on an upgrade, and
	 * grants the service account its logon right.
	 */
	public void performExtractOfSetupFiles() {
	
		display.asyncExec(() -> {
                    btnBack.setEnabled(false);
                    btnNext.setEnabled(false);
                    btnFinish.setEnabled(false);
            });
		 try {
	            
	            //set install drive (this is the drive the installer is running from)
	            //the installToDrive is where BridgeGate will install
	            File f = new File(".");
	            // For the current directory this yields a path that ends in "\.", as in
	            // "C:\setup\."; paths built on it still resolve to the same folder.
	            installFromDrive = f.getAbsolutePath();
	            System.out.println("Install directory " + f.getAbsolutePath());

                    File testFile = new File(installToDrive+"\\bridgegate");
                    System.out.println("Testing writability to: " + testFile.getAbsolutePath());
	            
	            //make sure the install location can be created
	            testFile.mkdirs();
	            if (!testFile.exists()) {
					InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_WRITE_TO_INSTALL_DRIVE"));
					dt.setNextPlaceHolder(testFile.getAbsolutePath());
					append("\r\n\r\n" + dt.getText());
	                display.asyncExec(() -> {
                            btnBack.setEnabled(true);
                            btnFinish.setEnabled(true);
                        });
	                return;
	            } else {
	            
			// unzip's -o option overwrites without prompting; the second archive is unpacked after
			// the first, so its files win wherever both hold the same path.
			String processString = "cmd /c "+installFromDrive+"\\utils\\unzip.exe -o "+ installFromDrive+"\\bridgegate.zip -d "+installToDrive;
			executeProcess(processString, "",
					InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
						
			append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));
			processString = "cmd /c "+installFromDrive+"\\utils\\unzip.exe -o "+ installFromDrive+"\\bridgegateW2k.zip -d "+installToDrive;
			executeProcess(processString, "",
					InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));

			File bgClient = new File(installFromDrive+"\\BridgeGate40Client.exe");
                if (bgClient.exists()) {
			append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_BG_CLIENT"));
			

			// copy file
			byte[] bytes = new byte[1024*1024];
			int byteCount = 0;
			// Copied in 1 MiB chunks until read returns -1; false means any existing file is
			// truncated, not appended to.
			try (FileOutputStream os = new FileOutputStream(installToDrive+"\\bridgegate\\jboss\\server\\bridgegate\\deploy\\update.war\\BridgeGate40Client.exe", false);
					FileInputStream io = new FileInputStream(bgClient)) {
				while ((byteCount = io.read(bytes, 0, 1024*1024)) > -1) {
					os.write(bytes, 0, byteCount);
				}
			} catch (Exception e) {
				append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT")+ " " + e.getMessage());
			}
			
                }
		String upgradeTo40 = (String) ServerWizardSession.getAttribute("UPGRADE_TO_40");
				if ("true".equals(upgradeTo40)) {
					String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
                    String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
                    // On an upgrade, each of these database folders in the new install is deleted
                    // and replaced by its backup copy; a failed delete is reported, and the copy
                    // is still attempted.
                    String[] desired_dirs = {"mysql\\data", "mysql\\ibdata", "mysql\\iblogs"};
                    try {
                                  for (String desired_dir : desired_dirs) {
                                          File srcDir = new File(bgBackupLocation+"\\"+desired_dir);
                                          File dstDir = new File(bgInstallLocation+"\\"+desired_dir);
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
                                              append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + dstDir.getAbsolutePath());
                                          }                          
                                  }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }	
				}

			try {
				
				//grant "Logon as a service" to the user the services run as
				if (props.get("RUNAS") != null) {
					processString = installFromDrive+"\\utils\\ntrights.exe -u "+ props.get("RUNAS") +" +r SeServiceLogonRight";
					executeProcess(processString,
							InstallerLocalizedText.getLocalizedString("LBL_GRANTING_USER_LOGON_RIGHT"),
							InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
				  }

			} catch (Exception e) {
			    append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_GRANT_SERVICE_RIGHTS")+ " " + e.getMessage());
			}
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            if (e.getMessage() != null) append("" + e.getMessage());
	        }
			   // This marker is written on every path through the method except the early return
			   // above.
			   append("-----" + InstallerLocalizedText.getLocalizedString("LOG_FINISH_UNZIP") + "-----\r\n");
			      try {
			    	// A recursive chmod over the whole install tree, started without waiting for
			    	// it to finish.
			    	String processString = installToDrive+ "\\bridgegate\\utils\\chmod.exe -R 777 "+installToDrive+"\\bridgegate";
			    	System.out.println("Executing "+processString);
			    	append(processString);

			    	Runtime r = Runtime.getRuntime();
			    	r.exec(processString);
			    } catch (Exception e) {
			    	e.printStackTrace();
			    	if (e.getMessage() != null) {
			    		append(e.getMessage());
			    	}
			    }		    	
			      ServerWizardSession.setAttribute("BG_UPGRADE_FILESEXTRACTED", "TRUE");

	}
        /**
         * Stops each listed service with NET STOP, in list order. Error text saying the service is
         * not started, does not exist or has an invalid name counts as done; other error text
         * leads to a 30-second wait and another try, until loopMax is reached.
         */
        private boolean stopBGServices() {
		String[] desired_processes = {"BridgeGate FTP Server", "BridgeGate SFTP Server (SSH)", "BridgeGate AS2 Server", "BridgeGate", "MYSQL"};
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

                        // read() takes the first error character as a probe, so the lines scanned
                        // below start one character later; substring matching still finds the
                        // phrases.
                        if (stdError.read() > -1 && (loopCnt < loopMax)) {
                            String ln = null;
                            boolean isTerminated = false;
                            while ((ln = stdError.readLine()) != null) {
                                // Lower-cased substring checks, so the matching does not depend on
                                // letter case.
                                if (ln.toLowerCase().contains("service is not started") ||
                                   (ln.toLowerCase().contains("service does not exist")) ||
                                   (ln.toLowerCase().contains("service name is invalid"))) {
                                    System.out.println(ln);
                                    isTerminated = true;
                                    break;
                                }
                            }
                            if (isTerminated){
                                stopped = true;
                                break;
                            } else {
                                int cnt = loopMax - loopCnt;
                                System.out.println("couldn't stop the " + desired_process + " process, tries left: " + cnt);
                                try {
                                    Thread.sleep(sysWaitTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The count is shared by all services, because it is declared
                                // outside the loop over services.
                                loopCnt++;
                            }
                        } else if (stdError.read() == -1) {
                             while ((s = stdInput.readLine()) != null) {
                                System.out.println(s);
                            }
                            break;
                        } else {
                            // Retries are used up; the rest of the error output is printed, and
                            // the loop moves on to the next service.
                            System.out.println("couldn't stop the " + desired_process + " process, maximum tries reached...");
                            while ((s = stdError.readLine()) != null) {
                                System.out.println(s);
                            }
                            break;
                        }
                    }
                }
			  
		} 		
        catch (IOException e) {
			e.printStackTrace();
		}
		return stoppedAll;
	}

}
