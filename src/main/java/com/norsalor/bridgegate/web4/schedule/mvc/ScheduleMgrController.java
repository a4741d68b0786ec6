package com.norsalor.bridgegate.web4.schedule.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.quartz.impl.calendar.HolidayCalendar;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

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
	private String calFormView;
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

	/** A new calendar: the calendar form, empty; its POST saves it as editCal's does. */
	public ModelAndView newCal(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		return editCal(request, response);
	}

	/**
	 * The calendar form with calendar CAL of account accountName (the calendars' edit links); a POST
	 * saves the form as a holiday calendar (its description and the excluded dates, one yyyy-MM-dd
	 * a line) and shows the calendars.
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView editCal(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		String account = sessionAccount(request);
		String name = (String) request.getAttribute("CAL");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		if ("POST".equals(request.getMethod())) {
			HolidayCalendar cal = new HolidayCalendar();
			cal.setDescription((String) request.getAttribute("description"));
			try {
				for (String d : StringUtils.split(StringUtils.defaultString(request.getParameter("excludedDates")))) {
					cal.addExcludedDate(day.parse(d));
				}
			} catch (ParseException e) {
				throw new CommandExecutionException(LocalizedText.getLocalizedString("BOX_INVALID_DATE_FORMAT", LocaleContextHolder.getLocale()), e);
			}
			scheduleService.addOrReplaceCalendar(account, name, cal, LocaleContextHolder.getLocale());
			return new ModelAndView(new RedirectView("/bridgegate/" + calView, false));
		}
		Map model = new HashMap();
		model.put("ACCOUNTS", sessionMgr.getAccountRefs(request));
		model.put("accountName", account);
		model.put("CAL", name);
		org.quartz.Calendar cal = name != null ? scheduleService.getCalendar(account, name, LocaleContextHolder.getLocale()) : null;
		if (cal != null) {
			model.put("description", cal.getDescription());
		}
		if (cal instanceof HolidayCalendar) {
			List<String> days = new ArrayList<String>();
			for (Date d : ((HolidayCalendar) cal).getExcludedDates()) {
				days.add(day.format(d));
			}
			model.put("excludedDates", StringUtils.join(days, "\n"));
		}
		return new ModelAndView(calFormView, model);
	}

	/** Deletes calendar CAL of account accountName and shows the calendars. */
	public ModelAndView delCal(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		scheduleService.deleteCalendar(sessionAccount(request), (String) request.getAttribute("CAL"), LocaleContextHolder.getLocale());
		return new ModelAndView(new RedirectView("/bridgegate/" + calView, false));
	}

	/** The session's account named accountName, else the session's first account. */
	@SuppressWarnings("unchecked")
	private String sessionAccount(HttpServletRequest request) {
		List<Account> accounts = (List<Account>) sessionMgr.getAccountRefs(request);
		for (Account a : accounts) {
			if (a.getAccountName().equalsIgnoreCase((String) request.getAttribute("accountName"))) {
				return a.getAccountName();
			}
		}
		return accounts.get(0).getAccountName();
	}

	/** The scheduler tab: whether the scheduler runs (SCHEDULER_ACTIVE). */
	public ModelAndView showScheduler(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		return new ModelAndView(schedulerView, "SCHEDULER_ACTIVE", scheduleService.schedulerStatus(LocaleContextHolder.getLocale()));
	}

	/**
	 * The inbound and outbound queues of the session's accounts; a POST first takes the queued items
	 * of the chosen workflows (txnqueued, account/group/workflow) out of the queue.
	 */
	@SuppressWarnings("unchecked")
	public ModelAndView listQueues(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		ArrayList<Account> accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
		Map model = scheduleService.queManagerList(accounts, LocaleContextHolder.getLocale());
		String[] txnqueued = request.getParameterValues("txnqueued");
		if ("POST".equals(request.getMethod()) && txnqueued != null) {
			scheduleService.removeQueuedItems((User) sessionMgr.getUser(request), txnqueued, (Map) model.get("QUEUE_MAP"), LocaleContextHolder.getLocale());
			model = scheduleService.queManagerList(accounts, LocaleContextHolder.getLocale());
		}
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

	public void setCalFormView(String calFormView) {
		this.calFormView = calFormView;
	}

	public void setSchedulerView(String schedulerView) {
		this.schedulerView = schedulerView;
	}

	public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
		this.lbInputUtil = lbInputUtil;
	}
}
