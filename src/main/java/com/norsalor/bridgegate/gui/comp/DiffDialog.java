package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows the comparison of two revisions of a template: the HTML page at htmlPath (made from the
 * diff pattern with both texts filled in) in a browser, or its text when the machine has no
 * browser engine. The constructor returns when the dialog is closed.
 */
public class DiffDialog
{
	Shell shell;

	public DiffDialog(String htmlPath)
	{
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new FillLayout());
		File page = new File(htmlPath);
		try
		{
			Browser browser = new Browser(shell, SWT.NONE);
			browser.setUrl(page.toURI().toString());
		}
		catch (SWTError e)
		{
			Log.warn(DiffDialog.class, "No browser for " + htmlPath + ": " + e.getMessage());
			Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
			try
			{
				text.setText(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
			}
			catch (Exception ex)
			{
				text.setText(htmlPath + ": " + ex.getMessage());
			}
		}
		shell.setSize(900, 650);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}
}
