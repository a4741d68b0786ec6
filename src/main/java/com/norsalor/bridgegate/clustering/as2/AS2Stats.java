/*
 * Carries one AS2 server's counters between cluster members as a serializable object. Its message
 * totals and box sizes are kept as strings, so they are shown as given, without parsing. The
 * location and start time come from the base class. updateServerUpTime derives the up time from
 * that start time, so the value is only as fresh as its last call. The per-pair totals and the
 * message map are fixed collections, filled in place through their getters, while the AS2 id lists
 * can be replaced whole.
 */
package com.norsalor.bridgegate.clustering.as2;

import com.norsalor.bridgegate.clustering.ClusterServerStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The statistics an AS2 server publishes to the cluster (map "bg_as2_stats", keyed by its
 * address key "ip:port"): where it runs (address, port, local host as "name/address"), when it
 * started, its message totals (overall and by trading pair) and, once read for the AS2 page, its
 * inbox and outbox sizes, the messages of the page's list and the AS2 ids seen in them.
 */
public class AS2Stats extends ClusterServerStats {
	private static final long serialVersionUID = 1L;

	private long serverUpTime;
	/**
	 * Starts as "ALL"; the class only stores this choice and does not filter the totals by it.
	 */
	private String selectedAS2ID = "ALL";

	/**
	 * Every total starts as the string "0" instead of null, so an unfilled statistic still shows a
	 * number.
	 */
	private String totalMsgsSent = "0";
	private String totalMsgsRcvd = "0";
	private String totalMsgsSentSuccess = "0";
	private String totalMsgsRcvdSuccess = "0";
	private String totalMsgsSentFail = "0";
	private String totalMsgsRcvdFail = "0";
	private String totalServerBytesSent = "0";
	private String totalServerBytesRcvd = "0";
	/**
	 * Final and handed out by its getter, so callers add and read pairs in this very list; the
	 * list itself cannot be replaced.
	 */
	private final List<SenderReceiver> totalsBySenderReceiver = new ArrayList<SenderReceiver>();

	/**
	 * The box sizes start at "0", and their detail texts and the list label at the empty string,
	 * so none of them is null before the boxes are read.
	 */
	private String inboxTotal = "0";
	private String inboxTotalDtls = "";
	private String outboxTotal = "0";
	private String outboxTotalDtls = "";
	private String msgListLabel = "";
	/**
	 * A LinkedHashMap keeps the messages in the order they were first put in. A second message
	 * with the same id replaces the first one but keeps its place in the list.
	 */
	private final Map<String, AS2MessageStats> as2MessageStats = new LinkedHashMap<String, AS2MessageStats>();
	/**
	 * Unlike the message map, these lists are not final: setAs2IdIn and setAs2IdOut swap in the
	 * caller's own list, which may be null.
	 */
	private List<String> as2IdIn = new ArrayList<String>();
	private List<String> as2IdOut = new ArrayList<String>();

	public AS2Stats(String ipAddress, String port, String localhost, long serverStartTime) {
		super(ipAddress, port, localhost, serverStartTime);
	}

	public long getServerStartTime() {
		return serverStartTime;
	}

	public long getServerUpTime() {
		return serverUpTime;
	}

	/** Sets the up time to the time passed since the server started. */
	public void updateServerUpTime() {
		// Example: a server started at 1,000 ms and called at 61,000 ms gets 60,000 ms. The value
		// stays fixed until the next call.
		serverUpTime = System.currentTimeMillis() - serverStartTime;
	}

	public String getSelectedAS2ID() {
		return selectedAS2ID;
	}

	public void setSelectedAS2ID(String selectedAS2ID) {
		this.selectedAS2ID = selectedAS2ID;
	}

	public List<SenderReceiver> getTotalsBySenderReceiver() {
		return totalsBySenderReceiver;
	}

	public String getTotalMsgsSent() {
		return totalMsgsSent;
	}

	public void setTotalMsgsSent(String totalMsgsSent) {
		this.totalMsgsSent = totalMsgsSent;
	}

	public String getTotalMsgsRcvd() {
		return totalMsgsRcvd;
	}

	public void setTotalMsgsRcvd(String totalMsgsRcvd) {
		this.totalMsgsRcvd = totalMsgsRcvd;
	}

	public String getTotalMsgsSentSuccess() {
		return totalMsgsSentSuccess;
	}

	public void setTotalMsgsSentSuccess(String totalMsgsSentSuccess) {
		this.totalMsgsSentSuccess = totalMsgsSentSuccess;
	}

	public String getTotalMsgsRcvdSuccess() {
		return totalMsgsRcvdSuccess;
	}

	public void setTotalMsgsRcvdSuccess(String totalMsgsRcvdSuccess) {
		this.totalMsgsRcvdSuccess = totalMsgsRcvdSuccess;
	}

	public String getTotalMsgsSentFail() {
		return totalMsgsSentFail;
	}

	public void setTotalMsgsSentFail(String totalMsgsSentFail) {
		this.totalMsgsSentFail = totalMsgsSentFail;
	}

	public String getTotalMsgsRcvdFail() {
		return totalMsgsRcvdFail;
	}

	public void setTotalMsgsRcvdFail(String totalMsgsRcvdFail) {
		this.totalMsgsRcvdFail = totalMsgsRcvdFail;
	}

	public String getTotalServerBytesSent() {
		return totalServerBytesSent;
	}

	public void setTotalServerBytesSent(String totalServerBytesSent) {
		this.totalServerBytesSent = totalServerBytesSent;
	}

	public String getTotalServerBytesRcvd() {
		return totalServerBytesRcvd;
	}

	public void setTotalServerBytesRcvd(String totalServerBytesRcvd) {
		this.totalServerBytesRcvd = totalServerBytesRcvd;
	}

	public String getInboxTotal() {
		return inboxTotal;
	}

	public void setInboxTotal(String inboxTotal) {
		this.inboxTotal = inboxTotal;
	}

	public String getInboxTotalDtls() {
		return inboxTotalDtls;
	}

	public void setInboxTotalDtls(String inboxTotalDtls) {
		this.inboxTotalDtls = inboxTotalDtls;
	}

	public String getOutboxTotal() {
		return outboxTotal;
	}

	public void setOutboxTotal(String outboxTotal) {
		this.outboxTotal = outboxTotal;
	}

	public String getOutboxTotalDtls() {
		return outboxTotalDtls;
	}

	public void setOutboxTotalDtls(String outboxTotalDtls) {
		this.outboxTotalDtls = outboxTotalDtls;
	}

	public String getMsgListLabel() {
		return msgListLabel;
	}

	public void setMsgListLabel(String msgListLabel) {
		this.msgListLabel = msgListLabel;
	}

	/** The messages of the page's list by their message id. */
	public Map<String, AS2MessageStats> getAS2MessageStats() {
		return as2MessageStats;
	}

	public List<String> getAs2IdIn() {
		return as2IdIn;
	}

	public void setAs2IdIn(List<String> as2IdIn) {
		this.as2IdIn = as2IdIn;
	}

	public List<String> getAs2IdOut() {
		return as2IdOut;
	}

	public void setAs2IdOut(List<String> as2IdOut) {
		this.as2IdOut = as2IdOut;
	}
}
