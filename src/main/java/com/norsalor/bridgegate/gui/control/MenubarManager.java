package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.SearchDialog;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundSash;
import com.norsalor.bridgegate.gui.screen.save.SaveDialog;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewTemplateWizardMain;
import com.norsalor.bridgegate.gui.screen.wizards.CreateNewWorkflowWizard3;
import com.norsalor.bridgegate.gui.screen.wizards.RenameWorkflowGroupWizard1;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The menu bar of the main window. The Repository items open the screens for the account's keys,
 * data connections, data depots, trading partner keys, tracking reports and accelerators; each is
 * enabled by the right the server granted at login. A repository screen is registered with the
 * action that opens it.
 */
public class MenubarManager
{
	public static final String ACCOUNT_KEYS = "ACCOUNT_KEYS";
	public static final String DATA_CONNECTIONS = "DATA_CONNECTIONS";
	public static final String DATA_DEPOTS = "DATA_DEPOTS";
	public static final String TRADING_PARTNER_KEYS = "TRADING_PARTNER_KEYS";
	public static final String TRACKING_REPORTS = "TRACKING_REPORTS";
	public static final String ACCELERATORS = "ACCELERATORS";

	public static MenuItem itmRepository;
	public static MenuItem itmAccountKeys;
	public static MenuItem itmDataConnections;
	public static MenuItem itmDataDepots;
	public static MenuItem itmTradingPartnerKeys;
	public static MenuItem itmTrackingReports;
	public static MenuItem itmAccelerators;
	public static MenuItem itmTransfer;
	public static MenuItem itmNewInboundTemplate;
	public static MenuItem itmNewOutboundTemplate;

	private static Menu menubar;
	private static final Map<Integer, MenuItem> screenItems = new HashMap<Integer, MenuItem>();
	private static final Map<String, Runnable> repositoryActions = new HashMap<String, Runnable>();

	private MenubarManager()
	{
	}

	public static void registerRepositoryAction(String name, Runnable action)
	{
		repositoryActions.put(name, action);
	}

	/**
	 * Builds the menu bar of the main window anew; everything but File and Help stays disabled
	 * until enableClientMenus is called after login.
	 */
	public static void setInitialMenubar()
	{
		final Shell shell = (Shell) Session.getAttribute("SHELL");
		if (menubar != null && !menubar.isDisposed())
		{
			menubar.dispose();
		}
		screenItems.clear();
		menubar = new Menu(shell, SWT.BAR);

		Menu fileMenu = createCascade(menubar, "MNU_FILE");
		itmNewInboundTemplate = addPopupItem(fileMenu, "DIAG_INBOUND_WIZARD1_TIT", () -> openNewTemplateWizard("INBOUND"));
		itmNewInboundTemplate.setEnabled(false);
		itmNewOutboundTemplate = addPopupItem(fileMenu, "DIAG_OUTBOUND_WIZARD1_TIT", () -> openNewTemplateWizard("OUTBOUND"));
		itmNewOutboundTemplate.setEnabled(false);
		new MenuItem(fileMenu, SWT.SEPARATOR);
		MenuItem itmExit = new MenuItem(fileMenu, SWT.PUSH);
		itmExit.setText(LocalizedText.getLocalizedString("MNU_EXIT"));
		itmExit.addListener(SWT.Selection, event -> new SaveDialog(true));

		Menu viewMenu = createCascade(menubar, "MNU_VIEW");
		addScreenItem(viewMenu, "TLB_HOME", SashManager.HOME_SCREEN);
		addScreenItem(viewMenu, "TLB_INBOUND_TEMPLATES", SashManager.INBOUND_SCREEN);
		addScreenItem(viewMenu, "TLB_OUTBOUND_TEMPLATES", SashManager.OUTBOUND_SCREEN);
		addScreenItem(viewMenu, "TLB_WORKFLOWS", SashManager.WORKFLOW_SCREEN);
		addScreenItem(viewMenu, "TLB_SCHEDULES", SashManager.SCHEDULE_SCREEN);

		itmRepository = new MenuItem(menubar, SWT.CASCADE);
		itmRepository.setText(LocalizedText.getLocalizedString("MNU_REPOSITORY"));
		Menu repositoryMenu = new Menu(shell, SWT.DROP_DOWN);
		itmRepository.setMenu(repositoryMenu);
		itmAccountKeys = addRepositoryItem(repositoryMenu, "MNU_ACCOUNT_KEYS", ACCOUNT_KEYS);
		itmDataConnections = addRepositoryItem(repositoryMenu, "MNU_DATA_CONNECTIONS", DATA_CONNECTIONS);
		itmDataDepots = addRepositoryItem(repositoryMenu, "MNU_DATA_DEPOTS", DATA_DEPOTS);
		itmTradingPartnerKeys = addRepositoryItem(repositoryMenu, "MNU_TRADING_PARTNER_KEYS", TRADING_PARTNER_KEYS);
		itmTrackingReports = addRepositoryItem(repositoryMenu, "MNU_TRACKING_REPORTS", TRACKING_REPORTS);
		itmAccelerators = addRepositoryItem(repositoryMenu, "MNU_ACCELERATORS", ACCELERATORS);
		itmRepository.setEnabled(false);

		Menu toolsMenu = createCascade(menubar, "MNU_TOOLS");
		itmTransfer = addScreenItem(toolsMenu, "MNU_TRANSFER", SashManager.TRANSFER_SCREEN);

		Menu helpMenu = createCascade(menubar, "MNU_HELP");
		MenuItem itmAbout = new MenuItem(helpMenu, SWT.PUSH);
		itmAbout.setText(LocalizedText.getLocalizedString("MNU_ABOUT"));
		itmAbout.addListener(SWT.Selection, event -> {
			MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
			box.setText(LocalizedText.getLocalizedString("MNU_ABOUT"));
			box.setMessage(LocalizedText.getLocalizedString("TIT_BG_CLIENT") + " " + Version.getVersionBuild());
			box.open();
		});

		shell.setMenuBar(menubar);
	}

