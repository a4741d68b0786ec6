package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The table work of the tracking reports: a report's table is created with exactly its columns
 * (an ID column becomes the auto-increment key, BG_TIMESTAMP defaults to the insert time), its
 * columns are added, dropped, changed or renamed as the report changes.
 */
public class TrackingReportBGSQL {

	private static final TrackingReportBGSQL instance = new TrackingReportBGSQL();

	private TrackingReportBGSQL() {
	}

	public static TrackingReportBGSQL getInstance() {
		return instance;
	}

	private final BGSQL bgsql = BGSQL.getInstance();

	/** True when the connection's database has the table (names compared ignoring case). */
	public boolean tableExists(Connection conn, String table) throws SQLException {
		for (String t : bgsql.getTablesFromConnection(conn, null)) {
			if (t.equalsIgnoreCase(table)) {
				return true;
			}
		}
		return false;
	}

	/** The tables of the server's database (in lower case when asked); empty when it can't be read. */
	public ArrayList<String> getTables(boolean lowerCase) {
		try (Connection conn = DBPool.getConnection()) {
			ArrayList<String> tables = bgsql.getTablesFromConnection(conn, null);
			if (lowerCase) {
				tables.replaceAll(String::toLowerCase);
			}
			return tables;
		} catch (SQLException e) {
			Log.error(getClass(), "The tables of the database could not be read: " + e.getMessage(), e);
			return new ArrayList<String>();
		}
	}

	/**
	 * Creates the table with the columns (when missing; dropped first when replace is set). An ID
	 * column is the auto-increment primary key, a BG_TIMESTAMP column defaults to the current time.
	 */
	public void createTable(String table, DBColumn[] columns, boolean replace) throws BridgeGateException {
		if (replace) {
			execute("DROP TABLE IF EXISTS " + BGSQL.name(table));
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(BGSQL.name(table)).append(" (");
		boolean hasId = false;
		for (int i = 0; i < columns.length; i++) {
			DBColumn c = columns[i];
			BGSQL.name(c.getName());
			if (i > 0) sql.append(", ");
			if ("ID".equalsIgnoreCase(c.getName())) {
				sql.append("`").append(c.getName()).append("` BIGINT NOT NULL AUTO_INCREMENT");
				hasId = true;
			} else if ("BG_TIMESTAMP".equalsIgnoreCase(c.getName())) {
				sql.append("`").append(c.getName()).append("` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP");
			} else {
				sql.append(c.toSQL());
			}
		}
		if (hasId) {
			sql.append(", PRIMARY KEY (`ID`)");
		}
		execute(sql.append(")").toString());
	}

	/** Adds (0), drops (1) or changes (3) the columns. */
	public void alterTable(int action, String table, DBColumn[] columns) throws BridgeGateException {
		if (columns != null && columns.length > 0) {
			bgsql.alterTable(action, table, Arrays.asList(columns));
		}
	}

	/** Renames a column, keeping its definition. */
	public void alterTableRenameColumn(String table, String oldName, String newName) throws BridgeGateException {
		execute("ALTER TABLE " + BGSQL.name(table) + " RENAME COLUMN `" + BGSQL.name(oldName) + "` TO `" + BGSQL.name(newName) + "`");
	}

	/** Drops the table when it exists. */
	public void dropTable(String table) throws SQLException {
		if (table == null || !table.matches("[A-Za-z0-9_]+")) {
			throw new SQLException("Invalid table name: " + table);
		}
		try (Connection conn = DBPool.getConnection(); Statement st = conn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + table);
		}
	}

	/** The columns of a table of the server's database. */
	public DBColumn[] getColumns(String table) throws BridgeGateException {
		return bgsql.getColumns(table);
	}

	public int getDataType(String sqlTypeName) {
		return bgsql.getDataType(sqlTypeName);
	}

	public String getSQLTypeNameFromBGType(String bgType) {
		return bgsql.getSQLTypeNameFromBGType(bgType);
	}

	private void execute(String sql) throws BridgeGateException {
		try (Connection conn = DBPool.getConnection(); Statement st = conn.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage() + " (" + sql + ")", e);
		}
	}
}
