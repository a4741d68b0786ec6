package com.norsalor.bridgegate.sql.verifier;

/**
 * One item of a select list: its table (or alias), column, alias and, once verified against a
 * database, its column type (CHAR, INTEGER, FLOAT, DATE, ...).
 */
public class SQLField
{
 private final String tableName;
 private final String column;
 private final String alias;
 private String columnType;

 public SQLField(String tableName, String column, String alias)
 {
  this.tableName = tableName;
  this.column = column;
  this.alias = alias;
 }

 public String getTableName() { return tableName; }
 public String getColumn() { return column; }
 public String getAlias() { return alias; }
 public String getColumnType() { return columnType; }
 public void setColumnType(String columnType) { this.columnType = columnType; }

 @Override
 public String toString()
 {
  return ((tableName == null) ? "" : tableName + ".") + column + ((alias == null) ? "" : " AS " + alias);
 }
}
