/*
 * Answers workbench API requests about workflow groups and workflow templates, choosing the work
 * from the request's "action" value: reading, saving, copying, moving, renaming, deleting,
 * creating and deploying templates, and creating, renaming and deleting groups. handleRequest
 * first requires a user session and an account, then runs the branch for the action inside one
 * try/catch that turns any exception into a localized general error JSON. Parameters come from the
 * inherited request map and userSession. Templates can exist both in a per-user userspace area and
 * in the shared server area, and the is_userspace and is_server flags choose which copies an
 * operation touches. The move, rename, delete and deploy paths first look up the lock owner and
 * the caller's permissions before they act.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.WorkflowAPIService;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.bridgegate.workbenchRequest.WorkbenchRequestHandler;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Relies on members inherited from BaseAPI (request, userSession, maxUserData and the JSON, save
 * and remove helpers), so an instance only makes sense once those have been filled for the current
 * request.
 */
public class WorkflowAPI extends BaseAPI {

	/**
	 * Returns one JSON string per call; an action that matches no branch falls through every test
	 * and returns the empty string that json starts with.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String handleRequest() {
		
		String json = "";
		// wrapping main request with try/catch to ensure that any exceptions
		// gracefully pass on a message back to the user
		String action = request.get("action");

		// The session check runs before any parameter is read, so a request without a session gets
		// the user-required error even if it also lacks an account.
		if (userSession == null)
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));

		String account = request.get("account");
		// StringUtils.isEmpty treats both null and "" as empty, so a missing account rejects every
		// action here, including ones whose helpers never use the account.
		if (StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		
		// May be null; only some branches (session var names, createWF, session data) check it
		// themselves, the others pass it on as given.
		String wfGroupName = request.get("workflow_group_name");
		
		String user = request.get("user");

		
		String structOnly = request.get("structonly");
		// Defaults to true; only the text "false" in any letter case turns it off, so "no", "0" or
		// an absent parameter all keep structure-only mode.
		boolean isStructOnly = true;
		if( structOnly!=null && structOnly.equalsIgnoreCase("false") )
			 isStructOnly = false;
		try {

			if("get_workflows".equals(action)) {
				json = getWorkflows();  // WorkflowAPIService
			} else if ("get_workflow".equals(action)) {
				String workflowName = request.get("workflow_name");
				
				// If this lookup yields null, the next line throws and the outer catch returns the
				// general error instead of a specific message.
				Workflow wf = BridgeGateController.getInstance().getWorkflowForDebug(user, account, wfGroupName, workflowName);
				// maxUserData is multiplied by 1024, so it is counted in kilobytes; for example 64
				// gives a 65536-byte limit, the same limit used for result files below.
				json = new WorkFlowTemplateMaintenance(maxUserData*1024).getTemplateJSON(wf.getWfGroup(), wf, "DEBUG", "");

			} else if(ApiAction.GET_WORKFLOW_TEMPLATE.toString().equals(action)) {
				String path = account + File.separator + wfGroupName;

				String workflowName = request.get("workflow_name");
				// Unsaved edits held in the session, keyed by the normalized
				// account/group/workflow path, take precedence over the stored template.
				json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + workflowName));
				
				// Falls back to the stored template when nothing unsaved exists, or when
				// ignore_unsaved is "true" in any letter case, which discards the session copy for
				// this response only.
				if (json == null || "TRUE".equalsIgnoreCase(request.get("ignore_unsaved")))
					json = new WorkFlowTemplateMaintenance().getTemplate(user, path + File.separator + workflowName, isStructOnly, workflowName, wfGroupName, account);
				
				// The preference writes have their own try so a preference failure is only logged
				// and the template JSON already in json is still returned.
				try {
					// Per-user nodes remember the last opened template and group, and record that
					// the workflow panel was the last one used.
					Preferences prefs = Preferences.of("/bridgegate/workbench/" + user + "/workflow");
					
					prefs.put("WORKFLOW_TEMPLATE", workflowName);
					prefs.put("WORKFLOW_GROUP", wfGroupName);
					
					prefs = Preferences.of("/bridgegate/workbench/" + user + "/last_accessed");
					
					prefs.put("LAST_PANEL", "WORKFLOW");
				}
				catch (Exception e) {
					Log.exception(getClass(), e);
				}
				
			} else if ("get_workflow_results".equals(action)) {
				DebugSession dsess = userSession.getDebugSession();

				String location = request.get("location");
				// Only the presence of fulldownload matters; any value, even "false", turns on a
				// full read with no size cap.
				boolean download = request.get("fulldownload") != null;

				// Without a location the last outbound JSON of the testing session is returned
				// directly; if location is null and there is no outbound JSON, new File(null)
				// throws and the outer catch returns the general error.
				if (location == null && dsess.testingSession.outboundJson != null) {
					json = dsess.testingSession.outboundJson.toString();
					return json;
				}

				File file = new File(location);
				
				if (file.exists()) {
					String data = "";
					
					// Truncates only when a full download was not asked for and the file exceeds
					// the limit; with maxUserData 100 the limit is 102400 bytes, so a 150000-byte
					// file sends its first 102400 bytes plus a notice.
					if (!download && file.length() > (maxUserData * 1024)) {
						byte[] bytes = new byte[maxUserData * 1024];
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
							// Reads from the start of the file into the fixed-size buffer; the
							// finally block closes the stream even when the read throws.
							fis.read(bytes);
						}
						finally {
							if (fis != null)
								fis.close();
						}
						
						// The notice is two localized messages, each preceded by a blank line, the
						// second with maxUserData put into its placeholder to tell the user the
						// current limit.
						String resultData = "\r\n\r\n" + LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY_TBW");
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY_HOW_TO_MODIFY_SEND_DATA"));
						dt.setNextPlaceHolder("" + maxUserData);
						resultData += "\r\n\r\n" + dt.getText();
						
						// The raw leading bytes and the UTF-8 notice are joined and then Base64
						// encoded, so binary file content survives inside the JSON text.
						byte[] resB = Bytes.concat(bytes, resultData.getBytes(StandardCharsets.UTF_8));
						
						data = Base64.encodeBase64String(resB);
					}
					else {
						// Small files, or any file when fulldownload is present, are read whole
						// into memory before encoding.
						data = Base64.encodeBase64String(Files.readAllBytes(file.toPath()));
					}
					
					// The reply is built by hand with the file type first and the Base64 data
					// second, instead of through a JSON object.
					StringBuilder jsonS = new StringBuilder();
					jsonS.append("{");
					jsonS.append(jsonName("file_type", FileUtil.getFileTypeFromTika(file), true));
					jsonS.append(jsonName("data", data));
					jsonS.append("}");
					json = jsonS.toString();
				}
				else {
					// A missing file gives a fixed, non-localized reply with file_type "Unknown"
					// and an error field, not the getErrorJSON form.
					json = "{ \"file_type\": \"Unknown\",\"error\":\"Unable to locate file.\"}";
				}
			} else if ("new_workflow_group".equals(action)) {
				// Reads the same parameter as wfGroupName; create validates and normalizes it
				// before any directory is made.
				String wfgName = request.get("workflow_group_name");
				
				json = create(wfgName, account);
			} else if ("delete_workflow_group".equals(action)) {
				// Boolean.valueOf is true only for "true" in any letter case; the "false" default
				// covers an absent flag.
				boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
				boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
				json = delete(wfGroupName, account, user, isUserSpace, isServer);
			} else if ("rename_workflow_group".equals(action)) {
				String destWFGName = request.get("new_workflow_group_name");
				// The new name comes from new_workflow_group_name; rename validates it, while the
				// old name is used as sent.
				json = rename(wfGroupName, destWFGName, account);
			} else if (ApiAction.SAVE_WORKFLOW_TEMPLATE.toString().equals(action)) {
				StringBuilder path = new StringBuilder().append(account).append(File.separator).append(wfGroupName);
				String workflow_name = request.get("workflow_name");
				// Saving is delegated to CommonAPI together with the uploaded template content
				// from getFileUploadData and the full request map.
				json = new CommonAPI().saveTemplate(path.toString(), workflow_name, user, wfGroupName, action, request, userSession, getFileUploadData());
			} else if(ApiAction.GET_SESSION_VAR_NAMES.toString().equals(action)) {
				// Returns the variable names of one workflow, including names only present in
				// unsaved session edits.
				json = getSessionVarNames(request, account, wfGroupName);
			} else if(ApiAction.COPY_WORKFLOW_TEMPLATE.toString().equals(action)) { // called for all copy operations - userspace, server, userspace/server
					// the default value if not passed for is_userspace and is_server is false
					boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
					// Copy and move both go through copyTemplate with the same account as source
					// and destination; they differ only in the twelfth argument, false here and
					// true in the move branch.
					boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
					String sourceWFGName = request.get("source_workflow_group_name");
					String destinationWFGName = request.get("destination_workflow_group_name");
					String is_overwrite = request.get("is_overwrite");
					String sourceWorkflowName = request.get("source_workflow_name");
					String destWorkflowName = request.get("destination_workflow_name");
					json = genericResponseToJson(TemplateUtilsAPIService.getInstance().copyTemplate(sourceWFGName, destinationWFGName, sourceWorkflowName, destWorkflowName, account, account, is_overwrite, user, false, isUserSpace, isServer, false, userSession, request, true)); 
			} else if(ApiAction.MOVE_WORKFLOW_TEMPLATE.toString().equals(action)) { 
				boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
				boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
				String sourceWFGName = request.get("source_workflow_group_name");
				String destinationWFGName = request.get("destination_workflow_group_name");
				String is_overwrite = request.get("is_overwrite");
				String sourceWorkflowName = request.get("source_workflow_name");
				String destWorkflowName = request.get("destination_workflow_name");
				
				// When both locations are requested, a lock or permission refusal on the server
				// side does not fail the request; the move is retried on userspace only and a
				// warning is added to the success message.
				if (isUserSpace && isServer) {
					// The lock lookup uses "/" separators regardless of platform, while other
					// paths in this class use File.separator.
					String serverPath = account + "/" + sourceWFGName + "/" + sourceWorkflowName;
					String lockedBy = getLockedByUser(serverPath);
					// A null user means the caller could not be found, which ends the request
					// before any permission check.
					User currentUser = getUserWithPermissions(user);
					
					
					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}
					
					if (!PermissionUtils.canMoveTemplate(currentUser, lockedBy, user, true)) {
						String errorMessage = PermissionUtils.getMoveErrorMessage(lockedBy, sourceWorkflowName);
						Log.debug(WorkflowAPI.class, "Server move blocked due to permissions: " + errorMessage + ". Proceeding with userspace operation only.");
						// Proceed with userspace operation only
						HashMap<String, String> userspaceRequest = new HashMap<>(request);
						userspaceRequest.put("is_userspace", "true");
						userspaceRequest.put("is_server", "false");
						
						// Same call as the final move below but with isUserSpace true, isServer
						// false and the move flag true.
						GenericServiceResponse userspaceResponse = TemplateUtilsAPIService.getInstance().copyTemplate(sourceWFGName, destinationWFGName, sourceWorkflowName, destWorkflowName, account, account, is_overwrite, user, false, true, false, true, userSession, userspaceRequest, true);
						
						// On success the warning text carries the permission message in its
						// placeholder and workflow_name holds the destination name; any other
						// status is passed back unchanged.
						if (userspaceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_MOVE_COMPLETE_USERSPACE_WITH_WARNING"));
							dt.setNextPlaceHolder(errorMessage);
							JSONObject msg = new JSONObject();
							msg.put("workflow_name", destWorkflowName);
							return genericResponseToJson(new GenericServiceResponse(dt.getText(), msg, ResponseStatus.SUCCESS));
						} else {
							return genericResponseToJson(userspaceResponse);
						}
					}
				} else if (isServer) {
					String serverPath = account + "/" + sourceWFGName + "/" + sourceWorkflowName;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);
					
					
					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}
					
					if (!PermissionUtils.canMoveTemplate(currentUser, lockedBy, user, true)) {
						String errorMessage = PermissionUtils.getMoveErrorMessage(lockedBy, sourceWorkflowName);
						return getErrorJSON(errorMessage);
					}
				}
				
				// Reached for userspace-only moves, for moves where the server check passed, and
				// when neither flag is set, in which case the flags are passed to the service as
				// false.
				json = genericResponseToJson(TemplateUtilsAPIService.getInstance().copyTemplate(sourceWFGName, destinationWFGName, sourceWorkflowName, destWorkflowName, account, account, is_overwrite, user, false, isUserSpace, isServer, true, userSession, request, true)); 	
			} else if(ApiAction.RENAME_WORKFLOW_TEMPLATE.toString().equals(action)) {  // use isOverwrite
				boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
				boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
				String workflowName = request.get("workflow_name");
				String newWorkflowName = request.get("workflow_rename");
				String is_overwrite = request.get("is_overwrite");
				
				// Mirrors the move branch: with both locations requested, a refused server rename
				// falls back to renaming the userspace copy only.
				if (isUserSpace && isServer) {
					String serverPath = account + "/" + wfGroupName + "/" + workflowName;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);
					
					
					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}
					
					if (!PermissionUtils.canRenameTemplate(currentUser, lockedBy, user, true)) {
						String errorMessage = PermissionUtils.getRenameErrorMessage(lockedBy, workflowName);
						Log.debug(WorkflowAPI.class, "Server rename blocked due to permissions: " + errorMessage + ". Proceeding with userspace operation only.");
						// Proceed with userspace operation only
						HashMap<String, String> userspaceRequest = new HashMap<>(request);
						userspaceRequest.put("is_userspace", "true");
						userspaceRequest.put("is_server", "false");
						
						// Argument order differs from copyTemplate: group, old name, new name,
						// account, user, then the false/true/false flags, and is_overwrite near
						// the end.
						GenericServiceResponse userspaceResponse = TemplateUtilsAPIService.getInstance().renameTemplate(wfGroupName, workflowName, newWorkflowName, account, user, false, true, false, userSession, userspaceRequest, is_overwrite, true);
						
						if (userspaceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
							DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_RENAME_COMPLETE_USERSPACE_WITH_WARNING"));
							dt.setNextPlaceHolder(errorMessage);
							JSONObject msg = new JSONObject();
							// workflow_name carries the new name so the client can reopen the
							// renamed template.
							msg.put("workflow_name", newWorkflowName);
							return genericResponseToJson(new GenericServiceResponse(dt.getText(), msg, ResponseStatus.SUCCESS));
						} else {
							return genericResponseToJson(userspaceResponse);
						}
					}
				} else if (isServer) {
					String serverPath = account + "/" + wfGroupName + "/" + workflowName;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);
					
					
					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}
					
					if (!PermissionUtils.canRenameTemplate(currentUser, lockedBy, user, true)) {
						String errorMessage = PermissionUtils.getRenameErrorMessage(lockedBy, workflowName);
						return getErrorJSON(errorMessage);
					}
				}
				
				// Runs with the caller's original flags and request once any server-side check has
				// passed.
				json = genericResponseToJson(TemplateUtilsAPIService.getInstance().renameTemplate(wfGroupName, workflowName, newWorkflowName, account, user, false, isUserSpace, isServer,userSession, request, is_overwrite, true));
			}  else if (ApiAction.DELETE_WORKFLOW_TEMPLATE.toString().equals(action)) {
				// Boolean.parseBoolean returns false for null, so an absent flag behaves like
				// "false", the same result the getOrDefault calls give elsewhere.
				boolean isUserSpace = Boolean.parseBoolean(request.get("is_userspace"));
				boolean isServer = Boolean.parseBoolean(request.get("is_server"));
				String workflowName = request.get("workflow_name");
				String ext = request.get("ext");
				
				// Check if file is locked by another user
				String serverPath = account + "/" + wfGroupName + "/" + workflowName;
				String lockedBy = getLockedByUser(serverPath);
				User currentUser = getUserWithPermissions(user);
				
				
				// Check if user exists
				if (currentUser == null) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
				}
				
				// Check permissions
				if (!PermissionUtils.canDeleteTemplate(currentUser, lockedBy, user)) {
					String errorMessage = PermissionUtils.getDeleteErrorMessage(lockedBy, workflowName);
					return getErrorJSON(errorMessage);
				}
				
				// The ext parameter chooses the file extension, with .json used when it is empty.
				json = deleteWorkflowTemplate(wfGroupName, workflowName, account, user, isUserSpace, isServer, ext);
			} else if(ApiAction.CREATE_WORKFLOW_TEMPLATE.toString().equals(action)) {
				// createWF reads and validates its own parameters from the request.
				json = createWF(request);
			} else if(ApiAction.STANDARD_ERROR_TEMPLATES.toString().equals(action)) {
				// Returns the standard error templates from the service without using any request
				// parameter.
				json = getStandardErrorTemp();
			} else if(ApiAction.GET_WSDL_COMBOS.toString().equals(action)) {
				json = getWSDLCombos();
			} else if(ApiAction.GET_SESSION_DATA.toString().equals(action)) {
				json = getSessionData();
			} else if(ApiAction.GET_WORKFLOW_DIFF.toString().equals(action)) {
				// this is a kind of special case, because there is a parameter called
				// html_only, that basically dictates if we want just html back or an entire
				// json object
				String workflowName = request.get("workflow_name");
				// Defaults to true, so unless html_only is sent as something other than "true" the
				// raw diff HTML string is returned instead of the JSON wrapper.
				boolean htmlOnly = Boolean.valueOf(request.getOrDefault("html_only", "true"));
				if (StringUtils.isEmpty(workflowName))
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));

				GenericServiceResponse res = WorkflowAPIService.getInstance().getWorkflowDiffHtml(account, wfGroupName, workflowName, user, userSession);
				
				if (htmlOnly) {
					// The cast assumes the service response is a String; any other type throws and
					// the outer catch returns the general error.
					json = (String) res.getResponse();
				}
				else {
					json = genericResponseToJson(res);
				}
			} else if(ApiAction.DEPLOY_WORKFLOW_TEMPLATE_TO_SERVER.toString().equals(action)) {
				String workflowName = request.get("workflow_name");
				
				if (!StringUtils.isEmpty(workflowName)) {
					String comment = request.get("comment");
					// An empty or absent comment is replaced by the fixed text "Deploy to Server"
					// for the server save.
					if(StringUtils.isEmpty(comment))
						comment = "Deploy to Server";
					json = deployToServer(account, wfGroupName, workflowName, user, comment);
				} else {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));
				}
			}
			
		} catch (Exception e) {
			// Only the action and the exception message are logged at debug level; the client gets
			// the generic localized error, not the exception detail.
			Log.debug(WorkflowAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}

		return json;
	}
	/**
	 * Validates the name first, then normalizes it to lower case with trimmed ends and single
	 * spaces, so "  My   Group " becomes "my group" on disk.
	 */
	private String create(String wfgName, String accountName) {
		
		JSONObject obj = isValidName(wfgName, accountName);
		
		//If not a valid name
		if(!((Boolean)obj.get("isValidName"))) {
			// The message is already an error JSON string built by isValidName, so it is returned
			// as the reply directly.
			return (String) obj.get("message");
		}
		
		//Creating new wf group 
		BridgeGateController bc = BridgeGateController.getInstance();
		// adding formatter to remove leading & trailing spaces and converting all whitespace to single space
		wfgName = wfgName.toLowerCase().trim().replaceAll("\\s+", " ");
               
		
		// Creates the group directory under the account root, followed by its inbound_templates,
		// outbound_templates and schedules subdirectories.
		File directoryName = new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName);
		directoryName.mkdirs();

