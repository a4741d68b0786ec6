/*
 * Turns a fired Quartz job key into queued workflow runs. run first drops the key from the
 * waiting-to-queue list, then resolves the key: keys of the built-in system account start a
 * maintenance or archive job and stop there, while other keys are looked up in the Scheduler
 * cache. A missing schedule is either parked for a file-system refresh or, when reprocessSchedule
 * is set, deleted from Quartz. A found schedule inside its date/time range gets one ScheduleThread
 * per workflow, or per workflow and eligible server, each registered with Scheduler and then
 * queued on SchedulerThreadQueue; a schedule with no workflows only gets a status row.
 */
package com.norsalor.bridgegate.threadqueue;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.scheduler.ScheduleThread;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.log.Log;

import java.util.Calendar;

import org.quartz.JobKey;

/**
 * -------------------------------------------------------------------
 * Looks up a triggered schedule and queues its workflows
 * -------------------------------------------------------------------
 */
class FindScheduleAndQueue implements Runnable {

	/**
	 * Leaves reprocessSchedule false, so a schedule missing from the cache leads to a refresh
	 * rather than a deletion.
	 */
	public FindScheduleAndQueue(JobKey key) {
		jobKey = key;
	}

	/**
	 * With resched true, a schedule still missing from the cache is removed from Quartz and
	 * reported as an error by run.
	 */
	public FindScheduleAndQueue(JobKey key, boolean resched) {
		jobKey = key;
		reprocessSchedule = resched;
	}

	private boolean reprocessSchedule = false;
	private JobKey jobKey;

	/**
	 * find schedule from the cache
	 */
	private Schedule getScheduleFromCache(JobKey key) {
		// The job name is the ScheduleKey string, which is parsed into account name and schedule
		// name.
		String schedKeyStr = key.getName();
		System.out.println("EXECUTE RUNNING:" + schedKeyStr);
		ScheduleKey schedKey = new ScheduleKey(schedKeyStr);
		// Keys of this account never resolve to a cached schedule; each listed name starts its own
		// maintenance job, any other name goes to runDataArchiver, and the null return makes run
		// queue nothing.
		if (schedKey.getAccountName().equals("BridgeGateSystem")) {
			if (schedKey.getScheduleName().equals("Database Backup Administrative Tables")) {
				Scheduler.getInstance().runDBArchiver();
				return null;
			} else if (schedKey.getScheduleName().equals("Database Backup Current Transaction Tables")) {
				Scheduler.getInstance().runDBCurrentTransactionsArchiver();
				return null;
			} else if (schedKey.getScheduleName().equals("Database Backup Transaction Tables")) {
				Scheduler.getInstance().runDBTransactionsArchiver();
				return null;
			} else if (schedKey.getScheduleName().equals("Data History Purge")) {
				Scheduler.getInstance().runDBPurgeDataHistory();
				return null;
			} else {
				Scheduler.getInstance().runDataArchiver(schedKey.getScheduleName());
				System.out.println("EXECUTE RUNNING: RETURN ( 70 )" + schedKeyStr);
				return null;
			}
		}

		Schedule schedule = Scheduler.getInstance().getSchedule(schedKey, false);
		if (schedule != null) {
			return schedule;
		} else {
			// On a first miss the key waits on the refresh queue while the schedules are reloaded
			// from the file system; on a reprocess run the Quartz job and its calendar are dropped
			// instead.
			if (!reprocessSchedule) {
				SchedulerThreadQueue.addToWaitingForRefreshQueue(key);
				Scheduler.getInstance().refreshFromFileSystem(true);
			} else {
				deleteScheduleFromQuartz(key);
			}
			return null;
		}
	}

	/**
	 * A failure is only logged at debug level, so the job can stay in Quartz.
	 */
	public void deleteScheduleFromQuartz(JobKey key) {
		try {
			Scheduler.getInstance().deleteJob(key);
			Scheduler.getInstance().deleteCalendar(key);
		} catch (Exception ex) {
			Log.debug(getClass(), "Could not delete the schedule from quartzwhich was missing in file system ");
		}
	}

