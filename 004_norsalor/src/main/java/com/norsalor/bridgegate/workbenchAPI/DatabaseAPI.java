/*
 * Routes database workbench actions to DatabaseAPIService and returns each result as JSON:
 * connecting to a named connection, listing schemas, tables and columns, reading metadata,
 * previewing rows, running a query and comparing two queries. handleRequest requires a user
 * session, picks a helper by comparing the action with ApiAction names, and logs the action and
 * the elapsed time. Each helper checks its required parameters in a fixed order and returns a
 * localized error JSON for the first empty one, so the service is reached only with all of them
 * present. The query and compare actions read their SQL from uploaded JSON data instead of request
 * parameters.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.DatabaseAPIService;
import com.norsalor.util.log.Log;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DatabaseAPI extends BaseAPI
{

	@Override
	public String handleRequest()
	{
		String json = "";
		String action = request.get("action");
		String account = request.get("account");
		if (userSession == null)
		{
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}
		String user = request.get("user");
		try
		{
			// Start time for the elapsed-time log written after dispatch; that log is skipped when
			// a helper throws.
			long ts = System.currentTimeMillis();
			Log.debug(getClass(), "DatabaseAPI action=" + action);
			// The constant is the receiver of equals, so a null action falls through to the
			// unknown-action error instead of throwing.
			if (ApiAction.CONNECT_TO_SELECTED_DB.toString().equals(action))
			{
				json = connectToSelectedDB(request, account, user);
			}
			else if (ApiAction.GET_DATABASE_TABLE_INFO.toString().equals(action)) // get table names of a connection info
			{
				json = fetchDBTableNames(request, user);
			}
			else if (ApiAction.GET_DATABASE_COLUMN_INFO.toString().equals(action))
			{
				json = fetchDBTableColumnNames(request, user);
			}
			else if (ApiAction.GET_SCHEMA_LIST.toString().equals(action))
			{
				json = getSchemaForPdc(request);
			}
			else if (ApiAction.GET_METADATA.toString().equals(action))
			{
				json = getMetadata(request);
			}
			else if (ApiAction.GET_TOP_25_RECORDS.toString().equals(action))
			{
				json = getTop25(request);
			}
			else if (ApiAction.GET_SQL_RESULT.toString().equals(action))
			{
				json = getSqlResult(request);
			}
			else if (ApiAction.COMPARE_SQL.toString().equals(action))
			{
				json = compareSql();
			}
			else
			{
				json = getErrorJSON("Unknown action");
			}

			// Logs the milliseconds spent in the helper together with the whole response JSON.
			Log.debug(getClass(), "DatabaseAPI Time=" + (System.currentTimeMillis()-ts) + " JSON=" + json);
		}
		catch (Exception e)
		{
			// Any exception, including a JSON parse or cast failure in the query actions, is
			// logged at debug level and replaced by the general localized error, so the caller
			// never receives the exception text.
			Log.debug(DatabaseAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}

		return json;
	}

	/**
	 * Requires direction and pdc_name; the account and user come from handleRequest and are passed
	 * on without checks.
	 */
	private String connectToSelectedDB(HashMap<String, String> request, String account, String currentUser)
	{
		String direction = request.get("direction");
		String connection_name = request.get("pdc_name");
		if (StringUtils.isEmpty(direction))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_MUST_SEL_TEMP"));
		if (StringUtils.isEmpty(connection_name))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_PDC"));
		
		return genericResponseToJson(DatabaseAPIService.getInstance().connectToSelectedDB(account, direction, connection_name, currentUser));
	}

	/**
	 * Passes schema_name as received, even when absent, and does no validation of its own.
	 */
	private String fetchDBTableNames(HashMap<String, String> request, String currentUser)
	{
		String schemaName = request.get("schema_name");
		return genericResponseToJson(DatabaseAPIService.getInstance().fetchDBTableNames(currentUser, schemaName));
	}

	/**
	 * Only table_name is required; schema_name is optional here and may reach the service as null.
	 */
	private String fetchDBTableColumnNames(HashMap<String, String> request, String currentUser)
	{
		String tableName = request.get("table_name");
		if (StringUtils.isEmpty(tableName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_A_DB_TABLE_FIRST"));
		
		String schemaName = request.get("schema_name");
		return genericResponseToJson(DatabaseAPIService.getInstance().fetchDBTableColumnNames(tableName, schemaName, currentUser));
	}

	/**
	 * Reads the account from account_name, not from the account parameter used by
	 * connectToSelectedDB, and checks account, pdc_name and direction in that order.
	 */
	private String getSchemaForPdc(HashMap<String, String> request)
	{
		String accountName = request.get("account_name");
		String pdcName = request.get("pdc_name");
		String direction = request.get("direction");
		if (StringUtils.isEmpty(accountName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ACCOUNT_NOT_FOUND"));
		if (StringUtils.isEmpty(pdcName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_PDC_NOT_FOUND"));
		if (StringUtils.isEmpty(direction))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_DIRECTION_NOT_FOUND"));
                
		return genericResponseToJson(DatabaseAPIService.getInstance().getSchema(accountName, pdcName, direction));
	}

	/**
	 * The schema comes from the "schema" parameter, unlike schema_name in the table and column
	 * lookups; sort is optional and is passed through, possibly null.
	 */
	private String getMetadata(HashMap<String, String> request)
	{
		String tableName = request.get("table_name");
		String sort = request.get("sort");
		String accountName = request.get("account_name");
		String pdcName = request.get("pdc_name");
		String direction = request.get("direction");
		String schemaName = request.get("schema");
		
		if (StringUtils.isEmpty(accountName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ACCOUNT_NOT_FOUND"));
		if (StringUtils.isEmpty(pdcName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_PDC_NOT_FOUND"));
		if (StringUtils.isEmpty(direction))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_DIRECTION_NOT_FOUND"));
		if (StringUtils.isEmpty(tableName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_A_DB_TABLE_FIRST"));
		if (StringUtils.isEmpty(schemaName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_A_DB_SCHEMA_FIRST"));

		return genericResponseToJson(DatabaseAPIService.getInstance().getMetadataForTable(accountName, pdcName, direction, tableName, schemaName, sort));
	}

	private String getTop25(HashMap<String, String> request)
	{
		String tableName = request.get("table_name");
		String encoding = request.get("encoding");
		String schema = request.get("schema");
		String accountName = request.get("account_name");
		String pdcName = request.get("pdc_name");
		String direction = request.get("direction");

		// The literal "System Default" is replaced by the JVM default charset name, for example
		// UTF-8 on a JVM started with that default. This happens before the emptiness check, so
		// that value always passes it.
		if ("System Default".equals(encoding))
			encoding = Charset.defaultCharset().name();
		
		if (StringUtils.isEmpty(accountName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ACCOUNT_NOT_FOUND"));
		if (StringUtils.isEmpty(pdcName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_PDC_NOT_FOUND"));
		if (StringUtils.isEmpty(direction))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_DIRECTION_NOT_FOUND"));
		if (StringUtils.isEmpty(tableName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_A_DB_TABLE_FIRST"));
		if (StringUtils.isEmpty(encoding))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENCODING_NOT_FOUND"));
		// DEFAULT_ENCODING passes the emptiness check above and is then handed to the service as
		// null.
		if (encoding.equals("DEFAULT_ENCODING"))
			encoding = null;
		if (StringUtils.isEmpty(schema))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_A_DB_SCHEMA_FIRST"));

		return genericResponseToJson(DatabaseAPIService.getInstance().getTop25RecordsList(accountName, pdcName, direction, schema, tableName, encoding));
	}

	/**
	 * The query text comes from uploaded data as a JSON object such as {"sqlQueryToRun":"select
	 * 1"}; every other input is a request parameter. Parsing runs before the parameter checks, so
	 * malformed upload data ends in the general error even when parameters are also missing.
	 */
	private String getSqlResult(HashMap<String, String> request) throws ParseException
	{

		String jsonData = getFileUploadData();
		if (StringUtils.isEmpty(jsonData))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_JSON_NOT_FOUND"));

		JSONParser parser = new JSONParser();
		// A top level that is not an object fails this cast, and a sqlQueryToRun that is not a
		// string fails the next one; both land in handleRequest's catch.
		JSONObject jsonObj = (JSONObject) parser.parse(jsonData);
		String sqlQueryToRun = (String) jsonObj.get("sqlQueryToRun");
		
		// Unlike getTop25, this encoding is passed on as received, with no mapping of "System
		// Default" or DEFAULT_ENCODING.
		String encoding = request.get("encoding");
		String schema = request.get("schema");
		String accountName = request.get("account_name");
		String pdcName = request.get("pdc_name");
		String direction = request.get("direction");
		
		if (StringUtils.isEmpty(accountName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ACCOUNT_NOT_FOUND"));
		if (StringUtils.isEmpty(pdcName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_PDC_NOT_FOUND"));
		if (StringUtils.isEmpty(direction))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_DIRECTION_NOT_FOUND"));
		if (StringUtils.isEmpty(sqlQueryToRun))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_QUERY_NOT_FOUND"));
		if (StringUtils.isEmpty(encoding))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENCODING_NOT_FOUND"));
		if (StringUtils.isEmpty(schema))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_A_DB_SCHEMA_FIRST"));

		return genericResponseToJson(DatabaseAPIService.getInstance().getSqlResultList(accountName, pdcName, direction,schema, encoding, sqlQueryToRun));

	}

	/**
	 * Expects uploaded JSON with non-empty templateSQL and editedSQL strings and passes both to
	 * the service for comparison; it reads no request parameters.
	 */
	private String compareSql() throws ParseException
	{

		String jsonData = getFileUploadData();
		if (StringUtils.isEmpty(jsonData))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_JSON_NOT_FOUND"));

		JSONParser parser = new JSONParser();
		JSONObject jsonObj = (JSONObject) parser.parse(jsonData);
		String templateSQL = (String) jsonObj.get("templateSQL");
		String editedSQL = (String) jsonObj.get("editedSQL");

		if (StringUtils.isEmpty(templateSQL))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_TEMPLATE_QUERY_NOT_FOUND"));
		if (StringUtils.isEmpty(editedSQL))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_EDITED_QUERY_NOT_FOUND"));

		return genericResponseToJson(DatabaseAPIService.getInstance().compareSqlResult(templateSQL, editedSQL));
	}

}
