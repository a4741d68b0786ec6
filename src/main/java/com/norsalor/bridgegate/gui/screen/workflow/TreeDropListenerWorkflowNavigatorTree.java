package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.TemplateUtils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Moves a workflow dragged in the workflow navigator to the workflow group it is dropped on (or
 * to the group of the workflow it is dropped on), after the user agrees: the workflow, with its
 * unsaved changes, is moved to the other group with the workflows and schedules using it.
 */
public class TreeDropListenerWorkflowNavigatorTree extends DropTargetAdapter
{
	Shell shell = (Shell) Session.getAttribute("SHELL");
	Tree tree;

	public TreeDropListenerWorkflowNavigatorTree(Tree tree)
	{
		this.tree = tree;
	}

	@Override
	public void dragOver(DropTargetEvent event)
	{
		event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
	}

	@Override
	public void drop(DropTargetEvent event)
	{
		TreeItem[] dragged = (TreeItem[]) Session.getAttribute("DRAG_OBJECT");
		if (event.item == null || dragged == null || dragged.length == 0 || dragged[0].isDisposed()
				|| !(dragged[0].getData() instanceof Workflow)
				|| !"WORKFLOW_NAVIGATOR_TREE".equals(Session.getAttribute("DRAG_SOURCE")))
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		try
		{
			Workflow workflow = (Workflow) dragged[0].getData();
			TreeItem targetItem = (TreeItem) event.item;
			if (targetItem.getParentItem() != null)
			{
				targetItem = targetItem.getParentItem();
			}
			WorkflowGroup target = (WorkflowGroup) targetItem.getData();
			if (target.getName().equalsIgnoreCase(workflow.getWorkflowGroupName()))
			{
				event.detail = DND.DROP_NONE;
				return;
			}
			if (WorkFlowTemplateMaintenance.doesWorkflowFileNameExist(target, workflow.getName()))
			{
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.setMessage(target.getName() + "/" + workflow.getName());
				box.open();
				event.detail = DND.DROP_NONE;
				return;
			}
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_MOVE_TEMPLATE"));
			text.setNextPlaceHolder(workflow.getName());
			text.setNextPlaceHolder(target.getName());
			box.setMessage(text.getText());
			if (box.open() != SWT.YES)
			{
				event.detail = DND.DROP_NONE;
				return;
			}
			moveWorkflow(workflow, target);
			WorkflowController.initWorkflowData();
		}
		catch (Throwable t)
		{
			event.detail = DND.DROP_NONE;
			new ExceptionScreen(t);
		}
	}

	/**
	 * Writes the workflow's unsaved changes to its file and moves that to the target group through
	 * TemplateUtils.moveWorkflow, which also points the workflows calling it and the schedules
	 * running it at the target group; the messages it gives are shown, as the schedule drop shows them.
	 */
	void moveWorkflow(Workflow workflow, WorkflowGroup target) throws Exception
	{
		WorkflowGroup source = workflow.getWfGroup();
		Session.removeFromSaveCache(workflow, false);
		WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
		wftm.setWorkflowGroup(source);
		wftm.saveWorkflowExJSON(source, workflow, null, true);
		WorkflowController.markSaved(workflow);
		// the schedules running the workflow are looked up among the group's schedules as loaded
		BridgeGateController.getInstance().loadWfGroupMap(source.getAccountName(), source.getName(), null);
		String path = source.getAccountName() + "/%s/" + workflow.getName() + ".json";
		StringBuffer messages = new StringBuffer();
		boolean hasCriticalError = TemplateUtils.moveWorkflow(String.format(path, source.getName()), String.format(path, target.getName()), messages, new ArrayList(), true);
		showMoveResult(shell, messages, hasCriticalError, "workflow");
	}

	/** Shows the messages of a TemplateUtils move, as the schedule drop shows them; a critical error fails the drop. */
	public static void showMoveResult(Shell shell, StringBuffer messages, boolean hasCriticalError, String what) throws Exception
	{
		if (messages.length() > 0)
		{
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(messages.toString());
			mb.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			mb.open();
		}
		if (hasCriticalError)
		{
			throw new Exception("Unable to move " + what);
		}
	}
}