	private static Menu createCascade(Menu parent, String key)
	{
		MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(LocalizedText.getLocalizedString(key));
		Menu menu = new Menu(parent.getShell(), SWT.DROP_DOWN);
		item.setMenu(menu);
		return menu;
	}

	private static MenuItem addScreenItem(Menu menu, String key, final int screenType)
	{
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(LocalizedText.getLocalizedString(key));
		item.addListener(SWT.Selection, event -> SashManager.showScreen(screenType));
		item.setEnabled(false);
		screenItems.put(screenType, item);
		return item;
	}

	private static MenuItem addRepositoryItem(Menu menu, String key, final String name)
	{
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(LocalizedText.getLocalizedString(key));
		item.addListener(SWT.Selection, event -> {
			Runnable action = repositoryActions.get(name);
			if (action != null)
			{
				action.run();
			}
		});
		item.setEnabled(false);
		return item;
	}

	/**
	 * Enables the menus for the logged-in user: each screen this client has, and the repository
	 * screens the user has rights to.
	 */
	public static void enableClientMenus()
	{
		boolean loggedIn = Session.getAttribute("ACCOUNT_NAME") != null;
		for (Map.Entry<Integer, MenuItem> entry : screenItems.entrySet())
		{
			boolean rights = entry.getKey() != SashManager.TRANSFER_SCREEN
					|| "TRUE".equals(Session.getAttribute(Session.RIGHTS_FOR_TEMPLATE_TRANSFER));
			entry.getValue().setEnabled(loggedIn && rights && SashManager.isAvailable(entry.getKey()));
		}
		enableRepositoryItem(itmTradingPartnerKeys, TRADING_PARTNER_KEYS, Session.RIGHTS_FOR_TRADING_PARTNER_KEYS,
				Session.RIGHTS_FOR_TRADING_PARTNER_KEYS_VIEW, Session.RIGHTS_FOR_TRADING_PARTNER_MODIFY_VALUE_VIEW);
		enableRepositoryItem(itmAccelerators, ACCELERATORS, Session.RIGHTS_FOR_ACCELERATORS);
		enableRepositoryItem(itmAccountKeys, ACCOUNT_KEYS, Session.RIGHTS_FOR_ACCOUNT_KEYS);
		enableRepositoryItem(itmDataConnections, DATA_CONNECTIONS, Session.RIGHTS_FOR_DATA_CONNECTIONS);
		enableRepositoryItem(itmDataDepots, DATA_DEPOTS, Session.RIGHTS_FOR_DATA_DEPOT);
		enableRepositoryItem(itmTrackingReports, TRACKING_REPORTS, Session.RIGHTS_FOR_TRACKING_REPORTS,
				Session.RIGHTS_FOR_TRACKING_REPORTS_VIEW);
		itmRepository.setEnabled(loggedIn && Session.enableRepositoryMenu());
		itmNewInboundTemplate.setEnabled(loggedIn);
		itmNewOutboundTemplate.setEnabled(loggedIn);
	}

