package com.norsalor.bridgegate.gui.screen.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.CommentItem;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The state of the workflow screen: the workflow being edited, and the item of it selected in the
 * workflow item tree, whose properties the center of the screen shows. The workflow screen reads
 * the workflows of the account's workflow groups (a folder per group under the account's folder,
 * a .json file per workflow); the item screens edit the selected workflow in place, and a
 * workflow that differs from the one read is kept in the session's save cache until it is saved.
 */
public class WorkflowController
{
	public static Workflow selectedWorkflow;
	public static WorkflowItem selectedWorkflowItem;
	public static TreeItem selectedWorkflowItemTreeItem;
	/** The screen of the selected workflow item shown in the center of the workflow screen. */
	public static WorkflowScreenBase currentWfScreenBase;
	/** The workflow items copied with Ctrl-C, pasted with Ctrl-V. */
	static List<IWorkflowItem> copiedWorkflowItems = new ArrayList<IWorkflowItem>();
	/** The selected workflow as its file held it when it was read (or last saved). */
	private static String selectedWorkflowSavedJson;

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

	static WorkflowSash getSash()
	{
		Object sash = Session.getAttribute("CURRENT_SASH");
		return (sash instanceof WorkflowSash && !((WorkflowSash) sash).isDisposed()) ? (WorkflowSash) sash : null;
	}

	static File getAccountDir()
	{
		return new File(BridgeGateController.getInstance().getAccountRootDir(),
				String.valueOf(Session.getAttribute("ACCOUNT_NAME")));
	}

	/**
	 * Fills the navigator with the account's workflow groups and their workflows (a workflow with
	 * unsaved changes as it was changed) and selects the selected workflow again when it is still
	 * there.
	 */
	public static void initWorkflowData()
	{
		WorkflowSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		// the changes to the workflow shown are kept before the workflows are read again
		checkForChanges();
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		Tree tree = sash.workflowNavigatorTree;
		tree.removeAll();
		File[] groupDirs = getAccountDir().listFiles(File::isDirectory);
		if (groupDirs == null)
		{
			groupDirs = new File[0];
		}
		Arrays.sort(groupDirs);
		TreeItem selectedItem = null;
		WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
		for (File groupDir : groupDirs)
		{
			WorkflowGroup group = new WorkflowGroup(accountName, groupDir.getName());
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(groupDir.getName());
			groupItem.setImage(ImageManager.imgFolder16);
			groupItem.setData(group);
			File[] files = groupDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
			if (files == null)
			{
				continue;
			}
			Arrays.sort(files);
			for (File file : files)
			{
				String name = file.getName().substring(0, file.getName().length() - ".json".length());
				Workflow workflow = Session.getWorkflowFromCache(name, group.getName(), accountName);
				if (workflow == null)
				{
					try
					{
						wftm.setWorkflowGroup(group);
						workflow = wftm.readTemplate(group, file.getAbsolutePath());
					}
					catch (BridgeGateException e)
					{
						Log.warn(WorkflowController.class, "Unable to read the workflow " + file + ": " + e.getMessage());
						continue;
					}
				}
				TreeItem item = new TreeItem(groupItem, SWT.NONE);
				item.setText(name);
				item.setImage(ImageManager.imgWorkflow16);
				item.setData(workflow);
				item.setData("FILE", file.getAbsolutePath());
				if (selectedWorkflow != null && isSameWorkflow(selectedWorkflow, workflow))
				{
					selectedItem = item;
				}
			}
		}
		if (selectedItem != null)
		{
			tree.setSelection(selectedItem);
			showWorkflow(sash, (Workflow) selectedItem.getData());
		}
		else
		{
			selectedWorkflow = null;
			selectedWorkflowItem = null;
			selectedWorkflowItemTreeItem = null;
			currentWfScreenBase = null;
		}
	}

	private static boolean isSameWorkflow(Workflow a, Workflow b)
	{
		return a.getName() != null && a.getName().equalsIgnoreCase(b.getName())
				&& String.valueOf(a.getWorkflowGroupName()).equalsIgnoreCase(String.valueOf(b.getWorkflowGroupName()))
				&& String.valueOf(a.getAccountName()).equalsIgnoreCase(String.valueOf(b.getAccountName()));
	}

