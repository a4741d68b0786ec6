/*
 * Carries the Calendar of the picked date, built by the dialog's getCalendar, and hands back that
 * same object.
 */
package com.norsalor.bridgegate.gui.utils.swtcalendar;

import java.util.Calendar;

/**
 * The date picked in an SWTCalendarDialog.
 */
public class SWTCalendarEvent
{
	private final Calendar calendar;

	public SWTCalendarEvent(Calendar calendar)
	{
		this.calendar = calendar;
	}

	public Calendar getCalendar()
	{
		return calendar;
	}
}
