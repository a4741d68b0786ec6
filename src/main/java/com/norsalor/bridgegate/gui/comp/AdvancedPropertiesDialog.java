package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The advanced properties of an outbound field: what the field must hold and where its value is
 * also written (required, report, log, response), how XML and numbers are written (escaping,
 * padding, rounding to a precision, the pattern, built in the number pattern builder). The button
 * that opened the dialog carries the type of the inbound field mapped ("INBOUND_TYPE"), which the
 * dialog shows; OK writes the properties into the field and the count of those set onto the button.
 * The dialog is modal and returns when closed.
 */
public class AdvancedPropertiesDialog
{
	/** The check boxes: template key and label key. */
	private static final String[][] OPTIONS = { { "REQUIRED", "BTN_REQUIRED" }, { "REPORT_FIELD", "BTN_REPORT_FIELD" },
			{ "LOG_FIELD", "BTN_LOG_FIELD" }, { "WRITE_TO_RESPONSE", "BTN_WRITE_TO_RESPONSE" },
			{ "DONT_ESCAPE_XML", "BTN_DONT_ESCAPE_XML" }, { "PAD_NUMERIC_DATA", "BTN_PAD_NUMERIC_DATA" },
			{ "ROUND", "BTN_ROUND" } };

	final Shell shell;
	final Map<String, Button> options = new LinkedHashMap<String, Button>();
	final Text txtPrecision;
	final Text txtPattern;

	public AdvancedPropertiesDialog(int style, final Field field, final Button button)
	{
		shell = new Shell((Shell) Session.getAttribute("SHELL"), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | style);
		shell.setText(LocalizedText.getLocalizedString("BTN_ADVANCED_PROPERTIES"));
		shell.setLayout(new GridLayout(2, false));

		Object inboundType = button.getData("INBOUND_TYPE");
		Label lblInboundType = new Label(shell, SWT.NONE);
		lblInboundType.setText(LocalizedText.getLocalizedString("LBL_INBOUND_TYPE") + " "
				+ (inboundType == null ? "" : LocalizedText.getLocalizedString(inboundType.toString())));
		lblInboundType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Map attribs = field.getTemplateAttribs();
		for (String[] option : OPTIONS)
		{
			Button check = new Button(shell, SWT.CHECK);
			check.setText(LocalizedText.getLocalizedString(option[1]));
			Object value = attribs.get(option[0]);
			check.setSelection("TRUE".equalsIgnoreCase(String.valueOf(value)) || "Y".equalsIgnoreCase(String.valueOf(value)));
			check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			options.put(option[0], check);
		}
		Label lblPrecision = new Label(shell, SWT.NONE);
		lblPrecision.setText(LocalizedText.getLocalizedString("LBL_PRECISION"));
		txtPrecision = new Text(shell, SWT.BORDER);
		txtPrecision.setText(field.getPrecision() == null ? "" : field.getPrecision());
		txtPrecision.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label lblPattern = new Label(shell, SWT.NONE);
		lblPattern.setText(LocalizedText.getLocalizedString("LBL_PATTERN"));
		Composite patternRow = new Composite(shell, SWT.NONE);
		patternRow.setLayout(new GridLayout(2, false));
		patternRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtPattern = new Text(patternRow, SWT.BORDER);
		txtPattern.setText(field.getPattern() == null ? "" : field.getPattern());
		txtPattern.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button btnPattern = new Button(patternRow, SWT.PUSH);
		btnPattern.setText("...");
		btnPattern.addListener(SWT.Selection, event -> new NumberPatternBuilderDialog(
				new Control[] { txtPattern, txtPrecision, options.get("ROUND") }, NumberPatternBuilderDialog.OUTBOUND_FIELD, field));

		Button btnOk = new Button(shell, SWT.PUSH);
		btnOk.setText(LocalizedText.getLocalizedString("BTN_OK"));
		btnOk.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		btnOk.addListener(SWT.Selection, event -> {
			save(field);
			button.setText(Utils.setAdvancedPropertiesButtonText(field.getTemplateAttribs()));
			button.getParent().layout(true);
			shell.dispose();
		});
		Button btnCancel = new Button(shell, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnOk);

		Utils.changeStyles(shell);
		shell.pack();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(shell.getSize().x), XMLEditor.getCenterYofWorkbench(shell.getSize().y));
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
	 * Writes the properties into the field: an option set as TRUE, one not set removed, the
	 * precision and the pattern when given.
	 */
	@SuppressWarnings("unchecked")
	void save(Field field)
	{
		Map attribs = field.getTemplateAttribs();
		for (Map.Entry<String, Button> option : options.entrySet())
		{
			if (option.getValue().getSelection())
			{
				attribs.put(option.getKey(), "TRUE");
			}
			else
			{
				attribs.remove(option.getKey());
			}
		}
		String precision = txtPrecision.getText().trim();
		field.setPrecision(precision.length() > 0 ? precision : null);
		String pattern = txtPattern.getText().trim();
		field.setPattern(pattern.length() > 0 ? pattern : null);
	}
}
