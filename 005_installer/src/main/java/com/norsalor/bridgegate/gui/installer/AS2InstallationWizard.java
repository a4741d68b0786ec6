/*
 * Runs the SWT wizard screen that installs and starts the AS2 Windows service, first upgrading an
 * existing install when the session asks for it. The constructor builds the window, starts a
 * worker thread, and then runs its own event loop until the shell is disposed. On the upgrade path
 * the worker calls doUpgrade, performExtractOfSetupFiles, the external-library step and
 * performInstall, in that order; otherwise it calls only performInstall. State passes through the
 * shared props map and through ServerWizardSession attributes. The flags BG_UPGRADE_DOUPGRADE,
 * BG_UPGRADE_FILESEXTRACTED and BG_UPGRADE_INSTALLED stop each upgrade stage from repeating within
 * one session. The worker reaches widgets only through append and display.asyncExec, because SWT
 * widgets belong to the UI thread.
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

/**
 * One instance drives one screen, and its constructor does not return until the window is
 * disposed, because it runs the event loop itself.
 */
public class AS2InstallationWizard 
{
	private Display display;
	private Shell shell;
	private Button btnBack, btnNext, btnFinish, btnCancel;
	private Text   txtStatus;
	private Label  lblStatus;
	/**
	 * installToDrive is the target drive prefix taken from DRIVE_LETTER. installFromDrive stays
	 * empty until performExtractOfSetupFiles sets it to the working directory, so paths built from
	 * it before then are root-relative on the current drive.
	 */
	private String  installToDrive, installFromDrive, resourcePath;
	/**
	 * props holds the same map object passed in by the caller, so keys written here, such as PORT
	 * and AS2_COMPLETE, are visible to whichever screen receives the map next.
	 */
	private final Map<String, String> props;

	public AS2InstallationWizard(final Map<String, String> settings) 
	{
		props = settings;
		
		// without an install drive, go back to the server wizard
		installToDrive = props.get("DRIVE_LETTER");
		// A null or empty DRIVE_LETTER hands the map back to the server wizard. The early return
		// leaves the display, shell and buttons unset, so no other method of this instance may run
		// afterwards.
		if (installToDrive == null || (installToDrive != null && installToDrive.length() == 0)) {
			new ServerInstallationWizard(props);
			return;
		}
		
		// where we install from live...
		installFromDrive = "";		
		
		// The display comes from the session rather than being created here, so this screen shares
		// the UI thread's existing display with the other wizard screens.
		resourcePath = (String)ServerWizardSession.getAttribute("RESOURCE_PATH");
		
		display = (Display)ServerWizardSession.getAttribute("DISPLAY");

		shell = new Shell(display, SWT.BORDER | SWT.TITLE);
		shell.setText(InstallerLocalizedText.getLocalizedString("BG_INSTALLATION"));
		shell.setSize(com.norsalor.bridgegate.gui.installer.Installer.shellWinX, com.norsalor.bridgegate.gui.installer.Installer.shellWinY);
		shell.setLayout(new FormLayout());
		shell.setImage(ServerWizardSession.imgApplicationIcon);

		// The bounds are read after setSize, so the centering helpers work from the final window
		// width and height.
		final Rectangle rect = shell.getBounds ();
	    final int x = com.norsalor.bridgegate.gui.installer.Installer.getCenterXofInstaller(rect.width);
	    final int y = com.norsalor.bridgegate.gui.installer.Installer.getCenterYofInstaller(rect.height);
		shell.setLocation (x, y);
		
		btnBack = new Button(shell, SWT.PUSH);
		btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
		// Back starts disabled and is enabled again only in performExtractOfSetupFiles, when the
		// install drive cannot be written.
		btnBack.setEnabled(false);
		btnBack.addListener(SWT.Selection, event-> {
			shell.dispose();
			new ServerInstallationWizard(props);
		});

		btnNext = new Button(shell, SWT.PUSH);
		btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
		btnNext.setEnabled(false);
		// Next acts only when a client install was requested, and performInstall enables it only
		// in that same case.
		btnNext.addListener(SWT.Selection, event-> {
			if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
				shell.dispose();
				new WorkbenchInstallationWizard(props);
			} 
		});

		btnFinish = new Button(shell, SWT.PUSH);
		btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
		btnFinish.setEnabled(false);
		btnFinish.addListener(SWT.Selection, event-> {
			shell.dispose();			
			new Installer(props);
		});

		btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, event-> {
			// Cancel ends the JVM at once with status 1, even while the worker thread is in the
			// middle of copying files or running commands.
			System.exit(1);
		});

		Label lblMessage = new Label(shell, SWT.CENTER);
		lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
		lblMessage.setBackground(ServerWizardSession.getWhite());
		lblMessage.setText(InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_AS2"));

		Label lblMessage2 = new Label(shell, SWT.CENTER);
		lblMessage2.setBackground(ServerWizardSession.getWhite());
		lblMessage2.setText(InstallerLocalizedText.getLocalizedString("STATUS_MESSAGES"));

		txtStatus = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		txtStatus.setBackground(ServerWizardSession.getWhite());
		txtStatus.setText(InstallerLocalizedText.getLocalizedString("BTN_START_AS2_INSTALL"));
		
		lblStatus = new Label(shell, SWT.LEFT);
		lblStatus.setBackground(ServerWizardSession.getWhite());
		lblStatus.setText("                                                                ");

		Label lblBackdrop = new Label(shell, SWT.NULL);
		lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

		// layout
		FormData data = null;
		data = new FormData();
		// FormAttachment offsets are in pixels: the title sits 100 px below the top edge and 10 px
		// from the left edge.
		data.top = new FormAttachment(0,100);
		data.left = new FormAttachment(0,10);
		lblMessage.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblMessage,15);
		data.left = new FormAttachment(0,10);
		lblMessage2.setLayoutData(data);		
		
		data = new FormData();
		data.top = new FormAttachment(lblMessage2,8);
		data.left = new FormAttachment(0,10);
		data.right = new FormAttachment(100,-10);
		// The status box stretches between 10 px side margins and stops 120 px above the bottom
		// edge, which leaves space for the one-line status label and the buttons.
		data.bottom = new FormAttachment(100,-120);
		txtStatus.setLayoutData(data);			
		
		data = new FormData();
		data.top = new FormAttachment(txtStatus,8);
		data.left = new FormAttachment(0,10);
		data.right = new FormAttachment(100,-10);
		lblStatus.setLayoutData(data);
		
		Installer.setButtonsLocations(btnCancel, btnFinish, btnNext, btnBack);

		// These calls run on the UI thread, so append's syncExec runs at once instead of waiting
		// for the event loop; its asyncExec label update is queued until the loop starts.
		append(InstallerLocalizedText.getLocalizedString("BTN_START_AS2_INSTALL"));
		append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_WAIT"));
		shell.setDefaultButton(btnNext);
		shell.open();
		// The install work runs off the UI thread so that the loop below keeps dispatching events
		// and the window stays responsive during long file copies and service commands.
		new Thread() {
			@Override
			public void run() {
				// A missing session flag defaults to "false". UPGRADE_TO_40 is compared
				// case-sensitively, so only an exact lowercase "true" selects the upgrade path.
				final String upgradeTo40 = ServerWizardSession.getAttribute ("UPGRADE_TO_40") != null ? (String)ServerWizardSession.getAttribute ("UPGRADE_TO_40") : "false";
				final String doUpgrdDone = ServerWizardSession.getAttribute("BG_UPGRADE_DOUPGRADE") != null ? (String) ServerWizardSession.getAttribute("BG_UPGRADE_DOUPGRADE") : "false";
				// The upgrade path runs only when doUpgrade has not already succeeded in this
				// session. Otherwise the worker goes straight to performInstall.
				if("true".equals(upgradeTo40) && ! "true".equalsIgnoreCase(doUpgrdDone)) {
					boolean success = true;
					if(!"true".equalsIgnoreCase(doUpgrdDone))
						success = doUpgrade();
					if(success){
						// Each later stage checks its own session flag, so showing this screen
						// again skips stages that already completed.
						final String filesExtracted = ServerWizardSession.getAttribute ("BG_UPGRADE_FILESEXTRACTED") != null ? (String)ServerWizardSession.getAttribute ("BG_UPGRADE_FILESEXTRACTED") : "false";
						if(! "true".equalsIgnoreCase(filesExtracted))
							performExtractOfSetupFiles();
						final String extLibsProcessed = ServerWizardSession.getAttribute ("EXT_LIBS_PROCESSED") != null ? (String)ServerWizardSession.getAttribute ("EXT_LIBS_PROCESSED") : "FALSE";
						if(! "true".equalsIgnoreCase(extLibsProcessed))
							new ExternalLibsUtil(display, shell, txtStatus, lblStatus).processExtLibs();
						performInstall();
					}else{
						// When the upgrade fails, the sleeping UI thread is woken so that the loop
						// re-checks UPGRADE_ERROR; performInstall is not run in this case.
						display.wake();
					}
				}
				else {
					performInstall();
				}
			}
		}.start();		
			
		// This is the standard SWT loop: dispatch events while any are pending; when none are,
		// check the upgrade error flag and then sleep until the next event or a wake.
		while (! shell.isDisposed()) {
			if (! display.readAndDispatch()) {
				if(ServerWizardSession.getAttribute("UPGRADE_ERROR") != null){
						String upgradeError = (String) ServerWizardSession.getAttribute("UPGRADE_ERROR");
						// doUpgrade sets UPGRADE_ERROR when the backup rename fails. This screen
						// then closes and hands the map to the upgrade wizard.
						if("TRUE".equalsIgnoreCase(upgradeError)){
							shell.dispose();
							new UpgradeServerWizard(props);
						}
				}
				display.sleep();
			}
		}
				
	}
		
	/**
	 * 
	 * Method Name: performInstall
	 * 
	 */
	private void performInstall() {
		// The buttons are disabled through asyncExec because this method runs on the worker
		// thread.
		display.asyncExec(() -> {
			btnBack.setEnabled(false);
			btnNext.setEnabled(false);
			btnFinish.setEnabled(false);
		});

		// PORT defaults to 8080; the upgrade branch below can replace it with the port taken from
		// the old SERVER_URL.
		String httpPort = "8080";
		if(props.get("PORT") != null)
			httpPort = props.get("PORT");
    	else 
    		httpPort = "8080";   		
		
		HashMap<String, String> bgxmlMap = new HashMap<>();	
		final String upgradeTo40 = ServerWizardSession.getAttribute ("UPGRADE_TO_40") != null ? (String)ServerWizardSession.getAttribute ("UPGRADE_TO_40") : "false";
		final String bgUpgrdDone = ServerWizardSession.getAttribute ("BG_UPGRADE_INSTALLED") != null ? (String)ServerWizardSession.getAttribute ("BG_UPGRADE_INSTALLED") : "false";
		// The config migration runs once per session, because BG_UPGRADE_INSTALLED is set further
		// down whether or not the migration succeeded.
		if("true".equals(upgradeTo40) && ! "true".equalsIgnoreCase(bgUpgrdDone)) {

			// installFromDrive points at the setup folder only if performExtractOfSetupFiles has
			// run. When that stage was skipped, the value is empty and these checks look for \conf
			// on the current drive root.
			File licCp = new File(installFromDrive+"\\conf\\BGLic.xml");
			if(licCp.exists()) {
				ServerWizardSession.copyFile(installFromDrive+"\\conf\\BGLic.xml", installToDrive+"\\bridgegate\\conf\\BGLic.xml");
			}
			
			licCp = new File(installFromDrive+"\\conf\\lic.keystore");
			if(licCp.exists()) {
				ServerWizardSession.copyFile(installFromDrive+"\\conf\\lic.keystore", installToDrive+"\\bridgegate\\conf\\lic.keystore");
			}			
			
	    	append("\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_MYSQL"));
			try{
				// Reads the Windows database config template line by line, lets
				// Utils.updateMysqlCnf adjust it from props, and writes the result to c:\my.cnf.
				File file = new File(installToDrive+"\\bridgegate\\mysql\\my.cnf.win");
				StringBuilder str = new StringBuilder();
				BufferedReader bin = new BufferedReader(new FileReader(file));
				String s = "";
				while ((s = bin.readLine()) != null) {
					str.append(s).append("\n");
				}
				bin.close();			
				
				
				str = Utils.updateMysqlCnf(str, props);
				
				String dv = installToDrive;
				dv = dv.replaceAll("\\\\", "/");
				BufferedWriter bos = new BufferedWriter(new FileWriter("c:\\my.cnf"));
				bos.write(str.toString().replaceAll("c:", dv).replaceAll("C:", dv));			
				
				bos.flush();
				bos.close();
			}catch(Exception e){
				e.printStackTrace();
				// A failure here is reported together with the install drive, and the migration
				// then carries on with the server config.
				InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_MYSQL_CONFIG_FILE"));
				dt.setNextPlaceHolder(installToDrive);
				append(dt.getText() + " " + e.getMessage());
			}
	
	    	append("\r\n"+InstallerLocalizedText.getLocalizedString("LBL_CONFIGURING_BRIDGEGATE"));
    		
        	// doUpgrade stored both locations. Each listed conf file that exists in the backup is
        	// copied over the freshly extracted one.
        	String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
        	String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
			String desired_files[] = new String[] { "conf\\bridgegate.xml", "conf\\BGLic.xml", "conf\\lic.keystore"  };
			
			File confDir = new File(bgInstallLocation+"\\conf");
			if(!confDir.exists()){
				confDir.mkdir();
			}
				
			try {
				for (int i = 0; i < desired_files.length; i++) {
					File srcDir = new File(bgBackupLocation + "\\" + desired_files[i]);
					File dstDir = new File(bgInstallLocation + "\\" + desired_files[i]);
					
					if (srcDir.exists()) {
						ServerWizardSession.copyFile(srcDir.getAbsolutePath(), dstDir.getAbsolutePath());
						append("\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_FILE") + dstDir.getAbsolutePath());
					}	
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}			

			try{
				String newDriveLetter = installToDrive;

				// take care of the trailing slash at the end
				if(newDriveLetter.endsWith("\\")){
					// For example, "D:\" is cut down to "D:".
					newDriveLetter = newDriveLetter.substring(0, 2);
				}

				// The server config is rewritten one line at a time. Each branch recognises its
				// tag by substring, so every rule assumes the tag and its attributes sit on a
				// single line.
				File file = new File(installToDrive+"\\bridgegate\\conf\\bridgegate.xml");
				StringBuilder str = new StringBuilder();
				BufferedReader bin = new BufferedReader(new FileReader(file));
				String s = "";
				while ((s = bin.readLine()) != null) {
					// Any line containing the version attribute is replaced by a fixed root
					// element line, and anything else on that line is dropped.
					if(s.contains("<BRIDGEGATE VERSION=")){
						String line = "<BRIDGEGATE VERSION=\"6.0\">";
						str.append(line).append("\n");
						continue;
					}else if(s.contains("<SYSTEM_ERROR")){
						// The attribute is spliced in just before "/>". If the tag has no "/>" on
						// the same line, indexOf returns -1, substring throws, and the catch
						// abandons the whole rewrite, leaving the file unchanged.
						if(!s.contains("MAX_REPORTED_ERRORS")){
							int closeTagStartInt = s.indexOf("/>");
							String tmpStr = s.substring(0, closeTagStartInt).trim();
							str.append(tmpStr).append(" MAX_REPORTED_ERRORS=\"100\"/>").append("\n");
						}else{
							str.append(s).append("\n");
						}
						continue;
					}else if(s.contains("<ADAPTER ")){
						// The key is the NAME value: the offset of 6 skips past NAME=" and the
						// next quote ends the value, after which all whitespace is removed. For
						// example, NAME="Web Service" gives the key "WebService", which is the key
						// the closing-list branch checks for.
						int nameStartInt = s.indexOf("NAME=");
						int nameEndInt = s.substring(nameStartInt+6).indexOf('"');
						String key = s.substring(nameStartInt+6, nameStartInt + 6 +nameEndInt).trim();
						key = key.replaceAll("[\\s]+","");
						// Only the first line seen for each key is recorded, but duplicate lines
						// are still written to the output.
						if(! bgxmlMap.containsKey(key))
							bgxmlMap.put(key, s);
						str.append(s).append("\n");
						continue;							
					}else if(s.contains("</ADAPTER_LIST")){
						// Just before the closing adapter list tag, the two web service adapters
						// are added if no existing adapter has their key.
						if(! bgxmlMap.containsKey("BridgeGateWebService")){
							String adapter = "<ADAPTER NAME=\"BridgeGateWebService\" CLASS=\"com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter\" />";
							str.append(adapter).append("\n");
						}
						if(! bgxmlMap.containsKey("WebService")){
							String adapter = "<ADAPTER  NAME=\"Web Service\" CLASS=\"com.norsalor.bridgegate.adapter.WebServiceAdapter\" />";
							str.append(adapter).append("\n");
						}
						str.append(s).append("\n");
						continue;							
					}else if(s.contains("</SERVER_CONFIG")){
						// The port is the text of SERVER_URL from its last colon up to, but not
						// including, its last character. It is stored in props as PORT so that
						// later screens can read it.
						int urlStartInt = s.indexOf("SERVER_URL=");
						int urlEndInt = s.substring(urlStartInt+11).indexOf('"');
						String tmpStr = s.substring(urlStartInt+11, urlStartInt + 11 + urlEndInt).trim();
						httpPort = tmpStr.substring(tmpStr.lastIndexOf(":"), tmpStr.length()-1).trim();
						props.put("PORT", httpPort);
						continue;
					}else if(s.contains("<SCHEDULE_CONFIG")){
							// SLEEP_TIME="300" is added the same way as MAX_REPORTED_ERRORS, but
							// only when the schedule tag does not already set it.
							if(!s.contains("SLEEP_TIME")){
								int closeTagStartInt = s.indexOf("/>");
								String tmpStr = s.substring(0, closeTagStartInt).trim();
								str.append(tmpStr).append(" SLEEP_TIME=\"300\"/>").append("\n");
							}else{
								str.append(s).append("\n");
							}
							continue;
					}else{
						str.append(s).append("\n");						
					}
		
				}
				bin.close();
				bin = null;
				
				// The file is overwritten only after the whole read has finished, so an exception
				// while parsing leaves the original file intact.
				BufferedWriter bos = new BufferedWriter(new FileWriter(file));
				String results = str.toString();
		
				bos.write(results);
				bos.flush();
				bos.close();
				bos = null;
				file = null;
			}catch(Exception e){
				e.printStackTrace();
				append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_BRIDEGATE_CONFIG_FILE") + " " + e.getMessage());
			}
					
		}
		// Java system preferences are machine-wide (on Windows they are stored under the local
		// machine registry hive), so writing them normally requires administrator rights.
		Preferences prefs = Preferences.systemRoot().node("/bridgegate/server/install");
		if (prefs != null)
			prefs.put("INSTALL_DRIVE", installToDrive);		
		
		// The client defaults point at the accounts, archive and PGP folders under the install
		// drive.
		prefs = Preferences.systemRoot().node("/bridgegate/client/11.0");
		if (prefs != null){		
			prefs.put("ACCOUNT_ROOT_DIR", installToDrive + "\\bridgegate\\accounts");
			prefs.put("DATA_ARCHIVE", installToDrive + "\\bridgegate\\data_archive");
			prefs.put("PGP_EXE", installToDrive + "\\bridgegate\\PGP\\pgp.exe");
		}		
		
		ServerWizardSession.setAttribute("BG_UPGRADE_INSTALLED", "TRUE");		
		
		boolean informOfPortUseError = false;
		String portUseErrorMessage = "";
		
		// re-read the install drive, falling back to the stored preference
		installToDrive = props.get("DRIVE_LETTER");
		if (installToDrive == null){
			// grab the drive letter from a registry entry
			prefs = Preferences.systemRoot().node("/bridgegate/server/install");
			installToDrive = (prefs != null) ? prefs.get("INSTALL_DRIVE", null) : null;
		}
		
		if (installToDrive != null) {
			try {
				// wrapper.jar must already exist from the server install. If it is absent, a
				// FileNotFoundException is thrown, and the matching catch turns it into an
				// install-the-server-first message.
				File file = new File(installToDrive + "\\bridgegate\\bin\\wrapper.jar");
				if (! file.exists())
					throw new FileNotFoundException("Unable to install, " + file.getAbsolutePath() + " does not exist!");
				
				try {			
					File bgXML = new File(installToDrive+"\\bridgegate\\conf\\bridgegate.xml");
					BufferedReader in = new BufferedReader(new FileReader(bgXML));
					StringBuilder buf = new StringBuilder();
					String str = "";
					String AS2Adapter = "<ADAPTER CLASS=\"com.norsalor.bridgegate.adapter.AS2Adapter\" NAME=\"AS2\"/>";
					String searchStr = "<ADAPTER_LIST>";
					while ((str = in.readLine()) != null)
						buf.append(str).append("\r\n");
					// The AS2 adapter line is added only when its class name appears nowhere in
					// the file, so repeated runs do not duplicate it. It is inserted right after
					// the first <ADAPTER_LIST>, and one character following that tag is skipped.
					if (buf.indexOf("com.norsalor.bridgegate.adapter.AS2Adapter") == -1) {
						String pre = buf.substring(0, buf.indexOf(searchStr) + searchStr.length());
						String post = buf.substring(buf.indexOf(searchStr) + searchStr.length() + 1);
						buf.setLength(0);
						buf.append(pre).append("\r\n").append(AS2Adapter).append("\r\n").append(post);
					}
					in.close();
		
					BufferedWriter out = new BufferedWriter(new FileWriter(bgXML));
					out.write(buf.toString());
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The AS2 server folder is created, and its three XML files are written in full on
				// every run; FileWriter truncates, so any existing copies are replaced.
				File dir = new File(installToDrive + "\\bridgegate\\AS2Server");
				dir.mkdirs();
				dir = null;
				file = new File(installToDrive + "\\bridgegate\\AS2Server\\commands.xml");
				BufferedWriter out = new BufferedWriter(new FileWriter(file));
				out.write("<commands>\n"+
							"	<multicommand name=\"cert\"\n"+
							"		description=\"Certificate commands\">\n"+
							"		<command classname=\"com.norsalor.as2.app.cert.ImportCertCommand\"/>\n"+
							"		<command classname=\"com.norsalor.as2.app.cert.ListCertCommand\"/>\n"+
							"		<command classname=\"com.norsalor.as2.app.cert.DeleteCertCommand\"/>\n"+
							"		<command classname=\"com.norsalor.as2.app.cert.ClearCertsCommand\"/>\n"+
							"		<command classname=\"com.norsalor.as2.app.cert.ViewCertCommand\"/>\n"+
							"	</multicommand>\n"+
							"	<multicommand name=\"part\"\n"+
							"		description=\"Partnership commands\">\n"+
							"		<command classname=\"com.norsalor.as2.app.partner.RefreshPartnershipsCommand\"/>\n"+
							"	</multicommand>\n"+
							"\n"+
							"</commands>");
				out.flush();
				out.close();
				file = null;
	
				file = new File(installToDrive + "\\bridgegate\\AS2Server\\config.xml");
				out = new BufferedWriter(new FileWriter(file));
				out.write("<openas2>\n"+
							"	<certificates classname=\"com.norsalor.as2.cert.PKCS12CertificateFactory\"\n"+
							"		filename=\"%home%\\BridgeGateAS2.p12\"\n"+
							"		password=\"test\"\n"+
							"		interval=\"300\"/>\n"+
							"		\n"+
							"	<partnerships classname=\"com.norsalor.as2.partner.XMLPartnershipFactory\"\n"+
							"		filename=\"%home%\\partnerships.xml\"/>\n"+
							"		\n"+
							"	<loggers>\n"+
							"		<logger classname=\"com.norsalor.as2.logging.ConsoleLogger\"/>\n"+
							"		\n"+
							"		<!-- Remove this comment to enable emailing of exceptions\n"+
							"		<logger classname=\"com.norsalor.as2.logging.EmailLogger\"\n"+
							"			show=\"terminated\"\n"+
							"			from=\"openas2\"\n"+
							"			to=\"your email address\"\n"+
							"			smtpserver=\"your smtp server\"\n"+
							"			subject=\"$exception.name$: $exception.message$\"\n"+
							"			bodytemplate=\"%home%\\emailtemplate.txt\"/>\n"+
							"		-->\n"+
							"		\n"+
							"		<logger classname=\"com.norsalor.as2.logging.FileLogger\"\n"+
							"			filename=\"%home%\\log-$date.MMddyyyy$.txt\"/>			\n"+
							"	</loggers>\n"+
							"	\n"+
							"	<commands classname=\"com.norsalor.as2.app.XMLCommandRegistry\"\n"+
							"		filename=\"%home%\\commands.xml\"/>\n"+
							"	\n"+
							"	<processor classname=\"com.norsalor.as2.processor.DefaultProcessor\">\n"+
							"	\n"+
							"		<module classname=\"com.norsalor.as2.processor.sender.AS2SenderModule\"/>\n"+
							"	\n"+
							"			\n"+
							"		<module classname=\"com.norsalor.as2.processor.receiver.AS2DirectoryPollingModule\"\n"+
							"			outboxdir=\"%home%\\toXXYWidget\"\n"+
							"			errordir=\"%home%\\toXXYWidget\\error\"			\n"+
							"			interval=\"5\"			\n"+
							"			defaults=\"sender.as2_id=BridgeGateAS2, receiver.as2_id=XYZWidgetAS2\"			\n"+
							"			protocol=\"as2\"\n"+
							"			mimetype=\"application/EDI-X12\"/>\n"+
							"		\n"+
							"		<module classname=\"com.norsalor.as2.processor.storage.MDNFileModule\"\n"+
							"			filename=\"%home%\\mdn\\$date.yyyy$\\$date.MM$\\$mdn.msg.sender.as2_id$-$mdn.msg.receiver.as2_id$-$mdn.msg.headers.message-id$\"			\n"+
							"			protocol=\"as2\"\n"+
							"			tempdir=\"%home%\\temp\"/>\n"+
							"			\n"+
							"		<module classname=\"com.norsalor.as2.processor.storage.MessageFileModule\"\n"+
							"			filename=\"%home%\\inbox\\$msg.sender.as2_id$-$msg.receiver.as2_id$-$msg.headers.message-id$\"\n"+
							"			header=\"%home%\\inbox\\msgheaders\\$date.yyyy$\\$date.MM$\\$msg.sender.as2_id$-$msg.receiver.as2_id$-$msg.headers.message-id$\"		\n"+
							"			protocol=\"as2\"\n"+
							"			tempdir=\"%home%\\temp\"/>		\n"+
							"			\n"+
							"		<module classname=\"com.norsalor.as2.processor.receiver.AS2ReceiverModule\"\n"+
							"			port=\"10080\"\n"+
							"			errordir=\"%home%\\inbox\\error\"\n"+
							"			errorformat=\"sender.as2_id, receiver.as2_id, headers.message-id\"/>				\n"+
							"		\n"+
							"		<module classname=\"com.norsalor.as2.processor.resender.DirectoryResenderModule\"\n"+
							"			resenddir=\"%home%\\resend\"\n"+
							"			errordir=\"%home%\\resend\\error\"\n"+
							"			resenddelay=\"600\"/>			\n"+
							"	</processor>\n"+
							"</openas2>");
				out.flush();
				out.close();
				file = null;
	
				file = new File(installToDrive + "\\bridgegate\\AS2Server\\partnerships.xml");
				out = new BufferedWriter(new FileWriter(file));
				out.write("<partnerships>\n"+
							"	<partner name=\"BridgeGateAS2\" as2_id=\"BridgeGateAS2\" x509_alias=\"BridgeGateAS2\" email=\"admin@company.example\"/>\n"+
							"	<partner name=\"XYZWidgetAS2\" as2_id=\"XYZWidgetAS2\" x509_alias=\"XYZWidgetAS2\" email=\"admin@company.example\"/>	\n"+
							"\n"+
							"	<partnership name=\"BridgeGateAS2-XYZWidgetAS2\">\n"+
							"		<sender name=\"BridgeGateAS2\"/>\n"+
							"		<receiver name=\"XYZWidgetAS2\"/>\n"+
							"		<attribute name=\"protocol\" value=\"as2\"/>\n"+
							"		<attribute name=\"subject\" value=\"From BridgeGateAS2 to XYZWidgetAS2\"/>\n"+
							"		<attribute name=\"as2_url\" value=\"http://192.168.10.222:10080\"/>\n"+
							"		<attribute name=\"as2_mdn_to\" value=\"http://192.168.10.206:10080\"/>\n"+
							"		<attribute name=\"as2_mdn_options\" value=\"signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1\"/>\n"+
							"		<attribute name=\"encrypt\" value=\"3des\"/>\n"+
							"		<attribute name=\"sign\" value=\"md5\"/>\n"+
							"	</partnership>\n"+
							"	\n"+
							"	<partnership name=\"XYZWidgetAS2-BridgeGateAS2\">\n"+
							"		<sender name=\"XYZWidgetAS2\"/>\n"+
							"		<receiver name=\"BridgeGateAS2\"/>\n"+
							"		<attribute name=\"protocol\" value=\"as2\"/>\n"+
							"		<attribute name=\"subject\" value=\"From XYZWidgetAS2 to BridgeGateAS2\"/>\n"+
							"		<attribute name=\"as2_url\" value=\"http://192.168.10.222:10080\"/>\n"+
							"		<attribute name=\"as2_mdn_to\" value=\"http://192.168.10.206:10080\"/>\n"+
							"		<attribute name=\"as2_mdn_options\" value=\"signed-receipt-protocol=optional, pkcs7-signature; signed-receipt-micalg=optional, sha1\"/>\n"+
							"		<attribute name=\"encrypt\" value=\"3des\"/>\n"+
							"		<attribute name=\"sign\" value=\"sha1\"/>\n"+
							"	</partnership>\n"+
							"</partnerships>\n");
				out.flush();
				out.close();
				file = null;
				// The service conf goes through Utils.updateDriveLetter before the wrapper
				// installs the service, and through Utils.restoreConfiguration immediately
				// afterwards.
				String confFileName = installToDrive + "\\bridgegate\\bin\\bg_as2_service.conf";
				Utils.updateDriveLetter(confFileName, installToDrive);	
				// These paths are joined without a separator, so they resolve correctly when the
				// drive prefix ends in a backslash; for example, "D:\" gives
				// D:\bridgegate\java\bin\java.
				String processString = installToDrive + "bridgegate\\java\\bin\\java -jar " + installToDrive + "bridgegate\\bin\\wrapper.jar -i "
										+ confFileName;
				executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_BRIDGEGATE_AS2_SERVICE"), InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
				Utils.restoreConfiguration(confFileName);
				// executeProcess reads the install command's output streams to their end before
				// returning, so NET START is issued only after the service install command has
				// finished writing.
				processString = "NET START \"BridgeGate AS2 Server\"";
				executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_STARTING_BRIDGEGATE_AS2_SERVICE"), InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
				
			} catch (FileNotFoundException e) {
				append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_AS2_SERVICE") + "\r\n" + InstallerLocalizedText.getLocalizedString("LBL_PLEASE_INSTALL_BG_SERVER_FIRST"));
			} catch (Exception e) {
				// Other failures are printed to the console, and they are shown to the user only
				// when the exception carries a message.
				e.printStackTrace();
				if(e.getMessage() != null)
					append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_AS2_SERVICE"));
			}
		}
		else
			append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_INSTALL_AS2_SERVICE") + "\r\n");
		
		append(InstallerLocalizedText.getLocalizedString("LOG_FINISH_BG_AS2_INSTALL"));
		append(InstallerLocalizedText.getLocalizedString("LBL_PLEASE_CONFIGURE_AS2_SERVER"));
		if (informOfPortUseError)
			append(portUseErrorMessage);
		
		// AS2_COMPLETE is set in the shared map even when the service install failed, so it
		// records that this step ran, not that it succeeded.
		props.put("AS2_COMPLETE", "TRUE");
		display.asyncExec(() -> {						
			// INSTALL_CLIENT decides which button is enabled: Next leads to the workbench wizard,
			// and Finish leads to the final Installer screen.
			if ("TRUE".equals(props.get("INSTALL_CLIENT"))) {
				btnNext.setEnabled(true);
				append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_NEXT_TO_CONTINUE"));
			} 
			else {
				btnFinish.setEnabled(true);
				append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_CLICK_FINISH"));
			}						
		});				
	}


	/**
	 * @param processString
	 * @param beginningStatus
	 * @param endingStatus
	 * @throws Exception
	 */
	private void executeProcess(String processString, String beginningStatus, String endingStatus) throws Exception {
		// Runs the command, then reads stdout to its end before reading stderr. Lines from each
		// stream are joined with no separator and shown as one block, and any exception from exec
		// or from reading is passed up to the caller.
		System.out.println("Executing " + processString);
		append(processString);
		Runtime r = Runtime.getRuntime();
		// Runtime.exec(String) splits the command on whitespace, so a path containing spaces is
		// broken into separate arguments.
		Process p = r.exec(processString);
		
		DataInputStream stdOut = new DataInputStream(p.getInputStream());
		DataInputStream stdErr = new DataInputStream(p.getErrorStream());
		
		StringBuilder stdOutBuff = new StringBuilder();
		stdOutBuff.append(beginningStatus).append("\r\n");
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
		// When stderr is empty, endingStatus, such as the no-errors text, is shown in its place.
		if (stdErrBuff.length() == 0)
			stdErrBuff.append(endingStatus);
		System.out.println(stdErrBuff.toString());
		append(stdErrBuff.toString());
		procErrRdr.close();
	}	
	
	/**
	 * Can be called from any thread. The status label is updated later through asyncExec, while
	 * the log box is updated through syncExec, so a worker thread waits until the UI thread has
	 * added the text.
	 */
	private void append(final String s) {
		display.asyncExec(() -> lblStatus.setText(s));
		display.syncExec(() -> {
			// The dispose check covers the case where the window closed while a worker's update
			// was still queued.
			if (! txtStatus.isDisposed()) {
				txtStatus.setText(txtStatus.getText() + s + "\r\n");
				// Selecting the last two characters, the appended line break, scrolls the box to
				// the end.
				txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());
			}						
		});
	}
	
   /**
    * Backs up the existing install by renaming its folder, then copies the user data folders back
    * into a new folder at the old path. It returns true only when stopBGServices returned true and
    * the rename succeeded; BG_UPGRADE_DOUPGRADE records the result.
    */
   public boolean doUpgrade() {
			
		boolean upgraded = false;
		// The backup suffix runs from a two-digit year through to seconds and ends with the
		// numeric zone offset, so backups taken in different seconds get distinct names.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmssZ");
		final String bg_version = props.get("BG_XML_VERSION");
	    String appRootDirParam = props.get("DRIVE_LETTER");
	    String appRootDir = "../" ;
		String rootDir = "/bridgegate";
		
		try{
    		if (stopBGServices()) {
    			try{
    				// Without DRIVE_LETTER, the root comes from the BRIDGEGATE_ROOT system
    				// property and then from a fixed default.
    				if(appRootDirParam == null){
								appRootDirParam = System.getProperty("BRIDGEGATE_ROOT");
								if(appRootDirParam == null)
										appRootDirParam = "/bridgegate/";
							}    	
	    			// For example, "D:\" becomes "D:/" and then has rootDir appended. The absolute
	    			// form of the result is stored as BG_INSTALL_LOCATION for the later stages.
	    			appRootDirParam = appRootDirParam.replace('\\', '/');	
					appRootDirParam = appRootDirParam+rootDir;	
					appRootDir = (appRootDirParam);
					File file = new File(appRootDir);
					ServerWizardSession.setAttribute ("BG_INSTALL_LOCATION", file.getAbsolutePath());
					 
					File backupDir = new File(appRootDir+"_"+bg_version+"_"+formatter.format(new Date()));
					ServerWizardSession.setAttribute ("BG_BACKUP_LOCATION", backupDir.getAbsolutePath());	
					
					try{
						// The drive letter is the text before the first colon of the absolute
						// path, for example "D". The command is started with exec but not waited
						// for, so the rename below may begin before it finishes.
						String installToDrive = file.getAbsolutePath().substring(0,file.getAbsolutePath().indexOf(':'));
						
						
						String processString = installToDrive+":\\bridgegate\\utils\\chmod.exe -R 777 "+file.getAbsolutePath();
						System.out.println("Executing " + processString);
						append(processString);
						Runtime r = Runtime.getRuntime();
						r.exec(processString);
					}catch (Exception e) {
						e.printStackTrace();
						if(e.getMessage() != null)
							append(e.getMessage());
					}

					// renameTo moves the whole install tree to the backup path. If it returns
					// false, nothing is copied and UPGRADE_ERROR is set, which makes the UI loop
					// switch to the upgrade wizard.
					boolean success = file.renameTo(backupDir);   
					if(!success){
						append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_FAILED"));
 					}
					
					if (success) {
			 		   append("\r\n\r\n"+ InstallerLocalizedText.getLocalizedString("LBL_BG_BACKUP_COMPLETED") + backupDir.getAbsolutePath());
			 		   upgraded = true;
			 		   // Only these data folders are restored from the backup. Because the rename
			 		   // left nothing at the original path, the install folder is created first if
			 		   // needed.
			 		   String desired_dirs[] = new String[] { "accounts", "FTPServer", "AS2Server", "data_archive", "data_history" , "db_history"};
						try {
							for (int i = 0; i < desired_dirs.length; i++) {
								File srcDir = new File(backupDir.getAbsolutePath() + "\\" + desired_dirs[i]);
								File dstDir = new File(file.getAbsolutePath() + "\\" + desired_dirs[i]);
								
								if (srcDir.exists()) {
									if(!file.exists()){
										file.mkdir();
									}
									ServerWizardSession.copyDirectory(srcDir, dstDir);
									append("\r\n"+InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + dstDir.getAbsolutePath());
								}	
							}			
						} catch (Exception e) {
							e.printStackTrace();
						}
			 	   } else {
			 		   append(InstallerLocalizedText.getLocalizedString("LBL_BACKUP_FAILED"));
			 		  ServerWizardSession.setAttribute ("UPGRADE_ERROR", "TRUE");
			 		   upgraded = false;
			 	   }			
		    	}catch(Exception e){
		    		e.printStackTrace();
		    	}		
    		}
		}catch(Exception e){
			e.printStackTrace();
		}
	// The flag is TRUE after success and cleared otherwise, so a failed upgrade is attempted again
	// if the worker runs once more.
	if(upgraded)
		ServerWizardSession.setAttribute ("BG_UPGRADE_DOUPGRADE", "TRUE");   
	else		
		ServerWizardSession.setAttribute ("BG_UPGRADE_DOUPGRADE", null); 
	
	return upgraded;
	}	
   
	/**
	 * 
	 * Method Name: performExtractOfSetupFiles
	 * 
	 */
	public void performExtractOfSetupFiles() {
		
		// Extracts the setup archives onto the install drive, restores the database folders from
		// the backup on the upgrade path, and grants the service logon right. The buttons stay
		// disabled while this runs.
		display.asyncExec(() -> {
			btnBack.setEnabled(false);
			btnNext.setEnabled(false);
			btnFinish.setEnabled(false);
		});
		
		try {
			File f = new File(".");
			// The working directory becomes the base for every tool and archive path below, so the
			// installer has to be started from the setup folder.
			installFromDrive = f.getAbsolutePath();
			System.out.println("Install directory " + f.getAbsolutePath());
			File testFile = new File(installToDrive + "\\bridgegate");
			System.out.println("Testing writability to: " + testFile.getAbsolutePath());
			// mkdirs doubles as a write test. If the folder still does not exist, Back and Finish
			// are enabled, and the method returns before the extracted flag is set.
			testFile.mkdirs();
			if (! testFile.exists()) {
				InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_WRITE_TO_INSTALL_DRIVE"));
				dt.setNextPlaceHolder(testFile.getAbsolutePath());
				append("\r\n\r\n" + dt.getText());
				display.asyncExec(() -> {
					btnBack.setEnabled(true);
					btnFinish.setEnabled(true);
				});
				return;
			}
			
			
			// cmd /c runs the unzip tool. The -o option overwrites existing files, so a rerun
			// replaces earlier output, and the second archive is extracted over the first.
			String processString = "cmd /c "+installFromDrive+"\\utils\\unzip.exe -o "+installFromDrive+"\\bridgegate.zip -d "+installToDrive;
			executeProcess(processString, "", InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
			
			append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_SETUP_FILES"));
	    	processString = "cmd /c "+installFromDrive+"\\utils\\unzip.exe -o "+installFromDrive+"\\bridgegateW2k.zip -d "+installToDrive;
			executeProcess(processString, "", InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
			
			// If the client installer sits next to the setup, it is copied into the deploy folder
			// in 1 MiB chunks. A copy failure is reported, and the extraction stage continues.
			final File bgClient = new File(installFromDrive+"\\BridgeGate40Client.exe");
			if(bgClient.exists()) {
				append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_EXTRACTING_BG_CLIENT"));
				final byte[] bytes = new byte[1048576];
				int byteCount = 0;
				try(final FileOutputStream os = new FileOutputStream(installToDrive+"\\bridgegate\\jboss\\server\\bridgegate\\deploy\\update.war\\BridgeGate40Client.exe", false);
						final FileInputStream io = new FileInputStream(bgClient)) {
					while((byteCount = io.read(bytes, 0, bytes.length)) > -1)
						os.write(bytes, 0, byteCount);
				} catch(Exception e) {
					append("\r\n\r\n" + InstallerLocalizedText.getLocalizedString("LBL_ERROR_EXT_BG_CLIENT") + " " + e.getMessage() );
				}
			}
				
			final String upgradeTo40 = (String) ServerWizardSession.getAttribute ("UPGRADE_TO_40");
			if("true".equals(upgradeTo40)){
	        	String bgBackupLocation = (String) ServerWizardSession.getAttribute("BG_BACKUP_LOCATION");
	        	String bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
		 	    // On the upgrade path, the freshly extracted database folders are deleted and
		 	    // replaced by the backup copies, so existing data is kept. A failed delete is
		 	    // reported and the copy is still attempted.
		 	    String desired_dirs[] = new String[] { "mysql\\data",  "mysql\\ibdata" , "mysql\\iblogs"};
				try {
					for (int i = 0; i < desired_dirs.length; i++) {
						File srcDir = new File(bgBackupLocation + "\\" + desired_dirs[i]);
						File dstDir = new File(bgInstallLocation + "\\" + desired_dirs[i]);
						
						try{
							if (dstDir.exists()) {
									ServerWizardSession.deleteDirectory(dstDir);
									append("\r\n"+InstallerLocalizedText.getLocalizedString("LBL_BG_40_DIR_DEL") + " " +dstDir.getAbsolutePath());
							}
						}catch(Throwable th) {
							append("\r\n\r\n"+InstallerLocalizedText.getLocalizedString("LBL_ERROR_BG_40_DIR_DEL") + " " + dstDir.getAbsolutePath());
						}
						if (srcDir.exists()) {
							ServerWizardSession.copyDirectory(srcDir, dstDir);
							append("\r\n"+InstallerLocalizedText.getLocalizedString("LBL_BG_ORIGNL_DIR") + dstDir.getAbsolutePath());
						}	
					}			
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
			//Grant the user access to the local account service so that it can logon as local account to start
			//the service
	    	try{
	    		// When RUNAS is set, that account is granted the Windows SeServiceLogonRight so
	    		// that services configured to log on as it can start.
	    		if(props.get("RUNAS") != null){
					processString = installFromDrive + "\\utils\\ntrights.exe -u " + (String) props.get("RUNAS") + " +r SeServiceLogonRight";
					executeProcess(processString, InstallerLocalizedText.getLocalizedString("LBL_GRANTING_USER_LOGON_RIGHT"), InstallerLocalizedText.getLocalizedString("LBL_NO_ERRORS"));
	    		}
			}catch (Exception e) {
				append(InstallerLocalizedText.getLocalizedString("LBL_UNABLE_TO_GRANT_SERVICE_RIGHTS") +  " " + e.getMessage());
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			if(e.getMessage() != null)
				append(""+e.getMessage());
		}
		append("-----" + InstallerLocalizedText.getLocalizedString("LOG_FINISH_UNZIP") + "-----\r\n");
		
		//Now Change Mod Permissions On Bridgegate
		try{
			// The chmod command is started but not waited for. The flag below is set even after
			// reported errors; only the unwritable-drive case returns before reaching it.
			String processString = installToDrive + "\\bridgegate\\utils\\chmod.exe -R 777 "+installToDrive + "\\bridgegate";
			System.out.println("Executing " + processString);
			append(processString);
			Runtime r = Runtime.getRuntime();
			r.exec(processString);
		}catch (Exception e) {
			e.printStackTrace();
			if(e.getMessage() != null)
				append(e.getMessage());
		}
   		
		ServerWizardSession.setAttribute ("BG_UPGRADE_FILESEXTRACTED", "TRUE");  		
	}

    /**
     * Stops the listed Windows services in order using NET STOP. Error output saying a service is
     * not started, does not exist or has an invalid name counts as already stopped. Any other
     * error output causes a 30 second wait and another attempt.
     */
    private boolean stopBGServices() {
		String desired_processes[] = new String[] { "BridgeGate FTP Server", "BridgeGate SFTP Server (SSH)", "BridgeGate AS2 Server", "BridgeGate", "MYSQL"  };
		String s = null;
		Process p = null;
		boolean stoppedAll = true;
    	try{
    		boolean looping = true;    		
    		// loopCnt is declared outside the service loop, so the three retries form one budget
    		// shared by all services rather than three per service.
    		int loopCnt = 0;    		
	        for (int j = 0; j < desired_processes.length; j++) {
	        	boolean stopped = false;
	        	while(looping){
		            System.out.println("attempting to stop "+desired_processes[j]+" process... ");
		            p = Runtime.getRuntime().exec("NET STOP \"" + desired_processes[j]+"\"");
		            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
		            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		            
		            int loopMax = 3;
		            // One character is read from stderr to test whether the command produced any
		            // error output. Retries happen only while loopCnt is below 3.
		            if(stdError.read() > -1 && loopCnt < loopMax){
		                String ln = null;
		                boolean isTerminated = false;
		                while ((ln = stdError.readLine()) != null) {
		                    if(ln.toLowerCase().contains("service is not started") || 
		                    		ln.toLowerCase().contains("service does not exist") || ln.toLowerCase().contains("service name is invalid") ){
		                    	System.out.println(ln);
		                    	isTerminated = true;
		                    	break;
		                    }
		                }
		                if(isTerminated){
		                	stopped = true;
		                	break;
		                }
		                
		    			// cnt is the number of retries left, for example 3 after the first
		    			// failure.
		    			int cnt = loopMax - loopCnt;
			    		System.out.println("couldn't stop the "+desired_processes[j]+" process, tries left: "+cnt);
			    		try {
			    			int sysWaitTime = 30 * 1000;
			    			Thread.sleep(sysWaitTime);
			    		} catch(InterruptedException e) {
			    			e.printStackTrace();
			    		}		    			    		
	                    
	                    loopCnt++;
	                    continue;
	                }	
	                
		            // Once the retries are used up, the remaining error output is printed, and the
		            // outer loop moves on to the next service.
		            if(stdError.read() == -1){		            
			            while ((s = stdInput.readLine()) != null)
			                System.out.println(s);
		            }else{
			    		System.out.println("couldn't stop the "+desired_processes[j]+" process, maximum tries reached...");
			            while ((s = stdError.readLine()) != null)
			                System.out.println(s);
		            }
		            break;
	        	}
	        }          
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    	
    	return stoppedAll;
    }   
}
