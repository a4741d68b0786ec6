/*
 * Serves schedule and calendar requests for one user session. handleRequest rejects calls without
 * a session or an account, picks a branch by the action parameter and returns that branch's JSON
 * string. If no branch matches, it returns an empty string. Schedule reads and saves build a
 * relative directory from the account, the workflow group and a schedules folder, and pass the
 * name through isWithinAccount first. The account and user fields are set here and later read by
 * changeStatus and the calendar handlers, so those handlers depend on handleRequest running first.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.ScheduleAPIService;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ScheduleAPI extends BaseAPI {
	
	String action = "";
	/**
	 * Filled from the request by handleRequest on each call and read by the helper methods below.
	 */
	String account = "";
	String user = "";

	@Override
	public String handleRequest() {
		String json = "";
		
		String action = request.get("action");
		if(userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}
		
		this.account = request.get("account");
		this.user = request.get("user");
		
		if(StringUtils.isEmpty(this.account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		}
		
		String wfGroupName = request.get("workflow_group_name");
		String user = request.get("user");
		// For account acme and group orders this gives acme/orders/schedules; a missing group
		// becomes the text null through string concatenation.
		String path = this.account + File.separator + wfGroupName + File.separator + "schedules";
		
		String structOnly = request.get("structonly");
		// Structure-only is the default; only the value false, in any case, turns it off.
		boolean isStructOnly = true;
		if(structOnly != null && structOnly.equalsIgnoreCase("false")) {
			isStructOnly = false;
		}
		
		if(ApiAction.GET_SCHEDULE.toString().equals(action)) {
			String scheduleName = request.get("schedule_name");
			// Refuses names or group names that lead outside the schedules folder, for example a
			// schedule_name of ../../x.
			if(!isWithinAccount(this.account, path, scheduleName)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
			}
			json = getSchedule(user, path, scheduleName, isStructOnly);
			
			try {
				//Keep the Last session
				Preferences prefs = Preferences.of("/bridgegate/workbench/"+user+"/schedule");
				prefs.put("SCHEDULE", scheduleName);
				prefs.put("WORKFLOW_GROUP", wfGroupName);
			} catch (Exception e) {
				Log.exception(this.getClass(),e);
			}
		} else if(ApiAction.SAVE_SCHEDULE.toString().equals(action)) {
			String scheduleName = request.get("schedule_name");
			if(!isWithinAccount(this.account, path, scheduleName)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
			}
			CommonAPI ca = new CommonAPI();
			json = ca.saveTemplate( path, scheduleName, user, wfGroupName, action, request, userSession, getFileUploadData());
		} else if(ApiAction.DELETE_SCHEDULE.toString().equals(action)) {
			json = deleteSchedule(wfGroupName,account,user);
		} else if(ApiAction.CHANGE_SCHEDULE_STATUS.toString().equals(action)) {
			json = this.changeStatus(request);
		} else if(ApiAction.NEW_CALENDAR.toString().equals(action)){
			json= handleNewCalendar(request);
		} else if(ApiAction.EDIT_CALENDAR.toString().equals(action)){
			json= handleUpdateCalendar(request);
		}else if(ApiAction.DELETE_CALENDAR.toString().equals(action)){
			json= handleDeleteCalendar(request);
		} else if(ApiAction.GET_CALENDAR_LIST.toString().equals(action)){
			json= handleGetCalendarList(request);
		} else if(ApiAction.GET_SCHEDULES.toString().equals(action)) {
			json = getSchedules();
		}
		// A missing or unmatched action falls through every branch and returns the empty string
		// set at the start.
		return json;
		
		
	}

	/**
	 * All checks use normalized paths: the account must be a non-empty relative path that does not
	 * start with .., the directory must stay under it, and dir plus name must stay under the
	 * directory. Path.startsWith compares whole name elements, so acme2/x is not under acme.
	 * Example: dir acme/g/schedules with name ../../x normalizes to acme/x, which lies outside the
	 * base, so the result is false. An account of . normalizes to an empty path and is refused,
	 * and malformed path text counts as outside.
	 */
	private static boolean isWithinAccount(String account, String dir, String name) {
		try {
			Path accountDir = Paths.get(account).normalize();
			if(accountDir.isAbsolute() || accountDir.toString().isEmpty() || accountDir.startsWith("..")) {
				return false;
			}
			Path base = Paths.get(dir).normalize();
			if(!base.startsWith(accountDir)) {
				return false;
			}
			Path target = Paths.get(dir + File.separator + name).normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}

	String getSchedule(String user, String path, String scheduleName, boolean isStructOnly) {
		// Unsaved edits held in the session take priority over the stored copy, unless
		// ignore_unsaved is TRUE in any case.
		String json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path+File.separator+scheduleName));
		if (json == null || "TRUE".equalsIgnoreCase(request.get("ignore_unsaved"))){
			json = ScheduleAPIService.getInstance().getTemplateJSON(user, path+File.separator+scheduleName, isStructOnly);
		} 
		
		// If both sources return null, the result is a localized error naming the path that was
		// looked up.
		if(json == null) {
			json = getErrorJSON(LocalizedText.getLocalizedString("UNABLE_TO_LOCATE_TEMPLATE") + ": "+path+File.separator+scheduleName);
		}
		return json;
	}
	
	String deleteSchedule(String wfGroupName,String account,String user) {
		// Boolean.valueOf returns true only for the text true, in any case, so an absent or other
		// value means false.
		boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));	
		boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));	
		String scheduleName = request.get("schedule_name");
		GenericServiceResponse gsr =  ScheduleAPIService.getInstance().deleteSchedule(wfGroupName, scheduleName, account, user, isUserSpace, isServer, userSession,request.get("ext"));
		return this.genericResponseToJson(gsr);		
	}
	
	 /**
	  * Checks schedule_name, schedule_key and mode in that order and returns the error for the
	  * first one missing; request_ip is optional. User and account come from the fields rather
	  * than this map, and this API object is passed to the service.
	  */
	 public String changeStatus(HashMap<String,String> request) {
			String recordName = request.get("schedule_name");
			if(StringUtils.isEmpty(recordName)) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_SCH_NAME"));
			}
			
			String scheduleKey =request.get("schedule_key");
			if(StringUtils.isEmpty(scheduleKey)){
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_SCH_KEY"));
			}
			
			String mode = request.get("mode");
			if(StringUtils.isEmpty(mode)){
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_SCH_MODE"));
			}
			
			String requestIp =request.get("request_ip");
			
			return this.genericResponseToJson(ScheduleAPIService.getInstance().chngStatus(this.user, this.account, scheduleKey, recordName, requestIp, mode,this));
			
		}
	 
	  /**
	   * use of this API is to create a calendar .
	   */
	  private String handleNewCalendar(HashMap<String,String> request){
	    GenericServiceResponse result = null;
	    String calendarName = request.get("calendar_name");
	    String description = request.get("description");
	    String infinite=request.get("infinite");
	    this.getFileUploadData();
	    
	    if(StringUtils.isEmpty(calendarName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_CAL_NAME"));
		}
	    
	    // The uploaded body must parse as a JSON object. A parse error, a non-object body or any
	    // service exception is logged and reported as CAL_CREATION_FAILED.
	    try{
	    result =ScheduleAPIService.getInstance().newCal(account, user,calendarName,description,(JSONObject) new JSONParser().parse(getFileUploadData()),infinite); 
	    return this.genericResponseToJson(result);
	    }catch(Exception e){
	      Log.exception(this.getClass(),e);
	      return getErrorJSON(LocalizedText.getLocalizedString("CAL_CREATION_FAILED"));  
	    } 
	  }
	  
	  private String handleUpdateCalendar(HashMap<String,String> request){
	    GenericServiceResponse result = null;
	    String calendarName = request.get("calendar_name");
	    String description = request.get("description");
	    String infinite=request.get("infinite");
	    this.getFileUploadData();
	    
	    if(StringUtils.isEmpty(calendarName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_CAL_NAME"));
		}
	    
	    // Same contract as creation, except that failures are reported as CAL_UPDATE_FAILED.
	    try{
	    result =ScheduleAPIService.getInstance().updateCal(account, user,calendarName,description,(JSONObject) new JSONParser().parse(getFileUploadData()),infinite); 
	    return this.genericResponseToJson(result);
	    }catch(Exception e){
	      Log.exception(this.getClass(),e);
	      return getErrorJSON(LocalizedText.getLocalizedString("CAL_UPDATE_FAILED"));  
	    } 
	  }
	  
	  
	private String handleDeleteCalendar(HashMap<String, String> request) {
		GenericServiceResponse result = null;
		String calendarName = request.get("calendar_name");

		if (StringUtils.isEmpty(calendarName)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_CAL_NAME"));
		}
		try {
			result = ScheduleAPIService.getInstance().deleteCalendar(account,
					calendarName);
			return this.genericResponseToJson(result);
		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			return getErrorJSON(LocalizedText.getLocalizedString("CAL_DELETE_FAILED"));
		}
	}
	
	private String handleGetCalendarList(HashMap<String,String> request){
	  GenericServiceResponse result = null;
	  try{
	    result=ScheduleAPIService.getInstance().getCalendarList(account);
        return this.genericResponseToJson(result);
      }catch(Exception e){
        Log.exception(this.getClass(),e);
        return getErrorJSON(LocalizedText.getLocalizedString("CAL_LIST_FETCH_FAILED"));  
      } 
	}
	private String getSchedules() {
		// Reads account from the request again instead of the field, and takes the user from the
		// session.
		String account = request.get("account");
		if(StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		}
		GenericServiceResponse gr = ScheduleAPIService.getInstance().getSchedules(account,userSession.getUser());
		return genericResponseToJson(gr);
	}
}
