/*
 * Declares the scheduling operations that ScheduleMgrController calls with the locale from
 * LocaleContextHolder. Only the two sorted schedule lookups take no locale, and most methods
 * signal failure with CommandExecutionException. The controller uses returned maps as page models
 * and reads keys from them, such as QUEUE_MAP from queManagerList and VALIDATION_ERRORS from
 * setStatusForAccountSchedules.
 */
package com.norsalor.bridgegate.web4.schedule.svc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The web console's schedule service: schedules, their calendars and queues, and the
 * scheduler of this server. A Map taken and given back is the page model the method fills.
 */
public interface IScheduleService {

	Map addSchedule(Map model, Schedule schedule, Locale locale) throws CommandExecutionException;

	Map getSchedule(Map model, Account account, String scheduleName, String wfGroup, Locale locale) throws CommandExecutionException;

	ArrayList<Schedule> getSchedulesForAccountSorted(String accountName) throws CommandExecutionException;

	ArrayList getSchedNamesForAccountSorted(String accountName) throws CommandExecutionException;

	/**
	 * The calendar form calls this only when a name is given, and it leaves the form's description
	 * and dates empty on a null result.
	 */
	org.quartz.Calendar getCalendar(String accountName, String calendarName, Locale locale) throws CommandExecutionException;

	/**
	 * editCal passes a HolidayCalendar built from the posted description and yyyy-MM-dd dates, and
	 * the name comes from the CAL attribute.
	 */
	void addOrReplaceCalendar(String accountName, String calendarName, org.quartz.Calendar cal, Locale locale) throws CommandExecutionException;

	boolean deleteCalendar(String accountName, String calendarName, Locale locale) throws CommandExecutionException;

	List<ScheduleCalendar> getCalendars(String accountName, Locale locale) throws CommandExecutionException;

	/**
	 * The controller passes SCHEDULE_ACTIVE when no status is given and gA when no sort is given.
	 */
	Map getSchedules(Map model, ArrayList<Account> _accounts, String wfGroup, String status, String sort, Locale locale) throws CommandExecutionException;

	List<String> getWfGroupNamesForAccountSorted(String accountName, Locale locale) throws CommandExecutionException;

	ArrayList getWorkflowsForAccountSorted(String accountName, Locale locale);

	Map getSystemSchedules(Map model, Locale locale) throws CommandExecutionException;

	Map modifySchedule(Map model, Schedule schedule, Locale locale) throws CommandExecutionException;

	boolean startBridgeGateScheduler(Locale locale) throws CommandExecutionException;

	boolean stopBridgeGateScheduler(Locale locale) throws CommandExecutionException;

	/**
	 * The returned model's VALIDATION_ERRORS list, joined with <br>, is what the controller hands
	 * to Msger.ERR.
	 */
	Map setStatusForAccountSchedules(Map model, String scheduleAction, String wfGroup, String selectedAccountName, Locale locale) throws CommandExecutionException;

	Map setStatusForSchedule(Map model, Schedule schedule, boolean status, Locale locale) throws CommandExecutionException;

	Map removeSchedule(Map model, Schedule schedule, Locale locale) throws CommandExecutionException;

	Map queManagerList(ArrayList<Account> accounts, Locale locale) throws CommandExecutionException;

	/**
	 * queueType is SCHEDULED for queued schedules and RUNNING for running ones, and the controller
	 * defaults to SCHEDULED.
	 */
	Map getScheduleQueue(String queueType, Locale locale) throws CommandExecutionException;

	Map dispScheduleProcess(ArrayList<Account> accounts, Map scheduleProcessMap, Locale locale) throws CommandExecutionException;

	Map getOutboundQueueByWf(String queueMapKey, Map queueMap, Locale locale) throws CommandExecutionException;

	Map getScheduleLog(String accountName, String scheduleKey, String isAdminSchedule, String wfGroup, Locale locale) throws CommandExecutionException;

	Map removeQueuedItem(User user, String transId, String wfItemId, Locale locale) throws CommandExecutionException;

	/**
	 * txnqueued holds account/group/workflow keys of the given queueMap, which is the QUEUE_MAP of
	 * an earlier queManagerList; the caller rebuilds the model afterwards so the page shows the
	 * shortened queues.
	 */
	Map removeQueuedItems(User user, String[] txnqueued, Map queueMap, Locale locale) throws CommandExecutionException;

	boolean schedulerStatus(Locale locale);

	List<ScheduleCalendar> getCalendarsForAllAccounts(Locale locale) throws CommandExecutionException;
}
