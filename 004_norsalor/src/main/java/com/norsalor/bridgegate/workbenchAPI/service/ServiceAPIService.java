/*
 * Lists an account's workflow groups and the workflows in them that run as services, for an API
 * layer, and switches a workflow's service on or off. Keys of the controller's group map have the
 * form "account/group". Each listing method keeps the keys whose account prefix matches the
 * caller's account, ignoring case, and sorts them. It then keeps workflows whose service and first
 * data step use a service adapter and returns them as JSON trees or flat service records.
 * chngStatus saves the new status, archives the workflow and then refreshes the real-time queues,
 * in that order.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.services.jms.JMSManager;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workbenchAPI.BaseAPI;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.oam.TemplateArchiveManager;
import com.norsalor.util.log.Log;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Class used by ServiceAPI controller to retrieve bridgegate objects specific to a user account.
 */
public class ServiceAPIService {
    
    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this nested
     * class, and class initialization makes that creation lazy and thread-safe without locking.
     */
    private static class ResourceHolder {
        public static final ServiceAPIService instance = new ServiceAPIService();
    }
    
    //Made private for singleton
    private ServiceAPIService(){}
    
    //Get the singleton instance
    public static ServiceAPIService getInstance() {
        // Every caller shares this one stateless instance, because the class holds no fields and
        // each call reads fresh state from the controller.
        return ResourceHolder.instance;
    }
    
