/*
 * Spring multi-action form controller that shows, creates, edits, deletes, lists and enables or
 * disables schedules through IScheduleService. formBackingObject builds the Schedule command for
 * the edit form: it loads an existing schedule from the SCHED request attribute, then splits the
 * account's workflows and calendars into selected and still-available lists. referenceData adds
 * the option lists the form's boxes need. Each action handler calls the service with a fresh map,
 * reads "SCHEDULE_MODEL" or "VALIDATION_ERRORS" back from the returned map, and either re-renders
 * the form with the refusal or sends a notice through msger and moves on. All handlers depend on
 * request attributes such as MODE, SCHED and AID, and on the injected collaborators being set
 * first.
 */
package com.norsalor.bridgegate.web4.schedule.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Every collaborator is injected through the setters below, and each handler dereferences them
 * directly.
 */
public class ScheduleFormController extends ExtAbstractMultiFormController {

    /**
     * Supplies the account option, account references, user and session locale for each request.
     */
    private SessionManager sessionMgr;
    private IGroupService groupService;
    private IScheduleService scheduleService;
    private String successView2;
    /**
     * Builds the list-box models used by referenceData and viewScheds.
     */
    private ListBoxInputUtil lbInputUtil;
    private WorkFlowMgrController wfMgrController;
    private ScheduleMgrController scheduleMgrController;
    /**
     * Receives the success and error notices each action produces.
     */
    private Msger msger;

    public void setMsger(final Msger msger) {
        this.msger = msger;
    }

    public ScheduleMgrController getScheduleMgrController() {
        return scheduleMgrController;
    }

