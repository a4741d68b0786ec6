/*
 * Serves the remote-deploy actions for a logged-in session. It checks each action's parameters,
 * calls a new RemoteDeployAPIService and turns its GenericServiceResponse into JSON. Parameters
 * come from two places: the request map, and a JSON body that parseJsonBody reads from the upload
 * data. Save, login and deploy read only the body, while delete and test prefer the body and fall
 * back to request fields. Validation failures, unknown actions and any exception thrown inside the
 * dispatch all come back as localized error JSON.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.RemoteDeployAPIService;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * API handler for remote deploy operations.
 *
 * Key actions:
 *  - remote_server_login: Body: JSON { connectionId? | remoteUrl, username, password, account }.
 *  - list_remote_templates, get_remote_folder_files, get_remote_revision_history: require remote_token.
 *  - deploy_to_remote_server: Body: JSON { remote_token, user, comment?, selectedItems, force_overwrite_paths? }.
 *  - save/list/get/delete/test remote connections.
 *
 * Delegates to RemoteDeployAPIService.
 *
 * @see RemoteDeployAPIService
 */
public class RemoteDeployAPI extends BaseAPI {

    @Override
    public String handleRequest() {
        // Each action below is compared with equals. An action that FactoryAPI routed here by
        // substring but that is not named exactly ends in ERR_UNKNOWN_ACTION.
        String action = request.get("action");
        
        // Simple authentication check
        if (this.userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }

        // This request-level account is required by most actions but not by delete, test or login.
        // Login reads its account from the JSON body instead.
        String account = request.get("account");
        RemoteDeployAPIService service = new RemoteDeployAPIService();

        try {
            if ("list_remote_connections".equals(action)) {
                if (StringUtils.isEmpty(account)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                }
                GenericServiceResponse resp = service.listConnections(userSession.getUser(), account);
                return genericResponseToJson(resp);
            }

            if ("save_remote_connection".equals(action)) {
                if (StringUtils.isEmpty(account)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                }
                // Only the presence of the body is checked here, and it goes to the service whole.
                // The account parameter is validated but not passed on.
                Map<String, Object> conn = parseJsonBody();
                if (conn == null) return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                GenericServiceResponse resp = service.saveConnection(userSession.getUser(), conn);
                return genericResponseToJson(resp);
            }

            if ("delete_remote_connection".equals(action)) {
                Map<String, Object> body = parseJsonBody();
                // When a body parses, id is taken only from it, even if absent there, with no
                // fallback to the id request field. A non-string id makes the cast throw
                // ClassCastException, which the catch below turns into the general error.
                String id = body != null ? (String) body.get("id") : request.get("id");
                if (StringUtils.isEmpty(id)) return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                GenericServiceResponse resp = service.deleteConnection(userSession.getUser(), id);
                return genericResponseToJson(resp);
            }

            if ("get_remote_connection".equals(action)) {
                if (StringUtils.isEmpty(account)) return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                String id = request.get("id");
                if (StringUtils.isEmpty(id)) return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                // Account is required above, but only the session user and the id reach the
                // service.
                GenericServiceResponse resp = service.getConnection(userSession.getUser(), id);
                return genericResponseToJson(resp);
            }

            if ("test_remote_connection".equals(action)) {
                Map<String, Object> body = parseJsonBody();
                // Body keys are camelCase (remoteUrl, connectionId), while the request fallbacks
                // are snake_case (remote_url, connection_id). Either value is enough, and both are
                // passed on, possibly null.
                String remoteUrl = body != null ? (String) body.get("remoteUrl") : request.get("remote_url");
                String connectionId = body != null ? (String) body.get("connectionId") : request.get("connection_id");
                if (StringUtils.isEmpty(remoteUrl) && StringUtils.isEmpty(connectionId)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                }
                GenericServiceResponse resp = service.testConnection(userSession.getUser(), remoteUrl, connectionId);
                return genericResponseToJson(resp);
            }

            if ("remote_server_login".equals(action)) {
                Map<String, Object> body = parseJsonBody();
                if (body == null) return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                String connectionId = (String) body.get("connectionId");
                String remoteUrl = (String) body.get("remoteUrl");
                String username = (String) body.get("username");
                String password = (String) body.get("password");
                String acct = (String) body.get("account");
                // Two shapes are accepted. With a saved connectionId only account is required,
                // e.g. {connectionId, account}. Without it, remoteUrl, username, password and
                // account must all be non-empty. The other values are passed through as given,
                // possibly null.
                if (StringUtils.isEmpty(connectionId)) {
                    if (StringUtils.isEmpty(remoteUrl) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password) || StringUtils.isEmpty(acct)) {
                        return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                    }
                } else {
                    if (StringUtils.isEmpty(acct)) {
                        return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                    }
                }
                GenericServiceResponse resp = service.remoteLogin(userSession.getUser(), remoteUrl, username, password, acct, connectionId);
                return genericResponseToJson(resp);
            }

            if ("list_remote_templates".equals(action)) {
                if (StringUtils.isEmpty(account)) return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                String token = request.get("remote_token");
                // A missing token is reported as an invalid remote token rather than as missing
                // parameters.
                if (StringUtils.isEmpty(token)) return getErrorJSON(LocalizedText.getLocalizedString("ERR_INVALID_REMOTE_TOKEN"));
                // Both flags default to false when absent; parseBoolean decides which strings
                // count as true.
                Boolean includeFiles = parseBoolean(request.get("include_files"), false);
                Boolean recursive = parseBoolean(request.get("recursive"), false);
                String wfGroupName = request.get("wf_group_name");
                String remoteUrl = request.get("remote_url");
                String user = request.get("user");
                // remote_url, user and wf_group_name are optional here and are passed on even when
                // null.
                GenericServiceResponse resp = service.listRemoteTemplates(token, account, includeFiles, recursive, wfGroupName, remoteUrl, user);
                return genericResponseToJson(resp);
            }

            if ("get_remote_folder_files".equals(action)) {
                if (StringUtils.isEmpty(account)) return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                String token = request.get("remote_token");
                String wfGroupName = request.get("wf_group_name");
                String folderPath = request.get("folder_path");
                if (StringUtils.isEmpty(token) || StringUtils.isEmpty(wfGroupName)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                }
                String remoteUrl = request.get("remote_url");
                String user = request.get("user");
                // A missing folder_path becomes the empty string before reaching the service,
                // while remote_url and user may still be null.
                GenericServiceResponse resp = service.getRemoteFolderFiles(token, account, wfGroupName, folderPath != null ? folderPath : "", remoteUrl, user);
                return genericResponseToJson(resp);
            }

            if ("deploy_to_remote_server".equals(action)) {
                if (StringUtils.isEmpty(account)) return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                Map<String, Object> body = parseJsonBody();
                if (body == null) return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                String token = (String) body.get("remote_token");
                String user = (String) body.get("user");
                // When comment is absent a fixed text is used. A non-string value there makes the
                // cast throw, which ends in the general error.
                String comment = body.get("comment") != null ? (String) body.get("comment") : "Deploy from portal";
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> selectedItems = (List<Map<String, Object>>) body.get("selectedItems");
                @SuppressWarnings("unchecked")
                List<String> forceOverwritePaths = (List<String>) body.get("force_overwrite_paths");
                if (StringUtils.isEmpty(token) || StringUtils.isEmpty(user) || selectedItems == null || selectedItems.isEmpty()) {
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                }
                // Build User with permissions for the deploy
                User currentUser = getCurrentUserWithPermissions(user);
                GenericServiceResponse resp = service.deployToRemoteServer(token, account, user, comment, selectedItems, forceOverwritePaths, currentUser);
                return genericResponseToJson(resp);
            }

            if ("get_remote_revision_history".equals(action)) {
                if (StringUtils.isEmpty(account)) return getErrorJSON(LocalizedText.getLocalizedString("PLS_PRO_ACC"));
                String token = request.get("remote_token");
                String wfGroupName = request.get("wf_group_name");
                String folderPath = request.get("folder_path");
                String templateName = request.get("template_name");
                if (StringUtils.isEmpty(token) || StringUtils.isEmpty(wfGroupName) || StringUtils.isEmpty(templateName)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("ERR_MISSING_PARAMS"));
                }
                String remoteUrl = request.get("remote_url");
                String user = request.get("user");
                // As in get_remote_folder_files, folder_path defaults to empty, while
                // template_name is required along with token and group.
                GenericServiceResponse resp = service.getRemoteRevisionHistory(token, account, wfGroupName, folderPath != null ? folderPath : "", templateName, remoteUrl, user);
                return genericResponseToJson(resp);
            }

