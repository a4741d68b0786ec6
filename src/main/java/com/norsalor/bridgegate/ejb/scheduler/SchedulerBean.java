/*
 * Serves scheduler requests for this server by passing them to the Scheduler singleton and the
 * schedule template store. Validation and save problems come back as localized error strings,
 * while a failure to get or start the scheduler comes back as a RemoteException. Writes go through
 * scheduler(), which may start the scheduler, while most reads use scheduler(false). A schedule is
 * first written to its store (a template file, or the system schedule table for the system
 * account) and only then registered with the scheduler, so a failed write leaves the scheduler
 * unchanged. The run maps and the start and stop calls go straight to Scheduler's static state and
 * the controller's enabled flag.
 */
package com.norsalor.bridgegate.ejb.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.util.log.Log;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local IScheduler: the scheduler service of this server over Scheduler and the schedule
 * templates. Errors of the schedule calls come back as text (LocalizedText keys); a failure of the
 * scheduler itself as a RemoteException, as callers on other servers expect.
 */
public class SchedulerBean implements IScheduler {

	/**
	 * One shared instance; the bean holds no fields of its own, so every caller reaches the same
	 * Scheduler through it.
	 */
	private static final SchedulerBean instance = new SchedulerBean();

	public static SchedulerBean getInstance() {
		return instance;
	}

	/**
	 * The write paths use this form, which passes true and so may start the scheduler when none is
	 * running.
	 */
	private Scheduler scheduler() throws RemoteException {
		return scheduler(true);
	}