		directoryName = new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName + File.separator + "inbound_templates");
		directoryName.mkdirs();
                
		
		directoryName = new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName + File.separator + "outbound_templates");
		directoryName.mkdirs();

		directoryName = new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName + File.separator + "schedules");
		directoryName.mkdirs();

		// Refreshing the controller's group map makes the new group visible to later lookups.
		bc.refreshWfGroupMap();

		JSONObject msg = getResponseJSON("SUCCESS", LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_CREATE"));
		// workflow_name carries the normalized group name so the client learns the name actually
		// stored.
		msg.put("workflow_name", wfgName);
		return msg.toJSONString();
	}
	
	/**
	 * Each requested location is handled separately; the reply reports which of the two succeeded.
	 */
	private String delete(String wfgName, String accountName, String user, boolean isUserSpace, boolean isServer) {
		boolean isDeletedFromUserSpace = false;
		boolean isDeletedFromServer = false;

		try {
			if (isServer) {
			String serverPath = accountName + File.separator + wfgName	;
				// Whether the server copy was removed comes from deleteOnServer's result; the map
				// refresh and schedule check after it run whatever that result is.
				isDeletedFromServer = deleteOnServer(serverPath, accountName, user);
				BridgeGateController.getInstance().refreshWfGroupMap();
				SystemManager.getSystem().checkDisabledSchedules();
			}
			
			if (isUserSpace) {
				String userSpacePath = accountName + File.separator + wfgName;
				removeDirectoryFromUserSpace(userSpacePath, userSession);
				// Userspace deletion counts as done once removeDirectoryFromUserSpace returns
				// without throwing.
				isDeletedFromUserSpace = true;  // Mark as deleted once the directory was removed
			}

			String msg;
			
			// Neither location removed, as when both flags are false, gives an error built from
			// the quoted group name and the BOX_MSG_WORKFLOW_EXISTS text; the other three cases
			// pick a success message for both, userspace only or server only.
			if (!isDeletedFromUserSpace && !isDeletedFromServer) {
				msg = getErrorJSON("'" + wfgName + "' " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS"));
			} else if (isDeletedFromUserSpace && isDeletedFromServer) {
				msg = getSuccessJSON(LocalizedText.getLocalizedString("BOX_MSG_WFG_DELETE_SUCCESS"));
			}else if (isDeletedFromUserSpace) {
				msg = getSuccessJSON(LocalizedText.getLocalizedString("BOX_MSG_WFG_DELETE_SUCCESS_USERSPACE"));
			} else {
				msg = getSuccessJSON(LocalizedText.getLocalizedString("BOX_MSG_WFG_DELETE_SUCCESS_SERVER"));
			}

			return msg;
		} catch (Exception e) {
			Log.debug(WorkbenchRequestHandler.class, "Delete Workflow Group Exception: " + e.getMessage());
			String msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_DELETE_ERROR"));
		                                                
			return msg;
		}            
	}
	
	/**
	 * The destination name is validated and normalized like a new group; the old name is used as
	 * sent, and the server and userspace directories are each moved only if they exist.
	 */
	private String rename(String wfgName, String destWFGName, String accountName) {
		
		BridgeGateController bc = BridgeGateController.getInstance();
		
		JSONObject obj = isValidName(destWFGName, accountName);
		
		//If not a valid name
		if(!((Boolean)obj.get("isValidName"))) {
			return ((String)obj.get("message"));
		}
		
		try {
			// adding formatter to remove leading & trailing spaces and converting all whitespace to single space
			destWFGName = destWFGName.toLowerCase().trim().replaceAll("\\s+", " ");
			
			File directoryName = new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName);
			File destinationName =  new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + destWFGName);
			// isExist ends true if either the server or the userspace directory was found, and
			// false only when neither exists.
			boolean isExist = true;
			if(!directoryName.exists()) {
				isExist = false;
			}else {
				Path source = Paths.get(directoryName.getAbsolutePath());
				// resolveSibling with an absolute path returns that path, so the target is exactly
				// destinationName; Files.move without options throws if the target exists, which
				// lands in the catch below.
				Files.move(source,source.resolveSibling(destinationName.getAbsolutePath()));
			}
			
			// The userspace copy lives under the session user's root directory in
			// accounts/<account>/<group>.
			String userSpaceBase = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts/" + accountName + File.separator + wfgName;
			File fromPath = new File(userSpaceBase);
			if(fromPath.exists()) {
				isExist = true;
				File toPath = new File(BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts/" + accountName + File.separator + destWFGName);
				fromPath.renameTo(toPath);
			}
			
			// Neither copy existed, so the reply is an error with the quoted old name and no
			// refresh is done.
			if (!isExist){
				JSONObject msg = getResponseJSON("ERROR", "'" + wfgName + "' " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS"));
                                  
		        	 
				return msg.toJSONString();
			}
			
		} catch (Exception e) {
			// Any failure during the moves returns the rename error; the group map is then not
			// refreshed.
			Log.debug(WorkbenchRequestHandler.class, "Rename Workflow Group Exception :   " + e.getMessage());
			JSONObject msg = getResponseJSON("ERROR", LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_RENAME_ERROR"));
        	 
			return msg.toJSONString();
		}
		
		// Refresh and schedule check run only after a rename where at least one copy was found.
		bc.refreshWfGroupMap();
		SystemManager.getSystem().checkDisabledSchedules();
		
		JSONObject msg = getResponseJSON("SUCCESS", LocalizedText.getLocalizedString("WIZ_RENAME_WF_GROUP_2_MESSAGE_A"));
		msg.put("workflow_name", destWFGName);

		return msg.toJSONString();
	}

	/**
	 * Returns a JSONObject whose isValidName is a Boolean and, when false, whose message holds an
	 * error JSON string; the checks run in order and each failure overwrites the message, so the
	 * last failing check is the one reported.
	 */
	@SuppressWarnings("unchecked")
	private JSONObject isValidName(String wfgName, String accountName) {
		JSONObject obj = new JSONObject();
		boolean isValid = true;
		String msg = "";
		// adding formatter to remove leading & trailing spaces and converting all whitespace to single space
		if(wfgName == null || wfgName.trim().length() == 0) {
			msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_NEW_WF_GROUP"));
			isValid = false;
		} else {
			// Only trims and collapses whitespace; lower-casing is left to the callers.
			wfgName = wfgName.trim().replaceAll("\\s+", " ");
		}
		
		
		//Name length cannot have > 50 characters
		if(wfgName.length() > 50) {
			msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_MAX_LENGTH_FOR_NAME_IS"));
			isValid = false;
		}
		
		
		if(!FileUtil.validateFileName(wfgName)){
			msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_WF_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
			isValid = false;
		}
		
		// A single quote is rejected on its own check, with the same message as the file-name
		// check.
		if(wfgName.indexOf("\'") > -1){
			msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_WF_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
			isValid = false;
		}
				
		//No duplicate wf group name
		BridgeGateController bc = BridgeGateController.getInstance();
		// The duplicate check looks only at the server-side account directory, using the trimmed
		// name as it stands after the earlier steps.
		File directoryName = new File(bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName);
        if(directoryName.exists()) {
        	msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_NAME_ALREADY_EXISTS"));
			isValid = false;
        }
		
        
        if(isValid) {
        	obj.put("isValidName", true);
			return obj;
        }else {
        	obj.put("isValidName", false);
        	obj.put("message", msg);
		
        	return obj;	
        }
		
	}
	/**
	 * Validates workflow, account and group in that order, then asks the service for variable
	 * names, passing any unsaved session JSON and a flag that is true only when that JSON is
	 * non-empty.
	 */
	@SuppressWarnings("unchecked")
	String getSessionVarNames(HashMap<String, String> request, String account, String wfGroupName) {
		String workflowName = request.get("workflow_name");
		if (StringUtils.isEmpty(workflowName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));
		
		if (StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		
		if (StringUtils.isEmpty(wfGroupName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
		
		String path = account + File.separator + wfGroupName;
		// Check if there is data in the session, so var names that have not been saved yet are included
		String json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + workflowName));

		// Passed through as sent and may be null.
		String currentItemId = request.get("current_item_id");
		
		GenericServiceResponse getVarObj = WorkflowAPIService.getInstance().getVarsNames(account, wfGroupName, workflowName,
			json, (json == null || json.isEmpty() ? false : true), userSession.getUser(), currentItemId, userSession);
		
		return genericResponseToJson(getVarObj);
	}

	/**
	 * Validates group, workflow and account, checks the new name with the service, then builds the
	 * content either by copying a source workflow or as a new one, saves it to the caller's
	 * userspace and clears its cached copy.
	 */
	@SuppressWarnings("unchecked")
	String createWF(HashMap<String, String> request) throws Exception {


		String wfgName = request.get("workflow_group_name");
		if (StringUtils.isEmpty(wfgName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
		
		String workflowName = request.get("workflow_name");
		if (StringUtils.isEmpty(workflowName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));
		
		String account = request.get("account");
		if (StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		
		String user = request.get("user");
		String type = request.get("type");
		GenericServiceResponse obj = WorkflowAPIService.getInstance().isValidWorkflowName(wfgName, workflowName, account, user);
		if(!obj.getResponseStatus().equals(ResponseStatus.SUCCESS))
			return genericResponseToJson(obj);
		
		String response;
		
		// type must be present; a missing type makes equals throw, which handleRequest turns into
		// the general error; any value other than "COPY" creates a new workflow.
		if(type.equals("COPY")) {
			String sourceWorkflowName = request.get("source_workflow_name");
			// A copy also needs the source workflow, source group and source account, each checked
			// in that order with its own message.
			if (StringUtils.isEmpty(sourceWorkflowName))
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_SOURCE_WF"));
			String sourceWfg = request.get("source_workflow_group_name");
			if (StringUtils.isEmpty(sourceWfg))
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_SOURCE_WFG"));
			String sourceAccount = request.get("source_account");
			if (StringUtils.isEmpty(sourceAccount))
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_SOURCE_ACC"));
			response = WorkflowAPIService.getInstance().createWorkflowUsingCopyFunctionality(sourceWorkflowName, sourceWfg, sourceAccount, workflowName, wfgName, user);
		}else {
			response = WorkflowAPIService.getInstance().createWorkflow(workflowName, wfgName);
		}
		// The service yields the workflow content or null; the content is saved as a .json file,
		// so "orders" is stored as "orders.json" while "orders.json" is kept unchanged.
		if(response != null)
		{
			String fileDir = account +  File.separator + wfgName;
			saveToUserSpace(fileDir, !workflowName.endsWith(".json") ? workflowName + ".json" : workflowName, null, response);
			
			// Invalidate workflow cache for the new/updated workflow
			invalidateWorkflowCache(account, wfgName, workflowName);
			
			HashMap resp = new HashMap();
			resp.put("workflow_name", workflowName);
			return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_CREATING_NEW_WF_SUCCESS"),resp,ResponseStatus.SUCCESS ));
		} else {
			// A null result from the service is reported as a FAILED response with no data.
			return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_WF"), null, ResponseStatus.FAILED));
		}

	}
	
	/**
	 * Lists the workflows of the account for the session's user through the service.
	 */
	private String getWorkflows() {
		String account = request.get("account");
		if(StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
		else
			return genericResponseToJson(WorkflowAPIService.getInstance().getWorkflows(account, userSession.getUser()));
	}
	
	private String getStandardErrorTemp() {
		return genericResponseToJson(WorkflowAPIService.getInstance().getStandardErrorTemp());
	}
	
	
	/**
	 * wsdl_fileorurl is required; the cache, auth and old path parameters are passed as sent, and
	 * refresh defaults to false.
	 */
	private String getWSDLCombos() {
		String wsdlFileorurl = request.get("wsdl_fileorurl");
		if(StringUtils.isEmpty(wsdlFileorurl))
			return getErrorJSON(LocalizedText.getLocalizedString("PRO_WSDL_URL"));
		String wsdlCache = request.get("wsdl_cache");
		String auth = request.get("auth");
		String oldPath = request.get("old_path");
		boolean refresh = Boolean.valueOf(request.getOrDefault("refresh", "false"));
		return genericResponseToJson(WorkflowAPIService.getInstance().getWSDlCombos(wsdlFileorurl, oldPath, wsdlCache, auth, refresh));
	}
	
	/**
	 * Chooses one of three routes from source_record_name: "plugin" passes the data object of the
	 * variable-name reply, "call_workflow_data" and "session_data" pass a map built from the
	 * service's variable names, and any other name passes nulls for both.
	 */
	@SuppressWarnings("unchecked")
	private String getSessionData() {
		
		
		
		Map<String,Object> dataMap = null;
		JSONObject dataForPlugin = null;
		String variableName = null;
		
		String sourceRecordName = request.get("source_record_name");
		if (StringUtils.isEmpty(sourceRecordName))
			return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_SRN"));
		
		String account = request.get("account");
		if (StringUtils.isEmpty(account))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		
		String workflowName = request.get("workflow_name");
		if (StringUtils.isEmpty(workflowName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WF"));
		
		String wfGroupName = request.get("workflow_group_name");
		if (StringUtils.isEmpty(wfGroupName))
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
		
		String wfItemName = request.get("wf_item");
		String outboundConditionName = request.get("outbound_condition_name");
		
		// The plugin route needs variable_name; on a parse error the stack trace is printed and
		// control falls through to the final call with dataForPlugin still null.
		if (sourceRecordName.equals("plugin")) {
			
			variableName = request.get("variable_name");
			if (StringUtils.isEmpty(variableName))
				return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_VN"));
			
			try {
				// Get data
				String jsonString = this.getSessionVarNames(request, account, wfGroupName);
				JSONParser parser = new JSONParser();
				JSONObject jsonObj = (JSONObject)parser.parse(jsonString);
				dataForPlugin = (JSONObject)jsonObj.get("data");
				return genericResponseToJson(WorkflowAPIService.getInstance().getSessionData(sourceRecordName, wfItemName, outboundConditionName, account, dataMap, dataForPlugin, variableName));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} 
		
		if (sourceRecordName.equals("call_workflow_data") ||
			sourceRecordName.equals("session_data")) {
			
			// These two routes need wf_item; the variable names include unsaved session edits just
			// as in getSessionVarNames.
			if (StringUtils.isEmpty(wfItemName))
				return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_WFIN"));
			
			String path = account + File.separator + wfGroupName;
			// Check if there is data in the session
			String json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + workflowName));
			
			String currentItemId = request.get("current_item_id");
			
			GenericServiceResponse getVarObj = WorkflowAPIService.getInstance().getVarsNames(account, wfGroupName, workflowName,
				json, (json == null || json.isEmpty() ? false : true), userSession.getUser(), currentItemId, userSession);
			
			Gson gson = new Gson();
	        
	        // Gson turns the response object into a tree and then into a Map; if the response does
	        // not serialize to a JSON object, getAsJsonObject throws IllegalStateException.
	        JsonElement data = gson.toJsonTree(getVarObj.getResponse());
	        JsonObject jsonObject = data.getAsJsonObject();
	        
	        dataMap = (Map) gson.fromJson(jsonObject, Map.class);
		}
		
		// Reached by the two session-data routes with dataMap filled, and by any other source name
		// with all of dataMap, dataForPlugin and variableName null.
		return genericResponseToJson(WorkflowAPIService.getInstance().getSessionData(sourceRecordName, wfItemName, outboundConditionName, account, dataMap, dataForPlugin, variableName));
	}
	
	/**
	 * Moves a workflow from the caller's userspace to the server: the userspace file must exist,
	 * the lock and permission checks must pass, then the content is saved on the server and the
	 * userspace copy removed.
	 */
	private String deployToServer(String accountName, String wfGroupName, String workflowName, String user, String comment) {
		try {
			Log.debug(getClass(), "Deploy to server request for workflow: " + accountName + "/" + wfGroupName + "/" + workflowName);
			
			String userSpacePath = BridgeGateController.getUserRootDir(user) + File.separator + "accounts" + File.separator + accountName + File.separator + wfGroupName;
			// The file name is lowercased, so "Orders" is looked up as "orders.json" in <user
			// root>/accounts/<account>/<group>.
			File userSpaceWorkflow = new File(userSpacePath + File.separator + workflowName.toLowerCase() + ".json");
			
			if (!userSpaceWorkflow.exists()) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS_USERSPACE"));
			}
			
			// Check if file is locked by another user and if current user can deploy
			String serverPath = accountName + "/" + wfGroupName + "/" + workflowName;
			String lockedBy = getLockedByUser(serverPath);
			User currentUser = getUserWithPermissions(user);
			
			// Check if user exists
			if (currentUser == null) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
			}
			
			// Check permissions
			if (!PermissionUtils.canDeployTemplate(currentUser, lockedBy, user)) {
				String errorMessage = PermissionUtils.getDeployErrorMessage(lockedBy, workflowName);
				return getErrorJSON(errorMessage);
			}
			
			String workflowContent = new String(Files.readAllBytes(userSpaceWorkflow.toPath()), StandardCharsets.UTF_8);
			// The current time in milliseconds serves as the group id passed to saveToServer for
			// this deploy.
			String groupId = String.valueOf(System.currentTimeMillis());
			
			String serverPathForSave = accountName + File.separator + wfGroupName;
			// The content is stored as the upload data before saveToServer runs, and saveToServer
			// is given no content argument of its own.
			setFileUploadData(workflowContent);
			// A copy of the request with is_server true and is_userspace false is passed, so the
			// shared request keeps the caller's flags.
			HashMap<String, String> requestLocal = new HashMap<>(request);
			requestLocal.put("is_server", "true");
			requestLocal.put("is_userspace", "false");
			boolean saveSuccess = saveToServer(serverPathForSave, workflowName.toLowerCase() + ".json", accountName, groupId, comment, userSession, requestLocal); 
			
			if (saveSuccess) {
				// Remove from userspace
				String userSpacePathForRemove = accountName + File.separator + wfGroupName;
				// The userspace copy and unsaved session edits are removed only after a successful
				// save, so a failed deploy leaves them in place.
				removeFromUserSpace(userSpacePathForRemove, workflowName.toLowerCase() + ".json", userSession);		
				String pathForUserSession = accountName + File.separator + wfGroupName + File.separator + workflowName;
				userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession));
							
				// Invalidate template cache
				invalidateTemplateCache(accountName, wfGroupName, "deploy_workflow_template", workflowName + ".json");
				Log.debug(getClass(), "Successfully deployed workflow to server: " + accountName + "/" + wfGroupName + "/" + workflowName);
				return getSuccessJSON(LocalizedText.getLocalizedString("MSG_DEPLOY_WORKFLOW_SUCCESS"));
			} else {
				return getErrorJSON(LocalizedText.getLocalizedString("MSG_DEPLOY_WORKFLOW_FAILED"));
			}
			
		} catch (Exception e) {
			// Logs the full exception and a summary naming the workflow path, then returns the
			// generic error.
			Log.exception(getClass(), e);
			Log.error(getClass(), "Error deploying workflow to server: " + accountName + "/" + wfGroupName + "/" + workflowName + " - " + e.getMessage());
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
	}
	

	
	/**
	 * Removes the lowercased workflow name from the group's workflow map and reloads the group; a
	 * group not found in the cache is only logged.
	 */
	private void invalidateWorkflowCache(String accountName, String wfGroupName, String workflowName) {
		try {
			Log.debug(getClass(), "Invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName);
			
			BridgeGateController bc = BridgeGateController.getInstance();
			WorkflowGroup wfGroup = bc.getWfGroupByName(accountName, wfGroupName);
			
			if (wfGroup != null) {
				// Remove specific workflow from cache
				if (wfGroup.getWorkFlowMap() != null) {
					wfGroup.getWorkFlowMap().remove(workflowName.toLowerCase());
				}
				
				// Reload the workflow group
				bc.reloadWfGroupMap(wfGroup);
				Log.debug(getClass(), "Successfully reloaded workflow group cache for: " + accountName + "/" + wfGroupName);
			} else {
				Log.debug(getClass(), "Workflow group not found in cache: " + accountName + "/" + wfGroupName);
			}
			
		} catch (Exception e) {
			// Errors are only logged at debug level, so the caller's success reply is not affected
			// by a cache failure.
			Log.debug(getClass(), "Error invalidating workflow cache for " + accountName + "/" + wfGroupName + "/" + workflowName, e);
		}
	}

	/**
	 * ext picks the extension, so "xml" gives ".xml" and an empty ext gives ".json"; the server
	 * path includes the file name, while userspace removal takes the directory and the file name
	 * separately.
	 */
	@SuppressWarnings("unchecked")
	private String deleteWorkflowTemplate(String wfGroupName, String workflowName, String account, String user, boolean isUserSpace, boolean isServer, String ext) {
		String extension = ".json";
		if(!StringUtils.isEmpty(ext))
			extension = "." + ext;
			
		boolean isDeletedFromUserSpace = false;
		boolean isDeletedFromServer = false;

		try {
			if(isServer) {
				String serverPath = account + File.separator +  wfGroupName + File.separator +  workflowName + extension;
				// The server result comes from deleteOnServer, which may report false without
				// throwing.
				isDeletedFromServer = deleteOnServer(serverPath, account, user);
			}
			if (isUserSpace) {
				String userSpacePath = account + File.separator +  wfGroupName;
				removeFromUserSpace(userSpacePath, workflowName + extension, userSession);
				// Userspace deletion counts as done once removeFromUserSpace returns without
				// throwing.
				isDeletedFromUserSpace = true;
			}

			// Unsaved session edits and the template cache are cleared whenever either location
			// was deleted.
			if (isDeletedFromUserSpace || isDeletedFromServer) {
				String pathForUserSession = account + File.separator + wfGroupName;
				userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession + File.separator + workflowName));
				invalidateTemplateCache(account, wfGroupName, "delete_workflow_template", workflowName + extension);
			}
			
			// Neither deleted, as when both flags are false or only a server delete that returned
			// false was asked for, gives a FAILED reply built from the quoted name.
			if (!isDeletedFromUserSpace && !isDeletedFromServer) {
				return genericResponseToJson(new GenericServiceResponse("'" + workflowName + "' " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_TEMP_EXISTS"), null, ResponseStatus.FAILED));
			} else {
				if (isDeletedFromUserSpace && isDeletedFromServer) {
					return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WF_DELETE_SUCCESS"), null, ResponseStatus.SUCCESS));
				}else if (isDeletedFromUserSpace) {
					return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WF_DELETE_SUCCESS_USERSPACE"), null, ResponseStatus.SUCCESS));
				} else {
					return genericResponseToJson(new GenericServiceResponse (LocalizedText.getLocalizedString("BOX_MSG_WF_DELETE_SUCCESS_SERVER"), null, ResponseStatus.SUCCESS));
				}
			}

		} catch (Exception e) {
			// The error message gets the workflow name in its placeholder; an exception from
			// either location ends here.
			Log.debug(WorkflowAPI.class, "Delete Workflow Template Exception: " + e.getMessage());
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MSG_WF_DELETE_ERROR"));
			dt.setNextPlaceHolder(workflowName);
			return genericResponseToJson(new GenericServiceResponse(dt.getText(), null, ResponseStatus.FAILED));
		}
	}
	
	// Delegate to CommonAPIService
	@Override
	public String getLockedByUser(String filePath) {
		return CommonAPIService.getInstance().getLockedByUser(filePath);
	}
        /**
         * Opens the preference node for nodeStr under the transfer locks root; on any exception it
         * logs the error and returns null, so callers must handle a null node.
         */
        public Preferences getServerPreference(String nodeStr)  {
		try {
			return Preferences.of("/bridgegate/client/transfer/locks/" + nodeStr);
		} catch (Exception e) {
			Log.error(WorkflowAPI.class, "Error getting server preference: " + e.getMessage(), e);
                        return null;
		}		
	}
}
