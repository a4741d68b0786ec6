package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The tool bar of the main window: buttons for the screens, the accounts of the user
 * (cmbAccounts, choosing one shows the screen again for that account) and the items a screen adds
 * for itself while it is shown (the contextual tool bar).
 */
public class ToolbarManager
{
	public static final String PREFERENCES_NODE = "/bridgegate/client/11.0/toolbar";

	public static Combo cmbAccounts;

	private static ToolBar toolbar;
	private static final List<ToolItem> contextualItems = new ArrayList<ToolItem>();

	private ToolbarManager()
	{
	}

	public static ToolBar createToolbar(Composite parent)
	{
		toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
		addScreenItem("TLB_HOME", ImageManager.imgNavigatorIcon16, SashManager.HOME_SCREEN);
		addScreenItem("TLB_INBOUND_TEMPLATES", ImageManager.imgInboundTemplate16, SashManager.INBOUND_SCREEN);
		addScreenItem("TLB_OUTBOUND_TEMPLATES", ImageManager.imgOutboundTemplate16, SashManager.OUTBOUND_SCREEN);
		addScreenItem("TLB_WORKFLOWS", ImageManager.imgWorkflow16, SashManager.WORKFLOW_SCREEN);
		addScreenItem("TLB_SCHEDULES", ImageManager.imgSchedule24x16, SashManager.SCHEDULE_SCREEN);
		new ToolItem(toolbar, SWT.SEPARATOR);

		ToolItem accountsItem = new ToolItem(toolbar, SWT.SEPARATOR);
		cmbAccounts = new Combo(toolbar, SWT.READ_ONLY);
		cmbAccounts.setToolTipText(LocalizedText.getLocalizedString("LBL_ACCOUNT"));
		cmbAccounts.addListener(SWT.Selection, event -> selectAccount(cmbAccounts.getText()));
		accountsItem.setControl(cmbAccounts);
		accountsItem.setWidth(180);
		new ToolItem(toolbar, SWT.SEPARATOR);
		return toolbar;
	}

	private static void addScreenItem(String key, org.eclipse.swt.graphics.Image image, final int screenType)
	{
		ToolItem item = new ToolItem(toolbar, SWT.PUSH);
		item.setImage(image);
		item.setText(LocalizedText.getLocalizedString(key));
		item.setToolTipText(LocalizedText.getLocalizedString(key));
		item.setData("SCREEN_TYPE", screenType);
		item.setEnabled(false);
		item.addListener(SWT.Selection, event -> SashManager.showScreen(screenType));
	}

	/**
	 * Fills the accounts combo with the accounts of the logged-in user and selects the session's
	 * account; the screen buttons are enabled for the screens this client has.
	 */
	@SuppressWarnings("unchecked")
	public static void setAccounts()
	{
		if (cmbAccounts == null || cmbAccounts.isDisposed())
		{
			return;
		}
		List<String> accounts = (List<String>) Session.getAttribute("ACCOUNTS");
		cmbAccounts.setItems(accounts == null ? new String[0] : accounts.toArray(new String[0]));
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		if (accountName != null)
		{
			cmbAccounts.setText(accountName);
		}
		for (ToolItem item : toolbar.getItems())
		{
			Object type = item.getData("SCREEN_TYPE");
			if (type != null)
			{
				item.setEnabled(accountName != null && SashManager.isAvailable((Integer) type));
			}
		}
	}

	/**
	 * Makes the account the session's account and shows the current screen again for it.
	 */
	public static void selectAccount(String accountName)
	{
		if (accountName == null || accountName.length() == 0 || accountName.equals(Session.getAttribute("ACCOUNT_NAME")))
		{
			return;
		}
		Session.setAttribute("ACCOUNT_NAME", accountName);
		StatusbarManager.setPanel3(accountName);
		SashManager.reloadCurrentScreen();
	}

	/**
	 * The items the workflow screen adds: how the workflow is shown (as a list or drawn), kept in
	 * the session as "CURRENT_WORKFLOW_DISPLAY".
	 */
	public static void setWorkflowToolbar()
	{
		String mode = (String) Session.getAttribute("CURRENT_WORKFLOW_DISPLAY");
		addDisplayItem("TLB_WORKFLOW_LIST", "LIST", !"VISUAL".equals(mode));
		addDisplayItem("TLB_WORKFLOW_VISUAL", "VISUAL", "VISUAL".equals(mode));
		toolbar.getParent().layout(true);
	}

	private static void addDisplayItem(String key, final String mode, boolean selected)
	{
		ToolItem item = new ToolItem(toolbar, SWT.RADIO);
		item.setText(LocalizedText.getLocalizedString(key));
		item.setSelection(selected);
		item.addListener(SWT.Selection, event -> {
			ToolItem source = (ToolItem) event.widget;
			if (source.getSelection() && !mode.equals(Session.getAttribute("CURRENT_WORKFLOW_DISPLAY")))
			{
				Session.setAttribute("CURRENT_WORKFLOW_DISPLAY", mode);
				source.getDisplay().asyncExec(SashManager::reloadCurrentScreen);
			}
		});
		contextualItems.add(item);
	}

	/**
	 * Removes the items the screen shown before added.
	 */
	public static void stripContextualToolBars()
	{
		for (ToolItem item : contextualItems)
		{
			if (!item.isDisposed())
			{
				item.dispose();
			}
		}
		contextualItems.clear();
	}

	/**
	 * Keeps the tool bar's choices (the account, how workflows are shown) for the next start.
	 */
	public static void savePreferences()
	{
		Preferences prefs = Preferences.of(PREFERENCES_NODE);
		String accountName = (String) Session.getAttribute("ACCOUNT_NAME");
		if (accountName != null)
		{
			prefs.put("LAST_ACCOUNT", accountName);
		}
		String mode = (String) Session.getAttribute("CURRENT_WORKFLOW_DISPLAY");
		if (mode != null)
		{
			prefs.put("CURRENT_WORKFLOW_DISPLAY", mode);
		}
	}

	/**
	 * Takes back the choices kept by savePreferences, the account only when the user still has it.
	 */
	@SuppressWarnings("unchecked")
	public static void loadPreferences()
	{
		Preferences prefs = Preferences.of(PREFERENCES_NODE);
		Session.setAttribute("CURRENT_WORKFLOW_DISPLAY", prefs.get("CURRENT_WORKFLOW_DISPLAY", "LIST"));
		String lastAccount = prefs.get("LAST_ACCOUNT", null);
		List<String> accounts = (List<String>) Session.getAttribute("ACCOUNTS");
		if (lastAccount != null && accounts != null && accounts.contains(lastAccount))
		{
			Session.setAttribute("ACCOUNT_NAME", lastAccount);
		}
	}
}
