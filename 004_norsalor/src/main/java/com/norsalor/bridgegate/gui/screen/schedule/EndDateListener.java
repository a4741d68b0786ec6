/*
 * Opens a calendar dialog for the schedule's end date and, once it returns, validates the end-date
 * text and stores it on the schedule. The dialog is preset from the current field text, and an
 * EndDateChangedListener writes each picked date back into that field. A value that passes
 * ScheduleController.dateFormat becomes a Calendar on the schedule. A value that fails clears both
 * the field and the schedule's end date.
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

class EndDateListener implements Listener {

	final ScheduleScreen screen;

	EndDateListener(final ScheduleScreen screen){
		this.screen = Objects.requireNonNull(screen);
	}

	@Override
	public void handleEvent(Event e) {
		try {
			//show the calendar dialog to the user
			SWTCalendarDialog cal =  new SWTCalendarDialog(screen.shell.getDisplay(), 630, 140);
			cal.addDateChangedListener(new EndDateChangedListener(this));
			if(screen.txtEndDate.getText() != null && screen.txtEndDate.getText().length() > 0) {
				try {
					// Unparseable text only leaves the dialog without a preset date, and the
					// format check after open still rejects it.
					Date d = screen.formatDate.parse(screen.txtEndDate.getText());
					cal.setDate(d);
				} catch(ParseException e1){}
			}

			cal.open();

			String date = screen.txtEndDate.getText();
			if(!DateUtil.checkDate(date, ScheduleController.dateFormat)) {
				MessageBox box = new MessageBox(screen.shell, SWT.ICON_ERROR | SWT.OK);
				// The expected pattern is shown lowercased in parentheses, so a pattern MM/dd/yyyy
				// would read (mm/dd/yyyy).
				box.setMessage(LocalizedText.getLocalizedString("BOX_INVALID_DATE_FORMAT")+"\n("+ScheduleController.dateFormat.toLowerCase() + ")");
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();

				screen.txtEndDate.setText("");
				screen.schedule.setEndDate(null);
			} else {
				//update the schedule object
				screen.schedule.setEndDate(DateUtil.convertDateToCalendar(screen.txtEndDate.getText(), ScheduleController.dateFormat));
			}
		} 
		catch(Throwable t) 
		{
			new ExceptionScreen(t);
		}
	}
}
