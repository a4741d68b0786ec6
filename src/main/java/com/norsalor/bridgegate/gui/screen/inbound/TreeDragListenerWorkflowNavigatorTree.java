package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.gui.control.Session;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Starts dragging an inbound template of the navigator (to move it to another workflow group): the
 * dragged items are kept in the session as "DRAG_OBJECT", the tree they come from as
 * "DRAG_SOURCE".
 */
public class TreeDragListenerWorkflowNavigatorTree implements DragSourceListener
{
	Tree tree;
	String dragSourceName;

	public TreeDragListenerWorkflowNavigatorTree(Tree tree, String dragSourceName)
	{
		this.tree = tree;
		this.dragSourceName = dragSourceName;
	}

	@Override
	public void dragStart(DragSourceEvent event)
	{
		TreeItem[] items = tree.getSelection();
		event.doit = items.length > 0 && "TEMPLATE".equals(items[0].getData());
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
