/*
 * Handles logout, the listing of auth services and a session-validity check for the web UI.
 * logoutSubmission reads the user and account data that SessionManager stored at login and records
 * a LOGOUT_HISTORY event through the group service. It then clears and invalidates the session and
 * leaves a localized "logged out" message in a fresh session for the success view. listAuthSvcs
 * passes the auth service list to its configured view. verifyActiveSession inspects the session
 * without creating one.
 */
package com.norsalor.bridgegate.web4.security.auth.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

public class AuthMgrController extends ExtMultiActionController {

    /**
     * Injected through the setter; logoutSubmission depends on it, while verifyActiveSession reads
     * the session directly.
     */
    private SessionManager sessionMgr;

    public IAuthService getAuthService() {
        return authService;
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    public String getListAuthSvcsView() {
        return listAuthSvcsView;
    }

    public void setListAuthSvcsView(String listAuthSvcsView) {
        this.listAuthSvcsView = listAuthSvcsView;
    }

    private IGroupService groupService;
    private String successView;

    private IAuthService authService;

    private String listAuthSvcsView;

    public String getSuccessView() {
        return successView;
    }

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
    }

    /**
     * Gathers the user name, user object and account option from the session before clearing it,
     * because removeSession and invalidateSession below discard them.
     */
    public ModelAndView logoutSubmission(HttpServletRequest request, HttpServletResponse response) {
        try {
            String userName = sessionMgr.getUserName(request);
            Log.debug(this.getClass(), "User logging out. User:" + userName);
            User user = (User) sessionMgr.getUser(request);
            String accOption = (String) sessionMgr.getAccountOption(request);
            String accntName = "";
            Account account = new Account();
            ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            // The stored account is used only when the list holds exactly one entry; otherwise an
            // empty Account is passed to the event log and the name comes from the lookup below.
            if (_accounts != null && _accounts.size() == 1) {
                account = _accounts.get(0);
            } else {
                account = new Account();
            }

            // Resolve the account name for the log entry
            if ("ALL".equalsIgnoreCase(accOption)) {
                accntName = "ALL";
            } else {
                accntName = account.getAccountName();
                if (account.getAccountId() != accOption) {
                    try {
                        String aName = AdminPersister.getAccountNameById(accOption);
                        if (aName != null && !aName.isEmpty()) {
                            accntName = aName;
                        }
                    } catch (Exception ignore) {}
                }
            }

            /*
             * Log for Logged out history
             */
            try {
                User tempUser = new User();
                tempUser.setUserName(userName);
                // Actually insert the user event entry
                groupService.logUserEvent(account, accOption, user, "LOGOUT_HISTORY", request,
                        LocaleContextHolder.getLocale());
                Log.info(this.getClass(), "Logged out. User "
                        + user.getUserName()
                        + " logged out from account_id " + accOption
                        + "  account_name " + accntName);
            } catch (Throwable th) {
                Log.info(this.getClass(), "unable to write Logged out userevent entry. error: " + th.getMessage());
            }
            // Attributes are removed before the session is invalidated. The getSession(true) call
            // below then creates a new session, so MSG_INFORM survives for the success view.
            sessionMgr.removeSession(request);
            sessionMgr.invalidateSession(request);
            request.getSession(true)
                    .setAttribute("MSG_INFORM",
                            LocalizedText.getLocalizedString("LOGGED_OUT", LocaleContextHolder.getLocale()));
        } catch (Exception ex) {
        }
        return new ModelAndView(this.getSuccessView());
    }

    /**
     * Lists the configured auth services.
     */
    public ModelAndView listAuthSvcs(final HttpServletRequest request, final HttpServletResponse response)
            throws CommandExecutionException {
        // The list from the auth service is exposed to the view under AUTH_SERVICES.
        final Map model = new HashMap();
        final List authSvcs = authService.viewAuthServices(LocaleContextHolder.getLocale());
        model.put("AUTH_SERVICES", authSvcs);
        return new ModelAndView(this.listAuthSvcsView, model);
    }

    /**
     * Uses getSession(false) so the check never creates a session. The result is true only when a
     * session exists and holds ACTIVE_USER_MODEL.
     */
    public boolean verifyActiveSession(HttpServletRequest request, HttpServletResponse response)
            throws CommandExecutionException {
        boolean isValidSession = true;
        if (request.getSession(false) == null) {
            isValidSession = false;

        } else if (((User) request.getSession(false).getAttribute("ACTIVE_USER_MODEL")) == null) {
            isValidSession = false;
        }

        return isValidSession;
    }
}
