/*
 * Picks the API handler for a request by testing the action string against an ordered chain of
 * substring checks, then attaches the caller's user session to the chosen handler. The first
 * matching branch wins, so the order decides the handler when an action contains several keywords.
 * An action that matches nothing falls back to CommonAPI. Only the database actions are matched by
 * their exact name, through a fixed list.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.norsalor.bridgegate.enums.ApiAction;

import java.util.ArrayList;
import java.util.Arrays;

public class FactoryAPI {

    /**
     * Checked with List.contains, which means whole-string equality, unlike the substring tests
     * elsewhere; an action that merely includes one of these names is not sent to DatabaseAPI by
     * this list.
     */
    private static final ArrayList<String> DB_ACTION_LIST = new ArrayList<String>(Arrays.asList(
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
     * action must not be null, since the first test calls contains on it; a new handler is created
     * on each call.
     */
    public static BaseAPI createTemplate( String action, String user )
    { 
        BaseAPI api = null;
        // Inbound is tested first, so an action containing both "inbound_template" and
        // "outbound_template" goes to InboundAPI.
        if ( action.contains("inbound_template") || action.contains(ApiAction.GET_INBOUND_DIFF.toString()) ) 
        {
            api = new InboundAPI();
        }
        else if ( action.contains("outbound_template") || action.contains(ApiAction.GET_OUTBOUND_DIFF.toString()) )
        {
            api = new OutboundAPI();
        }
        else if ( action.contains("test_workflow")) // must come before the workflow check
        {
            // For example, "test_workflow_run" also contains "workflow" and would otherwise be
            // sent to WorkflowAPI below.
            api = new TestWorkflowAPI();
        }
        
        else if ( action.contains(ApiAction.SERVICE_WORKFLOW_LIST.toString())
                || action.contains(ApiAction.SERVICE_ADAPTER_LIST.toString())
                || action.contains(ApiAction.CHANGE_STATUS.toString())
                || action.contains(ApiAction.GET_SERVICES.toString())
                || action.contains(ApiAction.GET_SERVICE_EXEC_HISTORY.toString()))
        {
            api = new ServiceAPI();
        }
        
        else if ( action.contains("workflow") 
            || action.contains(ApiAction.GET_SESSION_VAR_NAMES.toString())
            || action.contains(ApiAction.STANDARD_ERROR_TEMPLATES.toString()) 
            || action.contains(ApiAction.GET_WSDL_COMBOS.toString())
            || action.contains(ApiAction.GET_SESSION_DATA.toString()))
        {
            // The service tests come before this broad "workflow" check, so a service action whose
            // text includes "workflow" still goes to ServiceAPI.
            api = new WorkflowAPI();
        }
        
        else if ( action.contains("test_template"))
        {
            api = new TestTemplateAPI();
        }
        
        else if ( DB_ACTION_LIST.contains(action) )
        {
            api = new DatabaseAPI();
        }
        else if ( action.contains(ApiAction.RECORD_DATA_PORTIONING.toString()) 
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
            ||  action.contains(ApiAction.GET_BRIDGEGATE_CONFIG.toString()))
        {
            api = new TemplateUtilsAPI();
        }
        else if ( action.contains("validate") 
                || action.contains(ApiAction.VALIDATE_DATA_DEOPT_NAME.toString())
                || action.contains(ApiAction.VALIDATE_DATA_DEOPT_FIELD_NAME.toString())
                || action.contains(ApiAction.NUMBER_FORMATTER.toString()))
        {
            // The generic "validate" test sits after the TemplateUtilsAPI branch, so an action
            // listed there whose text contains "validate" goes to TemplateUtilsAPI instead.
            api = new ValidateAPI();
        }
        else if ( action.contains("revision") || action.contains(ApiAction.GET_SERVER_TEMPLATE_BY_REVID.toString()))
        {
            api = new RevisionHistoryAPI();
        }
        else if ( action.contains("predefined") || action.contains("get_account") || action.contains("trading_partner") || action.contains("tracking") || action.contains("data_depot") || action.contains("account_data")
                || action.contains(ApiAction.VERIFY_MIGRATION_LOGIN_DETAILS.toString()))
        {
            api = new RepositoryAPI();
        }
        else if ( action.contains("document") )
        {
            api = new DocumentAPI();
        } 
        else if ( action.contains("schedule") || action.contains("calendar") )
        {
            api = new ScheduleAPI();
        }
        else if ( action.contains("list_templates") || action.contains("get_folder_files") || action.contains("deploy") 
                || action.contains(ApiAction.LOCK_TEMPLATE.toString()) || action.contains(ApiAction.UNLOCK_TEMPLATE.toString())
                || action.contains(ApiAction.LOCK_FOLDER.toString()) || action.contains(ApiAction.UNLOCK_FOLDER.toString())
                || action.contains(ApiAction.DELETE_SELECTED_ITEMS.toString()))
        {
            api = new DeployAPI();
        }    	
        else if ( action.contains("_ai_") ){
        	// The "_ai_" test comes late, so an action that also contains an earlier keyword such
        	// as "document" or "validate" is sent to that handler rather than AI_API.
        	api = new AI_API();
        }
        else
        {
            api = new CommonAPI();
        }
        // Without a non-empty user name no session is looked up, and the handler's userSession
        // keeps whatever value it had when constructed.
        if ( api != null ) {
            // Set the usersession data (if available)
            if( user != null && user.length() > 0 )
                api.userSession = UserSession.getUserSession(user);
        }
        return api;
    }

}
