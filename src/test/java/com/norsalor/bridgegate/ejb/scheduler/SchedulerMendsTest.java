package com.norsalor.bridgegate.ejb.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The scheduler service (SchedulerBean), the Workbench API's schedule actions and the rescans of the schedule files. */
public class SchedulerMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String accountRoot = BridgeGateController.getInstance().getAccountRootDir();

	@After
	public void stop() {
		Scheduler.stopInstance();
		SchedulerThreadQueue.shutdown();
		BridgeGateController.getInstance().setAccountRootDir(accountRoot);
	}

	/** An hourly schedule saved through the scheduler service does not run again when a Workbench API save rescans the schedule files. */
	@Test
	public void savedScheduleIsNotRunAgainByTheNextRescan() throws Exception {
		BridgeGateController.getInstance().setAccountRootDir(tmp.newFolder("accounts").getPath());
		final AtomicInteger runs = new AtomicInteger();
		HashMap attrs = new HashMap();
		attrs.put("NAME", "orders");
		attrs.put("ID", "1");
		Workflow wf = new Workflow(attrs);
		wf.addItemToList(new WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				runs.incrementAndGet();
				return wfS;
			}
		});
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		BridgeGateController.getInstance().getWfGroupMap().put("acme/sales", group); // held in memory only (a reload reads the files)
		Schedule s = new Schedule();
		s.setAccountName("acme");
		s.setWfGroup("sales");
		s.setName("hourly");
		s.setIntervalUnit("HOUR");
		s.setIntervalQty(1);
		s.addWorkflow(new WorkflowKey("acme", "sales", "orders"));
		assertEquals("", SystemManager.getSchedulerEJB().addSchedule(s));
		Thread.sleep(1500);
		assertEquals(1, runs.getAndSet(0)); // its first run, at the save
		SystemManager.getSystem().checkDisabledSchedules(); // as a Workbench API save does
		Thread.sleep(1500);
		assertEquals(0, runs.get());
	}

	/** A server whose processing is paused from the console does not start its scheduler again on the Workbench's _RE_SCHEDS. */
	@Test
	public void pausedServerStaysPausedAfterTheWorkbenchRefreshesSchedules() throws Exception {
		boolean enabled = BridgeGateController.isBridgeGateSchedulerEnabled();
		BridgeGateController.getInstance().setAccountRootDir(tmp.newFolder("accounts").getPath());
		try {
			Scheduler.getInstance(); // the scheduler runs here
			Utils.pauseBridgeGteProcessing();
			SystemManager.getSchedulerEJB().stopLocalBridgeGateScheduler(); // as the load balancer then does
			SystemManager.getSystem().refreshScheduler(); // _RE_SCHEDS, after a Workbench export
			SystemManager.getSchedulerEJB().refreshSchedules();
			assertFalse(Scheduler.isRunning());
		} finally {
			BridgeGateController.setBridgeGateSchedulerEnabled(enabled);
		}
	}

	/** A paused server lists its schedules on the console without starting its scheduler again. */
	@Test
	public void pausedServerStaysPausedWhenItsSchedulesAreListed() throws Exception {
		boolean enabled = BridgeGateController.isBridgeGateSchedulerEnabled();
		java.io.File dir = new java.io.File(tmp.newFolder("accounts"), "acme/sales/schedules");
		dir.mkdirs();
		BridgeGateController.getInstance().setAccountRootDir(dir.getParentFile().getParentFile().getParent());
		try {
			Scheduler.getInstance(); // the scheduler runs here
			Utils.pauseBridgeGteProcessing();
			SystemManager.getSchedulerEJB().stopLocalBridgeGateScheduler(); // as the load balancer then does
			SystemManager.getSchedulerEJB().getSystemSchedules(); // a first page read
			java.nio.file.Files.write(new java.io.File(dir, "hourly.json").toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\",\"ENABLED\":\"FALSE\"}}}".getBytes("UTF-8"));
			HashMap listed = SystemManager.getSchedulerEJB().getAccountSchedules("acme", "SCHEDULE_ALL", null, true, true); // the console's schedule list, with the file saved since
			assertEquals("hourly", ((Schedule) ((java.util.List) listed.get("acme/sales")).get(0)).getName());
			assertFalse(Scheduler.isRunning());
		} finally {
			BridgeGateController.setBridgeGateSchedulerEnabled(enabled);
		}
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

		com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse r = com.norsalor.bridgegate.workbenchAPI.service.ScheduleAPIService.getInstance().deleteSchedule("sales", "hourly", "acme", "admin", false, true, new com.norsalor.bridgegate.workbenchAPI.UserSession("admin"), null);
		assertEquals(com.norsalor.bridgegate.enums.ResponseStatus.SUCCESS, r.getResponseStatus());
		assertFalse(new File(dir, "hourly.json").exists());
		keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
		assertFalse(keys, keys.contains("/hourly"));
	}
}
