/*
 * Before each Spring MVC handler runs, adjusts the session's active-account selection based on the
 * request URI, recomputes the session user's "Account Admin" right, and saves the user back into
 * the session. Some pages force the account option to ALL and lock it. A fixed set of pages
 * removes ALL and picks a single account. Every other page restores an option saved earlier, or
 * sets a default when none is chosen. The rights check uses the AID or UID passed with the
 * request, or else all of the session's account refs. preHandle returns true on every path, so it
 * updates state but does not stop the request itself.
 */
package com.norsalor.bridgegate.web4.security.filter;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.GroupHelper;
import com.norsalor.bridgegate.web4.security.group.mvc.GroupMgrController;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class RightsInterceptor extends HandlerInterceptorAdapter {

    private GroupHelper groupHelper;
    private SessionManager sessionMgr;
    private IGroupService groupService;
    private GroupMgrController groupMgrController;

    public GroupMgrController getGroupMgrController() {
        return groupMgrController;
    }

    public void setGroupMgrController(GroupMgrController groupMgrController) {
        this.groupMgrController = groupMgrController;
    }

    public IGroupService getGroupService() {
        return groupService;
    }

    public void setGroupService(IGroupService groupService) {
        this.groupService = groupService;
    }

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public GroupHelper getGroupHelper() {
        return groupHelper;
    }

    public void setGroupHelper(GroupHelper groupHelper) {
        this.groupHelper = groupHelper;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object object)
            throws Exception {
        // This user object is changed below and written back to the session at the end through
        // setUserSession.
        User _sessUser = (User) sessionMgr.getUser(request);
        // Cleared on every request; only the single-account branch sets it back to true, so the
        // flag applies only to those pages.
        sessionMgr.setRemoveAllOption(request, false);
        // URI checks use contains, so each pattern matches anywhere in the URI, not just as a
        // whole path segment.
        if (request.getRequestURI().contains("/admin/acc") || request.getRequestURI().contains("/admin/usr")) {
            setSessionForAccountMustBeALL(request, response);
        } else if (request.getRequestURI().contains("/ops/clouddrive")) {
            setSessionForAccountMustBeALL(request, response);
        } else if (request.getRequestURI().contains("/admin/usracc/userinteractions")
                || request.getRequestURI().contains("/admin/usracc/userinteractionslist")) {
            setSessionForAccountMustBeALL(request, response);
        } else if (!(request.getRequestURI().contains("admin/servmgmt/migwiz") || request.getRequestURI().contains("admin/repomgmt/tpform")
                || request.getRequestURI().contains("dashboard/treports") || request.getRequestURI().contains("bam/rules"))) {
            // A previous option was saved while visiting a forced-ALL or single-account page;
            // restore it, then clear it so it is restored only once.
            if (sessionMgr.getPrevAccOpt(request) != null) {
                sessionMgr.setAccChngStatus(request, null);
                groupMgrController.setActiveAccount(request, response, sessionMgr.getPrevAccOpt(request), false);
                sessionMgr.setPrevAccOpt(request, null);
            } else {
                String accOption = (String) sessionMgr.getAccountOption(request);
                if (accOption == null) {
                    // No option is chosen yet, so the user's portal account becomes the default.
                    groupMgrController.setActiveAccount(request, response, _sessUser.getPortalAccountIdToSelect(), true);
                }
                sessionMgr.setPrevAccOpt(request, null);
            }
        } else {
            // these pages need a single account, so the 'All' option is removed
            sessionMgr.setAccChngStatus(request, null);
            sessionMgr.setRemoveAllOption(request, true);
            String accOption = (String) sessionMgr.getAccountOption(request);
            String prevAccOption = sessionMgr.getPrevAccOpt(request);
            // Example: the option is ALL and the saved previous option is "A12", so A12 becomes
            // active; if the saved option is null or ALL, the user's portal account is used.
            if (accOption == null || accOption.equalsIgnoreCase("ALL")) {
                String accountIdToSet = _sessUser.getPortalAccountIdToSelect();
                if (prevAccOption != null && !prevAccOption.equalsIgnoreCase("ALL")) {
                    accountIdToSet = prevAccOption;
                }
                groupMgrController.setActiveAccount(request, response, accountIdToSet, true);
            }
            // The option is saved only if none is stored yet, so an earlier saved value survives
            // repeated visits to these pages; the option is read again after any change above.
            if (sessionMgr.getPrevAccOpt(request) == null) {
                sessionMgr.setPrevAccOpt(request, (String) sessionMgr.getAccountOption(request));
            }
        }
        // Request parameters take precedence, and request attributes of the same name are used
        // only when the parameter is absent.
        String reqUid = ServletRequestUtils.getStringParameter(request, "UID", null);
        String reqAid = ServletRequestUtils.getStringParameter(request, "AID", null);
        if(reqUid == null){
            reqUid = (String) request.getAttribute("UID");
        }
        if(reqAid == null){
            reqAid = (String) request.getAttribute("AID");
        }
        // if AID or UID is passed as a request parameter, user who requested the service should have the proper rights on requested account and user
        boolean isAccAdmin = false;
        // AID takes precedence over UID; when both are present only the account is checked.
        if (reqAid != null) {            
            isAccAdmin = groupHelper.isAccountAdmin(_sessUser, (ArrayList) sessionMgr.getAccountRefs(request), reqAid, LocaleContextHolder.getLocale());            
        } else if (reqUid != null) {
            User _user = groupService.getSingleUsr(reqUid, LocaleContextHolder.getLocale());
            if (_user != null) {
                List<Account> _accounts = _user.getAccounts();
                // Checks the session user against every account of the target user, with no
                // specific account id.
                isAccAdmin = groupHelper.isAccountAdmin(_sessUser, _accounts, null, LocaleContextHolder.getLocale());
                //Account admin can not administrate admin and account admins
                if (!_sessUser.hasRight("ADMIN_RIGHTS")) {
                    // Without ADMIN_RIGHTS, the session user cannot be account admin over a user
                    // who holds ADMIN_RIGHTS or the Account Admin right.
                    if (_user.hasRight("ADMIN_RIGHTS") || _user.hasRight("Account Admin")) {
                        isAccAdmin = false;
                    }
                }
            } else {
                if (!_sessUser.hasRight("ADMIN_RIGHTS")) {
                    isAccAdmin = false;
                }
            }
        } else {
            // No target was given, so the check runs against all account refs in the session.
            List<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
            isAccAdmin = groupHelper.isAccountAdmin(_sessUser, _accounts, null, LocaleContextHolder.getLocale());
        }
        // The right is written on every request, so a value left over from an earlier request is
        // always replaced.
        if (isAccAdmin) {
            _sessUser.setRight("Account Admin", true);
        } else {
            _sessUser.setRight("Account Admin", false);
        }
        // SAML groups are copied into "samlUsrGroups" only when non-empty; otherwise any attribute
        // already in the session is left unchanged.
        if(CollectionUtils.isNotEmpty( sessionMgr.getSAMLGroups(request))){
            request.getSession().setAttribute("samlUsrGroups", sessionMgr.getSAMLGroups(request));
        }
        // Saves the updated user together with the account refs and the account option as they
        // stand after the branch logic above.
        sessionMgr.setUserSession(request, _sessUser, sessionMgr.getAccountRefs(request), (String) sessionMgr.getAccountOption(request));
        return true;
    }

    /**
     * Locks the header's account selector, saves the current option once so a later page can
     * restore it, and switches the active account to ALL. Any exception is logged and not
     * rethrown, so preHandle continues.
     */
    public void setSessionForAccountMustBeALL(HttpServletRequest request, HttpServletResponse response) {
        try {
            // set disable to account option in header 
            sessionMgr.setAccChngStatus(request, "DISABLED");
            // update previous account option to current account option
            if (sessionMgr.getPrevAccOpt(request) == null) {
                sessionMgr.setPrevAccOpt(request, (String) sessionMgr.getAccountOption(request));
            }
            // set account option to All
            groupMgrController.setActiveAccount(request, response, "ALL", false);
        } catch (Exception ex) {
            Log.error(getClass(), "Error setting session manager values", ex);
        }
    }
}
