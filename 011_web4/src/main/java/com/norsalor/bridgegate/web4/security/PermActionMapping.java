/*
 * Builds four lookup tables that place each permission-bearing screen element (main menu, sub
 * menu, tab, action) in a fixed hierarchy and attach localized labels and a sort code to it.
 * createGlobalMaps fills every table in one pass from a PermActionDictionary created for the
 * stored locale, and the getters then expose the filled tables. Each key is the element's own name
 * joined by underscores to its parent's key. Each value holds two label strings copied from the
 * dictionary plus a position code built the same way. Until createGlobalMaps runs, the getters
 * return empty maps.
 */
package com.norsalor.bridgegate.web4.security;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the menu hierarchy as four flat maps rather than a tree; the parent of any entry is found
 * from its key or sort code, not through object references. For example,
 * "view_notifications_bam_dashboard" sits in the action map and its parent tab
 * "notifications_bam_dashboard" sits in the tab map.
 */
public class PermActionMapping {

	/**
	 * Main-menu entries keyed by a bare name such as "ops". Each value is {dictionary element 0,
	 * dictionary element 1, sort code}, and the main-level sort codes are single characters ("6",
	 * "a", "b", "c", "e"). Because this is a TreeMap, iteration follows alphabetical key order,
	 * not insertion order or sort code.
	 */
	private Map<String, String[]> mainSortMnu = new TreeMap<String, String[]>();
	/**
	 * Sub-menu entries keyed "sub_main", such as "proc_ops". The sort code is a number for the
	 * position under the parent plus "_" plus the parent's code, so "proc_ops" with parent "b"
	 * gets "1_b". Iteration is alphabetical by key, so "bam_dashboard" comes before
	 * "bld_workbench" even though their codes are "1_a" and "1_6".
	 */
	private Map<String, String[]> subSortMnu = new TreeMap<String, String[]>();
	/**
	 * Tab entries keyed "tab_sub_main", such as "exec_proc_ops". The sort code is a letter plus
	 * "_" plus the sub-menu code, so "exec_proc_ops" is "b_1_b", the second tab under sub menu
	 * "1_b". The letters skip some values; for example, the tabs under "usracc_admin" use a, b, d
	 * and e.
	 */
	private Map<String, String[]> tabSortMnu = new TreeMap<String, String[]>();
	/**
	 * Action entries keyed "action_tab_sub_main", such as "trigger_exec_proc_ops". The sort code
	 * is a number plus "_" plus the tab code, giving "1_b_1_b". The number can have more than one
	 * digit, as in "10_b_1_c", so the segments have no fixed width.
	 */
	private Map<String, String[]> actSortMnu = new TreeMap<String, String[]>();
	/**
	 * Dictionary that supplied the labels on the last createGlobalMaps call. It stays null until
	 * that call or setDic.
	 */
	private PermActionDictionary dic;
	/**
	 * Locale handed to the dictionary when the maps are built. Changing it has no effect on maps
	 * already built.
	 */
	private Locale currentLocale;

	/**
	 * Only stores the locale. The four maps stay empty until createGlobalMaps is called.
	 */
	public PermActionMapping(Locale currentLocale) {
		super();
		this.currentLocale = currentLocale;
	}

	/**
	 * Fills all four maps in place. The maps are never cleared, so a second call overwrites values
	 * under the same keys, for example with labels for a new locale, and keeps any extra keys a
	 * caller added through a getter. Every lookup that reads [0] or [1] needs its key to exist in
	 * the matching dictionary map. If a key is missing, get returns null, the index throws
	 * NullPointerException, and the maps are left holding only the entries put before that line.
	 */
	public void createGlobalMaps() {
		// Always replaces the dictionary, so an instance given through setDic is not the one used
		// here.
		dic = new PermActionDictionary();
		// The locale is set before any item map is read, so the labels copied below come from that
		// locale.
		dic.setCurrentLocale(currentLocale);
		// These are the four source tables. The key passed to them is the dictionary's own item
		// name, which need not match the key segment used in this class's maps.
		Map<String, String[]> mnuMainDic = dic.getMainMenuItems();
		Map<String, String[]> mnuSubDic = dic.getSubMenuItems();
		Map<String, String[]> mnuTabDic = dic.getTabMenuItems();
		Map<String, String[]> mnuActDic = dic.getActionMenuItems();

		// Main menu "workbench" gets sort code "6". The other main menus below use "a", "b", "c"
		// and "e", so the codes have gaps and do not follow the order of these calls.
		mainSortMnu.put("workbench", new String[] {
				mnuMainDic.get("workbench")[0], mnuMainDic.get("workbench")[1], "6" });

		// The sub-menu key "bld_workbench" is the dictionary name "bld" plus the parent key. The
		// code "1_6" marks it as the first sub menu under main code "6".
		subSortMnu.put("bld_workbench", new String[] { mnuSubDic.get("bld")[0], mnuSubDic.get("bld")[1],
				"1_6" });
		// The tab key appends the sub-menu key to "bldhome". The code "a_1_6" is the first tab of
		// sub menu "1_6".
		tabSortMnu.put("bldhome_bld_workbench",
				new String[] { mnuTabDic.get("bldhome")[0], mnuTabDic.get("bldhome")[1], "a_1_6" });

		// Second workbench sub menu: the code "2_6" puts it after "1_6", and its two tabs below
		// take "a_2_6" and "b_2_6".
		subSortMnu.put("tst_workbench", new String[] { mnuSubDic.get("tst")[0], mnuSubDic.get("tst")[1],
				"2_6" });
		tabSortMnu.put("bytmplt_tst_workbench",
				new String[] { mnuTabDic.get("bytmplt")[0], mnuTabDic.get("bytmplt")[1], "a_2_6" });
		tabSortMnu.put("bywf_tst_workbench",
				new String[] { mnuTabDic.get("bywf")[0], mnuTabDic.get("bywf")[1], "b_2_6" });

		subSortMnu.put("schdl_workbench", new String[] { mnuSubDic.get("schdl")[0], mnuSubDic.get("schdl")[1],
				"3_6" });
		tabSortMnu.put("schdlhome_schdl_workbench",
				new String[] { mnuTabDic.get("schdlhome")[0], mnuTabDic.get("schdlhome")[1], "a_3_6" });

		subSortMnu.put("dply_workbench", new String[] { mnuSubDic.get("dply")[0], mnuSubDic.get("dply")[1],
				"4_6" });
		tabSortMnu.put("dplyhome_dply_workbench",
				new String[] { mnuTabDic.get("dplyhome")[0], mnuTabDic.get("dplyhome")[1], "a_4_6" });

		subSortMnu.put("migrt_workbench", new String[] { mnuSubDic.get("migrt")[0], mnuSubDic.get("migrt")[1],
				"5_6" });
		tabSortMnu.put("migrthome_migrt_workbench",
				new String[] { mnuTabDic.get("migrthome")[0], mnuTabDic.get("migrthome")[1], "a_5_6" });

		// Main menu "dashboard" gets code "a", which is the suffix of every sub-menu, tab and
		// action code in this group through "4_a" and "1_a_4_a".
		mainSortMnu.put("dashboard", new String[] {
				mnuMainDic.get("dashboard")[0], mnuMainDic.get("dashboard")[1], "a" });

		subSortMnu.put("bam_dashboard", new String[] { mnuSubDic.get("bam")[0], mnuSubDic.get("bam")[1],
				"1_a" });

		// The key segment "home" and the dictionary name "main" differ here. The labels come from
		// the dictionary's "main" entry, while "home" only forms the key.
		tabSortMnu.put("home_bam_dashboard", new String[] { mnuTabDic.get("main")[0], mnuTabDic.get("main")[1],
				"a_1_a" });

		tabSortMnu.put("notifications_bam_dashboard", new String[] { mnuTabDic.get("notif")[0], mnuTabDic.get("notif")[1],
				"b_1_a" });

		// Worked key and code: "view" + "_" + tab key "notifications_bam_dashboard" gives the key.
		// The code "1_b_1_a" reads as action 1 of tab "b" of sub menu "1" of main "a", and
		// "resolve" on the next line is action 2.
		actSortMnu.put("view_notifications_bam_dashboard", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"1_b_1_a" });
		actSortMnu.put("resolve_notifications_bam_dashboard", new String[] { mnuActDic.get("resolve")[0], mnuActDic.get("resolve")[1],
				"2_b_1_a" });

