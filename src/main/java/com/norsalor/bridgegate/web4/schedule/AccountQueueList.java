package com.norsalor.bridgegate.web4.schedule;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The queues page's rows: for each workflow (account/group/workflow) with something queued, how
 * many inbound entries (workflows waiting in the scheduler's queue) and outbound entries (queued
 * items of saved runs) it has, in the order they were first counted.
 */
public class AccountQueueList extends ArrayList<AccountQueueList.QueueEntry> {

	private static final long serialVersionUID = 1L;

	/** One workflow's queue counts. */
	public static class QueueEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String accountName;
		private final String wfKey;
		private int inboundCount;
		private int outboundCount;

		public QueueEntry(String accountName, String wfKey) {
			this.accountName = accountName;
			this.wfKey = wfKey;
		}

		public String getAccountName() {
			return accountName;
		}

		/** account/group/workflow, the key of the workflow's entry in the queue map. */
		public String getWfKey() {
			return wfKey;
		}

		public int getInboundCount() {
			return inboundCount;
		}

		public int getOutboundCount() {
			return outboundCount;
		}
	}

	/** The row of the workflow, made when it has none yet. */
	public QueueEntry getEntry(String accountName, String wfKey) {
		for (QueueEntry e : this) {
			if (e.wfKey.equalsIgnoreCase(wfKey)) {
				return e;
			}
		}
		QueueEntry e = new QueueEntry(accountName, wfKey);
		add(e);
		return e;
	}

	public void addInbound(String accountName, String wfKey, int count) {
		getEntry(accountName, wfKey).inboundCount += count;
	}

	public void addOutbound(String accountName, String wfKey, int count) {
		getEntry(accountName, wfKey).outboundCount += count;
	}

	public int getInboundTotal() {
		int n = 0;
		for (QueueEntry e : this) {
			n += e.inboundCount;
		}
		return n;
	}

	public int getOutboundTotal() {
		int n = 0;
		for (QueueEntry e : this) {
			n += e.outboundCount;
		}
		return n;
	}
}
