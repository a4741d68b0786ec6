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
 * current locale (message key "MNU_" and the short name in upper case).
 */
public class PermActionDictionary {

	private static final String ROOT = "/bridgegate/";

	private static final String[] MAIN = { "workbench", "dashboard", "ops", "admin", "support" };

	private static final String[] SUB = { "bld", "tst", "schdl", "dply", "migrt", "bam", "charts", "reports",
			"treports", "proc", "txn", "schedadmin", "clouddrive", "usracc", "servmgmt", "repomgmt", "download",
			"contact", "updates" };

	private static final String[] TAB = { "bldhome", "bytmplt", "bywf", "schdlhome", "dplyhome", "migrthome",
			"home", "notif", "rules", "conn", "hom3", "main", "trackreport", "actvtxn", "exec", "prtlexechistory",
			"services", "msgqueues", "mngworkflow", "search", "summary", "txnqueued", "sched", "cal", "queues",
			"scheduler", "cloud", "branding", "acc", "usr", "authsvc", "userinteractions", "clstr", "dbpool",
			"ftpstats", "sshstats", "as2stats", "sysscheds", "restoretranhistory", "migwiz", "connectsites",
			"firewall", "tpform", "accountkeyadmin", "pdcadmin", "download", "contact", "updates" };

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
	 * start with.
	 */
	private static final Map<String, String> URL_PARTS = new HashMap<String, String>();
	static {
		URL_PARTS.put("n3w", "new");
		URL_PARTS.put("hom3", "home");
		URL_PARTS.put("delete", "del");
	}

	private Locale currentLocale = Locale.getDefault();

	public void setCurrentLocale(Locale currentLocale) {
		this.currentLocale = (currentLocale == null) ? Locale.getDefault() : currentLocale;
	}

	public Map<String, String[]> getMainMenuItems() {
		Map<String, String[]> items = new HashMap<String, String[]>();
		for (String name : MAIN) {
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

	private Map<String, String[]> items(String[] names) {
		Map<String, String[]> items = new HashMap<String, String[]>();
		for (String name : names) {
			String urlPart = URL_PARTS.containsKey(name) ? URL_PARTS.get(name) : name;
			items.put(name, new String[] { urlPart, label(name) });
		}
		return items;
	}

	private String label(String name) {
		return LocalizedText.getLocalizedString("MNU_" + name.replace('/', '_').toUpperCase(Locale.ENGLISH),
				currentLocale);
	}
}
