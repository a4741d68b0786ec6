/*
 * Checks a workflow definition and collects a list of Warning objects, one per problem found,
 * while also normalizing parts of the workflow in place. verify stores the account, user, tracking
 * report names, workflow group, warning factory and result list in static fields, then
 * verifyWorkflow runs whole-workflow checks (duplicate item IDs, item order, real-time schedules,
 * web service name clashes) and walks the item tree, handing each item by type to a verifier that
 * appends to the shared list. Several steps change the workflow as they go: misordered or dangling
 * references are cleared, source types and outbound IDs are filled in, and adapter attributes
 * belonging to other adapter types are removed. Because that state is static, verify has to run
 * before any private check, and each call replaces what the previous call left. The public search
 * helpers read only their arguments and need no prior call.
 */
package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplate;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Operation;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.BridgeGateSocketAdapter;
import com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TrackingReport;
import com.norsalor.bridgegate.db.TrackingReportsPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.workbenchAPI.service.BridgeGateService;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.CommentItem;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.TrackingReportItem;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.charset.CustomCharMapping;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * All members are static and the constructor sets nothing, so an instance adds nothing to the
 * static methods; every verification goes through verify.
 */
public class WorkflowVerifier
{

    /**
     * Factory for every warning made during one verify run; verify replaces it at the start of
     * each run.
     */
    static WarningFactory wf;
    /**
     * Result list shared by every check; verify creates it and returns this same object, so every
     * append made by the private checks ends up in the caller's result.
     */
    static ArrayList<Warning> warnings;
    /**
     * Group of the workflow being checked: its name is the second location argument of every
     * warning, its services are scanned for real-time schedules, and its name builds the default
     * template folders.
     */
    static WorkflowGroup workflowGroup;

    /**
     * Account of the current run; it scopes persistence lookups, data connection lookups and
     * template paths.
     */
    static String accountName = null;
    /**
     * User of the current run; it selects the per-user working directory in which template files
     * are looked for first.
     */
    static String user = null;
    /**
     * Names of the account's tracking reports, rebuilt by verify and matched exactly, case
     * included, by verifyTrackingReportItem.
     */
    static List<String> tempTrackingReportList = new ArrayList<String>();

    public WorkflowVerifier()
    {}

    /**
     * Returns a ArrayList of warnings that has a Warning object for each problem found
     * 
     * @param workflow Workflow
     * @param acc String
     * @param userSession UserSession
     * @return ArrayList
     */
    public static ArrayList verify(Workflow workflow, String acc, UserSession userSession) throws ParseException
    {

        // Stored first because the tracking report lookup just below and every later check read
        // the account and user from these static fields.
        accountName = acc;
        user = userSession.getUser();
        // A new list each run so names from an earlier account do not remain; the loop fills it
        // with every tracking report name the persister returns for this account.
        tempTrackingReportList = new ArrayList<String>();
        for (TrackingReport tr : TrackingReportsPersister.getInstance().getTrackingReports(accountName))
        {
            tempTrackingReportList.add(tr.getName());
        }

        // The group is taken from the workflow itself; its name labels each warning and its
        // service list decides the real-time schedule check.
        workflowGroup = workflow.getWfGroup();

        // Fresh factory and list per run; every check reached from verifyWorkflow appends to this
        // list, and the same object is returned below.
        wf = new WarningFactory();

        warnings = new ArrayList<Warning>();

        verifyWorkflow(workflow, userSession);

        return warnings;

    }

