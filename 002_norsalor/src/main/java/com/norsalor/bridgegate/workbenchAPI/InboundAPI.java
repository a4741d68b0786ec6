/*
 * Handles workbench API requests for inbound templates, dispatching on the request's "action"
 * value to fetch, validate, save, create, delete, rename, copy, move, diff and deploy them.
 * handleRequest reads the inherited request map and userSession and resolves the account, workflow
 * group and template name once. It then hands the work to the service singletons
 * (InboundAPIService, TemplateUtilsAPIService, CommonAPIService) or to the private helpers below.
 * Rename, move, delete and deploy first look up who holds the server lock and ask PermissionUtils
 * whether the current user may act. When both userspace and server are selected and the server
 * part is refused, rename and move fall back to a userspace-only run. Results go back to the
 * caller as JSON strings.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.datatypes.DataType;
import com.norsalor.bridgegate.datatypes.IDataType;
import com.norsalor.bridgegate.debug.DebugSession;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.importUtils.xml.DTDToInboundTemplate;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.InboundAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Request state (request, userSession) and helpers such as getErrorJSON, genericResponseToJson and
 * saveToServer are used here but not declared, so they are inherited from BaseAPI; one instance
 * therefore serves one request's data.
 */
public class InboundAPI extends BaseAPI {
    /**
     * Assigned only in the create_dtd_inbound_template branch, which makes a fresh ValidateAPI
     * each time; no other method reads it.
     */
    ValidateAPI validateAPI;