    public void setScheduleMgrController(final ScheduleMgrController scheduleMgrController) {
        this.scheduleMgrController = scheduleMgrController;
    }

    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    public void setLbInputUtil(final ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(final SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public IGroupService getGroupService() {
        return groupService;
    }

    public void setGroupService(final IGroupService groupService) {
        this.groupService = groupService;
    }

    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    public String getSuccessView2() {
        return successView2;
    }

    public void setSuccessView2(final String successView2) {
        this.successView2 = successView2;
    }

    public void setScheduleService(final IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    public WorkFlowMgrController getWfMgrController() {
        return wfMgrController;
    }

    public void setWfMgrController(final WorkFlowMgrController wfMgrController) {
        this.wfMgrController = wfMgrController;
    }

    /**
     * Overridden with an empty body, so nothing checks at startup that the collaborators were
     * injected; a missing one fails only on first use.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }

    @Override
    protected Object formBackingObject(final HttpServletRequest request) throws Exception {

        Map _model = new HashMap();
        Schedule command = new Schedule();

        // A new form defaults to the localized "run on any server" label; a loaded schedule
        // replaces this.
        command.setRunOnServer(LocalizedText.getLocalizedString("LBL_RUN_ON_ANY_SERVER"));
        // AID only gates the loading below; when a SCHED key is present its account name replaces
        // this value.
        String accountName = (String) request.getAttribute("AID");
        final String mode = (String) request.getAttribute("MODE");

        final String accountId = (String) sessionMgr.getAccountOption(request);

        final ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);

        // An existing schedule is loaded only when MODE is not "new" (case-insensitive) and AID is
        // present; otherwise the command stays a blank Schedule.
        if (!StringUtils.equalsIgnoreCase(mode, "new") && accountName != null) {

            // The account option "ALL" is stored as the account name itself; any other option
            // takes the first account held in the session.
            if (StringUtils.equals(accountId, "ALL")) {
                command.setAccountName(accountId);
            } else {
                command.setAccountName(((Account) ((ArrayList<Account>) sessionMgr.getAccountRefs(request)).get(0)).getAccountName());
            }

            final String scheduleKey = (String) request.getAttribute("SCHED");
            try {
                if (scheduleKey != null) {
                    final ScheduleKey sk = new ScheduleKey(scheduleKey);
                    accountName = sk.getAccountName();
                    final Account _account = new Account();
                    _account.setAccountName(accountName);

                    // The service puts the schedule under "SCHEDULE_MODEL". If it is absent,
                    // command becomes null and the next call throws, which the catch below turns
                    // back into a blank Schedule.
                    _model = scheduleService.getSchedule(_model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());

                    command = (Schedule) _model.get("SCHEDULE_MODEL");

                    // The stored key text "LBL_RUN_ON_PRIMARY" is swapped for its localized label,
                    // so it matches the option that referenceData offers.
                    if (StringUtils.isNotBlank(command.getRunOnServer()) && command.getRunOnServer().equalsIgnoreCase("LBL_RUN_ON_PRIMARY")) {
                        command.setRunOnServer(LocalizedText.getLocalizedString("LBL_RUN_ON_PRIMARY"));
                    }

                    // calendar names containing "-" are turned back into the "/" form
                    final List<String> calNames = command.getCalendarNames();
                    // A TreeSet both sorts the names and drops duplicates. For example,
                    // "acme-Holidays" becomes "acme/Holidays", and if "acme/Holidays" was also
                    // present only one entry survives.
                    final SortedSet<String> modifyCalNames = new TreeSet<String>();
                    for (final String str : calNames) {
                        if (str.contains("-")) {
                            modifyCalNames.add(str.replace("-", "/"));
                        } else {
                            modifyCalNames.add(str);
                        }
                    }
                    command.setCalendarNames(modifyCalNames);

                    if (command.getEndDate() != null) {
                        // Dates become locale-formatted strings for the text fields.
                        command.setEndDateString(DateUtil.formatDate(command.getEndDate().getTime(), LocaleContextHolder.getLocale()));
                    }

                    if (command.getStartDate() != null) {
                        command.setStartDateString(DateUtil.formatDate(command.getStartDate().getTime(), LocaleContextHolder.getLocale()));
                    }

                    if (command.getTime() != null) {
                        // Times use the 24-hour "HH:mm" pattern, so 9:05 pm shows as "21:05".
                        command.setTimeString(DateUtil.formatDate(command.getTime().getTime(), "HH:mm"));
                    }

                    if (command.getEndTime() != null) {
                        command.setEndTimeString(DateUtil.formatDate(command.getEndTime().getTime(), "HH:mm"));
                    }

                    if (command.getRunTime() != null) {
                        command.setRunTimeString(DateUtil.formatDate(command.getRunTime().getTime(), "HH:mm"));
                    }

                }
            } catch (final Throwable th) {
                // All of the try body sits under the null check, so this catch runs only with a
                // non-null key. Any failure while loading throws away the partly filled command.
                command = new Schedule();
                Log.error(getClass(), "Failed. Errors found while trying to get schedule with scheduleKey=" + scheduleKey.toString());
            }
        }

        // The workflow and calendar lists come from the key's account when one was read, else from
        // the first session account; get(0) throws if the session holds no accounts.
        String newAccountName = "";
        if (!StringUtils.isEmpty(accountName)) {
            newAccountName = accountName;
        } else {
            newAccountName = _sessAccs.get(0).getAccountName();
        }

        try {
            // Each fetch has its own try, so a failure leaves only that one list unset. The
            // "Avail" lists are trimmed below, while the "Tot" lists are the ones iterated.
            command.setWfsAvailList(scheduleService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()));
        } catch (final Throwable th) {
            Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setWfsAvailList");
        }

        try {
            command.setWfsAvailListTot(scheduleService.getWorkflowsForAccountSorted(newAccountName, LocaleContextHolder.getLocale()));
        } catch (final Throwable th) {
            Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setWfsAvailListTot");
        }

        try {
            command.setCalsAvailList(scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()));
        } catch (final Throwable th) {
            Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setCalsAvailList");
        }

        try {
            command.setCalsAvailListTot(scheduleService.getCalendars(newAccountName, LocaleContextHolder.getLocale()));
        } catch (final Throwable th) {
            Log.error(getClass(), "Failed. Errors found while trying to edit schedule calling setCalsAvailListTot");
        }

        // remove schedule-primary-workflows already in the selected list from the available list
        if (command.getWorkflows() != null) {

            // wfIds joins one "item/<group>/<name>" id per selected workflow with "~". For
            // workflows g1/a and g2/b the result is "item/g1/a~item/g2/b".
            final StringBuffer wfsb = new StringBuffer();
            int i = 0;
            // remove from available list
            for (final WorkflowKey wfk : command.getWorkflows()) {

                final String idkey = "item/" + wfk.getWorkflowGroup() + "/" + wfk.getWorkflowName();

                if (i == 0) {
                    wfsb.append(idkey);
                } else {
                    wfsb.append("~" + idkey);
                }

                // Set on every pass, so after the loop it holds the ids of all selected workflows.
                command.setWfIds(wfsb.toString());
                i++;

                for (final Workflow awf : command.getWfsAvailListTot()) {
                    // A workflow leaves the available list only when its name, its group name and
                    // its group's account all equal the selected key's.
                    if (StringUtils.equals(awf.getName(), wfk.getWorkflowName()) && StringUtils.equals(awf.getWfGroup().getName(), wfk.getWorkflowGroup())
                            && StringUtils.equals(awf.getWfGroup().getAccountName(), wfk.getAccountName())) {
                        command.getWfsAvailList().remove(awf);
                    }
                }
            }
        }

        // remove calendars already in the selected list from the available list
        final ArrayList<ScheduleCalendar> scList = new ArrayList<ScheduleCalendar>();
        // Shared across all calendars, so "~" is left out only before the very first match.
        boolean isFirstTime = true;
        if (command.getCalsAvailListTot() != null) {

            for (final ScheduleCalendar sc : command.getCalsAvailListTot()) {
                boolean isFound = false;
                final StringBuffer sb = new StringBuffer();
                for (String nm : command.getCalendarNames()) {

                    // A selected name with an account prefix is compared without it. For example,
                    // "acme/Holidays" is matched as "Holidays" against an unprefixed available
                    // name, and its id becomes "item/Calendars/Holidays".
                    if ((nm.contains("/") && !sc.getCalendarName().contains("/"))) {
                        nm = nm.substring(nm.indexOf("/") + 1);
                    }

                    // The comparison ignores case.
                    if (StringUtils.equalsIgnoreCase(sc.getCalendarName(), nm)) {

                        final String idkey = "item/Calendars/" + nm;
                        if (!isFirstTime) {
                            sb.append("~");
                        }

                        sb.append(idkey);
                        command.setCalIds(sb.toString());
                        isFound = true;
                        isFirstTime = false;
                    }
                }

                // Calendars that match no selected name make up the new available list, which
                // replaces the one fetched above.
                if (!isFound) {
                    scList.add(sc);
                }

            }

            command.setCalsAvailList(scList);
        }

        // For the radio
        if (command.getIntervalUnitType() == 0) {
            command.setMonthRadio("month1");
        } else {
            command.setMonthRadio("month2");
        }
        if (command.getIntervalUnitType() == 0) {
            command.setYearRadio("year1");
        } else {
            command.setYearRadio("year2");
        }

        // Priority is copied into its string form for the text field.
        command.setPriorityString(String.valueOf(command.getPriority()));

        return command;
    }

    /**
     * Builds the option lists the schedule form renders. When the command is not a Schedule,
     * defaults from a blank Schedule are used. The result is also merged into every error
     * re-render through formViewWithErrors and newSched.
     */
    @Override
    protected Map referenceData(final HttpServletRequest request, final Object object, final Errors errors) throws CommandExecutionException {

        Schedule _schedule = new Schedule();

        if (object instanceof Schedule) {
            _schedule = (Schedule) object;
        }

        Map model = new HashMap();

        final String accOption = (String) sessionMgr.getAccountOption(request);
        final ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);

        // The account box lists the session's accounts.
        model.put("ACCOUNTS", lbInputUtil.listDynAccsBox(null, _accounts, true));

        final String[] defaults = new String[] { LocalizedText.getLocalizedString("LBL_RUN_ON_ANY_SERVER"),
                LocalizedText.getLocalizedString("LBL_RUN_ON_PRIMARY") };
        // Run-on choices are the two localized defaults followed by the controller's
        // commonNameList. With names s1 and s2 the array is [any-server label, primary label, s1,
        // s2].
        final String[] runOnOptions = (String[]) ArrayUtils.addAll(defaults, BridgeGateController.getInstance().commonNameList);

        model.put("RUN_SERVER", runOnOptions);

        // The status box is preselected with the String.valueOf of the schedule's enabled value.
        model.put("schedStatusByLB", lbInputUtil.listSchedChngStatusBox(String.valueOf(_schedule.getEnabled())));

        // Both misfire boxes preselect the schedule's localized misfire instruction; the cron box
        // uses the cron items and the simple box uses the simple items.
        model.put("schedMisfireCronByLB", lbInputUtil.listSchedMisfireBox(_schedule.getMisfireInstructionLocalized(_schedule.getMisfireInstruction()),
                Schedule.getMisfireCronItems()));

        model.put("schedMisfireSimpleByLB", lbInputUtil.listSchedMisfireBox(_schedule.getMisfireInstructionLocalized(_schedule.getMisfireInstruction()),
                Schedule.getMisfireSimpleItems()));

        // schedMisfireByLB reuses the cron box for an "ADVANCED" interval unit (case-insensitive).
        // Any other unit, including null, reuses the simple box.
        if ("ADVANCED".equalsIgnoreCase(_schedule.getIntervalUnit())) {
            model.put("schedMisfireByLB", model.get("schedMisfireCronByLB"));
        } else {
            model.put("schedMisfireByLB", model.get("schedMisfireSimpleByLB"));
        }

        return model;
    }

    /** The refusals the schedule service puts in the model (a list), as one message. */
    private static String validationErrors(final Map model) {
        // commons-lang join returns null for a missing list and "" for an empty one; callers treat
        // both as "no errors". Two refusals become "a<br>b".
        return StringUtils.join((List) model.get("VALIDATION_ERRORS"), "<br>");
    }

    /** The schedule form again, with the refusal message. */
    private ModelAndView formViewWithErrors(final HttpServletRequest request, final Schedule form, final BindException errors, final String errorMsg)
            throws CommandExecutionException {
        // Rejected with a null error code, so the message is recorded as a global error's default
        // text.
        errors.reject(null, errorMsg);
        final ModelAndView mav = new ModelAndView();
        mav.setViewName(getFormView());
        // Reference data goes in first and the binding model after, so on a key clash the error
        // entries win.
        mav.addAllObjects(referenceData(request, form, errors));
        mav.addAllObjects(errors.getModel());
        return mav;
    }

    /**
     * Saves an edited schedule. On success it logs a user event, sends a notice and, when the name
     * changed, removes the schedule stored under the original name.
     */
    public ModelAndView editSched(final HttpServletRequest request, final HttpServletResponse response, final Schedule form, final BindException errors)
            throws CommandExecutionException {

        Map model = new HashMap();

        // Converts the localized run-on label back to its stored form through getRunOnServerCore;
        // this reverses the swap in formBackingObject.
        form.setRunOnServer(form.getRunOnServerCore(form.getRunOnServer()));
        form.setLastModBy(getUserName(request));

        model = scheduleService.modifySchedule(model, form, LocaleContextHolder.getLocale());

        final String errorMsg = validationErrors(model);

        // Any refusal returns to the form before anything is logged, noticed or removed.
        if (errorMsg != null && errorMsg.length() > 0) {
            Log.error(getClass(), "Failed. Errors found while trying to edit schedule");
            return formViewWithErrors(request, form, errors, errorMsg);
        }

        try {
            // The event type attribute exists only during the logging call, because finally
            // removes it. A logging failure is noted at info level and does not undo the save.
            request.setAttribute("USEREVENTTYPE", "EDITSCHED");
            WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder.getLocale(), null, form);
        } catch (final Throwable th) {
            Log.info(getClass(), "Error logging user event for:" + form);
        } finally {
            request.removeAttribute("USEREVENTTYPE");
        }

        msger.INFO(LocalizedText.getLocalizedString("SCHED_SAVED", LocaleContextHolder.getLocale()),
                "Success. Schedule " + form.getName() + " was successfully modified. ");

        // Drops the "_schedule" session attribute once the save succeeds.
        request.getSession().removeAttribute("_schedule");

        // Handle name change on a schedule...
        String origScheduleKey = (String) request.getAttribute("SCHED");
        // Don't delete the original schedule key if error.
        if ((errorMsg == null || errorMsg.isEmpty()) && origScheduleKey != null) {
            // The fourth "/" segment of the original key is taken as the old name; "x/y/z/nightly"
            // yields "nightly". Keys with fewer than four segments skip the rename cleanup.
            String[] splits = origScheduleKey.split("/");
            if (splits.length > 3) {
                String originalScheduelName = splits[3];
                if (originalScheduelName != null && !originalScheduelName.equals(form.getName())) {

                    // Delete the old schedule.
                    Schedule origSchedule = new Schedule();
                    // The old schedule is identified by the form's account and group plus the old
                    // name. The map returned by the removal is not inspected.
                    origSchedule.setAccountName(form.getAccountName());
                    origSchedule.setWfGroup(form.getWfGroup());
                    origSchedule.setName(originalScheduelName);

                    if (origSchedule != null) {
                        scheduleService.removeSchedule(new HashMap(), origSchedule, LocaleContextHolder.getLocale());
                    }
                }

            }
        }

        return new ModelAndView(getSuccessView());
    }

    /**
     * Deletes the schedule named by the SCHED key. The service's copy is removed, not the
     * submitted form. When no schedule is found, nothing is removed or logged, but the deleted
     * notice is still sent.
     */
    public ModelAndView delSched(final HttpServletRequest request, final HttpServletResponse response, final Schedule form, final BindException errors)
            throws CommandExecutionException {

        Map model = new HashMap();

        final String scheduleKey = (String) request.getAttribute("SCHED");
        final ScheduleKey sk = new ScheduleKey(scheduleKey);
        final Account _account = new Account();
        _account.setAccountName(sk.getAccountName());

        model = scheduleService.getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());

        final Schedule sched = (Schedule) model.get("SCHEDULE_MODEL");

        if (sched != null) {
            // Clearing the map means any VALIDATION_ERRORS read next come only from the removal
            // call.
            model.clear();

            sched.setLastModBy(getUserName(request));

            model = scheduleService.removeSchedule(model, sched, LocaleContextHolder.getLocale());

            final String errorMsg = validationErrors(model);

            if (errorMsg != null && errorMsg.length() > 0) {
                Log.error(getClass(), "Failed. Errors found while trying to delete schedule");
                return formViewWithErrors(request, form, errors, errorMsg);
            }

            try {
                request.setAttribute("USEREVENTTYPE", "DELSCHED");
                WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder.getLocale(), null, form);
            } catch (final Throwable th) {
                Log.info(getClass(), "Error logging user event for:" + form);
            } finally {
                request.removeAttribute("USEREVENTTYPE");
            }
        }