    private static void verifyWorkflow(Workflow workflow, UserSession userSession) throws ParseException
    {
        // Duplicate IDs are reported first; the recursive walk later visits only the first item
        // seen for each ID, so a later item sharing that ID is otherwise not checked.
        verifyWorkflowItemIDs(workflow);

        // A workflow for which hasLegacySchedules is true gets one warning, with the workflow name
        // as its placeholder.
        if (workflow.hasLegacySchedules())
        {
            Warning legSchedWrn = wf.createWarning(3062, 2, workflow.getName(), workflowGroup.getName());
            legSchedWrn.setNextPlaceHolder(workflow.getName());
            warnings.add(legSchedWrn);
        }

        // Runs before the per-item walk because it clears the inbound IDs of misordered Translate
        // and Send Data items. Example: a Translate whose inbound ID names a Get Data placed after
        // it gets the order warning here and, once its ID is cleared, the blank-source warning
        // from verifyTranslate as well.
        verifyWorkflowOrder(workflow);

        // Walks from the top-level items; the set of visited IDs is created fresh for this walk.
        verifyWorkflowRecurse(workflow.getItemList(), workflow);

        // If contains any realtime adapters, check to make sure there is a real time schedule set up for this workflow
        boolean realTimeScheduleRequired = false;
        boolean realTimeScheduleFound = false;
        String adapterType = "UNKNOWN";
        // Only the workflow's first Get Data decides: if its adapter resolves to a
        // BridgeGateSocketAdapter, a real-time schedule is required and its ADAPTER_TYPE attribute
        // is kept for the warning text. Any exception while resolving the adapter is printed and
        // leaves the flags false, so no schedule warning results.
        try
        {
            GetData gd = workflow.getFirstGetData();
            if (gd != null)
            {
                HashMap adapterAttMap = gd.getAdapterAttribMap();
                if (gd.getAdapter(gd.getWfSession()) instanceof BridgeGateSocketAdapter)
                {
                    realTimeScheduleRequired = true;
                    adapterType = (String) adapterAttMap.get("ADAPTER_TYPE");
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // The workflow's own service (its SERVICE, read with it) names no containing workflow, and
        // the group of a workflow checked from the Workbench does not hold it.
        if (realTimeScheduleRequired && workflow.getService() != null)
        {
            realTimeScheduleFound = true;
        }
        // A service of the group whose containing-workflow name equals this workflow's name
        // exactly, case included, also satisfies the requirement; the services are consulted for
        // nothing else here.
        List<Service> services = workflowGroup.getServices();
        for (Service svc : services)
        {
            if (workflow.getName().equals(svc.getContainingWorkflow()))
            {
                if (realTimeScheduleRequired)
                {
                    realTimeScheduleFound = true;
                }
            }
        }
        // The warning carries the workflow name and the adapter type read above as its two
        // placeholders.
        if (realTimeScheduleRequired && !realTimeScheduleFound)
        {
            Warning warning = wf.createWarning(4008, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(workflow.getName());
            warning.setNextPlaceHolder(adapterType);
            warnings.add(warning);
        }

        // Runs last; it resolves the first Get Data's adapter again on its own.
        verifyServiceUnique(workflow, userSession);

    }

    /**
     * Reports every other workflow file in the account whose first Get Data serves the same web
     * service name as this workflow. Nothing is checked unless this workflow's first Get Data
     * resolves to a BridgeGateWebServiceAdapter; an exception while resolving it is printed and
     * leaves the check off.
     */
    private static void verifyServiceUnique(Workflow workflow, UserSession userSession)
    {
        boolean bgWebSvcFound = false;
        try
        {
            GetData gd = workflow.getFirstGetData();
            if (gd != null)
            {
                if (gd.getAdapter(gd.getWfSession()) instanceof BridgeGateWebServiceAdapter)
                {
                    bgWebSvcFound = true;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (bgWebSvcFound)
        {
            // Passes the static group and account of this run; the returned paths point at files
            // in the user's working tree and in the account root.
            List<String> dependentFilesList = getAllDupeServiceFiles(workflow, workflowGroup, accountName, userSession);
            if (dependentFilesList != null && !dependentFilesList.isEmpty())
            {
                for (String filePath : dependentFilesList)
                {
                    // Recovers the group and workflow names from the path's last two segments.
                    // Example: '/data/accounts/acct/orders/receive.json' gives group 'orders' and,
                    // after the suffix is cut, name 'receive'. A path with two or fewer segments
                    // leaves both names empty.
                    String[] filePathSplits = filePath.split("/");
                    String wfGroupName = (filePathSplits.length > 2 ? filePathSplits[filePathSplits.length - 2] : "");
                    String wfName = (filePathSplits.length > 2 ? filePathSplits[filePathSplits.length - 1] : "");
                    // Cuts a lowercase '.json' or '.xml' suffix at its last occurrence, so
                    // 'receive.json' becomes 'receive'.
                    if (wfName != null && wfName.endsWith(".json"))
                    {
                        wfName = wfName.substring(0, wfName.lastIndexOf(".json"));
                    }
                    else if (wfName != null && wfName.endsWith(".xml"))
                    {
                        wfName = wfName.substring(0, wfName.lastIndexOf(".xml"));
                    }
                    // One warning per clashing file, carrying that file's group and workflow name
                    // after the current workflow's own location.
                    Warning warning = wf.createWarning(4009, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(wfGroupName);
                    warning.setNextPlaceHolder(wfName);
                    warnings.add(warning);
                }
            }
        }
    }

    /**
     * Returns absolute paths of workflow definition files of this account, from both the user's
     * working tree and the account root, whose first Get Data uses the same web service name as
     * the given workflow. For each candidate an unsaved copy held in the session takes precedence
     * over the file. Any exception escaping the scan is swallowed and the paths found so far are
     * returned, so the result is never null.
     */
    public static List<String> getAllDupeServiceFiles(Workflow workflow, WorkflowGroup workflowGroup, String accountName, UserSession userSession)
    {
        List<String> dependentFilesList = new ArrayList<String>();
        try
        {
            if (workflow != null)
            {
                // Resolved with the workflow's session; it stays null when the first Get Data uses
                // another adapter type or resolution throws.
                BridgeGateWebServiceAdapter bgWebSvcAdapter = null;
                try
                {
                    GetData gd = workflow.getFirstGetData();
                    if (gd != null)
                    {
                        if (gd.getAdapter(workflow.getWfSession()) instanceof BridgeGateWebServiceAdapter)
                        {
                            bgWebSvcAdapter = (BridgeGateWebServiceAdapter) gd.getAdapter(workflow.getWfSession());
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                String servicename = (String) bgWebSvcAdapter.getAdapterAttributeMap().get("CONNECTIONSTRING");
                servicename = servicename.substring(servicename.lastIndexOf("/") + 1);
                // A name beginning with one of these percent tokens is filled in at run time, so
                // it cannot be compared here and the empty list is returned; an empty name returns
                // it too.
                if (servicename == null || servicename.isEmpty() || servicename.startsWith("%ACCOUNT_DATA") || servicename.startsWith("%WF_DATA") || servicename.startsWith("%CWF_DATA")
                        || servicename.startsWith("%TODAY"))
                {
                    return dependentFilesList;
                }

                // First pass: the user's working copy under <userRoot>/accounts/<account>, where
                // each subdirectory is a workflow group holding definition files.
                BridgeGateController controller = BridgeGateController.getInstance();
                String userRoot = controller.getUserRootDir(userSession.getUser());
                File userRootDir = new File(userRoot + File.separator + "accounts" + File.separator + accountName);
                File[] workflowGroupDirs = userRootDir.listFiles();
                // listFiles returns null when the directory is missing or cannot be read, which
                // skips this pass.
                if (workflowGroupDirs != null)
                {
                    for (int i = 0; i < workflowGroupDirs.length; i++)
                    {
                        File workflowGroupDir = workflowGroupDirs[i];
                        if (workflowGroupDir.isDirectory())
                        {
                            File[] files = workflowGroupDir.listFiles();
                            if (files != null)
                            {
                                for (int j = 0; j < files.length; j++)
                                {
                                    boolean hasDependency = false;
                                    File file = files[j];
                                    String filePath = FileUtil.makePathConsistant(file.getAbsolutePath());
                                    // Only .json and .xml files are candidates; the extension test
                                    // ignores case.
                                    if (filePath.toLowerCase().endsWith(".json") || filePath.toLowerCase().endsWith(".xml"))
                                    {
                                        String pathName = "";
                                        // The base name is lowercased before it is compared with
                                        // the workflow name or used as a cache key.
                                        if (filePath.toLowerCase().endsWith(".json"))
                                        {
                                            pathName = file.getName().substring(0, file.getName().lastIndexOf(".json")).toLowerCase();
                                        }
                                        else if (filePath.toLowerCase().endsWith(".xml"))
                                        {
                                            pathName = file.getName().substring(0, file.getName().lastIndexOf(".xml")).toLowerCase();
                                        }
                                        // Skips the workflow's own file, recognized when the
                                        // lowercased base name equals the workflow name and the
                                        // directory name equals the group name; a file of the same
                                        // name in another group is still compared.
                                        if (pathName == null || !pathName.equals(workflow.getName()) || !workflowGroupDir.getName().equals(workflowGroup.getName()))
                                        {
                                            // An unsaved version held in the session takes
                                            // precedence over the file on disk, so edits not yet
                                            // saved are what gets compared.
                                            if (WorkflowVerifier.isWorkflowInSaveCache(pathName, workflowGroupDir.getName(), accountName, userSession))
                                            {
                                                Workflow tmpWorkflow = WorkflowVerifier.getWorkflowFromCache(pathName, workflowGroupDir.getName(), accountName, userSession);
                                                if (tmpWorkflow != null)
                                                {
                                                    String tmpWorkflowServicename = null;
                                                    try
                                                    {
                                                        GetData gd = tmpWorkflow.getFirstGetData();
                                                        if (gd != null)
                                                        {
                                                            // The candidate's adapter is resolved with the
                                                            // session of the workflow being verified, not with
                                                            // the candidate's own.
                                                            if (gd.getAdapter(workflow.getWfSession()) instanceof BridgeGateWebServiceAdapter)
                                                            {
                                                                BridgeGateWebServiceAdapter tmpBGWebSvcAdapter = (BridgeGateWebServiceAdapter) gd
                                                                        .getAdapter(workflow.getWfSession());
                                                                tmpWorkflowServicename = (String) tmpBGWebSvcAdapter.getAdapterAttributeMap().get("CONNECTIONSTRING");
                                                                tmpWorkflowServicename = tmpWorkflowServicename.substring(tmpWorkflowServicename.lastIndexOf("/") + 1);
                                                            }
                                                        }
                                                    } catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    if (tmpWorkflowServicename != null && tmpWorkflowServicename != null)
                                                    {
                                                        // Names from a session copy are compared ignoring
                                                        // case. Example: 'OrderService' and 'orderservice'
                                                        // count as the same service.
                                                        hasDependency = servicename.equalsIgnoreCase(tmpWorkflowServicename);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Without a session copy the file itself is scanned;
                                                // an .xml file fails JSON parsing there and so
                                                // reports no match.
                                                hasDependency = doesServiceNameExistInJsonFile(filePath, servicename);
                                            }
                                            if (hasDependency)
                                            {
                                                dependentFilesList.add(filePath);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Second pass: the same scan over the account's directory under the account root.
                // A workflow present in both trees has two different paths, so it can be listed
                // once from each.
                String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
                File acctRootDir = new File(accountRoot + "/" + accountName);
                workflowGroupDirs = acctRootDir.listFiles();
                if (workflowGroupDirs != null)
                {
                    for (int i = 0; i < workflowGroupDirs.length; i++)
                    {
                        File workflowGroupDir = workflowGroupDirs[i];
                        if (workflowGroupDir.isDirectory())
                        {
                            File[] files = workflowGroupDir.listFiles();
                            if (files != null)
                            {
                                for (int j = 0; j < files.length; j++)
                                {
                                    boolean hasDependency = false;
                                    File file = files[j];
                                    String filePath = FileUtil.makePathConsistant(file.getAbsolutePath());
                                    if (filePath.toLowerCase().endsWith(".json") || filePath.toLowerCase().endsWith(".xml"))
                                    {
                                        String pathName = "";
                                        if (filePath.toLowerCase().endsWith(".json"))
                                        {
                                            pathName = file.getName().substring(0, file.getName().lastIndexOf(".json")).toLowerCase();
                                        }
                                        else if (filePath.toLowerCase().endsWith(".xml"))
                                        {
                                            pathName = file.getName().substring(0, file.getName().lastIndexOf(".xml")).toLowerCase();
                                        }
                                        if (pathName == null || !pathName.equals(workflow.getName()) || !workflowGroupDir.getName().equals(workflowGroup.getName()))
                                        {
                                            // Same precedence as in the first pass: session copy
                                            // first, then the file on disk.
                                            if (WorkflowVerifier.isWorkflowInSaveCache(pathName, workflowGroupDir.getName(), accountName, userSession))
                                            {
                                                Workflow tmpWorkflow = WorkflowVerifier.getWorkflowFromCache(pathName, workflowGroupDir.getName(), accountName, userSession);
                                                if (tmpWorkflow != null)
                                                {
                                                    String tmpWorkflowServicename = null;
                                                    try
                                                    {
                                                        GetData gd = tmpWorkflow.getFirstGetData();
                                                        if (gd != null)
                                                        {
                                                            if (gd.getAdapter(workflow.getWfSession()) instanceof BridgeGateWebServiceAdapter)
                                                            {
                                                                BridgeGateWebServiceAdapter tmpBGWebSvcAdapter = (BridgeGateWebServiceAdapter) gd
                                                                        .getAdapter(workflow.getWfSession());
                                                                tmpWorkflowServicename = (String) tmpBGWebSvcAdapter.getAdapterAttributeMap().get("CONNECTIONSTRING");
                                                                tmpWorkflowServicename = tmpWorkflowServicename.substring(tmpWorkflowServicename.lastIndexOf("/") + 1);
                                                            }
                                                        }
                                                    } catch (Exception e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                    if (tmpWorkflowServicename != null && tmpWorkflowServicename != null)
                                                    {
                                                        hasDependency = servicename.equalsIgnoreCase(tmpWorkflowServicename);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                hasDependency = doesServiceNameExistInJsonFile(filePath, servicename);
                                            }
                                            if (hasDependency)
                                            {
                                                dependentFilesList.add(filePath);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {

        }
        return dependentFilesList;
    }

    /**
     * Reports whether the session holds an unsaved template under the key 'account/group/name'
     * that parses to a workflow with that same name, group and account, those three compared
     * ignoring case. The key lookup itself is case-sensitive. The template text is parsed into a
     * new WorkflowGroup carrying only the account and group name.
     */
    public static boolean isWorkflowInSaveCache(String workflowName, String workflowGroupName, String accountName, UserSession userSession)
    {
        Workflow wf;
        HashMap temp = userSession.getUnsavedTemplates();
        String key = accountName + "/" + workflowGroupName + "/" + workflowName;
        String templateResponse = (String) temp.get(key);
        if (templateResponse == null)
        {
            return false;
        }
        else
        {
            WorkflowGroup wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(workflowGroupName);
            // readTemplate builds a Workflow from the cached template text; getWorkflowFromCache
            // parses the same text again when the caller then asks for the workflow.
            wf = (new WorkFlowTemplateMaintenance()).readTemplate(templateResponse, wfGroup);
            if (wf.getName().toLowerCase().equals(workflowName.toLowerCase()) && wf.getWfGroup().getName().toLowerCase().equals(workflowGroupName.toLowerCase())
                    && wf.getWfGroup().getAccountName().toLowerCase().equals(accountName.toLowerCase()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Same lookup and identity check as isWorkflowInSaveCache, but returns the parsed workflow, or
     * null when there is no entry or the parsed name, group or account differs from the requested
     * one.
     */
    public static Workflow getWorkflowFromCache(String workflowName, String workflowGroupName, String accountName, UserSession userSession)
    {
        Workflow wf;
        HashMap temp = userSession.getUnsavedTemplates();
        String templateResponse = (String) temp.get(accountName + "/" + workflowGroupName + "/" + workflowName);
        if (templateResponse == null)
        {
            return null;
        }
        else
        {
            WorkflowGroup wfGroup = new WorkflowGroup();
            wfGroup.setAccountName(accountName);
            wfGroup.setName(workflowGroupName);
            wf = (new WorkFlowTemplateMaintenance()).readTemplate(templateResponse, wfGroup);
            if (wf.getName().toLowerCase().equals(workflowName.toLowerCase()) && wf.getWfGroup().getName().toLowerCase().equals(workflowGroupName.toLowerCase())
                    && wf.getWfGroup().getAccountName().toLowerCase().equals(accountName.toLowerCase()))
            {
                return wf;
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Scans a JSON workflow file for a GET_DATA item whose INBOUND CONNECTIONSTRING ends with the
     * service name. The test is a case-sensitive suffix match, unlike the case-insensitive
     * comparison used for session copies. Example: service 'OrderService' matches
     * '.../ws/OrderService'. Read and parse failures are printed and return false.
     */
    public static boolean doesServiceNameExistInJsonFile(String fileName, String serviceName)
    {
        boolean foundIt = false;
        try
        {
            JSONParser parser = new JSONParser();
            JSONObject jsonObj = (JSONObject) parser.parse(new FileReader(fileName));
            // The path followed is WORKFLOW_DEFINITION, then WORKFLOW, then the WF_ITEM array; a
            // file lacking any level yields false without an error.
            if (jsonObj.containsKey("WORKFLOW_DEFINITION"))
            {
                JSONObject workflowDefinition = (JSONObject) jsonObj.get("WORKFLOW_DEFINITION");
                if (workflowDefinition.containsKey("WORKFLOW"))
                {
                    JSONObject workflow = (JSONObject) workflowDefinition.get("WORKFLOW");
                    if (workflow.containsKey("WF_ITEM"))
                    {
                        JSONArray wfItems = (JSONArray) workflow.get("WF_ITEM");

                        for (Object obj : wfItems)
                        {
                            JSONObject wfItem = (JSONObject) obj;
                            if (wfItem.containsKey("ACTION"))
                            {
                                if ("GET_DATA".equals(wfItem.get("ACTION")))
                                {
                                    if (wfItem.containsKey("INBOUND"))
                                    {
                                        JSONObject inbound = (JSONObject) wfItem.get("INBOUND");
                                        if (inbound.containsKey("CONNECTIONSTRING"))
                                        {
                                            // A null service name never matches; the loop stops at
                                            // the first matching item.
                                            if (serviceName != null && ((String) inbound.get("CONNECTIONSTRING")).endsWith(serviceName))
                                            {
                                                foundIt = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException | ParseException e)
        {
            e.printStackTrace();
        }

        return foundIt;
    }

    /**
     * Starts a walk with an empty visited set so each item ID is verified at most once per walk.
     */
    private static void verifyWorkflowRecurse(ArrayList itemList, Workflow workflow) throws ParseException
    {
        verifyWorkflowRecurse(itemList, workflow, new HashSet<String>());
    }

    /**
     * Sends each not-yet-visited item to its type's verifier, then recurses into its children with
     * the same visited set. An ItemList also has its else branch walked right after its own check.
     * An item whose ID was already seen, such as a duplicate reported earlier, is skipped together
     * with its children.
     */
    private static void verifyWorkflowRecurse(ArrayList itemList, Workflow workflow, Set<String> visitedItems) throws ParseException
    {
        // RECURSE EACH ITEM LOOKING FOR SPECIFIC WORKFLOW ITEMS
        for (int i = 0; i < itemList.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) itemList.get(i);
            String itemId = wfItem.getId();
            if (!visitedItems.contains(itemId))
            {
                visitedItems.add(itemId);

                // The instanceof chain is tested in order; an item matching an earlier class never
                // reaches a later branch.
                if (wfItem instanceof GetData)
                {
                    verifyGetData((GetData) wfItem, workflow);
                }
                else if (wfItem instanceof Translate)
                {
                    verifyTranslate((Translate) wfItem, workflow);
                }
                else if (wfItem instanceof SendData)
                {
                    verifySendData((SendData) wfItem, workflow);
                }
                else if (wfItem instanceof ItemList)
                {
                    // The condition check comes before either branch is walked, and the else list
                    // is visited before the item's own child list further down.
                    verifyItemList((ItemList) wfItem, workflow);
                    ItemList myList = (ItemList) wfItem;
                    if (myList.getElseItemList().size() > 0)
                    {
                        verifyWorkflowRecurse(myList.getElseItemList(), workflow, visitedItems);
                    }
                }
                else if (wfItem instanceof LoopItem)
                {
                    verifyLoopItem((LoopItem) wfItem, workflow);
                }
                else if (wfItem instanceof CallPlugin)
                {
                    verifyCallPlugin((CallPlugin) wfItem, workflow);
                }
                else if (wfItem instanceof ErrorHandler)
                {
                    verifyErrorHandler((ErrorHandler) wfItem, workflow);
                }
                else if (wfItem instanceof CallWorkflow)
                {
                    // NOT VERIFIED HERE
                }
                else if (wfItem instanceof CommentItem)
                {
                    // DO NOTHING
                }
                else if (wfItem instanceof ActionItem)
                {
                    verifyActionItem((ActionItem) wfItem, workflow);
                }
                else if (wfItem instanceof TrackingReportItem)
                {
                    verifyTrackingReportItem((TrackingReportItem) wfItem, workflow);
                }
                // Children are walked for every item kind, including CallWorkflow and CommentItem,
                // which get no check of their own.
                if (wfItem.getItemList().size() > 0)
                {
                    verifyWorkflowRecurse(wfItem.getItemList(), workflow, visitedItems);
                }
            }
        }
    }

    /**
     * Warns once per ID that maps to more than one entry, with the entry list's toString as
     * placeholder. Example: an ID mapped to two entries gives one warning whose text holds
     * something like '[A, B]'. Null keys are ignored.
     */
    private static void verifyWorkflowItemIDs(Workflow workflow)
    {
        if (workflow != null)
        {
            Map<String, List<String>> wfItemIdMap = workflow.getWfItemIdMap();
            if (wfItemIdMap != null)
            {
                Iterator it = wfItemIdMap.keySet().iterator();
                while (it.hasNext())
                {
                    String key = (String) it.next();
                    if (key != null)
                    {
                        List<String> wfItemList = wfItemIdMap.get(key);
                        if (wfItemList != null && wfItemList.size() > 1)
                        {
                            //There are items in this workflow with duplicate IDs 
                            Warning warning = wf.createWarning(3080, 2, workflow.getName(), workflowGroup.getName());
                            warning.setNextPlaceHolder(wfItemList.toString());
                            warnings.add(warning);
                        }
                    }
                }
            }
        }

    }

    /**
     * Checks that each Translate and Send Data comes after the item it reads from, in the
     * flattened left-to-right order. A misordered reference is cleared on the item as well as
     * reported, so the per-item checks that run later see it as unset.
     */
    private static void verifyWorkflowOrder(Workflow workflow)
    {

        // FLATTEN THE WORKFLOW, ALL HEIRARCHICAL RELATIONSHIPS ARE A BONUS TO SPACING
        // RELATIONSHIPS BASED ON ORDER, NOT SPACING IN THE UI.
        ArrayList flattenedItems = new ArrayList();
        // Default flattening keeps only Get Data, Translate and Send Data items, in depth-first
        // order, and leaves out ItemList else branches.
        flattenWorkflow(workflow.getItemList(), flattenedItems);

        // LOOK AT EACH WORKFLOW ITEM AND ITS PREVIOUS PARTNER TO MAKE SURE THEY PROCEED PROPERLY
        for (int i = 0; i < flattenedItems.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) flattenedItems.get(i);

            if (wfItem instanceof Translate)
            {
                Translate translate = (Translate) wfItem;
                // Nulls become empty strings so the length test decides; the name is kept in a
                // local so the warning can still show it after the ID is cleared.
                String inboundId = translate.getInboundId() != null ? translate.getInboundId() : "";
                String inboundName = translate.getInboundName() != null ? translate.getInboundName() : "";
                if (inboundId.length() > 0)
                {
                    // doesWfItemProceedAnother returns true unless the source appears before the
                    // Translate. Example: flattened [Get Data id 1, Translate reading 1] passes;
                    // [Translate reading 3, Get Data id 3] is reported. An ID that is non-numeric
                    // or matches no flattened item gives a null source, which also counts as
                    // misordered.
                    if (doesWfItemProceedAnother(flattenedItems, translate, getWorkflowItemById(flattenedItems, inboundId)))
                    {
                        // The link is dropped on the item itself before the warning is built; five
                        // placeholders are then filled in order, alternating the Translate name
                        // and the source name.
                        translate.setInboundId(null);
                        translate.setInboundName(null);
                        Warning warning = wf.createWarning(3001, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(translate.getName());
                        warning.setNextPlaceHolder(inboundName);
                        warning.setNextPlaceHolder(translate.getName());
                        warning.setNextPlaceHolder(inboundName);
                        warning.setNextPlaceHolder(translate.getName());
                        warnings.add(warning);
                    }
                }
            }
            else if (wfItem instanceof SendData)
            {
                SendData sendData = (SendData) wfItem;
                String inboundId = sendData.getInboundId() != null ? sendData.getInboundId() : "";
                String inboundName = sendData.getInboundName() != null ? sendData.getInboundName() : "";
                String outboundId = sendData.getOutboundId() != null ? sendData.getOutboundId() : "";

                if (inboundId.length() > 0)
                {
                    // Same ordering rule as for a Translate, with the Send Data's own warning code
                    // and placeholders.
                    if (doesWfItemProceedAnother(flattenedItems, sendData, getWorkflowItemById(flattenedItems, inboundId)))
                    {
                        sendData.setInboundId(null);
                        sendData.setInboundName(null);
                        Warning warning = wf.createWarning(3002, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(sendData.getName());
                        warning.setNextPlaceHolder(inboundName);
                        warning.setNextPlaceHolder(sendData.getName());
                        warning.setNextPlaceHolder(inboundName);
                        warning.setNextPlaceHolder(sendData.getName());
                        warnings.add(warning);
                    }
                }
                else
                {
                    // With no inbound ID the Send Data is fed by a Translate: find the first
                    // Translate, searching the item tree depth-first, that has an outbound
                    // condition naming this Send Data's outbound ID.
                    Translate translate = getTranslateThatContainsOutboundConditionThatReferencesThisOutboundId(outboundId, workflow.getItemList());
                    if (translate != null)
                    {
                        // Searches flattened positions 0 through i inclusive for an item of
                        // exactly the Translate class with that Translate's ID. Example: Send Data
                        // at index 4 and its Translate at index 6 gives the warning; the Translate
                        // at index 2 does not.
                        if (!doesFlattenedWfItemExistById(translate.getId(), Translate.class, 0, i, flattenedItems))
                        {
                            // The Send Data has not been given a source ID, but the outbound ID is referenced in a translate, and that Translate is either not in the workflow or is in the workflow AFTER the Send Data.  We need to give this a warning to connect them.
                            Warning warning = wf.createWarning(3003, 2, workflow.getName(), workflowGroup.getName());
                            warning.setNextPlaceHolder(sendData.getName());
                            warning.setNextPlaceHolder(translate.getName());
                            warning.setNextPlaceHolder(sendData.getName());
                            warning.setNextPlaceHolder(translate.getName());
                            warning.setNextPlaceHolder(sendData.getName());
                            warnings.add(warning);
                        }
                    }
                    else if ("TRANSLATED_DATA".equals(sendData.getSourceType()))
                    {
                        // No translate found, but it is set up with source TRANSLATED DATA
                        Warning warning = wf.createWarning(3044, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(sendData.getName());
                        warnings.add(warning);
                    }
                }
            }
        }
    }

    /**
     * Take a Workflow's ArrayList of WorkflowItems and break out each WorkflowItem and non GetData item's layer by layer and place all into one ArrayList Some WorkflowItems can contain subItems (GetData, Translate), a flattened workflow represents all WorkflowItems from left to right in the UI
     * 
     * @param itemList ArrayList
     * @param flattenedItems ArrayList
     */
    public static void flattenWorkflow(ArrayList itemList, ArrayList flattenedItems)
    {
        // Default form: only Get Data, Translate and Send Data items are collected.
        flattenWorkflow(itemList, flattenedItems, false);
    }

    /**
     * Appends items to flattenedItems in depth-first pre-order: an item is added before its
     * children, and its children come before its next sibling. The flag adds CallPlugin,
     * TradingPartnerItem and ActionItem to the collected kinds. Every item's child list is
     * descended even when the item itself is not collected, but ItemList else lists are not, so
     * items that exist only in an else branch never appear. Example: [Get A containing Translate
     * B, Send C] flattens to [A, B, C].
     */
    public static void flattenWorkflow(ArrayList itemList, ArrayList flattenedItems, boolean forActionItemCheck)
    {
        for (int i = 0; i < itemList.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) itemList.get(i);
            if (wfItem instanceof GetData)
            {
                flattenedItems.add(wfItem);
            }
            else if (wfItem instanceof Translate)
            {
                flattenedItems.add(wfItem);
            }
            else if (wfItem instanceof SendData)
            {
                flattenedItems.add(wfItem);
            }
            else if (forActionItemCheck)
            {
                if (wfItem instanceof CallPlugin)
                {
                    flattenedItems.add(wfItem);
                }
                else if (wfItem instanceof TradingPartnerItem)
                {
                    flattenedItems.add(wfItem);
                }
                else if (wfItem instanceof ActionItem)
                {
                    flattenedItems.add(wfItem);
                }
            }
            if (wfItem.getItemList().size() > 0)
            {
                flattenWorkflow(wfItem.getItemList(), flattenedItems, forActionItemCheck);
            }
        }
    }

    /**
     * Determines if the first workflow item comes physically before the second workflow item that it describes in the flattenedItems ArrayList
     * 
     * @param list ArrayList
     * @param firstItem WorkflowItem
     * @param secondItem WorkflowItem
     * @return boolean
     */
    public static boolean doesWfItemProceedAnother(ArrayList list, WorkflowItem firstItem, WorkflowItem secondItem)
    {
        // Returns false only when secondItem is met before firstItem, or appears while firstItem
        // never does; it returns true when firstItem comes first or secondItem is absent. Items
        // are compared by identity. Example: list [G, T] with first T and second G returns false;
        // with first G and second T returns true; with second null returns true.
        boolean retVal = true;
        try
        {
            // GO THROUGH EACH ARRAYLIST ITEM UNTIL YOU COME ACROSS EITHER OF THE VARIABLES FIRST AND IF THE SECOND IS EVER COME ACROSS BEFORE THE FIRST RETURN FALSE
            boolean firstItemFound = false;
            boolean secondItemFound = false;
            for (int i = 0; i < list.size(); i++)
            {
                WorkflowItem item = (WorkflowItem) list.get(i);

                if (item == firstItem)
                {
                    firstItemFound = true;
                }
                if (item == secondItem)
                {
                    secondItemFound = true;
                }

                // Once false, the result stays false; the loop still runs to the end of the list.
                if (secondItemFound && !firstItemFound)
                {
                    retVal = false;
                }

            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        return retVal;
    }

    /*
     * Returns the WorkflowItem that exists of the passed in workflowItems ArrayList that has the same ID as the one passed in 
     */
    public static WorkflowItem getWorkflowItemById(ArrayList workflowItems, String wfItemId)
    {
        // Returns the first item in the flat list whose ID string equals wfItemId, or null.
        // parseInt acts as a guard: a non-numeric or null ID throws, the stack trace is printed
        // and null is returned without searching. Matching is on the string, so '012' does not
        // find an item whose ID is '12'.
        WorkflowItem retVal = null;
        try
        {
            // IDS MUST BE NUMERIC
            Integer.parseInt(wfItemId);
            for (int i = 0; i < workflowItems.size(); i++)
            {
                WorkflowItem item = (WorkflowItem) workflowItems.get(i);
                if (item.getId().equals(wfItemId))
                {
                    retVal = item;
                    break;
                }
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Looks for an item of exactly the given class, subclasses not counting, with the given ID
     * between startIdx and endIdx, both inclusive; endIdx has to be a valid index of the list.
     */
    private static boolean doesFlattenedWfItemExistById(String id, Class clazz, int startIdx, int endIdx, ArrayList flattenedItems)
    {
        boolean retVal = false;
        for (int i = startIdx; i <= endIdx; i++)
        {
            WorkflowItem wfItem = (WorkflowItem) flattenedItems.get(i);
            if (wfItem.getClass() == clazz)
            {
                if (id.equals(wfItem.getId()))
                {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /*
     * Will search through (recursively) ArrayList and look for a Translate that contains an outbound condition who's outbound ID matches the outboundId passed in, if not found, will return null
     */
    public static Translate getTranslateThatContainsOutboundConditionThatReferencesThisOutboundId(String outboundId, ArrayList itemList)
    {
        // Depth-first search of the item tree through child lists only, not else lists, returning
        // the first Translate in tree order with an outbound condition whose outbound ID equals
        // the given one. A null ID finds nothing and the result is null.
        Translate translate = null;
        for (int i = 0; i < itemList.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) itemList.get(i);
            if (wfItem instanceof Translate)
            {
                Translate thisTranslate = (Translate) wfItem;
                ArrayList ctList = thisTranslate.getCondTemplateList();
                for (int j = 0; j < ctList.size(); j++)
                {
                    ConditionalTemplate ct = (ConditionalTemplate) ctList.get(j);
                    ArrayList ocList = ct.getOutboundConditions();
                    for (int k = 0; k < ocList.size(); k++)
                    {
                        OutboundCondition oc = (OutboundCondition) ocList.get(k);
                        if (outboundId != null && outboundId.equals(oc.getOutboundId()))
                        {
                            return thisTranslate;
                        }
                    }
                }
            }
            // NOW CHECK SUBLEVELS (IF ANY)
            if (wfItem.getItemList().size() > 0)
            {
                // A match in the subtree ends the search before later siblings are examined.
                translate = getTranslateThatContainsOutboundConditionThatReferencesThisOutboundId(outboundId, wfItem.getItemList());
                if (translate != null)
                {
                    return translate;
                }
            }
        }
        return translate;
    }

    /*
     * Will search through (recursively) ArrayList up and look for a Translate that contains an outbound condition who's outbound name matches the outboundName passed in, if not found, will return null
     */
    public static Translate getTranslateOutboundConditionThatReferencesThisOutboundConditionName(String outboundName, ArrayList itemList)
    {
        // Unfiltered form: the outbound conditions of every Translate in the tree are searched by
        // outbound name.
        return getTranslateOutboundConditionThatReferencesThisOutboundConditionName(outboundName, itemList, null);
    }

    /*
     * Will search through (recursively) ArrayList up and look for a Translate that contains an outbound condition who's outbound name matches the outboundName passed in, if not found, will return null If a translateName is specified, it will look ONLY under the stated translate
     */
    public static Translate getTranslateOutboundConditionThatReferencesThisOutboundConditionName(String outboundName, ArrayList itemList, String translateName)
    {
        // Like the search by outbound ID but matches on outbound name, descends into ItemList else
        // lists as well as child lists, and, when translateName is non-empty, considers only
        // Translates with exactly that name. The first match in tree order is returned, or null.
        Translate translate = null;
        for (int i = 0; i < itemList.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) itemList.get(i);
            if (wfItem instanceof Translate)
            {
                Translate thisTranslate = (Translate) wfItem;
                // The continue also skips the sublevel search further down, so items nested under
                // a Translate of another name are not searched.
                if (translateName != null && !translateName.isEmpty() && !translateName.equals(thisTranslate.getName()))
                {
                    continue;
                }
                ArrayList ctList = thisTranslate.getCondTemplateList();
                for (int j = 0; j < ctList.size(); j++)
                {
                    ConditionalTemplate ct = (ConditionalTemplate) ctList.get(j);
                    ArrayList ocList = ct.getOutboundConditions();
                    for (int k = 0; k < ocList.size(); k++)
                    {
                        OutboundCondition oc = (OutboundCondition) ocList.get(k);
                        if (outboundName != null && outboundName.equals(oc.getOutboundName()))
                        {
                            return thisTranslate;
                        }
                    }
                }
            }

            // NOW CHECK SUBLEVELS (IF ANY)
            if (wfItem instanceof ItemList)
            {
                // An ItemList is searched in its main list first, then in its else list; any other
                // item only through its child list.
                if (wfItem.getItemList().size() > 0)
                {
                    translate = getTranslateOutboundConditionThatReferencesThisOutboundConditionName(outboundName, wfItem.getItemList(), translateName);
                    if (translate != null)
                    {
                        return translate;
                    }
                }
                if (((ItemList) wfItem).getElseItemList().size() > 0)
                {
                    translate = getTranslateOutboundConditionThatReferencesThisOutboundConditionName(outboundName, ((ItemList) wfItem).getElseItemList(), translateName);
                    if (translate != null)
                    {
                        return translate;
                    }
                }
            }
            else
            { // NOW CHECK SUBLEVELS (IF ANY)
                if (wfItem.getItemList().size() > 0)
                {
                    translate = getTranslateOutboundConditionThatReferencesThisOutboundConditionName(outboundName, wfItem.getItemList(), translateName);
                    if (translate != null)
                    {
                        return translate;
                    }
                }
            }

        }
        return translate;
    }

    /**
     * Picks the adapter-specific check for the Get Data's ADAPTER_TYPE, then applies the shared
     * clean-up, and finally checks session-variable references in whatever attributes remain. The
     * adapter checks also remove attributes that belong to other adapter types.
     */
    private static void verifyGetData(GetData getData, Workflow workflow)
    {
        // GET ADAPTER TYPE
        HashMap attrMap = getData.getAdapterAttribMap();
        String adapterType = (String) attrMap.get("ADAPTER_TYPE");
        // A Get Data without ADAPTER_TYPE is checked as a FILE adapter.
        if (adapterType == null)
        {
            adapterType = "FILE"; // DEFAULT
        }

        // DECIPHER ADAPTER TYPE AND PROCESS CORRESPONDINGLY
        if (adapterType.equals("FILE"))
        {
            checkFileIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("FTP"))
        {
            checkFtpIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("SOCKET"))
        {
            checkSocketIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("MQ Series") || adapterType.equals("BridgeGateMQSeries"))
        {
            checkMQSeriesIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("EMAIL"))
        {
            checkEmailIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("HTTP"))
        {
            checkHTTPIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("SERVLET"))
        {
            checkServletIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("CMD"))
        {
            checkCMDIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("DATABASE"))
        {
            checkDatabaseIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("SALESFORCE"))
        {
            checkSalesforceIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("BridgeGateFTP"))
        {
            checkBridgeGateFTPIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("JMS"))
        {
            checkJMSIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("Web Service"))
        {
            checkWebServiceIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("BridgeGateWebService"))
        {
            checkBridgeGateWebServiceIn(attrMap, getData, workflow);
        }
        if (adapterType.equals("BridgeGateHTTP"))
        {
            checkBridgeGateHTTP(attrMap, getData, workflow);
        }

        // Synchronous-response links are cleared for every adapter type except 'Synchronous
        // Response'.
        if (!adapterType.equals("Synchronous Response"))
        {
            getData.setSyncSendDataId(null);
            getData.setSyncOutboundId(null);
        }
        // These two types only have attributes removed; no required-field warnings exist for them.
        if (adapterType.equals("BridgeGateSocket"))
        {
            checkBridgeGateSocketIn(attrMap);
        }
        if (adapterType.equals("BridgeGateJMS"))
        {
            checkBridgeGateJMS(attrMap);
        }

        // With a predefined connection attached and OVERRIDE set to 'TRUE', attributes that merely
        // repeat the predefined connection's value are removed so only real overrides stay on the
        // Get Data; only the adapter's inbound-specific keys are compared. Example: predefined
        // PORT '9000' and local PORT '9000' removes PORT; local '9001' keeps it. Any failure, such
        // as no adapter registered for the type, is printed and skips the pruning.
        try
        {
            String predef = (String) attrMap.get("PREDEFINED");
            if (predef != null && predef.length() > 0)
            {
                String override = (String) attrMap.get("OVERRIDE");
                if ("TRUE".equals(override))
                {
                    // GET PREDEF SETTINGS
                    DataConnection dc = (DataConnection) BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, predef, "IN").getResponse();
                    if (dc != null)
                    {
                        HashMap adapterMap = BridgeGateController.getInstance().getAdapterMap();
                        AdapterBase adapter = (AdapterBase) adapterMap.get(adapterType);
                        ArrayList adapterSpecificKeys = adapter.getInboundSpecificKeys();
                        for (int i = 0; i < adapterSpecificKeys.size(); i++)
                        {
                            String key = (String) adapterSpecificKeys.get(i);
                            String myValue = (String) attrMap.get(key);
                            String preDefValue = (String) dc.getProps().get(key);
                            if (myValue != null && myValue.equals(preDefValue))
                            {
                                attrMap.remove(key);
                            }
                        }
                    } // IF DATACONNECTION EXISTS
                } // IF IT IS AN OVERRIDE
            } // IF IT HAS A PREDEFINED CONNECTION ATTACHED TO IT
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Runs last, so attributes removed above are not scanned; the label is the localized Get
        // Data text followed by the item name in square brackets.
        verifyWfSessionVars(workflow, attrMap, LocalizedText.getLocalizedString("GET_DATA") + " [" + getData.getName() + "]");
    }

    private static void verifyTranslate(Translate translate, Workflow workflow) throws ParseException
    {
        String inboundId = translate.getInboundId() != null ? translate.getInboundId() : "";
        String inboundName = translate.getInboundName() != null ? translate.getInboundName() : "";

        // A blank inbound ID or a blank inbound name gives one and the same warning; at most one
        // is added for both.
        if (inboundId.trim().length() == 0)
        {
            Warning warning = wf.createWarning(3004, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warnings.add(warning);
        }
        else if (inboundName.trim().length() == 0)
        {
            Warning warning = wf.createWarning(3004, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warnings.add(warning);
        }
        // Checked separately from the blank test, so a missing ID gives both warnings.
        // doesWfItemExistById also accepts a Send Data whose outbound template ID equals the
        // value, whatever class is asked for.
        if (!doesWfItemExistById(translate.getInboundId(), GetData.class, workflow.getItemList()))
        {
            Warning warning = wf.createWarning(3005, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warnings.add(warning);
        }

        // With a custom character mapping, the mapping is looked up by exact name among the
        // account's mappings; its source charset must equal the feeding Get Data's encoding and
        // its destination charset each receiving Send Data's encoding. Encodings pass through
        // BridgeGateController.getDefaultEncoding before comparison.
        if (translate.getCustomCharMappingName() != null)
        {
            String ccmName = translate.getCustomCharMappingName();
            CustomCharPersister db = CustomCharPersister.getInstance();
            ArrayList mappings = (ArrayList) db.loadMappings(accountName, true);
            for (int i = 0; i < mappings.size(); i++)
            {
                CustomCharMapping ccm = (CustomCharMapping) mappings.get(i);
                if (ccm.getName().equals(ccmName))
                {
                    String srcEnc = ccm.getSrcCharset();
                    String destEnc = ccm.getDestCharset();

                    String getDataEnc = null;
                    // The Get Data is found by the Translate's inbound ID anywhere in the tree,
                    // else branches and loops included.
                    GetData getData = getGetDataByInboundId(workflow, inboundId);
                    if (getData != null)
                    {
                        getDataEnc = BridgeGateController.getDefaultEncoding(getData.getEncoding());
                    }
                    if (!getDataEnc.equals(srcEnc))
                    {
                        Warning warning = wf.createWarning(3040, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(translate.getName());
                        warning.setNextPlaceHolder(getData.getName());
                        warning.setNextPlaceHolder(ccm.getName());
                        warning.setNextPlaceHolder(ccm.getName());
                        warning.setNextPlaceHolder(ccm.getSrcCharset());
                        warning.setNextPlaceHolder(getData.getName());
                        warning.setNextPlaceHolder(getData.getEncoding());
                        warnings.add(warning);
                    }

                    ArrayList condTemps = translate.getCondTemplateList();
                    if (condTemps != null)
                    {
                        for (int j = 0; j < condTemps.size(); j++) // Multiple outbounds
                        {
                            ConditionalTemplate ct = (ConditionalTemplate) condTemps.get(j);
                            ArrayList outList = ct.getOutboundConditions();
                            for (int k = 0; k < outList.size(); k++) // Single outbounds
                            {
                                OutboundCondition oc = (OutboundCondition) outList.get(k);
                                String sendDataEnc = null;
                                // Each outbound condition's Send Data is found by outbound ID; one
                                // warning is added per condition whose Send Data encoding differs
                                // from the destination charset.
                                SendData sendData = getSendDataByOutboundId(workflow, oc.getOutboundId());
                                if (sendData != null)
                                {
                                    sendDataEnc = BridgeGateController.getDefaultEncoding(sendData.getEncoding());
                                }
                                if (!sendDataEnc.equals(destEnc))
                                {
                                    Warning warning = wf.createWarning(3041, 2, workflow.getName(),
                                            workflowGroup.getName());
                                    warning.setNextPlaceHolder(translate.getName());
                                    warning.setNextPlaceHolder(ct.getName());
                                    warning.setNextPlaceHolder(oc.getName());
                                    warning.setNextPlaceHolder(sendData.getName());
                                    warning.setNextPlaceHolder(ccm.getName());
                                    warning.setNextPlaceHolder(ccm.getName());
                                    warning.setNextPlaceHolder(ccm.getDestCharset());
                                    warning.setNextPlaceHolder(sendData.getName());
                                    warning.setNextPlaceHolder(sendData.getEncoding());
                                    warnings.add(warning);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Counts default templates while each conditional template and each of its outbound
        // conditions is verified.
        int defaultFound = 0;
        ArrayList condTemps = translate.getCondTemplateList();
        for (int i = 0; i < condTemps.size(); i++)
        {
            ConditionalTemplate ct = (ConditionalTemplate) condTemps.get(i);
            if (ct.isDefault())
            {
                defaultFound++;
            }
            // LOOK FOR VALID INBOUND TEMPLATE
            verifyConditionalTemplate(ct, translate, workflow); // VERIFY THE INBOUND

            // NOW VERIFY EACH OUTBOUND CONDITION OF THIS CONDITIONAL TEMPLATE
            ArrayList outList = ct.getOutboundConditions();
            for (int j = 0; j < outList.size(); j++)
            {
                OutboundCondition oc = (OutboundCondition) outList.get(j);
                // verifyOutboundCondition can clear the condition's outbound ID, so the duplicate
                // check further down sees the cleared values.
                verifyOutboundCondition(oc, ct, translate, workflow);
            }
        }
        // Having no default is accepted only with exactly one conditional template. Example: three
        // templates and no default warn; one template and no default pass; two defaults warn
        // whatever the count.
        if (defaultFound == 0)
        {
            if (condTemps.size() != 1)
            {
                Warning warning = wf.createWarning(3006, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(translate.getName());
                warnings.add(warning);
            }
        }
        else if (defaultFound > 1)
        {
            Warning warning = wf.createWarning(3007, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warnings.add(warning);
        }

        // CHECKING FOR DUPLICATE OUTBOUND IDS
        condTemps = translate.getCondTemplateList();
        // Duplicates are looked for within each conditional template; the map is new per template,
        // so one outbound ID used under two different templates is not reported. The warning shows
        // the outbound name stored for the first occurrence. Conditions whose ID was cleared above
        // share the null key and are compared with each other.
        if (condTemps != null)
        {
            for (int j = 0; j < condTemps.size(); j++) // Multiple outbounds
            {
                ConditionalTemplate ct = (ConditionalTemplate) condTemps.get(j);
                ArrayList outList = ct.getOutboundConditions();
                HashMap duplicateCheck = new HashMap();
                for (int k = 0; k < outList.size(); k++) // Single outbounds
                {
                    OutboundCondition oc = (OutboundCondition) outList.get(k);
                    String outboundId = oc.getOutboundId();
                    if (duplicateCheck.get(outboundId) != null)
                    {
                        // Duplicate occurence
                        Warning warning = wf.createWarning(3043, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(translate.getName());
                        warning.setNextPlaceHolder(ct.getName());
                        warning.setNextPlaceHolder(oc.getOutboundName());
                        warning.setNextPlaceHolder(duplicateCheck.get(outboundId) + "");
                        warnings.add(warning);
                    }
                    else
                    {
                        // Stores the first occurrence's name, or an empty string, so a later hit
                        // finds a non-null value even when the name was null.
                        duplicateCheck.put(outboundId, oc.getOutboundName() != null ? oc.getOutboundName() : "");
                    }
                }
            }
        }
    }

    /* EXISTENCE GETTERS                                                                                                */
    /* A set of methods that single out a workflowItem by whatever distinguishing values are passed in. */
    /* Used to verify that an item referenced by an ID or name actually exists. */

    // GIVEN AN ID, WILL WALK THROUGH THIS WORKFLOWS ITEMS (OF THE GIVEN CLASS, IF ANY) AND SEE
    // IF ONE EXISTS WITH THIS ID, RETURNING TRUE IF SO.....OTHERWISE RETURNS FALSE
    public static boolean doesWfItemExistById(String id, Class clazz, ArrayList itemList)
    {
        // Searches the item tree through child lists only for an item with this ID, restricted to
        // exactly the given class, or any class when clazz is null. A null or empty ID returns
        // false. A Send Data whose outbound template carries the ID also counts, whatever clazz
        // is. An exception is printed and ends the search with the result found so far.
        boolean retVal = false;
        try
        {
            if (id != null && id.length() > 0)
            {
                for (int i = 0; i < itemList.size(); i++)
                {
                    WorkflowItem thisItem = (WorkflowItem) itemList.get(i);
                    if (clazz == null || thisItem.getClass() == clazz)
                    {
                        if (id.equals(thisItem.getId()))
                        {
                            retVal = true;
                            break;
                        }
                    }
                    // NOW CHECK TO SEE IF THIS CHILD HAS ANY SUBLEVELS
                    if (thisItem.getItemList().size() > 0)
                    {
                        // A subtree result replaces retVal; only a true result ends the loop,
                        // while a false one lets the remaining siblings be searched.
                        retVal = doesWfItemExistById(id, clazz, thisItem.getItemList());
                        if (retVal)
                        {
                            break;
                        }
                    }
                    // OK, BUT SOMETIMES YOU'RE LOOKING FOR THINGS THAT COULD APPEAR TO BE A LOGICAL REFERENCE POINT
                    // LIKE AN OUTBOUND ID NOT YET CAPTURED IN THE WF BECAUSE THE SEND DATA BLOCK HASN'T BEEN CREATED
                    // BY THE USER YET BUT THEY CAN SEE THE PROPER ID IN THIS CONDITION, WHAT TO DO?
                    if (thisItem instanceof SendData)
                    {
                        SendData sendData = (SendData) thisItem;
                        OutboundTemplate ot = sendData.getOutboundTemplate();
                        if (id.equals(ot.getOutboundId()))
                        {
                            retVal = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return retVal;
    }

    /*
     * Will search through (recursively) ArrayList up and look for a Getdata that has an ID matching the inboundId passed in, if not found, will return null
     */
    public static GetData getGetDataByInboundId(Workflow workflow, String inboundId)
    {
        // Uses the type list, so Get Data items inside else branches and loops are found too; the
        // first with an equal ID is returned, or null.
        ArrayList getDatas = getAllWfItemsByType(workflow, GetData.class);
        for (int i = 0; i < getDatas.size(); i++)
        {
            GetData getData = (GetData) getDatas.get(i);
            if (getData.getId().equals(inboundId))
            {
                return getData;
            }
        }
        return null;
    }

    /*
     * Searches through this workflow and returns all WfItems that match the requested class. Returns everything. In the general case all we will want is the top level items, this will show disconnected and improperly linked items where if you just looked from the top, you might never find them
     */
    public static ArrayList getAllWfItemsByType(Workflow workflow, Class clazz)
    {
        // Classes are matched exactly, so subclasses of clazz are not collected; an empty top
        // level gives an empty list.
        ArrayList retVal = new ArrayList();
        ArrayList wfItems = workflow.getItemList();
        if (wfItems.size() > 0)
        {
            getAllWfItemsByTypeRecurse(wfItems, retVal, clazz);
        }
        return retVal;
    }

    /*
     * Recurses through tree structure (including ItemList else branches and LoopItems) to retrieve all items of the requested class
     */
    private static void getAllWfItemsByTypeRecurse(ArrayList wfItems, ArrayList retVal, Class clazz)
    {
        // Descends only into ItemList main and else lists and into LoopItem children; children of
        // other item kinds are not visited by this search.
        for (int i = 0; i < wfItems.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) wfItems.get(i);
            if (wfItem.getClass() == clazz)
            {
                retVal.add(wfItem);
            }
            if (wfItem instanceof ItemList)
            {
                ItemList itemList = (ItemList) wfItem;
                if (itemList.getItemList().size() > 0)
                {
                    getAllWfItemsByTypeRecurse(itemList.getItemList(), retVal, clazz);
                }
                if (itemList.getElseItemList().size() > 0)
                {
                    getAllWfItemsByTypeRecurse(itemList.getElseItemList(), retVal, clazz);
                }
            }
            else if (wfItem instanceof LoopItem)
            {
                LoopItem loopItem = (LoopItem) wfItem;
                if (loopItem.getItemList().size() > 0)
                {
                    getAllWfItemsByTypeRecurse(loopItem.getItemList(), retVal, clazz);
                }
            }
        }
    }

    /*
     * Will search through (recursively) ArrayList up and look for a SendData that has an ID matching the outboundID passed in, if not found, will return null
     */
    public static SendData getSendDataByOutboundId(Workflow workflow, String outboundId)
    {
        // A null or empty ID returns null at once; otherwise the first Send Data in type-list
        // order with an equal outbound ID is returned.
        if (outboundId == null || outboundId.length() == 0)
        {
            return null;
        }
        ArrayList sendDatas = getAllWfItemsByType(workflow, SendData.class);
        for (int i = 0; i < sendDatas.size(); i++)
        {
            SendData sendData = (SendData) sendDatas.get(i);
            if (outboundId.equals(sendData.getOutboundId()))
            {
                return sendData;
            }
        }
        return null;
    }

    // FIND CONDITIONAL TEMPLATES THAT ARE INCOMPLETE OR MISSING FROM THE SYSTEM
    private static void verifyConditionalTemplate(ConditionalTemplate ct, Translate translate, Workflow workflow) throws ParseException
    {
        // Normalizes the template location, checks that a template is named and that its file
        // exists in the user's working tree or the account root, then clears XML settings that do
        // not apply and warns when XML record settings lack an element name.
        String templateLocation = ct.getTemplateLocation() != null ? ct.getTemplateLocation() : "";
        if (templateLocation.length() != 0)
        {
            // A location whose first '/'-segment is not the account name gets the account name
            // prefixed with no separator added. Example: account 'acct' and
            // '/grp/inbound_templates' split into '', 'grp' and 'inbound_templates', so the
            // location becomes 'acct/grp/inbound_templates'. The normalized value is written back
            // to the conditional template.
            String arr[] = templateLocation.split("/");
            if (!arr[0].equals(accountName))
            {
                templateLocation = accountName + templateLocation;
            }
            ct.setTemplateLocation(templateLocation);
        }
        // An empty location defaults to <account>/<group>/inbound_templates.
        if (templateLocation.length() == 0)
        {
            templateLocation = accountName + "/" + workflowGroup.getName() + "/inbound_templates";
            ct.setTemplateLocation(templateLocation);
        }

        String templateName = ct.getTemplateName() != null ? ct.getTemplateName() : "";
        if (templateName.length() == 0)
        {
            Warning warning = wf.createWarning(3008, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warning.setNextPlaceHolder(ct.getName());
            warnings.add(warning);
        }
        else
        {
            // The user's working tree is tried first, then the account root; the warning shows the
            // last path tried, on a new line.
            BridgeGateController controller = BridgeGateController.getInstance();
            File file = new File(controller.getUserRootDir(user) + "/accounts/" + templateLocation + "/" + templateName);
            if (!file.exists())
            {
                file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + templateLocation + "/" + templateName);
            }
            if (!file.exists())
            {
                Warning warning = wf.createWarning(3009, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(translate.getName());
                warning.setNextPlaceHolder(ct.getName());
                warning.setNextPlaceHolder("\n" + file.getAbsolutePath());
                warnings.add(warning);
            }
        }

        // GRAB THE TEMPLATE AND MAKE SURE IT EXISTS
        BridgeGateController controller = BridgeGateController.getInstance();
        // Looked up again with platform separators to load the template text; a missing file or a
        // directory leaves json null.
        File templateFile = new File(controller.getUserRootDir(user) + File.separator + "accounts" + File.separator + templateLocation + File.separator + templateName);
        if (!templateFile.exists())
        {
            templateFile = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateLocation + File.separator + templateName);
        }
        String json = null;
        if (templateFile.exists() && !templateFile.isDirectory())
        {

            InboundTemplateMaintenance itmjs = new InboundTemplateMaintenance();
            json = itmjs.getTemplateJSON(user, templateLocation + File.separator + templateName, true);
        }

        InboundTemplateMaintenance itm = null;
        // Text shorter than 10 characters is not parsed and is handled like a missing template.
        if (json != null && json.length() >= 10)
        {
            itm = new InboundTemplateMaintenance();
            // parse
            try
            {
                // A parse failure is logged and ends this check, so the XML settings below are
                // left as they are and no element-name warning is raised for this template.
                itm.parseJSONTemplateString(accountName + File.separator + templateName, true, json);
            } catch (ParseException | RuntimeException pe)
            {
                Log.error(WorkflowVerifier.class, "Failed to parse template for verification: " + accountName + File.separator + templateName + " - " + pe.getMessage());
                return;
            }

        }
        else
        {
            // Without parsable text, builds an InboundTemplate holding one conditional template
            // named 'CT' with this template's name and location, and takes its maintenance object.
            InboundTemplate it = new InboundTemplate();
            ConditionalTemplate condtemps = new ConditionalTemplate();
            condtemps.setName("CT");
            condtemps.setTemplateName(ct.getTemplateName());
            it.addCondition(condtemps);
            it.setTemplateLocation(ct.getTemplateLocation());
            itm = it.getInboundTemplateMaintenance(ct.getName());
        }

        // Data type and element name are cleared whenever a template header exists and its
        // FILETYPE is not 'XML'.
        if (itm != null && itm.getTemplateHeader() != null && !"XML".equals(itm.getTemplateHeader().get("FILETYPE")))
        {
            ct.setDataType(null);
            ct.setElementName(null);
        }

        // After that clearing, this fires only when the header says XML or there is no header, the
        // record type is INBOUND_DATA, the data type is XML and the element name is blank.
        if ("INBOUND_DATA".equals(ct.getRecordType()) && "XML".equals(ct.getDataType()) && (ct.getElementName() == null || ct.getElementName().trim().equals("")))
        {
            Warning warning = wf.createWarning(3051, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warning.setNextPlaceHolder(ct.getName());
            warnings.add(warning);
        }

    }

    // FIND OUTBOUND CONDITIONS THAT ARE INCOMPLETE OR MISSING FROM THE SYSTEM
    private static void verifyOutboundCondition(OutboundCondition oc, ConditionalTemplate ct, Translate translate, Workflow workflow)
    {
        // Applies the same location normalization as for conditional templates, with
        // outbound_templates as the default folder, then checks the template name and file, the
        // one-to-one link to a Send Data, and drops the link when no Send Data uses the outbound
        // ID.
        String outboundId = oc.getOutboundId() != null ? oc.getOutboundId() : "";

        String templateLocation = oc.getTemplateLocation() != null ? oc.getTemplateLocation() : "";
        if (templateLocation.length() != 0)
        {
            String arr[] = templateLocation.split("/");
            if (!arr[0].equals(accountName))
            {
                templateLocation = accountName + templateLocation;
            }
            oc.setTemplateLocation(templateLocation);
        }
        if (templateLocation.length() == 0)
        {
            templateLocation = accountName + "/" + workflowGroup.getName() + "/outbound_templates";
            oc.setTemplateLocation(templateLocation);
        }

        String templateName = oc.getTemplate() != null ? oc.getTemplate() : "";
        // Placeholders fall back to the localized 'UNNAMED' text for items without a name.
        if (templateName.length() == 0)
        {
            Warning warning = wf.createWarning(3010, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName() != null ? translate.getName() : LocalizedText.getLocalizedString("UNNAMED"));
            warning.setNextPlaceHolder(ct.getName() != null ? ct.getName() : LocalizedText.getLocalizedString("UNNAMED"));
            warning.setNextPlaceHolder(oc.getName() != null ? oc.getName() : LocalizedText.getLocalizedString("UNNAMED"));
            warnings.add(warning);
        }
        else
        {
            BridgeGateController controller = BridgeGateController.getInstance();
            File file = new File(controller.getUserRootDir(user) + "/accounts/" + templateLocation + "/" + templateName);
            if (!file.exists())
            { // User may have not saved to account
                file = new File(BridgeGateController.getInstance().getAccountRootDir() + "/" + templateLocation + "/" + templateName);
            }
            if (!file.exists())
            {
                Warning warning = wf.createWarning(3011, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(translate.getName() != null ? translate.getName() : LocalizedText.getLocalizedString("UNNAMED"));
                warning.setNextPlaceHolder(ct.getName() != null ? ct.getName() : LocalizedText.getLocalizedString("UNNAMED"));
                warning.setNextPlaceHolder(oc.getName() != null ? oc.getName() : LocalizedText.getLocalizedString("UNNAMED"));
                warnings.add(warning);
            }
        }
        // An outbound condition pointing at an ID that no Send Data uses loses its ID, template
        // and template location.
        if (outboundId.length() > 0)
        {
            // The uniqueness check runs before any clearing, with the original ID.
            verifyOneToOneReferentialIntegrity(outboundId, oc, ct, translate, workflow);
            SendData sendData = getSendDataByOutboundId(workflow, outboundId);
            if (sendData == null)
            {
                oc.setOutboundId(null);
                oc.setTemplate(null);
                oc.setTemplateLocation(null);
            }
        }
    }

    /**
     * For condition and value loops exactly one of a condition list or a loop-over value must be
     * set: neither gives one warning, both give another. List loops get no such check. Every
     * condition of the loop is then normalized.
     */
    private static void verifyLoopItem(LoopItem loopItem, Workflow workflow)
    {
        try
        {
            ArrayList condList = loopItem.getConditionList();
            if ("LOOP_TYPE_CONDITION".equalsIgnoreCase(loopItem.getLooptype()) || "LOOP_TYPE_VALUE".equalsIgnoreCase(loopItem.getLooptype()))
            {

                if (loopItem.getConditionList().size() == 0 && loopItem.getLoopOverValue().length() == 0)
                {
                    Warning conditionWarn = wf.createWarning(4032, 2, workflow.getName(), workflowGroup.getName());
                    conditionWarn.setNextPlaceHolder(loopItem.getName());
                    warnings.add(conditionWarn);
                }
                if (loopItem.getConditionList().size() > 0 && loopItem.getLoopOverValue().length() > 0)
                {
                    Warning conditionWarn = wf.createWarning(4033, 2, workflow.getName(), workflowGroup.getName());
                    conditionWarn.setNextPlaceHolder(loopItem.getName());
                    warnings.add(conditionWarn);
                }

            }
            else if ("LOOP_TYPE_LIST".equalsIgnoreCase(loopItem.getLooptype()))
            {
                // DO NOTHING FOR NOW
            }
            Iterator itr = condList.iterator();
            while (itr.hasNext())
            {
                Condition cond = (Condition) itr.next();
                verifyItemListCondition(cond, loopItem, workflow);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An ItemList without conditions is reported; every condition tree is then normalized through
     * verifyItemListCondition.
     */
    private static void verifyItemList(ItemList itemList, Workflow workflow)
    {
        try
        {
            ArrayList condList = itemList.getConditionList();
            if (itemList.getConditionList().size() == 0)
            {
                Warning conditionWarn = wf.createWarning(4014, 2, workflow.getName(), workflowGroup.getName());
                conditionWarn.setNextPlaceHolder(itemList.getName());
                warnings.add(conditionWarn);
            }
            Iterator itr = condList.iterator();
            while (itr.hasNext())
            {
                Condition cond = (Condition) itr.next();
                verifyItemListCondition(cond, itemList, workflow);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Check each condition for a child condition or some other condition settings that require verification.
    private static void verifyItemListCondition(Condition cond, WorkflowItem itemList, Workflow workflow)
    {
        // A condition with children is a group and is walked recursively; only leaves carry an
        // operator, and only leaves are changed.
        try
        {
            if (cond.getConditionList().size() > 0)
            {
                Iterator itr = cond.getConditionList().iterator();
                while (itr.hasNext())
                {
                    Condition innerCond = (Condition) itr.next();
                    verifyItemListCondition(innerCond, itemList, workflow);
                }
            }
            else
            {
                /**
                 * If the operator is Null or Numeric, the compare value is cleared.
                 */
                String operator = cond.getOperator();
                if ("ISNULL".equals(operator) || "IS_NUMERIC".equals(operator))
                {
                    cond.setCompareValue(null);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as for an ItemList: no conditions gives a warning, and each condition tree is
     * normalized through verifyErrorHandlerCondition.
     */
    private static void verifyErrorHandler(ErrorHandler errorHandler, Workflow workflow)
    {
        try
        {
            ArrayList condList = errorHandler.getConditionList();
            if (errorHandler.getConditionList().size() == 0)
            {
                Warning conditionWarn = wf.createWarning(4015, 2, workflow.getName(), workflowGroup.getName());
                conditionWarn.setNextPlaceHolder(errorHandler.getName());
                warnings.add(conditionWarn);
            }
            Iterator itr = condList.iterator();
            while (itr.hasNext())
            {
                Condition cond = (Condition) itr.next();
                verifyErrorHandlerCondition(cond, errorHandler, workflow);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Re-links an action item to its source item by name, clears and reports a missing source for
     * action types that need one, and checks the close-all and set-status actions.
     */
    private static void verifyActionItem(ActionItem actionItem, Workflow workflow)
    {
        try
        {
            boolean actionItemReferenceFound = false;
            ArrayList<IWorkflowItem> workflowItemArrayList = workflow.getItemList();
            // Else-branch items are appended to the list searched by name, so a source that lives
            // only in an else branch can still be found.
            List<IWorkflowItem> allElseItems = getAllElseItems(workflowItemArrayList);
            workflowItemArrayList.addAll(allElseItems);

            WorkflowItem wfItem = (WorkflowItem) workflow.getWfItemByNameForELseCondition(actionItem.getSourceWfItemName(), workflowItemArrayList);

            if (wfItem instanceof WorkflowItem)
            {
                // If the source workflow item name has changed on lower level then
                // change the reference for the action item
                WorkflowItem workflowItem = (WorkflowItem) wfItem;
                // When the item found has the same name but a different ID, the action takes the
                // found item's ID, and the reference then counts as found.
                if (actionItem.getSourceWFItemID() != null)
                {
                    if (actionItem.getSourceWfItemName().equals(workflowItem.getName()) && !actionItem.getSourceWFItemID().equals(workflowItem.getId()))
                    {
                        actionItem.setSourceWFItemID(workflowItem.getId());
                    }

                    if (actionItem.getSourceWFItemID().equals(workflowItem.getId()))
                    {
                        actionItemReferenceFound = true;
                    }
                }
            }

            // if Reference Not Found
            if (actionItemReferenceFound == false && ActionItem.isWFItemActionType(actionItem.getActionName()))
            {
                // Only action types for which ActionItem.isWFItemActionType is true need a source;
                // for those an unresolved source is cleared and reported.
                actionItem.setSourceWFItemID(null);
                actionItem.setSourceWfItemName(null);

                Warning actionItemWarn = wf.createWarning(4031, 2, workflow.getName(), workflowGroup.getName());
                actionItemWarn.setNextPlaceHolder(actionItem.getName());
                warnings.add(actionItemWarn);
            }

            // Action names are compared in their localized form. A close-all action warns when a
            // concurrent item appears at or before it in the action-inclusive flattened order.
            if (ActionItem.getLocalizedTypeFromActionType("ACTION_CLOSE_ALL").equals(actionItem.getActionName()))
            {
                if (doesConcurrentWfItemExistAboveActionItem(workflow, actionItem))
                {
                    Warning actionItemWarn = wf.createWarning(4030, 2, workflow.getName(), workflowGroup.getName());
                    actionItemWarn.setNextPlaceHolder(actionItem.getName());
                    warnings.add(actionItemWarn);
                }
            }

            // The new status must be non-empty and one of the values in ActionItem.getStatuses().
            if (ActionItem.getLocalizedTypeFromActionType("ACTION_SET_TXN_STATUS").equals(actionItem.getActionName()))
            {
                if (actionItem.getNewTxnStatus() == null || actionItem.getNewTxnStatus().isEmpty()
                        || !Arrays.asList(ActionItem.getStatuses()).contains(actionItem.getNewTxnStatus()))
                {
                    Warning actionItemWarn = wf.createWarning(4034, 2, workflow.getName(), workflowGroup.getName());
                    actionItemWarn.setNextPlaceHolder(actionItem.getName());
                    warnings.add(actionItemWarn);
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Traverse the entire workflow to get all the items located inside else conditions, if present.
     * 
     */
    public static List<IWorkflowItem> getAllElseItems(List<IWorkflowItem> wfItems)
    {
        // Collects else items from the tree: for each ItemList its single else item when set, then
        // else items found inside its else list and its child list; a LoopItem is searched through
        // its children. Items of other kinds are neither collected nor searched below.
        List<IWorkflowItem> elseItemList = new ArrayList<IWorkflowItem>();
        for (IWorkflowItem item : wfItems)
        {
            if (item instanceof ItemList)
            {
                ItemList itemList = (ItemList) item;
                if (itemList.getElseItem() != null)
                {
                    elseItemList.add(itemList.getElseItem());
                }
                if (itemList.getElseItemList() != null)
                {
                    elseItemList.addAll(getAllElseItems(itemList.getElseItemList()));
                }
                if (itemList.getItemList() != null)
                {
                    elseItemList.addAll(getAllElseItems(itemList.getItemList()));
                }
            }
            else if (item instanceof LoopItem)
            {
                LoopItem loopItem = (LoopItem) item;
                if (loopItem.getItemList() != null)
                {
                    elseItemList.addAll(getAllElseItems(loopItem.getItemList()));
                }
            }
        }
        return elseItemList;
    }

    // Will return true if found a concurrent item greater than the action item
    // Returns false if found a match to the action item passed in
    public static boolean doesConcurrentWfItemExistAboveActionItem(Workflow workflow, WorkflowItem selectedWorkflowItem)
    {
        // Flattens with the action-check kinds included and scans from the start; the first
        // concurrent item before or at the selected item gives true. Example: [Get A concurrent,
        // Action X] returns true for X; [Get A, Action X, Send B concurrent] returns false because
        // the scan stops at X. If X is not in the flattened list, the whole list is scanned.
        boolean retVal = false;
        ArrayList flattenedItems = new ArrayList();
        flattenWorkflow(workflow.getItemList(), flattenedItems, true);

        for (int i = 0; i < flattenedItems.size(); i++)
        {
            WorkflowItem wfItem = (WorkflowItem) flattenedItems.get(i);
            if (wfItem != null && wfItem.isConcurrent())
            {
                retVal = true;
                break;
            }
            else
            {
                if (wfItem != null && wfItem.equals(selectedWorkflowItem))
                {
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Warns when the item's report name is not among the account's tracking report names loaded by
     * verify; the match is exact and case-sensitive. Items without a report name are skipped.
     */
    private static void verifyTrackingReportItem(TrackingReportItem tri, Workflow workflow)
    {
        try
        {
            // validate Tracking Report Item inputs.
            try
            {
                // Validate Report Name.
                if (tri != null && tri.getReportName() != null)
                {
                    String trkrptName = tri.getReportName();
                    boolean found = false;
                    for (String trName : tempTrackingReportList)
                    {
                        if (trName != null && trName.equals(trkrptName))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        Warning warning = wf.createWarning(4101, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(trkrptName);
                        warning.setNextPlaceHolder(tri.getName());
                        warnings.add(warning);
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Check each error condition for a child condition or some other condition settings that require verification.
    private static void verifyErrorHandlerCondition(Condition cond, ErrorHandler errorHandler, Workflow workflow)
    {
        // Same recursion as verifyItemListCondition, applied to error-handler condition trees.
        try
        {
            if (cond.getConditionList().size() > 0)
            {
                Iterator itr = cond.getConditionList().iterator();
                while (itr.hasNext())
                {
                    Condition innerCond = (Condition) itr.next();
                    verifyErrorHandlerCondition(innerCond, errorHandler, workflow);
                }
            }
            else
            {
                /**
                 * If the operator is Null or Numeric, the compare value is cleared.
                 */
                String operator = cond.getOperator();
                if ("ISNULL".equals(operator) || "IS_NUMERIC".equals(operator))
                {
                    cond.setCompareValue(null);
                }
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills in the source type and outbound ID, runs the adapter-specific check, prunes predefined
     * duplicates, checks guaranteed delivery and session variables, then validates the settings
     * needed by the chosen source type and clears those it does not use. A Send Data without an
     * outbound template is not checked at all.
     */
    private static void verifySendData(SendData sendData, Workflow workflow)
    {
        String inboundId = sendData.getInboundId() != null ? sendData.getInboundId() : "";
        String sourceType = sendData.getSourceType() != null ? sendData.getSourceType() : "";
        OutboundTemplate ot = sendData.getOutboundTemplate();
        if (ot != null)
        {
            HashMap attrMap = ot.getAdapterAttributeMap();
            // A missing ADAPTER_TYPE is treated as FILE.
            String adapterType = attrMap.get("ADAPTER_TYPE") != null ? (String) attrMap.get("ADAPTER_TYPE") : "FILE"; // default;

            // An unset source type is inferred: no inbound ID means translated data, an inbound ID
            // means data forwarded from a Get Data. The choice is written back to the Send Data.
            if (sourceType.length() == 0)
            {
                if (inboundId.length() == 0)
                {
                    sourceType = "TRANSLATED_DATA";
                    sendData.setSourceType("TRANSLATED_DATA");
                }
                else
                {
                    sourceType = "FORWARD_ONLY_DATA";
                    sendData.setSourceType("FORWARD_ONLY_DATA");
                }
            }

            // The template map's ID wins over the Send Data's outbound ID, and the result is
            // copied back into the map. Example: map ID '7' with Send Data '5' leaves both at '7';
            // no map ID with Send Data '5' puts '5' into the map.
            if (attrMap.get("ID") != null)
            {
                sendData.setOutboundId((String) attrMap.get("ID"));
            }
            if (sendData.getOutboundId() != null)
            {
                attrMap.put("ID", sendData.getOutboundId());
            }

            // DETERMING PROPER ADAPTER TYPE AND CHECK ACCORDINGLY
            if (adapterType.equals("FILE"))
            {
                // As on the inbound side the compared strings are distinct, so at most one adapter
                // check runs; each also removes attributes of other adapter types.
                checkFileOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("FTP"))
            {
                checkFtpOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("SOCKET"))
            {
                checkSocketOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("EMAIL"))
            {
                checkEmailOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("MQ Series") || adapterType.equals("BridgeGateMQSeries"))
            {
                checkMQSeriesOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("HTTP"))
            {
                checkHTTPOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("SERVLET"))
            {
                checkServletOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("CMD"))
            {
                checkCMDOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("DATABASE"))
            {
                checkDatabaseOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("SALESFORCE"))
            {
                checkSalesforceOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("JMS"))
            {
                checkJMSOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("BridgeGateFTP"))
            {
                checkBridgeGateFTPOut(attrMap, sendData, workflow);
            }
            if (adapterType.equals("Web Service"))
            {
                checkWebServiceOut(attrMap, sendData, workflow);
            }
            // The synchronous Get Data link is cleared for every type except 'Synchronous
            // Response'.
            if (!adapterType.equals("Synchronous Response"))
            {
                sendData.setSyncGetDataId(null);
            }

            // Same override pruning as for a Get Data, using the adapter's outbound-specific keys
            // and the 'OUT' direction for the predefined connection lookup.
            try
            {
                String predef = (String) attrMap.get("PREDEFINED");
                if (predef != null && predef.length() > 0)
                {
                    String override = (String) attrMap.get("OVERRIDE");
                    if ("TRUE".equals(override))
                    {
                        // GET PREDEF SETTINGS
                        DataConnection dc = (DataConnection) BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, predef, "OUT").getResponse();
                        if (dc != null)
                        {
                            HashMap adapterMap = BridgeGateController.getInstance().getAdapterMap();
                            AdapterBase adapter = (AdapterBase) adapterMap.get(adapterType);
                            ArrayList adapterSpecificKeys = adapter.getOutboundSpecificKeys();
                            for (int i = 0; i < adapterSpecificKeys.size(); i++)
                            {
                                String key = (String) adapterSpecificKeys.get(i);
                                String myValue = (String) attrMap.get(key);
                                String preDefValue = (String) dc.getProps().get(key);
                                if (myValue != null && myValue.equals(preDefValue))
                                {
                                    attrMap.remove(key);
                                }
                            }
                        } // IF DATACONNECTION EXISTS
                    } // IF IT IS AN OVERRIDE
                } // IF IT HAS A PREDEFINED CONNECTION ATTACHED TO IT
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            //Log Level warning when Guarantee Delivery is True
            try
            {
                // With GUARANTY_DELIVERY set to 'TRUE', in any case, a non-zero workflow logging
                // level gives a warning naming the Send Data.
                String isGuarantee = (String) attrMap.get("GUARANTY_DELIVERY");
                if (sendData != null && "TRUE".equalsIgnoreCase(isGuarantee))
                {
                    if (0 != workflow.getLoggingLevel() && 0 != workflow.getLoggingLevel())
                    {
                        Warning warning = wf.createWarning(4025, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(sendData.getName());
                        warnings.add(warning);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Runs after the adapter check and the pruning, so only the remaining attributes are
            // scanned.
            verifyWfSessionVars(workflow, attrMap, LocalizedText.getLocalizedString("SEND_DATA") + " [" + sendData.getName() + "]");

            // Reads the type stored on the Send Data, which the inference above has filled when it
            // was empty.
            if ("FORWARD_ONLY_DATA".equals(sendData.getSourceType()))
            {
                // A forward-only Send Data must name an existing Get Data; an empty inbound ID
                // warns too, since doesWfItemExistById returns false for it.
                if (!doesWfItemExistById(inboundId, GetData.class, workflow.getItemList()))
                {
                    Warning warning = wf.createWarning(3013, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
                try
                {
                    // Template settings and local-file source settings are dropped because
                    // forwarded data uses neither.
                    sendData.getOutboundTemplate().getAdapterAttributeMap().remove("TEMPLATE_LOCATION");
                    sendData.getOutboundTemplate().getAdapterAttributeMap().remove("TEMPLATE");
                    // Clean up Outbound Templates properties
                    sendData.setSourceFileDirectory(null);
                    sendData.setSourceFileMask(null);
                    sendData.setSourceFileDoNotDelete(false);
                    sendData.setSourceFilePreservePaths(false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if ("TRANSLATED_DATA".equals(sendData.getSourceType()))
            {
                String sourceWfItem = sendData.getSourceWfItemName() != null ? sendData.getSourceWfItemName() : "";
                String outboundName = sendData.getOutboundName() != null ? sendData.getOutboundName() : "";
                // Translated data needs both the source item name and the outbound name; template
                // and local-file settings are then dropped.
                if (sourceWfItem.length() == 0 || outboundName.length() == 0)
                {
                    Warning warning = wf.createWarning(3035, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
                try
                {
                    sendData.getOutboundTemplate().getAdapterAttributeMap().remove("TEMPLATE_LOCATION");
                    sendData.getOutboundTemplate().getAdapterAttributeMap().remove("TEMPLATE");
                    // Clean up Outbound Templates properties
                    sendData.setSourceFileDirectory(null);
                    sendData.setSourceFileMask(null);
                    sendData.setSourceFileDoNotDelete(false);
                    sendData.setSourceFilePreservePaths(false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if ("SESSION_DATA".equals(sendData.getSourceType()))
            {
                // Session data needs a source map name; template attributes are kept while
                // local-file settings are reset.
                String sourceMapName = sendData.getSourceMapName();
                if (sourceMapName == null || sourceMapName.length() == 0)
                {
                    Warning warning = wf.createWarning(3081, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
                try
                {
                    // Clean up Outbound Templates properties
                    sendData.setSourceFileDirectory(null);
                    sendData.setSourceFileMask(null);
                    sendData.setSourceFileDoNotDelete(false);
                    sendData.setSourceFilePreservePaths(false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if ("CALL_WORKFLOW_DATA".equals(sendData.getSourceType()))
            {
                // Data from a called workflow has the same source-map requirement and clean-up as
                // session data.
                String sourceMapName = sendData.getSourceMapName();
                if (sourceMapName == null || sourceMapName.length() == 0)
                {
                    Warning warning = wf.createWarning(3081, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
                try
                {
                    // Clean up Outbound Templates properties
                    sendData.setSourceFileDirectory(null);
                    sendData.setSourceFileMask(null);
                    sendData.setSourceFileDoNotDelete(false);
                    sendData.setSourceFilePreservePaths(false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if ("STATIC_DATA".equals(sendData.getSourceType()))
            {
                // Static data is sent from a template, so TEMPLATE_LOCATION and TEMPLATE must both
                // be present; they are kept while local-file settings are reset.
                String templateLocation = (String) sendData.getOutboundTemplate().getAdapterAttributeMap().get("TEMPLATE_LOCATION");
                String template = (String) sendData.getOutboundTemplate().getAdapterAttributeMap().get("TEMPLATE");
                if (templateLocation == null || templateLocation.length() == 0 || template == null || template.length() == 0)
                {
                    Warning warning = wf.createWarning(3036, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
                try
                {
                    // Clean up Outbound Templates properties
                    sendData.setSourceFileDirectory(null);
                    sendData.setSourceFileMask(null);
                    sendData.setSourceFileDoNotDelete(false);
                    sendData.setSourceFilePreservePaths(false);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if ("LOCAL_FILE_SYSTEM".equals(sendData.getSourceType()))
            {
                // A local file system source needs a directory and a file mask, both non-blank
                // after trimming; its template attributes are removed but its own file settings
                // are kept.
                String sourceDir = sendData.getSourceFileDirectory();
                String sourceFileMask = sendData.getSourceFileMask();
                if (sourceDir == null || sourceDir.trim().length() == 0 || sourceFileMask == null || sourceFileMask.trim().length() == 0)
                {
                    Warning warning = wf.createWarning(3050, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
                try
                {
                    // Remove template attributes for source type Local File System
                    sendData.getOutboundTemplate().getAdapterAttributeMap().remove("TEMPLATE_LOCATION");
                    sendData.getOutboundTemplate().getAdapterAttributeMap().remove("TEMPLATE");
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // Any other source type value gets the same warning as incomplete translated-data
                // settings.
                Warning warning = wf.createWarning(3035, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
        } // OUTBOUND TEMPLATE
    }

    /**
     * Looks for references of the form %WF_DATA,<id>...% in each String attribute value and warns
     * for every reference whose ID matches no workflow item of any class, nor any Send Data
     * outbound template ID. Non-String values and null keys are skipped, and a failure on one key
     * is printed without stopping the others.
     */
    private static void verifyWfSessionVars(Workflow workflow, HashMap attrMap, String label)
    {
        Iterator it = attrMap.keySet().iterator();
        while (it.hasNext())
        {
            String value;
            String key = (String) it.next();
            try
            {
                value = null;
                if (attrMap.get(key) instanceof String)
                {
                    value = (String) attrMap.get(key);
                }
                if (key == null || value == null)
                {
                    continue;
                } // PROBLEM RETRIEVING STUFF

                // check for workflow variables

                // A variable may contain several variable references....if so process them all
                int indexPointer = value.indexOf("%WF_DATA,");
                // The loop runs while a "%WF_DATA," reference remains. After each pass, the value
                // is cut just past the reference's closing '%', so each reference is checked once and
                // the loop ends when none is left.
                while (indexPointer >= 0)
                {
                    // process this first one
                    int idx = value.indexOf("%", indexPointer);
                    // idx is the reference's opening '%' and idx2 its closing '%'; a reference
                    // without a closing '%' ends the scan of this value.
                    int idx2 = value.indexOf("%", idx + 1);
                    if (idx2 < 0)
                    {
                        break; // unterminated variable reference
                    }
                    String thisVar = value.substring(idx, idx2 + 1);
                    // The ID is the text after '%WF_DATA,' up to the next comma. Example: value
                    // '%WF_DATA,12,OUT%-%WF_DATA,40,IN%' first checks ID '12' with reference text
                    // '%WF_DATA,12,OUT%', then the remainder '-%WF_DATA,40,IN%' yields ID '40'.
                    String id = value.substring(value.indexOf("%WF_DATA,") + "%WF_DATA,".length());
                    System.out.println("id:::::::::" + id);
                    if (id.indexOf(",") != -1)
                    {
                        id = id.substring(0, id.indexOf(","));
                    }

                    // A null class lets an item of any type satisfy the reference.
                    boolean exists = doesWfItemExistById(id, null, workflow.getItemList());
                    if (!exists)
                    {
                        Warning warning = wf.createWarning(3042, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(label);
                        warning.setNextPlaceHolder(thisVar);
                        warnings.add(warning);
                    }
                    value = value.substring(idx2 + 1);
                    indexPointer = value.indexOf("%WF_DATA,");
                }

            } // try
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the names of every Send Data in the tree, else branches and loops included, that
     * uses this outbound ID; more than one gives a warning listing them. Example: 'Send A' and
     * 'Send B' produce the text 'Send A Send B ' with a trailing space.
     */
    private static void verifyOneToOneReferentialIntegrity(String outboundId, OutboundCondition oc, ConditionalTemplate ct, Translate translate, Workflow workflow)
    {
        // FIND ANY SEND DATA THAT IS SET UP WITH THIS SAME OUTBOUND ID AND COLLECT
        // AN ARRAYLIST OF STRINGS THAT CONTAIN THE SEND DATA NAMES
        ArrayList references = new ArrayList();
        ArrayList sendDataList = getAllWfItemsByType(workflow, SendData.class);
        if (outboundId != null && outboundId.length() > 0)
        {
            for (int i = 0; i < sendDataList.size(); i++)
            {
                WorkflowItem thisItem = (WorkflowItem) sendDataList.get(i);
                if (thisItem instanceof SendData)
                {
                    SendData sendData = (SendData) thisItem;
                    if (outboundId.equals(sendData.getOutboundId()))
                    {
                        references.add(sendData.getName());
                    }
                }
            }
        }
        // NOW MAKE SURE ONLY ONE FOUND
        if (references.size() > 1)
        {
            String sendDatas = "";
            for (int i = 0; i < references.size(); i++)
            {
                String sendDataName = (String) references.get(i);
                sendDatas += sendDataName + " ";
            }
            Warning warning = wf.createWarning(3014, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(translate.getName());
            warning.setNextPlaceHolder(ct.getName());
            warning.setNextPlaceHolder(oc.getName());
            warning.setNextPlaceHolder(sendDatas);
            warnings.add(warning);
        }
    }

    private static void checkFileOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // PREDEFINED CHECK
        String predefined = (String) attr.get("PREDEFINED");
        // FILE output without a predefined connection needs FILE_LOCATION and, in most cases,
        // FILENAME.
        if (predefined == null || predefined.length() == 0)
        {

            String fileLocation = (String) attr.get("FILE_LOCATION");
            String fileName = (String) attr.get("FILENAME");
            String useCompression = (String) attr.get("ZIP");

            if (fileLocation == null || fileLocation.length() == 0)
            {
                Warning warning = wf.createWarning(3015, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            // Example: a local-file-system source with mask '*.csv' and no ZIP value needs no
            // FILENAME; with a ZIP value, or with mask 'orders.csv', it does.
            if (("LOCAL_FILE_SYSTEM".equals(sendData.getSourceType()) && containsWildcard(sendData.getSourceFileMask()))
                    && (useCompression == null || useCompression.equals("")))
            {
                //when using wildcards RegEx is not supported for filename for LFS.
            }
            else if (fileName == null || fileName.length() == 0)
            {
                Warning warning = wf.createWarning(3016, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED
        // Attributes of other adapter kinds (connection, mail, FTP and database) are removed so
        // only file settings remain and the later session-variable scan ignores them.
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkFtpOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // PREDEFINED CHECK
        String predefined = (String) attr.get("PREDEFINED");
        // FTP output without a predefined connection needs host, user, password and, apart from
        // the wildcard case, a filename; mail and database attributes are then removed.
        if (predefined == null || predefined.length() == 0)
        {
            String connectionString = (String) attr.get("CONNECTIONSTRING");
            String id = (String) attr.get("USERNAME");
            String password = (String) attr.get("PASSWORD");
            String fileName = (String) attr.get("FILENAME");

            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3017, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (id == null || id.length() == 0)
            {
                Warning warning = wf.createWarning(3018, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (password == null || password.length() == 0)
            {
                Warning warning = wf.createWarning(3019, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            String useCompression = (String) attr.get("ZIP");

            if (("LOCAL_FILE_SYSTEM".equals(sendData.getSourceType()) && containsWildcard(sendData.getSourceFileMask())) && (useCompression == null || useCompression.equals("")))
            {
                //when using wildcards RegEx is not supported for filename for LFS.
            }
            else if (fileName == null || fileName.length() == 0)
            {
                Warning warning = wf.createWarning(3016, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

        }
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");

    }

    /**
     * Validate FTP out for bridgeGate_FTP_Port item.
     * 
     * @param attr : Hashmap
     * @param sendData : Senddata object
     * @param workflow : workflow
     */
    private static void checkBridgeGateFTPOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // DataConnection check
        String predefined = (String) attr.get("PREDEFINED");
        // BridgeGate FTP output needs an ACCOUNT value and, apart from the wildcard case, a
        // filename; no host or credentials are required here.
        if (predefined == null || predefined.length() == 0)
        {
            String account = (String) attr.get("ACCOUNT");
            String fileName = (String) attr.get("FILENAME");

            if (account == null || account.length() == 0)
            {
                Warning warning = wf.createWarning(3048, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            String useCompression = (String) attr.get("ZIP");

            if (("LOCAL_FILE_SYSTEM".equals(sendData.getSourceType()) && containsWildcard(sendData.getSourceFileMask())) && (useCompression == null || useCompression.equals("")))
            {
                //when using wildcards RegEx is not supported for filename for LFS.
            }
            else if (fileName == null || fileName.length() == 0)
            {
                Warning warning = wf.createWarning(3016, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

        }
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");

    }

    private static void checkEmailOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // PREDEFINED CHECK
        String predefined = (String) attr.get("PREDEFINED");
        // Email output needs a server unless MAIL_TYPE is MS_GRAPH in any case, plus to, from and
        // subject addresses; FILENAME is required only when OUTPUT_AS_ATTACHMENT is 'TRUE'.
        if (predefined == null || predefined.length() == 0)
        {
            String connectionString = (String) attr.get("CONNECTIONSTRING");
            String to = (String) attr.get("TO_EMAIL");
            String from = (String) attr.get("FROM_EMAIL");
            String subject = (String) attr.get("SUBJECT");
            String sendAs = (String) attr.get("OUTPUT_AS_ATTACHMENT");
            String mailType = (String) attr.get("MAIL_TYPE");

            if ((connectionString == null || connectionString.length() == 0) && !"MS_GRAPH".equalsIgnoreCase(mailType))
            {
                Warning warning = wf.createWarning(3020, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (to == null || to.length() == 0)
            {
                Warning warning = wf.createWarning(3021, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (from == null || from.length() == 0)
            {
                Warning warning = wf.createWarning(3022, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (subject == null || subject.length() == 0)
            {
                Warning warning = wf.createWarning(3023, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if ("TRUE".equals(sendAs))
            {
                String attachment = (String) attr.get("FILENAME");
                if (attachment == null || attachment.length() == 0)
                {
                    Warning warning = wf.createWarning(3024, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(sendData.getName());
                    warnings.add(warning);
                }
            }

        }
        attr.remove("FILE_LOCATION");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("APPEND_FILE");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkSocketOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // PREDEFINED CHECK
        String predefined = (String) attr.get("PREDEFINED");
        // Socket output needs host and port; file, mail, FTP and database attributes are all
        // removed.
        if (predefined == null || predefined.length() == 0)
        {
            String connectionString = (String) attr.get("CONNECTIONSTRING");
            String port = (String) attr.get("PORT");
            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3017, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (port == null || port.length() == 0)
            {
                Warning warning = wf.createWarning(3025, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
        }
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAME");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("APPEND_FILE");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkHTTPOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // PREDEFINED CHECK
        String predefined = (String) attr.get("PREDEFINED");
        // HTTP output needs a connection string and a REQUEST_TYPE when no predefined connection
        // is used.
        if (predefined == null || predefined.length() == 0)
        {
            String connectionString = (String) attr.get("CONNECTIONSTRING");

            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3026, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            String requestType = (String) attr.get("REQUEST_TYPE");
            if (requestType == null || requestType.length() == 0)
            {
                Warning warning = wf.createWarning(3070, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

        }
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAME");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("APPEND_FILE");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    /**
     * Checks for inbound fields. This method is specific to FILE adapter.
     * 
     * @param attr- attribute Map from the adapter.
     */
    private static void checkFileIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // FILE input: turns off synchronous response for this Get Data, requires location and mask
        // unless a STATIC attribute is present, and requires a decompression directory when
        // decompression is on and a specific directory was asked for.
        String predefined = null;
        String fileLocation = null;
        String fileNameMask = null;
        String useDecompression = null;
        // Non blocking GetData.
        getData.setSendSynchronousResponse(false);
        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {
            fileLocation = (String) attr.get("FILE_LOCATION");
            fileNameMask = (String) attr.get("FILENAMEMASK");
            useDecompression = (String) attr.get("ZIP");

            if ((fileLocation == null || fileLocation.length() == 0) && (attr.get("STATIC") == null))
            {
                Warning warning = wf.createWarning(3027, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if ((fileNameMask == null || fileNameMask.length() == 0) && (attr.get("STATIC") == null))
            {
                Warning warning = wf.createWarning(3028, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            //Validation for Decompression Directory if the value is null added warning info.
            if (useDecompression != null && !useDecompression.isEmpty())
            {
                // Only the presence of SPECIFY_DECOMPRESSION_DIRECTORY matters here, not its
                // value.
                if (attr.get("SPECIFY_DECOMPRESSION_DIRECTORY") != null)
                {
                    if (attr.get("DECOMPRESSION_DIRECTORY") == null || ((String) attr.get("DECOMPRESSION_DIRECTORY")).trim().isEmpty())
                    {
                        Warning warning = wf.createWarning(4012, 2, workflow.getName(), workflowGroup.getName());
                        warning.setNextPlaceHolder(getData.getName());
                        warnings.add(warning);

                    }
                }
            }

        } // IF NOT USING PREDEFINED SETTINGS

        // The delete setting defaults to 'TRUE', is replaced by the matching predefined inbound
        // connection's DELETE value, and a local DELETE attribute overrides both. Lookup failures
        // are ignored and keep the value reached so far.
        String doNotDelete = "TRUE";
        if (attr.get("PREDEFINED") != null)
        {
            String pdcName = (String) attr.get("PREDEFINED");
            try
            {
                BridgegatePersister db = BridgegatePersister.getInstance();
                ArrayList conns = db.getDataConnectionsList(accountName, "IN");
                if (conns == null)
                {
                    conns = new ArrayList();
                }
                for (int i = 0; i < conns.size(); i++)
                {
                    DataConnection dc = (DataConnection) conns.get(i);
                    String direction = dc.getDirection();
                    // Only connections whose direction starts with 'IN' and whose name equals the
                    // predefined name are used; when several match, the last one wins.
                    if (direction.startsWith("IN"))
                    {
                        if (dc.getName().equals(pdcName))
                        {
                            HashMap attrMap = dc.getProps();
                            doNotDelete = (String) attrMap.get("DELETE");
                        }
                    }
                }
            } catch (Exception e)
            {
                // FAIL SILENT
            }

        }
        doNotDelete = (attr.get("DELETE") != null) ? (String) attr.get("DELETE") : doNotDelete;

        if ("FALSE".equals(doNotDelete))
        {
            boolean warnUser = false;
            if (warnUser)
            {
                Warning warning = wf.createWarning(3045, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
        }

        // Attributes of non-file adapters are removed before the session-variable scan.
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");

    }

    /**
     * Checks for inbound fields. This method is specific to FTP_PORT adapter.
     * 
     * @param attr- attribute Map from the adapter.
     */
    private static void checkFtpIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // FTP input turns off synchronous response and, without a predefined connection, needs
        // host, user, password and a file mask.
        String predefined = null;
        String connectionString = null;
        String id = null;
        String password = null;
        String fileNameMask = null;
        // Non blocking GetData.
        getData.setSendSynchronousResponse(false);
        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {

            connectionString = (String) attr.get("CONNECTIONSTRING");
            id = (String) attr.get("USERNAME");
            password = (String) attr.get("PASSWORD");
            fileNameMask = (String) attr.get("FILENAMEMASK");

            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3029, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (id == null || id.length() == 0)
            {
                Warning warning = wf.createWarning(3030, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (password == null || password.length() == 0)
            {
                Warning warning = wf.createWarning(3031, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (fileNameMask == null || fileNameMask.length() == 0)
            {
                Warning warning = wf.createWarning(3028, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED SETTINGS

        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
        attr.remove("TIMEOUT");
    }

    /**
     * BridgeGate FTP input needs an ACCOUNT and a file mask; it leaves synchronous response
     * untouched and removes connection, user and destination attributes.
     */
    private static void checkBridgeGateFTPIn(HashMap attr, GetData getData, Workflow workflow)
    {
        String predefined = null;
        String account = null;
        String fileNameMask = null;

        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {

            account = (String) attr.get("ACCOUNT");
            fileNameMask = (String) attr.get("FILENAMEMASK");

            if (account == null || account.length() == 0)
            {
                Warning warning = wf.createWarning(3046, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            if (fileNameMask == null || fileNameMask.length() == 0)
            {
                Warning warning = wf.createWarning(3028, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED SETTINGS

        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
        attr.remove("DESTINATION_TYPE");
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
    }

    /**
     * Checks for inbound fields. This method is specific to EMAIL adapter.
     * 
     * @param attr- attribute Map from the adapter.
     */
    private static void checkEmailIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Email input turns off synchronous response; without a predefined connection a user is
        // always required, a server unless the protocol is MS_GRAPH, and a password only with
        // BASIC_AUTH, both compared ignoring case.
        String predefined = null;
        String connectionString = null;
        String id = null;
        String password = null;
        String authType = null;
        String protocol = null;
        getData.setSendSynchronousResponse(false);
        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {

            connectionString = (String) attr.get("CONNECTIONSTRING");
            id = (String) attr.get("USERNAME");
            password = (String) attr.get("PASSWORD");
            authType = (String) attr.get("AUTH_TYPE");
            protocol = (String) attr.get("MAIL_TYPE");

            // The MS_GRAPH inbound needs no server address.
            if (!"MS_GRAPH".equalsIgnoreCase(protocol) && (connectionString == null || connectionString.length() == 0))
            {
                Warning warning = wf.createWarning(3029, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (id == null || id.length() == 0)
            {
                Warning warning = wf.createWarning(3030, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if ("BASIC_AUTH".equalsIgnoreCase(authType) && (password == null || password.length() == 0))
            {
                Warning warning = wf.createWarning(3031, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED SETTINGS

        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");

    }

    /**
     * Checks for inbound fields. This method is specific to SOCKET adapter.
     * 
     * @param attr- attribute Map from the adapter.
     */
    private static void checkSocketIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Socket input needs host and port; the host warning uses the same code as a missing FTP
        // or email server.
        String predefined = null;
        String connectionString = null;
        String port = null;

        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {

            connectionString = (String) attr.get("CONNECTIONSTRING");
            port = (String) attr.get("PORT");

            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3029, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (port == null || port.length() == 0)
            {
                Warning warning = wf.createWarning(3033, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED SETTINGS

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    /**
     * MQ input: a missing host name gives two warnings and a missing port one; a transactional Get
     * Data also needs a Commit or Rollback action pointing at it.
     */
    private static void checkMQSeriesIn(HashMap attr, GetData getData, Workflow workflow)
    {
        String predefined = null;
        String hostname = null;
        String port = null;

        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {

            hostname = (String) attr.get("HOST_NAME");
            port = (String) attr.get("PORT");

            if (hostname == null || hostname.length() == 0)
            {
                Warning warning = wf.createWarning(4019, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);

                warning = wf.createWarning(4024, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (port == null || port.length() == 0)
            {
                Warning warning = wf.createWarning(3033, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED SETTINGS
        String id = getData.getId();
        // TRANSACTIONAL is read from the Get Data's attribute map and must be exactly 'TRUE'; the
        // action check runs even when a predefined connection is used.
        boolean isTransactionalCommit = "TRUE".equals(getData.getAdapterAttribMap().get("TRANSACTIONAL"));
        if (id != null && isTransactionalCommit && !doesCommitActionExist(id, workflow))
        {
            Warning warning = wf.createWarning(4020, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(getData.getName());
            warnings.add(warning);
        }

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PASSIVE_MODE");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    public static boolean doesCommitActionExist(String workflowItemID, Workflow w)
    {
        // Looks through the workflow's action items for one whose source item ID equals
        // workflowItemID and whose action name is 'Commit' or 'Rollback', both compared ignoring
        // case. Items without a source ID or action name are skipped.
        boolean retVal = false;
        ArrayList actionItems = w.getWfItemsByAction("ACTION", w.getItemList());
        for (int i = 0; i < actionItems.size(); i++)
        {
            ActionItem ai = (ActionItem) actionItems.get(i);
            String actionItemID = ai.getSourceWFItemID();
            String actionName = ai.getActionName();
            if (actionItemID != null && actionName != null)
            {
                if (actionItemID.equalsIgnoreCase(workflowItemID))
                {

                    if (actionName.equalsIgnoreCase("Rollback") || actionName.equalsIgnoreCase("Commit"))
                    {
                        retVal = true;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    private static void checkMQSeriesOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // PREDEFINED CHECK
        String predefined = (String) attr.get("PREDEFINED");
        // MQ output mirrors the input check with its own warning codes; TRANSACTIONAL comes from
        // the attribute map passed in.
        if (predefined == null || predefined.length() == 0)
        {
            String hostname = (String) attr.get("HOST_NAME");
            String port = (String) attr.get("PORT");
            if (hostname == null || hostname.length() == 0)
            {
                Warning warning = wf.createWarning(4022, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);

                warning = wf.createWarning(4023, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (port == null || port.length() == 0)
            {
                Warning warning = wf.createWarning(3025, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
        }
        String id = sendData.getId();
        boolean isTransactionalCommit = "TRUE".equals(attr.get("TRANSACTIONAL"));
        if (id != null && isTransactionalCommit && !doesCommitActionExist(id, workflow))
        {
            Warning warning = wf.createWarning(4021, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(sendData.getName());
            warnings.add(warning);
        }

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PASSIVE_MODE");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkHTTPIn(HashMap attr, GetData getData, Workflow workflow)
    {
        String predefined = null;
        String connectionString = null;

        // HTTP input needs only a connection string; other adapter attributes are removed.
        predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {

            connectionString = (String) attr.get("CONNECTIONSTRING");

            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3034, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

        } // IF NOT USING PREDEFINED SETTINGS

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkServletOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // Servlet output has no required fields; only unrelated attributes are removed.
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAME");
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("APPEND_FILE");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkServletIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Servlet input has no required fields; only unrelated attributes are removed.
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkCMDIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Command input turns off synchronous response and removes attributes; it has no required
        // fields.
        getData.setSendSynchronousResponse(false);
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    private static void checkCMDOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // Command output has no required fields; only unrelated attributes are removed.
        attr.remove("FILE_LOCATION");
        attr.remove("FILENAME");
        attr.remove("CONNECTIONSTRING");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("APPEND_FILE");
        attr.remove("USERNAME");
        attr.remove("PASSWORD");
        attr.remove("DATABASE_TYPE");
        attr.remove("JDBCURL");
        attr.remove("DRIVER");
    }

    /**
     * Checks for inbound fields. This method is specific to SALESFORCE adapter.
     * 
     * @param attr- attribute Map from the adapter.
     */
    private static void checkSalesforceIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Salesforce input requires user and password unless a predefined connection is used;
        // direct mode is set afterwards in every case.
        String predefined = (attr.get("PREDEFINED") != null ? (String) attr.get("PREDEFINED") : "");
        if (predefined.length() == 0)
        {
            String user = (attr.get("USERNAME") != null ? (String) attr.get("USERNAME") : "");
            String password = (attr.get("PASSWORD") != null ? (String) attr.get("PASSWORD") : "");

            if (user.length() == 0)
            {
                Warning warning = wf.createWarning(3030, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (password.length() == 0)
            {
                Warning warning = wf.createWarning(3031, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
        } // IF NOT USING PREDEFINED SETTINGS

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("CONNECTIONSTRING");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.put("INBOUND_DIRECT_MODE", "TRUE"); // Salesforce should always be direct mode
    }

    /**
     * This method is specific to SALESFORCE send data.
     * 
     * @param attr- attribute map.
     */
    private static void checkSalesforceOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // Salesforce output requires user and password unless a predefined connection is used,
        // then removes file, mail and connection attributes.
        String predefined = (attr.get("PREDEFINED") != null ? (String) attr.get("PREDEFINED") : "");
        if (predefined.length() == 0)
        {
            String user = (attr.get("USERNAME") != null ? (String) attr.get("USERNAME") : "");
            String password = (attr.get("PASSWORD") != null ? (String) attr.get("PASSWORD") : "");

            if (user.length() == 0)
            {
                Warning warning = wf.createWarning(3018, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (password.length() == 0)
            {
                Warning warning = wf.createWarning(3019, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
        }

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAME");
        attr.remove("CONNECTIONSTRING");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("APPEND_FILE");
    }

    /**
     * Verify the get data has valid DB properties for database type.
     * 
     * @param attr
     * @param getData
     * @param workflow
     */
    private static void checkDatabaseIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Non blocking GetData.
        getData.setSendSynchronousResponse(false);

        // Database input requires JDBC URL, user and password unless predefined, and sets
        // INBOUND_DIRECT_MODE to 'TRUE' every time.
        String predefined = (attr.get("PREDEFINED") != null ? (String) attr.get("PREDEFINED") : "");
        if (predefined.length() == 0)
        {
            String jdbcUrl = (attr.get("JDBCURL") != null ? (String) attr.get("JDBCURL") : "");
            String user = (attr.get("USERNAME") != null ? (String) attr.get("USERNAME") : "");
            String password = (attr.get("PASSWORD") != null ? (String) attr.get("PASSWORD") : "");

            if (jdbcUrl.length() == 0)
            {
                Warning warning = wf.createWarning(3039, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (user.length() == 0)
            {
                Warning warning = wf.createWarning(3030, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (password.length() == 0)
            {
                Warning warning = wf.createWarning(3031, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
        }

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAMEMASK");
        attr.remove("CONNECTIONSTRING");
        attr.remove("MAIL_TYPE");
        attr.remove("READ_FROM_ATTACHMENT");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.put("INBOUND_DIRECT_MODE", "TRUE");
    }

    /**
     * Verify the send data has valid DB properties for database type.
     * 
     * @param attr
     * @param sendData
     * @param workflow
     */
    private static void checkDatabaseOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // Database output requires JDBC URL, user and password unless predefined, then checks
        // thread count against the transaction type and driver.
        String predefined = (attr.get("PREDEFINED") != null ? (String) attr.get("PREDEFINED") : "");
        if (predefined.length() == 0)
        {
            String jdbcUrl = (attr.get("JDBCURL") != null ? (String) attr.get("JDBCURL") : "");
            String user = (attr.get("USERNAME") != null ? (String) attr.get("USERNAME") : "");
            String password = (attr.get("PASSWORD") != null ? (String) attr.get("PASSWORD") : "");

            if (jdbcUrl.length() == 0)
            {
                Warning warning = wf.createWarning(3038, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);

            }
            if (user.length() == 0)
            {
                Warning warning = wf.createWarning(3018, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            if (password.length() == 0)
            {
                Warning warning = wf.createWarning(3019, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
        }

        // Predefined properties go in first and the Send Data's own attributes are laid over them,
        // so local values win. Example: predefined DB_WRITE_THREADS '1' and local '4' give 4
        // threads.
        HashMap mergedAttrs = new HashMap();

        if (predefined.length() > 0)
        {
            DataConnection dc = (DataConnection) BridgeGateService.getInstance().getDataConnectionByPDCName(accountName, predefined, "OUT").getResponse();
            if (dc != null)
            {
                HashMap preDefProps = dc.getProps();
                mergedAttrs.putAll(preDefProps);
            }
        }

        mergedAttrs.putAll(attr);

        String trxType = (String) mergedAttrs.get("TRANSACTION_TYPE");
        boolean oneTrx = "SINGLE".equals(trxType) || "SINGLE_NO_ERR".equals(trxType);

        // A missing JDBCURL becomes the text 'null', which does not start with 'jdbc:odbc'.
        String jdbcUrl = "" + (String) mergedAttrs.get("JDBCURL");

        boolean isODBC = jdbcUrl.startsWith("jdbc:odbc");

        // A DB_WRITE_THREADS value that is missing or not a number leaves one thread, so neither
        // thread warning can fire.
        int numThreads = 1;
        try
        {
            numThreads = Integer.parseInt((String) mergedAttrs.get("DB_WRITE_THREADS"));
        } catch (Exception e)
        {
        }

        // Example: TRANSACTION_TYPE 'SINGLE' with 4 threads warns, 'SINGLE' with 1 thread does
        // not. An ODBC URL with more than one thread gets its own warning.
        if (oneTrx && numThreads > 1)
        {
            Warning warning = wf.createWarning(3060, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(sendData.getName());
            warnings.add(warning);
        }

        if (isODBC && numThreads > 1)
        {
            Warning warning = wf.createWarning(3061, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(sendData.getName());
            warnings.add(warning);
        }

        attr.remove("FILE_LOCATION");
        attr.remove("FILENAME");
        attr.remove("CONNECTIONSTRING");
        attr.remove("TO_EMAIL");
        attr.remove("FROM_EMAIL");
        attr.remove("CC_EMAIL");
        attr.remove("SUBJECT");
        attr.remove("BODY");
        attr.remove("OUTPUT_AS_ATTACHMENT");
        attr.remove("SEND_DATA_TYPE");
        attr.remove("PORT");
        attr.remove("PASSIVE_MODE");
        attr.remove("ACCOUNT");
        attr.remove("APPEND_FILE");
    }

    /**
     * Checks for inbound fields. This method is specific to JMS adapter.
     * 
     * @param attr- attribute Map from the adapter.
     */
    private static void checkJMSIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // JMS input reads every value up front with empty-string defaults; without a predefined
        // connection the JNDI settings, queue or topic name, user and password are required, and
        // an empty destination type becomes 'QUEUE'.
        String CONNECTIONFACTORYNAME = (attr.get("CONNECTION_FACTORY_LOOKUP") != null ? (String) attr.get("CONNECTION_FACTORY_LOOKUP") : "");
        String CTX_FACTORY = (attr.get("CTX_FACTORY") != null ? (String) attr.get("CTX_FACTORY") : "");
        String INIT_URL = (attr.get("INIT_URL") != null ? (String) attr.get("INIT_URL") : "");
        String DESTINATION_TYPE = (attr.get("DESTINATION_TYPE") != null ? (String) attr.get("DESTINATION_TYPE") : "");
        String QUEUE_OR_TOPIC_NAME = (attr.get("QUEUE_OR_TOPIC_NAME") != null ? (String) attr.get("QUEUE_OR_TOPIC_NAME") : "");
        String DURABLE_SUBSCRIPTION_CLIENT_ID = (attr.get("DURABLE_SUBSCRIPTION_CLIENT_ID") != null ? (String) attr.get("DURABLE_SUBSCRIPTION_CLIENT_ID") : "");

        String predefined = (attr.get("PREDEFINED") != null ? (String) attr.get("PREDEFINED") : "");
        if (predefined.length() == 0)
        {

            String user = (attr.get("USERNAME") != null ? (String) attr.get("USERNAME") : "");
            String password = (attr.get("PASSWORD") != null ? (String) attr.get("PASSWORD") : "");

            if (CONNECTIONFACTORYNAME.length() == 0)
            {
                Warning warning = wf.createWarning(3052, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (CTX_FACTORY.length() == 0)
            {
                Warning warning = wf.createWarning(3053, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (INIT_URL.length() == 0)
            {
                Warning warning = wf.createWarning(3054, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (DESTINATION_TYPE.length() == 0)
            {
                attr.put("DESTINATION_TYPE", "QUEUE");
            }

            if (QUEUE_OR_TOPIC_NAME.length() == 0)
            {
                Warning warning = wf.createWarning(3056, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            // A TOPIC destination also needs a durable subscription client ID; the map is read
            // again so the 'QUEUE' default set above is what gets compared.
            if ("TOPIC".equals(attr.get("DESTINATION_TYPE")) && DURABLE_SUBSCRIPTION_CLIENT_ID.length() == 0)
            {
                Warning warning = wf.createWarning(3057, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (user.length() == 0)
            {
                Warning warning = wf.createWarning(3030, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }

            if (password.length() == 0)
            {
                Warning warning = wf.createWarning(3031, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
        }
    }

    /**
     * Warnings for Required fields for JMS adapter for Send Data.
     * 
     * @param attr- Attribute Map from the adapter property sheet.
     */
    private static void checkJMSOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // JMS output applies the same rules as JMS input, with the send-side codes for user and
        // password.
        String CONNECTIONFACTORYNAME = (attr.get("CONNECTION_FACTORY_LOOKUP") != null ? (String) attr.get("CONNECTION_FACTORY_LOOKUP") : "");
        String CTX_FACTORY = (attr.get("CTX_FACTORY") != null ? (String) attr.get("CTX_FACTORY") : "");
        String INIT_URL = (attr.get("INIT_URL") != null ? (String) attr.get("INIT_URL") : "");
        String DESTINATION_TYPE = (attr.get("DESTINATION_TYPE") != null ? (String) attr.get("DESTINATION_TYPE") : "");
        String QUEUE_OR_TOPIC_NAME = (attr.get("QUEUE_OR_TOPIC_NAME") != null ? (String) attr.get("QUEUE_OR_TOPIC_NAME") : "");
        String DURABLE_SUBSCRIPTION_CLIENT_ID = (attr.get("DURABLE_SUBSCRIPTION_CLIENT_ID") != null ? (String) attr.get("DURABLE_SUBSCRIPTION_CLIENT_ID") : "");

        String predefined = (attr.get("PREDEFINED") != null ? (String) attr.get("PREDEFINED") : "");
        if (predefined.length() == 0)
        {

            String user = (attr.get("USERNAME") != null ? (String) attr.get("USERNAME") : "");
            String password = (attr.get("PASSWORD") != null ? (String) attr.get("PASSWORD") : "");

            if (CONNECTIONFACTORYNAME.length() == 0)
            {
                Warning warning = wf.createWarning(3052, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            if (CTX_FACTORY.length() == 0)
            {
                Warning warning = wf.createWarning(3053, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            if (INIT_URL.length() == 0)
            {
                Warning warning = wf.createWarning(3054, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            if (DESTINATION_TYPE.length() == 0)
            {
                attr.put("DESTINATION_TYPE", "QUEUE");
            }

            if (QUEUE_OR_TOPIC_NAME.length() == 0)
            {
                Warning warning = wf.createWarning(3056, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            if ("TOPIC".equals(attr.get("DESTINATION_TYPE")) && DURABLE_SUBSCRIPTION_CLIENT_ID.length() == 0)
            {
                Warning warning = wf.createWarning(3057, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            if (user.length() == 0)
            {
                Warning warning = wf.createWarning(3018, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }

            if (password.length() == 0)
            {
                Warning warning = wf.createWarning(3019, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
        }
    }

    /**
     * Warnings for Required fields for Web Service adapter for Get Data.
     * 
     * @param attr- Attribute Map from the adapter property sheet.
     */
    private static void checkWebServiceIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Web service input requires endpoint, target namespace and request element name, and
        // warns about outbound fields marked write-to-response beyond the first, one warning per
        // extra field. Example: three such fields give two warnings. A missing field list ends the
        // count silently.
        String predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {
            String connectionString = (String) attr.get("CONNECTIONSTRING");
            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3063, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            String targetNamespace = (String) attr.get("TARGET_NAMESPACE");
            if (targetNamespace == null || targetNamespace.length() == 0)
            {
                Warning warning = wf.createWarning(3064, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            String requestElement = (String) attr.get("REQUEST_ELEMENT_NAME");
            if (requestElement == null || requestElement.length() == 0)
            {
                Warning warning = wf.createWarning(3065, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            try
            {
                int counter = 0;
                Iterator itr = getData.getOutboundFieldList().iterator();
                while (itr.hasNext())
                {
                    Field field = (Field) itr.next();
                    if (field.getWriteToResponse())
                    {
                        counter++;
                        if (counter > 1)
                        {
                            Warning warning = wf.createWarning(3066, 2, workflow.getName(), workflowGroup.getName());
                            warning.setNextPlaceHolder(getData.getName());
                            warnings.add(warning);
                        }
                    }
                }
            } catch (NullPointerException e)
            {
            }
        }
    }

    /**
     * Warnings for Required fields for Web Service adapter for Send Data.
     * 
     * @param attr- Attribute Map from the adapter property sheet.
     */
    private static void checkWebServiceOut(HashMap attr, SendData sendData, Workflow workflow)
    {
        // Web service output requires endpoint and namespace; the request element is needed only
        // when the source is not sent as the SOAP body, that is when SEND_SOURCE_AS_SOAP_BODY is
        // missing, empty or 'FALSE'.
        String predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {
            String connectionString = (String) attr.get("CONNECTIONSTRING");
            if (connectionString == null || connectionString.length() == 0)
            {
                Warning warning = wf.createWarning(3063, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            String targetNamespace = (String) attr.get("TARGET_NAMESPACE");
            if (targetNamespace == null || targetNamespace.length() == 0)
            {
                Warning warning = wf.createWarning(3064, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            String requestElement = (String) attr.get("REQUEST_ELEMENT_NAME");
            String sendSoapBody = (String) attr.get("SEND_SOURCE_AS_SOAP_BODY");
            if ((sendSoapBody == null || sendSoapBody.length() == 0 || sendSoapBody.equals("FALSE")) && (requestElement == null || requestElement.length() == 0))
            {
                Warning warning = wf.createWarning(3065, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(sendData.getName());
                warnings.add(warning);
            }
            try
            {
                // The count stops at the first extra write-to-response field, so at most one
                // warning is added.
                int counter = 0;
                Iterator itr = sendData.getOutboundTemplate().getOutboundFieldList().iterator();
                while (itr.hasNext())
                {
                    Field field = (Field) itr.next();
                    if (field.getWriteToResponse())
                    {
                        counter++;
                        if (counter > 1)
                        {
                            Warning warning = wf.createWarning(3066, 2, workflow.getName(), workflowGroup.getName());
                            warning.setNextPlaceHolder(sendData.getName());
                            warnings.add(warning);
                            break;
                        }
                    }
                } // while
            } catch (NullPointerException e)
            {
            }
        } // if
    }

    private static void checkBridgeGateWebServiceIn(HashMap attr, GetData getData, Workflow workflow)
    {
        // Requires a service name and namespace, then checks each operation in WS_OPERATIONS_LIST:
        // names and SOAP actions must be unique, and each operation's request and response groups,
        // templates and SOAP action must be set to something other than blank or '-- Select --'.
        String predefined = (String) attr.get("PREDEFINED");
        if (predefined == null || predefined.length() == 0)
        {
            String serviceName = (String) attr.get("SERVICE_NAME");
            if (serviceName == null || serviceName.length() == 0)
            {
                Warning warning = wf.createWarning(3067, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            String targetNamespace = (String) attr.get("TARGET_NAMESPACE");
            if (targetNamespace == null || targetNamespace.length() == 0)
            {
                Warning warning = wf.createWarning(3064, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
            List<Operation> wsOperationList = (ArrayList<Operation>) attr.get("WS_OPERATIONS_LIST");
            Map<String, Integer> operationNameMap = new HashMap<String, Integer>();
            Map<String, Integer> soapActionMap = new HashMap<String, Integer>();
            for (Operation operation : wsOperationList)
            {
                checkDuplicateEntriesInList(operationNameMap, operation.getName(), wf, workflow, 3076);
                checkDuplicateEntriesInList(soapActionMap, operation.getSoapAction(), wf, workflow, 3077);
                // Values are trimmed before being compared with these.
                List<String> incorrectValues = new ArrayList<String>(Arrays.asList("", "-- Select --"));
                checkforNullOrIncorrectValue(wf, workflow, getData, operation.getRequestWorkFlowGroup(), 3071, operation.getName(),
                        incorrectValues);
                checkforNullOrIncorrectValue(wf, workflow, getData, operation.getResponseWorkFlowGroup(), 3072, operation.getName(),
                        incorrectValues);
                checkforNullOrIncorrectValue(wf, workflow, getData, operation.getRequestTemplate(), 3073, operation.getName(), incorrectValues);
                checkforNullOrIncorrectValue(wf, workflow, getData, operation.getResponseTemplate(), 3074, operation.getName(), incorrectValues);
                checkforNullOrIncorrectValue(wf, workflow, getData, operation.getSoapAction(), 3076, operation.getName(), incorrectValues);
            }
            try
            {
                // Inbound fields marked write-to-response beyond the first give at most one
                // warning.
                int counter = 0;
                Iterator itr = getData.getInboundFieldList().iterator();
                while (itr.hasNext())
                {
                    Field field = (Field) itr.next();
                    if (field.getWriteToResponse())
                    {
                        counter++;
                        if (counter > 1)
                        {
                            Warning warning = wf.createWarning(3066, 2, workflow.getName(), workflowGroup.getName());
                            warning.setNextPlaceHolder(getData.getName());
                            warnings.add(warning);
                            break;
                        }
                    }
                }
            } catch (NullPointerException e)
            {
            }
        }
        // TIMEOUT is removed whether or not a predefined connection is used.
        attr.remove("TIMEOUT");
    }

    /**
     * Counts keys in map: 1 after the first sighting and 2 once a duplicate has been reported, so
     * each repeated key is reported once. Example: 'A', 'A', 'A' gives one warning; 'A', 'B' gives
     * none.
     */
    private static void checkDuplicateEntriesInList(Map<String, Integer> map, String key, WarningFactory wf, Workflow workflow, int warningNumber)
    {
        if (map.containsKey(key))
        {
            Integer occurence = map.get(key);
            if (occurence <= 1)
            {
                Warning warning = wf.createWarning(warningNumber, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(key);
                warnings.add(warning);
                map.put(key, 2);
            }
        }
        else
        {
            map.put(key, 1);
        }
    }

    /**
     * Checks for inbound fields. This method is specific to BridgeGateHTTP GetData adapter.
     *
     * @param attr - attribute Map from the adapter.
     * @param getData getData object
     * @param workflow workflow object
     */
    private static void checkBridgeGateHTTP(HashMap attr, GetData getData, Workflow workflow)
    {
        // BridgeGate HTTP input warns when no inbound field writes to the response and
        // REC_POST_DATA is exactly 'FALSE'. A missing field list skips the check.
        try
        {
            boolean flag = true;
            Iterator itr = getData.getInboundFieldList().iterator();
            while (itr.hasNext())
            {
                Field field = (Field) itr.next();
                if (field.getWriteToResponse())
                {
                    flag = false;
                    break;
                }
            }
            if (flag && "FALSE".equals(attr.get("REC_POST_DATA")))
            {
                Warning warning = wf.createWarning(4016, 2, workflow.getName(), workflowGroup.getName());
                warning.setNextPlaceHolder(getData.getName());
                warnings.add(warning);
            }
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * The method return true if varString contains any element from wildcards array.
     * 
     * @param varString The string to search for wild cards.
     * @return The boolean value of wildcard detect.
     */
    private static boolean containsWildcard(String varString)
    {
        // Any '*', '?' or ':' anywhere in the string counts. Example: '*.csv' and 'data?.txt'
        // contain wildcards, 'orders.csv' does not; a null mask has none.
        if (varString == null)
        {
            return false;
        }
        String[] wildcards =
                { "*", "?", ":" };
        for (int i = 0; i < wildcards.length; i++)
        {
            if (varString.indexOf(wildcards[i]) != -1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Verify the Plugin Code contains with the specified property.
     * 
     * @param callPlugin
     * @param workflow
     */
    private static void verifyCallPlugin(CallPlugin callPlugin, Workflow workflow)
    {
        // Warns once per plugin argument with no field type, then lets the plugin run its own
        // verification, tagged with this item's name and the workflow location, and adds every
        // warning it returns. Each part catches and prints its own failures, so an error in the
        // first does not skip the second.
        try
        {
            // Check the call plugin with Local inbound fields is not set.
            ArrayList argList = callPlugin.plugin.getInboundFieldList();
            Iterator iter = argList.iterator();
            while (iter.hasNext())
            {
                Field field = (Field) iter.next();
                if (field.getFieldType() == null) // Argument with out field type
                {
                    Warning warning = wf.createWarning(3069, 2, workflow.getName(), workflowGroup.getName());
                    warning.setNextPlaceHolder(callPlugin.getName());
                    warning.setNextPlaceHolder(field.getArgName());
                    warnings.add(warning);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            // Check the plugin code properties
            callPlugin.plugin.setVerifyPluginName(callPlugin.getName());
            callPlugin.plugin.setVerifyType(2);
            callPlugin.plugin.setVerifyForName(workflow.getName());
            callPlugin.plugin.setVerifyGroupName(workflowGroup.getName());
            warnings.addAll(callPlugin.plugin.verifyPlugin());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * BridgeGate socket input only drops the connection string; no fields are required.
     */
    private static void checkBridgeGateSocketIn(HashMap attr)
    {
        attr.remove("CONNECTIONSTRING");
    }

    /**
     * BridgeGate JMS drops the JNDI connection settings, user and durable client ID; no fields are
     * required.
     */
    private static void checkBridgeGateJMS(HashMap attrMap)
    {
        attrMap.remove("INIT_URL");
        attrMap.remove("CTX_FACTORY");
        attrMap.remove("USERNAME");
        attrMap.remove("CONNECTION_FACTORY_LOOKUP");
        attrMap.remove("DURABLE_SUBSCRIPTION_CLIENT_ID");
    }

    /**
     * Warns when the value is null or, after trimming, equals one of the listed values; the
     * warning carries the operation name. Example: ' -- Select -- ' trims to '-- Select --' and
     * warns.
     */
    private static void checkforNullOrIncorrectValue(WarningFactory wf, Workflow workflow, GetData getData, String valueToCheck, int warningNumber, String variableName,
            List<String> possibleIncorrectValues)
    {
        boolean addWarning = false;
        if (valueToCheck == null)
        {
            addWarning = true;
        }
        else
        {
            for (String incorrectValue : possibleIncorrectValues)
            {
                if (valueToCheck.trim().equals(incorrectValue))
                {
                    addWarning = true;
                }
            }
        }
        if (addWarning)
        {
            Warning warning = wf.createWarning(warningNumber, 2, workflow.getName(), workflowGroup.getName());
            warning.setNextPlaceHolder(variableName);
            warnings.add(warning);
        }
    }

}
