/*
 * Builds and saves the BAM rule form. On a form submission the rule already in the session is
 * bound again; on any other request the form is rebuilt, either from the saved rule named by the
 * request attribute "rule" together with every row of its group, or as a new rule for the
 * session's first account. createRule and modifyRule both pass through saveRule, which writes the
 * one form object once per selected workflow, and both clear "_rule" afterwards so that the next
 * display starts fresh.
 */
package com.norsalor.bridgegate.web4.bam.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.bam.Rule;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.bam.svc.IBamService;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

/**
 * The BAM rule form: a new rule (createRule) or a changed rule group (modifyRule), checked by
 * BamFormValidator. The rule being edited, with the workflows and calendars its account offers,
 * is kept in the session as "_rule" (BamMgrController's getWfsAndCals changes its account). A
 * rule is saved as one row per monitored workflow, the rows sharing a group id.
 */
public class BamFormController extends ExtAbstractMultiFormController {

	private SessionManager sessionMgr;
	private IBamService bamService;
	private IScheduleService scheduleService;

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// The session copy is reused only while a submission is being bound, so opening the page
		// always reloads the rule and the account's lists.
		Rule rule = (Rule) request.getSession().getAttribute("_rule");
		if (isFormSubmission(request) && rule != null) {
			return rule;
		}
		rule = new Rule();
		String ruleId = (String) request.getAttribute("rule");
		// This reads a request attribute, not a parameter. A missing, non-numeric or unknown id
		// leaves saved null, and a new rule is started.
		Rule saved = (ruleId != null && TextUtil.isPositiveIntegralNumeric(ruleId))
				? BridgegatePersister.getInstance().getBamRuleById(Integer.parseInt(ruleId)) : null;
		if (saved != null) {
			rule = saved;
			StringBuilder wfIds = new StringBuilder();
			// The saved row only names one workflow, so the selection is rebuilt from every row of
			// its group.
			for (Rule row : ruleRows(saved)) {
				if (row.getMonitor_workflow() != null) {
					rule.addWorkflow(new WorkflowKey(row.getMonitor_account(), row.getMonitor_wf_group(), row.getMonitor_workflow()));
					// Builds the tree ids joined by "~", for example
					// "item/acct/grpA/wf1~item/acct/grpB/wf2" for two monitored workflows.
					wfIds.append(wfIds.length() > 0 ? "~" : "").append("item/").append(row.getMonitor_account()).append('/')
							.append(row.getMonitor_wf_group()).append('/').append(row.getMonitor_workflow());
				}
			}
			rule.setWfIds(wfIds.toString());
		} else {
			List<Account> accounts = (List<Account>) sessionMgr.getAccountRefs(request);
			// This needs the session to hold at least one account reference, because get(0) throws
			// on an empty list.
			rule.setMonitor_account(accounts.get(0).getAccountName());
			rule.setAccountName(rule.getMonitor_account());
		}
		String account = rule.getMonitor_account();
		// Both the available and the total lists are filled from separate calls for the same
		// account and locale; the same holds for the calendars below.
		rule.setWfsAvailList(bamService.getWorkflowsForAccountSorted(account, LocaleContextHolder.getLocale()));
		rule.setWfsAvailListTot(bamService.getWorkflowsForAccountSorted(account, LocaleContextHolder.getLocale()));
		rule.setCalsAvailList(scheduleService.getCalendars(account, LocaleContextHolder.getLocale()));
		rule.setCalsAvailListTot(scheduleService.getCalendars(account, LocaleContextHolder.getLocale()));
		request.getSession().setAttribute("_rule", rule);
		return rule;
	}

	/** The saved rows of the rule's group (the rule alone when it has no group). */
	private static List<Rule> ruleRows(Rule rule) throws Exception {
		// A group id above zero means the rule was saved as a group. Otherwise the rule's own row
		// is reloaded, and an unsaved rule with id 0 gives an empty list.
		if (rule.getGroup_id() > 0) {
			return BridgegatePersister.getInstance().getBamRulesByGroupId(rule.getGroup_id());
		}
		Rule row = rule.getId() > 0 ? BridgegatePersister.getInstance().getBamRuleById(rule.getId()) : null;
		return row != null ? Collections.singletonList(row) : new ArrayList<Rule>();
	}

	public ModelAndView createRule(HttpServletRequest request, HttpServletResponse response, Rule form, BindException errors) throws Exception {
		// Zeroing both ids makes saveRule treat every row as new and take the first row's id as
		// the group id.
		form.setId(0);
		form.setGroup_id(0);
		// There are no earlier rows to reuse or delete, and a null event type means no user event
		// is logged for a creation.
		saveRule(request, form, new ArrayList<Rule>(), null);
		request.getSession().removeAttribute("_rule");
		return new ModelAndView(getSuccessView());
	}

	public ModelAndView modifyRule(HttpServletRequest request, HttpServletResponse response, Rule form, BindException errors) throws Exception {
		// The form comes from the session with its group id, so the group's current rows are found
		// and matched against the new selection.
		saveRule(request, form, ruleRows(form), "BAM_RULE_MODIFIED");
		request.getSession().removeAttribute("_rule");
		return new ModelAndView(getSuccessView());
	}

	/**
	 * Saves one row per selected workflow (one row without workflow for the AS2 rules that take
	 * none), keeping the ids of the rows of the same workflow, and deletes the group's rows of
	 * workflows no longer selected. The first row's id becomes the group id of a new rule.
	 */
	private void saveRule(HttpServletRequest request, Rule form, List<Rule> oldRows, String eventType) throws Exception {
		BridgegatePersister persister = BridgegatePersister.getInstance();
		// Old rows are keyed "account/group/workflow". A row without a workflow gets the key
		// "acct/null/null", which matches the placeholder key added below for rules without
		// workflows.
		Map<String, Rule> old = new LinkedHashMap<String, Rule>();
		for (Rule r : oldRows) {
			old.put(r.getMonitor_account() + "/" + r.getMonitor_wf_group() + "/" + r.getMonitor_workflow(), r);
		}
		List<WorkflowKey> keys = new ArrayList<WorkflowKey>(form.getWorkflows());
		if (keys.isEmpty()) {
			// This single key with a null group and workflow gives the one row saved when no
			// workflow is selected.
			keys.add(new WorkflowKey(form.getMonitor_account(), null, null));
		}
		for (WorkflowKey k : keys) {
			form.setMonitor_account(k.getAccountName());
			form.setMonitor_wf_group(k.getWorkflowGroup());
			form.setMonitor_workflow(k.getWorkflowName());
			// Removing the match leaves in the map only the rows whose workflow is no longer
			// selected.
			Rule prev = old.remove(k.getAccountName() + "/" + k.getWorkflowGroup() + "/" + k.getWorkflowName());
			form.setId(prev != null ? prev.getId() : 0);
			// The same form object is saved once per workflow; only the monitored key fields and
			// the id change between saves.
			persister.saveBamRules(Collections.singletonList(form));
			// For the first row of a new rule, the id left on the form by the first save becomes
			// the group id, and the row is saved again to store it. Later rows already carry that
			// group id.
			if (form.getGroup_id() <= 0) {
				form.setGroup_id(form.getId());
				persister.saveBamRules(Collections.singletonList(form));
			}
			if (eventType != null) {
				// A failure while logging the event is only logged at info level, and the
				// remaining rows are still saved.
				try {
					form.setPortalUserEventActionType(eventType);
					WebUtil.logUserEvent(null, null, sessionMgr, request, LocaleContextHolder.getLocale(), null, null, form);
				} catch (Exception e) {
					Log.info(getClass(), "Error logging user event for:" + form.getName());
				}
			}
		}
		// Rows of deselected workflows are marked "DELETE" and passed to the persister in one
		// call; this list is empty when nothing was removed.
		for (Rule gone : old.values()) {
			gone.setStatus("DELETE");
		}
		persister.saveBamRules(new ArrayList<Rule>(old.values()));
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IBamService getBamService() {
		return bamService;
	}

	public void setBamService(IBamService bamService) {
		this.bamService = bamService;
	}

	public IScheduleService getScheduleService() {
		return scheduleService;
	}

	public void setScheduleService(IScheduleService scheduleService) {
		this.scheduleService = scheduleService;
	}
}
