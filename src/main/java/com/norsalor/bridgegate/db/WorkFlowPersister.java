package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the runs of workflows in the database: their transactions (bg_transactions), the items
 * of each run (bg_wf_items; the workflow's own row has WF_ITEM_ID = WORKFLOW_ID), the links
 * between the transactions of calling and called workflows (bg_transaction_links) and the queued
 * items. The persister starts the statement queue ({@link DBSQLQueue}) when it is first used (the
 * load balance policy does so at start-up). Status messages and item variables are stored as one
 * text each (see {@link #tokenize(Iterable)}).
 */
public class WorkFlowPersister extends DBUtils {
	private static volatile WorkFlowPersister instance;

	/** Status names by id (bg_wf_status), read once. */
	private static volatile Map<Integer, String> statusNames;

	protected WorkFlowPersister() {
		DBSQLQueue.startupQueue();
		Log.info(getClass(), "WorkFlowPersister started");
	}

	public static WorkFlowPersister getInstance() {
		if (instance == null) {
			synchronized (WorkFlowPersister.class) {
				if (instance == null) {
					instance = new WorkFlowPersister();
				}
			}
		}
		return instance;
	}

	/** Status messages as the text stored for them: joined by the record separator. */
	public String tokenize(Iterable<?> messages) {
		return GeneralUtil.tokenize(messages, GeneralUtil.ENTRY_DELIMITER);
	}

	/** Item variables as the text stored for them: "key=value" entries joined by the record separator. */
	public String tokenize(Map<?, ?> variables) {
		return GeneralUtil.tokenize(variables);
	}

	// ------------------------------------------------------------------ ids of names

	private static Map<Integer, String> statusNames(Connection conn) throws SQLException {
		if (statusNames == null) {
			Map<Integer, String> m = new HashMap<Integer, String>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT ID, NAME FROM bg_wf_status"); ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					m.put(rs.getInt(1), rs.getString(2));
				}
			}
			statusNames = m;
		}
		return statusNames;
	}

	/** The id of a status in bg_wf_status; 0 for an unknown status. */
	public static int getStatusId(Connection conn, String status) throws SQLException {
		for (Map.Entry<Integer, String> e : statusNames(conn).entrySet()) {
			if (e.getValue().equalsIgnoreCase(status)) {
				return e.getKey();
			}
		}
		return 0;
	}

	/** The status of an id in bg_wf_status; NOT_EXECUTED for an unknown id. */
	public static String getStatusName(Connection conn, int statusId) throws SQLException {
		String name = statusNames(conn).get(statusId);
		return name != null ? name : IWorkflowStatus.STATUS_NOT_EXECUTED;
	}

	/**
	 * The id of the workflow group of an account (bg_workflow_groups, names compared without case),
	 * 0 when it has none. Without a connection one of the pool is used.
	 */
	public static int getWFGroupIdByName(String accountName, String wfGroup, Connection conn) {
		return (int) withConnection(conn, c -> wfGroupId(c, accountName, wfGroup, false));
	}

	/**
	 * The id of a workflow of a workflow group (bg_workflows, names compared without case), 0 when
	 * it has none. Without a connection one of the pool is used.
	 */
	public static int getWFIdByName(String accountName, String wfGroup, String wfName, Connection conn) {
		return (int) withConnection(conn, c -> {
			long groupId = wfGroupId(c, accountName, wfGroup, false);
			return groupId == 0 ? 0 : wfId(c, groupId, wfName, false);
		});
	}

	private interface IdWork {
		long run(Connection conn) throws SQLException;
	}

	private static long withConnection(Connection conn, IdWork work) {
		try {
			if (conn != null) {
				return work.run(conn);
			}
			try (Connection c = DBPool.getConnection()) {
				return work.run(c);
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	private static long wfGroupId(Connection conn, String accountName, String wfGroup, boolean create) throws SQLException {
		if (wfGroup == null) {
			return 0;
		}
		Long id = query(conn, "SELECT ID FROM bg_workflow_groups WHERE LOWER(ACCOUNT_NAME) = LOWER(?) AND LOWER(NAME) = LOWER(?)", WorkFlowPersister::firstId,
				accountName, wfGroup);
		if (id != null || !create) {
			return id != null ? id : 0;
		}
		return insert(conn, "INSERT INTO bg_workflow_groups (ACCOUNT_ID, ACCOUNT_NAME, NAME) VALUES (?,?,?)",
				accountName == null ? -1L : (long) AdminPersister.getAccountIdByName(accountName), accountName, wfGroup);
	}

	private static long wfId(Connection conn, long groupId, String wfName, boolean create) throws SQLException {
		if (wfName == null) {
			return 0;
		}
		Long id = query(conn, "SELECT ID FROM bg_workflows WHERE WORKFLOW_GROUP_XREF = ? AND LOWER(NAME) = LOWER(?)", WorkFlowPersister::firstId, groupId, wfName);
		if (id != null || !create) {
			return id != null ? id : 0;
		}
		return insert(conn, "INSERT INTO bg_workflows (WORKFLOW_GROUP_XREF, NAME) VALUES (?,?)", groupId, wfName);
	}

	/** The id of the first row, null when there is none. */
	private static Long firstId(ResultSet rs) throws SQLException {
		return rs.next() ? rs.getLong(1) : null;
	}

	/** Runs an INSERT with the values bound in order; gives the generated id. */
	private static long insert(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		ResultSet rs = null;
		try {
			setArgs(ps, java.util.Arrays.asList(values));
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getLong(1);
		} finally {
			closeDBObjects(rs, ps, null);
		}
	}

	private static Timestamp time(long millis) {
		return millis > 0 ? new Timestamp(millis) : null;
	}

	/** Runs the work on a connection of the server's database; a database error is thrown with the failure text before its message. */
	private static <T> T run(String failure, ManagedConnection<T> work) {
		Connection conn = null;
		try {
			conn = DBPool.getConnection();
			return work.process(conn);
		} catch (SQLException e) {
			throw new BridgeGateException(failure + e.getMessage(), e);
		} finally {
			closeDBObjects(null, null, conn);
		}
	}

	private interface Rows {
		void add(PreparedStatement ps) throws SQLException;
	}

	/** Runs the statement as one batch of the rows the given rows add. */
	private static void batch(Connection conn, String sql, Rows rows) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			rows.add(ps);
			ps.executeBatch();
		} finally {
			closeDBObjects(null, ps, null);
		}
	}

	/** Runs an INSERT or UPDATE with the values bound in order. */
	private static int update(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			setArgs(ps, java.util.Arrays.asList(values));
			return ps.executeUpdate();
		} finally {
			closeDBObjects(null, ps, null);
		}
	}

	/** Runs the query with the values bound in order and gives what the reader makes of its rows. */
	private static <T> T query(Connection conn, String sql, ManagedResultSet<T> reader, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		ResultSet rs = null;
		try {
			setArgs(ps, java.util.Arrays.asList(values));
			rs = ps.executeQuery();
			return reader.process(rs);
		} finally {
			closeDBObjects(rs, ps, null);
		}
	}

	// ------------------------------------------------------------------ saving a run

	/**
	 * Saves a transaction (inserted, or updated when it is there) with its links to the
	 * transactions of called and calling workflows. The workflow group and workflow get ids on
	 * their first transaction.
	 */
	public void saveTransactionItem(Transaction trans, WFSession wfSession) {
		run("Unable to save transaction " + trans.getTransactionId() + ": ", conn -> {
			String account = trans.getAccountName();
			String group = trans.getWorkflowGroupName();
			String name = trans.getWorkflowName();
			if (wfSession != null && wfSession.getWorkflow() != null) {
				Workflow wf = wfSession.getWorkflow();
				account = account != null ? account : wf.getAccountName();
				group = group != null ? group : wf.getWorkflowGroupName();
				name = name != null ? name : wf.getName();
			}
			long groupId = wfGroupId(conn, account, group, true);
			long wfId = groupId == 0 ? 0 : wfId(conn, groupId, name, true);
			update(conn, "INSERT INTO bg_transactions (TRANS_ID, ACCOUNT_ID, WORKFLOW_GROUP_XREF, WORKFLOW_NAME_XREF, STATUS_XREF, "
					+ "COMMENTS, STATUS_MESSAGE, BEGIN_TIME, END_TIME, HOST_NAME, HOST_ADDRESS, BG_TIMESTAMP) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) "
					+ "ON DUPLICATE KEY UPDATE STATUS_XREF = VALUES(STATUS_XREF), COMMENTS = VALUES(COMMENTS), STATUS_MESSAGE = VALUES(STATUS_MESSAGE), "
					+ "END_TIME = VALUES(END_TIME), BG_TIMESTAMP = VALUES(BG_TIMESTAMP)", trans.getTransactionId(),
					account == null ? -1L : (long) AdminPersister.getAccountIdByName(account), groupId, wfId, getStatusId(conn, trans.getStatus()), trans.getComment(),
					trans.getStatusMessage(), time(trans.getBeginTransactionTime()), time(trans.getEndTransactionTime()), trans.getHostName(), trans.getHostAddress(),
					new Timestamp(System.currentTimeMillis()));
			if (trans.getTransactionLinks() != null && !trans.getTransactionLinks().isEmpty()) {
				batch(conn, "INSERT IGNORE INTO bg_transaction_links (TRANS_ROOT_ID, TRANS_LINK_ID, WF_LINK_ID, LINK_TYPE, LINK_TIME) VALUES (?,?,?,?,?)", ps -> {
					for (TransactionLink link : trans.getTransactionLinks()) {
						ps.setString(1, link.getTransactionRootId());
						ps.setString(2, link.getTransactionLinkId());
						ps.setString(3, link.getWorkflowLinkId());
						ps.setString(4, link.getType());
						ps.setTimestamp(5, time(link.getLinkTime()));
						ps.addBatch();
					}
				});
			}
			return null;
		});
	}

	/**
	 * Saves the rows of a workflow's run: the workflow's own row and one per item (nested items in
	 * run order), each with its status, messages, errors and variables.
	 */
	public void saveWorkFlowItem(Workflow wf) {
		String transId = wf.getTransactionId();
		if (transId == null) {
			throw new BridgeGateException("Workflow " + wf.getName() + " has no transaction to save its items with");
		}
		List<IWorkflowItem> rows = new ArrayList<IWorkflowItem>();
		rows.add(wf);
		List flat = new ArrayList();
		Workflow.flatten(wf.getItemList(), flat);
		for (Object o : flat) {
			rows.add((IWorkflowItem) o);
		}
		run("Unable to save the items of transaction " + transId + ": ", conn -> {
			BridgegatePersister bgp = BridgegatePersister.getInstance();
			batch(conn, "INSERT INTO bg_wf_items (TRANS_ID, WF_ITEM_ID, WORKFLOW_ID, PARENT_ID, SEQ, NAME, ACTION, WF_ITEM_TYPE_XREF, "
					+ "STATUS_XREF, STATUS_MESSAGES, ERRORS, VARIABLES, FILE_NAMES, IDENTIFIER, RECORD_SIZE, BEGIN_TIME, END_TIME) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE STATUS_XREF = VALUES(STATUS_XREF), "
					+ "STATUS_MESSAGES = VALUES(STATUS_MESSAGES), ERRORS = VALUES(ERRORS), VARIABLES = VALUES(VARIABLES), "
					+ "FILE_NAMES = VALUES(FILE_NAMES), IDENTIFIER = VALUES(IDENTIFIER), RECORD_SIZE = VALUES(RECORD_SIZE), "
					+ "BEGIN_TIME = VALUES(BEGIN_TIME), END_TIME = VALUES(END_TIME)", ps -> {
				int seq = 0;
				for (IWorkflowItem item : rows) {
					String itemId = item == wf ? wf.getWorkflowId() : item.getId();
					if (itemId == null) {
						itemId = "#" + seq;
					}
					IWorkflowItem parent = item.getParentItem();
					String parentId = item == wf ? null
							: parent == null || parent == wf ? wf.getWorkflowId() : parent.getId();
					ps.setString(1, transId);
					ps.setString(2, itemId);
					ps.setString(3, wf.getWorkflowId());
					ps.setString(4, parentId);
					ps.setInt(5, seq++);
					ps.setString(6, item.getName());
					ps.setString(7, item.getAction());
					ps.setInt(8, bgp.getWFItemTypeId(item == wf ? "WORKFLOW" : item.getType() != null ? item.getType() : item.getAction()));
					ps.setInt(9, getStatusId(conn, item.getStatus()));
					if (item.getStatusContainer() != null) {
						ps.setString(10, tokenize(item.getStatusContainer().getStatusMessagesEncodedIterable()));
						List<String> errors = new ArrayList<String>(item.getStatusContainer().getProcessingErrors());
						errors.addAll(item.getStatusContainer().getTranslationError());
						errors.addAll(item.getStatusContainer().getValidationErrors());
						ps.setString(11, tokenize(errors));
						ps.setString(12, tokenize(item.getStatusContainer().getWfItemVariables()));
					} else {
						ps.setString(10, "");
						ps.setString(11, "");
						ps.setString(12, "");
					}
					ps.setString(13, tokenize(item.getFileNames()));
					ps.setString(14, item.getIdentifier());
					ps.setLong(15, item.getRecordSize());
					ps.setTimestamp(16, time(item.getBeginWorkFlowTime()));
					ps.setTimestamp(17, time(item.getEndWorkFlowTime(false)));
					ps.addBatch();
				}
			});
			return null;
		});
	}

	// ------------------------------------------------------------------ status changes

	/** Writes a transaction's status, comment, status message and end time. */
	public void updateTransaction(Transaction trans) {
		run("Unable to update transaction " + trans.getTransactionId() + ": ", conn -> update(conn,
				"UPDATE bg_transactions SET STATUS_XREF = ?, COMMENTS = ?, STATUS_MESSAGE = ?, END_TIME = ?, BG_TIMESTAMP = ? WHERE TRANS_ID = ?",
				getStatusId(conn, trans.getStatus()), trans.getComment(), trans.getStatusMessage(), time(trans.getEndTransactionTime()),
				new Timestamp(System.currentTimeMillis()), trans.getTransactionId()));
	}

	/**
	 * Writes the status, status messages and variables of a workflow (its own row) or of one of its
	 * items, in the transaction the item runs in.
	 */
	public void updateWorkFlow(IWorkflowItem item) {
		String itemId = item instanceof Workflow ? ((Workflow) item).getWorkflowId() : item.getId();
		run("Unable to update workflow item " + itemId + ": ", conn -> update(conn,
				"UPDATE bg_wf_items SET STATUS_XREF = ?, STATUS_MESSAGES = ?, VARIABLES = ? WHERE TRANS_ID = ? AND WF_ITEM_ID = ?",
				getStatusId(conn, item.getStatus()), item.getStatusContainer() != null ? tokenize(item.getStatusContainer().getStatusMessagesEncodedIterable()) : "",
				item.getStatusContainer() != null ? tokenize(item.getStatusContainer().getWfItemVariables()) : "", item.getTransactionId(), itemId));
	}

	/**
	 * Status changes made from the transaction page, one array per transaction: transaction id,
	 * comment, transaction status, workflow id, workflow status, workflow variables (stored text),
	 * transaction status message.
	 */
	public void updateStatusChgTransactions(List<String[]> txnsToUpdate) {
		run("Unable to change the status of transactions: ", conn -> {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			batch(conn, "UPDATE bg_transactions SET COMMENTS = ?, STATUS_XREF = ?, STATUS_MESSAGE = ?, BG_TIMESTAMP = ? WHERE TRANS_ID = ?", ps -> {
				for (String[] arr : txnsToUpdate) {
					ps.setString(1, arr[1]);
					ps.setInt(2, getStatusId(conn, arr[2]));
					ps.setString(3, arr[6]);
					ps.setTimestamp(4, now);
					ps.setString(5, arr[0]);
					ps.addBatch();
				}
			});
			batch(conn, "UPDATE bg_wf_items SET STATUS_XREF = ?, VARIABLES = ? WHERE TRANS_ID = ? AND WF_ITEM_ID = ?", ps -> {
				for (String[] arr : txnsToUpdate) {
					ps.setInt(1, getStatusId(conn, arr[4]));
					ps.setString(2, arr[5]);
					ps.setString(3, arr[0]);
					ps.setString(4, arr[3]);
					ps.addBatch();
				}
			});
			return null;
		});
	}

	/**
	 * Status changes of queued items made from the transaction page, one array per item: the id of
	 * the item's saved row (its getWorkflowId() when read by getWorkFlow), the new status, status
	 * messages and variables (stored texts). The item gets them while it is queued.
	 */
	public void updateStatusChgQueuedItems(List<String[]> queuedToUpdate) {
		run("Unable to change the status of queued items: ", conn -> {
			int queued = getStatusId(conn, IWorkflowStatus.STATUS_QUEUED);
			batch(conn, "UPDATE bg_wf_items SET STATUS_XREF = ?, STATUS_MESSAGES = ?, VARIABLES = ? "
					+ "WHERE ID = ? AND STATUS_XREF = ?", ps -> {
				for (String[] arr : queuedToUpdate) {
					ps.setInt(1, getStatusId(conn, arr[1]));
					ps.setString(2, arr[2]);
					ps.setString(3, arr[3]);
					ps.setString(4, arr[0]);
					ps.setInt(5, queued);
					ps.addBatch();
				}
			});
			return null;
		});
	}

	/**
	 * The queued items the given clause selects; it names the items "wfi" (bg_wf_items) and their
	 * transactions "t" (bg_transactions), as in "WHERE wfi.STATUS_XREF = 6 AND t.ACCOUNT_ID = 1".
	 */
	public ArrayList<QueuedItem> getQueuedWorkFlows(String where) {
		return run("Unable to read the queued items: ", conn -> query(conn, "SELECT wfi.TRANS_ID, wfi.WF_ITEM_ID FROM bg_wf_items wfi JOIN bg_transactions t ON t.TRANS_ID = wfi.TRANS_ID "
				+ (where != null ? where : "") + " ORDER BY t.BEGIN_TIME, wfi.SEQ", rs -> {
			ArrayList<QueuedItem> list = new ArrayList<QueuedItem>();
			while (rs.next()) {
				list.add(new QueuedItem(rs.getString(1), rs.getString(2)));
			}
			return list;
		}));
	}

	/**
	 * The queued items of saved runs (not the workflows' own rows) by the key of their workflow
	 * (account/group/workflow), oldest first; of one account, or of all when accountName is null.
	 */
	public LinkedHashMap<String, ArrayList<QueuedItem>> getQueuedItemsByWorkflow(String accountName) {
		return run("Unable to read the queued items: ", conn -> {
			List<Object> args = new ArrayList<Object>();
			args.add(getStatusId(conn, IWorkflowStatus.STATUS_QUEUED));
			if (accountName != null) {
				args.add(accountName);
			}
			return query(conn, "SELECT g.ACCOUNT_NAME, g.NAME AS WF_GROUP, w.NAME AS WF_NAME, wfi.TRANS_ID, wfi.WF_ITEM_ID FROM bg_wf_items wfi "
					+ "JOIN bg_transactions t ON t.TRANS_ID = wfi.TRANS_ID JOIN bg_workflow_groups g ON g.ID = t.WORKFLOW_GROUP_XREF "
					+ "JOIN bg_workflows w ON w.ID = t.WORKFLOW_NAME_XREF "
					+ "WHERE wfi.STATUS_XREF = ? AND wfi.WF_ITEM_ID <> wfi.WORKFLOW_ID "
					+ (accountName != null ? "AND LOWER(g.ACCOUNT_NAME) = LOWER(?) " : "") + "ORDER BY t.BEGIN_TIME, wfi.SEQ", rs -> {
				LinkedHashMap<String, ArrayList<QueuedItem>> map = new LinkedHashMap<String, ArrayList<QueuedItem>>();
				while (rs.next()) {
					String key = rs.getString("ACCOUNT_NAME") + "/" + rs.getString("WF_GROUP") + "/" + rs.getString("WF_NAME");
					ArrayList<QueuedItem> list = map.get(key);
					if (list == null) {
						list = new ArrayList<QueuedItem>();
						map.put(key, list);
					}
					list.add(new QueuedItem(rs.getString("TRANS_ID"), rs.getString("WF_ITEM_ID")));
				}
				return map;
			}, args.toArray());
		});
	}

	/**
	 * Takes queued items out of the queue: for each index the transaction txnIds[i] and its item
	 * wfItemIds[i] (and the transaction's workflow row) get the status REMOVED_FROM_QUEUE; the
	 * transaction gets the comment appended to its comment and status message, the item the
	 * message appended to its status messages.
	 */
	public void updateRemoveFromQueueStatus(String[] txnIds, String[] wfItemIds, String comment, String wfItemStatusMsg) {
		run("Unable to remove items from the queue: ", conn -> {
			int removed = getStatusId(conn, IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			batch(conn, "UPDATE bg_transactions SET STATUS_XREF = ?, COMMENTS = CONCAT(COALESCE(COMMENTS, ''), ?), "
					+ "STATUS_MESSAGE = CASE WHEN STATUS_MESSAGE IS NULL OR STATUS_MESSAGE = '' THEN ? ELSE CONCAT(STATUS_MESSAGE, '\\n', ?) END, "
					+ "BG_TIMESTAMP = ? WHERE TRANS_ID = ?", ps -> {
				for (int i = 0; i < txnIds.length; i++) {
					ps.setInt(1, removed);
					ps.setString(2, comment);
					ps.setString(3, comment);
					ps.setString(4, comment);
					ps.setTimestamp(5, now);
					ps.setString(6, txnIds[i]);
					ps.addBatch();
				}
			});
			batch(conn, "UPDATE bg_wf_items SET STATUS_XREF = ?, STATUS_MESSAGES = CASE WHEN STATUS_MESSAGES IS NULL OR STATUS_MESSAGES = '' "
					+ "THEN ? ELSE CONCAT(STATUS_MESSAGES, ?, ?) END WHERE TRANS_ID = ? AND (WF_ITEM_ID = ? OR WF_ITEM_ID = WORKFLOW_ID)", ps -> {
				for (int i = 0; i < txnIds.length; i++) {
					ps.setInt(1, removed);
					ps.setString(2, wfItemStatusMsg);
					ps.setString(3, GeneralUtil.ENTRY_DELIMITER);
					ps.setString(4, wfItemStatusMsg);
					ps.setString(5, txnIds[i]);
					ps.setString(6, wfItemIds[i]);
					ps.addBatch();
				}
			});
			return null;
		});
	}

	// ------------------------------------------------------------------ reading runs

	private static final String TXN_SELECT = "SELECT t.TRANS_ID, g.ACCOUNT_NAME, g.NAME AS WF_GROUP, w.NAME AS WF_NAME, t.STATUS_XREF, t.COMMENTS, "
			+ "t.STATUS_MESSAGE, t.BEGIN_TIME, t.END_TIME, t.HOST_NAME, t.HOST_ADDRESS FROM bg_transactions t "
			+ "LEFT JOIN bg_workflow_groups g ON g.ID = t.WORKFLOW_GROUP_XREF LEFT JOIN bg_workflows w ON w.ID = t.WORKFLOW_NAME_XREF ";

	private static Transaction readTransaction(Connection conn, ResultSet rs) throws SQLException {
		Transaction trans = new Transaction(rs.getString("TRANS_ID"));
		trans.setAccountName(rs.getString("ACCOUNT_NAME"));
		trans.setWorkflowGroupName(rs.getString("WF_GROUP"));
		trans.setWorkflowName(rs.getString("WF_NAME"));
		trans.setStatus(getStatusName(conn, rs.getInt("STATUS_XREF")));
		trans.setComment(rs.getString("COMMENTS"));
		trans.appendStatusMessage(rs.getString("STATUS_MESSAGE"));
		Timestamp begin = getTimeStamp(rs, "BEGIN_TIME");
		trans.setBeginTransactionTime(begin != null ? begin.getTime() : 0);
		Timestamp end = getTimeStamp(rs, "END_TIME");
		trans.setEndTransactionTime(end != null ? end.getTime() : 0);
		trans.setHostName(rs.getString("HOST_NAME"));
		trans.setHostAddress(rs.getString("HOST_ADDRESS"));
		return trans;
	}

	/** The transaction of that id with its links, or null. */
	public Transaction getTransaction(String transId) {
		return run("Unable to read transaction " + transId + ": ", conn -> {
			Transaction trans = query(conn, TXN_SELECT + "WHERE t.TRANS_ID = ?", rs -> rs.next() ? readTransaction(conn, rs) : null, transId);
			if (trans == null) {
				return null;
			}
			for (TransactionLink link : query(conn, "SELECT TRANS_ROOT_ID, TRANS_LINK_ID, WF_LINK_ID, LINK_TYPE, LINK_TIME FROM bg_transaction_links WHERE TRANS_ROOT_ID = ? ORDER BY ID",
					WorkFlowPersister::readLinks, transId)) {
				trans.addTransactionLink(link);
			}
			return trans;
		});
	}

	static ArrayList<TransactionLink> readLinks(ResultSet rs) throws SQLException {
		ArrayList<TransactionLink> links = new ArrayList<TransactionLink>();
		while (rs.next()) {
			Timestamp t = getTimeStamp(rs, "LINK_TIME");
			links.add(new TransactionLink(rs.getString("TRANS_ROOT_ID"), rs.getString("TRANS_LINK_ID"), rs.getString("WF_LINK_ID"),
					rs.getString("LINK_TYPE"), t != null ? t.getTime() : 0));
		}
		return links;
	}

	/**
	 * Transactions by what the transaction page searches for, newest first. Each criterion is left
	 * out when null (or empty): accounts (any of them; an empty list finds none), workflow group,
	 * workflow, statuses, begin time from / to, transaction ids, id range (from / to, compared as
	 * text). Rows from lowerLimit on; qty 0 for all.
	 */
	public List<Transaction> searchTransactions(List<String> accountNames, String wfGroup, String wfName, String[] statuses, Date from, Date to,
			List<String> transIds, String idFrom, String idTo, int lowerLimit, int qty) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder(TXN_SELECT).append("WHERE 1 = 1");
		return run("Unable to search transactions: ", conn -> {
			appendCriteria(conn, sql, args, accountNames, wfGroup, wfName, statuses, from, to, transIds, idFrom, idTo);
			sql.append(" ORDER BY t.BEGIN_TIME DESC, t.TRANS_ID");
			if (qty > 0) {
				sql.append(" LIMIT ? OFFSET ?");
				args.add(qty);
				args.add(Math.max(lowerLimit, 0));
			}
			return query(conn, sql.toString(), rs -> {
				List<Transaction> list = new ArrayList<Transaction>();
				while (rs.next()) {
					list.add(readTransaction(conn, rs));
				}
				return list;
			}, args.toArray());
		});
	}

	/** How many transactions {@link #searchTransactions} finds without its limit. */
	public long countTransactions(List<String> accountNames, String wfGroup, String wfName, String[] statuses, Date from, Date to,
			List<String> transIds, String idFrom, String idTo) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM bg_transactions t LEFT JOIN bg_workflow_groups g ON g.ID = t.WORKFLOW_GROUP_XREF "
				+ "LEFT JOIN bg_workflows w ON w.ID = t.WORKFLOW_NAME_XREF WHERE 1 = 1");
		return run("Unable to count transactions: ", conn -> {
			appendCriteria(conn, sql, args, accountNames, wfGroup, wfName, statuses, from, to, transIds, idFrom, idTo);
			return query(conn, sql.toString(), rs -> rs.next() ? rs.getLong(1) : 0L, args.toArray());
		});
	}

	private static void appendCriteria(Connection conn, StringBuilder sql, List<Object> args, List<String> accountNames, String wfGroup, String wfName,
			String[] statuses, Date from, Date to, List<String> transIds, String idFrom, String idTo) throws SQLException {
		if (accountNames != null) {
			sql.append(" AND LOWER(g.ACCOUNT_NAME) IN (NULL"); // with no account, no row
			for (String accountName : accountNames) {
				sql.append(", LOWER(?)");
				args.add(accountName);
			}
			sql.append(')');
		}
		if (wfGroup != null && !wfGroup.isEmpty()) {
			sql.append(" AND LOWER(g.NAME) = LOWER(?)");
			args.add(wfGroup);
		}
		if (wfName != null && !wfName.isEmpty()) {
			sql.append(" AND LOWER(w.NAME) = LOWER(?)");
			args.add(wfName);
		}
		if (statuses != null && statuses.length > 0) {
			sql.append(" AND t.STATUS_XREF IN (");
			for (int i = 0; i < statuses.length; i++) {
				sql.append(i > 0 ? ",?" : "?");
				args.add(getStatusId(conn, statuses[i]));
			}
			sql.append(')');
		}
		if (from != null) {
			sql.append(" AND t.BEGIN_TIME >= ?");
			args.add(new Timestamp(from.getTime()));
		}
		if (to != null) {
			sql.append(" AND t.BEGIN_TIME <= ?");
			args.add(new Timestamp(to.getTime()));
		}
		if (transIds != null) {
			sql.append(" AND t.TRANS_ID IN (");
			if (transIds.isEmpty()) {
				sql.append("NULL");
			}
			for (int i = 0; i < transIds.size(); i++) {
				sql.append(i > 0 ? ",?" : "?");
				args.add(transIds.get(i));
			}
			sql.append(')');
		}
		if (idFrom != null && !idFrom.isEmpty()) {
			sql.append(" AND t.TRANS_ID >= ?");
			args.add(idFrom);
		}
		if (idTo != null && !idTo.isEmpty()) {
			sql.append(" AND t.TRANS_ID <= ?");
			args.add(idTo);
		}
	}

	private static void setArgs(PreparedStatement ps, List<Object> args) throws SQLException {
		for (int i = 0; i < args.size(); i++) {
			Object a = args.get(i);
			if (a == null) {
				ps.setNull(i + 1, Types.VARCHAR);
			} else {
				ps.setObject(i + 1, a);
			}
		}
	}

	/**
	 * The run of a transaction as it was saved: a workflow holding its items as they were nested,
	 * each with its status, messages and variables, in a session whose transaction is the saved
	 * one. Null when the transaction has no workflow row.
	 */
	public Workflow getWorkFlow(String transId) {
		Transaction trans = getTransaction(transId);
		if (trans == null) {
			return null;
		}
		return run("Unable to read the workflow of transaction " + transId + ": ", conn -> query(conn,
				"SELECT i.ID, i.WF_ITEM_ID, i.WORKFLOW_ID, i.PARENT_ID, i.NAME, i.ACTION, ty.NAME AS TYPE_NAME, i.STATUS_XREF, "
				+ "i.STATUS_MESSAGES, i.ERRORS, i.VARIABLES, i.FILE_NAMES, i.IDENTIFIER, i.RECORD_SIZE FROM bg_wf_items i "
				+ "LEFT JOIN bg_wf_item_types ty ON ty.ID = i.WF_ITEM_TYPE_XREF WHERE i.TRANS_ID = ? ORDER BY i.SEQ", rs -> {
			Workflow wf = null;
			WFSession session = new WFSession();
			Map<String, WorkflowItem> byId = new HashMap<String, WorkflowItem>();
			while (rs.next()) {
				String itemId = rs.getString("WF_ITEM_ID");
				WorkflowItem item;
				if (wf == null && itemId.equals(rs.getString("WORKFLOW_ID"))) {
					wf = new Workflow();
					wf.setWfGroup(new WorkflowGroup(trans.getAccountName(), trans.getWorkflowGroupName()));
					wf.setTransactionId(transId);
					item = wf;
				} else {
					if (wf == null) {
						continue;
					}
					item = new WorkflowItem();
					item.setAction(rs.getString("ACTION"));
					item.setType(rs.getString("TYPE_NAME"));
					item.setSavedRowId(rs.getString("ID"));
					WorkflowItem parent = byId.get(rs.getString("PARENT_ID"));
					(parent != null ? parent : wf).addItemToList(item);
					item.setParentItem(parent != null ? parent : wf);
				}
				item.setId(itemId);
				item.setName(rs.getString("NAME"));
				item.setStatus(getStatusName(conn, rs.getInt("STATUS_XREF")));
				readTexts(item, rs.getString("STATUS_MESSAGES"), rs.getString("ERRORS"), rs.getString("VARIABLES"), rs.getString("FILE_NAMES"));
				item.setIdentifier(rs.getString("IDENTIFIER"));
				item.setRecordSize(rs.getLong("RECORD_SIZE"));
				byId.put(itemId, item);
			}
			if (wf == null) {
				return null;
			}
			trans.setWorkflowItem(wf);
			session.setTransaction(trans);
			session.setWorkflow(wf);
			wf.setWfSession(session);
			for (WorkflowItem item : byId.values()) {
				item.setWfSession(session);
			}
			return wf;
		}, transId));
	}

	private static void readTexts(WorkflowItem item, String messages, String errors, String variables, String fileNames) {
		for (String m : split(messages)) {
			item.getStatusContainer().addStatusMessage(m);
		}
		for (String e : split(errors)) {
			item.getStatusContainer().addProcessingError(e);
		}
		for (String v : split(variables)) {
			int eq = v.indexOf(GeneralUtil.KEY_VALUE_DELIMITER);
			if (eq > 0) {
				item.getStatusContainer().getWfItemVariables().put(v.substring(0, eq), v.substring(eq + 1));
			}
		}
		for (String f : split(fileNames)) {
			item.addFileName(f);
		}
	}

	private static List<String> split(String text) {
		List<String> parts = new ArrayList<String>();
		if (text != null && !text.isEmpty()) {
			for (String p : text.split(GeneralUtil.ENTRY_DELIMITER, -1)) {
				parts.add(p);
			}
		}
		return parts;
	}
}
