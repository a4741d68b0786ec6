package com.norsalor.bridgegate.scheduler;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.Calendar;

/**
 * One run of one workflow of a fired schedule. It is registered as queued when created, moves to
 * running when a worker picks it up, and runs the workflow in a new session. A schedule that does
 * not run concurrently skips the run while the same workflow of it is still running.
 */
public class ScheduleThread implements Runnable {

	private final Schedule schedule;
	private final WorkflowKey wfKey;
	private final long queuedTime = System.currentTimeMillis();
	private volatile long startTime = 0;
	private volatile String transactionId;
	private volatile String status = "QUEUED";
	private volatile boolean removed = false;

	public ScheduleThread(Schedule schedule, WorkflowKey wfKey) {
		this.schedule = schedule;
		this.wfKey = wfKey;
	}

	public void run() {
		Scheduler.removeQueuedSchedule(this);
		if (removed) {
			status = "REMOVED_FROM_QUEUE";
			return;
		}
		synchronized (Scheduler.class) { // check and register as one step, so two runs picked up at once can't both start
			if (!schedule.runConcurrent() && Scheduler.isRunning(schedule.getKeyString(), wfKey)) {
				Log.info(getClass(), "Schedule " + schedule.getKeyString() + " skipped workflow " + wfKey.getKeyString() + ": the previous run has not ended");
				status = "SKIPPED";
				return;
			}
			Scheduler.addRunningSchedule(this);
		}
		startTime = System.currentTimeMillis();
		status = "RUNNING";
		schedule.setLastRunTime(Calendar.getInstance());
		schedule.setExecutingServer(SystemManager.getLocalServer() != null ? SystemManager.getLocalServer().getHostName() : null);
		try {
			String account = wfKey.getAccountName() != null ? wfKey.getAccountName() : schedule.getAccountName();
			String group = wfKey.getWorkflowGroup() != null ? wfKey.getWorkflowGroup() : schedule.getWfGroup();
			Workflow loaded = BridgeGateController.getInstance().getWorkflowByName(account, group, wfKey.getWorkflowName());
			if (loaded == null) {
				status = "NOT_FOUND";
				Log.error(getClass(), "Schedule " + schedule.getKeyString() + ": workflow " + account + "/" + group + "/" + wfKey.getWorkflowName() + " not found");
				return;
			}
			// a copy runs, as a service's run does, so runs of the same workflow at once keep their own items and transaction
			Workflow wf = (Workflow) loaded.clone();
			wf.setWfGroup(loaded.getWfGroup());
			WFSession session = new WFSession(wf);
			wf.setWfSession(session);
			transactionId = session.startTransaction().getTransactionId();
			ActiveThreads.execute(wf, session);
			status = wf.getStatus();
		} catch (Throwable t) {
			status = "ERROR";
			Log.error(getClass(), "Schedule " + schedule.getKeyString() + " failed running " + wfKey.getKeyString() + ": " + t.getMessage(), t);
		} finally {
			Scheduler.removeRunningSchedule(this);
		}
	}

	/** Takes the run out of the queue: when a worker picks it up it does nothing. */
	public void removeFromQueue() {
		removed = true;
		Scheduler.removeQueuedSchedule(this);
	}

	/** The key of the queued run: schedule key, workflow key and the time it was queued. */
	public String getQueueKey() {
		return schedule.getKeyString() + "|" + (wfKey != null ? wfKey.getKeyString() : "") + "|" + queuedTime;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public WorkflowKey getWfKey() {
		return wfKey;
	}

	public long getQueuedTime() {
		return queuedTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getTransactionId() {
		return transactionId;
	}

	/** QUEUED, RUNNING, SKIPPED, NOT_FOUND, ERROR, or the workflow's final status. */
	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return schedule.getKeyString() + " -> " + (wfKey != null ? wfKey.getKeyString() : "") + " (" + status + ")";
	}
}
