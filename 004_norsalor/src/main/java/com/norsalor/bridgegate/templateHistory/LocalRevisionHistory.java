/*
 * Stores template revisions in a bg_revision_history table inside an embedded HSQLDB file database
 * under the BRIDGEGATE_ROOT conf directory, one database per logged-in user. getConnection builds
 * the pool settings on first use or when the user changes, and setupPool creates the table and
 * indexes if they are missing. When HSQLDB reports that its file lock is taken,
 * wasConnectionLocked is set and getConnection returns null while a background thread retries. In
 * that case the query methods skip the database and return a default: an empty list, null, 0 or 1.
 * Paths are normalized by fixPath before every read and write so that lookups match stored rows.
 */
package com.norsalor.bridgegate.templateHistory;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.oam.Template;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 
 * 
 *This class stores the template revision history in a local table bg_revision_history
 *kept in an embedded HSQLDB database file
 *
 */
public class LocalRevisionHistory extends DBUtils { 
  protected static final String DRIVER = "org.hsqldb.jdbcDriver";
  protected static final String MAXCONN = "50";
  protected static final String TEST_QUERY =  "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
  protected static final String CHECKOUTTIME = "600";
  protected static final String IDLETIME = "120";
//Using local HSQLDB file location
  protected static final String JDBC_PREFIX = "jdbc:hsqldb:";

  protected static final String USERNAME = "sa";
  protected static final String PASSWORD = null;
  protected static final String DATABASE_TYPE = "HSQLDB";
  /**
   * Static, so the user set by the most recent constructor call decides the database path for
   * every instance and for the static methods.
   */
  public static String loggedInUser = null;
 private static Map<String,String> genPropsMap = new HashMap<String,String>();
 /**
  * Holds the current pool settings, including JDBCURL; getConnection compares that URL with the
  * current user to decide whether to rebuild the pool.
  */
 protected static Map<String,String> poolMap=null;/** JDBC connection pool configuration */
 /**
  * Set by createDatabase when the database file lock cannot be acquired, and cleared as soon as it
  * gets a connection.
  */
 public static boolean wasConnectionLocked = false;
 
 public LocalRevisionHistory ()
 {
 	this(null);
 }
  
 public LocalRevisionHistory (String _loggedInUser)
 {
 	loggedInUser = _loggedInUser;
 }


 /**
  * Builds the database path and creates the directory if it is absent. For example, with user Ops
  * the path ends in conf/revision_history/ops/user_local_revision_history; with no user, the user
  * folder is left out.
  */
 public static String getRevisionHistoryPath ()
 {
   	String dir = System.getProperty("BRIDGEGATE_ROOT") + File.separator + "conf"+File.separator+"revision_history" + (loggedInUser!=null?File.separator+loggedInUser.toLowerCase():"");
   	String path = dir + File.separator + "user_local_revision_history";
   	
   	File f = new File (dir);
   	if(f.exists())
   	{
   		Log.debug(LocalRevisionHistory.class,"using access: "+f.getPath());//$NON-NLS-1$ 
   	}
   	else
   	f.mkdirs();
 	return path;  
 }

  public static Connection getConnection() throws Exception{
   // While the lock flag is set, pool setup is retried on a daemon thread and null is returned at
   // once, so callers never wait on the lock. A later call sees whether the retry cleared the
   // flag.
   if (wasConnectionLocked)
   {
    try
    {
     Thread theThread = new Thread(new Runnable(){
      public void run()
      {
   	    try {
   		   poolMap=setupPool();
   	    }catch(Exception ex){
          ex.printStackTrace();
        }
      }
     }, "localRevHistConection-thread" + UUID.randomUUID().toString());
     theThread.setDaemon(true);
     theThread.start();
    }
    catch ( Exception ex)
    {
     ex.printStackTrace();
    }
   return null;
   }
   else if (poolMap == null || (poolMap.get("JDBCURL") != null && !poolMap.get("JDBCURL").toString().contains((loggedInUser!=null?loggedInUser.toLowerCase() + File.separator:"")  + "user_local_revision_history")))
   {
   	// The pool is rebuilt when none exists yet or when the stored URL lacks the current user's
   	// folder followed by user_local_revision_history, as after a user change. setupPool can itself
   	// set the lock flag, in which case null is returned.
   	poolMap=setupPool();
   	if (wasConnectionLocked)
   	{
   	 return null;
   	}
   }
   return DBPool.getConnection(poolMap);
  }


