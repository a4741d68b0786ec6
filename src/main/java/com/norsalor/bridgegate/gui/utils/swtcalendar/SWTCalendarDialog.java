/*
 * Builds the shell, calendar widget and Done button in the constructor; open then shows the shell
 * and runs its own event loop until the shell is disposed, so open blocks its caller. Each
 * calendar selection builds a Calendar from the widget's year, month and day and passes it to each
 * listener on a copy of the list.
 */
package com.norsalor.bridgegate.gui.utils.swtcalendar;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A small modal calendar at the given place on the screen. Each date the user picks is handed to
 * the date changed listeners; a double click or Done closes it.
 */
public class SWTCalendarDialog
{
	private final Display display;
	private final Shell shell;
	private final DateTime calendar;
	private final List<SWTCalendarListener> listeners = new ArrayList<SWTCalendarListener>();

	public SWTCalendarDialog(Display display, int x, int y)
	{
		this.display = display;
		shell = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(LocalizedText.getLocalizedString("TIT_CALENDAR"));
		shell.setImage(ImageManager.imgApplicationIcon16);
		shell.setLayout(new GridLayout(1, false));

		calendar = new DateTime(shell, SWT.CALENDAR | SWT.BORDER);
		calendar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Single clicks only notify, so listeners can hear several dates before the dialog closes.
		calendar.addListener(SWT.Selection, event -> fireDateChanged());
		// Notifies before disposing, since getCalendar reads the widget, which cannot be read once
		// the shell is gone.
		calendar.addListener(SWT.DefaultSelection, event -> {
			fireDateChanged();
			shell.dispose();
		});

		Button btnDone = new Button(shell, SWT.PUSH);
		btnDone.setText(LocalizedText.getLocalizedString("BTN_DONE"));
		btnDone.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		btnDone.addListener(SWT.Selection, event -> shell.dispose());
		shell.setDefaultButton(btnDone);

		shell.pack();
		// Packed first so the shell has its size; x and y then place its top left corner on the
		// screen.
		shell.setLocation(x, y);
	}

	public void addDateChangedListener(SWTCalendarListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Shows the date in the calendar without telling the listeners.
	 */
	public void setDate(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// DateTime months count from 0 like Calendar.MONTH, so March 15 passes as month 2 with no
		// conversion.
		calendar.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	public Calendar getCalendar()
	{
		Calendar c = Calendar.getInstance();
		// Clearing drops the current time of day, so the result is midnight of the picked day.
		c.clear();
		c.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
		return c;
	}

	private void fireDateChanged()
	{
		SWTCalendarEvent event = new SWTCalendarEvent(getCalendar());
		for (SWTCalendarListener listener : new ArrayList<SWTCalendarListener>(listeners))
		{
			listener.dateChanged(event);
		}
	}

	/**
	 * Shows the calendar and returns when it is closed.
	 */
	public void open()
	{
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
	}
}
