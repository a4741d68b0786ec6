package com.norsalor.bridgegate.sql.verifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a SELECT statement: its select modifiers (DISTINCT, TOP n, ...), the fields of the
 * select list, and the text from FROM on.
 */
public class SQLBundle
{
 private final String selectModifiers;
 private final List<SQLField> sqlFields;
 private final String fromClause;

 public SQLBundle(String selectModifiers, List<SQLField> sqlFields, String fromClause)
 {
  this.selectModifiers = selectModifiers;
  this.sqlFields = (sqlFields == null) ? new ArrayList<SQLField>() : sqlFields;
  this.fromClause = fromClause;
 }

 public String getSelectModifiers() { return selectModifiers; }
 public List<SQLField> getSqlFields() { return sqlFields; }
 public String getFromClause() { return fromClause; }

 /** The statement as read: modifiers, fields one to a line, and the FROM part. */
 public String toFullString()
 {
  StringBuilder sb = new StringBuilder("SELECT ");
  if (selectModifiers != null && selectModifiers.length() > 0)
   sb.append(selectModifiers).append(' ');
  for (int i = 0; i < sqlFields.size(); i++)
   sb.append((i > 0) ? ",\n  " : "").append(sqlFields.get(i));
  if (fromClause != null)
   sb.append('\n').append(fromClause);
  return sb.toString();
 }

 @Override
 public String toString()
 {
  return toFullString();
 }
}
