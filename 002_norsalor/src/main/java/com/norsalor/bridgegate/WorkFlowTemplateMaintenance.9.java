package com.norsalor.bridgegate;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Converts workflow templates between the in-memory model, the WORKFLOW_DEFINITION XML form and
 * JSON fragments. getTemplateXML stores the group in wfGroup, so one instance should not build two
 * templates at the same time.
 */
public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable {
   private WorkflowGroup wfGroup;
    public XMLParserUtil xmlParserUtil;

    public String pluginToJSON(Plugin plugin) {
        StringBuilder json = new StringBuilder();
          if (plugin.getClassName() != null)
              json.append(jsonName("CLASS", plugin.getClassName()));
          if (plugin.getPluginPath() != null) {
              json.append(", ");
              json.append(jsonName("PATH", plugin.getPluginPath()));
          }
        // The placeholder name UNNAMED and blank names are left out, so a plugin that has never
        // been named round-trips without a NAME key.
        if (plugin.getName() != null && !plugin.getName().trim().isEmpty() && !"UNNAMED".equals(plugin.getName())) {
            json.append(", ");
            json.append(jsonName("NAME", plugin.getName()));
        }
        if (plugin.getDescription() != null) {
            json.append(", ");
            json.append(jsonName("DESCRIPTION", plugin.getDescription()));
        }
        if (plugin.getInboundFieldList() != null && !plugin.getInboundFieldList().isEmpty()) {
            json.append(", \"IN_ARG\": [");
            boolean firstField = true;
            for (Object obj : plugin.getInboundFieldList()) {
                // Entries that are not Field objects are skipped, and firstField only changes on a
                // written entry, so skipped items never leave a stray comma.
                if (obj instanceof Field field) {
                    if (!firstField)
                        json.append(",");
                    firstField = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(field.getTemplateAttribs()), true));
                }
            }
            json.append("]");
        }
        if (plugin.getOutboundFieldList() != null && !plugin.getOutboundFieldList().isEmpty()) {
            json.append(", \"OUT_ARG\": [");
            boolean firstField = true;
            for (Object obj : plugin.getOutboundFieldList()) {
                if (obj instanceof Field field) {
                    if (!firstField)
                        json.append(",");
                    firstField = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(field.getTemplateAttribs()), true));
                }
            }
            json.append("]");
        }
        // The output never gets an opening brace here, only this closing one, so the caller must
        // supply the "{". When CLASS is null but PATH is set, the text starts with ", ", which the
        // caller must also accept.
        json.append("}");
        return json.toString();
    }
    /**
     * Builds the JSON status for a data file. Encrypted and compressed extensions are checked by
     * name before any content is read, so such files are never passed to FormatIdentification.
     */
    private String getJSONFileResult(String filename,String result_msg,String datType, String del) {
        StringBuilder json = new StringBuilder();
        try {
            try {
                File f = new File(filename);
                // The suffix test is case-insensitive and has no dot, so any name ending in these
                // letters counts, for example "backupgpg".
                if (filename.toUpperCase().endsWith("PGP") || filename.toUpperCase().endsWith("GPG")) {
                    result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_ENCRYPTED");
                } else {
                    if (filename.toUpperCase().endsWith("ZIP") || filename.toUpperCase().endsWith("JAR") || filename.toUpperCase().endsWith("TAR")) {
                        result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_COMPRESSED");
                    } else {
                        FormatDescription fd = FormatIdentification.identify(f);
                        // A data type given by the caller wins over the detected one. Only a null
                        // or empty value is replaced by the format's short name.
                        if (fd != null && (datType == null || datType.length() == 0)) {
                            datType = fd.getShortName();
                        }
                        if (fd != null && fd.isBinary()) {
                            result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES");
                        }
                    }
                }
            } catch (Exception ee) {
                Log.error(this.getClass(), "Error reading meta data from file ", ee);
            }
            json.append("{");
            json.append(jsonName("result_msg", result_msg));
            json.append(",");
            json.append(jsonName("data_type", datType));
            json.append(",");
            json.append(jsonName("delimiter", del));
            json.append(",");
            // Backslashes become forward slashes so the location reads the same on every platform,
            // for example "C:\in\a.txt" becomes "C:/in/a.txt".
            json.append(jsonName("result_location", TextUtil.replaceString(filename,"\\","/")));
            json.append("}");
        }catch(Exception e){
            Log.exception(this.getClass(),e);
        }
        return json.toString();
    }

    /**
     * Serializes a whole workflow to XML text. The result is null when any step throws, so callers
     * must check for null rather than catch an exception.
     */
    public String getTemplateXML(WorkflowGroup cGroup, Workflow wf) {
        wfGroup = cGroup;
        StringBuffer req = new StringBuffer();
        try {
            Document doc;
            // The Xerces document class is loaded by name at run time. If it is not on the
            // classpath, this throws and the method returns null.
            doc = (Document)Class.forName("org.apache.xerces.dom.DocumentImpl").getConstructor().newInstance();
            Element root = doc.createElement("WORKFLOW_DEFINITION");
            root.setAttribute("BUILD", Version.getBuild());
            root.setAttribute("VERSION", Version.getVersion());
            // These flags record that password and crypto key attributes are written in encrypted
            // form. A loader reads them to decide whether to decrypt.
            root.setAttribute("ENCRYPTED_PASSWORDS", "TRUE");
            root.setAttribute("ENCRYPTED_CRYPTOKEY", "TRUE");
            root.setAttribute("REVISION_ID", wf.getRevisionId());
            root.setAttribute("LAST_MODIFIED_USER", wf.getLastModBy());
            Element wfElement = doc.createElement("WORKFLOW");
            wfElement.setAttribute("ID", wf.getId());
            wfElement.setAttribute("NAME", wf.getName());
            wfElement.setAttribute("MAX_THREADS", wf.getMaxThreads() + "");
            wfElement.setAttribute("MAX_CONCURRENT_WF_THREADS", wf.getMaxConcurrentWorkflowThreads() + "");
            wfElement.setAttribute("PROCESS_ONLY_ONCE", wf.isProcessOnlyOnce() + "");
            wfElement.setAttribute("PRIORITY", wf.getPriority() + "");
            wfElement.setAttribute("ARCHIVE_TRANSACTION_FILES", wf.archiveTransactionData() + "");
            // a logging level of 3 is reset to 0 before it is saved
            if (wf.getLoggingLevel() == 3)
                wf.setLoggingLevel(0);
            wfElement.setAttribute("TRANSACTION_LOGGING_LEVEL", wf.getLoggingLevel() + "");
            // Booleans are upper-cased, giving "TRUE" or "FALSE", to match the ISGLOBAL style.
            // MAX_THREADS and PROCESS_ONLY_ONCE above keep Java's lower-case text.
            wfElement.setAttribute("BAM_LOG_ENABLED", (wf.isLogAdapterDetailsForBAM() + "").toUpperCase());
            wfElement.setAttribute("WORKFLOW_STATE", wf.getWorkflowState() + "");
            wfElement.setAttribute("HIGH_VOL_MAX_TRANS", wf.getHighVolumeTransactionMax() + "");
            wfElement.setAttribute("BYPASS_INCOMPLETE_WF_MANAGER", (wf.isBypassIncompleteWorkflowManager() + "").toUpperCase());
            wfElement.setAttribute("FORCE_LARGE_XLATE_OPTION", (wf.isForceLargeTranslateOption() + "").toUpperCase());


            if (wf.getComments() != null && wf.getComments().length() > 0) {
                Element wfComments = doc.createElement("COMMENTS");
                // Comments are encoded before they go into the text node, so a reader must decode
                // them the same way.
                String comments = encodeComments(wf.getComments());
                Text textNode = doc.createTextNode(comments);
                wfComments.appendChild(textNode);
                wfElement.appendChild(wfComments);
            }
            saveItemList(doc, wfElement, wf.getItemList(), "WF_ITEM");


            Element errorListElement = doc.createElement("ERROR_HANDLER_LIST");
            // Every value in the error handler map must be an OutboundTemplate, or the cast throws
            // and the whole save returns null.
            Iterator itr = wf.getErrorHandlerMap().values().iterator();
            while (itr.hasNext()) {
                OutboundTemplate ot = (OutboundTemplate) itr.next();
                Element otElement = doc.createElement("OUTBOUND");
                addAttributes(otElement, ot.getAdapterAttributeMap());
                errorListElement.appendChild(otElement);
                saveArgFieldList(ot.getInboundFieldList(), doc, otElement);
                // Inbound ARG elements are written before outbound ones under the same OUTBOUND
                // element with no separator, so a reader can only split them by the ARG
                // attributes.
                saveArgFieldList(ot.getOutboundFieldList(), doc, otElement);
            }
            wfElement.appendChild(errorListElement);


            root.appendChild(wfElement);

            List<Service> schedList = null;
            Service rtp = wf.getService();
            // Only the workflow's single service is saved. It is wrapped in a one-element list
            // because saveService takes a list, and no SERVICE output is written when there is
            // none.
            if (rtp != null) {
                schedList = Arrays.asList(new Service[] {rtp});
            }
            if (schedList != null && schedList.size() > 0) {
                saveService(schedList, doc, root);
            }
            doc.appendChild(root);
            xmlParserUtil = new XMLParserUtil();
            xmlParserUtil.printDOMTree(doc, req, "Doc", true, true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exception(this.getClass(), e);
            return null;
        }
        return req.toString();
    }


    /**
     * Walks the items recursively. Loops nest as LOOP_ITEM, and branches nest as IF_ITEM and then
     * ELSE_ITEM, so the element name tells a reader which branch a child belongs to. The item list
     * must not be null, and each element must be an IWorkflowItem.
     */
    public void saveItemList(Document doc, Element parentElement, ArrayList itemList, String elementName) throws Exception {
        Iterator itr = itemList.iterator();
        while (itr.hasNext()) {
            IWorkflowItem wfItem = (IWorkflowItem) itr.next();
            Element itemElement = doc.createElement(elementName);
            fillElementAttribs(wfItem.getTemplateAttribs(), itemElement);

            if (wfItem.getComments() != null && wfItem.getComments().length() > 0) {
                Element itemComments = doc.createElement("COMMENTS");
                String comments = encodeComments(wfItem.getComments());
                Text textNode = doc.createTextNode(comments);
                itemComments.appendChild(textNode);
                itemElement.appendChild(itemComments);
            }
            // getConditionList must not return null for any item.
            if (wfItem.getConditionList().size() > 0)
                saveConditions(doc, itemElement, wfItem.getConditionList(), null);


            // The instanceof chain stops at the first match, so a subtype must be tested before
            // its supertype. Moving ItemList above LoopItem, for example, would change how loops
            // are saved if LoopItem extends ItemList.
            if (wfItem instanceof GetData) {
                HashMap inboundMap = ((GetData) wfItem).getAdapterAttribMap();
                Element inboundElement = doc.createElement("INBOUND");
                fillElementAttribs(inboundMap, inboundElement);
                saveArgFieldList(((GetData) wfItem).getInboundFieldList(), doc, inboundElement);
                saveArgFieldList(((GetData) wfItem).getOutboundFieldList(), doc, inboundElement);
                // Operations are written after both ARG lists, inside the same INBOUND element.
                saveWsOperationList(inboundMap, doc, inboundElement);
                itemElement.appendChild(inboundElement);

            } else if (wfItem instanceof Translate) {
                saveConditionalTemplates(doc, wfItem.getCondTemplateList(), itemElement);
            } else if (wfItem instanceof SendData) {
                SendData sendData = (SendData) wfItem;
                // The SYNC_RESPONSE element is written only when a sync workflow id is set. The
                // name is copied as it is, even when it is null.
                if (sendData.getSyncWfId() != null) {
                    Element syncElement = doc.createElement("SYNC_RESPONSE");
                    syncElement.setAttribute("SYNC_WF_ID", sendData.getSyncWfId());
                    syncElement.setAttribute("SYNC_WF_NAME", sendData.getSyncWfName());
                    itemElement.appendChild(syncElement);

                }

                if (sendData.getOutboundTemplate() != null) {
                    Element otElement = doc.createElement("OUTBOUND");
                    OutboundTemplate ot = sendData.getOutboundTemplate();
                    addAttributes(otElement, ot.getAdapterAttributeMap());
                    saveArgFieldList(ot.getInboundFieldList(), doc, otElement);
                    saveArgFieldList(ot.getOutboundFieldList(), doc, otElement);

                    itemElement.appendChild(otElement);
                }
            } else  if ( wfItem instanceof ActionItem) {
                ActionItem action = (ActionItem) wfItem;
                this.saveActionItem(itemElement, action, doc);
            } else if ( wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
                com.norsalor.bridgegate.workflow.CommentItem comment = (com.norsalor.bridgegate.workflow.CommentItem) wfItem;
                this.saveCommentItem(itemElement, comment, doc);
            } else if ( wfItem instanceof CallPlugin) {
                Plugin plugin = ((CallPlugin)wfItem).getPlugin();
                this.savePlugin(itemElement, plugin, doc);
            } else if (wfItem instanceof LoopItem) {
                saveItemList(doc, itemElement, wfItem.getItemList(), "LOOP_ITEM");
            } else if (wfItem instanceof ItemList) {
                saveItemList(doc, itemElement, wfItem.getItemList(), "IF_ITEM");
                saveItemList(doc, itemElement, ((ItemList) wfItem).getElseItemList(), "ELSE_ITEM");
                // ELSE_NAME is set after the branches are appended. Attribute order does not
                // matter in XML, so this has no effect on the output.
                itemElement.setAttribute("ELSE_NAME", ((ItemList) wfItem).getElseName());
            } else if (wfItem instanceof VariableItem) {
                VariableList varList = ((VariableItem) wfItem).getVariableList();
                itemElement.setAttribute("ISGLOBAL", ((VariableItem)wfItem).isGlobal()?"TRUE":"FALSE");
                this.saveVariableActions(itemElement, varList, doc);
            } else if (wfItem instanceof TradingPartnerItem) {
                TradingPartnerItem tpi = (TradingPartnerItem) wfItem;
                this.saveTradingPartnerItem(itemElement, tpi, doc);
            } else if (wfItem instanceof com.norsalor.bridgegate.workflow.TrackingReportItem) {
                com.norsalor.bridgegate.workflow.TrackingReportItem tri = (com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem;
                this.saveTrackingReportItem(itemElement, tri, doc);

            }
            // Error conditions are appended after the type-specific children. The item is attached
            // to its parent only once it is complete.
            Iterator ecItr = wfItem.getErrorConditions().iterator();
            while (ecItr.hasNext()) {
                ErrorCondition ec = (ErrorCondition) ecItr.next();
                Element errCondElement = doc.createElement("ERROR_CONDITION");
                errCondElement.setAttribute("ERROR_HANDLER_ID", ec.getErrorHandlerId());
                errCondElement.setAttribute("ERROR_HANDLER_NAME", ec.getErrorHandlerName());
                saveConditions(doc, errCondElement, ec.getConditionList(), null);
                itemElement.appendChild(errCondElement);
            }

            parentElement.appendChild(itemElement);
        }
    }

    private void saveActionItem(Element itemElement, ActionItem action, Document doc) {
    }

    private void saveCommentItem(Element itemElement, com.norsalor.bridgegate.workflow.CommentItem comment, Document doc) {
    }

    /**
     * Returns a fragment that starts with a comma, meant to be spliced after an existing key in an
     * open object. It is empty when there are no operations.
     */
    public String getWsOperationListJSON(HashMap attributeMap) {
        StringBuilder json = new StringBuilder();
        if (attributeMap.containsKey("WS_OPERATIONS_LIST")) {
            // This is an unchecked cast. Elements that are not Operations fail only when the loop
            // reaches them.
            List<Operation> wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
            if (wsOperationList != null && wsOperationList.size() > 0) {
                json.append(",\"OPERATIONS\":[");
                boolean firstTime = true;
                for (Operation operation : wsOperationList) {
                    if (!firstTime)
                        json.append(",");
                    firstTime = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(operation.getAttribs()), true));
                }
                json.append("]");
            }

        }
        return json.toString();
    }

    /**
     * Unlike the JSON form, the caller's map must not be null here, because containsKey is called
     * on it directly.
     */
    public void saveWsOperationList(HashMap attributeMap, Document doc, Element inElement) {
        if (attributeMap.containsKey("WS_OPERATIONS_LIST")) {
            List<Operation> wsOperationList = (List<Operation>) attributeMap.get("WS_OPERATIONS_LIST");
            if (wsOperationList != null)
                for (Operation operation : wsOperationList) {
                    Element dataItem = doc.createElement("OPERATION");
                    addAttributes(dataItem, operation.getAttribs());
                    inElement.appendChild(dataItem);
                }
        }
    }

    public void saveArgFieldList(ArrayList fieldList, Document doc, Element inElement) {
        Iterator ofl;
        if (fieldList != null) {
            ofl = fieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    Element dataItem = doc.createElement("ARG");
                    addAttributes(dataItem, field.getTemplateAttribs());
                    inElement.appendChild(dataItem);
                }
            }
        }
    }

    /**
     * Returns "" for null or empty input. Otherwise it returns a fragment with a leading comma,
     * ready to splice into an open object. Non-Field entries are skipped.
     */
    public String getArgFieldListJSON(ArrayList fieldList) {
        StringBuilder json = new StringBuilder();
        if (fieldList == null || fieldList.size() == 0)
            return "";
        Iterator ofl;
        if (fieldList != null) {
            json.append(",  \"ARGS\": [");
            boolean firstTime = true;
            ofl = fieldList.iterator();
            while (ofl.hasNext()) {
                Object obj = ofl.next();
                if (obj instanceof Field) {
                    Field field = (Field) obj;
                    if (!firstTime)
                        json.append(",");
                    firstTime = false;
                    json.append(HashMapToJSON(prepareAdapterMapForJson(field.getTemplateAttribs()), true));
                }
            }
            json.append("]");
        }
        return json.toString();
    }


    /**
     * Reads a plugin from XML. Only CLASS, PATH and the argument lists are set, so the name and
     * description on newPlugin are left as they were.
     */
    public Plugin getPluginMap(Node node1, Plugin newPlugin) {
        HashMap tempAttribs = getAttribs(node1);
        String className = (String) tempAttribs.get("CLASS");
        String pluginPath = (String) tempAttribs.get("PATH");


        ArrayList inFieldList = new ArrayList();
        ArrayList outFieldList = new ArrayList();
        fillFieldLists(node1, inFieldList, outFieldList);
        newPlugin.setClassName(className);
        newPlugin.setPluginPath(pluginPath);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);
        return newPlugin;
    }

    /**
     * This reads the older JSON layout, where all arguments sit in one ARGS array and
     * fillFieldLists splits them into inbound and outbound.
     */
    public Plugin getPluginMapOld(JSONObject node1, Plugin newPlugin) {

        HashMap tempAttribs = getAttribsFromJson(node1);
        String className = (String) tempAttribs.get("CLASS");
        String pluginPath = (String) tempAttribs.get("PATH");


        ArrayList inFieldList = new ArrayList();
        ArrayList outFieldList = new ArrayList();
        fillFieldLists(node1.optJSONArray("ARGS"), inFieldList, outFieldList);
        newPlugin.setClassName(className);
        newPlugin.setPluginPath(pluginPath);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);
        return newPlugin;
    }
    /**
     * This reads the current JSON layout with separate IN_ARG and OUT_ARG arrays, matching
     * pluginToJSON. PATH is not read, so the existing path on newPlugin is kept. ICON_DISPLAY is
     * read but not applied.
     */
    public Plugin getPluginMap(JSONObject node1, Plugin newPlugin) {

        HashMap<String, String> tempAttribs = getAttribsFromJson(node1);
        String className = tempAttribs.get("CLASS");
        String description = tempAttribs.get("DESCRIPTION");
        String name = tempAttribs.get("NAME");
        String iconDisplay = tempAttribs.get("ICON_DISPLAY");

        ArrayList<Field> inFieldList = new ArrayList<Field>();
        ArrayList<Field> outFieldList = new ArrayList<Field>();

        JSONArray  inArgs = node1.optJSONArray("IN_ARG");
        if (inArgs != null && !inArgs.isEmpty()) {
            for (int i = 0; i < inArgs.length(); i++) {
                // getJSONObject throws when an array entry is not an object, so one malformed
                // argument aborts the whole plugin load.
                JSONObject currNode = inArgs.getJSONObject(i);
                HashMap<String, String> argAttribs = getAttribsFromJson(currNode);
                inFieldList.add(new Field(argAttribs));
            }
        }
        JSONArray  outArgs = node1.optJSONArray("OUT_ARG");
        if (outArgs != null && !outArgs.isEmpty()) {
            for (int i = 0; i < outArgs.length(); i++) {
                JSONObject currNode = outArgs.getJSONObject(i);
                HashMap<String, String> argAttribs = getAttribsFromJson(currNode);
                outFieldList.add(new Field(argAttribs));
            }
        }


        newPlugin.setClassName(className);
        newPlugin.setDescription(description);
        newPlugin.setName(name);
        newPlugin.setInboundFieldList(inFieldList);
        newPlugin.setOutboundFieldList(outFieldList);
        return newPlugin;
    }



    public void fillWsOperationList(Node node1, List<Operation> wsOperationList) {
        NodeList nodes = node1.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                String currNodeName = currNode.getNodeName();
                if (currNodeName.equals("OPERATION")) {
                    HashMap argAttribs = getAttribs(currNode);
                    // An OPERATION element with no attributes is dropped rather than stored as an
                    // empty Operation.
                    if (argAttribs.size() > 0)
                        wsOperationList.add(new Operation(argAttribs));
                }
            }
        }
    }

    public void fillWsOperationList(JSONArray node1, List<Operation> wsOperationList) {
        if (node1 == null || node1.isEmpty())
            return;
        // Each entry must be a JSONObject, or the cast throws.
        node1.forEach((n) -> {
            HashMap argAttribs = getAttribsFromJson((JSONObject) n);
            if (argAttribs.size() > 0)
                wsOperationList.add(new Operation(argAttribs));
        });
    }

    /**
     * Every child element becomes a Field, whatever its tag name, and attribute-less elements give
     * empty Fields.
     */
    public List<Field> fillTpList(Node node1) {
        List<Field> wsFieldList = new ArrayList<>();
        NodeList nodes = node1.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node currNode = nodes.item(i);
            if (currNode.getNodeType() == Node.ELEMENT_NODE) {
                HashMap argAttribs = getAttribs(currNode);
                wsFieldList.add(new Field(argAttribs));
            }
        }
        return wsFieldList;
    }

    public List<Field> fillTpListFromJson(JSONObject jsonObject) {
        List<Field> wsFieldList = new ArrayList<>();
        JSONArray nodes = jsonObject.optJSONArray("TRADING_PARTNER_LOOKUP");
        if (nodes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                // optJSONObject returns null for entries that are not objects, so those are
                // skipped rather than failing the load. A missing TRADING_PARTNER_LOOKUP key gives
                // an empty list.
                JSONObject currNode = nodes.optJSONObject(i);
                if (currNode != null) {
                    HashMap<String,String> argAttribs = getAttribsFromJson(currNode);
                    wsFieldList.add(new Field(argAttribs));
                }
            }
        }
        return wsFieldList;
    }


}
