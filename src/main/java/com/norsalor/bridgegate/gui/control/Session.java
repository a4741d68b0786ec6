package com.norsalor.bridgegate.gui.control;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The Workbench client's session: the attributes of SessionBase (the window as "SHELL" and
 * "DISPLAY", the screen shown as "CURRENT_SASH", the account as "ACCOUNT_NAME", the rights the
 * server granted at login as "RIGHTS_FOR_...") plus the colours and fonts the screens share.
 */
public class Session extends SessionBase
{
	public static final String RIGHTS_FOR_TRADING_PARTNER_KEYS = "RIGHTS_FOR_TRADING_PARTNER_KEYS";
	public static final String RIGHTS_FOR_ACCOUNT_KEYS = "RIGHTS_FOR_ACCOUNT_KEYS";
	public static final String RIGHTS_FOR_DATA_CONNECTIONS = "RIGHTS_FOR_DATA_CONNECTIONS";
	public static final String RIGHTS_FOR_DATA_DEPOT = "RIGHTS_FOR_DATA_DEPOT";
	public static final String RIGHTS_FOR_TEMPLATE_TRANSFER = "RIGHTS_FOR_TEMPLATE_TRANSFER";
	public static final String RIGHTS_FOR_TRADING_PARTNER_KEYS_VIEW = "RIGHTS_FOR_TRADING_PARTNER_KEYS_VIEW";
	public static final String RIGHTS_FOR_MANAGE_WORKFLOW = "RIGHTS_FOR_MANAGE_WORKFLOW";
	public static final String RIGHTS_FOR_MANAGE_WORKFLOW_VIEW = "RIGHTS_FOR_MANAGE_WORKFLOW_VIEW";
	public static final String RIGHTS_FOR_TRADING_PARTNER_MODIFY_VALUE_VIEW = "RIGHTS_FOR_TRADING_PARTNER_MODIFY_VALUE_VIEW";
	public static final String RIGHTS_FOR_TRACKING_REPORTS = "RIGHTS_FOR_TRACKING_REPORTS";
	public static final String RIGHTS_FOR_TRACKING_REPORTS_VIEW = "RIGHTS_FOR_TRACKING_REPORTS_VIEW";
	public static final String RIGHTS_FOR_ACCELERATORS = "RIGHTS_FOR_ACCELERATORS";
	public static final String RIGHTS_FOR_BG_ADMIN = "RIGHTS_FOR_BG_ADMIN";

	public static final String WORKFLOWS = "WORKFLOWS";
	public static final String SCHEDULES = "SCHEDULES";
	public static final String INBOUND_TEMPLATES = "INBOUND_TEMPLATES";
	public static final String OUTBOUND_TEMPLATES = "OUTBOUND_TEMPLATES";

	/**
	 * The save cache: what the user changed and has not yet saved, by kind (WORKFLOWS, SCHEDULES,
	 * INBOUND_TEMPLATES, OUTBOUND_TEMPLATES), each a map from the item's key to the changed
	 * object. Workflows and schedules are keyed "account/group/name", templates "group/file name";
	 * keys are lower case, as the server's file names are matched regardless of case.
	 */
	public static HashMap saveCache = new HashMap();

	private static Color white;
	private static Color lightGray;
	private static Font dialogTitleFont;
	private static Font dialogDescriptionFont;
	private static Font defaultSystemFontSmall;
	private static Font defaultStatusbarFont;

	private Session()
	{
	}

	public static Display getDisplay()
	{
		Display display = (Display) getAttribute("DISPLAY");
		return (display != null) ? display : Display.getDefault();
	}

	public static Color getWhite()
	{
		if (white == null || white.isDisposed())
		{
			white = new Color(getDisplay(), 255, 255, 255);
		}
		return white;
	}

	public static Color getLightGray()
	{
		if (lightGray == null || lightGray.isDisposed())
		{
			lightGray = new Color(getDisplay(), 240, 240, 240);
		}
		return lightGray;
	}

	/**
	 * The system font, bold, 12 points: the title line of every dialog.
	 */
	public static Font getDialogTitleFont()
	{
		if (dialogTitleFont == null || dialogTitleFont.isDisposed())
		{
			dialogTitleFont = deriveSystemFont(12, SWT.BOLD);
		}
		return dialogTitleFont;
	}

	/**
	 * The system font, bold, 10 points: the description line under a dialog's title.
	 */
	public static Font getDialogDescriptionFont()
	{
		if (dialogDescriptionFont == null || dialogDescriptionFont.isDisposed())
		{
			dialogDescriptionFont = deriveSystemFont(10, SWT.BOLD);
		}
		return dialogDescriptionFont;
	}

