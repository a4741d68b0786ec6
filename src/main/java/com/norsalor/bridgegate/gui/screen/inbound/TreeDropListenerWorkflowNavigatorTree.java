/*
 * Handles a drop of one template onto the workflow navigator; only the first dragged item is
 * moved. It resolves the target group from the item dropped on and refuses a drop into the same
 * group or onto an existing file. It then asks the user, hands the move to TemplateUtils with
 * account-relative paths, shows the result and refills the navigator.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.TemplateUtils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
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
 * Moves an inbound template dragged in the navigator to the workflow group it is dropped on (or to
 * the group of the template it is dropped on), after the user agrees: its file moves to the
 * other group's inbound_templates folder through TemplateUtils.moveInboundTemplate, which also
 * points the workflows and outbound templates using it at the new location.
 */
public class TreeDropListenerWorkflowNavigatorTree extends DropTargetAdapter
{
	/**
	 * Read once when the listener is created, so SHELL must already be in the session. It parents
	 * the message boxes.
	 */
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
		// A drop on empty space, or whose first dragged item is not a template coming from the
		// navigator, is refused.
		if (event.item == null || dragged == null || dragged.length == 0 || dragged[0].isDisposed()
				|| !"TEMPLATE".equals(dragged[0].getData())
				|| !"WORKFLOW_NAVIGATOR_TREE".equals(Session.getAttribute("DRAG_SOURCE")))
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		try
		{
			String template = dragged[0].getText();
			// A template node's parent is its workflow group, whose name forms the source path.
			String sourceGroup = dragged[0].getParentItem().getText();
			TreeItem targetItem = (TreeItem) event.item;
			// Dropping on a template targets the group it sits in. A group node is used as it is.
			if (targetItem.getParentItem() != null)
			{
				targetItem = targetItem.getParentItem();
			}
			String targetGroup = targetItem.getText();
			// Names are compared ignoring case, so a group differing only in case counts as the
			// same group.
			if (targetGroup.equalsIgnoreCase(sourceGroup))
			{
				event.detail = DND.DROP_NONE;
				return;
			}
			// For example, group B and template T give accountDir/B/<templates folder>/T.json. If
			// that file exists, an error naming B/T is shown and nothing moves.
			File target = new File(new File(new File(InboundController.getAccountDir(), targetGroup),
					InboundController.INBOUND_TEMPLATES_FOLDER), template + ".json");
			if (target.exists())
			{
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.setMessage(targetGroup + "/" + template);
				box.open();
				event.detail = DND.DROP_NONE;
				return;
			}
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			// The two placeholders are filled in order: template name, then target group.
			DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_ARE_YOU_SURE_YOU_WANT_TO_MOVE_TEMPLATE"));
			text.setNextPlaceHolder(template);
			text.setNextPlaceHolder(targetGroup);
			box.setMessage(text.getText());
			if (box.open() != SWT.YES)
			{
				event.detail = DND.DROP_NONE;
				return;
			}
			// The target group may not have a templates folder yet, so it is created before the
			// move.
			target.getParentFile().mkdirs();
			String path = "/" + InboundController.INBOUND_TEMPLATES_FOLDER + "/" + template + ".json";
			String account = InboundController.getAccountDir().getName() + "/";
			StringBuffer messages = new StringBuffer();
			// Both paths start with the account folder's name, then the group, then the shared
			// folder and file suffix.
			boolean hasCriticalError = TemplateUtils.moveInboundTemplate(account + sourceGroup + path, account + targetGroup + path, messages, new ArrayList(), true);
			// The navigator is rebuilt whatever the helper reports, so a partly failed move is
			// still shown as it now stands on disk.
			com.norsalor.bridgegate.gui.screen.workflow.TreeDropListenerWorkflowNavigatorTree.showMoveResult(shell, messages, hasCriticalError, "inbound template");
			InboundController.fillNavigator(tree);
		}
		catch (Throwable t)
		{
			// Any failure refuses the drop and opens the exception screen instead of propagating.
			event.detail = DND.DROP_NONE;
			new ExceptionScreen(t);
		}
	}
}
