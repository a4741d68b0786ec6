/*
 * Serves the workbench's shared JSON API. handleRequest reads the "action" request value, calls
 * one helper per action, and returns the JSON string that helper builds; any exception becomes a
 * localized general-error reply. Lookup helpers gather EDI, NCPDP, HL7 and FHIR version data,
 * message types, trigger events, plugins and predefined connections, and most other actions pass
 * their inputs to CommonAPIService or other service singletons and wrap the GenericServiceResponse
 * with genericResponseToJson. Unsaved template edits are kept in the UserSession under
 * account/group[/folder]/name keys. getUnsavedTemplates lists the ones that differ from the stored
 * copy, and saveUnsavedTemplates or revertUnsavedTemplates then commit or drop them.
 */
package com.norsalor.bridgegate.workbenchAPI;

import com.google.gson.Gson;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.SessionBase;
import com.norsalor.bridgegate.Template;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.enums.ApiAction;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MessageTypes;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7MsgStructIds;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7Versions;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginClassLoader;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.workbenchAPI.service.CommonAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse;
import com.norsalor.bridgegate.workbenchAPI.service.InboundAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.OutboundAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.ScheduleAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;
import com.norsalor.bridgegate.workbenchAPI.service.WorkflowAPIService;
import com.norsalor.bridgegate.workbenchAPI.util.PermissionUtils;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.EDIUtils;
import com.norsalor.util.FileUtil;
import com.norsalor.util.Utils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Inherits request, userSession, the upload buffer
 * (getFileUploadData/setFileUploadData/getRawFile) and the JSON reply helpers from BaseAPI, and
 * adds no fields of its own, so every helper here reads and writes that inherited per-request
 * state.
 */
public class CommonAPI extends BaseAPI {
    
    /**
     * Returns the user-required error before any dispatch when no session is bound, so each branch
     * can call userSession methods without a null check. Actions are matched by exact,
     * case-sensitive equality: first the literal names, then each ApiAction constant's toString.
     * Anything else gets "Unknown action". An exception from any branch is logged at debug level
     * with the action name and replaced by the localized general error, so the caller never
     * receives a half-built result.
     */
    @Override
    public String handleRequest() {
        // json starts as the empty string and save_workbench_last_tab never assigns it, so that
        // action replies with an empty body rather than a JSON object.
        String json                 		= "";
        String action                       = request.get("action");
        
        if(userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }
        
        try{

            // Builds the notification subject from the client-reported source and message, and the
            // body from the source, line, column and user fields, then passes the client's error
            // text as the stack trace. The fixed success status is returned once the notify call
            // returns normally.
            if("report_js_error".equals(action)) {
                String          subject         = "Javascript error on " + request.get("source") + ": " + request.get("message");
                String          body            = "Error on source: " + request.get("source")
                                                + " lineno: " + request.get("lineno")
                                                + " colno: " + request.get("colno")
                                                + " user:" + request.get("user");
                String          stackTrace      = request.get("error");

                BridgeGateController.notifyBridgeGateSupport(subject, body, stackTrace);
                json = "{\"status\":\"success\"}";

            } else if("get_template_types".equals(action)){
                String data_type = request.get("data_type");
                JSONObject obj;
                if(data_type!=null && !data_type.trim().isEmpty()){
                    // Only EDI, NCPDP and HL7 are accepted, in any letter case. getTemplateTypes
                    // upper-cases the type itself, so "hl7" and "HL7" lead to the same lookup,
                    // while a blank or unknown type gets an ERROR status object instead of an
                    // error JSON string.
                    if(data_type.equalsIgnoreCase("EDI") || data_type.equalsIgnoreCase("NCPDP") || data_type.equalsIgnoreCase("HL7")){ 
                        obj = getTemplateTypes(data_type);
                    }else {
                        obj = getResponseJSON("ERROR", "Wrong data_type name is entered.");
                    }
                }else{
                    obj = getResponseJSON("ERROR","data_type field is left blank.");
                }   
                json = obj.toString();

            } else if("get_data_type_versions".equals(action)){
                // data_type is not checked here. When it is missing, toUpperCase throws inside
                // getDataTypeVersions and the outer catch turns that into the general error.
                String data_type = request.get("data_type");
                JSONObject obj = getDataTypeVersions(data_type);
                if("HL7".equals(data_type.toUpperCase())) {
                    // For HL7 the versions come back in a LinkedHashMap in release order, so its
                    // first key is the first release Utils returned. The message types for that
                    // version are added under MESSAGE_TYPE, which lets one reply fill both the
                    // version combo and the message-type combo. If the first key is V,
                    // MESSAGE_TYPE holds the message types Utils loads for V. An empty map makes
                    // get(0) throw, which ends in the general error.
                    LinkedHashMap map = (LinkedHashMap)obj.get("DATA_TYPE_VERSIONS");
                    String firstKey = (String)new ArrayList<String>(map.keySet()).get(0);
                    obj.put("MESSAGE_TYPE",retrieveMessageTypesLoad(firstKey));
                }
                json = obj.toString();

            } else if("get_trigger_event_combo_values".equals(action)){
                JSONObject obj = new JSONObject();
                String dataTypeVersion = request.get("data_type_version");
                String messageType = request.get("message_type");
                // The trigger events depend on both the version and the message type; either value
                // may be null, and getTriggerEventComboValues then yields an empty list.
                obj.put("TRIGGER_EVENT", getTriggerEventComboValues(dataTypeVersion, messageType));
                json = obj.toString();

            } else if("get_trans_sets".equals(action)){
                String data_type = request.get("data_type");
                String data_type_version = request.get("data_type_version");
                // getTransSet already returns a finished string, so it is used as the reply
                // unchanged.
                json = getTransSet(data_type, data_type_version);
                
            } else if("get_accounts".equals(action)){

                JSONObject obj = new JSONObject();
                obj.put("user",userSession.getUser()); 
                
                // When the session holds no account names and the server mode is not "C", the
                // user's accounts are read from the permission-bearing User record and cached on
                // the session. Later calls, including populateWFSession, then see them without
                // another lookup. If no such user is found, the reply lists the empty account
                // names.
                if(userSession.getUserAccountsNames().size() == 0 && BridgeGateController.serverMode != "C") {
                    User portalsUser = getUserWithPermissions(userSession.getUser());
                    if (portalsUser!= null) {
                        userSession.setUserAccounts((ArrayList) portalsUser.getAccounts());
                    } 
                }
                
                obj.put("accounts",userSession.getUserAccountsNames());    
                json = obj.toString();

            } else if("save_workbench_last_tab".equals(action)){
                // Saves the last workbench tab in a preferences node per user. A null last_tab
                // value is passed straight to put.
                Preferences prefs = Preferences.of("/bridgegate/workbench/"+userSession.getUser()+"/last_accessed");

                prefs.put("WORKBENCH_LAST_TAB", request.get("last_tab"));

            } else if("get_predefindedconnections".equals(action)){
                String predefined = request.get("predefined");
                String account = request.get("account");
                String direction = request.get("direction");

                json=getPredefindedConnections(account, predefined, direction);

            } else if("get_pluginList".equals(action)){
                json=getPluginList();

            } else if("get_pluginDetails".equals(action)){

                String user = userSession.getUser();
                String pluginName = request.get("pluginname");

                String account = request.get("account");
                String wfGroupName = request.get("workflow_group_name");
                String location = request.get("location");
                String template = request.get("template_name");

                // Path is account, group and outbound_templates joined with the platform
                // separator, and the template name is appended below. A missing account or group
                // turns into the literal segment "null".
                String path = account + File.separator + wfGroupName + File.separator + "outbound_templates";
                // The plugin name is required, and this check returns before the upload body is
                // read or any plugin is loaded.
                if(StringUtils.isEmpty(pluginName)) {
                    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_PLUGIN"));
                }
                // The upload body carries the plugin's inbound arguments as JSON. loadPlugin turns
                // it into a Plugin carrying a workflow session for the account, and parse errors
                // from it reach handleRequest's catch.
                String inArgsJson = getFileUploadData();
                Plugin plugin = loadPlugin(pluginName, inArgsJson, account);

                json = getPlugInDetails(pluginName, plugin, location, path+File.separator+template, user, userSession);

                } else if(ApiAction.GET_DATATYPE_PROPERTIES.toString().equals(action)){
                    json=retrieveHL7DataTypes(request.get("version"), request.get("report_type"));

                } else if(ApiAction.GET_SEGMENT_IDS.toString().equals(action)){
                    json=getHL7SegmentIdComboValues(request.get("version"), request.get("report_type"));

                } else if (ApiAction.GET_HL7_DATATYPE_COMPONENTS.toString().equals(action)) {
                    json = getHL7DatatypeComponents(request.get("datatype"));

                } else if (ApiAction.GET_HL7_DATATYPE_FIELD_LENGTH.toString().equals(action)) {
                    json = getHL7DatatypeFieldLength(request.get("datatype"), request.get("fieldname"));

                } else if(ApiAction.QUICK_ADD_FIELD.toString().equals(action)) {
                    json = quickAddField(request);
                } else if(ApiAction.REVERT_TEMPLATES.toString().equals(action)) {
                    json = revertUnsavedTemplates(request);
                } else if(ApiAction.SAVE_TEMPLATES.toString().equals(action)) {
                    json = saveUnsavedTemplates(request);
                } else if(ApiAction.GET_UNSAVED_TEMPLATES.toString().equals(action)) {
                    json = getUnsavedTemplates();
                } else if(ApiAction.GLOBAL_SUBSTITUTION.toString().equals(action)) {
                    json = globalSubstitution();
                } else if(ApiAction.STRIPPING.toString().equals(action)) {
                    json = stripping();
                } else if(ApiAction.GET_SERVER_CLUSTER_COMMON_NAME_LIST.toString().equals(action)) {
                    // getCoreData serves several list lookups; the action string itself tells
                    // CommonAPIService which list to build, and direction comes from the request.
                    json = getCoreData(action);
                } else if(ApiAction.GET_ENCRYPTION_LIST.toString().equals(action)) {
                    json = getCoreData(action);
                } else if(ApiAction.GET_ENCRYPTION_LIST_PDC.toString().equals(action)) {
                    json = getCoreData(action);
                } else if(ApiAction.GET_COMPRESSION_LIST.toString().equals(action)) {
                    json = getCoreData(action);
                } else if(ApiAction.GET_AS2_IDS.toString().equals(action)) {
                    json = getCoreData(action);
                } else if(ApiAction.GET_ADAPTER_LIST.toString().equals(action)) {
                    json = getCoreData(action);
                } else if(ApiAction.GET_DATABASE_DRIVER_LIST.toString().equals(action)) {
                    json = getCoreData(action);
                } else if(ApiAction.GET_SSL_VERSIONS_LIST.toString().equals(action)) {
                    json = getSSLVersionList(request);
                } else if(ApiAction.GET_SSL_PRIVATE_KEY_ALIASES.toString().equals(action)) {
                    json = getSSLPrivateAliasList(request);
                } else if(ApiAction.GET_WS_SECURITY_KEY_ALIASES.toString().equals(action)) {
                    json = getWSSecurityKeyAliasList(request);
                } else if(ApiAction.QUICK_ADD_CUSTOMIZE_SCREEN.toString().equals(action)) {
                    json = quickAddCustomizeScreen(request);
                } else if(ApiAction.QUICK_ADD_COlUMN_ORDER.toString().equals(action)) {
                    json = quickAddColumnOrder(request);
                } else if(ApiAction.GET_TEMPLATE_FILE.toString().equals(action)) {
                    json = getTemplateFile(request);
                } else if(ApiAction.GET_USER_PERMISSION.toString().equals(action)) {
                    json = getUserPermission(request);
                } else if(ApiAction.GET_DATA_DRIVER_LIST.toString().equals(action)) {
                	json = getCoreData(action);
                } else if(ApiAction.SEND_DATA_DRIVER_LIST.toString().equals(action))  {
                	json = getCoreData(action);
                } else if (ApiAction.UPLOAD_TEMPLATE.toString().equals(action)) {
                	// The upload action checks its own inputs and catches its own service errors,
                	// so only unexpected failures reach the outer catch.
                	json = handleTemplateUpload(request);

                }
                else {
                     json = getErrorJSON("Unknown action");
                }
            } catch (Exception e) {
                // Only the message is logged, without the stack, and the client gets the generic
                // localized error whatever the cause.
                Log.debug(CommonAPI.class, action+": "+e.getMessage());
                json = getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
            }

        return json;
    }
    
