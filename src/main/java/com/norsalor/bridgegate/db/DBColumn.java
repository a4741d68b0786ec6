package com.norsalor.bridgegate.db;

import java.io.Serializable;
import java.sql.JDBCType;
import java.util.Objects;

/**
 * A column of a database table: its name, SQL type (java.sql.Types code and type name), size,
 * decimal digits, remarks and whether it may be null.
 */
public class DBColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int sqlType = java.sql.Types.VARCHAR;
	private String typeName;
	private String columnSize;
	private String decimalDigits;
	private String remarks;
	private String isNullable = "YES";

	public DBColumn() {
	}

	/** A column as DatabaseMetaData.getColumns describes it (DATA_TYPE as text). */
	public DBColumn(String name, String dataType, String typeName, String columnSize, String decimalDigits, String remarks, String isNullable) {
		this.name = name;
		try {
			this.sqlType = Integer.parseInt(dataType.trim());
		} catch (RuntimeException e) {
			this.sqlType = java.sql.Types.OTHER;
		}
		this.typeName = typeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.remarks = remarks;
		this.isNullable = isNullable;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The SQL type name (e.g. VARCHAR, BIGINT). */
	public String getDataType() {
		if (typeName != null && !typeName.isEmpty()) {
			return typeName.toUpperCase();
		}
		try {
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	/** The java.sql.Types code. */
	public int getSqlType() {
		return sqlType;
	}

	public void setDataType(int sqlType) {
		this.sqlType = sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(String columnSize) {
		this.columnSize = columnSize;
	}

	public String getDecimalDigits() {
		return decimalDigits;
	}

	public String getRemarks() {
		return remarks;
	}

	public boolean isNullable() {
		return !"NO".equalsIgnoreCase(isNullable);
	}

	/** The column's definition for CREATE and ALTER TABLE, e.g. `NAME` VARCHAR(255). */
	public String toSQL() {
		String type = getDataType();
		boolean sized = columnSize != null && !columnSize.isEmpty() && (type.contains("CHAR") || type.equals("DECIMAL") || type.equals("NUMERIC"));
		String size = sized ? "(" + columnSize + (decimalDigits != null && !decimalDigits.isEmpty() && !type.contains("CHAR") ? "," + decimalDigits : "") + ")"
				: ("VARCHAR".equals(type) ? "(255)" : "");
		return "`" + name.replace("`", "") + "` " + type + size;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DBColumn && Objects.equals(name, ((DBColumn) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return toSQL();
	}
}
