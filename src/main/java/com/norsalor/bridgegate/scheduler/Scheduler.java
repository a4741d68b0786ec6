package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The server's schedule engine on Quartz. It keeps the schedules read from the account templates
 * (ACCOUNT/GROUP/schedules/*.json|xml) and the system schedules in a cache by key string, and
 * registers each enabled one as a Quartz job (ScheduleJob) named by that key, with a trigger built
 * from the schedule's interval. Calendars are Quartz calendars named "account/calendar", kept as
 * files under ACCOUNT/calendars so they survive a restart. The queued and running ScheduleThreads
 * are tracked here for the console.
 */
public class Scheduler {

	public static final String SYSTEM_GROUP = "NONE";
	public static final String CALENDARS_FOLDER = "calendars";

	private static volatile Scheduler instance;

	private static final Map<String, List<ScheduleThread>> queuedSchedules = new ConcurrentHashMap<String, List<ScheduleThread>>();
	private static final Map<String, List<ScheduleThread>> runningSchedules = new ConcurrentHashMap<String, List<ScheduleThread>>();

	/** System tasks by system schedule name (e.g. "Data History Purge"). */
	private static final Map<String, Runnable> systemTasks = new ConcurrentHashMap<String, Runnable>();

	private final org.quartz.Scheduler quartz;
	private volatile boolean started;
	private final Map<String, Schedule> cache = new ConcurrentHashMap<String, Schedule>();
	private final Map<String, Schedule> systemSchedules = new ConcurrentHashMap<String, Schedule>();

	static {
		registerSystemTaskByClass("Data History Purge", "com.norsalor.oam.DatabaseDataHistoryPurger");
		for (String backup : new String[] { "Database Backup Administrative Tables", "Database Backup Current Transaction Tables", "Database Backup Transaction Tables" }) {
			registerSystemTask(backup, () -> Log.info(Scheduler.class, backup + ": " + new com.norsalor.oam.DatabaseBackup().execute(backup)));
		}
	}

	private Scheduler() throws SchedulerException {
		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", "BridgeGateScheduler");
		p.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		p.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		p.setProperty("org.quartz.threadPool.threadCount", "3");
		p.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		p.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
		quartz = new StdSchedulerFactory(p).getScheduler();
	}

	/** The running scheduler, started (with the schedules loaded) on first use. */
	public static Scheduler getInstance() {
		return getInstance(true);
	}

	/**
	 * The scheduler with the schedules loaded; Quartz starts only when asked (start-up, the load
	 * balancer, the saves). A read on a server that does not run the schedules (paused, or run by
	 * another member) gets them from the files in one not started, which a start replaces.
	 */
	public static Scheduler getInstance(boolean start) {
		Scheduler cur = instance;
		if (cur != null && !start && !cur.started) cur.refreshFromFileSystem(false); // the files as saved since
		if (cur == null || start && !cur.started) {
			synchronized (Scheduler.class) {
				if (start && instance != null && !instance.started) stopInstance(); // registered anew, as at start-up
				if (instance == null) {
					try {
						Scheduler s = new Scheduler();
						if (start) s.quartz.start();
						s.started = start;
						instance = s;
						s.loadCalendars();
						s.refreshFromFileSystem(false);
						s.loadSystemSchedules();
					} catch (SchedulerException e) {
						throw new IllegalStateException("The BridgeGate scheduler could not start: " + e.getMessage(), e);
					}
				}
			}
		}
		return cur != null && !start ? cur : instance; // a read keeps the one it refreshed while a start replaces it
	}

	/** Shuts Quartz down and forgets the schedules; the next getInstance starts anew. */
	public static synchronized void stopInstance() {
		Scheduler s = instance;
		instance = null;
		if (s != null) {
			try {
				s.quartz.shutdown(false);
			} catch (SchedulerException e) {
				Log.error(Scheduler.class, "Scheduler shutdown failed: " + e.getMessage(), e);
			}
			s.cache.clear();
		}
		queuedSchedules.clear();
	}

	public static boolean isRunning() {
		Scheduler s = instance;
		try {
			return s != null && s.quartz.isStarted() && !s.quartz.isShutdown() && !s.quartz.isInStandbyMode();
		} catch (SchedulerException e) {
			return false;
		}
	}

	/** Workflow runs of schedules queued or running now. */
	public static long getSchedulerThreadCount() {
		long n = 0;
		for (List<ScheduleThread> l : queuedSchedules.values()) n += l.size();
		for (List<ScheduleThread> l : runningSchedules.values()) n += l.size();
		return n;
	}

	// ---- queued / running runs ----

	public static void addQueuedSchedule(ScheduleThread thread) {
		add(queuedSchedules, thread);
	}

	static void removeQueuedSchedule(ScheduleThread thread) {
		remove(queuedSchedules, thread);
	}

	static void addRunningSchedule(ScheduleThread thread) {
		add(runningSchedules, thread);
	}

	static void removeRunningSchedule(ScheduleThread thread) {
		remove(runningSchedules, thread);
	}

	/** Whether a run of the schedule's workflow is running now. */
	static boolean isRunning(String scheduleKey, WorkflowKey wfKey) {
		List<ScheduleThread> l = runningSchedules.get(scheduleKey);
		if (l != null) {
			synchronized (l) {
				for (ScheduleThread t : l) {
					if (wfKey == null || wfKey.equals(t.getWfKey())) return true;
				}
			}
		}
		return false;
	}

	private static void add(Map<String, List<ScheduleThread>> map, ScheduleThread thread) {
		List<ScheduleThread> l = map.computeIfAbsent(thread.getSchedule().getKeyString(), k -> new ArrayList<ScheduleThread>());
		synchronized (l) {
			l.add(thread);
		}
	}

	private static void remove(Map<String, List<ScheduleThread>> map, ScheduleThread thread) {
		String key = thread.getSchedule().getKeyString();
		List<ScheduleThread> l = map.get(key);
		if (l != null) {
			synchronized (l) {
				l.remove(thread);
				if (l.isEmpty()) map.remove(key, l);
			}
		}
	}

	/** Copies of the queued runs by schedule key. */
	public static Map<String, List<ScheduleThread>> getQueuedSchedules() {
		return copy(queuedSchedules);
	}

	/** Copies of the running runs by schedule key. */
	public static Map<String, List<ScheduleThread>> getRunningSchedules() {
		return copy(runningSchedules);
	}

	private static Map<String, List<ScheduleThread>> copy(Map<String, List<ScheduleThread>> map) {
		Map<String, List<ScheduleThread>> out = new HashMap<String, List<ScheduleThread>>();
		for (Map.Entry<String, List<ScheduleThread>> e : map.entrySet()) {
			synchronized (e.getValue()) {
				if (!e.getValue().isEmpty()) out.put(e.getKey(), new ArrayList<ScheduleThread>(e.getValue()));
			}
		}
		return out;
	}

	/** The workflows of the queued runs by the runs' queue keys. */
	public static HashMap<String, com.norsalor.bridgegate.workflow.Workflow> getQueuedWorkflows() {
		HashMap<String, com.norsalor.bridgegate.workflow.Workflow> map = new HashMap<String, com.norsalor.bridgegate.workflow.Workflow>();
		for (List<ScheduleThread> l : getQueuedSchedules().values()) {
			for (ScheduleThread t : l) {
				WorkflowKey k = t.getWfKey();
				com.norsalor.bridgegate.workflow.Workflow wf = k == null ? null
						: BridgeGateController.getInstance().getWorkflowByName(k.getAccountName() != null ? k.getAccountName() : t.getSchedule().getAccountName(),
								k.getWorkflowGroup() != null ? k.getWorkflowGroup() : t.getSchedule().getWfGroup(), k.getWorkflowName());
				if (wf != null) map.put(t.getQueueKey(), wf);
			}
		}
		return map;
	}

	/** Takes the queued run of the queue key out of the queue; false when it is not queued. */
	public static boolean removeQueuedWorkflow(String queueKey) {
		for (List<ScheduleThread> l : getQueuedSchedules().values()) {
			for (ScheduleThread t : l) {
				if (t.getQueueKey().equals(queueKey)) {
					t.removeFromQueue();
					return true;
				}
			}
		}
		return false;
	}

	/** The cached user schedules by key string. */
	public HashMap<String, Schedule> getScheduleMap() {
		HashMap<String, Schedule> map = new HashMap<String, Schedule>();
		for (Schedule s : getSchedules()) map.put(s.getKeyString(), s);
		return map;
	}

	/** Notes a trigger's fire time on the cached schedule. */
	static void fired(JobKey key, Date fireTime, Date nextFireTime) {
		Scheduler s = instance;
		if (s == null) return;
		Schedule sched = s.cache.get(key.getName().toLowerCase());
		if (sched == null) sched = s.systemSchedules.get(key.getName().toLowerCase());
		if (sched != null) {
			sched.setLastRunTime(toCalendar(fireTime));
			sched.setNextRunTime(toCalendar(nextFireTime));
		}
	}

	// ---- schedules ----

	/** The cached schedule of the key (a copy when asked), null when there is none. */
	public Schedule getSchedule(ScheduleKey key, boolean copy) {
		Schedule s = cache.get(key.getKeyString().toLowerCase());
		if (s == null) s = systemSchedules.get(key.getKeyString().toLowerCase());
		if (s == null) return null;
		updateRunTimes(s);
		return copy ? (Schedule) s.clone() : s;
	}

	/** All cached user schedules, sorted by key. */
	public List<Schedule> getSchedules() {
		List<Schedule> list = new ArrayList<Schedule>(cache.values());
		list.sort((a, b) -> a.getKeyString().compareToIgnoreCase(b.getKeyString()));
		for (Schedule s : list) updateRunTimes(s);
		return list;
	}

	/** The system schedules with their last and next run times. */
	public List<Schedule> getSystemSchedules() {
		List<Schedule> list = new ArrayList<Schedule>(systemSchedules.values());
		list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (Schedule s : list) updateRunTimes(s);
		return list;
	}

	/** Registers (or replaces) a system schedule; it runs the system task of its name. */
	public void addSystemSchedule(Schedule sched) throws SchedulerException {
		sched.setAccountName(Schedule.SYSTEM_ACCOUNT);
		if (sched.getWfGroup() == null) sched.setWfGroup(SYSTEM_GROUP);
		sched.setSystemSchedule(true);
		systemSchedules.put(sched.getKeyString().toLowerCase(), sched);
		register(sched);
	}

	/** Registers the enabled system schedules the database holds (bg_system_schedules). */
	void loadSystemSchedules() {
		try {
			for (Schedule s : com.norsalor.bridgegate.db.BridgegatePersister.getInstance().getSystemSchedules()) {
				addSystemSchedule(s);
			}
			Log.debug(getClass(), "System schedules registered: " + systemSchedules.size());
		} catch (Exception e) {
			Log.warn(getClass(), "The system schedules could not be read: " + e.getMessage());
		}
	}

	/** Sets the task a system schedule (or the "run now" of the console) runs. */
	public static void registerSystemTask(String scheduleName, Runnable task) {
		systemTasks.put(scheduleName, task);
	}

	/** A system task that runs the named class's execute() (or main) when it can be loaded. */
	private static void registerSystemTaskByClass(final String scheduleName, final String className) {
		systemTasks.put(scheduleName, () -> {
			try {
				Class<?> c = Class.forName(className);
				Object task = c.getDeclaredConstructor().newInstance();
				Object result = c.getMethod("execute").invoke(task);
				Log.info(Scheduler.class, scheduleName + ": " + result);
			} catch (ReflectiveOperationException e) {
				Log.error(Scheduler.class, "System schedule " + scheduleName + " could not run " + className + ": " + e, e);
			}
		});
	}

	/**
	 * Adds or replaces the schedule in the cache and in Quartz: an enabled schedule gets its job
	 * and trigger, a disabled one has them removed.
	 */
	public void putSchedule(Schedule sched) throws SchedulerException {
		Schedule old = cache.put(sched.getKeyString().toLowerCase(), sched);
		if (old != null) {
			sched.setLastRunTime(sched.getLastRunTime() != null ? sched.getLastRunTime() : old.getLastRunTime());
			// the cache is keyed without case, Quartz jobs by the key as written: the replaced schedule's job goes too
			quartz.deleteJob(new JobKey(old.getKeyString()));
		}
		register(sched);
	}

	/** Removes the schedule from the cache and its job from Quartz. */
	public boolean removeSchedule(ScheduleKey key) throws SchedulerException {
		Schedule s = cache.remove(key.getKeyString().toLowerCase());
		quartz.deleteJob(new JobKey(key.getKeyString()));
		return s != null;
	}

	private void register(Schedule sched) throws SchedulerException {
		JobKey jobKey = new JobKey(sched.getKeyString());
		quartz.deleteJob(jobKey);
		if (!sched.isEnabled()) {
			sched.setNextRunTime(null);
			return;
		}
		Trigger trigger = buildTrigger(sched);
		if (trigger == null) {
			sched.setNextRunTime(null);
			return;
		}
		JobDetail job = JobBuilder.newJob(ScheduleJob.class).withIdentity(jobKey).storeDurably(false).build();
		try {
			quartz.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			// e.g. a trigger that will never fire (all its times lie in the past)
			Log.info(getClass(), "Schedule " + sched.getKeyString() + " not registered: " + e.getMessage());
		}
		updateRunTimes(sched);
	}

	private void updateRunTimes(Schedule sched) {
		try {
			Trigger t = quartz.getTrigger(new TriggerKey(sched.getKeyString()));
			if (t != null) {
				sched.setNextRunTime(toCalendar(t.getNextFireTime()));
				if (t.getPreviousFireTime() != null) sched.setLastRunTime(toCalendar(t.getPreviousFireTime()));
			}
		} catch (SchedulerException e) {
			Log.debug(getClass(), "No trigger for " + sched.getKeyString());
		}
	}

	/**
	 * The Quartz trigger of a schedule. ONCE fires at the start date/time; SECOND, MINUTE and HOUR
	 * repeat every quantity of units from the start; DAY repeats every quantity of days at the run
	 * time; WEEK fires at the run time on the included days; MONTH and YEAR fire on a day of the
	 * month (interval unit type 0, else a week-of-month weekday) every quantity of months/each year; ADVANCED uses the cron
	 * expression. The end date ends the trigger; the first calendar named excludes its times.
	 */
	Trigger buildTrigger(Schedule s) {
		Date start = startOf(s);
		String unit = s.getIntervalUnit() == null ? "ONCE" : s.getIntervalUnit().toUpperCase();
		int qty = Math.max(1, s.getIntervalQty());
		String misfire = s.getMisfireInstructionCore(s.getMisfireInstruction());
		// the units but ADVANCED are offered (and SCHEDULE_MISFIRE_DO_NOTHING gives them) the simple instructions: a RESCHEDULE_NEXT one skips the missed run
		String calMisfire = misfire != null && misfire.startsWith("MISFIRE_INSTRUCTION_RESCHEDULE_NEXT") ? "MISFIRE_INSTRUCTION_DO_NOTHING" : misfire;
		ScheduleBuilder<? extends Trigger> sb;
		switch (unit) {
		case "SECOND":
		case "MINUTE":
		case "HOUR": {
			SimpleScheduleBuilder b = SimpleScheduleBuilder.simpleSchedule().repeatForever();
			b = unit.equals("SECOND") ? b.withIntervalInSeconds(qty) : unit.equals("MINUTE") ? b.withIntervalInMinutes(qty) : b.withIntervalInHours(qty);
			sb = simpleMisfire(b, misfire);
			break;
		}
		case "DAY": {
			start = atRunTime(start, s);
			CalendarIntervalScheduleBuilder b = CalendarIntervalScheduleBuilder.calendarIntervalSchedule().withIntervalInDays(qty);
			sb = "MISFIRE_INSTRUCTION_DO_NOTHING".equals(calMisfire) ? b.withMisfireHandlingInstructionDoNothing()
					: "MISFIRE_INSTRUCTION_FIRE_ONCE_NOW".equals(misfire) ? b.withMisfireHandlingInstructionFireAndProceed() : b;
			break;
		}
		case "WEEK":
		case "MONTH":
		case "YEAR":
		case "ADVANCED": {
			String cron = cronOf(s, unit, qty);
			try {
				CronScheduleBuilder b = CronScheduleBuilder.cronSchedule(cron);
				sb = "MISFIRE_INSTRUCTION_DO_NOTHING".equals(calMisfire) ? b.withMisfireHandlingInstructionDoNothing()
						: "MISFIRE_INSTRUCTION_FIRE_ONCE_NOW".equals(misfire) ? b.withMisfireHandlingInstructionFireAndProceed() : b;
			} catch (RuntimeException e) {
				Log.error(getClass(), "Schedule " + s.getKeyString() + " has an invalid cron expression '" + cron + "': " + e.getMessage());
				return null;
			}
			break;
		}
		default: // ONCE
			sb = simpleMisfire(SimpleScheduleBuilder.simpleSchedule(), misfire);
		}
		TriggerBuilder<Trigger> tb = TriggerBuilder.newTrigger().withIdentity(new TriggerKey(s.getKeyString())).withPriority(s.getPriority());
		tb.startAt(start);
		if (s.getEndDate() != null) {
			Calendar end = (Calendar) s.getEndDate().clone();
			if (s.getEndTime() != null) {
				end.set(Calendar.HOUR_OF_DAY, s.getEndTime().get(Calendar.HOUR_OF_DAY));
				end.set(Calendar.MINUTE, s.getEndTime().get(Calendar.MINUTE));
			} else {
				end.set(Calendar.HOUR_OF_DAY, 23);
				end.set(Calendar.MINUTE, 59);
			}
			end.set(Calendar.SECOND, 59);
			tb.endAt(end.getTime());
		}
		for (String cal : s.getCalendarNames()) {
			String qName = calendarKey(s.getAccountName(), cal);
			try {
				if (quartz.getCalendar(qName) != null) {
					tb.modifiedByCalendar(qName);
					break;
				}
			} catch (SchedulerException e) {
				Log.debug(getClass(), "Calendar " + qName + " not found");
			}
		}
		return tb.withSchedule(sb).build();
	}

	private static SimpleScheduleBuilder simpleMisfire(SimpleScheduleBuilder b, String misfire) {
		if (misfire == null) return b;
		switch (misfire) {
		case "MISFIRE_INSTRUCTION_FIRE_NOW":
			return b.withMisfireHandlingInstructionFireNow();
		case "MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT":
			return b.withMisfireHandlingInstructionNowWithExistingCount();
		case "MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT":
			return b.withMisfireHandlingInstructionNowWithRemainingCount();
		case "MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT":
			return b.withMisfireHandlingInstructionNextWithRemainingCount();
		case "MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT":
			return b.withMisfireHandlingInstructionNextWithExistingCount();
		default:
			return b;
		}
	}

	/** The cron expression of a WEEK, MONTH, YEAR or ADVANCED schedule. */
	static String cronOf(Schedule s, String unit, int qty) {
		if ("ADVANCED".equals(unit)) {
			return s.getCronExprBuilder().toString();
		}
		Calendar rt = s.getRunTime() != null ? s.getRunTime() : s.getTime();
		int hour = rt != null ? rt.get(Calendar.HOUR_OF_DAY) : 0;
		int minute = rt != null ? rt.get(Calendar.MINUTE) : 0;
		String hm = "0 " + minute + " " + hour + " ";
		String dowNth = s.getDayOfWeek() > 0 ? s.getDayOfWeek() + (s.getWeekOfMonth() >= 5 ? "L" : "#" + Math.max(1, s.getWeekOfMonth())) : "1#1";
		if ("WEEK".equals(unit)) {
			return hm + "? * " + QuartzImplUtils.genCronDayOfWeek(s);
		} else if ("MONTH".equals(unit)) {
			// every quantity of months in step with the start date's month (from January without one); Quartz counts x/y up from x within the year
			int first = s.getStartDate() != null ? s.getStartDate().get(Calendar.MONTH) % qty + 1 : 1;
			if (s.getIntervalUnitType() == 0 && s.getDayOfMonth() > 0) {
				return hm + s.getDayOfMonth() + " " + first + "/" + qty + " ?";
			}
			return hm + "? " + first + "/" + qty + " " + dowNth;
		}
		int month = Math.max(1, s.getMonthOfYear());
		if (s.getIntervalUnitType() == 0 && s.getDayOfMonth() > 0) {
			return hm + s.getDayOfMonth() + " " + month + " ?";
		}
		return hm + "? " + month + " " + dowNth;
	}

	private static Date startOf(Schedule s) {
		Calendar c = s.getStartDate() != null ? (Calendar) s.getStartDate().clone() : Calendar.getInstance();
		Calendar t = s.getTime() != null ? s.getTime() : s.getStartDate() != null ? s.getRunTime() : null;
		if (t != null) {
			c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
			c.set(Calendar.SECOND, t.get(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, 0);
		}
		return c.getTime();
	}

	/** The first moment at the run time on or after the start. */
	private static Date atRunTime(Date start, Schedule s) {
		if (s.getRunTime() == null) return start;
		Calendar c = Calendar.getInstance();
		c.setTime(start);
		c.set(Calendar.HOUR_OF_DAY, s.getRunTime().get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, s.getRunTime().get(Calendar.MINUTE));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (c.getTime().before(start)) c.add(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	private static Calendar toCalendar(Date d) {
		if (d == null) return null;
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	/**
	 * Reads every schedule template under the account root again and brings the cache and Quartz
	 * in line: new and changed schedules are registered, removed ones deleted. Keys that fired
	 * while their schedule was missing are then looked up once more.
	 */
	public synchronized void refreshFromFileSystem(boolean reprocessWaiting) {
		Map<String, Schedule> found = new LinkedHashMap<String, Schedule>();
		String root = BridgeGateController.getInstance().getAccountRootDir();
		File[] accounts = root != null ? new File(root).listFiles() : null;
		if (accounts != null) {
			for (File accDir : accounts) {
				if (!accDir.isDirectory() || accDir.getName().equalsIgnoreCase("STANDARD_TEMPLATE_LIBRARY")) continue;
				File[] groups = accDir.listFiles();
				if (groups == null) continue;
				for (File grpDir : groups) {
					File schedDir = new File(grpDir, ScheduleTemplateMaintenance.SCHEDULES_FOLDER);
					File[] files = schedDir.listFiles();
					if (!grpDir.isDirectory() || files == null) continue;
					WorkflowGroup wfg = new WorkflowGroup(accDir.getName(), grpDir.getName());
					for (File f : files) {
						String n = f.getName();
						boolean json = n.endsWith(".json");
						if (!(json || n.endsWith(".xml")) || n.endsWith("DIFF.json")) continue;
						// a JSON template wins over a leftover XML one of the same name
						if (!json && new File(schedDir, n.substring(0, n.length() - 4) + ".json").exists()) continue;
						try {
							Schedule s = ScheduleTemplateMaintenance.readTemplate(wfg, f.getAbsolutePath());
							found.put(s.getKeyString().toLowerCase(), s);
						} catch (Exception e) {
							Log.error(getClass(), "Schedule template " + f.getAbsolutePath() + " could not be read: " + e.getMessage());
						}
					}
				}
			}
		}
		for (String key : new ArrayList<String>(cache.keySet())) {
			if (!found.containsKey(key)) {
				Schedule gone = cache.remove(key);
				try {
					quartz.deleteJob(new JobKey(gone.getKeyString()));
				} catch (SchedulerException e) {
					Log.debug(getClass(), "Could not delete job " + key);
				}
			}
		}
		for (Schedule s : found.values()) {
			Schedule cur = cache.get(s.getKeyString().toLowerCase());
			if (cur != null && cur.getFileLastModifiedTime() != null && cur.getFileLastModifiedTime().equals(s.getFileLastModifiedTime())) continue;
			try {
				putSchedule(s);
			} catch (SchedulerException e) {
				Log.error(getClass(), "Schedule " + s.getKeyString() + " could not be registered: " + e.getMessage());
			}
		}
		Log.debug(getClass(), "Schedules refreshed: " + cache.size());
		if (reprocessWaiting) {
			SchedulerThreadQueue.processWaitingForRefreshQueue();
		}
	}

	public void deleteJob(JobKey key) throws SchedulerException {
		quartz.deleteJob(key);
	}

	/** Removes the Quartz calendar named like the job, if any. */
	public void deleteCalendar(JobKey key) throws SchedulerException {
		quartz.deleteCalendar(key.getName());
	}

	/** Pauses (false) or resumes (true) all triggers. */
	public void setStandby(boolean standby) throws SchedulerException {
		if (standby) quartz.standby();
		else quartz.start();
	}

	// ---- calendars ----

	static String calendarKey(String account, String calendarName) {
		return account.toLowerCase() + "/" + calendarName;
	}

	public org.quartz.Calendar getCalendar(String account, String calendarName) throws SchedulerException {
		return quartz.getCalendar(calendarKey(account, calendarName));
	}

	/** Adds or replaces the calendar, updates the triggers that use it, and saves it to file. */
	public void addOrReplaceCalendar(String account, String calendarName, org.quartz.Calendar cal) throws SchedulerException {
		quartz.addCalendar(calendarKey(account, calendarName), cal, true, true);
		File f = calendarFile(account, calendarName);
		f.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(cal);
		} catch (Exception e) {
			Log.error(getClass(), "Calendar " + account + "/" + calendarName + " could not be saved: " + e.getMessage(), e);
		}
	}

	/** Deletes the calendar; false when a trigger still uses it or it does not exist. */
	public boolean deleteCalendar(String account, String calendarName) {
		try {
			boolean deleted = quartz.deleteCalendar(calendarKey(account, calendarName));
			if (deleted) calendarFile(account, calendarName).delete();
			return deleted;
		} catch (SchedulerException e) {
			Log.info(getClass(), "Calendar " + account + "/" + calendarName + " not deleted: " + e.getMessage());
			return false;
		}
	}

	/** The calendars of an account (all accounts when null), sorted by name. */
	public List<ScheduleCalendar> getCalendars(String account) throws SchedulerException {
		List<ScheduleCalendar> list = new ArrayList<ScheduleCalendar>();
		for (String name : quartz.getCalendarNames()) {
			int slash = name.indexOf('/');
			if (slash < 0) continue;
			String acc = name.substring(0, slash);
			if (account != null && !acc.equalsIgnoreCase(account)) continue;
			org.quartz.Calendar cal = quartz.getCalendar(name);
			list.add(new ScheduleCalendar(account != null ? account : acc, name.substring(slash + 1), cal != null ? cal.getDescription() : null));
		}
		list.sort((a, b) -> a.getCalendarName().compareToIgnoreCase(b.getCalendarName()));
		return list;
	}

	private File calendarFile(String account, String calendarName) {
		return new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + account.toLowerCase() + File.separator + CALENDARS_FOLDER,
				calendarName + ".cal");
	}

	private void loadCalendars() {
		String root = BridgeGateController.getInstance().getAccountRootDir();
		File[] accounts = root != null ? new File(root).listFiles() : null;
		if (accounts == null) return;
		for (File accDir : accounts) {
			File[] cals = new File(accDir, CALENDARS_FOLDER).listFiles((d, n) -> n.endsWith(".cal"));
			if (cals == null) continue;
			for (File f : cals) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
					String name = f.getName().substring(0, f.getName().length() - 4);
					quartz.addCalendar(calendarKey(accDir.getName(), name), (org.quartz.Calendar) in.readObject(), true, false);
				} catch (Exception e) {
					Log.error(getClass(), "Calendar file " + f + " could not be read: " + e.getMessage());
				}
			}
		}
	}

	// ---- system tasks ----

	public void runDBArchiver() {
		runSystemTask("Database Backup Administrative Tables");
	}

	public void runDBCurrentTransactionsArchiver() {
		runSystemTask("Database Backup Current Transaction Tables");
	}

	public void runDBTransactionsArchiver() {
		runSystemTask("Database Backup Transaction Tables");
	}

	/** The transaction backup started by hand from the console, on its own thread. */
	public void runDBTransactionsArchiverManually() {
		Thread t = new Thread(this::runDBTransactionsArchiver, "DBTransactionsArchiver");
		t.setDaemon(true);
		t.start();
	}

	public void runDBPurgeDataHistory() {
		runSystemTask("Data History Purge");
	}

	public void runDataArchiver(String scheduleName) {
		runSystemTask(scheduleName);
	}

	/** Runs the task registered for the system schedule, marking the schedule as executing. */
	void runSystemTask(String scheduleName) {
		Runnable task = systemTasks.get(scheduleName);
		Schedule sched = systemSchedules.get(new ScheduleKey(Schedule.SYSTEM_ACCOUNT, SYSTEM_GROUP, scheduleName).getKeyString().toLowerCase());
		if (task == null) {
			Log.error(getClass(), "No task is registered for the system schedule " + scheduleName);
			return;
		}
		// the run is listed as running, where the system schedules page looks for it
		ScheduleThread run = sched != null ? new ScheduleThread(sched, null) : null;
		if (sched != null) {
			sched.setIsExecuting(true);
			sched.setLastRunTime(Calendar.getInstance());
			addRunningSchedule(run);
		}
		long t0 = System.currentTimeMillis();
		try {
			task.run();
		} catch (Throwable t) {
			Log.error(getClass(), "System schedule " + scheduleName + " failed: " + t.getMessage(), t);
		} finally {
			if (sched != null) {
				sched.setIsExecuting(false);
				removeRunningSchedule(run);
			}
			Log.info(getClass(), "System schedule " + scheduleName + " ran in " + (System.currentTimeMillis() - t0) + "ms");
		}
	}

	/** Quartz's next fire time of the key, null when none. */
	Date getNextFireTime(String keyString) throws SchedulerException {
		Trigger t = quartz.getTrigger(new TriggerKey(keyString));
		return t == null ? null : t.getNextFireTime();
	}
}
