/*
 * Moves one of two unsaved schedules of the same account and group to another group through
 * TemplateUtils.moveSchedule, then checks that only the moved schedule object changed group and
 * that the session cache finds it under the new group. Each schedule has a JSON file on disk and
 * an entry in the session's save cache. The finally block takes both entries out again, because
 * the cache is reached through static calls and would otherwise carry them into later tests.
 */
package com.norsalor.bridgegate.gui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.scheduler.Schedule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Schedules with unsaved changes when one of them is moved to another workflow group. */
public class ScheduleMendsTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	/**
	 * Writes the schedule file at account/group/schedules/name.json and caches a Schedule with the
	 * same name, group and account, so the move finds both the file and its unsaved copy.
	 */
	private Schedule unsaved(String name) throws Exception {
		File file = new File(root.getRoot(), "acme/sales/schedules/" + name + ".json");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), ("{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"" + name + "\",\"WF_GROUP\":\"sales\"}}}").getBytes(StandardCharsets.UTF_8));
		Schedule s = new Schedule();
		s.setName(name);
		s.setWfGroup("sales");
		s.setAccountName("acme");
		Session.addToSaveCache(s);
		return s;
	}

	/** Only the moved schedule takes the new group, and its unsaved copy is found under its new place. */
	@Test
	public void onlyTheMovedScheduleTakesTheNewGroupAndIsFoundThere() throws Exception {
		// The paths given to moveSchedule are relative to this account root, so it and
		// ACCOUNT_NAME are set before anything is cached; billing's schedules folder must already
		// exist as the destination.
		BridgeGateController.getInstance().setAccountRootDir(root.getRoot().getAbsolutePath());
		Session.setAttribute("ACCOUNT_NAME", "acme");
		new File(root.getRoot(), "acme/billing/schedules").mkdirs();
		Schedule hourly = unsaved("hourly");
		Schedule daily = unsaved("daily");
		try {
			TemplateUtils.moveSchedule("acme/sales/schedules/hourly.json", "acme/billing/schedules/hourly.json", new StringBuffer(), new ArrayList(), true);
			assertEquals("billing", hourly.getWfGroup());
			assertEquals("sales", daily.getWfGroup());
			assertSame(hourly, Session.getScheduleFromCache("hourly", "billing", "acme"));
		} finally {
			Session.removeFromSaveCache(hourly, false);
			Session.removeFromSaveCache(daily, true);
		}
	}
}