 /**
  * Lists every revision stored for the normalized path, newest global revision first and newest
  * local revision within it. The data column is not read, so each Template carries an empty string
  * as its data. With no connection, the list is empty.
  */
 public ArrayList<Template> getRevisionHistory (String path) throws BridgeGateException{
  Connection conn=null;
  ArrayList<Template> templates= new ArrayList<Template> ();
  PreparedStatement stmt=null;
  ResultSet rs=null;
  path=fixPath(path);
  SimpleDateFormat format = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
  try{
	  conn=getConnection();
	  if(conn!=null){
	    String query="select revision_id,local_revision_id,group_id,last_modified_user,revision_date,comment from bg_revision_history where path = "+quote(path)+" order by revision_id desc,local_revision_id desc";
	    Log.debug(this.getClass(),query);
	    stmt=conn.prepareStatement(query);
	    rs=stmt.executeQuery();
	    while(rs.next()){
	      String revision_id=rs.getString("revision_id");
	      String last_modified_user=rs.getString("last_modified_user");
	      Timestamp revision_date=rs.getTimestamp("revision_date");        
	      String comment = rs.getString("comment");
	      String local_revision_id = rs.getString("local_revision_id");
	      long group_id=rs.getLong("group_id");

	      
	      Template revision = new Template (path, "", last_modified_user, revision_id,local_revision_id,group_id, revision_date, comment);
	      templates.add(revision);
	    }//while
	  }//if
	}catch(Exception e){
	  e.printStackTrace();
	  // Any failure is printed and rethrown as a BridgeGateException with a localized key prefix;
	  // the finally block still closes the result set, statement and connection.
	  throw new BridgeGateException(LocalizedText.encodeKey("GET_REVHIST_EXCEPTION_") + e.getMessage(), e);
	}finally{
	  closeDBObjects(rs,stmt,conn);
	}  
  return templates;
 }    

 /**
  * Inserts one revision row, with revision_date set by the database's now(). A missing or empty
  * revision id is stored as 0. The local revision id must parse as an integer, otherwise the
  * insert fails with a BridgeGateException.
  */
 public void addRevisionHistory (Template template) throws BridgeGateException {
  Connection conn=null;
  new ArrayList<Template> ();
  PreparedStatement stmt=null;
  if (template.getRevisionId() == null || template.getRevisionId().length() == 0)
   template.setRevisionId("0");
   
 String sql="";
  try{
    conn=getConnection();
    if(conn!=null){
      sql="INSERT INTO bg_revision_history"+
      " (path,revision_id,local_revision_id" + 
      " ,group_id" + 
      ",last_modified_user,comment,data,revision_date)"+
      " VALUES(?, ?, ?, ?, ?, ?, ?, now() )";
 

      stmt=conn.prepareStatement(sql);
      // Backslashes become slashes and doubled slashes collapse before fixPath. fixPath repeats
      // these steps and also strips the extension, lowercases the path and drops a leading slash.
      String path=template.getPath().replace('\\', '/');
      path=replace(path, "//", "/");
      path=fixPath(path);

      String comment = template.getComment();
      // The editor's placeholder comment is saved as an empty comment.
      if ("[Enter your comment here]".equals(comment))
        comment = "";

      stmt.setString(1,path);
      stmt.setInt(2,Integer.parseInt(template.getRevisionId()));
      stmt.setInt(3,Integer.parseInt(template.getLocalRevisionId()));
      stmt.setLong(4, template.getGroupId());
      stmt.setString(5,template.getLastModifiedUser());
      stmt.setString(6, comment);
      // Data is stored compressed; getTemplateByLocalRevisionId reverses this with
      // ZipUtil.decompressSQLAsString.
      stmt.setBytes(7, ZipUtil.compressMySQL(template.getData()));
      Log.debug(this.getClass(),sql);
      stmt.executeUpdate();        
    }
  }catch(Exception e){
    e.printStackTrace();
    throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
  }finally{
    closeDBObjects(null,stmt,conn);
  }
 }
 
/**
 * Returns the highest local revision id stored for the path and global revision. With no matching
 * rows it returns 0, because max over no rows is SQL NULL and getInt reads that as 0; a failed
 * query returns 1. A blank revId is treated as 1. A connection passed in is used and left open for
 * the caller; otherwise one is taken from the pool and closed here.
 */
public int getCurrentTemplateLocalRevisionId(String path, String revId, Connection _conn) throws BridgeGateException {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	int next_revision_id=0;
	path = fixPath(path);
	if (revId == null || revId.trim().length() == 0)
		revId = "1";

	try {
		if (_conn != null)
			conn = _conn;
		else
			conn = getConnection();
		if (conn != null) {
			String query = "select max(local_revision_id) as nextid from bg_revision_history where path = "
					+ quote(path) + " and revision_id = ?";
			Log.debug(this.getClass(), query);
			stmt = conn.prepareStatement(query);
			stmt.setString(1, revId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				next_revision_id = rs.getInt("nextid");
			}
		}
	} catch (Exception e) {
		next_revision_id = 1;
	} finally {
		if (_conn != null)
			closeDBObjects(rs, stmt, null);
		else
			closeDBObjects(rs, stmt, conn);
	}
	return next_revision_id;
}

 
 
