package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The state of the schedule screen: the schedules of the account's workflow groups (the
 * schedules folder of each group under the account's folder), the schedule selected in the
 * navigator and the screen that edits it.
 */
public class ScheduleController
{
	/** The pattern of the start and end dates a schedule screen shows. */
	public static final String dateFormat = "MM/dd/yyyy";

	public static Schedule selectedSchedule;
	public static TreeItem selectedScheduleTreeItem;

	private ScheduleController()
	{
	}

	private static ScheduleSash getSash()
	{
		Object sash = Session.getAttribute("CURRENT_SASH");
		return (sash instanceof ScheduleSash && !((ScheduleSash) sash).isDisposed()) ? (ScheduleSash) sash : null;
	}

	/**
	 * Fills the navigator with the account's workflow groups and their schedules.
	 */
	public static void initScheduleData()
	{
		ScheduleSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		selectedSchedule = null;
		selectedScheduleTreeItem = null;
		Tree tree = sash.scheduleNavigatorTree;
		tree.removeAll();
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		File accountDir = new File(BridgeGateController.getInstance().getAccountRootDir(), String.valueOf(accountName));
		File[] groupDirs = accountDir.listFiles(File::isDirectory);
		if (groupDirs == null)
		{
			return;
		}
		Arrays.sort(groupDirs);
		for (File groupDir : groupDirs)
		{
			TreeItem groupItem = new TreeItem(tree, 0);
			groupItem.setText(groupDir.getName());
			groupItem.setImage(ImageManager.imgFolder16);
			groupItem.setData(new WorkflowGroup(accountName, groupDir.getName()));
			File[] files = new File(groupDir, ScheduleTemplateMaintenance.SCHEDULES_FOLDER)
					.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
			if (files == null)
			{
				continue;
			}
			Arrays.sort(files);
			for (File file : files)
			{
				TreeItem item = new TreeItem(groupItem, 0);
				item.setText(file.getName().substring(0, file.getName().length() - ".json".length()));
				item.setImage(ImageManager.imgSchedule24x16);
				item.setData("FILE", file.getAbsolutePath());
				try
				{
					// the schedule itself, for dragging it to another group
					Schedule schedule = ScheduleTemplateMaintenance.readTemplateJson((WorkflowGroup) groupItem.getData(), file.getAbsolutePath());
					item.setData(schedule);
					if (schedule != null && !schedule.getEnabled())
					{
						item.setImage(ImageManager.imgDisabledSchedule24x16);
					}
				}
				catch (BridgeGateException e)
				{
					Log.warn(ScheduleController.class, "Unable to read the schedule " + file + ": " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Reads the schedule of the navigator item and shows it in the center of the screen.
	 */
	public static void showSchedule(TreeItem item)
	{
		ScheduleSash sash = getSash();
		String file = (String) item.getData("FILE");
		if (sash == null || file == null)
		{
			return;
		}
		try
		{
			WorkflowGroup group = (WorkflowGroup) item.getParentItem().getData();
			// the one with unsaved changes when there is one; the item holds the schedule shown
			Schedule cached = Session.getScheduleFromCache(item.getText(), group.getName(), group.getAccountName());
			selectedSchedule = (cached != null) ? cached : ScheduleTemplateMaintenance.readTemplateJson(group, file);
			item.setData(selectedSchedule);
			selectedScheduleTreeItem = item;
			showScheduleScreen(sash);
		}
		catch (Exception e)
		{
			new ExceptionScreen(e);
		}
	}

	private static void showScheduleScreen(ScheduleSash sash)
	{
		for (Control child : sash.centerSash.getChildren())
		{
			child.dispose();
		}
		sash.scheduleScreen = (selectedSchedule != null) ? new ScheduleScreen(sash.centerSash, selectedSchedule) : null;
		sash.centerSash.layout(true, true);
	}

	/**
	 * Shows the selected schedule again as its file holds it after a change elsewhere (a revision
	 * taken back into the file, its callers pass false): its unsaved changes are dropped.
	 */
	public static void reloadSchedule(boolean fromFile)
	{
		ScheduleSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		Session.removeFromSaveCache(selectedSchedule, true);
		if (selectedScheduleTreeItem != null && !selectedScheduleTreeItem.isDisposed())
		{
			showSchedule(selectedScheduleTreeItem);
		}
		else
		{
			showScheduleScreen(sash);
		}
	}

	/**
	 * Reads the navigator again (after schedules were moved between workflow groups) and shows the
	 * schedule selected in the navigator (its group and name) when it is still there.
	 */
	public static void setWorkflowGroupNavigatorSelection()
	{
		ScheduleSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] selection = sash.scheduleNavigatorTree.getSelection();
		String selected = (selection.length > 0 && selection[0].getParentItem() != null)
				? selection[0].getParentItem().getText() + "/" + selection[0].getText() : null;
		initScheduleData();
		for (TreeItem groupItem : sash.scheduleNavigatorTree.getItems())
		{
			for (TreeItem item : groupItem.getItems())
			{
				if ((groupItem.getText() + "/" + item.getText()).equals(selected))
				{
					sash.scheduleNavigatorTree.setSelection(item);
					showSchedule(item);
					return;
				}
			}
		}
		showScheduleScreen(sash);
	}

	/**
	 * Writes the selected schedule to its file.
	 */
	public static void saveSchedule()
	{
		if (selectedSchedule == null)
		{
			return;
		}
		// The result is the schedule's JSON as written, or "ERROR".
		String result = ScheduleTemplateMaintenance.saveSchedule(selectedSchedule);
		boolean saved = (result != null && !"ERROR".equals(result));
		if (saved)
		{
			Session.removeFromSaveCache(selectedSchedule, true);
		}
		StatusbarManager.setPanel1(LocalizedText.getLocalizedString(saved ? "LBL_SAVED" : "BOX_ERR"));
	}
}
