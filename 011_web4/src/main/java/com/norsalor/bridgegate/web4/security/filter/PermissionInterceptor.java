/*
 * Decides, before each controller call, which menu entries the session's user may see and whether
 * the requested URI falls under one of them. preHandle first fills four sorted maps (main, sub,
 * tab and action) from the locale's PermActionMapping, based on the user's rights and the
 * controller's feature flags, and stores a homepage in the session if none is set yet. It then
 * walks those maps level by level, linking entries through underscore-separated sort keys, to
 * build filtered menus and to look for a granted path the request starts with. A match stores the
 * menus in the session; no match throws a ModelAndViewDefiningException. postHandle redirects a
 * session's first handled request to that homepage.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.PermActionFactory;
import com.norsalor.bridgegate.web4.security.PermActionMapping;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * The fields hold only injected collaborators and fixed patterns. Every map filled in preHandle is
 * a local of one call until it is stored in the session, so concurrent requests never write into
 * each other's maps. The synchronized wrappers and blocks below guard each map only within its own
 * request.
 */
public class PermissionInterceptor extends HandlerInterceptorAdapter {

    /**
     * Supplies the locale, user, homepage and current URI. preHandle calls it in its first steps,
     * before any rights are read, so it must be set through its setter before the first request
     * reaches this interceptor; otherwise every request fails with a NullPointerException.
     */
    private SessionManager sessionMgr;
    /**
     * Sort keys are split on this separator to find each entry's parents. A key such as "c_b_a"
     * splits into [c, b, a]: index 0 is the entry's own segment, and the higher indexes name its
     * sub entry and main entry, in that order, as the walk in preHandle expects.
     */
    private String keySeparator = "_";
    /**
     * Compiled once from keySeparator when the object is built, so each split in the nested loops
     * reuses the same pattern. Pattern.split treats the separator as a regular expression; "_" has
     * no special meaning there, so it matches literally.
     */
    private Pattern keyPattern = Pattern.compile(keySeparator);
    private Pattern pathPattern = Pattern.compile("/");

    /**
     * The messenger receives the localized not-authorized error. preHandle reads it only on the
     * refusal path, so a missing messenger shows up only when a request is refused, as a
     * NullPointerException instead of the error view.
     */
    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    private Msger msger;

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public String getFailureView() {
        return failureView;
    }

    public void setFailureView(String failureView) {
        this.failureView = failureView;
    }