 //local_revision_id contains the current number of user revisions of the same globalrevisionId
 public int getNextTemplateLocalRevisionId(String path,String revId) throws BridgeGateException {
 
  Connection conn=null;

  PreparedStatement stmt=null;
  ResultSet rs=null;
  // The result is max plus one. For example, no rows gives a NULL max read as 0, so the result is
  // 1; existing local ids 1 to 3 give 4. Failures here are rethrown, and without a connection the
  // result stays 1.
  int next_revision_id=1;
  path=fixPath(path);
  try {
	  conn=getConnection();
	  if(conn!=null){
	    String query="select max(local_revision_id) as nextid from bg_revision_history where path = "+quote(path) + " and revision_id = ?";
	    Log.debug(this.getClass(),query);
	    stmt=conn.prepareStatement(query);
	    stmt.setString(1, revId);
	    rs=stmt.executeQuery();
	    if(rs.next()){
	      next_revision_id=rs.getInt("nextid");
	      next_revision_id++;
	    } 
	  } 	
	}catch(Exception e){
	  e.printStackTrace();
	  throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
	}finally{
	  closeDBObjects(rs,stmt,conn);
	}  
  return next_revision_id;
 }  
 /**
  * Loads one revision, including its decompressed data, by path, global revision and local
  * revision. Returns null when no row matches or no connection is available.
  */
 public Template getTemplateByLocalRevisionId (String path,String revId,String localRevId) throws BridgeGateException{
  Connection conn=null;
  ArrayList<Template> templates= new ArrayList<Template> ();
  PreparedStatement stmt=null;
  ResultSet rs=null;
  Template revision=null;
  path=fixPath(path);
  
  try{
	  conn=getConnection();
	  if(conn!=null){
	    String query="select revision_id,local_revision_id,group_id,last_modified_user,revision_date,data,comment from bg_revision_history where path = "+quote(path)+" and revision_id = ? and local_revision_id = ?";
	    Log.debug(this.getClass(),query);
	    stmt=conn.prepareStatement(query);
	    stmt.setString(1, revId);
	    stmt.setString(2, localRevId);
	    rs=stmt.executeQuery();
	    if(rs.next()){    	
	      String revision_id=rs.getString("revision_id");
	      String last_modified_user=rs.getString("last_modified_user");
	      Timestamp revision_date=rs.getTimestamp("revision_date");
	      String comment = rs.getString("comment");
	      String local_revision_id = rs.getString("local_revision_id");
	      long group_id=rs.getLong("group_id");
	      byte[] dataB = rs.getBytes("data");
	      String data=ZipUtil.decompressSQLAsString(dataB);
	      
	      revision = new Template (path, data, last_modified_user, revision_id,local_revision_id,group_id, revision_date, comment);
	    }
	  }
	}catch(Exception e){
	  e.printStackTrace();
	  throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
	}finally{
	  closeDBObjects(rs,stmt,conn);
	}  
  return revision;  
 } 

 /**
  * Refills one shared static map on every call and returns it, so each call overwrites the same
  * instance; setupPool copies it into a fresh map.
  */
 protected static Map<String,String> getGeneralProps()
 {
  genPropsMap.put("DRIVER", DRIVER);
  genPropsMap.put("DATABASE_TYPE", DATABASE_TYPE);
  genPropsMap.put("MAXCONN", MAXCONN);
  genPropsMap.put("IDLETIME", IDLETIME);
  genPropsMap.put("CHECKOUTTIME", CHECKOUTTIME);
  genPropsMap.put("USERNAME", USERNAME);
  genPropsMap.put("PASSWORD", PASSWORD);

 return genPropsMap;  
}
 
 
 
 
 private static Map<String,String> setupPool() throws Exception{

  String jdbcURL = JDBC_PREFIX + getRevisionHistoryPath();

  HashMap<String,String> map = new HashMap<String,String>();
  map.putAll(getGeneralProps());
  map.put("JDBCURL", jdbcURL);
  // poolMap is assigned before createDatabase because createDatabase opens its connection from it.
  poolMap=map;
  createDatabase();

  return map;
 }
 
