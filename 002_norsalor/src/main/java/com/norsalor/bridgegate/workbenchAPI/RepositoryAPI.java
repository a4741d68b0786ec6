/*
 * Serves workbench API calls for one user session. The calls cover predefined data connections,
 * account data keys, trading partners and their keys, tracking reports, data depots, and migration
 * from another server. handleRequest reads the "action" parameter from the inherited request map
 * and sends it to one handler per action. Each handler takes its inputs from the request map or
 * from the uploaded body (parsed as JSON or read as CSV text) and rejects missing inputs with
 * localized error JSON. Otherwise it calls a service singleton and most handlers turn the
 * resulting GenericServiceResponse into JSON with genericResponseToJson. A session must exist
 * before any handler runs, and exceptions thrown by handlers are caught in handleRequest.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.google.gson.Gson;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.AES;
import com.norsalor.bridgegate.workbenchAPI.service.BridgeGateService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.MigrationAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.RepositoryAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.ValidationAPIService;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Keeps no fields of its own: request, userSession and the JSON helpers used throughout are
 * inherited from BaseAPI, so every handler works only from the request currently held by this
 * instance.
 */
public class RepositoryAPI extends BaseAPI {
	
	/**
	 * Returns the response text for the requested action. Actions are matched either against
	 * literal strings or against ApiAction.toString(), and equals is always called on the
	 * constant, so a null action is safe and falls through to the "Unknown action" branch.
	 */
	@Override
	public String handleRequest() {
		String json = "";
		String action = request.get("action");
		
		// Checked before any dispatch because savePredefinedConnection and
		// saveTradingPartnerKeyDetails dereference userSession directly.
		if (userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}
		
		// account and user are plain request parameters read once for handlers that take them as
		// arguments; several handlers read account from the request again themselves, which gives
		// the same value.
		String account = request.get("account");
		String user = request.get("user");
		try {
			if ("get_accounts".equals(action)) {
				
				/*Get Accounts*/
				json = getAccounts();
				
			} else if (ApiAction.GET_PREDEFINED_CONNECTIONS_LIST.toString().equals(action)) {
				
				/*Get Predefined Connections list*/
				String direction = request.get("direction");
				String dataType = request.get("datatype");
				// Boolean.valueOf yields true only for "true" in any case, so a missing
				// get_details (defaulted to "false") and values such as "yes" or "1" all give
				// false.
				Boolean getAllDetails = Boolean.valueOf(request.getOrDefault("get_details","false"));
				json = getDataConnectionsListBy(account, dataType, direction,getAllDetails);
				
			} else if (ApiAction.GET_PREDEFINED_CONNECTION.toString().equals(action)) {
				/* get_predefined_connection */
				String direction = request.get("direction");			
				String pdcName = request.get("name");
				json = getPredefinedConnection(account, pdcName, direction, user);
				
			} else if (ApiAction.SAVE_PREDEFINED_CONNECTION.toString().equals(action)) {
				
				/* save_predefined_connection */
				json = savePredefinedConnection(account, request);
				
			} else if (ApiAction.DELETE_PREDEFINED_CONNECTION.toString().equals(action)) {
				/* delete_predefined_connection */
				String direction = request.get("direction"); 
				String pdcName = request.get("name");
				json = deletePredefinedConnection(account, pdcName, direction);
				
			} else if (ApiAction.TEST_PREDEFINED_CONNECTION.toString().equals(action)) {
				/* test_predefined_connection */
				json = testPredefinedConnection(request);
				
			} else if (ApiAction.GET_ACCOUNT_DATA_LIST.toString().equals(action)) {
				
				/* get_account_data_list */
				json = getErrorJSON("API Under Construction");
	
			} else if (ApiAction.GET_ACCOUNT_DATA.toString().equals(action)) {
				
				/* get_account_data */
				json = getAccountData(account);
				
			} else if (ApiAction.ADD_ACCOUNT_DATA.toString().equals(action)) {
				/* add_account_data */
				json = addAccountData(request, account, user);
				
			} else if (ApiAction.UPDATE_ACCOUNT_DATA.toString().equals(action)) {
				/* update_account_data */
				json = updateAccountData(request, account);
				
			} else if (ApiAction.DELETE_ACCOUNT_DATA.toString().equals(action)) {
				/* delete_account_data */
				json = deleteAccountData(request, account);
			} else if (ApiAction.MODIFY_ACCOUNT_DATA.toString().equals(action)) {
				/* modify_account_data */
				json = modifyAccountData(request, account, user);
			} else if (ApiAction.VERIFY_MIGRATION_LOGIN_DETAILS.toString().equals(action)) {
				/* verify_migration_login_details */
				json = verifyMigrationLoginDetails();
			} else if (ApiAction.MIGRATE_ACCOUNT_DATA_KEYS.toString().equals(action)) {
				/* migrate_account_data_keys */
				json = migrateAccountData(account);
			} else if ("get_trading_partner_key_values".equals(action)) {
				String tpName = request.get("tp_name");
				json = getTradingPartnerKeyValues(tpName, account);
				
			} else if ("get_trading_partner_details".equals(action)) {
				String tpName = request.get("tp_name");
				json = getTradingPartnerDetails(tpName, account);
				
			} else if ("get_trading_partner_keys".equals(action)) {
				/* get_trading_partner_keys */
				json = getTradingPartnerKeys();
				
			} else if ("create_trading_partner_keys".equals(action)) {
				String tpKeyName = request.get("tp_key_name");
				json = createTradingPartnerKey(tpKeyName, account);			
				
			} else if ("update_trading_partner_keys".equals(action)) {
				String newTPKey = request.get("new_tpkey");
				String oldTPKey = request.get("old_tpkey");
				json = updateTradingPartnerKey(newTPKey, oldTPKey, account);
				
			} else if ("delete_trading_partner_keys".equals(action)) {
				String tpKeyName = request.get("tp_key_name");
				json = deleteTradingPartnerKey(tpKeyName, account);			
				
			} else if ("get_trading_partners".equals(action)) {
				json = getTradingPartners(account);
				
			} else if ("create_trading_partner".equals(action)) {				
				String tpName = request.get("tp_name");
				json = createTradingPartner(tpName, account, user);		
				
			} else if ("rename_trading_partner".equals(action)) {
				String newPartner = request.get("new_tp_name");
				String oldPartner = request.get("old_tp_name");
				json = renameTradingPartner(newPartner, oldPartner, account);
				
			} else if ("delete_trading_partner".equals(action)) {
				String tpName = request.get("tp_name");
				json = deleteTradingPartner(tpName, account);
				
			} else if ("copy_trading_partner".equals(action)) {
				String newPartner = request.get("new_tp_name");
				String oldPartner = request.get("old_tp_name");
				json = copyTradingPartner(newPartner, oldPartner, account, user);
				
			} else if ("save_trading_partner_key_details".equals(action)) {
				json = saveTradingPartnerKeyDetails(account);
				
			} else if ("download_trading_partner_csv".equals(action)) {
				json = downloadTradingPartnerCSV(account);
				
			} else if ("upload_trading_partner_csv".equals(action)) {
				json = uploadTradingPartnerCSV(account, user);
				
			} else if (ApiAction.UPDATE_VALUE_FOR_SPECIFIC_TRADING_PARTNER.toString().equals(action)) {
				json = updateValueForSpecificTradingPartner(request);
				
			} else if(ApiAction.TRACKING_REPORT_AUTOMAPPING.toString().equals(action)) {
				json = trackingReportAutomapping();
				
			} else if ("get_tracking_reports".equals(action)) {
				/* get_tracking_report_list */
				json = getTrackingReports(account, user);
	
			} else if ("get_tracking_report_fields".equals(action)) {
				/* get_tracking_report_fields */
				String reportName = request.get("reportname");
				String statementType = request.get("statementtype");
				json = getTrackingReportFields(account, user, reportName, statementType); 
	
			}else if(ApiAction.CREATE_TRACKING_REPORT.toString().equals(action)) {
				/*Create Tracking report*/
				json = createTrackingReport();
			}else if(ApiAction.UPDATE_TRACKING_REPORT.toString().equals(action)) {
				/*Update Tracking report*/
				json = updateTrackingReport();
			}else if(ApiAction.DELETE_TRACKING_REPORT.toString().equals(action)) {
				/*Delete Tracking report*/
				json = deleteTrackingReport(user, account);
			}else if (ApiAction.GET_DATA_DEPOT_LIST.toString().equals(action)) {
	
				
				json = getDataDepotList();
	
			} else if (ApiAction.GET_DATA_DEPOT_FIELD_LIST.toString().equals(action)) {
				
				json = getDataDepotFields();
	
			} else if (ApiAction.ADD_DATA_DEPOT.toString().equals(action)) {
	
				json = addDataDepot(request,account);
				
			} else if (ApiAction.COPY_DATA_DEPOT.toString().equals(action)) {
	
				json = copyDataDepot(request,account);
				
			} else if (ApiAction.DELETE_DATA_DEPOT.toString().equals(action)) {
	
				json = deleteDataDepot(request,account);		
	
			} else if (ApiAction.ADD_DATA_DEPOT_FIELD.toString().equals(action)) {
	
				json = addDataDepotField(request,account);
	
			} else if (ApiAction.UPDATE_DATA_DEPOT_FIELD.toString().equals(action)) {
	
				json = updateDataDepotField(request,account);
	
			} else if (ApiAction.DELETE_DATA_DEPOT_FIELD.toString().equals(action)) {
	
				json = deleteDataDepotField(request,account);
				
			}else if (ApiAction.MIGRATE_DATA_DEPOT.toString().equals(action)) {
				/* migrate_data_depot */
				json = migrateDataDepot(account);
			} else if (ApiAction.MIGRATE_TRACKING_REPORT.toString().equals(action)) {
				/* migrate tracking_report */
				json = migrateTrackingReport(account);
			}else if (ApiAction.MIGRATE_TRADING_PARTNER.toString().equals(action)) {
				/* migrate trading_partner */
				json = migrateTradingPartner(account);
			} else {
				json = getErrorJSON("Unknown action");
			}
		} catch (Exception e) {
			// Any exception from a handler, such as an upload body that is not valid JSON or a
			// parsed value of the wrong type for a cast, is logged at debug level with the action
			// name and replaced by the localized general error, so the client never sees exception
			// text.
			Log.debug(RepositoryAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		
		return json;
	}
	
	/**
	 * The service receives the whole session rather than an account name, so the list depends on
	 * the session user and not on the account parameter.
	 */
	private String getAccounts() {
		return genericResponseToJson(RepositoryAPIService.getInstance().getAccounts(userSession));
	}
	
	/**
	 * Checks run in order: an empty name is rejected first, then the validation service checks the
	 * name within this account, and the depot is created only if both pass. Only a FAILED status
	 * counts as a rejection; any other status lets creation proceed.
	 */
	String addDataDepot(HashMap<String,String> request, String account) {
		
		String dataDepotName = request.get("data_depot_name");
		
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		}
			
		GenericServiceResponse validation = ValidationAPIService.getInstance().validateDataDepotName(account, dataDepotName);
		if (validation.getResponseStatus().equals(ResponseStatus.FAILED)) {
			return getErrorJSON(validation.getMsg());
		}
					
		return genericResponseToJson(RepositoryAPIService.getInstance().createDataDepot(account, dataDepotName)); 
	}
	
	/**
	 * Both names must be non-empty, source first, so a request missing both reports the source.
	 * Only the new name copy_data_depot_name goes through validateDataDepotName; the source name
	 * is only checked for being non-empty here.
	 */
	String copyDataDepot(HashMap<String,String> request, String account) {
		
		String dataDepotName = request.get("data_depot_name");
		String copyDataDepotName = request.get("copy_data_depot_name");
			
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		}
		
		if (StringUtils.isEmpty(copyDataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD_COPY"));
		}
		
		GenericServiceResponse validation = ValidationAPIService.getInstance().validateDataDepotName(account, copyDataDepotName);
		
		if (validation.getResponseStatus().equals(ResponseStatus.FAILED)) {
			return getErrorJSON(validation.getMsg());
		}
			
		return genericResponseToJson(RepositoryAPIService.getInstance().copyDataDepot(account, dataDepotName, copyDataDepotName));
	}
	
	/**
	 * Only emptiness of the depot name is checked before the service call.
	 */
	String deleteDataDepot(HashMap<String,String> request, String account) {
		
		String dataDepotName = request.get("data_depot_name");
		
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		}
	
		return genericResponseToJson(RepositoryAPIService.getInstance().deleteDataDepot(account, dataDepotName));
	}
	
