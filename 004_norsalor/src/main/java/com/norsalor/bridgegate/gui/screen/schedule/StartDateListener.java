/*
 * Opens a calendar dialog for the schedule's start date, then validates whatever the start-date
 * field holds and stores it on the schedule. The dialog starts from the field's current text, and
 * a StartDateChangedListener writes each picked date back into the field. Text matching
 * ScheduleController.dateFormat is converted to a Calendar for the schedule. Failing text triggers
 * an error box and clears both the field and the schedule's start date.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.utils.swtcalendar.SWTCalendarDialog;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

class StartDateListener implements Listener 
{

	final ScheduleScreen screen;

	StartDateListener(final ScheduleScreen screen){
		this.screen = Objects.requireNonNull(screen);
	}

	@Override
	public void handleEvent(Event e) {
		try {
			//show the calendar dialog to the user
			SWTCalendarDialog cal =  new SWTCalendarDialog(screen.shell.getDisplay(),630, 140);
			cal.addDateChangedListener(new StartDateChangedListener(this));
			if(screen.txtStartDate.getText() != null && screen.txtStartDate.getText().length() > 0)
			{
				try
				{
					// If the field cannot be parsed, the dialog simply gets no preset date, and
					// the check after open still catches the bad text.
					Date d = screen.formatDate.parse(screen.txtStartDate.getText());
					cal.setDate(d);
				}
				catch(ParseException e1){}
			}

			cal.open();

			String date = screen.txtStartDate.getText();
			if(!DateUtil.checkDate(date, ScheduleController.dateFormat)){
				MessageBox box = new MessageBox(screen.shell, SWT.ICON_ERROR | SWT.OK);
				// The lowercased pattern is appended in parentheses, so MM/dd/yyyy would be shown
				// as (mm/dd/yyyy).
				box.setMessage(LocalizedText.getLocalizedString("BOX_INVALID_DATE_FORMAT")+"\n("+ScheduleController.dateFormat.toLowerCase() + ")");
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();

				screen.txtStartDate.setText("");
				screen.schedule.setStartDate(null);
			} else {
				//update the schedule object
				screen.schedule.setStartDate(DateUtil.convertDateToCalendar(screen.txtStartDate.getText(), ScheduleController.dateFormat));
			}
		} 
		catch(Throwable t) 
		{
			new ExceptionScreen(t);
		}
	}
}
