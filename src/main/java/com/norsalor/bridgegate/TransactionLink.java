package com.norsalor.bridgegate;

import java.io.Serializable;

/**
 * Links two transactions: a called workflow's transaction to its parent (PARENT), and a parent
 * to the transaction of a workflow it called (SUBWORKFLOW).
 */
public class TransactionLink implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PARENT = "PARENT";
	public static final String SUBWORKFLOW = "SUBWORKFLOW";
	/** From a transaction to the transaction that reprocessed it. */
	public static final String REPROCESS = "REPROCESS";

	private String transactionRootId;
	private String transactionLinkId;
	private String workflowLinkId;
	private String type;
	private long linkTime;

	/**
	 * @param transactionRootId the transaction the link belongs to
	 * @param transactionLinkId the transaction it points at
	 * @param workflowLinkId    the workflow item (or workflow) id that made the link
	 * @param type              PARENT, SUBWORKFLOW or REPROCESS
	 * @param linkTime          when the link was made, in milliseconds
	 */
	public TransactionLink(String transactionRootId, String transactionLinkId, String workflowLinkId, String type, long linkTime) {
		this.transactionRootId = transactionRootId;
		this.transactionLinkId = transactionLinkId;
		this.workflowLinkId = workflowLinkId;
		this.type = type;
		this.linkTime = linkTime;
	}

	public String getTransactionRootId() {
		return transactionRootId;
	}

	public String getTransactionLinkId() {
		return transactionLinkId;
	}

	public String getWorkflowLinkId() {
		return workflowLinkId;
	}

	public String getType() {
		return type;
	}

	public long getLinkTime() {
		return linkTime;
	}

	@Override
	public String toString() {
		return type + ":" + transactionRootId + "->" + transactionLinkId;
	}
}
