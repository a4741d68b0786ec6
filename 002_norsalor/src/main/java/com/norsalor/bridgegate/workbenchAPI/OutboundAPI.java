package com.norsalor.bridgegate.workbenchAPI;

import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.OutboundAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Handle the APIs /api/outbound/ and associated data access functions for
 * template data.
 *
 */
public class OutboundAPI extends BaseAPI {

	/**
	 * @see BaseAPI#handleRequest()
	 * @see ApiAction
	 * @see get_outbound_template
	 * @see get_outbound_templates_tree
	 * @see get_outbound_templates_for_inbound
	 * @see get_outbound_template_datatype
	 * @see get_outbound_template_data
	 * @see save_outbound_template
	 * @see delete_outbound_template
	 * @see rename_outbound_template
	 * @see copy_outbound_template
	 */
	@Override
	public String handleRequest() {
		String json = "";

		// $ACTION
		String action = request.get("action");

		if (userSession == null) {
			return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
		}

		String account = request.get("account"); // $ACCOUNT$
		String wfGroupName = request.get("workflow_group_name"); // $GROUP_NAME$
		String template = request.get("template_name"); // $TEMPLATE_NAME$
		String user = request.get("user"); // $USER$
		String structOnly = request.get("structonly"); // $STRUCT_ONLY$

		String path = account + File.separator + wfGroupName + File.separator + "outbound_templates";

		if (!staysInsideParent(account) || !staysInsideParent(wfGroupName) || !staysInsideParent(template)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}

		boolean isStructOnly = true;
		if (structOnly != null && structOnly.equalsIgnoreCase("false")) {
			isStructOnly = false;
		}

		try {
			if ("get_outbound_template".equals(action)) {
				/**
				 * - Retrieve the outbound template content.
				 *
				 * Input args:
				 *
				 * @param wfGroupName $workflow_group_name (optional)(no default)
				 * @param account     $account(required)
				 * @param user        $user(required)
				 * @return JSONObject containing the template content.
				 *
				 *         <pre>
				 *      <b>JSON Response Schema:</b>
				 *      {
				 *      OUTBOUND_TEMPLATE:
				 *      {
				 *      BODY_CONTENT_INBOUND : {
				 *      INBOUND_XPATH: " XPATH_STRING",
				 *      },
				 *      BODY_CONTENT_OUTBOUND : {
				 *      TEMPLATE_EXPRESSION: "TEXT_WITH_NODE",
				 *      TEMPLATE_EXPRESSION: "TEXT_WITH_NODE"
				 *      }
				 *      }
				 *      }
				 *         </pre>
				 *
				 */

				int idx = template.indexOf("/");
				if (idx > 0) {
					template = template.substring(idx + 1);
				}
				if (!staysInsideParent(template)) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
				}

				// Write the user preferences
				try {
					Preferences prefs = Preferences.of("/bridgegate/workbench/" + user + "/outbound");
					prefs.put("OUTBOUND_TEMPLATE", template);
					prefs.put("WORKFLOW_GROUP", wfGroupName);
				} catch (Exception e) {
					Log.exception(getClass(), e);
				}

				// Check for grid modifications.
				json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + template));

				if (json == null || "TRUE".equalsIgnoreCase(request.get("ignore_unsaved"))) {
					json = new OutboundTemplateMaintenance().getTemplateJSON(user, path + File.separator + template,
							isStructOnly);
				}

				json = JsonFormatter.prettyPrint(new OutboundTemplateMaintenance().sortJson(json));

