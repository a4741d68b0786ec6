package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Quality of service: workflows whose get data asked to be tried again (a server answered with
 * a status to retry on) are queued and run again after a delay, in the same session, so the
 * adapter counts its attempts. Reprocessing can be held (while the server is being changed) and
 * released.
 */
public class QOSManager implements Runnable {

	/** Delay before a queued workflow runs again. */
	public static long RETRY_DELAY_MILLIS = 30000L;

	private static QOSManager instance = null;

	private final List<Queued> queue = new ArrayList<Queued>();
	private volatile boolean stopReprocessing = false;
	private volatile boolean reprocessing = false;
	private volatile boolean shutdown = false;

	private static class Queued {
		final Workflow workflow;
		final WFSession session;
		final long due;

		Queued(Workflow workflow, WFSession session, long due) {
			this.workflow = workflow;
			this.session = session;
			this.due = due;
		}
	}

	public static synchronized QOSManager getInstance() {
		if (instance == null) instance = new QOSManager();
		return instance;
	}

	/** Queues the workflow to run again in its session after the retry delay. */
	public void queueRetry(Workflow wf, WFSession session) {
		synchronized (queue) {
			queue.add(new Queued(wf, session, System.currentTimeMillis() + RETRY_DELAY_MILLIS));
		}
	}

	public int getQueuedCount() {
		synchronized (queue) {
			return queue.size();
		}
	}

	/** Runs the queued workflows that are due (unless reprocessing is held). */
	public void reprocessDue() {
		if (stopReprocessing) return;
		List<Queued> due = new ArrayList<Queued>();
		long now = System.currentTimeMillis();
		synchronized (queue) {
			for (Iterator<Queued> it = queue.iterator(); it.hasNext();) {
				Queued q = it.next();
				if (q.due <= now) {
					due.add(q);
					it.remove();
				}
			}
		}
		if (due.isEmpty()) return;
		reprocessing = true;
		try {
			for (Queued q : due) {
				if (stopReprocessing || shutdown) {
					synchronized (queue) {
						queue.add(q);
					}
					continue;
				}
				if (removedFromQueue(q)) {
					Log.info(getClass(), "Queued workflow " + q.workflow.getWfKey() + " was removed from the queue; not run again");
					continue;
				}
				Log.info(getClass(), "Running queued workflow " + q.workflow.getWfKey() + " again");
				// listed among the active transactions while it runs, as service and scheduled runs are
				ActiveThreads.execute(q.workflow, q.session);
			}
		} finally {
			reprocessing = false;
		}
	}

	/** True when the console took the queued run out of the queue (its saved items are REMOVED_FROM_QUEUE). */
	private static boolean removedFromQueue(Queued q) {
		Workflow saved = q.session.getTransaction() != null ? WorkFlowPersister.getInstance().getWorkFlow(q.session.getTransaction().getTransactionId()) : null;
		return saved != null && !saved.getWfItemsByStatus(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE, saved.getItemList()).isEmpty();
	}

	/** The background loop: checks the queue every second until shut down. */
	public void run() {
		while (!shutdown) {
			try {
				reprocessDue();
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (RuntimeException e) {
				Log.error(getClass(), "Reprocessing queued workflows failed", e);
			}
		}
	}

	public void stopReprocessingQueuedWorkflows() {
		stopReprocessing = true;
	}

	public void allowReprocessQueuedWorkflows() {
		stopReprocessing = false;
	}

	public boolean isStopReprocessingQueuedWorkflows() {
		return stopReprocessing;
	}

	public boolean isReprocessingQueuedWorkflows() {
		return reprocessing;
	}

	public void shutdown() {
		shutdown = true;
	}
}
