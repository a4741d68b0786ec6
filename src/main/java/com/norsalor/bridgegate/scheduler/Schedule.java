package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A schedule template: when (start/end dates and times, an interval of a unit, or a cron
 * expression for "ADVANCED"), which workflows it starts, under which calendars, with what misfire
 * handling. Schedules live as templates under ACCOUNT/GROUP/schedules; the scheduler registers
 * each enabled one as a Quartz job whose name is the key string. The run-state members (last/next
 * run, executing, remaining count) and the *AvailList members are filled in for the web console.
 */
public class Schedule implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/** The account of the built-in maintenance schedules. */
	public static final String SYSTEM_ACCOUNT = "BridgeGateSystem";

	private static final String[] MISFIRE_CRON_ITEMS = { "MISFIRE_INSTRUCTION_SMART_POLICY", "MISFIRE_INSTRUCTION_DO_NOTHING", "MISFIRE_INSTRUCTION_FIRE_ONCE_NOW" };

	private static final String[] MISFIRE_SIMPLE_ITEMS = { "MISFIRE_INSTRUCTION_SMART_POLICY", "MISFIRE_INSTRUCTION_FIRE_NOW",
			"MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_EXISTING_REPEAT_COUNT", "MISFIRE_INSTRUCTION_RESCHEDULE_NOW_WITH_REMAINING_REPEAT_COUNT",
			"MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_REMAINING_COUNT", "MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT" };

	private String accountName;
	private String wfGroup;
	private String name;
	private Calendar startDate;
	private Calendar endDate;
	private Calendar time;
	private Calendar endTime;
	private Calendar runTime;
	private String intervalUnit = "ONCE";
	private int intervalUnitType = 0;
	private int intervalQty = 0;
	private boolean enabled = true;
	private boolean runConcurrent = false;
	private boolean realTime = false;
	private int dayOfMonth = 0;
	private int weekOfMonth = 0;
	private int dayOfWeek = 0;
	private int monthOfYear = 0;
	/** Index 1 (Sunday) to 7 (Saturday), as Calendar.DAY_OF_WEEK. */
	private boolean[] includeDays = new boolean[8];
	private CronExprBuilder cronExprBuilder = new CronExprBuilder();
	private int priority = 5;
	private String runOnServer;
	private String revisionId = "";
	private String lastModBy = "";
	private String misfireInstruction;
	private String comments;
	private List<String> calendarNames = new ArrayList<String>();
	private List<WorkflowKey> workflows = new ArrayList<WorkflowKey>();
	private Long fileLastModifiedTime;
	private int retentionDays = -1;
	private boolean systemSchedule = false;
	private int activeTransRetentionDays = -1;
	private int historicalTransRetentionDays = -1;
	private String executingServer;
	private int minRows = 0;
	private String zipPassword;

	// run state, filled in by the scheduler for display
	private Calendar lastRunTime;
	private Calendar nextRunTime;
	private boolean executing = false;
	private String executingStatus = "";
	private String remainingCount = "";

	// web form helpers
	private String monthRadio = "month1";
	private String yearRadio = "year1";
	private List<Workflow> wfsAvailList = new ArrayList<Workflow>();
	private List<Workflow> wfsAvailListTot = new ArrayList<Workflow>();
	private String wfIds = "";
	private String calIds = "";
	private List<ScheduleCalendar> calsAvailList = new ArrayList<ScheduleCalendar>();
	private List<ScheduleCalendar> calsAvailListTot = new ArrayList<ScheduleCalendar>();

	public Schedule() {
	}

	public ScheduleKey getKey() {
		return new ScheduleKey(accountName, wfGroup, name);
	}

	public String getKeyString() {
		return getKey().getKeyString();
	}

	/**
	 * True when the moment lies inside the schedule's window: not before the start date (at its
	 * start time) and not after the end date (at its end time, else the end of that day). A
	 * missing bound leaves that side open; with dates unset, the daily time window from time to
	 * endTime applies when both are set.
	 */
	public boolean isScheduleRunningWithinTime(Calendar when) {
		if (when == null) {
			return false;
		}
		if (startDate != null) {
			Calendar start = dayAt(startDate, time, false);
			if (when.before(start)) {
				return false;
			}
		}
		if (endDate != null) {
			Calendar end = dayAt(endDate, endTime, true);
			if (when.after(end)) {
				return false;
			}
		}
		if (startDate == null && endDate == null && time != null && endTime != null) {
			int now = when.get(Calendar.HOUR_OF_DAY) * 60 + when.get(Calendar.MINUTE);
			int from = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
			int to = endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE);
			return from <= to ? now >= from && now <= to : now >= from || now <= to;
		}
		return true;
	}

	private static Calendar dayAt(Calendar day, Calendar timeOfDay, boolean endOfDay) {
		Calendar c = (Calendar) day.clone();
		if (timeOfDay != null) {
			c.set(Calendar.HOUR_OF_DAY, timeOfDay.get(Calendar.HOUR_OF_DAY));
			c.set(Calendar.MINUTE, timeOfDay.get(Calendar.MINUTE));
			c.set(Calendar.SECOND, timeOfDay.get(Calendar.SECOND));
			c.set(Calendar.MILLISECOND, endOfDay ? 999 : 0);
		} else if (endOfDay) {
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 999);
		} else {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}
		return c;
	}

	/** "ALL" (any case) as the run-on server means every active engine server runs it. */
	public boolean runOnAllServer() {
		return runOnServer != null && runOnServer.trim().equalsIgnoreCase("ALL");
	}

	/**
	 * The core Quartz name of a misfire instruction ("MISFIRE_INSTRUCTION_..."), whatever prefix
	 * the given form carries (e.g. "CRON_MISFIRE_INSTRUCTION_DO_NOTHING"); null for null.
	 */
	public String getMisfireInstructionCore(String instruction) {
		if (instruction == null) {
			return null;
		}
		String s = instruction.trim();
		int idx = s.indexOf("MISFIRE_INSTRUCTION");
		return idx > 0 ? s.substring(idx) : s;
	}

	/** The localized label of a misfire instruction, by its core name. */
	public String getMisfireInstructionLocalized(String instruction) {
		String core = getMisfireInstructionCore(instruction);
		return core == null ? "" : LocalizedText.getLocalizedString(core);
	}

	public static String[] getMisfireCronItems() {
		return MISFIRE_CRON_ITEMS.clone();
	}

	public static String[] getMisfireSimpleItems() {
		return MISFIRE_SIMPLE_ITEMS.clone();
	}

	/** The run time as "HH:mm", "" when none is set. */
	public String getRunTimeString() {
		return runTime == null ? "" : new SimpleDateFormat("HH:mm").format(runTime.getTime());
	}

	/** A deep copy: dates, lists and the cron builder are copied, the workflow keys shared. */
	@Override
	public Object clone() {
		try {
			Schedule s = (Schedule) super.clone();
			s.startDate = copy(startDate);
			s.endDate = copy(endDate);
			s.time = copy(time);
			s.endTime = copy(endTime);
			s.runTime = copy(runTime);
			s.lastRunTime = copy(lastRunTime);
			s.nextRunTime = copy(nextRunTime);
			s.includeDays = includeDays.clone();
			s.cronExprBuilder = new CronExprBuilder();
			s.cronExprBuilder.setSeconds(cronExprBuilder.getSeconds());
			s.cronExprBuilder.setMinutes(cronExprBuilder.getMinutes());
			s.cronExprBuilder.setHours(cronExprBuilder.getHours());
			s.cronExprBuilder.setDayOfMonth(cronExprBuilder.getDayOfMonth());
			s.cronExprBuilder.setMonth(cronExprBuilder.getMonth());
			s.cronExprBuilder.setDayOfWeek(cronExprBuilder.getDayOfWeek());
			s.cronExprBuilder.setYear(cronExprBuilder.getYear());
			s.calendarNames = new ArrayList<String>(calendarNames);
			s.workflows = new ArrayList<WorkflowKey>(workflows);
			s.wfsAvailList = new ArrayList<Workflow>(wfsAvailList);
			s.wfsAvailListTot = new ArrayList<Workflow>(wfsAvailListTot);
			s.calsAvailList = new ArrayList<ScheduleCalendar>(calsAvailList);
			s.calsAvailListTot = new ArrayList<ScheduleCalendar>(calsAvailListTot);
			return s;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Calendar copy(Calendar c) {
		return c == null ? null : (Calendar) c.clone();
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getWfGroup() {
		return wfGroup;
	}

	public void setWfGroup(String wfGroup) {
		this.wfGroup = wfGroup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Calendar getStartDate() {
		return startDate;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	public Calendar getTime() {
		return time;
	}

	public void setTime(Calendar time) {
		this.time = time;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public Calendar getRunTime() {
		return runTime;
	}

	public void setRunTime(Calendar runTime) {
		this.runTime = runTime;
	}

	public String getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public int getIntervalUnitType() {
		return intervalUnitType;
	}

	public void setIntervalUnitType(int intervalUnitType) {
		this.intervalUnitType = intervalUnitType;
	}

	public int getIntervalQty() {
		return intervalQty;
	}

	public void setIntervalQty(int intervalQty) {
		this.intervalQty = intervalQty;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean runConcurrent() {
		return runConcurrent;
	}

	public boolean getRunConcurrent() {
		return runConcurrent;
	}

	public void setRunConcurrent(boolean runConcurrent) {
		this.runConcurrent = runConcurrent;
	}

	public boolean isRealTime() {
		return realTime;
	}

	public void setRealTime(boolean realTime) {
		this.realTime = realTime;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public int getWeekOfMonth() {
		return weekOfMonth;
	}

	public void setWeekOfMonth(int weekOfMonth) {
		this.weekOfMonth = weekOfMonth;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getMonthOfYear() {
		return monthOfYear;
	}

	public void setMonthOfYear(int monthOfYear) {
		this.monthOfYear = monthOfYear;
	}

	/** Whether the day (1 = Sunday ... 7 = Saturday) is one of the schedule's days. */
	public boolean getIncludeDays(int day) {
		return day > 0 && day < includeDays.length && includeDays[day];
	}

	public void setIncludeDays(int day, boolean include) {
		if (day > 0 && day < includeDays.length) {
			includeDays[day] = include;
		}
	}

	public CronExprBuilder getCronExprBuilder() {
		return cronExprBuilder;
	}

	public void setCronExprBuilder(CronExprBuilder cronExprBuilder) {
		this.cronExprBuilder = cronExprBuilder;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** The priority as the XML templates hold it; text that is not a number keeps the priority. */
	public void setPriority(String priority) {
		try {
			this.priority = Integer.parseInt(priority.trim());
		} catch (Exception e) {
			// not a number: keep the current priority
		}
	}

	public String getRunOnServer() {
		return runOnServer;
	}

	public void setRunOnServer(String runOnServer) {
		this.runOnServer = runOnServer;
	}

	public String getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(String revisionId) {
		this.revisionId = revisionId;
	}

	public String getLastModBy() {
		return lastModBy;
	}

	public void setLastModBy(String lastModBy) {
		this.lastModBy = lastModBy;
	}

	public String getMisfireInstruction() {
		return misfireInstruction;
	}

	public void setMisfireInstruction(String misfireInstruction) {
		this.misfireInstruction = misfireInstruction;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public List<String> getCalendarNames() {
		return calendarNames;
	}

	public void setCalendarNames(java.util.Collection<String> calendarNames) {
		this.calendarNames = calendarNames != null ? new ArrayList<String>(calendarNames) : new ArrayList<String>();
	}

	public void addCalendarName(String calName) {
		if (calName != null && !calendarNames.contains(calName)) {
			calendarNames.add(calName);
		}
	}

	public List<WorkflowKey> getWorkflows() {
		return workflows;
	}

	public void setWorkflows(List<WorkflowKey> workflows) {
		this.workflows = workflows != null ? workflows : new ArrayList<WorkflowKey>();
	}

	public void addWorkflow(WorkflowKey wfKey) {
		if (wfKey != null && !workflows.contains(wfKey)) {
			workflows.add(wfKey);
		}
	}

	public void removeWorkflow(WorkflowKey wfKey) {
		workflows.remove(wfKey);
	}

	public Long getFileLastModifiedTime() {
		return fileLastModifiedTime;
	}

	public void setFileLastModifiedTime(Long fileLastModifiedTime) {
		this.fileLastModifiedTime = fileLastModifiedTime;
	}

	/** Days of data a system purge schedule keeps; -1 when the schedule sets none. */
	public int getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(int retentionDays) {
		this.retentionDays = retentionDays;
	}

	/** Days the transaction backup keeps rows in the active tables; -1 when not set. */
	public int getActiveTransRetentionDays() {
		return activeTransRetentionDays;
	}

	public void setActiveTransRetentionDays(int activeTransRetentionDays) {
		this.activeTransRetentionDays = activeTransRetentionDays;
	}

	/** Days the transaction backup keeps rows in the history tables; -1 when not set. */
	public int getHistoricalTransRetentionDays() {
		return historicalTransRetentionDays;
	}

	public void setHistoricalTransRetentionDays(int historicalTransRetentionDays) {
		this.historicalTransRetentionDays = historicalTransRetentionDays;
	}

	/** Rows a system purge leaves in a table at the least. */
	public int getMinRows() {
		return minRows;
	}

	public void setMinRows(int minRows) {
		this.minRows = minRows;
	}

	/** The password of the zip files a system backup writes. */
	public String getZipPassword() {
		return zipPassword;
	}

	public void setZipPassword(String zipPassword) {
		this.zipPassword = zipPassword;
	}

	/** The server that runs the schedule now, when it runs. */
	public String getExecutingServer() {
		return executingServer;
	}

	public void setExecutingServer(String executingServer) {
		this.executingServer = executingServer;
	}

	public boolean isSystemSchedule() {
		return systemSchedule || SYSTEM_ACCOUNT.equals(accountName);
	}

	public void setSystemSchedule(boolean systemSchedule) {
		this.systemSchedule = systemSchedule;
	}

	public Calendar getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(Calendar lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public Calendar getNextRunTime() {
		return nextRunTime;
	}

	public void setNextRunTime(Calendar nextRunTime) {
		this.nextRunTime = nextRunTime;
	}

	public boolean isExecuting() {
		return executing;
	}

	public void setIsExecuting(boolean executing) {
		this.executing = executing;
	}

	public String getExecutingStatus() {
		return executingStatus;
	}

	public void setExecutingStatus(String executingStatus) {
		this.executingStatus = executingStatus;
	}

	public String getRemainingCount() {
		return remainingCount;
	}

	public void setRemainingCount(String remainingCount) {
		this.remainingCount = remainingCount;
	}

	public String getMonthRadio() {
		return monthRadio;
	}

	public void setMonthRadio(String monthRadio) {
		this.monthRadio = monthRadio;
	}

	public String getYearRadio() {
		return yearRadio;
	}

	public void setYearRadio(String yearRadio) {
		this.yearRadio = yearRadio;
	}

	public List<Workflow> getWfsAvailList() {
		return wfsAvailList;
	}

	public void setWfsAvailList(List<Workflow> wfsAvailList) {
		this.wfsAvailList = wfsAvailList;
	}

	public List<Workflow> getWfsAvailListTot() {
		return wfsAvailListTot;
	}

	public void setWfsAvailListTot(List<Workflow> wfsAvailListTot) {
		this.wfsAvailListTot = wfsAvailListTot;
	}

	/**
	 * The selected workflows of the web form, "item/group/workflow" ids joined by "~" (as the form
	 * controller writes them; the several chosen options of a select arrive joined by ",").
	 */
	public String getWfIds() {
		return wfIds;
	}

	/**
	 * Sets the ids and, from them, the schedule's workflows (of the schedule's account). Ids of
	 * another form leave the workflows as they are: a BAM rule's "item/account/group/workflow" ids
	 * are read by its validator.
	 */
	public void setWfIds(String wfIds) {
		this.wfIds = wfIds;
		List<WorkflowKey> keys = new ArrayList<WorkflowKey>();
		for (String id : wfIds == null ? new String[0] : wfIds.split("~|,(?=item/)")) {
			String[] parts = id.trim().split("/");
			if (parts.length != 3) {
				if (id.trim().isEmpty()) continue;
				return;
			}
			WorkflowKey key = new WorkflowKey(accountName, parts[1], parts[2]);
			if (!keys.contains(key)) {
				keys.add(key);
			}
		}
		workflows = keys;
	}

	/** The selected calendars as the form controller writes them, "item/Calendars/name" joined by "~" (the form posts calendarNames). */
	public String getCalIds() {
		return calIds;
	}

	public void setCalIds(String calIds) {
		this.calIds = calIds;
	}

	// ---- the dates, times and priority as the web form edits them

	private static final String[] DATE_FORMS = { "MM/dd/yyyy", "yyyy-MM-dd", "yyyy/MM/dd", "dd.MM.yyyy", "M/d/yy" };

	/** "HH:mm" (or "HH:mm:ss") as a time of day. */
	private static final String[] TIME_FORMS = { "HH:mm:ss", "HH:mm" };

	/** Text as a date or time of one of the patterns, null when empty or unreadable. */
	private static Calendar parse(String text, String[] forms) {
		if (text == null || text.trim().isEmpty()) return null;
		for (String p : forms) {
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			java.util.Date d = f.parse(text.trim(), pos);
			if (d != null && pos.getIndex() == text.trim().length()) {
				Calendar c = Calendar.getInstance();
				c.setTime(d);
				return c;
			}
		}
		return null;
	}

	private static String formatDate(Calendar c) {
		return c == null ? "" : new SimpleDateFormat("MM/dd/yyyy").format(c.getTime());
	}

	private static String formatTime(Calendar c) {
		return c == null ? "" : new SimpleDateFormat("HH:mm").format(c.getTime());
	}

	public String getStartDateString() {
		return formatDate(startDate);
	}

	public void setStartDateString(String text) {
		startDate = parse(text, DATE_FORMS);
	}

	public String getEndDateString() {
		return formatDate(endDate);
	}

	public void setEndDateString(String text) {
		endDate = parse(text, DATE_FORMS);
	}

	public String getTimeString() {
		return formatTime(time);
	}

	public void setTimeString(String text) {
		time = parse(text, TIME_FORMS);
	}

	public String getEndTimeString() {
		return formatTime(endTime);
	}

	public void setEndTimeString(String text) {
		endTime = parse(text, TIME_FORMS);
	}

	public void setRunTimeString(String text) {
		runTime = parse(text, TIME_FORMS);
	}

	/** The included days as the form edits them: day numbers (1 = Sunday ... 7) joined by ",", as INCLUDE_DAYS. */
	public String getIncludeDaysString() {
		return QuartzImplUtils.genDayOfWeekString(this);
	}

	public void setIncludeDaysString(String days) {
		includeDays = new boolean[8];
		for (String day : days == null ? new String[0] : days.split(",")) {
			try {
				setIncludeDays(Integer.parseInt(day.trim()), true);
			} catch (NumberFormatException e) {
				// not a day number
			}
		}
	}

	public String getPriorityString() {
		return String.valueOf(priority);
	}

	public void setPriorityString(String text) {
		setPriority(text);
	}

	/**
	 * The server name of a run-on-server choice as the form shows it ("name (address)" gives
	 * "name"); "ALL" and plain names are kept, empty gives null.
	 */
	public String getRunOnServerCore(String server) {
		if (server == null || server.trim().isEmpty()) return null;
		String s = server.trim();
		int paren = s.indexOf(" (");
		return paren > 0 ? s.substring(0, paren).trim() : s;
	}

	public List<ScheduleCalendar> getCalsAvailList() {
		return calsAvailList;
	}

	public void setCalsAvailList(List<ScheduleCalendar> calsAvailList) {
		this.calsAvailList = calsAvailList;
	}

	public List<ScheduleCalendar> getCalsAvailListTot() {
		return calsAvailListTot;
	}

	public void setCalsAvailListTot(List<ScheduleCalendar> calsAvailListTot) {
		this.calsAvailListTot = calsAvailListTot;
	}

	@Override
	public String toString() {
		return getKeyString();
	}
}
