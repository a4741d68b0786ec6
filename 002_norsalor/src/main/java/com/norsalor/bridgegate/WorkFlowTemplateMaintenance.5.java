package com.norsalor.bridgegate;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.scheduler.LegacySchedule;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleKey;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable
{
    private String wfGroupName = null;
    private HashMap wfGroupMap;
    private String account = "";
    private WorkflowGroup wfGroup;

    private boolean encryptedPasswords = false;
    private boolean encryptedCryptoKey = false;
    private Crypt cryptPlug;

    /** Migrates repository files... */
    public void migrateStandardRepoXMLtoJSONTemplates(String path) {
        try
        {
            if (path == null) {
                path = BridgeGateController.getInstance().getBridgeGateRootDir()+"/conf/data_formats";
            }

            // listFiles() returns null when the path is not a readable directory; the resulting
            // exception ends this level and is printed.
            File[] f_list = new File(path).listFiles();

            for (File aDir : f_list) {
                if (!aDir.isDirectory()) {
                    File inboundTemplate = aDir;
                    // Files whose path contains an inbound or outbound template directory are not
                    // converted.
                    if (aDir.getAbsolutePath().contains("inbound_templates")   ||
                        aDir.getAbsolutePath().contains("outbound_templates")
                       )
                        continue;
                    try {
                        if (inboundTemplate.getName().endsWith(".xml")) {
                            String physicalFile = inboundTemplate.getAbsolutePath();
                            // The name is cut at the last "/", so this expects forward slashes in
                            // the absolute path.
                            String templateFile = physicalFile.substring(physicalFile.lastIndexOf("/")+1);

                            WorkFlowTemplateMaintenance itm = new WorkFlowTemplateMaintenance();
                            // Each file gets its own maintenance object and a throwaway group,
                            // named after its parent directory under the admin account, so no
                            // state carries over between files.
                            WorkflowGroup dummyWFGroup = new WorkflowGroup();
                            dummyWFGroup.setAccountName("admin");
                            dummyWFGroup.setName(inboundTemplate.getParent()); //the parent directory is used as the group name
                            Workflow wf = itm.readTemplate(dummyWFGroup, templateFile);
                            String json = itm.getTemplateJSON(null, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
                            // The "xml" suffix is replaced, turning "order.xml" into "order.json"
                            // beside the source file.
                            physicalFile = physicalFile.substring(0, physicalFile.length() - 3);
                            physicalFile = physicalFile + "json";
                            //this line and json pretty print could be an overridable method (or subclass)
                            UnicodeSupport.outToFile(physicalFile, new StringBuffer(JsonFormatter.prettyPrint(json)), "UTF8");
                        }
                    } catch (Exception ee) {
                        // A failure on one file is printed and the loop goes on with the next
                        // file.
                        ee.printStackTrace();
                    }
                } else {
                    // Subdirectories are processed recursively with the same rules.
                    this.migrateStandardRepoXMLtoJSONTemplates(aDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.info(getClass(), "******Finished migrateXMLtoJSONTemplates ******");
    }


    public static void main(String args[])
    {
        try
        {
            String testInbound = "C:/bridgegate/accounts/regtest/customdbfield";
            new WorkFlowTemplateMaintenance().migrateXMLtoJSONTemplates();

        } catch (Throwable t) {
            System.out.println(t.toString());
        }

    }


    public String saveTemplateJSON(Workflow wf) throws Exception
    {
        String json = getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
        // The file is stored as group name, separator, workflow name, ".json", relative to the
        // account root.
        if (!saveTemplateJSON(json, wf.getWfGroup().getName() + File.separator + wf.getName() + ".json")) {
            // On a failed write the caller gets the string "ERROR" instead of the JSON.
            return "ERROR";
        }

        return json;
     }


    public boolean saveTemplateJSON(String json, String templateFile) {
        try {
            // ".xml" is stripped and ".json" appended, so "a/b.xml" and "a/b" both become
            // "a/b.json" under the account root.
            if (templateFile.endsWith(".xml"))
                templateFile = templateFile.substring(0, templateFile.length() - 4);

            if (!templateFile.endsWith(".json"))
                templateFile = templateFile + ".json";

            //todo shouldn't need to be in this location
            String physicalFile = BridgeGateController.getInstance().getAccountRootDir() + File.separator + templateFile;
            UnicodeSupport.outToFile(physicalFile, new StringBuffer(json), "UTF8");

        } catch (Exception e) {
            // Errors are logged and reported as false rather than thrown.
            Log.exception(getClass(),e);
            return false;
        }

        return true;
    }


    /**
     * CAUTION: This is a utility conversion method.
     *
     * Must begin by getting a instance of WorkflowGroup. This instance will be populated
     * with workflows which will in turn be populated by the reading of the
     * arbitrary number of parameters within the xml file. The read-in param values
     * will be put into the hashtable of the workflow in which they belong to.
     * This locates the workflow by the "NAME" key. ...because a number of
     * workflow parameters will be associated with each workflow.
     */
    public WorkflowGroup read2_7Template(String templateFile) throws Exception
    {
        //reset !!!
        wfGroup = new WorkflowGroup();
        String encoding = "UTF-8";

        Document doc = DOM.parseXML(UnicodeSupport.readFromFile(templateFile, encoding).toString());
        // When parsing gives no document the group keeps only root, name, account and version,
        // with no workflows or schedules.
        if (doc != null)
        {
            //New Way!
            load2_7DOMTree(doc, "Doc", null);
        }

        /* seed the WorkflowGroup object with properties needed
       * (by the admin gui viewer) to navigate the internal
       * structures
       */
        String root = BridgeGateController.getInstance().getAccountRootDir();

        wfGroup.setRoot(root);
        wfGroup.setName(wfGroupName);
        // The account is lower-cased again here in case no PARTNER element set it.
        if(account != null) account = account.toLowerCase();
        wfGroup.setAccountName(account);
        wfGroup.setVersionNumber(Version.getVersion());

        return wfGroup;
    }

    private void load2_7DOMTree(Node node, String nodename, String nodeVal) throws Exception
    {
        int type = node.getNodeType();
        switch (type)
        {
            case Node.DOCUMENT_NODE:
            {
                load2_7DOMTree((((Document) node).getDocumentElement()), node.getNodeName(), node.getNodeValue());
                break;
            }
            case Node.ELEMENT_NODE:
            {
                //Scheduling obsoleted
                if (node.getNodeName().equals("SCHEDULING"))
                {
                    List<LegacySchedule> scheds = createScheduleList(node, null);
                    for (LegacySchedule legacySched : scheds) {
                        // Workflows are looked up by lower-cased name, matching how they are
                        // stored under WORKFLOW. A schedule whose workflow has not been read yet,
                        // or is unknown, keeps no revision id.
                        Workflow wf = (Workflow) wfGroup.getWorkFlowMap().get(legacySched.getWfName().toLowerCase());
                        Schedule sched = legacySched.createSchedule();
                        if (wf != null) {
                            sched.setRevisionId(wf.getRevisionId());
                        }
                        // Schedules are keyed by lower-cased name, so a later schedule with the
                        // same name replaces an earlier one here, unlike in loadDOMTree.
                        wfGroup.getScheduleMap().put(sched.getName().toLowerCase(), sched);
                    }
                }
                else if (node.getNodeName().equals("PARTNER"))
                {
                    // PARTNER attributes supply the group name and account, both lower-cased; they
                    // reach the group only after the whole tree has been read.
                    wfGroupMap = getAttribs(node);
                    wfGroupName = (String) wfGroupMap.get("NAME");
                    if(wfGroupName != null) wfGroupName = wfGroupName.toLowerCase();
                    account = (String) wfGroupMap.get("ACCOUNT");
                    if(account != null) account = account.toLowerCase();
                }
                //If workflow, then lets grab its parameters one at a time and put them
                //in a hashtable of the workflow instance in which they belong TBD
                else if (node.getNodeName().equals("WORKFLOW"))
                {
                    Workflow workflow = new Workflow();
                    createWorkflow(workflow, node);
                    // The workflow map key is the lower-cased name, so two WORKFLOW elements
                    // differing only in case leave the last one in the map.
                    wfGroup.getWorkFlowMap().put(workflow.getName().toLowerCase(),workflow);
                    workflow.setWfGroup(wfGroup);

                }
                else if (node.getNodeName().equals("COMMUNICATIONS"))
                    break;
                else
                {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        //step 1: attribute values need URLDEcode
                        for (int j = 0; j < attrs.getLength(); j++)
                        {
                            Node attr = attrs.item(j);
                            String attribName = attr.getNodeName();
                            String attribValue = attr.getNodeValue();

                            // The decoded delimiter stays in a local variable and is not stored
                            // anywhere.
                            if (attribName.equals("DELIMITER"))
                                attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
                        }
                    }
                    //Now recurse through children.
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++)
                        {
                            load2_7DOMTree(children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }

                }
                break;
            }
        }
    }

    private void loadDOMTree(Workflow wf, Node node, String nodename, String nodeVal)
    {
        if (node == null) {
            return;
        }
        int type = node.getNodeType();
        switch (type)
        {
            case Node.DOCUMENT_NODE:
            {
                loadDOMTree(wf, (((Document) node).getDocumentElement()), node.getNodeName(), node.getNodeValue());
                break;
            }
            case Node.ELEMENT_NODE:
            {
                //Scheduling obsoleted
                if (node.getNodeName().equals("SCHEDULING"))
                {
                    // Group name and account are taken from the workflow's group so schedules
                    // built below see the right owner.
                    wfGroupName = wf.getWfGroup().getName();
                    account = wf.getWfGroup().getAccountName();
                    List<LegacySchedule> legacyScheds = createScheduleList(node, wf.getName());
                    List<ScheduleKey> schedKeys = null;
                    // The key list is created only when there are legacy schedules, so with none
                    // the workflow's legacy schedules are set to null rather than an empty list.
                    if (legacyScheds.size() > 0) {
                        schedKeys = new ArrayList<ScheduleKey>();
                    }
                    for (LegacySchedule legacySched : legacyScheds) {
                        // Real-time legacy entries become the workflow's service instead of a
                        // schedule, and a later real-time entry replaces an earlier one.
                        if (legacySched.isRealTime()) {
                            wf.setService(legacySched.createService());
                        } else {
                            Schedule sched = legacySched.createSchedule();
                            schedKeys.add(sched.getKey());
                            sched.setRevisionId(wf.getRevisionId());
                            Map<String, Schedule> schedMap = wf.getWfGroup().getScheduleMap();
                            String mapKey = sched.getName().toLowerCase();
                            // The first schedule under a given lower-cased name wins; later
                            // workflows in the group do not overwrite it, so its revision id stays
                            // that of the workflow that registered it first.
                            if (!schedMap.containsKey(mapKey)) {
                                schedMap.put(mapKey, sched);
                            }
                        }
                    }
                    wf.setLegacySchedules(schedKeys);
                }
                //If workflow, then lets grab its parameters one at a time and put them
                //in a hashtable of the workflow instance in which they belong TBD
                else if (node.getNodeName().equals("WORKFLOW"))
                {
                    createWorkflow(wf, node);
                }
                else if (node.getNodeName().equals("WORKFLOW_DEFINITION"))
                {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        for (int j = 0; j < attrs.getLength(); j++)
                        {
                            Node attr = attrs.item(j);
                            // As with JSON input, the mere presence of these attributes sets the
                            // flags, regardless of value.
                            if (attr.getNodeName().equals("ENCRYPTED_PASSWORDS"))
                                encryptedPasswords = true;
                            else if (attr.getNodeName().equals("ENCRYPTED_CRYPTOKEY"))
                                encryptedCryptoKey = true;
                            else if ("BUILD".equals(attr.getNodeName()))
                                wf.setBuildNumber(attr.getNodeValue());
                            else if ("LAST_MODIFIED_USER".equals(attr.getNodeName()))
                                wf.setLastModBy(attr.getNodeValue());
                            else if ("REVISION_ID".equals(attr.getNodeName()))
                                wf.setRevisionId(attr.getNodeValue());

                        }
                    }
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();

                        for (int i = 0; i < len; i++)
                        {
                            if (children.item(i).getNodeName().equals("SERVICE"))
                            {
                                Service svc = new Service();
                                NamedNodeMap svcAttrs = children.item(i).getAttributes();
                                for (int ii = 0; ii < svcAttrs.getLength(); ii++)
                                {

                                    if (svcAttrs.item(ii).getNodeName().equals("ENABLED"))
                                        svc.setEnabled(Boolean.valueOf(svcAttrs.item(ii).getFirstChild().getNodeValue()));
                                    else if (svcAttrs.item(ii).getNodeName().equals("NAME"))
                                        svc.setName(svcAttrs.item(ii).getFirstChild().getNodeValue());
                                    else if (svcAttrs.item(ii).getNodeName().equals("DESCRIPTION"))
                                        svc.setDescription(svcAttrs.item(ii).getFirstChild().getNodeValue());

                                    // Every SERVICE attribute ensures the workflow has a session,
                                    // even when the service itself is not attached.
                                    if (wf.getWfSession() == null)
                                        wf.setWfSession(new WFSession());

                                    // The service is handed to the workflow only after its last
                                    // attribute has been read, so name, description and enabled
                                    // flag are all set first; this also requires
                                    // hasServiceGetData() to be true, otherwise the parsed service
                                    // is dropped.
                                    if ( ii == svcAttrs.getLength() - 1 && wf.hasServiceGetData())
                                        wf.setService(svc);

                                }
                            }
                            loadDOMTree(wf, children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }

                }
                else
                {
                    NamedNodeMap attrs = node.getAttributes();
                    if (attrs.getLength() > 0)
                    {
                        //step 1: attribute values need URLDEcode
                        for (int j = 0; j < attrs.getLength(); j++)
                        {
                            Node attr = attrs.item(j);
                            String attribName = attr.getNodeName();
                            String attribValue = attr.getNodeValue();

                            // A decoding failure is logged and the raw value is kept; the decoded
                            // value itself stays local.
                            if (attribName.equals("DELIMITER")) {
                                try {
                                    attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
                                } catch (Exception e) {
                                    Log.debug(this.getClass(), "Exception decoding delimiter.");
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    //Now recurse through children.
                    NodeList children = node.getChildNodes();
                    if (children != null)
                    {
                        int len = children.getLength();
                        for (int i = 0; i < len; i++)
                        {
                            loadDOMTree(wf, children.item(i), node.getNodeName(), node.getNodeValue());
                        }
                    }

                }
                break;
            }
        }
    }

    private void loadFromJson(Workflow wf, JSONObject node) {
        if (node.has("WORKFLOW"))
        {
            //If workflow, then lets grab its parameters one at a time and put them
            //in a hashtable of the workflow instance in which they belong TBD
            createWorkflowFromJson(wf, node.optJSONObject("WORKFLOW"));

        } else if (node.has("WORKFLOW_DEFINITION")) {
            //todo: indexed or lambdas
            HashMap attrs = getAttribsFromJson((JSONObject)node.get("WORKFLOW_DEFINITION"));

            // Any presence of ENCRYPTED_PASSWORDS or ENCRYPTED_CRYPTOKEY sets the flag whatever
            // its value, and nothing here resets it to false.
            attrs.keySet().forEach((key) -> {

                if (key.equals("ENCRYPTED_PASSWORDS"))
                    encryptedPasswords = true;
                else if (key.equals("ENCRYPTED_CRYPTOKEY"))
                    encryptedCryptoKey = true;
                else if ("BUILD".equals(key))
                    wf.setBuildNumber(attrs.get(key).toString());
                else if ("LAST_MODIFIED_USER".equals(key))
                    wf.setLastModBy(attrs.get(key).toString());
                else if ("REVISION_ID".equals(key))
                    wf.setRevisionId(attrs.get(key).toString());
            });


            //now handle service
            JSONObject wfDef = node.getJSONObject("WORKFLOW_DEFINITION");

            // After the service is read, recursion continues into the definition object itself, so
            // a nested WORKFLOW key there is picked up by the first branch.
            if (wfDef != null)
            {
                    if (wfDef.has("SERVICE"))
                    {
                        Service svc = new Service();
                        HashMap svcAttrs = getAttribsFromJson((JSONObject)wfDef.get("SERVICE"));

                        Set ks = svcAttrs.keySet();
                        Iterator i = ks.iterator();
                        while(i.hasNext())
                        {
                            String key = (String)i.next();
                            // Service attribute values are cast to String, so a non-string JSON
                            // value such as a boolean fails here.
                            String value = (String)svcAttrs.get(key);

                            if (key.equals("ENABLED"))
                            {
                                svc.setEnabled(Boolean.valueOf(value));
                            }
                            else if (key.equals("NAME"))
                            {
                                svc.setName(value);
                            }
                            else if (key.equals("DESCRIPTION"))
                            {
                                svc.setDescription(value);
                            }

                        }
                        // Unlike the XML path, the JSON service is always attached, whatever
                        // hasServiceGetData() returns.
                        wf.setService(svc);
                    }

                    //now continue into children
                    loadFromJson(wf, wfDef);

            }

        }
        else
        {
            //todo: attribs in root?
            getAttribsFromJson(node);
        }
    }



    /** add attributes to element */
    public void addAttributes(Element element, HashMap attributes)
    {
        Set ks = attributes.keySet();
        Iterator i = ks.iterator();
        while (i.hasNext())
        {
            String key = (String) i.next();
            String value = (String) attributes.get(key);
            // Null or empty values are never written, so such keys are absent from the element.
            if (value != null && value.length() > 0)
            {
                //URL encode some values
                if (key.equals("DELIMITER") || key.equals("VALUE") || key.equals("CONNECTIONSTRING") || key.equals("POST_FTP_SCRIPT") || key.equals("PRE_FTP_SCRIPT") || key.equals("SSH_SCRIPT") ||
                        key.equals("SUBSTRING") || key.equals("VALUE") || key.equals("FILLCHAR") || key.equals("START_VALUE") || key.equals("SUB") || key.equals("REPLACE") || key.equals("MASK") ||
                        key.equals("PATTERN") || key.equals("RANGE_VALUES") || key.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || key.equals("SHOULD_ALLOW_BY_PASS") || key.equals("FIELD_NAMES") ||
                        key.equals("BODY") || key.equals("APP_DEFINED_HEADER_FIELDS") || key.equals("SYNC_GET_DATA_EOD_TERMINATOR") || key.equals("HTTP_CUSTOM_HEADER_FIELDS") || key.equals("FORM_DATA") || key.equals("EOD_TERMINATOR"))
                {
                    try
                    {
                        // These keys hold free text that may contain separators or markup; they
                        // are URL-encoded in UTF-8, and a delimiter of "," is written as "%2C".
                        value = java.net.URLEncoder.encode(value != null ? value : "", "UTF-8");
                    }
                    catch (Exception e)
                    {
                        Log.debug(this.getClass(), "Exception decoding " + key);
                        e.printStackTrace();
                    }
                }
                else if (key.equals("AZURE_ACCOUNT_KEY") || key.equals("PASSWORD") || key.equals("ENCRYPTION_PARAM1") || key.equals("ZIP_PASSWORD") || key.equals("KEYSTORE_PWD") ||
                        key.equals("PRIVATE_KEY_PWD"))
                {
                    // Password-like values are written encrypted through cryptPlug, which must be
                    // set before this is called.
                    if (value!= null && value.length() > 0) {  //encrypt
                        value = this.cryptPlug.encrypt(value, "CRYPT_KEY_PLACEHOLDER");
                    }
                } else if ("MAPNAME".equals(key) && "MAP_ERROR_STRING".equals(value)) {
                    // Old map name MAP_ERROR_STRING is rewritten to ERROR_STRING so both names
                    // load the same map.
                    value = "ERROR_STRING";  //support new and old ERROR_STRING
                } else if ("ENCODING".equals(key) && "DEFAULT_ENCODING".equals(value)) {
                    // the default encoding is not written out
                    continue;
                }

                element.setAttribute(key, value);
            }
        }
    }





}
