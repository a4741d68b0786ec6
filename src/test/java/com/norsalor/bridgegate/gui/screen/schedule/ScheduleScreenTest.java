/*
 * Drives ScheduleScreen, ScheduleSash and ScheduleController with schedule files written under a
 * temporary account root. Date buttons open a calendar dialog that runs its own event loop, so
 * pickInCalendar must queue its task before the button is fired; that task sets the date and
 * presses the dialog's buttons. The display and main window are created once and shared by all
 * tests. The account root is a fresh folder for each test.
 */
package com.norsalor.bridgegate.gui.screen.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.XMLEditor;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.SashManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.TemplateUtils;
import com.norsalor.bridgegate.scheduler.Schedule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A schedule's start and end dates are picked in the calendar the schedule screen opens (its own
 * event loop; the test picks from a task that loop runs).
 */
public class ScheduleScreenTest {

	/**
	 * A new folder for each test; the tests that read schedule files set it as the account root.
	 */
	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	private static Display display;
	private static Shell mainWindow;

	@BeforeClass
	public static void start() {
		display = Display.getDefault();
		mainWindow = XMLEditor.createMainWindow(display);
	}

	@AfterClass
	public static void stop() {
		mainWindow.dispose();
	}

	/** Picks the date in the calendar dialog the next event loop shows and closes it. */
	private static void pickInCalendar(int year, int month, int day) {
		// asyncExec runs only when an event loop dispatches, here the calendar dialog's own loop,
		// which the following button press starts.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				// Any visible shell besides the main window is taken as the calendar. The date is
				// set and announced with Selection before any button is pressed, so closing takes
				// the picked date.
				if (shell != mainWindow && shell.isVisible()) {
					for (Control c : shell.getChildren()) {
						if (c instanceof DateTime) {
							((DateTime) c).setDate(year, month, day);
							c.notifyListeners(SWT.Selection, new Event());
						}
					}
					// Selection goes to every Button of the dialog, one of which is expected to
					// accept the date and close it.
					for (Control c : shell.getChildren()) {
						if (c instanceof Button) {
							c.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
			}
		});
	}

	@Test
	public void startAndEndDatesArePickedInTheCalendar() {
		Schedule schedule = new Schedule();
		schedule.setName("nightly");
		Composite parent = new Composite(mainWindow, SWT.NONE);
		ScheduleScreen screen = new ScheduleScreen(parent, schedule);
		assertNull(schedule.getStartDate());

		// Each pick is queued before its button is pressed; pressing first would leave the
		// calendar open with nothing queued to close it.
		pickInCalendar(2027, Calendar.MARCH, 14);
		screen.btnStartDate.notifyListeners(SWT.Selection, new Event());
		pickInCalendar(2027, Calendar.DECEMBER, 31);
		screen.btnEndDate.notifyListeners(SWT.Selection, new Event());

		// Calendar months count from 0, so MARCH appears as 03 in the text, while the schedule
		// holds the Calendar constant itself.
		assertEquals("03/14/2027", screen.txtStartDate.getText());
		assertEquals("12/31/2027", screen.txtEndDate.getText());
		assertEquals(14, schedule.getStartDate().get(Calendar.DAY_OF_MONTH));
		assertEquals(Calendar.MARCH, schedule.getStartDate().get(Calendar.MONTH));
		assertEquals(2027, schedule.getEndDate().get(Calendar.YEAR));
		assertEquals(Calendar.DECEMBER, schedule.getEndDate().get(Calendar.MONTH));
		parent.dispose();
	}

