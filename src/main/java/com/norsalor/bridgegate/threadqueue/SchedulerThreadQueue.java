package com.norsalor.bridgegate.threadqueue;

import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.quartz.JobKey;

/**
 * The queues between Quartz and the workflows: a fired schedule's job key is queued for lookup
 * (FindScheduleAndQueue, one thread of a small group), and the workflow runs it finds are queued on
 * the run group. Keys whose schedule was missing wait until the schedule cache is refreshed and are
 * then looked up once more.
 */
public class SchedulerThreadQueue {

	private static final int LOOKUP_THREADS = 2;
	private static final int DEFAULT_RUN_THREADS = 10;

	private static final Set<JobKey> waitingToQueue = new LinkedHashSet<JobKey>();
	private static final Set<JobKey> waitingForRefresh = new LinkedHashSet<JobKey>();

	private static WorkerGroup lookupGroup;
	private static WorkerGroup runGroup;
	private static int runThreads = DEFAULT_RUN_THREADS;

	private SchedulerThreadQueue() {
	}

	/** The number of threads that run scheduled workflows; takes effect at the next start. */
	public static synchronized void setRunThreads(int threads) {
		runThreads = Math.max(1, threads);
	}

	private static synchronized WorkerGroup lookupGroup() {
		if (lookupGroup == null) {
			lookupGroup = new WorkerGroup(LOOKUP_THREADS, "SchedulerLookup");
		}
		return lookupGroup;
	}

	private static synchronized WorkerGroup runGroup() {
		if (runGroup == null) {
			runGroup = new WorkerGroup(runThreads, "SchedulerRun");
		}
		return runGroup;
	}

	/**
	 * Queues the lookup of a fired schedule. A key already waiting is not queued twice, so a
	 * trigger that fires again before its lookup ran adds nothing.
	 */
	public static void addToWaitingToQueue(JobKey key) {
		addToWaitingToQueue(key, false);
	}

	private static void addToWaitingToQueue(final JobKey key, boolean reprocess) {
		synchronized (waitingToQueue) {
			if (!waitingToQueue.add(key)) {
				Log.debug(SchedulerThreadQueue.class, "Schedule already waiting to be queued: " + key.getName());
				return;
			}
		}
		final FindScheduleAndQueue find = new FindScheduleAndQueue(key, reprocess);
		lookupGroup().addWork(new IWorker() {
			public void execute() {
				find.run();
			}
		});
	}

	public static void removeFromWaitingToQueue(JobKey key) {
		synchronized (waitingToQueue) {
			waitingToQueue.remove(key);
		}
	}

	public static boolean isWaitingToQueue(JobKey key) {
		synchronized (waitingToQueue) {
			return waitingToQueue.contains(key);
		}
	}

	/** Parks a key whose schedule was not in the cache until the cache has been refreshed. */
	public static void addToWaitingForRefreshQueue(JobKey key) {
		synchronized (waitingForRefresh) {
			waitingForRefresh.add(key);
		}
	}

	/**
	 * Called when the schedule cache was refreshed: each parked key is looked up once more, now as
	 * a reprocess, so a key still missing has its stale job removed.
	 */
	public static void processWaitingForRefreshQueue() {
		List<JobKey> keys;
		synchronized (waitingForRefresh) {
			keys = new ArrayList<JobKey>(waitingForRefresh);
			waitingForRefresh.clear();
		}
		for (JobKey key : keys) {
			addToWaitingToQueue(key, true);
		}
	}

	/** Queues a workflow run (a ScheduleThread) on the run group. */
	public static void addRunnableToQueue(final Runnable runnable) {
		runGroup().addWork(new IWorker() {
			public void execute() {
				try {
					runnable.run();
				} catch (Throwable t) {
					Log.error(SchedulerThreadQueue.class, "Scheduled run failed: " + t.getMessage(), t);
				}
			}
		});
	}

	/** Runs waiting or running on the run group. */
	public static int getQueueSize() {
		WorkerGroup g = runGroup;
		return g == null ? 0 : g.getWorkQueueSize() + g.getThreadsLeft();
	}

	/** Stops both groups; queued lookups and runs that have not started are dropped. */
	public static synchronized void shutdown() {
		if (lookupGroup != null) {
			lookupGroup.stop();
			lookupGroup = null;
		}
		if (runGroup != null) {
			runGroup.stop();
			runGroup = null;
		}
		synchronized (waitingToQueue) {
			waitingToQueue.clear();
		}
		synchronized (waitingForRefresh) {
			waitingForRefresh.clear();
		}
	}
}
