package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.bridgegate.TemplateItem;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewInboundWizard4;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The state of the inbound template screen: the account's workflow groups and their inbound
 * templates in the navigator, the template opened (its header, body and trailer records in the
 * record trees) and the attributes of the record or field selected in them. The screen is shown
 * as the inbound page of the client's web app, served by the client's own HTTP server.
 */
public class InboundController
{
	public static final String INBOUND_TEMPLATES_FOLDER = "inbound_templates";

	/** The record or field items copied with Ctrl+C, pasted with Ctrl+V. */
	private static final ArrayList<TemplateItem> copiedItems = new ArrayList<TemplateItem>();

	/** The workflow group and file name of the template opened. */
	static String workflowGroupName;
	static String templateFileName;
	/** The item whose attributes the center pane shows. */
	static TreeItem shownTreeItem;

	private InboundController()
	{
	}

	static InboundSash getSash()
	{
		Object sash = Session.getAttribute("CURRENT_SASH");
		return (sash instanceof InboundSash && !((InboundSash) sash).isDisposed()) ? (InboundSash) sash : null;
	}

	static File getAccountDir()
	{
		return new File(BridgeGateController.getInstance().getAccountRootDir(),
				String.valueOf(Session.getAttribute("ACCOUNT_NAME")));
	}

	/**
	 * The preferences node the web page's workflow group and template are read from.
	 */
	static Preferences getPagePreferences()
	{
		return Preferences.of("/bridgegate/workbench/" + Session.getAttribute("LOGIN_NAME") + "/inbound");
	}

	/**
	 * Shows the help page of the inbound template screen in the center pane.
	 */
	public static void showHelpScreen()
	{
		InboundSash sash = getSash();
		if (sash == null || sash.centerSash == null)
		{
			return;
		}
		clearCenter(sash.centerSash);
		Utils.createHelpScreen(sash.centerSash, "/Workbench/screens/inbound/inbound.html",
				"/bridgegate/client/11.0/InboundSash", false);
		sash.centerSash.layout(true, true);
	}

	private static void clearCenter(SashForm center)
	{
		for (Control child : center.getChildren())
		{
			child.dispose();
		}
		shownTreeItem = null;
	}

	/**
	 * Fills the navigator with the account's workflow groups and their inbound templates, then
	 * shows the screen as the inbound page of the web app (once the main window has put the screen
	 * in place).
	 */
	public static void initInboundSashData()
	{
		final InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		fillNavigator(sash.workflowNavigatorTree);
		enableRecordNavigatorTitleBarOptions(false);
		sash.getDisplay().asyncExec(() -> showWebPage(sash));
	}

	static void fillNavigator(Tree tree)
	{
		tree.removeAll();
		File[] groupDirs = getAccountDir().listFiles(File::isDirectory);
		if (groupDirs == null)
		{
			return;
		}
		Arrays.sort(groupDirs);
		for (File groupDir : groupDirs)
		{
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(groupDir.getName());
			groupItem.setImage(ImageManager.imgFolder16);
			groupItem.setData("WORKFLOW_GROUP");
			File[] files = new File(groupDir, INBOUND_TEMPLATES_FOLDER).listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
			if (files == null)
			{
				continue;
			}
			Arrays.sort(files);
			for (File file : files)
			{
				TreeItem item = new TreeItem(groupItem, SWT.NONE);
				item.setText(file.getName().substring(0, file.getName().length() - ".json".length()));
				item.setImage(ImageManager.imgInboundTemplate16);
				item.setData("TEMPLATE");
			}
		}
	}

	/**
	 * Reads the navigator again.
	 */
	public static void refreshNavigator()
	{
		InboundSash sash = getSash();
		if (sash != null)
		{
			fillNavigator(sash.workflowNavigatorTree);
		}
	}

	/**
	 * Opens the wizard that writes a new inbound template, with copy a copy of the template
	 * selected in the navigator.
	 */
	public static void newInboundTemplate(boolean copy)
	{
		InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		HashMap props = new HashMap();
		if (copy)
		{
			TreeItem[] items = sash.workflowNavigatorTree.getSelection();
			if (items.length == 0 || !"TEMPLATE".equals(items[0].getData()) || items[0].getParentItem() == null)
			{
				return;
			}
			String groupName = items[0].getParentItem().getText();
			props.put("TYPE", "COPY");
			props.put("COPYDIR", groupName);
			props.put("COPYFILE", BridgeGateController.getInstance().getAccountRootDir() + "/"
					+ Session.getAttribute("ACCOUNT_NAME") + "/" + groupName + "/" + INBOUND_TEMPLATES_FOLDER + "/" + items[0].getText());
		}
		else
		{
			props.put("TYPE", "NEW");
		}
		new CreateNewInboundWizard4(sash.workflowNavigatorTree, props);
	}

