package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the workflow runs in progress: a run whose thread ended without the run finishing (the
 * thread was killed or died) is marked INCOMPLETE and reported. Workflows that say
 * BYPASS_INCOMPLETE_WF_MANAGER are not watched.
 */
public class IncompleteWFManager implements Runnable {

	private static IncompleteWFManager instance = null;

	private final Map<String, Run> running = new ConcurrentHashMap<String, Run>();
	private final List<Transaction> incomplete = new ArrayList<Transaction>();
	private volatile boolean shutdown = false;

	private static class Run {
		final Workflow workflow;
		final WFSession session;
		final Thread thread;

		Run(Workflow workflow, WFSession session, Thread thread) {
			this.workflow = workflow;
			this.session = session;
			this.thread = thread;
		}
	}

	public static synchronized IncompleteWFManager getInstance() {
		if (instance == null) instance = new IncompleteWFManager();
		return instance;
	}

	/** Called when a run starts, in the thread that runs it. */
	public void started(Workflow wf, WFSession session) {
		if (wf.isBypassIncompleteWorkflowManager() || session.getTransaction() == null) return;
		running.put(session.getTransaction().getTransactionId(), new Run(wf, session, Thread.currentThread()));
	}

	/** Called when a run ends, however it ends. */
	public void finished(WFSession session) {
		if (session.getTransaction() != null) running.remove(session.getTransaction().getTransactionId());
	}

	/** Marks the runs whose thread is gone as incomplete. */
	public void checkRuns() {
		for (Iterator<Map.Entry<String, Run>> it = running.entrySet().iterator(); it.hasNext();) {
			Run r = it.next().getValue();
			if (r.thread.isAlive()) continue;
			it.remove();
			Transaction t = r.session.getTransaction();
			t.appendStatusMessage("The run ended before the workflow finished");
			t.end(IWorkflowStatus.STATUS_INCOMPLETE);
			synchronized (incomplete) {
				incomplete.add(t);
			}
			Log.error(r.workflow.getWfKey(), getClass(), "Transaction " + t.getTransactionId() + " did not complete");
		}
	}

	/** The transactions found incomplete since the server started. */
	public List<Transaction> getIncompleteTransactions() {
		synchronized (incomplete) {
			return new ArrayList<Transaction>(incomplete);
		}
	}

	public int getRunningCount() {
		return running.size();
	}

	/** The background loop: checks the runs every ten seconds until shut down. */
	public void run() {
		while (!shutdown) {
			try {
				checkRuns();
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (RuntimeException e) {
				Log.error(getClass(), "Checking workflow runs failed", e);
			}
		}
	}

	public void shutdown() {
		shutdown = true;
	}
}
