package com.norsalor.bridgegate;

import java.io.Serializable;

/**
 * A workflow item waiting in a schedule queue: which transaction and which item it belongs to.
 */
public class QueuedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String transId;
	private final String wfItemId;
	private final long queuedTime;

	public QueuedItem(String transId, String wfItemId) {
		this.transId = transId;
		this.wfItemId = wfItemId;
		this.queuedTime = System.currentTimeMillis();
	}

	public String getTransId() {
		return transId;
	}

	public String getWfItemId() {
		return wfItemId;
	}

	public long getQueuedTime() {
		return queuedTime;
	}
}
