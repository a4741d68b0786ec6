/*
 * Handles drops on a record tree by changing the template model, not the tree widgets. drop reads
 * the tree items the drag listener left in the session and picks a target record. It refuses the
 * whole drop if any item cannot go there. Otherwise it detaches each item from its current parent
 * record, appends it to the target, marks the template dirty and rebuilds the record trees from
 * the model.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.FieldGroup;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Moves records and fields dragged in the record trees of the inbound template screen into the
 * record they are dropped on (or the record of the field they are dropped on; the body when
 * dropped on no item). A record is never moved into itself or its own children.
 */
public class TreeDropListenerRecordTree extends DropTargetAdapter
{
	Tree tree;

	public TreeDropListenerRecordTree(Tree tree)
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
		// Only drags whose session source is TARGET_TREE are taken. No drag data or no open
		// template also ends the drop with DROP_NONE.
		if (dragged == null || dragged.length == 0 || DataProvider.getInboundTemplateMaintenance() == null
				|| !"TARGET_TREE".equals(Session.getAttribute("DRAG_SOURCE")))
		{
			event.detail = DND.DROP_NONE;
			return;
		}
		try
		{
			// A drop on empty space uses the body. A drop on a field uses the field's parent
			// record. A drop on any other item, or on a field without a parent, keeps the body as
			// target.
			Record target = DataProvider.getInboundTemplateMaintenance().getBody();
			if (event.item != null)
			{
				Object data = ((TreeItem) event.item).getData();
				if (data instanceof Record)
				{
					target = (Record) data;
				}
				else if (data instanceof Field && ((Field) data).getParentRecord() != null)
				{
					target = ((Field) data).getParentRecord();
				}
			}
			// Every item is checked before any is moved, so a refused drop leaves the template
			// unchanged.
			for (TreeItem item : dragged)
			{
				if (item.isDisposed() || !(item.getData() instanceof TemplateItem) || isSelfOrChild(item.getData(), target))
				{
					event.detail = DND.DROP_NONE;
					return;
				}
			}
			for (TreeItem item : dragged)
			{
				move((TemplateItem) item.getData(), item.getParentItem(), target);
			}
			InboundController.setDirty();
			InboundController.fillRecordTrees(InboundController.getSash(), DataProvider.getInboundTemplateMaintenance());
		}
		catch (Throwable t)
		{
			event.detail = DND.DROP_NONE;
			new ExceptionScreen(t);
		}
	}

	/**
	 * Walks from target up through its parent records. It returns true when item is target or one
	 * of its ancestors, which means target lies inside the dragged record.
	 */
	private static boolean isSelfOrChild(Object item, Record target)
	{
		for (Record record = target; record != null; record = record.getParentRecord())
		{
			if (record == item)
			{
				return true;
			}
		}
		return false;
	}

	private static void move(TemplateItem item, TreeItem parentItem, Record target)
	{
		// The current owner is read from the item's parent tree node. A top-level item, or one
		// whose parent holds no Record, is taken from the body.
		Record source = (parentItem != null && parentItem.getData() instanceof Record) ? (Record) parentItem.getData()
				: DataProvider.getInboundTemplateMaintenance().getBody();
		// a field group sits among its record's fields
		if (item instanceof Record && !(item instanceof FieldGroup))
		{
			// Plain records live in a record list. Fields and field groups live in the field list,
			// so each kind is removed from and added to the matching list.
			source.getRecordList().remove(item);
			((Record) item).setParentRecord(target);
			target.getRecordList().add((Record) item);
		}
		else
		{
			source.getFieldList().remove(item);
			if (item instanceof Field)
			{
				((Field) item).setParentRecord(target);
			}
			else if (item instanceof FieldGroup)
			{
				((FieldGroup) item).setParentRecord(target);
			}
			target.getFieldList().add(item);
		}
	}
}
