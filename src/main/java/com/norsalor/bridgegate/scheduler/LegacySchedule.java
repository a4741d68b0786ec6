package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A schedule as the old workflow templates held it inside a SCHEDULING element: one workflow, an
 * interval given as text, and a DAY_OF value. createSchedule turns it into a current Schedule.
 */
public class LegacySchedule implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Forms tried, in order, when no pattern is given. */
	private static final String[] DEFAULT_PATTERNS = { "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "HH:mm" };

	private String accountName;
	private String wfGroup;
	private String wfName;
	private String name;
	private Calendar startDate;
	private Calendar endDate;
	private Calendar time;
	private String intervalUnit;
	private String intervalQty;
	private boolean enabled = true;
	private boolean runConcurrent = false;
	private boolean realTime = false;
	private String dayOf;

	/**
	 * Parses a date and/or time. With a pattern the text must begin with that form; without one
	 * the common template forms are tried (MM/dd/yyyy with or without a time, ISO dates, HH:mm).
	 * Text that fits none gives the current time, logged.
	 */
	public static Timestamp getTimestampFromString(String value, String pattern) {
		if (value != null) {
			String[] patterns = pattern != null ? new String[] { pattern } : DEFAULT_PATTERNS;
			String text = value.trim();
			for (String p : patterns) {
				SimpleDateFormat fmt = new SimpleDateFormat(p);
				fmt.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = fmt.parse(text, pos);
				if (d != null && (pattern != null || pos.getIndex() == text.length())) {
					return new Timestamp(d.getTime());
				}
			}
		}
		Log.warn(LegacySchedule.class, "Unreadable schedule date/time '" + value + "', using the current time");
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * The current form of this schedule: same account, group, dates, interval and flags, the one
	 * workflow as its workflow list, named after the schedule or else after the workflow. DAY_OF
	 * gives the week days ("2,4") of a WEEK interval and the day of the month of a MONTH interval.
	 */
	public Schedule createSchedule() {
		Schedule s = new Schedule();
		s.setAccountName(accountName);
		s.setWfGroup(wfGroup);
		String schedName = name != null && name.length() > 0 ? name : wfName;
		s.setName(schedName != null ? schedName.toLowerCase() : null);
		s.setStartDate(startDate);
		s.setEndDate(endDate);
		s.setTime(time);
		s.setRunTime(time);
		if (intervalUnit != null && intervalUnit.length() > 0) {
			s.setIntervalUnit(intervalUnit.toUpperCase());
		}
		if (intervalQty != null) {
			try {
				s.setIntervalQty(Integer.parseInt(intervalQty.trim()));
			} catch (NumberFormatException e) {
				Log.warn(getClass(), "Schedule " + schedName + ": interval quantity '" + intervalQty + "' is not a number");
			}
		}
		s.setEnabled(enabled);
		s.setRunConcurrent(runConcurrent);
		s.setRealTime(realTime);
		if (dayOf != null && dayOf.length() > 0) {
			for (String d : dayOf.split(",")) {
				try {
					int n = Integer.parseInt(d.trim());
					if ("MONTH".equalsIgnoreCase(intervalUnit)) {
						s.setDayOfMonth(n);
					} else {
						s.setIncludeDays(n, true);
					}
				} catch (NumberFormatException e) {
					// not a day number
				}
			}
		}
		if (wfName != null && wfName.length() > 0) {
			s.addWorkflow(new WorkflowKey(accountName, wfGroup, wfName));
		}
		return s;
	}

	/**
	 * The current form of a real-time legacy entry: a service that runs the one workflow, named
	 * after the schedule or else after the workflow, enabled as the entry was.
	 */
	public com.norsalor.bridgegate.services.Service createService() {
		com.norsalor.bridgegate.services.Service svc = new com.norsalor.bridgegate.services.Service(accountName, wfGroup, wfName);
		String svcName = name != null && name.length() > 0 ? name : wfName;
		svc.setName(svcName != null ? svcName.toLowerCase() : null);
		svc.setEnabled(enabled);
		return svc;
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

	public String getWfName() {
		return wfName;
	}

	public void setWfName(String wfName) {
		this.wfName = wfName;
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

	public String getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public String getIntervalQty() {
		return intervalQty;
	}

	public void setIntervalQty(String intervalQty) {
		this.intervalQty = intervalQty;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRunConcurrent() {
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

	public String getDayOf() {
		return dayOf;
	}

	public void setDayOf(String dayOf) {
		this.dayOf = dayOf;
	}
}
