package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.security.AES;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.firewall.FirewallRule;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The engine's general database work: the schema, the names of users and accounts, the firewall
 * rules and the connect sites.
 */
public class BridgegatePersister extends DBUtils {
	private static volatile BridgegatePersister instance;

	protected BridgegatePersister() {
	}

	public static BridgegatePersister getInstance() {
		if (instance == null) {
			synchronized (BridgegatePersister.class) {
				if (instance == null) {
					instance = new BridgegatePersister();
				}
			}
		}
		return instance;
	}

	/** Brings the database to the current schema (missing tables are created). */
	public void migrateDBSchema() {
		try {
			SchemaMigratorUtil.applySchema();
			Log.info(getClass(), "Database schema version " + SchemaMigratorUtil.schema_version);
		} catch (SQLException | IOException e) {
			Log.error(getClass(), "Unable to migrate the database schema: " + e.getMessage(), e);
		}
	}

	private static boolean exists(String sql, String value) throws BridgeGateException {
		return query(sql, ResultSet::next, value);
	}

	/** True when an account of this name exists (case does not matter). */
	public boolean doesAccountExist(String accountName) throws BridgeGateException {
		return accountName != null && exists("SELECT ID FROM bg_accounts WHERE UPPER(ACCOUNT_NAME) = UPPER(?)", accountName);
	}

	/** True when a user of this name exists (case does not matter). */
	public boolean doesUserNameExist(String userName) throws BridgeGateException {
		return userName != null && exists("SELECT ID FROM bg_portal_user WHERE UPPER(USERNAME) = UPPER(?)", userName);
	}