        // The notice names form.getName(), the submitted form's name, not the loaded schedule's.
        msger.INFO(LocalizedText.getLocalizedString("SCHED_DELETED", LocaleContextHolder.getLocale()),
                "Success. Schedule " + form.getName() + " was successfully deleted. ");

        return new ModelAndView(getSuccessView());
    }

    /**
     * Creates a schedule after checking that no schedule with the same account, group and
     * lowercased name exists.
     */
    public ModelAndView newSched(final HttpServletRequest request, final HttpServletResponse response, final Schedule form, final BindException errors)
            throws CommandExecutionException {

        Map model = new HashMap();

        final Account _account = new Account();
        _account.setAccountName(form.getAccountName());

        try {

            String wfGroup = form.getWfGroup();

            if (wfGroup != null) {
                // A "account/group" value is cut to its group part only when it has exactly two
                // segments. "acme/daily" becomes "daily", while "a/b/c" is kept whole.
                final String[] splitGroup = wfGroup.split("/");
                if (splitGroup.length == 2) {
                    wfGroup = splitGroup[1];
                    form.setWfGroup(wfGroup);
                }
            }

            form.setRunOnServer(form.getRunOnServerCore(form.getRunOnServer()));

            // Names are lowercased before both the existence check and the save, so "Nightly"
            // collides with "nightly". A null name becomes "".
            form.setName(form.getName() != null ? form.getName().toLowerCase() : "");

            // This lookup and the save use the session locale from sessionMgr, while the other
            // handlers use LocaleContextHolder.
            model = scheduleService.getSchedule(model, _account, form.getName(), wfGroup, sessionMgr.getSessionLocale(request));

            final Schedule sched = (Schedule) model.get("SCHEDULE_MODEL");

            // A found schedule re-renders the form with the already-exists message. This does the
            // same steps as formViewWithErrors.
            if (sched != null) {
                Log.error(getClass(), "Failed. Schedule already exists");
                errors.reject(null, LocalizedText.getLocalizedString("SCHEDULE_NAME_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
                final ModelAndView mav = new ModelAndView();
                mav.setViewName(getFormView());
                mav.addAllObjects(referenceData(request, form, errors));
                mav.addAllObjects(errors.getModel());
                return mav;
            }

            form.setLastModBy(getUserName(request));

            model = scheduleService.addSchedule(model, form, sessionMgr.getSessionLocale(request));

            final String errorMsg = validationErrors(model);
            if (errorMsg != null && errorMsg.length() > 0) {
                return formViewWithErrors(request, form, errors, errorMsg);
            }

        } catch (final Throwable th) {
            // Any Throwable, including service failures, is only printed, and control continues to
            // the success notice below.
            th.printStackTrace();
        }

        msger.INFO(LocalizedText.getLocalizedString("SCHED_SAVED", LocaleContextHolder.getLocale()),
                "Success. Schedule " + form.getName() + " was successfully created. ");

        request.getSession().removeAttribute("_schedule");
        return new ModelAndView(getSuccessView());
    }

    /**
     * Lists schedules for all of the session's accounts, filtered and sorted by request
     * attributes, and adds the group-by box to the model.
     */
    public ModelAndView viewScheds(final HttpServletRequest request, final HttpServletResponse response, final Schedule form, final BindException errors)
            throws CommandExecutionException {

        Map model = new HashMap();
        final String mode = (String) request.getAttribute("MODE");

        String accountName = null;
        final User _user = (User) sessionMgr.getUser(request);
        String accountSId;
        String accOption;

        String accountId = (String) sessionMgr.getAccountOption(request);

        if (accountId != null && accountId.length() > 0) {
            // Any exception from the account lookup is ignored, and accountName then stays null.
            try {
                final Account _account = groupService.getSinAccWithDependants(_user, accountId, "ALL", LocaleContextHolder.getLocale());

                if (_account != null && _account.getAccountName() != null) {
                    accountName = _account.getAccountName();
                }
            } catch (final Exception e) {
            }
        }

        accountSId = "";
        accOption = "";

        final String groupBy = (String) request.getAttribute("SCHED_GROUP_BY");
        final String wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");
        String status = (String) request.getAttribute("SCHEDULE_STATUS");
        String sort = (String) request.getAttribute("SCHEDULE_SORT");

        // A missing or empty status means "SCHEDULE_ACTIVE". Sort falls back to "gA" only when it
        // is null, so an empty sort is passed through.
        if (status == null || status.length() == 0) {
            status = "SCHEDULE_ACTIVE";
        }

        if (sort == null) {
            sort = "gA";
        }

        try {
            // A failure here is swallowed, and the view gets only the group-by box.
            model = scheduleService.getSchedules(model, (ArrayList<Account>) sessionMgr.getAccountRefs(request), wfGroup, status, sort, sessionMgr.getSessionLocale(request));
        } catch (final Throwable th) {
        }

        model.put("schedGrpByLB", lbInputUtil.listSchedLstGrpByBox(groupBy));

        return new ModelAndView(getSuccessView(), model);
    }

    /**
     * Enables or disables the schedule named by SCHED according to MODE, then redirects to the
     * list with its filter parameters encrypted.
     */
    public ModelAndView chngStatus(final HttpServletRequest request, final HttpServletResponse response, final Schedule form, final BindException errors)
            throws CommandExecutionException {

        Map model = new HashMap();
        final String mode = (String) request.getAttribute("MODE");
        final String scheduleKey = (String) request.getAttribute("SCHED");
        final String groupBy = (String) request.getAttribute("SCHED_GROUP_BY");
        final String wfGroup = (String) request.getAttribute("WORKFLOW_GROUP");
        final String status = (String) request.getAttribute("SCHEDULE_STATUS");
        final String sort = (String) request.getAttribute("SCHEDULE_SORT");
        final ScheduleKey sk = new ScheduleKey(scheduleKey);
        final Account _account = new Account();
        _account.setAccountName(sk.getAccountName());

        model = scheduleService.getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());

        Schedule sched = (Schedule) model.get("SCHEDULE_MODEL");

        // Only the exact values "ENABLE" and "DISABLE" change the status; any other mode skips
        // straight to the notices.
        if (sched != null && mode != null && ("DISABLE".equals(mode) || "ENABLE".equals(mode))) {

            model = scheduleService.setStatusForSchedule(model, sched, StringUtils.equals(mode, "ENABLE"), LocaleContextHolder.getLocale());

            try {
                // The schedule is reloaded so the logged event carries its state after the change;
                // a failure here only skips the logging.
                model = scheduleService.getSchedule(model, _account, sk.getScheduleName(), sk.getWorkflowGroup(), LocaleContextHolder.getLocale());
                sched = (Schedule) model.get("SCHEDULE_MODEL");

                WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder.getLocale(), null, sched);
            } catch (final Throwable th) {
                Log.info(getClass(), "Error logging user event for:" + sched);
            }
        }

        final String errorMsg = validationErrors(model);

        if (errorMsg != null && errorMsg.length() > 0) {
            // An error notice does not stop the success notice that follows, so both can be sent.
            msger.ERR(errorMsg, "Failed. Errors found while trying to change schedules status");
        }

        // Any mode other than "ENABLE", including null, produces the disabled notice. The form
        // name fills the {0} placeholder of the localized text.
        if (StringUtils.equals(mode, "ENABLE")) {
            msger.INFO(
                    MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_ENABLED", LocaleContextHolder.getLocale()), form.getName()),
                    "Success. Schedule " + form.getName() + " was successfully enabled ");

        } else {
            msger.INFO(
                    MessageFormat.format(LocalizedText.getLocalizedString("SCHED_NM_DISABLED", LocaleContextHolder.getLocale()), form.getName()),
                    "Success. Schedule " + form.getName() + " was successfully disabled ");

        }

        // Rebuilt from the request attributes. String concatenation turns a missing one into the
        // text "null", for example "SCHED_GROUP_BY=null".
        final String paramStr = "SCHED_GROUP_BY=" + groupBy + "&WORKFLOW_GROUP=" + wfGroup + "&SCHEDULE_STATUS=" + status + "&SCHEDULE_SORT=" + sort;

        QueryCrypt.getInstance();

        // The false flag makes the redirect non-context-relative, so the path is used exactly as
        // built with the "/bridgegate/" prefix.
        return new ModelAndView(new RedirectView("/bridgegate/" + getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr), false));

    }

    @Override
    protected boolean isFormSubmission(final HttpServletRequest request) {

        boolean retVal = false;

        final String reqAction = request.getRequestURI();

        final String mode = (String) request.getAttribute("MODE");

        if ("/bridgegate/ops/schedadmin/sched/chngstat".equals(reqAction)) {
            retVal = true;

        } else if ("/bridgegate/ops/schedadmin/sched/del".equals(reqAction)) {
            retVal = true;

        } else {
            retVal = "POST".equals(request.getMethod());
        }

        return retVal;
    }

    /**
     * Resolves the editor's name by trying, in order, the session user, a non-empty USER_NAME
     * request attribute and a non-empty USER_NAME session attribute, falling back to "Unknown". An
     * exception is logged and the name resolved so far is returned.
     */
    private String getUserName(final HttpServletRequest request) {

        String userName = "Unknown";

        try {

            final User _user = (User) sessionMgr.getUser(request);

            if (_user != null && _user.getUserName() != null) {
                userName = _user.getUserName();
            } else {
                if (request.getAttribute("USER_NAME") != null && !((String) request.getAttribute("USER_NAME")).isEmpty()) {
                    userName = (String) request.getAttribute("USER_NAME");
                } else {
                    if (request.getSession().getAttribute("USER_NAME") != null && !((String) request.getSession().getAttribute("USER_NAME")).isEmpty()) {
                        userName = (String) request.getSession().getAttribute("USER_NAME");
                    }
                }
            }
        }

        catch (final Throwable th) {
            Log.error(getClass(), "Error:" + th.getMessage());
        }

        return userName;
    }
}