	/**
	 * The three inputs are checked in the order depot name, field name, field type, so the first
	 * missing one decides the message. The field name is then validated within the named depot;
	 * the type string is passed on without checks here.
	 */
	String addDataDepotField(HashMap<String,String> request, String account) throws Exception {
		
		String dataDepotName = request.get("data_depot_name");
		String dataDepotFieldName = request.get("data_depot_field_name");
		String dataDepotFieldType = request.get("data_depot_field_type");
		
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		}
		
		if (StringUtils.isEmpty(dataDepotFieldName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ERR_EMPTY_DD_FIELD_NAME"));
		}
		
		if (StringUtils.isEmpty(dataDepotFieldType)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_FIELD_TYPE_FOR_DD"));
		}
		
		GenericServiceResponse validation = ValidationAPIService.getInstance().validateDataDepotFieldName(account, dataDepotName, dataDepotFieldName);
		if (validation.getResponseStatus().equals(ResponseStatus.FAILED)) {
			return getErrorJSON(validation.getMsg());
		}
	
		return genericResponseToJson(RepositoryAPIService.getInstance().createDataDepotField(account, dataDepotName, dataDepotFieldName, dataDepotFieldType));
	}
	
	/**
	 * All four inputs must be non-empty. Unlike addDataDepotField, the new field name is not
	 * passed through validateDataDepotFieldName here.
	 */
	String updateDataDepotField(HashMap<String,String> request, String account) throws Exception {
		
		String dataDepotName = request.get("data_depot_name");
		String dataDepotFieldName = request.get("data_depot_field_name");
		String dataDepotNewFieldName = request.get("data_depot_new_field_name");
		String dataDepotNewFieldType = request.get("data_depot_new_field_type");
			
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		}
		
