/*
 * Builds a two-column dialog: the icon spans two rows beside the caption and message, and a row of
 * five equal buttons sits below. Text, caption and message must be set before open, which makes a
 * fresh shell on each call, runs a nested event loop and returns the value stored by the button
 * pressed. Each button's listener writes its value into result and then disposes the shell, which
 * ends the loop.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A question asked for each of several files: open returns YES (1), YES_TO_ALL (2), NO (3),
 * NO_TO_ALL (4) or CANCEL (5, also when the box is closed). The image is shown beside the
 * caption and message; without one, the system icon of the style is.
 */
public class CustomMessageBox1
{
	public static final int YES = 1;
	public static final int YES_TO_ALL = 2;
	public static final int NO = 3;
	public static final int NO_TO_ALL = 4;
	public static final int CANCEL = 5;

	private final Shell parent;
	private final int style;
	private final Image image;
	private String text = "";
	private String messageCaption = "";
	private String message = "";
	/**
	 * Reset to CANCEL at every open, so closing the box without a button, or a second call, never
	 * returns an earlier answer.
	 */
	private int result = CANCEL;

	public CustomMessageBox1(Shell parent, int style, Image image)
	{
		this.parent = parent;
		this.style = style;
		this.image = image;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setMessageCaption(String messageCaption)
	{
		this.messageCaption = messageCaption;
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
		// Masking the style keeps only the icon bits, so a style such as SWT.ICON_QUESTION |
		// SWT.YES | SWT.NO still yields the question image.
		lblIcon.setImage((image != null) ? image : shell.getDisplay().getSystemImage(style & (SWT.ICON_ERROR
				| SWT.ICON_INFORMATION | SWT.ICON_QUESTION | SWT.ICON_WARNING | SWT.ICON_WORKING)));
		// Spanning two rows keeps the icon beside both the caption and the message.
		lblIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));

		Label lblCaption = new Label(shell, SWT.WRAP);
		lblCaption.setText(messageCaption);
		lblCaption.setFont(Session.getDialogDescriptionFont());
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The 420-pixel width hint makes the wrapping labels break long text into lines instead of
		// widening the dialog.
		data.widthHint = 420;
		lblCaption.setLayoutData(data);

		Label lblMessage = new Label(shell, SWT.WRAP);
		lblMessage.setText(message);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 420;
		lblMessage.setLayoutData(data);

		Composite buttons = new Composite(shell, SWT.NONE);
		// Five equal columns, one per button, so every button takes the width of the widest label.
		buttons.setLayout(new GridLayout(5, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 2, 1));
		addButton(shell, buttons, "BTN_YES", YES);
		addButton(shell, buttons, "BTN_YES_TO_ALL", YES_TO_ALL);
		addButton(shell, buttons, "BTN_NO", NO);
		addButton(shell, buttons, "BTN_NO_TO_ALL", NO_TO_ALL);
		addButton(shell, buttons, "BTN_CANCEL", CANCEL);

		shell.pack();
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		result = CANCEL;
		shell.open();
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
		// Yes is the default button, so Enter answers Yes.
		if (value == YES)
		{
			shell.setDefaultButton(button);
		}
	}
}
