/*
 * Runs a dashboard page where each user keeps named tracking-report tabs, and each tab stores a
 * chosen report, date range, filters and field layout. trackingReportView handles a submit. It
 * calls fillinFormFromAjaxRequest to turn the posted values into a TrackingReportTab, then saves,
 * deletes or reloads that tab through TrackingReportsPersister according to the MODE request
 * attribute. The resulting tab, its "id~name" key, the mode and the raw request values are left in
 * the session under "selectedTAB", "selectedTR_TAB", "MODE" and "requestMap". formBackingObject
 * and referenceData read those attributes back to rebuild the command and the list-box model for
 * the next render. isFormSubmission decides between submit and render and clears session entries
 * according to the pending mode. Field layouts travel as text of the form "field~~show~~order"
 * with entries joined by "~~~".
 */
package com.norsalor.bridgegate.web4.dashboard.mvc;

import com.google.common.collect.Maps;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.db.TrackingReportTab;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.servlet.WFExecuteServlet;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.Lists;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;

/**
 * The modes acted on are "filter", "CUSTOMIZE", "CLEARFILTER" and the "TAB_ACTION_" family (ADD,
 * DEL, CHG, SEL). They arrive as the request attribute "MODE" and are copied into the session so
 * the following render can see which action produced it.
 */
public class TrackingReportsFormController extends ExtAbstractMultiFormController {

    /**
     * Supplies the logged-in user and the account references that set the account scope in
     * referenceData, fillinFormFromAjaxRequest and trackingReportView.
     */
    private SessionManager sessionMgr;
    /**
     * Queried in referenceData for the active accounts the user may view, which fill the
     * "ACCOUNTS" list box.
     */
    private IGroupService groupService;
    /**
     * Builds every list-box model entry: accounts, tabs, report names, filter connectors, filter
     * operators and report fields.
     */
    private ListBoxInputUtil lbInputUtil;
    /**
     * View name that trackingReportView returns for every action.
     */
    private String successView;
    /**
     * Used in this class only to report a tab rename that lacks an id or name.
     */
    private Msger msger;

