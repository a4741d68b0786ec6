/*
 * Records one workflow run: a numeric id drawn from a counter shared by every instance, the host
 * it ran on, begin and end times, a status, a growing status message and links to related
 * transactions. The constructors chain: the three-argument one calls the no-argument one, which
 * draws an id and passes it to the id constructor, which stamps the begin time and looks up the
 * host. A transaction counts as running until end sets the end time; until then the total time is
 * measured against the current clock.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;

import java.io.Serializable;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One run of a workflow: its id, where and when it ran, its status and the links to the
 * transactions of workflows it called or was called from.
 */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The last id given: ids are numbers (the pages sort and read them as such), rising with the time of the run. */
	private static final AtomicLong LAST_ID = new AtomicLong();

	private String transactionId;
	private String accountName;
	private String workflowGroupName;
	private String workflowName;
	/**
	 * Every new transaction starts in the processing status until end or setStatus replaces it.
	 */
	private String status = IWorkflowStatus.STATUS_PROCESSING;
	private StringBuilder statusMessage = new StringBuilder();
	private String comment;
	private long beginTransactionTime;
	/**
	 * Zero means not ended yet: getTotalTransactionTime then measures to now, and
	 * getDateTimeString shows it as "".
	 */
	private long endTransactionTime = 0;
	private String hostName;
	private String hostAddress;
	private String txnDsplyPercent = "";
	/**
	 * Transient, so it is null after deserialization and must be set again with setWorkflowItem.
	 */
	private transient IWorkflowItem workflowItem;
	private List<TransactionLink> transactionLinks = new ArrayList<TransactionLink>();

	public Transaction() {
		// The id is the clock in milliseconds times 1000, or the last id plus one when that is
		// larger, so ids from this JVM are unique and strictly rising even if the clock steps
		// back. Two runs in clock millisecond 5000 get 5000000 and then 5000001.
		this(String.valueOf(LAST_ID.accumulateAndGet(System.currentTimeMillis() * 1000, (last, now) -> Math.max(last + 1, now))));
	}

	public Transaction(String transactionId) {
		this.transactionId = transactionId;
		// Set at construction; setBeginTransactionTime can move it for a run that began earlier.
		this.beginTransactionTime = System.currentTimeMillis();
		try {
			InetAddress local = InetAddress.getLocalHost();
			hostName = local.getHostName();
			hostAddress = local.getHostAddress();
		} catch (Exception e) {
			hostName = "localhost";
			hostAddress = "127.0.0.1";
		}
	}

	public Transaction(String accountName, String workflowGroupName, String workflowName) {
		this();
		this.accountName = accountName;
		this.workflowGroupName = workflowGroupName;
		this.workflowName = workflowName;
	}

	/** A time as yyyy-MM-dd HH:mm:ss, or "" when not set. */
	public static String getDateTimeString(long time) {
		// Any time of zero or less, such as an end time not yet set, gives "" rather than a date
		// near 1970.
		if (time <= 0) return "";
		// A new formatter on each call because SimpleDateFormat is not thread-safe; the time is
		// shown in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getWorkflowGroupName() {
		return workflowGroupName;
	}

	public void setWorkflowGroupName(String workflowGroupName) {
		this.workflowGroupName = workflowGroupName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage.toString();
	}

	public void appendStatusMessage(String message) {
		if (message == null) return;
		// Messages are joined by a newline only between entries, so one message has none; a null
		// message is ignored.
		if (statusMessage.length() > 0) statusMessage.append("\n");
		statusMessage.append(message);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getBeginTransactionTime() {
		return beginTransactionTime;
	}

	public void setBeginTransactionTime(long beginTransactionTime) {
		this.beginTransactionTime = beginTransactionTime;
	}

	public long getEndTransactionTime() {
		return endTransactionTime;
	}

	public void setEndTransactionTime(long endTransactionTime) {
		this.endTransactionTime = endTransactionTime;
	}

	/** Ends the transaction with the given status. */
	public void end(String finalStatus) {
		this.status = finalStatus;
		// Calling end again overwrites both the status and the end time.
		this.endTransactionTime = System.currentTimeMillis();
	}

	/** Milliseconds from begin to end, or to now while still running. */
	public long getTotalTransactionTime() {
		// Begin 1000 with no end and the clock at 4000 gives 3000; once ended, the value stays
		// fixed.
		long end = endTransactionTime > 0 ? endTransactionTime : System.currentTimeMillis();
		return end - beginTransactionTime;
	}

	public String getHostName() {
		return hostName;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	/** The progress shown beside a running transaction, such as " (45%)". */
	public String getTxnDsplyPercent() {
		return txnDsplyPercent;
	}

	public void setTxnDsplyPercent(String txnDsplyPercent) {
		this.txnDsplyPercent = txnDsplyPercent;
	}

	public IWorkflowItem getWorkflowItem() {
		return workflowItem;
	}

	public void setWorkflowItem(IWorkflowItem workflowItem) {
		this.workflowItem = workflowItem;
	}

	public List<TransactionLink> getTransactionLinks() {
		// The live list is returned, so changes made through it alter this transaction.
		return transactionLinks;
	}

	public void addTransactionLink(TransactionLink link) {
		transactionLinks.add(link);
	}
}