	/**
	 * Opens the new template wizard for an inbound or outbound ("INBOUND", "OUTBOUND") template,
	 * with the workflow group selected in the outbound navigator when that screen is shown.
	 */
	public static void openNewTemplateWizard(String screenType)
	{
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("SCREEN_TYPE", screenType);
		Object sash = Session.getAttribute("CURRENT_SASH");
		Tree tree = (sash instanceof OutboundSash && !((OutboundSash) sash).isDisposed())
				? ((OutboundSash) sash).workflowNavigatorTree : null;
		new CreateNewTemplateWizardMain(tree, props);
	}

	private static void enableRepositoryItem(MenuItem item, String name, String... rights)
	{
		boolean enabled = false;
		for (String right : rights)
		{
			enabled |= "TRUE".equals(Session.getAttribute(right));
		}
		item.setEnabled(enabled && repositoryActions.containsKey(name));
	}

	private static MenuItem addPopupItem(Menu menu, String key, final Runnable action)
	{
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(LocalizedText.getLocalizedString(key));
		item.addListener(SWT.Selection, event -> {
			try
			{
				action.run();
			}
			catch (Throwable t)
			{
				new ExceptionScreen(t);
			}
		});
		return item;
	}

	/**
	 * The popup menu of the workflow navigator: a new workflow, copy, save or delete the selected
	 * workflow, rename the selected workflow group, or read the workflows again. What needs a
	 * workflow (a group) is disabled while none is selected.
	 */
	public static Menu getWorkflowPopupMenu(Control parent, final Tree tree)
	{
		Menu menu = new Menu(parent);
		boolean selected = WorkflowController.getSelectedWorkflow() != null;
		addPopupItem(menu, "DIAG_NEW_WORKFLOW_TIT", () -> {
			HashMap props = new HashMap();
			props.put("TYPE", "NEW");
			new CreateNewWorkflowWizard3(tree, props);
		});
		addPopupItem(menu, "BTN_COPY", () -> {
			TreeItem[] items = tree.getSelection();
			if (items.length > 0 && items[0].getData() instanceof Workflow)
			{
				HashMap props = new HashMap();
				props.put("TYPE", "COPY");
				props.put("COPYDIR", items[0].getParentItem().getText());
				props.put("COPYFILE", items[0].getText());
				props.put("COPYWORKFLOW", items[0].getData());
				new CreateNewWorkflowWizard3(tree, props);
			}
		}).setEnabled(selected);
		addPopupItem(menu, "BTN_SAVE", WorkflowController::saveWorkflow).setEnabled(selected);
		addPopupItem(menu, "BTN_DELETE", WorkflowController::deleteWorkflow).setEnabled(selected);
		new MenuItem(menu, SWT.SEPARATOR);
		final TreeItem[] selection = tree.getSelection();
		addPopupItem(menu, "DIAG_RENAME_WORKFLOW_GROUP_TIT", () -> {
			HashMap props = new HashMap();
			props.put("ORIG_WFGROUPNAME", selection[0].getText());
			new RenameWorkflowGroupWizard1(tree, props);
		}).setEnabled(selection.length > 0 && selection[0].getData() instanceof WorkflowGroup);
		addPopupItem(menu, "BTN_REFRESH", WorkflowController::initWorkflowData);
		return menu;
	}

	/**
	 * The popup menu of a document entry of the workflow navigator: only reading the navigator
	 * again applies to it.
	 */
	public static Menu getDocumentWFPopupMenu(Control parent, Tree tree)
	{
		Menu menu = new Menu(parent);
		addPopupItem(menu, "BTN_REFRESH", WorkflowController::initWorkflowData);
		return menu;
	}

	/**
	 * The popup menu of the workflow item tree: copy, paste and delete items, save the workflow,
	 * find items by name, find and replace names or values of the items.
	 */
	public static Menu getWorkflowItemPopupMenu(Control parent)
	{
		Menu menu = new Menu(parent);
		boolean selected = WorkflowController.getSelectedWorkflow() != null;
		addPopupItem(menu, "BTN_COPY", WorkflowController::copyWorkflowItem).setEnabled(selected);
		addPopupItem(menu, "BTN_PASTE", WorkflowController::pasteWorkflowItem).setEnabled(selected);
		addPopupItem(menu, "BTN_DELETE", WorkflowController::deleteWorkflowItem).setEnabled(selected);
		new MenuItem(menu, SWT.SEPARATOR);
		addPopupItem(menu, "BTN_SAVE", WorkflowController::saveWorkflow).setEnabled(selected);
		new MenuItem(menu, SWT.SEPARATOR);
		addPopupItem(menu, "DIAG_SEARCH_FIND", () -> new SearchDialog(SearchDialog.WORKFLOW_SCREEN)).setEnabled(selected);
		addPopupItem(menu, "DIAG_REPLACE_TITLE", () -> new ReplaceDialog(SearchDialog.WORKFLOW_SCREEN)).setEnabled(selected);
		return menu;
	}