		if (StringUtils.isEmpty(dataDepotFieldName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ERR_EMPTY_DD_FIELD_NAME"));
		}
		
		if (StringUtils.isEmpty(dataDepotNewFieldName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_FIELD_NAME_FOR_DD"));
		}
		
		if (StringUtils.isEmpty(dataDepotNewFieldType)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_FIELD_TYPE_FOR_DD"));
		}
			
		return genericResponseToJson(RepositoryAPIService.getInstance().updateDataDepotField(account, dataDepotName, dataDepotFieldName, dataDepotNewFieldName, dataDepotNewFieldType));
	}
	
	/**
	 * Depot name is checked before field name, so a request missing both gets the depot-name
	 * message.
	 */
	String deleteDataDepotField(HashMap<String,String> request, String account) throws Exception {
			
		String dataDepotName = request.get("data_depot_name");
		String dataDepotFieldName = request.get("data_depot_field_name");
	
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_DD"));
		}
		
		if (StringUtils.isEmpty(dataDepotFieldName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ERR_EMPTY_DD_FIELD_NAME"));
		}
			
		return genericResponseToJson(RepositoryAPIService.getInstance().deleteDataDepotField(account, dataDepotName, dataDepotFieldName));
	}
	
	/**
	 * Looks up a connection by account and name and answers {"pdc": map}. A null name gives "{}".
	 * A missing or empty direction, or "ALL", is treated as "OUT". In the else branch no lookup
	 * happens and preDefMap is still null, so the method returns null.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String getPredefindedConnections(String account, String pdcName, String direction) {
		JSONObject obj = new JSONObject();
		HashMap preDefMap=null;
        if (pdcName==null){
            return obj.toString();
        }

        if(direction==null || direction.length()==0 || "ALL".equals(direction)){
            direction="OUT";
        }
		if (BridgeGateController.serverMode!="C"){
        	BridgegatePersister bgp = BridgegatePersister.getInstance();
        	//If nothing is found in this direction, look in the opposite one
			preDefMap = bgp.getDataConnectionByAcctName_ConnName(account,pdcName,direction);
        	if (preDefMap==null || preDefMap.isEmpty()){
				// Only "OUT" flips to "IN"; every other direction retries with "OUT". For example,
				// "IN" with no match retries as "OUT", and if that also finds nothing the null or
				// empty map is still written under "pdc".
				if ("OUT".equals(direction)){
                	direction="IN";
            	}else{
            		direction="OUT";
            	}
				preDefMap = bgp.getDataConnectionByAcctName_ConnName(account,pdcName,direction);
			}
            obj.put("pdc", preDefMap);
            return obj.toString();
        }else{
            return preDefMap!=null?preDefMap.clone().toString():null;
        }
    }
	
	/**
	 * Reads account from the request itself instead of taking it as an argument; an empty account
	 * gives the localized "provide account" error.
	 */
	private String getTradingPartnerKeys() {
		
		// validate account
		String account = request.get("account");
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().getTradingPartnerKeys(account));
	}
	
