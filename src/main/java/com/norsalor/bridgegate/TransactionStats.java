/*
 * Totals the finished transactions of a workflow: count, summed and extreme times, and summed and
 * largest inbound and outbound record sizes. addTransaction is the only method that changes the
 * totals, and it is synchronized so concurrent runs do not lose counts.
 */
package com.norsalor.bridgegate;

import java.io.Serializable;

/**
 * Totals over the transactions of a workflow: count, times and record sizes. Each finished
 * transaction is added with {@link #addTransaction}.
 */
public class TransactionStats implements Serializable {

	private static final long serialVersionUID = 1L;

	private long totalNumberOfTransactions = 0;
	private long totalNonLoggingTransaction = 0;
	private long totalTransactionTime = 0;
	/**
	 * Zero until the first transaction is added, since no run has been seen yet.
	 */
	private long minTransactionTime = 0;
	private long maxTransactionTime = 0;
	private long totalInboundRecSize = 0;
	private long maxInboundRecSize = 0;
	private long totalOutboundRecSize = 0;
	private long maxOutboundRecSize = 0;

	/** Adds one finished transaction. A transaction that is not logged is counted apart. */
	public synchronized void addTransaction(long transactionTime, long inboundRecSize, long outboundRecSize, boolean logged) {
		// A run that is not logged is also counted in the overall total below.
		if (!logged) totalNonLoggingTransaction++;
		// The first transaction sets the minimum whatever its time; after that only a smaller time
		// replaces it. Times 50, 30 and 80 give a minimum of 30 and a maximum of 80, where without
		// the count check the minimum would stay at 0.
		if (totalNumberOfTransactions == 0 || transactionTime < minTransactionTime) minTransactionTime = transactionTime;
		if (transactionTime > maxTransactionTime) maxTransactionTime = transactionTime;
		totalNumberOfTransactions++;
		totalTransactionTime += transactionTime;
		totalInboundRecSize += inboundRecSize;
		totalOutboundRecSize += outboundRecSize;
		if (inboundRecSize > maxInboundRecSize) maxInboundRecSize = inboundRecSize;
		if (outboundRecSize > maxOutboundRecSize) maxOutboundRecSize = outboundRecSize;
	}

	public long getTotalNumberOfTransactions() {
		return totalNumberOfTransactions;
	}

	public long getTotalNonLoggingTransaction() {
		return totalNonLoggingTransaction;
	}

	public long getTotalTransactionTime() {
		return totalTransactionTime;
	}

	public long getMinTransactionTime() {
		return minTransactionTime;
	}

	public long getMaxTransactionTime() {
		return maxTransactionTime;
	}

	public long getTotalInboundRecSize() {
		return totalInboundRecSize;
	}

	public long getMaxInboundRecSize() {
		return maxInboundRecSize;
	}

	public long getTotalOutboundRecSize() {
		return totalOutboundRecSize;
	}

	public long getMaxOutboundRecSize() {
		return maxOutboundRecSize;
	}
}
