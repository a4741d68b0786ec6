package com.norsalor.bridgegate;

import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable {

    private Crypt cryptPlug;
    private boolean debugJsonStruct = false;
    public int maxUserData = 2000;

    /**
     * Every ARG element whose ARGTYPE is not exactly "IN" goes to the outbound list. This includes
     * elements with a missing ARGTYPE. Other element names and non-element nodes are ignored.
     */
    public void fillFieldLists(Node jN, ArrayList inFieldList, ArrayList outFieldList) {

        NodeList arrSteps = jN.getChildNodes();
        for (int k = 0; k < arrSteps.getLength(); k++) {
            Node currNode = arrSteps.item(k);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String sNode = currNode.getNodeName();
                currNode.getAttributes();
                if (sNode.equals("ARG")) {
                    HashMap argAttribs = getAttribs(currNode);
                    String argType = (String) argAttribs.get("ARGTYPE");
                    if (argType != null && argType.equals("IN")) {
                        inFieldList.add(new Field(argAttribs));
                    } else {
                        outFieldList.add(new Field(argAttribs));
                    }
                }
            }
        }
    }

    /**
     * Same split as the DOM version. A null or empty array leaves both lists unchanged.
     */
    public void fillFieldLists(JSONArray argsArr, ArrayList<Field> inFieldList, ArrayList<Field> outFieldList) {
        if (null != argsArr && !argsArr.isEmpty()) {
            for (int j = 0; j < argsArr.length(); j++) {

                JSONObject curArgJson = argsArr.getJSONObject(j);
                HashMap<String, String> attribs = getAttribsFromJson(curArgJson);

                String argType = attribs.get("ARGTYPE");
                if (argType != null && argType.equals("IN")) {
                    inFieldList.add(new Field(attribs));
                } else {
                    outFieldList.add(new Field(attribs));
                }
            }
        }
    }

    /**
     * Every element child becomes a field. A missing TRF_FIELD_NAME or TRF_ID is stored as the
     * string "null", because of the string concatenation.
     */
    public TrackingReportFieldList fillTrackingReportFieldList(Node se) {

        TrackingReportFieldList trackingReportFields = new TrackingReportFieldList();

        NodeList nl = se.getChildNodes();
        for (int j = 0; j < nl.getLength(); j++) {
            Node nxt = nl.item(j);
            if (nxt.getNodeType() == Node.ELEMENT_NODE) {
                HashMap fieldMap = getAttribs(nxt);
                TrackingReportField trf = new TrackingReportField();
                trf.setField(new Field(fieldMap));
                trf.setFieldMap(fieldMap);
                trf.setFieldName("" + fieldMap.get("TRF_FIELD_NAME"));
                trf.setId("" + fieldMap.get("TRF_ID"));
                trackingReportFields.add(trf);
            }
        }
        return trackingReportFields;
    }

    /**
     * Unlike the DOM version, missing names and ids stay null here. A missing TRACKING_REPORT_KEY
     * array, or entries that are not objects, are skipped, which yields an empty or shorter list.
     */
    public TrackingReportFieldList fillTrackingReportFieldListFromJson(JSONObject jsonRoot) {
        TrackingReportFieldList trackingReportFields = new TrackingReportFieldList();

        JSONArray nodes = jsonRoot.optJSONArray("TRACKING_REPORT_KEY");
        if (nodes != null) {
            for (int j = 0; j < nodes.length(); j++) {
                JSONObject currNode = nodes.optJSONObject(j);
                if (currNode != null) {
                    HashMap<String, String> fieldMap = getAttribsFromJson(currNode);
                    TrackingReportField trf = new TrackingReportField();
                    trf.setField(new Field(fieldMap));
                    trf.setFieldMap(fieldMap);
                    trf.setFieldName(fieldMap.get("TRF_FIELD_NAME"));
                    trf.setId(fieldMap.get("TRF_ID"));
                    trackingReportFields.add(trf);
                }
            }
        }

        return trackingReportFields;
    }

    /**
     * Inbound ARGs are appended before outbound ones, so the saved order matches the two lists.
     * Entries that are not Field are skipped. CLASS and PATH are written only when they are
     * non-null.
     */
    public void savePlugin(Element adapterElement, Plugin plugin, Document doc) {
        Element se;
        se = doc.createElement("PLUGIN");

        if (plugin.getClassName() != null) {
            se.setAttribute("CLASS", plugin.getClassName());
        }
        if (plugin.getPluginPath() != null) {
            se.setAttribute("PATH", plugin.getPluginPath());
        }
        if (plugin.getInboundFieldList() != null) {
            ArrayList fldList = plugin.getInboundFieldList();
            Iterator li = fldList.iterator();
            while (li.hasNext()) {
                Object obj = li.next();
                if (obj instanceof Field) {
                    Field fld = (Field) obj;
                    Element argElement = doc.createElement("ARG");
                    addAttributes(argElement, fld.getTemplateAttribs());
                    se.appendChild(argElement);
                }
            }
        }
        if (plugin.getOutboundFieldList() != null) {
            ArrayList fldList = plugin.getOutboundFieldList();
            Iterator li = fldList.iterator();
            while (li.hasNext()) {
                Object obj = li.next();
                if (obj instanceof Field) {
                    Field fld = (Field) obj;
                    Element argElement = doc.createElement("ARG");
                    addAttributes(argElement, fld.getTemplateAttribs());
                    se.appendChild(argElement);
                }
            }
        }
        adapterElement.appendChild(se);
    }

    /**
     * The TRADING_PARTNER_LOOKUP element is appended even when it has no keys, including when tpi
     * is null.
     */
    public void saveTradingPartnerItem(Element adapterElement, TradingPartnerItem tpi, Document doc) {
        Element se = doc.createElement("TRADING_PARTNER_LOOKUP");

        if (tpi != null && tpi.getTemplateAttribs().size() > 0 && null != tpi.getTpLookUpFields() && tpi.getTpLookUpFields().size() > 0) {
            for (Field tpField : tpi.getTpLookUpFields()) {
                Element dataItem = doc.createElement("TRADING_PARTNER_KEY");
                addAttributes(dataItem, tpField.getTemplateAttribs());
                se.appendChild(dataItem);
            }

        }

        adapterElement.appendChild(se);
    }

    public void saveTrackingReportItem(Element wgElement, com.norsalor.bridgegate.workflow.TrackingReportItem tri,
            Document doc) {
        Element se = doc.createElement("TRACKING_REPORT_ITEM");
        se.setAttribute("NAME", tri.getName());
        se.setAttribute("TRI_STMT_TYPE", tri.getStatementType());
        se.setAttribute("TRI_RPT_NAME", tri.getReportName());
        se.setAttribute("ON_STATEMENT_ERROR_FLIP", tri.isStatementInsertUpdateOnError() + "");
        se.setAttribute("UNIQUE", tri.isUnique() + "");

        // Keys are written only when the item's own field has template attributes and the list is
        // non-empty. TRF_ID and TRF_FIELD_NAME are set after the template attributes, so they
        // override any same-named attributes.
        if (tri != null && tri.getField().getTemplateAttribs().size() > 0 && null != tri.getTrackingReportFieldList() && tri.getTrackingReportFieldList().size() > 0) {
            for (TrackingReportField trf : tri.getTrackingReportFieldList()) {
                Element dataItem = doc.createElement("TRACKING_REPORT_KEY");
                addAttributes(dataItem, trf.getField().getTemplateAttribs());
                dataItem.setAttribute("TRF_ID", trf.getId());
                dataItem.setAttribute("TRF_FIELD_NAME", trf.getFieldName());
                se.appendChild(dataItem);
            }
        }

        wgElement.appendChild(se);
    }

    /**
     * One VARIABLE element is written per entry, in list order. Each entry must be a Variable, or
     * the cast throws.
     */
    public void saveVariableActions(Element wgElement, VariableList varList, Document doc) {

        Iterator li = varList.iterator();
        while (li.hasNext()) {
            Variable var = (Variable) li.next();
            HashMap fieldMap = var.getFieldMap();

            Element dataItem = doc.createElement("VARIABLE");

            addAttributes(dataItem, fieldMap);

            wgElement.appendChild(dataItem);
        }
    }

    /**
     * Copies only String values from the map onto the element. Any value of another type is
     * skipped, and that key gets no attribute.
     */
    public Element fillElementAttribs(HashMap adapterMap, Element la) {

        Set s = adapterMap.keySet();
        Iterator i = s.iterator();

        while (i.hasNext()) {

            String curKey = (String) i.next();
            Object val = adapterMap.get(curKey);
            if (val instanceof String) {

                String sVal = (String) val;

                // These keys hold free text (scripts, patterns, delimiters, bodies, header lists),
                // so they are URL-encoded as UTF-8. A null value becomes an empty string. If
                // encoding throws, the exception is logged and the raw value is written.
                if (curKey.equals("DELIMITER") || curKey.equals("VALUE")
                        || curKey.equals("CONNECTIONSTRING")
                        || curKey.equals("POST_FTP_SCRIPT")
                        || curKey.equals("PRE_FTP_SCRIPT")
                        || curKey.equals("SSH_SCRIPT")
                        || curKey.equals("SUBSTRING")
                        || curKey.equals("VALUE") || curKey.equals("FILLCHAR")
                        || curKey.equals("START_VALUE") || curKey.equals("SUB")
                        || curKey.equals("REPLACE") || curKey.equals("MASK")
                        || curKey.equals("PATTERN") || curKey.equals("RANGE_VALUES")
                        || curKey.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || curKey.equals("SHOULD_ALLOW_BY_PASS")
                        || curKey.equals("FIELD_NAMES")
                        || curKey.equals("BODY")
                        || curKey.equals("APP_DEFINED_HEADER_FIELDS")
                        || curKey.equals("SYNC_GET_DATA_EOD_TERMINATOR")
                        || curKey.equals("HTTP_CUSTOM_HEADER_FIELDS")
                        || curKey.equals("FORM_DATA")
                        || curKey.equals("EOD_TERMINATOR")
                ) {
                    try {
                        sVal = URLEncoder.encode(sVal != null ? sVal : "", "UTF-8");
                    } catch (Exception e) {
                        Log.debug(this.getClass(), "Exception decoding " + curKey + ": " + sVal);
                        e.printStackTrace();
                    }
                } else if (curKey.equals("AZURE_ACCOUNT_KEY") ||
                        curKey.equals("PASSWORD") ||
                        curKey.equals("ENCRYPTION_PARAM1") ||
                        curKey.equals("ZIP_PASSWORD") ||
                        curKey.equals("KEYSTORE_PWD") ||
                        curKey.equals("PRIVATE_KEY_PWD")) {
                    if (sVal != null && sVal.length() > 0) {
                        sVal = cryptPlug.encrypt(sVal, "ENCRYPTION_KEY_PLACEHOLDER");
                    }
                } else if ("MAPNAME".equals(curKey) && "MAP_ERROR_STRING".equals(sVal)) {
                    sVal = "ERROR_STRING";
                }

                la.setAttribute(curKey, sVal);
            }

        }
        return la;
    }

    /**
     * Empty NAME and DESCRIPTION values are omitted. ENABLED is always written, as "TRUE" or
     * "FALSE".
     */
    private void saveService(List schedList, Document doc, Element ids_e) {

        if (schedList != null && !schedList.isEmpty()) {
            Iterator si = schedList.iterator();

            while (si.hasNext()) {

                Service sch = (Service) si.next();

                Element sch_e = doc.createElement("SERVICE");

                if (sch.getName() != null && sch.getName().length() != 0) {
                    sch_e.setAttribute("NAME", sch.getName());
                }

                if (sch.getDescription() != null && sch.getDescription().length() != 0) {
                    sch_e.setAttribute("DESCRIPTION", sch.getDescription());
                }

                if (sch.isEnabled()) {
                    sch_e.setAttribute("ENABLED", "TRUE");
                } else {
                    sch_e.setAttribute("ENABLED", "FALSE");
                }
                ids_e.appendChild(sch_e);
            }
        }
    }

    /**
     * Null comments encode to "". On an encoding exception the result is also "", and the
     * exception is logged.
     */
    private String encodeComments(String comments) {
        String sComments = "";

        try {

            sComments = comments != null
                    ? URLEncoder.encode(comments, "UTF-8") : "";
        } catch (Exception e) {
            Log.debug(this.getClass(), "Exception encoding Comments: " + comments);
            e.printStackTrace();
        }

        return sComments;
    }

    /**
     * Returns the decoded value of the first text child only. Non-text children are skipped, and
     * the loop breaks after the first text node even if decoding failed. When there is no text
     * child, the result is "".
     */
    private String decodeComments(NodeList wfComments) {

        String sComments = "";
        int j = 0;
        while (j < wfComments.getLength()) {
            Node nW = wfComments.item(j);
            if (nW.getNodeType() != Node.TEXT_NODE) {
                ++j;
                continue;
            }

            try {
                sComments = URLDecoder.decode((nW.getNodeValue() != null
                        ? nW.getNodeValue() : ""), "UTF-8");
            } catch (Exception e) {
                Log.debug(this.getClass(), "Exception decoding Comments: "
                        + nW.getNodeValue());
                e.printStackTrace();
            }

            break;
        }
        return sComments;
    }

    /**
     * Null is decoded as "". If decoding throws, for example on a malformed "%" sequence, the raw
     * input is returned.
     */
    private String decodeComments(String wfComments) {

        String sComments = "";
        try {
            sComments = URLDecoder.decode((wfComments != null ? wfComments : ""), "UTF-8");
        } catch (Exception e) {
            sComments = wfComments;
        }

        return sComments;
    }

    public String getTemplate(String user, String wfGroup, boolean debugJsonStruct2, String wfname, String wfgroup, String account) throws Exception {

        this.debugJsonStruct = debugJsonStruct2;
        String templateFile = wfGroup;
        // A bare group name gets ".json" appended. For example, "orders" becomes "orders.json",
        // while "orders.xml" is kept as is.
        if (!templateFile.endsWith(".json") && !templateFile.endsWith(".xml")) {
            //format supposed to be .json or .xml but it is just wfgroup name, doesn't really matter
            templateFile = templateFile + ".json";
        }
        
        // try the user's space first
        String userAccountsDir = BridgeGateController.getInstance().getUserRootDir(user) 
                + File.separator + "accounts" + File.separator;
        File f = new File(userAccountsDir + templateFile);
        
        // The template is read from the user's space only when the file stays inside that accounts
        // directory and is a readable regular file. If the read fails, the error is logged and the
        // search falls through to the account directory instead of failing the call.
        if (f != null && isInsideDir(userAccountsDir, f) && f.exists() && f.canRead() && f.isFile()) {
            try {
                String json = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
                return json;
            } catch (Exception fe) {
                Log.exception(this.getClass(), fe);
            }
        }

        // then the account directory, JSON templates only
        String accountDir = BridgeGateController.getInstance().getAccountRootDir() 
                + File.separator;
        File accountFile = new File(accountDir + templateFile);
        // Second source: the account root. Here a name ending in ".xml" passes the file checks but
        // is never returned. Such a name always falls through to building the template from the
        // loaded workflow.
        if (accountFile != null && isInsideDir(accountDir, accountFile) && accountFile.exists() && accountFile.canRead() && accountFile.isFile()) {
            if (!templateFile.endsWith(".xml")) {
                try {
                    String json = FileUtils.readFileToString(accountFile, StandardCharsets.UTF_8);
                    return json;
                } catch (Exception fe) {
                    Log.exception(this.getClass(), fe);
                }
            }
        }

        // Reloads the workflow group map before the lookup, so that the workflow is found in its
        // current state when neither template file could be read.
        BridgeGateController.getInstance().loadWfGroupMap();

        //Find the workflow
        Workflow wf = BridgeGateController.getInstance().getWorkflowByName(account, wfgroup, wfname);


        // Builds the JSON with a separate instance whose size argument is maxUserData times 1024.
        // With the default of 2000, that is 2048000.
        WorkFlowTemplateMaintenance savePlugin = new WorkFlowTemplateMaintenance(maxUserData * 1024);

        String doc = savePlugin.getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
        if (doc == null) return null;

        return doc;
    }

    /**
     * Resolves both paths to canonical form, so ".." segments and symbolic links are followed
     * before comparing. A separator is appended to the base so that a sibling such as "accounts2"
     * does not match the prefix "accounts". For example, base "/u/accounts" becomes
     * "/u/accounts/", and "/u/accounts/../x.json" resolves to "/u/x.json", which fails the check.
     */
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * The JSON counterpart of fillElementAttribs returns a new map and leaves the argument
     * unchanged. Keys whose value is null or empty are dropped entirely. Text keys are
     * URL-encoded, and password and key values are encrypted. If encoding fails, the key is
     * omitted rather than copied raw.
     */
    private HashMap<String, String> prepareAdapterMapForJson(HashMap<String, String> adapterDataArg) {
        HashMap<String, String> finalJsonAdapterMap = new HashMap<>();
        
        if(null != adapterDataArg && !adapterDataArg.isEmpty()){

            adapterDataArg.forEach((curKey, sVal)->{
  
                if(null == sVal || sVal.isEmpty()) return;

                if (curKey.equals("DELIMITER") || curKey.equals("VALUE")
                        || curKey.equals("CONNECTIONSTRING")
                        || curKey.equals("POST_FTP_SCRIPT")
                        || curKey.equals("PRE_FTP_SCRIPT")
                        || curKey.equals("SSH_SCRIPT")
                        || curKey.equals("SUBSTRING")
                        || curKey.equals("VALUE") || curKey.equals("FILLCHAR")
                        || curKey.equals("START_VALUE") || curKey.equals("SUB")
                        || curKey.equals("REPLACE") || curKey.equals("MASK")
                        || curKey.equals("PATTERN") || curKey.equals("RANGE_VALUES")
                        || curKey.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || curKey.equals("SHOULD_ALLOW_BY_PASS")
                        || curKey.equals("FIELD_NAMES")
                        || curKey.equals("BODY")
                        || curKey.equals("APP_DEFINED_HEADER_FIELDS")
                        || curKey.equals("SYNC_GET_DATA_EOD_TERMINATOR")
                        || curKey.equals("HTTP_CUSTOM_HEADER_FIELDS")
                        || curKey.equals("EOD_TERMINATOR")
                ) {
                    try {
                        sVal = URLEncoder.encode(sVal != null ? sVal : "", "UTF-8");
                        finalJsonAdapterMap.put(curKey, sVal);
                    } catch (Exception e) {
                        Log.debug(this.getClass(), "Exception decoding " + curKey + ": " + sVal);
                        e.printStackTrace();
                    }
                } else if (curKey.equals("AZURE_ACCOUNT_KEY") ||
                        curKey.equals("PASSWORD") ||
                        curKey.equals("ENCRYPTION_PARAM1") ||
                        curKey.equals("ZIP_PASSWORD") ||
                        curKey.equals("KEYSTORE_PWD") ||
                        curKey.equals("PRIVATE_KEY_PWD")) 
                {
                    finalJsonAdapterMap.put(curKey, cryptPlug.encrypt(sVal, "ENCRYPTION_KEY_PLACEHOLDER"));
                }else{
                    finalJsonAdapterMap.put(curKey, sVal);
                }
            });
        }
        return finalJsonAdapterMap;
    }

    /**
     * If the input does not parse or sorting fails, the error is logged and the input string is
     * returned unchanged.
     */
    public String sortWorkflowItemAttributes(String workflowItemJson) {
        try {
            JSONObject workflowJson = new JSONObject(workflowItemJson);
            JSONObject sortedWorkflowJson = sortJSONObjectRecursively(workflowJson);
            return sortedWorkflowJson.toString();
        } catch (Exception e) {
            Log.error(this.getClass(), "Error sorting workflow attributes", e);
            return workflowItemJson;
        }
    }

    private JSONObject sortJSONObjectRecursively(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject sortedObject = new JSONObject();
        List<String> keys = new ArrayList<>();

        // Get all keys and sort them alphabetically
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        // The order is case-insensitive, so "abc" and "ABD" sort together. Note that JSONObject
        // does not guarantee key order on output.
        keys.sort(String.CASE_INSENSITIVE_ORDER);

        // Process each key
        for (String key : keys) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                // Recursively sort nested JSONObject
                JSONObject sortedNestedObject = sortJSONObjectRecursively((JSONObject) value);
                sortedObject.put(key, sortedNestedObject);
            } else if (value instanceof JSONArray) {
                // Recursively sort JSONArray
                JSONArray sortedArray = sortJSONArrayRecursively((JSONArray) value);
                sortedObject.put(key, sortedArray);
            } else {
                // If the value is neither a JSONObject nor a JSONArray, just add it directly
                sortedObject.put(key, value);
            }
        }

        return sortedObject;
    }

    /**
     * Element order in arrays is preserved. Only objects nested inside the array have their keys
     * sorted.
     */
    private JSONArray sortJSONArrayRecursively(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        JSONArray sortedArray = new JSONArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object element = jsonArray.get(i);

            if (element instanceof JSONObject) {
                // Recursively sort JSONObject
                JSONObject sortedObject = sortJSONObjectRecursively((JSONObject) element);
                sortedArray.put(sortedObject);
            } else if (element instanceof JSONArray) {
                // Recursively sort nested JSONArray
                JSONArray sortedNestedArray = sortJSONArrayRecursively((JSONArray) element);
                sortedArray.put(sortedNestedArray);
            } else {
                // If the element is neither a JSONObject nor a JSONArray, just add it directly
                sortedArray.put(element);
            }
        }

        return sortedArray;
    }    

    /**
     * Sorts top-level keys only. Nested values are copied as they are, and the LinkedHashMap keeps
     * the sorted order.
     */
    public LinkedHashMap<String, Object> sortJSONObject(JSONObject jsonObject) {
        List<String> keys = new ArrayList<>();

        // Get all keys and sort them alphabetically
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
        keys.sort(String.CASE_INSENSITIVE_ORDER);

        // Create a new LinkedHashMap to maintain the order of insertion
        LinkedHashMap<String, Object> sortedJsonObject = new LinkedHashMap<>();

        // Put each key-value pair in the sorted JSONObject
        for (String key : keys) {
            Object value = jsonObject.get(key);
            sortedJsonObject.put(key, value);
        }

        return sortedJsonObject;
    }    
}
