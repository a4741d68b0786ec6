package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * What the persisters share: closing JDBC objects, quoting values into SQL, reading timestamps
 * and making database errors readable.
 */
public class DBUtils {

	/** Closes what is given (null is skipped); a failure to close is only logged. */
	public static void closeDBObjects(ResultSet rs, Statement stmt, Connection conn) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				Log.debug(DBUtils.class, "Closing a result set failed", e);
			}
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				Log.debug(DBUtils.class, "Closing a statement failed", e);
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				Log.debug(DBUtils.class, "Closing a connection failed", e);
			}
		}
	}

	/** The value as an SQL string literal (quotes and backslashes escaped); null gives NULL. */
	public String quote(String value) {
		if (value == null) {
			return "NULL";
		}
		StringBuilder sb = new StringBuilder(value.length() + 2).append('\'');
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\'':
					sb.append("''");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\0':
					sb.append("\\0");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.append('\'').toString();
	}

	/** The column as a timestamp; a zero or unreadable date (MySQL 0000-00-00) gives null. */
	public static Timestamp getTimeStamp(ResultSet rs, String column) throws SQLException {
		try {
			return rs.getTimestamp(column);
		} catch (SQLException e) {
			String s = rs.getString(column);
			if (s == null || s.startsWith("0000-00-00")) {
				return null;
			}
			throw e;
		}
	}

	/**
	 * The first 25 rows of a table: element 0 is the list of column names, each further element the
	 * list of the values of one row (as text, decoded with the given encoding when they are bytes).
	 */
	public static ArrayList<Object> getTop25Records(String jdbcUrl, String username, String password, String schema, String tableName, String encoding) throws Exception {
		ArrayList<Object> result = new ArrayList<Object>();
		if (!tableName.matches("[A-Za-z0-9_$]+") || (schema != null && !schema.isEmpty() && !schema.matches("[A-Za-z0-9_$]+"))) {
			throw new SQLException("Invalid schema or table name: " + schema + "." + tableName);
		}
		String table = schema != null && !schema.isEmpty() ? schema + "." + tableName : tableName;
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = DriverManager.getConnection(jdbcUrl, username, password);
			stmt = conn.createStatement();
			stmt.setMaxRows(25);
			rs = stmt.executeQuery("SELECT * FROM " + table);
			ResultSetMetaData md = rs.getMetaData();
			List<String> columns = new ArrayList<String>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i));
			}
			result.add(columns);
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object o = rs.getObject(i);
					if (o instanceof byte[]) {
						row.add(new String((byte[]) o, encoding == null || encoding.isEmpty() ? "UTF-8" : encoding));
					} else {
						row.add(o == null ? null : o.toString());
					}
				}
				result.add(row);
			}
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
		return result;
	}

	/**
	 * The localized text of an error key for a workflow run: prefixed with the workflow's name when
	 * the session has a workflow.
	 */
	public static String formatErrorText(WFSession wfSession, String key) {
		String text = LocalizedText.getLocalizedString(key);
		if (wfSession != null && wfSession.getWorkflow() != null && wfSession.getWorkflow().getName() != null) {
			return wfSession.getWorkflow().getName() + ": " + text;
		}
		return text;
	}

	/** A readable message for a failed database connection: the cause plus what was tried. */
	public static String makeClearlyDBError(Exception e, String databaseType, String jdbcUrl) {
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		String msg = root.getMessage() != null ? root.getMessage() : root.toString();
		if (root instanceof ClassNotFoundException) {
			msg = "The database driver was not found: " + msg;
		}
		return msg + " (database type " + databaseType + ", URL " + jdbcUrl + ")";
	}
}
