/*
 * Logs a throwable, then builds an SWT dialog holding its printed stack trace and runs a nested
 * event loop until that dialog is disposed. The display and the parent window come from the
 * session attributes "DISPLAY" and "SHELL". The constructor chooses the thread, and open builds
 * and runs the dialog, so all widget work happens on the display's own thread.
 */
package com.norsalor.bridgegate.gui;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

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
 * The Workbench client's error dialog: shows a throwable's stack trace in a modal dialog over the
 * main window and returns when the user closes it. The throwable is also written to the log.
 * Called from another thread, it opens the dialog on the user interface thread and waits.
 */
public class ExceptionScreen
{
	/**
	 * The dialog window, set by open; the OK button disposes it, which ends open's loop.
	 */
	Shell shell;

	public ExceptionScreen(final Throwable e)
	{
		// The log entry is written before any display check, so the throwable is recorded even
		// when no dialog can be shown.
		Log.error(ExceptionScreen.class, String.valueOf(e), e);

		final Display display = (Display) Session.getAttribute("DISPLAY");
		// With no display in the session, or one already disposed, nothing more is done and the
		// constructor returns at once.
		if (display == null || display.isDisposed())
		{
			return;
		}
		// Display.getCurrent is null on a thread without a display, so any thread but the user
		// interface thread goes through syncExec, which blocks the caller until open, event loop
		// included, has returned.
		if (Display.getCurrent() != display)
		{
			display.syncExec(new Runnable()
			{
				public void run()
				{
					open(display, e);
				}
			});
		}
		else
		{
			open(display, e);
		}
	}

	private void open(Display display, Throwable e)
	{
		// The trace is printed into a string buffer so the whole text, causes included, can be put
		// into the read-only text box.
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace, true));

		Shell parent = (Shell) Session.getAttribute("SHELL");
		// Without a live main window the dialog becomes a top-level shell on the display instead
		// of a child, so it can still appear.
		if (parent != null && !parent.isDisposed())
		{
			shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		}
		else
		{
			shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		}
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setSize(554, 335);
		// The fixed 554 by 335 size is read back before centring, since the centring methods take
		// the dialog's own width and height.
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_EXCEPTION_TIT"));

		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_EXCEPTION_DESC"));

		Label lblBlueSwoosh = new Label(shell, SWT.NONE);
		lblBlueSwoosh.setImage(ImageManager.imgBlueSwoosh);

		Label lblBlackLine = new Label(shell, SWT.NONE);
		lblBlackLine.setImage(ImageManager.imgBlackLine);

		Label lblError = new Label(shell, SWT.NONE);
		lblError.setText(LocalizedText.getLocalizedString("LBL_ERR_DET"));

		Text txtError = new Text(shell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER | SWT.READ_ONLY);
		txtError.setText(trace.toString());

		Button btnDone = new Button(shell, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_OK"));
		btnDone.addListener(SWT.Selection, event -> shell.dispose());

		shell.setLayout(new FormLayout());

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		// The swoosh image is pinned 47 pixels left of the right edge; the title and description
		// stop at the same offset so they do not run under it.
		data.left = new FormAttachment(100, -47);
		data.height = 40;
		lblBlueSwoosh.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, -47);
		data.height = 20;
		lblTitle.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblTitle, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, -47);
		data.height = 20;
		lblDescription.setLayoutData(data);

		data = new FormData();
		// The black line hangs under the 40-pixel swoosh, so it sits at y=40 across the full
		// width, ending the header at 45.
		data.top = new FormAttachment(lblBlueSwoosh, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 5;
		lblBlackLine.setLayoutData(data);

		data = new FormData();
		// The error label starts at a fixed 65 pixels, 20 below the 45-pixel header.
		data.top = new FormAttachment(0, 65);
		data.left = new FormAttachment(0, 10);
		lblError.setLayoutData(data);

		data = new FormData();
		// The trace box grows with the dialog: 10 pixels below the label, 10 from each side and 35
		// above the bottom, which leaves room for the 22-pixel button set 25 from the bottom and
		// 75 from the right.
		data.top = new FormAttachment(lblError, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.bottom = new FormAttachment(100, -35);
		txtError.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(100, -25);
		data.left = new FormAttachment(100, -75);
		data.height = 22;
		data.width = 70;
		btnDone.setLayoutData(data);

		shell.setDefaultButton(btnDone);
		shell.open();
		// This loop dispatches events for the whole application until OK or the close box disposes
		// the dialog, so open, and with it the constructor, returns only then.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}
}