		tabSortMnu.put("rules_bam_dashboard", new String[] { mnuTabDic.get("rules")[0], mnuTabDic.get("rules")[1],
				"c_1_a" });

		actSortMnu.put("view_rules_bam_dashboard", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"1_c_1_a" });
		actSortMnu.put("edit_rules_bam_dashboard", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"2_c_1_a" });
		// The key starts with "new", but its labels are read from the dictionary's "n3w" entry.
		actSortMnu.put("new_rules_bam_dashboard", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_c_1_a" });

		// This tab gets no action entries, so it has no keys in the action map ending in
		// "_conn_bam_dashboard".
		tabSortMnu.put("conn_bam_dashboard",
				new String[] { mnuTabDic.get("conn")[0], mnuTabDic.get("conn")[1], "d_1_a" });

		// The sub-menu key uses "home", but its labels come from the dictionary's "charts" entry.
		// The key "home_dashboard" is then reused as the suffix for the tab and action below.
		subSortMnu.put("home_dashboard", new String[] { mnuSubDic.get("charts")[0], mnuSubDic.get("charts")[1],
				"2_a" });

		tabSortMnu.put("home_home_dashboard", new String[] { mnuTabDic.get("home")[0], mnuTabDic.get("home")[1],
				"a_2_a" });

		// Both label slots are null on purpose, and only the sort code "1_a_2_a" is filled.
		// Readers of this map's values must tolerate null labels here and at
		// "hom3_hom3_reports_dashboard".
		actSortMnu.put("home_home_home_dashboard", new String[] { null, null, "1_a_2_a" });

		subSortMnu.put("reports_dashboard", new String[] { mnuSubDic.get("reports")[0], mnuSubDic.get("reports")[1],
				"3_a" });
		// The key segment and dictionary name are both "hom3". The matching action on the next
		// group repeats it, giving "hom3_hom3_reports_dashboard" with null labels.
		tabSortMnu.put("hom3_reports_dashboard",
				new String[] { mnuTabDic.get("hom3")[0], mnuTabDic.get("hom3")[1], "a_3_a" });
		actSortMnu.put("hom3_hom3_reports_dashboard", new String[] { null, null, "1_a_3_a" });

		subSortMnu.put("treports_dashboard", new String[] { mnuSubDic.get("treports")[0], mnuSubDic.get("treports")[1],
				"4_a" });

		tabSortMnu.put("trackreport_treports_dashboard", new String[] { mnuTabDic.get("trackreport")[0], mnuTabDic.get("trackreport")[1],
				"a_4_a" });
		// The three actions under this tab are numbered 1 to 3 in the order they are put. The
		// numbers come only from the literal codes, not from call order.
		actSortMnu.put("tracksubmit_trackreport_treports_dashboard", new String[] { mnuActDic.get("tracksubmit")[0], mnuActDic.get("tracksubmit")[1],
				"1_a_4_a" });
		actSortMnu.put("view_trackreport_treports_dashboard", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"2_a_4_a" });
		actSortMnu.put("list_trackreport_treports_dashboard", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"3_a_4_a" });

		// Main menu "ops" gets code "b". Its sub menus run from "1_b" to "4_b".
		mainSortMnu.put("ops", new String[] { mnuMainDic.get("ops")[0], mnuMainDic.get("ops")[1], "b" });

		// First "ops" sub menu. Its six tabs below take the letters a through f.
		subSortMnu.put("proc_ops", new String[] { mnuSubDic.get("proc")[0], mnuSubDic.get("proc")[1], "1_b" });
		tabSortMnu.put("actvtxn_proc_ops",
				new String[] { mnuTabDic.get("actvtxn")[0], mnuTabDic.get("actvtxn")[1], "a_1_b" });
		actSortMnu.put("list_actvtxn_proc_ops", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_a_1_b" });
		tabSortMnu.put("exec_proc_ops", new String[] { mnuTabDic.get("exec")[0], mnuTabDic.get("exec")[1],
				"b_1_b" });
		actSortMnu.put("trigger_exec_proc_ops", new String[] { mnuActDic.get("trigger")[0], mnuActDic.get("trigger")[1],
				"1_b_1_b" });
		actSortMnu.put("file_exec_proc_ops", new String[] { mnuActDic.get("file")[0], mnuActDic.get("file")[1],
				"2_b_1_b" });
	
		// This tab key has two extra segments, "exec_prtl", between its own name and "_proc_ops".
		// Its labels come from the dictionary's "prtlexechistory" entry. The action key on the
		// next put prepends "chngstat_" to this whole key, and the code "c_1_b" still places it as
		// the third tab of "1_b".
		tabSortMnu.put("hist_exec_prtl_proc_ops", new String[] { mnuTabDic.get("prtlexechistory")[0], mnuTabDic.get("prtlexechistory")[1],
				"c_1_b" });
		actSortMnu.put("chngstat_hist_exec_prtl_proc_ops", new String[] { mnuActDic.get("chngstat")[0], mnuActDic.get("chngstat")[1],
				"1_c_1_b" });
		
		tabSortMnu.put("svcs_proc_ops", new String[] { mnuTabDic.get("services")[0], mnuTabDic.get("services")[1],
				"d_1_b" });
		actSortMnu.put("chngstat_svcs_proc_ops", new String[] { mnuActDic.get("chngstat")[0], mnuActDic.get("chngstat")[1],
				"1_d_1_b" });
		actSortMnu.put("list_svcs_proc_ops", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"2_d_1_b" });
		// The key segment "msgQue" is mixed case, unlike the dictionary name "msgqueues". TreeMap
		// compares keys with String.compareTo, which is case-sensitive.
		tabSortMnu.put("msgQue_proc_ops", new String[] { mnuTabDic.get("msgqueues")[0], mnuTabDic.get("msgqueues")[1],
				"e_1_b" });
		actSortMnu.put("edit_msgQue_proc_ops", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"1_e_1_b" });
		actSortMnu.put("delete_msgQue_proc_ops", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"2_e_1_b" });
		actSortMnu.put("n3w_msgQue_proc_ops", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_e_1_b" });
		tabSortMnu.put("mngworkflow_proc_ops",
				new String[] { mnuTabDic.get("mngworkflow")[0], mnuTabDic.get("mngworkflow")[1], "f_1_b" });
		actSortMnu.put("chngwfs_mngworkflow_proc_ops",
				new String[] { mnuActDic.get("chngwfs")[0], mnuActDic.get("chngwfs")[1], "1_f_1_b" });
		actSortMnu.put("details_mngworkflow_proc_ops",
				new String[] { mnuActDic.get("details")[0], mnuActDic.get("details")[1], "2_f_1_b" });
		actSortMnu.put("chngwfdtls_mngworkflow_proc_ops",
				new String[] { mnuActDic.get("chngwfdtls")[0], mnuActDic.get("chngwfdtls")[1], "3_f_1_b" });

		subSortMnu.put("txn_ops", new String[] { mnuSubDic.get("txn")[0], mnuSubDic.get("txn")[1], "2_b" });
		tabSortMnu.put("search_txn_ops",
				new String[] { mnuTabDic.get("search")[0], mnuTabDic.get("search")[1], "a_2_b" });
		actSortMnu.put("list_search_txn_ops", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_a_2_b" });
		// This tab's first label is the literal "dtl", not a dictionary value, and its second
		// label is null. No dictionary lookup is made for it.
		tabSortMnu.put("dtl_txn_ops",
				new String[] { "dtl", null, "b_2_b" });
		// Seven actions hang off the "dtl" tab, numbered "1_b_2_b" through "7_b_2_b".
		actSortMnu.put("view_dtl_txn_ops", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"1_b_2_b" });
		actSortMnu.put("item_dtl_txn_ops", new String[] { mnuActDic.get("item")[0], mnuActDic.get("item")[1],
				"2_b_2_b" });
		actSortMnu.put("edit_dtl_txn_ops", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"3_b_2_b" });
		actSortMnu.put("download_dtl_txn_ops", new String[] { mnuActDic.get("download")[0], mnuActDic.get("download")[1],
				"4_b_2_b" });
		actSortMnu.put("upload_dtl_txn_ops", new String[] { mnuActDic.get("upload")[0], mnuActDic.get("upload")[1],
				"5_b_2_b" });
		actSortMnu.put("file_dtl_txn_ops", new String[] { mnuActDic.get("file")[0], mnuActDic.get("file")[1],
				"6_b_2_b" });
		actSortMnu.put("reproc_dtl_txn_ops", new String[] { mnuActDic.get("reproc")[0], mnuActDic.get("reproc")[1],
				"7_b_2_b" });
		
		tabSortMnu.put("summary_txn_ops",
				new String[] { mnuTabDic.get("summary")[0], mnuTabDic.get("summary")[1], "c_2_b" });
		// The key segment is "link", but the labels come from the dictionary's "summarylink"
		// entry.
		actSortMnu.put("link_summary_txn_ops", new String[] { mnuActDic.get("summarylink")[0], mnuActDic.get("summarylink")[1],
				"1_c_2_b" });
		actSortMnu.put("list_summary_txn_ops", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"2_c_2_b" });
		
		// This is a tab with no actions; the dictionary name "txnqueued" differs from the key
		// segment "queued".
		tabSortMnu.put("queued_txn_ops", new String[] { mnuTabDic.get("txnqueued")[0], mnuTabDic.get("txnqueued")[1],
				"d_2_b" });

		// Third "ops" sub menu. Its tab "sched" below carries seven actions, and "cal" carries
		// three.
		subSortMnu.put("schedadmin_ops", new String[] { mnuSubDic.get("schedadmin")[0], mnuSubDic.get("schedadmin")[1],
				"3_b" });
		tabSortMnu.put("sched_schedadmin_ops",
				new String[] { mnuTabDic.get("sched")[0], mnuTabDic.get("sched")[1], "a_3_b" });

		actSortMnu.put("list_sched_schedadmin_ops", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_a_3_b" });
		actSortMnu.put("view_sched_schedadmin_ops", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"2_a_3_b" });
		actSortMnu.put("n3w_sched_schedadmin_ops", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_a_3_b" });
		actSortMnu.put("edit_sched_schedadmin_ops", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"4_a_3_b" });
		actSortMnu.put("delete_sched_schedadmin_ops", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"5_a_3_b" });
		actSortMnu.put("tree_sched_schedadmin_ops", new String[] { mnuActDic.get("tree")[0], mnuActDic.get("tree")[1],
				"6_a_3_b" });
		actSortMnu.put("chngstat_sched_schedadmin_ops",
				new String[] { mnuActDic.get("chngstat")[0], mnuActDic.get("chngstat")[1], "7_a_3_b" });
		tabSortMnu.put("cal_schedadmin_ops",
				new String[] { mnuTabDic.get("cal")[0], mnuTabDic.get("cal")[1], "b_3_b" });
		actSortMnu.put("n3w_cal_schedadmin_ops", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"1_b_3_b" });
		actSortMnu.put("edit_cal_schedadmin_ops", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"2_b_3_b" });
		actSortMnu.put("delete_cal_schedadmin_ops", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"3_b_3_b" });
		// These two tabs, "c_3_b" and "d_3_b", have no action entries.
		tabSortMnu.put("queues_schedadmin_ops",
				new String[] { mnuTabDic.get("queues")[0], mnuTabDic.get("queues")[1], "c_3_b" });
		tabSortMnu.put("scheduler_schedadmin_ops",
				new String[] { mnuTabDic.get("scheduler")[0], mnuTabDic.get("scheduler")[1], "d_3_b" });

		// Fourth "ops" sub menu, "4_b". Its two tabs are "a_4_b" and "b_4_b", and every action
		// below belongs to "a_4_b".
		subSortMnu.put("clouddrive_ops", new String[] { mnuSubDic.get("clouddrive")[0], mnuSubDic.get("clouddrive")[1],
				"4_b" });

		tabSortMnu.put("cloud_clouddrive_ops",
				new String[] { mnuTabDic.get("cloud")[0], mnuTabDic.get("cloud")[1], "a_4_b" });
		tabSortMnu.put("branding_clouddrive_ops",
				new String[] { mnuTabDic.get("branding")[0], mnuTabDic.get("branding")[1], "b_4_b" });

		actSortMnu.put("send_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("send")[0], mnuActDic.get("send")[1], "1_a_4_b" });
		actSortMnu.put("sharedlinks_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("sharedlinks")[0], mnuActDic.get("sharedlinks")[1], "2_a_4_b" });
		actSortMnu.put("upload_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("upload")[0], mnuActDic.get("upload")[1], "3_a_4_b" });
		// The two label slots are taken from two different dictionary entries: element 0 from
		// "viewsendlink" and element 1 from "send".
		actSortMnu.put("viewsendlink_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("viewsendlink")[0], mnuActDic.get("send")[1], "4_a_4_b" });
		actSortMnu.put("delete_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1], "5_a_4_b" });
		actSortMnu.put("history_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("history")[0], mnuActDic.get("history")[1], "6_a_4_b" });
		actSortMnu.put("download_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("download")[0], mnuActDic.get("download")[1], "7_a_4_b" });
		actSortMnu.put("createfolder_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("createfolder")[0], mnuActDic.get("createfolder")[1], "8_a_4_b" });
		actSortMnu.put("cleanuptask_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("cleanuptask")[0], mnuActDic.get("cleanuptask")[1], "9_a_4_b" });
		// From here the action number has two digits. "10_a_4_b" is the tenth action of tab
		// "a_4_b", and the numbering runs to "19_a_4_b".
		actSortMnu.put("sendpopup_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("sendpopup")[0], mnuActDic.get("sendpopup")[1], "10_a_4_b" });
		actSortMnu.put("fetchlink_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("fetchlink")[0], mnuActDic.get("fetchlink")[1], "11_a_4_b" });
		actSortMnu.put("connectsites_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("connectsites")[0], mnuActDic.get("connectsites")[1], "12_a_4_b" });
		// The key nests one level deeper than the tab key, with "activity" in front of
		// "connectsites_cloud_clouddrive_ops", but the code "13_a_4_b" still attaches it directly
		// to tab "a_4_b".
		actSortMnu.put("activity_connectsites_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("activity")[0], mnuActDic.get("activity")[1], "13_a_4_b" });
		actSortMnu.put("stats_connectsites_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("stats")[0], mnuActDic.get("stats")[1], "14_a_4_b" });
		actSortMnu.put("log_connectsites_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("log")[0], mnuActDic.get("log")[1], "15_a_4_b" });
		actSortMnu.put("tracking_connectsites_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("tracking")[0], mnuActDic.get("tracking")[1], "16_a_4_b" });
		// The dictionary lookup uses a slash-separated name, "connect/sites/stats", which is not
		// the key's "stats_sites_connect" form. Both must match exactly for the lookup to succeed.
		actSortMnu.put("stats_sites_connect_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("connect/sites/stats")[0], mnuActDic.get("connect/sites/stats")[1], "17_a_4_b" });
		actSortMnu.put("log_sites_connect_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("connect/sites/log")[0], mnuActDic.get("connect/sites/log")[1], "18_a_4_b" });
		actSortMnu.put("tracking_sites_connect_cloud_clouddrive_ops",
				new String[] { mnuActDic.get("connect/sites/tracking")[0], mnuActDic.get("connect/sites/tracking")[1], "19_a_4_b" });

		// Main menu "admin" gets code "c". Its sub menus use "1_c", "2_c" and "5_c".
		mainSortMnu.put("admin", new String[] { mnuMainDic.get("admin")[0], mnuMainDic.get("admin")[1], "c" });

		subSortMnu.put("usracc_admin", new String[] { mnuSubDic.get("usracc")[0], mnuSubDic.get("usracc")[1],
				"1_c" });
		// The first admin tab, "a_1_c", carries six actions. The sixth, "chgaccadmin", is numbered
		// "6_a_1_c".
		tabSortMnu.put("acc_usracc_admin",
				new String[] { mnuTabDic.get("acc")[0], mnuTabDic.get("acc")[1], "a_1_c" });
		actSortMnu.put("list_acc_usracc_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_a_1_c" });
		actSortMnu.put("view_acc_usracc_admin", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"2_a_1_c" });
		actSortMnu.put("n3w_acc_usracc_admin", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_a_1_c" });
		actSortMnu.put("edit_acc_usracc_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"4_a_1_c" });
		actSortMnu.put("delete_acc_usracc_admin", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"5_a_1_c" });
		actSortMnu.put("chgaccadmin_acc_usracc_admin", new String[] { mnuActDic.get("chgaccadmin")[0], mnuActDic.get("chgaccadmin")[1],
				"6_a_1_c" });
		tabSortMnu.put("usr_usracc_admin",
				new String[] { mnuTabDic.get("usr")[0], mnuTabDic.get("usr")[1], "b_1_c" });
		actSortMnu.put("list_usr_usracc_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_b_1_c" });
		actSortMnu.put("view_usr_usracc_admin", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"2_b_1_c" });
		actSortMnu.put("n3w_usr_usracc_admin", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_b_1_c" });
		actSortMnu.put("edit_usr_usracc_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"4_b_1_c" });
		actSortMnu.put("delete_usr_usracc_admin", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"5_b_1_c" });
		actSortMnu.put("resetpwd_usr_usracc_admin", new String[] { mnuActDic.get("resetpwd")[0], mnuActDic.get("resetpwd")[1],
				"6_b_1_c" });
		actSortMnu.put("contact_usr_usracc_admin", new String[] { mnuActDic.get("contact")[0], mnuActDic.get("contact")[1],
				"7_b_1_c" });
		actSortMnu.put("hist_usr_usracc_admin", new String[] { mnuActDic.get("hist")[0], mnuActDic.get("hist")[1],
				"8_b_1_c" });
		// This put is split across two lines only by formatting; it stores the ninth action of tab
		// "b_1_c" like the others.
		actSortMnu
				.put("testemail_usr_usracc_admin", new String[] { mnuActDic.get("testemail")[0], mnuActDic.get("testemail")[1], "9_b_1_c" });
		// The tenth action of tab "b_1_c", with code "10_b_1_c".
		actSortMnu.put("cpassword_usr_usracc_admin", new String[] { mnuActDic.get("cpassword")[0], mnuActDic.get("cpassword")[1],
				"10_b_1_c" });
		// This tab takes letter "d". No tab under "usracc_admin" uses "c".
		tabSortMnu.put("authsvc_usracc_admin",
				new String[] { mnuTabDic.get("authsvc")[0], mnuTabDic.get("authsvc")[1], "d_1_c" });
		actSortMnu.put("list_authsvc_usracc_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_d_1_c" });
		actSortMnu.put("n3w_authsvc_usracc_admin", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"2_d_1_c" });
		actSortMnu.put("edit_authsvc_usracc_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"3_d_1_c" });
		actSortMnu.put("test_authsvc_usracc_admin", new String[] { mnuActDic.get("test")[0], mnuActDic.get("test")[1],
				"4_d_1_c" });
		actSortMnu.put("delete_authsvc_usracc_admin", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"5_d_1_c" });
		actSortMnu.put("saml_authsvc_usracc_admin", new String[] { mnuActDic.get("saml")[0], mnuActDic.get("saml")[1],
				"6_d_1_c" });
		tabSortMnu.put("userinteractions_usracc_admin",
				new String[] { mnuTabDic.get("userinteractions")[0], mnuTabDic.get("userinteractions")[1], "e_1_c" });
		actSortMnu.put("list_userinteractions_usracc_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"1_e_1_c" });

		// The admin sub menu "servmgmt_admin" has code "2_c". Its tabs below use the letters a, c,
		// d, e, f, j, k, l, m and n.
		subSortMnu.put("servmgmt_admin", new String[] { mnuSubDic.get("servmgmt")[0], mnuSubDic.get("servmgmt")[1],
				"2_c" });
		tabSortMnu.put("clstr_servmgmt_admin",
				new String[] { mnuTabDic.get("clstr")[0], mnuTabDic.get("clstr")[1], "a_2_c" });
		actSortMnu.put("chart_clstr_servmgmt_admin", new String[] { mnuActDic.get("chart")[0], mnuActDic.get("chart")[1],
				"1_a_2_c" });
		actSortMnu.put("log_clstr_servmgmt_admin", new String[] { mnuActDic.get("log")[0], mnuActDic.get("log")[1],
				"2_a_2_c" });
		actSortMnu.put("uploadzip_clstr_servmgmt_admin", new String[] { mnuActDic.get("uploadzip")[0], mnuActDic.get("uploadzip")[1],
				"3_a_2_c" });
		// The key "memchart" has no dictionary entry of its own here. It reuses the "chart"
		// labels, so it shows the same text as "chart_clstr_servmgmt_admin" but differs in sort
		// code.
		actSortMnu.put("memchart_clstr_servmgmt_admin", new String[] { mnuActDic.get("chart")[0], mnuActDic.get("chart")[1],
				"4_a_2_c" });
		// The key segment "certmgr" and the dictionary name "certform" differ. The labels come
		// from "certform".
		actSortMnu.put("certmgr_clstr_servmgmt_admin", new String[] { mnuActDic.get("certform")[0], mnuActDic.get("certform")[1],
				"5_a_2_c" });
		actSortMnu.put("addcert_clstr_servmgmt_admin", new String[] { mnuActDic.get("addcert")[0], mnuActDic.get("addcert")[1],
				"6_a_2_c" });
		actSortMnu.put("createcert_clstr_servmgmt_admin", new String[] { mnuActDic.get("createcert")[0], mnuActDic.get("createcert")[1],
				"7_a_2_c" });
		actSortMnu.put("delete_clstr_servmgmt_admin", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"8_a_2_c" });
		actSortMnu.put("download_clstr_servmgmt_admin", new String[] { mnuActDic.get("download")[0], mnuActDic.get("download")[1],
				"9_a_2_c" });
		actSortMnu.put("addsubmit_clstr_servmgmt_admin", new String[] { mnuActDic.get("addsubmit")[0], mnuActDic.get("addsubmit")[1],
				"10_a_2_c" });
		actSortMnu.put("createsubmit_clstr_servmgmt_admin", new String[] { mnuActDic.get("createsubmit")[0], mnuActDic.get("createsubmit")[1],
				"11_a_2_c" });
		actSortMnu.put("restore_clstr_servmgmt_admin", new String[] { mnuActDic.get("restore")[0], mnuActDic.get("restore")[1],
				"12_a_2_c" });
		actSortMnu.put("restoresubmit_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("restoresubmit")[0], mnuActDic.get("restoresubmit")[1], "13_a_2_c" });
		actSortMnu.put("upload_clstr_servmgmt_admin", new String[] { mnuActDic.get("upload")[0], mnuActDic.get("upload")[1],
				"14_a_2_c" });
		actSortMnu.put("restorekeystore_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("restorekeystore")[0], mnuActDic.get("restorekeystore")[1], "15_a_2_c" });
		actSortMnu.put("log4j_clstr_servmgmt_admin", new String[] { mnuActDic.get("log4j")[0], mnuActDic.get("log4j")[1],
				"16_a_2_c" });
		actSortMnu.put("logworkflow_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("logworkflow")[0], mnuActDic.get("logworkflow")[1], "17_a_2_c" });
		actSortMnu.put("kerberos_clstr_servmgmt_admin", new String[] { mnuActDic.get("kerberos")[0], mnuActDic.get("kerberos")[1],
				"18_a_2_c" });
		actSortMnu.put("bkgrdproc_clstr_servmgmt_admin", new String[] { mnuActDic.get("bkgrdproc")[0], mnuActDic.get("bkgrdproc")[1],
				"19_a_2_c" });
		// The labels come from the shared "list" entry, so this action's text matches the other
		// list actions, while the key and code "20_a_2_c" keep it distinct.
		actSortMnu.put("bkgrdproclist_clstr_servmgmt_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"20_a_2_c" });
		actSortMnu.put("config_clstr_servmgmt_admin", new String[] { mnuActDic.get("config")[0], mnuActDic.get("config")[1],
				"21_a_2_c" });
		actSortMnu.put("configchngstat_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("chngstat")[0], mnuActDic.get("chngstat")[1], "22_a_2_c" });
		actSortMnu.put("configsave_clstr_servmgmt_admin", new String[] { mnuActDic.get("save")[0], mnuActDic.get("save")[1],
				"23_a_2_c" });
		// Element 0 is read from "download" and element 1 from "save", both shared with other
		// actions in this tab.
		actSortMnu.put("configdwnldFile_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("download")[0], mnuActDic.get("save")[1], "24_a_2_c" });
		actSortMnu.put("configfilecontents_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("filecontents")[0], mnuActDic.get("filecontents")[1], "25_a_2_c" });
		actSortMnu.put("configsavefilecontents_clstr_servmgmt_admin",
				new String[] { mnuActDic.get("savefilecontents")[0], mnuActDic.get("savefilecontents")[1], "26_a_2_c" });

		// This tab has no actions, and "c_2_c" is taken directly after "a_2_c".
		tabSortMnu.put("dbpool_servmgmt_admin",
				new String[] { mnuTabDic.get("dbpool")[0], mnuTabDic.get("dbpool")[1], "c_2_c" });
		tabSortMnu.put("ftpstats_servmgmt_admin",
				new String[] { mnuTabDic.get("ftpstats")[0], mnuTabDic.get("ftpstats")[1], "d_2_c" });
		// The ftpstats, sshstats and as2stats tabs each get the same five actions, numbered 1 to 5
		// under their own tab code.
		actSortMnu.put("view_ftpstats_servmgmt_admin", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"1_d_2_c" });
		actSortMnu.put("config_ftpstats_servmgmt_admin", new String[] { mnuActDic.get("config")[0], mnuActDic.get("config")[1],
				"2_d_2_c" });
		actSortMnu.put("report_ftpstats_servmgmt_admin", new String[] { mnuActDic.get("report")[0], mnuActDic.get("report")[1],
				"3_d_2_c" });
		actSortMnu.put("chart_ftpstats_servmgmt_admin", new String[] { mnuActDic.get("chart")[0], mnuActDic.get("chart")[1],
				"4_d_2_c" });
		actSortMnu.put("list_ftpstats_servmgmt_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"5_d_2_c" });
		tabSortMnu.put("sshstats_servmgmt_admin",
				new String[] { mnuTabDic.get("sshstats")[0], mnuTabDic.get("sshstats")[1], "e_2_c" });
		actSortMnu.put("view_sshstats_servmgmt_admin", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"1_e_2_c" });
		actSortMnu.put("config_sshstats_servmgmt_admin", new String[] { mnuActDic.get("config")[0], mnuActDic.get("config")[1],
				"2_e_2_c" });
		actSortMnu.put("report_sshstats_servmgmt_admin", new String[] { mnuActDic.get("report")[0], mnuActDic.get("report")[1],
				"3_e_2_c" });
		actSortMnu.put("chart_sshstats_servmgmt_admin", new String[] { mnuActDic.get("chart")[0], mnuActDic.get("chart")[1],
				"4_e_2_c" });
		actSortMnu.put("list_sshstats_servmgmt_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"5_e_2_c" });
		tabSortMnu.put("as2stats_servmgmt_admin",
				new String[] { mnuTabDic.get("as2stats")[0], mnuTabDic.get("as2stats")[1], "f_2_c" });
		actSortMnu.put("view_as2stats_servmgmt_admin", new String[] { mnuActDic.get("view")[0], mnuActDic.get("view")[1],
				"1_f_2_c" });
		actSortMnu.put("config_as2stats_servmgmt_admin", new String[] { mnuActDic.get("config")[0], mnuActDic.get("config")[1],
				"2_f_2_c" });
		actSortMnu.put("report_as2stats_servmgmt_admin", new String[] { mnuActDic.get("report")[0], mnuActDic.get("report")[1],
				"3_f_2_c" });
		actSortMnu.put("chart_as2stats_servmgmt_admin", new String[] { mnuActDic.get("chart")[0], mnuActDic.get("chart")[1],
				"4_f_2_c" });
		actSortMnu.put("list_as2stats_servmgmt_admin", new String[] { mnuActDic.get("list")[0], mnuActDic.get("list")[1],
				"5_f_2_c" });

		// The tab letter jumps from "f" to "j". These tab codes only need a distinct letter within
		// "2_c", not consecutive letters.
		tabSortMnu.put("sysscheds_servmgmt_admin",
				new String[] { mnuTabDic.get("sysscheds")[0], mnuTabDic.get("sysscheds")[1], "j_2_c" });
		actSortMnu.put("edit_sysscheds_servmgmt_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"1_j_2_c" });
		actSortMnu.put("chngstat_sysscheds_servmgmt_admin",
				new String[] { mnuActDic.get("chngstat")[0], mnuActDic.get("chngstat")[1], "2_j_2_c" });
		// The key segment is "restore", but the labels come from the dictionary's
		// "restoretranhistory" entry. Its single action below reads the "restore" action entry.
		tabSortMnu.put("restore_servmgmt_admin", new String[] { mnuTabDic.get("restoretranhistory")[0], mnuTabDic.get("restoretranhistory")[1], "k_2_c" });
		actSortMnu.put("edit_restore_servmgmt_admin", new String[] { mnuActDic.get("restore")[0], mnuActDic.get("restore")[1], "1_k_2_c" });
		
		tabSortMnu.put("migwiz_servmgmt_admin",
				new String[] { mnuTabDic.get("migwiz")[0], mnuTabDic.get("migwiz")[1], "l_2_c" });
		actSortMnu.put("tree_migwiz_servmgmt_admin", new String[] { mnuActDic.get("tree")[0], mnuActDic.get("tree")[1],
				"1_l_2_c" });
		actSortMnu.put("step0_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step0")[0], mnuActDic.get("step0")[1],
				"2_l_2_c" });
		actSortMnu.put("step1_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step1")[0], mnuActDic.get("step1")[1],
				"3_l_2_c" });
		actSortMnu.put("step2_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step2")[0], mnuActDic.get("step2")[1],
				"4_l_2_c" });
		actSortMnu.put("step3_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step3")[0], mnuActDic.get("step3")[1],
				"5_l_2_c" });
		actSortMnu.put("step4_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step4")[0], mnuActDic.get("step4")[1],
				"6_l_2_c" });
		// The key uses "rpt", while the dictionary name is "report". The code "7_l_2_c" puts it
		// between step4 and step5.
		actSortMnu.put("rpt_migwiz_servmgmt_admin", new String[] { mnuActDic.get("report")[0], mnuActDic.get("report")[1],
				"7_l_2_c" });
		actSortMnu.put("step5_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step5")[0], mnuActDic.get("step5")[1],
				"8_l_2_c" });
		actSortMnu.put("step6_migwiz_servmgmt_admin", new String[] { mnuActDic.get("step6")[0], mnuActDic.get("step6")[1],
				"9_l_2_c" });
		
		// This tab's key segment "connectsites" also appears in the cloud actions. Keys stay
		// unique because each full key includes its parents, here ending in "_servmgmt_admin".
		tabSortMnu.put("connectsites_servmgmt_admin",
				new String[] { mnuTabDic.get("connectsites")[0], mnuTabDic.get("connectsites")[1], "m_2_c" });
		actSortMnu.put("edit_connectsites_servmgmt_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"1_m_2_c" });
		actSortMnu.put("delete_connectsites_servmgmt_admin", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"2_m_2_c" });
		actSortMnu.put("new_connectsites_servmgmt_admin", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_m_2_c" });
		actSortMnu.put("save_connectsites_servmgmt_admin", new String[] { mnuActDic.get("save")[0], mnuActDic.get("save")[1],
				"4_m_2_c" });
		actSortMnu.put("stats_connectsites_servmgmt_admin", new String[] { mnuActDic.get("stats")[0], mnuActDic.get("stats")[1],
				"5_m_2_c" });
		actSortMnu.put("ssh_connectsites_servmgmt_admin", new String[] { mnuActDic.get("ssh")[0], mnuActDic.get("ssh")[1],
				"6_m_2_c" });
		actSortMnu.put("activity_connectsites_servmgmt_admin", new String[] { mnuActDic.get("activity")[0], mnuActDic.get("activity")[1],
				"7_m_2_c" });
		actSortMnu.put("tracking_connectsites_servmgmt_admin", new String[] { mnuActDic.get("tracking")[0], mnuActDic.get("tracking")[1],
				"8_m_2_c" });
		
		tabSortMnu.put("firewall_servmgmt_admin",
				new String[] { mnuTabDic.get("firewall")[0], mnuTabDic.get("firewall")[1], "n_2_c" });
		actSortMnu.put("edit_firewall_servmgmt_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"1_n_2_c" });

		// The sub-menu code "5_c" follows "2_c" with no "3_c" or "4_c" in this method. The key
		// segment "repo" and the dictionary name "repomgmt" differ.
		subSortMnu.put("repo_admin", new String[] { mnuSubDic.get("repomgmt")[0], mnuSubDic.get("repomgmt")[1], "5_c" });

		// The key segment is "tp", but the dictionary name is "tpform".
		tabSortMnu.put("tp_repo_admin",
				new String[] { mnuTabDic.get("tpform")[0], mnuTabDic.get("tpform")[1], "a_5_c" });
		actSortMnu.put("tpsubmit_tp_repo_admin", new String[] { mnuActDic.get("tpsubmit")[0], mnuActDic.get("tpsubmit")[1],
				"1_a_5_c" });

		tabSortMnu.put("accountkeyadmin_repo_admin",
				new String[] { mnuTabDic.get("accountkeyadmin")[0], mnuTabDic.get("accountkeyadmin")[1], "b_5_c" });
		actSortMnu.put("edit_accountkeyadmin_repo_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"1_b_5_c" });
		actSortMnu.put("delete_accountkeyadmin_repo_admin", new String[] { mnuActDic.get("delete")[0], mnuActDic.get("delete")[1],
				"2_b_5_c" });
		actSortMnu.put("new_accountkeyadmin_repo_admin", new String[] { mnuActDic.get("n3w")[0], mnuActDic.get("n3w")[1],
				"3_b_5_c" });
		actSortMnu.put("save_accountkeyadmin_repo_admin", new String[] { mnuActDic.get("save")[0], mnuActDic.get("save")[1],
				"4_b_5_c" });

		// The key segment is "pdc", but the dictionary name is "pdcadmin".
		tabSortMnu.put("pdc_repo_admin",
				new String[] { mnuTabDic.get("pdcadmin")[0], mnuTabDic.get("pdcadmin")[1], "c_5_c" });
		actSortMnu.put("edit_pdc_repo_admin", new String[] { mnuActDic.get("edit")[0], mnuActDic.get("edit")[1],
				"1_c_5_c" });
		actSortMnu.put("save_pdc_repo_admin", new String[] { mnuActDic.get("save")[0], mnuActDic.get("save")[1],
				"2_c_5_c" });

		// Main menu "support" gets code "e". No main entry here uses "d".
		mainSortMnu.put("support", new String[] { mnuMainDic.get("support")[0], mnuMainDic.get("support")[1], "e" });

		// "download" appears as a sub menu, a tab and an action name. Each level reads its own
		// dictionary map, so the same name can carry different labels at each level.
		subSortMnu.put("download_support",
				new String[] { mnuSubDic.get("download")[0], mnuSubDic.get("download")[1], "1_e" });

		tabSortMnu.put("download_download_support",
				new String[] { mnuTabDic.get("download")[0], mnuTabDic.get("download")[1], "a_1_e" });

		// The key repeats "download" twice because the tab and sub menu share that name:
		// "bridgeGateClient" + "_download" (tab) + "_download" (sub) + "_support".
		actSortMnu.put("bridgeGateClient_download_download_support",
				new String[] { mnuActDic.get("bridgeGateClient")[0], mnuActDic.get("bridgeGateClient")[1], "1_a_1_e" });
		actSortMnu.put("downloadrqst_download_download_support",
				new String[] { mnuActDic.get("downloadrqst")[0], mnuActDic.get("downloadrqst")[1], "2_a_1_e" });


		// This sub menu has one tab and no actions.
		subSortMnu.put("contact_support", new String[] { mnuSubDic.get("contact")[0], mnuSubDic.get("contact")[1],
				"2_e" });
		tabSortMnu.put("contact_contact_support",
				new String[] { mnuTabDic.get("contact")[0], mnuTabDic.get("contact")[1], "a_2_e" });

		subSortMnu.put("updates_support", new String[] { mnuSubDic.get("updates")[0], mnuSubDic.get("updates")[1],
				"3_e" });
		tabSortMnu.put("updates_updates_support",
				new String[] { mnuTabDic.get("updates")[0], mnuTabDic.get("updates")[1], "a_3_e" });
		// The five actions of this tab are numbered "1_a_3_e" to "5_a_3_e" and are the last
		// entries the method adds.
		actSortMnu.put("install_updates_updates_support", new String[] { mnuActDic.get("install")[0], mnuActDic.get("install")[1],
				"1_a_3_e" });
		actSortMnu.put("upload_updates_updates_support", new String[] { mnuActDic.get("upload")[0], mnuActDic.get("upload")[1],
				"2_a_3_e" });
		actSortMnu.put("revert_updates_updates_support", new String[] { mnuActDic.get("revert")[0], mnuActDic.get("revert")[1],
				"3_a_3_e" });
		actSortMnu.put("uploadcluster_updates_updates_support", new String[] { mnuActDic.get("uploadcluster")[0], mnuActDic.get("uploadcluster")[1],
				"4_a_3_e" });
		actSortMnu.put("download_updates_updates_support", new String[] { mnuActDic.get("download")[0], mnuActDic.get("download")[1],
				"5_a_3_e" });
	}

	/**
	 * Returns the map itself rather than a copy, so changes a caller makes are seen by every
	 * holder of this instance and survive a later createGlobalMaps call.
	 */
	public Map<String, String[]> getMainSortMnu() {
		return mainSortMnu;
	}

	public Map<String, String[]> getSubSortMnu() {
		return subSortMnu;
	}

	public Map<String, String[]> getTabSortMnu() {
		return tabSortMnu;
	}

	public Map<String, String[]> getActSortMnu() {
		return actSortMnu;
	}

	/**
	 * Returns the dictionary from the last createGlobalMaps call or setDic, whichever ran last, or
	 * null if neither has run.
	 */
	public PermActionDictionary getDic() {
		return dic;
	}

	/**
	 * Only replaces the field. The next createGlobalMaps call discards this value and builds a new
	 * dictionary.
	 */
	public void setDic(PermActionDictionary dic) {
		this.dic = dic;
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * Affects only a later createGlobalMaps call. The maps keep their current labels until then,
	 * and that call overwrites the values under the same keys.
	 */
	public void setCurrentLocale(Locale currentLocale) {
		this.currentLocale = currentLocale;
	}

}
