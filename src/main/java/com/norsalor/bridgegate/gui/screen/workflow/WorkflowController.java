package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.HashMap;

import org.eclipse.swt.widgets.TreeItem;

/**
 * The state of the workflow screen: the workflow being edited, and the item of it selected in the
 * workflow item tree, whose properties the center of the screen shows.
 */
public class WorkflowController
{
	public static Workflow selectedWorkflow;
	public static IWorkflowItem selectedWorkflowItem;
	public static TreeItem selectedWorkflowItemTreeItem;

	private WorkflowController()
	{
	}

	public static Workflow getSelectedWorkflow()
	{
		return selectedWorkflow;
	}

	/**
	 * Gives the adapter of the selected get data or send data item the attributes an adapter
	 * dialog edited; the workflow then differs from the one saved.
	 */
	public static void updateAdapterAtributeMap(HashMap attributeMap)
	{
		if (selectedWorkflowItem instanceof GetData)
		{
			((GetData) selectedWorkflowItem).setAdapterAttribMap(attributeMap);
		}
		else if (selectedWorkflowItem instanceof SendData)
		{
			((SendData) selectedWorkflowItem).setAdapterAttribMap(attributeMap);
		}
		else
		{
			return;
		}
		if (selectedWorkflowItemTreeItem != null && !selectedWorkflowItemTreeItem.isDisposed())
		{
			selectedWorkflowItemTreeItem.setData("DIRTY", Boolean.TRUE);
		}
	}
}
