/*
 * Serves the console's transaction screens from two sources: saved transactions through
 * WorkFlowPersister searches, and running workflows through ActiveThreads together with per-server
 * stat records from BridgegatePersister. The search turns the form's search type into one set of
 * criteria, runs a paged search and, when the form asks, a count, and writes both into the
 * caller's model and form. The active view filters the running workflows, counts them per
 * account/group/workflow key, and then builds a chart series ordered by recorded time. Runtime
 * failures of the search and the single-transaction read become CommandExecutionException, while
 * chart failures are only logged.
 */
package com.norsalor.bridgegate.web4.workflow.txn.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The transactions of the web console, read from the workflow persister and the running engine. */
public class TxnServiceImpl implements ITxnService {

	/** The most transactions one status change takes. */
	public static final int MAX_STATUS_CHANGE = 10000;

	/** How far back the active-transactions chart reaches. */
	private static final long STATS_PERIOD_MILLIS = 60L * 60L * 1000L;

	@Override
	public Map getTransactionsBy(Map model, TxnSearchParams form, Locale locale) throws CommandExecutionException {
		// Passes limitForChgStatus as false, so a page size of zero or less goes to the search
		// unchanged.
		return getTransactionsBy(model, form, locale, false);
	}

	@Override
	public Map getTransactionsBy(Map model, TxnSearchParams form, Locale locale, boolean limitForChgStatus) throws CommandExecutionException {
		try {
			WorkFlowPersister wfp = WorkFlowPersister.getInstance();
			// The form's searchType wins; getSearchTypeForParams is used only when it is null, and
			// the form starts it as "PARAMS".
			String type = form.getSearchType() != null ? form.getSearchType() : form.getSearchTypeForParams();
			// Both null and "ALL" become null here; "ALL" is expanded into the session's accounts
			// further down.
			String account = form.getAccountName() != null && !"ALL".equals(form.getAccountName()) ? form.getAccountName() : null;
			String group = null, name = null, idFrom = null, idTo = null;
			String[] statuses = null;
			Date from = null, to = null;
			List<String> ids = null;
			if ("ID".equals(type)) {
				// A null id becomes one empty string, so an ID search always passes a one-element
				// list rather than null.
				ids = Arrays.asList(form.getTransactionId() != null ? form.getTransactionId().trim() : "");
			} else if ("TXNLIST".equals(type)) {
				// A TXNLIST search with nothing selected passes an empty list, not null.
				ids = form.getTransactionsForStatusChange() != null ? Arrays.asList(form.getTransactionsForStatusChange()) : new ArrayList<String>();
			} else if ("IDRANGE".equals(type)) {
				idFrom = form.getTransactionIdRngFm();
				idTo = form.getTransactionIdRngTo();
				// An id range is narrowed only by group; name, statuses and dates stay null.
				group = groupName(form.getWfGroup());
			} else {
				group = groupName(form.getWfGroup());
				// For example, "acme/orders/daily" becomes "daily"; a null or empty wfName means
				// no name filter.
				name = form.getWfName() != null && form.getWfName().length() > 0 ? form.getWfNameSplit() : null;
				statuses = form.getTransactionStatus();
				// Both dates are re-parsed from the form's text when it is set, and text that
				// matches neither format gives null.
				from = form.getStartDate();
				to = form.getEndDate();
			}
			int qty = form.getQty();
			// For example, qty 0 becomes 10000 for a status change, while a positive qty is kept
			// even when it is above MAX_STATUS_CHANGE.
			if (limitForChgStatus && qty <= 0) {
				qty = MAX_STATUS_CHANGE;
			}
			// "ALL" is the session's accounts
			List<String> accounts = "ALL".equals(form.getAccountName())
					? (form.getAccountNames() != null ? Arrays.asList(form.getAccountNames()) : Collections.<String>emptyList())
					: account != null && !account.isEmpty() ? Collections.singletonList(account) : null;
			// accounts is the session list for "ALL" (empty if none is stored), a one-element list
			// for a named account, and null when the name is null or empty.
			List<Transaction> list = wfp.searchTransactions(accounts, group, name, statuses, from, to, ids, idFrom, idTo, form.getLowerLimit(), qty);
			// Copied into a new ArrayList before it goes into the model.
			model.put("TRANSACTION_SEARCH_LIST", new ArrayList<Transaction>(list));
			// The form defaults skipTotalCountQuery to true, so the count runs only on request;
			// the total is kept as text both on the form, which lasts between requests, and in the
			// model.
			if (!form.isSkipTotalCountQuery()) {
				String total = String.valueOf(wfp.countTransactions(accounts, group, name, statuses, from, to, ids, idFrom, idTo));
				form.setTotalRecordsFound(total);
				model.put("TOTAL_RECORDS", total);
			}
			return model;
		} catch (RuntimeException e) {
			Log.debug(getClass(), "getTransactionsBy() ", e);
			// Only runtime exceptions are wrapped; the message is the localized text followed
			// directly by the cause's message.
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", locale) + e.getMessage(), e);
		}
	}

	/** The group's name where the form gives it as "account/group" (its list when the session has several accounts). */
	private static String groupName(String wfGroup) {
		// Keeps everything after the first '/': "acme/orders" gives "orders", and with no '/'
		// indexOf is -1, so the whole string is kept.
		return wfGroup != null ? wfGroup.substring(wfGroup.indexOf('/') + 1) : null;
	}

