package com.norsalor.bridgegate.gui.screen.save;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the warnings a save gave (the items that could not be saved). While it is open the
 * session holds it as "WARNING_DIALOG_VISIBLE", so that a second save brings it to the front
 * instead of opening another. The constructor returns when the dialog is closed.
 */
public class WarningsDialog
{
	Shell shell;

	public WarningsDialog(List<String> warnings)
	{
		Display display = Session.getDisplay();
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_WARNINGS_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Text txtWarnings = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		txtWarnings.setBackground(Session.getWhite());
		txtWarnings.setText(String.join("\r\n", warnings));
		txtWarnings.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Button btnClose = new Button(shell, SWT.PUSH);
		btnClose.setText(LocalizedText.getLocalizedString("BTN_CLOSE"));
		btnClose.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		btnClose.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnClose);
		shell.addListener(SWT.Dispose, event -> Session.setAttribute("WARNING_DIALOG_VISIBLE", null));

		shell.setSize(420, 300);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		Session.setAttribute("WARNING_DIALOG_VISIBLE", this);
		shell.open();
		Utils.changeStyles(shell);
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * Brings the open dialog to the front.
	 */
	public void setFocus()
	{
		if (!shell.isDisposed())
		{
			shell.forceActive();
			shell.setFocus();
		}
	}
}
