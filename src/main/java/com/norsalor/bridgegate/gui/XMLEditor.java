package com.norsalor.bridgegate.gui;

import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.MenubarManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.norsalor.bridgegate.gui.httpserver.GUIHttpServer;
import com.norsalor.bridgegate.gui.screen.inbound.InboundSash;
import com.norsalor.bridgegate.gui.screen.outbound.OutboundSash;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.screen.schedule.ScheduleSash;
import com.norsalor.bridgegate.gui.screen.transfer.TransferSash;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowSash;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The Workbench client: sets the locale chosen in the client preferences, opens the main window
 * (menu bar, tool bar, the view form that holds the screens, status bar), logs the user in to a
 * server through the GUI servlet and then opens the menus for the rights the server granted.
 */
public class XMLEditor
{
	public static final String CLIENT_PREFERENCES_NODE = "bridgegate/client/11.0";
	public static final String LANGUAGE_PREFERENCES_NODE = "/bridgegate/client/11.0/language";
	public static final String LAST_LOGIN_SERVER = "LAST_LOGIN_SERVER";
	public static final String LAST_LOGIN_USERNAME = "LAST_LOGIN_USERNAME";

	/** Separators of the login reply's records: accounts by char 30, an account's groups by char 31. */
	private static final String RECORD_DELIMITER = "\u001E";
	private static final String FIELD_DELIMITER = "\u001F";

	/** The rights in the order of the login reply's permission record (client version 4 and later). */
	private static final String[] PERMISSIONS = { Session.RIGHTS_FOR_TRADING_PARTNER_KEYS,
			Session.RIGHTS_FOR_ACCOUNT_KEYS, Session.RIGHTS_FOR_DATA_CONNECTIONS, Session.RIGHTS_FOR_DATA_DEPOT,
			Session.RIGHTS_FOR_TEMPLATE_TRANSFER, Session.RIGHTS_FOR_TRADING_PARTNER_KEYS_VIEW,
			Session.RIGHTS_FOR_MANAGE_WORKFLOW, Session.RIGHTS_FOR_MANAGE_WORKFLOW_VIEW,
			Session.RIGHTS_FOR_TRADING_PARTNER_MODIFY_VALUE_VIEW, Session.RIGHTS_FOR_TRACKING_REPORTS,
			Session.RIGHTS_FOR_TRACKING_REPORTS_VIEW, Session.RIGHTS_FOR_BG_ADMIN };

	private XMLEditor()
	{
	}

