/*
 * Copies each date picked in the start-date calendar into the schedule screen's start-date text
 * field, using the screen's formatDate, and StartDateListener then validates that text once the
 * dialog returns.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.gui.utils.swtcalendar.SWTCalendarEvent;
import com.norsalor.bridgegate.gui.utils.swtcalendar.SWTCalendarListener;

import java.util.Objects;

class StartDateChangedListener implements SWTCalendarListener {

	final StartDateListener listener;

	StartDateChangedListener(final StartDateListener listener){
		this.listener = Objects.requireNonNull(listener);
	}

	@Override
	public void dateChanged(SWTCalendarEvent calendarEvent) {
		listener.screen.txtStartDate.setText(listener.screen.formatDate.format(calendarEvent.getCalendar().getTime()));
	}

}