	/**
	 * Shows the help page of the workflow screen in the center of the screen, in place of the
	 * screen of a workflow item.
	 */
	public static void showHelpScreen()
	{
		WorkflowSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		SashForm center = sash.getCenterSash();
		for (Control child : center.getChildren())
		{
			child.dispose();
		}
		currentWfScreenBase = null;
		sash.helpBrowser = Utils.createHelpScreen(center, "/Workbench/screens/workflow/workflow.html",
				"/bridgegate/client/11.0/workflow/WorkflowSash", false);
		center.layout(true, true);
	}

	/**
	 * Takes the navigator's selection: a workflow is shown (its items, properties and description),
	 * anything else clears the screen. Changes made to the workflow shown before are kept in the
	 * save cache.
	 */
	public static void setWorkflowGroupNavigatorSelection()
	{
		WorkflowSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] items = sash.workflowNavigatorTree.getSelection();
		Object data = (items.length > 0) ? items[0].getData() : null;
		if (data == selectedWorkflow && data != null)
		{
			return;
		}
		checkForChanges();
		if (data instanceof Workflow)
		{
			showWorkflow(sash, (Workflow) data);
		}
		else
		{
			selectedWorkflow = null;
			selectedWorkflowSavedJson = null;
			selectedWorkflowItem = null;
			selectedWorkflowItemTreeItem = null;
			fillWorkflowItemTree(sash);
			showHelpScreen();
		}
	}

	private static void showWorkflow(WorkflowSash sash, Workflow workflow)
	{
		if (workflow != selectedWorkflow)
		{
			selectedWorkflow = workflow;
			selectedWorkflowSavedJson = Session.isWorkflowInSaveCache(workflow.getName(),
					workflow.getWorkflowGroupName(), workflow.getAccountName()) ? null : getWorkflowJson(workflow);
		}
		selectedWorkflowItem = null;
		selectedWorkflowItemTreeItem = null;
		sash.createWorkflowPropertiesComposite();
		fillWorkflowItemTree(sash);
		showHelpScreen();
	}

	/**
	 * The workflow as it would be written to its file.
	 */
	private static String getWorkflowJson(Workflow workflow)
	{
		WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
		wftm.setWorkflowGroup(workflow.getWfGroup());
		return wftm.saveWorkflow(workflow.getWfGroup(), workflow, false);
	}

	/**
	 * Keeps the selected workflow in the save cache when it differs from the one read from its
	 * file; the item screens change it in place.
	 */
	public static void checkForChanges()
	{
		Workflow workflow = selectedWorkflow;
		if (workflow == null || Session.isWorkflowInSaveCache(workflow.getName(), workflow.getWorkflowGroupName(),
				workflow.getAccountName()))
		{
			return;
		}
		String json = getWorkflowJson(workflow);
		if (selectedWorkflowSavedJson == null || !selectedWorkflowSavedJson.equals(json))
		{
			Session.addToSaveCache(workflow);
		}
	}

	/**
	 * Takes the workflow, just written to its file, as it is now for telling later changes.
	 */
	static void markSaved(Workflow workflow)
	{
		if (workflow == selectedWorkflow)
		{
			selectedWorkflowSavedJson = getWorkflowJson(workflow);
		}
	}

	/**
	 * Fills the workflow item tree with the items of the selected workflow, nested items under the
	 * item that holds them.
	 */
	static void fillWorkflowItemTree(WorkflowSash sash)
	{
		Tree tree = sash.workflowItemTree;
		tree.removeAll();
		boolean hasWorkflow = selectedWorkflow != null;
		sash.btnExpandAll.setEnabled(hasWorkflow);
		sash.btnCollapseAll.setEnabled(hasWorkflow);
		sash.btnSearch.setEnabled(hasWorkflow);
		sash.btnPrint.setEnabled(hasWorkflow);
		sash.btnWFItemMenu.setEnabled(hasWorkflow);
		if (!hasWorkflow)
		{
			TreeItem item = new TreeItem(tree, SWT.NONE);
			item.setText(LocalizedText.getLocalizedString("LBL_NO_WORKFLOW_ITEM_SELECTED"));
			item.setData(new CommentItem());
			return;
		}
		for (Object item : selectedWorkflow.getItemList())
		{
			addWorkflowItem(tree, null, (IWorkflowItem) item);
		}
	}

	private static void addWorkflowItem(Tree tree, TreeItem parent, IWorkflowItem wfItem)
	{
		TreeItem item = (parent == null) ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setText(String.valueOf(wfItem.getName()));
		item.setData(wfItem);
		if (wfItem instanceof WorkflowItem)
		{
			WorkflowItem workflowItem = (WorkflowItem) wfItem;
			boolean described = workflowItem.getComments() != null && !workflowItem.getComments().isEmpty();
			item.setImage(ImageManager.imageMap.get(described ? workflowItem.getWithDescrImagePath16()
					: workflowItem.getImagePath16()));
		}
		if (!wfItem.isEnabled())
		{
			item.setForeground(tree.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		}
		for (Object child : wfItem.getItemList())
		{
			addWorkflowItem(tree, item, (IWorkflowItem) child);
		}
		item.setExpanded(true);
	}

	/**
	 * Shows the screen of the selected item as setWorkflowItemTreeSelection(reload, false) does.
	 */
	public static void setWorkflowItemTreeSelection(boolean reload)
	{
		setWorkflowItemTreeSelection(reload, false);
	}

	/**
	 * Takes the item tree's selection and shows the screen of the selected item in the center of
	 * the screen (the help page for an item without a screen of its own). With reload the screen is
	 * built again even when the item shown is selected; with forceCenterSash it is shown in the
	 * center sash also when the workflow is drawn.
	 */
	public static void setWorkflowItemTreeSelection(boolean reload, boolean forceCenterSash)
	{
		WorkflowSash sash = getSash();
		if (sash == null || sash.workflowItemTree.isDisposed())
		{
			return;
		}
		TreeItem[] items = sash.workflowItemTree.getSelection();
		if (items.length == 0 || !(items[0].getData() instanceof WorkflowItem) || selectedWorkflow == null)
		{
			return;
		}
		if (!reload && items[0] == selectedWorkflowItemTreeItem && currentWfScreenBase != null)
		{
			return;
		}
		checkForChanges();
		selectedWorkflowItemTreeItem = items[0];
		selectedWorkflowItem = (WorkflowItem) items[0].getData();
		SashForm center = sash.getCenterSash(forceCenterSash);
		for (Control child : center.getChildren())
		{
			// the form's own sashes stay: it lays the next screen out with them
			if (!(child instanceof Sash))
			{
				child.dispose();
			}
		}
		currentWfScreenBase = null;
		try
		{
			if (selectedWorkflowItem instanceof Translate)
			{
				currentWfScreenBase = new TranslateScreen(center, (Translate) selectedWorkflowItem);
			}
			else if (selectedWorkflowItem instanceof SendData)
			{
				currentWfScreenBase = new SendDataScreen(center, (SendData) selectedWorkflowItem);
			}
			else
			{
				sash.helpBrowser = Utils.createHelpScreen(center, "/Workbench/screens/workflow/workflow.html",
						"/bridgegate/client/11.0/workflow/WorkflowSash", false);
			}
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
		center.layout(true, true);
	}

	/**
	 * Shows the selected workflow again as its file holds it after a change elsewhere (a revision
	 * taken back into the file, its callers pass false): its unsaved changes are dropped.
	 */
	public static void reloadWorkflow(boolean fromFile)
	{
		WorkflowSash sash = getSash();
		if (sash == null || selectedWorkflow == null)
		{
			return;
		}
		Session.removeFromSaveCache(selectedWorkflow, true);
		// taken as unchanged, so that initWorkflowData does not keep it, and read anew
		selectedWorkflowSavedJson = getWorkflowJson(selectedWorkflow);
		initWorkflowData();
	}

	/**
	 * Asks whether to delete the selected workflow, then deletes its file and drops its unsaved
	 * changes.
	 */
	public static void deleteWorkflow()
	{
		WorkflowSash sash = getSash();
		Workflow workflow = selectedWorkflow;
		if (sash == null || workflow == null)
		{
			return;
		}
		Shell shell = (Shell) Session.getAttribute("SHELL");
		MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		box.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		box.setMessage(LocalizedText.getLocalizedString("BOX_DELETE_WORKFLOW") + " " + workflow.getName());
		if (box.open() != SWT.YES)
		{
			return;
		}
		File file = new File(new File(getAccountDir(), workflow.getWorkflowGroupName()), workflow.getName() + ".json");
		if (file.exists() && !file.delete())
		{
			StatusbarManager.setPanel1(LocalizedText.getLocalizedString("BOX_ERR"));
			return;
		}
		Session.removeFromSaveCache(workflow, true);
		selectedWorkflow = null;
		selectedWorkflowSavedJson = null;
		initWorkflowData();
		fillWorkflowItemTree(sash);
		showHelpScreen();
	}

	/**
	 * Removes the selected items from the workflow.
	 */
	public static void deleteWorkflowItem()
	{
		WorkflowSash sash = getSash();
		if (sash == null || selectedWorkflow == null)
		{
			return;
		}
		boolean removed = false;
		for (TreeItem item : sash.workflowItemTree.getSelection())
		{
			if (item.getData() instanceof IWorkflowItem)
			{
				IWorkflowItem wfItem = (IWorkflowItem) item.getData();
				IWorkflowItem parent = wfItem.getParentItem();
				List list = (parent != null) ? parent.getItemList() : selectedWorkflow.getItemList();
				removed |= list.remove(wfItem) || selectedWorkflow.getItemList().remove(wfItem);
			}
		}
		if (removed)
		{
			Session.addToSaveCache(selectedWorkflow);
			selectedWorkflowItem = null;
			selectedWorkflowItemTreeItem = null;
			fillWorkflowItemTree(sash);
			showHelpScreen();
		}
	}

	/**
	 * Copies the selected items, to be pasted with pasteWorkflowItem.
	 */
	public static void copyWorkflowItem()
	{
		WorkflowSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		copiedWorkflowItems.clear();
		for (TreeItem item : sash.workflowItemTree.getSelection())
		{
			if (item.getData() instanceof IWorkflowItem)
			{
				copiedWorkflowItems.add((IWorkflowItem) ((IWorkflowItem) item.getData()).clone());
			}
		}
	}

	/**
	 * Puts copies of the copied items after the selected item (at the end of the workflow when none
	 * is selected), each with a new id and a name not yet used in the workflow.
	 */
	public static void pasteWorkflowItem()
	{
		WorkflowSash sash = getSash();
		if (sash == null || selectedWorkflow == null || copiedWorkflowItems.isEmpty())
		{
			return;
		}
		IWorkflowItem target = selectedWorkflowItem;
		IWorkflowItem parent = (target != null) ? target.getParentItem() : null;
		List list = (parent != null && parent != selectedWorkflow) ? parent.getItemList() : selectedWorkflow.getItemList();
		int index = (target != null && list.contains(target)) ? list.indexOf(target) + 1 : list.size();
		for (IWorkflowItem copied : copiedWorkflowItems)
		{
			IWorkflowItem item = (IWorkflowItem) copied.clone();
			assignNewIds(item);
			String name = item.getName();
			for (int i = 1; doesWfItemExistByName(name); i++)
			{
				name = item.getName() + "_" + i;
			}
			item.setName(name);
			item.setParentItem((parent != null) ? parent : selectedWorkflow);
			list.add(index++, item);
		}
		Session.addToSaveCache(selectedWorkflow);
		fillWorkflowItemTree(sash);
	}

	/** Gives the item and the items inside it ids of their own. */
	private static void assignNewIds(IWorkflowItem item)
	{
		item.setId(UUID.randomUUID().toString());
		for (Object child : item.getItemList())
		{
			assignNewIds((IWorkflowItem) child);
		}
	}

	/**
	 * Writes the selected workflow to its file and drops it from the save cache; false when the
	 * file could not be written.
	 */
	public static boolean saveWorkflow()
	{
		Workflow workflow = selectedWorkflow;
		if (workflow == null)
		{
			return false;
		}
		WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
		wftm.setWorkflowGroup(workflow.getWfGroup());
		String json = wftm.saveWorkflow(workflow.getWfGroup(), workflow);
		boolean saved = json != null && !"ERROR".equals(json);
		if (saved)
		{
			markSaved(workflow);
			Session.removeFromSaveCache(workflow, true);
		}
		StatusbarManager.setPanel1(LocalizedText.getLocalizedString(saved ? "LBL_SAVED" : "BOX_ERR"));
		return saved;
	}

	/**
	 * The compression types a get data or send data item can use.
	 */
	public static String[] getCompressionTypes()
	{
		return new String[] { LocalizedText.getLocalizedString("SELECT"), "ZIP", "RAR" };
	}

	/**
	 * The text of a description tab: its label and the item's name, cut to maxLength characters.
	 */
	public static String setDescriptionTabName(String name, int maxLength)
	{
		String text = (name == null) ? "" : name;
		if (text.length() > maxLength)
		{
			text = text.substring(0, maxLength) + "...";
		}
		return LocalizedText.getLocalizedString("TBL_DESCRIPTION") + ": " + text;
	}

	/**
	 * The items of the selected workflow, nested ones included, that are of the type; with
	 * enabledOnly those that are not disabled.
	 */
	public static List getAllWfItemsByType(Class type, boolean enabledOnly)
	{
		List found = new ArrayList();
		if (selectedWorkflow == null)
		{
			return found;
		}
		List all = new ArrayList();
		Workflow.flatten(selectedWorkflow.getItemList(), all);
		for (Object item : all)
		{
			if (type.isInstance(item) && (!enabledOnly || ((IWorkflowItem) item).isEnabled()))
			{
				found.add(item);
			}
		}
		return found;
	}

	/**
	 * The names of the get data items of the selected workflow a translate can read from, after
	 * the empty entry ("EMPTY", which the translate screen takes for no get data).
	 */
	public static String[] getAvailableGetDataItems(boolean enabledOnly)
	{
		List names = new ArrayList();
		names.add(LocalizedText.getLocalizedString("EMPTY"));
		for (Object item : getAllWfItemsByType(GetData.class, enabledOnly))
		{
			names.add(((GetData) item).getName());
		}
		return (String[]) names.toArray(new String[0]);
	}

	public static WorkflowItem getWfItemByName(String name)
	{
		if (selectedWorkflow == null || name == null)
		{
			return null;
		}
		for (Object item : getAllWfItemsByType(WorkflowItem.class, false))
		{
			if (name.equals(((WorkflowItem) item).getName()))
			{
				return (WorkflowItem) item;
			}
		}
		return null;
	}

	public static WorkflowItem getWfItemById(String id)
	{
		if (selectedWorkflow == null || id == null)
		{
			return null;
		}
		for (Object item : getAllWfItemsByType(WorkflowItem.class, false))
		{
			if (id.equals(((WorkflowItem) item).getId()))
			{
				return (WorkflowItem) item;
			}
		}
		return null;
	}

	/**
	 * True when an item of the selected workflow has the name (regardless of case).
	 */
	public static boolean doesWfItemExistByName(String name)
	{
		if (name == null)
		{
			return false;
		}
		for (Object item : getAllWfItemsByType(WorkflowItem.class, false))
		{
			if (name.equalsIgnoreCase(((WorkflowItem) item).getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The id of the get data item of that name, the inbound id of a translate that reads it.
	 */
	public static String getInboundIdByName(String getDataName)
	{
		WorkflowItem item = getWfItemByName(getDataName);
		return (item instanceof GetData) ? item.getId() : null;
	}

	/**
	 * The name of the get data item with that id.
	 */
	public static String getInboundNameById(String inboundId)
	{
		WorkflowItem item = getWfItemById(inboundId);
		return (item instanceof GetData) ? item.getName() : null;
	}

	/**
	 * Gives the send data items that send the output of an outbound condition (by its outbound id)
	 * the condition's new name.
	 */
	public static void updateAllTranslateSendDatas(String outboundName, String outboundId)
	{
		if (outboundId == null)
		{
			return;
		}
		for (Object item : getAllWfItemsByType(SendData.class, false))
		{
			SendData sendData = (SendData) item;
			if (outboundId.equals(sendData.getOutboundId()))
			{
				sendData.setOutboundName(outboundName);
			}
		}
	}

	/**
	 * Gives the send data items that send the output of a translate its new name.
	 */
	public static void updateAllTranslateSendDataSourceWfItemNames(String oldName, String newName, Translate translate)
	{
		if (oldName == null)
		{
			return;
		}
		for (Object item : getAllWfItemsByType(SendData.class, false))
		{
			SendData sendData = (SendData) item;
			if (oldName.equals(sendData.getSourceWfItemName()))
			{
				sendData.setSourceWfItemName(newName);
			}
		}
	}

	/**
	 * Selects the item in the workflow item tree and shows its screen.
	 */
	public static void selectWorkflowItem(IWorkflowItem wfItem)
	{
		WorkflowSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem item = findTreeItem(sash.workflowItemTree.getItems(), wfItem);
		if (item != null)
		{
			sash.workflowItemTree.setSelection(item);
			setWorkflowItemTreeSelection(false, false);
		}
	}

	private static TreeItem findTreeItem(TreeItem[] items, Object data)
	{
		for (TreeItem item : items)
		{
			if (item.getData() == data)
			{
				return item;
			}
			TreeItem found = findTreeItem(item.getItems(), data);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/**
	 * Prints the selected workflow: its name and its items (name and type, nested items indented)
	 * on the printer the user chooses.
	 */
	public static void printWorkflow()
	{
		Workflow workflow = selectedWorkflow;
		if (workflow == null)
		{
			return;
		}
		PrintDialog dialog = new PrintDialog((Shell) Session.getAttribute("SHELL"), SWT.NONE);
		PrinterData printerData = dialog.open();
		if (printerData == null)
		{
			return;
		}
		List<String> lines = new ArrayList<String>();
		lines.add(workflow.getWorkflowGroupName() + "/" + workflow.getName());
		addPrintLines(lines, workflow.getItemList(), "    ");
		Printer printer = new Printer(printerData);
		try
		{
			if (!printer.startJob(workflow.getName()))
			{
				return;
			}
			GC gc = new GC(printer);
			Rectangle area = printer.getClientArea();
			int lineHeight = gc.getFontMetrics().getHeight();
			int y = area.y;
			printer.startPage();
			for (String line : lines)
			{
				if (y + lineHeight > area.y + area.height)
				{
					printer.endPage();
					printer.startPage();
					y = area.y;
				}
				gc.drawString(line, area.x, y, true);
				y += lineHeight;
			}
			printer.endPage();
			gc.dispose();
			printer.endJob();
		}
		finally
		{
			printer.dispose();
		}
	}

	private static void addPrintLines(List<String> lines, List items, String indent)
	{
		for (Object item : items)
		{
			IWorkflowItem wfItem = (IWorkflowItem) item;
			lines.add(indent + wfItem.getName() + " (" + wfItem.getType() + ")");
			addPrintLines(lines, wfItem.getItemList(), indent + "    ");
		}
	}

	/**
	 * The item of that name in the workflow a field calls (workflowName of the workflow group of
	 * the account): the one with unsaved changes when there is one, else as its file holds it;
	 * null when there is no such workflow or item.
	 */
	public static WorkflowItem getWfItemFromCalledWorkFlow(String name, String accountName, String workflowGroupName,
			String workflowName)
	{
		Workflow workflow = Session.getWorkflowFromCache(workflowName, workflowGroupName, accountName);
		if (workflow == null)
		{
			File file = new File(BridgeGateController.getInstance().getAccountRootDir(),
					accountName + File.separator + workflowGroupName + File.separator + workflowName + ".json");
			if (!file.isFile())
			{
				return null;
			}
			try
			{
				WorkflowGroup group = new WorkflowGroup(accountName, workflowGroupName);
				WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
				wftm.setWorkflowGroup(group);
				workflow = wftm.readTemplate(group, file.getAbsolutePath());
			}
			catch (BridgeGateException e)
			{
				Log.warn(WorkflowController.class, "Unable to read the workflow " + file + ": " + e.getMessage());
				return null;
			}
		}
		List all = new ArrayList();
		Workflow.flatten(workflow.getItemList(), all);
		for (Object item : all)
		{
			if (item instanceof WorkflowItem && name != null && name.equals(((WorkflowItem) item).getName()))
			{
				return (WorkflowItem) item;
			}
		}
		return null;
	}
}
