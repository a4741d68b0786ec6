/*
 * Builds the schedule screen as a horizontal sash: a navigator tree on the left and a vertical
 * center sash on the right. ScheduleController fills the navigator through initScheduleData and
 * puts a ScheduleScreen for the picked schedule into the center sash. The sash registers itself in
 * the session as "CURRENT_SASH", which is how the controller's static methods find it. Dragging
 * keeps the dragged items in the session between dragStart and dragSetData.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.scheduler.Schedule;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The schedule screen: the navigator of workflow groups and their schedules on the left, the
 * selected schedule's properties in the center.
 */
public class ScheduleSash extends ClientSashForm
{
	public Tree scheduleNavigatorTree;
	public SashForm centerSash;
	public ScheduleScreen scheduleScreen;

	public ScheduleSash(Composite parent)
	{
		super(parent, SWT.HORIZONTAL, SashManager.SCHEDULE_SCREEN);
		// This is set first because initScheduleData, called at the end, finds this sash only
		// through this attribute and does nothing otherwise.
		Session.setAttribute("CURRENT_SASH", this);

		scheduleNavigatorTree = new Tree(this, SWT.BORDER | SWT.SINGLE);
		scheduleNavigatorTree.addListener(SWT.Selection, event -> {
			TreeItem item = (TreeItem) event.item;
			// Only schedule items carry "FILE", so clicking a group item leaves the center as it
			// is.
			if (item != null && item.getData("FILE") != null)
			{
				ScheduleController.showSchedule(item);
			}
		});

		// A schedule is moved or copied to another workflow group by dragging it onto the group.
		DragSource dragSource = new DragSource(scheduleNavigatorTree, DND.DROP_MOVE | DND.DROP_COPY);
		dragSource.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dragSource.addDragListener(new DragSourceAdapter()
		{
			@Override
			public void dragStart(DragSourceEvent event)
			{
				TreeItem[] items = scheduleNavigatorTree.getSelection();
				// Only an item whose data is a Schedule can be dragged: group items hold a
				// WorkflowGroup, and a schedule whose file could not be read holds none.
				event.doit = items.length > 0 && items[0].getData() instanceof Schedule;
				if (event.doit)
				{
					Session.setAttribute("DRAG_SOURCE", "SCHEDULE_TARGET_TREE");
					Session.setAttribute("DRAG_OBJECT", items);
				}
			}

			@Override
			public void dragSetData(DragSourceEvent event)
			{
				TreeItem[] items = (TreeItem[]) Session.getAttribute("DRAG_OBJECT");
				// The tree is SWT.SINGLE, so the first selected item is the only one; the data
				// sent is just its name.
				event.data = items[0].getText();
			}
		});
		DropTarget dropTarget = new DropTarget(scheduleNavigatorTree, DND.DROP_MOVE | DND.DROP_COPY);
		dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		dropTarget.addDropListener(new TreeDropListenerScheduleTree(scheduleNavigatorTree));

		centerSash = new SashForm(this, SWT.VERTICAL);
		centerSash.setLayout(new FillLayout());
		// The weights give 30 to the navigator and 70 to the center; there is one weight for each
		// of the two children created above.
		setWeights(new int[] { 30, 70 });

		// This needs scheduleNavigatorTree to exist already, since initScheduleData clears and
		// fills it.
		ScheduleController.initScheduleData();
		Utils.changeStyles(this);
	}
}
