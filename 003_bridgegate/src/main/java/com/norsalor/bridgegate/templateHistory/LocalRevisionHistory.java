/*
 * Stores and reads template revisions in a local HSQLDB file database under the BRIDGEGATE_ROOT
 * conf directory. The first getConnection builds a pool configuration from fixed driver and pool
 * settings plus a JDBC URL for that file and registers it with DBPool. It then creates the
 * bg_revision_history table and its indexes if a probe query fails. Revision rows are keyed by
 * path, revision id and local revision id, and every method passes the path through fixPath so
 * lookups match what addRevisionHistory stored. Template bodies are compressed on insert and
 * turned back into text only when a single revision is fetched.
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

/**
 * Template revision history access.  Revision history is stored in a local HSQLDB database.
 */
public class LocalRevisionHistory extends DBUtils {
		

    /**
     * Fixed settings copied into the pool map by getGeneralProps; numbers are held as strings
     * because the pool map is String to String.
     */
    protected static final String DRIVER = "org.hsqldb.jdbcDriver";
    protected static final String MAXCONN = "50";
    protected static final String TEST_QUERY = "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
    protected static final String CHECKOUTTIME = "600";
    protected static final String IDLETIME = "120";
    protected static final String JDBC_PREFIX = "jdbc:hsqldb:";
    protected static final String USERNAME = "sa";
    protected static final String PASSWORD = null;
    
    protected static final String DATABASE_TYPE = "HSQLDB";
	
    /**
     * One map shared by all callers; getGeneralProps refills and returns this same map, which is
     * why setupPool copies it before adding the URL.
     */
    private static Map<String,String> genPropsMap = new HashMap<>();
	/**
	 * Static, so the pool is configured once for the class and reused by every instance; null
	 * until the first getConnection.
	 */
	protected static Map<String,String> poolMap = null;

	/**
	 * With BRIDGEGATE_ROOT=/opt/bg on Unix this returns
	 * /opt/bg/conf/revision_history/user_local_revision_history, the base name HSQLDB uses for its
	 * files. The directory is created when missing.
	 */
	public static String getRevisionHistoryPath() {
		String dir = System.getProperty("BRIDGEGATE_ROOT") + File.separator +
				 "conf" + File.separator + "revision_history";
		String path = dir +File.separator+ "user_local_revision_history";
		File f = new File(dir);
		if(f.exists()) {
			Log.debug(LocalRevisionHistory.class,"using access: "+f.getPath());
		} else {
			f.mkdirs();
		}
		return path;
	}

	public Connection getConnection() throws Exception{
		// setupPool assigns poolMap before its createDatabase step calls back into this method, so
		// that nested call skips setup and reuses the new pool.
		if (poolMap == null){
			poolMap = setupPool();
		}		
		return DBPool.getConnection(poolMap);
	}
			
	public ArrayList<Template> getRevisionHistory(String path) throws BridgeGateException{

		Connection conn 	= null;
		ArrayList<Template> templates = new ArrayList<Template>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Normalizing keeps the lookup key equal to the stored one, e.g. \Acct\Flow.xml becomes
		// acct/flow.
		path = fixPath(path);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		
		try{
			conn 	= getConnection();
			
			// Newest first: highest revision id, then highest local id within it. The data column
			// is not selected, so each Template carries an empty body.
			String query = "select revision_id,local_revision_id,group_id,last_modified_user,revision_date,comment from bg_revision_history where path = " + quote(path)+" order by revision_id desc,local_revision_id desc";
			Log.debug(getClass(),query);
			stmt = conn.prepareStatement(query);			
			rs = stmt.executeQuery();
			while ( rs.next() ){
				
				String revision_id = rs.getString("revision_id");
				String last_modified_user = rs.getString("last_modified_user");
				Timestamp revision_date = rs.getTimestamp("revision_date") ;
				String comment = rs.getString("comment");
				String local_revision_id = rs.getString("local_revision_id");
				long group_id = rs.getLong("group_id");
				Template revision = new Template(path,"",last_modified_user, revision_id, local_revision_id, group_id, revision_date, comment);
				templates.add(revision);
			}
		}
		catch(Exception e){		
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("GET_REVHIST_EXCEPTION_") + e.getMessage(), e);		
		}
		finally {

			closeDBObjects(rs, stmt, conn);
		}

