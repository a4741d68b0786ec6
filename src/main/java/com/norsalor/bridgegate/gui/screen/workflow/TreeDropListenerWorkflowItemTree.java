package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Moves workflow items dragged within the workflow item tree: dropped on an item they are put
 * before it, in the list that holds it; dropped below the items, at the end of the workflow. The
 * workflow is then kept in the save cache.
 */
public class TreeDropListenerWorkflowItemTree extends DropTargetAdapter
{
	Tree tree;

	public TreeDropListenerWorkflowItemTree(Tree tree)
	{
		this.tree = tree;
	}

	@Override
	public void dragOver(DropTargetEvent event)
	{
		event.feedback = DND.FEEDBACK_INSERT_BEFORE | DND.FEEDBACK_SCROLL;
	}

	@Override
	public void drop(DropTargetEvent event)
	{
		Workflow workflow = WorkflowController.selectedWorkflow;
		TreeItem[] dragged = (TreeItem[]) Session.getAttribute("DRAG_OBJECT");
		if (workflow == null || dragged == null || !"WORKFLOW_ITEM_TREE".equals(Session.getAttribute("DRAG_SOURCE")))
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		IWorkflowItem target = (event.item != null && ((TreeItem) event.item).getData() instanceof WorkflowItem)
				? (IWorkflowItem) ((TreeItem) event.item).getData() : null;
		for (TreeItem item : dragged)
		{
			if (item.isDisposed() || !(item.getData() instanceof WorkflowItem) || item.getData() == target
					|| (target != null && isInside(target, (IWorkflowItem) item.getData())))
			{
				continue;
			}
			IWorkflowItem wfItem = (IWorkflowItem) item.getData();
			listOf(workflow, wfItem).remove(wfItem);
			if (target == null)
			{
				wfItem.setParentItem(workflow);
				workflow.getItemList().add(wfItem);
			}
			else
			{
				List list = listOf(workflow, target);
				wfItem.setParentItem((target.getParentItem() != null) ? target.getParentItem() : workflow);
				list.add(list.indexOf(target), wfItem);
			}
		}
		Session.addToSaveCache(workflow);
		WorkflowSash sash = WorkflowController.getSash();
		if (sash != null)
		{
			WorkflowController.fillWorkflowItemTree(sash);
		}
	}

	/** The list that holds the item: its parent's, or the workflow's for a top-level item. */
	private static List listOf(Workflow workflow, IWorkflowItem item)
	{
		IWorkflowItem parent = item.getParentItem();
		return (parent != null && parent != workflow && parent.getItemList().contains(item)) ? parent.getItemList()
				: workflow.getItemList();
	}

	/** True when the item is the container or lies inside it. */
	private static boolean isInside(IWorkflowItem item, IWorkflowItem container)
	{
		for (IWorkflowItem i = item; i != null; i = i.getParentItem())
		{
			if (i == container)
			{
				return true;
			}
		}
		return false;
	}
}
