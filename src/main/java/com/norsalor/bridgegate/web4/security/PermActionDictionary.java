/*
 * Builds the console's menu tables on request: each getter walks one fixed name array and returns
 * a fresh map from short name to a URL part and a label. Main menus get the root path added, while
 * the lower levels map their names through URL_PARTS. All levels share label, which resolves text
 * in currentLocale and falls back to ENGLISH_LABELS. The locale set through setCurrentLocale
 * applies to every later getter call on the same instance, so it must be set before the maps are
 * built.
 */
package com.norsalor.bridgegate.web4.security;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The console's menu items by their short names, at four levels (main menus,
 * sub menus, tabs, actions). Each item is a two-element array: the item's URL
 * part (for a main menu the path from the root, e.g. "/bridgegate/admin"; for
 * the lower levels the next path segment, e.g. "usracc") and its label in the
 * current locale (message key "MNU_" and the short name in upper case; English when the texts
 * of the locale lack the key).
 */
public class PermActionDictionary {

	/**
	 * Ends with a slash so that ROOT + name is a full path, e.g. "/bridgegate/ops".
	 */
	private static final String ROOT = "/bridgegate/";

	/**
	 * The order of these arrays is not kept, because each getter copies them into a HashMap.
	 */
	private static final String[] MAIN = { "workbench", "dashboard", "ops", "admin", "support" };

	private static final String[] SUB = { "bld", "tst", "schdl", "dply", "migrt", "bam", "charts", "reports",
			"treports", "proc", "txn", "schedadmin", "clouddrive", "usracc", "servmgmt", "repomgmt", "download",
			"contact", "updates" };

	/**
	 * download, contact and updates also appear in SUB or ACT; each level builds its own map, so
	 * they do not collide, but they share one label key and one English label.
	 */
	private static final String[] TAB = { "bldhome", "bytmplt", "bywf", "schdlhome", "dplyhome", "migrthome",
			"home", "notif", "rules", "conn", "hom3", "main", "trackreport", "actvtxn", "exec", "prtlexechistory",
			"services", "msgqueues", "mngworkflow", "search", "summary", "txnqueued", "sched", "cal", "queues",
			"scheduler", "cloud", "branding", "acc", "usr", "authsvc", "userinteractions", "clstr", "dbpool",
			"ftpstats", "sshstats", "as2stats", "sysscheds", "restoretranhistory", "migwiz", "connectsites",
			"firewall", "tpform", "accountkeyadmin", "pdcadmin", "download", "contact", "updates" };

	/**
	 * Names with slashes, such as "connect/sites/log", are kept whole as the URL part, and only
	 * the label key swaps their slashes for underscores.
	 */
	private static final String[] ACT = { "activity", "addcert", "addsubmit", "bkgrdproc", "bridgeGateClient",
			"certform", "chart", "chgaccadmin", "chngstat", "chngwfdtls", "chngwfs", "cleanuptask", "config",
			"connect/sites/log", "connect/sites/stats", "connect/sites/tracking", "connectsites", "contact",
			"cpassword", "createcert", "createfolder", "createsubmit", "delete", "details", "download",
			"downloadrqst", "edit", "fetchlink", "file", "filecontents", "hist", "history", "install", "item",
			"kerberos", "list", "log", "log4j", "logworkflow", "n3w", "report", "reproc", "resetpwd", "resolve",
			"restore", "restorekeystore", "restoresubmit", "revert", "saml", "save", "savefilecontents", "send",
			"sendpopup", "sharedlinks", "ssh", "stats", "step0", "step1", "step2", "step3", "step4", "step5",
			"step6", "summarylink", "test", "testemail", "tpsubmit", "tracking", "tracksubmit", "tree", "trigger", "upload",
			"uploadcluster", "uploadzip", "view", "viewsendlink" };

	/**
	 * Short names that are not their own URL part: "n3w" and "hom3" stand for
	 * "new" and "home" (kept apart from other items of those names), and
	 * "delete" is the prefix "del" that both ".../del" and ".../delete" pages
	 * start with; "certform" is the certificate manager's page
	 * ".../certmgr".
	 */
	private static final Map<String, String> URL_PARTS = new HashMap<String, String>();
	static {
		URL_PARTS.put("n3w", "new");
		URL_PARTS.put("hom3", "home");
		URL_PARTS.put("delete", "del");
		URL_PARTS.put("certform", "certmgr");
	}

