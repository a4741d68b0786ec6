package com.norsalor.bridgegate.gui.screen.outbound;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.CommentItem;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The state of the outbound template screen: the account's workflow groups and their outbound
 * templates in the navigator, the template opened (its header, body and trailer in the target
 * trees) and the screen that edits the item selected in them.
 */
public class OutboundController
{
	public static final String OUTBOUND_TEMPLATES_FOLDER = "outbound_templates";

	/** The screen that edits the selected item of the target tree (a LoopScreen, ...). */
	public static Object currentScreen;
	/** The template opened as it was read, for telling the changes its screens make in place. */
	private static String openedTemplateJson;

	private OutboundController()
	{
	}

	static OutboundSash getSash()
	{
		Object sash = Session.getAttribute("CURRENT_SASH");
		return (sash instanceof OutboundSash && !((OutboundSash) sash).isDisposed()) ? (OutboundSash) sash : null;
	}

	/**
	 * Fills the navigator with the account's workflow groups and their outbound templates.
	 */
	public static void initOutboundSashData()
	{
		OutboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		Tree tree = sash.workflowNavigatorTree;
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
			TreeItem groupItem = new TreeItem(tree, SWT.NONE);
			groupItem.setText(groupDir.getName());
			groupItem.setImage(ImageManager.imgFolder16);
			groupItem.setData("WORKFLOW_GROUP");
			File[] files = new File(groupDir, OUTBOUND_TEMPLATES_FOLDER).listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
			if (files == null)
			{
				continue;
			}
			Arrays.sort(files);
			for (File file : files)
			{
				TreeItem item = new TreeItem(groupItem, SWT.NONE);
				item.setText(file.getName().substring(0, file.getName().length() - ".json".length()));
				item.setImage(ImageManager.imgOutboundTemplate16);
				item.setData("TEMPLATE");
			}
		}
	}

	/**
	 * Opens the template selected in the navigator.
	 */
	public static void setWorkflowGroupNavigatorSelection()
	{
		OutboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] items = sash.workflowNavigatorTree.getSelection();
		if (items.length > 0 && "TEMPLATE".equals(items[0].getData()) && items[0].getParentItem() != null)
		{
			showTemplate(items[0].getParentItem().getText(), items[0].getText() + ".json");
		}
	}

	/**
	 * Opens the outbound template of the workflow group (the one with unsaved changes when there
	 * is one): its inbound dependency becomes the data it maps from, its header, body and trailer
	 * fill the target trees.
	 */
	public static void showTemplate(String workflowGroupName, String fileName)
	{
		OutboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		try
		{
			StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_LOADING"));
			// the screens edit the template opened in place: a changed one is kept in the save cache
			OutboundTemplateMaintenance opened = DataProvider.getOutboundTemplateMaintenance();
			if (opened != null && openedTemplateJson != null && !openedTemplateJson.equals(opened.getTemplateJSON()))
			{
				Session.addToSaveCache(opened);
			}
			String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
			OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(
					accountName + "/" + workflowGroupName + "/" + OUTBOUND_TEMPLATES_FOLDER, fileName, false);
			Session.setAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE", otMaint);
			DataProvider.setOutboundTemplate(otMaint, accountName);
			openedTemplateJson = otMaint.getTemplateJSON();
			clearCenter(sash);
			fillTree(sash.headerTree, otMaint.getHeaderLoop());
			fillTree(sash.bodyTree, otMaint.getBody());
			fillTree(sash.trailerTree, otMaint.getTrailerLoop());
			sash.tabFolder.setSelection(1);
			sash.fieldLevelSubstitutionsScreen.populateFieldLevelSubstitutionTree();
			StatusbarManager.setPanel1("");
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
	}

	private static void fillTree(Tree tree, Loop loop)
	{
		tree.removeAll();
		if (loop != null)
		{
			addItems(tree, null, loop);
		}
	}

	private static void addItems(Tree tree, TreeItem parentItem, Loop loop)
	{
		for (Object child : loop.getFieldList())
		{
			TreeItem item = (parentItem == null) ? new TreeItem(tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
			item.setData(child);
			if (child instanceof Loop)
			{
				item.setText(child.toString());
				item.setImage(ImageManager.imgLoop24x16);
				addItems(tree, item, (Loop) child);
			}
			else if (child instanceof Field)
			{
				Field field = (Field) child;
				item.setText(field.getName() != null && field.getName().length() > 0 ? field.getName()
						: String.valueOf(field.getMapName()));
				item.setImage(ImageManager.imgField16);
			}
			else if (child instanceof CommentItem)
			{
				item.setText(String.valueOf(((CommentItem) child).getComment()));
			}
			else
			{
				item.setText(String.valueOf(child));
			}
		}
	}

	private static void clearCenter(OutboundSash sash)
	{
		for (Control control : sash.centerSash.getChildren())
		{
			// the form's own sashes stay: it lays the next screen out with them
			if (!(control instanceof Sash))
			{
				control.dispose();
			}
		}
		currentScreen = null;
	}

	/**
	 * Shows the screen of the item selected in the current target tree: a loop's properties (for a
	 * JSON template with the JSON options, for a GraphQL template its operation and arguments).
	 */
	public static void showTreeItem()
	{
		OutboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		Tree tree = getCurrentTargetTree();
		TreeItem[] items = tree.getSelection();
		clearCenter(sash);
		if (items.length == 0)
		{
			DataProvider.setSelection(null);
			return;
		}
		DataProvider.setSelection(items[0]);
		try
		{
			if (items[0].getData() instanceof Loop)
			{
				OutboundTemplateMaintenance otMaint = DataProvider.getOutboundTemplateMaintenance();
				String fileType = (otMaint == null) ? null : otMaint.getFileType();
				if ("GRAPHQL".equals(fileType))
				{
					currentScreen = new GraphQLLoopScreen(tree, items[0], sash.centerSash);
				}
				else
				{
					currentScreen = "JSON".equals(fileType) ? new JSONLoopScreen(sash.centerSash) : new LoopScreen(sash.centerSash);
				}
			}
			sash.centerSash.layout(true, true);
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
	}

	/**
	 * The tree of the tab shown: header, body or trailer.
	 */
	public static Tree getCurrentTargetTree()
	{
		OutboundSash sash = getSash();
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

	public static boolean isHeader()
	{
		OutboundSash sash = getSash();
		return sash != null && sash.tabFolder.getSelectionIndex() == 0;
	}

	public static boolean isTrailer()
	{
		OutboundSash sash = getSash();
		return sash != null && sash.tabFolder.getSelectionIndex() == 2;
	}

	/**
	 * True when the inbound template the outbound template maps from holds XML.
	 */
	public static boolean isInboundDependencyXML()
	{
		return "XML".equals(DataProvider.getInboundFileType());
	}

	/**
	 * The edited item differs from the template saved: it is marked so, and the template is kept
	 * in the save cache.
	 */
	public static void setDirty(TreeItem item)
	{
		if (item != null && !item.isDisposed())
		{
			item.setData("DIRTY", Boolean.TRUE);
		}
		OutboundTemplateMaintenance otMaint = DataProvider.getOutboundTemplateMaintenance();
		if (otMaint != null)
		{
			Session.addToSaveCache(otMaint);
		}
	}

	/**
	 * The map names of the record type a map name combo lists, localized for system data;
	 * withSelect puts "SELECT" first. None gives "EMPTY_COMBO".
	 */
	public static String[] getMapNameComboValues(String recType, boolean withSelect)
	{
		java.util.List<String> values = new java.util.ArrayList<String>();
		for (String name : DataProvider.getMapNamesForRecordType(recType, false, null))
		{
			values.add(com.norsalor.bridgegate.gui.utils.Utils.isSystemRecordType(recType)
					? LocalizedText.getLocalizedString(name, null, false) : name);
		}
		if (values.isEmpty())
		{
			values.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		}
		else if (withSelect)
		{
			values.add(0, LocalizedText.getLocalizedString("SELECT"));
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Shows the screen of the selected target tree item again (after a search selected it);
	 * refresh false leaves a screen already shown as it is.
	 */
	public static void setTargetTreeItemSelection(boolean refresh)
	{
		OutboundSash sash = getSash();
		if (sash == null)
		{
			return;
		}
		TreeItem[] items = getCurrentTargetTree().getSelection();
		if (refresh || currentScreen == null || items.length == 0 || items[0] != DataProvider.getSelectedTreeItem())
		{
			showTreeItem();
		}
	}

	/**
	 * Adds a field level substitution (not yet set) to the open template and selects it.
	 */
	public static void addFieldLevelSubstitution()
	{
		OutboundSash sash = getSash();
		OutboundTemplateMaintenance otMaint = DataProvider.getOutboundTemplateMaintenance();
		if (sash == null || otMaint == null)
		{
			return;
		}
		java.util.HashMap substitutions = otMaint.getSubstituteMap();
		if (substitutions == null)
		{
			substitutions = new java.util.HashMap();
			otMaint.setSubstituteMap(substitutions);
		}
		int count = 0;
		for (Object list : substitutions.values())
		{
			count += ((java.util.List) list).size();
		}
		// grouped as the template parser groups them: record type and map name, here both unset
		java.util.ArrayList list = (java.util.ArrayList) substitutions.get("nullnull");
		if (list == null)
		{
			list = new java.util.ArrayList();
			substitutions.put("nullnull", list);
		}
		com.norsalor.bridgegate.Substitution sub = new com.norsalor.bridgegate.Substitution(new java.util.HashMap<String, String>());
		sub.setSeqOrder(count);
		list.add(sub);
		sash.fieldLevelSubstitutionsScreen.populateFieldLevelSubstitutionTree();
		Tree tree = sash.fieldLevelSubstitutionsScreen.fieldSubTree;
		for (TreeItem item : tree.getItems())
		{
			if (item.getData() == sub)
			{
				tree.setSelection(item);
			}
		}
		sash.fieldLevelSubstitutionsScreen.setFieldLevelSubstitutionTreeItemSelection();
	}

	/**
	 * Removes the field level substitution selected in the tree from the open template.
	 */
	public static void deleteFieldLevelSubstitution(Tree tree)
	{
		OutboundSash sash = getSash();
		OutboundTemplateMaintenance otMaint = DataProvider.getOutboundTemplateMaintenance();
		TreeItem[] items = tree.getSelection();
		if (sash == null || otMaint == null || otMaint.getSubstituteMap() == null || items.length == 0)
		{
			return;
		}
		Object sub = items[0].getData();
		for (Object list : otMaint.getSubstituteMap().values())
		{
			((java.util.List) list).removeIf(item -> item == sub);
		}
		// the screen selects the first substitution listed, so no group may be left empty
		otMaint.getSubstituteMap().values().removeIf(list -> ((java.util.List) list).isEmpty());
		if (otMaint.getSubstituteMap().isEmpty())
		{
			otMaint.setSubstituteMap(null);
		}
		sash.fieldLevelSubstitutionsScreen.populateFieldLevelSubstitutionTree();
	}

	/**
	 * Marks the loop as a loop of the header or trailer (or body) and shows its icon in the tree:
	 * the GraphQL icon for a loop with an operation, else the loop icon.
	 */
	public static void setIcon(Loop loop, TreeItem item, boolean isHeader, boolean isTrailer)
	{
		loop.isHeader = isHeader;
		loop.isTrailer = isTrailer;
		if (item != null && !item.isDisposed())
		{
			boolean graphQL = loop.getOperation() != null && loop.getOperation().length() > 0;
			item.setImage(graphQL ? ImageManager.imgGraphQL16 : ImageManager.imgLoop24x16);
		}
	}

	/**
	 * Adds an argument field (ALPHA, quoted, named "%ARG%") to the GraphQL loop selected and shows
	 * its screen again.
	 */
	public static void addGraphQLArgument()
	{
		if (DataProvider.getSelectedItem() instanceof Loop)
		{
			Loop loop = (Loop) DataProvider.getSelectedItem();
			Field field = new Field();
			field.setFieldType("ALPHA");
			field.setQuoteData(true);
			field.setArgName("%ARG" + (loop.getFieldList().size() + 1) + "%");
			field.setParentLoop(loop);
			loop.getFieldList().add(field);
			setDirty(DataProvider.getSelectedTreeItem());
			showTreeItem();
		}
	}

	/**
	 * Removes the argument field selected in the tree from the GraphQL loop and shows its screen
	 * again.
	 */
	public static void deleteGraphQLArgument(Tree tree)
	{
		TreeItem[] items = tree.getSelection();
		if (items.length > 0 && DataProvider.getSelectedItem() instanceof Loop)
		{
			Object field = items[0].getData();
			((Loop) DataProvider.getSelectedItem()).getFieldList().removeIf(item -> item == field);
			setDirty(DataProvider.getSelectedTreeItem());
			showTreeItem();
		}
	}
}
