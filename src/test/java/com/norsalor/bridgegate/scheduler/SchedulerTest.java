/*
 * Exercises the schedule engine against a temporary accounts folder, which each test installs as
 * the controller's account root. Some tests save schedules through SystemManager's scheduler
 * service. Others put them straight into the Scheduler singleton or queue their keys on
 * SchedulerThreadQueue. Workflow groups go into the controller's in-memory group map, so a fired
 * schedule finds its workflow without reading files. Tests then poll with short sleeps for written
 * files, counted runs or changed map keys. Other tests call Scheduler.cronOf directly to check the
 * cron text built from schedule fields. The @After method stops the scheduler and its worker queue
 * and puts the original account root back.
 */
package com.norsalor.bridgegate.scheduler;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.threadqueue.SchedulerThreadQueue;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The schedule engine: a saved schedule fires, is queued and its workflow runs; templates migrate to JSON; the scheduler service (SchedulerBean), the Workbench API's schedule actions and the rescans of the schedule files. */
public class SchedulerTest {

	/**
	 * TemporaryFolder gives each test its own folder and deletes it after the test, so every
	 * accounts tree starts empty.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test instance is built, before any test changes the root; stop() writes it
	 * back.
	 */
	private final String accountRoot = BridgeGateController.getInstance().getAccountRootDir();

	@After
	public void stop() {
		// Stops the scheduler before shutting down the queue whose workers run the fired
		// schedules.
		Scheduler.stopInstance();
		SchedulerThreadQueue.shutdown();
		BridgeGateController.getInstance().setAccountRootDir(accountRoot);
	}

	/**
	 * Creates accounts/acme/sales, points the controller at the accounts folder and returns it, so
	 * tests can look for files such as acme/sales/schedules/<name>.json under it.
	 */
	private File accounts() throws Exception {
		File accounts = tmp.newFolder("accounts");
		new File(accounts, "acme/sales").mkdirs();
		BridgeGateController.getInstance().setAccountRootDir(accounts.getPath());
		return accounts;
	}