    /**
     * Puts the data type, the version and the EDI transaction sets for that version into one JSON
     * object, then removes every backslash from the serialized text. This undoes json-simple's
     * escaping, for example "\/" becomes "/", but it also removes any backslash that belongs to a
     * value.
     */
    private String getTransSet(String data_type, String data_type_version){
        JSONObject obj = new JSONObject();
        obj.put("DATA_TYPE", data_type);
        obj.put("DATA_TYPE_VERSIONS", data_type_version);
        obj.put("TRANS_SETS", EDIUtils.getEDITransSetsLoad(data_type_version));
        return obj.toString().replace("\\", "");
    }

    /**
     * Looks up one predefined data connection by account and connection name and returns {"pdc":
     * map}. A null name returns "{}" at once. A null, empty or "ALL" direction is treated as OUT.
     */
    private String getPredefindedConnections(String account, String predefined, String direction){

        JSONObject obj = new JSONObject();       
        HashMap preDefMap = null;

        if(predefined == null) return obj.toString();
        if((direction == null) || (direction.length()==0) || ("ALL".equals(direction)) ) direction = "OUT";

        if(BridgeGateController.serverMode != "C") {
            BridgegatePersister bgp = BridgegatePersister.getInstance();
            preDefMap = bgp.getDataConnectionByAcctName_ConnName(account, predefined, direction);

            // If the first direction finds nothing, the opposite direction is tried once. A
            // connection stored only as IN still resolves when OUT was asked, and pdc is null when
            // neither direction matches.
            if(preDefMap == null || preDefMap.isEmpty()) {
                if("OUT".equals(direction)) direction = "IN"; else direction = "OUT";
                preDefMap = bgp.getDataConnectionByAcctName_ConnName(account, predefined, direction);
            }
        
            obj.put("pdc", preDefMap);
            
            return obj.toString();
        
        }  else {
            // In server mode "C" no lookup runs and preDefMap stays null, so this branch returns
            // null rather than a JSON string.
            return preDefMap!=null? preDefMap.clone().toString() : null;
        }
    }
    
    /**
     * Always sets DATA_TYPE to the upper-cased type. EDI versions come from EDIUtils. HL7 maps
     * each release's version to its label, looked up under "LBL_DATATYPE_VERSION_" plus the
     * version in the default locale, and keeps release order in a LinkedHashMap. Any other type
     * gets DATA_TYPE only.
     */
    private JSONObject getDataTypeVersions(String data_type)throws Exception{

        JSONObject obj = new JSONObject();
        obj.put("DATA_TYPE", data_type.toUpperCase());
        
        if("EDI".equals(data_type.toUpperCase())){
            obj.put("DATA_TYPE_VERSIONS", EDIUtils.retrieveDataTypeVersions(data_type));
        } else if("HL7".equals(data_type.toUpperCase())) {
            Map<String, String> versionMap = new LinkedHashMap<String, String>();
            ArrayList releases  = Utils.retrieveDataTypeVersions(data_type);
            for(int i=0, iLen = releases.size(); i < iLen; i++) {
                HL7Versions release  = (HL7Versions) releases.get(i);
                String dtVersion = LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_" + release.getHl7Version(), Locale.getDefault(), false);
                versionMap.put(release.getHl7Version(), dtVersion);
            }
            obj.put("DATA_TYPE_VERSIONS", versionMap);
        }
        
        return obj;
    }
    


