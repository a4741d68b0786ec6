package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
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
		Session.setAttribute("CURRENT_SASH", this);

		scheduleNavigatorTree = new Tree(this, SWT.BORDER | SWT.SINGLE);
		scheduleNavigatorTree.addListener(SWT.Selection, event -> {
			TreeItem item = (TreeItem) event.item;
			if (item != null && item.getData("FILE") != null)
			{
				ScheduleController.showSchedule(item);
			}
		});

		centerSash = new SashForm(this, SWT.VERTICAL);
		centerSash.setLayout(new FillLayout());
		setWeights(new int[] { 30, 70 });

		ScheduleController.initScheduleData();
		Utils.changeStyles(this);
	}
}
