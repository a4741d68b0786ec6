/*
 * Builds a modal two-column box holding a system icon, a wrapped message and three localized
 * buttons. It then runs its own event loop until the shell is disposed and returns the choice.
 * Call setText and setMessage before open. Each button's listener writes its value into the shared
 * result field and disposes the shell, which ends the loop in open.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether an item dropped on another workflow group is moved or copied there: open returns
 * MOVE (1), COPY (2) or CANCEL (3, also when the box is closed).
 */
public class CustomMessageBox2
{
	public static final int MOVE = 1;
	public static final int COPY = 2;
	public static final int CANCEL = 3;

	private final Shell parent;
	private final int style;
	private String text = "";
	private String message = "";
	private int result = CANCEL;

	public CustomMessageBox2(Shell parent, int style)
	{
		this.parent = parent;
		this.style = style;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public int open()
	{
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(text);
		shell.setLayout(new GridLayout(2, false));

		Label lblIcon = new Label(shell, SWT.NONE);
		// Only the icon bits of style reach getSystemImage; any other style bits passed to the
		// constructor are masked off here.
		lblIcon.setImage(shell.getDisplay().getSystemImage(style & (SWT.ICON_ERROR | SWT.ICON_INFORMATION
				| SWT.ICON_QUESTION | SWT.ICON_WARNING | SWT.ICON_WORKING)));

		Label lblMessage = new Label(shell, SWT.WRAP);
		lblMessage.setText(message);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// With SWT.WRAP, the width hint makes long messages break onto new lines at 360 pixels
		// instead of widening the box to the full message length.
		data.widthHint = 360;
		lblMessage.setLayoutData(data);

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(3, true));
		// The button row spans both shell columns and is pushed to the right end beneath the icon
		// and message.
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		addButton(shell, buttons, "BTN_MOVE", MOVE);
		addButton(shell, buttons, "BTN_COPY", COPY);
		addButton(shell, buttons, "BTN_CANCEL", CANCEL);

		shell.pack();
		Rectangle rect = shell.getBounds();
		// The shell is packed first so its bounds are its real size; those bounds are then centred
		// on the workbench.
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		// Reset before each opening, so closing with the title-bar box reports CANCEL rather than
		// a choice left over from an earlier call of open.
		result = CANCEL;
		shell.open();
		// Nested event loop: open blocks here until a button listener or the close box disposes
		// the shell.
		while (!shell.isDisposed())
		{
			if (!shell.getDisplay().readAndDispatch())
			{
				shell.getDisplay().sleep();
			}
		}
		return result;
	}

	private void addButton(final Shell shell, Composite buttons, String key, final int value)
	{
		Button button = new Button(buttons, SWT.PUSH);
		button.setText(LocalizedText.getLocalizedString(key));
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, event -> {
			result = value;
			shell.dispose();
		});
		// MOVE is the default button, so pressing Enter chooses move.
		if (value == MOVE)
		{
			shell.setDefaultButton(button);
		}
	}
}
