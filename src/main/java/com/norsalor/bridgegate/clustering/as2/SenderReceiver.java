/*
 * Keeps the running totals of one sender and receiver pair in AtomicLong counters, each starting
 * at zero. The getters hand out the counters themselves, so callers update them in place, for
 * example with incrementAndGet or addAndGet. Updates made at the same time from several threads
 * are therefore not lost.
 */
package com.norsalor.bridgegate.clustering.as2;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The AS2 server's message totals of one trading pair (sender AS2 id, receiver AS2 id): messages
 * sent and received, successful and failed, and the bytes sent and received.
 */
public class SenderReceiver implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The pair's ids are fixed at construction, so a different pair needs a new object.
	 */
	private final String senderId;
	private final String receiverId;
	private final AtomicLong totalMsgsSentSuccess = new AtomicLong(0);
	private final AtomicLong totalMsgsRcvdSuccess = new AtomicLong(0);
	private final AtomicLong totalMsgsSentFail = new AtomicLong(0);
	private final AtomicLong totalMsgsRcvdFail = new AtomicLong(0);
	private final AtomicLong totalServerBytesSent = new AtomicLong(0);
	private final AtomicLong totalServerBytesRcvd = new AtomicLong(0);

	public SenderReceiver(String senderId, String receiverId) {
		this.senderId = senderId;
		this.receiverId = receiverId;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	/**
	 * Returns the live counter, not a snapshot; call get() on it to read the current value.
	 */
	public AtomicLong getTotalMsgsSentSuccess() {
		return totalMsgsSentSuccess;
	}

	public AtomicLong getTotalMsgsRcvdSuccess() {
		return totalMsgsRcvdSuccess;
	}

	public AtomicLong getTotalMsgsSentFail() {
		return totalMsgsSentFail;
	}

	public AtomicLong getTotalMsgsRcvdFail() {
		return totalMsgsRcvdFail;
	}

	public AtomicLong getTotalServerBytesSent() {
		return totalServerBytesSent;
	}

	public AtomicLong getTotalServerBytesRcvd() {
		return totalServerBytesRcvd;
	}
}
