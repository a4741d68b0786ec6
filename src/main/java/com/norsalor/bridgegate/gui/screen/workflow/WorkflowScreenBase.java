package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The base of the screens that edit a workflow item in the center of the workflow screen
 * (WorkflowController.currentWfScreenBase): mainComposite holds the item's properties.
 */
public abstract class WorkflowScreenBase
{
	/** The composite of the item's properties. */
	protected Composite mainComposite;

	/**
	 * Adds the description tab of the item to the tab folder: a text that edits the item's
	 * comments; the item shows in the item tree with the "with description" image while it has
	 * comments.
	 */
	protected TabItem createDescriptionTab(TabFolder tabFolder, final WorkflowItem item)
	{
		final TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
		tabItem.setText(WorkflowController.setDescriptionTabName(item.getName(), 50));
		tabItem.setImage(hasComments(item) ? ImageManager.imgViewerIconWithDescr16 : ImageManager.imgViewerIcon24x16);
		Composite composite = new Composite(tabFolder, SWT.NONE);
		composite.setLayout(new FillLayout());
		final Text txtDescription = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		txtDescription.setText(item.getComments() != null ? item.getComments() : "");
		txtDescription.addListener(SWT.Modify, event -> {
			item.setComments(txtDescription.getText());
			boolean described = hasComments(item);
			tabItem.setImage(described ? ImageManager.imgViewerIconWithDescr16 : ImageManager.imgViewerIcon24x16);
			TreeItem treeItem = WorkflowController.selectedWorkflowItemTreeItem;
			if (treeItem != null && !treeItem.isDisposed() && treeItem.getData() == item)
			{
				treeItem.setImage(ImageManager.imageMap.get(described ? item.getWithDescrImagePath16() : item.getImagePath16()));
			}
		});
		tabItem.setControl(composite);
		return tabItem;
	}

	private static boolean hasComments(WorkflowItem item)
	{
		return item.getComments() != null && !item.getComments().isEmpty();
	}
}