	/**
	 * Starts the client's HTTP server when it is not running and puts the inbound page of the web
	 * app over the screen, in the main view form; the screen's widgets go with the page when it is
	 * disposed.
	 */
	static void showWebPage(final InboundSash sash)
	{
		if (sash.isDisposed() || Session.getAttribute("CURRENT_SASH") != sash)
		{
			return;
		}
		try
		{
			GUIHttpServer.start();
			sash.createVisualComposite();
			sash.setVisible(false);
			InboundSash.jsSashForm.addListener(SWT.Dispose, event -> {
				if (!sash.isDisposed())
				{
					sash.dispose();
				}
			});
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
	}

	/**
	 * Opens the template selected in the navigator; it is also the template the web page opens on
	 * next.
	 */
	public static void setWorkflowGroupNavigatorSelection()
	{
		InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] items = sash.workflowNavigatorTree.getSelection();
		if (items.length > 0 && "TEMPLATE".equals(items[0].getData()) && items[0].getParentItem() != null)
		{
			Preferences prefs = getPagePreferences();
			prefs.put("WORKFLOW_GROUP", items[0].getParentItem().getText());
			prefs.put("INBOUND_TEMPLATE", items[0].getText());
			showTemplate(items[0].getParentItem().getText(), items[0].getText() + ".json");
		}
	}

