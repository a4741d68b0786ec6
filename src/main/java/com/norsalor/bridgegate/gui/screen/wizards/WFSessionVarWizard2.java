/*
 * Opens a resizable modal dialog whose list is filled once, at opening, from the workflow then
 * selected. Picking an entry only copies it into an editable text field. The OK listener is the
 * only code that writes into the caller's control, and a double-click or Enter in the list goes
 * through that listener too. The caller's control must be a Combo or a Text, because the listener
 * casts it to one of them. The constructor returns only after its own event loop ends.
 */
package com.norsalor.bridgegate.gui.screen.wizards;

import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Picks a workflow session variable for a field of a workflow item: lists the variables the
 * selected workflow's variable items define, and puts the chosen one, as %NAME%, into the text
 * field or combo given as "TXT_REMOTE" (at the caret when insert is set, else in place of its text). "TYPE"
 * names the field. The constructor returns when the dialog is closed.
 */
public class WFSessionVarWizard2
{
	Shell shell;
	/**
	 * Fully qualified because java.util.List is imported as well.
	 */
	org.eclipse.swt.widgets.List lstVariables;
	Text txtVariable;

	public WFSessionVarWizard2(Map props, final boolean insert)
	{
		// May be absent, or disposed by the time OK is pressed. The OK listener checks both and
		// then writes nothing.
		final Control txtRemote = (Control) props.get("TXT_REMOTE");
		Display display = (Display) Session.getAttribute("DISPLAY");
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("DIAG_SESSION_VARIABLE_TIT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(shell, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(" " + LocalizedText.getLocalizedString("DIAG_SESSION_VARIABLE_TIT"));
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label lblDescription = new Label(shell, SWT.NONE);
		lblDescription.setBackground(Session.getWhite());
		lblDescription.setFont(Session.getDialogDescriptionFont());
		// A null "TYPE" leaves the description without a suffix.
		Object type = props.get("TYPE");
		lblDescription.setText("   " + LocalizedText.getLocalizedString("DIAG_SESSION_VARIABLE_DESC")
				+ ((type != null) ? " " + type : ""));
		lblDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		lstVariables = new org.eclipse.swt.widgets.List(shell, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 200;
		lstVariables.setLayoutData(data);
		// The names arrive sorted and without duplicates. Each is shown in percent signs, so
		// ORDER_ID appears as %ORDER_ID%.
		for (String name : getSessionVariableNames(WorkflowController.getSelectedWorkflow()))
		{
			lstVariables.add("%" + name + "%");
		}

		txtVariable = new Text(shell, SWT.BORDER);
		txtVariable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The chosen entry goes into the text field, where it can still be edited before OK.
		lstVariables.addListener(SWT.Selection, event -> txtVariable.setText(lstVariables.getSelection()[0]));

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Button btnOK = new Button(buttons, SWT.PUSH);
		btnOK.setText(LocalizedText.getLocalizedString("BTN_OK"));
		btnOK.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnOK.addListener(SWT.Selection, event -> {
			// The entry is trimmed first. An empty result or a missing target skips the write, but
			// the dialog still closes.
			String variable = txtVariable.getText().trim();
			if (variable.length() > 0 && txtRemote != null && !txtRemote.isDisposed())
			{
				// Only a missing leading percent sign triggers wrapping: "ORDER_ID" becomes
				// "%ORDER_ID%", while "%ORDER_ID" is kept as typed.
				if (!variable.startsWith("%"))
				{
					variable = "%" + variable + "%";
				}
				if (txtRemote instanceof Combo)
				{
					Combo combo = (Combo) txtRemote;
					// The new text is spliced around the combo's selection range. For example,
					// "abc" with selection (1,2) and "%X%" gives "a%X%c". With no selection, x
					// equals y and the variable lands at the caret.
					Point selection = combo.getSelection();
					combo.setText(insert ? combo.getText().substring(0, selection.x) + variable + combo.getText().substring(selection.y) : variable);
				}
				else if (insert)
				{
					((Text) txtRemote).insert(variable);
				}
				else
				{
					((Text) txtRemote).setText(variable);
				}
			}
			// Disposes in every path, so OK with nothing to write behaves like Cancel.
			shell.dispose();
		});
		// Fires the OK listener with a fresh, empty Event. That listener reads no event fields, so
		// this acts exactly like pressing OK.
		lstVariables.addListener(SWT.DefaultSelection, event -> btnOK.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event()));
		Button btnCancel = new Button(buttons, SWT.PUSH);
		btnCancel.setText(LocalizedText.getLocalizedString("BTN_CANCEL"));
		btnCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		btnCancel.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnOK);

		// Sets a fixed starting size centred on the workbench; the RESIZE style lets the user
		// enlarge it.
		shell.setSize(360, 380);
		Rectangle rect = shell.getBounds();
		shell.setLocation(XMLEditor.getCenterXofWorkbench(rect.width), XMLEditor.getCenterYofWorkbench(rect.height));
		shell.open();
		Utils.changeStyles(shell);
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}


	/**
	 * The names of the variables the workflow's variable items define, sorted; none without a
	 * workflow.
	 */
	static List<String> getSessionVariableNames(Workflow workflow)
	{
		// Sorts in natural String order, where upper case comes before lower case, and keeps one
		// copy of a name defined by several variable items.
		TreeSet<String> names = new TreeSet<String>();
		if (workflow != null)
		{
			List items = new ArrayList();
			Workflow.flatten(workflow.getItemList(), items);
			for (Object item : items)
			{
				// Reads only VariableItem entries that have a variable list; all other items are
				// skipped.
				if (item instanceof VariableItem && ((VariableItem) item).getVariableList() != null)
				{
					Iterator<Variable> it = ((VariableItem) item).getVariableList().iterator();
					while (it.hasNext())
					{
						String name = it.next().getName();
						// Skips null and empty names, so the dialog never offers "%%".
						if (name != null && name.length() > 0)
						{
							names.add(name);
						}
					}
				}
			}
		}
		return new ArrayList<String>(names);
	}
}