    /**
     * Builds the list of groups/workflows from the user's related services
     */
    public GenericServiceResponse getServiceWorkFlowList(String account){
        // Returns a SUCCESS response whose data is a JSONObject of the form {"workflow_groups":
        // [...]}. Each group that passes isValidForService contributes its own toJSON text to the
        // array. Any Throwable, from the lookup, the string building or the parse, becomes a
        // FAILED response with null data.
        try {
            String accountName = (String)account;
            
            Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
            List<String> wfGroupList = new ArrayList<String>();
            
            // The account part is the text before the first "/". For the key "Acme/Billing" it is
            // "Acme", which matches the account "acme" because both sides are lower-cased. A key
            // without "/" makes substring throw, and the outer catch turns that into a FAILED
            // response.
            for (Iterator itr = workflowGroups.keySet().iterator(); itr.hasNext();) {
                String key = (String) itr.next();
                String workflowAccount = key.substring(0, key.indexOf("/"));
                if (accountName.toLowerCase().equals(workflowAccount.toLowerCase())) {
                    wfGroupList.add(key);
                }
            }
            
            // Natural String order is case-sensitive, so "Acme/Zeta" sorts before "Acme/alpha" in
            // the output.
            Collections.sort(wfGroupList);
            
            //Build out the list in JSON format
            StringBuilder json = new StringBuilder("");
            // firstTime puts a comma only between groups that actually pass the filter, so skipped
            // groups leave no stray separators in the array text.
            boolean firstTime = true;
            json.append("{" + TextUtil.quote("workflow_groups") + ": [");
            
            for (Iterator itr = wfGroupList.iterator(); itr.hasNext();) {
                String wfGroupName = (String) itr.next();
                WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);
    
                // A group is written only if at least one of its workflows has service GetData.
                // Groups without such a workflow are left out of the JSON entirely.
                if(isValidForService(workflowGroup)){
                    if (!firstTime) {
                        json.append(", ");
                    }
    
                    json.append(workflowGroup.toJSON());
                    firstTime = false;
                }
            }
            
            json.append("]}");
            
            JSONParser parser = new JSONParser();
            // Parsing the assembled text checks that every group's toJSON output formed valid
            // JSON. A ParseException goes to the Throwable catch below.
            JSONObject jsonArray = (JSONObject) parser.parse(json.toString());
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), jsonArray, ResponseStatus.SUCCESS);
        } catch (Throwable e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
    }
    
    /*
     * Pass in a workflow group and check to see if any of its workflows are valid for Service.
     */
    private boolean isValidForService(WorkflowGroup workFlowGroup) {
        
        //1. Check if the workflow group contains workflows
        Map<String,Workflow> workflowMap = workFlowGroup.getWorkFlowMap();
        
        //2. Check if workflow name exists in the workflow group
        List list = workFlowGroup.getWorkFlowsSorted();
        // Walks the group's workflow keys in sorted order and looks each one up in the group's
        // map. It returns true at the first workflow that has service GetData, and false if none
        // does or the list is empty.
        Iterator iterator=list.iterator();
            while(iterator.hasNext())
            {
                        String workFlowKey=(String)iterator.next();
                        Workflow workFlow=(Workflow)workflowMap.get(workFlowKey);
                        
                        if(workFlow.hasServiceGetData()){
                            //3. Valid for Service
                            return workFlow.hasServiceGetData();
                        }   
            }
            
        return false;
    }
    
    /*
     * Group the tree by Adapter list or Workflow Groups depending on the value of the Boolean topTree;
     */
    public GenericServiceResponse populateWorkflowGroups(boolean topTree, String account){
        // The data shape depends on topTree. When true it is {"adapters": [{"adapterType",
        // "workflow_groups"}]}, with the groups split by service adapter type. When false it is
        // {"workflow_groups": [...]}, with each group checked against the whole service adapter
        // list.
        try {
            
            String accountName = (String)account;
            
            Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
            List<String> wfGroupList = new ArrayList<String>();
            
            for (Iterator itr = workflowGroups.keySet().iterator(); itr.hasNext();) {
                String key = (String) itr.next();
                String workflowAccount = key.substring(0, key.indexOf("/"));
                if (accountName.toLowerCase().equals(workflowAccount.toLowerCase())) {
                    wfGroupList.add(key);
                }
            }
            Collections.sort(wfGroupList);
            //Build Right side Trees    
            JSONObject data = null;
            // Both builders get the same sorted key list and map. topTree is passed on as well
            // because populateValidWorkflowList uses it again to pick the adapter test.
            if (topTree) {
                //Grouped by Adapter Type
                data = populateTreeGroupByAdapterType(wfGroupList, workflowGroups, topTree);
            } else {
                //Grouped by WorkflowGroup
                data = populateTreeGroupByWorkFlowGroup(wfGroupList, workflowGroups, topTree);
                
            }
            
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), data, ResponseStatus.SUCCESS);
            
        } catch (Throwable e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
        
    }
    
    /*
     *  Edit services of workflow for a user(Enable/Disable)  
     */

    public GenericServiceResponse chngStatus(String user,String accountName, String wfGroupNm, String wfNm, String serviceStatus, String requestIp,BaseAPI obj) {
        // The model map is reused. It first holds the looked-up workflow, then is replaced by the
        // result of saveWorkflowUpdates, whose "error" entry decides the response below.
        Map model = new HashMap();
    
        ArrayList<Workflow> wfs = new ArrayList<Workflow>();
        
        Workflow _workflow = BridgeGateController.getInstance().getWorkflowByName(accountName, wfGroupNm, wfNm);
        model.put("workflow", _workflow);
        // The workflow is added even when the lookup returns null, so wfs always holds exactly one
        // element and the size check below always passes. A null entry comes back from
        // saveWorkflowUpdates as the error "ERROR".
        wfs.add((Workflow) model.get("workflow"));
        
        if (wfs.size() > 0) {
            // Boolean.valueOf yields true only for "true" in any letter case. Any other string,
            // including null, requests disabling. isMngWorkflow is false so the enable/disable
            // branch of saveWorkflowUpdates runs.
            model = saveWorkflowUpdates(wfs, Boolean.valueOf(serviceStatus), LocaleContextHolder.getLocale(), false, false, false);

            Iterator itr = wfs.iterator();
            while (itr.hasNext()) {
                Workflow wf = (Workflow) itr.next();
       
                try{
                    String userName =(String)user;
                    // The user must be set before archiving, because updateWorkflowArchive reads
                    // getLastModBy for the archive entry and the stored preferences. A failure
                    // here is only logged, so the response still reports the save outcome.
                    wf.setLastModBy(userName);
                    updateWorkflowArchive(wf);
                }catch(Throwable th){
                    Log.info(getClass(), "Error updating Workflow Archive for:" + wf);
                }
            }

        }

        // refresh the real time queues
        try {
            // Queue refresh runs after the save so the queues reflect the new service state. An
            // exception is logged as a warning and does not change the response.
            JMSManager.getInstance().refreshRealTimeQueuesThreaded();
        }
        catch (Exception e) {
            Log.warn(getClass(), e.getMessage(), e);
        }

        /* ----------- get workflow status based on enable/disable API responses --------*/
        if (!StringUtils.isEmpty((String) model.get("error"))) {
            // Only "ERROR", meaning a null workflow, and "error_cannot_enable" produce a FAILED
            // response. The second one gets its own message telling the caller that enabling was
            // refused.
            if ("ERROR".equalsIgnoreCase((String) model.get("error")) || "error_cannot_enable".equalsIgnoreCase((String) model.get("error"))) {
                Log.error(ServiceAPIService.class, model.get("error"));
                if ("error_cannot_enable".equalsIgnoreCase((String) model.get("error"))) {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT_CANNOT_ENABLE",
                        LocaleContextHolder.getLocale()), null, ResponseStatus.FAILED);

                } else {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_OCC_DUR_CNG_SVC_STAT",
                        LocaleContextHolder.getLocale()), null, ResponseStatus.FAILED);
                }

            }

        }
        // The localized pattern is filled with the full path, for example "acme/billing/load" for
        // argument {0}, and fixed English text is appended after it. The same serviceStatus string
        // decides enabled or disabled wording, as in the save.
        if (Boolean.valueOf(serviceStatus)) {
            return new GenericServiceResponse(MessageFormat.format(
                LocalizedText.getLocalizedString("SVC_ENABLED", LocaleContextHolder.getLocale()),
                accountName + "/" + wfGroupNm + "/" + wfNm) + " Success. Service " + accountName + "/" + wfGroupNm
                + "/" + wfNm + " was successfully enabled ", null, ResponseStatus.SUCCESS);
        } else {
            return new GenericServiceResponse(MessageFormat.format(
                LocalizedText.getLocalizedString("SVC_DISABLED", LocaleContextHolder.getLocale()),
                accountName + "/" + wfGroupNm + "/" + wfNm) + " Success. Service " + accountName + "/" + wfGroupNm
                + "/" + wfNm + " was successfully disabled ", null, ResponseStatus.SUCCESS);
        }

    }
    
    /**
     * Saves each workflow and returns a map whose "error" entry holds the last error seen. A later
     * workflow's result replaces an earlier one's, so with several workflows only the final save
     * outcome survives.
     */
    public Map saveWorkflowUpdates(List<Workflow> wfs, boolean wfSvcStatus, Locale locale, boolean wfItemStatus, boolean isUpdateItems, boolean isMngWorkflow)
    {
        Map map = new HashMap();
        String error = "";

        boolean wfCannotBeEnable = false;
        WorkFlowTemplateMaintenance maint = new WorkFlowTemplateMaintenance();
        // svc carries over between iterations. When a workflow has no service, the status is set
        // on this fresh Service, or on the one left by an earlier iteration, and that object is
        // attached to the workflow below.
        Service svc = new Service();
        BridgeGateController bc = BridgeGateController.getInstance();

        for (Workflow wf : wfs)
        {
            if ((!isMngWorkflow) && (wf != null))
            {
                if (wf.getService() != null) {
                    svc = wf.getService();
                }
                svc.setEnabled(wfSvcStatus);
                // Enabling is refused when the workflow itself or its first GetData is disabled.
                // For example, a request for true on a disabled workflow saves the service as
                // disabled and sets wfCannotBeEnable, which later becomes "error_cannot_enable".
                if ((wfSvcStatus) && (wf.getService() != null))
                    if ((!wf.isEnabled()) || (!wf.getFirstGetData().isEnabled())) {
                        svc = wf.getService();
                        svc.setEnabled(false);
                        wfCannotBeEnable = true;
                    }
                wf.setService(svc);
                // saveWorkflow's return value becomes the current error. The full group map is
                // then reloaded after each save so that later lookups see the new service state.
                error = maint.saveWorkflow(wf.getWfGroup(), wf);
                bc.loadWfGroupMap();
            }
            else if (wf != null) {
                // In management mode the status argument is ignored. The service is only forced
                // off under the same workflow or GetData condition, and no cannot-enable flag is
                // raised.
                if ((wf.getService() != null) && 
                        ((!wf.isEnabled()) || (!wf.getFirstGetData().isEnabled()))) {
                    svc = wf.getService();
                    svc.setEnabled(false);
                }

                error = maint.saveWorkflow(wf.getWfGroup(), wf);
                // Drops the saved group from the cached map using its lower-cased "account/group"
                // key. The refreshWfGroupMap call after the loop then rebuilds the map from the
                // saved state.
                bc.getWfGroupMap().remove(wf.getWfGroup().getAccountName().toLowerCase() + "/" + wf.getWfGroup().getName().toLowerCase());
            } else {
                error = "ERROR";
            }
        }
        

        // In management mode the map is refreshed once after all saves. Otherwise a refused enable
        // replaces whatever error string the last saveWorkflow returned.
        if (isMngWorkflow)
            bc.refreshWfGroupMap();
        else if (wfCannotBeEnable) {
            error = "error_cannot_enable";
        }

        map.put("error", error);
        
        return map;
    }
    
    /**
     * Archives the workflow's current JSON under its revision id, writes that JSON to all servers
     * and records revision, user and date in user preferences. It then refreshes the system's
     * workflows and re-checks disabled services and schedules. Every failure ends in an info log,
     * including the RuntimeExceptions thrown below, so callers never see an exception from this
     * method.
     */
    public void updateWorkflowArchive(Workflow wf){
        try{
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
            String date = dateFormat.format(new Date());
            String node = "[not known]";
            String workflowName = wf.getWfGroup().getAccountName() + File.separator + wf.getWfGroup().getName() + File.separator + wf.getName() + ".json";
            String fileName = workflowName;
            String fileDataStr = "";
            String userName = wf.getLastModBy();
            String clientRevisionId = wf.getRevisionId();
            // The revision id must parse as a long. A non-numeric or null value throws here, and
            // the outer catch skips every archive, write and refresh step.
            long revId = Long.parseLong(clientRevisionId);
            // One less than the client revision, used only in log text. It is replaced by the
            // stored preference value before the last log line.
            String serverRevisionId = String.valueOf((revId - 1));
            // fileName comes from string concatenation so it is never null, and node is always
            // rebuilt here. Backslashes from File.separator become "/", and "//" is collapsed, so
            // "Acme\Billing\Load.json" becomes "Acme/Billing/Load.json".
            if (fileName != null) {
                node = fileName;
                node = node.replace('\\', '/');
                node = replace(node, "//", "/");
            }
            
            // Get workflow file raw JSON
            try {
                WorkFlowTemplateMaintenance maint = new WorkFlowTemplateMaintenance();
                // The raw template JSON is fetched with the not-executed status. If this call
                // throws, fileDataStr keeps its initial value, and the block below still runs
                // because it only tests for null.
                fileDataStr = maint.getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
                Log.debug(this.getClass(), " Getting raw workflow json file: " + node);
            } catch (Exception e1) {
                Log.info(this.getClass(), " Exception Getting raw workflow json file: " + node);
            }
            /*
             * Save workflow file raw JSON with updated revision ID to the
             * template archive; including the user id.
             */
            if (fileDataStr != null) {
                // Archiving, the server write and the preference update each sit in their own try,
                // so a failure in one is logged and the next step still runs.
                try {
                    TemplateArchiveManager tam = new TemplateArchiveManager();
                    tam.archiveTemplate(node, fileDataStr, userName, clientRevisionId, null, "Updated in portal.");
                    Log.debug(this.getClass(), " Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: " + node);
                    
                } catch (Exception e) {
                    Log.info(this.getClass(), " Exception Updating template archive revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: " + node);;
                }
                try {
                    // The write uses workflowName with platform separators, not the normalized
                    // node path used for the archive and preferences.
                    SystemManager.getFileEJB().writeFileToAllServers(fileDataStr, workflowName, 1);
                    Log.debug(this.getClass(), "Writing file to all servers " + workflowName);    
                } catch (Exception e) {
                    Log.info(this.getClass(), " Exception Writing file to all servers: " + workflowName);
                }
                try {
                    // Preference paths must be absolute, and Preferences.node rejects consecutive
                    // slashes, which the earlier collapse of "//" avoids. For example
                    // "Acme/Billing/Load.json" becomes the node
                    // "/bridgegate/acme/billing/load.json" after lower-casing.
                    if (node.startsWith("/")) {
                        node = "/bridgegate" + node;
                    } else {
                        node = "/bridgegate/" + node;
                    }
                    /* Save the workflow file revision ID, user name, and date
                     * to the userPreferences so we can display this info when
                     * the file is selected. */
                    Preferences prefs = Preferences.userRoot().node(node.toLowerCase());
                    // Reads the previously stored revision, or "?" if there is none, before
                    // overwriting it, so the log shows the old and new values.
                    serverRevisionId = prefs.get("REVISION_ID", "?");
                    prefs.put("REVISION_ID", "" + clientRevisionId);
                    prefs.put("USERNAME", "" + userName);
                    prefs.put("DATE", "" + date);
                    Log.debug(this.getClass(), " Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: " + node);
                } catch (Exception e) {
                    Log.info(this.getClass(), " Exception Updating revision id from: " + serverRevisionId + " to : " + clientRevisionId + " for node: " + node);
                }

            }
            
            // Refresh Bridgegate globals.
            try {
                // The three system refreshes run in order, and each failure is rethrown with its
                // own localized message. A failure in refreshWorkflows therefore skips both
                // disabled checks, and the outer catch logs it.
                SystemManager.getSystem().refreshWorkflows();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(LocalizedText.getLocalizedString("ERR_REFRESH_WORKFLOWS"));
            }
            try {
                SystemManager.getSystem().checkDisabledServices();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(LocalizedText.getLocalizedString("ERR_CHECKING_DISABLED_SVCS"));
            }
            try {
                SystemManager.getSystem().checkDisabledSchedules();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(LocalizedText.getLocalizedString("ERR_CHECKING_DISABLED_SCHEDS"));
            }
        }catch(Throwable th){
            Log.info(this.getClass(), " Exception Updating workflow archive for:" + wf);
        }
    }
    
    /*
     * Populate one group level tree,used for fetch and store the elements details based on WorkflowGroup  
     */
    private JSONObject populateTreeGroupByWorkFlowGroup(List wfGroupList, Map<String, WorkflowGroup> workflowGroups, boolean topTree) {

        // Groups that yield an empty object, because the group is missing or has no matching
        // workflows, are left out of the "workflow_groups" list.
        JSONObject jsonObject = new JSONObject();
        List workflowGroupList = new ArrayList();
        
        for (Iterator itr = wfGroupList.iterator(); itr.hasNext();) {
            String wfGroupName = (String) itr.next();
            WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);
            JSONObject obj = populateRightSideGroupViewTree(workflowGroup, topTree);

            if (!obj.isEmpty())
                workflowGroupList.add(obj);

        }
        jsonObject.put("workflow_groups", workflowGroupList);
        return jsonObject;
    }

    /*
     * Populate one group level tree,used for fetch and store the elements details based on WorkflowGroup  
     */
    private JSONObject populateRightSideGroupViewTree(WorkflowGroup workflowGroup, boolean topTree) {
        // Returns an empty object unless the group exists and has at least one matching workflow.
        // Otherwise the shape is {"workflow_group": {"name", "workflows": [{"name"}]}}.
        // listAdapter is null here, so the adapter test relies on topTree being false.
        JSONObject parentItem = new JSONObject();
        if (workflowGroup != null) {
            List workFlowList = populateValidWorkflowList(workflowGroup, null, topTree);
            if (workFlowList.size() > 0) {
                JSONObject workflowGroups = new JSONObject();
                // workflowGroups is attached before it is filled. That is enough because
                // parentItem holds a reference to it, so later puts appear in the result.
                parentItem.put("workflow_group", workflowGroups);
                workflowGroups.put("name", workflowGroup.getName());
                List workflowList = new ArrayList();
                for (Object obj : workFlowList) {
                    Workflow workflow = (Workflow) obj;

                    JSONObject workflows = new JSONObject();
                    workflows.put("name", workflow.getName());
                    workflowList.add(workflows);
                }
                workflowGroups.put("workflows", workflowList);
            }

        }

        return parentItem;
    }

    /*
     * Populate two level trees,used for fetch and store the elements details based on adaptertype and WorkflowGroup
     */
    private JSONObject populateTreeGroupByAdapterType(List wfGroupList, Map<String, WorkflowGroup> workflowGroups, boolean topTree) {
        // One entry is made per service adapter, and every account group is tested again against
        // that adapter. An adapter with no matching workflows still appears, with an empty
        // "workflow_groups" list.
        ArrayList serviceAdapterList = AdapterFactory.getServiceAdapterList();
        
        List adaptersList = new ArrayList();
        
        for (Object obj : serviceAdapterList) {
            JSONObject jsonObject = new JSONObject();
            AdapterBase listAdapter = (AdapterBase) obj;
            jsonObject.put("adapterType", listAdapter.getAdapterType());
            List workflowGroupList = new ArrayList();
            for (Iterator itr = wfGroupList.iterator(); itr.hasNext();) {
                JSONObject parentItem = new JSONObject();
                String wfGroupName = (String) itr.next();
                
                WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);
                populateRightSideTrees(workflowGroup, parentItem, topTree, listAdapter);
                
                if (!parentItem.isEmpty())
                    workflowGroupList.add(parentItem);
            }
            jsonObject.put("workflow_groups", workflowGroupList);
            adaptersList.add(jsonObject);
        }
        JSONObject data = new JSONObject();
        data.put("adapters", adaptersList);
        return data;
    }

    /*
     * Populate two level trees,used for fetch and store the elements details based on adaptertype and WorkflowGroup
     */
    private void populateRightSideTrees(WorkflowGroup workflowGroup, JSONObject parentItem, boolean topTree, AdapterBase listAdapter) {
        
        // Builds the same shape as populateRightSideGroupViewTree but fills the caller's
        // parentItem. The caller keeps the item only if it is no longer empty afterwards.
        if (workflowGroup != null) {
            List workFlowList = populateValidWorkflowList(workflowGroup, listAdapter, topTree);
            if (workFlowList.size() > 0) {
                JSONObject workflowGroups = new JSONObject();
                parentItem.put("workflow_group", workflowGroups);
                workflowGroups.put("name", workflowGroup.getName());
                List workflowList = new ArrayList();
                for (Object obj : workFlowList) {
                    Workflow workflow = (Workflow) obj;

                    JSONObject workflows = new JSONObject();
                    workflows.put("name", workflow.getName());
                    workflowList.add(workflows);
                }
                workflowGroups.put("workflows", workflowList);
            }
        }
    }
    
    /*
     * Populate valid workflow for Fetching the Valid workflows Names
     */
    private List populateValidWorkflowList(WorkflowGroup workflowGroup, AdapterBase listAdapter, boolean topTree) {
        // Keeps a workflow only if it exists, is a service, has a first GetData, and that step's
        // adapter passes the chosen test. The adapter is resolved with the workflow's own session.
        // The returned list follows the group's sorted workflow order.
        Map<String, Workflow> workflows = workflowGroup.getWorkFlowMap();
        ArrayList list = workflowGroup.getWorkFlowsSorted();
        List<Workflow> workFlowList = new ArrayList<Workflow>();
        for (Iterator it = list.iterator(); it.hasNext();) {
            String key = (String) it.next();
            Workflow workflow = (Workflow) workflows.get(key);
            
            
            if (workflow == null || !workflow.isService()) {
                continue;
            } 
            

            GetData getData = workflow.getFirstGetData();
            if (getData != null) {
                IAdapter adapterBase = getData.getAdapter(workflow.getWfSession());
                boolean matchAdapter = false;
                // With topTree true the adapter must match the single listAdapter. Otherwise any
                // entry in the factory's service adapter list will do.
                if (topTree) {
                    // Grouped by Adapter Type
                    matchAdapter = CompareWithAdapterList(listAdapter, adapterBase);
                } else {
                    matchAdapter = synchronizedWithAdapterList(adapterBase);
                }
                if (matchAdapter) {
                    workFlowList.add(workflow);
                }
            }
        }
        return workFlowList;
    }
    
    /**
     * Returns true when the adapter equals a listed service adapter or has the same adapter type
     * string as one. It returns false for null or when nothing matches.
     */
    public static boolean synchronizedWithAdapterList(IAdapter workflowAdapter) {
        
        if(null != workflowAdapter){
            
            AdapterBase currentAdapter = (AdapterBase)workflowAdapter;
            ArrayList serviceAdapterList = AdapterFactory.getServiceAdapterList();
            for(Object obj2: serviceAdapterList){
                
                AdapterBase listedAdapter = (AdapterBase)obj2;
                if(currentAdapter.equals(listedAdapter) || currentAdapter.getAdapterType().equals(listedAdapter.getAdapterType())){
                    return true;
                }
            }
        }
        
        return false;
        
    }
         
    /**
     * Casting a null reference succeeds in Java, so the null test after the cast still guards the
     * comparison. A match needs equality or an equal adapter type string.
     */
    private boolean CompareWithAdapterList(AdapterBase listAdapter, IAdapter getDataAdapter) {
        AdapterBase dataAdapter = (AdapterBase) getDataAdapter;
        if (listAdapter != null && getDataAdapter != null) {
            if (dataAdapter.equals(listAdapter) 
                    || listAdapter.getAdapterType().equals(dataAdapter.getAdapterType())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Replaces all instances of sFind in sIn with sReplace.
     * 
     * @param sIn the input string we are to replace instances of sFind with sReplace.
     * @param sFind the find string we are to look for in sIn.
     * @param sReplace the replacement string we are to replace any found instances of sFind in sIn with.
     * @return the string with replaced text.
     */
    private static String replace(String sIn, String sFind, String sReplace) 
    {
        // Scans from left to right and copies the text between matches. After each match it
        // resumes just past the found text, so matches never overlap. For example, replace("a//b",
        // "//", "/") returns "a/b".
        int iFindLength = sFind.length();
        StringBuffer sbNew = new StringBuffer();
        int iStart = 0;
        int iNext = 0;
        while ((iNext=sIn.indexOf(sFind,iStart))!=-1) 
        {
          sbNew.append(sIn.substring(iStart,iNext)+sReplace);
          iStart = iNext+iFindLength;
        }
        sbNew.append(sIn.substring(iStart));
        return(sbNew.toString());
      }
    
    /*
     * Get Services for a particular User 
     */
    public GenericServiceResponse getServices(String account) {
        
        try {
            
            // Returns {"services": [...]} with one record per pair of service adapter and group
            // that has matching workflows. A group can therefore appear once for each adapter type
            // it uses. LinkedHashMap keeps the key order of each record as inserted.
            String accountName = account;
            
            Map<String, WorkflowGroup> workflowGroups = BridgeGateController.getInstance().refreshWfGroupMap();
            List<String> wfGroupList = new ArrayList<String>();
            
            for (Iterator itr = workflowGroups.keySet().iterator(); itr.hasNext();) {
                String key = (String) itr.next();
                String workflowAccount = key.substring(0, key.indexOf("/"));
                if (accountName.toLowerCase().equals(workflowAccount.toLowerCase())) {
                    wfGroupList.add(key);
                }
            }
            Collections.sort(wfGroupList);

            ArrayList serviceAdapterList = AdapterFactory.getServiceAdapterList();
            ArrayList servicesList = new ArrayList();
            
            for (Object obj : serviceAdapterList) {
                
                AdapterBase listAdapter = (AdapterBase) obj;
                
                for (Iterator itr = wfGroupList.iterator(); itr.hasNext();) {
                    
                    String wfGroupName = (String) itr.next();
                    WorkflowGroup workflowGroup = workflowGroups.get(wfGroupName);
                    List wfList = new ArrayList();
                    
                    if (workflowGroup != null) {
                        List workFlowList = populateValidWorkflowList(workflowGroup, listAdapter, true);
                        if (workFlowList.size() > 0) {
                            LinkedHashMap serviceDetails = new LinkedHashMap();
                            // Drops the account prefix, so "Acme/Billing" is reported as
                            // "Billing". The caller's account string is stored separately, exactly
                            // as passed in.
                            serviceDetails.put("workflow_group", wfGroupName.substring(wfGroupName.indexOf("/")+1));
                            serviceDetails.put("account", account);
                            for (Object ob : workFlowList) {
                                Workflow workflow = (Workflow) ob;
                                LinkedHashMap wfMap = new LinkedHashMap();
                                wfMap.put("name", workflow.getName());
                                wfMap.put("adapter", listAdapter.getAdapterType());
                                wfMap.put("enabled", workflow.getService().isEnabled());
                                String lastRunTime = null;
                                if (workflow != null && workflow.getService() != null) {
                                    // Reads up to 50 service log entries and takes the first
                                    // entry's timestamp as the last run time. It is formatted to
                                    // the seconds in the request locale.
                                    List<ServiceLog> serviceLogs =  BridgegatePersister.getInstance().getServiceStatusLog(workflow.getService(), 50);
                                    if (serviceLogs != null && !serviceLogs.isEmpty()) {
                                        Date lastRunTimeDt =  serviceLogs.get(0).getDateTimestamp();
                                        lastRunTime = DateUtil.formatDateTimeSS(lastRunTimeDt, LocaleContextHolder.getLocale());
                                    }
                                }
                                
                                // When no log exists, the localized no-service-log text is stored
                                // in place of a time, so "lastruntime" is always present.
                                if (lastRunTime != null) {
                                    wfMap.put("lastruntime", lastRunTime);
                                   } else {
                                   Locale locale = LocaleContextHolder.getLocale();
                                   wfMap.put("lastruntime", LocalizedText.getLocalizedString("NO_SERVICE_LOG", locale));
                                     
                                   }
                                wfList.add(wfMap);
                            }
                            serviceDetails.put("workflows", wfList);
                            servicesList.add(serviceDetails);
                        }
                    }

                }
            }
            LinkedHashMap map = new LinkedHashMap();
            map.put("services", servicesList);
            
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), map, ResponseStatus.SUCCESS);
        } catch (Throwable e) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), null, ResponseStatus.FAILED);
        }
        
        
    }
    
    /*
     * Fetching execution History for a particular workflow
     */
    public GenericServiceResponse getExecutionHistory(String accountName,String wfGroupNm, String wfNm, int maxCnt) throws Exception{
        try{
            // Returns the raw ServiceLog list, of at most maxCnt entries as passed to the
            // persister. An Exception, for example from a workflow that cannot be found, becomes a
            // FAILED response carrying a wrapping Exception. That Exception's message is the
            // localized history error followed by the cause's message.
            Workflow workflow = BridgeGateController.getInstance().getWorkflowByName(accountName, wfGroupNm, wfNm);
            Service _service = workflow.getService();
            ArrayList<ServiceLog> serviceLogsList = BridgegatePersister.getInstance().getServiceStatusLog(_service, maxCnt);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), serviceLogsList, ResponseStatus.SUCCESS);
        }catch(Exception e){
            e.printStackTrace();
            Locale locale = LocaleContextHolder.getLocale();
            return new GenericServiceResponse(LocalizedText.getLocalizedString("FAILED_MSGS"), new Exception(LocalizedText.getLocalizedString("ERR_GET_SVC_HIST",locale) + e.getMessage(), e), ResponseStatus.FAILED);
        }
    }
}