	/**
	 * Builds {"tracking_reports": [{"name": ..., "type": ...}, ...]} from the persister's reports
	 * for the account; the user argument plays no part in the lookup. If the persister or the loop
	 * throws, the trace is printed and whatever was collected so far is returned, so the client
	 * gets an empty or partial list rather than an error.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getTrackingReports(String account, String user) {
		JSONObject obj = new JSONObject();
		List trackingReportList = new ArrayList();
		List<TrackingReport> trackingReports;
		try {
			trackingReports = TrackingReportsPersister.getInstance().getTrackingReports(account);
			for (int i = 0; i < trackingReports.size(); i++) {
				TrackingReport tr = trackingReports.get(i);
				HashMap map = new HashMap();
				map.put("name", tr.getName());
				map.put("type", tr.getType());
				trackingReportList.add(map);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		obj.put("tracking_reports", trackingReportList);
		return obj.toString();
	}
	
	@SuppressWarnings({ "unchecked" })
	private String getTrackingReportFields(String account, String userId, String reportName, String statementType) {
	
		String returnObj = "";
		try {
			// A probe report carrying only account and name is what the persister receives,
			// together with statementType, to find the stored report.
			TrackingReport trackingReport = new TrackingReport();
			trackingReport.setAccountName(account);
			trackingReport.setName(reportName);
			HashMap<String ,Object> trackingReportoMap = TrackingReportsPersister.getInstance().getTrackingReportByReportName(trackingReport,account, statementType);
			Gson gson = new Gson();
			// Gson renders the returned map directly; a null map becomes the text "null". On any
			// exception the method returns "" instead of error JSON.
			returnObj = gson.toJson(trackingReportoMap);
							
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return returnObj;
		
	}
	
	/**
	 * Reads account from the request; an empty account stops the call with the localized error
	 * before the service is reached.
	 */
	private String getDataDepotList() {
		
		// validate account
		String account = request.get("account");
		
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
	
		return genericResponseToJson(RepositoryAPIService.getInstance().getDataDepotList(account));
	}
	
