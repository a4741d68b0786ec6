/*
 * Splits a SELECT statement into its modifiers, select-list fields and FROM text, and checks a
 * statement by preparing it on a JDBC connection without running it. parse walks the text with
 * topLevelIndexOf and splitTopLevel, which ignore keywords and commas inside quotes or
 * parentheses. verify calls parse first, so a statement that is not a SELECT is reported without
 * connecting. It then loads the driver, applies the catalog and schema set here, and prepares the
 * statement, putting a failure's message in the returned list.
 */
package com.norsalor.bridgegate.sql.verifier;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reads the select list of a SELECT statement, and checks a statement against a database by
 * preparing it there (nothing is run), which also gives the types of the selected columns.
 */
public class SQLVerifier
{
 private String catalog;
 private String schemaPattern;

 public void setCatalog(String catalog) { this.catalog = catalog; }
 public void setSchemaPattern(String schemaPattern) { this.schemaPattern = schemaPattern; }

 /** The parts of a SELECT statement; anything else is refused with IllegalArgumentException. */
 public SQLBundle parse(String sql)
 {
  if (sql == null)
   throw new IllegalArgumentException(LocalizedText.getLocalizedString("ERR_SQL_NOT_A_SELECT"));
  String s = sql.trim();
  // Each whitespace character becomes one space, so " FROM " also matches when FROM follows a
  // newline or tab.
  String upper = s.toUpperCase(Locale.ROOT).replaceAll("\\s", " ");
  if (!upper.startsWith("SELECT"))
   throw new IllegalArgumentException(LocalizedText.getLocalizedString("ERR_SQL_NOT_A_SELECT"));
  // The search starts at 6, just past "SELECT".
  int from = topLevelIndexOf(upper, " FROM ", 6);
  String list = ((from == -1) ? s.substring(6) : s.substring(6, from)).replaceAll("\\s", " ");
  // from + 1 drops the space before FROM, so the clause starts with the keyword.
  String fromClause = (from == -1) ? null : s.substring(from + 1);
  StringBuilder modifiers = new StringBuilder();
  list = list.trim();
  while (true)
  {
   String u = list.toUpperCase(Locale.ROOT);
   if (u.startsWith("DISTINCT ") || u.startsWith("ALL "))
   {
    int sp = list.indexOf(' ');
    modifiers.append(modifiers.length() > 0 ? " " : "").append(list.substring(0, sp));
    list = list.substring(sp + 1).trim();
   }
   else if (u.startsWith("TOP "))
   {
    // Splitting into at most three parts keeps the rest of the list whole: "TOP 5 a, b" gives
    // "TOP", "5" and "a, b".
    String[] parts = list.split("\\s+", 3);
    modifiers.append(modifiers.length() > 0 ? " " : "").append(parts[0]).append(' ').append(parts[1]);
    list = (parts.length > 2) ? parts[2] : "";
   }
   else
    break;
  }
  List<SQLField> fields = new ArrayList<SQLField>();
  for (String item : splitTopLevel(list))
  {
   String it = item.trim();
   if (it.length() == 0)
    continue;
   String alias = null;
   // Only a top-level AS counts, so "CAST(x AS INT)" is not taken as an alias.
   int as = topLevelIndexOf(it.toUpperCase(Locale.ROOT), " AS ", 0);
   if (as > -1)
   {
    alias = it.substring(as + 4).trim();
    it = it.substring(0, as).trim();
   }
   String table = null;
   String column = it;
   int dot = it.lastIndexOf('.');
   // A dot splits off the table only outside function calls: "s.t.x" gives table "s.t" and column
   // "x", while "SUM(t.x)" stays one column.
   if (dot > 0 && it.indexOf('(') == -1)
   {
    table = it.substring(0, dot);
    column = it.substring(dot + 1);
   }
   fields.add(new SQLField(table, column, alias));
  }
  return new SQLBundle(modifiers.toString(), fields, fromClause);
 }

 /**
  * Prepares the statement on the database of the properties (JDBCURL, USERNAME, PASSWORD, DRIVER)
  * and gives the errors found; none when it is sound.
  */
 public ArrayList verify(String sql, HashMap props)
 {
  ArrayList<String> errors = new ArrayList<String>();
  try
  {
   // The parsed parts are not used; the call only refuses a statement that is not a SELECT.
   parse(sql);
  }
  catch (IllegalArgumentException e)
  {
   errors.add(e.getMessage());
   return errors;
  }
  String driver = (String) props.get("DRIVER");
  try
  {
   if (driver != null && driver.length() > 0)
    Class.forName(driver);
  }
  catch (ClassNotFoundException e)
  {
   errors.add(LocalizedText.getLocalizedString("ERR_JDBC_DRIVER_NOT_FOUND") + " " + driver);
   return errors;
  }
  try (Connection con = DriverManager.getConnection((String) props.get("JDBCURL"), (String) props.get("USERNAME"), (String) props.get("PASSWORD")))
  {
   if (catalog != null)
    con.setCatalog(catalog);
   // A schema failure is ignored and the connection keeps its default schema.
   if (schemaPattern != null && schemaPattern.length() > 0)
   {
    try
    {
     con.setSchema(schemaPattern);
    }
    catch (SQLException | AbstractMethodError e)
    {
     // a driver without schemas keeps its default
    }
   }
   // Only prepared, never executed, and closed with the connection; any SQLException from
   // connecting or preparing becomes the message below.
   try (PreparedStatement ps = con.prepareStatement(sql))
   {
    ResultSetMetaData md = ps.getMetaData();
    if (md == null)
     return errors;
   }
  }
  catch (SQLException e)
  {
   errors.add(e.getMessage());
  }
  return errors;
 }

 /** The column type names the templates use, for a JDBC type. */
 public static String getColumnType(int sqlType)
 {
  // Example: Types.NUMERIC gives "FLOAT", and any code not listed gives "CHAR".
  switch (sqlType)
  {
   case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
    return "INTEGER";
   case Types.DECIMAL: case Types.NUMERIC: case Types.FLOAT: case Types.DOUBLE: case Types.REAL:
    return "FLOAT";
   case Types.DATE: case Types.TIMESTAMP: case Types.TIME:
    return "DATE";
   default:
    return "CHAR";
  }
 }

 private static int topLevelIndexOf(String s, String what, int from)
 {
  int depth = 0;
  boolean quoted = false;
  for (int i = from; i <= s.length() - what.length(); i++)
  {
   char c = s.charAt(i);
   // A quote toggles quoted mode, so parentheses and matches inside '...' are skipped.
   if (c == '\'')
    quoted = !quoted;
   else if (!quoted && c == '(')
    depth++;
   else if (!quoted && c == ')')
    depth--;
   else if (!quoted && depth == 0 && s.startsWith(what, i))
    return i;
  }
  return -1;
 }

 private static List<String> splitTopLevel(String list)
 {
  List<String> ret = new ArrayList<String>();
  int depth = 0;
  boolean quoted = false;
  int begin = 0;
  for (int i = 0; i < list.length(); i++)
  {
   char c = list.charAt(i);
   if (c == '\'')
    quoted = !quoted;
   else if (!quoted && c == '(')
    depth++;
   else if (!quoted && c == ')')
    depth--;
   else if (!quoted && depth == 0 && c == ',')
   {
    ret.add(list.substring(begin, i));
    begin = i + 1;
   }
  }
  // The last piece is always added, so an empty list yields one empty item, which parse skips.
  ret.add(list.substring(begin));
  return ret;
 }
}