	@Test
	public void schedulesOfTheAccountAreListedAndOpenedFromTheScheduleScreen() throws Exception {
		// Files lie at <root>/<account>/<group>/schedules/<name>.json, so the navigator shows
		// group sales with its schedules beneath it.
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		File file = new File(root.getRoot(), "acme/sales/schedules/nightly.json");
		file.getParentFile().mkdirs();
		// nightly has no ENABLED entry and gets the plain icon; weekly has ENABLED false and gets
		// the disabled one.
		Files.write(file.toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"nightly\"}}}".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(file.getParentFile(), "weekly.json").toPath(),
				"{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"weekly\",\"ENABLED\":false}}}".getBytes(StandardCharsets.UTF_8));

		ScheduleSash sash = (ScheduleSash) SashManager.showScreen(SashManager.SCHEDULE_SCREEN);
		TreeItem group = sash.scheduleNavigatorTree.getItem(0);
		assertEquals("sales", group.getText());
		assertEquals("nightly", group.getItem(0).getText());
		// a schedule switched off shows so in the navigator
		assertSame(ImageManager.imgSchedule24x16, group.getItem(0).getImage());
		assertSame(ImageManager.imgDisabledSchedule24x16, group.getItem(1).getImage());

		ScheduleController.showSchedule(group.getItem(0));
		assertEquals("nightly", ScheduleController.selectedSchedule.getName());
		assertEquals("nightly", sash.scheduleScreen.schedule.getName());

		// a date picked keeps the schedule in the save cache until it is saved
		pickInCalendar(2027, Calendar.MARCH, 14);
		sash.scheduleScreen.btnStartDate.notifyListeners(SWT.Selection, new Event());
		// The cache holds the very object the controller has selected, looked up by name, group
		// and account.
		assertSame(ScheduleController.selectedSchedule, Session.getScheduleFromCache("nightly", "sales", "acme"));
		ScheduleController.showSchedule(group.getItem(0));
		assertEquals("03/14/2027", sash.scheduleScreen.txtStartDate.getText());
		ScheduleController.saveSchedule();
		assertFalse(Session.isScheduleInSaveCache("nightly", "sales", "acme"));

		// a revision taken back into the file is shown, the unsaved date dropped
		pickInCalendar(2028, Calendar.MAY, 1);
		sash.scheduleScreen.btnStartDate.notifyListeners(SWT.Selection, new Event());
		// With false passed to reloadSchedule, the date shown is the one saveSchedule wrote, and
		// the schedule leaves the save cache.
		ScheduleController.reloadSchedule(false);
		assertEquals("03/14/2027", sash.scheduleScreen.txtStartDate.getText());
		assertFalse(Session.isScheduleInSaveCache("nightly", "sales", "acme"));

		// the navigator read again after a drop shows the schedule the drop selected
		ScheduleController.selectedSchedule = null;
		ScheduleController.selectedScheduleTreeItem = null;
		sash.scheduleNavigatorTree.setSelection(group.getItem(0));
		ScheduleController.setWorkflowGroupNavigatorSelection();
		assertEquals("nightly", ScheduleController.selectedSchedule.getName());
	}

	@Test
	public void anUnsavedScheduleMovedToAnotherGroupTakesThatGroup() throws Exception {
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		// billing gets its schedules folder as the target of the move.
		new File(root.getRoot(), "acme/billing/schedules").mkdirs();
		File file = new File(root.getRoot(), "acme/sales/schedules/hourly.json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\",\"WF_GROUP\":\"sales\"}}}"
				.getBytes(StandardCharsets.UTF_8));
		Schedule schedule = new Schedule();
		schedule.setName("hourly");
		schedule.setWfGroup("sales");
		schedule.setAccountName("acme");
		// The schedule sits in the save cache unsaved; moving its file from sales to billing must
		// change the cached object's group as well.
		Session.addToSaveCache(schedule);

		TemplateUtils.moveSchedule("acme/sales/schedules/hourly.json", "acme/billing/schedules/hourly.json",
				new StringBuffer(), new ArrayList(), true);
		assertEquals("billing", schedule.getWfGroup());
		// Taken back out of the save cache so the schedule does not remain in the session after
		// this test.
		Session.removeFromSaveCache(schedule, true);
	}
}