		return templates;
	}
	
	/**
	 * Inserts one revision row; revision_date comes from the database's now(), not from the
	 * template.
	 */
	public void addRevisionHistory(Template template) throws BridgeGateException {
		Connection conn = null;
		@SuppressWarnings("unused")
		ArrayList<Object> users = new ArrayList<Object>();
		PreparedStatement stmt = null;
		// must always have revision id defined
		if(template.getRevisionId() == null || template.getRevisionId().length() == 0)
			template.setRevisionId("0");
		String sql = "";
		try {
			conn = getConnection();
			sql = "INSERT INTO bg_revision_history (path,revision_id,local_revision_id ,group_id,last_modified_user,comment,data,revision_date) "
					+ "VALUES(?, ?, ?, ?, ?, ?, ?, now() )";
			stmt = conn.prepareStatement(sql);
			// The slash cleanup runs here and again inside fixPath; one replace pass turns ///
			// into //, so the two passes together collapse runs of up to four slashes to one.
			String path = template.getPath().replace('\\', '/');
			path = replace(path,"//","/");
			path = fixPath(path);
			
			String comment = template.getComment();
			
			// Placeholder text left unchanged is stored as an empty comment.
			if("[Enter your comment here]".equals(comment))
				comment = "";
			
			stmt.setString(1, path);
			// Both ids are parsed as ints; a null or non-numeric local revision id throws
			// NumberFormatException, which the catch below wraps in BridgeGateException.
			stmt.setInt(2, Integer.parseInt(template.getRevisionId()));
			stmt.setInt(3, Integer.parseInt(template.getLocalRevisionId()));
			stmt.setLong(4, template.getGroupId());
			stmt.setString(5, template.getLastModifiedUser());
			stmt.setString(6, comment);
			stmt.setBytes(7, ZipUtil.compressMySQL(template.getData()));
			Log.debug(getClass(),sql);
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);
		} finally {
			closeDBObjects(null, stmt, conn);
		}
	}
	
	/**
	 * Returns the highest local revision id for this path and revision, or 0 when none exist,
	 * because MAX over no rows yields one NULL row that getInt reads as 0.
	 */
	public int getCurrentTemplateLocalRevisionId(String path,String revId) throws BridgeGateException{

		Connection conn 	= null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int next_revision_id = 0;
		path = fixPath(path);
		
		try{
			conn 	= getConnection();
			
			String query = "select max(local_revision_id) as nextid from bg_revision_history where path = " + quote(path)+" and revision_id =?";
			Log.debug(getClass(),query);
			stmt = conn.prepareStatement(query);			
			stmt.setString(1, revId);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{				
				next_revision_id = rs.getInt("nextid");
			}
		}
		catch(Exception e){		
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);		
		}
		finally {

			closeDBObjects(rs, stmt, conn);
		}

		return next_revision_id;
	}

	/**
	 * Same query as getCurrentTemplateLocalRevisionId plus one: stored local ids 1 to 3 give 4,
	 * and an unseen path or revision gives 1.
	 */
	public int getNextTemplateLocalRevisionId(String path,String revId) throws BridgeGateException{

		Connection conn 	= null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int next_revision_id = 1;
		path = fixPath(path);
		
		try{
			conn 	= getConnection();
			
			String query = "select max(local_revision_id) as nextid from bg_revision_history where path = " + quote(path)+" and revision_id =?";
			Log.debug(getClass(),query);
			stmt = conn.prepareStatement(query);			
			stmt.setString(1, revId);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{				
				next_revision_id = rs.getInt("nextid");
				next_revision_id++;
			}
		}
		catch(Exception e){		
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);		
		}
		finally {
			closeDBObjects(rs, stmt, conn);
		}
		return next_revision_id;
	}

	/**
	 * Fetches one exact revision including its body, or returns null when no row matches.
	 */
	public Template getTemplateByLocalRevisionId(String path,String revId,String localRevId) throws BridgeGateException{

		Connection conn 	= null;
		ArrayList<Template> templates = new ArrayList<Template>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Template revision = null;
		path = fixPath(path);
		
		try{
			conn 	= getConnection();
			
			String query = "select revision_id,local_revision_id,group_id,last_modified_user,revision_date,data,comment from bg_revision_history where path = " + quote(path)+" and revision_id =?"+" and local_revision_id = ?";
			Log.debug(getClass(),query);
			stmt = conn.prepareStatement(query);			
			stmt.setString(1, revId);
			stmt.setString(2, localRevId);
			rs = stmt.executeQuery();
			if ( rs.next() )
			{				
				String revision_id = rs.getString("revision_id");
				String last_modified_user = rs.getString("last_modified_user");
				Timestamp revision_date = rs.getTimestamp("revision_date") ;
				String comment = rs.getString("comment");
				String local_revision_id = rs.getString("local_revision_id");
				long group_id = rs.getLong("group_id");
				byte[] dataB = rs.getBytes("data");				
				// The data column holds what addRevisionHistory wrote through
				// ZipUtil.compressMySQL; it is turned back into the template text here.
				String data = ZipUtil.decompressSQLAsString(dataB);
				revision = new Template(path,data,last_modified_user, revision_id, local_revision_id, group_id, revision_date, comment);
			}
		}
		catch(Exception e){		
			e.printStackTrace();
			throw new BridgeGateException(LocalizedText.encodeKey("GET_USERS_FOR_ACC_EXCEPTION_") + e.getMessage(), e);		
		}
		finally {

			closeDBObjects(rs, stmt, conn);
		}

		return revision;
	}
	
	protected static Map<String,String> getGeneralProps() {
		
		genPropsMap.put("DRIVER", DRIVER);
		genPropsMap.put("DATABASE_TYPE", DATABASE_TYPE);
		
		genPropsMap.put("MAXCONN", MAXCONN);
		genPropsMap.put("IDLETIME", IDLETIME);
		genPropsMap.put("CHECKOUTTIME", CHECKOUTTIME);
		
		genPropsMap.put("USERNAME", USERNAME);
		genPropsMap.put("PASSWORD", PASSWORD);
			
		return genPropsMap;
	}
    
	/**
	 * Order matters: the pool is registered and poolMap assigned before createDatabase runs,
	 * because createDatabase obtains its connection through getConnection.
	 */
	protected Map<String,String> setupPool() throws Exception{
		String jdbcURL = JDBC_PREFIX + getRevisionHistoryPath();
	
		HashMap<String,String> map = new HashMap<String,String>();
		map.putAll(getGeneralProps());
		map.put("JDBCURL", jdbcURL);
		DBPool.createInstance(map);
		poolMap = map;
		
		createDatabase();
			
		return map;
	}

    /**
     * The table is detected by probing it with a select. If that select throws for any reason, the
     * table and five indexes are created. Errors from the whole step are printed and otherwise
     * ignored.
     */
    private void createDatabase() {
    	String bg_revision_history_SQL = 
			"CREATE CACHED TABLE bg_revision_history (" +
			  "path varchar(500) NOT NULL, " +
			  " revision_id int NOT NULL , "+
			  " local_revision_id int NOT NULL , "+
			  " group_id BIGINT, "+
			  " last_modified_user varchar(100) NOT NULL, " +
			  " revision_date timestamp NOT NULL, " +
			  " comment LONGVARCHAR, " +
			  " data LONGVARBINARY " +
			 " )  " ;
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			conn = getConnection();
			stmt = conn.createStatement(); 
			try {
				rs = stmt.executeQuery("select * from bg_revision_history");
			} catch (Exception xx) {
				// table doesn't exist, let's create it
				stmt.executeUpdate(bg_revision_history_SQL);
				stmt.executeUpdate("CREATE INDEX path_idx ON bg_revision_history(path)");
				stmt.executeUpdate("CREATE INDEX revid_idx ON bg_revision_history(revision_id)");
				stmt.executeUpdate("CREATE INDEX locrevid_idx ON bg_revision_history(local_revision_id)");
				stmt.executeUpdate("CREATE INDEX grp_id_idx ON bg_revision_history(group_id)");
				stmt.executeUpdate("CREATE INDEX usr_idx ON bg_revision_history(last_modified_user)");
			}
		} catch(Exception e) {
			e.printStackTrace(); 
			return;
		} finally {
			closeDBObjects(rs, stmt, conn);
		}
	}
  
	/**
	 * Applied to every path before it is stored or queried: drop a trailing .xml, use forward
	 * slashes, collapse doubled slashes, lowercase, and drop one leading slash. Paths differing
	 * only in case share history, and null passes through unchanged.
	 */
	private static String fixPath(String path){
		if(path != null){
			if(path.endsWith(".xml")){
				path = path.substring(0, path.length() - 4);
			}
			path = path.replace('\\','/');
			path = replace(path,"//","/").toLowerCase();
			if(path.startsWith("/"))
				path = path.substring(1);
		}
		return path;
	}
	
    /**
     * Literal left-to-right replacement without regex; scanning resumes just past each match, so
     * //// becomes // rather than /.
     */
    private static String replace(String sIn, String sFind, String sReplace) {

		int iFindLength = sFind.length();
		StringBuffer sbNew = new StringBuffer();
		int iStart = 0;
		int iNext = 0;

		while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
			sbNew.append(sIn.substring(iStart, iNext) + sReplace);
			iStart = iNext + iFindLength;
		}

		sbNew.append(sIn.substring(iStart));
		return sbNew.toString();
	}

    /**
	 * This takes a String and encloses it with '.  Additionally, any single quotes
	 * already inside the string are escaped with another single quote, and backslashes
	 * are escaped with another backslash (so "\" becomes "\\" and "'" becomes "''").
	 * If the string is null or empty, an empty single quote pair is returned.
	 */
	@Override
	public String quote(String input) {
		return quote(input,true);
	}

	/**
	 * This takes a String and encloses it with '.  Additionally, any single quotes
	 * already inside the string are escaped with another single quote, and, if requested,
	 * backslashes are escaped with another backslash (so "\" becomes "\\" and "'" becomes "''").
	 * If the string is null or empty, an empty single quote pair is returned.
	 * @param str
	 * @param escBackslash - sets whether or not to escape the backslash
	 * @return The data with single quotes around it and all necessary characters escaped
	 */
	private String quote(String str,boolean escBackslash) {
		// Null and empty both give '', so the query then compares the column with an empty string.
		if (str == null || str.length() == 0) {
			return "''";
		}
		StringBuilder strB = new StringBuilder("'");

		int strLen = str.length();
		// Example: it's becomes 'it''s', and with escBackslash a single backslash is written
		// twice.
		for (int idx = 0; idx < strLen; ++idx) {
			char c = str.charAt(idx);
			if (c == '\'') {
				// if the character is a tick mark
				// escape it with two of the characters in a row
				// that way it does not get flagged as an end of string
				strB.append("'"); // escape it
			} else if (escBackslash && c == '\\') {
				strB.append("\\"); // escape it
			}
			strB.append(c);
		}
		strB.append("'");
		return strB.toString();
	}


}
