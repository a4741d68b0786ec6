package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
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
import java.util.Date;
import java.util.List;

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
}