	/**
	 * The search menu of the workflow item tree: every item of the selected workflow; choosing one
	 * selects it and shows its screen.
	 */
	public static Menu getWorkflowItemSearchMenu(Control parent)
	{
		Menu menu = new Menu(parent);
		for (Object item : WorkflowController.getAllWfItemsByType(IWorkflowItem.class, false))
		{
			final IWorkflowItem wfItem = (IWorkflowItem) item;
			MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText(wfItem.getName() + " (" + wfItem.getType() + ")");
			menuItem.addListener(SWT.Selection, event -> WorkflowController.selectWorkflowItem(wfItem));
		}
		return menu;
	}

	/**
	 * The print menu of the workflow item tree: prints the selected workflow's items.
	 */
	public static Menu getWorkflowItemPrintMenu(Control parent)
	{
		Menu menu = new Menu(parent);
		addPopupItem(menu, "BTN_PRINT_WORKFLOW", WorkflowController::printWorkflow)
				.setEnabled(WorkflowController.getSelectedWorkflow() != null);
		return menu;
	}

	/**
	 * The popup menu of the condition tree of a translate screen: add an inbound condition, add an
	 * outbound condition to the selected inbound condition, delete the selected condition (item 3,
	 * enabled by the screen once a condition is selected). The screen of the translate is built
	 * again after a change.
	 */
	public static Menu getTranslateConditionMenu(final Tree tree)
	{
		Menu menu = new Menu(tree);
		addPopupItem(menu, "MNU_ADD_INBOUND_CONDITION", () -> {
			Translate translate = (Translate) WorkflowController.selectedWorkflowItem;
			ConditionalTemplate ct = new ConditionalTemplate();
			ct.setName(LocalizedText.getLocalizedString("UNNAMED"));
			ct.setDefault(translate.getCondTemplateList().isEmpty());
			translate.getCondTemplateList().add(ct);
			WorkflowController.setWorkflowItemTreeSelection(true, false);
		});
		addPopupItem(menu, "MNU_ADD_OUTBOUND_CONDITION", () -> {
			TreeItem[] items = tree.getSelection();
			if (items.length == 0)
			{
				return;
			}
			TreeItem item = (items[0].getParentItem() != null) ? items[0].getParentItem() : items[0];
			ConditionalTemplate ct = (ConditionalTemplate) item.getData();
			OutboundCondition oc = new OutboundCondition(new HashMap<String, String>());
			oc.setOutboundName(LocalizedText.getLocalizedString("UNNAMED"));
			if (ct.getOutboundConditions() == null)
			{
				ct.setOutboundConditions(new ArrayList());
			}
			ct.getOutboundConditions().add(oc);
			WorkflowController.setWorkflowItemTreeSelection(true, false);
		});
		new MenuItem(menu, SWT.SEPARATOR);
		addPopupItem(menu, "MNU_DELETE_CONDITION", () -> {
			TreeItem[] items = tree.getSelection();
			if (items.length == 0)
			{
				return;
			}
			Object condition = items[0].getData();
			if (items[0].getParentItem() == null)
			{
				((Translate) WorkflowController.selectedWorkflowItem).getCondTemplateList().remove(condition);
			}
			else
			{
				((ConditionalTemplate) items[0].getParentItem().getData()).getOutboundConditions().remove(condition);
			}
			WorkflowController.setWorkflowItemTreeSelection(true, false);
		}).setEnabled(false);
		return menu;
	}

	/**
	 * The popup menu of the field level substitutions tree of the outbound template screen: add a
	 * substitution, delete the one selected.
	 */
	public static Menu getOutboundFieldSubstitutionsMenu(final org.eclipse.swt.widgets.Tree tree)
	{
		Menu menu = new Menu(tree);
		MenuItem itmAdd = new MenuItem(menu, SWT.PUSH);
		itmAdd.setText(LocalizedText.getLocalizedString("MNU_ADD_SUBSTITUTION"));
		itmAdd.addListener(SWT.Selection, event -> com.norsalor.bridgegate.gui.screen.outbound.OutboundController.addFieldLevelSubstitution());
		itmAdd.setEnabled(com.norsalor.bridgegate.gui.screen.outbound.DataProvider.getOutboundTemplateMaintenance() != null);
		MenuItem itmDelete = new MenuItem(menu, SWT.PUSH);
		itmDelete.setText(LocalizedText.getLocalizedString("MNU_DELETE_SUBSTITUTION"));
		itmDelete.addListener(SWT.Selection, event -> com.norsalor.bridgegate.gui.screen.outbound.OutboundController.deleteFieldLevelSubstitution(tree));
		itmDelete.setEnabled(tree.getSelectionCount() > 0);
		return menu;
	}

