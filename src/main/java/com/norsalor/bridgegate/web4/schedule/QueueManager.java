package com.norsalor.bridgegate.web4.schedule;

import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.workflow.Workflow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts what is queued, for the queues page: inbound, the workflows waiting in the scheduler's
 * queue; outbound, the queued items of saved runs (items of a run that wait to go on). The queued
 * items are kept by workflow key in the queue map, from which the page removes them.
 */
public class QueueManager {

	private final AccountQueueList accountQueueList = new AccountQueueList();
	private final Map<String, ArrayList<QueuedItem>> queueMap = new LinkedHashMap<String, ArrayList<QueuedItem>>();

	/** Counts the workflows waiting in the scheduler's queue, of all accounts. */
	public void incrementInboundQueue() throws RemoteException {
		countInbound(null);
	}

	/** Counts the workflows of the account waiting in the scheduler's queue. */
	public void incrementInboundQueue(Account account) throws RemoteException {
		countInbound(account.getAccountName());
	}

	private void countInbound(String accountName) throws RemoteException {
		HashMap queued = SystemManager.getSchedulerEJB().getQueuedWorkflowsMap();
		if (queued == null) {
			return;
		}
		for (Object o : queued.values()) {
			Workflow wf = (Workflow) o;
			if (wf != null && (accountName == null || accountName.equalsIgnoreCase(wf.getAccountName()))) {
				accountQueueList.addInbound(wf.getAccountName(), wf.getWfKey(), 1);
			}
		}
	}

	/** Counts the queued items of saved runs, of all accounts. */
	public void incrementOutboundQueue() {
		countOutbound(null);
	}

	/** Counts the account's queued items of saved runs. */
	public void incrementOutboundQueue(Account account) {
		countOutbound(account.getAccountName());
	}

	private void countOutbound(String accountName) {
		for (Map.Entry<String, ArrayList<QueuedItem>> e : WorkFlowPersister.getInstance().getQueuedItemsByWorkflow(accountName).entrySet()) {
			ArrayList<QueuedItem> list = queueMap.get(e.getKey());
			if (list == null) {
				queueMap.put(e.getKey(), new ArrayList<QueuedItem>(e.getValue()));
			} else {
				list.addAll(e.getValue());
			}
			accountQueueList.addOutbound(e.getKey().substring(0, e.getKey().indexOf('/')), e.getKey(), e.getValue().size());
		}
	}

	public AccountQueueList getAccountQueueList() {
		return accountQueueList;
	}

	/** The queued items counted, by workflow key (account/group/workflow). */
	public Map<String, ArrayList<QueuedItem>> getQueueMap() {
		return queueMap;
	}
}
