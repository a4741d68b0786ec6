/*
 * Serves the tracking-report dashboard: it lists the records of one tab, runs delete and comment
 * actions on single rows, and turns a basic filter into a where-clause string returned as JSON.
 * Every handler first resolves the session user and account, then builds a TrackingReportTab
 * through fillinFormFromAjaxRequest. That method merges the request's attributes, parameters,
 * headers and session attributes into one map, stores it in the session under "requestMap", and
 * fills the tab from it. trackingReportList reads that stored map afterwards and removes it again,
 * so the form must be filled before the map is read. parseBasicFilter packs the numbered filter
 * rows into a token string, and generateAdvancedFilter unpacks that string again.
 */
package com.norsalor.bridgegate.web4.dashboard.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.EDITrackingReportSummary;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportTab;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.servlet.WFExecuteServlet;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;
import org.light.portal.core.PortalUtil;
import org.springframework.web.servlet.ModelAndView;

public class TrackingReportsMgrController extends ExtMultiActionController {

    private String trackingReportView;
    /**
     * View name returned by trackingReportList; it is injected through the setter below.
     */
    private String trackingReportList;
    /**
     * Supplies the user, the account option and the account references for a request; the two
     * public handlers dereference it without a null check, so it must be injected before they run.
     */
    private SessionManager sessionMgr;
    private ListBoxInputUtil lbInputUtil;
    private Msger msger;
    
    private WorkFlowMgrController wfMgrController;

    public String getTrackingReportList() {
        return trackingReportList;
    }

    public void setTrackingReportList(String _trackingReportList) {
        this.trackingReportList = _trackingReportList;
    }

    public String getTrackingReportView() {
        return trackingReportView;
    }

    public void setTrackingReportView(String trackingReportView) {
        this.trackingReportView = trackingReportView;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public WorkFlowMgrController getWfMgrController() {
        return wfMgrController;
    }

    public void setWfMgrController(WorkFlowMgrController wfMgrController) {
        this.wfMgrController = wfMgrController;
    }

    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }
    
    public Msger getMsger() {
        return msger;
    }

    public void setMsger(Msger msger) {
        this.msger = msger;
    }
    
