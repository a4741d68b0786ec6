/*
 * Builds a modal SWT dialog around a two-column name/value table and blocks in its own event loop
 * until the dialog is disposed. fillTable parses the stored attribute string into rows, and
 * addCellEditor lets a click edit a cell in place. Add and Remove change only the table rows. Done
 * calls saveFields, which encodes the rows back into the same caller-owned map that fillTable
 * read; Cancel and closing the window leave that map unchanged.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Edits the custom header fields an HTTP-based adapter sends (HTTP_CUSTOM_HEADER_FIELDS: name and
 * value split by char 31, fields ended by char 30). An item without fields of its own shows the
 * fields of its predefined data connection. Done keeps the fields in the attributes (those of the
 * selected workflow item, when the dialog is not opened from the data connection dialog). The
 * constructor returns when the dialog is closed.
 */
public class HTTP_CustomHeaderFieldDialog
{
	/**
	 * The key looked up in both the item's attributes and the predefined attributes.
	 */
	static final String FIELDS = "HTTP_CUSTOM_HEADER_FIELDS";

	Shell shell;
	Table table;
	/**
	 * The caller's map, which saveFields writes into directly; predefinedAttrMap is only read and
	 * may be null.
	 */
	HashMap attributeMap;
	HashMap predefinedAttrMap;
	/**
	 * When true, saveFields keeps the fields only in attributeMap and does not pass the map to
	 * WorkflowController.
	 */
	boolean isDataConnectionDialog;

	public HTTP_CustomHeaderFieldDialog(HashMap attributes, HashMap predefinedAttributes, boolean isDataConnection)
	{
		this.attributeMap = attributes;
		this.predefinedAttrMap = predefinedAttributes;
		this.isDataConnectionDialog = isDataConnection;
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("LBL_CUSTOM_HEADERS"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 250;
		table.setLayoutData(data);
		TableColumn colName = new TableColumn(table, SWT.NONE);
		colName.setText(LocalizedText.getLocalizedString("LBL_NAME"));
		colName.setWidth(200);
		TableColumn colValue = new TableColumn(table, SWT.NONE);
		colValue.setText(LocalizedText.getLocalizedString("LBL_VALUE"));
		colValue.setWidth(260);
		fillTable();
		addCellEditor();

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(4, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Button btnAdd = new Button(buttons, SWT.PUSH);
		btnAdd.setText(LocalizedText.getLocalizedString("BTN_ADD"));
		btnAdd.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The new row starts with an empty name, so saveFields drops it unless a name is typed in.
		btnAdd.addListener(SWT.Selection, event -> {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { "", "" });
			table.setSelection(item);
		});
		Button btnRemove = new Button(buttons, SWT.PUSH);
		btnRemove.setText(LocalizedText.getLocalizedString("BTN_REMOVE"));
		btnRemove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnRemove.addListener(SWT.Selection, event -> {
			// The table is SWT.SINGLE, so at most one row is removed; with no selection the index
			// is -1 and nothing happens.
			int index = table.getSelectionIndex();
			if (index >= 0)
			{
				table.remove(index);
			}
		});
		Button btnDone = new Button(buttons, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
		btnDone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnDone.addListener(SWT.Selection, event -> {
			// The fields must be saved before dispose, because saveFields reads the table items,
			// which disposing the shell destroys.
			saveFields();
			shell.dispose();
		});
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());

		shell.setSize(520, 420);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		Utils.changeStyles(shell);
		shell.open();
		// This local event loop is why the constructor only returns after Done, Cancel or the
		// window close disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}

	private void fillTable()
	{
		String fields = (String) attributeMap.get(FIELDS);
		// The predefined value is used only when the item's own value is null or empty; pressing
		// Done then saves these inherited rows as the item's own fields.
		if ((fields == null || fields.length() == 0) && predefinedAttrMap != null)
		{
			fields = (String) predefinedAttrMap.get(FIELDS);
		}
		if (fields == null)
		{
			return;
		}
		for (String field : fields.split("\u001E"))
		{
			String[] nameValue = field.split("\u001F", -1);
			if (nameValue[0].length() > 0)
			{
				TableItem item = new TableItem(table, SWT.NONE);
				item.setText(new String[] { nameValue[0], (nameValue.length > 1) ? nameValue[1] : "" });
			}
		}
	}

	/**
	 * A click on a cell edits it in place; the text is kept when the editor loses the focus.
	 */
	private void addCellEditor()
	{
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, event -> {
			// The result is null when the click is below the last row.
			TableItem item = table.getItem(new org.eclipse.swt.graphics.Point(event.x, event.y));
			if (item == null)
			{
				return;
			}
			for (int column = 0; column < table.getColumnCount(); column++)
			{
				// Only a click inside a cell's bounds opens an editor; each click creates a new
				// Text control.
				if (item.getBounds(column).contains(event.x, event.y))
				{
					final int col = column;
					final Text text = new Text(table, SWT.NONE);
					text.setText(item.getText(col));
					// Losing focus and pressing Enter both write the text back and dispose the
					// editor.
					text.addListener(SWT.FocusOut, e -> {
						item.setText(col, text.getText());
						text.dispose();
					});
					text.addListener(SWT.DefaultSelection, e -> {
						item.setText(col, text.getText());
						text.dispose();
					});
					editor.setEditor(text, item, col);
					text.selectAll();
					text.setFocus();
					return;
				}
			}
		});
	}

	/**
	 * Keeps the rows with a name as the adapter's header fields; none left removes the attribute.
	 */
	void saveFields()
	{
		StringBuilder fields = new StringBuilder();
		for (TableItem item : table.getItems())
		{
			// Only the name is trimmed, so " X " is saved as "X" and a name of only spaces drops
			// its row; the value is kept as typed.
			String name = item.getText(0).trim();
			if (name.length() > 0)
			{
				fields.append(name).append('\u001F').append(item.getText(1)).append('\u001E');
			}
		}
		// Removing the key, instead of storing "", makes fillTable fall back to the predefined
		// fields the next time the dialog opens.
		if (fields.length() > 0)
		{
			attributeMap.put(FIELDS, fields.toString());
		}
		else
		{
			attributeMap.remove(FIELDS);
		}
		if (!isDataConnectionDialog)
		{
			WorkflowController.updateAdapterAtributeMap(attributeMap);
		}
	}
}