	/** Runs the work on a connection of the server's database (DBPool.with); a database error is thrown as a BridgeGateException. */
	private static <T> T with(com.norsalor.bridgegate.db.managed.ManagedConnection<T> work) throws BridgeGateException {
		try {
			return DBPool.with(work);
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** The id of the user of this name, "" when there is none. */
	public String getUserIdByName(String userName) throws BridgeGateException {
		return with(new UserIdByNameQuery(this, userName));
	}

	/** The name of the user of this id, null when there is none. */
	public String getUserNameById(String userId) throws BridgeGateException {
		return with(new UsernameByIdQuery(this, userId));
	}

	/**
	 * Appends prefix + the date (yyyy-MM-dd, with the time when withTime, else with the suffix
	 * such as " 00:00:00") as an SQL literal to the query.
	 */
	public void addDate(StringBuilder query, Date date, boolean withTime, String prefix, String suffix) {
		String d = new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format(date);
		query.append(prefix).append(quote(withTime ? d : (d + (suffix == null ? "" : suffix)).trim()));
	}

	// ------------------------------------------------------------------ firewall rules

	/** The firewall rules of a port and/or an address part, newest first, at most limit. */
	public List<FirewallRule> searchFirewallRules(String port, String ipAddress, String limit) throws BridgeGateException {
		return with(new FirewallRuleSearch(this, port, ipAddress, limit));
	}

	/** The ports that have firewall rules. */
	public List<String> getFirewallRulePorts() throws BridgeGateException {
		return with(new DistinctPortQuery(this));
	}

	/** The addresses that have firewall rules. */
	public List<String> getFirewallRuleIpAddresses() throws BridgeGateException {
		return with(new DistinctIpAddressQuery(this));
	}

	/** Stores a new rule (no id) or the changed rule; the id and time stamp are set. */
	public FirewallRule saveFirewallRule(FirewallRule rule, String userId) throws BridgeGateException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (rule.getId() == null || rule.getId().isEmpty()) {
			String id = insert("INSERT INTO bg_firewall_rules (IPADDRESS, PORT, PROTOCOL, DESCRIPTION, TAG, BG_TIMESTAMP, LAST_MODIFIED_BY) VALUES (?,?,?,?,?,?,?)",
					rule.getIpaddress(), rule.getPort(), rule.getProtocol(), rule.getDescription(), rule.getTag(), now, userId);
			if (id != null) {
				rule.setId(id);
			}
		} else {
			update("UPDATE bg_firewall_rules SET IPADDRESS=?, PORT=?, PROTOCOL=?, DESCRIPTION=?, TAG=?, BG_TIMESTAMP=?, LAST_MODIFIED_BY=? WHERE ID=?",
					rule.getIpaddress(), rule.getPort(), rule.getProtocol(), rule.getDescription(), rule.getTag(), now, userId, toLong(rule.getId()));
		}
		rule.setBgTimestamp(now);
		rule.setLastModifiedBy(userId);
		return rule;
	}

	public boolean deleteFirewallRule(String id) throws BridgeGateException {
		return update("DELETE FROM bg_firewall_rules WHERE ID = ?", toLong(id)) > 0;
	}

	/** The id as a number; text that is not a number throws as a database error does. */
	private static long toLong(String id) throws BridgeGateException {
		try {
			return Long.parseLong(id);
		} catch (NumberFormatException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** The account's cache as this server holds it (CacheManager). */
	public com.norsalor.bridgegate.cache.AccountCache getAccountCache(String accountName) {
		return com.norsalor.bridgegate.cache.CacheManager.getInstance().getAccountCache(accountName);
	}

	// ------------------------------------------------------------------ connect sites

	private static boolean flag(String s) {
		return "Y".equalsIgnoreCase(s) || "1".equals(s) || "TRUE".equalsIgnoreCase(s);
	}

	/**
	 * The connect site of the current row of a site query (bg_connect_sites joined with its socket
	 * configuration as socket_site_id and its file configuration as file_site_id).
	 */
	public ConnectSite fillConnectSite(ResultSet rs) throws SQLException {
		ConnectSite s = new ConnectSite();
		s.setSiteId(rs.getLong("SITE_ID"));
		s.setOrgName(rs.getString("ORG_NAME"));
		s.setBranchName(rs.getString("BRANCH_NAME"));
		s.setUrl(rs.getString("URL"));
		s.setCreationDate(rs.getTimestamp("CREATION_DATE"));
		s.setConnectionType(rs.getString("CONNECTION_TYPE"));
		s.setUsername(rs.getString("USERNAME"));
		s.setIpAddress(rs.getString("IP_ADDRESS"));
		s.setMacAddress(rs.getString("MAC_ADDRESS"));
		s.setOsType(rs.getString("OS_TYPE"));
		s.setTimezone(rs.getString("TIMEZONE"));
		s.setStatus(rs.getString("STATUS"));
		s.setLastAccessTime(rs.getTimestamp("LAST_ACCESS_TIME"));
		s.setServiceUpTime(rs.getTimestamp("SERVICE_UP_TIME"));
		s.setVersion(rs.getString("VERSION"));
		s.setPublicKey(rs.getString("PUBLIC_KEY"));
		rs.getLong("socket_site_id");
		s.setSocketConfigured(!rs.wasNull());
		if (s.isSocketConfigured()) {
			s.setSocketPort(rs.getInt("SOCKET_PORT"));
			s.setSocketKeepAlive(flag(rs.getString("SOCKET_KEEP_ALIVE")));
			s.setSocketSynchronous(flag(rs.getString("SOCKET_SYNCHRONOUS")));
			s.setEodChar(rs.getString("EOD_CHAR"));
			s.setTimeout(rs.getInt("TIMEOUT"));
		}
		rs.getLong("file_site_id");
		s.setFileConfigured(!rs.wasNull());
		if (s.isFileConfigured()) {
			s.setFileDeliveryScheduleId(rs.getString("FILE_DELIVERY_SCHEDULE_ID"));
			s.setTimeToExecute(rs.getString("TIME_TO_EXECUTE"));
			s.setArchiveLocation(rs.getString("ARCHIVE_LOCATION"));
			s.setDownloadLocation(rs.getString("DOWNLOAD_LOCATION"));
			s.setSourceLocation(rs.getString("SOURCE_LOCATION"));
			s.setSourceMask(rs.getString("SOURCE_MASK"));
			s.setArchiveFlag(flag(rs.getString("ARCHIVE_FLAG")));
			s.setDeleteFlag(flag(rs.getString("DELETE_FLAG")));
		}
		// the workflow the site feeds: its socket configuration's, else its file configuration's
		s.setAccount(rs.getString("ACCOUNT"));
		s.setWfGroup(rs.getString("WFGROUP"));
		s.setWorkflow(rs.getString("WORKFLOW"));
		return s;
	}

	/**
	 * The connect sites of the user (USERNAME; "ALL": every site), only those with a socket
	 * configuration (socketOnly) or a file configuration (fileOnly), of the status when given.
	 * When assignedOnly is false the user is not looked at and every site is listed.
	 */
	public List<ConnectSite> getSitesByUser(String userName, boolean socketOnly, boolean fileOnly, String status, boolean assignedOnly) throws BridgeGateException {
		StringBuilder sql = new StringBuilder("SELECT BCS.SITE_ID, BCSC.SITE_ID AS socket_site_id, BCFC.SITE_ID AS file_site_id, "
				+ "ORG_NAME, BRANCH_NAME, URL, CREATION_DATE, CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS, OS_TYPE, "
				+ "TIMEZONE, STATUS, SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, TIMEOUT, LAST_ACCESS_TIME, "
				+ "SERVICE_UP_TIME, VERSION, PUBLIC_KEY, FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, ARCHIVE_LOCATION, "
				+ "DOWNLOAD_LOCATION, SOURCE_LOCATION, SOURCE_MASK, ARCHIVE_FLAG, DELETE_FLAG, "
				+ "COALESCE(BCSC.ACCOUNT, BCFC.ACCOUNT) AS ACCOUNT, COALESCE(BCSC.WFGROUP, BCFC.WFGROUP) AS WFGROUP, "
				+ "COALESCE(BCSC.WORKFLOW, BCFC.WORKFLOW) AS WORKFLOW FROM bg_connect_sites AS BCS "
				+ "LEFT JOIN bg_connect_file_config AS BCFC ON BCS.SITE_ID = BCFC.SITE_ID "
				+ "LEFT JOIN bg_connect_socket_config AS BCSC ON BCS.SITE_ID = BCSC.SITE_ID WHERE 1 = 1");
		List<String> values = new ArrayList<String>();
		if (assignedOnly && userName != null && !"ALL".equalsIgnoreCase(userName)) {
			sql.append(" AND BCS.USERNAME = ?");
			values.add(userName);
		}
		if (socketOnly) {
			sql.append(" AND BCSC.SITE_ID IS NOT NULL");
		}
		if (fileOnly) {
			sql.append(" AND BCFC.SITE_ID IS NOT NULL");
		}
		if (status != null && !status.isEmpty()) {
			sql.append(" AND BCS.STATUS = ?");
			values.add(status);
		}
		sql.append(" ORDER BY ORG_NAME, BRANCH_NAME");
		return query(sql.toString(), rs -> {
			List<ConnectSite> list = new ArrayList<ConnectSite>();
			while (rs.next()) {
				list.add(fillConnectSite(rs));
			}
			return list;
		}, values.toArray());
	}

	// ------------------------------------------------------------------ data connections

	/** The stored properties text: the PASSWORD encrypted. */
	private static String storeProps(Map props) {
		HashMap p = new HashMap(props);
		if (p.get("PASSWORD") != null && !String.valueOf(p.get("PASSWORD")).isEmpty()) {
			p.put("PASSWORD", AES.bridgegate_encrypt(String.valueOf(p.get("PASSWORD"))));
		}
		return DataConnection.formatProps(p);
	}

	private static HashMap readProps(String text) {
		HashMap p = DataConnection.parseProps(text);
		if (p.get("PASSWORD") != null) {
			p.put("PASSWORD", AES.bridgegate_decrypt(String.valueOf(p.get("PASSWORD"))));
		}
		return p;
	}

	/** The account's data connections (of the direction when given; of the adapter type when given). */
	private List<DataConnection> readDataConnections(String accountName, String direction, String adapterType, String name) throws BridgeGateException {
		StringBuilder sql = new StringBuilder("SELECT d.NAME, d.DIRECTION, d.PROPS FROM bg_data_connections d JOIN bg_accounts a ON a.ID = d.ACCOUNT_ID "
				+ "WHERE LOWER(a.ACCOUNT_NAME) = LOWER(?)");
		List<String> values = new ArrayList<String>();
		values.add(accountName);
		if (direction != null && !direction.isEmpty() && !"ALL".equalsIgnoreCase(direction)) {
			sql.append(" AND d.DIRECTION = ?");
			values.add(direction.toUpperCase());
		}
		if (adapterType != null && !adapterType.isEmpty()) {
			sql.append(" AND d.ADAPTER_TYPE = ?");
			values.add(adapterType);
		}
		if (name != null) {
			sql.append(" AND d.NAME = ?");
			values.add(name);
		}
		sql.append(" ORDER BY d.NAME");
		return query(sql.toString(), rs -> {
			List<DataConnection> list = new ArrayList<DataConnection>();
			while (rs.next()) {
				list.add(new DataConnection(rs.getString("NAME"), rs.getString("DIRECTION"), readProps(rs.getString("PROPS"))));
			}
			return list;
		}, values.toArray());
	}

	public List<DataConnection> getDataConnectionsByAccount(String accountName) throws BridgeGateException {
		return readDataConnections(accountName, null, null, null);
	}

	/** The names of the account's data connections of the direction. */
	public ArrayList getDataConnectionsList(String accountName, String direction) throws BridgeGateException {
		ArrayList<String> names = new ArrayList<String>();
		for (DataConnection dc : readDataConnections(accountName, direction, null, null)) {
			names.add(dc.getName());
		}
		return names;
	}

	/**
	 * The names (decoded) of the account's data connections of the adapter type and direction; with details
	 * each entry is "name" followed by its properties text. An unreadable database gives an empty list.
	 */
	public ArrayList<String> getDataConnectionsListBy(String accountName, String adapterType, String direction, Boolean details) {
		ArrayList<String> l = new ArrayList<String>();
		try {
			for (DataConnection dc : readDataConnections(accountName, direction, adapterType, null)) {
				String name = URLDecoder.decode(dc.getName(), StandardCharsets.UTF_8);
				if (Boolean.TRUE.equals(details)) {
					HashMap p = new HashMap(dc.getProps());
					p.remove("PASSWORD");
					l.add(name + "=" + DataConnection.formatProps(p));
				} else {
					l.add(name);
				}
			}
		} catch (BridgeGateException e) {
			Log.error(getClass(), "Unable to read the data connections of " + accountName, e);
		}
		return l;
	}

	/** The data connection of the name (URL encoded as stored) and direction, or null. */
	public DataConnection getDataConnectionByPDCName(String accountName, String name, String direction) throws BridgeGateException {
		List<DataConnection> l = readDataConnections(accountName, direction, null, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The properties of the data connection (its name as given, not encoded), or an empty map. */
	public HashMap getDataConnectionByAcctName_ConnName(String accountName, String name, String direction) {
		try {
			DataConnection dc = getDataConnectionByPDCName(accountName, URLEncoder.encode(name, StandardCharsets.UTF_8.name()), direction);
			if (dc == null) {
				dc = getDataConnectionByPDCName(accountName, name, direction);
			}
			return dc == null ? new HashMap() : dc.getProps();
		} catch (Exception e) {
			Log.error(getClass(), "Unable to read the data connection " + name + " of " + accountName, e);
			return new HashMap();
		}
	}

	/**
	 * Stores the data connection with its properties text (URL encoded {KEY=value,...}); replaces
	 * the one of oldName (or of its own name) when exists is true. A new name that exists is refused.
	 */
	public boolean saveDataConnection(String accountName, DataConnection dc, String props, boolean exists, User user, String oldName) throws BridgeGateException {
		String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
		if (accountId.isEmpty()) {
			throw new BridgeGateException("No account " + accountName);
		}
		HashMap p = props != null ? readPropsText(props) : new HashMap(dc.getProps());
		if (dc.getProps() != null && dc.getProps().get("PASSWORD") != null) {
			p.put("PASSWORD", dc.getProps().get("PASSWORD"));
		}
		String direction = dc.getDirection() == null ? "OUT" : dc.getDirection().toUpperCase();
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			if (exists) {
				ps = conn.prepareStatement("DELETE FROM bg_data_connections WHERE ACCOUNT_ID = ? AND DIRECTION = ? AND NAME = ?");
				ps.setLong(1, Long.parseLong(accountId));
				ps.setString(2, direction);
				ps.setString(3, oldName != null && !oldName.isEmpty() ? oldName : dc.getName());
				ps.executeUpdate();
				ps.close();
			}
			ps = conn.prepareStatement("INSERT INTO bg_data_connections (ACCOUNT_ID, NAME, DIRECTION, ADAPTER_TYPE, PROPS, LAST_MODIFIED_BY, BG_TIMESTAMP) "
					+ "VALUES (?,?,?,?,?,?,?)");
			ps.setLong(1, Long.parseLong(accountId));
			ps.setString(2, dc.getName());
			ps.setString(3, direction);
			ps.setString(4, p.get("ADAPTER_TYPE") == null ? "DATABASE" : String.valueOf(p.get("ADAPTER_TYPE")));
			ps.setString(5, storeProps(p));
			ps.setString(6, user == null ? null : user.getUserName());
			ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			dc.setProps(p);
			return true;
		} catch (java.sql.SQLIntegrityConstraintViolationException e) {
			return false;
		} catch (SQLException e) {
			if (e.getSQLState() != null && e.getSQLState().startsWith("23")) {
				return false;
			}
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	private static HashMap readPropsText(String props) {
		try {
			return DataConnection.parseProps(URLDecoder.decode(props, StandardCharsets.UTF_8.name()));
		} catch (Exception e) {
			return DataConnection.parseProps(props);
		}
	}

	public boolean deleteDataConnection(String accountName, DataConnection dc) throws BridgeGateException {
		String accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
		return update("DELETE FROM bg_data_connections WHERE ACCOUNT_ID = ? AND DIRECTION = ? AND NAME = ?", toLong(accountId),
				dc.getDirection() == null ? "OUT" : dc.getDirection().toUpperCase(), dc.getName()) > 0;
	}

	/** The account's data connections for the Workbench: each group grp + name + rec + URL encoded properties text. */
	public String getDataConnectionsForAccount(String accountName, String fldDelim, String recDelim, String grpDelim) throws BridgeGateException {
		return workbenchText(getDataConnectionsByAccount(accountName), recDelim, grpDelim);
	}

	/** The data connections as the Workbench reads them: each grp + name + rec + URL encoded properties text (with DIRECTION). */
	private static String workbenchText(List<DataConnection> l, String recDelim, String grpDelim) {
		StringBuilder sb = new StringBuilder();
		for (DataConnection dc : l) {
			HashMap p = new HashMap(dc.getProps());
			p.put("DIRECTION", dc.getDirection());
			sb.append(grpDelim).append(dc.getName()).append(recDelim);
			try {
				sb.append(URLEncoder.encode(DataConnection.formatProps(p), StandardCharsets.UTF_8.name()));
			} catch (java.io.UnsupportedEncodingException e) {
				sb.append(DataConnection.formatProps(p));
			}
		}
		return sb.toString();
	}

	/** The data connections of the adapter type of every account: each group grp + account + fld + name + rec + properties. */
	public String getDataConnectionsForAllAccounts(String adapterType, String fldDelim, String recDelim, String grpDelim) throws BridgeGateException {
		StringBuilder sb = new StringBuilder();
		for (String account : AdminPersister.getInstance().getAllAccounts().values()) {
			for (DataConnection dc : readDataConnections(account, null, adapterType, null)) {
				HashMap p = new HashMap(dc.getProps());
				p.put("DIRECTION", dc.getDirection());
				sb.append(grpDelim).append(account).append(fldDelim).append(dc.getName()).append(recDelim).append(DataConnection.formatProps(p));
			}
		}
		return sb.toString();
	}

	/** Adds the data connections (name to URL encoded properties text with DIRECTION) to the account. */
	public boolean insertDataConnections(HashMap connections, String accountName, String clientVersion, User user) throws BridgeGateException {
		boolean ok = true;
		for (Iterator it = connections.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			HashMap p = readPropsText(String.valueOf(e.getValue()));
			String direction = p.get("DIRECTION") == null ? "OUT" : String.valueOf(p.remove("DIRECTION"));
			DataConnection dc = new DataConnection(String.valueOf(e.getKey()), direction, p);
			ok &= saveDataConnection(accountName, dc, null, false, user, null);
		}
		return ok;
	}

	/** Replaces the account's data connections by the given ones. */
	public boolean setDataConnectionsForAccount(HashMap connections, String accountName, String clientVersion, User user) throws BridgeGateException {
		for (DataConnection dc : getDataConnectionsByAccount(accountName)) {
			deleteDataConnection(accountName, dc);
		}
		return insertDataConnections(connections, accountName, clientVersion, user);
	}
	// ------------------------------------------------------------------ schedules (P3)

	/**
	 * Records a schedule event (e.g. a schedule without workflows) in bg_schedule_status: the
	 * schedule key, the workflow, the message and the transaction id of the run, if any.
	 */
	public void logScheduleStatus(com.norsalor.bridgegate.scheduler.Schedule schedule, com.norsalor.bridgegate.workflow.WorkflowKey wfKey, String message, String transactionId)
			throws BridgeGateException {
		update("INSERT INTO bg_schedule_status (SCHEDULE_KEY, ACCOUNT_NAME, WF_GROUP, SCHEDULE_NAME, WORKFLOW_KEY, MESSAGE, TRANSACTION_ID, BG_TIMESTAMP) VALUES (?,?,?,?,?,?,?,?)",
				schedule.getKeyString(), schedule.getAccountName(), schedule.getWfGroup(), schedule.getName(), wfKey != null ? wfKey.getKeyString() : "",
				message, transactionId, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * The system schedules (account BridgeGateSystem, group NONE) as bg_system_schedules holds
	 * them, with their intervals and retention days (-1 where none is set).
	 */
	public List<com.norsalor.bridgegate.scheduler.Schedule> getSystemSchedules() throws BridgeGateException {
		return query("SELECT NAME, ENABLED, INTERVAL_UNIT, INTERVAL_QTY, RUN_TIME, RETENTION_DAYS, ACTIVE_TRANS_RETENTION_DAYS, HISTORICAL_TRANS_RETENTION_DAYS FROM bg_system_schedules ORDER BY NAME", rs -> {
			List<com.norsalor.bridgegate.scheduler.Schedule> list = new ArrayList<com.norsalor.bridgegate.scheduler.Schedule>();
			while (rs.next()) {
				com.norsalor.bridgegate.scheduler.Schedule s = new com.norsalor.bridgegate.scheduler.Schedule();
				s.setAccountName(com.norsalor.bridgegate.scheduler.Schedule.SYSTEM_ACCOUNT);
				s.setWfGroup("NONE");
				s.setSystemSchedule(true);
				s.setName(rs.getString("NAME"));
				s.setEnabled(flag(rs.getString("ENABLED")));
				if (rs.getString("INTERVAL_UNIT") != null) s.setIntervalUnit(rs.getString("INTERVAL_UNIT"));
				s.setIntervalQty(rs.getInt("INTERVAL_QTY"));
				java.sql.Time t = rs.getTime("RUN_TIME");
				if (t != null) {
					java.util.Calendar c = java.util.Calendar.getInstance();
					c.setTime(t);
					s.setRunTime(c);
				}
				s.setRetentionDays(intOr(rs, "RETENTION_DAYS"));
				s.setActiveTransRetentionDays(intOr(rs, "ACTIVE_TRANS_RETENTION_DAYS"));
				s.setHistoricalTransRetentionDays(intOr(rs, "HISTORICAL_TRANS_RETENTION_DAYS"));
				list.add(s);
			}
			return list;
		});
	}

	/** Stores a system schedule's switch, interval, run time and retention days in its bg_system_schedules row (NULL for -1). */
	public void saveSystemSchedule(com.norsalor.bridgegate.scheduler.Schedule s) throws BridgeGateException {
		update("UPDATE bg_system_schedules SET ENABLED = ?, INTERVAL_UNIT = ?, INTERVAL_QTY = ?, RUN_TIME = ?, RETENTION_DAYS = ?, ACTIVE_TRANS_RETENTION_DAYS = ?, "
				+ "HISTORICAL_TRANS_RETENTION_DAYS = ? WHERE NAME = ?", s.isEnabled() ? "Y" : "N", s.getIntervalUnit(), s.getIntervalQty(),
				s.getRunTime() != null ? new java.sql.Time(s.getRunTime().getTimeInMillis()) : null, orNull(s.getRetentionDays()),
				orNull(s.getActiveTransRetentionDays()), orNull(s.getHistoricalTransRetentionDays()), s.getName());
	}

	private static Integer orNull(int days) {
		return days > -1 ? Integer.valueOf(days) : null;
	}

	private static int intOr(ResultSet rs, String col) throws SQLException {
		int v = rs.getInt(col);
		return rs.wasNull() ? -1 : v;
	}

	// ------------------------------------------------------------------ workbench AI chat history

	/** Stores a chat message of the user in the account and the answer it got. */
	public void saveAIChatMessage(String user, String account, String userMessage, String aiResponse) throws BridgeGateException {
		update("INSERT INTO bg_ai_chat_history (USERNAME, ACCOUNT, USER_MESSAGE, AI_RESPONSE, BG_TIMESTAMP) VALUES (?,?,?,?,?)", user, account, userMessage,
				aiResponse, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * A page of the user's chat history in the account, newest first: at most limit messages (20
	 * when none is given) older than the message lastMessageId (the newest when null). The result
	 * holds "history" (maps of ID, USER_MESSAGE, AI_RESPONSE, TIMESTAMP), "hasMore" and
	 * "lastMessageId", the id of the oldest message of the page.
	 */
	public Map<String, Object> getAIChatHistory(String user, String account, Integer limit, Integer lastMessageId) throws BridgeGateException {
		int max = limit == null || limit <= 0 ? 20 : limit;
		List<Object> values = new ArrayList<Object>(java.util.Arrays.asList(user, account));
		if (lastMessageId != null) {
			values.add(lastMessageId);
		}
		values.add(max + 1);
		List<Map<String, Object>> history = query("SELECT ID, USER_MESSAGE, AI_RESPONSE, BG_TIMESTAMP FROM bg_ai_chat_history WHERE USERNAME = ? AND ACCOUNT = ?"
				+ (lastMessageId != null ? " AND ID < ?" : "") + " ORDER BY ID DESC LIMIT ?", rs -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("ID", rs.getInt("ID"));
				m.put("USER_MESSAGE", rs.getString("USER_MESSAGE"));
				m.put("AI_RESPONSE", rs.getString("AI_RESPONSE"));
				Timestamp t = rs.getTimestamp("BG_TIMESTAMP");
				m.put("TIMESTAMP", t != null ? t.toString() : null);
				l.add(m);
			}
			return l;
		}, values.toArray());
		// the query reads one row past the page: that row only tells that there are more
		boolean hasMore = history.size() > max;
		if (hasMore) {
			history.remove(max);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("history", history);
		result.put("hasMore", hasMore);
		result.put("lastMessageId", history.isEmpty() ? null : history.get(history.size() - 1).get("ID"));
		return result;
	}

	/** Deletes the user's chat history in the account. */
	public void clearAIChatHistory(String user, String account) throws BridgeGateException {
		update("DELETE FROM bg_ai_chat_history WHERE USERNAME = ? AND ACCOUNT = ?", user, account);
	}

	// ------------------------------------------------------------------ AI mapping history

	/** Adds to the map (field NAME to MAPNAME) every object of the JSON tree the user confirmed (AI_USER_CONFIRMED TRUE) with a MAPNAME. */
	private static void collectConfirmedMappings(Object node, Map<String, String> found) {
		if (node instanceof org.json.JSONObject) {
			org.json.JSONObject o = (org.json.JSONObject) node;
			if ("TRUE".equalsIgnoreCase(o.optString("AI_USER_CONFIRMED")) && o.optString("MAPNAME").length() > 0 && o.optString("NAME").length() > 0) {
				found.put(o.getString("NAME"), o.getString("MAPNAME"));
			}
			for (String k : o.keySet()) {
				collectConfirmedMappings(o.get(k), found);
			}
		} else if (node instanceof org.json.JSONArray) {
			for (Object e : (org.json.JSONArray) node) {
				collectConfirmedMappings(e, found);
			}
		}
	}

	/**
	 * Keeps the mappings the user confirmed in an outbound template saved to the server (they
	 * replace the ones kept for that template before). Errors are logged: the save goes on.
	 */
	public void ai_saveHistoricalMappings(String account, String templateName, String templateJson) {
		Map<String, String> found = new HashMap<String, String>();
		try {
			collectConfirmedMappings(new org.json.JSONObject(templateJson), found);
		} catch (Exception e) {
			Log.debug(getClass(), "No confirmed AI mappings read from " + templateName + ": " + e.getMessage());
			return;
		}
		if (found.isEmpty()) {
			return;
		}
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("DELETE FROM bg_ai_historical_mappings WHERE ACCOUNT = ? AND TEMPLATE_NAME = ?");
			ps.setString(1, account);
			ps.setString(2, templateName);
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("INSERT INTO bg_ai_historical_mappings (ACCOUNT, TEMPLATE_NAME, FIELD_NAME, MAP_NAME, BG_TIMESTAMP) VALUES (?,?,?,?,?)");
			for (Map.Entry<String, String> e : found.entrySet()) {
				ps.setString(1, account);
				ps.setString(2, templateName);
				ps.setString(3, e.getKey());
				ps.setString(4, e.getValue());
				ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			Log.error(getClass(), "Unable to keep the AI mappings of " + templateName, e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/**
	 * One line of SQL (for a script file, not run here) that adds a field mapping of an outbound
	 * template to the historical mappings table of the given table prefix ("BG": bg_...): the
	 * field is the mapping's OUT_NAME, the map name its IN_MAPNAME.
	 */
	public String create_ai_training_sql(String account, String tablePrefix, String templateName, Map<String, String> fieldMap) {
		return "INSERT INTO " + tablePrefix.toLowerCase() + "_ai_historical_mappings (ACCOUNT, TEMPLATE_NAME, FIELD_NAME, MAP_NAME, BG_TIMESTAMP) VALUES ("
				+ sqlLiteral(account) + ", " + sqlLiteral(templateName) + ", " + sqlLiteral(fieldMap.get("OUT_NAME")) + ", "
				+ sqlLiteral(fieldMap.get("IN_MAPNAME")) + ", NOW());";
	}

	private static String sqlLiteral(String value) {
		return value == null ? "NULL" : "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * The mappings kept for the account for the fields named in the JSON array (names, or objects
	 * with a NAME), as a JSON object: field name to the map names used for it, most used first.
	 */
	public String ai_queryHistoricalMappings(String fields, String account) throws BridgeGateException {
		org.json.JSONObject result = new org.json.JSONObject();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			org.json.JSONArray names = new org.json.JSONArray(fields == null || fields.trim().isEmpty() ? "[]" : fields);
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("SELECT MAP_NAME, COUNT(*) AS USES FROM bg_ai_historical_mappings WHERE ACCOUNT = ? AND UPPER(FIELD_NAME) = UPPER(?) "
					+ "GROUP BY MAP_NAME ORDER BY USES DESC, MAP_NAME");
			for (int i = 0; i < names.length(); i++) {
				Object n = names.get(i);
				String name = n instanceof org.json.JSONObject ? ((org.json.JSONObject) n).optString("NAME") : String.valueOf(n);
				ps.setString(1, account);
				ps.setString(2, name);
				rs = ps.executeQuery();
				org.json.JSONArray maps = new org.json.JSONArray();
				while (rs.next()) {
					maps.put(rs.getString("MAP_NAME"));
				}
				rs.close();
				rs = null;
				result.put(name, maps);
			}
			return result.toString();
		} catch (SQLException | org.json.JSONException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	/** Keeps a mapping pattern sent for training. */
	public void ai_SaveMappingPattern(String pattern) throws BridgeGateException {
		update("INSERT INTO bg_ai_mapping_patterns (PATTERN, BG_TIMESTAMP) VALUES (?,?)", pattern, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * A training pass over the confirmed mappings of all accounts: the map names used for each
	 * field name (case ignored), most used first, are kept as a new mapping pattern (a JSON object)
	 * when they differ from the last pattern kept. Returns whether a pattern was kept.
	 */
	public boolean train_ai_mappings() throws BridgeGateException {
		org.json.JSONObject pattern = query("SELECT UPPER(FIELD_NAME) AS FIELD, MAP_NAME, COUNT(*) AS USES FROM bg_ai_historical_mappings "
				+ "GROUP BY UPPER(FIELD_NAME), MAP_NAME ORDER BY FIELD, USES DESC, MAP_NAME", rs -> {
			org.json.JSONObject p = new org.json.JSONObject();
			while (rs.next()) {
				p.append(rs.getString("FIELD"), rs.getString("MAP_NAME"));
			}
			return p;
		});
		String last = query("SELECT PATTERN FROM bg_ai_mapping_patterns ORDER BY ID DESC LIMIT 1", rs -> rs.next() ? rs.getString(1) : null);
		if (pattern.isEmpty() || last != null && pattern.similar(new org.json.JSONObject(last))) {
			return false;
		}
		ai_SaveMappingPattern(pattern.toString());
		Log.info(getClass(), "AI mapping pattern kept for " + pattern.length() + " fields");
		return true;
	}

	// ------------------------------------------------------------------ server statistics

	/**
	 * Records the server's statistics at the time (table bg_server_stats); without stats this
	 * server's own counters are recorded.
	 */
	public void saveServerStatRecord(com.norsalor.bridgegate.clustering.ServerLoadStats stats, Date time) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("INSERT INTO bg_server_stats (SERVER_NAME, IP_ADDRESS, RECORD_TIME, THREAD_COUNT, TRANSACTION_COUNT, INBOUND_SIZE, "
					+ "OUTBOUND_SIZE, TOTAL_MEMORY, FREE_MEMORY, CPU_PERCENTAGE) VALUES (?,?,?,?,?,?,?,?,?,?)");
			com.norsalor.bridgegate.BridgeGateController bc = com.norsalor.bridgegate.BridgeGateController.getInstance();
			ps.setString(1, stats != null ? stats.getName() : bc.getAliasName());
			ps.setString(2, stats != null ? stats.getIpAddress() : bc.getIpAddress());
			ps.setTimestamp(3, new Timestamp((time == null ? new Date() : time).getTime()));
			ps.setLong(4, stats != null ? stats.getThreadCount() : com.norsalor.bridgegate.SystemManager.getThreadCount().get());
			ps.setLong(5, com.norsalor.bridgegate.SystemManager.getTransactionCount());
			ps.setLong(6, stats != null ? stats.getInboundTotalSize() : com.norsalor.bridgegate.SystemManager.getInboundDataSize());
			ps.setLong(7, stats != null ? stats.getOutboundTotalSize() : com.norsalor.bridgegate.SystemManager.getOutboundDataSize());
			ps.setLong(8, stats != null ? stats.getTotalMemory() : Runtime.getRuntime().totalMemory());
			ps.setLong(9, stats != null ? stats.getFreeMemory() : Runtime.getRuntime().freeMemory());
			ps.setDouble(10, stats != null ? stats.getCpuPercentage() : 0d);
			ps.executeUpdate();
			saveServerStatWFCounts(conn, stats != null ? stats.getIpAddress() : bc.getIpAddress(), time == null ? new Date() : time);
		} catch (SQLException e) {
			Log.warn(getClass(), "Unable to record the server statistics: " + e.getMessage());
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/** Records how many transactions each workflow (account/group, name) has running on this server now (bg_server_stats_wf). */
	private void saveServerStatWFCounts(Connection conn, String ipAddress, Date time) throws SQLException {
		Map<List<String>, Long> counts = new HashMap<List<String>, Long>();
		for (com.norsalor.bridgegate.workflow.Workflow wf : com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance().getActiveWorkflows()) {
			List<String> key = java.util.Arrays.asList(wf.getAccountName() + "/" + wf.getWorkflowGroupName(), wf.getName());
			counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1L);
		}
		if (counts.isEmpty()) {
			return;
		}
		try (PreparedStatement ps = conn.prepareStatement("INSERT INTO bg_server_stats_wf (IP_ADDRESS, RECORD_TIME, WORKFLOW_GROUP, WORKFLOW, WF_COUNT) VALUES (?,?,?,?,?)")) {
			for (Map.Entry<List<String>, Long> e : counts.entrySet()) {
				ps.setString(1, ipAddress);
				ps.setTimestamp(2, new Timestamp(time.getTime()));
				ps.setString(3, e.getKey().get(0));
				ps.setString(4, e.getKey().get(1));
				ps.setLong(5, e.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/** Runs the query with the values bound in order and gives what the reader makes of its rows. */
	private static <T> T query(String sql, ManagedResultSet<T> reader, Object... values) throws BridgeGateException {
		return query("", sql, reader, values);
	}

	/** As query(sql, reader, values); a database error is thrown with the failure text before its message. */
	private static <T> T query(String failure, String sql, ManagedResultSet<T> reader, Object... values) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql);
			bind(ps, values);
			rs = ps.executeQuery();
			return reader.process(rs);
		} catch (SQLException e) {
			throw new BridgeGateException(failure + e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	/** Runs an INSERT, UPDATE or DELETE with the values bound in order; gives the number of rows changed. */
	private static int update(String sql, Object... values) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql);
			bind(ps, values);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/** Runs an INSERT with the values bound in order; gives the key the database generated, null when none. */
	private static String insert(String sql, Object... values) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			bind(ps, values);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	private static void bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
	}

	// ------------------------------------------------------------------ web console: data connections and statistics

	/**
	 * The account's data connection of the name and direction as the Workbench reads them: grp +
	 * name + rec + URL encoded properties text (with DIRECTION); "" when there is none.
	 */
	public String getDataConnection(String accountName, String connName, String direction, String fldDelim, String recDelim, String grpDelim)
			throws BridgeGateException {
		List<DataConnection> l = readDataConnections(accountName, direction, null, connName);
		if (l.isEmpty() && connName != null) {
			try {
				l = readDataConnections(accountName, direction, null, URLEncoder.encode(connName, StandardCharsets.UTF_8.name()));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new BridgeGateException(e.getMessage(), e);
			}
		}
		return workbenchText(l, recDelim, grpDelim);
	}

	/**
	 * Stores changed data connections of the account: each key is the URL encoded name, "%1D" and
	 * the direction; each value the URL encoded properties text. The connection of that name and
	 * direction is replaced.
	 */
	public boolean updateDataConnectionForAccount(Map<String, String> connections, String accountName, String clientVersion, User user)
			throws BridgeGateException {
		boolean ok = true;
		for (Map.Entry<String, String> e : connections.entrySet()) {
			String key = e.getKey();
			int sep = key.toUpperCase().lastIndexOf("%1D");
			String name = sep < 0 ? key : key.substring(0, sep);
			String direction = sep < 0 ? "OUT" : key.substring(sep + 3);
			if (readDataConnections(accountName, direction, null, name).isEmpty()) {
				try {
					name = URLDecoder.decode(name, StandardCharsets.UTF_8.name());
				} catch (java.io.UnsupportedEncodingException ex) {
					throw new BridgeGateException(ex.getMessage(), ex);
				}
			}
			DataConnection dc = new DataConnection(name, direction, readPropsText(e.getValue()));
			ok &= saveDataConnection(accountName, dc, null, true, user, name);
		}
		return ok;
	}

	/**
	 * The server's recorded statistics between the dates (bg_server_stats): time "yyyy-MM-dd
	 * HH:mm:ss" to {time, IP address, memory used (bytes), thread count, CPU %, transaction count}.
	 */
	public HashMap<String, ArrayList<String>> getServerStatRecords(String ipAddress, Date startDate, Date endDate) throws BridgeGateException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sql = new StringBuilder("SELECT RECORD_TIME, IP_ADDRESS, TOTAL_MEMORY, FREE_MEMORY, THREAD_COUNT, CPU_PERCENTAGE, TRANSACTION_COUNT "
				+ "FROM bg_server_stats WHERE IP_ADDRESS = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(ipAddress);
		if (startDate != null) {
			sql.append(" AND RECORD_TIME >= ?");
			values.add(new Timestamp(startDate.getTime()));
		}
		if (endDate != null) {
			sql.append(" AND RECORD_TIME <= ?");
			values.add(new Timestamp(endDate.getTime()));
		}
		sql.append(" ORDER BY RECORD_TIME");
		return query(sql.toString(), rs -> {
			HashMap<String, ArrayList<String>> m = new HashMap<String, ArrayList<String>>();
			while (rs.next()) {
				String time = f.format(rs.getTimestamp("RECORD_TIME"));
				ArrayList<String> row = new ArrayList<String>();
				row.add(time);
				row.add(rs.getString("IP_ADDRESS"));
				row.add(String.valueOf(rs.getLong("TOTAL_MEMORY") - rs.getLong("FREE_MEMORY")));
				row.add(String.valueOf(rs.getLong("THREAD_COUNT")));
				row.add(String.valueOf(rs.getDouble("CPU_PERCENTAGE")));
				row.add(String.valueOf(rs.getLong("TRANSACTION_COUNT")));
				m.put(time, row);
			}
			return m;
		}, values.toArray());
	}

	/**
	 * The transactions each workflow ran on the server since the date, as recorded each minute
	 * with the server statistics (bg_server_stats_wf): workflow key (account/group/workflow) to
	 * {IP address, account/group, workflow, workflow key, count}.
	 */
	public HashMap<String, ArrayList<String>> getServerStatWFCounts(String ipAddress, Date startDate) throws BridgeGateException {
		return query("SELECT WORKFLOW_GROUP, WORKFLOW, SUM(WF_COUNT) FROM bg_server_stats_wf WHERE IP_ADDRESS = ? AND RECORD_TIME >= ? "
				+ "GROUP BY WORKFLOW_GROUP, WORKFLOW ORDER BY WORKFLOW_GROUP, WORKFLOW", rs -> {
			HashMap<String, ArrayList<String>> m = new HashMap<String, ArrayList<String>>();
			while (rs.next()) {
				String key = rs.getString(1) + "/" + rs.getString(2);
				ArrayList<String> row = new ArrayList<String>();
				row.add(ipAddress);
				row.add(rs.getString(1));
				row.add(rs.getString(2));
				row.add(key);
				row.add(String.valueOf(rs.getLong(3)));
				m.put(key, row);
			}
			return m;
		}, ipAddress, new Timestamp(startDate == null ? 0L : startDate.getTime()));
	}

	// ------------------------------------------------------------------ transaction backup history

	private static final String BACKUP_SELECT = "SELECT ID, FILE_NAME, FILE_LOCATION, TRANSACTION_DATE, STATUS, DATA_PURGED, SHOW_DATA, USER_ID, BG_TIMESTAMP "
			+ "FROM bg_trans_backup_history ";

	private static com.norsalor.oam.TransBackupHistory readBackupHistory(ResultSet rs) throws SQLException {
		com.norsalor.oam.TransBackupHistory h = new com.norsalor.oam.TransBackupHistory();
		h.setId(rs.getLong("ID"));
		h.setFileName(rs.getString("FILE_NAME"));
		h.setFileLocation(rs.getString("FILE_LOCATION"));
		h.setTransactionDate(rs.getDate("TRANSACTION_DATE"));
		h.setStatus(rs.getString("STATUS") == null ? "" : rs.getString("STATUS"));
		h.setDataPurged(rs.getBoolean("DATA_PURGED"));
		h.setShowData(rs.getBoolean("SHOW_DATA"));
		h.setUserId(rs.getString("USER_ID"));
		h.setLastUpdated(getTimeStamp(rs, "BG_TIMESTAMP"));
		return h;
	}

	private List<com.norsalor.oam.TransBackupHistory> selectBackupHistory(String where, Object... values) throws BridgeGateException {
		return query(BACKUP_SELECT + where, rs -> {
			List<com.norsalor.oam.TransBackupHistory> l = new ArrayList<com.norsalor.oam.TransBackupHistory>();
			while (rs.next()) {
				l.add(readBackupHistory(rs));
			}
			return l;
		}, values);
	}

	private static String idList(String[] ids, List<Object> values) {
		StringBuilder in = new StringBuilder();
		for (String id : ids) {
			try {
				values.add(Long.valueOf(id.trim()));
				in.append(in.length() == 0 ? "?" : ",?");
			} catch (NumberFormatException e) {
				Log.warn(BridgegatePersister.class, "Not a backup id: " + id);
			}
		}
		return in.toString();
	}

	/** The backup history row of the file, or null. */
	public com.norsalor.oam.TransBackupHistory getBackupHistoryByFileName(String fileName) throws BridgeGateException {
		List<com.norsalor.oam.TransBackupHistory> l = selectBackupHistory("WHERE FILE_NAME = ?", fileName);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The backup history rows of the ids. */
	public List<com.norsalor.oam.TransBackupHistory> getBackupHistoryByIds(String[] ids) throws BridgeGateException {
		List<Object> values = new ArrayList<Object>();
		String in = ids == null ? "" : idList(ids, values);
		if (in.isEmpty()) {
			return new ArrayList<com.norsalor.oam.TransBackupHistory>();
		}
		return selectBackupHistory("WHERE ID IN (" + in + ") ORDER BY TRANSACTION_DATE", values.toArray());
	}

	/**
	 * Adds the backup file found on disk to the history: the day of transactions it holds
	 * ("yyyy-MM-dd"), its folder, and whether that day lies before the active retention period
	 * (then its data has been purged from the active tables and it can be restored).
	 */
	public void addEntryinControlTable(String transactionDate, java.io.File file) throws BridgeGateException {
		Date day;
		boolean purged;
		try {
			day = new SimpleDateFormat("yyyy-MM-dd").parse(transactionDate);
			long activeDays = Long.parseLong(com.norsalor.bridgegate.BridgeGateController.getInstance().getDbActiveRetentionPeriod());
			purged = day.getTime() < System.currentTimeMillis() - activeDays * 86400000L;
		} catch (java.text.ParseException | NumberFormatException e) {
			throw new BridgeGateException("Not a backup date: " + transactionDate, e);
		}
		update("INSERT INTO bg_trans_backup_history (FILE_NAME, FILE_LOCATION, TRANSACTION_DATE, STATUS, DATA_PURGED, SHOW_DATA, BG_TIMESTAMP) "
				+ "VALUES (?,?,?,?,?,?,?)", file.getName(), file.getParent(), new java.sql.Date(day.getTime()), new SimpleDateFormat("yyMMdd HH:mm:ss").format(new Date())
				+ " - " + com.norsalor.oam.BackUpStatus.ACTIVE_TRANSACTION_BACKUP.getStatus(), purged, true, new Timestamp(System.currentTimeMillis()));
	}

	private int appendBackupStatus(String where, List<Object> values, String status, String userId) throws BridgeGateException {
		List<Object> all = new ArrayList<Object>();
		all.add(status);
		all.add(userId);
		all.add(new Timestamp(System.currentTimeMillis()));
		all.addAll(values);
		return update("UPDATE bg_trans_backup_history SET STATUS = CONCAT_WS('$', NULLIF(STATUS, ''), ?), "
				+ "USER_ID = COALESCE(?, USER_ID), BG_TIMESTAMP = ? " + where, all.toArray());
	}

	/** Adds the status entry ("yyMMdd HH:mm:ss - state") to the backups of the ids; the user when given. */
	public void updateBackupHistoryByIds(String[] ids, String status, String userId) throws BridgeGateException {
		List<Object> values = new ArrayList<Object>();
		String in = ids == null ? "" : idList(ids, values);
		if (!in.isEmpty()) {
			appendBackupStatus("WHERE ID IN (" + in + ")", values, status, userId);
		}
	}

	/** Adds the status entry to the backup of the file; the user when given. */
	public void updateBackupHistoryByFileName(String fileName, String status, String userId) throws BridgeGateException {
		List<Object> values = new ArrayList<Object>();
		values.add(fileName);
		appendBackupStatus("WHERE FILE_NAME = ?", values, status, userId);
	}

	/** The backup of the file as the restore page details it: label to value (null when unknown). */
	public java.util.LinkedHashMap<String, String> getBackupTransactionsDetailsByFileName(String fileName) throws BridgeGateException {
		java.util.LinkedHashMap<String, String> m = new java.util.LinkedHashMap<String, String>();
		com.norsalor.oam.TransBackupHistory h = getBackupHistoryByFileName(fileName);
		m.put("File Name", fileName);
		if (h != null) {
			m.put("File Location", h.getFileLocation());
			m.put("Transaction Date", h.getTransactionDate() == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(h.getTransactionDate()));
			m.put("Data Purged", String.valueOf(h.isDataPurged()));
			m.put("Status", h.getStatus() == null ? null : h.getStatus().replace("$", "; "));
			m.put("Restored By", h.getUserId() == null ? null : getUserNameById(h.getUserId()));
			m.put("Last Updated", h.getLastUpdated() == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(h.getLastUpdated()));
		}
		return m;
	}

	/**
	 * Restores a backup of the transaction tables: runs the SQL statements of the file (an .sql
	 * dump, or the first .sql entry of a .zip) on the server's database, then adds "Restore
	 * Successful" to the backup's history; on a failure adds "Error: message" and throws.
	 */
	public void executeBackupScript(String filePath) throws BridgeGateException {
		java.io.File file = new java.io.File(filePath);
		SimpleDateFormat statusTime = new SimpleDateFormat("yyMMdd HH:mm:ss");
		Connection conn = null;
		Statement st = null;
		java.io.InputStream in = null;
		try {
			in = new java.io.FileInputStream(file);
			if (file.getName().toLowerCase().endsWith(".zip")) {
				java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(in);
				in = zin;
				java.util.zip.ZipEntry entry;
				while ((entry = zin.getNextEntry()) != null && !entry.getName().toLowerCase().endsWith(".sql")) {
				}
				if (entry == null) {
					throw new IOException("No .sql file in " + file.getName());
				}
			}
			java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			conn = DBPool.getConnection();
			st = conn.createStatement();
			StringBuilder sql = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				if (sql.length() == 0 && (t.isEmpty() || t.startsWith("--") || t.startsWith("#"))) {
					continue;
				}
				sql.append(line).append('\n');
				if (t.endsWith(";")) {
					st.execute(sql.toString().trim().replaceAll(";$", ""));
					sql.setLength(0);
				}
			}
			if (sql.toString().trim().length() > 0) {
				st.execute(sql.toString().trim());
			}
			updateBackupHistoryByFileName(file.getName(), statusTime.format(new Date()) + " - " + com.norsalor.oam.BackUpStatus.RESTORE_SUCCESSFUL.getStatus(), null);
		} catch (IOException | SQLException e) {
			updateBackupHistoryByFileName(file.getName(), statusTime.format(new Date()) + " - " + com.norsalor.oam.BackUpStatus.ERROR.getStatus() + ": "
					+ e.getMessage(), null);
			throw new BridgeGateException("Unable to restore " + file.getName() + ": " + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
			closeDBObjects(null, st, conn);
		}
	}

	/** Releases table locks a restore left (UNLOCK TABLES); a failure is only logged. */
	public void unlockTables() {
		Connection conn = null;
		Statement st = null;
		try {
			conn = DBPool.getConnection();
			st = conn.createStatement();
			st.execute("UNLOCK TABLES");
		} catch (SQLException e) {
			Log.warn(getClass(), "Unable to unlock the tables: " + e.getMessage());
		} finally {
			closeDBObjects(null, st, conn);
		}
	}

	// ------------------------------------------------------------------ workflow runs

	/** The id of a workflow item type (bg_wf_item_types); a type not seen before gets one. */
	public int getWFItemTypeId(String type) throws BridgeGateException {
		String name = type == null ? "" : type.toUpperCase();
		update("INSERT IGNORE INTO bg_wf_item_types (NAME) VALUES (?)", name);
		return query("SELECT ID FROM bg_wf_item_types WHERE NAME = ?", rs -> {
			rs.next();
			return rs.getInt(1);
		}, name);
	}

	/** The links a transaction holds (to the transactions of the workflows it called, or to its parent). */
	public ArrayList<com.norsalor.bridgegate.TransactionLink> getTransactionLinksByRoot(String transId) throws BridgeGateException {
		return getTransactionLinks("TRANS_ROOT_ID", transId);
	}

	/** The links of other transactions that point at this one. */
	public ArrayList<com.norsalor.bridgegate.TransactionLink> getTransactionLinksByLinkedTransID(String transId) throws BridgeGateException {
		return getTransactionLinks("TRANS_LINK_ID", transId);
	}

	private ArrayList<com.norsalor.bridgegate.TransactionLink> getTransactionLinks(String column, String transId) throws BridgeGateException {
		return query("SELECT TRANS_ROOT_ID, TRANS_LINK_ID, WF_LINK_ID, LINK_TYPE, LINK_TIME FROM bg_transaction_links WHERE "
				+ column + " = ? ORDER BY ID", WorkFlowPersister::readLinks, transId);
	}

	// ------------------------------------------------------------------ service history

	/** Records a run of a service (bg_service_status): which service ran which workflow, with what status. */
	public void logServiceStatus(com.norsalor.bridgegate.services.Service service, String status) throws BridgeGateException {
		update("INSERT INTO bg_service_status (SERVICE_NAME, ACCOUNT_NAME, WF_GROUP, WF_NAME, ADAPTER_TYPE, STATUS, BG_TIMESTAMP) VALUES (?,?,?,?,?,?,?)",
				service.getName(), service.getAccountName(), service.getWFGroup(), service.getWFName(), service.getAdapterType(), status,
				new Timestamp(System.currentTimeMillis()));
	}

	private static com.norsalor.bridgegate.services.ServiceLog readServiceLog(ResultSet rs) throws SQLException {
		Timestamp t = getTimeStamp(rs, "BG_TIMESTAMP");
		return new com.norsalor.bridgegate.services.ServiceLog(rs.getString("SERVICE_NAME"), rs.getString("ACCOUNT_NAME"), rs.getString("WF_GROUP"),
				rs.getString("WF_NAME"), t != null ? new Date(t.getTime()) : null, rs.getString("STATUS"));
	}

	/** The adapter types that services have run with (the service history), each once. */
	public ArrayList<String> getServiceAdapters() throws BridgeGateException {
		return query("SELECT DISTINCT ADAPTER_TYPE FROM bg_service_status WHERE ADAPTER_TYPE IS NOT NULL ORDER BY ADAPTER_TYPE", rs -> {
			ArrayList<String> list = new ArrayList<String>();
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		});
	}

	/** The last runs of a service (by account, workflow group, workflow and service name), newest first, at most maxCnt. */
	public ArrayList<com.norsalor.bridgegate.services.ServiceLog> getServiceStatusLog(com.norsalor.bridgegate.services.Service service, int maxCnt)
			throws BridgeGateException {
		return query("SELECT SERVICE_NAME, ACCOUNT_NAME, WF_GROUP, WF_NAME, STATUS, BG_TIMESTAMP FROM bg_service_status "
				+ "WHERE ACCOUNT_NAME = ? AND WF_GROUP = ? AND WF_NAME = ? AND SERVICE_NAME = ? ORDER BY BG_TIMESTAMP DESC, ID DESC LIMIT ?", rs -> {
			ArrayList<com.norsalor.bridgegate.services.ServiceLog> list = new ArrayList<com.norsalor.bridgegate.services.ServiceLog>();
			while (rs.next()) {
				list.add(readServiceLog(rs));
			}
			return list;
		}, service.getAccountName(), service.getWFGroup(), service.getWFName(), service.getName(), Math.max(maxCnt, 0));
	}

	/**
	 * The last run of every service, as a one-entry list keyed by account + workflow group +
	 * workflow + service name (the names joined without separator).
	 */
	public Map<String, List<com.norsalor.bridgegate.services.ServiceLog>> getAllLastServiceStatusLog() throws BridgeGateException {
		return query("SELECT s.SERVICE_NAME, s.ACCOUNT_NAME, s.WF_GROUP, s.WF_NAME, s.STATUS, s.BG_TIMESTAMP FROM bg_service_status s "
				+ "JOIN (SELECT MAX(ID) AS ID FROM bg_service_status GROUP BY ACCOUNT_NAME, WF_GROUP, WF_NAME, SERVICE_NAME) l ON l.ID = s.ID", rs -> {
			Map<String, List<com.norsalor.bridgegate.services.ServiceLog>> map = new HashMap<String, List<com.norsalor.bridgegate.services.ServiceLog>>();
			while (rs.next()) {
				com.norsalor.bridgegate.services.ServiceLog log = readServiceLog(rs);
				List<com.norsalor.bridgegate.services.ServiceLog> one = new ArrayList<com.norsalor.bridgegate.services.ServiceLog>(1);
				one.add(log);
				map.put(log.getAccountName() + log.getWFGroup() + log.getWFName() + log.getName(), one);
			}
			return map;
		});
	}

	/**
	 * The real-time executions: the last run of each service of an account (and workflow group,
	 * and workflow, when given), keyed by account + workflow group + workflow + service name. The
	 * entry MAXLENGTHS holds the longest service name, workflow group and workflow name, for the
	 * widths of the page's columns.
	 */
	public HashMap getRealTimeScheduleMap(String accountName, String wfGroup, String wfName) throws BridgeGateException {
		HashMap map = new HashMap();
		int[] max = new int[3];
		for (List<com.norsalor.bridgegate.services.ServiceLog> logs : getAllLastServiceStatusLog().values()) {
			com.norsalor.bridgegate.services.ServiceLog log = logs.get(0);
			if ((accountName != null && !accountName.equalsIgnoreCase(log.getAccountName())) || (wfGroup != null && !wfGroup.equalsIgnoreCase(log.getWFGroup()))
					|| (wfName != null && !wfName.equalsIgnoreCase(log.getWFName()))) {
				continue;
			}
			map.put(log.getAccountName() + log.getWFGroup() + log.getWFName() + log.getName(), log);
			max[0] = Math.max(max[0], log.getName() == null ? 0 : log.getName().length());
			max[1] = Math.max(max[1], log.getWFGroup() == null ? 0 : log.getWFGroup().length());
			max[2] = Math.max(max[2], log.getWFName() == null ? 0 : log.getWFName().length());
		}
		ArrayList lengths = new ArrayList();
		for (int m : max) {
			lengths.add(m);
		}
		map.put("MAXLENGTHS", lengths);
		return map;
	}

	/**
	 * The last entries of a schedule's status log (bg_schedule_status), newest first, at most
	 * maxCnt: each a map of SCHEDULE_NAME, WORKFLOW_KEY, MESSAGE, TRANSACTION_ID and BG_TIMESTAMP.
	 */
	public ArrayList<HashMap<String, Object>> getScheduleStatusLog(com.norsalor.bridgegate.scheduler.Schedule schedule, int maxCnt) throws BridgeGateException {
		return query("SELECT SCHEDULE_NAME, WORKFLOW_KEY, MESSAGE, TRANSACTION_ID, BG_TIMESTAMP FROM bg_schedule_status "
				+ "WHERE SCHEDULE_KEY = ? ORDER BY BG_TIMESTAMP DESC, ID DESC LIMIT ?", rs -> {
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			while (rs.next()) {
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("SCHEDULE_NAME", rs.getString("SCHEDULE_NAME"));
				row.put("WORKFLOW_KEY", rs.getString("WORKFLOW_KEY"));
				row.put("MESSAGE", rs.getString("MESSAGE"));
				row.put("TRANSACTION_ID", rs.getString("TRANSACTION_ID"));
				row.put("BG_TIMESTAMP", getTimeStamp(rs, "BG_TIMESTAMP"));
				list.add(row);
			}
			return list;
		}, schedule.getKeyString(), Math.max(maxCnt, 0));
	}

	// ------------------------------------------------------------------ AS2 messages

	/**
	 * Puts the latest messages of the AS2 server (table bg_as2_messages, newest first) into its
	 * statistics' message list (each message by its newest row, e.g. its MDN's) and gives the statistics back: those of the AS2 id (as sender or
	 * receiver) when given, of the direction ("IN"/"OUT") when given, of the account unless null or
	 * "ALL", successful ones when selectedStat names SUCCESS and failed ones when it names another
	 * state; at most AS2_MGMT_DETAILS_LIMIT, or the smaller limit given.
	 */
	public com.norsalor.bridgegate.clustering.as2.AS2Stats getAS2ServerStats(com.norsalor.bridgegate.clustering.as2.AS2Stats stats, String as2Id,
			String direction, String accountName, String limit, String selectedStat) throws BridgeGateException {
		int max = com.norsalor.bridgegate.BridgeGateController.as2MgmtDetailsLimit;
		if (limit != null && limit.trim().matches("\\d{1,9}")) {
			max = Math.min(max, Integer.parseInt(limit.trim()));
		}
		StringBuilder sql = new StringBuilder("SELECT MESSAGE_ID, EVENT_TYPE, STATUS, DETAILS, BG_TIMESTAMP FROM bg_as2_messages WHERE SERVER_IP = ?");
		List<Object> values = new ArrayList<Object>();
		values.add(stats.getIpAddress());
		if (as2Id != null && !as2Id.isEmpty()) {
			sql.append(" AND (SENDER_ID = ? OR RECEIVER_ID = ?)");
			values.add(as2Id);
			values.add(as2Id);
		}
		if (direction != null && !direction.isEmpty()) {
			sql.append(" AND DIRECTION = ?");
			values.add("IN".equalsIgnoreCase(direction) ? "IN" : "OUT");
		}
		if (accountName != null && !accountName.isEmpty() && !"ALL".equalsIgnoreCase(accountName)) {
			sql.append(" AND ACCOUNT = ?");
			values.add(accountName);
		}
		if (selectedStat != null && !selectedStat.isEmpty()) {
			sql.append(" AND STATUS = ?");
			values.add(selectedStat.toUpperCase().contains("SUCCESS") ? "SUCCESS" : "FAIL");
		}
		sql.append(" ORDER BY BG_TIMESTAMP DESC, ID DESC LIMIT ?");
		values.add(Math.max(max, 0));
		return query("Unable to read the AS2 messages: ", sql.toString(), rs -> {
			Map<String, com.norsalor.bridgegate.clustering.as2.AS2MessageStats> messages = stats.getAS2MessageStats();
			messages.clear();
			while (rs.next()) {
				Timestamp ts = rs.getTimestamp("BG_TIMESTAMP");
				com.norsalor.bridgegate.events.AS2ServerEvent event = new com.norsalor.bridgegate.events.AS2ServerEvent(rs.getInt("EVENT_TYPE"),
						rs.getString("STATUS"), ts == null ? null : new Date(ts.getTime()));
				String messageId = rs.getString("MESSAGE_ID");
				event.setData("AS2ServerEvent-Key", messageId);
				event.setData("AS2Message", rs.getString("DETAILS"));
				messages.putIfAbsent(messageId, new com.norsalor.bridgegate.clustering.as2.AS2MessageStats(messageId, event));
			}
			return stats;
		}, values.toArray());
	}

	// ------------------------------------------------------------------ BAM rules and events

	private static final String BAM_EVENT_SELECT = "SELECT ID, RULE_ID, RULE_NAME, RULE_TYPE, MONITOR_ACCOUNT, MONITOR_WF_GROUP, MONITOR_WORKFLOW, STATUS, MESSAGE, "
			+ "TRANSACTION_ID, ORIG_EVENT_TIME, RESOLUTION_NOTES, RESOLVED_BY, RESOLVED_TIME FROM bg_bam_event_history ";

	private static com.norsalor.bridgegate.bam.EventHistory readBamEvent(ResultSet rs) throws SQLException {
		com.norsalor.bridgegate.bam.EventHistory e = new com.norsalor.bridgegate.bam.EventHistory();
		e.setId(rs.getInt("ID"));
		e.setRule_id(rs.getInt("RULE_ID"));
		e.setRuleName(rs.getString("RULE_NAME"));
		e.setRuleType(rs.getString("RULE_TYPE"));
		e.setRuleMonitorAccount(rs.getString("MONITOR_ACCOUNT"));
		e.setRuleMonitorWfGroup(rs.getString("MONITOR_WF_GROUP"));
		e.setRuleMonitorWorkflow(rs.getString("MONITOR_WORKFLOW"));
		e.setStatus(rs.getString("STATUS"));
		e.setMessage(rs.getString("MESSAGE"));
		e.setTransactionId(rs.getString("TRANSACTION_ID"));
		Timestamp t = getTimeStamp(rs, "ORIG_EVENT_TIME");
		e.setOrigEventTime(t != null ? new Date(t.getTime()) : null);
		e.setResolution_notes(rs.getString("RESOLUTION_NOTES"));
		e.setResolved_by(rs.getString("RESOLVED_BY"));
		t = getTimeStamp(rs, "RESOLVED_TIME");
		e.setResolvedTime(t != null ? new Date(t.getTime()) : null);
		return e;
	}

	/** Adds the filters of the BAM pages: statuses, and account, workflow group, workflow unless null or ALL. */
	private static void appendBamFilter(StringBuilder sql, List<Object> args, String statusColumn, String[] statuses, String accountName, String wfGroup,
			String workflow) {
		if (statuses != null && statuses.length > 0) {
			sql.append(" AND UPPER(").append(statusColumn).append(") IN (");
			for (int i = 0; i < statuses.length; i++) {
				sql.append(i > 0 ? ",?" : "?");
				args.add(statuses[i] == null ? "" : statuses[i].toUpperCase());
			}
			sql.append(')');
		}
		String[][] filters = { { "MONITOR_ACCOUNT", accountName }, { "MONITOR_WF_GROUP", wfGroup }, { "MONITOR_WORKFLOW", workflow } };
		for (String[] f : filters) {
			if (f[1] != null && !f[1].isEmpty() && !"ALL".equals(f[1])) {
				sql.append(" AND LOWER(").append(f[0]).append(") = LOWER(?)");
				args.add(f[1]);
			}
		}
	}

	/** The BAM events (newest first), filtered by their statuses and by the monitored account, workflow group and workflow. */
	public List<com.norsalor.bridgegate.bam.EventHistory> getBamEventHistory(String[] statuses, String accountName, String wfGroup, String workflow)
			throws BridgeGateException {
		StringBuilder sql = new StringBuilder(BAM_EVENT_SELECT).append("WHERE 1 = 1");
		List<Object> args = new ArrayList<Object>();
		appendBamFilter(sql, args, "STATUS", statuses, accountName, wfGroup, workflow);
		sql.append(" ORDER BY ORIG_EVENT_TIME DESC, ID DESC");
		return query(sql.toString(), rs -> {
			List<com.norsalor.bridgegate.bam.EventHistory> list = new ArrayList<com.norsalor.bridgegate.bam.EventHistory>();
			while (rs.next()) {
				list.add(readBamEvent(rs));
			}
			return list;
		}, args.toArray());
	}

	/** The BAM event of that id, or null. */
	public com.norsalor.bridgegate.bam.EventHistory getBamEventById(int id) throws BridgeGateException {
		return query(BAM_EVENT_SELECT + "WHERE ID = ?", rs -> rs.next() ? readBamEvent(rs) : null, id);
	}

	/** Records a BAM event a rule raised (its id is set). */
	public void saveBamEvent(com.norsalor.bridgegate.bam.EventHistory event) throws BridgeGateException {
		String id = insert("INSERT INTO bg_bam_event_history (RULE_ID, RULE_NAME, RULE_TYPE, MONITOR_ACCOUNT, MONITOR_WF_GROUP, MONITOR_WORKFLOW, "
				+ "STATUS, MESSAGE, TRANSACTION_ID, ORIG_EVENT_TIME) VALUES (?,?,?,?,?,?,?,?,?,?)", event.getRule_id(), event.getRuleName(), event.getRuleType(),
				event.getRuleMonitorAccount(), event.getRuleMonitorWfGroup(), event.getRuleMonitorWorkflow(), event.getStatus(), event.getMessage(),
				event.getTransactionId(), new Timestamp((event.getOrigEventTime() != null ? event.getOrigEventTime() : new Date()).getTime()));
		if (id != null) {
			event.setId(Integer.parseInt(id));
		}
	}

	/** Writes a resolved event: its status, who resolved it, the note and the time. */
	public void resolveBamEvent(com.norsalor.bridgegate.bam.EventHistory event) throws BridgeGateException {
		update("UPDATE bg_bam_event_history SET STATUS = ?, RESOLUTION_NOTES = ?, RESOLVED_BY = ?, RESOLVED_TIME = ? WHERE ID = ?", event.getStatus(),
				event.getResolution_notes(), event.getResolved_by(), new Timestamp(System.currentTimeMillis()), event.getId());
	}

	private static final String BAM_RULE_SELECT = "SELECT ID, GROUP_ID, NAME, ACCOUNT_NAME, DESCRIPTION, RULE_TYPE, ICON, STATUS, RECURRENCE, MONITOR_ACCOUNT, "
			+ "MONITOR_WF_GROUP, MONITOR_WORKFLOW, EMAILPDC, EMAIL, RULE_PDC, EMAILPDCWARN, EMAILWARN, RULE_PDC_WARN, WF_ERR_TYPE FROM bg_bam_rules ";

	private static com.norsalor.bridgegate.bam.Rule readBamRule(ResultSet rs) throws SQLException {
		com.norsalor.bridgegate.bam.Rule r = new com.norsalor.bridgegate.bam.Rule();
		r.setId(rs.getInt("ID"));
		r.setGroup_id(rs.getInt("GROUP_ID"));
		r.setName(rs.getString("NAME"));
		r.setAccountName(rs.getString("ACCOUNT_NAME"));
		r.setDescription(rs.getString("DESCRIPTION"));
		r.setRule_type(rs.getString("RULE_TYPE"));
		r.setIcon(rs.getString("ICON"));
		r.setStatus(rs.getString("STATUS"));
		r.setRecurrence(rs.getInt("RECURRENCE") != 0);
		r.setMonitor_account(rs.getString("MONITOR_ACCOUNT"));
		r.setMonitor_wf_group(rs.getString("MONITOR_WF_GROUP"));
		r.setMonitor_workflow(rs.getString("MONITOR_WORKFLOW"));
		r.setEmailpdc(rs.getString("EMAILPDC"));
		r.setEmail(rs.getString("EMAIL"));
		r.setRule_pdc(rs.getString("RULE_PDC"));
		r.setEmailpdcwarn(rs.getString("EMAILPDCWARN"));
		r.setEmailwarn(rs.getString("EMAILWARN"));
		r.setRule_pdc_warn(rs.getString("RULE_PDC_WARN"));
		r.setWf_err_type(rs.getString("WF_ERR_TYPE"));
		return r;
	}

	private List<com.norsalor.bridgegate.bam.Rule> readBamRules(String where, List<Object> args) throws BridgeGateException {
		return query(BAM_RULE_SELECT + where + " ORDER BY GROUP_ID, ID", rs -> {
			List<com.norsalor.bridgegate.bam.Rule> list = new ArrayList<com.norsalor.bridgegate.bam.Rule>();
			while (rs.next()) {
				list.add(readBamRule(rs));
			}
			return list;
		}, args.toArray());
	}

	/** The BAM rule of that id, or null. */
	public com.norsalor.bridgegate.bam.Rule getBamRuleById(int id) throws BridgeGateException {
		List<Object> args = new ArrayList<Object>();
		args.add(id);
		List<com.norsalor.bridgegate.bam.Rule> l = readBamRules("WHERE ID = ?", args);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The rows of a rule group (a rule saved for several workflows). */
	public List<com.norsalor.bridgegate.bam.Rule> getBamRulesByGroupId(int groupId) throws BridgeGateException {
		List<Object> args = new ArrayList<Object>();
		args.add(groupId);
		return readBamRules("WHERE GROUP_ID = ?", args);
	}

	/**
	 * The BAM rules filtered by their statuses and the monitored account, workflow group and
	 * workflow, each group's rows in one list (a rule without group is a list of its own).
	 */
	public List<ArrayList<com.norsalor.bridgegate.bam.Rule>> getBamRulesGrouped(String[] statuses, String accountName, String wfGroup, String workflow)
			throws BridgeGateException {
		StringBuilder where = new StringBuilder("WHERE 1 = 1");
		List<Object> args = new ArrayList<Object>();
		appendBamFilter(where, args, "STATUS", statuses, accountName, wfGroup, workflow);
		Map<Integer, ArrayList<com.norsalor.bridgegate.bam.Rule>> groups = new java.util.LinkedHashMap<Integer, ArrayList<com.norsalor.bridgegate.bam.Rule>>();
		List<ArrayList<com.norsalor.bridgegate.bam.Rule>> result = new ArrayList<ArrayList<com.norsalor.bridgegate.bam.Rule>>();
		for (com.norsalor.bridgegate.bam.Rule r : readBamRules(where.toString(), args)) {
			ArrayList<com.norsalor.bridgegate.bam.Rule> group = r.getGroup_id() > 0 ? groups.get(r.getGroup_id()) : null;
			if (group == null) {
				group = new ArrayList<com.norsalor.bridgegate.bam.Rule>();
				result.add(group);
				if (r.getGroup_id() > 0) {
					groups.put(r.getGroup_id(), group);
				}
			}
			group.add(r);
		}
		return result;
	}

	/**
	 * Saves BAM rules: a rule with status DELETE is removed, a rule with an id is updated, a new
	 * rule is inserted (and gets its id).
	 */
	public void saveBamRules(List<com.norsalor.bridgegate.bam.Rule> rules) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			for (com.norsalor.bridgegate.bam.Rule r : rules) {
				if ("DELETE".equalsIgnoreCase(r.getStatus())) {
					ps = conn.prepareStatement("DELETE FROM bg_bam_rules WHERE ID = ?");
					ps.setInt(1, r.getId());
					ps.executeUpdate();
					ps.close();
					continue;
				}
				boolean insert = r.getId() <= 0;
				ps = conn.prepareStatement(insert
						? "INSERT INTO bg_bam_rules (GROUP_ID, NAME, ACCOUNT_NAME, DESCRIPTION, RULE_TYPE, ICON, STATUS, RECURRENCE, MONITOR_ACCOUNT, MONITOR_WF_GROUP, "
								+ "MONITOR_WORKFLOW, EMAILPDC, EMAIL, RULE_PDC, EMAILPDCWARN, EMAILWARN, RULE_PDC_WARN, WF_ERR_TYPE, BG_TIMESTAMP) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
						: "UPDATE bg_bam_rules SET GROUP_ID = ?, NAME = ?, ACCOUNT_NAME = ?, DESCRIPTION = ?, RULE_TYPE = ?, ICON = ?, STATUS = ?, RECURRENCE = ?, "
								+ "MONITOR_ACCOUNT = ?, MONITOR_WF_GROUP = ?, MONITOR_WORKFLOW = ?, EMAILPDC = ?, EMAIL = ?, RULE_PDC = ?, EMAILPDCWARN = ?, EMAILWARN = ?, "
								+ "RULE_PDC_WARN = ?, WF_ERR_TYPE = ?, BG_TIMESTAMP = ? WHERE ID = ?",
						Statement.RETURN_GENERATED_KEYS);
				ps.setInt(1, r.getGroup_id());
				ps.setString(2, r.getName());
				ps.setString(3, r.getAccountName());
				ps.setString(4, r.getDescription());
				ps.setString(5, r.getRule_type());
				ps.setString(6, r.getIcon());
				ps.setString(7, r.getStatus());
				ps.setInt(8, r.isRecurrence() ? 1 : 0);
				ps.setString(9, r.getMonitor_account());
				ps.setString(10, r.getMonitor_wf_group());
				ps.setString(11, r.getMonitor_workflow());
				ps.setString(12, r.getEmailpdc());
				ps.setString(13, r.getEmail());
				ps.setString(14, r.getRule_pdc());
				ps.setString(15, r.getEmailpdcwarn());
				ps.setString(16, r.getEmailwarn());
				ps.setString(17, r.getRule_pdc_warn());
				ps.setString(18, r.getWf_err_type());
				ps.setTimestamp(19, new Timestamp(System.currentTimeMillis()));
				if (!insert) {
					ps.setInt(20, r.getId());
				}
				ps.executeUpdate();
				if (insert) {
					rs = ps.getGeneratedKeys();
					if (rs.next()) {
						r.setId(rs.getInt(1));
					}
					rs.close();
					rs = null;
				}
				ps.close();
			}
			ps = null;
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}
}
