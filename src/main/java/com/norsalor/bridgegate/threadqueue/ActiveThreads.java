package com.norsalor.bridgegate.threadqueue;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The workflows running on this server, by transaction id, with the thread that runs each, and a
 * short history of the ones that ended. Runs register when they start and unregister when they
 * end; a user can cancel running transactions (ActiveThreadStopper), and at shutdown the
 * transactions still open are rolled back (ended with status ERROR).
 */
public class ActiveThreads implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How long an ended run stays in the history list. */
	static final long HISTORY_MILLIS = 10L * 60L * 1000L;

	private static final ActiveThreads instance = new ActiveThreads();

	private final transient Map<String, Workflow> running = new ConcurrentHashMap<String, Workflow>();
	private final transient Map<String, Thread> threads = new ConcurrentHashMap<String, Thread>();
	/** Ended runs: transaction id -> end time, oldest first. */
	private final transient Map<String, Long> history = new LinkedHashMap<String, Long>();

	private ActiveThreads() {
	}

	public static ActiveThreads getInstance() {
		return instance;
	}

	/** Runs the workflow in the session, listed (under its transaction) among the active ones while it runs. */
	public static void execute(Workflow workflow, com.norsalor.bridgegate.workflow.WFSession session) {
		String transactionId = session.startTransaction().getTransactionId();
		getInstance().register(transactionId, workflow);
		try {
			workflow.execute(session);
		} finally {
			getInstance().unregister(transactionId);
		}
	}

	/** Registers a run that starts on the current thread. */
	public void register(String transactionId, Workflow workflow) {
		if (transactionId == null || workflow == null) return;
		running.put(transactionId, workflow);
		threads.put(transactionId, Thread.currentThread());
		TransactionStatsLogger.ensureStarted();
	}

	/** Removes an ended run and keeps it in the history. */
	public void unregister(String transactionId) {
		if (transactionId == null) return;
		running.remove(transactionId);
		threads.remove(transactionId);
		synchronized (history) {
			history.put(transactionId, System.currentTimeMillis());
		}
	}

	/** The running workflow of the transaction, null when none runs it here. */
	public Workflow getWorkflow(String transactionId) {
		return transactionId == null ? null : running.get(transactionId);
	}

	public int getActiveCount() {
		return running.size();
	}

	public List<Workflow> getActiveWorkflows() {
		return new ArrayList<Workflow>(running.values());
	}

	public int getHistoryCount() {
		synchronized (history) {
			return history.size();
		}
	}

	/** Drops ended runs older than the history period. */
	public static void cleanHistoricalList() {
		long limit = System.currentTimeMillis() - HISTORY_MILLIS;
		synchronized (instance.history) {
			Iterator<Map.Entry<String, Long>> it = instance.history.entrySet().iterator();
			while (it.hasNext()) {
				if (it.next().getValue() < limit) {
					it.remove();
				}
			}
		}
	}

	/** One line for the heartbeat log: how many runs are active, by workflow. */
	public String getLogEntryForLoadBalancePolicy() {
		StringBuilder sb = new StringBuilder("Active workflow threads: ").append(running.size());
		sb.append(", recently ended: ").append(getHistoryCount());
		for (Map.Entry<String, Workflow> e : running.entrySet()) {
			sb.append(" [").append(e.getValue().getWfKey() != null ? e.getValue().getWfKey() : e.getValue().getName()).append(" ").append(e.getKey()).append("]");
		}
		return sb.toString();
	}

	/** Ends every open transaction with ERROR and a note, and saves it; called when the server shuts down. */
	public static void rollbackAllTransactions() {
		for (Map.Entry<String, Workflow> e : instance.running.entrySet()) {
			try {
				Transaction trans = e.getValue().getWfSession() != null ? e.getValue().getWfSession().getTransaction() : null;
				if (trans != null && trans.getEndTransactionTime() == 0) {
					trans.appendStatusMessage("Rolled back: the server shut down while the workflow ran");
					trans.end(IWorkflowStatus.STATUS_ERROR);
					// the run saved itself as PROCESSING when it started; the transaction pages show it ended
					if (e.getValue().getWfSession().logWorkflow()) WorkFlowPersister.getInstance().saveTransactionItem(trans, e.getValue().getWfSession());
				}
			} catch (Exception ex) {
				Log.error(ActiveThreads.class, "Could not roll back transaction " + e.getKey(), ex);
			}
		}
	}

	/** Stops the periodic statistics tasks and forgets the runs. */
	public static void shutdownActiveStatsManager() {
		TransactionStatsLogger.shutdown();
		UserCancelChecker.shutdown();
		instance.running.clear();
		instance.threads.clear();
		synchronized (instance.history) {
			instance.history.clear();
		}
	}

	/**
	 * Cancels the given running transactions on behalf of a user: each transaction gets a note and
	 * status USER_CANCELLED, its run stops before its next item, and its thread is interrupted.
	 * Transactions not running here are skipped.
	 */
	public static class ActiveThreadStopper {

		private int stopped = 0;

		public ActiveThreadStopper(List<String> transactionIds, User user) {
			String who = user != null ? user.getUserName() : "unknown";
			for (String id : transactionIds) {
				Workflow wf = instance.running.get(id);
				if (wf == null) continue;
				Transaction trans = wf.getWfSession() != null ? wf.getWfSession().getTransaction() : null;
				if (trans != null) {
					trans.appendStatusMessage("Cancelled by user " + who);
					trans.end(IWorkflowStatus.STATUS_USER_CANCELLED);
				}
				if (wf.getWfSession() != null) wf.getWfSession().setStopWorkflow(true);
				Thread t = instance.threads.get(id);
				if (t != null) {
					t.interrupt();
				}
				stopped++;
				Log.info(ActiveThreads.class, "Transaction " + id + " cancelled by user " + who);
			}
			UserCancelChecker.lastCancel = System.currentTimeMillis();
		}

		public int getStoppedCount() {
			return stopped;
		}
	}

	/** Keeps the time of the last user cancel; shut down with the server. */
	public static class UserCancelChecker {
		static volatile long lastCancel = 0;

		public static long getLastCancelTime() {
			return lastCancel;
		}

		public static void shutdown() {
			lastCancel = 0;
		}
	}

	/** Logs the active-thread line once a minute while workflows have run. */
	public static class TransactionStatsLogger {
		private static ScheduledExecutorService timer;

		static synchronized void ensureStarted() {
			if (timer == null) {
				timer = Executors.newSingleThreadScheduledExecutor(r -> {
					Thread t = new Thread(r, "TransactionStatsLogger");
					t.setDaemon(true);
					return t;
				});
				timer.scheduleAtFixedRate(() -> {
					if (instance.getActiveCount() > 0) {
						Log.debug(ActiveThreads.class, instance.getLogEntryForLoadBalancePolicy());
					}
				}, 60, 60, TimeUnit.SECONDS);
			}
		}

		public static synchronized void shutdown() {
			if (timer != null) {
				timer.shutdownNow();
				timer = null;
			}
		}
	}
}