	/** The scheduler; a read (start false) starts none on a server that does not run the schedules. */
	private Scheduler scheduler(boolean start) throws RemoteException {
		// Any RuntimeException from getting or starting the scheduler is wrapped, with the
		// original as its cause, in the checked RemoteException that the interface declares.
		try {
			return Scheduler.getInstance(start);
		} catch (RuntimeException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public String addSchedule(Schedule schedule) throws RemoteException {
		// Validation runs first, so a null or nameless schedule returns error text before the key
		// lookup below reads its fields.
		String err = validate(schedule);
		if (err != null) return err;
		// An existing schedule under the same key blocks the add, and nothing is written.
		Schedule existing = scheduler().getSchedule(schedule.getKey(), false);
		if (existing != null) {
			return LocalizedText.getLocalizedString("SCHEDULE_ALREADY_EXISTS") + " " + schedule.getName();
		}
		return save(schedule);
	}

	public String setSchedule(Schedule schedule) throws RemoteException {
		String err = validate(schedule);
		if (err != null) return err;
		// Unlike addSchedule, this does not check whether the schedule exists, so a schedule not
		// yet known is created here.
		return save(schedule);
	}

	private String validate(Schedule s) {
		// The name must be non-blank, so "  " fails after trim. For the account and group only
		// null is rejected, and an empty string passes.
		if (s == null || s.getName() == null || s.getName().trim().isEmpty()) {
			return LocalizedText.getLocalizedString("ERR_SCHEDULE_NAME_REQUIRED");
		}
		if (s.getAccountName() == null || s.getWfGroup() == null) {
			return LocalizedText.getLocalizedString("ERR_SCHEDULE_GROUP_REQUIRED");
		}
		return null;
	}

	private String save(Schedule schedule) throws RemoteException {
		try {
			// The account is matched against Schedule.SYSTEM_ACCOUNT without regard to case; those
			// schedules go to the database and the system list, all others to a template file and
			// the scheduler's schedule map.
			if (Schedule.SYSTEM_ACCOUNT.equalsIgnoreCase(schedule.getAccountName())) {
				// a system schedule is kept in bg_system_schedules, where the system schedules page and the next start read it
				BridgegatePersister.getInstance().saveSystemSchedule(schedule);
				scheduler().addSystemSchedule(schedule);
				return "";
			}
			// The template is written before putSchedule, so if writing throws, the scheduler is
			// not changed and the caught error comes back as text.
			ScheduleTemplateMaintenance.saveScheduleEx(schedule, null, true);
			scheduler().putSchedule(schedule);
			return "";
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			Log.error(getClass(), "Schedule " + schedule.getKeyString() + " could not be saved: " + e.getMessage(), e);
			return LocalizedText.getLocalizedString("ERR_SAVING_SCHEDULE_") + schedule.getKeyString() + " " + e.getMessage();
		}
	}

	public String removeSchedule(Schedule schedule) throws RemoteException {
		try {
			// The path is root/account/group/schedules folder/name, with each part lower-cased;
			// account Sales, group Orders and name Daily give .../sales/orders/<folder>/daily, to
			// which .json and .xml are added below.
			String base = BridgeGateController.getInstance().getAccountRootDir() + File.separator + schedule.getAccountName().toLowerCase() + File.separator
					+ schedule.getWfGroup().toLowerCase() + File.separator + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + File.separator + schedule.getName().toLowerCase();
			// Both file forms are tried; |= keeps the result true if either file existed, and the
			// second delete runs in every case.
			boolean deleted = new File(base + ".json").delete();
			deleted |= new File(base + ".xml").delete();
			// The scheduler entry is removed even when no file was found, so a schedule known only
			// to the scheduler is still dropped.
			boolean known = scheduler().removeSchedule(schedule.getKey());
			// The schedule is reported as not found only when neither a file nor a scheduler entry
			// existed.
			if (!deleted && !known) {
				return LocalizedText.getLocalizedString("ERR_SCHEDULE_NOT_FOUND") + " " + schedule.getKeyString();
			}
			return "";
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			Log.error(getClass(), "Schedule " + schedule.getKeyString() + " could not be removed: " + e.getMessage(), e);
			return LocalizedText.getLocalizedString("ERR_SAVING_SCHEDULE_") + schedule.getKeyString() + " " + e.getMessage();
		}
	}

	public Schedule getSchedule(Schedule schedule) throws RemoteException {
		// The lookup uses scheduler(false), so reading a schedule does not start the scheduler; an
		// unknown key gives null.
		return scheduler(false).getSchedule(schedule.getKey(), true);
	}

	public String setStatusForSchedule(Schedule schedule, boolean enabled) throws RemoteException {
		// The stored schedule is the one changed and saved; the argument supplies only the key
		// and, when it is set, the user recorded as last modifier.
		Schedule s = scheduler().getSchedule(schedule.getKey(), true);
		if (s == null) {
			return LocalizedText.getLocalizedString("ERR_SCHEDULE_NOT_FOUND") + " " + schedule.getKeyString();
		}
		s.setEnabled(enabled);
		if (schedule.getLastModBy() != null) s.setLastModBy(schedule.getLastModBy());
		// save registers the schedule again, so the scheduler sees the new enabled flag as well as
		// the stored copy.
		return save(s);
	}

	public ArrayList setStatusForAccountSchedules(String accountName, String wfGroup, boolean enabled) throws RemoteException {
		ArrayList errors = new ArrayList();
		for (Schedule s : scheduler().getSchedules()) {
			// The account is compared without regard to case, and a null wfGroup matches every
			// group. Schedules already in the requested state are skipped, so only real changes
			// are saved, and an empty list means no save failed.
			if (!s.getAccountName().equalsIgnoreCase(accountName) || (wfGroup != null && !s.getWfGroup().equalsIgnoreCase(wfGroup)) || s.isEnabled() == enabled) continue;
			String err = setStatusForSchedule(s, enabled);
			if (err != null && err.length() > 0) errors.add(err);
		}
		return errors;
	}

	public ArrayList getAccountScheduleNames(String accountName) throws RemoteException {
		ArrayList<Schedule> list = new ArrayList<Schedule>();
		for (Schedule s : scheduler(false).getSchedules()) {
			// Each match is added as s.clone() rather than as the scheduler's own object;
			// schedules without an account are skipped.
			if (s.getAccountName() != null && s.getAccountName().equalsIgnoreCase(accountName)) list.add((Schedule) s.clone());
		}
		list.sort(Comparator.comparing(Schedule::getName, String.CASE_INSENSITIVE_ORDER));
		return list;
	}

	public HashMap getAccountSchedules(String accountName, String status, String sort, boolean withLengths, boolean allGroups) throws RemoteException {
		return schedulesByGroup(accountName, null, status, sort, withLengths);
	}

	public HashMap getWfGroupSchedules(String accountName, String wfGroup, String status, String sort, boolean withLengths) throws RemoteException {
		return schedulesByGroup(accountName, wfGroup, status, sort, withLengths);
	}

	/**
	 * Builds one list per "account/group" key from the scheduler's schedules. Any status other
	 * than SCHEDULE_ACTIVE or SCHEDULE_INACTIVE, such as SCHEDULE_ALL or null, keeps both enabled
	 * and disabled schedules.
	 */
	private HashMap schedulesByGroup(String accountName, String wfGroup, String status, String sort, boolean withLengths) throws RemoteException {
		HashMap map = new HashMap();
		// The maxima are taken over the schedules that pass the filters, across all groups, so one
		// set of lengths fits every list in the map.
		int maxName = 0, maxGroup = 0, maxInterval = 0;
		for (Schedule s : scheduler(false).getSchedules()) {
			if (!s.getAccountName().equalsIgnoreCase(accountName)) continue;
			if (wfGroup != null && !s.getWfGroup().equalsIgnoreCase(wfGroup)) continue;
			if ("SCHEDULE_ACTIVE".equalsIgnoreCase(status) && !s.isEnabled()) continue;
			if ("SCHEDULE_INACTIVE".equalsIgnoreCase(status) && s.isEnabled()) continue;
			// The key keeps the schedule's own casing, so groups that differ only in case land in
			// separate lists.
			String key = s.getAccountName() + "/" + s.getWfGroup();
			ArrayList<Schedule> l = (ArrayList<Schedule>) map.computeIfAbsent(key, k -> new ArrayList<Schedule>());
			l.add((Schedule) s.clone());
			maxName = Math.max(maxName, s.getName().length());
			maxGroup = Math.max(maxGroup, s.getWfGroup().length());
			// The interval text is the quantity, a space and the unit; 15 and MINUTES give "15
			// MINUTES", which has length 10.
			maxInterval = Math.max(maxInterval, (s.getIntervalQty() + " " + s.getIntervalUnit()).length());
		}
		// Case-insensitive name order is the default sort and the tie-breaker for every other
		// sort; an unknown sort value leaves name order.
		Comparator<Schedule> cmp = Comparator.comparing(Schedule::getName, String.CASE_INSENSITIVE_ORDER);
		if ("GROUP".equalsIgnoreCase(sort)) {
			cmp = Comparator.comparing(Schedule::getWfGroup, String.CASE_INSENSITIVE_ORDER).thenComparing(cmp);
		} else if ("INTERVAL".equalsIgnoreCase(sort)) {
			// INTERVAL sorts by the unit's text first and then by quantity, so 5 HOURS comes
			// before 30 MINUTES because "HOURS" sorts before "MINUTES".
			cmp = Comparator.comparing((Schedule s) -> String.valueOf(s.getIntervalUnit())).thenComparingInt(Schedule::getIntervalQty).thenComparing(cmp);
		} else if ("NEXT".equalsIgnoreCase(sort)) {
			// Schedules with no next run time get Long.MAX_VALUE and so sort after all the others.
			cmp = Comparator.comparing((Schedule s) -> s.getNextRunTime() == null ? Long.MAX_VALUE : s.getNextRunTime().getTimeInMillis()).thenComparing(cmp);
		}
		for (Object l : map.values()) {
			((ArrayList<Schedule>) l).sort(cmp);
		}
		// The lengths share the map with the group lists under "MAXLENGTHS", in the order name,
		// group, interval, so code that walks the map has to skip that key.
		if (withLengths) {
			ArrayList lengths = new ArrayList();
			lengths.add(maxName);
			lengths.add(maxGroup);
			lengths.add(maxInterval);
			map.put("MAXLENGTHS", lengths);
		}
		return map;
	}

	public ArrayList<Schedule> getSystemSchedules() throws RemoteException {
		return new ArrayList<Schedule>(scheduler(false).getSystemSchedules());
	}

	public void refreshSchedules() throws RemoteException {
		// Only a scheduler that is already running is reloaded; calling scheduler() without this
		// check would start one on this server.
		if (Scheduler.isRunning()) { // a paused server, or one whose scheduler runs elsewhere, is not started here
			scheduler().refreshFromFileSystem(true);
		}
	}

	public List<ScheduleCalendar> getCalendars(String accountName) throws RemoteException {
		try {
			return scheduler(false).getCalendars(accountName);
		} catch (org.quartz.SchedulerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public List<ScheduleCalendar> getCalendarsForAllAccounts() throws RemoteException {
		// A null account asks getCalendars for the calendars of every account.
		return getCalendars(null);
	}

	public org.quartz.Calendar getCalendar(String accountName, String calendarName) throws RemoteException {
		try {
			return scheduler(false).getCalendar(accountName, calendarName);
		} catch (org.quartz.SchedulerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void addOrReplaceCalendar(String accountName, String calendarName, org.quartz.Calendar calendar) throws RemoteException {
		try {
			scheduler().addOrReplaceCalendar(accountName, calendarName, calendar);
		} catch (org.quartz.SchedulerException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public boolean deleteCalendar(String accountName, String calendarName) throws RemoteException {
		// Deleting uses scheduler(), so, like the other writes, it may start the scheduler.
		return scheduler().deleteCalendar(accountName, calendarName);
	}

	public Map<String, List<ScheduleThread>> getRunningSchedules() {
		return Scheduler.getRunningSchedules();
	}

	public HashMap<String, List<ScheduleThread>> getRunningSchedulesMap() {
		// The outer map is copied into a new HashMap, but the lists inside are the same objects
		// that Scheduler holds.
		return new HashMap<String, List<ScheduleThread>>(Scheduler.getRunningSchedules());
	}

	public HashMap<String, List<ScheduleThread>> getQueuedSchedulesMap() {
		return new HashMap<String, List<ScheduleThread>>(Scheduler.getQueuedSchedules());
	}

	public HashMap getScheduleMap() throws RemoteException {
		return scheduler(false).getScheduleMap();
	}

	public HashMap getQueuedWorkflowsMap() {
		return Scheduler.getQueuedWorkflows();
	}

	public boolean removeQueuedWorkflows(String queueKey) {
		return Scheduler.removeQueuedWorkflow(queueKey);
	}

	public void setBridgeGateSchedulerEnabled(boolean enabled) {
		BridgeGateController.setBridgeGateSchedulerEnabled(enabled);
	}

	public void startBridgeGateScheduler() throws RemoteException {
		// The server must be active first, and then the scheduler must be enabled and not
		// force-disabled; each failed check only logs a message and returns.
		if (!BridgeGateController.isServerActive()) {
			Log.info(getClass(), "The BridgeGate scheduler is not started: the server is not active");
			return;
		}
		if (!BridgeGateController.isBridgeGateSchedulerEnabled() || BridgeGateController.isBridgeGateSchedulerForceDisabled()) {
			Log.info(getClass(), "The BridgeGate scheduler is disabled on this server and is not started");
			return;
		}
		// scheduler() is called only for its effect of creating and starting the instance when
		// none is running.
		scheduler();
		Log.info(getClass(), "The BridgeGate scheduler is running since " + Calendar.getInstance().getTime());
	}

	public void stopBridgeGateScheduler() {
		// The enabled flag is cleared before the stop, so a later startBridgeGateScheduler does
		// nothing until the flag is set again.
		BridgeGateController.setBridgeGateSchedulerEnabled(false);
		Scheduler.stopInstance();
	}

	public void stopLocalBridgeGateScheduler() {
		// The enabled flag is left as it is, so this server's scheduler can be started again
		// later.
		Scheduler.stopInstance();
	}
}
