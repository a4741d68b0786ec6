/*
 * Static helpers for the web layer. They turn a schedule, service, BAM rule, workflow or workflow
 * item change into a localized message and store it as a user event. They also pause or resume
 * reprocessing of queued workflows through the QOSManager singleton, detect cloud requests by URI
 * prefix, render strings as a JSON array, and keep the session's latest service pack entry up to
 * date. logUserEvent builds the message and passes it to saveUserEvent, which persists it;
 * failures inside both are caught and logged at debug level.
 */
package com.norsalor.bridgegate.web4.util;

import com.google.common.base.Joiner;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.bridgegate.web4.support.svc.SupportServiceImpl;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class WebUtil {
    public WebUtil() {}
    /**
     * Extract the host address from a URL string
     */
    public String ExtractAddrFromUrl(String oUrl)
    {
        oUrl = oUrl.replaceFirst("http://", "");
        oUrl = oUrl.replaceFirst("https://", "");

        String[] ports = oUrl.split(":");

        // split drops trailing empty strings, so input made only of colons yields an empty array;
        // in that case the guard leaves the string unchanged.
        if(ports.length > 0)
        {
            oUrl = ports[0];
        }

        String[] paths = oUrl.split("/");

        if(paths.length > 0)
        {
            oUrl = paths[0];
        }

        return(oUrl);
    }

    /**
     * Overload with no BAM rule, so the rule branch of the full method is never taken.
     */
    public static void logUserEvent(Workflow workflow,IWorkflowItem wfItem,SessionManager sessionMgr,
                                    HttpServletRequest request,Locale locale,Service service,
                                    Schedule schedule) throws CommandExecutionException {
        logUserEvent(workflow,wfItem,sessionMgr,request,locale,service,schedule,null);
    }
    /**
     * Picks at most one event source in the priority order schedule, service, BAM rule, then
     * workflow or item. It chooses a localized template, fills the placeholders in order, and
     * saves only when a template was chosen. userEventType starts as the workflow prefix and
     * changes only for schedules and BAM rules, so service events are stored under the workflow
     * type.
     */
    public static void logUserEvent(Workflow workflow,IWorkflowItem wfItem,SessionManager sessionMgr,
                                    HttpServletRequest request,Locale locale,Service service,
                                    Schedule schedule,Rule bamRule) throws CommandExecutionException {
        String userEventAction = null;
        // The USEREVENTTYPE request attribute is only read in the schedule branch, where it
        // selects the system-edit, edit or delete message.
        if (request != null) {
            if (request.getAttribute("USEREVENTTYPE") != null) {
                userEventAction = (String) request.getAttribute("USEREVENTTYPE");
            }
        }

        // The user and account lookups run before the try block, so exceptions from them reach the
        // caller instead of being logged.
        User user = (User)sessionMgr.getUser(request);
        Account account = new Account();

        //get account
        ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);

        // The event is tied to an account only when the session holds exactly one account
        // reference; with none or several, a new blank Account supplies the id.
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }

        try {

            //init the UserEvent Type

            String userEventType = "WORKFLOW_UPDATE_HISTORY_";
            DynamicText dt = null;

            if (schedule != null) {

                userEventType = "SCHEDULE_UPDATE_HISTORY_";

                // If an action is set but is none of the three known values, dt stays null and
                // nothing is saved.
                if (userEventAction != null) {
                    if ("EDITSYSSCHED".equalsIgnoreCase(userEventAction)) {
                        dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SYSSCHED_CHANGED_EVENT", locale));
                    } else if ("EDITSCHED".equalsIgnoreCase(userEventAction)) {
                        dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SCHED_CHANGED_EVENT", locale));
                    } else if ("DELSCHED".equalsIgnoreCase(userEventAction)) {
                        dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SCHED_DELETED_EVENT", locale));
                    }
                } else {
                    // With no action, the message reports the schedule's enabled state at the time
                    // of the call.
                    if (!schedule.isEnabled()) {
                        dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SCHED_DISABLED_EVENT", locale));
                    } else if (schedule.isEnabled()) {
                        dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SCHED_ENABLED_EVENT", locale));
                    }
                }

                if (dt != null) {
                    // Placeholders are filled in call order: user name, remote address/host,
                    // schedule name, schedule account; the template must expect them in this
                    // order.
                    dt.setNextPlaceHolder(user.getUserName());
                    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
                    dt.setNextPlaceHolder(schedule.getName());
                    dt.setNextPlaceHolder(schedule.getAccountName());
                }
            } else if (service != null) {
                // Service events also name the workflow's account, group and name, so workflow
                // must be non-null here. A null workflow throws inside the try, and the event is
                // dropped after a debug log.
                if (!service.isEnabled()) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SVC_DISABLED", locale));
                } else if (service.isEnabled()) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_SVC_ENABLED", locale));
                }

                if (dt != null) {
                    dt.setNextPlaceHolder(user.getUserName());
                    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
                    dt.setNextPlaceHolder(workflow.getWfGroup().getAccountName());
                    dt.setNextPlaceHolder(workflow.getWfGroup().getName());
                    dt.setNextPlaceHolder(workflow.getName());
                    dt.setNextPlaceHolder(service.getName());
                }
            } else if (bamRule != null) {
                userEventType = "BAM_RULE_UPDATE_HISTORY_";
                // The action type comes from the rule itself; any value outside the four known
                // ones leaves dt null and skips saving.
                if ("BAM_RULE_DISABLED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_DISABLED", locale));
                } else if ("BAM_RULE_ENABLED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_ENABLED", locale));
                } else if ("BAM_RULE_DELETED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_DELETED", locale));
                } else if ("BAM_RULE_MODIFIED".equalsIgnoreCase(bamRule.getPortalUserEventActionType())) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_BAM_RULE_MODIFIED", locale));
                }

                if (dt != null) {
                    dt.setNextPlaceHolder(user.getUserName());
                    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
                    dt.setNextPlaceHolder(bamRule.getMonitor_account());
                    dt.setNextPlaceHolder(bamRule.getMonitor_wf_group());
                    dt.setNextPlaceHolder(bamRule.getMonitor_workflow());
                    dt.setNextPlaceHolder(bamRule.getName());
                }
            } else {

                // With no item the workflow's own state is reported; with an item, the item's
                // state is reported instead. When workflow is null, no branch matches and nothing
                // is logged.
                if ((wfItem == null) && (workflow != null) && (!workflow.isEnabled())) {

                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WF_DISABLED", locale));
                } else if ((wfItem == null) && (workflow != null) && (workflow.isEnabled())) {

                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WF_ENABLED", locale));
                } else if ((workflow != null) && (wfItem != null) && (!wfItem.isEnabled())) {
                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WFITEM_DISABLED", locale));
                } else if ((workflow != null) && (wfItem != null) && (wfItem.isEnabled())) {

                    dt = new DynamicText(LocalizedText.getLocalizedString("FRG_WFITEM_ENABLED", locale));
                }

                if (dt != null) {
                    dt.setNextPlaceHolder(user.getUserName());
                    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

                    dt.setNextPlaceHolder(workflow.getWfGroup().getAccountName());
                    dt.setNextPlaceHolder(workflow.getWfGroup().getName());
                    dt.setNextPlaceHolder(workflow.getName());

                    // Only item events get a sixth placeholder, the item name; workflow events
                    // stop at five.
                    if ((workflow != null) && (wfItem != null)) {
                        dt.setNextPlaceHolder(wfItem.getName());
                    }
                }
            }

            if (dt != null) {
                saveUserEvent(account.getAccountId(), user.getId(), userEventType, dt.getText());
            }
        } catch (Exception e) {
            if (Log.isDebug(WebUtil.class)) {
                Log.debug(WebUtil.class," logUserEvent()",e);
            }
        }
    }

    /**
     * Persists one user event through the UserEventPersister singleton. Exceptions are caught and
     * logged at debug level, so the caller gets no sign of failure.
     */
    public static void saveUserEvent(String accountId, String userId,
                               String userEventType,String eventStr) {
        try {
            UserEvent userEvent = new UserEvent();
            userEvent.setAccountId(accountId);
            userEvent.setUserId(userId);
            userEvent.setType(userEventType);
            userEvent.setDescription(eventStr);

            UserEventPersister.getInstance().logEvent(userEvent,false);
        } catch (Exception e) {
            if (Log.isDebug(WebUtil.class)) {
                Log.debug(WebUtil.class," logEvent()",e);
            }
        }
    }
    /**
     * Asks the QOSManager to stop reprocessing, then polls every 100 ms until it reports that
     * reprocessing has ended. There is no time limit, so the caller blocks for as long as the flag
     * stays set; an interrupt ends the wait through the catch block.
     */
    public static void stopReprocessingQueuedWorkflows() {
        try {
            QOSManager.getInstance().stopReprocessingQueuedWorkflows();
            while (QOSManager.getInstance().isReprocessingQueuedWorkflows()) {
                Thread.sleep(100);
            }

        } catch(Exception e) {
            Log.debug(WebUtil.class,e.getMessage());
        }
    }

    /**
     * Mirror of the stop method: clears the stop request, then polls every 100 ms until the stop
     * flag reads false.
     */
    public static void allowReprocessQueuedWorkflows() {

        try {
            QOSManager.getInstance().allowReprocessQueuedWorkflows();
            while (QOSManager.getInstance().isStopReprocessingQueuedWorkflows()) {
                Thread.sleep(100);
            }
        } catch(Exception e) {
            Log.debug(WebUtil.class,e.getMessage());
        }
    }

    /**
     * Prefix match on the request URI, so any path starting with /cloud or /auth_cloud counts, for
     * example /cloud/x or /cloudy. A null request throws inside the try and gives false.
     */
    public static boolean isBGCloud(HttpServletRequest request) {
        boolean isCloud = false;

        try {
            isCloud = (request.getRequestURI() != null && (request.getRequestURI().startsWith("/cloud") ||
                    request.getRequestURI().startsWith("/auth_cloud")));
        } catch(Exception e) {
            Log.debug(WebUtil.class,e.getMessage());
        }

        return isCloud;
    }

    /**
     * Returns null for null input. Joiner puts quote-comma-quote between elements and the outer
     * quotes close the ends, so a and b become ["a","b"]. An empty iterable gives [], and so does
     * one holding a single empty string, since both join to an empty string. Guava's Joiner throws
     * NullPointerException on a null element.
     */
    public static String asJsonArray(Iterable<String> strings) {
        if (strings == null) {
            return null;
        }
        final String inner = Joiner.on("\",\"").join(strings);
        return inner.isEmpty() ? "[]" : "[\"" + inner + "\"]";
    }

    /**
     * For cloud requests the session entry is always removed. Otherwise the entry is set only when
     * a pack exists and both getLatest and getNewer are true, and it is removed in every other
     * case. If the lookup throws, the session is left as it was and the error is logged at info
     * level.
     */
    public static void checkForLatestServicePack(HttpServletRequest request,
                                                 SessionManager sessionMgr) {


        if (!isBGCloud(request)) {

            try {

                ServicePack latestServicePack = SupportServiceImpl.getLatestAvailableSP();

                if (latestServicePack != null && latestServicePack.getLatest() && latestServicePack.getNewer()) {
                    sessionMgr.setLatestServicePack(request,latestServicePack);
                } else {
                    sessionMgr.removeLatestServicePack(request);
                }
            } catch (Exception ex) {
                Log.info(WebUtil.class, "error checking latest service pack info: " + ex.getMessage());
            }
        } else {
            sessionMgr.removeLatestServicePack(request);
        }
    }
}
