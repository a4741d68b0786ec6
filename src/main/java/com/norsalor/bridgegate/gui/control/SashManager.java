package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Shows the screens of the Workbench client in the main window's view form. Each screen type is
 * registered with the function that builds its sash; showing a screen disposes the one shown
 * before and makes the new one the session's "CURRENT_SASH".
 */
public class SashManager
{
	public static final int HOME_SCREEN = 0;
	public static final int INBOUND_SCREEN = 3;
	public static final int OUTBOUND_SCREEN = 5;
	public static final int SCHEDULE_SCREEN = 7;
	public static final int WORKFLOW_SCREEN = 9;
	public static final int TRANSFER_SCREEN = 11;

	private static ViewForm mainViewForm;
	private static final Map<Integer, Function<Composite, ClientSashForm>> screens = new LinkedHashMap<Integer, Function<Composite, ClientSashForm>>();

	private SashManager()
	{
	}

	/**
	 * Creates the view form of the main window that holds the screens, and registers the home
	 * screen.
	 */
	public static ViewForm createMainViewForm(Composite parent)
	{
		mainViewForm = new ViewForm(parent, SWT.FLAT);
		register(HOME_SCREEN, SashManager::createHomeScreen);
		return mainViewForm;
	}

	public static ViewForm getMainViewForm()
	{
		return mainViewForm;
	}

	public static void register(int type, Function<Composite, ClientSashForm> factory)
	{
		screens.put(type, factory);
	}

	public static boolean isAvailable(int type)
	{
		return screens.containsKey(type);
	}

	/**
	 * Replaces the screen shown by a new screen of the given type; a type without a registered
	 * screen leaves the window as it is.
	 */
	public static ClientSashForm showScreen(int type)
	{
		Function<Composite, ClientSashForm> factory = screens.get(type);
		if (factory == null || mainViewForm == null || mainViewForm.isDisposed())
		{
			Log.warn(SashManager.class, "No screen of type " + type + " in this client");
			return null;
		}
		try
		{
			StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_LOADING"));
			Control old = mainViewForm.getContent();
			ToolbarManager.stripContextualToolBars();
			ClientSashForm sash = factory.apply(mainViewForm);
			Session.setAttribute("CURRENT_SASH", sash);
			mainViewForm.setContent(sash);
			if (old != null && old != sash && !old.isDisposed())
			{
				old.dispose();
			}
			mainViewForm.layout(true, true);
			StatusbarManager.setPanel1("");
			return sash;
		}
		catch (Exception e)
		{
			new ExceptionScreen(e);
			return null;
		}
	}

	public static ClientSashForm showHomeScreen()
	{
		return showScreen(HOME_SCREEN);
	}

	public static ClientSashForm showInboundTemplateScreen()
	{
		return showScreen(INBOUND_SCREEN);
	}

	public static ClientSashForm showOutboundTemplateScreen()
	{
		return showScreen(OUTBOUND_SCREEN);
	}

	public static ClientSashForm showWorkflowScreen()
	{
		return showScreen(WORKFLOW_SCREEN);
	}

	public static ClientSashForm showScheduleScreen()
	{
		return showScreen(SCHEDULE_SCREEN);
	}

	public static ClientSashForm showTransferScreen()
	{
		return showScreen(TRANSFER_SCREEN);
	}

	/**
	 * Builds the screen shown again (after the account or the data behind it changed).
	 */
	public static ClientSashForm reloadCurrentScreen()
	{
		ClientSashForm current = (ClientSashForm) Session.getAttribute("CURRENT_SASH");
		int type = (current != null && !current.isDisposed()) ? current.type : HOME_SCREEN;
		return showScreen(type);
	}

	/**
	 * The screen shown after login and when no other is chosen: who is logged in where, and for
	 * which account.
	 */
	private static ClientSashForm createHomeScreen(Composite parent)
	{
		ClientSashForm home = new ClientSashForm(parent, SWT.HORIZONTAL, HOME_SCREEN);
		Composite composite = new Composite(home, SWT.NONE);
		composite.setBackground(Session.getWhite());
		composite.setLayout(new GridLayout(1, false));

		Label lblTitle = new Label(composite, SWT.NONE);
		lblTitle.setBackground(Session.getWhite());
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		lblTitle.setLayoutData(new GridData(SWT.CENTER, SWT.END, true, true));

		Label lblUser = new Label(composite, SWT.NONE);
		lblUser.setBackground(Session.getWhite());
		lblUser.setFont(Session.getDialogDescriptionFont());
		lblUser.setText(Session.getAttribute("LOGIN_NAME") + "@" + Session.getAttribute("LOGGED_IN_SERVER")
				+ "  (" + LocalizedText.getLocalizedString("LBL_ACCOUNT") + ": "
				+ Session.getAttribute("ACCOUNT_NAME") + ")");
		lblUser.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, true, true));
		return home;
	}
}
