package com.norsalor.bridgegate.web4.workflow.txn.svc;

import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * The transactions of the web console: the search of saved transactions, the run of one
 * transaction, the active transactions and the clean-up after queued items are removed.
 */
public interface ITxnService {

	/**
	 * Searches the saved transactions by the form; the model gets TRANSACTION_SEARCH_LIST (the
	 * page of transactions found) and, unless the form skips it, TOTAL_RECORDS.
	 */
	Map getTransactionsBy(Map model, TxnSearchParams form, Locale locale) throws CommandExecutionException;

	/** As above; for a status change (limitForChgStatus) a form without page size takes all, up to a limit. */
	Map getTransactionsBy(Map model, TxnSearchParams form, Locale locale, boolean limitForChgStatus) throws CommandExecutionException;

	/** The saved run of a transaction (workflow, items and transaction), or null. */
	Workflow getWorkFlowByTxnId(String transId, Locale locale) throws CommandExecutionException;

	/**
	 * The workflows running now (filtered by the form) as ACTIVE_TRANSACTIONS and the servers'
	 * recorded statistics of the last hour as activeThreadsHistoricalStats.
	 */
	Map getActiveTransactions(Map model, ActvTxnParams form, Locale locale) throws CommandExecutionException;

	/** Deletes, in the background, the files the queued items of a workflow had taken in. */
	void cleanupTempArchiveFilesExecutor(Workflow workflow, String existingStatus, ArrayList queuedItemList);
}
