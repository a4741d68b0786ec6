/*
 * Maps an incoming action string to a new handler object and, when a user name is given, attaches
 * that user's session to it. The action is tested against an ordered chain of keyword checks. The
 * first match wins, so a later branch only sees actions that every earlier branch rejected, and
 * anything unmatched falls through to CommonAPI. Every check except the database group is a
 * substring test, so an action is routed by any fragment it contains. Each call builds a fresh
 * handler, and no state is kept between calls.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Factory class used to determine which concrete BaseAPI class handles a request
 */
public class FactoryAPI {
    
    // Database-related API actions
    private static final ArrayList<String> DB_ACTION_LIST = 
        new ArrayList<>(Arrays.asList(
            ApiAction.CONNECT_TO_SELECTED_DB.toString(),
            ApiAction.GET_DATABASE_TABLE_INFO.toString(),
            ApiAction.GET_DATABASE_COLUMN_INFO.toString(),
            ApiAction.GET_SCHEMA_LIST.toString(),
            ApiAction.GET_METADATA.toString(),
            ApiAction.GET_TOP_25_RECORDS.toString(),
            ApiAction.GET_SQL_RESULT.toString(),
            ApiAction.COMPARE_SQL.toString()
        ));
    
    /**
     * Creates the appropriate API handler based on the action parameter
     * @param action The API action being requested
     * @param user The user making the request (can be null)
     * @return BaseAPI instance for handling the request
     */
    public static BaseAPI createTemplate(String action, String user) {
        // Every branch of the chain below assigns this, ending with the CommonAPI fallback. action
        // must not be null, because the first contains call would throw NullPointerException.
        BaseAPI baseAPI = null;
        
        // Route to specific handlers based on action keywords
        if (action.contains("inbound_template") || action.contains(ApiAction.GET_INBOUND_DIFF.toString())) {
            baseAPI = new InboundAPI();
        } 
        else if (action.contains("outbound_template") || action.contains(ApiAction.GET_OUTBOUND_DIFF.toString())) {
            baseAPI = new OutboundAPI();
        } 
        else if (action.contains("test_workflow")) {
            // Any action containing test_workflow also contains workflow, so this check must come
            // before the WorkflowAPI branch or such actions would be sent there.
            baseAPI = new TestWorkflowAPI();
        } 
        // before the workflow check: get_test_templates_for_workflow is a test-template action
        else if (action.contains("test_template")) {
            baseAPI = new TestTemplateAPI();
        } 
        else if (action.contains(ApiAction.SERVICE_WORKFLOW_LIST.toString())
                || action.contains(ApiAction.SERVICE_ADAPTER_LIST.toString())
                || action.contains(ApiAction.CHANGE_STATUS.toString())
                || action.contains(ApiAction.GET_SERVICES.toString())
                || action.contains(ApiAction.GET_SERVICE_EXEC_HISTORY.toString())) {
            // Placed before the broad workflow keyword test, so any of these five service actions
            // whose names include that word still land in ServiceAPI.
            baseAPI = new ServiceAPI();
        } 
        else if (action.contains("workflow")
                || action.contains(ApiAction.GET_SESSION_VAR_NAMES.toString())
                || action.contains(ApiAction.STANDARD_ERROR_TEMPLATES.toString())
                || action.contains(ApiAction.GET_WSDL_COMBOS.toString())
                || action.contains(ApiAction.GET_SESSION_DATA.toString())) {
            baseAPI = new WorkflowAPI();
        } 
        else if (DB_ACTION_LIST.contains(action)) {
            // Reached only by an action that contains no workflow keyword and none of the names
            // above, and then only if it exactly equals a listed name.
            baseAPI = new DatabaseAPI();
        } 
        // Template utilities API
        else if (action.contains(ApiAction.RECORD_DATA_PORTIONING.toString())
                || action.contains(ApiAction.ADVANCED_DATA_PORTIONING.toString())
                || action.contains(ApiAction.ADVANCED_CONVERSION.toString())
                || action.contains(ApiAction.ADVANCED_ALPHA_MASKING.toString())
                || action.contains(ApiAction.GET_CONVERSION_TYPE_LIST.toString())
                || action.contains(ApiAction.GET_REPO_DIR.toString())
                || action.contains(ApiAction.GET_REPO_FILES.toString())
                || action.contains(ApiAction.GET_XSD_ROOTS.toString())
                || action.contains(ApiAction.LOAD_SEF_SET.toString())
                || action.contains(ApiAction.GET_EDI_CODELIST.toString())
                || action.contains(ApiAction.VALIDATE_TIMEZONE.toString())
                || action.contains(ApiAction.GET_BRIDGEGATE_CONFIG.toString())) {
            baseAPI = new TemplateUtilsAPI();
        } 
        // Validation API
        else if (action.contains("validate")
                || action.contains(ApiAction.VALIDATE_DATA_DEOPT_NAME.toString())
                || action.contains(ApiAction.VALIDATE_DATA_DEOPT_FIELD_NAME.toString())
                || action.contains(ApiAction.NUMBER_FORMATTER.toString())) {
            // The bare validate keyword claims any remaining action containing it. The
            // template-utilities group is checked first, so its actions never get here.
            baseAPI = new ValidateAPI();
        } 
        // Remote Deploy API
        else if (action.contains("list_remote_connections")
                || action.contains("save_remote_connection")
                || action.contains("delete_remote_connection")
                || action.contains("get_remote_connection")
                || action.contains("test_remote_connection")
                || action.contains("remote_server_login")
                || action.contains("list_remote_templates")
                || action.contains("get_remote_folder_files")
                || action.contains("deploy_to_remote_server")
                || action.contains("get_remote_revision_history")) {
            // Must stay ahead of the revision and deploy keyword branches below.
            // deploy_to_remote_server contains deploy and get_remote_revision_history contains
            // revision, so moving this group down would send those actions to DeployAPI and
            // RevisionHistoryAPI.
            baseAPI = new RemoteDeployAPI();
        } 
        // Revision History API
        else if (action.contains("revision")
                || action.contains(ApiAction.GET_SERVER_TEMPLATE_BY_REVID.toString())) {
            // RevisionHistoryAPI compares actions with equals. An action routed here only because
            // it contains revision, but not named in that handler's own dispatch, gets an Unknown
            // action error.
            baseAPI = new RevisionHistoryAPI();
        } 
        // Repository API
        else if (action.contains("predefined")
                || action.contains("get_account")
                || action.contains("trading_partner")
                || action.contains("tracking")
                || action.contains("data_depot")
                || action.contains("account_data")
                || action.contains(ApiAction.VERIFY_MIGRATION_LOGIN_DETAILS.toString())) {
            baseAPI = new RepositoryAPI();
        } 
        // Document API
        else if (action.contains("document")) {
            baseAPI = new DocumentAPI();
        } 
        // Schedule API
        else if (action.contains("schedule")
                || action.contains("calendar")) {
            baseAPI = new ScheduleAPI();
        } 
        // Accelerator API
        else if (action.contains("accelerator")) {
            baseAPI = new AcceleratorAPI();
        } 
        // Deploy API
        else if (action.contains("list_templates")
                || action.contains("get_folder_files")
                || action.contains("export_deploy_csv")
                || action.contains("deploy")
                || action.contains(ApiAction.LOCK_TEMPLATE.toString())
                || action.contains(ApiAction.UNLOCK_TEMPLATE.toString())
                || action.contains(ApiAction.LOCK_FOLDER.toString())
                || action.contains(ApiAction.UNLOCK_FOLDER.toString())
                || action.contains(ApiAction.DELETE_SELECTED_ITEMS.toString())) {
            // The deploy keyword takes every remaining action containing it. The remote deploy
            // actions were already claimed by the earlier branch.
            baseAPI = new DeployAPI();
        } 
        // AI API
        else if (action.contains("_ai_")) {
            // Tested last among the keyword branches, so an action that also matches an earlier
            // keyword goes to that handler instead.
            baseAPI = new AI_API();
        } 
        // Default to Common API
        else {
            baseAPI = new CommonAPI();
        }
        
        // Set user session if provided
        if (baseAPI != null && user != null && user.length() > 0) {
            // The session is attached only for a non-empty user name. With null or an empty name,
            // userSession is left untouched here, and RemoteDeployAPI and RevisionHistoryAPI
            // answer with API_USER_REQUIRED whenever it is null.
            baseAPI.userSession = UserSession.getUserSession(user);
        }
        
        return baseAPI;
    }
}