	/**
	 * run the thread
	 */
	public void run() {
		String schedKeyStr = jobKey.getName();
		
		try {
			// Done before the lookup, so the key leaves the waiting-to-queue list even when the
			// lookup fails or throws.
			SchedulerThreadQueue.removeFromWaitingToQueue(jobKey);

			ScheduleKey schedKey = new ScheduleKey(schedKeyStr);

			Schedule schedule = getScheduleFromCache(jobKey);

			//
			// If this is null, the schedule was not found
			//
			if (schedule == null) {
				// The error is logged only on the reprocess path; a first miss is silent because a
				// refresh is already pending.
				if (reprocessSchedule) {
					Log.error(getClass(), LocalizedText.getLocalizedString("ERR_LOC_SCHEDULE_DEL_TRIGGER") + schedKey.getKeyString());
				}

				return;
			}

			// we check with calendar for scheduleing
			// check if we should run the schedule
			Calendar scheduledTime = Calendar.getInstance();
			// Checked against the current time; outside the range nothing is queued or logged as a
			// status.
			if (!schedule.isScheduleRunningWithinTime(scheduledTime)) {
				Log.debug(getClass(), "Schedule cannot run as it is out side the date/time range " + schedKey.getKeyString());
				return;
			}

			// A null or empty workflow list falls through to the status-logging branch.
			if (schedule.getWorkflows() != null && schedule.getWorkflows().size() > 0) {

				//
				// Running on all servers ?
				//
				if (schedule.runOnAllServer()) {
					try {
						// The inner try lets a failure on one server skip only that server; the
						// outer try catches a failure of activeServers itself.
						for (ServerLoadStats curServ : SystemManager.activeServers()) {
							try {
								// Null entries, servers without a common name, and proxy or portal
								// servers get no copy.
								if (curServ != null && curServ.getCommonName() != null && !curServ.isBGProxyServer() && !curServ.isBGPortalServer()) {
									//
									// Copy schedule and run on this server
									//
									Schedule copySchedule = (Schedule) schedule.clone();
									copySchedule.setRunOnServer(curServ.getCommonName());
									// One thread per workflow per server: with 3 eligible servers
									// and 2 workflows, 6 threads are queued.
									for (WorkflowKey wfKey : schedule.getWorkflows()) {
										Log.debug(getClass(), "EXECUTE RUNNING: ADDING TO SCHEDULE runOnAllServers ( 100 )" + schedKeyStr + " server="
												+ copySchedule.getRunOnServer());

										ScheduleThread thread = new ScheduleThread(copySchedule, wfKey);
										// Registered with Scheduler before being handed to the
										// queue, for both the per-server and the local path.
										Scheduler.addQueuedSchedule(thread);
										SchedulerThreadQueue.addRunnableToQueue(thread);
									}
								}
							} catch (Exception ex) {
								// we log the error but continue
								Log.error(getClass(), ex.getMessage(), ex);
							}
						}
					} catch (Exception ex) {
						Log.error(getClass(), ex.getMessage(), ex);
					}

				} else {
					//
					// Run the schedule on this server
					//
					for (WorkflowKey wfKey : schedule.getWorkflows()) {
						Log.debug(getClass(), "EXECUTE RUNNING: ADDING TO SCHEDULE ( 100 )" + schedKeyStr);

						// The local path shares the original schedule object among all its
						// threads.
						ScheduleThread thread = new ScheduleThread(schedule, wfKey);
						Scheduler.addQueuedSchedule(thread);
						SchedulerThreadQueue.addRunnableToQueue(thread);
					}
				}
			} else {
				Log.debug(getClass(), "EXECUTE RUNNING: ELSE COND ( 110 )" + schedKeyStr);

				// The localized message carries the schedule name as its argument before it is
				// encoded for storage.
				EncodeableMessage msg = new EncodeableMessage("NO_ASSIGNED_WRKFLOWS");
				msg.addArgument(schedule.getName());
				String errMsg = LocalizedText.encodeMessage(msg);
				//
				// add into the defined schedule table
				//
				try {
					// An empty WorkflowKey is passed because no workflow applies to this status
					// row.
					BridgegatePersister.getInstance().logScheduleStatus(schedule, new WorkflowKey(), errMsg, "");
				} catch (Exception ex) {
					// we log the error but continue
					Log.error(getClass(), ex.getMessage(), ex);
				}
			}

		} catch (Exception e) {
			// Any exception escaping the steps above is printed and not rethrown, so the executing
			// thread carries on.
			System.out.println("EXECUTE RUNNING: EXCEPTION THROWN ( 999 )" + schedKeyStr + " " + e.getMessage());
			e.printStackTrace();
		}
	}

}