	/**
	 * The system font at the size the user chose in the client preferences, less one point.
	 */
	public static Font getDefaultSystemFontSmall()
	{
		if (defaultSystemFontSmall == null || defaultSystemFontSmall.isDisposed())
		{
			defaultSystemFontSmall = deriveSystemFont(Math.max(6, getFontSize() - 1), SWT.NORMAL);
		}
		return defaultSystemFontSmall;
	}

	public static Font getDefaultStatusbarFont()
	{
		if (defaultStatusbarFont == null || defaultStatusbarFont.isDisposed())
		{
			defaultStatusbarFont = deriveSystemFont(getFontSize(), SWT.NORMAL);
		}
		return defaultStatusbarFont;
	}

	private static int getFontSize()
	{
		ClientController.getInstance(); // reads the client preferences, FONT_SIZE among them
		return ClientController.getFontSize();
	}

	private static Font deriveSystemFont(int height, int style)
	{
		Display display = getDisplay();
		FontData[] fontData = display.getSystemFont().getFontData();
		for (int i = 0; i < fontData.length; i++)
		{
			fontData[i].setHeight(height);
			fontData[i].setStyle(style);
		}
		return new Font(display, fontData);
	}

	/**
	 * The address of this machine, sent with a user name ("user@address") so that the server can
	 * tell who made a change.
	 */
	public static String getLocalIPAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			Log.warn(Session.class, "Unable to determine the local address: " + e.getMessage());
			return "127.0.0.1";
		}
	}

	/**
	 * A browser on the given parent that shows the help page at url. A page that does not exist
	 * leaves the browser blank. Without a browser engine on the machine a label with the page's
	 * path takes the browser's place and null is returned.
	 */
	public static Browser createHelpScreen(Composite parent, String url)
	{
		Browser browser = new Browser(parent, SWT.NONE);
		File page = new File(url);
		if (page.exists())
		{
			browser.setUrl(page.toURI().toString());
		}
		else
		{
			browser.setText("<html><body></body></html>");
		}
		return browser;
	}

	/**
	 * The Repository menu is open to a user with rights to one of its screens.
	 */
	public static boolean enableRepositoryMenu()
	{
		String[] rights = { RIGHTS_FOR_TRADING_PARTNER_KEYS, RIGHTS_FOR_TRADING_PARTNER_KEYS_VIEW,
				RIGHTS_FOR_TRADING_PARTNER_MODIFY_VALUE_VIEW, RIGHTS_FOR_ACCOUNT_KEYS, RIGHTS_FOR_DATA_CONNECTIONS,
				RIGHTS_FOR_DATA_DEPOT, RIGHTS_FOR_TRACKING_REPORTS, RIGHTS_FOR_TRACKING_REPORTS_VIEW,
				RIGHTS_FOR_ACCELERATORS };
		for (String right : rights)
		{
			if ("TRUE".equals(getAttribute(right)))
			{
				return true;
			}
		}
		return false;
	}

	private static HashMap getSaveCacheOf(String kind)
	{
		HashMap cache = (HashMap) saveCache.get(kind);
		if (cache == null)
		{
			cache = new HashMap();
			saveCache.put(kind, cache);
		}
		return cache;
	}

	private static String getCacheKey(String name, String workflowGroupName, String accountName)
	{
		return (accountName + "/" + workflowGroupName + "/" + name).toLowerCase();
	}

	/** The key of an outbound template: its group and file name ("group/name.json"), as getTemplateCacheKey gives it. */
	private static String getOutboundCacheKey(OutboundTemplateMaintenance otMaint)
	{
		return (otMaint.getTemplateGroupAndName() + ".json").toLowerCase();
	}

	private static String getTemplateCacheKey(String workflowGroupName, String fileName)
	{
		return (workflowGroupName + "/" + fileName).toLowerCase();
	}

	/**
	 * Keeps a changed workflow until it is saved or its changes are dropped.
	 */
	public static void addToSaveCache(Workflow workflow)
	{
		getSaveCacheOf(WORKFLOWS).put(getCacheKey(workflow.getName(), workflow.getWorkflowGroupName(), workflow.getAccountName()), workflow);
		updateSaveCacheStatus();
	}

	/**
	 * Keeps a changed schedule until it is saved or its changes are dropped.
	 */
	public static void addToSaveCache(Schedule schedule)
	{
		getSaveCacheOf(SCHEDULES).put(getCacheKey(schedule.getName(), schedule.getWfGroup(), schedule.getAccountName()), schedule);
		updateSaveCacheStatus();
	}

	/**
	 * Keeps a changed inbound template until it is saved or its changes are dropped, under its
	 * workflow group and file name (as its template header names them).
	 */
	public static void addToSaveCache(InboundTemplateMaintenance itMaint)
	{
		Map<String, Object> header = itMaint.getTemplateHeader();
		getSaveCacheOf(INBOUND_TEMPLATES).put(getTemplateCacheKey(String.valueOf(header.get("WF_GROUP")),
				String.valueOf(header.get("TEMPLATE"))), itMaint);
		updateSaveCacheStatus();
	}

	/**
	 * Keeps a changed outbound template until it is saved or its changes are dropped, under its
	 * workflow group and file name.
	 */
	public static void addToSaveCache(OutboundTemplateMaintenance otMaint)
	{
		OutboundTemplate ot = new OutboundTemplate();
		ot.setOutboundTemplateMaintenance(otMaint);
		getSaveCacheOf(OUTBOUND_TEMPLATES).put(getOutboundCacheKey(otMaint), ot);
		updateSaveCacheStatus();
	}

	public static boolean isWorkflowInSaveCache(String workflowName, String workflowGroupName, String accountName)
	{
		return getSaveCacheOf(WORKFLOWS).containsKey(getCacheKey(workflowName, workflowGroupName, accountName));
	}

	public static boolean isScheduleInSaveCache(String scheduleName, String workflowGroupName, String accountName)
	{
		return getSaveCacheOf(SCHEDULES).containsKey(getCacheKey(scheduleName, workflowGroupName, accountName));
	}

	public static boolean isInboundTemplateInSaveCache(String workflowGroupName, String fileName)
	{
		return getSaveCacheOf(INBOUND_TEMPLATES).containsKey(getTemplateCacheKey(workflowGroupName, fileName));
	}

	public static boolean isOutboundTemplateInSaveCache(String workflowGroupName, String fileName)
	{
		return getSaveCacheOf(OUTBOUND_TEMPLATES).containsKey(getTemplateCacheKey(workflowGroupName, fileName));
	}

	/**
	 * The outbound template fileName in the folder path ("account/group/outbound_templates", under
	 * the account root), to edit: the one with unsaved changes when there is one, unless reload
	 * asks for the template as its file holds it.
	 */
	public static OutboundTemplateMaintenance getOutboundTemplate(String path, String fileName, boolean reload)
	{
		String folder = path.replace('\\', '/');
		while (folder.endsWith("/"))
		{
			folder = folder.substring(0, folder.length() - 1);
		}
		String[] parts = folder.split("/");
		String workflowGroupName = (parts.length >= 2) ? parts[parts.length - 2] : "";
		OutboundTemplate ot = (OutboundTemplate) getSaveCacheOf(OUTBOUND_TEMPLATES).get(getTemplateCacheKey(workflowGroupName, fileName));
		if (ot == null || reload)
		{
			ot = new OutboundTemplate();
			ot.setTemplateLocation(path);
			ot.setTemplateFileName(fileName);
		}
		return ot.getOutboundTemplateMaintenance();
	}

	/**
	 * The inbound template fileName in the folder path ("account/group/inbound_templates", under
	 * the account root), to edit: the one with unsaved changes when there is one, unless reload
	 * asks for the template as its file holds it. parts tells what is read: 1 the template, 2 also
	 * the comments of its records and fields (3 both).
	 */
	public static InboundTemplateMaintenance getInboundTemplate(String path, String fileName, int parts, boolean reload)
	{
		String folder = path.replace('\\', '/');
		while (folder.endsWith("/"))
		{
			folder = folder.substring(0, folder.length() - 1);
		}
		String[] pathParts = folder.split("/");
		String workflowGroupName = (pathParts.length >= 2) ? pathParts[pathParts.length - 2] : "";
		Object cached = getSaveCacheOf(INBOUND_TEMPLATES).get(getTemplateCacheKey(workflowGroupName, fileName));
		if (cached instanceof InboundTemplateMaintenance && !reload)
		{
			return (InboundTemplateMaintenance) cached;
		}
		InboundTemplateMaintenance itMaint = new InboundTemplateMaintenance();
		itMaint.parseTemplate(folder + "/" + fileName, (parts & 2) != 0);
		return itMaint;
	}

	/**
	 * The inbound template as getInboundTemplate(path, fileName, parts, false) gives it.
	 */
	public static InboundTemplateMaintenance getInboundTemplate(String path, String fileName, int parts)
	{
		return getInboundTemplate(path, fileName, parts, false);
	}

	/**
	 * The unsaved workflow of that name in that group and account, or null when it has no unsaved
	 * changes.
	 */
	public static Workflow getWorkflowFromCache(String workflowName, String workflowGroupName, String accountName)
	{
		return (Workflow) getSaveCacheOf(WORKFLOWS).get(getCacheKey(workflowName, workflowGroupName, accountName));
	}

	/**
	 * The unsaved schedule of that name in that group and account, or null when it has no unsaved
	 * changes.
	 */
	public static Schedule getScheduleFromCache(String scheduleName, String workflowGroupName, String accountName)
	{
		return (Schedule) getSaveCacheOf(SCHEDULES).get(getCacheKey(scheduleName, workflowGroupName, accountName));
	}

	/**
	 * Drops a workflow's unsaved changes (it was saved, moved or replaced, and is read anew when
	 * opened). A null workflow is ignored. updateStatus shows the count of unsaved items left in
	 * the status bar at once; callers that remove many in a row pass false.
	 */
	public static void removeFromSaveCache(Workflow workflow, boolean updateStatus)
	{
		if (workflow != null)
		{
			removeFromSaveCache(WORKFLOWS, workflow, updateStatus);
		}
	}

	/**
	 * Drops a schedule's unsaved changes, as removeFromSaveCache(Workflow, boolean) does.
	 */
	public static void removeFromSaveCache(Schedule schedule, boolean updateStatus)
	{
		if (schedule != null)
		{
			removeFromSaveCache(SCHEDULES, schedule, updateStatus);
		}
	}

	/**
	 * Drops an inbound template's unsaved changes (the template read again or replaced), found by
	 * its workflow group and file name or as the object cached.
	 */
	public static void removeFromSaveCache(InboundTemplateMaintenance itMaint, boolean updateStatus)
	{
		if (itMaint != null)
		{
			Map<String, Object> header = itMaint.getTemplateHeader();
			if (header != null && header.get("WF_GROUP") != null && header.get("TEMPLATE") != null)
			{
				getSaveCacheOf(INBOUND_TEMPLATES).remove(getTemplateCacheKey(String.valueOf(header.get("WF_GROUP")),
						String.valueOf(header.get("TEMPLATE"))));
			}
			removeFromSaveCache(INBOUND_TEMPLATES, itMaint, updateStatus);
		}
	}

	/**
	 * Drops an outbound template's unsaved changes, found by its workflow group and name or as the
	 * object cached.
	 */
	public static void removeFromSaveCache(OutboundTemplateMaintenance otMaint, boolean updateStatus)
	{
		if (otMaint != null)
		{
			if (otMaint.getTemplateGroupAndName() != null)
			{
				getSaveCacheOf(OUTBOUND_TEMPLATES).remove(getOutboundCacheKey(otMaint));
			}
			removeFromSaveCache(OUTBOUND_TEMPLATES, otMaint, updateStatus);
		}
	}

	/**
	 * Reads the tracking reports of the session's account from the server ("_RTR") into the
	 * session as "TRACKING_REPORT"; none when the server cannot be asked.
	 */
	public static void refreshTrackingReports()
	{
		List<TrackingReport> reports = new ArrayList<TrackingReport>();
		ArrayList<String> params = new ArrayList<String>();
		params.add((String) getAttribute("ACCOUNT_NAME"));
		try
		{
			ArrayList<String> reply = GUIServletConnection.sendRequest("_RTR", params);
			StringBuilder report = new StringBuilder();
			for (int i = 1; i < reply.size(); i++)
			{
				String part = reply.get(i);
				if ("DONE".equals(part))
				{
					reports.add(TrackingReport.parse(report.toString()));
					report.setLength(0);
				}
				else if (!"MORE".equals(part))
				{
					report.append(part);
				}
			}
		}
		catch (Exception e)
		{
			Log.warn(Session.class, "Unable to read the tracking reports: " + e.getMessage());
		}
		setAttribute("TRACKING_REPORT", reports);
	}

	private static void removeFromSaveCache(String kind, Object item, boolean updateStatus)
	{
		// By identity: the object may have been renamed or moved since it was cached.
		getSaveCacheOf(kind).values().removeIf(cached -> cached == item);
		if (updateStatus)
		{
			updateSaveCacheStatus();
		}
	}

	/**
	 * The number of items with unsaved changes.
	 */
	public static int getSaveCacheSize()
	{
		int size = 0;
		for (Object cache : saveCache.values())
		{
			size += ((HashMap) cache).size();
		}
		return size;
	}

	private static void updateSaveCacheStatus()
	{
		int size = getSaveCacheSize();
		if (size > 0)
		{
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_UNSAVED_ITEMS"));
			dt.setNextPlaceHolder(String.valueOf(size));
			StatusbarManager.setPanel1(dt.getText());
		}
	}
}