	/**
	 * Account is checked before depot name, so a request missing both reports the missing account.
	 */
	private String getDataDepotFields() {
		
		// validate account
		String account = request.get("account");
		
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
	
		String dataDepotName = request.get("data_depot_name");
		
		if (StringUtils.isEmpty(dataDepotName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_DDN"));
		}
	
		return genericResponseToJson(RepositoryAPIService.getInstance().getDataDepotFields(account, dataDepotName));
	}
	
	/**
	 * An empty direction sets the error and skips the lookup; otherwise direction is upper-cased
	 * before the service call, so "in" becomes "IN". An empty or null result list is answered with
	 * the no-connection error, not with an empty array. dataType is passed on as received,
	 * possibly null.
	 */
	@SuppressWarnings("unchecked")
	private String getDataConnectionsListBy(String account, String dataType, String direction,Boolean getDetails) {
		
		String json = null;
		if (StringUtils.isEmpty(direction)) {
			json = getErrorJSON(LocalizedText.getLocalizedString("UN_KNOWN_DIRECTION"));
		}
		
		if (json==null) {
		
			ArrayList pdcList = BridgeGateService.getInstance().getDataConnectionsListBy(account, dataType, direction.toUpperCase(),getDetails);
	    	
	    	if(pdcList!=null && pdcList.size()>0)
	    	{ 
	    		JSONObject obj = new JSONObject();
	    		obj.put("predefined_connections", pdcList);
	    		json = obj.toJSONString();
	    	
	    	}else{
	    		json = getErrorJSON(LocalizedText.getLocalizedString("ERR_UNABLE_TO_SEND_AS2_NO_PDC_FOUND"));
	    	}
		}
		
		return json;
	}
	
	
	/**
	 * Name is checked before direction. A null response object gives "'name' not found".
	 * Exceptions, including a response object that is not a DataConnection, are caught here and
	 * become the general error without reaching handleRequest.
	 */
	private String getPredefinedConnection(String account, String pdcName, String direction, String user) {
		
		String json;
		
		if (StringUtils.isEmpty(pdcName)) {
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_PDC"));
			
		} else if (StringUtils.isEmpty(direction)) {			
			
			json = getErrorJSON(LocalizedText.getLocalizedString("UN_KNOWN_DIRECTION"));
	
		} else {
		
			try {
				
				GenericServiceResponse response = BridgeGateService.getInstance().getDataConnectionByPDCName(account, pdcName, direction.toUpperCase());
				
				if (response.getResponse()!=null) {
		        	DataConnection dc = (DataConnection)response.getResponse();
		        	// When the found connection has a PASSWORD property, it is replaced in place
		        	// with AES.newEncrypt of the stored value before serialization, so the client
		        	// receives that transformed value and not the stored one.
		        	if(!dc.getProps().isEmpty() && dc.getProps().containsKey("PASSWORD")){
                    	String decrypt = AES.newEncrypt((String)dc.getProps().get("PASSWORD"));
                    	dc.getProps().put("PASSWORD", decrypt);
                	}
		        	json = genericResponseToJson(response);		        	
		        	
		        } else {
		    		json = getErrorJSON("'"+pdcName+"' "+LocalizedText.getLocalizedString("ERR_NOT_FOUND"));    		    	
		        }
			
			} catch (Exception ex) {
				ex.printStackTrace();
				json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
			}
		}	
		
        return json;
	}
	
	/**
	 * Saves a connection from the uploaded JSON body. The name is URL-encoded with UTF-8, so "My
	 * PDC" is stored as "My+PDC", and a missing name becomes "", which validatePDCProperties then
	 * rejects. old_pdc_name is passed to the save as received.
	 */
	private String savePredefinedConnection(String account, HashMap<String, String> request) throws UnsupportedEncodingException {
		String direction = request.get("direction");
		String pdcName = request.get("name");
		pdcName = URLEncoder.encode(pdcName != null ? pdcName : "", "UTF-8");
		String oldPdcName = request.get("old_pdc_name");
		
		String props = getFileUploadData(); 
		String json = "";
		// The session user must resolve to a user with permissions; that user object also carries
		// the request IP into the save.
		User user = getUserWithPermissions(userSession.getUser());
		
		if (user==null) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
		}
		
		user.setIpAddressAction( request.get("request_ip") );
		
		try {
            Gson gson = new Gson();
            JSONParser parser = new JSONParser();
            JSONObject jsonProps  = (JSONObject) parser.parse(props);
            Map map = (Map) gson.fromJson(jsonProps.toString(), Map.class);
            // PASSWORD is passed through AES.newDecrypt and written into both the Gson map that
            // backs the DataConnection and the JSONObject that is URL-encoded for storage, so the
            // two copies agree.
            if(!map.isEmpty() && map.containsKey("PASSWORD")) {
            	String decrypt = AES.newDecrypt((String)map.get("PASSWORD"));
            	map.put("PASSWORD", decrypt);
            	jsonProps.put("PASSWORD", decrypt);
            } 	           
        	DataConnection dc = new DataConnection(pdcName,direction .toUpperCase(),map);
            
        	json = validatePDCProperties(dc);
        	// validatePDCProperties returns null when the connection may be saved; any other value
        	// is already error JSON and is returned unchanged.
        	if(json==null){
          		String encodedProps = RepositoryAPIService.getInstance().jsonToUrlEncoded(jsonProps);
          		GenericServiceResponse response = BridgeGateService.getInstance().saveDataConnection(account,dc,encodedProps,user, oldPdcName);
          		if (response.getResponseStatus() == ResponseStatus.SUCCESS) {					
          			// Pools for the account are cleared only after a successful save.
          			com.norsalor.bridgegate.SystemManager.getSystem().clearPredefinedPools(account);
          			json = getSuccessJSON(LocalizedText.getLocalizedString("BOX_DATA_CONNS_HAVE_BEEN_SAVED"));
          		} else {
          			// The service message is compared with the localized unique-name text to tell
          			// a duplicate name apart from other failures; every other failure is reported
          			// with the generic save-failure text.
          			if(response.getMsg().equals(LocalizedText.getLocalizedString("ERR_UNIQUE_NAME_FOR_PDC"))){
          				json = getErrorJSON(LocalizedText.getLocalizedString("ERR_UNIQUE_NAME_FOR_PDC"));
          			} else {
          				json = getErrorJSON(LocalizedText.getLocalizedString("FAIL_DATA_CONNS_HAVE_BEEN_SAVED"));
          			}
          		}
          	}
            
        } catch (Exception ex) {
            // Exceptions are printed and the method returns json as it stood: "" if parsing or
            // building failed, or null if the failure came after validation passed.
            ex.printStackTrace();
        }
		
		return json;
	}
	
	/**
	 * Tests connection settings from the uploaded JSON without saving them. PASSWORD is decrypted
	 * with AES.newDecrypt only when present, and the service also receives the raw request map.
	 * Parse errors propagate to handleRequest's general error.
	 */
	private String testPredefinedConnection(HashMap<String, String> request ) throws ParseException {
		String params = getFileUploadData(); 
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(params);
		if (jsonObj.get("PASSWORD") != null) {
			jsonObj.put("PASSWORD", AES.newDecrypt((String) jsonObj.get("PASSWORD")));
		}
		return genericResponseToJson(RepositoryAPIService.getInstance().testPDC(request, jsonObj));
	}
	
	/**
	 * The name is URL-encoded the same way as on save, so a connection saved as "My PDC" is
	 * deleted by matching "My+PDC"; the failure message shows the name as the client sent it.
	 * direction must be non-null, since toUpperCase is called on it without a check.
	 */
	private String deletePredefinedConnection(String account, String name, String direction) throws UnsupportedEncodingException {
		
		String pdcName = URLEncoder.encode(name != null ? name : "", "UTF-8");
		DataConnection dc = new DataConnection(pdcName);
		dc.setDirection(direction.toUpperCase());
		    	
    	String json = null;
    	
    	GenericServiceResponse response = BridgeGateService.getInstance().deleteDataConnection(account, dc);
    	if (response.getResponseStatus() == ResponseStatus.SUCCESS) {
    		json = getSuccessJSON(LocalizedText.getLocalizedString("SUCCESS_DELETING_PDC"));
    	} else {   		
    		json = getErrorJSON(LocalizedText.getLocalizedString("ERR_DELETING_PDC")+" \n '"+name+"' "+LocalizedText.getLocalizedString("ERR_NOT_FOUND"));    		    		
    	}
    	
		return json;
	}
	
