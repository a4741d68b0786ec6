/*
 * Serves service-related requests. handleRequest checks for a session and stores the request's
 * action, account and user in fields. It then dispatches by action to a helper that validates its
 * parameters and turns a ServiceAPIService result into JSON. The helpers read those fields, so
 * they rely on handleRequest having set them. Any exception, including the NullPointerException
 * from a missing action, is logged at debug level and answered with the general error; an
 * unmatched action returns an empty string.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.ServiceAPIService;
import com.norsalor.util.log.Log;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ServiceAPI extends BaseAPI {
	
	String action = "";
	String account = "";
	String user = "";

	@Override
	public String handleRequest() {
		String json = "";
		
		action = request.get("action");
		if(userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}
		
		account = request.get("account");
		user = request.get("user");
		try {
			if (action.equals(ApiAction.SERVICE_WORKFLOW_LIST.toString())) {
				json = getServiceWorkflowList(request);
			} else if (action.equals(ApiAction.SERVICE_ADAPTER_LIST.toString())) {
				json = getServiceAdapterList(request);
			} else if(action.equals(ApiAction.CHANGE_STATUS.toString())){
				json = this.changeStatus(request);
			} else if(action.equals(ApiAction.GET_SERVICES.toString())) {
				json = this.getServices();
			} else if(action.equals(ApiAction.GET_SERVICE_EXEC_HISTORY.toString())) {
				json = this.getExecutionHistory(request);
			} 
			return json;
			
		} catch(Exception e) {
			Log.debug(InboundAPI.class,action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		
		
		return json;
	}
	
	private String getServiceWorkflowList(HashMap<String,String> request) {

		String accountName = account;
		if(StringUtils.isEmpty(account)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		}
		
		
		ServiceAPIService srvcservice = ServiceAPIService.getInstance();
	    GenericServiceResponse result = srvcservice.getServiceWorkFlowList(account);
	    return this.genericResponseToJson(result);
		
	}

	@SuppressWarnings("unchecked")
	private String getServiceAdapterList(HashMap<String,String> request) {
		String accountName = account;
		if(StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		}
		// Defaults to true when absent; Boolean.parseBoolean gives false for any value other than
		// true, in any case.
		boolean topTree = Boolean.parseBoolean(request.getOrDefault("is_adapter", "true"));
		
		GenericServiceResponse result = ServiceAPIService.getInstance().populateWorkflowGroups(topTree,account);
		
		return this.genericResponseToJson(result);
	}
	
	 /**
	  * Checks wfg_name, wf_name and service_status in that order and returns the first missing
	  * one's error; request_ip is optional. User and account come from the fields set by
	  * handleRequest.
	  */
	 public String changeStatus(HashMap<String,String> request) {
			String wfgName = request.get("wfg_name");
			if(StringUtils.isEmpty(wfgName)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
			}
			
			String wfName = request.get("wf_name");
			if(StringUtils.isEmpty(wfName)){
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));
			}
			
			String serviceStatus = request.get("service_status");
			if(StringUtils.isEmpty(serviceStatus)){
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_SERVICE_STATUS"));
			}
			
			String requestIp =request.get("request_ip");
			
			return this.genericResponseToJson(ServiceAPIService.getInstance().chngStatus(this.user, this.account, wfgName, wfName, serviceStatus, requestIp,this));
			
		}
	 
	 private String getServices() {
		// Uses the account field, so an empty or absent account in the request gives the
		// account-name error.
		if(StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		}
		return this.genericResponseToJson(ServiceAPIService.getInstance().getServices(account)); 
	 }
	 
	 private String getExecutionHistory(HashMap<String,String> request) throws Exception{
			// An empty or absent rowcnt means 50 rows. A value that Integer.parseInt rejects, such
			// as 10x or a number beyond int range, returns PROVIDE_CORRECT_NUMBER. The count is
			// checked before the account, so a bad count is reported first, and zero or negative
			// counts are passed on unchanged.
			String rowcnt = request.get("rowcnt"); 
			int maxCnt = 0;
			if(StringUtils.isEmpty(rowcnt)) {
				maxCnt = 50;
			} else {
				try { 
				 maxCnt = Integer.parseInt(rowcnt);
				} catch(Exception e) {
					return getErrorJSON(LocalizedText.getLocalizedString("PROVIDE_CORRECT_NUMBER"));
				}
			}

			if(StringUtils.isEmpty(account)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
			}

		    String wfgName = request.get("wfg_name");
		    if(StringUtils.isEmpty(wfgName)) {
		    	return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
		  	  }

		    String wfName = request.get("wf_name");

		    if(StringUtils.isEmpty(wfName)) {
		    	return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));
		  	  }

		 
			
			return this.genericResponseToJson(ServiceAPIService.getInstance().getExecutionHistory(account,wfgName,wfName,maxCnt));
			
			
		}
	 
}
