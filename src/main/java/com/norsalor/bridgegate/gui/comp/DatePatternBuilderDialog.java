package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog for editing a date pattern (SimpleDateFormat), tried on the current time. On OK the
 * pattern is copied back into the requesting text and into the target the dialog type names: the
 * pattern an outbound field writes its date with, or the pattern its inbound date is read with.
 * The constructor returns when the dialog is closed.
 */
public class DatePatternBuilderDialog
{
	/** The target is an outbound field; the pattern is the one its date is written with. */
	public static final int OUTBOUND_FIELD = 2;
	/** The target is an outbound field; the pattern is the one its inbound date is read with. */
	public static final int OUTBOUND_FIELD_INBOUND_PATTERN = 6;

	final Shell shell;
	final Text txtPattern;
	final Text txtTestResult;
	private final int type;

	public DatePatternBuilderDialog(final Text requestor, int dialogType, final Object target)
	{
		this.type = dialogType;
		shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_DATE_PATTERN_BUILDER"));
		shell.setLayout(new GridLayout(2, false));

		Label lblPattern = new Label(shell, SWT.NONE);
		lblPattern.setText(LocalizedText.getLocalizedString("LBL_DATE_FORMAT"));
		txtPattern = new Text(shell, SWT.BORDER);
		txtPattern.setText(requestor.getText());
		txtPattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label lblResult = new Label(shell, SWT.NONE);
		lblResult.setText(LocalizedText.getLocalizedString("LBL_TEST_RESULTS"));
		txtTestResult = new Text(shell, SWT.BORDER | SWT.READ_ONLY);
		txtTestResult.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtPattern.addListener(SWT.Modify, event -> txtTestResult.setText(test(new Date())));
		txtTestResult.setText(test(new Date()));

		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText(LocalizedText.getLocalizedString("BTN_OK"));
		btnOk.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		btnOk.addListener(SWT.Selection, event -> {
			requestor.setText(txtPattern.getText());
			save(target);
			shell.dispose();
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnOk);

		Utils.changeStyles(shell);
		shell.setSize(420, 150);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(420), XMLEditor.getCenterYofWorkbench(150));
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	/**
	 * The date formatted with the pattern; the error of a pattern that is no valid one.
	 */
	String test(Date date)
	{
		try
		{
			return new SimpleDateFormat(txtPattern.getText()).format(date);
		}
		catch (IllegalArgumentException e)
		{
			return e.getMessage();
		}
	}

	void save(Object target)
	{
		if (type == OUTBOUND_FIELD)
		{
			((Field) target).setPattern(txtPattern.getText());
		}
		else if (type == OUTBOUND_FIELD_INBOUND_PATTERN)
		{
			((Field) target).setInboundPattern(txtPattern.getText());
		}
	}
}