    public void setMsger(Msger msger) {
        this.msger = msger;
    }

    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }

    @Override
    public String getSuccessView() {
        return successView;
    }

    @Override
    public void setSuccessView(String successView) {
        this.successView = successView;
    }

    public IGroupService getGroupService() {
        return groupService;
    }

    public void setGroupService(IGroupService groupService) {
        this.groupService = groupService;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public void afterPropertiesSet() throws Exception {
        // no op

    }

    /**
     * Reuses the tab that trackingReportView left in session attribute "selectedTAB" when there is
     * one. That is the session instance itself, not a copy, so binding into this command also
     * changes the session's selected tab. It is copied into a request attribute so the page can
     * read it. Without a session tab a blank TrackingReportTab is bound.
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        TrackingReportTab command = new TrackingReportTab();

        TrackingReportTab selectedTAB = (TrackingReportTab)request.getSession().getAttribute("selectedTAB");
        if (selectedTAB != null) {
            command = selectedTAB;
            request.setAttribute("selectedTAB", selectedTAB);
        }

        return command;
    }

    /**
     * Builds the render model from session state. A selected tab's stored settings override the
     * bound command, and posted values from "requestMap" fill in only when no tab is selected. It
     * also supplies default dates and a default filter row, and turns the chosen report's fields
     * into an ordered (field, shown, order) list. Any exception is printed and swallowed, so a
     * partial model is still returned with "command" set. The captured request map is removed in
     * every case.
     */
    @SuppressWarnings("unchecked")
    protected Map referenceData(HttpServletRequest request, Object object, Errors errors) throws CommandExecutionException {



        Map model = new HashMap();

        TrackingReportTab command = new TrackingReportTab();
        try {

            // Starts from the bound command, but the session's selected tab replaces it. After
            // that, command and selectedTAB refer to the same object whenever a tab is selected.
            if (object != null && (object instanceof TrackingReportTab )) {
                command = (TrackingReportTab) object;
            }
            // "MODE" was stored by trackingReportView on the previous submit, and "selectedTR_TAB"
            // holds the tab key as "id~name".
            String mode = (String) request.getSession().getAttribute("MODE");
            String selectedTR_TAB = (String) request.getSession().getAttribute("selectedTR_TAB");
            TrackingReportTab selectedTAB = (TrackingReportTab) request.getSession().getAttribute("selectedTAB");
            if (selectedTAB != null) {
                command = selectedTAB;
                request.setAttribute("selectedTR_TAB", selectedTR_TAB);
                request.setAttribute("selectedTAB", selectedTAB);
            }
            User _sessionUser = (User) sessionMgr.getUser(request);
            if (_sessionUser != null && _sessionUser.getId() != null) {
                command.setUserId(_sessionUser.getId());
            }

            // Account scope: with exactly one account reference the user is tied to that account's
            // name. A null list, an empty list or several accounts all give the scope "ALL", which
            // skips the database account lookup below.
            String accountName = "";
            ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            if (_accounts != null && _accounts.size() == 1) {
                accountName = _accounts.get(0).getAccountName();
            } else {
                accountName = "ALL";
            }

            if (!"ALL".equalsIgnoreCase(accountName)) {
                Account dbAccount = AdminPersister.getInstance().getAccountByName(accountName);
                command.setAccountId(dbAccount.getAccountId());
                command.setAccountName(dbAccount.getAccountName());
            }

            request.setAttribute("ACCOUNT_NAME", accountName);
            model.put("ACCOUNT_NAME", accountName);



            // call group service - in order to obtain list of all viewable accounts for the user
            ArrayList<Account> _forBoxAccounts = groupService.getAccountsList(_sessionUser, "ACTIVE", LocaleContextHolder.getLocale());
            // Passes the session user straight to the group service, with status "ACTIVE" and the
            // current Spring locale, to list the accounts the user may see.
            model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(null, _forBoxAccounts, true));

            // load all tracking report tabs for user
            TrackingReportsPersister trp = TrackingReportsPersister.getInstance();

            // Integer.parseInt needs a numeric user id. A missing user or a non-numeric id throws
            // here, and the outer catch ends the rest of model building.
            List<TrackingReportTab> tabs = trp.getTrackingReportTabsForUser(accountName, Integer.parseInt(_sessionUser.getId()));
            if (tabs != null && !tabs.isEmpty()) {
                model.put("TR_TABS", lbInputUtil.listTrackingReportTabs(null, tabs));

                // After a tab action, the selection already in the session is kept as it is.
                // Otherwise, when the command has no tab id or name, the first tab returned by the
                // persister becomes the selection.
                if (mode != null && mode.startsWith("TAB_ACTION")) {
                    request.setAttribute("selectedTR_TAB", selectedTR_TAB);
                    request.setAttribute("selectedTAB", selectedTAB);
                } else {
                    // select first tab
                    TrackingReportTab selectedTab = command;
                    if (selectedTab == null || selectedTab.getId() == null || selectedTab.getName() == null) {
                        selectedTab = tabs.get(0);
                        if (selectedTab != null) {
                            selectedTAB = selectedTab;
                        }
                    }
                    // Publishes the chosen tab and its "id~name" key for the page. For example, id
                    // 7 and name "Daily" give "7~Daily".
                    if (selectedTAB != null) {
                        request.setAttribute("selectedTR_TAB", selectedTAB.getId() + "~" + selectedTAB.getName());
                        request.setAttribute("selectedTAB", selectedTAB);
                    }
                }
            }

            // The report list is also searched further down to find the selected report, so it
            // must cover the same account scope as the list box.
            List<TrackingReport> trList = trp.getTrackingReports(accountName);
            model.put("TRACKING_REPORTS", lbInputUtil.listTrackingReportNamesBox(null, trList, true, true));
            model.put("TR_WHERE", lbInputUtil.listTrackingReportWHR(null));
            model.put("TR_FILTER_OPS", lbInputUtil.listTrackingReportOP(null));

            // Copied into a local map so the session entry can be removed in the finally block.
            // Posted values are therefore applied to only one render.
            Map<String, String> requestMap = Maps.newHashMap();
            if (request.getSession().getAttribute("requestMap") != null) {
                requestMap.putAll((Map<String, String>) request.getSession().getAttribute("requestMap"));
            }

            // A mode posted as the "mode" request value is used only when the session carries
            // none.
            if ((mode == null || mode.isEmpty()) && requestMap.get("mode") != null) {
                mode = requestMap.get("mode");
            }

            // Posted dates are copied only when the mode is neither a filter clear nor a tab
            // selection, retainvalues is not "TRUE" (missing means "FALSE"), and both dates are
            // non-empty. Each setter is followed by its getter with the result discarded, a
            // pairing kept throughout this class.
            if (!"CLEARFILTER".equals(mode) && !"TAB_ACTION_SEL".equals(mode)) {
                String retainValues = requestMap.getOrDefault("retainvalues", "FALSE");

                String startdatestr = requestMap.getOrDefault("startdatestr", null);
                String enddatestr = requestMap.getOrDefault("enddatestr", null);
                if ("FALSE".equalsIgnoreCase(retainValues)) {
                    if (startdatestr != null && enddatestr != null && !startdatestr.isEmpty() && !enddatestr.isEmpty()) {
                        command.setEndDateStr(enddatestr);
                        command.getEndDate();

                        command.setStartDateStr(startdatestr);
                        command.getStartDate();
                    }
                }
            }

            // Defaults use the server's current day formatted as "yyyy/MM/dd". The end becomes
            // that day followed by " 23:59" unless the command retains values, and the start
            // becomes that day followed by " 00:00" even when values are retained.
            SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy/MM/dd");
            Date now = new Date();
            if (!command.isRetainValues()) {
                if (command.getEndDateStr() == null || command.getEndDateStr().isEmpty()) {
                    command.setEndDateStr(dateTimeFormatter.format(now) + " 23:59");
                    command.setEndTimeStr("23:59");
                    command.getEndDate();
                }
            }
            if (command.getStartDateStr() == null || command.getStartDateStr().isEmpty()) {
                command.setStartDateStr(dateTimeFormatter.format(now) + " 00:00");
                command.setStartTimeStr("00:00");
                command.getStartDate();
            }

            // Clearing filters drops the report name on the session tab itself. The copy into the
            // command below then carries the empty name.
            if ("CLEARFILTER".equals(mode) && selectedTAB != null) {
                selectedTAB.setReportName("");
            }
            // A selected tab wins over everything above. When its retainValues flag is set, its
            // stored dates and times replace the defaults. Limit, refresh rate, advanced filter,
            // report name, customization and basic filter always come from the tab.
            if (selectedTAB != null) {
                if (selectedTAB.isRetainValues()) {
                    command.setEndDateStr(selectedTAB.getEndDateStr());
                    command.setEndTimeStr(selectedTAB.getEndTimeStr());
                    command.getEndDate();

                    command.setStartDateStr(selectedTAB.getStartDateStr());
                    command.setStartTimeStr(selectedTAB.getStartTimeStr());
                    command.getStartDate();
                }

                command.setLimit(selectedTAB.getLimit());
                command.setRefreshRate(selectedTAB.getRefreshRate());
                command.setAdvFilterStr(selectedTAB.getAdvFilterStr());
                command.setAdvanced(selectedTAB.isAdvanced());
                command.setReportName(selectedTAB.getReportName());

                // Account id and name are re-read from the database by the tab's account name, so
                // a tab created under one account keeps that account even when the user's scope is
                // "ALL".
                Account dbAccount = AdminPersister.getInstance().getAccountByName(selectedTAB.getAccountName());
                command.setAccountId(dbAccount.getAccountId());
                command.setAccountName(dbAccount.getAccountName());
                command.getSelectedTrackingReport();


                command.setRetainValues(selectedTAB.isRetainValues());
                command.setBasicFilterText(selectedTAB.getBasicFilterText());
                command.setCustomization(selectedTAB.getCustomization());

                String basicFilterText = command.getBasicFilterText();
                // Restores the saved basic filter as rows keyed by row number. When nothing is
                // saved, a single blank row (AND, SELECT, CONTAINS, empty value) is supplied so
                // the page always has at least one filter row. The TreeMap orders keys as strings,
                // so row "10" sorts before row "2".
                TreeMap<String, Map<String, String>> treeMap = TrackingReportTab.untokenize(basicFilterText);
                if (treeMap == null || treeMap.isEmpty()) {
                    // create empty map and store in request
                    treeMap = Maps.newTreeMap();
                    Map<String, String> mp = Maps.newHashMap();
                    mp.put("trfltrwhr", "AND");
                    mp.put("trfltrby", "SELECT");
                    mp.put("trfltrop", "CONTAINS");
                    mp.put("trfltrval", "");
                    treeMap.put("1", mp);
                }
                request.setAttribute("BasicFilterMap", treeMap);
            } else {
                // With no selected tab, the posted report choice is applied unless filters were
                // cleared. "acct~report" sets account and report separately, a value without "~"
                // is passed whole to setSelectedTrackingReport, and any value containing "SELECT"
                // is treated as the placeholder.
                if (!"CLEARFILTER".equals(mode)) {

                    String selectedtrackingreport = requestMap.getOrDefault("selectedtrackingreport", null);
                    if (selectedtrackingreport != null && !selectedtrackingreport.isEmpty() && !selectedtrackingreport.contains("SELECT")) {
                        String[] splits = selectedtrackingreport.split("~");
                        if (splits.length > 1) {
                            command.setAccountName(splits[0]);
                            command.setReportName(splits[1]);
                            command.getSelectedTrackingReport();
                        } else {
                            command.setSelectedTrackingReport(selectedtrackingreport);
                        }
                    }

                }
                // create empty map and store in request
                TreeMap<String, Map<String, String>> treeMap = Maps.newTreeMap();
                Map<String, String> mp = Maps.newHashMap();
                mp.put("trfltrwhr", "AND");
                mp.put("trfltrby", "SELECT");
                mp.put("trfltrop", "CONTAINS");
                mp.put("trfltrval", "");
                treeMap.put("1", mp);
                request.setAttribute("BasicFilterMap", treeMap);

            }

            // The selected report key is "account~report". It is matched case-insensitively
            // against every report's account name and name, for example "ACME~Orders" matches
            // "acme~orders".
            if (command != null && command.getReportName() != null) {
                request.setAttribute("selectedTR", command.getAccountName() + "~" + command.getReportName());
            }
            String selectedTR = null;
            if (request.getAttribute("selectedTR") != null) {
                selectedTR = (String) request.getAttribute("selectedTR");
            } else if (command.getAccountName() != null && command.getReportName() != null) {
                selectedTR = command.getAccountName() + "~" + command.getReportName();
            }

            if (selectedTR != null) {
                // Each entry is (copied field, shown flag, display order). This list is what the
                // page and the later customize submit work from.
                List<Tuple3<TrackingReportField, Boolean, Integer>> trFields = Lists.newArrayList();
                for (TrackingReport tr : trList) {
                    try {
                        if (selectedTR.equalsIgnoreCase(tr.getAccountName() + "~" + tr.getName())) {
                            String customization = "";

                            // When a view tab is stored in the session, only its customization is
                            // considered, and if that is null the empty string applies even if the
                            // command has one. Only without a view tab is the command's own
                            // customization used.
                            if (request.getSession().getAttribute("TRVIEW_TAB") != null) {
                                TrackingReportTab trViewTab =(TrackingReportTab) request.getSession().getAttribute("TRVIEW_TAB");
                                if (trViewTab != null && trViewTab.getCustomization() != null) {
                                    customization = trViewTab.getCustomization();
                                }
                            } else if (command != null && command.getCustomization() != null) {
                                customization = command.getCustomization();
                            }
                            if (customization != null && !customization.isEmpty()) {
                                // The report is adjusted from the command before its fields are
                                // cloned, but only when a customization string was found.
                                tr.applyCustomization(command);
                            }
                            // The clone copies the list but not the fields; every field put into
                            // trFields is copied separately through the TrackingReportField copy
                            // constructor.
                            List<TrackingReportField> flds = (ArrayList<TrackingReportField>) tr.getFields().clone();
                            model.put("TRACKING_REPORTS_FIELDS", lbInputUtil.listTrackingReportFieldsBox(null, flds, true, true));

                            // Collectors.toMap throws IllegalStateException when two fields share
                            // a name. The catch for this report then skips it, leaving trFields
                            // empty for it.
                            Map<String, TrackingReportField> trfMap = flds.stream()
                                    .collect(Collectors.toMap(TrackingReportField::getFieldName, x->x));

                            if (customization != null && !customization.isEmpty()) {
                                try {
                                    TrackingReportField tempTrf = null;
                                    Boolean show = Boolean.TRUE;
                                    Integer order = 999;

                                    // Parses the "field~~show~~order" entries. For example
                                    // "ID~~true~~2~~~NAME~~false~~1" yields (ID, true, 2) and
                                    // (NAME, false, 1). Entries with fewer than three parts or
                                    // unknown field names are skipped, and report fields not named
                                    // in the text are left out of the list entirely.
                                    String[] splits1 = customization.split("~~~");
                                    if (splits1 != null && splits1.length > 0) {
                                        for (String s1 : splits1) {
                                            if (s1 != null && !s1.isEmpty()) {
                                                String[] splits2 = s1.split("~~");
                                                if (splits2 != null && splits2.length > 2) {
                                                    try {
                                                        tempTrf = trfMap.getOrDefault(splits2[0], null);
                                                        if (tempTrf != null) {
                                                            try {
                                                                // Boolean.parseBoolean does not throw; any text
                                                                // other than "true" in any case gives false, so
                                                                // "TRUE" shows the field and "on" hides it.
                                                                show = Boolean.parseBoolean(splits2[1]);
                                                            } catch (Exception ex) {
                                                                show = Boolean.TRUE;
                                                            }
                                                            try {
                                                                // An order that is not an integer, for example "x",
                                                                // falls back to the field's own sort order instead
                                                                // of 999.
                                                                order = Integer.valueOf(splits2[2]);
                                                            } catch (Exception ex) {
                                                                order = tempTrf.getSortOrder();
                                                            }
                                                            trFields.add(new Tuple3<>(new TrackingReportField(tempTrf), show, order));
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            } else {
                                // Without a customization every field is shown, in its stored sort
                                // order.
                                for (TrackingReportField trf : flds) {
                                    try {
                                        trFields.add(new Tuple3<>(new TrackingReportField(trf), Boolean.TRUE, trf.getSortOrder()));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Only the first matching report is used.
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Sorting runs in a finally block, so it runs after every report examined,
                        // including reports that do not match or that throw. This keeps the list
                        // ordered by display order, then by field name, whenever the loop ends.
                        Collections.sort(trFields, new Tuple3Comparator());
                    }
                }
                model.put("TRF_CUSTOMIZATION", trFields);
                // Kept in the session as well, because fillinFormFromAjaxRequest rebuilds a
                // customization string from this list when the saved tab has none.
                request.getSession().setAttribute("TRF_CUSTOMIZATION", trFields);
            }
            // A missing refresh rate defaults to "02:00", the same default
            // fillinFormFromAjaxRequest applies to a posted form.
            if (command.getRefreshRate() == null || command.getRefreshRate().isEmpty()) {
                command.setRefreshRate("02:00");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Removing the captured request in finally means a second render without a new submit
            // falls back to tab and default values.
            request.getSession().removeAttribute("requestMap");
        }

        model.put("command", command);


        return model;
    }

    /**
     * Returns the base binder unchanged.
     */
    @Override
    protected ServletRequestDataBinder createBinder(HttpServletRequest request, Object command) throws Exception {
        ServletRequestDataBinder binder = super.createBinder(request, command);

        return binder;
    }

    /**
     * Rebuilds the submitted tab from the raw request instead of the bound fields. Account and
     * user come from the form first, then from the session. A "selectTab" action loads the named
     * tab from the database, and any other action builds settings from posted values. A finally
     * block then sets the field customization, for a CUSTOMIZE submit and for other modes. A
     * command that is not a TrackingReportTab is returned unchanged, and on an exception the
     * command passed in is returned.
     */
    protected Object fillinFormFromAjaxRequest(HttpServletRequest request, HttpServletResponse response, Object command) {
        try {
            if (command != null && command instanceof TrackingReportTab) {

                TrackingReportTab form = (TrackingReportTab) command;

                // resolve the account and user the form belongs to
                String accountName = null;
                String accountId = null;
                String userId = null;

                if (form != null) {

                    accountName = form.getAccountName();
                    accountId = form.getAccountId();
                    userId = form.getUserId();

                }

                // Only missing values are filled from the session. The user id comes from the
                // session user, and account name and id come from the account list only when it
                // holds exactly one account.
                if (sessionMgr != null && (accountName == null || accountId == null || userId == null)) {

                    if (userId == null) {
                        User _sessionUser = (User)sessionMgr.getUser(request);
                        if (_sessionUser != null && _sessionUser.getId() != null) {
                            userId = _sessionUser.getId();
                        }
                    }

                    if (accountName == null) {
                        // obtain the selected account from the environment
                        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
                        if (_accounts != null && _accounts.size() == 1) {
                            // if user has only been assigned one account to view its corresponding id will auto-populate
                            accountName = _accounts.get(0).getAccountName();
                            accountId = _accounts.get(0).getAccountId();
                        }
                    }

                    // When the id is still missing, the single account is reused only if its name
                    // matches. Otherwise the id is looked up by the name the form originally
                    // carried, and a result of "0" is treated as no id.
                    if (accountId == null) {
                        // obtain the selected accountId from the environment
                        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
                        if (_accounts != null && _accounts.size() == 1 &&
                                _accounts.get(0).getAccountName().equalsIgnoreCase(accountName)) {
                            accountId = _accounts.get(0).getAccountId();
                        } else {
                            String accntId = AdminPersister.getInstance().getAccountIdForAccountName(form.getAccountName());
                            if (accntId != null && !accntId.equalsIgnoreCase("0")) {
                                accountId = accntId + "";
                            }
                        }
                    }

                }

                // The resolved identity is written back to the bound object, which is also the
                // form object that trackingReportView later reads for a new tab's account and
                // user.
                form.setUserId(userId);
                form.setAccountName(accountName);
                form.setAccountId(accountId);

                // store the request attributes, parameters, headers, and session attributes into a map
                Map<String, String> requestMap = Maps.newHashMap();
                try {

                    WFSession wfSession = new WFSession();
                    WFExecuteServlet.RequestHandler rh = new WFExecuteServlet.RequestHandler(request);
                    requestMap.putAll(rh.getAttributes(wfSession));
                    requestMap.putAll(rh.getParameters(wfSession));
                    requestMap.putAll(rh.getHeaderValues(wfSession));
                    requestMap.putAll(rh.getSessionAttributes(wfSession));
                    request.getSession().setAttribute("requestMap", requestMap);

                    String lastTabAction = requestMap.get("lasttabaction");
                    // Selecting a tab discards every posted setting. A new tab carries only the
                    // resolved identity plus the id and name from "actiontab" (for example
                    // "7~Daily"), and the persisted tab with that account, name and user replaces
                    // it.
                    if (lastTabAction != null && lastTabAction.startsWith("selectTab")) {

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
                        form = TrackingReportsPersister.getInstance().getTrackingReportTab(form, form.getAccountName(), form.getName(), Integer.parseInt(form.getUserId()));
                    } else {

                    String selectedtrackingreport = requestMap.getOrDefault("selectedtrackingreport", null);
                    // Treats an empty value and the literal or localized "select" and "empty"
                    // placeholders as no report chosen.
                    if (selectedtrackingreport == null || selectedtrackingreport.length() == 0 || "-- Empty --".equals(selectedtrackingreport) ||
                            "-- Select --".equals(selectedtrackingreport) ||
                            LocalizedText.getLocalizedString("SELECT").equals(selectedtrackingreport) ||
                            LocalizedText.getLocalizedString("EMPTY_COMBO").equals(selectedtrackingreport)) {

                        selectedtrackingreport = null;
                    }

                    // Only a two-part "account~report" value is applied here; a single token is
                    // ignored.
                    if (selectedtrackingreport != null) {
                        String[] splits = selectedtrackingreport.split("~");
                        if (splits.length > 1) {
                            form.setAccountName(splits[0]);
                            form.setReportName(splits[1]);
                            form.getSelectedTrackingReport();
                        }
                    }

                    // The tab named in "actiontab" takes priority over the currently selected
                    // "selectedtr_tab"; both use "id~name".
                    String actionTab = requestMap.getOrDefault("actiontab", null);
                    String selectedTR_TAB = requestMap.getOrDefault("selectedtr_tab", null);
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

                    // Defaults for missing posted values: retain values off, refresh "02:00",
                    // basic filter mode (advanced "FALSE"), limit 500 and page size 100.
                    String retainValues = requestMap.getOrDefault("retainvalues", "FALSE");
                    String refreshRate = requestMap.getOrDefault("refreshrate", "02:00");
                    String advancedStr = requestMap.getOrDefault("advanced", "FALSE");
                    String advFilterStr = requestMap.getOrDefault("advfilterstr", null);

                    // Collapses the numbered "trfltr..." inputs into the tokenized basic-filter
                    // text, or null when none were posted.
                    String basicFilterText = parseBasicFilter(requestMap);

                    String startdatestr = requestMap.getOrDefault("startdatestr", null);
                    String enddatestr = requestMap.getOrDefault("enddatestr", null);


                    String limit = requestMap.getOrDefault("limit", "500");
                    String pageSize = requestMap.getOrDefault("pagesize", "100");

                    // Only "TRUE", in any letter case, turns retaining on; "on", "1" or a missing
                    // value turn it off.
                    form.setRetainValues("TRUE".equalsIgnoreCase(retainValues));

                    // The posted dates are set even when they are null or empty, and
                    // referenceData's defaults later fill empty ones.
                    form.setEndDateStr(enddatestr);
                    form.getEndDate();

                    form.setStartDateStr(startdatestr);
                    form.getStartDate();

                    // A limit that is not an integer, for example "all", prints a
                    // NumberFormatException and leaves the form's previous limit in place. Page
                    // size is handled the same way.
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

                    // The account record looked up by name replaces the account id set from the
                    // session earlier.
                    Account dbAccount = AdminPersister.getInstance().getAccountByName(form.getAccountName());
                    form.setAccountId(dbAccount.getAccountId());
                    form.setAccountName(dbAccount.getAccountName());

                    form.getSelectedTrackingReport();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {

                    // Runs whether the settings above succeeded or threw, and after a tab
                    // selection too. A CUSTOMIZE submit builds a new customization from the posted
                    // field rows. Any other mode reuses the saved customization, or else the one
                    // derived from the field list referenceData left in the session.
                    String mode = (String) request.getAttribute("MODE");
                    if ("CUSTOMIZE".equals(mode)) {

                        // Groups posted keys such as "trfname.3", "trfshow.3" and "trforder.3" by
                        // their suffix. That gives row "3" → {trfname, trfshow, trforder}. Keys
                        // without a "." part are ignored.
                        TreeMap<String, Map<String, String>> customizationMap = new TreeMap<>();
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
                                // set customizations into form for updating within db
                                TrackingReportField trf = new TrackingReportField();
                                // Reads the stored tab so fields whose order was not posted keep
                                // their saved order.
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
                                        if (values != null && values.containsKey("trfname")) {
                                            name = values.getOrDefault("trfname", null);
                                            show = values.getOrDefault("trfshow", "FALSE");

                                            // The default order is the field's saved order, or
                                            // "999" when the field has none. The static EDI
                                            // sort-order table is consulted only when the stored
                                            // tab returns no data map at all.
                                            if (customizationDataMap != null) {
                                                t3 = customizationDataMap.get(name);
                                                defaultOrder = (t3 != null) ? t3.getThird() + "" : "999";
                                            } else {
                                                if (name != null && TrackingReportField.getEdiSortOrder().containsKey(name)) {
                                                    defaultOrder = TrackingReportField.getEdiSortOrder().getOrDefault(name, 999) + "";
                                                }
                                            }

                                            // Checkboxes post "on" when ticked and nothing when
                                            // not, so a missing or any other value means hidden.
                                            if ("on".equals(show)) {
                                                show = "TRUE";
                                            } else {
                                                show = "FALSE";
                                            }
                                            // A posted order wins over the default. For example
                                            // trfname "ID", trfshow "on" and no trforder with a
                                            // saved order of 4 give "ID~~TRUE~~4".
                                            order = values.getOrDefault("trforder", (defaultOrder != null) ? defaultOrder : "999");

                                            // Entries are appended in the TreeMap's string order
                                            // of row suffixes, separated by "~~~". Rows without a
                                            // field name add nothing.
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
                                    // When no row produced an entry, the form keeps the
                                    // customization it already had.
                                    if (customization != null && !customization.isEmpty()) {
                                        form.setCustomization(customization.toString());
                                    }
                                }
                            }
                        }
                    } else {
                        // get db version of form
                        try {
                            TrackingReportTab dbTab = TrackingReportsPersister.getInstance().getTrackingReportTab(form, form.getAccountName(), form.getName(), Integer.parseInt(form.getUserId()));
                            // A customization saved in the database is preferred; the session
                            // field list is used only when the stored tab has none.
                            if (dbTab != null && dbTab.getCustomization() != null) {
                                form.setCustomization(dbTab.getCustomization());
                            } else if (request.getSession().getAttribute("TRF_CUSTOMIZATION") != null) {
                                try {
                                    List<Tuple3<TrackingReportField, Boolean, Integer>> trFields = Lists.newArrayList();
                                    trFields.addAll((List<Tuple3<TrackingReportField, Boolean, Integer>>) request.getSession().getAttribute("TRF_CUSTOMIZATION"));
                                    if (trFields != null && !trFields.isEmpty()) {

                                        // Keyed by field id, so fields sharing an id keep only the
                                        // last entry. HashMap iteration gives no entry order, so
                                        // the explicit order values carry the layout.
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
                                                        // The shown flag is written via Boolean's toString
                                                        // as "true" or "false". Parsing in referenceData
                                                        // accepts either case.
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
                }
                // The rebuilt tab, which may be a freshly loaded one after a tab selection,
                // becomes the command returned to the caller.
                command = form;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return command;
    }

    /**
     * A request whose MODE attribute starts with "TAB_ACTION" is always treated as a submission;
     * otherwise only POST requests are. It also clears session entries according to the mode.
     */
    protected boolean isFormSubmission(HttpServletRequest request) {
        boolean retVal = false;

        String mode = (String) request.getAttribute("MODE");
        if (mode != null && mode.startsWith("TAB_ACTION")) {
            retVal = true;
            request.setAttribute("MODE", mode);
        } else {
            retVal = "POST".equals(request.getMethod());
        }

        // Without a request mode, the mode stored in the session by the last submit decides the
        // cleanup. The tab selection survives only after selecting or renaming a tab or filtering.
        // The cached field list and view tab are dropped when there was no mode or after a filter,
        // customize, clear or tab action. The session mode is then removed so it is not seen
        // again.
        if (mode == null) {
            mode = (String) request.getSession().getAttribute("MODE");
            if (mode == null || !(mode.startsWith("TAB_ACTION_SEL") || mode.startsWith("TAB_ACTION_CHG") || mode.equalsIgnoreCase("filter"))) {
                request.getSession().removeAttribute("selectedTR_TAB");
                request.getSession().removeAttribute("selectedTAB");
            }
            if (mode == null || (mode != null && ("FILTER".equalsIgnoreCase(mode) || "CUSTOMIZE".equals(mode) || "CLEARFILTER".equals(mode) || mode.startsWith("TAB_ACTION")))) {
                request.getSession().removeAttribute("TRF_CUSTOMIZATION");
                request.getSession().removeAttribute("TRVIEW_TAB");
            }
            request.getSession().removeAttribute("MODE");

        } else {
            // With a request mode present, the selected tab stays in the session, and only the
            // cached field list and view tab are dropped for the listed modes.
            if ("FILTER".equalsIgnoreCase(mode) || "CUSTOMIZE".equals(mode) || "CLEARFILTER".equals(mode) || mode.startsWith("TAB_ACTION")) {
                request.getSession().removeAttribute("TRF_CUSTOMIZATION");
                request.getSession().removeAttribute("TRVIEW_TAB");
            }
        }

        return retVal;
    }

    /**
     * Handles every submit. It builds the account entries, resolves the submitted tab, persists it
     * according to MODE, and leaves the resulting tab in the session for the next render. The
     * returned model holds only the account entries built here.
     */
    public ModelAndView trackingReportView(HttpServletRequest request, HttpServletResponse response, TrackingReportTab form, BindException errors)
            throws CommandExecutionException, ServletRequestBindingException {
        long tm = System.nanoTime();
        Map model = new HashMap();

        String accountName = "";
        // The account list is sized before the single-account test. With more than one account,
        // their names are published as "ACCNTS_LIST".
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        String[] accnts = new String[_accounts.size()];
        if (_accounts != null && _accounts.size() == 1) {
            accountName = _accounts.get(0).getAccountName();
        } else {
            accountName = "ALL";

            // list all accounts
            for (int i = 0; i < _accounts.size(); i++) {
                Account accnt = _accounts.get(i);
                accnts[i] = accnt.getAccountName();
            }

            model.put("ACCNTS_LIST", accnts);
        }

        request.setAttribute("ACCOUNT_NAME", accountName);
        model.put("ACCOUNT_NAME", accountName);


        // Copied into the session so isFormSubmission and referenceData on the next request know
        // which action ran.
        String mode = (String) request.getAttribute("MODE");
        request.getSession().setAttribute("MODE", mode);

        TrackingReportTab tab = (TrackingReportTab) fillinFormFromAjaxRequest(request, response, form);

        // Stored before any save or reload, so referenceData builds its field list from the
        // customization of the tab as submitted.
        request.getSession().setAttribute("TRVIEW_TAB", tab);

        TrackingReportsPersister trp = TrackingReportsPersister.getInstance();

        // Clearing filters builds a tab carrying only id, name, account and user, with the session
        // user's id taking precedence. That tab is saved without the current report, filter or
        // date settings and then reloaded. Nothing is saved when the tab has no name.
        if ("CLEARFILTER".equals(mode)) {
            if (tab != null) {
                TrackingReportTab clearTab = new TrackingReportTab();

                clearTab.setId(tab.getId());
                clearTab.setName(tab.getName());

                clearTab.setAccountId(tab.getAccountId());
                clearTab.setAccountName(tab.getAccountName());
                clearTab.setUserId(tab.getUserId());

                User _sessionUser = (User) sessionMgr.getUser(request);
                if (_sessionUser != null && _sessionUser.getId() != null) {
                    clearTab.setUserId(_sessionUser.getId());
                }

                if (clearTab.getName() != null && !clearTab.getName().isEmpty()) {
                    trp.saveTrackingReportTab(clearTab);
                    tab = trp.getTrackingReportTab(clearTab, clearTab.getAccountName(), clearTab.getName(), Integer.parseInt(clearTab.getUserId()));
                }
            }
        } else if ("CUSTOMIZE".equals(mode)) {
            if (tab != null ) {
                if (tab.getName() != null && !tab.getName().isEmpty()) {
                    trp.saveTrackingReportTab(tab);
                    tab = trp.getTrackingReportTab(tab, tab.getAccountName(), tab.getName(), Integer.parseInt(tab.getUserId()));
                }
            }
        } else if ("filter".equals(mode)) {
            if (tab != null ) {
                if (tab.getName() != null && !tab.getName().isEmpty()) {
                    trp.saveTrackingReportTab(tab);
                    tab = trp.getTrackingReportTab(tab, tab.getAccountName(), tab.getName(), Integer.parseInt(tab.getUserId()));
                }
            }
        } else if (mode != null && mode.startsWith("TAB_ACTION")) {
            // Deletion passes a copy holding only the identity fields, or an empty tab when none
            // was resolved. The reload at the end of this branch decides whether a selection
            // remains.
            if ("TAB_ACTION_DEL".equals(mode)) {

                TrackingReportTab tabToDel = new TrackingReportTab();
                if (tab != null) {
                    tabToDel.setId(tab.getId());
                    tabToDel.setName(tab.getName());

                    tabToDel.setAccountId(tab.getAccountId());
                    tabToDel.setAccountName(tab.getAccountName());
                    tabToDel.setUserId(tab.getUserId());
                }
                trp.deleteTrackingReportTab(tabToDel);
            } else if ("TAB_ACTION_ADD".equals(mode)) {
                // add new tab for user
                String newTabName = "NewTab";
                if (request.getAttribute("NEWTABNAME") != null) {
                    newTabName = (String) request.getAttribute("NEWTABNAME");
                }
                if (newTabName != null && newTabName.length() > 64) {
                    newTabName = newTabName.substring(0, 64);
                } else if (newTabName == null || newTabName.isEmpty()) {
                    newTabName = "NewTab";
                }
                request.getSession().setAttribute("NEWTABNAME", newTabName);


                // The new tab takes account and user from the bound form, which
                // fillinFormFromAjaxRequest has filled in, and the session user's id takes
                // precedence.
                tab = new TrackingReportTab();
                tab.setName(newTabName);
                if (form != null) {
                    tab.setAccountId(form.getAccountId());
                    tab.setAccountName(form.getAccountName());
                    tab.setUserId(form.getUserId());

                    User _sessionUser = (User) sessionMgr.getUser(request);
                    if (_sessionUser != null && _sessionUser.getId() != null) {
                        tab.setUserId(_sessionUser.getId());
                    }
                }
                trp.saveTrackingReportTab(tab);
            } else if ("TAB_ACTION_CHG".equals(mode)) {
                // update the existing tab
                if ((tab.getName() != null && !tab.getName().isEmpty()) && (tab.getId() != null && !tab.getId().isEmpty())) {
                    trp.saveTrackingReportTab(tab);
                    tab = trp.getTrackingReportTab(tab, tab.getAccountName(), tab.getName(), Integer.parseInt(tab.getUserId()));
                } else {
                    msger.ERR("Could not update Tab name!", null);
                }
            } else if ("TAB_ACTION_SEL".equals(mode)) {
                // select tab for user
            }
            // Every tab action ends by reloading the tab by account, name and user, so the session
            // receives the stored version.
            if (tab != null) {
                tab = trp.getTrackingReportTab(tab, tab.getAccountName(), tab.getName(), Integer.parseInt(tab.getUserId()));
            }
        }
        // Derives the report's table name from the report name and account via
        // TrackingReport.generateTableName.
        if (tab != null) {
            if (tab.getReportName() != null && tab.getAccountName() != null) {
                String tableName = null;
                TrackingReport tr = new TrackingReport(tab.getReportName());
                tr.setAccountName(tab.getAccountName());
                tableName = TrackingReport.generateTableName(tr);
                tab.setTableName(tableName);

            }
            // The "id~name" key is stored in both request and session; referenceData reads the
            // session copy to mark the selected tab.
            if (tab.getId() != null && tab.getName() != null) {
                tab.getSelectedTrackingReport();
                request.setAttribute("selectedTR_TAB", tab.getId() + "~" + tab.getName());
                request.getSession().setAttribute("selectedTR_TAB", tab.getId() + "~" + tab.getName());
            }
            request.getSession().setAttribute("selectedTAB", tab);
        } else {
            // No resolved tab means no selection remains for the next render.
            request.getSession().removeAttribute("selectedTR_TAB");
            request.getSession().removeAttribute("selectedTAB");
        }

        // The nanoTime difference divided by 1,000,000 gives milliseconds, for example 2,500,000
        // ns gives 2. The message is built only when debug logging evaluates the supplier.
        Log.debug(getClass(), () -> "trackingReportView() elapsed time " + DateUtil.formatTimeString((System.nanoTime() - tm) / 1000000L, Locale.getDefault()));

        return new ModelAndView(getSuccessView(), model);
    }


    /**
     * Groups posted filter keys by their numeric suffix, for example "trfltrby.1", "trfltrop.1",
     * "trfltrval.1" and "trfltrwhr.1" form row "1". The row map is then serialized with
     * TrackingReportTab.tokenize. It returns null when no "trfltr" key has a "." suffix or when an
     * exception occurs.
     */
    private String parseBasicFilter(Map<String, String> requestMap) {

        String basicFilterText = null;
        try {
            TreeMap<String, Map<String, String>> basicFilterMap = new TreeMap<>();
            for (String key : requestMap.keySet()) {
                if (key.startsWith("trfltr")) {
                    String[] splits = key.split("[.]");
                    if (splits.length > 1) {
                        if (basicFilterMap.get(splits[1]) == null) {
                            basicFilterMap.put(splits[1], Maps.newHashMap());
                        }
                        String value = requestMap.getOrDefault(key, "");

                        // A posted "trfltrnot" key is a ticked checkbox, so its value is recorded
                        // as "TRUE" whatever was sent.
                        if (key.startsWith("trfltrnot")) {
                            value = "TRUE";
                        }

                        basicFilterMap.get(splits[1]).put(splits[0], value);
                    }
                }
            }

            if (!basicFilterMap.isEmpty()) {
                for (String key : basicFilterMap.keySet()) {
                    Map<String, String> innerMap = basicFilterMap.get(key);
                    boolean hasNot = false;
                    for (String k : innerMap.keySet()) {
                        if (key.startsWith("trfltrnot")) {
                            hasNot = true;
                        }
                    }
                    if (!hasNot) {
                        innerMap.put("trfltrnot" + key, "FALSE");
                    }
                }
                // The serialized text is what fillinFormFromAjaxRequest stores as basicFilterText,
                // and TrackingReportTab.untokenize reverses it in referenceData.
                basicFilterText = TrackingReportTab.tokenize(basicFilterMap);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return basicFilterText;
    }

    /**
     * Produces the same tokenized basic-filter text as parseBasicFilter, from the same "trfltr"
     * keys and the same grouping by suffix.
     */
    private String generateCustomization(Map<String, String> requestMap) {

        String basicFilterText = null;
        try {
            TreeMap<String, Map<String, String>> basicFilterMap = new TreeMap<>();
            for (String key : requestMap.keySet()) {
                if (key.startsWith("trfltr")) {

                    String[] splits = key.split("[.]");
                    if (splits.length > 1) {
                        if (basicFilterMap.get(splits[1]) == null) {
                            basicFilterMap.put(splits[1], Maps.newHashMap());
                        }
                        String value = requestMap.getOrDefault(key, "");

                        if (key.startsWith("trfltrnot")) {
                            value = "TRUE";
                        }

                        basicFilterMap.get(splits[1]).put(splits[0], value);
                    }
                }
            }

            if (!basicFilterMap.isEmpty()) {
                for (String key : basicFilterMap.keySet()) {
                    Map<String, String> innerMap = basicFilterMap.get(key);
                    boolean hasNot = false;
                    for (String k : innerMap.keySet()) {
                        if (key.startsWith("trfltrnot")) {
                            hasNot = true;
                        }
                    }
                    if (!hasNot) {
                        innerMap.put("trfltrnot" + key, "FALSE");
                    }
                }
                basicFilterText = TrackingReportTab.tokenize(basicFilterMap);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return basicFilterText;
    }

    /**
     * Orders (field, shown, order) entries by ascending order value, breaking ties by field name.
     * For example (B, _, 1), (A, _, 2), (C, _, 2) sort as B, A, C.
     */
    public static class Tuple3Comparator implements Comparator<Tuple3<TrackingReportField, Boolean, Integer>> {
        @Override
        public int compare(Tuple3<TrackingReportField, Boolean, Integer> tpl1, Tuple3<TrackingReportField, Boolean, Integer> tpl2) {

            // Objects.equals compares the boxed order values by value, so two equal orders above
            // the Integer cache range, such as 1000, still fall through to the name comparison.
            if (Objects.equals(tpl1.getThird(), tpl2.getThird())) {
                return tpl1.getFirst().getFieldName().compareTo(tpl2.getFirst().getFieldName());

            } else if (tpl1.getThird() > tpl2.getThird()) {
                return 1;
            }

            return -1;
        }

    };
}
