package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs stored transactions again (the bulk reprocess of the transaction pages): each request is
 * worked off in a thread of its own, its transactions by up to maxConcurrent runs at a time. A
 * transaction is reprocessed by running its workflow (as the server has it now) in a new
 * transaction with the session variable IS_REPROCESS set to TRUE; the new transaction is saved
 * with a REPROCESS link from the original one. Runs of one workflow do not overlap, since they
 * share the workflow's items.
 */
public class ReprocessManager {

	private static final ReprocessManager instance = new ReprocessManager();

	public static ReprocessManager getInstance() {
		return instance;
	}

	private ReprocessManager() {
	}

	/** A user's request to reprocess a list of transactions of an account. */
	public static class ReprocessRequest {
		private final User user;
		private final String requestId;
		private final List<String> transactionIds;
		private final Account account;
		private final int maxConcurrent;

		public ReprocessRequest(User user, String requestId, List<String> transactionIds, Account account, int maxConcurrent) {
			this.user = user;
			this.requestId = requestId;
			this.transactionIds = transactionIds != null ? new ArrayList<String>(transactionIds) : new ArrayList<String>();
			this.account = account;
			this.maxConcurrent = Math.max(1, maxConcurrent);
		}
	}

	/** Starts working off the request; it returns at once. */
	public void addReprocessRequest(final ReprocessRequest request) {
		Thread t = new Thread(() -> process(request), "Reprocess " + request.requestId);
		t.setDaemon(true);
		t.start();
	}

	private void process(ReprocessRequest request) {
		String userName = request.user != null ? request.user.getUserName() : null;
		Log.info(getClass(), "Reprocess request " + request.requestId + " of " + userName + ": " + request.transactionIds.size() + " transactions");
		ExecutorService pool = Executors.newFixedThreadPool(request.maxConcurrent);
		for (final String txnId : request.transactionIds) {
			pool.submit(() -> {
				try {
					reprocess(txnId, request.account, userName);
				} catch (RuntimeException e) {
					Log.error(ReprocessManager.class, "Reprocessing transaction " + txnId + " failed: " + e.getMessage(), e);
				}
			});
		}
		pool.shutdown();
		try {
			pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Log.info(getClass(), "Reprocess request " + request.requestId + " ended");
	}

	/**
	 * Runs the workflow of the stored transaction again and returns the new transaction; null when
	 * the transaction is not stored, belongs to another account than the given one (an account
	 * without a name allows all), or its workflow is no longer on the server.
	 */
	public Transaction reprocess(String txnId, Account account, String userName) {
		WorkFlowPersister persister = WorkFlowPersister.getInstance();
		Transaction original = persister.getTransaction(txnId);
		if (original == null) {
			Log.warn(getClass(), "Transaction " + txnId + " to reprocess not found");
			return null;
		}
		if (account != null && account.getAccountName() != null && !account.getAccountName().equalsIgnoreCase(original.getAccountName())) {
			Log.warn(getClass(), "Transaction " + txnId + " is not of account " + account.getAccountName() + "; not reprocessed");
			return null;
		}
		Workflow wf = BridgeGateController.getInstance().getWorkflowByName(original.getAccountName(), original.getWorkflowGroupName(), original.getWorkflowName());
		if (wf == null) {
			Log.error(getClass(), "Transaction " + txnId + ": workflow " + original.getAccountName() + "/" + original.getWorkflowGroupName() + "/"
					+ original.getWorkflowName() + " not found; not reprocessed");
			return null;
		}
		Transaction trans;
		synchronized (wf) {
			WFSession session = new WFSession(wf);
			session.putGlobalSessVar("IS_REPROCESS", "TRUE");
			wf.setWfSession(session);
			trans = session.startTransaction();
			trans.setComment("Reprocess of " + txnId + (userName != null ? " by " + userName : ""));
			trans.addTransactionLink(new TransactionLink(txnId, trans.getTransactionId(), wf.getId(), TransactionLink.REPROCESS, System.currentTimeMillis()));
			ActiveThreads.getInstance().register(trans.getTransactionId(), wf);
			try {
				wf.execute(session);
			} finally {
				ActiveThreads.getInstance().unregister(trans.getTransactionId());
			}
			persister.saveTransactionItem(trans, session);
			persister.saveWorkFlowItem(wf);
		}
		Log.info(getClass(), "Transaction " + txnId + " reprocessed as " + trans.getTransactionId() + ": " + trans.getStatus());
		return trans;
	}
}
