/*
 * Serves the reports page the same way the dashboard controller serves its page. reportsView puts
 * the dashActive flag into a new model, resolves the session user and the effective account option
 * through the injected SessionManager, and returns the configured view name with that model. A
 * WorkFlowMgrController is also injected and exposed through its getter.
 */
package com.norsalor.bridgegate.web4.dashboard.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.ModelAndView;

public class ReportsMgrController extends ExtMultiActionController {

    private String reportsView;
    private SessionManager sessionMgr;
    private WorkFlowMgrController wfMgrController;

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

    public String getReportsView() {
        return reportsView;
    }

    /**
     * The parameter is named dashboardView, but its value becomes the reports view name that
     * reportsView returns.
     */
    public void setReportsView(String dashboardView) {
        this.reportsView = dashboardView;
    }


    public ModelAndView reportsView(final HttpServletRequest request, final HttpServletResponse response) throws CommandExecutionException {
        Map<String, Object> model = new HashMap();
        model.put("dashActive", true);

        User _sessionUser = (User) sessionMgr.getUser(request);
        String accOpt = (String) sessionMgr.getAccountOption(request);
        //unless all accounts are selected, use the first session account
        List<Account> sessionAccounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        // ALL is the only option kept while session accounts exist; any other option becomes the
        // first account's name, e.g. option null with [acctA] gives acctA. With no session
        // accounts the option is left unchanged, null included.
        if (!StringUtils.equals(accOpt, "ALL") && sessionAccounts.size() > 0) accOpt = sessionAccounts.get(0).getAccountName();

        String userKey = _sessionUser.getId() + "::" + _sessionUser.getUserName() + "::" + accOpt;
        return new ModelAndView(reportsView, model);
    }


    public void afterPropertiesSet() throws Exception {
    }
}
