package com.norsalor.bridgegate.gui.utils.swtcalendar;

/**
 * Told of each date the user picks in an SWTCalendarDialog.
 */
public interface SWTCalendarListener
{
	void dateChanged(SWTCalendarEvent calendarEvent);
}