	public static void main(String[] args)
	{
		setLocale();
		Display.setAppName("BridgeGate Workbench");
		Display display = new Display();
		try
		{
			Shell shell = createMainWindow(display);
			shell.open();
			if ((args.length == 3 && "-updaterlogin".equals(args[0]) && login(Preferences.of(CLIENT_PREFERENCES_NODE)
					.get(LAST_LOGIN_SERVER, ""), args[1], args[2]) == null) || new LoginDialog(shell).open())
			{
				showLoggedIn();
			}
			else
			{
				shell.dispose();
			}
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
			}
		}
		catch (Throwable t)
		{
			new ExceptionScreen(t);
		}
		finally
		{
			ToolbarManager.savePreferences();
			GUIHttpServer.stop();
			display.dispose();
		}
	}

	/**
	 * Sets the default locale and the folder of localized images and help pages ("RESOURCE_PATH")
	 * from the language chosen in the client preferences.
	 */
	static void setLocale()
	{
		String language = Preferences.of(LANGUAGE_PREFERENCES_NODE).get("LANGUAGE", "en_US");
		String resourcePath = "en";
		if ("ja_JP".equals(language))
		{
			Locale.setDefault(Locale.JAPAN);
			resourcePath = "jp";
		}
		else if ("zh_CN".equals(language))
		{
			Locale.setDefault(Locale.CHINA);
			resourcePath = "cn";
		}
		else if ("es_ES".equals(language))
		{
			Locale.setDefault(new Locale("es", "ES"));
			resourcePath = "es";
		}
		else
		{
			Locale.setDefault(Locale.US);
		}
		Session.setAttribute("RESOURCE_PATH", resourcePath);
	}

	/**
	 * Creates the main window: menu bar, tool bar, the view form that holds the screens and the
	 * status bar; the window is kept in the session as "SHELL", the display as "DISPLAY".
	 */
	public static Shell createMainWindow(Display display)
	{
		Session.setAttribute("DISPLAY", display);
		if (Session.getAttribute("RESOURCE_PATH") == null)
		{
			Session.setAttribute("RESOURCE_PATH", "en");
		}
		ImageManager.loadImages(display, (String) Session.getAttribute("RESOURCE_PATH"));

		final Shell shell = new Shell(display, SWT.SHELL_TRIM);
		Session.setAttribute("SHELL", shell);
		shell.setText(LocalizedText.getLocalizedString("TIT_BG_CLIENT"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		Rectangle bounds = display.getPrimaryMonitor().getClientArea();
		shell.setBounds(bounds.x + bounds.width / 16, bounds.y + bounds.height / 16, bounds.width * 7 / 8,
				bounds.height * 7 / 8);
		shell.setLayout(new FormLayout());

		MenubarManager.setInitialMenubar();
		ToolBar toolbar = ToolbarManager.createToolbar(shell);
		ViewForm viewForm = SashManager.createMainViewForm(shell);
		SashManager.register(SashManager.SCHEDULE_SCREEN, ScheduleSash::new);
		SashManager.register(SashManager.INBOUND_SCREEN, InboundSash::new);
		SashManager.register(SashManager.OUTBOUND_SCREEN, OutboundSash::new);
		SashManager.register(SashManager.WORKFLOW_SCREEN, WorkflowSash::new);
		SashManager.register(SashManager.TRANSFER_SCREEN, TransferSash::new);
		MenubarManager.registerRepositoryAction(MenubarManager.DATA_CONNECTIONS, () -> new DataConnectionDialog());
		Composite statusbar = StatusbarManager.createStatusbar(shell);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		toolbar.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		statusbar.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(toolbar, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(statusbar, 0);
		viewForm.setLayoutData(data);

		shell.layout();
		return shell;
	}

	/**
	 * After login: the accounts in the tool bar, the menus for the user's rights, the home screen.
	 */
	public static void showLoggedIn()
	{
		ToolbarManager.loadPreferences();
		ToolbarManager.setAccounts();
		MenubarManager.enableClientMenus();
		StatusbarManager.setPanel2(Session.getAttribute("LOGIN_NAME") + "@" + Session.getAttribute("LOGGED_IN_SERVER"));
		StatusbarManager.setPanel3((String) Session.getAttribute("ACCOUNT_NAME"));
		SashManager.showHomeScreen();
	}

	/**
	 * Logs in to the server (host[:port], or a URL) with the GUI servlet's "_K40" request. On
	 * success the session holds the server ("LOGGED_IN_SERVER"), the user ("LOGIN_NAME"), the
	 * user's accounts ("ACCOUNTS", the first is "ACCOUNT_NAME") and rights, and null is returned;
	 * else the message to show the user.
	 */
	public static String login(String server, String userName, String password)
	{
		ArrayList<String> parameters = new ArrayList<String>();
		parameters.add(userName);
		parameters.add(password);
		parameters.add(Version.getBuild());
		ArrayList<String> reply;
		try
		{
			reply = GUIServletConnection.sendRequest(getServletURL(server), "_K40", parameters, userName, password,
					Version.getVersion());
		}
		catch (IOException e)
		{
			Log.warn(XMLEditor.class, "Unable to reach " + server + ": " + e.getMessage());
			return LocalizedText.getLocalizedString("ERR_UNABLE_TO_CONNECT_SERVER") + "\n" + e.getMessage();
		}
		if (reply.size() < 2 || !("_X1".equals(reply.get(1)) || "_X2".equals(reply.get(1))))
		{
			if (!reply.isEmpty() && "_X5".equals(reply.get(0)))
			{
				return LocalizedText.getLocalizedString("ERR_LOGIN_DB_CONN");
			}
			return LocalizedText.getLocalizedString("ERR_INVALID_LOGIN");
		}

		List<String> accounts = new ArrayList<String>();
		for (String record : reply.get(0).split(RECORD_DELIMITER))
		{
			String accountName = record.split(FIELD_DELIMITER)[0];
			if (accountName.length() > 0 && !accounts.contains(accountName))
			{
				accounts.add(accountName);
			}
		}
		if (reply.size() > 3)
		{
			String[] permissions = reply.get(3).split(FIELD_DELIMITER);
			for (int i = 0; i < PERMISSIONS.length && i < permissions.length; i++)
			{
				Session.setAttribute(PERMISSIONS[i], permissions[i]);
			}
		}
		if (reply.size() > 4)
		{
			ClientController.setLastLoginServerVersion(reply.get(4));
		}
		Session.setAttribute("UPDATE_AVAILABLE", Boolean.valueOf("_X2".equals(reply.get(1))));
		Session.setAttribute("LOGGED_IN_SERVER", server);
		Session.setAttribute("LOGIN_NAME", (reply.size() > 5) ? reply.get(5) : userName);
		Session.setAttribute("ACCOUNTS", accounts);
		Session.setAttribute("ACCOUNT_NAME", accounts.isEmpty() ? null : accounts.get(0));
		SessionBase.setLastLoginUserName(userName);
		SessionBase.setLastLoginPassword(password);

		Preferences prefs = Preferences.of(CLIENT_PREFERENCES_NODE);
		prefs.put(LAST_LOGIN_SERVER, server);
		prefs.put(LAST_LOGIN_USERNAME, userName);
		if (Boolean.TRUE.equals(Session.getAttribute("UPDATE_AVAILABLE")))
		{
			try
			{
				ClientController.getInstance().runUpdater(Arrays.asList(userName, password)); // exits the client
			}
			catch (Exception e)
			{
				Log.warn(XMLEditor.class, "Unable to run the updater: " + e.getMessage());
			}
		}
		return null;
	}

	/**
	 * The URL of the GUI servlet of a server given as host[:port] or as a URL.
	 */
	public static String getServletURL(String server)
	{
		String url = server.trim();
		if (!(url.startsWith("http://") || url.startsWith("https://")))
		{
			url = "http://" + url;
		}
		if (!url.endsWith("/portal/gui"))
		{
			url += "/portal/gui";
		}
		return url;
	}

	/**
	 * The x of a window of the given width centred on the main window (on the screen before the
	 * main window exists).
	 */
	public static int getCenterXofWorkbench(int width)
	{
		Rectangle area = getWorkbenchBounds();
		return area.x + (area.width - width) / 2;
	}

	public static int getCenterYofWorkbench(int height)
	{
		Rectangle area = getWorkbenchBounds();
		return area.y + (area.height - height) / 2;
	}

	private static Rectangle getWorkbenchBounds()
	{
		Shell shell = (Shell) Session.getAttribute("SHELL");
		if (shell != null && !shell.isDisposed() && shell.isVisible())
		{
			return shell.getBounds();
		}
		return Session.getDisplay().getPrimaryMonitor().getBounds();
	}
}