	/**
	 * The popup menu of the argument tree of a GraphQL loop: add an argument, delete the one
	 * selected.
	 */
	public static Menu getOutboundGraphQLInboundPopupMenu(final org.eclipse.swt.widgets.Tree tree)
	{
		Menu menu = new Menu(tree);
		MenuItem itmAdd = new MenuItem(menu, SWT.PUSH);
		itmAdd.setText(LocalizedText.getLocalizedString("MNU_ADD_ARGUMENT"));
		itmAdd.addListener(SWT.Selection, event -> com.norsalor.bridgegate.gui.screen.outbound.OutboundController.addGraphQLArgument());
		MenuItem itmDelete = new MenuItem(menu, SWT.PUSH);
		itmDelete.setText(LocalizedText.getLocalizedString("MNU_DELETE_ARGUMENT"));
		itmDelete.addListener(SWT.Selection, event -> com.norsalor.bridgegate.gui.screen.outbound.OutboundController.deleteGraphQLArgument(tree));
		itmDelete.setEnabled(tree.getSelectionCount() > 0);
		return menu;
	}

	/**
	 * The popup menu of the inbound template navigator: a new template, copy, save or delete the
	 * selected template, or read the navigator again. What needs a template is disabled while none
	 * is selected (save: while none is opened).
	 */
	public static Menu getInboundTemplatePopupMenu(Control parent, final Tree tree)
	{
		Menu menu = new Menu(parent);
		TreeItem[] items = tree.getSelection();
		boolean selected = items.length > 0 && "TEMPLATE".equals(items[0].getData());
		addPopupItem(menu, "DIAG_INBOUND_WIZARD1_TIT", () -> com.norsalor.bridgegate.gui.screen.inbound.InboundController.newInboundTemplate(false));
		addPopupItem(menu, "BTN_COPY", () -> com.norsalor.bridgegate.gui.screen.inbound.InboundController.newInboundTemplate(true)).setEnabled(selected);
		addPopupItem(menu, "BTN_SAVE", com.norsalor.bridgegate.gui.screen.inbound.InboundController::saveInboundTemplate)
				.setEnabled(com.norsalor.bridgegate.gui.screen.inbound.DataProvider.getInboundTemplateMaintenance() != null);
		addPopupItem(menu, "BTN_DELETE", com.norsalor.bridgegate.gui.screen.inbound.InboundController::deleteInboundTemplate).setEnabled(selected);
		new MenuItem(menu, SWT.SEPARATOR);
		addPopupItem(menu, "BTN_REFRESH", com.norsalor.bridgegate.gui.screen.inbound.InboundController::refreshNavigator);
		return menu;
	}

	/**
	 * The popup menu of a document entry of the inbound template navigator: only reading the
	 * navigator again applies to it.
	 */
	public static Menu getDocumentIBTempPopupMenu(Control parent, Tree tree)
	{
		Menu menu = new Menu(parent);
		addPopupItem(menu, "BTN_REFRESH", com.norsalor.bridgegate.gui.screen.inbound.InboundController::refreshNavigator);
		return menu;
	}

	/**
	 * The popup menu of the record trees of the inbound template screen: copy, paste and delete
	 * records and fields, save the template.
	 */
	public static Menu getInboundItemPopupMenu(Control parent)
	{
		Menu menu = new Menu(parent);
		boolean opened = com.norsalor.bridgegate.gui.screen.inbound.DataProvider.getInboundTemplateMaintenance() != null;
		addPopupItem(menu, "BTN_COPY", com.norsalor.bridgegate.gui.screen.inbound.InboundController::copyItem).setEnabled(opened);
		addPopupItem(menu, "BTN_PASTE", com.norsalor.bridgegate.gui.screen.inbound.InboundController::pasteItem).setEnabled(opened);
		addPopupItem(menu, "BTN_DELETE", com.norsalor.bridgegate.gui.screen.inbound.InboundController::deleteItem).setEnabled(opened);
		new MenuItem(menu, SWT.SEPARATOR);
		addPopupItem(menu, "BTN_SAVE", com.norsalor.bridgegate.gui.screen.inbound.InboundController::saveInboundTemplate).setEnabled(opened);
		return menu;
	}
}