	@Override
	public Workflow getWorkFlowByTxnId(String transId, Locale locale) throws CommandExecutionException {
		try {
			// Failures are wrapped the same way as in the search.
			return WorkFlowPersister.getInstance().getWorkFlow(transId);
		} catch (RuntimeException e) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_TRANS_INFO_GET", locale) + e.getMessage(), e);
		}
	}

	private static boolean matches(String wanted, String value) {
		// A null, empty or "ALL" filter lets everything through; otherwise the comparison ignores
		// case, and a null value fails a real filter.
		return wanted == null || wanted.isEmpty() || "ALL".equals(wanted) || wanted.equalsIgnoreCase(value);
	}

	@Override
	public Map getActiveTransactions(Map model, ActvTxnParams form, Locale locale) throws CommandExecutionException {
		ArrayList<Transaction> active = new ArrayList<Transaction>();
		Map<String, Long> wfCounts = new HashMap<String, Long>();
		String group = form.getWfGroupSplit();
		for (Workflow wf : ActiveThreads.getInstance().getActiveWorkflows()) {
			if (!matches(form.getAccountName(), wf.getAccountName()) || !matches(group, wf.getWorkflowGroupName())
					|| !matches(form.getWfNameSplit(), wf.getName())) {
				continue;
			}
			// Matches are appended to the form's own list, which is what the model then shows, so
			// entries already in it stay.
			form.getWorkflows().add(wf);
			// Workflows without a session or transaction are still listed and counted, but they
			// add nothing to the transactions.
			if (wf.getWfSession() != null && wf.getWfSession().getTransaction() != null) {
				active.add(wf.getWfSession().getTransaction());
			}
			String key = wf.getAccountName() + "/" + wf.getWorkflowGroupName() + "/" + wf.getName();
			// Two runs of acme/orders/daily, for example, leave 2 under that key.
			wfCounts.put(key, wfCounts.containsKey(key) ? wfCounts.get(key) + 1 : 1L);
		}
		form.setTransactions(active);
		model.put("ACTIVE_TRANSACTIONS", form.getWorkflows());

		// the chart: per recorded time, each server's memory used, transactions and threads
		Date end = new Date();
		Date start = new Date(end.getTime() - STATS_PERIOD_MILLIS);
		String localIp = BridgeGateController.getInstance().getIpAddress();
		TreeMap<String, Map<String, Object>> ticks = new TreeMap<String, Map<String, Object>>();
		List<Map<String, Object>> stats = new ArrayList<Map<String, Object>>();
		try {
			for (ServerLoadStats server : SystemManager.getServerClusterStats()) {
				// An empty srvrSelect keeps every server; otherwise the server must match it by
				// address or by name.
				if (!form.getSrvrSelect().isEmpty() && !form.getSrvrSelect().equals(server.getIpAddress()) && !form.getSrvrSelect().equals(server.getName())) {
					continue;
				}
				// The key prefix uses the name with '_' turned into '-', or the address when the
				// name is null.
				String host = server.getName() != null ? server.getName().replace("_", "-") : server.getIpAddress();
				HashMap<String, ArrayList<String>> records = BridgegatePersister.getInstance().getServerStatRecords(server.getIpAddress(), start, end);
				for (ArrayList<String> row : records.values()) {
					// Column 0 is the time; rows of different servers with the same time share one
					// tick map, and each server adds its own prefixed keys.
					Map<String, Object> tick = ticks.get(row.get(0));
					if (tick == null) {
						tick = new HashMap<String, Object>();
						tick.put("time", row.get(0));
						ticks.put(row.get(0), tick);
					}
					tick.put(host + "_memUsed", row.get(2));
					tick.put(host + "_Active", row.get(3));
					tick.put(host + "_Total", row.get(5));
					// on each tick: the chart's first load reads the running workflows from the one before the last
					if (server.getIpAddress() != null && server.getIpAddress().equals(localIp)) {
						// Only ticks from the local server get the counts, and every such tick
						// holds the same map instance.
						tick.put(host + "_wfs", wfCounts);
					}
				}
			}
			// The TreeMap orders the ticks by the string order of their time text.
			stats.addAll(ticks.values());
		} catch (RuntimeException e) {
			// Any runtime failure skips addAll, so the chart list stays empty while the active
			// list is still returned.
			Log.debug(getClass(), "getActiveTransactions() statistics ", e);
		}
		model.put("activeThreadsHistoricalStats", stats);
		return model;
	}

	@Override
	public void cleanupTempArchiveFilesExecutor(Workflow workflow, String existingStatus, ArrayList queuedItemList) {
		// With nothing to delete the method returns before any thread is made.
		if (queuedItemList == null || queuedItemList.isEmpty()) {
			return;
		}
		final List<String> files = new ArrayList<String>();
		for (Object o : queuedItemList) {
			// Each element must be an IWorkflowItem, otherwise the cast fails in the caller's
			// thread.
			files.addAll(((IWorkflowItem) o).getFileNames());
		}
		if (files.isEmpty()) {
			return;
		}
		// Each call makes its own single-thread executor; shutdown right after submit lets the
		// task finish and the thread end.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(() -> {
			for (String name : files) {
				File f = new File(name);
				// Missing paths and directories are skipped without a message; only an existing
				// file that fails to delete is warned about.
				if (f.isFile() && !f.delete()) {
					Log.warn(TxnServiceImpl.class, "Unable to delete " + f.getAbsolutePath() + " of removed queued items of " + workflow.getName());
				}
			}
			Log.debug(TxnServiceImpl.class, () -> "cleaned up " + files.size() + " files of the queued items of " + workflow.getName() + " (" + existingStatus + ")");
		});
		executor.shutdown();
	}
}
