package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a regular expression and its replacement, and tries them on a sample: the result is the
 * sample with every match replaced, or with matchGroup 0 or more the text of that group of the
 * first match. OK writes both back into the texts they came from (telling their listeners, as if
 * the user left them); the dialog is modal and returns when it is closed.
 */
public class RegularExpressionDialog
{
	final Shell shell;
	final Text txtExpression;
	final Text txtReplacement;
	final Text txtSample;
	final Text txtResult;
	private final int matchGroup;

	public RegularExpressionDialog(final Text expression, final Text replacement, int matchGroup, Shell parent)
	{
		this.matchGroup = matchGroup;
		Shell owner = (parent != null) ? parent : (Shell) Session.getAttribute("SHELL");
		shell = new Shell(owner, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(LocalizedText.getLocalizedString("TIT_REGULAR_EXPRESSION"));
		shell.setLayout(new GridLayout(2, false));

		txtExpression = createRow("LBL_REGULAR_EXPRESSION", expression.getText());
		txtReplacement = createRow("LBL_REPLACEMENT_VAL.", replacement.getText());
		txtSample = createRow("LBL_SAMPLE_DATA", "");
		txtResult = createRow("LBL_RESULT", "");
		txtResult.setEditable(false);

		Button btnTest = new Button(shell, SWT.PUSH);
		btnTest.setText(LocalizedText.getLocalizedString("BTN_TEST"));
		btnTest.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
		btnTest.addListener(SWT.Selection, event -> txtResult.setText(test()));

		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText(LocalizedText.getLocalizedString("BTN_OK"));
		btnOk.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		btnOk.addListener(SWT.Selection, event -> {
			expression.setText(txtExpression.getText());
			replacement.setText(txtReplacement.getText());
			expression.notifyListeners(SWT.FocusOut, new Event());
			replacement.notifyListeners(SWT.FocusOut, new Event());
			shell.dispose();
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnOk);

		Utils.changeStyles(shell);
		shell.setSize(480, 260);
		shell.setLocation(XMLEditor.getCenterXofWorkbench(480), XMLEditor.getCenterYofWorkbench(260));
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

	private Text createRow(String key, String value)
	{
		Label label = new Label(shell, SWT.NONE);
		label.setText(LocalizedText.getLocalizedString(key));
		Text text = new Text(shell, SWT.BORDER);
		text.setText(value == null ? "" : value);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	/**
	 * The sample with the expression applied; the error of an expression that is no valid one.
	 */
	String test()
	{
		try
		{
			Matcher matcher = Pattern.compile(txtExpression.getText()).matcher(txtSample.getText());
			if (matchGroup < 0)
			{
				return matcher.replaceAll(txtReplacement.getText());
			}
			if (matcher.find() && matchGroup <= matcher.groupCount())
			{
				return String.valueOf(matcher.group(matchGroup));
			}
			return LocalizedText.getLocalizedString("LBL_NO_MATCH");
		}
		catch (IndexOutOfBoundsException | IllegalArgumentException e)
		{
			return e.getMessage();
		}
	}
}
