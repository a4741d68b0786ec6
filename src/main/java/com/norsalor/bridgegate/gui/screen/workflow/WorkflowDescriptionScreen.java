package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.workflow.Workflow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * The description tab of the workflow screen: edits the selected workflow's comments; the tab
 * shows the "with description" image while there are any. A change keeps the workflow in the save
 * cache.
 */
public class WorkflowDescriptionScreen
{
	Text txtDescription;

	public WorkflowDescriptionScreen(TabFolder tabFolder, final TabItem tabItem)
	{
		final Workflow workflow = WorkflowController.selectedWorkflow;
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());
		tabItem.setControl(composite);
		txtDescription = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		if (workflow == null)
		{
			txtDescription.setEnabled(false);
			return;
		}
		txtDescription.setText(workflow.getComments() != null ? workflow.getComments() : "");
		txtDescription.addListener(SWT.Modify, event -> {
			workflow.setComments(txtDescription.getText());
			tabItem.setImage(txtDescription.getText().isEmpty() ? ImageManager.imgViewerIcon24x16
					: ImageManager.imgViewerIconWithDescr16);
			Session.addToSaveCache(workflow);
		});
	}
}