	/**
	 * Returns null when the connection may be saved, otherwise error JSON for the first problem
	 * found, in this order: name, ADAPTER_TYPE, then for adapter type DATABASE (any case) JDBCURL,
	 * DATABASE_TYPE, PASSWORD, USERNAME. Property values are cast to CharSequence or String, so a
	 * non-string value such as a Gson number throws ClassCastException.
	 */
	private String validatePDCProperties(DataConnection dc) {
		String json = null;
		if(StringUtils.isEmpty(dc.getName())) {
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_PDC"));
			return json;
		}else if(StringUtils.isEmpty((CharSequence)dc.getProps().get("ADAPTER_TYPE"))){
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_TYPE_FOR_PDC"));
			return json;
		}else if(((String)dc.getProps().get("ADAPTER_TYPE")).equalsIgnoreCase("DATABASE")) {       		        		
			// Only one message is returned. A missing JDBCURL is merged into one newline-joined
			// message when DATABASE_TYPE is also missing; otherwise a later PASSWORD or USERNAME
			// message replaces it, and it survives to the end only when those three are all
			// present.
			if(StringUtils.isEmpty((CharSequence)dc.getProps().get("JDBCURL"))) {
				json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATABASE_JDBCURL_FOR_PDC"));   		    		
			} 		
			if(StringUtils.isEmpty((CharSequence)dc.getProps().get("DATABASE_TYPE"))) {       	
				if(json != null) {
					json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATABASE_JDBCURL_FOR_PDC") +"\n"+ LocalizedText.getLocalizedString("BOX_ENTER_DATABASE_TYPE_FOR_PDC"));
				} else {
					json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATABASE_TYPE_FOR_PDC"));
				}
				return json;
			}else if(StringUtils.isEmpty((CharSequence)dc.getProps().get("PASSWORD"))) {		
				json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATABASE_PASSWORD_FOR_PDC"));    		    		
				return json;
			}else if(StringUtils.isEmpty((CharSequence)dc.getProps().get("USERNAME"))) {    		    		
				json = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATABASE_USERNAME_FOR_PDC"));    		    		
				return json;
			}
		}
		return json;
	}
	