	/**
	 * Opens the inbound template of the workflow group (the one with unsaved changes when there is
	 * one): its header, body and trailer records fill the record trees.
	 */
	public static void showTemplate(String groupName, String fileName)
	{
		InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		try
		{
			StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_LOADING"));
			String path = Session.getAttribute("ACCOUNT_NAME") + "/" + groupName + "/" + INBOUND_TEMPLATES_FOLDER;
			InboundTemplateMaintenance itMaint = Session.getInboundTemplate(path, fileName, 3);
			workflowGroupName = groupName;
			templateFileName = fileName;
			DataProvider.setInboundTemplate(itMaint);
			Session.setAttribute("SELECTED_INBOUND_TEMPLATE_MAINTENANCE", itMaint);
			fillRecordTrees(sash, itMaint);
			sash.tabFolder.setSelection(1);
			enableRecordNavigatorTitleBarOptions(true);
			sash.templatePropertiesScreen.populate(itMaint);
			showHelpScreen();
			StatusbarManager.setPanel1("");
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
	}

	/**
	 * The header tree holds the body's top record of the header record type, the trailer tree the
	 * one of the trailer record type, the body tree the other records.
	 */
	static void fillRecordTrees(InboundSash sash, InboundTemplateMaintenance itMaint)
	{
		Map<String, Object> header = itMaint.getTemplateHeader();
		String headerType = (header == null) ? null : (String) header.get("HEADER_RECORD_TYPE");
		String trailerType = (header == null) ? null : (String) header.get("TRAILER_RECORD_TYPE");
		sash.headerTree.removeAll();
		sash.bodyTree.removeAll();
		sash.trailerTree.removeAll();
		Record body = itMaint.getBody();
		if (body == null)
		{
			return;
		}
		for (TemplateItem item : body.getFieldList())
		{
			addItem(sash.bodyTree, null, item);
		}
		for (Record record : body.getRecordList())
		{
			Tree tree = sash.bodyTree;
			if (headerType != null && headerType.equals(record.getRecordType()))
			{
				tree = sash.headerTree;
			}
			else if (trailerType != null && trailerType.equals(record.getRecordType()))
			{
				tree = sash.trailerTree;
			}
			addItem(tree, null, record);
		}
	}

	static void addItem(Tree tree, TreeItem parentItem, TemplateItem templateItem)
	{
		TreeItem item = (parentItem == null) ? new TreeItem(tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
		item.setData(templateItem);
		item.setText(getItemText(templateItem));
		if (templateItem instanceof Record)
		{
			item.setImage(ImageManager.imgRecord16);
			Record record = (Record) templateItem;
			for (TemplateItem child : record.getFieldList())
			{
				addItem(tree, item, child);
			}
			for (Record child : record.getRecordList())
			{
				addItem(tree, item, child);
			}
		}
		else
		{
			item.setImage(ImageManager.imgField16);
		}
	}

	static String getItemText(TemplateItem item)
	{
		if (item instanceof Record && ((Record) item).getRecordType() != null)
		{
			return ((Record) item).getRecordType();
		}
		if (item instanceof Field && (item.getName() == null || item.getName().length() == 0))
		{
			return String.valueOf(((Field) item).getMapName());
		}
		return item.getName();
	}

	/**
	 * The record tree of the tab shown: header, body or trailer.
	 */
	public static Tree getCurrentTree()
	{
		InboundSash sash = getSash();
		switch (sash.tabFolder.getSelectionIndex())
		{
			case 0:
				return sash.headerTree;
			case 2:
				return sash.trailerTree;
			default:
				return sash.bodyTree;
		}
	}

	/**
	 * Shows the attributes of the record or field selected in the current record tree in the
	 * center pane; without refresh an item already shown is left as it is.
	 */
	public static void showTreeItem(boolean refresh)
	{
		InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] items = getCurrentTree().getSelection();
		if (items.length == 0 || !(items[0].getData() instanceof TemplateItem))
		{
			if (shownTreeItem != null)
			{
				showHelpScreen();
			}
			return;
		}
		if (!refresh && items[0] == shownTreeItem)
		{
			return;
		}
		clearCenter(sash.centerSash);
		TemplateItem templateItem = (TemplateItem) items[0].getData();
		Map attributes = (templateItem instanceof Record) ? ((Record) templateItem).getAttribs()
				: (templateItem instanceof CommentItem) ? ((CommentItem) templateItem).getTemplateAttribs()
				: ((Field) templateItem).getTemplateAttribs();
		Table table = new Table(sash.centerSash, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		TableColumn colName = new TableColumn(table, SWT.LEFT);
		colName.setText(LocalizedText.getLocalizedString("LBL_NAME"));
		TableColumn colValue = new TableColumn(table, SWT.LEFT);
		colValue.setText(LocalizedText.getLocalizedString("LBL_VALUE"));
		if (attributes != null)
		{
			for (Object entry : new TreeMap(attributes).entrySet())
			{
				TableItem row = new TableItem(table, SWT.NONE);
				row.setText(new String[] { String.valueOf(((Map.Entry) entry).getKey()),
						String.valueOf(((Map.Entry) entry).getValue()) });
			}
		}
		colName.pack();
		colValue.pack();
		shownTreeItem = items[0];
		sash.centerSash.layout(true, true);
	}

	/**
	 * Enables the expand, collapse, menu and search buttons over the record trees.
	 */
	public static void enableRecordNavigatorTitleBarOptions(boolean enable)
	{
		InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		sash.btnExpandAll.setEnabled(enable);
		sash.btnCollapseAll.setEnabled(enable);
		sash.btnRecordMenu.setEnabled(enable);
		sash.btnSearch.setEnabled(enable);
	}

	/**
	 * Deletes the template selected in the navigator (its file), after the user agrees.
	 */
	public static void deleteInboundTemplate()
	{
		InboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] items = sash.workflowNavigatorTree.getSelection();
		if (items.length == 0 || !"TEMPLATE".equals(items[0].getData()) || items[0].getParentItem() == null)
		{
			return;
		}
		String groupName = items[0].getParentItem().getText();
		String fileName = items[0].getText() + ".json";
		MessageBox box = new MessageBox(sash.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
		box.setMessage(LocalizedText.getLocalizedString("BTN_DELETE") + " " + groupName + "/" + items[0].getText() + "?");
		if (box.open() != SWT.YES)
		{
			return;
		}
		File file = new File(new File(new File(getAccountDir(), groupName), INBOUND_TEMPLATES_FOLDER), fileName);
		if (!file.delete())
		{
			new ExceptionScreen(new Exception("Unable to delete " + file));
			return;
		}
		if (Session.isInboundTemplateInSaveCache(groupName, fileName))
		{
			Session.removeFromSaveCache(Session.getInboundTemplate(getAccountDir().getName() + "/" + groupName + "/"
					+ INBOUND_TEMPLATES_FOLDER, fileName, 1), true);
		}
		if (groupName.equals(workflowGroupName) && fileName.equals(templateFileName))
		{
			closeTemplate(sash);
		}
		fillNavigator(sash.workflowNavigatorTree);
	}

	private static void closeTemplate(InboundSash sash)
	{
		workflowGroupName = null;
		templateFileName = null;
		DataProvider.setInboundTemplate(null);
		for (Tree tree : new Tree[] { sash.headerTree, sash.bodyTree, sash.trailerTree })
		{
			tree.removeAll();
			new TreeItem(tree, SWT.NONE).setText(LocalizedText.getLocalizedString("TXT_NO_IN_TEM_SEL"));
		}
		enableRecordNavigatorTitleBarOptions(false);
		showHelpScreen();
	}

	/**
	 * Saves the template opened to its file.
	 */
	public static void saveInboundTemplate()
	{
		InboundTemplateMaintenance itMaint = DataProvider.getInboundTemplateMaintenance();
		if (itMaint == null)
		{
			return;
		}
		itMaint.updateLastModified((String) Session.getAttribute("LOGIN_NAME"));
		if ("ERROR".equals(itMaint.saveTemplate(true)))
		{
			new ExceptionScreen(new Exception("Unable to save " + workflowGroupName + "/" + templateFileName));
			return;
		}
		Session.removeFromSaveCache(itMaint, true);
	}

	/**
	 * Keeps the template opened, changed, in the save cache.
	 */
	static void setDirty()
	{
		InboundTemplateMaintenance itMaint = DataProvider.getInboundTemplateMaintenance();
		if (itMaint != null)
		{
			Session.addToSaveCache(itMaint);
		}
	}

	/**
	 * Removes the records and fields selected in the current record tree from the template.
	 */
	public static void deleteItem()
	{
		Tree tree = getCurrentTree();
		boolean removed = false;
		for (TreeItem item : tree.getSelection())
		{
			if (item.getData() instanceof TemplateItem)
			{
				removed |= getParentRecord(item).getFieldList().remove(item.getData())
						| getParentRecord(item).getRecordList().remove(item.getData());
			}
		}
		if (removed)
		{
			refreshRecordTrees();
		}
	}

	/**
	 * Copies the records and fields selected in the current record tree.
	 */
	public static void copyItem()
	{
		copiedItems.clear();
		for (TreeItem item : getCurrentTree().getSelection())
		{
			if (item.getData() instanceof TemplateItem)
			{
				copiedItems.add((TemplateItem) item.getData());
			}
		}
	}

	/**
	 * Pastes copies of the items copied into the record selected (after the field selected, into
	 * its record; with nothing selected, into the body).
	 */
	public static void pasteItem()
	{
		InboundTemplateMaintenance itMaint = DataProvider.getInboundTemplateMaintenance();
		if (itMaint == null || copiedItems.isEmpty())
		{
			return;
		}
		TreeItem[] items = getCurrentTree().getSelection();
		Record target = itMaint.getBody();
		if (items.length > 0 && items[0].getData() instanceof Record)
		{
			target = (Record) items[0].getData();
		}
		else if (items.length > 0 && items[0].getData() instanceof TemplateItem)
		{
			target = getParentRecord(items[0]);
		}
		for (TemplateItem copied : copiedItems)
		{
			if (copied instanceof Record)
			{
				Record copy = (Record) ((Record) copied).clone();
				copy.setParentRecord(target);
				target.getRecordList().add(copy);
			}
			else if (copied instanceof Field)
			{
				Field copy = (Field) ((Field) copied).clone();
				copy.setParentRecord(target);
				target.getFieldList().add(copy);
			}
		}
		refreshRecordTrees();
	}

	private static Record getParentRecord(TreeItem item)
	{
		TreeItem parentItem = item.getParentItem();
		if (parentItem != null && parentItem.getData() instanceof Record)
		{
			return (Record) parentItem.getData();
		}
		return DataProvider.getInboundTemplateMaintenance().getBody();
	}

	private static void refreshRecordTrees()
	{
		InboundSash sash = getSash();
		setDirty();
		fillRecordTrees(sash, DataProvider.getInboundTemplateMaintenance());
		showHelpScreen();
	}
}