    private String failureView;

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object object) throws Exception {

        // One TreeMap per menu level, keyed by each entry's sort key (element [2] of its array).
        // Iteration, and with it menu order, therefore follows the natural String order of those
        // keys, not the order of the grant blocks below. The synchronizedMap wrappers lock single
        // calls only, which is why the iteration further down holds each map's lock itself.
        Map<String, String[]> mainRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> subRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> tabRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> actRightsMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        // Maps each sub key to its own map of tab entries. It is filled for every sub under every
        // granted main entry, unlike tabFilMnu, which keeps only the tabs of the sub in the
        // requested path. It is stored in the session as MNU_TAB_MAP.
        Map<String, Map<String, String[]>> tabFilMnuMap = Collections.synchronizedMap(new TreeMap<String, Map<String, String[]>>());

        // retVal is never reassigned, so preHandle returns true whenever it returns at all. A
        // refused request leaves by throwing ModelAndViewDefiningException instead of returning
        // false.
        boolean retVal = true;

        // retrieve different rights map values 
        PermActionFactory perm = PermActionFactory.getInstance();
        // The mapping is chosen by the session locale. Each of its four maps turns a fixed entry
        // name into an array: [0] is the path segment, [1] is the value carried into the menus,
        // and [2] is the sort key. Every name looked up below must exist in the mapping. A missing
        // name yields null, and the following [2] or [0] throws a NullPointerException; the grant
        // code has no try block, so that exception leaves preHandle.
        PermActionMapping pam = perm.getLocalizedMapping(sessionMgr.getSessionLocale(request));

        Map<String, String[]> mainSortMnu = pam.getMainSortMnu();
        Map<String, String[]> subSortMnu = pam.getSubSortMnu();
        Map<String, String[]> tabSortMnu = pam.getTabSortMnu();
        Map<String, String[]> actSortMnu = pam.getActSortMnu();

        // The session must hold a User. A null user fails at the first hasRight call, and an
        // object of another type fails at this cast, both before any menu is built.
        User user = (User) sessionMgr.getUser(request);

        if (!user.hasRight("ACCOUNT_DATA_RIGHTS") && (user.hasRight("ADMIN_RIGHTS"))) {
        }

        if (!user.hasRight("TEMPLATE_TRANSFER_RIGHTS") && (user.hasRight("TEMPLATE_TRANSFER_RIGHTS"))) {
        }

        // The dashboard main entry is granted for any of these rights, but the charts right counts
        // only while charts are active. Each grant line puts an array under its own sort key, so
        // granting the same entry again, as many later blocks do, replaces it with an identical
        // array and never adds a duplicate menu item.
        if ((user.hasRight("DASHBOARD_RIGHTS") && BridgeGateController.isChartsActive) || (user.hasRight("TRACKING_REPORTS_RIGHTS")) || (user.hasRight("TRACKING_REPORTS_RIGHTS_VIEW_ONLY")) || (user.hasRight("BAM_RIGHTS")) || (user.hasRight("BAM_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("dashboard")[2], mainSortMnu.get("dashboard"));
            // add BAM
            if ((user.hasRight("BAM_RIGHTS") || (user.hasRight("BAM_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) && BridgeGateController.isBAMActive) {
                subRightsMnu.put(subSortMnu.get("bam_dashboard")[2], subSortMnu.get("bam_dashboard"));
                tabRightsMnu.put(tabSortMnu.get("home_bam_dashboard")[2], tabSortMnu.get("home_bam_dashboard"));
                tabRightsMnu.put(tabSortMnu.get("notifications_bam_dashboard")[2], tabSortMnu.get("notifications_bam_dashboard"));
                actRightsMnu.put(actSortMnu.get("resolve_notifications_bam_dashboard")[2], actSortMnu.get("resolve_notifications_bam_dashboard"));
                actRightsMnu.put(actSortMnu.get("view_notifications_bam_dashboard")[2], actSortMnu.get("view_notifications_bam_dashboard"));

                tabRightsMnu.put(tabSortMnu.get("rules_bam_dashboard")[2], tabSortMnu.get("rules_bam_dashboard"));
                actRightsMnu.put(actSortMnu.get("view_rules_bam_dashboard")[2], actSortMnu.get("view_rules_bam_dashboard"));
                // BAM_RIGHTS_VIEW_ONLY alone stops at viewing rules; creating and editing rules
                // need BAM_RIGHTS or ADMIN_RIGHTS.
                if ((user.hasRight("BAM_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                    actRightsMnu.put(actSortMnu.get("edit_rules_bam_dashboard")[2], actSortMnu.get("edit_rules_bam_dashboard"));
                    actRightsMnu.put(actSortMnu.get("new_rules_bam_dashboard")[2], actSortMnu.get("new_rules_bam_dashboard"));
                }

                tabRightsMnu.put(tabSortMnu.get("conn_bam_dashboard")[2], tabSortMnu.get("conn_bam_dashboard"));

            }

            // summary info
            if ((user.hasRight("DASHBOARD_RIGHTS") && BridgeGateController.isChartsActive) || (user.hasRight("ADMIN_RIGHTS"))) {
                subRightsMnu.put(subSortMnu.get("home_dashboard")[2], subSortMnu.get("home_dashboard"));
                tabRightsMnu.put(tabSortMnu.get("home_home_dashboard")[2], tabSortMnu.get("home_home_dashboard"));
                actRightsMnu.put(actSortMnu.get("home_home_home_dashboard")[2], actSortMnu.get("home_home_home_dashboard"));
            }

            // no transaction or process rights: take a dashboard page as homepage
            if ((sessionMgr.getHomepage(request) == null) && (!user.hasRight("TRANSACTION_RIGHTS")) && (!user.hasRight("TRANSACTION_SEARCH_RIGHTS")) && (!user.hasRight("TRANSACTION_SUMMARY_RIGHTS")) && (!user.hasRight("QUEUED_TRANSACTION_RIGHTS")) && (!user.hasRight("ADMIN_RIGHTS"))
                    && (!user.hasRight("ACTIVE_TXN_RIGHTS")) && (!user.hasRight("EXECUTE_RIGHTS")) && (!user.hasRight("EXECUTE_HISTORY_RIGHTS")) && (!user.hasRight("SERVICES_RIGHTS")) && (!user.hasRight("MESSAGE_QUEUES_RIGHTS")) && (!user.hasRight("ADMIN_RIGHTS"))) {
                if (((user.hasRight("BAM_RIGHTS")) || (user.hasRight("BAM_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS")))) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("dashboard")[0], subSortMnu.get("bam_dashboard")[0], tabSortMnu.get("home_bam_dashboard")[0]));

                } else if ((user.hasRight("DASHBOARD_RIGHTS") && BridgeGateController.isChartsActive) || (user.hasRight("ADMIN_RIGHTS"))) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("dashboard")[0], subSortMnu.get("home_dashboard")[0], tabSortMnu.get("home_home_dashboard")[0]));
                } else if ((user.hasRight("TRACKING_REPORTS_RIGHTS")) || (user.hasRight("TRACKING_REPORTS_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("dashboard")[0], subSortMnu.get("treports_dashboard")[0], tabSortMnu.get("trackreport_treports_dashboard")[0]));
                }
            }
        }

        // PORTAL WORKBENCH
        if (BridgeGateController.isPortalWBActive && ((user.hasRight("ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS")))) {
            mainRightsMnu.put(mainSortMnu.get("workbench")[2], mainSortMnu.get("workbench"));

            if ((user.hasRight("ADMIN_RIGHTS"))) {
                // build
                if (BridgeGateController.showPortalWBBuild) {
                    subRightsMnu.put(subSortMnu.get("bld_workbench")[2], subSortMnu.get("bld_workbench"));
                    tabRightsMnu.put(tabSortMnu.get("bldhome_bld_workbench")[2], tabSortMnu.get("bldhome_bld_workbench"));
                }
                // test
                if (BridgeGateController.showPortalWBTest) {
                    subRightsMnu.put(subSortMnu.get("tst_workbench")[2], subSortMnu.get("tst_workbench"));
                    if (BridgeGateController.showPortalWBTestBytmplt) {
                        tabRightsMnu.put(tabSortMnu.get("bytmplt_tst_workbench")[2], tabSortMnu.get("bytmplt_tst_workbench"));
                    }
                    if (BridgeGateController.showPortalWBTestBywf) {
                        tabRightsMnu.put(tabSortMnu.get("bywf_tst_workbench")[2], tabSortMnu.get("bywf_tst_workbench"));
                    }
                }
                // sched
                if (BridgeGateController.showPortalWBSched) {
                    subRightsMnu.put(subSortMnu.get("schdl_workbench")[2], subSortMnu.get("schdl_workbench"));
                    tabRightsMnu.put(tabSortMnu.get("schdlhome_schdl_workbench")[2], tabSortMnu.get("schdlhome_schdl_workbench"));
                }
                // deploy 
                if (BridgeGateController.showPortalWBDeploy) {
                    subRightsMnu.put(subSortMnu.get("dply_workbench")[2], subSortMnu.get("dply_workbench"));
                    tabRightsMnu.put(tabSortMnu.get("dplyhome_dply_workbench")[2], tabSortMnu.get("dplyhome_dply_workbench"));
                }
                // migrate
                if (BridgeGateController.showPortalWBMigrate) {
                    subRightsMnu.put(subSortMnu.get("migrt_workbench")[2], subSortMnu.get("migrt_workbench"));
                    tabRightsMnu.put(tabSortMnu.get("migrthome_migrt_workbench")[2], tabSortMnu.get("migrthome_migrt_workbench"));
                }

            }

            if (sessionMgr.getHomepage(request) == null) {
            }
        }

        if (!user.hasRight("DATA_CONNECTIONS_RIGHTS") && (user.hasRight("ADMIN_RIGHTS"))) {
        }

        // migration wizard
        if (user.hasRight("MIGRATION_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("migwiz_servmgmt_admin")[2], tabSortMnu.get("migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("tree_migwiz_servmgmt_admin")[2], actSortMnu.get("tree_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step0_migwiz_servmgmt_admin")[2], actSortMnu.get("step0_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step1_migwiz_servmgmt_admin")[2], actSortMnu.get("step1_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step2_migwiz_servmgmt_admin")[2], actSortMnu.get("step2_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step3_migwiz_servmgmt_admin")[2], actSortMnu.get("step3_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step4_migwiz_servmgmt_admin")[2], actSortMnu.get("step4_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("rpt_migwiz_servmgmt_admin")[2], actSortMnu.get("rpt_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step5_migwiz_servmgmt_admin")[2], actSortMnu.get("step5_migwiz_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("step6_migwiz_servmgmt_admin")[2], actSortMnu.get("step6_migwiz_servmgmt_admin"));
        }

        // The process operations tabs share the "ops" main entry and the "proc_ops" sub. Each tab
        // below is added only with its own right or admin, so a user holding only EXECUTE_RIGHTS
        // sees just the execute tab under this sub, though the sub itself is granted for any of
        // the six rights.
        if ((user.hasRight("ACTIVE_TXN_RIGHTS")) || (user.hasRight("EXECUTE_RIGHTS")) || (user.hasRight("EXECUTE_HISTORY_RIGHTS")) || (user.hasRight("SERVICES_RIGHTS")) || (user.hasRight("MESSAGE_QUEUES_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("proc_ops")[2], subSortMnu.get("proc_ops"));

            // bridgegate processes tab actions
            if ((user.hasRight("SERVICES_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("svcs_proc_ops")[2], tabSortMnu.get("svcs_proc_ops"));
                actRightsMnu.put(actSortMnu.get("list_svcs_proc_ops")[2], actSortMnu.get("list_svcs_proc_ops"));
                actRightsMnu.put(actSortMnu.get("chngstat_svcs_proc_ops")[2], actSortMnu.get("chngstat_svcs_proc_ops"));

            }

            // execute tab actions
            if ((user.hasRight("EXECUTE_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("exec_proc_ops")[2], tabSortMnu.get("exec_proc_ops"));
                actRightsMnu.put(actSortMnu.get("trigger_exec_proc_ops")[2], actSortMnu.get("trigger_exec_proc_ops"));
                actRightsMnu.put(actSortMnu.get("file_exec_proc_ops")[2], actSortMnu.get("file_exec_proc_ops"));
            }

            // execute history tab actions
            if ((user.hasRight("EXECUTE_HISTORY_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("hist_exec_prtl_proc_ops")[2], tabSortMnu.get("hist_exec_prtl_proc_ops"));
                actRightsMnu.put(actSortMnu.get("chngstat_hist_exec_prtl_proc_ops")[2], actSortMnu.get("chngstat_hist_exec_prtl_proc_ops"));
            }

            // active txns tab actions
            if ((user.hasRight("ACTIVE_TXN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("actvtxn_proc_ops")[2], tabSortMnu.get("actvtxn_proc_ops"));
                actRightsMnu.put(actSortMnu.get("list_actvtxn_proc_ops")[2], actSortMnu.get("list_actvtxn_proc_ops"));
            }

            // queue tab action
            if ((user.hasRight("MESSAGE_QUEUES_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("msgQue_proc_ops")[2], tabSortMnu.get("msgQue_proc_ops"));
                actRightsMnu.put(actSortMnu.get("edit_msgQue_proc_ops")[2], actSortMnu.get("edit_msgQue_proc_ops"));
                actRightsMnu.put(actSortMnu.get("delete_msgQue_proc_ops")[2], actSortMnu.get("delete_msgQue_proc_ops"));
                actRightsMnu.put(actSortMnu.get("n3w_msgQue_proc_ops")[2], actSortMnu.get("n3w_msgQue_proc_ops"));
            }
            // no transaction rights: take the first process tab as homepage
            if ((sessionMgr.getHomepage(request) == null) && (!user.hasRight("TRANSACTION_RIGHTS")) && (!user.hasRight("TRANSACTION_SEARCH_RIGHTS")) && (!user.hasRight("TRANSACTION_SUMMARY_RIGHTS")) && (!user.hasRight("QUEUED_TRANSACTION_RIGHTS")) && (!user.hasRight("ADMIN_RIGHTS"))) {
                if (((user.hasRight("SERVICES_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) && (sessionMgr.getHomepage(request) == null)) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0], tabSortMnu.get("svcs_proc_ops")[0]));

                }
                if (((user.hasRight("EXECUTE_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) && (sessionMgr.getHomepage(request) == null)) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0], tabSortMnu.get("exec_proc_ops")[0]));
                }
                if (((user.hasRight("EXECUTE_HISTORY_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) && (sessionMgr.getHomepage(request) == null)) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0], tabSortMnu.get("hist_exec_prtl_proc_ops")[0]));
                }
                if (((user.hasRight("ACTIVE_TXN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) && (sessionMgr.getHomepage(request) == null)) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0], tabSortMnu.get("actvtxn_proc_ops")[0]));
                }
                if (((user.hasRight("MESSAGE_QUEUES_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) && (sessionMgr.getHomepage(request) == null)) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("proc_ops")[0], tabSortMnu.get("msgQue_proc_ops")[0]));
                }
            }
        }

        // transactions
        if (user.hasRight("TRANSACTION_RIGHTS") || user.hasRight("TRANSACTION_SEARCH_RIGHTS") || user.hasRight("TRANSACTION_SUMMARY_RIGHTS") || user.hasRight("QUEUED_TRANSACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("txn_ops")[2], subSortMnu.get("txn_ops"));

            // transaction search tab action
            if ((user.hasRight("TRANSACTION_SEARCH_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("search_txn_ops")[2], tabSortMnu.get("search_txn_ops"));
                actRightsMnu.put(actSortMnu.get("list_search_txn_ops")[2], actSortMnu.get("list_search_txn_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0], tabSortMnu.get("search_txn_ops")[0]));
                }
            }
            // transaction search dtl tab action
            if ((user.hasRight("TRANSACTION_SEARCH_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("dtl_txn_ops")[2], tabSortMnu.get("dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("view_dtl_txn_ops")[2], actSortMnu.get("view_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("item_dtl_txn_ops")[2], actSortMnu.get("item_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("edit_dtl_txn_ops")[2], actSortMnu.get("edit_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("download_dtl_txn_ops")[2], actSortMnu.get("download_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("upload_dtl_txn_ops")[2], actSortMnu.get("upload_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("file_dtl_txn_ops")[2], actSortMnu.get("file_dtl_txn_ops"));
                actRightsMnu.put(actSortMnu.get("reproc_dtl_txn_ops")[2], actSortMnu.get("reproc_dtl_txn_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0], tabSortMnu.get("search_txn_ops")[0]));
                }
            }
            // transaction search summary tab action
            if ((user.hasRight("TRANSACTION_SUMMARY_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("summary_txn_ops")[2], tabSortMnu.get("summary_txn_ops"));
                actRightsMnu.put(actSortMnu.get("link_summary_txn_ops")[2], actSortMnu.get("link_summary_txn_ops"));
                actRightsMnu.put(actSortMnu.get("list_summary_txn_ops")[2], actSortMnu.get("list_summary_txn_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0], tabSortMnu.get("summary_txn_ops")[0]));
                }
            }
            // transaction search queued tab action
            if ((user.hasRight("QUEUED_TRANSACTION_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("queued_txn_ops")[2], tabSortMnu.get("queued_txn_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("txn_ops")[0], tabSortMnu.get("queued_txn_ops")[0]));
                }
            }
        }

        // schedule administration
        if (user.hasRight("SCHEDULE_RIGHTS") || (user.hasRight("SCHEDULE_CALENDAR_RIGHTS")) || (user.hasRight("SCHEDULE_QUEUES_RIGHTS")) || (user.hasRight("SCHEDULER_ADMIN_RIGHTS")) || (user.hasRight("SCHEDULE_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("schedadmin_ops")[2], subSortMnu.get("schedadmin_ops"));

            // scheduled tab action
            if (user.hasRight("SCHEDULE_RIGHTS") || (user.hasRight("SCHEDULE_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("sched_schedadmin_ops")[2], tabSortMnu.get("sched_schedadmin_ops"));
                actRightsMnu.put(actSortMnu.get("list_sched_schedadmin_ops")[2], actSortMnu.get("list_sched_schedadmin_ops"));
                actRightsMnu.put(actSortMnu.get("view_sched_schedadmin_ops")[2], actSortMnu.get("view_sched_schedadmin_ops"));
                actRightsMnu.put(actSortMnu.get("tree_sched_schedadmin_ops")[2], actSortMnu.get("tree_sched_schedadmin_ops"));

                // add/edit/delete option
                if (user.hasRight("SCHEDULE_ADMIN_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
                    actRightsMnu.put(actSortMnu.get("n3w_sched_schedadmin_ops")[2], actSortMnu.get("n3w_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("list_sched_schedadmin_ops")[2], actSortMnu.get("list_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("edit_sched_schedadmin_ops")[2], actSortMnu.get("edit_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("delete_sched_schedadmin_ops")[2], actSortMnu.get("delete_sched_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("chngstat_sched_schedadmin_ops")[2], actSortMnu.get("chngstat_sched_schedadmin_ops"));

                }

                // The scheduled tab becomes the homepage only if no earlier block set one. The
                // calendar, queues and scheduler tabs follow in that order, each under the same
                // null check.
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("schedadmin_ops")[0], tabSortMnu.get("sched_schedadmin_ops")[0]));
                }
            }
            // calendar tab action
            if (user.hasRight("SCHEDULE_CALENDAR_RIGHTS") || (user.hasRight("SCHEDULE_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("cal_schedadmin_ops")[2], tabSortMnu.get("cal_schedadmin_ops"));

                // add/edit/delete option
                if (user.hasRight("SCHEDULE_ADMIN_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
                    actRightsMnu.put(actSortMnu.get("n3w_cal_schedadmin_ops")[2], actSortMnu.get("n3w_cal_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("edit_cal_schedadmin_ops")[2], actSortMnu.get("edit_cal_schedadmin_ops"));
                    actRightsMnu.put(actSortMnu.get("delete_cal_schedadmin_ops")[2], actSortMnu.get("delete_cal_schedadmin_ops"));
                }

                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("schedadmin_ops")[0], tabSortMnu.get("cal_schedadmin_ops")[0]));
                }
            }
            // queue tab action
            if (user.hasRight("SCHEDULE_QUEUES_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("queues_schedadmin_ops")[2], tabSortMnu.get("queues_schedadmin_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("schedadmin_ops")[0], tabSortMnu.get("queues_schedadmin_ops")[0]));
                }
            }

            // scheduler tab action
            if (user.hasRight("SCHEDULER_ADMIN_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("scheduler_schedadmin_ops")[2], tabSortMnu.get("scheduler_schedadmin_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("schedadmin_ops")[0], tabSortMnu.get("scheduler_schedadmin_ops")[0]));
                }
            }

        }

        // CLOUD DRIVE
        if ((user.hasRight("CLOUDDRIVE_RIGHTS") || (user.hasRight("CLOUDDRIVE_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) && (BridgeGateController.isCloudDriveActive)) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("clouddrive_ops")[2], subSortMnu.get("clouddrive_ops"));
            tabRightsMnu.put(tabSortMnu.get("cloud_clouddrive_ops")[2], tabSortMnu.get("cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("upload_cloud_clouddrive_ops")[2], actSortMnu.get("upload_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("sharedlinks_cloud_clouddrive_ops")[2], actSortMnu.get("sharedlinks_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("send_cloud_clouddrive_ops")[2], actSortMnu.get("send_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("viewsendlink_cloud_clouddrive_ops")[2], actSortMnu.get("viewsendlink_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("delete_cloud_clouddrive_ops")[2], actSortMnu.get("delete_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("history_cloud_clouddrive_ops")[2], actSortMnu.get("history_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("download_cloud_clouddrive_ops")[2], actSortMnu.get("download_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("createfolder_cloud_clouddrive_ops")[2], actSortMnu.get("createfolder_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("cleanuptask_cloud_clouddrive_ops")[2], actSortMnu.get("cleanuptask_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("fetchlink_cloud_clouddrive_ops")[2], actSortMnu.get("fetchlink_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("connectsites_cloud_clouddrive_ops")[2], actSortMnu.get("connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("activity_connectsites_cloud_clouddrive_ops")[2], actSortMnu.get("activity_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("stats_connectsites_cloud_clouddrive_ops")[2], actSortMnu.get("stats_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("log_connectsites_cloud_clouddrive_ops")[2], actSortMnu.get("log_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("tracking_connectsites_cloud_clouddrive_ops")[2], actSortMnu.get("tracking_connectsites_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("stats_sites_connect_cloud_clouddrive_ops")[2], actSortMnu.get("stats_sites_connect_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("log_sites_connect_cloud_clouddrive_ops")[2], actSortMnu.get("log_sites_connect_cloud_clouddrive_ops"));
            actRightsMnu.put(actSortMnu.get("tracking_sites_connect_cloud_clouddrive_ops")[2], actSortMnu.get("tracking_sites_connect_cloud_clouddrive_ops"));

            // branding tab
            if (user.hasRight("CLOUDDRIVE_ADMIN_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
                tabRightsMnu.put(tabSortMnu.get("branding_clouddrive_ops")[2], tabSortMnu.get("branding_clouddrive_ops"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("ops")[0], subSortMnu.get("clouddrive_ops")[0], tabSortMnu.get("branding_clouddrive_ops")[0]));
                }
            }
        }

        // admin user accounts
        if (user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2], actSortMnu.get("view_acc_usracc_admin"));
        }
        if (user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
        }
        if (user.hasRight("ADMIN_RIGHTS")) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
        }
        // manage workflows
        if ((user.hasRight("MANAGE_WORKFLOW_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("proc_ops")[2], subSortMnu.get("proc_ops"));

            tabRightsMnu.put(tabSortMnu.get("mngworkflow_proc_ops")[2], tabSortMnu.get("mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("chngwfs_mngworkflow_proc_ops")[2], actSortMnu.get("chngwfs_mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("details_mngworkflow_proc_ops")[2], actSortMnu.get("details_mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("chngwfdtls_mngworkflow_proc_ops")[2], actSortMnu.get("chngwfdtls_mngworkflow_proc_ops"));
        }

        if ((user.hasRight("MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("ops")[2], mainSortMnu.get("ops"));
            subRightsMnu.put(subSortMnu.get("proc_ops")[2], subSortMnu.get("proc_ops"));

            tabRightsMnu.put(tabSortMnu.get("mngworkflow_proc_ops")[2], tabSortMnu.get("mngworkflow_proc_ops"));
            actRightsMnu.put(actSortMnu.get("details_mngworkflow_proc_ops")[2], actSortMnu.get("details_mngworkflow_proc_ops"));
        }

        // trading partners
        if (user.hasRight("TRADING_PARTNER_RIGHTS") || (user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")) || (user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            if (BridgeGateController.isShowTPMgmt) {
                subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));
                if ((user.hasRight("TRADING_PARTNER_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS"))) {
                    tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2], tabSortMnu.get("tp_repo_admin"));
                    actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2], actSortMnu.get("tpsubmit_tp_repo_admin"));
                }
                if ((user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) {
                    tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2], tabSortMnu.get("tp_repo_admin"));
                    actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2], actSortMnu.get("tpsubmit_tp_repo_admin"));
                }
                if ((user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")) || (user.hasRight("ADMIN_RIGHTS"))) {
                    tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2], tabSortMnu.get("tp_repo_admin"));
                    actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2], actSortMnu.get("tpsubmit_tp_repo_admin"));
                }
            }
        }

        // Account key administration grants the tab with edit, delete, new and save together; no
        // finer right is checked. The data connections block below grants its tab with only edit
        // and save.
        if (user.hasRight("ACCOUNT_DATA_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));
            tabRightsMnu.put(tabSortMnu.get("accountkeyadmin_repo_admin")[2], tabSortMnu.get("accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_accountkeyadmin_repo_admin")[2], actSortMnu.get("edit_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("delete_accountkeyadmin_repo_admin")[2], actSortMnu.get("delete_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("new_accountkeyadmin_repo_admin")[2], actSortMnu.get("new_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_accountkeyadmin_repo_admin")[2], actSortMnu.get("save_accountkeyadmin_repo_admin"));
        }

        if (user.hasRight("DATA_CONNECTIONS_RIGHTS") || (user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));
            tabRightsMnu.put(tabSortMnu.get("pdc_repo_admin")[2], tabSortMnu.get("pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_pdc_repo_admin")[2], actSortMnu.get("edit_pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_pdc_repo_admin")[2], actSortMnu.get("save_pdc_repo_admin"));
        }

        if (!user.hasRight("UPDATE_DATA_RIGHTS") && (user.hasRight("ADMIN_RIGHTS"))) {
        }

        // client download
        if (!user.hasRight("CLIENT_DOWNLOAD_RIGHTS") && !(user.hasRight("ADMIN_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
            subRightsMnu.put(subSortMnu.get("download_support")[2], subSortMnu.get("download_support"));
            tabRightsMnu.put(tabSortMnu.get("download_download_support")[2], tabSortMnu.get("download_download_support"));
            actRightsMnu.put(actSortMnu.get("downloadrqst_download_download_support")[2], actSortMnu.get("downloadrqst_download_download_support"));
        } else {
            mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
            subRightsMnu.put(subSortMnu.get("download_support")[2], subSortMnu.get("download_support"));
            tabRightsMnu.put(tabSortMnu.get("download_download_support")[2], tabSortMnu.get("download_download_support"));
            actRightsMnu.put(actSortMnu.get("bridgeGateClient_download_download_support")[2], actSortMnu.get("bridgeGateClient_download_download_support"));
        }

        // The connected-sites tab needs the connect feature and CONNECT_ADMIN_RIGHTS or admin. It
        // grants eight actions, including ssh, activity and tracking, which the admin-only block
        // later repeats only in part.
        if (BridgeGateController.isConnectActive && ((user.hasRight("CONNECT_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS")))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("connectsites_servmgmt_admin")[2], tabSortMnu.get("connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_connectsites_servmgmt_admin")[2], actSortMnu.get("edit_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("delete_connectsites_servmgmt_admin")[2], actSortMnu.get("delete_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("new_connectsites_servmgmt_admin")[2], actSortMnu.get("new_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("save_connectsites_servmgmt_admin")[2], actSortMnu.get("save_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("stats_connectsites_servmgmt_admin")[2], actSortMnu.get("stats_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("ssh_connectsites_servmgmt_admin")[2], actSortMnu.get("ssh_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("activity_connectsites_servmgmt_admin")[2], actSortMnu.get("activity_connectsites_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("tracking_connectsites_servmgmt_admin")[2], actSortMnu.get("tracking_connectsites_servmgmt_admin"));
        }

        // Any single right accepted by ServerMgePermissions opens the cluster tab with every
        // action listed here. A holder of SERVER_CONFIG_RIGHTS_VIEW, for instance, receives
        // exactly the same set as a holder of SERVER_CONFIG_RIGHTS.
        if (ServerMgePermissions(user)) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("clstr_servmgmt_admin")[2], tabSortMnu.get("clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("certmgr_clstr_servmgmt_admin")[2], actSortMnu.get("certmgr_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("delete_clstr_servmgmt_admin")[2], actSortMnu.get("delete_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("download_clstr_servmgmt_admin")[2], actSortMnu.get("download_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addcert_clstr_servmgmt_admin")[2], actSortMnu.get("addcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addsubmit_clstr_servmgmt_admin")[2], actSortMnu.get("addsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createcert_clstr_servmgmt_admin")[2], actSortMnu.get("createcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createsubmit_clstr_servmgmt_admin")[2], actSortMnu.get("createsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restore_clstr_servmgmt_admin")[2], actSortMnu.get("restore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restoresubmit_clstr_servmgmt_admin")[2], actSortMnu.get("restoresubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restorekeystore_clstr_servmgmt_admin")[2], actSortMnu.get("restorekeystore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("upload_clstr_servmgmt_admin")[2], actSortMnu.get("upload_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("config_clstr_servmgmt_admin")[2], actSortMnu.get("config_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configchngstat_clstr_servmgmt_admin")[2], actSortMnu.get("configchngstat_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsave_clstr_servmgmt_admin")[2], actSortMnu.get("configsave_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configdwnldFile_clstr_servmgmt_admin")[2], actSortMnu.get("configdwnldFile_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configfilecontents_clstr_servmgmt_admin")[2], actSortMnu.get("configfilecontents_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin")[2], actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("uploadzip_clstr_servmgmt_admin")[2], actSortMnu.get("uploadzip_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chart_clstr_servmgmt_admin")[2], actSortMnu.get("chart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log_clstr_servmgmt_admin")[2], actSortMnu.get("log_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("memchart_clstr_servmgmt_admin")[2], actSortMnu.get("memchart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log4j_clstr_servmgmt_admin")[2], actSortMnu.get("log4j_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("logworkflow_clstr_servmgmt_admin")[2], actSortMnu.get("logworkflow_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("kerberos_clstr_servmgmt_admin")[2], actSortMnu.get("kerberos_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproc_clstr_servmgmt_admin")[2], actSortMnu.get("bkgrdproc_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin")[2], actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin"));
        }

        // The database pool tab is granted with no actions. Its pages can still pass the check
        // through the wildcard rule at the end of the tab loop, which accepts requests for the tab
        // path itself.
        if ((user.hasRight("ADMIN_RIGHTS")) || (user.hasRight("SERVER_POOL_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("dbpool_servmgmt_admin")[2], tabSortMnu.get("dbpool_servmgmt_admin"));
        }

        if (user.hasRight("ADMIN_RIGHTS") || (user.hasRight("RESTORE_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("restore_servmgmt_admin")[2], tabSortMnu.get("restore_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_restore_servmgmt_admin")[2], actSortMnu.get("edit_restore_servmgmt_admin"));
        }

        // System rights open the system schedules tab with edit and status-change actions. The
        // firewall tab and its edit action are added only when the controller instance reports
        // that the firewall menu is shown.
        if ((user.hasRight("ADMIN_RIGHTS")) || (user.hasRight("SYSTEM_RIGHTS"))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("sysscheds_servmgmt_admin")[2], tabSortMnu.get("sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_sysscheds_servmgmt_admin")[2], actSortMnu.get("edit_sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chngstat_sysscheds_servmgmt_admin")[2], actSortMnu.get("chngstat_sysscheds_servmgmt_admin"));

            if (BridgeGateController.getInstance().isShowFirewallMenu) {
                tabRightsMnu.put(tabSortMnu.get("firewall_servmgmt_admin")[2], tabSortMnu.get("firewall_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("edit_firewall_servmgmt_admin")[2], actSortMnu.get("edit_firewall_servmgmt_admin"));
            }

        }

        // The outer test needs at least one of the FTP or SSH feature flags. Inside, each
        // protocol's tab depends on its own flag, and the config and chart actions depend on the
        // matching features flag. With only SSH shown, FTP_ADMIN_RIGHTS therefore yields the SSH
        // tab alone.
        if ((BridgeGateController.isShowFTPMgmt || BridgeGateController.isShowSSHMgmt) && ((user.hasRight("FTP_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS")))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            // FTP
            if (BridgeGateController.isShowFTPMgmt) {
                tabRightsMnu.put(tabSortMnu.get("ftpstats_servmgmt_admin")[2], tabSortMnu.get("ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("view_ftpstats_servmgmt_admin")[2], actSortMnu.get("view_ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("list_ftpstats_servmgmt_admin")[2], actSortMnu.get("list_ftpstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("report_ftpstats_servmgmt_admin")[2], actSortMnu.get("report_ftpstats_servmgmt_admin"));

                if (BridgeGateController.isShowFTPMgmtFeatures) {
                    actRightsMnu.put(actSortMnu.get("config_ftpstats_servmgmt_admin")[2], actSortMnu.get("config_ftpstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("chart_ftpstats_servmgmt_admin")[2], actSortMnu.get("chart_ftpstats_servmgmt_admin"));
                }
            }

            // SSH
            if (BridgeGateController.isShowSSHMgmt) {
                tabRightsMnu.put(tabSortMnu.get("sshstats_servmgmt_admin")[2], tabSortMnu.get("sshstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("view_sshstats_servmgmt_admin")[2], actSortMnu.get("view_sshstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("list_sshstats_servmgmt_admin")[2], actSortMnu.get("list_sshstats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("report_sshstats_servmgmt_admin")[2], actSortMnu.get("report_sshstats_servmgmt_admin"));

                if (BridgeGateController.isShowSSHMgmtFeatures) {
                    actRightsMnu.put(actSortMnu.get("config_sshstats_servmgmt_admin")[2], actSortMnu.get("config_sshstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("chart_sshstats_servmgmt_admin")[2], actSortMnu.get("chart_sshstats_servmgmt_admin"));
                }
            }

        }

        // AS2
        if (BridgeGateController.isShowAS2Mgmt && ((user.hasRight("AS2_ADMIN_RIGHTS")) || (user.hasRight("ADMIN_RIGHTS")))) {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("as2stats_servmgmt_admin")[2], tabSortMnu.get("as2stats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("view_as2stats_servmgmt_admin")[2], actSortMnu.get("view_as2stats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("list_as2stats_servmgmt_admin")[2], actSortMnu.get("list_as2stats_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("report_as2stats_servmgmt_admin")[2], actSortMnu.get("report_as2stats_servmgmt_admin"));

            if (BridgeGateController.isShowAS2MgmtFeatures) {
            }

        }

        // The reports sub, tab and action are added without a main entry. The walk below reaches
        // sub entries only from main entries present in mainRightsMnu, so these appear, and their
        // paths authorize, only when their parent main entry was granted by another block.
        if (BridgeGateController.isReportsActive && ((user.hasRight("Account Admin") || (user.hasRight("ADMIN_RIGHTS")) || (user.hasRight("EXECUTE_RIGHTS"))))) {
            subRightsMnu.put(subSortMnu.get("reports_dashboard")[2], subSortMnu.get("reports_dashboard"));
            tabRightsMnu.put(tabSortMnu.get("hom3_reports_dashboard")[2], tabSortMnu.get("hom3_reports_dashboard"));
            actRightsMnu.put(actSortMnu.get("hom3_hom3_reports_dashboard")[2], actSortMnu.get("hom3_hom3_reports_dashboard"));
        }

        BridgeGateController.getInstance();
        // The tracking report sub, tab and three actions are gated by isShowTrackingReports and
        // any of five rights. As with the reports block, they surface only if their parent main
        // entry is already in mainRightsMnu.
        if (BridgeGateController.isShowTrackingReports && ((user.hasRight("Account Admin") || (user.hasRight("TRACKING_REPORTS_RIGHTS")) || (user.hasRight("TRACKING_REPORTS_RIGHTS_VIEW_ONLY")) || (user.hasRight("ADMIN_RIGHTS")) || (user.hasRight("EXECUTE_RIGHTS"))))) {
            subRightsMnu.put(subSortMnu.get("treports_dashboard")[2], subSortMnu.get("treports_dashboard"));
            tabRightsMnu.put(tabSortMnu.get("trackreport_treports_dashboard")[2], tabSortMnu.get("trackreport_treports_dashboard"));
            actRightsMnu.put(actSortMnu.get("tracksubmit_trackreport_treports_dashboard")[2], actSortMnu.get("tracksubmit_trackreport_treports_dashboard"));
            actRightsMnu.put(actSortMnu.get("view_trackreport_treports_dashboard")[2], actSortMnu.get("view_trackreport_treports_dashboard"));
            actRightsMnu.put(actSortMnu.get("list_trackreport_treports_dashboard")[2], actSortMnu.get("list_trackreport_treports_dashboard"));
        }

        // accounts and users
        if (!user.hasRight("Account Admin") && !(user.hasRight("ADMIN_RIGHTS"))) {
            if (user.hasRight("TP_ADMINISTRATOR_RIGHTS")) {
                mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
                subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
                tabRightsMnu.put(tabSortMnu.get("acc_usracc_admin")[2], tabSortMnu.get("acc_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("list_acc_usracc_admin")[2], actSortMnu.get("list_acc_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2], actSortMnu.get("view_acc_usracc_admin"));

                tabRightsMnu.put(tabSortMnu.get("usr_usracc_admin")[2], tabSortMnu.get("usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("list_usr_usracc_admin")[2], actSortMnu.get("list_usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("view_usr_usracc_admin")[2], actSortMnu.get("view_usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("n3w_usr_usracc_admin")[2], actSortMnu.get("n3w_usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("edit_usr_usracc_admin")[2], actSortMnu.get("edit_usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("delete_usr_usracc_admin")[2], actSortMnu.get("delete_usr_usracc_admin"));

                actRightsMnu.put(actSortMnu.get("contact_usr_usracc_admin")[2], actSortMnu.get("contact_usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("testemail_usr_usracc_admin")[2], actSortMnu.get("testemail_usr_usracc_admin"));
                actRightsMnu.put(actSortMnu.get("cpassword_usr_usracc_admin")[2], actSortMnu.get("cpassword_usr_usracc_admin"));
                if (sessionMgr.getHomepage(request) == null) {
                    sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("admin")[0], subSortMnu.get("usracc_admin")[0], tabSortMnu.get("acc_usracc_admin")[0]));
                }
            }
        } else {
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
            tabRightsMnu.put(tabSortMnu.get("acc_usracc_admin")[2], tabSortMnu.get("acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_acc_usracc_admin")[2], actSortMnu.get("list_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2], actSortMnu.get("view_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("edit_acc_usracc_admin")[2], actSortMnu.get("edit_acc_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("usr_usracc_admin")[2], tabSortMnu.get("usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_usr_usracc_admin")[2], actSortMnu.get("list_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_usr_usracc_admin")[2], actSortMnu.get("view_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("n3w_usr_usracc_admin")[2], actSortMnu.get("n3w_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("edit_usr_usracc_admin")[2], actSortMnu.get("edit_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("delete_usr_usracc_admin")[2], actSortMnu.get("delete_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("contact_usr_usracc_admin")[2], actSortMnu.get("contact_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("testemail_usr_usracc_admin")[2], actSortMnu.get("testemail_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("cpassword_usr_usracc_admin")[2], actSortMnu.get("cpassword_usr_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("userinteractions_usracc_admin")[2], tabSortMnu.get("userinteractions_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_userinteractions_usracc_admin")[2], actSortMnu.get("list_userinteractions_usracc_admin"));

            if (sessionMgr.getHomepage(request) == null) {
                sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("admin")[0], subSortMnu.get("usracc_admin")[0], tabSortMnu.get("acc_usracc_admin")[0]));
            }
        }

        // full administrator menus
        if ((user.hasRight("ADMIN_RIGHTS"))) {
            actRightsMnu.put(actSortMnu.get("n3w_acc_usracc_admin")[2], actSortMnu.get("n3w_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("delete_acc_usracc_admin")[2], actSortMnu.get("delete_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("chgaccadmin_acc_usracc_admin")[2], actSortMnu.get("chgaccadmin_acc_usracc_admin"));
            tabRightsMnu.put(tabSortMnu.get("authsvc_usracc_admin")[2], tabSortMnu.get("authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_authsvc_usracc_admin")[2], actSortMnu.get("list_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("n3w_authsvc_usracc_admin")[2], actSortMnu.get("n3w_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("edit_authsvc_usracc_admin")[2], actSortMnu.get("edit_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("test_authsvc_usracc_admin")[2], actSortMnu.get("test_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("delete_authsvc_usracc_admin")[2], actSortMnu.get("delete_authsvc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("saml_authsvc_usracc_admin")[2], actSortMnu.get("saml_authsvc_usracc_admin"));

            // UserInteractions tab and action
            tabRightsMnu.put(tabSortMnu.get("userinteractions_usracc_admin")[2], tabSortMnu.get("userinteractions_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_userinteractions_usracc_admin")[2], actSortMnu.get("list_userinteractions_usracc_admin"));

            // admin-servmgmt tabs/actions
            subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
            tabRightsMnu.put(tabSortMnu.get("clstr_servmgmt_admin")[2], tabSortMnu.get("clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chart_clstr_servmgmt_admin")[2], actSortMnu.get("chart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("uploadzip_clstr_servmgmt_admin")[2], actSortMnu.get("uploadzip_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log_clstr_servmgmt_admin")[2], actSortMnu.get("log_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("memchart_clstr_servmgmt_admin")[2], actSortMnu.get("memchart_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("certmgr_clstr_servmgmt_admin")[2], actSortMnu.get("certmgr_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addcert_clstr_servmgmt_admin")[2], actSortMnu.get("addcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createcert_clstr_servmgmt_admin")[2], actSortMnu.get("createcert_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("delete_clstr_servmgmt_admin")[2], actSortMnu.get("delete_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("download_clstr_servmgmt_admin")[2], actSortMnu.get("download_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("addsubmit_clstr_servmgmt_admin")[2], actSortMnu.get("addsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("createsubmit_clstr_servmgmt_admin")[2], actSortMnu.get("createsubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restore_clstr_servmgmt_admin")[2], actSortMnu.get("restore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restoresubmit_clstr_servmgmt_admin")[2], actSortMnu.get("restoresubmit_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("upload_clstr_servmgmt_admin")[2], actSortMnu.get("upload_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("restorekeystore_clstr_servmgmt_admin")[2], actSortMnu.get("restorekeystore_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("log4j_clstr_servmgmt_admin")[2], actSortMnu.get("log4j_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("logworkflow_clstr_servmgmt_admin")[2], actSortMnu.get("logworkflow_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("kerberos_clstr_servmgmt_admin")[2], actSortMnu.get("kerberos_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproc_clstr_servmgmt_admin")[2], actSortMnu.get("bkgrdproc_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin")[2], actSortMnu.get("bkgrdproclist_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("config_clstr_servmgmt_admin")[2], actSortMnu.get("config_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configchngstat_clstr_servmgmt_admin")[2], actSortMnu.get("configchngstat_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsave_clstr_servmgmt_admin")[2], actSortMnu.get("configsave_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configdwnldFile_clstr_servmgmt_admin")[2], actSortMnu.get("configdwnldFile_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configfilecontents_clstr_servmgmt_admin")[2], actSortMnu.get("configfilecontents_clstr_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin")[2], actSortMnu.get("configsavefilecontents_clstr_servmgmt_admin"));

            // admin-servmgmt ftp/ssh stats tabs/actions
            if (BridgeGateController.isShowFTPMgmt || BridgeGateController.isShowSSHMgmt) {
                mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
                subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));

                // FTP
                if (BridgeGateController.isShowFTPMgmt) {
                    tabRightsMnu.put(tabSortMnu.get("ftpstats_servmgmt_admin")[2], tabSortMnu.get("ftpstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("view_ftpstats_servmgmt_admin")[2], actSortMnu.get("view_ftpstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("list_ftpstats_servmgmt_admin")[2], actSortMnu.get("list_ftpstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("report_ftpstats_servmgmt_admin")[2], actSortMnu.get("report_ftpstats_servmgmt_admin"));

                    if (BridgeGateController.isShowFTPMgmtFeatures) {
                        actRightsMnu.put(actSortMnu.get("config_ftpstats_servmgmt_admin")[2], actSortMnu.get("config_ftpstats_servmgmt_admin"));
                        actRightsMnu.put(actSortMnu.get("chart_ftpstats_servmgmt_admin")[2], actSortMnu.get("chart_ftpstats_servmgmt_admin"));
                    }
                }

                // SSH
                if (BridgeGateController.isShowSSHMgmt) {
                    tabRightsMnu.put(tabSortMnu.get("sshstats_servmgmt_admin")[2], tabSortMnu.get("sshstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("view_sshstats_servmgmt_admin")[2], actSortMnu.get("view_sshstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("list_sshstats_servmgmt_admin")[2], actSortMnu.get("list_sshstats_servmgmt_admin"));
                    actRightsMnu.put(actSortMnu.get("report_sshstats_servmgmt_admin")[2], actSortMnu.get("report_sshstats_servmgmt_admin"));

                    if (BridgeGateController.isShowSSHMgmtFeatures) {
                        actRightsMnu.put(actSortMnu.get("config_sshstats_servmgmt_admin")[2], actSortMnu.get("config_sshstats_servmgmt_admin"));
                        actRightsMnu.put(actSortMnu.get("chart_sshstats_servmgmt_admin")[2], actSortMnu.get("chart_sshstats_servmgmt_admin"));
                    }
                }

            }

            // AS2 stats tabs/actions
            if (BridgeGateController.isShowAS2Mgmt) {
                mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
                subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
                tabRightsMnu.put(tabSortMnu.get("as2stats_servmgmt_admin")[2], tabSortMnu.get("as2stats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("view_as2stats_servmgmt_admin")[2], actSortMnu.get("view_as2stats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("list_as2stats_servmgmt_admin")[2], actSortMnu.get("list_as2stats_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("report_as2stats_servmgmt_admin")[2], actSortMnu.get("report_as2stats_servmgmt_admin"));

                if (BridgeGateController.isShowAS2MgmtFeatures) {
                }

            }

            tabRightsMnu.put(tabSortMnu.get("dbpool_servmgmt_admin")[2], tabSortMnu.get("dbpool_servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("sysscheds_servmgmt_admin")[2], tabSortMnu.get("sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_sysscheds_servmgmt_admin")[2], actSortMnu.get("edit_sysscheds_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("chngstat_sysscheds_servmgmt_admin")[2], actSortMnu.get("chngstat_sysscheds_servmgmt_admin"));

            tabRightsMnu.put(tabSortMnu.get("restore_servmgmt_admin")[2], tabSortMnu.get("restore_servmgmt_admin"));
            actRightsMnu.put(actSortMnu.get("edit_restore_servmgmt_admin")[2], actSortMnu.get("edit_restore_servmgmt_admin"));

            // add firewall tabs/actions
            if (BridgeGateController.getInstance().isShowFirewallMenu) {
                subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
                tabRightsMnu.put(tabSortMnu.get("firewall_servmgmt_admin")[2], tabSortMnu.get("firewall_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("edit_firewall_servmgmt_admin")[2], actSortMnu.get("edit_firewall_servmgmt_admin"));
            }

            // Admins already received the full connected-sites set in the block guarded by
            // isConnectActive and the admin or connect right. These puts therefore replace a
            // subset of existing entries and leave the other actions in place.
            if (BridgeGateController.isConnectActive) {
                subRightsMnu.put(subSortMnu.get("servmgmt_admin")[2], subSortMnu.get("servmgmt_admin"));
                tabRightsMnu.put(tabSortMnu.get("connectsites_servmgmt_admin")[2], tabSortMnu.get("connectsites_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("edit_connectsites_servmgmt_admin")[2], actSortMnu.get("edit_connectsites_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("delete_connectsites_servmgmt_admin")[2], actSortMnu.get("delete_connectsites_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("new_connectsites_servmgmt_admin")[2], actSortMnu.get("new_connectsites_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("save_connectsites_servmgmt_admin")[2], actSortMnu.get("save_connectsites_servmgmt_admin"));
                actRightsMnu.put(actSortMnu.get("stats_connectsites_servmgmt_admin")[2], actSortMnu.get("stats_connectsites_servmgmt_admin"));
            }

            // admin-repo tabs/actions
            subRightsMnu.put(subSortMnu.get("repo_admin")[2], subSortMnu.get("repo_admin"));
            if (BridgeGateController.isShowTPMgmt) {
                tabRightsMnu.put(tabSortMnu.get("tp_repo_admin")[2], tabSortMnu.get("tp_repo_admin"));
                actRightsMnu.put(actSortMnu.get("tpsubmit_tp_repo_admin")[2], actSortMnu.get("tpsubmit_tp_repo_admin"));
            }
            tabRightsMnu.put(tabSortMnu.get("accountkeyadmin_repo_admin")[2], tabSortMnu.get("accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_accountkeyadmin_repo_admin")[2], actSortMnu.get("edit_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("delete_accountkeyadmin_repo_admin")[2], actSortMnu.get("delete_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("new_accountkeyadmin_repo_admin")[2], actSortMnu.get("new_accountkeyadmin_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_accountkeyadmin_repo_admin")[2], actSortMnu.get("save_accountkeyadmin_repo_admin"));

            tabRightsMnu.put(tabSortMnu.get("pdc_repo_admin")[2], tabSortMnu.get("pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("edit_pdc_repo_admin")[2], actSortMnu.get("edit_pdc_repo_admin"));
            actRightsMnu.put(actSortMnu.get("save_pdc_repo_admin")[2], actSortMnu.get("save_pdc_repo_admin"));

            // support updates tabs/actions
            mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
            subRightsMnu.put(subSortMnu.get("updates_support")[2], subSortMnu.get("updates_support"));
            tabRightsMnu.put(tabSortMnu.get("updates_updates_support")[2], tabSortMnu.get("updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("install_updates_updates_support")[2], actSortMnu.get("install_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("upload_updates_updates_support")[2], actSortMnu.get("upload_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("uploadcluster_updates_updates_support")[2], actSortMnu.get("uploadcluster_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("revert_updates_updates_support")[2], actSortMnu.get("revert_updates_updates_support"));
            actRightsMnu.put(actSortMnu.get("download_updates_updates_support")[2], actSortMnu.get("download_updates_updates_support"));

        } else {
            // Every non-admin reaches this branch, whatever other rights they hold, so every user
            // can list and view accounts and users. TP administrators and account admins keep the
            // wider actions granted in the accounts-and-users block, because these puts only add
            // or replace identical entries.
            mainRightsMnu.put(mainSortMnu.get("admin")[2], mainSortMnu.get("admin"));
            subRightsMnu.put(subSortMnu.get("usracc_admin")[2], subSortMnu.get("usracc_admin"));
            tabRightsMnu.put(tabSortMnu.get("acc_usracc_admin")[2], tabSortMnu.get("acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_acc_usracc_admin")[2], actSortMnu.get("list_acc_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_acc_usracc_admin")[2], actSortMnu.get("view_acc_usracc_admin"));

            tabRightsMnu.put(tabSortMnu.get("usr_usracc_admin")[2], tabSortMnu.get("usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("list_usr_usracc_admin")[2], actSortMnu.get("list_usr_usracc_admin"));
            actRightsMnu.put(actSortMnu.get("view_usr_usracc_admin")[2], actSortMnu.get("view_usr_usracc_admin"));

            // users barred from changing their password get no reset action
            if (!user.hasRight("USER_CANNOT_CHANGE_PASSWORD") || user.hasRight("ADMIN_RIGHTS")) {
                actRightsMnu.put(actSortMnu.get("resetpwd_usr_usracc_admin")[2], actSortMnu.get("resetpwd_usr_usracc_admin"));
            }
            // The test email action is granted to all non-admins here, without the password
            // condition that applies to the reset action.
            actRightsMnu.put(actSortMnu.get("testemail_usr_usracc_admin")[2], actSortMnu.get("testemail_usr_usracc_admin"));
        }

        // contact
        mainRightsMnu.put(mainSortMnu.get("support")[2], mainSortMnu.get("support"));
        subRightsMnu.put(subSortMnu.get("contact_support")[2], subSortMnu.get("contact_support"));
        tabRightsMnu.put(tabSortMnu.get("contact_contact_support")[2], tabSortMnu.get("contact_contact_support"));
        if (sessionMgr.getHomepage(request) == null) {
            sessionMgr.setHomepage(request, buildHomeURI(mainSortMnu.get("support")[0], subSortMnu.get("contact_support")[0], tabSortMnu.get("contact_contact_support")[0]));
        }

        // pre-set the filtered map
        Map<String, String[]> subFilMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        Map<String, String[]> tabFilMnu = Collections.synchronizedMap(new TreeMap<String, String[]>());
        boolean isAuthorized = false;
        // getRequestURI includes the context path and is not decoded. The substring tests below
        // compare against it in lower case, while isRequestedPath uses the servlet path and path
        // info instead.
        String reqAction = request.getRequestURI();

        String topMenuItem = "";
        String subMenuItem = "";
        String tabMenuItem = "";

        int cnt = 0;

        // The synchronized wrappers do not lock iteration, so each loop holds the map's own lock
        // while walking its entry set. The locks are taken in the order main, sub, tab, action.
        synchronized (mainRightsMnu) {
            // loop thru higher level
            for (final Map.Entry<String, String[]> entry : mainRightsMnu.entrySet()) {
                try {
                    cnt++;
                    final StringBuffer mainUrl = new StringBuffer();
                    boolean subFirstMatch = false;
                    boolean tabFirstMatch = false;
                    final Map.Entry mainLevel = entry;
                    final String mainKey = (String) mainLevel.getKey();
                    final String[] mainValues = (String[]) mainLevel.getValue();
                    // mainUrl starts with the main segment and grows to main/sub/tab from the
                    // first sub and first tab found beneath it. For example, "ops" becomes
                    // "ops/proc/svcs", which is then stored as this main entry's link.
                    mainUrl.append(mainValues[0]);

                    // remember the main menu item of the requested URI
                    if (reqAction.toLowerCase().contains(mainValues[0].toLowerCase())) {
                        topMenuItem = mainKey;
                    }
                    synchronized (subRightsMnu) {
                        for (final Map.Entry<String, String[]> entry1 : subRightsMnu.entrySet()) {
                            try {
                                final Map<String, String[]> tabFilMnuValue = Collections.synchronizedMap(new TreeMap<String, String[]>());
                                String tabValue = "";
                                String subValue = "";
                                final Map.Entry subLevel = entry1;
                                final String subKey = (String) subLevel.getKey();
                                final String[] subValues = (String[]) subLevel.getValue();
                                // Check if the next level is under the above level
                                final String[] subKeyMatch = this.keyPattern.split(subKey);
                                // A sub belongs to a main entry when index 1 of its split key
                                // equals the main key. For example, "s_m" splits into [s, m] and
                                // sits under "m". A main key containing "_" never equals a single
                                // segment, so no sub is ever found under it.
                                if (subKeyMatch != null && (subKeyMatch.length >= 2) && StringUtils.equals(subKeyMatch[1], mainKey)) {
                                    // map out the 3rd level under second level
                                    tabFilMnuMap.put(subKey, tabFilMnuValue);
                                    // Only the first sub whose [0] is non-null extends mainUrl,
                                    // turning "ops" into "ops/proc".
                                    if (!subFirstMatch) {
                                        // first sub level extends the main url
                                        if (subValues.length >= 1) {
                                            if (subValues[0] != null) {
                                                mainUrl.append("/").append(subValues[0]);
                                                subFirstMatch = true;
                                            }
                                        }
                                    }
                                    if (subValues.length >= 1) {
                                        if (subValues[0] != null) {
                                            subValue = "/" + subValues[0];
                                        }
                                    }
                                    // The sub is marked current when the URI contains main plus
                                    // "/" plus its segment. Otherwise it is still listed when the
                                    // URI contains the main segment, so subFilMnu ends up with the
                                    // subs of the requested main entry only.
                                    if ((subValues.length >= 2) && (subValues[1] != null) && (reqAction.toLowerCase().contains(mainValues[0] + subValue.toLowerCase()))) {
                                        subMenuItem = subKey;
                                        subFilMnu.put(subKey, new String[]{mainValues[0] + subValue, subValues[1]});
                                    } else if ((subValues.length >= 2) && (subValues[1] != null) && ((reqAction.toLowerCase().contains(mainValues[0].toLowerCase())))) {
                                        subFilMnu.put(subKey, new String[]{mainValues[0] + subValue, subValues[1]});
                                    }
                                    // tabCnt is reset for each sub and lets only the first
                                    // qualifying tab redirect that sub's link further below.
                                    int tabCnt = 0;
                                    // Level Three
                                    synchronized (tabRightsMnu) {
                                        for (final Map.Entry<String, String[]> entry2 : tabRightsMnu.entrySet()) {
                                            try {
                                                final Map.Entry tabLevel = entry2;
                                                final String tabKey = (String) tabLevel.getKey();
                                                final String[] tabValues = (String[]) tabLevel.getValue();
                                                // Check if the next level is under the above level
                                                final String[] tabKeyMatch = this.keyPattern.split(tabKey);
                                                if (subValues.length >= 1) {
                                                    if (subValues[0] != null) {
                                                        subValue = "/" + subValues[0];
                                                    }
                                                }
                                                if (tabValues.length >= 1) {
                                                    if (tabValues[0] != null) {
                                                        tabValue = "/" + tabValues[0];
                                                    }
                                                }

                                                // A tab key such as "t_s_m" splits into [t, s, m].
                                                // Index 2 must equal the main key and index 1 must
                                                // equal the sub key's own first segment.
                                                if (tabKeyMatch != null && tabKeyMatch.length >= 3 && StringUtils.equals(tabKeyMatch[2], mainKey) && StringUtils.equals(tabKeyMatch[1], subKeyMatch[0])) {
                                                    // The entry for subKey was put just after the sub
                                                    // matched, so this get never returns null here.
                                                    tabFilMnuMap.get(subKey).put(tabKey, new String[]{
                                                        mainValues[0] + subValue + tabValue,
                                                        tabValues[1]});
                                                    // tabFirstMatch is reset per main entry, not per
                                                    // sub, so at most one tab segment is appended to the
                                                    // main link, taken from the first tab found in sort
                                                    // order.
                                                    if (!tabFirstMatch) {
                                                        // adding only first match
                                                        if (tabValues.length >= 1) {
                                                            if (tabValues[0] != null) {
                                                                mainUrl.append("/").append(tabValues[0]);
                                                                tabFirstMatch = true;
                                                            }
                                                        }
                                                    }
                                                    // When no tab path is in the URI, a detail request
                                                    // under "/ops/txn/dtl" marks the search tab as
                                                    // current instead. The two map lookups here throw if
                                                    // those entry names are missing, and the catch below
                                                    // then skips the rest of this tab.
                                                    if ((tabValues.length >= 2) && (tabValues[1] != null) && (reqAction.toLowerCase().contains(mainValues[0] + subValue + tabValue.toLowerCase()))) {
                                                        tabMenuItem = tabKey;
                                                        tabFilMnu.put(tabKey, new String[]{mainValues[0] + subValue + tabValue, tabValues[1]});
                                                    } else if (reqAction.toLowerCase().contains("/ops/txn/dtl") && tabKey.equals(tabSortMnu.get("dtl_txn_ops")[2])) {
                                                        // transaction details show under the search tab
                                                        tabMenuItem = tabSortMnu.get("search_txn_ops")[2];
                                                    }
                                                    // tabFilMnu collects every tab of the sub whose
                                                    // main/sub path appears in the URI, which gives the
                                                    // full tab strip of the current sub.
                                                    if ((tabValues.length >= 2) && (tabValues[1] != null) && ((reqAction.toLowerCase().contains(mainValues[0] + subValue.toLowerCase())))) {
                                                        tabFilMnu.put(tabKey, new String[]{mainValues[0] + subValue + tabValue, tabValues[1]});
                                                    }
                                                    // point the sub menu at its first tab
                                                    if (tabCnt == 0 && (tabValues.length >= 1) && (tabValues[0] != null) && (subValues.length >= 2) && (subValues[1] != null) && ((reqAction.toLowerCase().contains(mainValues[0].toLowerCase())))) {
                                                        subFilMnu.put(subKey, new String[]{mainValues[0] + subValue + tabValue, subValues[1]});
                                                        tabCnt++;
                                                    }
                                                    synchronized (actRightsMnu) {
                                                        for (final Map.Entry<String, String[]> entry3 : actRightsMnu.entrySet()) {
                                                            try {
                                                                final Map.Entry actLevel = entry3;
                                                                final String actKey = (String) actLevel.getKey();
                                                                final String[] actValues = (String[]) actLevel.getValue();

                                                                // Check if the next level is under the above level
                                                                final String[] actKeyMatch = this.keyPattern.split(actKey);

                                                                // An action key such as "x_t_s_m" splits into [x, t,
                                                                // s, m]. Indexes 3, 2 and 1 must name the current
                                                                // main entry, sub and tab. Actions belonging
                                                                // elsewhere are skipped with a debug note.
                                                                if (actKeyMatch != null && actKeyMatch.length >= 4 && StringUtils.equals(actKeyMatch[3], mainKey) && StringUtils.equals(actKeyMatch[2], subKeyMatch[0]) && StringUtils.equals(actKeyMatch[1], tabKeyMatch[0])) {
                                                                } else {
                                                                    if (Log.isDebug(this.getClass())) {
                                                                        Log.debug(this.getClass(), "NOT - act level is under current main level " + "actKeyMatch=" + actKeyMatch + " mainKey=" + mainKey + "  subKeyMatch[0]=" + subKeyMatch[0] + " tabKeyMatch[0]=" + tabKeyMatch[0]);
                                                                    }
                                                                    continue;
                                                                }

                                                                String actValue = "";
                                                                if (subValues.length >= 1 && subValues[0] != null) {
                                                                    subValue = "/" + subValues[0];
                                                                }
                                                                if (tabValues.length >= 1 && tabValues[0] != null) {
                                                                    tabValue = "/" + tabValues[0];
                                                                }
                                                                if (actValues.length >= 1 && actValues[0] != null) {
                                                                    actValue = "/" + actValues[0];
                                                                }
                                                                // The request passes when it starts with
                                                                // main/sub/tab/action. Because this is a prefix
                                                                // test, any deeper path below a granted action is
                                                                // also accepted.
                                                                if (!isRequestedPath(request, mainValues[0] + subValue + tabValue + actValue.toLowerCase())) {
                                                                    if (Log.isDebug(this.getClass())) {
                                                                        Log.debug(this.getClass(), " reqAction=" + reqAction + " isAuthorized=" + isAuthorized + " MapValues=" + mainValues[0] + subValue + tabValue + actValue.toLowerCase());
                                                                    }
                                                                    continue;
                                                                }
                                                                // The break leaves only the action loop. The outer
                                                                // loops keep running to finish building the menus,
                                                                // and isAuthorized is never reset to false, so a
                                                                // single match decides the outcome.
                                                                isAuthorized = true;
                                                                break;
                                                            } catch (Exception ex) {
                                                                if (Log.isDebug(this.getClass())) {
                                                                    Log.debug(this.getClass(), " ", ex);
                                                                }
                                                            }
                                                        }
                                                        if (!isAuthorized) {
                                                            if (Log.isDebug(this.getClass())) {
                                                                Log.debug(this.getClass(), "FINAL RESULT - reqAction=" + reqAction + " isAuthorized=" + isAuthorized);
                                                            }
                                                        }
                                                    }

                                                    if ((tabValues.length >= 2) && (tabValues[1] != null) && ((reqAction.toLowerCase().contains(mainValues[0] + subValue + tabValue.toLowerCase())))) {
                                                        final String reqActionStripped = reqAction.replace(mainValues[0] + subValue + tabValue.toLowerCase(), "");
                                                        final String stripped = reqActionStripped.replaceAll("/", "");
                                                        if (StringUtils.isEmpty(stripped) || StringUtils.containsOnly(stripped, "*")) {
                                                            // TO PASS ALL *WILDCARDS* ONLY
                                                            isAuthorized = true;
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Log.debug(this.getClass(), " ", ex);
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                Log.debug(this.getClass(), " ", ex);
                            }
                        }
                    }

                    // The main entry's value is replaced with [mainUrl, value [1]]. TreeMap.put on
                    // a key already present adds no new key, so the loop over this entry set
                    // continues undisturbed.
                    mainRightsMnu.put(mainKey, new String[]{mainUrl.toString(), mainValues[1]});
                } catch (Exception ex) {
                    Log.debug(this.getClass(), " ", ex);
                }
            }
        }
        // No granted action or tab path matched. The maps are dumped at debug level, and the
        // localized MSG_NO_AUTH text is reported through the messenger before the exception is
        // thrown.
        if (!isAuthorized) {
            if (Log.isDebug(this.getClass())) {
                Log.debug(this.getClass(), "mainRightsMnu=" + mainRightsMnu);
                Log.debug(this.getClass(), "subFilMnu=" + subFilMnu);
                Log.debug(this.getClass(), "tabFilMnu=" + tabFilMnu);
                Log.debug(this.getClass(), "actRightsMnu=" + actRightsMnu);
            }
            msger.ERR(LocalizedText.getLocalizedString("MSG_NO_AUTH", sessionMgr.getSessionLocale(request)), "Failed. User not authorized for requested action.");

            String strRequestURI = request.getRequestURI();
            if (strRequestURI == null) {
                strRequestURI = "";
            }
            if (Log.isDebug(this.getClass())) {
                Log.debug(this.getClass(), "URI=<" + strRequestURI + ">");
            }

            // The view name is the URI with its first "/bridgegate/" removed; for example,
            // "/bridgegate/ops/txn" becomes "ops/txn". Spring renders the ModelAndView carried by
            // this exception instead of calling the handler, so postHandle does not run for a
            // refused request.
            throw new ModelAndViewDefiningException(new ModelAndView(strRequestURI.replaceFirst("/bridgegate/", "")));

        } else {
            // set the menu on the page
            request.getSession().setAttribute("MNU_MAIN_GROUP", mainRightsMnu);
            request.getSession().setAttribute("MNU_SUB_GROUP", subFilMnu);
            request.getSession().setAttribute("MNU_TAB_GROUP", tabFilMnu);
            request.getSession().setAttribute("MNU_ACTN_GROUP", actRightsMnu);
            request.getSession().setAttribute("MNU_TAB_MAP", tabFilMnuMap);

            String mainMenuUrl = "";
            String subMenuUrl = "";
            String tabMenuUrl = "";
            String actnMenuUrl = "";

            // Each URL stays "" when no item of that level matched the request. ACT_MENU_URL is
            // always stored as "", since actnMenuUrl is never changed.
            if (topMenuItem != null && mainRightsMnu != null && mainRightsMnu.get(topMenuItem) != null) {
                mainMenuUrl = mainRightsMnu.get(topMenuItem)[0];
            }
            if (subMenuItem != null && subFilMnu != null && subFilMnu.get(subMenuItem) != null) {
                subMenuUrl = subFilMnu.get(subMenuItem)[0];
            }
            if (tabMenuItem != null && tabFilMnu != null && tabFilMnu.get(tabMenuItem) != null) {
                tabMenuUrl = tabFilMnu.get(tabMenuItem)[0];
            }
            request.getSession().setAttribute("MAIN_MENU_URL", mainMenuUrl);
            request.getSession().setAttribute("SUB_MENU_URL", subMenuUrl);
            request.getSession().setAttribute("TAB_MENU_URL", tabMenuUrl);
            request.getSession().setAttribute("ACT_MENU_URL", actnMenuUrl);
            // The current URI is recorded only after the request has passed the rights check.
            sessionMgr.setCurrentURI(request, request.getRequestURI());
        }
        //RETURN TRUE FOR SUCCESS
        return retVal;
    }

    /**
     * Returns true when the user holds any one of these ten rights. This is the only gate for the
     * cluster tab block in preHandle.
     */
    private boolean ServerMgePermissions(final User user) {
        return (user.hasRight("ADMIN_RIGHTS")) || (user.hasRight("SERVER_CLUSTER_RIGHTS")) || (user.hasRight("SERVER_CONFIG_RIGHTS")) || (user.hasRight("SERVER_CONFIG_RIGHTS_VIEW")) || (user.hasRight("CERT_MGR_RIGHTS_ADD")) || (user.hasRight("CERT_MGR_RIGHTS_DELETE")) || (user.hasRight("CERT_MGR_RIGHTS_VIEW")) || (user.hasRight("CERT_MGR_RIGHTS")) || (user.hasRight("ACTION_RIGHTS")) || (user.hasRight("VIEW_RIGHTS"));
    }

    @Override
    public void postHandle(final HttpServletRequest request, final HttpServletResponse response, final Object object, final ModelAndView modelAndView) throws Exception {

        // getSession(true) creates a session if none exists. FIRST_TIME is null only until the
        // first request that reaches this point sets it, and that request is redirected to the
        // homepage stored by preHandle. Refused requests never get here, so FIRST_TIME stays unset
        // after them.
        if (request.getSession(true).getAttribute("FIRST_TIME") == null) {
            request.getSession(true).setAttribute("FIRST_TIME", false);
            response.sendRedirect(sessionMgr.getHomepage(request));
        }
    }

    @Override
    public void afterCompletion(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object object, final Exception exception) throws Exception {
        // nothing
    }

    /**
     * Three request forms are tested for a prefix match: context path plus servlet path plus path
     * info, servlet path plus path info, and path info alone, each lowercased and stripped of one
     * leading "/". For example, context "/bg", servlet "/ops" and path info "/txn/list" give
     * "bg/ops/txn/list" and "ops/txn/list", so the target "ops/txn" matches the second.
     */
    private boolean isRequestedPath(final HttpServletRequest request, final String path) {
        final String pathInfo = (request.getPathInfo() != null) ? request.getPathInfo().toLowerCase() : "";
        final String appPath = (request.getServletPath() + pathInfo).toLowerCase();
        final String target = StringUtils.removeStart(path, "/");
        return StringUtils.removeStart(request.getContextPath().toLowerCase() + appPath, "/").startsWith(target)
                || StringUtils.removeStart(appPath, "/").startsWith(target)
                || StringUtils.removeStart(pathInfo, "/").startsWith(target);
    }

    /**
     * Joins the segments with "/" and drops any null part. For example, ("ops", "txn", "search")
     * gives "ops/txn/search", and ("ops", null, "x") gives "ops/x". A null main segment becomes
     * the text "null".
     */
    private String buildHomeURI(final String main, final String sub, final String tab) {
        return main + ((sub != null) ? "/" + sub : "") + ((tab != null) ? "/" + tab : "");
    }
}