	/**
	 * The user argument does not reach the service; only account and the non-empty key name are
	 * passed, and no value is given at creation.
	 */
	String addAccountData(HashMap<String,String> request, String account, String user) {
		String keyName = request.get("name");			
		
		if (StringUtils.isEmpty(keyName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_KEY")); 
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().createAccountData(account, keyName));
	}
	
	/**
	 * Only the key name is required; value may be null or empty and is passed on as received.
	 */
	String updateAccountData(HashMap<String,String> request, String account) {
		String keyName = request.get("name");			
		
		if (StringUtils.isEmpty(keyName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_KEY"));
		}
		String keyValue = request.get("value");		
		
		return genericResponseToJson(RepositoryAPIService.getInstance().updateAccountData(account, keyName, keyValue));
	}
	
	/**
	 * An empty key name gives the "select a key to delete" message.
	 */
	String deleteAccountData(HashMap<String,String> request, String account) {
		String keyName = request.get("name");		
		
		if (StringUtils.isEmpty(keyName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_KEY_TO_DEL"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().deleteAccountData(account, keyName));
	}
	
	/**
	 * The account is passed without an emptiness check.
	 */
	String getAccountData(String account) {
		return genericResponseToJson(RepositoryAPIService.getInstance().getAccountData(account));
	}
	
	/**
	 * The parsed upload body, raw request map and this handler instance are all passed to the
	 * service, which decides what to change.
	 */
	String modifyAccountData(HashMap<String,String> request, String account, String user) throws ParseException {
		
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		
		return genericResponseToJson(RepositoryAPIService.getInstance().modifyAccountData(jsonObj, account, user, request, this));
	}
	
	/**
	 * Checks run in the order URL, username, password, so the first missing field picks the
	 * message. local_version is optional and may reach the service as null. Each value must be a
	 * JSON string, since a number would fail the cast and end in the general error.
	 */
	String verifyMigrationLoginDetails() throws ParseException{
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		String username = (String)jsonObj.get("username");
		String passwd = (String)jsonObj.get("password");
		String migrationUrl = (String)jsonObj.get("migration_url");		
		String localVersion = (String)jsonObj.get("local_version");
		if(StringUtils.isEmpty(migrationUrl)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_MALFORMED"));
		}
		if(StringUtils.isEmpty(username)) {
			return getErrorJSON(LocalizedText.getLocalizedString("FTP_CODE_332"));
		}
		if(StringUtils.isEmpty(passwd)) {
			return getErrorJSON(LocalizedText.getLocalizedString("FTP_CODE_331"));
		}
		
		return genericResponseToJson(MigrationAPIService.getInstance().verifyMigrationLoginDetails(migrationUrl, username, passwd, localVersion));	
	}
	
	/**
	 * is_overwrite defaults to "N" when absent or empty; any other supplied string is passed
	 * through unchanged. account_keys is read as a single string, so a JSON array there fails the
	 * cast.
	 */
	String migrateAccountData(String account) throws ParseException {
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		String is_overwrite = (String)jsonObj.get("is_overwrite");
		String account_keys = (String)jsonObj.get("account_keys");		
		String migrationUrl = (String)jsonObj.get("migration_url");
		
		if(StringUtils.isEmpty(migrationUrl)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_MALFORMED"));
		}
		if(StringUtils.isEmpty(account_keys)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_AK_NAME"));
		}
		if(StringUtils.isEmpty(is_overwrite)) {
			is_overwrite="N";
		}
		return genericResponseToJson(MigrationAPIService.getInstance().migrateAccountData(account, is_overwrite, account_keys,  migrationUrl));
	}
	
	/**
	 * Only emptiness of the new partner name is checked before the service call.
	 */
	private String createTradingPartner(String tpName, String account, String user) {
		if (StringUtils.isEmpty(tpName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NM_FOR_NEW_TRADE_PARTNER"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().createTradingPartner(tpName, account, user));
	}
	
	/**
	 * Both names are required, and a missing one of either gives the same rename message.
	 */
	private String renameTradingPartner(String newPartner, String oldPartner, String account) {
		if (StringUtils.isEmpty(newPartner) || StringUtils.isEmpty(oldPartner)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_KEY_TO_REN"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().renameTradingPartner(newPartner, oldPartner, account));
	}
	
	/**
	 * Only emptiness of the partner name is checked before the service deletes it for the account.
	 */
	private String deleteTradingPartner(String tpName, String account) {
		if (StringUtils.isEmpty(tpName)) {
			
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_SEL_KEY_TO_DEL"));
		}
 
		return genericResponseToJson(RepositoryAPIService.getInstance().deleteTradingPartner(tpName, account));
	}
	
	/**
	 * Both names are required. Names that differ only in case, such as "Acme" and "ACME", are
	 * rejected before the service is called.
	 */
	private String copyTradingPartner(String newPartner, String oldPartner, String account, String user) {		
				
		if (StringUtils.isEmpty(newPartner) ||  StringUtils.isEmpty(oldPartner)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NM_FOR_NEW_TRADE_PARTNER"));
		}
		
		if (newPartner.equalsIgnoreCase(oldPartner)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DIFF_NM_FOR_TRADE_PARTNER"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().copyTradingPartner(newPartner, oldPartner, account, user));		
	}
		
	/**
	 * Only emptiness of the key name is checked; it reuses the new-partner-name message.
	 */
	private String createTradingPartnerKey(String tpKeyName, String account) {
		
		if (StringUtils.isEmpty(tpKeyName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NM_FOR_NEW_TRADE_PARTNER"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().createTradingPartnerKey(tpKeyName, account));
	}
	
	/**
	 * Only the new key name is checked; oldTPKey may be null or empty when passed to the service.
	 */
	private String updateTradingPartnerKey(String newTPKey, String oldTPKey, String account) {
		
		if (StringUtils.isEmpty(newTPKey)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_KEY"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().renameTradingPartnerKey(newTPKey, oldTPKey, account));
	}
	
	/**
	 * An empty key name is rejected with the same message used when creating a key.
	 */
	private String deleteTradingPartnerKey(String tpKeyName, String account) {
		
		if (StringUtils.isEmpty(tpKeyName)) {			
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NM_FOR_NEW_TRADE_PARTNER"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().deleteTradingPartnerKey(tpKeyName, account));
	}
	
	/**
	 * The service's string is returned as it is rather than passed through genericResponseToJson,
	 * so the response format is whatever that call produces.
	 */
	private String downloadTradingPartnerCSV(String account) {
		
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		return RepositoryAPIService.getInstance().downloadTradingPartnerCSVContent(account);
	}
	
	/**
	 * Account, user and upload body are checked in that order; the raw upload body is taken as the
	 * CSV text.
	 */
	private String uploadTradingPartnerCSV(String account, String user) {
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		
		if (StringUtils.isEmpty(user)) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_MISSING_USER"));
		}
		
		String csvData = getFileUploadData();
		if (StringUtils.isEmpty(csvData)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_NO_FILE_UPLOADED"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().uploadTradingPartnerCSV(account, user, csvData));
	}
	
	/**
	 * Same flow as migrateAccountData, with data_depots as the required selection string; the
	 * current locale from Spring's LocaleContextHolder is also passed to the migration.
	 */
	String migrateDataDepot(String account) throws ParseException {
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		String is_overwrite = (String)jsonObj.get("is_overwrite");
		String migrationUrl = (String)jsonObj.get("migration_url");
		String data_depots = (String)jsonObj.get("data_depots");
		if(StringUtils.isEmpty(migrationUrl)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_MALFORMED"));
		}
		if(StringUtils.isEmpty(data_depots)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_DATA_DEPOT"));
		}
		if(StringUtils.isEmpty(is_overwrite)) {
			is_overwrite="N";
		}
		return genericResponseToJson(MigrationAPIService.getInstance().migrateDataDepot(account, is_overwrite, data_depots,  migrationUrl, LocaleContextHolder.getLocale()));
	}
	
	/**
	 * An empty account gives the localized "provide account" error before the service is called.
	 */
	private String getTradingPartners(String account) {
		
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().getTradingPartners(account));
	}
	
	/**
	 * Only the partner name is checked; the account parameter is passed on without a check.
	 */
	private String getTradingPartnerKeyValues(String tpName, String account) {
		
		if (StringUtils.isEmpty(tpName)) {			
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NM_FOR_NEW_TRADE_PARTNER"));		
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().getTradingPartnerKeyValues(tpName, account));
	}
	
	/**
	 * Same name check as getTradingPartnerKeyValues, with the detail lookup done by the service.
	 */
	private String getTradingPartnerDetails(String tpName, String account) {
		
		if (StringUtils.isEmpty(tpName)) {			
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NM_FOR_NEW_TRADE_PARTNER"));		
		}
		
		return genericResponseToJson(RepositoryAPIService.getInstance().getTradingPartnerDetails(tpName, account));
	}
	
	/**
	 * Same flow as migrateDataDepot, with tracking_report as the required selection string and
	 * is_overwrite defaulting to "N".
	 */
	String migrateTrackingReport(String account) throws ParseException {
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		String is_overwrite = (String)jsonObj.get("is_overwrite");
		String migrationUrl = (String)jsonObj.get("migration_url");
		String trackingReport = (String)jsonObj.get("tracking_report");
		if(StringUtils.isEmpty(migrationUrl)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_MALFORMED"));
		}
		if(StringUtils.isEmpty(trackingReport)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TRACKING_REPORT"));
		}
		if(StringUtils.isEmpty(is_overwrite)) {
			is_overwrite="N";
		}
		return genericResponseToJson(MigrationAPIService.getInstance().migrateTrackingReport(account, is_overwrite, trackingReport,  migrationUrl, LocaleContextHolder.getLocale()));
	}
    
    /**
     * The whole parsed body goes to the service; nothing is validated here, and a body that is not
     * a JSON object fails the cast and ends in the general error.
     */
    String createTrackingReport() throws ParseException {
    	String jsonData = getFileUploadData();
    	JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
        return genericResponseToJson(RepositoryAPIService.getInstance().createTrackingReport(jsonObj));
    }
    
    /**
     * Same as createTrackingReport: the parsed body is passed whole to the update call without
     * checks here.
     */
    String updateTrackingReport() throws ParseException {
    	String jsonData = getFileUploadData();
    	JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		return genericResponseToJson(RepositoryAPIService.getInstance().updateTrackingReport(jsonObj));
    }
	
	/**
	 * The parsed body carries the report selection; user and account are passed alongside it.
	 */
	String deleteTrackingReport(String user, String account) throws ParseException {
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		return genericResponseToJson(RepositoryAPIService.getInstance().deleteTrackingReport(jsonObj, user, account));
	}
	
	/**
	 * Expects a body shaped as {"data": {"trading_partner_key_details": [...]}}. A missing "data"
	 * object or a value of the wrong type throws inside the try, and the method then prints the
	 * trace and returns "" rather than error JSON.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String saveTradingPartnerKeyDetails(String account) {
		String props = getFileUploadData();
		String json = "";
		try {
			JSONParser parser = new JSONParser();
			JSONObject jsonProps  = (JSONObject) parser.parse(props);
			JSONArray tpDetails = (JSONArray) ((JSONObject)jsonProps.get("data")).get("trading_partner_key_details");
			return genericResponseToJson(RepositoryAPIService.getInstance().saveTradingPartnerKeyDetails(tpDetails, account,userSession.getUser(), userSession));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return json;		
	}
	
	/**
	 * Same flow as the other migrations, with trading_partner as the required selection string and
	 * is_overwrite defaulting to "N".
	 */
	String migrateTradingPartner(String account) throws ParseException {
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		String is_overwrite = (String)jsonObj.get("is_overwrite");
		String migrationUrl = (String)jsonObj.get("migration_url");
		String tradingPartner = (String)jsonObj.get("trading_partner");
		if(StringUtils.isEmpty(migrationUrl)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_MIGRATE_URL_MALFORMED"));
		}
		if(StringUtils.isEmpty(tradingPartner)) {
			return getErrorJSON(LocalizedText.getLocalizedString("ERR_TRADING_PARTNER"));
		}
		if(StringUtils.isEmpty(is_overwrite)) {
			is_overwrite="N";
		}
		return genericResponseToJson(MigrationAPIService.getInstance().migrateTradingPartner(account, is_overwrite, tradingPartner,  migrationUrl, LocaleContextHolder.getLocale()));
	}
	
	/**
	 * The body is parsed before the account check, so a malformed body yields the general error
	 * even when the account is missing.
	 */
	private String updateValueForSpecificTradingPartner(HashMap<String,String> request) throws ParseException {
		String jsonData = getFileUploadData();
		JSONParser parser = new JSONParser();
		JSONObject jsonObj  = (JSONObject) parser.parse(jsonData);
		String account = request.get("account");
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		return genericResponseToJson(RepositoryAPIService.getInstance().updateValueForSpecificTradingPartner(jsonObj, account));
	}
	
	/**
	 * The in and out template names, report name and statement type are passed on without checks;
	 * only account is required.
	 */
	private String trackingReportAutomapping() { 
		String user = request.get("user");
		String account = request.get("account");
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		String statementType = request.get("statement_type");		
		String selectedTrackingReportName = request.get("selected_tr_name");				
		String inTemplate = request.get("in_template");		//Name of that map, which is choosen by the user for inbound data mapping	
		String outTemplate = request.get("out_template");   //Name of that map, which is choosen by the user for outbound data mapping
		String templateName = request.get("template_name");
		String wfGroupName = request.get("wfg");
		
		//Path, where outbound maps are located  
		String path = account + File.separator + wfGroupName + File.separator + "outbound_templates"; 

		// The relative path is built as account, wfg, "outbound_templates" joined with the
		// platform separator, for example "acme/g1/outbound_templates" on Unix; a missing wfg puts
		// the text "null" in that segment.
		return genericResponseToJson(RepositoryAPIService.getInstance().trackingReportAutomapping(account, statementType, selectedTrackingReportName, inTemplate, outTemplate, path, templateName, user,userSession));
	}

}