    /**
     * Performs no validation, so a missing injected property such as sessionMgr only shows up when
     * a handler first uses it.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }
    
    /** List all TR Records within a given TR tab */
    public ModelAndView trackingReportList(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException {
        // Loads the tab from the request, applies at most one row action (delete or comment) named
        // in the stored request map, then reloads the tab's records and summary for the view; an
        // ajaxmode of GENERATE_ADVANCED is handed to generateAdvancedFilter instead.
        Map model = new HashMap<String, Object>();
        // Flag the dashboard view reads to mark its menu entry as active.
        model.put("dashActive", true);

        User _sessionUser = (User) sessionMgr.getUser(request);
        String accOpt = (String) sessionMgr.getAccountOption(request);
        List<Account> sessionAccounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        // Unless the user chose ALL accounts, the option is replaced by the first account's name,
        // e.g. option "X" with accounts [ACME, BETA] becomes "ACME".
        if (!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) {
            accOpt = sessionAccounts.get(0).getAccountName();
        }
        // Composite key "id::userName::account", e.g. user 42 named jdoe on ACME gives
        // "42::jdoe::ACME"; generateAdvancedFilter builds the same key the same way.
        String userKey = _sessionUser.getId() + "::" + _sessionUser.getUserName() + "::" + accOpt;
        PortalUtil.setUser(request, userKey);

        // Besides filling the tab, this call stores the merged request map in the session, which
        // the block below depends on.
        TrackingReportTab trt = (TrackingReportTab) fillinFormFromAjaxRequest(request, response,
                new TrackingReportTab());
        List<TrackingReport> trList = null;

        try {
            // The session map is copied into a new map, so the removal in the finally block does
            // not affect the values read here.
            Map<String, String> requestMap = Maps.newHashMap();
            if (request.getSession().getAttribute("requestMap") != null) {
                requestMap.putAll((Map<String, String>) request.getSession().getAttribute("requestMap"));
            }

            String ajaxMode = requestMap.get("ajaxmode");
            if ("GENERATE_ADVANCED".equalsIgnoreCase(ajaxMode)) {
                // That handler writes the JSON itself and returns null, so no view is rendered;
                // the finally block still clears the stored request map.
                return generateAdvancedFilter(request, response);
            }

            String rowMode = requestMap.get("rowmode");
            String rowId = requestMap.get("rowid");
            String rowComment = requestMap.get("rowcomment");

            // A row action needs both a row id and one of the two known row modes; any other mode
            // only refreshes the list.
            if (rowId != null
                    && ("ROW_ACTION_DEL".equalsIgnoreCase(rowMode) || "ROW_ACTION_COMMENT".equalsIgnoreCase(rowMode))) {
                TrackingReport tr = TrackingReportsPersister.getInstance().getTrackingReportsRecordById(trt, rowId);
                // When no record matches, a placeholder report carrying the selected report name
                // and account is built, so the delete or resolve call below can still run by row
                // id.
                if (tr == null) {
                    try {
                        trList = TrackingReportsPersister.getInstance().getTrackingReportsForTab(trt);
                        if (tr == null) {
                            tr = new TrackingReport();
                            tr.setName(trt.getSelectedTrackingReport());
                            tr.setAccountName(trt.getAccountName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (tr != null) {
                    // The acting user is recorded both on the report and in its RESOLVED_BY field
                    // before either persister call.
                    tr.setUserName(_sessionUser.getUserName());
                    tr.getTableName();
                    tr.updateField("RESOLVED_BY", _sessionUser.getUserName());

                    // ACK_STATUS is set to "D" only when the field exists and is blank; an
                    // existing value or a missing field is left as it is.
                    if (tr.getFieldByName("ACK_STATUS") != null) {
                        TrackingReportField trf = tr.getFieldByName("ACK_STATUS");
                        if (trf.getValue() == null || trf.getValue().isEmpty()) {
                            tr.updateField("ACK_STATUS", "D");
                        }
                    }

                    if ("ROW_ACTION_DEL".equalsIgnoreCase(rowMode)) {
                        // The delete path writes an automatic resolution comment "<user> Deleted
                        // Row" before the record is removed.
                        tr.updateField("RESOLVED_COMMENT", _sessionUser.getUserName() + " Deleted Row");
                        TrackingReportsPersister.getInstance().deleteTrackingReportRecord(tr, rowId);
                    } else if ("ROW_ACTION_COMMENT".equalsIgnoreCase(rowMode)) {
                        // The comment path stores the submitted rowcomment as the resolution text,
                        // which is null when the request did not carry one.
                        tr.updateField("RESOLVED_COMMENT", rowComment);
                        TrackingReportsPersister.getInstance().resolveTrackingReportRecord(tr, rowId);
                    }

                    if (trt.getCustomization() != null && trt.getCustomization().isEmpty()) {
                        tr.applyCustomization(trt);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            request.getSession().removeAttribute("requestMap");
        }

        // The list is read again after any action, so a deleted or resolved row is reflected in
        // the page.
        trList = TrackingReportsPersister.getInstance().getTrackingReportsForTab(trt);

        model.put("trackingReports", trList);
        
        List<EDITrackingReportSummary> trSummaryList = TrackingReportsPersister.getInstance().getTrackingReportSummaryForTab(trt);
        
        model.put("trSummary", trSummaryList);
        // TOTAL_RECORDS is the number of records loaded; the view can use it with PAGE_SIZE
        // (default 100 from the request parsing) to page the rows.
        model.put("TOTAL_RECORDS", trList.size());
        model.put("PAGE_SIZE", trt.getPageSize());
        
        request.getSession().removeAttribute("requestMap");
        return new ModelAndView(getTrackingReportList(), "model", model);
    }

    /**
     * Redirects the browser back to the dashboard's tracking-report page with an empty model, so
     * the list is built again by a fresh GET.
     */
    public ModelAndView tracksubmit(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException {
        Map model = new HashMap<String, Object>();
        return new ModelAndView("redirect:/bridgegate/dashboard/treports", model);
    }
    
    /** Take Basic Filter Text and Generate Advanced TR Filter */
    public ModelAndView generateAdvancedFilter(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException, JsonGenerationException, JsonMappingException, IOException {
        // Rebuilds the tab from the request, then turns each numbered basic filter row into a
        // SQL-style condition, joined left to right in row-key order, and writes the result as
        // {"ADVANCEDSTR": ...} JSON.
        Map<String, Object> model = new HashMap<String, Object>();
        User _sessionUser = (User) sessionMgr.getUser(request);
        String accOpt = (String) sessionMgr.getAccountOption(request);
        List<Account> sessionAccounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) {
            accOpt = sessionAccounts.get(0).getAccountName();
        }
        String userKey = _sessionUser.getId() + "::" + _sessionUser.getUserName() + "::" + accOpt;
        PortalUtil.setUser(request, userKey);
        
        // An empty string is returned when the request has no basic filter text.
        String advancedFilter = "";
        TrackingReportTab trt = (TrackingReportTab) fillinFormFromAjaxRequest(request, response,
                new TrackingReportTab());

        String basicFilterText = trt.getBasicFilterText();
        if (basicFilterText != null && !basicFilterText.isEmpty()) {
            TrackingReportsPersister trp = TrackingReportsPersister.getInstance();
            StringBuilder query = new StringBuilder();
            boolean hasStarted = false;
            // The TreeMap orders row keys as strings, so row "10" is processed before row "2";
            // that order decides where the AND and OR connectors fall.
            TreeMap<String, Map<String, String>> treeMap = TrackingReportTab.untokenize(basicFilterText);
            
            boolean orFound = false;
            
            for (String keyIdx : treeMap.keySet()) {
                Map<String, String> map = treeMap.get(keyIdx);
                
                if (map != null && !map.isEmpty()) {
                    String trfltrwhr = map.getOrDefault("trfltrwhr", "");
                    String trfltrby = map.getOrDefault("trfltrby", "");
                    
                    // Rows with no column chosen, or with the placeholder "SELECT", add nothing
                    // and do not count as the first row.
                    if (trfltrby == null || trfltrby.isEmpty() || "SELECT".equalsIgnoreCase(trfltrby)) {
                        continue;
                    }
                    
                    // A missing NOT flag means the condition is not negated.
                    String trfltrnot = map.getOrDefault("trfltrnot", "FALSE");
                    
                    boolean trfltrnotBol = false;
                    if ("TRUE".equalsIgnoreCase(trfltrnot)) {
                        trfltrnotBol = true;
                    }
                    
                    String trfltrop = map.getOrDefault("trfltrop", "");
                    String trfltrval = map.getOrDefault("trfltrval", "");

                    // A row only contributes when it has an operator; the first contributing row
                    // gets no connector in front of it.
                    if (trfltrop != null && !trfltrop.isEmpty() && trfltrval != null) { 
                        if (!hasStarted) {
                            hasStarted = true;
                        } else {
                            // An OR connector opens a parenthesis that is closed once after the
                            // loop, e.g. rows "status CONTAINS err" then "OR code CONTAINS x" give
                            // "status LIKE '%err%' OR ( code LIKE '%x%' )".
                            if ("OR".equalsIgnoreCase(trfltrwhr.toUpperCase())) {
                                orFound = true;
                                query.append(" OR ( ");
                            } else {
                                query.append(" AND ");
                            }
                        }
    
                        // Column names are lowercased before use; CONTAINS wraps the value in %
                        // wildcards on both sides.
                        if ("CONTAINS".equalsIgnoreCase(trfltrop)) {
                            // single quotes are doubled so the value stays inside the literal
                            if (trfltrnotBol) {
                                query.append(trfltrby.toLowerCase() + " NOT LIKE '%" + trfltrval.replace("'", "''") + "%'");
                            } else {
                                query.append(trfltrby.toLowerCase() + " LIKE '%" + trfltrval.replace("'", "''") + "%'");
                            }
                        } else if ("EMPTY".equalsIgnoreCase(trfltrop)) {
                            if (trfltrnotBol) {
                                query.append(" (" + trfltrby.toLowerCase() + " is NOT NULL" + " AND " + trfltrby.toLowerCase() + " != '' )");
                            } else {
                                query.append(" (" + trfltrby.toLowerCase() + " is NULL OR " + trfltrby.toLowerCase() + " = '' )");
                            }
                        } else if ("EQ".equalsIgnoreCase(trfltrop)) {
                            if (trfltrnotBol) {
                                query.append(trfltrby.toLowerCase() + " != " + trp.quote(trfltrval));
                            } else {
                                query.append(trfltrby.toLowerCase() + " = " + trp.quote(trfltrval));
                            }
                        } else if ("GT".equalsIgnoreCase(trfltrop)) {
                            // Negation flips the comparison: NOT GT becomes <= and NOT LT becomes
                            // >=.
                            if (trfltrnotBol) {
                                query.append(trfltrby.toLowerCase() + " <= " + trp.quote(trfltrval));
                            } else {
                                query.append(trfltrby.toLowerCase() + " > " + trp.quote(trfltrval));
                            }
                        } else if ("LT".equalsIgnoreCase(trfltrop)) {
                            if (trfltrnotBol) {
                                query.append(trfltrby.toLowerCase() + " >= " + trp.quote(trfltrval));
                            } else {
                                query.append(trfltrby.toLowerCase() + " < " + trp.quote(trfltrval));
                            }
                        }
                    }
                }
            }
            if (orFound) {
                query.append(" )");
            }
            
            advancedFilter = query.toString();
        }
        model.put("ADVANCEDSTR", advancedFilter);
        // The JSON is written straight to the response and null is returned, so Spring renders no
        // view for this call.
        response.setContentType("application/json");
        new ObjectMapper().writeValue(response.getWriter(), model);
        return null;
    }
    
    /** Parse Ajax Request For TR Tab Form Fields */
    protected Object fillinFormFromAjaxRequest(HttpServletRequest request, HttpServletResponse response, Object command) {
        // Only TrackingReportTab commands are handled; any other object is returned unchanged. Any
        // exception is printed and the command is returned as it was before the failing step.
        try {
            if (command != null && command instanceof TrackingReportTab) {
                TrackingReportTab form = (TrackingReportTab) command;
                String accountName = null;
                String accountId = null;
                String userId = null;
                
                if (form != null) {
                    accountName = form.getAccountName();
                    accountId = form.getAccountId();
                    userId = form.getUserId();
                }
                // Missing user id, account name or account id on the form are filled from the
                // session; a null sessionMgr skips this step.
                if (sessionMgr != null && (accountName == null || accountId == null || userId == null)) {
                    if (userId == null) {
                        User _sessionUser = (User) sessionMgr.getUser(request);
                        if (_sessionUser != null && _sessionUser.getId() != null) {
                            userId = _sessionUser.getId();
                        }
                    }
                    // An account name is only taken from the session when exactly one account is
                    // attached; with several accounts it stays null.
                    if (accountName == null) {
                        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
                        if (_accounts != null && _accounts.size() == 1) {
                            accountName = _accounts.get(0).getAccountName();
                            accountId = _accounts.get(0).getAccountId();
                        }
                    }
                    // When the single session account does not match the name, the id is looked up
                    // by the form's account name, and a result of "0" counts as not found.
                    if (accountId == null) {
                        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
                        if (_accounts != null && _accounts.size() == 1 && _accounts.get(0).getAccountName().equalsIgnoreCase(accountName)) {
                            accountId = _accounts.get(0).getAccountId();
                        }
                        else {
                            String accntId = AdminPersister.getInstance().getAccountIdForAccountName(form.getAccountName());
                            
                            if (accntId != null && !accntId.equalsIgnoreCase("0")) {
                                accountId = ("" + accntId);
                            }
                        }
                    }
                }
                form.setUserId(userId);
                form.setAccountName(accountName);
                form.setAccountId(accountId);

                // Later putAll calls overwrite earlier ones, so a session attribute wins over a
                // header, a header over a parameter, and a parameter over a request attribute with
                // the same key.
                Map<String, String> requestMap = Maps.newHashMap();
                try {
                    WFSession wfSession = new WFSession();
                    WFExecuteServlet.RequestHandler rh = new WFExecuteServlet.RequestHandler(request);
                    requestMap.putAll(rh.getAttributes(wfSession));
                    requestMap.putAll(rh.getParameters(wfSession));
                    requestMap.putAll(rh.getHeaderValues(wfSession));
                    requestMap.putAll(rh.getSessionAttributes(wfSession));
                    // Stored for trackingReportList, which reads and then removes it after this
                    // method returns.
                    request.getSession().setAttribute("requestMap", requestMap);

                    String lastTabAction = requestMap.get("lasttabaction");
                    
                    // On a tab switch the form is replaced by a fresh tab that keeps only the
                    // identity fields; an actiontab like "7~Orders" gives id "7" and name
                    // "Orders", and the saved tab is then loaded.
                    if (lastTabAction != null && (lastTabAction.startsWith("selectTab") )) {
                        form = new TrackingReportTab();
                        
                        form.setUserId(userId);
                        form.setAccountName(accountName);
                        form.setAccountId(accountId);
                        
                        String actionTab = requestMap.getOrDefault("actiontab", null);
                        if (actionTab != null && !actionTab.isEmpty()) {
                            String[] splits = actionTab.split("~");
                            if (splits.length > 1) {
                                form.setId(splits[0]); 
                                form.setName(splits[1]); 
                            }
                        }
                        // Integer.parseInt throws when the user id is null or not numeric; that is
                        // caught below and the finally block still runs.
                        form = TrackingReportsPersister.getInstance().getTrackingReportTab(form, form.getAccountName(), form.getName(), Integer.parseInt(form.getUserId()));
                    } else {
                        String selectedtrackingreport = requestMap.getOrDefault("selectedtrackingreport", null);
                        // Placeholder combo texts, both the literal ones and the localized SELECT
                        // and EMPTY_COMBO strings, count as no report selected.
                        if (selectedtrackingreport == null || selectedtrackingreport.length() == 0
                                || "-- Empty --".equals(selectedtrackingreport)
                                || "-- Select --".equals(selectedtrackingreport)
                                || LocalizedText.getLocalizedString("SELECT").equals(selectedtrackingreport)
                                || LocalizedText.getLocalizedString("EMPTY_COMBO").equals(selectedtrackingreport)) {
                            selectedtrackingreport = null;
                        }
                        if (selectedtrackingreport != null) {
                            // A selection such as "ACME~Invoices" sets account ACME and report
                            // Invoices; a value without "~" is ignored.
                            String[] splits = selectedtrackingreport.split("~");
                            if (splits.length > 1) {
                                form.setAccountName(splits[0]);
                                form.setReportName(splits[1]);
                                form.getSelectedTrackingReport();
                            }
                        }
                        
                        String actionTab = requestMap.getOrDefault("actiontab", null);
                        String selectedTR_TAB = requestMap.getOrDefault("selectedtr_tab", null);
                        // actiontab takes precedence over selectedtr_tab when both name a tab;
                        // both use the same "id~name" format.
                        if (actionTab != null && !actionTab.isEmpty()) {
                            String[] splits = actionTab.split("~");
                            if (splits.length > 1) {
                                form.setId(splits[0]); 
                                form.setName(splits[1]);
                            }
                        } else if (selectedTR_TAB != null && !selectedTR_TAB.isEmpty()) {
                            String[] splits = selectedTR_TAB.split("~");
                            if (splits.length > 1) {
                                form.setId(splits[0]); 
                                form.setName(splits[1]);
                            }
                        }
                        
                        // Defaults when absent: retain values FALSE, refresh "02:00", not
                        // advanced, limit 500, page size 100.
                        String retainValues = requestMap.getOrDefault("retainvalues", "FALSE");
                        
                        String refreshRate = requestMap.getOrDefault("refreshrate", "02:00");
                        
                        String advancedStr = requestMap.getOrDefault("advanced", "FALSE");
                        String advFilterStr = requestMap.getOrDefault("advfilterstr", null);
                        String basicFilterText = parseBasicFilter(requestMap);
                        String startdatestr = requestMap.getOrDefault("startdatestr", null);
                        String enddatestr = requestMap.getOrDefault("enddatestr", null);
                        String limit = requestMap.getOrDefault("limit", "500");
                        String pageSize = requestMap.getOrDefault("pagesize", "100");
                        
                        form.setRetainValues("TRUE".equalsIgnoreCase(retainValues));
                        form.setEndDateStr(enddatestr);
                        form.getEndDate();
                        form.setStartDateStr(startdatestr);
                        form.getStartDate();
                        
                        // A non-numeric limit or page size is printed and leaves the form's
                        // previous value in place.
                        try {
                            form.setLimit(Integer.parseInt(limit));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        
                        try {
                            form.setPageSize(Integer.parseInt(pageSize));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        
                        form.setRefreshRate(refreshRate);
                        
                        form.setAdvFilterStr(advFilterStr);
                        
                        form.setAdvanced("TRUE".equalsIgnoreCase(advancedStr));
                        form.setBasicFilterText(basicFilterText);
                        
                        // The account is read again by name so the stored id and spelling are
                        // used; if no account is found, dereferencing the result throws and the
                        // remaining steps of this branch are skipped.
                        Account dbAccount = AdminPersister.getInstance().getAccountByName(form.getAccountName());
                        form.setAccountId(dbAccount.getAccountId());
                        form.setAccountName(dbAccount.getAccountName());
                        form.getSelectedTrackingReport();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // MODE is read from request attributes, not parameters, so only server-side
                    // code can switch to customize mode.
                    String mode = (String) request.getAttribute("MODE");

                    if ("CUSTOMIZE".equals(mode)) {
                        // Customize mode groups keys like "trfname.3", "trfshow.3" and
                        // "trforder.3" by their suffix "3" into one map of field name, visibility
                        // and order.
                        TreeMap<String, Map<String, String>> customizationMap = new TreeMap<String, Map<String, String>>();
                        
                        try {
                            String value = "";
                            for (String key : requestMap.keySet()) {
                                if (key.startsWith("trfname") || key.startsWith("trfshow") || key.startsWith("trforder")) {
                                    value = requestMap.getOrDefault(key, "");
                                    String[] splits = key.split("[.]");
                                    if (splits.length > 1) {
                                        if (customizationMap.get(splits[1]) == null) {
                                            customizationMap.put(splits[1], Maps.newHashMap());
                                        }
                                        customizationMap.get(splits[1]).put(splits[0], value);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (customizationMap != null && !customizationMap.isEmpty()) {
                                TrackingReportField trf = new TrackingReportField();
                                // The saved tab supplies default orders for fields whose order was
                                // not submitted.
                                TrackingReportTab tabDB = TrackingReportsPersister.getInstance().getTrackingReportTab(form, form.getAccountName(), form.getName(), Integer.parseInt(form.getUserId()));
                                Map<String, Tuple3<String, Boolean, Integer>> customizationDataMap = Maps.newHashMap();
                                
                                if (tabDB != null) {
                                    customizationDataMap = tabDB.getCustomizationDataMap();
                                }
                                
                                StringBuilder customization = new StringBuilder();
                                
                                try {
                                    String name = null;
                                    String show = null;
                                    String order = null;
                                    String defaultOrder = null;
                                    Map<String, String> values = null;
                                    Tuple3<String, Boolean, Integer> t3 = null;
                                    
                                    for (String key : customizationMap.keySet()) {
                                        values = customizationMap.getOrDefault(key, null);
                                        
                                        // Groups without a trfname entry are skipped.
                                        if (values != null && values.containsKey("trfname")) {
                                            name = values.getOrDefault("trfname", null);
                                            show = values.getOrDefault("trfshow", "FALSE");
                                            if (customizationDataMap != null) {
                                                t3 = customizationDataMap.get(name);
                                                // With saved data, a field's default order is the
                                                // third tuple element, or "999" when the field has
                                                // no saved entry.
                                                defaultOrder = (t3 != null) ? "" + t3.getThird() : "999";
                                            } else if (name != null && trf.getEdiSortOrder().containsKey(name)) {
                                                defaultOrder = "" + trf.getEdiSortOrder().getOrDefault(name, 999);
                                            }
                                            // The checkbox value "on" means shown; any other
                                            // value, including a missing one, means hidden.
                                            if ("on".equals(show)) {
                                                show = "TRUE";
                                            } else {
                                                show = "FALSE";
                                            }
                                            order = values.getOrDefault("trforder", (defaultOrder != null) ? defaultOrder : "999");
                                            
                                            if (name != null) {
                                                if (!customization.isEmpty()) {
                                                    customization.append("~~~");
                                                }
                                                // Entries have the form "name~~show~~order" and are
                                                // joined by "~~~", e.g.
                                                // "STATUS~~TRUE~~1~~~CODE~~FALSE~~999".
                                                customization.append(name + "~~" + show + "~~" + order);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    // The form's customization is only replaced when at least one
                                    // entry was built.
                                    if (customization != null && !customization.isEmpty()) {
                                        form.setCustomization(customization.toString());
                                    }
                                }
                            }
                        }
                    } else {
                        try {
                            // Outside customize mode, a customization saved on the tab takes
                            // precedence; the session attribute TRF_CUSTOMIZATION is the fallback.
                            TrackingReportTab dbTab = TrackingReportsPersister.getInstance().getTrackingReportTab(form, form.getAccountName(), form.getName(), Integer.parseInt(form.getUserId()));
                            if (dbTab != null && dbTab.getCustomization() != null) {
                                form.setCustomization(dbTab.getCustomization());
                            } else if (request.getSession().getAttribute("TRF_CUSTOMIZATION") != null) {
                                try {
                                    List<Tuple3<TrackingReportField, Boolean, Integer>> trFields = Lists.newArrayList();
                                    trFields.addAll((List<Tuple3<TrackingReportField, Boolean, Integer>>) request.getSession().getAttribute("TRF_CUSTOMIZATION"));
                                    
                                    if (trFields != null && !trFields.isEmpty()) {
                                        // Tuples are keyed by field id, so a repeated id keeps the
                                        // last one; because this is a HashMap, the order of
                                        // entries in the built string is not defined.
                                        Map<String, Tuple3<TrackingReportField, Boolean, Integer>> mp = Maps.newHashMap();
                                        
                                        for (Tuple3<TrackingReportField, Boolean, Integer> cust : trFields) {
                                            try {
                                                mp.put(cust.getFirst().getId(), cust);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        if (mp != null && !mp.isEmpty()) {
                                            StringBuilder customization = new StringBuilder();
                                            
                                            try {
                                                String name = null;
                                                String show = null;
                                                String order = null;
                                                Map<String, String> values = null;
                                                Tuple3<TrackingReportField, Boolean, Integer> t3 = null;
                                                
                                                for (String key : mp.keySet()) {
                                                    t3 = mp.getOrDefault(key, null);
                                                    if (t3 != null) {
                                                        name = t3.getFirst().getFieldName();
                                                        // Visibility comes from Boolean string conversion,
                                                        // so it is lowercase "true" or "false", unlike the
                                                        // uppercase values of the customize path.
                                                        show = t3.getSecond() + "";
                                                        order = t3.getThird() + "";
                                                        
                                                        if (name != null) {
                                                            if (!customization.isEmpty()) {
                                                                customization.append("~~~");
                                                            }
                                                            customization.append(name + "~~" + show + "~~" + order);
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                if (customization != null && !customization.isEmpty()) {
                                                    form.setCustomization(customization.toString());
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // The caller receives this form, which on a tab switch is a different instance
                    // from the one passed in.
                    command = form;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return command;
    }

    /** Parse Basic Filter Criteria from Request
     * @return A TR Tab Parsed Basic Filter String
     */
    private String parseBasicFilter(Map<String, String> requestMap) {
        // Stays null when the request carries no "trfltr" keys or when parsing fails.
        String basicFilterText = null;

        try {
            TreeMap<String, Map<String, String>> basicFilterMap = new TreeMap<String, Map<String, String>>();

            for (String key : requestMap.keySet()) {
                // Filter rows arrive as keys like "trfltrby.0", "trfltrop.0" and "trfltrval.0";
                // the part before the dot names the field and the part after it the row.
                if (key.startsWith("trfltr")) {
                    String[] splits = key.split("[.]");
                    if (splits.length > 1) {
                        if (basicFilterMap.get(splits[1]) == null) {
                            basicFilterMap.put(splits[1], Maps.newHashMap());
                        }
                        String value = requestMap.getOrDefault(key, "");
                        // A NOT checkbox is only submitted when ticked, so the presence of its key
                        // means TRUE whatever value it carries.
                        if (key.startsWith("trfltrnot")) {
                            value = "TRUE";
                        }
                        
                        basicFilterMap.get(splits[1]).put(splits[0], value);
                    }
                }
            }

            if (!basicFilterMap.isEmpty()) {
                boolean hasNot = false;
                for (String key : basicFilterMap.keySet()) {
                    Map<String, String> innerMap = basicFilterMap.get(key);
                    hasNot = false;
                    for (String k : innerMap.keySet()) {
                        if (key.startsWith("trfltrnot")) {
                            hasNot = true;
                        }
                    }
                    if (!hasNot) {
                        innerMap.put("trfltrnot" + key, "FALSE");
                    }
                }
                
                // The grouped rows are packed into one token string; generateAdvancedFilter
                // unpacks it again with TrackingReportTab.untokenize.
                basicFilterText = TrackingReportTab.tokenize(basicFilterMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return basicFilterText;
    }
}
