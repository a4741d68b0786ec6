package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.security.AES;
import com.norsalor.bridgegate.connect.ConnectSite;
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
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, value);
			rs = ps.executeQuery();
			return rs.next();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	/** True when an account of this name exists (case does not matter). */
	public boolean doesAccountExist(String accountName) throws BridgeGateException {
		return accountName != null && exists("SELECT ID FROM bg_accounts WHERE UPPER(ACCOUNT_NAME) = UPPER(?)", accountName);
	}

	/** True when a user of this name exists (case does not matter). */
	public boolean doesUserNameExist(String userName) throws BridgeGateException {
		return userName != null && exists("SELECT ID FROM bg_portal_user WHERE UPPER(USERNAME) = UPPER(?)", userName);
	}

	/** The id of the user of this name, "" when there is none. */
	public String getUserIdByName(String userName) throws BridgeGateException {
		try {
			return DBPool.with(new UserIdByNameQuery(this, userName));
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** The name of the user of this id, null when there is none. */
	public String getUserNameById(String userId) throws BridgeGateException {
		try {
			return DBPool.with(new UsernameByIdQuery(this, userId));
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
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
		try {
			return DBPool.with(new FirewallRuleSearch(this, port, ipAddress, limit));
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** The ports that have firewall rules. */
	public List<String> getFirewallRulePorts() throws BridgeGateException {
		try {
			return DBPool.with(new DistinctPortQuery(this));
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** The addresses that have firewall rules. */
	public List<String> getFirewallRuleIpAddresses() throws BridgeGateException {
		try {
			return DBPool.with(new DistinctIpAddressQuery(this));
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** Stores a new rule (no id) or the changed rule; the id and time stamp are set. */
	public FirewallRule saveFirewallRule(FirewallRule rule, String userId) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			conn = DBPool.getConnection();
			boolean isNew = rule.getId() == null || rule.getId().isEmpty();
			ps = conn.prepareStatement(isNew
					? "INSERT INTO bg_firewall_rules (IPADDRESS, PORT, PROTOCOL, DESCRIPTION, TAG, BG_TIMESTAMP, LAST_MODIFIED_BY) VALUES (?,?,?,?,?,?,?)"
					: "UPDATE bg_firewall_rules SET IPADDRESS=?, PORT=?, PROTOCOL=?, DESCRIPTION=?, TAG=?, BG_TIMESTAMP=?, LAST_MODIFIED_BY=? WHERE ID=?",
					Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, rule.getIpaddress());
			ps.setString(2, rule.getPort());
			ps.setString(3, rule.getProtocol());
			ps.setString(4, rule.getDescription());
			ps.setString(5, rule.getTag());
			ps.setTimestamp(6, now);
			ps.setString(7, userId);
			if (!isNew) {
				ps.setLong(8, Long.parseLong(rule.getId()));
			}
			ps.executeUpdate();
			if (isNew) {
				rs = ps.getGeneratedKeys();
				if (rs.next()) {
					rule.setId(rs.getString(1));
				}
			}
			rule.setBgTimestamp(now);
			rule.setLastModifiedBy(userId);
			return rule;
		} catch (SQLException | NumberFormatException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	public boolean deleteFirewallRule(String id) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("DELETE FROM bg_firewall_rules WHERE ID = ?");
			ps.setLong(1, Long.parseLong(id));
			return ps.executeUpdate() > 0;
		} catch (SQLException | NumberFormatException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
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
		List<ConnectSite> list = new ArrayList<ConnectSite>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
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
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 1, values.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(fillConnectSite(rs));
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		return list;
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
		List<DataConnection> list = new ArrayList<DataConnection>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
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
			ps = conn.prepareStatement(sql.toString());
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 1, values.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				list.add(new DataConnection(rs.getString("NAME"), rs.getString("DIRECTION"), readProps(rs.getString("PROPS"))));
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		return list;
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
	 * The names of the account's data connections of the adapter type and direction; with details
	 * each entry is "name" followed by its properties text. An unreadable database gives an empty list.
	 */
	public ArrayList<String> getDataConnectionsListBy(String accountName, String adapterType, String direction, Boolean details) {
		ArrayList<String> l = new ArrayList<String>();
		try {
			for (DataConnection dc : readDataConnections(accountName, direction, adapterType, null)) {
				if (Boolean.TRUE.equals(details)) {
					HashMap p = new HashMap(dc.getProps());
					p.remove("PASSWORD");
					l.add(dc.getName() + "=" + DataConnection.formatProps(p));
				} else {
					l.add(dc.getName());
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
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("DELETE FROM bg_data_connections WHERE ACCOUNT_ID = ? AND DIRECTION = ? AND NAME = ?");
			ps.setLong(1, Long.parseLong(accountId));
			ps.setString(2, dc.getDirection() == null ? "OUT" : dc.getDirection().toUpperCase());
			ps.setString(3, dc.getName());
			return ps.executeUpdate() > 0;
		} catch (SQLException | NumberFormatException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/** The account's data connections for the Workbench: each group grp + name + rec + URL encoded properties text. */
	public String getDataConnectionsForAccount(String accountName, String fldDelim, String recDelim, String grpDelim) throws BridgeGateException {
		StringBuilder sb = new StringBuilder();
		for (DataConnection dc : getDataConnectionsByAccount(accountName)) {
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
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("INSERT INTO bg_schedule_status (SCHEDULE_KEY, ACCOUNT_NAME, WF_GROUP, SCHEDULE_NAME, WORKFLOW_KEY, MESSAGE, TRANSACTION_ID, BG_TIMESTAMP) VALUES (?,?,?,?,?,?,?,?)");
			ps.setString(1, schedule.getKeyString());
			ps.setString(2, schedule.getAccountName());
			ps.setString(3, schedule.getWfGroup());
			ps.setString(4, schedule.getName());
			ps.setString(5, wfKey != null ? wfKey.getKeyString() : "");
			ps.setString(6, message);
			ps.setString(7, transactionId);
			ps.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/**
	 * The system schedules (account BridgeGateSystem, group NONE) as bg_system_schedules holds
	 * them, with their intervals and retention days (-1 where none is set).
	 */
	public List<com.norsalor.bridgegate.scheduler.Schedule> getSystemSchedules() throws BridgeGateException {
		List<com.norsalor.bridgegate.scheduler.Schedule> list = new ArrayList<com.norsalor.bridgegate.scheduler.Schedule>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("SELECT NAME, ENABLED, INTERVAL_UNIT, INTERVAL_QTY, RUN_TIME, RETENTION_DAYS, ACTIVE_TRANS_RETENTION_DAYS, HISTORICAL_TRANS_RETENTION_DAYS FROM bg_system_schedules ORDER BY NAME");
			rs = ps.executeQuery();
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
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
	}

	private static int intOr(ResultSet rs, String col) throws SQLException {
		int v = rs.getInt(col);
		return rs.wasNull() ? -1 : v;
	}

	// ------------------------------------------------------------------ workbench AI chat history

	/** Stores a chat message of the user in the account and the answer it got. */
	public void saveAIChatMessage(String user, String account, String userMessage, String aiResponse) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("INSERT INTO bg_ai_chat_history (USERNAME, ACCOUNT, USER_MESSAGE, AI_RESPONSE, BG_TIMESTAMP) VALUES (?,?,?,?,?)");
			ps.setString(1, user);
			ps.setString(2, account);
			ps.setString(3, userMessage);
			ps.setString(4, aiResponse);
			ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/**
	 * A page of the user's chat history in the account, newest first: at most limit messages (20
	 * when none is given) older than the message lastMessageId (the newest when null). The result
	 * holds "history" (maps of ID, USER_MESSAGE, AI_RESPONSE, TIMESTAMP), "hasMore" and
	 * "lastMessageId", the id of the oldest message of the page.
	 */
	public Map<String, Object> getAIChatHistory(String user, String account, Integer limit, Integer lastMessageId) throws BridgeGateException {
		int max = limit == null || limit <= 0 ? 20 : limit;
		List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
		boolean hasMore = false;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("SELECT ID, USER_MESSAGE, AI_RESPONSE, BG_TIMESTAMP FROM bg_ai_chat_history WHERE USERNAME = ? AND ACCOUNT = ?"
					+ (lastMessageId != null ? " AND ID < ?" : "") + " ORDER BY ID DESC LIMIT ?");
			ps.setString(1, user);
			ps.setString(2, account);
			int i = 3;
			if (lastMessageId != null) {
				ps.setInt(i++, lastMessageId);
			}
			ps.setInt(i, max + 1);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (history.size() == max) {
					hasMore = true;
					break;
				}
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("ID", rs.getInt("ID"));
				m.put("USER_MESSAGE", rs.getString("USER_MESSAGE"));
				m.put("AI_RESPONSE", rs.getString("AI_RESPONSE"));
				Timestamp t = rs.getTimestamp("BG_TIMESTAMP");
				m.put("TIMESTAMP", t != null ? t.toString() : null);
				history.add(m);
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("history", history);
		result.put("hasMore", hasMore);
		result.put("lastMessageId", history.isEmpty() ? null : history.get(history.size() - 1).get("ID"));
		return result;
	}

	/** Deletes the user's chat history in the account. */
	public void clearAIChatHistory(String user, String account) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("DELETE FROM bg_ai_chat_history WHERE USERNAME = ? AND ACCOUNT = ?");
			ps.setString(1, user);
			ps.setString(2, account);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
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
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("INSERT INTO bg_ai_mapping_patterns (PATTERN, BG_TIMESTAMP) VALUES (?,?)");
			ps.setString(1, pattern);
			ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}

	/**
	 * A training pass over the confirmed mappings of all accounts: the map names used for each
	 * field name (case ignored), most used first, are kept as a new mapping pattern (a JSON object)
	 * when they differ from the last pattern kept. Returns whether a pattern was kept.
	 */
	public boolean train_ai_mappings() throws BridgeGateException {
		org.json.JSONObject pattern = new org.json.JSONObject();
		String last = null;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("SELECT UPPER(FIELD_NAME) AS FIELD, MAP_NAME, COUNT(*) AS USES FROM bg_ai_historical_mappings "
					+ "GROUP BY UPPER(FIELD_NAME), MAP_NAME ORDER BY FIELD, USES DESC, MAP_NAME");
			rs = ps.executeQuery();
			while (rs.next()) {
				pattern.append(rs.getString("FIELD"), rs.getString("MAP_NAME"));
			}
			rs.close();
			ps.close();
			ps = conn.prepareStatement("SELECT PATTERN FROM bg_ai_mapping_patterns ORDER BY ID DESC LIMIT 1");
			rs = ps.executeQuery();
			if (rs.next()) {
				last = rs.getString(1);
			}
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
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
		} catch (SQLException e) {
			Log.warn(getClass(), "Unable to record the server statistics: " + e.getMessage());
		} finally {
			closeDBObjects(null, ps, conn);
		}
	}
}