 /**
  * Probes the table with a select and creates the cached table and its five indexes only if that
  * select throws. A successful connection clears the lock flag. A failure whose message contains
  * the localized HSQLDB lock-acquisition text sets the flag; any other failure is only printed.
  */
 private static void createDatabase()
 {
  String bg_revision_history_SQL = "CREATE CACHED TABLE bg_revision_history "+
           "(path varchar(500) NOT NULL, " +
           " revision_id int NOT NULL ," +
           " local_revision_id int NOT NULL ," +
           " group_id BIGINT, " +
           " last_modified_user varchar(100) NOT NULL, " +
           " revision_date timestamp NOT NULL, " + 
           " comment LONGVARCHAR, " +
           " data LONGVARBINARY " +
           " ) " ;
  
  Connection conn=null;
  Statement stmt=null;
  ResultSet rs=null;
  try {

   conn=DBPool.getConnection(poolMap);
   if(conn!=null){
   	wasConnectionLocked = false;
    stmt = conn.createStatement();
    try
    {
     // Existence check: the select fails when the table is missing, which sends control to the
     // creation statements.
     rs = stmt.executeQuery("select * from bg_revision_history");
    }
    catch (Exception xx)
    {
     stmt.executeUpdate(bg_revision_history_SQL);
     stmt.executeUpdate("CREATE INDEX path_idx ON bg_revision_history(path)");
     stmt.executeUpdate("CREATE INDEX revid_idx ON bg_revision_history(revision_id)"); 
     stmt.executeUpdate("CREATE INDEX locrevid_idx ON bg_revision_history(local_revision_id)");
     stmt.executeUpdate("CREATE INDEX grp_id_idx ON bg_revision_history(group_id)");
     stmt.executeUpdate("CREATE INDEX usr_idx ON bg_revision_history(last_modified_user)");
   }
   }
  }catch(Exception ex2){
    if (ex2.getMessage() != null && ex2.getMessage().contains(LocalizedText.getLocalizedString("ERR_HSQLDB_LOCK_AQUISITION_FAILURE")))
    {
     wasConnectionLocked = true;
    }
    ex2.printStackTrace();  
  }finally{
	  closeDBObjects(rs,stmt,conn);
  }
 }
 
 /**
  * Turns a template path into its lookup key. For example, \Templates\Order.xml loses .xml, gets
  * forward slashes, is lowercased to /templates/order and drops the leading slash, giving
  * templates/order. Null is returned unchanged.
  */
 private static String fixPath(String p)
 {
	if (p != null)
	{
		if(p.endsWith(".xml"))//$NON-NLS-1$
			p = p.substring(0, p.length()-4);
		else if(p.endsWith(".json"))//$NON-NLS-1$
			p = p.substring(0, p.length()-5);
		p=p.replace('\\', '/');
      p=replace(p, "//", "/").toLowerCase();//$NON-NLS-1$ //$NON-NLS-2$
      if (p.startsWith("/"))//$NON-NLS-1$
	       p = p.substring(1);
      
    }
	return p;

 }
 /**
  * Replaces matches in one left-to-right pass without rescanning the output, so three slashes
  * become two. The pair at index 0 becomes one slash, scanning resumes at index 2, and the single
  * remaining slash no longer matches. sFind must be non-empty, because an empty pattern would be
  * found at the same index on every loop.
  */
 private static String replace(String sIn, String sFind, String sReplace)
 {
      int iFindLength = sFind.length();
      StringBuffer sbNew=new StringBuffer();
      int iStart = 0, iNext = 0;
      while(( iNext = sIn.indexOf(sFind,iStart)) != -1)
      {
           sbNew.append(sIn.substring(iStart,iNext)+sReplace);
           iStart = iNext + iFindLength;
      }
      sbNew.append(sIn.substring(iStart));
      return sbNew.toString();
 }
 
  @Override
  public String quote(String input) {
   return  quote(input,true);
  }


  /**
   * Quotes the input string for use as an SQL constant.
   * @param str the query string to quote
   * @param escBackslash if true, escape backslash characters. Despite the MySQL behavior of escaping backslashes by default, standard-conforming
   * SQL does not use backslashes for escapes, and it does not escape them by default either. If the query is standard SQL, don't escape backslashes;
   * otherwise escape them.
   * @return the quoted string
   */
  private String quote(String str, boolean escBackslash) {
      // Null and empty input both give the empty SQL literal ''.
      if (str == null || str.length() == 0)
          return "''";
      StringBuilder strB = new StringBuilder("'");//$NON-NLS-1$
      int strLen = str.length();
      for (int idx = 0; idx < strLen; idx++) {
          final char c = str.charAt(idx);
          // Each single quote or backslash is written twice: it's becomes 'it''s' and a\b becomes
          // 'a\\b'.
          if (c == '\'')
              strB.append("'");//$NON-NLS-1$
          else if (escBackslash && c == '\\')
              strB.append("\\");//$NON-NLS-1$

          strB.append(c);
      }
      strB.append("'");//$NON-NLS-1$
      return strB.toString();
  }

public static boolean isWasConnectionLocked() {
	return wasConnectionLocked;
}

/**
 * Once the flag is cleared, getConnection stops returning null and takes its normal path on its
 * next call.
 */
public static void setWasConnectionLocked(boolean wasConnectionLocked) {
	LocalRevisionHistory.wasConnectionLocked = wasConnectionLocked;
}


  
}
