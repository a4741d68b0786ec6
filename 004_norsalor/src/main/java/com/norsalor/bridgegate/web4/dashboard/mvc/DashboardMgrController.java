/*
 * Serves the dashboard page. connectDashboard puts the dashActive flag into a new model, reads the
 * session user, account option and account list from the injected SessionManager, and works out
 * which account name applies. It then renders the configured dashboardView with that model.
 * sessionMgr and dashboardView are set through their setters and must be in place before any
 * request is handled.
 */
package com.norsalor.bridgegate.web4.dashboard.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class DashboardMgrController extends ExtMultiActionController {

    private String dashboardView;
    private SessionManager sessionMgr;

    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public String getDashboardView() {
        return dashboardView;
    }

    public void setDashboardView(String dashboardView) {
        this.dashboardView = dashboardView;
    }

    public ModelAndView connectDashboard(final HttpServletRequest request, final HttpServletResponse response) throws CommandExecutionException {
        Map<String, Object> model = new HashMap();
        model.put("dashActive", true);
        User _sessionUser = (User) sessionMgr.getUser(request);
        String accOpt = (String) sessionMgr.getAccountOption(request);
        //unless all accounts are selected, use the first session account
        List<Account> sessionAccounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        // Any option other than ALL is replaced by the first session account's name, and that
        // includes null because StringUtils.equals is null-safe: option X with accounts [acctA,
        // acctB] gives acctA. An empty list leaves the option as it is. The list itself must be
        // non-null.
        if (!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) accOpt = sessionAccounts.get(0).getAccountName();

        String userKey = _sessionUser.getId() + "::" + _sessionUser.getUserName() + "::" + accOpt;
        return new ModelAndView(dashboardView, model);
    }

    public void afterPropertiesSet() throws Exception {
    }
}
