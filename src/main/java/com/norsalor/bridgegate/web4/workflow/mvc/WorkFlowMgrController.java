package com.norsalor.bridgegate.web4.workflow.mvc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Fills the workflow group and workflow select boxes of the console pages (transactions,
 * services, BAM rules, reports) for the accounts of the session. A group is keyed by its name
 * when an account is named and by "account/group" when none or "ALL" is (the services exec page's
 * trigger reads the account from it); a workflow is keyed by "account/group/workflow". The key
 * given as selected comes first.
 */
public class WorkFlowMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
	private ListBoxInputUtil lbInputUtil;

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ListBoxInputUtil getLbInputUtil() {
		return lbInputUtil;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}

	public void afterPropertiesSet() throws Exception {
	}

	/** The workflow groups of the account (null or "ALL": of the session's accounts), "ALL" first unless hidden. */
	public Map getWfItems(HttpServletRequest request, String accountName, String wfGroup, boolean hideAllOption) {
		return getWfItemsSel(request, accountName, wfGroup, hideAllOption, false);
	}

	/** As getWfItems; with addSelectOption a "SELECT" entry heads the list. */
	public Map getWfItemsSel(HttpServletRequest request, String accountName, String wfGroup, boolean hideAllOption,
			boolean addSelectOption) {
		ArrayList<String> names = new ArrayList<String>();
		List<String> accounts = accountNames(request, accountName);
		boolean oneAccount = !StringUtils.isBlank(accountName) && !"ALL".equals(accountName);
		for (String acc : accounts) {
			for (WorkflowGroup group : groups(acc)) {
				names.add(oneAccount ? group.getName() : acc + "/" + group.getName());
			}
		}
		return lbInputUtil.listDynWfGroupsBox(wfGroup, names, hideAllOption, addSelectOption);
	}

	/** The workflows of the group ("group" or "account/group") of the account, wkflw first. */
	public Map getWFsByWfgs(HttpServletRequest request, String accountName, String wfGroup, String wkflw,
			boolean hideAllOption) {
		ArrayList<String> names = new ArrayList<String>();
		String groupName = wfGroup;
		List<String> accounts;
		if (wfGroup != null && wfGroup.contains("/")) {
			accounts = Collections.singletonList(wfGroup.substring(0, wfGroup.indexOf('/')));
			groupName = wfGroup.substring(wfGroup.indexOf('/') + 1);
		} else {
			accounts = accountNames(request, accountName);
		}
		for (String acc : accounts) {
			for (WorkflowGroup group : groups(acc)) {
				if (StringUtils.isBlank(groupName) || "ALL".equals(groupName) || group.getName().equals(groupName)) {
					addWorkflows(names, acc, group);
				}
			}
		}
		return lbInputUtil.listDynWfsBox(wkflw, names, hideAllOption);
	}

	/** All workflows of the account (null or "ALL": of the session's accounts). */
	public Map getWFsByAcc(HttpServletRequest request, String accountName, boolean hideAllOption) {
		ArrayList<String> names = new ArrayList<String>();
		for (String acc : accountNames(request, accountName)) {
			for (WorkflowGroup group : groups(acc)) {
				addWorkflows(names, acc, group);
			}
		}
		return lbInputUtil.listDynWfsBox(null, names, hideAllOption);
	}

	private static void addWorkflows(List<String> names, String account, WorkflowGroup group) {
		List<String> wfNames = new ArrayList<String>();
		for (Workflow wf : group.getWorkFlowMap().values()) {
			wfNames.add(wf.getName());
		}
		Collections.sort(wfNames);
		for (String wfName : wfNames) {
			names.add(account + "/" + group.getName() + "/" + wfName);
		}
	}

	private static List<WorkflowGroup> groups(String account) {
		try {
			return BridgeGateController.getInstance().getWfGroupsByAccount(account);
		} catch (Exception e) {
			Log.debug(WorkFlowMgrController.class, " groups() error: ", e);
			return Collections.emptyList();
		}
	}

	/** The named account, or for none or "ALL" the accounts of the session. */
	@SuppressWarnings("unchecked")
	private List<String> accountNames(HttpServletRequest request, String accountName) {
		List<String> names = new ArrayList<String>();
		if (!StringUtils.isBlank(accountName) && !"ALL".equals(accountName)) {
			names.add(accountName);
			return names;
		}
		List<Account> accounts = (List<Account>) sessionMgr.getAccountRefs(request);
		if (accounts != null) {
			for (Account acc : accounts) {
				names.add(acc.getAccountName());
			}
		}
		return names;
	}
}
