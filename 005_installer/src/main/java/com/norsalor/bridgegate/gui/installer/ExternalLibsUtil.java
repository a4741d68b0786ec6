/*
 * Fetches an external libraries archive for an install location, unpacks it there and reports each
 * step to the console and, when SWT widgets are given, to a status label and text area.
 * processExtLibs drives the flow. It reads the install location and a done flag from
 * ServerWizardSession, reads the archive name and base URL from conf/external_pin.txt, and
 * downloads into servicepack unless the file is already there. If the download throws, it falls
 * back to the doNotifyManual dialog loop. Once the archive exists it clears ext/lib, unpacks the
 * archive and records the outcome in the session flag. UI work goes through Display.syncExec, so
 * callers block until the widgets are updated.
 */
package com.norsalor.bridgegate.gui.installer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExternalLibsUtil {

	/**
	 * Any of these may be null. append then writes to the console only, and doNotifyManual needs
	 * display and shell to show its dialog.
	 */
	private Display display;
	private Shell shell;
	private Text txtStatus;
	private Label lblStatus;

	public ExternalLibsUtil(Display _display, Shell _shell, Text _txtStatus, Label _lblStatus) {
		display = _display;
		shell = _shell;
		txtStatus = _txtStatus;
		lblStatus = _lblStatus;
	}
	
	/**
	 * Logs the message and then the full stack trace. Any failure while formatting is printed to
	 * stderr and swallowed.
	 */
	void append(Exception e)
	{
		try
		{
			append(e.getMessage(), false);
	        StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        e.printStackTrace(pw);
	        append(sw.toString() + "\n", false);
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

	void append(String s)
	{
		append(s, false);
	}
	
	/**
	 * When isError is set, the whole text area turns dark red, not just this line, and this method
	 * never sets the colour back.
	 */
	void append(final String s, boolean isError)
	{
		System.out.println(s);
		if (display == null || display.isDisposed())
			return;

		display.syncExec(() -> {
			if (lblStatus != null && !lblStatus.isDisposed())
				lblStatus.setText(s.trim());
			
			if (txtStatus == null || txtStatus.isDisposed()) 
				return;
			txtStatus.setText(txtStatus.getText() + s + "\r\n");
			// Selecting the trailing CRLF moves the caret to the end, which keeps the newest line
			// in view.
			txtStatus.setSelection(txtStatus.getText().length() - 2, txtStatus.getText().length());
			
			if (isError)
			{
				txtStatus.setForeground(display.getSystemColor(SWT.COLOR_DARK_RED));
			}
		});

	}
	
	/*
	 * Downloads the external libraries archive into the servicepack directory when it is missing
	 * (asking the user to place it there by hand if the download fails), then unpacks it into the
	 * install location.
	 */
	protected void processExtLibs() {
		String bgInstallLocation = "";
		String extLibName = "";
		try {
			bgInstallLocation = (String) ServerWizardSession.getAttribute("BG_INSTALL_LOCATION");
			String extLibsProcessed = (String) ServerWizardSession.getAttribute("EXT_LIBS_PROCESSED");

			// The flag is TRUE only after a successful unpack, and it is set to FALSE on failure,
			// so a later call retries in that case.
			if (!"TRUE".equalsIgnoreCase(extLibsProcessed) && bgInstallLocation != null)
			{
				bgInstallLocation = Utils.makePathConsistant(bgInstallLocation);
				File installLoc = new File(bgInstallLocation);
				Path path = installLoc.toPath();
				
				InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_PATH"));
				dt.setNextPlaceHolder(path.toString());
				append(dt.getText());
				
				File svcPkDir = new File(bgInstallLocation + File.separator + "servicepack");
				if (!svcPkDir.exists())
					svcPkDir.mkdirs();
				
				Properties props = new Properties();
				// A missing or unreadable properties file throws here and is handled by the outer
				// catch, which logs FAIL_LAST with an empty archive name.
				try (FileInputStream fis = new FileInputStream(Utils.makePathConsistant(path.toString() + "/conf/external_pin.txt")))
				{
					props.load(fis);
				};
				
				extLibName = props.getProperty("externallibs.filename");
				String extUrl = props.getProperty("externallibs.url");
				String svcPackDirPath = Utils.makePathConsistant(svcPkDir.getAbsolutePath());

				String urlPath = extUrl + (extUrl != null && !extUrl.endsWith("/") ? "/" : "") + extLibName;
				final String finalExtLibName = extLibName;
				File extLibsJar = new File(svcPackDirPath + File.separator + extLibName);

				if (extLibsJar.exists())
				{
					// no-op -- continue below
				}

				try {
					if (extLibsJar.exists())
					{
						dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_ALREADY_FND"));
						dt.setNextPlaceHolder(urlPath);
						append(dt.getText());
					}
					else
					{
						dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_ATTEMPT_DWNLD"));
						dt.setNextPlaceHolder(urlPath);
						append(dt.getText());
						append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_LENGTHY"));
						append(" ");

						URL website = new URL(urlPath);
					    try (InputStream in = website.openStream();
					    		FileOutputStream fos = new FileOutputStream(svcPackDirPath + File.separator + finalExtLibName) )
					    {
					    	// Copies in 1 MiB chunks straight into the final file name. read
					    	// returns -1 at end of stream, which ends the loop.
					    	byte[] bytes = new byte[1048576];
					    	int byteCount;

				    		while ((byteCount = in.read(bytes, 0, 1048576)) > -1)
				    		{
				    			fos.write(bytes, 0, byteCount);
				    		}
					    }
					}
				} 
				catch (Exception ex)
				{
					dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_DWNLD_FAIL"));
					dt.setNextPlaceHolder(urlPath);
					append(dt.getText());
					doNotifyManual(urlPath, extLibsJar);
				}
				finally
				{
					// Runs whether the download succeeded, failed or was skipped, and checks only
					// that the file exists. A file the user copied in during the manual dialog is
					// therefore picked up here too.
					if (extLibsJar.exists()) 
					{
						dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_SUCCESS"));
						dt.setNextPlaceHolder(extLibsJar.getAbsolutePath());
						dt.setNextPlaceHolder(extLibsJar.length() + "");
						append(dt.getText());
						
						// Clearing ext/lib first keeps files from an earlier unpack from sitting
						// beside the new ones. It also recreates the folder that unzipFile writes
						// its marker file into.
						removeOldExtLibs(path.toFile());
						// An IOException from unzipping leaves the flag unset and is reported by
						// the outer catch.
						unzipFile(extLibsJar, path.toFile());
						
						ServerWizardSession.setAttribute("EXT_LIBS_PROCESSED", "TRUE");
						
					}
					else
					{
						dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_DWNLD_FAIL_LOC"));
						dt.setNextPlaceHolder(extLibsJar.getAbsolutePath());
						append(dt.getText());

						ServerWizardSession.setAttribute("EXT_LIBS_PROCESSED", "FALSE");
					}
				}
			}	
		}
		catch (Exception ex)
		{
			InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_FAIL_LAST"));
			dt.setNextPlaceHolder(extLibName);
			append(dt.getText());
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Runs a modal loop on the UI thread that reopens the warning box each time OK is pressed and
	 * rechecks for the file. The loop stops once the file exists or after the fifth attempt. Trace
	 * without the file: press 1 swaps in an error-icon box with a notify message, presses 2 and 3
	 * reuse it, press 4 changes the text to the last warning, and press 5 logs the failure with
	 * count 5.
	 */
	private void doNotifyManual(final String urlPath, final File extLibsJar)
	{
		append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_NOTIFY"));
		try {
			display.syncExec(() -> {

				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				box.setText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_TITLE"));
				InstallerDynamicText dt1 = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_MSG"));
				dt1.setNextPlaceHolder(urlPath);
				dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());
				box.setMessage(dt1.getText());

				boolean closeBox = false;
				int counter = 0;
				while (!closeBox)
				{
					counter ++;
					int result = box.open();
					
					if (result == SWT.CANCEL)
					{
						shell.dispose();
						continue;
					}
					
					if (extLibsJar.exists() || counter == 5)
					{
						closeBox = true;
						if (extLibsJar.exists())
						{
							dt1 = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_SUCCESS"));
							dt1.setNextPlaceHolder(extLibsJar.getAbsolutePath());
							dt1.setNextPlaceHolder(extLibsJar.length() + "");
							append(dt1.getText());
						}
						else
						{
							dt1 = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_FAIL_X_TIMES"));
							dt1.setNextPlaceHolder(extLibsJar.getAbsolutePath());
							dt1.setNextPlaceHolder(counter + "");
							append(dt1.getText());

							dt1 = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_NOTE"));
							dt1.setNextPlaceHolder(urlPath);
							dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());
							// The grandparent of the archive is the install root, because the
							// archive lives in root/servicepack.
							String bgRoot = Utils.makePathConsistant(extLibsJar.getParentFile().getParentFile().getAbsolutePath());
							dt1.setNextPlaceHolder(bgRoot);
							dt1.setNextPlaceHolder(Utils.makePathConsistant(bgRoot + File.separator + "ext" + File.separator));
							append(dt1.getText());
						}
					}
					else
					{
						if (counter == 1)
						{
							box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK | SWT.CANCEL);
							box.setText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_TITLE"));
							dt1 = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_NOTIFY_MSG"));
							dt1.setNextPlaceHolder(urlPath);
							dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());
							box.setMessage(dt1.getText());
						}
						else if (counter == 4)
						{
							dt1 = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_NOTIFY_LAST_MSG"));
							dt1.setNextPlaceHolder(urlPath);
							dt1.setNextPlaceHolder(extLibsJar.getParentFile().getAbsolutePath());
							box.setMessage(dt1.getText());
						}
						append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_MANUAL_DIALOG_RESUME"));
					}
				}
			});
			
		} catch (Exception ex)
		{
			append("Exception deleting old external jars file " + ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	private void removeOldExtLibs(File target) {

		// Files.walk below also yields this directory itself, so ext/lib is deleted as well as its
		// contents.
		File webappTarget = new File(target, "/ext/lib");
		
		try
		{
			if (webappTarget.exists()) 
			{
				InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_DEL"));
				dt.setNextPlaceHolder(webappTarget.getAbsolutePath());
				append(dt.getText());
				
				try(Stream<Path> walk = Files.walk(webappTarget.toPath())) {
				    // Reverse path order puts children before their parents, so each directory is
				    // already empty when its turn comes.
				    walk.sorted(Comparator.reverseOrder())
				        .map(Path::toFile)
				        .peek(System.out::println)
				        .forEach(File::delete);					
				}
			}
		} catch (Exception ex)
		{
			append("Exception deleting old external jars file " + ex.getMessage());
			ex.printStackTrace();
		} 
		finally 
		{
			// Recreates ext/lib whether or not it existed before or the deletion failed.
			webappTarget.mkdirs();
		}
		
	}
	
	/**
	 * Throws on any read or write error after logging it. Entries written before the error stay on
	 * disk.
	 */
	private void unzipFile(File _file, File target) throws IOException {
		
		InstallerDynamicText dt = new InstallerDynamicText(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_UNZIP"));
		dt.setNextPlaceHolder(_file.getAbsolutePath());
		dt.setNextPlaceHolder(target.getAbsolutePath());
		append(dt.getText());

		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(_file)))
		{
			byte[] buffer = new byte[1048576];
			Path targetPath = target.getCanonicalFile().toPath();
			
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				String fileName = entry.getName();
				File newFile = new File(target, fileName);
				// Compares canonical paths, so an entry such as "../x" that resolves outside the
				// target aborts the whole unpack with an IOException.
				if (!newFile.getCanonicalFile().toPath().startsWith(targetPath))
				{
					throw new IOException("Entry is outside of the target directory: " + fileName);
				}
			
				if (entry.isDirectory()) 
				{
					if (!newFile.exists())
					{
						append("Creating directory: " + newFile.getAbsolutePath());
						newFile.mkdirs();
					}
				}
				else
				{
					// Parent folders are created explicitly because file entries can arrive
					// without their directory entries.
					new File(newFile.getParent()).mkdirs();
					
					append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_XPLOD") + newFile.getAbsolutePath());
					try (FileOutputStream fos = new FileOutputStream(newFile))
					{
						int len;
				    	// ZipInputStream.read stops at the end of the current entry, so each file
				    	// gets only its own bytes.
				    	while ((len = zip.read(buffer)) > 0) 
				    	{
				    		fos.write(buffer, 0, len);
				    	}
					}
					catch (IOException e)
					{
						append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_XPLOD") + newFile.getAbsolutePath());
						append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_XPLOD_ERR") + entry.getName() + ":" + e.getMessage());
						throw e;
					}
				}
			}
		} catch (FileNotFoundException e)
		{
			append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_FAIL") + _file.getAbsolutePath());
			throw e;
		} catch (IOException e)
		{
			append(InstallerLocalizedText.getLocalizedString("LBL_EXT_JARS_FAIL_READ") + _file.getAbsolutePath() + ":" + e.getMessage(), true);
			append(e);
			throw e;
		}
		finally 
		{
			try {
				// Runs even when unpacking failed. For an archive named "External-libs.zip" it
				// creates ext/lib/External-libs.zip.txt, and names without "external" in any case
				// get no marker.
				if (_file != null && _file.getName().toLowerCase().contains("external"))
				{
					File jarsVerFile = new File(Utils.makePathConsistant(target.getAbsolutePath() + "/ext/lib"), _file.getName() + ".txt");
					if (!jarsVerFile.exists()) 
					{
						jarsVerFile.createNewFile();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
