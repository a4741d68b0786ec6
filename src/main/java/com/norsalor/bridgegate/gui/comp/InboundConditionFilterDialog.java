/*
 * Builds a modal form from the conditional template's current filter values and spins an event
 * loop until Done or Cancel disposes the shell. Null values are shown as empty, and the compare
 * defaults to the first compare type. Only Done writes anything back: saveFilter either stores
 * every setting or strips them all from the attribute map, then relabels the caller's props
 * button. The widget fields are shared: the constructor fills them and saveFilter reads them.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The filter of an inbound condition of a translate: the record (RECORD_TYPE) and the field of it
 * (FIELD_NAME) whose value picks the condition, the comparison (COMPARE, VALUE) and how the value
 * is compared (ignore case, trim, not). Done keeps the filter in the condition (no record type
 * clears it) and marks the condition's button as set. The constructor returns when the dialog is
 * closed.
 */
public class InboundConditionFilterDialog
{
	/**
	 * These are the attribute-map keys of every filter setting; saveFilter removes each of them
	 * when the record type is left blank.
	 */
	static final String[] KEYS = { "RECORD_TYPE", "FIELD_NAME", "COMPARE", "VALUE", "COMPARE_ACTION_IGNORECASE",
			"COMPARE_ACTION_TRIM", "COMPARE_ACTION_NOT" };

	Shell shell;
	ConditionalTemplate condition;
	Button btnConditionProps;
	Text txtRecordType;
	Text txtFieldName;
	Combo cmbCompare;
	Text txtValue;
	Button btnIgnoreCase;
	Button btnTrim;
	Button btnNot;

	public InboundConditionFilterDialog(ConditionalTemplate ct, Button btnProps)
	{
		condition = ct;
		btnConditionProps = btnProps;
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(2, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("BTN_IN_COND_PROPS") + ": " + ct.getName());
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		txtRecordType = addText("LBL_REC_NAME", ct.getRecordType());
		txtFieldName = addText("LBL_FLD_NAME", ct.getCompareField());
		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString("LBL_COMPARE"));
		cmbCompare = new Combo(shell, SWT.READ_ONLY | SWT.BORDER);
		cmbCompare.setItems(Condition.COMPARE_TYPES);
		// A condition with no compare still shows the first compare type, and pressing Done then
		// stores that type.
		cmbCompare.setText(ct.getCompare() != null ? ct.getCompare() : Condition.COMPARE_TYPES[0]);
		cmbCompare.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		txtValue = addText("LBL_VALUE", ct.getCompareValue());
		btnIgnoreCase = addCheck("LBL_IGNORE_CASE", ct.getCompareActionIgnoreCase());
		btnTrim = addCheck("LBL_TRIM", ct.getCompareActionTrim());
		btnNot = addCheck("LBL_NOT", ct.getCompareActionNot());

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
		Button btnDone = new Button(buttons, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
		btnDone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnDone.addListener(SWT.Selection, event -> {
			saveFilter();
			shell.dispose();
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());

		// The dialog has a fixed size, and its bounds are read back after sizing so it can be
		// centred on the workbench.
		shell.setSize(440, 320);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		Utils.changeStyles(shell);
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	private Text addText(String labelKey, String value)
	{
		new Label(shell, SWT.NONE).setText(LocalizedText.getLocalizedString(labelKey));
		Text text = new Text(shell, SWT.BORDER);
		// A null value shows as empty text.
		text.setText(value != null ? value : "");
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	private Button addCheck(String labelKey, boolean selected)
	{
		Button check = new Button(shell, SWT.CHECK);
		check.setText(LocalizedText.getLocalizedString(labelKey));
		check.setSelection(selected);
		// Each check box spans both grid columns, so it takes a row of its own.
		check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return check;
	}

	void saveFilter()
	{
		// The text is trimmed, so a record type of only blanks counts as none; for example "  "
		// has length 0 after trim and clears the filter.
		String recordType = txtRecordType.getText().trim();
		boolean set = recordType.length() > 0;
		if (set)
		{
			condition.setRecordType(recordType);
			// The field name is trimmed like the record type.
			condition.setCompareField(txtFieldName.getText().trim());
			condition.setCompare(cmbCompare.getText());
			// The compare value is stored untrimmed, so leading or trailing spaces stay part of
			// it.
			condition.setCompareValue(txtValue.getText());
			condition.setCompareActionIgnoreCase(btnIgnoreCase.getSelection());
			condition.setCompareActionTrim(btnTrim.getSelection());
			condition.setCompareActionNot(btnNot.getSelection());
		}
		else
		{
			Map<String, String> attributes = condition.getAttributeMap();
			for (String key : KEYS)
			{
				attributes.remove(key);
			}
		}
		// The props button is optional; a null or disposed one is skipped, and only the condition
		// is updated.
		if (btnConditionProps != null && !btnConditionProps.isDisposed())
		{
			// The label gains the localized SET marker in parentheses while a filter is kept, and
			// drops back to the plain props text after clearing.
			btnConditionProps.setText(LocalizedText.getLocalizedString("BTN_IN_COND_PROPS")
					+ (set ? " (" + LocalizedText.getLocalizedString("SET") + ")" : ""));
		}
	}
}
