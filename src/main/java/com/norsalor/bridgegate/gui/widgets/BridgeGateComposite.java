package com.norsalor.bridgegate.gui.widgets;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A composite of the Workbench's property screens: a form layout, and helpers that create its
 * labels (from localization keys), texts, combos and check boxes and place them in rows, a label
 * at the left and its control from x = 145 to the right edge.
 */
public class BridgeGateComposite extends Composite
{
	/** The space between a row and the row above it. */
	public static final int ROW_SPACING = 6;

	public BridgeGateComposite(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new FormLayout());
	}

	/**
	 * A label showing the localized text of the key.
	 */
	public Label createLabel(String key)
	{
		Label label = new Label(this, SWT.NONE);
		label.setText(LocalizedText.getLocalizedString(key));
		return label;
	}

	public Text createText(String value)
	{
		Text text = new Text(this, SWT.BORDER);
		text.setText(value == null ? "" : value);
		return text;
	}

	/**
	 * A read-only combo of the options with the selected one chosen (the first when none is, or
	 * the selection is not among the options).
	 */
	public Combo createCombo(List<String> options, Option<String> selected)
	{
		Combo combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (String option : options)
		{
			combo.add(option);
		}
		int index = 0;
		for (String value : selected)
		{
			index = Math.max(0, options.indexOf(value));
		}
		if (combo.getItemCount() > 0)
		{
			combo.select(index);
		}
		return combo;
	}

	public Button createCheckbox(String text, boolean selected)
	{
		Button button = new Button(this, SWT.CHECK);
		button.setText(text);
		button.setSelection(selected);
		return button;
	}

	/**
	 * In the first row (top offset top) from x = left.
	 */
	public FormData getPosition(int top, int left)
	{
		FormData data = new FormData();
		data.top = new FormAttachment(0, top + ROW_SPACING);
		data.left = new FormAttachment(0, left);
		return data;
	}

	/**
	 * In the first row from x = left to right pixels from the right edge (right is negative).
	 */
	public FormData getPosition(int top, int left, int right)
	{
		FormData data = getPosition(top, left);
		data.right = new FormAttachment(100, right);
		return data;
	}

	/**
	 * In the row below the control above, from x = left.
	 */
	public FormData getPosition(Control above, int left)
	{
		FormData data = new FormData();
		data.top = new FormAttachment(above, ROW_SPACING);
		data.left = new FormAttachment(0, left);
		return data;
	}

	public FormData getPosition(Control above, int left, int right)
	{
		FormData data = getPosition(above, left);
		data.right = new FormAttachment(100, right);
		return data;
	}
}
