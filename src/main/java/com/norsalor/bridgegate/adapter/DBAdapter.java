package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


/**
 * Reads from and writes to a database over JDBC (adapter type DATABASE). The connection comes
 * from JDBCURL, USERNAME, PASSWORD (and DRIVER, a driver class to load), or from the predefined
 * data connection named by PREDEFINED (merged in by AdapterBase.init).
 * <p>
 * Get data opens the connection and keeps it in the session under the item's id: the queries of
 * the DATABASE inbound template run on it when the translate item reads the item's data, and a
 * commit or rollback action item ends its transaction (TRANSACTIONAL TRUE). Send data runs the
 * SQL statements of the data (one per line, or ended by ';'); with TRANSACTION_TYPE SINGLE all
 * of them in one transaction that any failure rolls back, with SINGLE_NO_ERR in one transaction
 * that leaves out the failing ones, else each on its own. With TRANSACTIONAL TRUE the writes wait
 * for a commit action item. A connection still open when the workflow ends is committed, unless
 * it waits for a commit action, then rolled back, and closed.
 */
public class DBAdapter extends AdapterBase implements IAdapter {

	private static final long serialVersionUID = 1L;

	private transient Connection connection = null;

	public String getAdapterType() {
		return "DATABASE";
	}

	private String attr(String key) {
		Object v = attributeMap != null ? attributeMap.get(key) : null;
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/**
	 * A new connection with the item's settings (those of a predefined connection it names are
	 * merged in by AdapterBase.init).
	 */
	Connection openConnection() throws Exception {
		String url = attr("JDBCURL");
		if (url == null || url.trim().length() == 0) {
			throw new IllegalArgumentException("JDBCURL is not set");
		}
		String driver = attr("DRIVER");
		if (driver != null && driver.trim().length() > 0) {
			Class.forName(driver.trim());
		}
		return DriverManager.getConnection(url.trim(), attr("USERNAME"), attr("PASSWORD"));
	}

	/** The open connection of this adapter (the one the inbound template's queries run on). */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Connects with the current attributes and reports the result, for the predefined connection
	 * pages.
	 */
	public String testConnection() {
		try (Connection con = openConnection()) {
			return LocalizedText.getLocalizedString("MSG_CONNECTION_SUCCESSFUL") + " " + con.getMetaData().getDatabaseProductName() + " "
					+ con.getMetaData().getDatabaseProductVersion();
		} catch (Exception e) {
			return LocalizedText.getLocalizedString("MSG_CONNECTION_FAILED") + " " + (e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	/** Keeps the connection in the session, so the translate item and the action items find it. */
	private void holdInSession() {
		if (wfSession != null && wfItemId != null) {
			wfSession.getSyncAdapterMap().put(wfItemId, this);
		}
	}

	public DataStream readDataFromAdapter() throws Exception {
		if (connection == null || connection.isClosed()) {
			connection = openConnection();
			connection.setAutoCommit(!isAttributeTrue("TRANSACTIONAL"));
		}
		holdInSession();
		setHasMoreData(false);
		String url = connection.getMetaData().getURL();
		if (wfItem != null) wfItem.appendStatusMessage("Connected to " + url);
		DataStream ds = new DataStream(url);
		ds.setDataType(getAdapterType());
		ds.setName(url);
		return ds;
	}

	public boolean writeDataToAdapter(DataStream dataStream) throws Exception {
		boolean transactional = isAttributeTrue("TRANSACTIONAL");
		String trxType = attr("TRANSACTION_TYPE");
		boolean oneTrx = "SINGLE".equals(trxType) || "SINGLE_NO_ERR".equals(trxType);
		if (connection == null || connection.isClosed()) {
			connection = openConnection();
		}
		connection.setAutoCommit(!transactional && !oneTrx);
		if (transactional) holdInSession();
		String encoding = wfSession != null && wfSession.getEncoding() != null ? wfSession.getEncoding() : "UTF-8";
		List<String> statements = splitStatements(dataStream.getAsString(encoding));
		int rows = 0;
		List<String> failed = new ArrayList<String>();
		try (Statement st = connection.createStatement()) {
			for (String sql : statements) {
				try {
					if (!st.execute(sql) && st.getUpdateCount() > 0) rows += st.getUpdateCount();
				} catch (SQLException e) {
					if (!"SINGLE_NO_ERR".equals(trxType)) throw e;
					failed.add(sql + ": " + e.getMessage());
				}
			}
			if (oneTrx && !transactional) connection.commit();
		} catch (SQLException e) {
			if (!connection.getAutoCommit()) connection.rollback();
			throw e;
		} finally {
			if (!transactional) closeConnection();
		}
		if (wfSession != null) {
			wfSession.addWfItemVar(wfItemId, "ROWS_WRITTEN", "" + rows);
		}
		if (wfItem != null) {
			wfItem.appendStatusMessage(statements.size() - failed.size() + " statements run, " + rows + " rows written");
			for (String f : failed) wfItem.appendErrorMessage(f);
		}
		return failed.isEmpty();
	}

	/** The statements of the data: one per line, or several lines up to a line ending with ';'. */
	static List<String> splitStatements(String data) {
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for (String line : data.split("\r?\n")) {
			String t = line.trim();
			if (t.length() == 0) continue;
			if (current.length() > 0) current.append('\n');
			current.append(t);
			boolean ends = t.endsWith(";");
			if (ends || !data.contains(";")) {
				String sql = current.toString();
				statements.add(ends ? sql.substring(0, sql.length() - 1) : sql);
				current.setLength(0);
			}
		}
		if (current.length() > 0) statements.add(current.toString());
		return statements;
	}

	private void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				Log.debug(getClass(), "Closing the connection failed: " + e.getMessage());
			}
			connection = null;
		}
	}

	/** The connection stays open for the translate item and the action items (see the class). */
	public void closeDataCollector(boolean status) {
	}

	public boolean commit() {
		try {
			if (connection != null && !connection.getAutoCommit()) connection.commit();
			return true;
		} catch (SQLException e) {
			Log.error(getWfKey(), getClass(), "Commit failed", e);
			return false;
		} finally {
			closeConnection();
		}
	}

	public boolean rollback() {
		try {
			if (connection != null && !connection.getAutoCommit()) connection.rollback();
			return true;
		} catch (SQLException e) {
			Log.error(getWfKey(), getClass(), "Rollback failed", e);
			return false;
		} finally {
			closeConnection();
		}
	}

	/** At the end of the workflow: a transaction that waits for a commit action is rolled back. */
	public boolean finalizeAction() {
		if (connection == null) return true;
		return isAttributeTrue("TRANSACTIONAL") ? rollback() : commit();
	}

	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("JDBCURL", "DRIVER", "DATABASE_TYPE", "USERNAME", "PASSWORD", "TRANSACTIONAL"));
	}

	public ArrayList getOutboundSpecificKeys() {
		return new ArrayList(Arrays.asList("JDBCURL", "DRIVER", "DATABASE_TYPE", "USERNAME", "PASSWORD", "TRANSACTIONAL", "TRANSACTION_TYPE"));
	}

	public ArrayList getInboundLocalizedSessionVars() {
		return new ArrayList();
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		return new ArrayList(Arrays.asList("ROWS_WRITTEN"));
	}

	public HashMap getDefaultSessionVarValues() {
		HashMap m = new HashMap();
		m.put("ROWS_WRITTEN", "0");
		return m;
	}

	public String getInboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getOutboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getInboundLocalizedSessionVar(String varName) {
		return varName;
	}

	public String getOutboundLocalizedSessionVar(String varName) {
		return varName;
	}

	/** The settings of a predefined database connection, the same for reading and writing. */
	public List<AdapterArg> getInboundArgumentNames() {
		List<AdapterArg> args = new ArrayList<AdapterArg>();
		args.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_DATABASE_TYPE"), "DATABASE_TYPE",
				new String[] { "MySQL", "MariaDB", "PostgreSQL", "Oracle", "SQL Server", "DB2", "Other" }, new String[] { "DATABASE_TYPE" }, new String[] { "" }, "", ""));
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_JDBC_URL"), "JDBCURL", new String[] { "JDBCURL" }, new String[] { "" }, "", ""));
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DRIVER"), "DRIVER", new String[] { "DRIVER" }, new String[] { "" }, "", ""));
		args.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_USERNAME"), "USERNAME", new String[] { "USERNAME" }, new String[] { "" }, "", ""));
		args.add(new AdapterArg("PASSWORD", LocalizedText.getLocalizedString("LBL_PASSWORD"), "PASSWORD", new String[] { "PASSWORD" }, new String[] { "" }, "", ""));
		return args;
	}

	public List<AdapterArg> getOutboundArgumentNames() {
		return getInboundArgumentNames();
	}
}