            return getErrorJSON(LocalizedText.getLocalizedString("ERR_UNKNOWN_ACTION"));

        } catch (Exception e) {
            // The action name is logged with the exception, and the client only sees the generic
            // localized message.
            Log.error(RemoteDeployAPI.class, "Error in RemoteDeployAPI: " + action, e);
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
    }

    /** Parse JSON body from fileUploadData. */
    private Map<String, Object> parseJsonBody() {
        try {
            // Callers treat null as no body. Empty upload data and unparseable JSON both yield
            // null, and the parse failure is logged only at debug level. A root that is not a JSON
            // object, such as an array, fails the conversion to Map and also gives null.
            String data = this.getFileUploadData();
            if (data == null || data.isEmpty()) return null;
            JsonNode root = new ObjectMapper().readTree(data);
            return new ObjectMapper().convertValue(root, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            Log.debug(RemoteDeployAPI.class, "Could not parse JSON body: " + e.getMessage());
            return null;
        }
    }

    private boolean parseBoolean(String val, boolean defaultValue) {
        // Null or empty returns the default. Otherwise only "true" in any case, or "1", is true,
        // so "yes" or "0" give false even when the default is true.
        if (val == null || val.isEmpty()) return defaultValue;
        return "true".equalsIgnoreCase(val) || "1".equals(val);
    }

    private User getCurrentUserWithPermissions(String username) {
        return this.getUserWithPermissions(username);
    }
}
