package com.norsalor.bridgegate.web4.schedule.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * The scheduler pages beside the schedule form: the calendars and queues of the session's accounts,
 * whether the scheduler runs, the queued and running schedules, a schedule's log, and switching all
 * schedules of an account on or off. The request's decrypted parameters (AID, SCHED, MODE, ...) are request attributes.
 */
public class ScheduleMgrController extends ExtMultiActionController {

	private SessionManager sessionMgr;
	private IScheduleService scheduleService;
	private Msger msger;
	private String queuesView;
	private String scheduleQueueView;
	private String scheduleLogView;
	private String listView;
	private String calView;
	private String schedulerView;
	private ListBoxInputUtil lbInputUtil;

	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * The schedules of the session's accounts (the schedules tab): those of WORKFLOW_GROUP (else
	 * all groups) with SCHEDULE_STATUS (else the active ones), in SCHEDULE_SORT order (else by group).
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView listScheds(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String status = (String) request.getAttribute("SCHEDULE_STATUS");
		String sort = (String) request.getAttribute("SCHEDULE_SORT");
		Map model = scheduleService.getSchedules(new HashMap(), (ArrayList<Account>) sessionMgr.getAccountRefs(request),
				(String) request.getAttribute("WORKFLOW_GROUP"), (status == null || status.length() == 0) ? "SCHEDULE_ACTIVE" : status,
				(sort == null) ? "gA" : sort, LocaleContextHolder.getLocale());
		model.put("schedGrpByLB", lbInputUtil.listSchedLstGrpByBox((String) request.getAttribute("SCHED_GROUP_BY")));
		return new ModelAndView(listView, model);
	}

	/** The calendars of the session's accounts (the calendars tab) as CALENDARS. */
	@SuppressWarnings("unchecked")
	public ModelAndView listCals(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		List<ScheduleCalendar> cals = new ArrayList<ScheduleCalendar>();
		for (Account account : (ArrayList<Account>) sessionMgr.getAccountRefs(request)) {
			cals.addAll(scheduleService.getCalendars(account.getAccountName(), LocaleContextHolder.getLocale()));
		}
		return new ModelAndView(calView, "CALENDARS", cals);
	}

	/** The scheduler tab: whether the scheduler runs (SCHEDULER_ACTIVE). */
	public ModelAndView showScheduler(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		return new ModelAndView(schedulerView, "SCHEDULER_ACTIVE", scheduleService.schedulerStatus(LocaleContextHolder.getLocale()));
	}

	/** The inbound and outbound queues of the session's accounts. */
	@SuppressWarnings("unchecked")
	public ModelAndView listQueues(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		ArrayList<Account> accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		Map model = scheduleService.queManagerList(accounts, LocaleContextHolder.getLocale());
		return new ModelAndView(queuesView, model);
	}

	/** The queued (MODE=SCHEDULED) or running (MODE=RUNNING) schedules. */
	public ModelAndView scheduleQueue(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String queueType = (String) request.getAttribute("MODE");
		Map model = scheduleService.getScheduleQueue(queueType == null ? "SCHEDULED" : queueType, LocaleContextHolder.getLocale());
		return new ModelAndView(scheduleQueueView, model);
	}

	/** The status log of the schedule SCHED of account AID. */
	public ModelAndView scheduleLog(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = scheduleService.getScheduleLog((String) request.getAttribute("AID"), (String) request.getAttribute("SCHED"),
				(String) request.getAttribute("ADMIN_SCHED"), (String) request.getAttribute("WORKFLOW_GROUP"), LocaleContextHolder.getLocale());
		return new ModelAndView(scheduleLogView, model);
	}

	/** Switches every schedule of account AID (of group WORKFLOW_GROUP) on or off as MODE says. */
	public ModelAndView chngAccountStatus(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		Map model = scheduleService.setStatusForAccountSchedules(new HashMap(), (String) request.getAttribute("MODE"),
				(String) request.getAttribute("WORKFLOW_GROUP"), (String) request.getAttribute("AID"), LocaleContextHolder.getLocale());
		String errorMsg = org.apache.commons.lang.StringUtils.join((java.util.List) model.get("VALIDATION_ERRORS"), "<br>");
		if (errorMsg != null && errorMsg.length() > 0) {
			msger.ERR(errorMsg, "Failed. Errors found while trying to change schedules status");
		}
		return new ModelAndView(listView, model);
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public IScheduleService getScheduleService() {
		return scheduleService;
	}

	public void setScheduleService(IScheduleService scheduleService) {
		this.scheduleService = scheduleService;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public void setQueuesView(String queuesView) {
		this.queuesView = queuesView;
	}

	public void setScheduleQueueView(String scheduleQueueView) {
		this.scheduleQueueView = scheduleQueueView;
	}

	public void setScheduleLogView(String scheduleLogView) {
		this.scheduleLogView = scheduleLogView;
	}

	public void setListView(String listView) {
		this.listView = listView;
	}

	public void setCalView(String calView) {
		this.calView = calView;
	}

	public void setSchedulerView(String schedulerView) {
		this.schedulerView = schedulerView;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}
}
