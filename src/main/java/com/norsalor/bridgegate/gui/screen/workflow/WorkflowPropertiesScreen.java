/*
 * Builds the properties tab as a two-column grid for WorkflowController.selectedWorkflow:
 * read-only label and value rows first, then spinners and a checkbox for the run settings. Each
 * editable control's listener goes through setAttribute. setAttribute writes the new value as a
 * string into the workflow's template attribute map, passes that map back to workflow.init and
 * adds the workflow to the save cache. With no selected workflow the tab stays an empty grid and
 * the control fields stay null.
 */
package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The workflow properties tab of the workflow screen: the selected workflow's name, group,
 * revision and last editor, and the settings the server runs it with (threads, priority,
 * transaction logging level, process only once). A changed setting keeps the workflow in the
 * save cache.
 */
public class WorkflowPropertiesScreen
{
	Workflow workflow;
	Composite composite;
	Spinner spnMaxThreads;
	Spinner spnPriority;
	Spinner spnLoggingLevel;
	Button btnProcessOnlyOnce;

	public WorkflowPropertiesScreen(TabFolder tabFolder, TabItem tabItem)
	{
		workflow = WorkflowController.selectedWorkflow;
		composite = new Composite(tabFolder, SWT.NONE);
		// Every row adds one label, then one control, to fill the two columns; the checkbox
		// instead spans both columns.
		composite.setLayout(new GridLayout(2, false));
		tabItem.setControl(composite);
		if (workflow == null)
		{
			return;
		}
		addInfo("LBL_NAME", workflow.getName());
		addInfo("LBL_TEMP_GROUP", workflow.getWorkflowGroupName());
		addInfo("LBL_REVISION_ID", workflow.getRevisionId());
		addInfo("LBL_LAST_MODIFIED_BY", workflow.getLastModBy());
		spnMaxThreads = addSetting("LBL_MAX_THREADS", "MAX_THREADS", workflow.getMaxThreads(), 1, 999);
		spnPriority = addSetting("LBL_PRIORITY", "PRIORITY", workflow.getPriority(), 0, 10);
		spnLoggingLevel = addSetting("LBL_TRANSACTION_LOGGING_LEVEL", "TRANSACTION_LOGGING_LEVEL",
				workflow.getLoggingLevel(), 0, 5);
		btnProcessOnlyOnce = new Button(composite, SWT.CHECK);
		btnProcessOnlyOnce.setText(LocalizedText.getLocalizedString("LBL_PROCESS_ONLY_ONCE"));
		btnProcessOnlyOnce.setSelection(workflow.isProcessOnlyOnce());
		btnProcessOnlyOnce.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// The checkbox state is stored as the strings "TRUE" or "FALSE", like the spinners' text
		// values.
		btnProcessOnlyOnce.addListener(SWT.Selection, event -> setAttribute("PROCESS_ONLY_ONCE",
				btnProcessOnlyOnce.getSelection() ? "TRUE" : "FALSE"));
	}

	private void addInfo(String key, String value)
	{
		new Label(composite, SWT.NONE).setText(LocalizedText.getLocalizedString(key));
		Label lblValue = new Label(composite, SWT.NONE);
		// A null value shows as an empty label.
		lblValue.setText(value != null ? value : "");
		lblValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private Spinner addSetting(String labelKey, final String attribute, int value, int min, int max)
	{
		new Label(composite, SWT.NONE).setText(LocalizedText.getLocalizedString(labelKey));
		final Spinner spinner = new Spinner(composite, SWT.BORDER);
		// The arguments are selection, min, max, no decimal digits, step 1 and page step 10, so
		// getSelection is a plain integer.
		spinner.setValues(value, min, max, 0, 1, 10);
		// Each modification stores the value as a decimal string, for example a priority of 7 as
		// "7".
		spinner.addListener(SWT.Modify, event -> setAttribute(attribute, String.valueOf(spinner.getSelection())));
		return spinner;
	}

	/**
	 * Sets a workflow attribute, as the workflow's template holds it, and keeps the workflow in
	 * the save cache.
	 */
	private void setAttribute(String attribute, String value)
	{
		HashMap attributes = workflow.getTemplateAttribs();
		// An unchanged value returns early, so the workflow is neither re-initialized nor cached.
		// An absent key reads as "null", which no setting's value equals.
		if (value.equals(String.valueOf(attributes.get(attribute))))
		{
			return;
		}
		attributes.put(attribute, value);
		// The whole updated map goes to init, not only the changed key.
		workflow.init(attributes);
		Session.addToSaveCache(workflow);
	}
}
