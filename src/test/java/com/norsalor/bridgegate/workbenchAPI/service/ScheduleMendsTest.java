package com.norsalor.bridgegate.workbenchAPI.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.workbenchAPI.UserSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Workbench API's schedule actions and the running scheduler. */
public class ScheduleMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String accountRoot = BridgeGateController.getInstance().getAccountRootDir();

	@After
	public void stop() {
		Scheduler.stopInstance();
		SchedulerThreadQueue.shutdown();
		BridgeGateController.getInstance().setAccountRootDir(accountRoot);
	}

	/** A schedule deleted from the server through the Workbench API leaves the running scheduler. */
	@Test
	public void scheduleDeletedOnTheServerLeavesTheRunningScheduler() throws Exception {
		File accounts = tmp.newFolder("accounts");
		File dir = new File(accounts, "acme/sales/schedules");
		dir.mkdirs();
		Files.write(new File(dir, "hourly.json").toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\",\"INTERVAL_UNIT\":\"HOUR\",\"INTERVAL_QTY\":1,\"ENABLED\":\"FALSE\"}}}".getBytes(StandardCharsets.UTF_8));
		BridgeGateController.getInstance().setAccountRootDir(accounts.getPath());
		String keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
		assertTrue(keys, keys.contains("/hourly"));

		GenericServiceResponse r = ScheduleAPIService.getInstance().deleteSchedule("sales", "hourly", "acme", "admin", false, true, new UserSession("admin"), null);
		assertEquals(ResponseStatus.SUCCESS, r.getResponseStatus());
		assertFalse(new File(dir, "hourly.json").exists());
		keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
		assertFalse(keys, keys.contains("/hourly"));
	}
}
