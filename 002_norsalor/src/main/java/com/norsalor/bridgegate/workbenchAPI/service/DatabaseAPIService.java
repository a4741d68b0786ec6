/*
 * Serves the workbench's database browsing: it resolves a named data connection for an account and
 * direction, opens JDBC connections through DBPool, and wraps each service result in a
 * GenericServiceResponse carrying a localized status message. connectToSelectedDB proves a
 * connection works by listing its schemas, then stores its properties in the caller's UserSession.
 * fetchDBTableNames and fetchDBTableColumnNames read only that stored map, so they answer
 * PDC_LIST_NOTHING_FOUND until a connect call has succeeded. The other lookups resolve the
 * connection again on every call. getSqlResultList runs ad hoc SQL and returns a header row plus
 * string rows, or a verifier report on failure; compareSqlResult diffs the fields of two SQL
 * texts.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.databasePersister;
import com.norsalor.bridgegate.db.BGSQL;
import com.norsalor.bridgegate.db.DBColumn;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.DBUtils;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.sql.verifier.SQLBundle;
import com.norsalor.bridgegate.sql.verifier.SQLField;
import com.norsalor.bridgegate.sql.verifier.SQLVerifier;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class DatabaseAPIService{

	/**
	 * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
	 * and class initialization makes that creation happen once without explicit locking.
	 */
	private static class ResourceHolder {
		public static final DatabaseAPIService instance = new DatabaseAPIService();
	}

	private DatabaseAPIService() {
	}

	public static DatabaseAPIService getInstance(){
		return ResourceHolder.instance;
	}

	/**
	 * Succeeds only if the schema listing runs without the ERROR marker. Only then are the
	 * connection properties saved for the session-based table and column lookups.
	 */
	public GenericServiceResponse connectToSelectedDB(String account, String direction, String connection_name, String currentUser) {
		try {
			// Any failure in the lookup, including a null response, throws here and is turned into
			// the generic FAILED response by the outer catch.
			DataConnection dc = (DataConnection)BridgeGateService.getInstance().getDataConnectionByPDCName(account, connection_name, direction).getResponse();
			HashMap props = dc.getProps();
			if(props == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}
			
			
			ArrayList schemas = new databasePersister().getSchemaFromDatabase(props);
			// getSchemaFromDatabase signals failure by putting the string ERROR into the list,
			// with the error text at index 1. That text becomes the response payload.
			if(schemas.contains("ERROR")){
				String error = (String)schemas.get(1);
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), error, ResponseStatus.FAILED);
			}
			
			// Saved only after the schema probe passed, so the session never holds properties that
			// just failed to connect.
			UserSession.getUserSession(currentUser).setUserSessionPDCConnection(props);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), LocalizedText.getLocalizedString("CONNECTED"), ResponseStatus.SUCCESS);
		}catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * On success the payload is a JSON object whose database_table_list holds the table names of
	 * the given schema, read over a pooled connection built from the session's stored properties.
	 */
	public GenericServiceResponse fetchDBTableNames(String currentUser, String schemaName) {
		try {
			Log.debug(getClass(), "Fetching Table names ");
			HashMap preDefMap = UserSession.getUserSession(currentUser).getUserSessionPDCConnection();
			if(preDefMap == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}
	
			JSONObject obj = new JSONObject();
			// try-with-resources closes the connection even when the table lookup throws; that
			// failure returns FAILED from the inner catch.
			try (Connection conn = DBPool.getConnection(preDefMap)) {
				ArrayList<String> tableList = BGSQL.getInstance().getTablesFromConnection(conn, schemaName);
				obj.put("database_table_list", tableList);
			}catch (Exception e) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
			}
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
		}catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Returns only the column names, under database_column_list, in the order
	 * getColumnsFromConnection yields them.
	 */
	public GenericServiceResponse fetchDBTableColumnNames(String tablename, String schemaName, String currentUser) {
		List<String> columnList = new ArrayList<>();
		try {
			Log.debug(getClass(), "Fetching Column names for : " + tablename);
			HashMap preDefMap = UserSession.getUserSession(currentUser).getUserSessionPDCConnection();
			if(preDefMap == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}
	
			JSONObject obj = new JSONObject();
			
			// A blank or null schema leaves the map unchanged. Otherwise SCHEMA is written into
			// the map taken from the session before the pool connection is built from it.
			if(!StringUtils.isEmpty(schemaName)) {
				preDefMap.put("SCHEMA", schemaName);
			}
	
			try (Connection conn = DBPool.getConnection(preDefMap)) {
				ArrayList<DBColumn> ddColumns = BGSQL.getInstance().getColumnsFromConnection(tablename, schemaName, conn);
				for (DBColumn ddColumn : ddColumns) {
					columnList.add(ddColumn.getName());
				}
			}catch (Exception e) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
			}
			obj.put("database_column_list", columnList);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), obj, ResponseStatus.SUCCESS);
		}catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Returns the table's DBColumn list, sorted by name when sort is "yes" in any case. A table
	 * missing from the schema gives TABLE_SCHEMA_NOT_FOUND instead of an empty list.
	 */
	public GenericServiceResponse getMetadataForTable(String accountName, String pdcName, String direction, String tableName, String schemaName, String sort) {
		Connection connection = null;
		DatabaseMetaData db = null;
		ResultSet rs = null;
		boolean isSorted = false;
		if(sort != null && sort.equalsIgnoreCase("yes")) {
			isSorted = true;
		}
		try {
			
			DataConnection dc = (DataConnection)BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, pdcName, direction).getResponse();
			HashMap props = dc.getProps();
			if(props == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}	

			connection = DBPool.getConnection(props);

			// The existence check uses the exact, case-sensitive name. For example, "Orders" fails
			// if the driver lists "ORDERS".
			ArrayList<String> tableList = BGSQL.getInstance().getTablesFromConnection(connection, schemaName);
			if(!tableList.contains(tableName)){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("TABLE_SCHEMA_NOT_FOUND"), null, ResponseStatus.FAILED);
			}

			db = connection.getMetaData();
			db.getDatabaseProductName();

			// getDatabaseColumns opens and closes its own pooled connection, so this method holds
			// two connections at once for a moment.
			HashMap thisTable = getDatabaseColumns(props,tableName);
			// getDatabaseColumns returns an empty map when it fails, so a missing key is treated
			// as no columns rather than as an error.
			ArrayList columns = thisTable.get(tableName) != null ? (ArrayList)thisTable.get(tableName) : new ArrayList();
			if(isSorted) {
				// Plain String.compareTo, so the order is case-sensitive: "Zip" sorts before
				// "amount".
				Collections.sort(columns, new Comparator<DBColumn>() {
					@Override
					public int compare(DBColumn column1, DBColumn column2) {
						return column1.getName().compareTo(column2.getName());
					}
				});
			}

			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), columns, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
		} finally {
			// Only the connection needs closing here; the metadata result sets are handled inside
			// getDatabaseColumns.
			DBUtils.closeDBObjects(null, null, connection);
		}
	}

	/**
	 * Builds a map from tableName to a list of DBColumn read from JDBC metadata. Any error is
	 * printed and swallowed, and the map is then returned without that key.
	 */
	public HashMap getDatabaseColumns(Map props, String tableName){
		HashMap thisTable = new HashMap();
		Connection	connection	= null;
		DatabaseMetaData	db	= null;
		ResultSet		rs	= null;
		try {
			String databaseType = (String)props.get("DATABASE_TYPE");
			// The driver class is looked up by DATABASE_TYPE in the controller's driver registry
			// and loaded before the pool connection is requested. An unknown type throws and lands
			// in the Throwable handler.
			HashMap databases	= BridgeGateController.getInstance().getDatabaseDrivers();
			HashMap driverMap	= (HashMap)databases.get(databaseType);
			String driver 		= (String)driverMap.get("DRIVER");
			Class.forName(driver);

			connection	= DBPool.getConnection(props);

			db = connection.getMetaData ();
			ArrayList columns = new ArrayList();
				// Catalog and schema are passed as null, so the driver does not narrow the search
				// by them, and tableName is used as a name pattern, not a literal.
				rs = db.getColumns (null,null,tableName,"%");
				while (rs.next ()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					int colCount = rsmd.getColumnCount();

					// Reads the metadata row by position. Each guard returns "" for a position the
					// driver's result set does not have, so a narrower result set still yields a
					// DBColumn.
					String COLUMN_NAME	= 4 <= colCount ? rs.getString(4) : "";
					String DATA_TYPE   	= 5 <= colCount ? rs.getString(5) : "";
					String TYPE_NAME   	= 6 <= colCount ? rs.getString(6) : "";
					String COLUMN_SIZE	= 7 <= colCount ? rs.getString(7) : "";
					String DECIMAL_DIGITS = 9 <= colCount ? rs.getString(9) : "";
					String REMARKS			=12 <= colCount ? rs.getString(12) : "";
					String IS_NULLABLE		= 18 <= colCount ? rs.getString(18) : "";

					DBColumn column	= new DBColumn(COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, DECIMAL_DIGITS, REMARKS, IS_NULLABLE);
					// Repeated rows are dropped through List.contains, which relies on DBColumn's
					// equals.
					if(!columns.contains(column))
						columns.add(column);
				}
				DBUtils.closeDBObjects(rs,null,null);
				thisTable.put( tableName,columns);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtils.closeDBObjects(rs,null,connection);
		}
		return thisTable;
	}

	/**
	 * Returns the sorted schema list from getSchemasList, or FAILED with the error text when that
	 * list carries the ERROR marker.
	 */
	public GenericServiceResponse getSchema(String accountName, String pdcName, String direction) {
		try {
			DataConnection dc = (DataConnection)BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, pdcName, direction).getResponse();
			HashMap props = dc.getProps();
			if(props == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}

			String jurl = (String) props.get("JDBCURL");
			String databaseType = (String) props.get("DATABASE_TYPE");
			ArrayList schemaList =  getSchemasList(jurl,databaseType,props);
			if(schemaList.contains("ERROR")) {
				String error = (String)schemaList.get(1);
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), error, ResponseStatus.FAILED);
			}
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), schemaList, ResponseStatus.SUCCESS);
		} catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Asks the database for schemas first. For MYSQL, an empty answer falls back to the database
	 * name taken from the JDBC URL.
	 */
	public static ArrayList getSchemasList(String jurl, String databaseType, HashMap props) throws Exception {
		ArrayList schemas = new databasePersister().getSchemaFromDatabase(props);
		if((schemas.size() == 0) && databaseType.equals("MYSQL")) {
			String tempJurl = "";
			int paramStart = jurl.indexOf("?");
			if(paramStart != -1) {
				tempJurl = jurl.substring(0, paramStart);
			}else {
				tempJurl = jurl;
			}
			String mySchema = tempJurl.substring(tempJurl.lastIndexOf("/") + 1);
			paramStart = mySchema.indexOf("?");
			if(paramStart != -1) {
				mySchema = mySchema.substring(0, paramStart);
			}
			schemas.add(mySchema);
		}
		// Sorting is skipped when ERROR is present, so the error message stays at index 1 where
		// callers read it.
		if(schemas.contains("ERROR")) {
			return schemas;
		}
		Collections.sort(schemas);
		return schemas;
	}

	/**
	 * Checks that the schema exists on the connection before handing the raw URL and credentials
	 * to DBUtils.getTop25Records, whose list becomes the payload.
	 */
	public GenericServiceResponse getTop25RecordsList(String accountName, String pdcName, String direction, String schema, String tableName, String encoding) {
		try {
			DataConnection dc = (DataConnection)BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, pdcName, direction).getResponse();
			HashMap props = dc.getProps();
			if(props == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}
			String username = (String) props.get("USERNAME");
			String password = (String) props.get("PASSWORD");
			String jurl = (String) props.get("JDBCURL");
			String databaseType = (String) props.get("DATABASE_TYPE");

			ArrayList schemaList =  getSchemasList(jurl,databaseType,props);
			if(!schemaList.contains(schema)){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_SCHEMA_NOT_FOUND"), null, ResponseStatus.FAILED);
			}
			ArrayList<Object> arrayList = DBUtils.getTop25Records(jurl,username,password,schema,tableName,encoding);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), arrayList, ResponseStatus.SUCCESS);
		}catch (Exception e) {
			return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
		}
	}

	/**
	 * Runs arbitrary SQL and returns a list whose first element is the column-name header,
	 * followed by one list of values per row. On failure it returns a FAILED response whose
	 * message is the verifier output plus the SQL.
	 */
	public GenericServiceResponse getSqlResultList(String accountName, String pdcName, String direction, String schema, String encoding, String sql) {

		Connection 				con 			= null;
		Statement				stmt 			= null;
		ResultSet				rs 				= null;
		GenericServiceResponse	response 		= null;
		int						rowCount 		= 0;
		// Caps the rows read, so at most 500 data rows plus the header row are returned.
		int						rowLimit 		= 500;

		try {
			DataConnection dc = (DataConnection)BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, pdcName, direction).getResponse();
			HashMap props = dc.getProps();
			if(props == null){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
			}

			String jurl = (String) props.get("JDBCURL");
			String databaseType = (String)props.get("DATABASE_TYPE");
			
			Log.debug(getClass(),"databaseType="+databaseType+" SQL="+sql);
			
			if(!jurl.contains(schema) && !databaseType.equals("PostgreSQL")) {
				if(jurl.charAt(jurl.length()-1) == '/' ) {
					jurl += schema;
				}else {
					jurl += "/" + schema;
				}
				props.put("JDBCURL", jurl);
			}

			// Quote table and column identifiers in schema-qualified references for PostgreSQL
			if (databaseType.equals("PostgreSQL")) {
				// Example: "SELECT public.orders.id FROM public.orders" first becomes SELECT
				// public."orders"."id" FROM public.orders. The second pass then quotes the
				// trailing pair, giving FROM public."orders". A match must end before FROM, a
				// comma or the end of the text.
				String regexFull = "(\\w+)\\.(\\w+)\\.([\\w ]+)(?=\\s+FROM|\\s*,|\\s*$)";
		        String regexPartial = "(\\w+)\\.(\\w+)(?=\\s+FROM|\\s*,|\\s*$)";
		        Pattern patternFull = Pattern.compile(regexFull);
		        Pattern patternPartial = Pattern.compile(regexPartial);
		        Matcher matcherFull = patternFull.matcher(sql);

		        StringBuffer result = new StringBuffer();
		        while (matcherFull.find()) {
		            String schemaName = matcherFull.group(1);
		            String tableName = matcherFull.group(2);
		            String columnName = matcherFull.group(3);
		            String replacement = String.format("%s.\"%s\".\"%s\"", schemaName, tableName, columnName);
		            matcherFull.appendReplacement(result, replacement);
		        }
		        matcherFull.appendTail(result);
		        
		        String intermediateResult = result.toString();
		        // Runs on the already rewritten text. The quotes added in the first pass stop
		        // those parts from matching \w+\.\w+ again.
		        Matcher matcherPartial = patternPartial.matcher(intermediateResult);

		        result = new StringBuffer();
		        while (matcherPartial.find()) {
		            String schemaName = matcherPartial.group(1);
		            String tableName = matcherPartial.group(2);
		            String replacement = String.format("%s.\"%s\"", schemaName, tableName);
		            matcherPartial.appendReplacement(result, replacement);
		        }
		        matcherPartial.appendTail(result);
		        sql = result.toString();
			}

			// Uses the possibly extended URL; a schema absent from the list gives
			// BOX_SCHEMA_NOT_FOUND before any SQL runs.
			ArrayList schemaList =  getSchemasList(jurl,databaseType,props);
			if(!schemaList.contains(schema)){
				return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_SCHEMA_NOT_FOUND"), null, ResponseStatus.FAILED);
			}

			// A null encoding makes every column go through plain getString below.
			if(encoding.equals("DEFAULT_ENCODING")) {
				encoding = null;
			}

			// A query ending in a bare WHERE is cut just before it. For example, "SELECT * FROM t
			// WHERE" becomes "SELECT * FROM t ".
			if(sql.trim().toUpperCase().endsWith("WHERE")) {
				sql = sql.substring(0, sql.toUpperCase().lastIndexOf("WHERE"));
			}

			con	= DBPool.getConnection(props);

			stmt = con.createStatement();
			rs = stmt.executeQuery(sql);
			// The header comes from the result set's own metadata, so it matches the column order
			// used for each row below.
			ArrayList fieldsInSQL = extractFieldsFromSQL(rs);
			ArrayList dbRecords = new ArrayList();
			dbRecords.add(fieldsInSQL);
			while (rs.next()) {
				ArrayList list = new ArrayList();
				for (int i = 0; i < fieldsInSQL.size(); i++) {
					try {
						String col = (String)fieldsInSQL.get(i);
						boolean isString = false;
						// Column types containing char, text or blob count as strings, which are
						// the only ones decoded with the requested encoding.
						String dbtype = rs.getMetaData().getColumnTypeName(i + 1);
						if(dbtype != null) {
							dbtype = dbtype.toLowerCase();
							if(dbtype.indexOf("char")>-1 || dbtype.indexOf("text")>-1 || dbtype.indexOf("blob")>-1) {
								isString = true;
							}
						}

						// Decodes the raw bytes with the named charset; an unknown charset name
						// throws UnsupportedEncodingException, which fails the whole query through
						// the outer catch.
						if(encoding != null && isString) {
							byte[] bts = rs.getBytes(col);
							if (bts == null)
								list.add(null);
							else {
								String bstr = new String(bts, encoding);
								list.add(bstr);
							}
						}else {
							list.add(rs.getString(i+1));
						}
					}catch(SQLException sqle) {
						// A zero date the driver cannot convert is returned as its literal text.
						// Any other SQLException leaves no entry for that column in the row.
						if(sqle.getMessage().indexOf("Cannot convert value '0000-00-00 00:00:00'") != -1) {
							list.add("0000-00-00 00:00:00");
						}
					}
				}
				dbRecords.add(list);
				// rowCount counts rows already added, so the loop stops right after the 500th data
				// row.
				if(++rowCount >= rowLimit) break;
			}
			DBUtils.closeDBObjects(rs,stmt,con);
			return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), dbRecords, ResponseStatus.SUCCESS);
		}catch (Exception e) {
			// Builds the failure report. The exception message goes in as the extra error list,
			// and the connection is looked up again to get driver properties for validation.
			try {
				ArrayList err = new ArrayList();
				err.add(e.getMessage());
				DataConnection dc = (DataConnection)BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, pdcName, direction).getResponse();
				HashMap props = dc.getProps();

				if(props == null){
					return new GenericServiceResponse(LocalizedText.getLocalizedString("PDC_LIST_NOTHING_FOUND"), null, ResponseStatus.FAILED);
				}

				// The SQL passed is the rewritten text, including PostgreSQL quoting and WHERE
				// trimming, when the failure came after those steps.
				ArrayList msgs = validateSQL(sql,err,props,schema);
				response = new GenericServiceResponse(msgs.toString() + " SQL:"+sql,null, ResponseStatus.FAILED);
			}catch (Exception e1) {
				return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
			}
		} finally {
			// Closes result set, statement and connection on every path, including the early
			// returns.
			DBUtils.closeDBObjects(rs,stmt,con);
		}
		return response;
	}

	/**
	 * Lists result columns by name, positions 1 to n. getSqlResultList uses these names both as
	 * the header and for reading bytes by column name.
	 */
	private ArrayList extractFieldsFromSQL(ResultSet rs) throws Exception{
		ArrayList retVal = new ArrayList();
		int columnCount = rs.getMetaData().getColumnCount();
		for (int i=1; i<=columnCount; i++){
			retVal.add(rs.getMetaData().getColumnName(i));
		}
		return retVal;
	}

	/**
	 * Returns localized verifier messages: a driver-missing note, an OK or errors heading followed
	 * by the errors, or a not-verified note with the failure text. The extra messages are appended
	 * in the error cases.
	 */
	private ArrayList validateSQL(String sqlString,ArrayList xtra, HashMap props, String schema) {
		ArrayList msgs = new ArrayList();
		try {
			HashMap databases = BridgeGateController.getInstance().getDatabaseDrivers();
			HashMap driverMap = (HashMap)databases.get(props.get("DATABASE_TYPE"));
			if(driverMap == null){
				msgs.add(LocalizedText.getLocalizedString("BOX_UNABLE_TO_FIND_DATABASE_DRIVER"));
				return msgs;
			}
			String driver = (String)driverMap.get("DRIVER");
			props.put("DRIVER", driver);
			SQLVerifier sqlv = new SQLVerifier();
			sqlv.setCatalog(null);
			// The verifier is limited to the requested schema, with no catalog restriction.
			sqlv.setSchemaPattern(schema);

			ArrayList errs = sqlv.verify(sqlString, props);
			// OK is reported only when both lists are empty; from getSqlResultList the extra list
			// always holds one element, so that caller always gets the errors heading.
			if ((errs == null || errs.isEmpty()) && (xtra == null || xtra.isEmpty())) {
				msgs.add(LocalizedText.getLocalizedString("DB_NAV_SQL_VERIFIED_OK"));
			} else {
				msgs.add(LocalizedText.getLocalizedString("DB_NAV_SQL_VERIFIED_ERRORS"));
				msgs.addAll(errs);
				if (xtra != null) {
					msgs.addAll(xtra);
				}
			}

			// For PostgreSQL, SQL text that never names the schema gets an added hint to qualify
			// names with it.
			if("postgresql".equalsIgnoreCase((String)props.get("DATABASE_TYPE"))) {
				if(!sqlString.contains(schema)){
					msgs.add(LocalizedText.getLocalizedString("DB_NAV_SQL_TRY_SCHEMA"));
				}
			}
		} catch (Throwable t) {
			try {
				msgs.add(LocalizedText.getLocalizedString("DB_NAV_SQL_NOT_VERIFIED"));
				msgs.add(t.getMessage());
				if (xtra != null) {
					msgs.addAll(xtra);
				}
			}catch (Exception e1) {
				msgs.add(e1.getMessage());
			}
		}
		return msgs;
	}

	/**
	 * Per-call working lists that getListOfFields fills and compareSqlResult then reads. They
	 * belong to the single shared instance and are reassigned on every comparison.
	 */
	ArrayList recFieldList;
	ArrayList sqlFieldList;

	/**
	 * Payload map: parseMsg holds the edited SQL's parse summary or the parse error, and result
	 * holds rows of [action, field, message] plus a final [replace, message, FROM clause] row.
	 */
	public GenericServiceResponse compareSqlResult(String templateSQL, String editedSQL) {
		SQLVerifier 	sqlv			= null;
		SQLBundle		sqlb			= null;
		SQLVerifier		sqlvForTemp 	= null;
		SQLBundle		sqlbForTemp 	= null;
		int				txtMessageHeight = 60;

		String 			parseMsg = "";
		try {
			sqlvForTemp 	= new SQLVerifier();
			sqlbForTemp 	= sqlvForTemp.parse(templateSQL);

			sqlv 			= new SQLVerifier();
			sqlb 			= sqlv.parse(editedSQL);

			parseMsg = sqlb.toFullString();
			parseMsg = parseMsg.replaceAll("null", "");
		} catch (Throwable t) {
			// When either parse fails, sqlb can stay null, and the result list is then returned
			// empty with only the error message.
			parseMsg = t.getMessage();
			txtMessageHeight = 180;
		}
		HashMap map = new HashMap();
		ArrayList list = new ArrayList();

		map.put("parseMsg", parseMsg);
 
		// Example: if the template parses to fields a, b and the edited SQL to b, c, the rows are
		// delete a, keep b, add c.
		if (sqlb != null) {
			LinkedHashSet noDups = getListOfFields(sqlb, sqlbForTemp);
			if(noDups != null && noDups.size() > 0) {
				Iterator iter = noDups.iterator(); 
				while(iter.hasNext()) {
					String var = (String) iter.next();
					String act = "";
					String msg = "";
					// A field found in both lists is kept, one only in the edited SQL is added,
					// and one only in the template is deleted; the union set guarantees one of
					// these holds.
					if(recFieldList.contains(var) && sqlFieldList.contains(var)) {
						act = LocalizedText.getLocalizedString("DB_NAV_KEEP");
						msg = LocalizedText.getLocalizedString("DB_NAV_KEEP_MSG");
					}else if (!recFieldList.contains(var) && sqlFieldList.contains(var)) {
						act = LocalizedText.getLocalizedString("DB_NAV_ADD");
						msg = LocalizedText.getLocalizedString("DB_NAV_ADD_MSG");
					}else if (recFieldList.contains(var) && !sqlFieldList.contains(var)) {
						act = LocalizedText.getLocalizedString("DB_NAV_DELETE");
						msg = LocalizedText.getLocalizedString("DB_NAV_DELETE_MSG");
					}
					ArrayList colList = new ArrayList();
					colList.add(act);
					colList.add(var);
					colList.add(msg);
					list.add(colList);
				}

				// The index is taken on the trimmed uppercase text and applied to the trimmed
				// original, which has the same length, so the replacement text starts at FROM.
				int index = editedSQL.trim().toUpperCase().indexOf("FROM");
				if(index != -1) {
					ArrayList colList = new ArrayList();
					colList.add(LocalizedText.getLocalizedString("DB_NAV_REPLACE"));
					colList.add(LocalizedText.getLocalizedString("DB_NAV_REPLACE_MSG"));
					colList.add(editedSQL.trim().substring(index));
					list.add(colList);
				}
			} 
		}
		map.put("result",list);

		return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), map, ResponseStatus.SUCCESS);
	}


	/**
	 * Fills both instance lists with "table.column" strings, or a bare column when no table is
	 * known. It returns their union with template fields first, then new edited fields, each
	 * listed once.
	 */
	private LinkedHashSet getListOfFields(SQLBundle sqlb, SQLBundle sqlbForTemp) {
		String selMod = "";
		boolean selModApplied = false;

		sqlFieldList = new ArrayList();
		if(sqlb.getSqlFields() != null){
			Iterator iter =sqlb.getSqlFields().iterator();
			while(iter.hasNext()) {
				SQLField fld = (SQLField)iter.next();
				String tab = "";
				if(fld.getTableName() != null){
					tab = fld.getTableName().trim() + ".";
				}

				String col = "";
				if(fld.getColumn() !=null){
					col = fld.getColumn().trim();
				}

				if (!selModApplied && selMod != null && !selMod.trim().equals("") ) {
					col = selMod.trim() + " " +tab +col;
					tab = "";
					selModApplied = true;
				}

				// Duplicate fields are kept here; only the returned LinkedHashSet removes them.
				sqlFieldList.add(tab+col);
			}
		}
		recFieldList = new ArrayList();
		if(sqlbForTemp.getSqlFields() != null) {
			Iterator iter = sqlbForTemp.getSqlFields().iterator();
			while(iter.hasNext()) {
				SQLField fld = (SQLField)iter.next();
				String tab = "";
				if(fld.getTableName() != null){
					tab = fld.getTableName().trim() + ".";
				}
				String col = "";
				if(fld.getColumn() !=null){
					col = fld.getColumn().trim();
				}

				if (!selModApplied && selMod != null && !selMod.trim().equals("") ) {
					col = selMod.trim() + " " +tab +col;
					tab = "";
					selModApplied = true;
				} 
				recFieldList.add(tab + col);
			}
		}

		// Insertion order is kept, which fixes the row order of the comparison result.
		LinkedHashSet noDups = new LinkedHashSet();

		noDups.addAll(recFieldList);
		noDups.addAll(sqlFieldList);
		return noDups;
	}
}
