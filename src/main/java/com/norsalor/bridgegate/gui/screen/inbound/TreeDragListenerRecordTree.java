package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.control.Session;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Starts dragging records and fields of a record tree of the inbound template screen (to move them
 * to another record, also of another of the header, body and trailer trees): the dragged items are
 * kept in the session as "DRAG_OBJECT", the kind of tree they come from as "DRAG_SOURCE".
 */
public class TreeDragListenerRecordTree implements DragSourceListener
{
	Tree tree;
	String dragSourceName;

	public TreeDragListenerRecordTree(Tree tree, String dragSourceName)
	{
		this.tree = tree;
		this.dragSourceName = dragSourceName;
	}

	@Override
	public void dragStart(DragSourceEvent event)
	{
		TreeItem[] items = tree.getSelection();
		event.doit = items.length > 0 && items[0].getData() instanceof TemplateItem;
		if (event.doit)
		{
			Session.setAttribute("DRAG_SOURCE", dragSourceName);
			Session.setAttribute("DRAG_OBJECT", items);
		}
	}

	@Override
	public void dragSetData(DragSourceEvent event)
	{
		TreeItem[] items = (TreeItem[]) Session.getAttribute("DRAG_OBJECT");
		event.data = (items != null && items.length > 0) ? items[0].getText() : "";
	}

	@Override
	public void dragFinished(DragSourceEvent event)
	{
		Session.setAttribute("DRAG_SOURCE", null);
		Session.setAttribute("DRAG_OBJECT", null);
	}
}
