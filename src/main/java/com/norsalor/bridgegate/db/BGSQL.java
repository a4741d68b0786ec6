package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Table work in the server's database (MySQL dialect): create, alter and drop tables, and read
 * the tables and columns of any connection.
 */
public class BGSQL {
	public static final int ADD_COLUMN = 0;
	public static final int DROP_COLUMN = 1;
	public static final int RENAME_COLUMN = 2;
	public static final int MODIFY_COLUMN = 3;

	private static final BGSQL instance = new BGSQL();

	protected BGSQL() {
	}

	public static BGSQL getInstance() {
		return instance;
	}

	/** A table or column name as written into SQL: letters, digits and _ only. */
	static String name(String n) throws BridgeGateException {
		if (n == null || !n.matches("[A-Za-z0-9_]+")) {
			throw new BridgeGateException("Invalid table or column name: " + n);
		}
		return n;
	}

	private void execute(String sql) throws BridgeGateException {
		try (Connection conn = DBPool.getConnection(); Statement st = conn.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage() + " (" + sql + ")", e);
		}
	}

	/** Creates the table (when missing) with an ID key, BG_TIMESTAMP and the columns. */
	public void createTable(String table, List<DBColumn> columns) throws BridgeGateException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name(table))
				.append(" (ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, BG_TIMESTAMP DATETIME");
		for (DBColumn c : columns) {
			name(c.getName());
			sql.append(", ").append(c.toSQL());
		}
		execute(sql.append(")").toString());
	}

	public void dropTable(String table) throws BridgeGateException {
		execute("DROP TABLE IF EXISTS " + name(table));
	}

	/** Adds (0), drops (1) or changes (3) the columns of the table. */
	public void alterTable(int action, String table, List<DBColumn> columns) throws BridgeGateException {
		for (DBColumn c : columns) {
			name(c.getName());
			switch (action) {
				case ADD_COLUMN:
					execute("ALTER TABLE " + name(table) + " ADD COLUMN " + c.toSQL());
					break;
				case DROP_COLUMN:
					execute("ALTER TABLE " + name(table) + " DROP COLUMN `" + c.getName() + "`");
					break;
				case MODIFY_COLUMN:
					execute("ALTER TABLE " + name(table) + " MODIFY COLUMN " + c.toSQL());
					break;
				default:
					throw new BridgeGateException("Unknown table change " + action);
			}
		}
		Log.debug(getClass(), "Table " + table + " changed (" + action + "): " + columns);
	}

	/** The tables of the schema (the connection's catalog when no schema is given). */
	public ArrayList<String> getTablesFromConnection(Connection conn, String schema) throws SQLException {
		ArrayList<String> tables = new ArrayList<String>();
		DatabaseMetaData md = conn.getMetaData();
		String catalog = schema != null && !schema.isEmpty() ? schema : conn.getCatalog();
		try (ResultSet rs = md.getTables(catalog, null, "%", new String[] {"TABLE", "VIEW"})) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		return tables;
	}

	public ArrayList<DBColumn> getColumnsFromConnection(String table, String schema, Connection conn) throws SQLException {
		ArrayList<DBColumn> columns = new ArrayList<DBColumn>();
		DatabaseMetaData md = conn.getMetaData();
		String catalog = schema != null && !schema.isEmpty() ? schema : conn.getCatalog();
		try (ResultSet rs = md.getColumns(catalog, null, table, "%")) {
			while (rs.next()) {
				columns.add(new DBColumn(rs.getString("COLUMN_NAME"), rs.getString("DATA_TYPE"), rs.getString("TYPE_NAME"), rs.getString("COLUMN_SIZE"),
						rs.getString("DECIMAL_DIGITS"), rs.getString("REMARKS"), rs.getString("IS_NULLABLE")));
			}
		}
		return columns;
	}

	/** The columns of a table of the server's database. */
	public DBColumn[] getColumns(String table) throws BridgeGateException {
		try (Connection conn = DBPool.getConnection()) {
			return getColumnsFromConnection(table, null, conn).toArray(new DBColumn[0]);
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** True when the server's database has the table. */
	public boolean tableExists(String table) throws BridgeGateException {
		try (Connection conn = DBPool.getConnection()) {
			for (String t : getTablesFromConnection(conn, null)) {
				if (t.equalsIgnoreCase(table)) {
					return true;
				}
			}
			return false;
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		}
	}

	/** The java.sql.Types code of an SQL type name (VARCHAR when unknown). */
	public int getDataType(String sqlTypeName) {
		try {
			return JDBCType.valueOf(sqlTypeName.toUpperCase()).getVendorTypeNumber();
		} catch (RuntimeException e) {
			return java.sql.Types.VARCHAR;
		}
	}

	/** The SQL type of a field type of the templates (STRING, NUMBER, DATE, ...). */
	public String getSQLTypeNameFromBGType(String bgType) {
		String t = bgType == null ? "" : bgType.toUpperCase();
		switch (t) {
			case "INT":
			case "INTEGER":
				return "INTEGER";
			case "LONG":
			case "BIGINT":
				return "BIGINT";
			case "NUMBER":
			case "NUMERIC":
			case "DECIMAL":
			case "DOUBLE":
				return "DECIMAL";
			case "DATE":
			case "DATETIME":
			case "TIMESTAMP":
				return "DATETIME";
			case "TEXT":
			case "CLOB":
				return "TEXT";
			default:
				return "VARCHAR";
		}
	}
}
