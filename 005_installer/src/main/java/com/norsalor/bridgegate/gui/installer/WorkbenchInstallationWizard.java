/*
 * Runs the installer step that launches a separate workbench client installer and then lets the
 * user continue. The constructor builds the window, its buttons, labels and layout, then runs its
 * own SWT event loop until the shell is disposed, so constructing the object blocks the caller.
 * Shared state comes from ServerWizardSession attributes (display, product brand) and the props
 * map, which the install button marks with CLIENT_COMPLETE. Back and Finish dispose this shell and
 * construct a new Installer with the same props; Cancel exits the JVM.
 */
package com.norsalor.bridgegate.gui.installer;

import java.io.File;
import java.util.Map;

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

//============================================================
//					PUBLIC CLASS
//============================================================
public class WorkbenchInstallationWizard 
	 {
	
	Display display;
	Shell shell;
	
	Button btnBack;
	Button btnNext;
	Button btnFinish;
	Button btnCancel;
	
	String resourcePath;
	Map<String,String> props;
	
	public WorkbenchInstallationWizard (Map<String,String> props){
		this.props = props;
		resourcePath = (String) ServerWizardSession.getAttribute("RESOURCE_PATH");
		display = (Display) ServerWizardSession.getAttribute("DISPLAY");

		// The style has no SWT.CLOSE, so the title bar offers no close control and the window is
		// left through its buttons.
		shell = new Shell(display,SWT.BORDER | SWT.TITLE );
		shell.setText( InstallerLocalizedText.getLocalizedString("BG_INSTALLATION") );
		shell.setSize (Installer.shellWinX, Installer.shellWinY);
		shell.setLayout(new FormLayout());
		shell.setImage(ServerWizardSession.imgApplicationIcon);
		
		// The bounds are read after setSize, so centering uses the fixed installer window size.
		Rectangle rect = shell.getBounds();
		int x = Installer.getCenterXofInstaller(rect.width);
		int y = Installer.getCenterYofInstaller(rect.height);
		
		shell.setLocation(x, y);

		btnBack = new Button(shell,SWT.PUSH);
		btnBack.setText(InstallerLocalizedText.getLocalizedString("BTN_BACK"));
		btnBack.setEnabled(false);
		btnBack.addListener
		(
			SWT.Selection,
			event ->
			{
				shell.dispose();
				new Installer(props);
			}
		);

		btnNext = new Button(shell,SWT.PUSH);
		btnNext.setText(InstallerLocalizedText.getLocalizedString("BTN_NEXT"));
		
				
		btnFinish = new Button(shell,SWT.PUSH);
		btnFinish.setText(InstallerLocalizedText.getLocalizedString("BTN_FINISH"));
		// Finish stays disabled until the install button is clicked and INSTALL_MONITOR is not
		// "TRUE".
		btnFinish.setEnabled(false);
		btnFinish.addListener
		(
			SWT.Selection,
			event ->
			{
				shell.dispose();
				new Installer(props);
			}
		);
		
		btnCancel = new Button(shell,SWT.PUSH);
		btnCancel.setText(InstallerLocalizedText.getLocalizedString("BTN_CANCEL"));
		// Cancel ends the whole process with exit status 1 rather than returning to the installer.
		btnCancel.addListener
		(
			SWT.Selection,
			event -> 
				System.exit(1)
		);
				
		btnNext.setEnabled(false);
	
		Label lblMessage = new Label(shell,SWT.CENTER);
		lblMessage.setFont(ServerWizardSession.getDialogTitleFont());
		lblMessage.setBackground(ServerWizardSession.getWhite());
		
		lblMessage.setText(
				InstallerLocalizedText.getLocalizedString("LBL_INSTALLING_CLIENT"));
		
		Label lblMessage2 = new Label(shell,SWT.CENTER);
		lblMessage2.setBackground(ServerWizardSession.getWhite());
		lblMessage2.setText(
				InstallerLocalizedText.getLocalizedString("LBL_TO_INSTALL_CLIENT_CLICK_BUTTON"));
		
		Button btnInstallClient = new Button(shell,SWT.PUSH);
		btnInstallClient.setText(InstallerLocalizedText.getLocalizedString("BTN_START_CLIENT_INSTALL"));
		btnInstallClient.addListener
		(
			SWT.Selection,
			event -> 
			{
				try
				{
					// These steps run before the installer file is looked up, so CLIENT_COMPLETE
					// is set and a forward button is enabled even when the file is missing or the
					// launch throws. INSTALL_MONITOR "TRUE" enables Next; any other value, or
					// none, enables Finish.
					btnInstallClient.setEnabled(false);
					props.put("CLIENT_COMPLETE", "TRUE");
					if ("TRUE".equals(props.get("INSTALL_MONITOR"))) btnNext.setEnabled(true); else btnFinish.setEnabled(true);

					String productBrand = (String)ServerWizardSession.getAttribute("PRODUCT_BRAND");
					// The key is built from the brand, so brand "X" reads WORKBENCH_INSTALLER_X. A
					// null brand yields the key WORKBENCH_INSTALLER_null.
					String clientInstaller = InstallerLocalizedText.getLocalizedString("WORKBENCH_INSTALLER_"+productBrand);
					
					if (clientInstaller == null || clientInstaller.length() == 0) clientInstaller = "BridgeGateWorkbench.exe";
					
					// A relative name resolves against the process working directory.
					File file = new File(clientInstaller);
					if (file.exists() == true)
					{
						ProcessBuilder builder = new ProcessBuilder(file.getAbsolutePath());
						System.out.println("Executing "+builder.toString());
						// waitFor blocks the UI thread until the child installer exits, so this
						// window does not repaint or respond meanwhile.
						builder.start().waitFor();
					}
					else
					{
						MessageBox dlgError = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
						dlgError.setMessage(InstallerLocalizedText.getLocalizedString("ERR_WB_INSTALLER_NOT_FOUND"));
						dlgError.open();
					}
				}
				catch (Exception e)
				{
					// Launch and interrupt failures are only printed; the user sees no dialog.
					e.printStackTrace();
				}
			}
		);
			
		// ---------------- Backdrop ----------------
		Label lblBackdrop = new Label(shell,SWT.NONE);
		lblBackdrop.setImage(ServerWizardSession.imgServerWizard);

		// ---------------- Layout ----------------
		FormData data = null;
		
		data = new FormData();
		// Offset 100 from the 0% edge places the first label 100 pixels from the top.
		data.top = new FormAttachment (0,100);
		data.left = new FormAttachment (0,10);
		lblMessage.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(lblMessage,15);
		data.left = new FormAttachment (0,10);
		lblMessage2.setLayoutData(data);
		

		data = new FormData();
		data.top = new FormAttachment(lblMessage2,55);
		data.left = new FormAttachment (0,100);
		// Attaching the right edge at 100% minus 100 stretches the button with a 100-pixel margin
		// on each side.
		data.right = new FormAttachment(100, -100);
		btnInstallClient.setLayoutData(data);
		
		
		Installer.setButtonsLocations(btnCancel,btnFinish,btnNext,btnBack);
		shell.setDefaultButton(btnNext);
				
		shell.open ();
		// The loop keeps dispatching events until a button handler disposes the shell, and only
		// then does the constructor return.
		while (shell.isDisposed () == false) 
		{
			if (display.readAndDispatch () == false) display.sleep ();
		}
	}
	
	
	private void showButtons()
	{
		boolean showNext = false;
		btnNext.setEnabled(showNext);
	}
	

}