	/** Workflow acme/sales/orders, which counts its runs, held in memory as its group (a reload reads the files); its count. */
	private static AtomicInteger countingOrders() {
		// Shared with the anonymous item below: each execute adds one, so a test can reset it and
		// read how many runs happened in a time window.
		AtomicInteger runs = new AtomicInteger();
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		wf.addItemToList(new WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				runs.incrementAndGet();
				return wfS;
			}
		});
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		// Registered under the key "acme/sales", the account and group joined by a slash.
		BridgeGateController.getInstance().getWfGroupMap().put("acme/sales", group);
		return runs;
	}

	/** A schedule of the account's group sales, every one unit, running acme/sales/orders. */
	private static Schedule ordersSchedule(String account, String name, String unit) {
		Schedule s = new Schedule();
		s.setAccountName(account);
		s.setWfGroup("sales");
		s.setName(name);
		s.setIntervalUnit(unit);
		// With quantity 1, the unit alone sets the period, so "SECOND" fires every second and
		// "HOUR" every hour.
		s.setIntervalQty(1);
		// The workflow key is always under account "acme", even when the schedule's account is
		// spelled differently, as in the "Acme" test below.
		s.addWorkflow(new WorkflowKey("acme", "sales", "orders"));
		return s;
	}

	@Test
	public void savedScheduleFiresAndItsWorkflowRunsOnTheWorkerGroup() throws Exception {
		File accounts = accounts();
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		// One input file holding "A|1\n" is the data the scheduled run must carry through.
		Files.write(new File(in, "order1.txt").toPath(), "A|1\n".getBytes(StandardCharsets.UTF_8));
		// The GET_DATA item, ID 2, picks up every *.txt file from the input folder.
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt"));
		// INBOUND_ID 2 makes this SEND_DATA write what item 2 read; the name pattern yields
		// order1.txt.out, the file the test waits for below.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "drop off", "INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "%2.FILENAME%.out"));
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		BridgeGateController.getInstance().getWfGroupMap().put("acme/sales", group); // held in memory only (a reload reads the files)

		Schedule s = ordersSchedule("acme", "everysecond", "SECOND");
		// An empty string from addSchedule means the save succeeded; the service also writes the
		// schedule as JSON under the group's schedules folder.
		assertEquals("", SystemManager.getSchedulerEJB().addSchedule(s));
		assertTrue(new File(accounts, "acme/sales/schedules/everysecond.json").exists());
		assertNotNull(SystemManager.getSchedulerEJB().getSchedule(s).getNextRunTime());

		File result = new File(out, "order1.txt.out");
		// Polls up to 150 times at 100 ms, about 15 seconds, for the scheduled run to write its
		// output.
		for (int i = 0; i < 150 && !result.exists(); i++) Thread.sleep(100);
		assertTrue("the scheduled workflow wrote its output", result.exists());
		assertEquals("A|1\n", new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
		assertNotNull(Scheduler.getInstance().getSchedule(s.getKey(), false).getLastRunTime());

		// a disabled schedule no longer has a next run
		assertEquals("", SystemManager.getSchedulerEJB().setStatusForSchedule(s, false));
		// A disabled schedule reports null as its next run time.
		assertEquals(null, SystemManager.getSchedulerEJB().getSchedule(s).getNextRunTime());
	}

	@Test
	public void xmlScheduleIsMigratedToJson() throws Exception {
		File accounts = accounts();
		File dir = new File(accounts, "acme/sales/schedules");
		dir.mkdirs();
		// Writes a legacy XML schedule: weekly on include days 2 and 4 at 22:30, disabled,
		// priority 7, revision 7, a comment written as "night+run", one calendar and one workflow
		// key.
		Files.write(new File(dir, "nightly.xml").toPath(), ("<SCHEDULE_DEFINITION VERSION=\"1\" REVISION_ID=\"7\">"
				+ "<SCHEDULE NAME=\"nightly\" INTERVAL_UNIT=\"WEEK\" INTERVAL_QTY=\"1\" INCLUDE_DAYS=\"2,4\" RUN_TIME=\"22:30\" ENABLED=\"FALSE\" PRIORITY=\"7\">"
				+ "<COMMENTS>night+run</COMMENTS><CALENDAR NAME=\"holidays\"/><WORKFLOW_KEY WF_GROUP=\"sales\" WF_NAME=\"orders\"/></SCHEDULE>"
				+ "</SCHEDULE_DEFINITION>").getBytes(StandardCharsets.UTF_8));

		// Migration moves each XML file into a sibling tree named after the accounts folder plus
		// "_xml_bk", keeping the relative path, and writes nightly.json in its place.
		new ScheduleTemplateMaintenance().migrateXMLtoJSONTemplates();

		assertFalse(new File(dir, "nightly.xml").exists());
		assertTrue(new File(accounts.getPath() + "_xml_bk", "acme/sales/schedules/nightly.xml").exists());
		Schedule s = ScheduleTemplateMaintenance.readTemplate(new WorkflowGroup("acme", "sales"), new File(dir, "nightly.json").getPath());
		assertEquals("nightly", s.getName());
		assertEquals("WEEK", s.getIntervalUnit());
		assertTrue(s.getIncludeDays(2) && s.getIncludeDays(4) && !s.getIncludeDays(3));
		assertEquals(22, s.getRunTime().get(Calendar.HOUR_OF_DAY));
		assertFalse(s.isEnabled());
		assertEquals(7, s.getPriority());
		assertEquals("7", s.getRevisionId());
		// The "+" in the XML comment is expected back as a space.
		assertEquals("night run", s.getComments());
		assertEquals("holidays", s.getCalendarNames().get(0));
		assertEquals("acme/sales/orders", s.getWorkflows().get(0).getKeyString());
		// Fields are seconds, minutes, hours, day of month, month and day of week: 0 30 22 from
		// the 22:30 run time, "?" for day of month, every month, and java.util.Calendar days 2 and
		// 4 (MONDAY and WEDNESDAY) written as MON,WED.
		assertEquals("0 30 22 ? * MON,WED", Scheduler.cronOf(s, "WEEK", 1));
	}

	@Test
	public void scheduleWindowAndKeys() {
		Schedule s = new Schedule();
		Calendar end = Calendar.getInstance();
		// An end date one day in the past puts now outside the schedule's window.
		end.add(Calendar.DAY_OF_MONTH, -1);
		s.setEndDate(end);
		assertFalse("past its end date", s.isScheduleRunningWithinTime(Calendar.getInstance()));
		// With no end date the window is open, so now is inside it.
		s.setEndDate(null);
		assertTrue(s.isScheduleRunningWithinTime(Calendar.getInstance()));

		// Key parts are split on "/": the first is the account, the last the schedule name, and
		// the key string comes back unchanged.
		ScheduleKey k = new ScheduleKey("BridgeGateSystem/NONE/null/Data History Purge");
		assertEquals("BridgeGateSystem", k.getAccountName());
		assertEquals("Data History Purge", k.getScheduleName());
		assertEquals("BridgeGateSystem/NONE/null/Data History Purge", k.getKeyString());

		// Week of month 5 is expected to come out as "L", so day 2 with L reads as the last Monday
		// in Quartz notation. The month field 1/3 steps every three months from January, since no
		// start date is set.
		s.setDayOfWeek(2);
		s.setWeekOfMonth(5);
		assertEquals("0 0 0 ? 1/3 2L", Scheduler.cronOf(s, "MONTH", 3));
	}

	@Test
	public void aScheduleEveryThreeMonthsCountsFromItsStartMonth() {
		Schedule s = new Schedule();
		Calendar start = Calendar.getInstance();
		start.set(2027, Calendar.NOVEMBER, 1);
		s.setStartDate(start);
		// Start month 11 with a step of 3 reduces to the smallest month of the same cycle, 11 − 3
		// − 3 − 3 = 2, so the month field is 2/3. Day of month 10 fills the fourth field and day
		// of week is "?".
		s.setDayOfMonth(10);
		assertEquals("0 0 0 10 2/3 ?", Scheduler.cronOf(s, "MONTH", 3)); // November 10th, then February, May, August
	}

	@Test
	public void consoleListsTheSchedulesOfTheChosenStatus() throws Exception {
		accounts();
		for (String name : new String[] {"onschedule", "offschedule"}) {
			Schedule s = new Schedule();
			s.setAccountName("acme");
			s.setWfGroup("sales");
			s.setName(name);
			s.setIntervalUnit("DAY");
			s.setIntervalQty(1);
			// Only "onschedule" is enabled, so exactly one of the two saved schedules is inactive.
			s.setEnabled(name.startsWith("on"));
			assertEquals("", SystemManager.getSchedulerEJB().addSchedule(s));
		}
		com.norsalor.bridgegate.accountMgt.Account acme = new com.norsalor.bridgegate.accountMgt.Account();
		acme.setAccountName("acme");
		java.util.ArrayList<com.norsalor.bridgegate.accountMgt.Account> accounts = new java.util.ArrayList<com.norsalor.bridgegate.accountMgt.Account>();
		accounts.add(acme);
		// With status "SCHEDULE_INACTIVE", the result map's "SCHEDULES_MODEL" entry is expected to
		// hold only the disabled schedule.
		java.util.List listed = (java.util.List) new com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl()
				.getSchedules(new HashMap(), accounts, null, "SCHEDULE_INACTIVE", "gA", java.util.Locale.US).get("SCHEDULES_MODEL");
		assertEquals(1, listed.size());
		assertEquals("offschedule", ((Schedule) listed.get(0)).getName());
	}

	@Test
	public void monthlyScheduleOnAWeekdayOfTheMonthIgnoresALeftDayOfMonth() throws Exception {
		accounts();
		Schedule s = new Schedule();
		s.setAccountName("acme");
		s.setWfGroup("sales");
		s.setName("secondtuesday");
		s.setIntervalUnit("MONTH");
		s.setIntervalQty(1);
		s.setIntervalUnitType(1);
		s.setWeekOfMonth(2);
		s.setDayOfWeek(Calendar.TUESDAY);
		// Day of month 15 is set as well; the next run is still expected on the second Tuesday
		// (DAY_OF_WEEK_IN_MONTH 2), not on the 15th.
		s.setDayOfMonth(15);
		assertEquals("", SystemManager.getSchedulerEJB().addSchedule(s));
		Calendar next = SystemManager.getSchedulerEJB().getSchedule(s).getNextRunTime();
		assertEquals(Calendar.TUESDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(2, next.get(Calendar.DAY_OF_WEEK_IN_MONTH));
	}

	@Test
	public void aWeeklyScheduleToldToRescheduleNextSkipsAMissedRun() throws Exception {
		accounts();
		Schedule s = new Schedule();
		s.setAccountName("acme");
		s.setWfGroup("sales");
		s.setName("weekly");
		s.setIntervalUnit("WEEK");
		// Mondays are the only included day.
		s.setIncludeDays(Calendar.MONDAY, true);
		s.setMisfireInstruction("MISFIRE_INSTRUCTION_RESCHEDULE_NEXT_WITH_EXISTING_COUNT"); // as the form and SCHEDULE_MISFIRE_DO_NOTHING give it
		// buildTrigger is called without saving the schedule. The rescheduling instruction name
		// set above is expected to become CronTrigger's DO_NOTHING on the built trigger.
		assertEquals(org.quartz.CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING, Scheduler.getInstance().buildTrigger(s).getMisfireInstruction());
	}

	@Test
	public void systemScheduleIsListedAsRunningWhileItsTaskRuns() throws Exception {
		accounts();
		Schedule sched = new Schedule();
		sched.setName("Tracking Report History Purge");
		// The schedule is disabled; the run below comes only from queuing its key by hand.
		sched.setEnabled(false);
		Scheduler.getInstance().addSystemSchedule(sched);
		final java.util.List<Object> seen = new java.util.ArrayList<Object>();
		// The task runs under the schedule's name. It records what getRunningSchedules holds for
		// this key at that moment, or the exception thrown, so the assertion sees the state during
		// the run.
		Scheduler.registerSystemTask(sched.getName(), () -> {
			try {
				seen.add(SystemManager.getSchedulerEJB().getRunningSchedules().get(sched.getKeyString()));
			} catch (Exception e) {
				seen.add(e);
			}
		});
		// as the trigger does: the fired key is looked up and its system task run
		SchedulerThreadQueue.addToWaitingToQueue(new org.quartz.JobKey(sched.getKeyString()));
		// Polls up to 50 times at 100 ms, about 5 seconds, for the task to record something.
		for (int i = 0; i < 50 && seen.isEmpty(); i++) Thread.sleep(100);
		// The recorded entry must be a list of ScheduleThread whose first element carries this
		// schedule.
		assertEquals(sched, ((java.util.List<ScheduleThread>) seen.get(0)).get(0).getSchedule());
	}

	@Test
	public void aNonConcurrentScheduleFiredTwiceAtOnceStartsOneRun() throws Exception {
		accounts();
		final java.util.concurrent.CyclicBarrier both = new java.util.concurrent.CyclicBarrier(2);
		final java.util.concurrent.atomic.AtomicInteger started = new java.util.concurrent.atomic.AtomicInteger();
		// Counting starts through setExecutingServer lets the test see how many runs began. The
		// two-party barrier releases only if a second run arrives; otherwise await times out after
		// 1 s and the catch lets the single run go on.
		Schedule s = new Schedule() {
			@Override
			public void setExecutingServer(String server) {
				started.incrementAndGet();
				try { // holds each started run until a second one has started too (or 1s passed)
					both.await(1, java.util.concurrent.TimeUnit.SECONDS);
				} catch (Exception e) {
					// only one run started
				}
			}
		};
		s.setAccountName("acme");
		s.setWfGroup("sales");
		s.setName("hourly");
		s.setIntervalUnit("HOUR");
		s.addWorkflow(new WorkflowKey("acme", "sales", "orders"));
		// putSchedule hands the schedule to the running scheduler without saving it to a file.
		Scheduler.getInstance().putSchedule(s);
		org.quartz.JobKey key = new org.quartz.JobKey(s.getKeyString());
		// the trigger fires at once; it fires again while that run is starting
		for (int i = 0; i < 100 && started.get() == 0; i++) Thread.sleep(20);
		SchedulerThreadQueue.addToWaitingToQueue(key);
		// 1.5 s outlasts the barrier's 1 s timeout, so a second run started by the queued key
		// would already be counted.
		Thread.sleep(1500);
		assertEquals(1, started.get());
	}

	@Test
	public void twoRunsOfAWorkflowAtOnceEachKeepTheirOwnTransaction() throws Exception {
		accounts();
		final java.util.concurrent.CyclicBarrier both = new java.util.concurrent.CyclicBarrier(2);
		// Synchronized because both run threads may add to it at once.
		final java.util.List<String> mixed = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		wf.addItemToList(new com.norsalor.bridgegate.workflow.WorkflowItem() {
			@Override
			public com.norsalor.bridgegate.workflow.WFSession execute(com.norsalor.bridgegate.workflow.WFSession wfS) {
				try { // both runs are inside the workflow here
					// The two-party barrier holds each run until the other is inside the workflow
					// too, so both transactions are live together; a timeout is recorded as a
					// failure.
					both.await(5, java.util.concurrent.TimeUnit.SECONDS);
				} catch (Exception e) {
					mixed.add(e.toString());
				}
				// the items of the run are saved under the workflow's transaction id
				if (!wfS.getTransaction().getTransactionId().equals(wfS.getWorkflow().getTransactionId())) mixed.add(wfS.getTransaction().getTransactionId());
				return wfS;
			}
		});
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		BridgeGateController.getInstance().getWfGroupMap().put("acme/sales", group); // held in memory only (a reload reads the files)
		Schedule s = new Schedule();
		s.setAccountName("acme");
		s.setWfGroup("sales");
		s.setName("often");
		// Concurrent runs are allowed, so both ScheduleThreads below may run the workflow at once.
		s.setRunConcurrent(true);
		// Both ScheduleThreads run on plain threads, bypassing the scheduler's trigger and queue.
		Thread[] runs = { new Thread(new ScheduleThread(s, new WorkflowKey("acme", "sales", "orders"))), new Thread(new ScheduleThread(s, new WorkflowKey("acme", "sales", "orders"))) };
		for (Thread t : runs) t.start();
		// Waits up to 10 s for each thread.
		for (Thread t : runs) t.join(10000);
		// An empty list prints as "[]"; any recorded text shows in the failure message.
		assertEquals("[]", mixed.toString());
	}

	/** A schedule saved into a group's folder reaches the running scheduler when the group is read again (as the Workbench API does after a save). */
	@Test
	public void scheduleOfAReloadedGroupReachesTheRunningScheduler() throws Exception {
		File dir = new File(accounts(), "acme/sales/schedules");
		dir.mkdirs();
		// The scheduler is started before the file exists, so the reload below must reach an
		// already running scheduler.
		Scheduler.getInstance();
		// A minimal schedule file: only its name and disabled state.
		Files.write(new File(dir, "hourly.json").toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\",\"ENABLED\":\"FALSE\"}}}".getBytes(StandardCharsets.UTF_8));
		BridgeGateController.getInstance().reloadWfGroupMap(new WorkflowGroup("acme", "sales"));
		String keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
		// The key set is the failure message, so a miss shows which keys were loaded.
		assertTrue(keys, keys.contains("/hourly"));
	}

	@Test
	public void aScheduleSwitchedOffAfterARefreshNoLongerRuns() throws Exception {
		accounts();
		AtomicInteger runs = countingOrders();
		Schedule s = ordersSchedule("Acme", "everysecond", "SECOND"); // Acme as the account is named; its files are kept under acme
		assertEquals("", SystemManager.getSchedulerEJB().addSchedule(s));
		// Trace of the switch-off after a refresh: the refresh re-reads the saved schedules, then
		// the disable must reach the schedule the refresh loaded.
		SystemManager.getSchedulerEJB().refreshSchedules(); // as a deploy does
		assertEquals("", SystemManager.getSchedulerEJB().setStatusForSchedule(s, false));
		// Half a second lets a run already begun before the switch-off finish before the count is
		// reset, so it is not counted.
		Thread.sleep(500);
		runs.set(0);
		// 2.5 s spans more than two one-second periods, so any firing left behind would show up in
		// the count.
		Thread.sleep(2500);
		assertEquals(0, runs.get());
	}

	/** An hourly schedule saved through the scheduler service does not run again when a Workbench API save rescans the schedule files. */
	@Test
	public void savedScheduleIsNotRunAgainByTheNextRescan() throws Exception {
		BridgeGateController.getInstance().setAccountRootDir(tmp.newFolder("accounts").getPath());
		AtomicInteger runs = countingOrders();
		Schedule s = ordersSchedule("acme", "hourly", "HOUR");
		assertEquals("", SystemManager.getSchedulerEJB().addSchedule(s));
		Thread.sleep(1500);
		assertEquals(1, runs.getAndSet(0)); // its first run, at the save
		SystemManager.getSystem().checkDisabledSchedules(); // as a Workbench API save does
		Thread.sleep(1500);
		// An hourly schedule has no second run due within this wait, so any run here would come
		// from the rescan.
		assertEquals(0, runs.get());
	}

	/** A server whose processing is paused from the console does not start its scheduler again on the Workbench's _RE_SCHEDS. */
	@Test
	public void pausedServerStaysPausedAfterTheWorkbenchRefreshesSchedules() throws Exception {
		// The process-wide scheduler flag is read here and restored in finally, even when an
		// assertion fails.
		boolean enabled = BridgeGateController.isBridgeGateSchedulerEnabled();
		BridgeGateController.getInstance().setAccountRootDir(tmp.newFolder("accounts").getPath());
		try {
			Scheduler.getInstance(); // the scheduler runs here
			Utils.pauseBridgeGteProcessing();
			SystemManager.getSchedulerEJB().stopLocalBridgeGateScheduler(); // as the load balancer then does
			// Both refresh paths are run, and neither may restart the stopped scheduler.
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
		// dir is accounts/acme/sales/schedules; two getParentFile calls reach acme and getParent
		// gives the accounts path, which becomes the root.
		BridgeGateController.getInstance().setAccountRootDir(dir.getParentFile().getParentFile().getParent());
		try {
			Scheduler.getInstance(); // the scheduler runs here
			Utils.pauseBridgeGteProcessing();
			SystemManager.getSchedulerEJB().stopLocalBridgeGateScheduler(); // as the load balancer then does
			// The first read happens before the schedule file exists.
			SystemManager.getSchedulerEJB().getSystemSchedules(); // a first page read
			java.nio.file.Files.write(new java.io.File(dir, "hourly.json").toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\",\"ENABLED\":\"FALSE\"}}}".getBytes("UTF-8"));
			// The result is keyed by account/group; the file written after the first read must
			// appear, so the listing reads the folder again.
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
		// The file is in place before the root is set and the scheduler created, so getInstance
		// loads it at startup.
		Files.write(new File(dir, "hourly.json").toPath(), "{\"SCHEDULE_DEFINITION\":{\"SCHEDULE\":{\"NAME\":\"hourly\",\"INTERVAL_UNIT\":\"HOUR\",\"INTERVAL_QTY\":1,\"ENABLED\":\"FALSE\"}}}".getBytes(StandardCharsets.UTF_8));
		BridgeGateController.getInstance().setAccountRootDir(accounts.getPath());
		String keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
		assertTrue(keys, keys.contains("/hourly"));

		com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse r = com.norsalor.bridgegate.workbenchAPI.service.ScheduleAPIService.getInstance().deleteSchedule("sales", "hourly", "acme", "admin", false, true, new com.norsalor.bridgegate.workbenchAPI.UserSession("admin"), null);
		assertEquals(com.norsalor.bridgegate.enums.ResponseStatus.SUCCESS, r.getResponseStatus());
		// A successful delete also removes the schedule's JSON file.
		assertFalse(new File(dir, "hourly.json").exists());
		keys = Scheduler.getInstance().getScheduleMap().keySet().toString();
		// The key must also be gone from the running scheduler's map.
		assertFalse(keys, keys.contains("/hourly"));
	}
}