    /**
     * Returns the HL7 message type names for one version in the order Utils supplies them. Any
     * exception is printed and the names collected so far are returned, so an empty list can mean
     * either no types or a failed load.
     */
    public ArrayList<String> retrieveMessageTypesLoad(String dataTypeVersion) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            ArrayList<HL7MessageTypes> messageTypes = Utils.retrieveMessageTypesLoad(dataTypeVersion);
            for(int i=0, iLen= messageTypes.size(); i < iLen; i++) {
                HL7MessageTypes mt = messageTypes.get(i);
                list.add(mt.getMessageType());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    /**
     * Each message structure id is split on "_", and only ids with at least two parts whose first
     * part equals messageType add their second part. For example, "ADT_A01" with messageType "ADT"
     * adds "A01", while "ADT" alone or "ORU_R01" add nothing. Parts after the second are ignored,
     * so "X_Y_Z" with type "X" adds "Y". On an exception the list built so far is returned.
     */
    public ArrayList<String> getTriggerEventComboValues(String dataTypeVersion, String messageType){
        ArrayList<String> list = new ArrayList<String>();
        try {
            ArrayList<HL7MsgStructIds> msis = Utils.retrieveTriggerEventsLoad(dataTypeVersion);
            for(int i=0, iLen= msis.size(); i < iLen; i++) {
                HL7MsgStructIds ms = msis.get(i);
                String typeStructure = ms.getMessageStructure();
                String[] typeStructSplit = typeStructure.split("_");
                if(typeStructSplit.length > 0 && typeStructSplit.length >1 && typeStructSplit[0].equals(messageType) ) {
                    String triggerEvent = typeStructSplit[1];
                    // split never returns null elements, so this only drops an empty second part,
                    // as in "ADT__A01".
                    if (triggerEvent!=null && triggerEvent.length()>0) {
                        list.add(triggerEvent);
                    }
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }
    
    /**
     * Sorts the plugin name-to-path map by key through a TreeMap, using case-sensitive natural
     * string order, then copies it into a LinkedHashMap so Gson writes the entries in that order.
     * Any failure returns the general error JSON instead of a list.
     */
    public String getPluginList(){
        String jsonString="";
        try{
        Log.debug(CommonAPI.class," In getPluginList()");
        HashMap<String,String> pluginMap = new PluginClassLoader().getPluginList();
        HashMap<String,String> sortedHashMap = new LinkedHashMap<String, String>();//This map is used for sorting the pluginlist map
        TreeMap<String,String> sorted = new TreeMap<String, String>();
        sorted.putAll(pluginMap);
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            sortedHashMap.put(entry.getKey(),entry.getValue());
        }
        jsonString = new Gson().toJson(sortedHashMap);
        }
        catch(Exception e){
           jsonString=getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
           e.printStackTrace();
        }
        return jsonString;
    }
    
    /**
     * Asks a fresh PluginClassLoader for the plugin's details and serializes the returned map with
     * Gson. On any exception, including a null map reaching the size call in the log line, the
     * trace is printed and the empty string is returned, not an error object.
     */
    public String getPlugInDetails(String pluginName,Plugin plugin,
            String location,String templateFileLocation,String user,UserSession userSession){
        String jsonString="";
        try{
        Log.debug(CommonAPI.class," In getPlugInDetails()");
        HashMap<String,Object> pluginsDetailsMap = new PluginClassLoader().getPlugInDetails(pluginName,
                plugin, location,templateFileLocation,user,userSession);
        Log.debug(" Map returned from PluginClassLoader "+pluginsDetailsMap.size() );
        jsonString=new Gson().toJson(pluginsDetailsMap);    
        }   
        catch(Exception e) {
           e.printStackTrace();
        }
          return jsonString;
    }
    
    //setting input json string into Plugin object
     private Plugin loadPlugin(String pluginName, String inArgsJson,String accountName) throws ParseException, IOException {

        // The Plugin is created before parsing so that the finally block can attach a workflow
        // session in every case, even when parsing throws and the exception goes on to the caller.
        // With an empty argument string only the session is set, and the class name, path and
        // field list stay at their defaults.
        Plugin plugin=new Plugin();
        try {
             if(!StringUtils.isEmpty(inArgsJson)) {

                 JSONParser parser               = new JSONParser();
                 JSONObject jsonObj               = (JSONObject) parser.parse(inArgsJson);
                 HashMap<String, Object> inArgsMap = jsonObj;
                 // Expects {"inboundarguments": {argName: {"value": ..., "mapname": ...}, ...}}.
                 // json-simple's JSONObject is a HashMap, so these casts hold for nested objects.
                 // A missing inboundarguments key makes the size call throw, and the exception
                 // propagates after the finally block has run.
                 HashMap inboundarguments=(HashMap)inArgsMap.get("inboundarguments");
                 ArrayList inboundFieldList= new ArrayList();
             if (inboundarguments.size() > 0) {
                 for(Object inarg : inboundarguments.keySet()){
                     Field field= new Field();
                     field.setArgName((String)inarg);
                     HashMap<String,String> inargMap=(HashMap)inboundarguments.get(inarg);
                     field.setValue(inargMap.get("value"));
                     field.setMapName(inargMap.get("mapname"));
                     inboundFieldList.add(field);
                     // Each argument is recorded twice: as a Field with value and map name in the
                     // field list, and as name-to-value in the plugin's inbound argument map.
                     plugin.getInboundArgMap().put(field.getArgName(),field.getValue());
                 }
             }                 
                plugin.setInboundFieldList(inboundFieldList);
                plugin.setClassName(pluginName);
                // The plugin path comes from the loader's name-to-path list, and an unknown plugin
                // name leaves the path null.
                HashMap<String,String> pluginMap = new PluginClassLoader().getPluginList();
                plugin.setPluginPath(pluginMap.get(pluginName));
            }

        }
        finally {
           plugin.setWfSession(populateWFSession(accountName));
        }

        return plugin;
     }

     /**
      * Builds a WFSession for an account. It loads the account record, its data connections,
      * trading-partner details, distinct account keys and the session user's account names, each
      * in its own try, so one failed lookup leaves that value at its empty default while the
      * others still load. With a null account name all lists stay empty and a blank Account is
      * used.
      */
     public WFSession populateWFSession(String accountName){

           WFSession wfsession = new WFSession();
            try {
                    Account  account =new Account();
                    List<DataConnection>  conns =Lists.newArrayList();
                    List<String> accountList = Lists.newArrayList();
                    ArrayList keys = Lists.newArrayList();

                    if(accountName!= null) {
                        // An exception from this account lookup is not caught locally and falls
                        // through to the outer catch, which skips the SessionBase writes and
                        // returns the bare WFSession.
                        account = AdminPersister.getInstance().getAccountByName(accountName);

                        try {
                            conns = BridgegatePersister.getInstance().getDataConnectionsByAccount(accountName);
                        } catch(Exception e) {
                            Log.debug(getClass(), " populateWFSession() error getting dataConnections: "+e.getMessage(), e);
                        }
                        try {
                            // The trading-partner lookup takes the Account just loaded and its
                            // result replaces it, so the session carries the enriched record when
                            // the call succeeds.
                            account = TradingPartnerPersister.getInstance().getTradingPartnerInfo(account);
                        } catch(Exception e) {
                            Log.debug(getClass(), " populateWFSession() error getting TradingPartnerInfo: "+e.getMessage(), e);
                        }
                        try {
                            keys = TradingPartnerPersister.getInstance().getDistinctAccountKeysForAccountName(accountName);
                        } catch(Exception e) {
                            Log.debug(getClass(), " populateWFSession() error getting AccountKeys: "+e.getMessage(), e);
                        }
                        try {
                            if (userSession!=null) {
                                try {
                                    // This is the same lazy account fill handleRequest does for
                                    // get_accounts, but without the server-mode check and only
                                    // when the user name is present.
                                    if ( userSession.getUserAccountsNames().isEmpty() && !StringUtils.isEmpty(userSession.getUser())) {
                                        User portalsUser = getUserWithPermissions(userSession.getUser());
                                        if (portalsUser!= null) {
                                            userSession.setUserAccounts((ArrayList) portalsUser.getAccounts());
                                        } 
                                    }
                                } catch(Exception e) {
                                    Log.debug(getClass(), " populateWFSession() error calling getUserWithoutPassword(): "+e.getMessage(), e);
                                }

                                accountList = userSession.getUserAccountsNames();
                            } 
                        } catch(Exception e) {
                            Log.debug(getClass(), " populateWFSession() error getting UserAccounts: "+e.getMessage(), e);
                        }
                    }


                    // These three attributes are written before the copy below, so the session's
                    // misc map gets them together with every other value SessionBase holds at that
                    // moment.
                    SessionBase.setAttribute("DATA_CONNECTIONS", conns);
                    SessionBase.setAttribute("DISTINCT_ACCOUNT_KEYS", keys);
                    SessionBase.setAttribute("LOCAL_ACCOUNTS",accountList );
                    wfsession.setAccount(account);
                    wfsession.getMiscObjectMap().putAll(SessionBase.getSessionValues());
            }
            catch(Exception e) {
                   Log.error(getClass(), " populateWFSession() error: "+e.getMessage(), e);
            }
            return wfsession;
     }



    /**
     * Builds the template-type tree for the data type picker. EDI delegates to EDIUtils, NCPDP
     * walks a folder tree under conf/data_formats, and HL7 combines repository release labels with
     * the FHIR folder names. Exceptions are logged at debug level and obj is returned with
     * whatever it held by then, possibly DATA_TYPE alone.
     */
    private JSONObject getTemplateTypes(String data_type)
    {
        JSONObject obj = new JSONObject();
        obj.put("DATA_TYPE", data_type.toUpperCase());

        try {
            
            if("EDI".equals(data_type.toUpperCase())){
                obj.put("DATA_TYPE_VERSIONS", EDIUtils.retrieveDataTypeVersions(data_type));
            } else if("NCPDP".equals(data_type.toUpperCase())) {
                BridgeGateController bc = BridgeGateController.getInstance();
                // The expected layout is
                // conf/data_formats/NCPDP/<standard>/<version>/{inbound_templates|outbound_templates}/<template
                // folder>. The result maps each standard name to a list whose elements are either
                // a version name or a map from version name to template folder names.
                String fileLocation = bc.getBridgeGateRootDir()+File.separator+"conf"+File.separator+"data_formats"+File.separator+data_type.toUpperCase();
                File file = new File(fileLocation);
                LinkedHashMap<String, Object> resDirs = new LinkedHashMap<String, Object>();
                ArrayList<Object> versionDirsList = new ArrayList<Object>();
                ArrayList<String> templateDirsList = new ArrayList<String>();
                HashMap templatDirsMap = new HashMap();
                File[] dirs = file.listFiles();
                boolean process = false,isProcessDir = false;

                if (dirs != null) {
                    // The listing is taken again and sorted. Arrays.sort on these File objects
                    // uses File's pathname comparison, so standards appear in name order. The cast
                    // back to File[] works because listFiles returns a File array.
                    Object[] standardsFilesArr = file.listFiles();
                    Arrays.sort(standardsFilesArr);
                    dirs = (File[])standardsFilesArr;

                    for (int i = 0; i < dirs.length; i++) {
                        File standardsDir = dirs[i];

                        // ".svn" folders are skipped at every level of the walk.
                        if (standardsDir.isDirectory() && !standardsDir.getName().equals(".svn")) {
                            File[] versionDirs = standardsDir.listFiles();

                            if (versionDirs != null) {
                                // The version list is reset per standard, and templatDirsMap per
                                // version, so entries do not carry over between folders.
                                versionDirsList = new ArrayList<Object>();

                                for (int j = 0; j < versionDirs.length; j++) {
                                    File versionDir = versionDirs[j];

                                    if (versionDir.isDirectory() && !versionDir.getName().equals(".svn")) {
                                        File[] templateDirs = versionDir.listFiles();

                                        if (templateDirs != null) {
                                            templatDirsMap = new HashMap();

                                            for (int k = 0; k < templateDirs.length; k++) {
                                                File templateDir = templateDirs[k];

                                                if (templateDir.isDirectory() && !templateDir.getName().equals(".svn")) {
                                                    // Both flags are reset for every folder under a
                                                    // version, and only inbound_templates and
                                                    // outbound_templates are scanned for template
                                                    // folders.
                                                    process = false;isProcessDir = false;

                                                    if ("inbound_templates".equals(templateDir.getName()) ||
                                                        "outbound_templates".equals(templateDir.getName()) ) {
                                                        process = true;
                                                    }

                                                    if (process) {
                                                        Object[] templateFilesArr = templateDir.listFiles();
                                                        // Template folders are sorted the same way, so their
                                                        // names are listed alphabetically.
                                                        Arrays.sort(templateFilesArr);
                                                        File[] templateFilesDirs = (File[]) templateFilesArr;

                                                        if (templateFilesDirs != null) {
                                                            templateDirsList   = new ArrayList<String>();

                                                            for (int l = 0; l < templateFilesDirs.length; l++) {
                                                                File templateFilesDir = templateFilesDirs[l];

                                                                if (templateFilesDir.isDirectory() && !templateFilesDir.getName().equals(".svn")) {
                                                                    // Only sub-folders count as templates; plain files
                                                                    // inside a template-type folder are left out.
                                                                    templateDirsList.add(templateFilesDir.getName());
                                                                    isProcessDir = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (isProcessDir) {
                                                        templatDirsMap.put(versionDir.getName(), templateDirsList);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // isProcessDir is read as the last template-type folder of
                                    // this version left it. When it is true the version
                                    // contributes its map of template folder names, otherwise just
                                    // its name as a string, so one list can hold both shapes.
                                    if (isProcessDir) {
                                        versionDirsList.add(templatDirsMap);
                                    } else {
                                        versionDirsList.add(versionDir.getName());
                                    }
                                }
                            }
                        }
                        // Runs for every entry under the NCPDP folder, directory or not, and
                        // stores whatever versionDirsList holds at that point under the entry's
                        // name.
                        resDirs.put(standardsDir.getName(), versionDirsList);
                    }
                }
                obj.put("DATA_TYPE_VERSIONS", resDirs);
            } else if("HL7".equals(data_type.toUpperCase())) {
                // The reply has two keys: a fixed repository key holding the localized labels of
                // the HL7 releases, and "FHIR" holding the sorted names of the sub-folders under
                // conf/data_formats/FHIR. If that folder is missing or unreadable, FHIR maps to an
                // empty list.
                Map<String, Object> versionMap = new LinkedHashMap<String, Object>();
                ArrayList<String> bridgeRepVersions  = new ArrayList<String>();
                ArrayList releases  = Utils.retrieveDataTypeVersions(data_type);

                for (int i = 0, iLen = releases.size(); i < iLen; i++) {
                    HL7Versions release = (HL7Versions) releases.get(i);
                    bridgeRepVersions.add(LocalizedText.getLocalizedString("LBL_DATATYPE_VERSION_" + release.getHl7Version(), Locale.getDefault(), false));
                }
                versionMap.put("BridgeGate Repository", bridgeRepVersions); // hard-coded key
                BridgeGateController bc = BridgeGateController.getInstance();
                String fileLocation = bc.getBridgeGateRootDir()+File.separator+"conf"+File.separator+"data_formats"+File.separator+"FHIR"; 
                File file = new File(fileLocation);
                ArrayList<String> fhirDirs = new ArrayList<String>();
                File[] dirs = file.listFiles();

                if(dirs != null) {
                    Object[] filesArr = file.listFiles();
                    dirs = (File[])filesArr;
                    for(int i=0;i<dirs.length; i++) {
	                    File dir = dirs[i];
	                    if(dir.isDirectory()) {
		                    fhirDirs.add(dir.getName());
	                    }
                    }
                }
                Collections.sort(fhirDirs);
                versionMap.put("FHIR", fhirDirs); // hard-coded key
                obj.put("DATA_TYPE_VERSIONS", versionMap);
            }
        }
        catch (Exception e)
        {
            Log.debug(getClass(),e.getMessage());
        }

        return obj;
    }

    /**
     * Requires a version and a report type, and the report type must be "HL7" in any case. Each
     * failed check returns its own localized error before the service is called, and service
     * exceptions become the general error.
     */
    private String retrieveHL7DataTypes(String hl7Version, String repType) {
        try {
            if(StringUtils.isEmpty(hl7Version)) {
                return getErrorJSON(LocalizedText.getLocalizedString("ERR_VERSION_BLANK"));
            } else if(StringUtils.isEmpty(repType)) {
                return getErrorJSON(LocalizedText.getLocalizedString("ERR_REPORT_TYPE_BLANK"));
            } else if(!repType.equalsIgnoreCase("HL7")) {
                return getErrorJSON(LocalizedText.getLocalizedString("UN_KNOWN_REPORT_TYPE"));
            }

            return genericResponseToJson(CommonAPIService.getInstance().retrieveHL7DataTypes(hl7Version));
        } catch (Exception e) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }

    }

    /**
     * Applies the same three input checks as retrieveHL7DataTypes, then returns the segment id
     * combo values for that HL7 version.
     */
    public String getHL7SegmentIdComboValues(String hl7Version, String repType) {
        try {
            if(StringUtils.isEmpty(hl7Version)) {
                return getErrorJSON(LocalizedText.getLocalizedString("ERR_VERSION_BLANK"));
            } else if(StringUtils.isEmpty(repType)) {
                return getErrorJSON(LocalizedText.getLocalizedString("ERR_REPORT_TYPE_BLANK"));
            } else if(!repType.equalsIgnoreCase("HL7")) {
                return getErrorJSON(LocalizedText.getLocalizedString("UN_KNOWN_REPORT_TYPE"));
            }

            return genericResponseToJson(CommonAPIService.getInstance().getHL7SegmentIdComboValues(hl7Version));
        } catch (Exception ex) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
    }

    /**
     * The upload body is the sample file text, and it must be present along with both delimiters.
     * Each missing value returns its own localized error.
     */
    String quickAddField(HashMap<String, String> request) {
        String fileContent = getFileUploadData();
        String fieldDelimiter = request.get("field_delimiter");
        String recordDelimiter = request.get("record_delimiter");
        
        if(StringUtils.isEmpty(fileContent)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_FILE"));
        }
        if(StringUtils.isEmpty(fieldDelimiter)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_FIELD_DELIMITER"));
        }
        if(StringUtils.isEmpty(recordDelimiter)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_RECORD_DELIMITER"));
        }
        
        // "|" becomes the two-character string \| , the regular-expression form of a literal pipe.
        // CRLF, LF and CR all become "\r\n". Any other record delimiter is passed on unchanged.
        if(recordDelimiter.equals("CRLF") || recordDelimiter.equals("LF") || recordDelimiter.equals("CR") || recordDelimiter.equals("|")) {
            if(recordDelimiter.equals("|")) {
                recordDelimiter = "\\|";
            }else {
                recordDelimiter = "\r\n";
            }
        }
        
        return genericResponseToJson(CommonAPIService.getInstance().quickAddField(fieldDelimiter,recordDelimiter, fileContent));
    }
    
    /**
     * The input JSON maps a type key to a list of {account, workflow_group, template} objects.
     * Results are (folder, name) pairs: "workflow" gives "account/group", "schedule" gives
     * "account/group/schedules", and any other type is appended as is. For example, type
     * "inbound_templates" with account A and group G gives ("A/G/inbound_templates", name). A
     * parse or cast failure returns null, and an absent type key returns an empty list.
     */
    ArrayList<Tuple2<String, String>> getTemplatePathFromJSON(String type, String json) {
        ArrayList<Tuple2<String, String>> results = new ArrayList<Tuple2<String, String>>();
        try{
            Gson gson                                = new Gson();
            JSONParser parser               = new JSONParser();
            JSONObject  jsonProps                    = (JSONObject) parser.parse(json);
            // The text is parsed by json-simple and then read again by Gson into plain Maps. Gson
            // turns JSON arrays into ArrayList, which the cast below relies on.
            Map<String,List<Map<String, String>>> map = gson.fromJson(jsonProps.toString(),Map.class);
            ArrayList<Map> list = (ArrayList)map.get(type);
            if(list != null) {
                for(Map temp: list) {
                    String account = (String) temp.get("account");
                    String wfg = (String) temp.get("workflow_group");
                    String template = (String) temp.get("template");
                    if(type.equals("workflow")) {
                        results.add(new Tuple2<String, String>(account+"/"+wfg, template));
                    } else {
                        // get_unsaved_templates lists schedules under "schedule"; their folder is "schedules"
                        results.add(new Tuple2<String, String>(account+"/"+wfg+"/"+("schedule".equals(type) ? "schedules" : type), template));
                    }
                }
            }
        } catch(Exception e) {
            return null;
        }
        return results;
    }
    
    
    /**
     * Drops the session's unsaved copy for every template named in the uploaded JSON. Names with
     * no stored copy are passed to removeUnsavedChanges the same way, and the reply is success
     * once all keys are handled.
     */
    String revertUnsavedTemplates(HashMap<String, String> request) {
        if(userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }
        
        String inJson = getFileUploadData();
        
        Map map;
        try {
            Gson gson                                = new Gson();
            JSONParser parser               = new JSONParser();
            JSONObject  jsonProps                    = (JSONObject) parser.parse(inJson);
            map = gson.fromJson(jsonProps.toString(),Map.class);
        } catch(Exception e) {
            // A body that cannot be parsed returns null rather than an error JSON.
            return null;
        }
        
        for(Object key: map.keySet()) {
            String templateType = (String) key;
            // The body is parsed again for each type key. The resulting
            // account/group[/folder]/name keys have the shape getUnsavedTemplates splits, so the
            // entries it lists can be sent back here unchanged.
            ArrayList<Tuple2<String, String>> path = getTemplatePathFromJSON(templateType, inJson); 
            if(path == null) {
                return getErrorJSON(LocalizedText.getLocalizedString("INVALID_JSON_PASSED_ON_API")+" revert_templates");
            }
            for(Tuple2<String, String> template: path) {
                userSession.removeUnsavedChanges(FileUtil.makePathConsistant(template.getFirst()+File.separator+template.getSecond()));
            }
        }
        
        return getSuccessJSON("");
    }
    
 
    /**
     * Commits the session's unsaved copies of the listed templates. With save_to_server TRUE (any
     * case) each one is lock-checked and saved to the server with a cache refresh; otherwise it is
     * saved to userspace. A result per template and a summary of counts are returned.
     */
    String saveUnsavedTemplates(HashMap<String, String> request) {

        if(userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }
        
        String inJson = getFileUploadData();
        
        Map map;
        try {
            Gson gson                                = new Gson();
            JSONParser parser               = new JSONParser();
            JSONObject  jsonProps                    = (JSONObject) parser.parse(inJson);
            map = gson.fromJson(jsonProps.toString(),Map.class);
        } catch(Exception e) {
            // A body that cannot be parsed returns null, the same as in revertUnsavedTemplates.
            return null;
        }
        
        // Detailed per-template results plus an error list
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        List<String> errors = new ArrayList<String>();
        // total counts every listed template, including those with no unsaved copy, which get no
        // result entry. So total can exceed the sum of the other counts: three listed, one without
        // a copy, one saved and one blocked gives total 3, successful 1, blocked 1, failed 0.
        int totalCount = 0;
        int successfulCount = 0;
        int blockedCount = 0;
        
        // Every server save in this call gets the same millisecond timestamp as its group id.
        String groupId = String.valueOf(System.currentTimeMillis());

        for(Object key: map.keySet()) {

            String templateType = (String) key;
            ArrayList<Tuple2<String, String>> templates = getTemplatePathFromJSON(templateType, inJson); 
            if(templates == null) {
                return getErrorJSON(LocalizedText.getLocalizedString("INVALID_JSON_PASSED_ON_API")+" save_templates");
            }
            for(Tuple2<String, String> template: templates) {
                totalCount++;
                String path = template.getFirst();
                String name = template.getSecond();
                
                String jsonTemplate = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path+File.separator+name));
                // The upload buffer is refilled with this template's unsaved JSON before either
                // save call, and it is set to null when the template has no stored copy.
                setFileUploadData(jsonTemplate);
                
                if(jsonTemplate != null) {
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("name", name);
                    result.put("path", path);
                    result.put("template_type", templateType);
                    
                    boolean saveSuccess = false;
                    
                    if(request.get("save_to_server") != null && "TRUE".equalsIgnoreCase(request.get("save_to_server"))) {
                        // Check document lock before saving
                        String serverPath = path + "/" + name;
                        // The lock owner is looked up on "path/name" with forward slashes,
                        // whatever the platform separator is.
                        String lockedBy = getLockedByUser(serverPath);
                        
                        // Get current user for permission checking
                        User currentUser = getUserWithPermissions(userSession.getUser());
                        if (currentUser == null) {
                            // A missing user aborts the whole request and discards the results
                            // gathered so far. Templates already saved stay saved, and their
                            // unsaved copies have already been removed.
                            return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
                        }
                        
                        // Check if user can deploy this locked document
                        if (!PermissionUtils.canDeployTemplate(currentUser, lockedBy, userSession.getUser())) {
                            // Cannot deploy - record as blocked with generic permission message
                            String errorMessage = PermissionUtils.getDeployErrorMessage(lockedBy, name);
                            result.put("status", "blocked");
                            result.put("message", errorMessage);
                            result.put("saved_to_server", false);
                            result.put("saved_to_userspace", false);
                            blockedCount++;
                            results.add(result);
                            // A blocked template skips the removal at the end of the loop, so its
                            // unsaved copy stays in the session.
                            continue; // Skip to next template
                        }
                        
                        // Proceed with save to server
                        saveSuccess = saveToServer(path, name, userSession.getAccountName(), groupId, request.get("comment"), userSession, request);
                        
                        // If save was successful, invalidate cache
                        if(saveSuccess) {
                            // Account and group are taken from the first two path segments. For
                            // example, "A/G/inbound_templates" gives A and G, with action
                            // "save_inbound_templates_template". With no segments the session's
                            // account and an empty group are used.
                            String[] pathParts = path.split("/");
                            String account = pathParts.length > 0 ? pathParts[0] : userSession.getAccountName();
                            String wfGroupName = pathParts.length > 1 ? pathParts[1] : "";
                            
                            // Determine the save action based on template type
                            String action = "save_" + templateType + "_template";
                            String templateName = name;
                            
                            Log.debug(getClass(), "[saveUnsavedTemplates] Invalidating cache after save: " + 
                                    "account=" + account + ", wfGroupName=" + wfGroupName + ", action=" + action + ", templateName=" + templateName);
                            
                            invalidateTemplateCache(account, wfGroupName, action, templateName);
                        }
                        
                    } else { // Save to userspace
                        saveSuccess = saveToUserSpace(path, name, request.get("comment"));
                    }
                    
                    if(saveSuccess) {
                        result.put("status", "success");
                        // The two flags follow which branch ran: exactly one is true for a
                        // successful save.
                        result.put("saved_to_server", request.get("save_to_server") != null && "TRUE".equalsIgnoreCase(request.get("save_to_server")));
                        result.put("saved_to_userspace", request.get("save_to_server") == null || !"TRUE".equalsIgnoreCase(request.get("save_to_server")));
                        successfulCount++;
                    } else {
                        result.put("status", "failed");
                        result.put("message", LocalizedText.getLocalizedString("ERR_SAVING_TEM"));
                        result.put("saved_to_server", false);
                        result.put("saved_to_userspace", false);
                        errors.add(name + ": " + LocalizedText.getLocalizedString("ERR_SAVING_TEM"));
                    }
                    
                    results.add(result);
                }
                // Runs for saved and failed templates and for listed names with no copy, so a
                // failed save also discards the unsaved edit.
                userSession.removeUnsavedChanges(FileUtil.makePathConsistant(path+File.separator+name));
            }
        }
        
        // Create response object
        Map<String, Object> response = new HashMap<String, Object>();
        response.put("results", results);
        
        Map<String, Object> summary = new HashMap<String, Object>();
        summary.put("total", totalCount);
        summary.put("successful", successfulCount);
        summary.put("blocked", blockedCount);
        summary.put("failed", errors.size());
        response.put("summary", summary);
        
        if (!errors.isEmpty()) {
            response.put("errors", errors);
        }
        
        // The overall status is FAILED only when some save failed. Blocked templates are reported
        // in results and summary but still allow SUCCESS.
        return genericResponseToJson(new GenericServiceResponse("", response, errors.isEmpty() ? ResponseStatus.SUCCESS : ResponseStatus.FAILED));
    }
    
    
    /**
     * Lists the session's unsaved edits that differ from the stored version, grouped by kind, each
     * with validation warnings. Keys are split on "/": inbound, outbound and schedule keys have
     * four parts (account/group/folder/name), and workflow keys have three (account/group/name).
     * An entry that throws is logged and left out while the rest are still listed.
     */
    String getUnsavedTemplates() {
        if(userSession == null) {
            return getErrorJSON(LocalizedText.getLocalizedString("API_USER_REQUIRED"));
        }
        
        JSONArray inboundTemplateArray = new JSONArray();
        JSONArray outboundTemplateArray = new JSONArray();
        JSONArray workflowTemplateArray = new JSONArray();
        JSONArray scheduleArray = new JSONArray();
        if(userSession != null) {
            ArrayList list = userSession.getUnsavedChanges();
            HashMap temp = userSession.getUnsavedTemplates();
            Iterator<String> itr = list.iterator();
            while(itr.hasNext()) {
                try {
                    String key                          = FileUtil.makePathConsistant(itr.next());
                    String[] split = key.split("/");
                    Map map                       = new LinkedHashMap();
                    map.put("workflow_group", split[1]);
                    map.put("account", split[0]);
                    String       type 			= split[2];
                    String templateResponse             = (String) temp.get(key);
                    Object obj                  = "";
                    
                    if(type.equals("inbound_templates")) {
                        map.put("template", split[3]);
                        String json = new InboundTemplateMaintenance().getTemplateJSON(userSession.getUser(), key, false);
                        // An unsaved copy identical to the stored JSON is skipped, so only real
                        // changes are listed.
                        if(json.equals(templateResponse)) continue;
                        obj = InboundAPIService.getInstance().validateInboundTemplate(split[3], split[1], templateResponse, split[0]).getResponse();
                        map.put("warnings", obj);
                        inboundTemplateArray.add(map);
                    } else if(type.equals("outbound_templates")) {
                        map.put("template", split[3]);
                        String json = new OutboundTemplateMaintenance().getTemplateJSON(userSession.getUser(), key, false);
                        if(json.equals(templateResponse)) continue;
                        // Outbound validation gets the full key with ".json" appended and the user
                        // session, while inbound and schedule validation get the template, group
                        // and account names separately.
                        obj = OutboundAPIService.getInstance().validateOutboundTemplate(key + ".json", split[1], templateResponse, split[0], userSession).getResponse();
                        map.put("warnings", obj);
                        outboundTemplateArray.add(map);
                    } else if(type.equals("schedules")) {
                        map.put("template", split[3]);
                        String json = ScheduleAPIService.getInstance().getTemplateJSON(userSession.getUser(), key, false);
                        if(json.equals(templateResponse)) continue;
                        obj = ScheduleAPIService.getInstance().validateSchedule(split[3], split[1], templateResponse, split[0]).getResponse();
                        map.put("warnings", obj);
                        scheduleArray.add(map);		
                    } else { //WORKFLOW TEMPLATE
                        // Any key whose third segment is not one of the three folder names is
                        // treated as a workflow, and that segment is the workflow name.
                        map.put("template", split[2]);
                        String json = new WorkFlowTemplateMaintenance().getTemplate(userSession.getUser(), 
                                split[0] + File.separator + split[1] + File.separator + split[2], true, split[2], split[1], split[0]);
                        if(json.equals(templateResponse)) continue;
                        obj = WorkflowAPIService.getInstance().validateWorkflow(split[2], split[1], templateResponse, split[0], userSession).getResponse();
                        map.put("warnings", obj);
                        workflowTemplateArray.add(map);
                    }
                } catch(Exception e) {
                    Log.error(getClass(), "Error processing unsaved changes "+e.getMessage());				
                }
            }
        }
        
        // The reply keys match the type names getTemplatePathFromJSON accepts; "schedule" is
        // mapped back to the "schedules" folder there.
        Map res = new LinkedHashMap();
        res.put("inbound_templates", inboundTemplateArray);
        res.put("outbound_templates", outboundTemplateArray);
        res.put("workflow", workflowTemplateArray);
        res.put("schedule", scheduleArray);
        return genericResponseToJson(new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), res, ResponseStatus.SUCCESS));
    }
    
    /**
     * The upload body is "testData~replacement" split at the first "~" only, so the replacement
     * may itself contain tildes. Without a "~", testData and replacement stay null.
     */
    String globalSubstitution() {
        String str = getFileUploadData();
        String [] data = str.split("~", 2);
        String testData = null;
        String replacement = null;
        if(data.length==2) {
            testData = data[0];
            // Drops the last character of testData unless the text ends with a backslash, a
            // character other than 'n', and a newline. For example, "Hello\r\n" loses only its
            // final "\n" and becomes "Hello\r", and "abc" becomes "ab".
            if (testData.charAt(testData.length()-1)!='\n' 
              || testData.charAt(testData.length()-2)=='n' || testData.length()<3 || testData.charAt(testData.length()-3)!='\\') {
                testData = testData.substring(0,testData.length()-1);
            }
            replacement = data[1];
        }
        Pattern pattern = Pattern.compile("^(.+\r?\n)$");
        Matcher matcher = pattern.matcher(testData);
        testData = matcher.replaceAll("$1");

        if(StringUtils.isEmpty(testData)) {
            return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEST_DATA"));
        }
        if(StringUtils.isEmpty(replacement)) {
            return getErrorJSON(LocalizedText.getLocalizedString("ERR_REPLACEMENT"));
        }
        return genericResponseToJson(CommonAPIService.getInstance().globalSubstitution(testData, replacement));
    }
    
    /**
     * The upload body must be JSON with string fields "testData" and "strip". Parse errors and
     * non-string values propagate to handleRequest's catch, and empty fields return their own
     * localized errors.
     */
    String stripping() throws ParseException {

        String jsonData =  getFileUploadData();
        JSONParser parser               = new JSONParser();
        JSONObject jsonObj              = (JSONObject) parser.parse(jsonData);
        
        String testData = (String) jsonObj.get("testData");
        String strip = (String) jsonObj.get("strip");
        
        if(StringUtils.isEmpty(testData)) {
            return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEST_DATA"));
        }
        
        if(StringUtils.isEmpty(strip)) {
            return getErrorJSON(LocalizedText.getLocalizedString("ERR_STRIP"));
        }
        
        return genericResponseToJson(CommonAPIService.getInstance().stripping(testData, strip));
    }
    

    String getCoreData(String action) {	  
	  
    // getOrDefault uses "IN" only when the direction key is absent; a direction sent as an empty
    // string is passed on as is.
    String direction = request.getOrDefault("direction", "IN");
	  return genericResponseToJson(CommonAPIService.getInstance().getCoreApis(action, direction, userSession));
    }
    
    /**
     * adapter_type is optional, and a null value is passed to the service unchanged.
     */
    String getSSLVersionList(HashMap<String, String> request) {
    	String adapterType = null;
    	
    	adapterType = request.get("adapter_type");
    	
    	return genericResponseToJson(CommonAPIService.getInstance().getSSLVersions(adapterType));
    	
    }
    
    String getSSLPrivateAliasList(HashMap<String, String> request) {
    	String privateKeyParam = request.get("private_key");
    	Boolean privateKeyOnly = null;
    	
    	// privateKeyOnly has three states: null when private_key is absent, otherwise
    	// parseBoolean, where only "true" in any case gives true; "yes" gives false.
    	if(privateKeyParam != null) {
    		privateKeyOnly = Boolean.parseBoolean(privateKeyParam);
    	}
    	return genericResponseToJson(CommonAPIService.getInstance().getSSLPrivateAliases(privateKeyOnly));
     }
			  
    
    /**
     * Passes the keystore location, type and password, the same three-state private-key flag, the
     * account, the group and the session user to the alias lookup.
     */
    String getWSSecurityKeyAliasList(HashMap<String, String> request) {
    	String keystorePath = request.get("keystore_path");
    	String keystoreType = request.get("keystore_type"); 
    	String keystorePassword = request.get("keystore_password");
    	String privateKeyParam = request.get("private_key");
    	String account = request.get("account");
    	String workflowGroup = request.get("workflow_group");
    	String user = userSession.getUser();
    	Boolean privateKeyOnly = null;
    	if(privateKeyParam != null) {
    		privateKeyOnly = Boolean.parseBoolean(privateKeyParam);
    	}
    	
    	return genericResponseToJson(CommonAPIService.getInstance().getWSSecurityKeyAliases(keystorePath, keystoreType, keystorePassword, privateKeyOnly, account, workflowGroup, user));
    }
    
    /**
     * Requires a user and a template type, and hl7 defaults to "N". The user's quick_add
     * preferences node is passed along. An empty upload body asks for the initial screen;
     * otherwise the body is parsed as JSON and handed to the service with the same inputs.
     */
    String quickAddCustomizeScreen(HashMap<String, String> request) throws ParseException {
        String user = userSession.getUser();
        if(StringUtils.isEmpty(user)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
        }
        String templateType = request.get("template_type");
        if(StringUtils.isEmpty(templateType)) {
            return getErrorJSON(LocalizedText.getLocalizedString("ERR_TEMPLATE_TYPE"));
        }
        String HL7_DataType = request.get("hl7");
        if(StringUtils.isEmpty(HL7_DataType)) {
        	HL7_DataType = "N";
        }
        Preferences prefs = getUserPreference("/bridgegate/client/"+user+"/quick_add");
        String jsonData =  getFileUploadData();
        if(StringUtils.isEmpty(jsonData)) {
            return genericResponseToJson(CommonAPIService.getInstance().quickAddInitialCustomizeScreen(templateType, HL7_DataType, prefs));
        }
        JSONParser parser               = new JSONParser();
        JSONObject jsonObj              = (JSONObject) parser.parse(jsonData);
        return genericResponseToJson(CommonAPIService.getInstance().quickAddSavedCustomizeScreen(templateType, jsonObj, HL7_DataType, prefs));
    }
    
    /**
     * Three-way save. store_unsaved_changes TRUE stashes the data in the session; otherwise
     * save_to_server TRUE removes the stash and saves to the server; otherwise the template is
     * saved to userspace and the stash is removed on success. Afterwards the per-user preferences
     * remember the last template and group for the action.
     */
    String saveTemplate(String path, String template,String user, String wfGroupName, String action, HashMap<String, String> req, 
            UserSession session, String data) {
        String json = "";
        // ".json" is appended first, so the session key, the save and the preferences all use the
        // suffixed name: "Orders" becomes "Orders.json".
        if(!template.endsWith(".json")) template += ".json";
        // Beautifying the json string before passing it to store in server/userspace
        data = JsonFormatter.prettyPrint(data);
        // Rebinds the inherited session, request and upload buffer to the caller's values and the
        // pretty-printed data, so the save calls below work with them and not with whatever this
        // instance held before.
        userSession = session; request = req; setFileUploadData(data);
        if(req.get("store_unsaved_changes") != null && "TRUE".equalsIgnoreCase(req.get("store_unsaved_changes"))) {
        	Template template_ = new Template();
        	// The template-info update, and the attribute sorting for workflows, run only on this
        	// stash path. The server and userspace paths use the pretty-printed data set above.
        	data = template_.updateJSONTemplateInfo(data, null, null);
            
            if("save_workflow_template".equals(action)) {
            	data = new WorkFlowTemplateMaintenance().sortWorkflowItemAttributes(data);
            }
            
            session.saveUnsavedChanges(FileUtil.makePathConsistant(path+File.separator+template), data);
            json = getSuccessJSON("");
            
        } else if(req.get("save_to_server") != null && "TRUE".equalsIgnoreCase(req.get("save_to_server"))) {
            // The stash is removed before the server save runs, so a failed server save leaves no
            // unsaved copy in the session.
            session.removeUnsavedChanges(FileUtil.makePathConsistant(path+File.separator+template));
            // Unlike saveUnsavedTemplates, the group id here comes from the request's group_id
            // value.
            boolean saveSuccess = saveToServer(path, template, userSession.getAccountName(), req.get("group_id"), req.get("comment"), session,request);
            
            // Cache invalidation after successful server save
            if(saveSuccess && (req.get("store_unsaved_changes") == null || "FALSE".equalsIgnoreCase(req.get("store_unsaved_changes")))) {
            	Log.debug(getClass(), "=== COMMON SAVE TO SERVER CACHE INVALIDATION START ===");
            	Log.debug(getClass(), "Saving template to server: " + userSession.getAccountName() + "/" + wfGroupName + "/" + template);
            	Log.debug(getClass(), "Action: " + action + ", Timestamp: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            	
            	invalidateTemplateCache(userSession.getAccountName(), wfGroupName, action, template);
            	
            	Log.debug(getClass(), "=== COMMON SAVE TO SERVER CACHE INVALIDATION COMPLETE ===");
            }
            
            json = saveSuccess ? getSuccessJSON("") : getErrorJSON(LocalizedText.getLocalizedString("ERR_SAVING_TEM"));
            
        } else if(saveToUserSpace(path, template, req.get("comment"))) {
            session.removeUnsavedChanges(FileUtil.makePathConsistant(path+File.separator+template));
            
            // Cache invalidation after successful save
            Log.debug(getClass(), "=== COMMON SAVE TO USERSPACE CACHE INVALIDATION START ===");
            Log.debug(getClass(), "Saving template to userspace: " + userSession.getAccountName() + "/" + wfGroupName + "/" + template);
            Log.debug(getClass(), "Action: " + action + ", Timestamp: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            
            invalidateTemplateCache(userSession.getAccountName(), wfGroupName, action, template);
            
            Log.debug(getClass(), "=== COMMON SAVE TO USERSPACE CACHE INVALIDATION COMPLETE ===");
            
            json = getSuccessJSON("");
            
        } else {
            json = getErrorJSON(LocalizedText.getLocalizedString("ERR_SAVING_TEM"));
        }
        try {
              // Preferences are updated whatever the save outcome. Failures here, such as a null
              // group name on trim, are logged and do not change the reply.
              if("save_inbound_template".equals(action)){
                Preferences prefs = getUserPreference("/bridgegate/workbench/"+user+"/inbound");
                prefs.put("INBOUND_TEMPLATE", template.trim());
                prefs.put("WORKFLOW_GROUP", wfGroupName.trim());
              } else if("save_outbound_template".equals(action)){
                Preferences prefs = getUserPreference("/bridgegate/workbench/"+user+"/outbound");
                prefs.put("OUTBOUND_TEMPLATE", template.trim());
                prefs.put("WORKFLOW_GROUP", wfGroupName.trim());
              } else if("save_workflow_template".equals(action)){
                Preferences prefs = getUserPreference("/bridgegate/workbench/"+user+"/workflow");
                prefs.put("WORKFLOW_TEMPLATE", template.trim());
                prefs.put("WORKFLOW_GROUP", wfGroupName.trim());
                } else if("save_schedule".equals(action)){
                Preferences prefs = getUserPreference("/bridgegate/workbench/"+user+"/schedule");
                prefs.put("SCHEDULE", template.trim());
                prefs.put("WORKFLOW_GROUP", wfGroupName.trim());
            }
        } catch(Exception e) {
            Log.exception(getClass(), e);
        }
        return json;
    }
    
    /**
     * Invalidates the workflow cache for a specific workflow after save operations.
     * 
     * @param accountName The account name
     * @param wfGroupName The workflow group name  
     * @param workflowName The workflow name being saved
     */
    private void invalidateWorkflowCache(String accountName, String wfGroupName, String workflowName) {
        // Drops the saved workflow from its group's workflow map and then reloads the group
        // through the controller. A group that is not loaded is only logged, and every exception
        // is logged, never thrown.
        try {
            Log.debug(getClass(), "Invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName);
            
            // Get the BridgeGate controller instance
            BridgeGateController bc = BridgeGateController.getInstance();
            
            // Get the workflow group from the controller
            WorkflowGroup wfGroup = bc.getWfGroupByName(accountName, wfGroupName);
            
            if (wfGroup != null) {
                // First remove the specific workflow from the workflow-specific cache
                if (wfGroup.getWorkFlowMap() != null) {
                    Log.debug(getClass(), "Removing workflow '" + workflowName + "' from cache before reload...");
                    // The map key is lower-cased, so a workflow saved as "Orders" removes the
                    // entry "orders", and removal happens before reloadWfGroupMap runs.
                    wfGroup.getWorkFlowMap().remove(workflowName.toLowerCase());
                }
                
                // Now reload the workflow group
                bc.reloadWfGroupMap(wfGroup);
                Log.debug(getClass(), "Successfully reloaded workflow group cache for: " + accountName + "/" + wfGroupName);
                
            } else {
                Log.debug(getClass(), "Workflow group not found in cache: " + accountName + "/" + wfGroupName);
            }
            
        } catch (Exception e) {
            Log.error(getClass(), "Error invalidating workflow cache for: " + accountName + "/" + wfGroupName + "/" + workflowName, e);
        }
    }


    /**
     * Requires a user and uses its quick_add_column_order preferences node. An empty upload body
     * reads the stored column order; otherwise the parsed body is passed to the service with the
     * preferences.
     */
    String quickAddColumnOrder(HashMap<String, String> request) throws ParseException {

        String user = userSession.getUser();
        if(StringUtils.isEmpty(user)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
        }
        Preferences prefs = getUserPreference("/bridgegate/client/"+user+"/quick_add_column_order");
        
        String jsonData =  getFileUploadData();
        if(StringUtils.isEmpty(jsonData)) {
            return genericResponseToJson(CommonAPIService.getInstance().quickAddColumnOrder( prefs));
        }
        JSONParser parser               = new JSONParser();
        JSONObject jsonObj              = (JSONObject) parser.parse(jsonData);
        return genericResponseToJson(CommonAPIService.getInstance().quickAddColumnOrder(jsonObj, prefs));
    }
    
    /**
     * Requires a relative path and a user, then returns the service's string directly, without
     * wrapping it through genericResponseToJson.
     */
    String getTemplateFile(HashMap<String, String> request) {
        String path = request.get("relative_path");
        if(StringUtils.isEmpty(path)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_PATH"));
        }
        String user = userSession.getUser();
        if(StringUtils.isEmpty(user)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
        }
        return CommonAPIService.getInstance().getTemplateFileData(path, user);
    }
    
    /**
     * Checks for a user name, then wraps the service's permission response for that user and
     * session.
     */
    String getUserPermission(HashMap<String, String> request) {
        String user = userSession.getUser();
        if(StringUtils.isEmpty(user)) {
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_USER_NOT_FOUND"));
        }
        return genericResponseToJson(CommonAPIService.getInstance().getUserPermission(user, userSession));
    }
    
    /**
     * Takes the uploaded file as raw bytes. Account, group, file name and file are checked in that
     * order, and the first one missing returns its localized error. type is optional and passed
     * through, and service exceptions are logged and mapped to the upload-failed error.
     */
    private String handleTemplateUpload(HashMap<String, String> request) {
    	String account = request.get("account");
    	String wfGroupName = request.get("workflow_group_name");
    	String templateName = request.get("file_name");
    	byte[] fileData = getRawFile();
    	String type = request.get("type");
    	
    	// Validate inputs
    	if(StringUtils.isEmpty(account)) {
    	    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_ACC"));
    	}
    	if(StringUtils.isEmpty(wfGroupName)) {
    	    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_WFG"));
    	}
    	if(StringUtils.isEmpty(templateName)) {
    	    return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_NAME_FOR_TEMPLATE"));
    	}
    	if(fileData == null) {
    	    return getErrorJSON(LocalizedText.getLocalizedString("FILE_REQUIRED"));
    	}
    	
    	try {
    	    GenericServiceResponse response = TemplateUtilsAPIService.getInstance().uploadTemplate(account, wfGroupName, templateName, type, fileData, userSession);
    	    return genericResponseToJson(response);
    	} catch (Exception e) {
    	    Log.error(getClass(), "Error uploading template: " + e.getMessage());
    	    return getErrorJSON(LocalizedText.getLocalizedString("UPLOAD_FAILED"));
    	}
    }
    
    /**
     * Requires a datatype name, then asks CommonAPIService for its HL7 components; exceptions are
     * logged at debug level and become the general error.
     */
    private String getHL7DatatypeComponents(String datatype) {
        try {
            if (StringUtils.isEmpty(datatype)) {
                return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATATYPE_FOR_API"));
            }
            
            return genericResponseToJson(CommonAPIService.getInstance().getHL7DatatypeComponents(datatype));
        } catch (Exception e) {
            Log.debug(getClass(), "Error getting HL7 datatype components: " + e.getMessage());
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
    }
    
    /**
     * Only the datatype is required; fieldname may be null and is passed to the service unchanged,
     * with exceptions handled as in getHL7DatatypeComponents.
     */
    private String getHL7DatatypeFieldLength(String datatype, String fieldName) {
        try {
            if (StringUtils.isEmpty(datatype)) {
                return getErrorJSON(LocalizedText.getLocalizedString("BOX_ENTER_DATATYPE_FOR_API"));
            }
            
            return genericResponseToJson(CommonAPIService.getInstance().getHL7DatatypeFieldLength(datatype, fieldName));
        } catch (Exception e) {
            Log.debug(getClass(), "Error getting HL7 datatype field length: " + e.getMessage());
            return getErrorJSON(LocalizedText.getLocalizedString("BOX_MSG_GENERAL_ERROR"));
        }
    }
}
