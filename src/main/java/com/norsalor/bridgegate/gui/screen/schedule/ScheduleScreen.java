/*
 * Shows one schedule in a three-column grid: its name, then a start row and an end row, each with
 * a label, a read-only date text and a "..." button, then Save. Dates are formatted with
 * ScheduleController.dateFormat. Each date button gets a listener built with this screen. Any
 * change to a date text puts the schedule into the session's save cache until
 * ScheduleController.saveSchedule succeeds.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;

import java.text.SimpleDateFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The properties of a schedule: when it starts and ends (picked in a calendar), and Save.
 */
public class ScheduleScreen
{
	final Shell shell;
	final Schedule schedule;
	/**
	 * Each screen has its own formatter instance, built from the shared pattern.
	 */
	final SimpleDateFormat formatDate = new SimpleDateFormat(ScheduleController.dateFormat);
	final Composite composite;
	Text txtStartDate;
	Text txtEndDate;
	Button btnStartDate;
	Button btnEndDate;
	Button btnSave;

	public ScheduleScreen(Composite parent, Schedule schedule)
	{
		this.shell = (Shell) Session.getAttribute("SHELL");
		this.schedule = schedule;

		composite = new Composite(parent, SWT.NONE);
		// Each date row has three columns: the label, the text and the button. The title and Save
		// span all three.
		composite.setLayout(new GridLayout(3, false));

		Label lblTitle = new Label(composite, SWT.NONE);
		lblTitle.setFont(Session.getDialogTitleFont());
		lblTitle.setText(schedule.getName());
		lblTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// A null start date shows an empty text instead of reaching format.
		txtStartDate = addDateText("LBL_START_DATE",
				(schedule.getStartDate() != null) ? formatDate.format(schedule.getStartDate().getTime()) : "");
		btnStartDate = addDateButton(new StartDateListener(this));

		txtEndDate = addDateText("LBL_END_DATE",
				(schedule.getEndDate() != null) ? formatDate.format(schedule.getEndDate().getTime()) : "");
		btnEndDate = addDateButton(new EndDateListener(this));

		btnSave = new Button(composite, SWT.PUSH);
		btnSave.setText(LocalizedText.getLocalizedString("BTN_SAVE"));
		btnSave.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
		// Save writes ScheduleController.selectedSchedule rather than this screen's field. The two
		// are the same because showScheduleScreen builds the screen from selectedSchedule.
		btnSave.addListener(SWT.Selection, event -> ScheduleController.saveSchedule());

		Utils.changeStyles(composite);
	}

	private Text addDateText(String key, String value)
	{
		Label label = new Label(composite, SWT.NONE);
		label.setText(LocalizedText.getLocalizedString(key));
		// The text is read only to the user, so it changes only through setText, and setText still
		// fires SWT.Modify.
		Text text = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		data.widthHint = 100;
		text.setLayoutData(data);
		// The value is set before the Modify listener is added, so building the screen does not
		// put the schedule in the save cache.
		text.setText(value);
		// A date picked changes the schedule: it stays in the save cache until it is saved.
		text.addListener(SWT.Modify, event -> Session.addToSaveCache(schedule));
		return text;
	}

	private Button addDateButton(Listener listener)
	{
		Button button = new Button(composite, SWT.PUSH);
		button.setText("...");
		// The listener passed in is the start or end date listener, and it runs on each click.
		button.addListener(SWT.Selection, listener);
		return button;
	}
}
