package com.norsalor.bridgegate.db;

import java.io.Serializable;

/**
 * One row of the EDI tracking summary of a report tab: for a transaction type and direction, the
 * transactions, files and acknowledgements counted, and the transactions not acknowledged as
 * accepted.
 */
public class EDITrackingReportSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private String transType;
	private String direction;
	private int transCount;
	private int fileCount;
	private int ackCount;
	private int ackAccptCount;
	private int ackReject;

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getTransCount() {
		return transCount;
	}

	public void setTransCount(int transCount) {
		this.transCount = transCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getAckCount() {
		return ackCount;
	}

	public void setAckCount(int ackCount) {
		this.ackCount = ackCount;
	}

	public int getAckAccptCount() {
		return ackAccptCount;
	}

	public void setAckAccptCount(int ackAccptCount) {
		this.ackAccptCount = ackAccptCount;
	}

	public int getAckReject() {
		return ackReject;
	}

	public void setAckReject(int ackReject) {
		this.ackReject = ackReject;
	}
}