	/**
	 * The English labels, used when the texts of the locale have no "MNU_" key for an item.
	 */
	private static final Map<String, String> ENGLISH_LABELS = new HashMap<String, String>();
	static {
		// Names and labels alternate, name first, and a name listed twice would keep its last
		// label.
		String[] pairs = {
			"workbench", "Workbench", "dashboard", "Dashboard", "ops", "Operations", "admin", "Administration",
			"support", "Support", "bld", "Build", "tst", "Test", "schdl", "Schedule", "dply", "Deploy",
			"migrt", "Migrate", "bam", "Business activity", "charts", "Charts", "reports", "Reports",
			"treports", "Tracking reports", "proc", "Processes", "txn", "Transactions", "schedadmin", "Schedules",
			"clouddrive", "Cloud drive", "usracc", "Users and accounts", "servmgmt", "Server management",
			"repomgmt", "Repository", "download", "Download", "contact", "Contact", "updates", "Updates",
			"bldhome", "Build", "bytmplt", "By template", "bywf", "By workflow", "schdlhome", "Schedule",
			"dplyhome", "Deploy", "migrthome", "Migrate", "home", "Home", "notif", "Notifications", "rules", "Rules",
			"conn", "Connections", "hom3", "Home", "main", "Main", "trackreport", "Tracking report",
			"actvtxn", "Active transactions", "exec", "Execute", "prtlexechistory", "Execution history",
			"services", "Services", "msgqueues", "Message queues", "mngworkflow", "Manage workflows",
			"search", "Search", "summary", "Summary", "txnqueued", "Queued transactions", "sched", "Schedules",
			"cal", "Calendars", "queues", "Queues", "scheduler", "Scheduler", "cloud", "Cloud",
			"branding", "Branding", "acc", "Accounts", "usr", "Users", "authsvc", "Authentication services",
			"userinteractions", "User interactions", "clstr", "Cluster", "dbpool", "Database pool", "ftpstats", "FTP",
			"sshstats", "SSH", "as2stats", "AS2", "sysscheds", "System schedules",
			"restoretranhistory", "Restore transactions", "migwiz", "Migration wizard",
			"connectsites", "Connect sites", "firewall", "Firewall", "tpform", "Trading partners",
			"accountkeyadmin", "Account keys", "pdcadmin", "Data connections", "activity", "Activity",
			"addcert", "Add certificate", "addsubmit", "Add", "bkgrdproc", "Background processes",
			"bridgeGateClient", "Workbench client", "certform", "Certificate", "chart", "Chart",
			"chgaccadmin", "Change account admin", "chngstat", "Change status",
			"chngwfdtls", "Change workflow details", "chngwfs", "Change workflows", "cleanuptask", "Clean-up task",
			"config", "Configuration", "connect/sites/log", "Site log", "connect/sites/stats", "Site statistics",
			"connect/sites/tracking", "Site tracking", "cpassword", "Change password",
			"createcert", "Create certificate", "createfolder", "Create folder", "createsubmit", "Create",
			"delete", "Delete", "details", "Details", "downloadrqst", "Download request", "edit", "Edit",
			"fetchlink", "Fetch link", "file", "File", "filecontents", "File contents", "hist", "History",
			"history", "History", "install", "Install", "item", "Item", "kerberos", "Kerberos", "list", "List",
			"log", "Log", "log4j", "Logging", "logworkflow", "Workflow logging", "n3w", "New", "report", "Report",
			"reproc", "Reprocess", "resetpwd", "Reset password", "resolve", "Resolve", "restore", "Restore",
			"restorekeystore", "Restore keystore", "restoresubmit", "Restore", "revert", "Revert", "saml", "SAML",
			"save", "Save", "savefilecontents", "Save file contents", "send", "Send", "sendpopup", "Send",
			"sharedlinks", "Shared links", "ssh", "SSH", "stats", "Statistics", "step0", "Step 0", "step1", "Step 1",
			"step2", "Step 2", "step3", "Step 3", "step4", "Step 4", "step5", "Step 5", "step6", "Step 6",
			"summarylink", "Summary", "test", "Test", "testemail", "Test email", "tpsubmit", "Save trading partner",
			"tracking", "Tracking", "tracksubmit", "Track", "tree", "Tree", "trigger", "Trigger", "upload", "Upload",
			"uploadcluster", "Upload to cluster", "uploadzip", "Upload zip", "view", "View",
			"viewsendlink", "View sent link"
		};
		// Stepping by two while i + 1 is in bounds drops a trailing name that has no label instead
		// of reading past the array.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			ENGLISH_LABELS.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * Held per instance, not per request, and labels are looked up again on every getter call.
	 */
	private Locale currentLocale = Locale.getDefault();

	public void setCurrentLocale(Locale currentLocale) {
		// A null locale resets to the JVM default rather than passing null to the text lookup.
		this.currentLocale = (currentLocale == null) ? Locale.getDefault() : currentLocale;
	}

	public Map<String, String[]> getMainMenuItems() {
		Map<String, String[]> items = new HashMap<String, String[]>();
		for (String name : MAIN) {
			// E.g. "admin" maps to {"/bridgegate/admin", label("admin")}, and main menu names are
			// not looked up in URL_PARTS.
			items.put(name, new String[] { ROOT + name, label(name) });
		}
		return items;
	}

	public Map<String, String[]> getSubMenuItems() {
		return items(SUB);
	}

	public Map<String, String[]> getTabMenuItems() {
		return items(TAB);
	}

	public Map<String, String[]> getActionMenuItems() {
		return items(ACT);
	}

	/**
	 * Shared by the three lower levels, which differ only in the name array.
	 */
	private Map<String, String[]> items(String[] names) {
		Map<String, String[]> items = new HashMap<String, String[]>();
		for (String name : names) {
			// E.g. "n3w" gives {"new", label("n3w")} with its label key staying MNU_N3W, and
			// "delete" gives {"del", ...}; names absent from URL_PARTS are their own URL part.
			String urlPart = URL_PARTS.containsKey(name) ? URL_PARTS.get(name) : name;
			items.put(name, new String[] { urlPart, label(name) });
		}
		return items;
	}

	private String label(String name) {
		// Upper-casing with Locale.ENGLISH keeps keys stable under locales with other case rules,
		// such as the Turkish dotted i, and "connect/sites/log" becomes MNU_CONNECT_SITES_LOG.
		String key = "MNU_" + name.replace('/', '_').toUpperCase(Locale.ENGLISH);
		String text = LocalizedText.getLocalizedString(key, currentLocale, false);
		// A result equal to the key is taken as a missing text, so the English label replaces it,
		// and a name without one shows the key itself.
		return (key.equals(text) && ENGLISH_LABELS.containsKey(name)) ? ENGLISH_LABELS.get(name) : text;
	}
}
