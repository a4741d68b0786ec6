package com.norsalor.bridgegate.ejb.scheduler;

import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleThread;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scheduler service of a server, as the console, the Workbench API and the cluster policy use
 * it: schedules (add, change, remove, enable), calendars, the queued and running schedule runs,
 * and starting or stopping the server's scheduler.
 */
public interface IScheduler {

	/** Saves a new schedule's template and registers it; "" or the error text. */
	String addSchedule(Schedule schedule) throws RemoteException;

	/** Saves a changed schedule's template and registers it again; "" or the error text. */
	String setSchedule(Schedule schedule) throws RemoteException;

	/** Deletes the schedule's template and its job; "" or the error text. */
	String removeSchedule(Schedule schedule) throws RemoteException;

	/** The schedule of the given one's account, group and name, with its run times; null when none. */
	Schedule getSchedule(Schedule schedule) throws RemoteException;

	/** Enables or disables the schedule and saves it; "" or the error text. */
	String setStatusForSchedule(Schedule schedule, boolean enabled) throws RemoteException;

	/** Enables or disables all schedules of the account (of one group when wfGroup is set); the errors. */
	ArrayList setStatusForAccountSchedules(String accountName, String wfGroup, boolean enabled) throws RemoteException;

	/** The account's schedules, sorted by name. */
	ArrayList getAccountScheduleNames(String accountName) throws RemoteException;

	/**
	 * The account's schedules by workflow group ("account/group" -> list), filtered by status
	 * ("SCHEDULE_ALL", "SCHEDULE_ACTIVE", "SCHEDULE_INACTIVE") and sorted by "NAME", "GROUP", "INTERVAL" or "NEXT"; with
	 * lengths, "MAXLENGTHS" holds the longest name, group and interval texts.
	 */
	HashMap getAccountSchedules(String accountName, String status, String sort, boolean withLengths, boolean allGroups) throws RemoteException;

	/** As getAccountSchedules, for one workflow group. */
	HashMap getWfGroupSchedules(String accountName, String wfGroup, String status, String sort, boolean withLengths) throws RemoteException;

	ArrayList<Schedule> getSystemSchedules() throws RemoteException;

	/** Reads all schedule templates again. */
	void refreshSchedules() throws RemoteException;

	List<ScheduleCalendar> getCalendars(String accountName) throws RemoteException;

	List<ScheduleCalendar> getCalendarsForAllAccounts() throws RemoteException;

	org.quartz.Calendar getCalendar(String accountName, String calendarName) throws RemoteException;

	void addOrReplaceCalendar(String accountName, String calendarName, org.quartz.Calendar calendar) throws RemoteException;

	boolean deleteCalendar(String accountName, String calendarName) throws RemoteException;

	/** The running schedule runs by schedule key. */
	Map<String, List<ScheduleThread>> getRunningSchedules() throws RemoteException;

	HashMap<String, List<ScheduleThread>> getRunningSchedulesMap() throws RemoteException;

	HashMap<String, List<ScheduleThread>> getQueuedSchedulesMap() throws RemoteException;

	/** The schedules of this server's scheduler by key string. */
	HashMap getScheduleMap() throws RemoteException;

	/** The workflows of the queued schedule runs by queue key. */
	HashMap getQueuedWorkflowsMap() throws RemoteException;

	/** Takes the queued run of the key out of the queue. */
	boolean removeQueuedWorkflows(String queueKey) throws RemoteException;

	void setBridgeGateSchedulerEnabled(boolean enabled) throws RemoteException;

	/** Starts this server's scheduler (when it is enabled). */
	void startBridgeGateScheduler() throws RemoteException;

	/** Disables and stops this server's scheduler. */
	void stopBridgeGateScheduler() throws RemoteException;

	/** Stops this server's scheduler, leaving it enabled (another server runs the cluster's). */
	void stopLocalBridgeGateScheduler() throws RemoteException;
}