				if (json == null) {
					json = getErrorJSON(
							LocalizedText.getLocalizedString("UNABLE_TO_LOCATE_TEMPLATE") + ": " + path + File.separator
									+ template);
				}
				return json;
			} else if ("get_outbound_templates_tree".equals(action)) {
				/**
				 * - Fetch all outbound templates.
				 *
				 * @param account $account(required)
				 * @return JSOn description of all outbound templates and their associated
				 *         directories.
				 *
				 *         <pre>
				 *    	 <b>JSON Response Schema:</b>
				 *        {
				 *                  tree_template:
				 *                  {
				 *                  DIRECTORY-NAME: [TEMPLATE-NAME, TEMPLATE-NAME, ...]
				 *                  DIRECTORY-NAME: [TEMPLATE-NAME, TEMPLATE-NAME, ...]
				 *                  ...
				 *                  }
				 *         }
				 *         </pre>
				 */
				json = getTemplateList(account);
				return json;
			} else if ("get_outbound_templates_for_inbound".equals(action)) {
				/**
				 * - Fetch all outbound templates that use the given template.
				 * If there are none, then return the static outbound templates.
				 *
				 * @param account       $account$ (required)
				 * @param inbound       $inbound$ (required)
				 * @param wfGroup       $workflow_group_name(default: OUTBOUND * This value
				 *                      is OPTIONAL for the
				 *                      /api/outbound/get_template_list API.)
				 * @param user          $user(required)
				 * @return Returns all templates dependent on the inbound provided
				 *
				 *         <pre>
				 *    	 <b>JSON Response Schema:</b>
				 * 		 {"outbound_templates": ["template1", "template2"]}"
				 *
				 *         </pre>
				 */
				String[] dependentOutboundTemplates = getDependentOutboundTemplates(user, account, wfGroupName,
						request.get("inbound"), false);
				// first try to return only templates with dependencies
				if (dependentOutboundTemplates == null || dependentOutboundTemplates.length == 0) {
					dependentOutboundTemplates = getDependentOutboundTemplates(user, account, wfGroupName, null, true);
				}
				json = createJsonFromOutboundList(dependentOutboundTemplates);
				return json;
			} else if ("get_outbound_template_datatype".equals(action)) {
				/**
				 * - Fetch metadata about a given outbound template.
				 *
				 * @param account         $account (required)
				 * @param workflow_group_name $workflow_group_name(default:OUTBOUND This value is
				 *                        OPTIONAL for the
				 *                        /api/outbound/get_template_list API.)
				 * @param template        $template_name(required)
				 * @param user            $user (optional)(no default)
				 *
				 * @return JSON description of the datatype of the template.
				 *
				 *         <pre>
				 *    	 <b>JSON Response Schema:</b>
				 *    	 {
				 *    	 TEMPLATE_DATATYPE:
				 *     	 {
				 *     	 DATATYPE: "XML|JSON|FIXED",
				 *       DELIMITER: "DELIMITER_STRING"
				 *       }
				 *       }
				 *         </pre>
				 */
				json = getTemplateDatatype(account, wfGroupName, template, "outbound_templates", user);
				return json;
			} else if ("get_template_data".equals(action) || "get_outbound_template_data".equals(action)) {
				/**
				 * Return the outbound JSON of the current debug testing session, or an empty
				 * string if there is none.
				 */
				DebugSession dsess = userSession.getDebugSession();
				if ((dsess != null) && (dsess.testingSession.outboundJson != null)) {
					if (dsess.getTestingSession().getCurrentBreakPoint() != null) {
						dsess.getTestingSession()
								.clearOutboundJsonTempalteFrom(dsess.getTestingSession().getCurrentBreakPointID());
					}

					json = dsess.testingSession.outboundJson.toString();
				}
				return json;
			} else if (ApiAction.GET_OUTBOUND_DIFF.toString().equals(action)) {

				/*
				 * Return the diff of the versions of the specified outbound template.
				 *
				 * @param account             $account is required
				 * @param workflow_group_name $group is required
				 * @param user                $user
				 * @param template_name       $template_name
				 * @param html_only           $html_only return the HTML output for copy to
				 *                            clipboard. Default true
				 * @return {"object": "diff"}
				 */
				String templateName = request.get("template_name");
				boolean htmlOnly = Boolean.valueOf(request.getOrDefault("html_only", "true"));

				if (StringUtils.isEmpty(templateName)) {
					return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_NAME"));
				}

				GenericServiceResponse response = OutboundAPIService.getInstance().getOutboundDiffHtml(account,
						wfGroupName, templateName, user, userSession);

				if (htmlOnly) {
					return (String) response.getResponse();
				}

				return genericResponseToJson(response);

			} else if (ApiAction.SAVE_OUTBOUND_TEMPLATE.toString().equals(action)) {
				/**
				 * - Save the provided content to the server using the providd template name and
				 * workflow group name.
				 *
				 * @param account        $account(required)
				 * @param workflow_group_name    $workflow_group_name(default: OUTBOUND This
				 *                       value is OPTIONAL for the
				 *                       /api/outbound/get_template_list API.)
				 * @param user           is $user(required)
				 * @param template_name  $template_name(required)
				 * @param comment        $comment(default: Default comment)
				 * @param template_data  $template_data(required)
				 * @param cache_template (add|plain)Add to the cache or just update the object
				 *                       in the cache.
				 * @param is_userspace   $is_userspace(this is REQUIRED)
				 * @param is_server      $is_server(this is REQUIRED)
				 * @param filedata       $filedata(optional)
				 * @param ignore_unsaved $ignore_unsavedTRUE|FALSE(optional)(DEFAULT: FALSE)
				 * @return JSON object with success or error data. {"success" : "id"}
				 */
				json = new CommonAPI().saveTemplate(path, template, user, wfGroupName, action, request, userSession,
						getFileUploadData());
				return json;
			} else if (ApiAction.DELETE_OUTBOUND_TEMPLATE.toString().equals(action)) {
				/**
				 * - Delete an outbound template.
				 *
				 * @param account        $account(required)
				 * @param workflow_group_name    $workflow_group_name(default: OUTBOUND This
				 *                       value is OPTIONAL for the
				 *                       /api/outbound/get_template_list API.)
				 * @param user           $user(required)
				 * @param template_name  $template_name(required)
				 * @param cache_template (add|plain)Add to the cache or just update the object
				 *                       in the cache.
				 * @param is_userspace   $is_userspace(this is REQUIRED)
				 * @param is_server      $is_server(this is REQUIRED)
				 * @param ignore_unsaved $ignore_unsavedTRUE|FALSE(optional)(DEFAULT: FALSE)
				 * @return JSON object with success or error data. {"success" : "id"}
				 */
				boolean isInbound = false;
				boolean isUserSpace = Boolean.parseBoolean(request.get("is_userspace"));
				boolean isServer = Boolean.parseBoolean(request.get("is_server"));
				// Check server locking and permissions
				String serverPath = account + "/" + wfGroupName + "/outbound_templates/" + template;
				String lockedBy = getLockedByUser(serverPath);
				User currentUser = getUserWithPermissions(user);

				if (currentUser == null) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
				}

				if (!PermissionUtils.canDeleteTemplate(currentUser, lockedBy, user)) {
					String errorMessage = PermissionUtils.getDeleteErrorMessage(lockedBy, template);
					return getErrorJSON(errorMessage);
				}

				json = genericResponseToJson(TemplateUtilsAPIService.getInstance().deleteTemplate(wfGroupName, template,
						account, user, isInbound, isUserSpace, isServer, userSession, request.get("ext")));
				return json;
			} else if (ApiAction.RENAME_OUTBOUND_TEMPLATE.toString().equals(action)) {
				/**
				 * - Rename an outbound template.
				 *
				 * @param account             $account(required)
				 * @param workflow_group_name $workflow_group_name(required)
				 * @param user                $user(required)
				 * @param is_userspace        (optional)(default:"FALSE")
				 * @param is_server           $is_server(optional)(default:"FALSE")
				 * @param is_inbound          (optional)(default:"FALSE")
				 * @param is_overwrite        (optional)(default:"FALSE")
				 * @param template_name       $template_name(required)
				 * @param template_rename     $template_rename(required)
				 * @param cache_template (add|plain) Add to the cache or just update
				 *                            the object in the cache.
				 * @param is_overwrite        #
				 * @param ignore_unsaved      $ignore_unsavedTRUE|FALSE(optional)(DEFAULT:
				 *                            FALSE
				 * @return <pre>
				 * <b>JSON Response:</b>
				 * { "error": "error_message" } or { "success": "id" }
				 * </pre>
				 */
				boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "false"));
				boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
				boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
				String is_overwrite = request.get("is_overwrite");

				// if neither location is provided, then return an error.
				if (!isServer && !isUserSpace) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_ONE_OPTION"));
				}

				// if the rename string is not valid, then return an error.
				String newTemplateName = request.get("template_rename");
				if (!staysInsideParent(newTemplateName)) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
				}
				if (template.equalsIgnoreCase(newTemplateName)) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_SAME_NAME"));
				}

				// Check permissions if targeting server (partial rename for userspace)
				if (isUserSpace && isServer) {
					String serverPath = account + "/" + wfGroupName + "/outbound_templates/" + template;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);

					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}

					if (!PermissionUtils.canRenameTemplate(currentUser, lockedBy, user, true)) {
						// Perform userspace rename only and return warning
						String errorMessage = PermissionUtils.getRenameErrorMessage(lockedBy, template);
						Log.debug(OutboundAPI.class, "Server rename blocked due to permissions: " + errorMessage
								+ ". Proceeding with userspace operation only.");

						// Call with modified parameters to only do userspace operation
						HashMap<String, String> userspaceRequest = new HashMap<>(request);
						userspaceRequest.put("is_userspace", "true");
						userspaceRequest.put("is_server", "false");

						GenericServiceResponse userspaceResponse = TemplateUtilsAPIService.getInstance()
								.renameTemplate(wfGroupName, template, newTemplateName, account, user, isInbound, true,
										false, userSession, userspaceRequest, is_overwrite);

						if (userspaceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
							// Create modified success response with warning
							DynamicText dt = new DynamicText(
									LocalizedText.getLocalizedString("MSG_RENAME_COMPLETE_USERSPACE_WITH_WARNING"));
							dt.setNextPlaceHolder(errorMessage);
							JSONObject msg = new JSONObject();
							msg.put("template_name", newTemplateName);
							return genericResponseToJson(new GenericServiceResponse(dt.getText(), msg,
									ResponseStatus.SUCCESS));
						} else {
							return genericResponseToJson(userspaceResponse);
						}
					}
				} else if (isServer) {
					// Pure server-only rename operation
					String serverPath = account + "/" + wfGroupName + "/outbound_templates/" + template;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);

					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}

					if (!PermissionUtils.canRenameTemplate(currentUser, lockedBy, user, true)) {
						String errorMessage = PermissionUtils.getRenameErrorMessage(lockedBy, template);
						return getErrorJSON(errorMessage);
					}
				}

				json = genericResponseToJson(TemplateUtilsAPIService.getInstance().renameTemplate(wfGroupName, template,
						newTemplateName, account, user, isInbound, isUserSpace, isServer, userSession, request,
						is_overwrite));
				return json;
			} else if (ApiAction.COPY_OUTBOUND_TEMPLATE.toString().equals(action)) {
				/**
				 * - Copy an outbound template.
				 *
				 * @param account             $account(required)
				 * @param workflow_group_name $workflow_group_name(required)
				 * @param user                $user(required)
				 * @param is_userspace        #(optional)(default:"FALSE")
				 * @param is_server           $is_server(optional)(default:"FALSE")
				 * @param is_inbound          #(optional)(default:"FALSE")
				 * @param is_overwrite        #(optional)(default:"FALSE")
				 * @param template_name       $template_name(required)
				 * @param source_template_name $source_template_name(required)
				 * @param source_account             $source_account
				 * @param source_workflow_group_name     $source_workflow_group_name
				 * @param cache_template (add|plain) Add to the cache or just update
				 *                            the object in the cache.
				 * @param is_overwrite        #
				 * @return <pre>
				 * <b>JSON Response:</b>
				 * { "error": "error_message" } or { "success": "id" }
				 * </pre>
				 */
				boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "false"));
				boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
				boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
				String sourceTemplateName = request.get("source_template_name");
				String sourceWFGName = request.get("source_workflow_group_name");
				String sourceAccount = request.get("source_account");

				if (!staysInsideParent(sourceTemplateName) || !staysInsideParent(sourceWFGName)
						|| !staysInsideParent(sourceAccount)) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
				}

				String is_overwrite = request.get("is_overwrite");

				json = genericResponseToJson(TemplateUtilsAPIService.getInstance().copyTemplate(sourceWFGName,
						wfGroupName, sourceTemplateName, template, account, sourceAccount, is_overwrite, user,
						isInbound, isUserSpace, isServer, false, userSession, request));
				return json;
			} else if (ApiAction.MOVE_OUTBOUND_TEMPLATE.toString().equals(action)) {
				/**
				 * - Move an outbound template.
				 *
				 * @param account             $account(required)
				 * @param workflow_group_name $workflow_group_name(required)
				 * @param user                $user(required)
				 * @param is_userspace        #(optional)(default:"FALSE")
				 * @param is_server           $is_server(optional)(default:"FALSE")
				 * @param is_inbound          #(optional)(default:"FALSE")
				 * @param is_overwrite        #(optional)(default:"FALSE")
				 * @param template_name       $template_name(required)
				 * @param source_workflow_group_name     $source_workflow_group_name
				 * @param destination_workflow_group_name $destination_workflow_group_name
				 * @return <pre>
				 * <b>JSON Response:</b>
				 * { "error": "error_message" } or { "success": "id" }
				 * </pre>
				 */
				boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "false"));
				boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false"));
				boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false"));
				String sourceWFGName = request.get("source_workflow_group_name");
				String destinationWFGName = request.get("destination_workflow_group_name");
				String is_overwrite = request.get("is_overwrite");

				if (!staysInsideParent(sourceWFGName) || !staysInsideParent(destinationWFGName)) {
					return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
				}

				// Check permissions if targeting server (partial move for userspace)
				if (isUserSpace && isServer) {
					String serverPath = account + "/" + sourceWFGName + "/outbound_templates/" + template;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);

					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}

					if (!PermissionUtils.canMoveTemplate(currentUser, lockedBy, user, true)) {
						// Perform userspace move only and return warning
						String errorMessage = PermissionUtils.getMoveErrorMessage(lockedBy, template);
						Log.debug(OutboundAPI.class, "Server move blocked due to permissions: " + errorMessage
								+ ". Proceeding with userspace operation only.");

						// Call with modified parameters to only do userspace operation
						HashMap<String, String> userspaceRequest = new HashMap<>(request);
						userspaceRequest.put("is_userspace", "true");
						userspaceRequest.put("is_server", "false");

						GenericServiceResponse userspaceResponse = TemplateUtilsAPIService.getInstance()
								.copyTemplate(sourceWFGName, destinationWFGName, template, template, account, account,
										is_overwrite, user, isInbound, true, false, true, userSession, userspaceRequest);

						if (userspaceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
							// Create modified success response with warning
							DynamicText dt = new DynamicText(
									LocalizedText.getLocalizedString("MSG_MOVE_COMPLETE_USERSPACE_WITH_WARNING"));
							dt.setNextPlaceHolder(errorMessage);
							JSONObject msg = new JSONObject();
							msg.put("template_name", template);
							return genericResponseToJson(new GenericServiceResponse(dt.getText(), msg,
									ResponseStatus.SUCCESS));
						} else {
							return genericResponseToJson(userspaceResponse);
						}
					}
				} else if (isServer) {
					// Pure server-only move operation
					String serverPath = account + "/" + sourceWFGName + "/outbound_templates/" + template;
					String lockedBy = getLockedByUser(serverPath);
					User currentUser = getUserWithPermissions(user);

					if (currentUser == null) {
						return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
					}

					if (!PermissionUtils.canMoveTemplate(currentUser, lockedBy, user, true)) {
						String errorMessage = PermissionUtils.getMoveErrorMessage(lockedBy, template);
						return getErrorJSON(errorMessage);
					}
				}

				json = genericResponseToJson(TemplateUtilsAPIService.getInstance().copyTemplate(sourceWFGName,
						destinationWFGName, template, template, account, account, is_overwrite, user, isInbound,
						isUserSpace, isServer, true, userSession, request));
				return json;
			} else if (ApiAction.DEPLOY_OUTBOUND_TEMPLATE_TO_SERVER.toString().equals(action)) {
				/**
				 * - Deploy an outbound template from userspace to server.
				 *
				 * @param account               $account(required)
				 * @param workflow_group_name   $workflow_group_name(required)
				 * @param user                  $user(required)
				 * @param template_name         $template_name(required)
				 * @param comment               $comment(optional)(default: "Deploy to Server")
				 * @return <pre>
				 * <b>JSON Response:</b>
				 * { "error": "error_message" } or { "success": "success_message" }
				 * </pre>
				 */

				String comment = request.get("comment");
				if (StringUtils.isEmpty(comment)) {
					comment = "Deploy to Server";
				}

				json = deployOutboundTemplateToServer(account, wfGroupName, template, user, comment);
				return json;
			} else {
				json = getErrorJSON("Unknown action");
			}
		} catch (Exception e) {
			Log.debug(OutboundAPI.class, action + ": " + e.getMessage());
			json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
		return json;
	}

	/**
	 * Deploy an outbound template from userspace to server.
	 *
	 * @param accountName         The account name
	 * @param wfGroupName         The workflow group name
	 * @param templateName        The template name
	 * @param user                The user name
	 * @param comment             The deployment comment
	 * @return Success or error JSON response
	 */
	private String deployOutboundTemplateToServer(String accountName, String wfGroupName, String templateName, String user, String comment) {
		try {
			Log.debug(this.getClass(), "Deploy to server request for outbound template: " + accountName + "/" + wfGroupName + "/" + templateName);

			// 1. Get userspace template path and verify it exists
			String userSpacePath = BridgeGateController.getUserRootDir(user) + java.io.File.separator + "accounts" +
									java.io.File.separator + accountName + java.io.File.separator + wfGroupName + java.io.File.separator + "outbound_templates";

			File userSpaceTemplate = new File(userSpacePath + java.io.File.separator + templateName.toLowerCase() + ".json");
			if (!userSpaceTemplate.exists()) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS_USERSPACE"));
			}

			// 2. Check server locking and permissions
			String serverPath = accountName + "/" + wfGroupName + "/outbound_templates/" + templateName;
			String lockedBy = getLockedByUser(serverPath);
			User currentUser = getUserWithPermissions(user);

			if (currentUser == null) {
				return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
			}

			if (!PermissionUtils.canDeployTemplate(currentUser, lockedBy, user)) {
				String errorMessage = PermissionUtils.getDeployErrorMessage(lockedBy, templateName);
				return getErrorJSON(errorMessage);
			}

			// 3. Load file content from userspace
			String templateContent = new String(java.nio.file.Files.readAllBytes(userSpaceTemplate.toPath()),
				java.nio.charset.StandardCharsets.UTF_8);

			// 4. Group id for the save
			String groupId = String.valueOf(System.currentTimeMillis());

			// 5. Deploy to server
			String serverPathForSave = accountName + java.io.File.separator + wfGroupName + java.io.File.separator + "outbound_templates";

			// Set up the save request
			setFileUploadData(templateContent);
			HashMap<String, String> requestLocal = new HashMap<>(request);
			requestLocal.put("is_server", "true");
			requestLocal.put("is_userspace", "false");

			// Call the core save method directly
			boolean saveSuccess = saveToServer(serverPathForSave, templateName.toLowerCase() + ".json", accountName, groupId, comment, userSession, requestLocal);

			if (saveSuccess) {
				// Remove the file from userspace
				String userSpacePathForRemove = accountName + File.separator + wfGroupName + File.separator + "outbound_templates";
				removeFromUserSpace(userSpacePathForRemove, templateName.toLowerCase() + ".json", userSession);

				// Clear any unsaved changes
				String pathForUserSession = accountName + File.separator + wfGroupName + File.separator + "outbound_templates" + java.io.File.separator + templateName;
				userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession));

				// Invalidate template cache
				invalidateTemplateCache(accountName, wfGroupName, "deploy_outbound_template", templateName + ".json");

				Log.debug(this.getClass(), "Successfully deployed outbound template to server: " + accountName + "/" + wfGroupName + "/" + templateName);
				return getSuccessJSON(LocalizedText.getLocalizedString("MSG_DEPLOY_TEMPLATE_SUCCESS"));
			} else {
				return getErrorJSON(LocalizedText.getLocalizedString("MSG_DEPLOY_TEMPLATE_FAILED"));
			}

		} catch (Exception e) {
			Log.exception(this.getClass(), e);
			Log.error(this.getClass(), "Error deploying outbound template to server: " + accountName + "/" + wfGroupName + "/" + templateName + " - " + e.getMessage());
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
		}
	}

	/**
	 * Whether a relative name, resolved against its parent folder, stays inside
	 * that folder.
	 *
	 * @param name The relative name (may be null)
	 * @return true if the name does not lead out of its parent folder
	 */
	private static boolean staysInsideParent(String name) {
		if (name == null) {
			return true;
		}
		String normalized = FilenameUtils.normalize(name);
		return normalized != null && FilenameUtils.getPrefixLength(normalized) == 0;
	}

	/**
	 * Check server locks for a template
	 * @param filePath The file path to check
	 * @return String containing lock information
	 */
	@Override
	public String getLockedByUser(String filePath) {
		return CommonAPIService.getInstance().getLockedByUser(filePath);
	}

	public Preferences getServerPreference(String nodeStr) {
		try {
			return Preferences.of("/bridgegate/client/transfer/locks/" + nodeStr);
		} catch (Exception e) {
			Log.error(OutboundAPI.class, "Error getting server preference: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Given an inbound template name, fetch all outbounds that use it, looking in
	 * both the server and the user space.
	 *
	 * @param user
	 * @param accountName
	 * @param inboundWorkflowGroup
	 * @param inboundTemplate
	 * @param isStatic
	 */
	public static String[] getDependentOutboundTemplates(
		String user,
		String accountName,
		String inboundWorkflowGroup,
		String inboundTemplate,
		boolean isStatic) {
		ArrayList<String> retVal = new ArrayList<>();
		String dependency = inboundWorkflowGroup + "/inbound_templates/" + inboundTemplate;

		// Get paths for both server and user space
		String serverRoot = BridgeGateController.getInstance().getAccountRootDir();
		File serverAcctRootDir = new File(serverRoot + "/" + accountName);
		File[] serverWorkflowGroupDirs = serverAcctRootDir.listFiles();

		String userSpaceRoot = BridgeGateController.getUserRootDir(user) + java.io.File.separator + "accounts";
		File userSpaceAcctRootDir = new File(userSpaceRoot + "/" + accountName);
		File[] userSpaceWorkflowGroupDirs = userSpaceAcctRootDir.listFiles();

		// Process server templates first, then userspace templates
		checkDependentOutboundTemplates(retVal, dependency, inboundWorkflowGroup, serverWorkflowGroupDirs, userSpaceWorkflowGroupDirs, isStatic, user);

		// Remove duplicates and sort
		retVal = (ArrayList<String>) retVal.stream()
				.distinct()
				.sorted()
				.collect(Collectors.toList());

		return retVal.toArray(new String[retVal.size()]);
	}

	private static void checkDependentOutboundTemplates(ArrayList<String> retVal, String dependency, String inboundWorkflowGroup,
			File[] serverDirs, File[] userSpaceDirs, boolean isStatic, String user) {

		// First process server directories
		processWorkflowGroupDirectories(retVal, dependency, inboundWorkflowGroup, serverDirs, false, isStatic,user);

		// Then process userspace directories
		processWorkflowGroupDirectories(retVal, dependency, inboundWorkflowGroup, userSpaceDirs, true, isStatic,user);
	}

	private static void processWorkflowGroupDirectories(ArrayList<String> retVal, String dependency, String inboundWorkflowGroup,
			File[] workflowGroupDirs, boolean isUserSpace, boolean isStatic, String user) {

		if (workflowGroupDirs != null) {
			for (File workflowGroupDir : workflowGroupDirs) {
				String currentWFG = workflowGroupDir.getName();
				if (workflowGroupDir.isDirectory()) {
					File outboundDir = new File(workflowGroupDir.getAbsolutePath() + "/outbound_templates");
					File[] files = outboundDir.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
								// Process XML files
								boolean dependencyFound = false;
								try {
									BufferedReader in = UnicodeSupport.createBufferedReader(file, "UTF-8");
									String thisDependency = "";
									while ((thisDependency = in.readLine()) != null) {
										if (thisDependency.indexOf("DEPENDENCIES") != -1) {
											dependencyFound = true;
											thisDependency = thisDependency.toLowerCase();
											thisDependency = thisDependency
													.substring(thisDependency.indexOf("dependencies=\"") + 14);
											thisDependency = thisDependency
													.substring(0, thisDependency.indexOf("\""));

											if (thisDependency != null && thisDependency.endsWith(",")) {
												thisDependency = thisDependency
														.substring(0,
																thisDependency.length() - 1);
											}

											if (thisDependency != null && thisDependency.indexOf("/") == -1) {
												thisDependency = inboundWorkflowGroup
														+ "/inbound_templates/"
														+ thisDependency;
											}

											if (thisDependency != null && thisDependency.toLowerCase()
													.equals(dependency.toLowerCase())) {
												String templateName = file.getName().substring(0,
														FilenameUtils.indexOfExtension(file.getName())).toLowerCase();
												String fullPath = currentWFG + "/" + templateName;
												// Add template if:
												// 1. It's userspace (always add)
												// 2. It's not already in retVal (avoid duplicates)
												// 3. isStatic is true
												if (isUserSpace || !retVal.contains(fullPath) || isStatic) {
													retVal.add(fullPath);
												}
												break;
											} else if (thisDependency != null && isStatic && !thisDependency.toLowerCase().equals(dependency.toLowerCase()) && inboundWorkflowGroup.equals(currentWFG)) {
												String[] depearr = thisDependency.split("/");
												String[] dependencyarr = dependency.split("/");
												if (!depearr[0].equals(dependencyarr[0]) || !dependencyarr[1].equals(dependencyarr[1])) {
													String templateName = file.getName().substring(0,
															FilenameUtils.indexOfExtension(file.getName())).toLowerCase();
													String fullPath = currentWFG + "/" + templateName;
													if (isUserSpace || !retVal.contains(fullPath)) {
														retVal.add(fullPath);
													}
													break;
												}
											}
										}
									}

									// If no dependency found and we're looking for static templates, add it if in same WFG
									if (!dependencyFound && isStatic && inboundWorkflowGroup.equals(currentWFG)) {
										String templateName = file.getName().substring(0,
												FilenameUtils.indexOfExtension(file.getName())).toLowerCase();
										String fullPath = currentWFG + "/" + templateName;
										if (!retVal.contains(fullPath)) {
											retVal.add(fullPath);
										}
									}
									in.close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							} else if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
								String[] expectedLines = {"{", "   \"TEMPLATE\" : {", "      \"TEMPLATE_HEADER\" : {"};
								// Extract the portion of the path we want. The function
								// we're calling will add the accounts then the user supplies
								// the account for the rest of the pathing, so we'll strip it off.
								String path = file.getAbsolutePath().toLowerCase();
								String keyword = "accounts";
								int index = path.indexOf(keyword);
								path = path.substring(index + keyword.length() + 1);
								String json = new OutboundTemplateMaintenance().getTemplateJSON(user, path, false);
								json = JsonFormatter.prettyPrint(json);
								boolean add = true;
								try (BufferedReader reader = new BufferedReader(new StringReader(json))) {
									for (String expectedLine : expectedLines) {
										String actualLine = reader.readLine();
										if (actualLine == null || !actualLine.trim().equals(expectedLine.trim())) {
											add = false;
										}
									}
								} catch (IOException e) {
									// ignored
								}

								if (add) {
									// In this case the file had the beginning lines that match
									// what we're expecting in the template. Continue with processing
									// or we could have a corrupt file.
									JSONParser parser = new JSONParser();
									try {
										JSONObject obj = (JSONObject) parser.parse(new FileReader(file));
										JSONObject template = (JSONObject) obj.get("TEMPLATE");
										String depe = (String) ((JSONObject) template
												.get("TEMPLATE_HEADER")).get("DEPENDENCIES");

										if (dependency.equals(depe) || isStatic) {
											if (isStatic) {
												if (!dependency.equals(depe) && inboundWorkflowGroup.equals(currentWFG)) {
													if (depe != null) {
														String[] depearr = depe.split("/");
														String[] dependencyarr = dependency.split("/");
														if (!depearr[0].equals(dependencyarr[0]) || !dependencyarr[1].equals(dependencyarr[1])) {
															String fullPath = currentWFG + "/" + FilenameUtils.getBaseName(file.getName());
															retVal.add(fullPath);
														}
													} else {
														String fullPath = currentWFG + "/" + FilenameUtils.getBaseName(file.getName());
														retVal.add(fullPath);
													}
												}
											} else {
												String fullPath = currentWFG + "/" + FilenameUtils.getBaseName(file.getName());
												retVal.add(fullPath);
											}
										}
									} catch (IOException e) {
										throw new RuntimeException(e);
									} catch (ParseException e) {
										throw new RuntimeException(e);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Given an inbound template name, fetch all outbounds that use it.
	 *
	 * @param accountName
	 * @param inboundWorkflowGroup
	 * @param inboundTemplate
	 */
	public static String[] getDependentOutboundTemplates(
		String accountName,
		String inboundWorkflowGroup,
		String inboundTemplate) {
		ArrayList<String> retVal = new ArrayList<>();
		String dependency = inboundWorkflowGroup + "/inbound_templates/" + inboundTemplate;

		String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
		File acctRootDir = new File(accountRoot + "/" + accountName);
		File[] workflowGroupDirs = acctRootDir.listFiles();
		if (workflowGroupDirs != null) {
			for (int i = 0; i < workflowGroupDirs.length; i++) {
				File workflowGroupDir = workflowGroupDirs[i];
				String currentWFG = workflowGroupDir.getName();
				if (workflowGroupDir.isDirectory()) {
					File outboundDir = new File(workflowGroupDir.getAbsolutePath() + "/outbound_templates");

					File[] files = outboundDir.listFiles();
					if (files != null) {
						for (int j = 0; j < files.length; j++) {
							File file = files[j];
							if (file.getAbsolutePath().toLowerCase().endsWith(".xml") ||
									file.getAbsolutePath().toLowerCase().endsWith(".json")) {
								try {
									BufferedReader in = UnicodeSupport.createBufferedReader(file, "UTF-8");
									String thisDependency = "";
									while ((thisDependency = in.readLine()) != null) {
										if (thisDependency.indexOf("DEPENDENCIES") != -1) {
											thisDependency = thisDependency.toLowerCase();
											thisDependency = thisDependency
													.substring(thisDependency.indexOf("dependencies=\"") + 14);
											thisDependency = thisDependency
													.substring(0, thisDependency.indexOf("\""));

											if (thisDependency != null && thisDependency.endsWith(",")) {
												thisDependency = thisDependency.substring(0,
														thisDependency.length() - 1);
											}

											if (thisDependency != null && thisDependency.indexOf("/") == -1) {
												thisDependency = inboundWorkflowGroup + "/inbound_templates/"
														+ thisDependency;
											}

											if (thisDependency != null && thisDependency.toLowerCase()
													.equals(dependency.toLowerCase())) {
												int ext = file.getName().endsWith(".xml") ? 4 : 5;
												String templateName = file.getName()
														.substring(0,
																file.getName().length() - ext)
														.toLowerCase();

												retVal.add((currentWFG + "/" + templateName).toLowerCase());
												break;
											}
										}
									}
									in.close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		return retVal.toArray(new String[retVal.size()]);
	}

	/**
	 * Fetch the outbound templates of the selected workflow group that have no
	 * inbound dependency.
	 *
	 * @param accountName
	 * @param selectedGroupName
	 */
	public static String[] getStaticOutboundTemplates(
		String accountName,
		String selectedGroupName) {
		ArrayList<String> retVal = new ArrayList<>();

		String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
		File acctRootDir = new File(accountRoot + "/" + accountName);
		File[] workflowGroupDirs = acctRootDir.listFiles();
		if (workflowGroupDirs != null) {
			for (int i = 0; i < workflowGroupDirs.length; i++) {
				File workflowGroupDir = workflowGroupDirs[i];
				if (workflowGroupDir.isDirectory() && selectedGroupName.equalsIgnoreCase(workflowGroupDir.getName())) {
					File outboundDir = new File(workflowGroupDir.getAbsolutePath() + "/outbound_templates");
					File[] files = outboundDir.listFiles();
					if (files != null) {
						for (int j = 0; j < files.length; j++) {
							File file = files[j];
							if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
								try {
									boolean hasDependency = false;
									BufferedReader in = UnicodeSupport.createBufferedReader(file, "UTF-8");
									String thisDependency = "";
									while ((thisDependency = in.readLine()) != null) {
										if ((thisDependency.indexOf("DEPENDENCIES") != -1)
												&& !thisDependency.endsWith("/inbound_templates/\"/>")) {
											hasDependency = true;
										}

										if (hasDependency) {
											break;
										}
									}

									if (!hasDependency) {
										int ext = file.getName().endsWith(".xml") ? 4 : 5;
										String templateName = file.getName()
												.substring(0,
														file.getName().length() - ext)
												.toLowerCase();

										retVal.add((workflowGroupDir.getName() + "/" + templateName).toLowerCase());
									}

									in.close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		// Remove duplicates and sort
		retVal = (ArrayList<String>) retVal.stream()
				.distinct()
				.sorted()
				.collect(Collectors.toList());

		return retVal.toArray(new String[retVal.size()]);
	}

	private String createJsonFromOutboundList(String[] dependentOutboundTemplates) {
		StringBuilder json = new StringBuilder();
		json.append("{\"outbound_templates\": " + String.valueOf(new JSONArray(Arrays.asList(dependentOutboundTemplates))));
		json.append("}");
		return json.toString();
	}


	/***
	 * Get a list of the outbound templates and return in JSON format.
	 *
	 * @param account
	 * @return
	 *
	 *         <pre>
	 * <b>JSON Response Schema:</b>
	 * { "directory-name1": [ "template 1 name", ... ],
	 * "directory-name2": [ "template 1 name", ... ]
	 *  }
	 *         </pre>
	 */
	private String getTemplateList(String account) {
		if (StringUtils.isEmpty(account)) {
			return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
		}
		// get template list (structure will be added automatically by method - OK)
		return genericResponseToJson(getTemplateListJSON(account, "outbound_templates"));
	}

	public String extractInboundDependancyFromOutTemplate(String templateName, String path, String user,
			UserSession userSession) throws ParseException {
		String json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + templateName));

		if (json == null) {
			json = new OutboundTemplateMaintenance().getTemplateJSON(user, path + java.io.File.separator + templateName,
					true);
		}

		JSONParser parser = new JSONParser();
		JSONObject obj = (JSONObject) parser.parse(json);
		JSONObject template = (JSONObject) obj.get("TEMPLATE");

		return (String) ((JSONObject) template.get("TEMPLATE_HEADER")).get("DEPENDENCIES");
	}
}
