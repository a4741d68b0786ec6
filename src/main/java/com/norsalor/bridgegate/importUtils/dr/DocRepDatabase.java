package com.norsalor.bridgegate.importUtils.dr;

import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens the HSQLDB database of a document repository: the repository file found in
 * conf/data_formats for the release, else the repository shipped with the program (the SQL script
 * docrep/NAME.sql on the class path, loaded into an in-memory database once).
 */
public final class DocRepDatabase
{
 private DocRepDatabase()
 {
 }

 /**
  * A connection to the repository: jdbcUrl when given (a file repository), else the shipped one
  * of that name.
  */
 public static synchronized Connection connect(String jdbcUrl, String shippedName) throws RepositoryException
 {
  try
  {
   Class.forName("org.hsqldb.jdbc.JDBCDriver");
   if (jdbcUrl != null && !jdbcUrl.endsWith("null"))
    return DriverManager.getConnection(jdbcUrl + ";readonly=true", "sa", "");
   Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:docrep_" + shippedName, "sa", "");
   if (!isLoaded(con))
    load(con, shippedName);
   return con;
  }
  catch (ClassNotFoundException | SQLException e)
  {
   throw new RepositoryException("Document repository " + shippedName + " cannot be opened: " + e.getMessage(), e);
  }
 }

 private static boolean isLoaded(Connection con) throws SQLException
 {
  // any table of the script (the X12 and the HL7 repository have different ones)
  try (ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" }))
  {
   return rs.next();
  }
 }

 private static void load(Connection con, String name) throws RepositoryException
 {
  String resource = "/docrep/" + name + ".sql";
  try (InputStream is = DocRepDatabase.class.getResourceAsStream(resource))
  {
   if (is == null)
    throw new RepositoryException("No shipped document repository " + resource);
   StringBuilder sql = new StringBuilder();
   BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
   String line;
   try (Statement st = con.createStatement())
   {
    while ((line = br.readLine()) != null)
    {
     if (line.trim().startsWith("--") || line.trim().length() == 0)
      continue;
     sql.append(line).append('\n');
     if (line.trim().endsWith(";"))
     {
      st.execute(sql.substring(0, sql.lastIndexOf(";")));
      sql.setLength(0);
     }
    }
   }
   Log.debug(DocRepDatabase.class, "Loaded document repository " + resource);
  }
  catch (RepositoryException e)
  {
   throw e;
  }
  catch (Exception e)
  {
   throw new RepositoryException("Document repository " + resource + " cannot be loaded: " + e.getMessage(), e);
  }
 }
}
