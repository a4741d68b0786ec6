package com.norsalor.bridgegate.scheduler;

import java.io.Serializable;

/**
 * A named Quartz calendar of an account (days or times excluded from the schedules that name it),
 * as listed by the scheduler.
 */
public class ScheduleCalendar implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accountName;
	private String calendarName;
	private String description;

	public ScheduleCalendar() {
	}

	public ScheduleCalendar(String accountName, String calendarName, String description) {
		this.accountName = accountName;
		this.calendarName = calendarName;
		this.description = description;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** Calendars are told apart by account and name; the web forms compare them so. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ScheduleCalendar)) return false;
		ScheduleCalendar c = (ScheduleCalendar) o;
		return String.valueOf(accountName).equalsIgnoreCase(String.valueOf(c.accountName)) && String.valueOf(calendarName).equals(String.valueOf(c.calendarName));
	}

	@Override
	public int hashCode() {
		return String.valueOf(accountName).toLowerCase().hashCode() * 31 + String.valueOf(calendarName).hashCode();
	}

	@Override
	public String toString() {
		return calendarName;
	}
}
