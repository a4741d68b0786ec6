package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the rows of a record's sub query one at a time: the first call runs the query saved in the
 * root relation (its SQL), each call then gives the next row as a relation of the root's type,
 * with the column values under the column labels.
 */
public class DatabaseDataHandler
{
 private final Connection connection;
 private final Map<Integer,String> subQueryLog = new HashMap<Integer,String>();
 private PreparedStatement statement;
 private ResultSet resultSet;

 public DatabaseDataHandler(Connection connection)
 {
  this.connection = connection;
 }

 /** The log lines of the sub queries run, by query number. */
 public Map<Integer,String> getSubQueryLog()
 {
  return subQueryLog;
 }

 /**
  * The next row of root's sub query, or null when none is left (the query is then closed).
  * With restart the query runs anew.
  */
 public Relation getNextSubQueryResult(Relation root, boolean restart)
 {
  try
  {
   if (restart)
    close();
   if (resultSet == null)
   {
    if (root.getSavedSubQuery() == null)
     return null;
    statement = connection.prepareStatement(root.getSavedSubQuery().toString());
    resultSet = statement.executeQuery();
   }
   if (!resultSet.next())
   {
    close();
    return null;
   }
   ResultSetMetaData md = resultSet.getMetaData();
   Relation rel = new Relation();
   rel.setType(root.getType());
   rel.setParsedRelationRecord(root.getParsedRelationRecord());
   for (int i = 1; i <= md.getColumnCount(); i++)
    rel.put(md.getColumnLabel(i), resultSet.getString(i));
   root.setRecordCount(root.getRecordCount() + 1);
   return rel;
  }
  catch (SQLException e)
  {
   Log.error(DatabaseDataHandler.class, "Sub query failed: " + root.getSavedSubQuery(), e);
   close();
   return null;
  }
 }

 public void close()
 {
  try
  {
   if (resultSet != null)
    resultSet.close();
   if (statement != null)
    statement.close();
  }
  catch (SQLException e)
  {
   Log.debug(DatabaseDataHandler.class, e);
  }
  resultSet = null;
  statement = null;
 }
}