    @Override
    public String handleRequest() {
        String json = "";
        // Every branch needs the session's user name, so a request without a session is refused
        // before any parameter is read.
        if (userSession == null)
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        final String action = request.get("action");
        String account = request.get("account");
        // The session's account is used only when the parameter is absent. An explicitly empty
        // "account" is kept and is then rejected by the emptiness check below.
        if (account == null) {
            account = userSession.getAccountName();
        }
        if (StringUtils.isEmpty(account)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
        }
        final String wfGroupName = request.get("workflow_group_name");
        final String template = request.get("template_name");
        final String user = userSession.getUser();
        final String structOnly = request.get("structonly");
        // Relative template folder used by the load and save branches. For account "acct1" and
        // group "grp" on Unix it is "acct1/grp/inbound_templates". The server lock paths built
        // later use "/" on every platform.
        String path = account + File.separator + wfGroupName + File.separator + "inbound_templates";
        // structonly defaults to true. Only the literal "false", in any letter case, turns it off,
        // so a value such as "no" still asks for the structure only.
        boolean isStructOnly = true;
        if (structOnly !=null && structOnly.equalsIgnoreCase("false")) {
            isStructOnly = false;
        }
        try {
            if ("get_inbound_template".equals(action)) {
                try {
                    // Remembers the last opened template and workflow group for this user. A
                    // preference failure is only logged, so loading the template still goes ahead.
                    Preferences prefs = Preferences.of("/bridgegate/workbench/" + user + "/inbound");
                    prefs.put("INBOUND_TEMPLATE", template);
                    prefs.put("WORKFLOW_GROUP", wfGroupName);
                } catch (Exception e) {
                    Log.exception(getClass(), e);
                }
                // Unsaved edits kept in the session win over the stored file. They are looked up
                // by the normalized relative path plus the template name as sent, which is the
                // same key form that deploy uses to clear them.
                json = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + template));
                // ignore_unsaved=true bypasses the session copy and reloads the template through
                // InboundTemplateMaintenance.
                if (json == null || "TRUE".equalsIgnoreCase(request.get("ignore_unsaved")))
                    json = new InboundTemplateMaintenance()
                    .getTemplateJSON(user, path + File.separator + template, isStructOnly);
                // Whatever was loaded is validated with the account and group. A FAILED status
                // replaces the whole template JSON with an INVALID_FILE error, so the client gets
                // either a template that passed validation or an error.
                if (InboundAPIService.getInstance().validateInboundTemplate(template, wfGroupName, json, account)
                        .getResponseStatus() == ResponseStatus.FAILED) {
                    json = getErrorJSON(LocalizedText.getLocalizedString("INVALID_FILE"));
                }
                return json;
            }
            // Validates uploaded template text without saving it. A template name and non-empty
            // upload data are both required before the service is called.
            if (ApiAction.VALIDATE_INBOUND_TEMPLATE.toString().equals(action)) {
                String templateName = request.get("template_name");
                if(StringUtils.isEmpty(templateName))
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_IN_TEM"));
                String fileData = getFileUploadData();
                if (StringUtils.isEmpty(fileData))
                    return getErrorJSON(LocalizedText.getLocalizedString("PRV_INBOUND_TEMPLATE_FILE"));
                return genericResponseToJson(InboundAPIService.getInstance()
                        .validateInboundTemplate(templateName, wfGroupName, fileData, account));
            } else if (ApiAction.SAVE_INBOUND_TEMPLATE.toString().equals(action)) {
                // Saving is delegated to CommonAPI together with the uploaded body, and its JSON
                // is returned directly without going through the outer result handling.
                json = new CommonAPI().saveTemplate(path, template, user, wfGroupName, action, request, userSession, getFileUploadData());
                return json;
            } else if ("get_unsaved_inbound_templates".equals(action)) {
                // Lists templates with pending session edits, each with validation warnings
                // attached (see getUnsavedInboundTemplates).
                json = getUnsavedInboundTemplates();
            } else if ("get_inbound_templates".equals(action)) {
                // Lists template names found in the server account folder for the requested group.
                json = getInboundTemplates(account, request.get("workflow_group_name"));
            } else if ("get_inbound_templates_tree".equals(action)) {
                // The account has already been resolved above, so only the tree lookup remains.
                json = getTemplateList(account);
            } else if ("new_inbound_template".equals(action)) {
                String templateName = request.get("template_name");

                // Name, group and account must each be non-empty before any file work starts, and
                // each gets its own error key.
                if (StringUtils.isEmpty(templateName))
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_NAME"));
                if (StringUtils.isEmpty(wfGroupName))
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_WORKFLOW_NAME"));
                if (StringUtils.isEmpty(account))
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_ACCOUNT_NAME"));

                // data_type may be absent; validateDataType treats a missing or empty value as no
                // error.
                String data_type = request.get("data_type");
                final String fileType = request.get("file_type");
                // file_type picks the import source in createNewInboundTemplateV1 and has no
                // default, so it is required.
                if (StringUtils.isEmpty(fileType)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_FILE_TYPE"));
                } else {
                    // copy_file is a path relative to the conf/data_formats directory. It is
                    // passed on as the path argument and checked there so it stays inside that
                    // directory.
                    String copyFile = request.get("copy_file");
                    String title = request.get("title");
                    // is_overwrite stays a string here and is parsed with Boolean.valueOf later,
                    // so only "true", in any case, enables overwriting. is_inbound defaults to
                    // true and switches the target folder to outbound_templates when false.
                    String is_overwrite = request.getOrDefault("is_overwrite", "false");
                    Boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "true"));
                    json = createNewInboundTemplateV1(user, templateName, wfGroupName, account, data_type, fileType, copyFile,title, request,isInbound,is_overwrite);
                }
            } else if ("delete_inbound_template".equals(action)) {
                // Deletion from this API always targets inbound templates. The userspace and
                // server flags are parsed directly, so a missing value means false.
                boolean isInbound = true;
                boolean isUserSpace = Boolean.parseBoolean(request.get("is_userspace"));
                boolean isServer = Boolean.parseBoolean(request.get("is_server"));
                
                // Check if delete operation is allowed based on locking
                String serverPath = account + "/" + wfGroupName + "/inbound_templates/" + template;
                String lockedBy = getLockedByUser(serverPath);
                // Permission checks need the full User record. An unknown user name stops the
                // request with its own error before any lock rule is applied.
                User currentUser = getUserWithPermissions(user);
                
                if (currentUser == null) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
                }
                
                // PermissionUtils decides from the user, the lock owner and the requesting name. A
                // refusal returns its message and nothing is deleted.
                if (!PermissionUtils.canDeleteTemplate(currentUser, lockedBy, user)) {
                    String errorMessage = PermissionUtils.getDeleteErrorMessage(lockedBy, template);
                    return getErrorJSON(errorMessage);
                }
                
                // The "ext" parameter is passed through unchanged, so the service can tell which
                // file extension to remove.
                json = genericResponseToJson(TemplateUtilsAPIService.getInstance().
                        deleteTemplate(wfGroupName, template, account, user, isInbound,
                                isUserSpace, isServer, userSession, request.get("ext")));
            } else if ("rename_inbound_template".equals(action)) {
                // Unlike delete, rename reads is_inbound from the request. userspace and server
                // default to false when absent.
                boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "true")).booleanValue();
                boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false")).booleanValue();
                boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false")).booleanValue();
                String is_overwrite = request.get("is_overwrite");
                // At least one of userspace or server must be chosen, otherwise there is nothing
                // to rename.
                if (!isServer && !isUserSpace) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_ONE_OPTION"));
                }
                final String newTemplateName = request.get("template_rename");
                // Names are compared ignoring case, so renaming "Orders" to "orders" is refused. A
                // missing template_name makes this call throw, and the outer catch turns that into
                // the general error.
                if (template.equalsIgnoreCase(newTemplateName)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_SAME_NAME"));
                }
                
                // Check if rename operation is allowed based on locking and user permissions
                if (isUserSpace && isServer) {
                    // When both userspace and server are selected, we need to check server locking
                    // but only apply server operation if allowed, otherwise proceed with userspace only
                    String serverPath = account + "/" + wfGroupName + "/inbound_templates/" + template;
                    String lockedBy = getLockedByUser(serverPath);
                    User currentUser = getUserWithPermissions(user);
                    
                    if (currentUser == null) {
                        return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
                    }
                    
                    if (!PermissionUtils.canRenameTemplate(currentUser, lockedBy, user, true)) {
                        String errorMessage = PermissionUtils.getRenameErrorMessage(lockedBy, template);
                        Log.debug(InboundAPI.class, "Server rename blocked due to permissions: " + errorMessage + ". Proceeding with userspace operation only.");
                        
                        // Create a copy of the request without server selection
                        HashMap<String, String> userspaceRequest = new HashMap<>(request);
                        userspaceRequest.put("is_userspace", "true");
                        userspaceRequest.put("is_server", "false");
                        
                        // Same rename call as below, but with the userspace flag forced to true
                        // and the server flag to false.
                        GenericServiceResponse userspaceResponse = TemplateUtilsAPIService.getInstance().
                                renameTemplate(wfGroupName, template, newTemplateName, account, user, isInbound,
                                        true, false, userSession, userspaceRequest, is_overwrite);
                        
                        // On success the refusal text is placed into the warning message, and
                        // template_name carries the new name so the client can open it. A failed
                        // userspace rename is returned as the service reported it.
                        if (userspaceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_RENAME_COMPLETE_USERSPACE_WITH_WARNING"));
                            dt.setNextPlaceHolder(errorMessage);
                            JSONObject msg = new JSONObject();
                            msg.put("template_name", newTemplateName);
                            return genericResponseToJson(new GenericServiceResponse(dt.getText(), msg, ResponseStatus.SUCCESS));
                        }
                        return genericResponseToJson(userspaceResponse);
                    }
                } else if (isServer) {
                    // Only server is selected, use existing logic
                    String serverPath = account + "/" + wfGroupName + "/inbound_templates/" + template;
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
                
                // Reached when the permission check passed, or when only userspace was selected;
                // the userspace-only case is never lock-checked.
                json = genericResponseToJson(TemplateUtilsAPIService.getInstance().
                        renameTemplate(wfGroupName, template, newTemplateName, account, user, isInbound,
                                isUserSpace, isServer, userSession, request, is_overwrite));
            } else if ("copy_inbound_template".equals(action)) {
                // Copying does no lock check. The source template, group and account come from
                // separate parameters, and template is the destination name.
                boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "true")).booleanValue();
                boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false")).booleanValue();
                boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false")).booleanValue();
                String sourceTemplateName = request.get("source_template_name");
                String sourceWFGName = request.get("source_workflow_group_name");
                String sourceAccount = request.get("source_account");
                String is_overwrite = request.get("is_overwrite");
                // The twelfth argument is false here, while the move branch passes true to this
                // same copyTemplate method.
                json = genericResponseToJson(TemplateUtilsAPIService.getInstance()
                        .copyTemplate(sourceWFGName, wfGroupName,sourceTemplateName, template,  account, sourceAccount,
                                is_overwrite,user,isInbound,isUserSpace,isServer,false,userSession, request));
            } else if ("move_inbound_template".equals(action)) {
                // A move is done as copyTemplate within one account, using the same template name
                // for source and destination and true for the twelfth argument. The lock is
                // checked on the source group's path.
                boolean isInbound = Boolean.valueOf(request.getOrDefault("is_inbound", "true")).booleanValue();
                boolean isUserSpace = Boolean.valueOf(request.getOrDefault("is_userspace", "false")).booleanValue();
                boolean isServer = Boolean.valueOf(request.getOrDefault("is_server", "false")).booleanValue();
                String sourceWFGName = request.get("source_workflow_group_name");
                String destinationWFGName = request.get("destination_workflow_group_name");
                String is_overwrite = request.get("is_overwrite");
                
                // Check if move operation is allowed based on locking and user permissions
                if (isUserSpace && isServer) {
                    // When both userspace and server are selected, we need to check server locking
                    // but only apply server operation if allowed, otherwise proceed with userspace only
                    String serverPath = account + "/" + sourceWFGName + "/inbound_templates/" + template;
                    String lockedBy = getLockedByUser(serverPath);
                    User currentUser = getUserWithPermissions(user);
                    
                    if (currentUser == null) {
                        return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
                    }
                    
                    if (!PermissionUtils.canMoveTemplate(currentUser, lockedBy, user, true)) {
                        String errorMessage = PermissionUtils.getMoveErrorMessage(lockedBy, template);
                        Log.debug(InboundAPI.class, "Server move blocked due to permissions: " + errorMessage + ". Proceeding with userspace operation only.");
                        
                        // Create a copy of the request without server selection
                        HashMap<String, String> userspaceRequest = new HashMap<>(request);
                        userspaceRequest.put("is_userspace", "true");
                        userspaceRequest.put("is_server", "false");
                        
                        // Userspace-only move: the userspace flag is forced to true and the server
                        // flag to false, with the source and destination groups unchanged.
                        GenericServiceResponse userspaceResponse = TemplateUtilsAPIService.getInstance()
                                .copyTemplate(sourceWFGName, destinationWFGName, template, template, account, account,
                                        is_overwrite, user, isInbound, true, false, true, userSession, userspaceRequest);
                        
                        // The success message carries the refusal text as a warning, and
                        // template_name is the unchanged template name.
                        if (userspaceResponse.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_MOVE_COMPLETE_USERSPACE_WITH_WARNING"));
                            dt.setNextPlaceHolder(errorMessage);
                            JSONObject msg = new JSONObject();
                            msg.put("template_name", template);
                            return genericResponseToJson(new GenericServiceResponse(dt.getText(), msg, ResponseStatus.SUCCESS));
                        }
                        return genericResponseToJson(userspaceResponse);
                    }
                } else if (isServer) {
                    // Only server is selected, use existing logic
                    String serverPath = account + "/" + sourceWFGName + "/inbound_templates/" + template;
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
                
                // Runs with the caller's original flags once any server permission check has
                // passed.
                json = genericResponseToJson(TemplateUtilsAPIService.getInstance()
                        .copyTemplate(sourceWFGName, destinationWFGName, template, template, account, account,
                                is_overwrite, user, isInbound, isUserSpace, isServer, true, userSession, request));
            } else if ("get_inbound_template_datatype".equals(action)) {
                // Looks up the template's data type from its inbound_templates folder.
                json = getTemplateDatatype(account, wfGroupName, template, "inbound_templates", user);
            } else if ("get_template_data".equals(action) || "get_inbound_template_data".equals(action)) {
                // Returns the inbound JSON held by the user's debug testing session. When there is
                // no session or no data, json stays "" and an empty string is sent back.
                DebugSession dsess = userSession.getDebugSession();
                if (dsess != null && dsess.testingSession.inboundJson != null)
                    json = dsess.testingSession.inboundJson.toString();
            } else if ("create_dtd_inbound_template".equals(action)) {
                // isValidTemplateName is called on a ValidateAPI with true as its first argument.
                // Its "message" value is returned as-is when the name is rejected.
                validateAPI = new ValidateAPI();
                final String fileName = request.get("filename");
                final String rootElement = request.get("root");
                JSONObject obj = validateAPI.isValidTemplateName(true, wfGroupName, template, account);
                if (!(Boolean) obj.get("isValidTemplateName")) {
                    return (String) obj.get("message");
                }
                // The DTD is read from the user's own upload area, under
                // uploadFiles/<account>/<filename>, not from the account tree.
                final String directory = BridgeGateController.getUserRootDir(user)
                        + File.separator + "uploadFiles"
                        + File.separator + account;
                final String dirPath = directory + File.separator + fileName;
                return createTemplateFromDTD(template, wfGroupName, account, dirPath, rootElement);
            } else if (ApiAction.GET_INBOUND_DIFF.toString().equals(action)) {
                String templateName = request.get("template_name");
                // html_only defaults to true, which returns the service's raw response object cast
                // to String. Passing false wraps the full response in the generic JSON envelope
                // instead.
                boolean htmlOnly = Boolean.valueOf(request.getOrDefault("html_only", "true"));
                if (StringUtils.isEmpty(templateName)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_NAME"));
                }
                GenericServiceResponse response = InboundAPIService.getInstance().getInboundDiffHtml(account, wfGroupName, templateName, user, userSession);
                if (htmlOnly) return (String) response.getResponse();
                else return genericResponseToJson(response);
            } else if (ApiAction.DEPLOY_INBOUND_TEMPLATE_TO_SERVER.toString().equals(action)) {
                String comment = request.get("comment");
                // Deploying records a comment with the server save, and "Deploy to Server" is used
                // when none is given.
                if (StringUtils.isEmpty(comment)) {
                    comment = "Deploy to Server";
                }
                json = deployInboundTemplateToServer(account, wfGroupName, template, user, comment);
            } else {
                // Any action not matched above gets a fixed, non-localized error text.
                json = getErrorJSON("Unknown action");
            }
        } catch (Exception e) {
            // Failures are logged at debug level with the action name, and the caller sees only
            // the generic localized error.
            Log.debug(InboundAPI.class, action + ": " + e.getMessage());
            json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
        return json;
    }

    /**
     * Pushes a user's userspace copy of an inbound template to the server, then clears the local
     * traces. The steps are: require the userspace file, check the server lock and permissions,
     * read the file, save it to the server, and on success delete the userspace file, drop session
     * edits and invalidate the template cache.
     */
    private String deployInboundTemplateToServer(String accountName, String wfGroupName, String templateName, String user, String comment) {
        try {
            Log.debug(getClass(), "Deploy to server request for inbound template: " + accountName + "/" + wfGroupName + "/" + templateName);
            
            // Check if userspace template exists
            String userSpacePath = BridgeGateController.getUserRootDir(user) + File.separator + "accounts" + File.separator + accountName + File.separator + wfGroupName + File.separator + "inbound_templates";
            // The userspace file name is the template name lower-cased plus ".json", e.g. "Orders"
            // becomes "orders.json" under <userRoot>/accounts/<account>/<group>/inbound_templates.
            File userSpaceTemplate = new File(userSpacePath + File.separator + templateName.toLowerCase() + ".json");
            
            // Deployment needs a userspace copy, so a missing file stops here with an error before
            // any lock check.
            if (!userSpaceTemplate.exists()) {
                return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_TEMPLATE_EXISTS_USERSPACE"));
            }
            
            // Check if template is locked on server
            String serverPath = accountName + "/" + wfGroupName + "/inbound_templates/" + templateName;
            String lockedBy = getLockedByUser(serverPath);
            User currentUser = getUserWithPermissions(user);
            
            if (currentUser == null) {
                return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
            }
            
            // Deployment uses its own permission rule, checked against the current lock owner of
            // the server path.
            if (!PermissionUtils.canDeployTemplate(currentUser, lockedBy, user)) {
                String errorMessage = PermissionUtils.getDeployErrorMessage(lockedBy, templateName);
                return getErrorJSON(errorMessage);
            }
            
            // Read the userspace template content
            String templateContent = new String(Files.readAllBytes(userSpaceTemplate.toPath()), StandardCharsets.UTF_8);
            
            // Generate group ID
            String groupId = String.valueOf(System.currentTimeMillis());
            
            // Save to server - use the correct path format like regular inbound template save
            String serverPathForSave = accountName + File.separator + wfGroupName + File.separator + "inbound_templates";
            // saveToServer takes no content argument, so the template text is placed in this
            // instance's upload-data slot just before the call.
            setFileUploadData(templateContent);
            
            // Create a local copy of the request and set the correct is_server value
            HashMap<String, String> requestLocal = new HashMap<>(request);
            requestLocal.put("is_server", "true");
            requestLocal.put("is_userspace", "false");
            
            boolean saveSuccess = saveToServer(serverPathForSave, templateName.toLowerCase() + ".json", accountName, groupId, comment, userSession, requestLocal);
            
            // The userspace file, session edits and cache are cleared only after a successful
            // save, so a failed deploy leaves the user's copy in place.
            if (saveSuccess) {
                // Remove from userspace after successful server deployment
                String userSpacePathForRemove = accountName + File.separator + wfGroupName + File.separator + "inbound_templates";
                removeFromUserSpace(userSpacePathForRemove, templateName.toLowerCase() + ".json", userSession);
                
                // Remove unsaved changes after successful deployment
                String pathForUserSession = accountName + File.separator + wfGroupName + File.separator + "inbound_templates" + File.separator + templateName;
                // The key is the template name as sent, without lower-casing or ".json", which
                // matches how the load branch looks up unsaved changes.
                userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession));
                // Clear cache for the deployed inbound template
                invalidateTemplateCache(accountName, wfGroupName, "deploy_inbound_template", templateName + ".json");
                
                Log.debug(getClass(), "Successfully deployed inbound template to server: " + accountName + "/" + wfGroupName + "/" + templateName);
                return getSuccessJSON(LocalizedText.getLocalizedString("MSG_DEPLOY_TEMPLATE_SUCCESS"));
            } else {
                return getErrorJSON(LocalizedText.getLocalizedString("MSG_DEPLOY_TEMPLATE_FAILED"));
            }
            
        } catch (Exception e) {
            // Any I/O or service exception is logged with the full stack and a summary line. The
            // caller gets the generic error.
            Log.exception(getClass(), e);
            Log.error(getClass(), "Error deploying inbound template to server: " + accountName + "/" + wfGroupName + "/" + templateName + " - " + e.getMessage());
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
    }
    
    /**
     * Gets the locked by user string for the given file path.
     * Delegates to the CommonAPIService utility method.
     * @param filePath The file path to check for locking
     * @return User string of who locked the file
     */
    @Override
    public String getLockedByUser(String filePath) {
        // The path passed here uses "/" separators, as in "acct1/grp/inbound_templates/orders".
        return CommonAPIService.getInstance().getLockedByUser(filePath);
    }

    /**
     * Retrieves preferences for server-related operations.
     * Preferences are stored at "/bridgegate/client/transfer/locks/" + nodeStr.
     * 
     * @param nodeStr The node string to specify which preferences to retrieve.
     * @return Preferences The preferences object for the given node, or null on error.
     */
    public Preferences getServerPreference(String nodeStr) {
        try {
            // A node string such as "acct1" resolves to "/bridgegate/client/transfer/locks/acct1".
            return Preferences.of("/bridgegate/client/transfer/locks/" + nodeStr);
        } catch (Exception e) {
            Log.error(InboundAPI.class, "Error getting server preference: " + e.getMessage(), e);
            return null;
        }
    }



    /**
     * The object's "message" is expected to hold JSON text such as a getErrorJSON result. If its
     * inner message is exactly "'<name lower-cased and trimmed>' " followed by the localized
     * already-exists text, a warning current_state is added and the parsed object replaces the
     * string. Anything else, including text that does not parse, is returned unchanged.
     */
    private String validateErrorJSON(JSONObject obj,String templateName) {
        String message = (String) obj.get("message");
        JSONParser parser = new JSONParser();
        try{
            JSONObject json = (JSONObject) parser.parse(message);
            if (json.get("message").equals("'"+templateName.toLowerCase().trim()+"' "+LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"))) {
                json.put("current_state",LocalizedText.getLocalizedString("STATUS_WARNING"));
                obj.put("message",json);
            }
        }catch (Exception e) {
            // ignored: the message is returned unchanged
        }
        // toString of either the original string or the rewritten JSON object.
        return obj.get("message").toString();
    }

    /**
     * Moves a server template file between two workflow groups of the same account. A blank
     * is_overwrite counts as "NO", and in that case the name is validated first. The move itself
     * replaces any file already at the destination.
     */
    private String moveTemplate(String sourceWFGName, String destWFGName, String template, String account,
                                String is_overwrite) {
        if (is_overwrite == null || is_overwrite.trim().equals("")) {
            is_overwrite = "NO";
        }
        // Only "NO", in any case, triggers validation; any other value skips straight to the move.
        if (is_overwrite.equalsIgnoreCase("NO")) {
            JSONObject obj = isValidTemplateName(destWFGName, template, account);
            if (!(Boolean) obj.get("isValidTemplateName")) {
                return validateErrorJSON(obj,template);
            }
        }
        JSONObject msg;
        try {
            BridgeGateController bc = BridgeGateController.getInstance();
            File fromPath = new File(bc.getAccountRootDir() + File.separator
                    + account + File.separator + sourceWFGName + File.separator + "inbound_templates" + File.separator + template + ".json");
            File toPath = new File(bc.getAccountRootDir() + File.separator
                    + account + File.separator + destWFGName + File.separator + "inbound_templates" + File.separator + template + ".json");
            Path source = Paths.get(fromPath.getAbsolutePath());
            // resolveSibling is given an absolute path, so it returns that path unchanged, and the
            // target is exactly toPath.
            Files.move(source,source.resolveSibling(toPath.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
            // With json-simple, JSONObject's toString and toJSONString produce the same text, so
            // the error and success returns are formatted alike.
            msg = getResponseJSON("SUCCESS", LocalizedText.getLocalizedString("MSG_MOVE_TEMPLATE_FILE_COMPLETE"));

        } catch (Exception e) {
            Log.debug(InboundAPI.class, "Move Template Exception :   "+e.getMessage());
            msg = getResponseJSON("ERROR", LocalizedText.getLocalizedString("MSG_UNABLE_TO_MOVE_FILE"));
            return msg.toJSONString();
        }
        return msg.toString();
    }

    /**
     * Builds the list of template names in a server group folder by hand-built JSON under the key
     * "outbound_templates". A missing folder gives an empty list: {"outbound_templates" : []}.
     */
    public String getInboundTemplates(String accountName,
                                      String inboundWorkflowGroup) {
        ArrayList<String> orderedFileList = new ArrayList<String>();
        StringBuilder json = new StringBuilder();
        String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
        File acctRootDir = new File(accountRoot + "/" + accountName + "/" + inboundWorkflowGroup + "/inbound_templates");
        File[] files = acctRootDir.listFiles();
        json.append("{ \"outbound_templates\" : [");
        if (files != null) {
            for (int j = 0; j < files.length; j++) {
                File file = files[j];
                // The suffix test uses the lower-cased absolute path, so "Orders.JSON" is also
                // stripped to "orders".
                String fullFileName = file.getAbsolutePath().toLowerCase();
                String templateName = file.getName().toLowerCase();
                // ".xml" and ".json" suffixes are removed. HTML files and files with any other
                // extension keep their full lower-cased name.
                if (fullFileName.endsWith(".xml")) {
                    templateName = file.getName().substring(0, file.getName().length() - 4).toLowerCase();
                } else if (fullFileName.endsWith(".json")) {
                    templateName = file.getName().substring(0, file.getName().length() - 5).toLowerCase();
                } else if (FileUtil.isHTML(file.getAbsolutePath())) {
                    templateName = file.getName().toLowerCase();
                }
                // Duplicates collapse, so "orders.xml" and "orders.json" give a single "orders".
                if (!orderedFileList.contains(templateName)) {
                    orderedFileList.add(templateName);
                }
            }
            // The names are already lower-case, so case-insensitive sorting gives plain
            // alphabetical order.
            Collections.sort(orderedFileList, String.CASE_INSENSITIVE_ORDER);

            for (int j = 0; j < orderedFileList.size(); j++) {
                String templateName = (String) orderedFileList.get(j);
                // addComma and quote, defined outside this class, are called for every name to
                // build each array entry.
                addComma(json);
                json.append(quote(templateName));
            }
        }
        json.append("]}");
        return json.toString();
    }

    /**
     * Turns every session key with pending edits into an entry with account, workflow group, type
     * and template, plus the validation result as "warnings". Keys are not filtered by type.
     * Without a session the array is empty.
     */
    public String getUnsavedInboundTemplates() {
        JSONArray templateArray = new JSONArray();
        if (userSession != null) {
            ArrayList list = userSession.getUnsavedChanges();
            HashMap map = userSession.getUnsavedTemplates();
            Iterator<String> itr = list.iterator();
            while (itr.hasNext()) {
                try {
                    // After normalization a key such as "acct1/grp/inbound_templates/orders"
                    // splits into account, group, type and template, in that order.
                    String key = FileUtil.makePathConsistant(itr.next());
                    String[] split = key.split("/");
                    JSONObject jsondetail = new JSONObject();
                    jsondetail.put("template", split[3]);
                    jsondetail.put("type", split[2]);
                    jsondetail.put("workflow_group", split[1]);
                    jsondetail.put("account", split[0]);
                    // The unsaved template text is stored in a second session map under the same
                    // normalized key.
                    String templateResponse=(String) map.get(key);
                    Object obj = InboundAPIService.getInstance().validateInboundTemplate(split[3],split[1],templateResponse,split[0]).getResponse();

                    jsondetail.put("warnings",obj);
                    templateArray.put(jsondetail);
                } catch (Exception e) {
                    Log.error(getClass(), "Error processing unsaved changes "+e.getMessage());
                }
            }
        }

        JSONObject json = new JSONObject();
        json.put("unsaved_inbound_templates", templateArray);
        return json.toString();
    }

    /**
     * Creates an empty template file in the server account folder. The name is checked first and
     * its message returned verbatim; then the data type is checked. A valid request ends up in
     * createTemplate.
     */
    private String createNewInboundTemplate(String templateName, String workflowGroupName, String account, String data_type) {
        JSONObject msg = validateDataType(data_type);
        JSONObject obj = isValidTemplateName(workflowGroupName, templateName, account);
        if (!(Boolean) obj.get("isValidTemplateName")) {
            return (String) obj.get("message");
        }
        if(msg != null && !(Boolean)msg.get("isValidTemplateDataType")) {
            return getErrorJSON(msg.get("message").toString());
        }

        String fileDir = account + File.separator + workflowGroupName + File.separator + "inbound_templates";
        BridgeGateController bc = BridgeGateController.getInstance();
        String path = bc.getAccountRootDir() + File.separator + fileDir;
        msg = createTemplate(path, templateName, data_type);
        return msg.toJSONString();
    }

    /**
     * Main creation path behind new_inbound_template. It validates the name and data type,
     * resolves and bounds the copy source under conf/data_formats, and refuses names already
     * present unless ack, 997 or overwrite is requested. It then builds the template through the
     * TemplateUtilsAPIService method for fileType and saves the result to userspace.
     */
    private String createNewInboundTemplateV1(String user, String templateName, String workflowGroupName, String account, String data_type, final String fileType, final String path, String title, HashMap<String, String> request,boolean isInbound,String is_overwrite) throws IOException {
        JSONObject msg = validateDataType(data_type);
        JSONObject obj = isValidTemplateName(workflowGroupName, templateName, account);
        if (!(Boolean) obj.get("isValidTemplateName")) {
            return (String) obj.get("message");
        }
        if (msg != null && !(Boolean) msg.get("isValidTemplateDataType")) {
            return getErrorJSON(msg.get("message").toString());
        }
        String dataFormatsDir = BridgeGateController.getInstance().
                getBridgeGateRootDir() + File.separator + "conf" + File.separator + "data_formats" + File.separator;
        // With no copy source, s is just the data_formats directory path.
        String	s = dataFormatsDir.concat(path == null ? "" : path);
        s = TemplateUtilsAPIService.resolvePathSeparator(s);
        // Normalizing both paths before startsWith catches ".." segments; a source like
        // "x12/../../conf2/a" normalizes outside the base and is rejected with INVALID_FILE.
        if (path != null) {
            Path baseDir = Paths.get(TemplateUtilsAPIService.resolvePathSeparator(dataFormatsDir)).toAbsolutePath().normalize();
            if (!Paths.get(s).toAbsolutePath().normalize().startsWith(baseDir)) {
                return getErrorJSON(LocalizedText.getLocalizedString("INVALID_FILE"));
            }
        }
        String fileDir = account + File.separator + workflowGroupName + File.separator.concat(isInbound ? "inbound_templates" : "outbound_templates");
        BridgeGateController bc = BridgeGateController.getInstance();
        boolean generateAck = Boolean.valueOf(request.getOrDefault("generate_ack", "false"));
        boolean gen997 = Boolean.valueOf(request.getOrDefault("generate_997", "false"));
        boolean overwrite = Boolean.valueOf(is_overwrite);
        // The existence checks are skipped when ack, 997 or overwrite is requested. The name is
        // used as given, with ".json", and checked first in the user's accounts area, then in the
        // server account tree.
        if (!(generateAck || gen997 || overwrite)) {
            File f = new File(BridgeGateController.getUserRootDir(user) + File.separator +
                    "accounts/" + fileDir + File.separator + templateName + ".json");
            if (f.exists()) {
                return getErrorJSON(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            }

            f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator +
                    fileDir + File.separator + templateName + ".json");
            if (f.exists()) {
                return getErrorJSON(LocalizedText.getLocalizedString("BOX_TEM_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"));
            }
        }

        GenericServiceResponse response;
        // fileType is matched case-sensitively, so "xml" is not treated as XML and falls through
        // to createTemplateFromCopy.
        if (fileType.equals("XML")) {
            String fileData = getFileUploadData();
            if (StringUtils.isEmpty(fileData)) {
                // With no upload, the XML comes from the data_formats file. Both the
                // byte-to-string decoding here and the getBytes below use the platform default
                // charset.
                fileData = new String(FileUtil.getBytesFromFile(new File(s)));
            }
            response = TemplateUtilsAPIService.getInstance().
                    createTemplateFromXMLData(fileDir, new ByteArrayInputStream(fileData.getBytes()), title, templateName,isInbound);
        } else if (fileType.equals("XSD")) {
            boolean isRepo = false;
            String fileData = getFileUploadData();
            if (StringUtils.isEmpty(fileData)) {
                // An XSD with no uploaded body is flagged as a repository source, so the file at s
                // is used instead.
                isRepo = true;
            }
            response = TemplateUtilsAPIService.getInstance().
                    createTemplateFromXSD(fileDir, s, new StringReader(fileData), title, templateName, isRepo,isInbound);
        } else if (fileType.equals("SEF")) {
            // Tracking reports are refreshed for the account first, because both SEF routes
            // receive them.
            userSession.refreshTrackingReports(account);
            String fileData = getFileUploadData();
            String sefEdiSet = request.get("sef_edi_set");
            String releaseKey = request.get("release_key");
            boolean isRepo = Boolean.valueOf(request
                    .getOrDefault("is_repo", "true")).booleanValue();
            // The EDI repository route is used only when nothing was uploaded, 997 generation is
            // off, and the copy source does not end in ".sef". Otherwise the SEF parser is used,
            // told whether the data came from an upload.
            if (StringUtils.isEmpty(fileData) && !Boolean.valueOf(request.getOrDefault("generate_997", "false"))
                    && !path.endsWith(".sef"))
                response =
                        TemplateUtilsAPIService.getInstance().createTemplateFromEDIRepository(fileDir, s, title,templateName,sefEdiSet, releaseKey, userSession.getTrackingReports(),
                                user,Boolean.valueOf(request.getOrDefault("generate_997", "false")),isInbound);
            else
                response =
                        TemplateUtilsAPIService.getInstance().createTemplateFromSEF(fileDir, fileData, s, title,templateName, sefEdiSet, releaseKey, userSession.getTrackingReports(),
                                user,Boolean.valueOf(request.getOrDefault("generate_997", "false")),!StringUtils.isEmpty(fileData),
                                isInbound);

        } else if (fileType.equals("HL7")) {
            String releaseKey = request.get("release_key");
            // HL7 templates come from the repository by release key; generateAck asks for an
            // acknowledgement template as well.
            response =
                    TemplateUtilsAPIService.getInstance().createTemplateFromHL7Repo(fileDir, templateName, title,releaseKey, generateAck, isInbound, user);
        } else if (fileType.equals("SQL")) {
            String fileData = getFileUploadData();
            // The SQL text comes only from the upload, with no file fallback.
            response =
                    TemplateUtilsAPIService.getInstance().createTemplateFromSQL(fileDir,fileData, templateName, isInbound);

        } else if (fileType.equals("JSON")) {
            String fileData = getFileUploadData();
            if (StringUtils.isEmpty(fileData)) {
                fileData = new String(FileUtil.getBytesFromFile(new File(s)));
            }
            // is_schema tells the JSON builder whether the input is a JSON schema or sample data.
            boolean isSchema = Boolean.valueOf(request
                    .getOrDefault("is_schema", "false"));
            response = TemplateUtilsAPIService.getInstance().
                    createJSONTemplate(fileData,fileDir,templateName,isSchema,isInbound);
        } else if (fileType.equals("DTD")) {
            String fileData = getFileUploadData();
            response =
                    TemplateUtilsAPIService.getInstance().createTemplateFromDTD(fileDir, fileData, title,templateName, isInbound);
        } else if(fileType.equals("CSV")){
            String fileData = getFileUploadData();
            // The field and record delimiters are passed through as received.
            String fldDelim = request.get("field_delim");
            String recDelim = request.get("record_delim");
            response =
                    TemplateUtilsAPIService.getInstance().createTemplateFromCSV(fileDir, fileData, fldDelim, recDelim, templateName,isInbound);
        } else {
            // Any other file type is treated as a copy of the data_formats file named by path.
            response =
                    TemplateUtilsAPIService.getInstance().createTemplateFromCopy(fileDir, path, templateName,null,fileType, isInbound);
        }

        if (response.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
            // The flags are read again from the request, with the same defaults as above.
            gen997 = Boolean.valueOf(request.getOrDefault("generate_997", "false"));
            generateAck = Boolean.valueOf(request.getOrDefault("generate_ack", "false"));
            // For SEF with 997 or HL7 with ack, the saved name gets a prefix and goes to
            // outbound_templates. For example, "po" with FOR rendered as "for" becomes
            // "997_for_po". The 997 prefix wins when both flags are set.
            if ((fileType.equals("SEF") && gen997) ||
                   (fileType.equals("HL7")&& generateAck)) {
                if (gen997) {
                    templateName = "997" + "_" + LocalizedText.getLocalizedString("FOR") + "_" + templateName;
                } else if (generateAck) {
                    templateName = "ack" + "_" + LocalizedText.getLocalizedString("FOR") + "_" + templateName;
                }
                fileDir = account + File.separator + workflowGroupName + File.separator.concat("outbound_templates");
            }
            // Saves the service's msg field to userspace, adding ".json" unless already present.
            // This must happen before setMsg below replaces msg with user-facing text.
            saveToUserSpace(fileDir, !templateName.endsWith(".json") ? templateName + ".json" : templateName, null,
                    response.getMsg());
            HashMap resp = new HashMap();
            resp.put("template_name", templateName);
            if(isInbound)
                response.setMsg(LocalizedText.getLocalizedString("BOX_MSG_CREATING_NEW_IN_TEM_SUCCESS"));
            else
                response.setMsg(LocalizedText.getLocalizedString("BOX_MSG_CREATING_NEW_OUT_TEM_SUCCESS"));
            // XSD gets its own message. For SEF, HL7, DTD and JSON, the service's response payload
            // becomes the message.
            if (fileType.equals("XSD")) {
                response.setMsg(LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_XSD_FILE"));
            }else if (fileType.equals("SEF") || fileType.equals("HL7") || fileType.equals("DTD") || 
            		fileType.equals("JSON")) {
                response.setMsg((String) response.getResponse());
            }
            // When generate_997 is true, the 997 success message with the final name overrides
            // whatever message was set above, for any file type.
            if (gen997) {
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("LBL_997_GENERATION_SUCCESSFUL"));
                dt.setNextPlaceHolder(templateName);
                response.setMsg(dt.getText());
            }
            // The payload is replaced by a map holding only template_name, which may carry the
            // prefix and never the ".json" suffix.
            response.setResponse(resp);
            return genericResponseToJson(response);
        } else {
            return genericResponseToJson(response);
        }

    }

    /**
     * Creates "<name>.xml" under path. The name is lower-cased, trimmed and has runs of whitespace
     * collapsed to one space. A CSV skeleton is written only for the CSV type, which is also the
     * default for an empty type; other types leave the file empty.
     */
    private JSONObject createTemplate(String path, String templateName, String data_type) {
        File inboundFileName = null;
        JSONObject msg;
        try {
            templateName = templateName.toLowerCase().trim().replaceAll("\\s+"," ");
            inboundFileName = new File(path + File.separator + templateName + ".xml");
            // createNewFile returns false for an existing file, and the CSV write below then
            // overwrites it.
            inboundFileName.createNewFile();
            if (data_type == null || data_type.isEmpty()) {
                data_type = "CSV";
            }
            if (data_type.equalsIgnoreCase("CSV")) {
                BufferedWriter out = new BufferedWriter(new FileWriter(inboundFileName));
                out.write("{\n"
                        + "    \"TEMPLATE\": {\n"
                        + "        \"TEMPLATE_HEADER\": {\n"
                        + "            \"DELIMITER\": \"%2C\",\n"
                        + "            \"FILETYPE\": \"CSV\",\n"
                        + "            \"LINEDELIMITER\": \"CRLF\",\n"
                        + "            \"TRIMDATA\": \"FALSE\",\n"
                        + "            \"UNCSV\": \"FALSE\",\n"
                        + "            \"URLDECODE\": \"FALSE\"\n"
                        + "        },\n"
                        + "        \"BODY\": {\n"
                        + "            \"RECORD\": []\n"
                        + "        }\n"
                        + "    }\n"
                        + "}");
                out.flush();
                out.close();
            }
            msg = getResponseJSON("SUCCESS", LocalizedText.getLocalizedString("BOX_MSG_CREATING_NEW_IN_TEM_SUCCESS"));
            msg.put("template_name", templateName);
        } catch (Exception e) {
            // On any failure the file at that path is deleted, so no partly written template
            // remains.
            if (inboundFileName != null) {
                inboundFileName.delete();
            }

            msg = getResponseJSON("ERROR",
                    LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_CREATING_NEW_IN_TEM"));
        }
        return msg;
    }
    /**
     * Returns null when there is no error, including for a missing or blank type. A non-null
     * result always carries isValidTemplateDataType=false and a message, which is why callers test
     * for null first.
     */
    private JSONObject validateDataType(String data_type) {
        JSONObject msg = null;
        if (data_type != null && data_type.trim() != "") {
            // The type string is interpreted by DataType. Any entry in its error map marks the
            // type invalid.
            IDataType iDataType = DataType.getDataType(data_type);
            HashMap<String, Integer> errors = iDataType.getDataTypeErrors();
            if (!errors.isEmpty()) {
                msg = new JSONObject();
                msg.put("isValidTemplateDataType", false);
                msg.put("message", LocalizedText.getLocalizedString("ERR_DATA_TYPE_INVALID"));
            }
        } else {
            data_type = "CSV";
        }
        return msg;
    }

    /**
     * Checks a template name and returns isValidTemplateName plus, on failure, a message. The
     * empty-name and bad-character messages are wrapped in getErrorJSON. The length message is
     * plain text, and a later failing check replaces an earlier message.
     */
    public JSONObject isValidTemplateName(String workflowGroupName, String templateName, String account) {
        JSONObject obj = new JSONObject();
        boolean isValid = true;
        String msg = "";
        if (templateName != null && templateName.trim().length() != 0) {
            // Runs of whitespace collapse to one space, so "my   order" is checked as "my order".
            templateName = templateName.trim().replaceAll("\\s+"," ");
        } else {
            msg = getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_IN_TEM"));
            isValid = false;
        }
        // The limit is 50 characters after trimming, so a 51-character name fails with the length
        // message and the filename check is skipped.
        if (templateName.trim().length() > 50) {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MAX_LENGTH_FOR_NAME_IS"));
            dt.setNextPlaceHolder("50");
            msg = dt.getText();
            isValid = false;
        } else if (!FileUtil.validateFileName(templateName)) {
            msg = getErrorJSON(LocalizedText.getLocalizedString(
                    "BOX_TEM_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"));
            isValid = false;
        }
        if (isValid) {
            obj.put("isValidTemplateName", true);
            return obj;
        } else {
            obj.put("isValidTemplateName", false);
            obj.put("message", msg);
            return obj;
        }
    }

    /**
     * Creates a server inbound template from a DTD file. The DTD is parsed starting at the given
     * root element, and the result is wrapped in an InboundTemplate with one conditional entry
     * pointing to "<name>.json" in the group folder. Success JSON uses the key "templateName",
     * unlike "template_name" elsewhere.
     */
    private String createTemplateFromDTD(String templateName, String wfGroupName,
                                         String account, String dtdFile, String rootEle) {

        String path = "";
        String result = "";
        try{
            BridgeGateController bc = BridgeGateController.getInstance();
            path = bc.getAccountRootDir() + File.separator + account + File.separator + wfGroupName
                    + File.separator + "inbound_templates";
            templateName = templateName.toLowerCase().trim().replaceAll("\\s+"," ");
            File directoryName = new File(path);

            // The group folder is created if missing, so a new workflow group can receive its
            // first template.
            if(!directoryName.exists()){
                directoryName.mkdirs();
            }
            DTDToInboundTemplate dtdit = new DTDToInboundTemplate(dtdFile);
            InboundTemplateMaintenance itMaint = dtdit.createTemplate(rootEle);

            InboundTemplate it = new InboundTemplate();
            it.setInboundTemplateMaintenance(itMaint);
            it.setTemplateLocation(account + "/" + wfGroupName + "/inbound_templates");
            ConditionalTemplate ct = new ConditionalTemplate();
            // The condition's file name and the maintenance object's conditionalTemplateFileName
            // both point at the same "<location>/<name>.json", so the saved template refers to
            // itself.
            ct.setName("INTERNAL_NEW3");
            itMaint.conditionalTemplateFileName = it.getTemplateLocation() + "/" + templateName + ".json";
            ct.setTemplateName(templateName + ".json");
            it.addCondition(ct);
            File fileName = new File(bc.getAccountRootDir() + "/" + it.getTemplateLocation());
            fileName.createNewFile();
            result = itMaint.saveTemplate();
            // A null result from saveTemplate is treated as a failed save.
            if (result == null) {
                JSONObject msg = getResponseJSON("ERROR",LocalizedText.getLocalizedString("BOX_ERR_SAVING_TEM"));
                return msg.toJSONString();
            }
            JSONObject msg = getResponseJSON("SUCCESS",LocalizedText.getLocalizedString("BOX_TEMPLATE_SUCCESSFULLY_CREATED_FROM_DTD_FILE"));
            msg.put("templateName", templateName);
            return msg.toJSONString();
        }catch(Exception e){
            // Any exception, from parsing the DTD to saving, is reported as a likely wrong root
            // element or malformed DTD.
            JSONObject msg = getResponseJSON("ERROR",LocalizedText.getLocalizedString("BOX_ERR_OCCUR_WHILE_ATTEMPT_PARSE_DTD_FILE__POSSIBLE_ENTERED_ROOT_ELEM_NM_INCORRECTLY__OR_MALFORMED"));
            return msg.toJSONString();
        }
    }

    private String getTemplateList(String account) {
        // Checks emptiness again, since this method can be called with any account string.
        if (StringUtils.isEmpty(account)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
        }
        // Delegates to the inherited tree builder, limited to the inbound_templates folder name.
        return genericResponseToJson(getTemplateListJSON(account,"inbound_templates"));
    }
}
