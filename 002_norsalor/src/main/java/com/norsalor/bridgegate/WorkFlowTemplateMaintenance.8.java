package com.norsalor.bridgegate;

import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.TrackingReportField;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable {

    /**
     * Counter and prefix that build the dotted STRUCTURE_ID for each item, such as "3.2.1". They
     * only change while debugJsonStruct is set, and nested lists save and restore them around the
     * recursive call.
     */
    private long structureIndex = 1;
    private String structurePreFix = "";

    /**
     * Upper bound handed to convertToString for every debug value, so that large session data or
     * messages do not bloat the JSON.
     */
    private int maxDataSize = 500;

    private boolean debugJsonStruct = false;

    /**
     * Renders a list of workflow items as a JSON member such as ,"WF_ITEM":[...] or
     * ,"ELSE_WF_ITEM":[...]. The leading comma means the output always follows an existing member.
     * A null or empty list returns "", so callers can append the result without checking.
     * elementName is not read here.
     */
    public String getItemListJSON(ArrayList itemList, String elementName, HashMap attribs, boolean elseTag) throws Exception {
        StringBuilder json = new StringBuilder();
        if (itemList != null && itemList.size() != 0) {
            if(elseTag){
                json.append(",\"ELSE_WF_ITEM\": [");
            }else {
                json.append(",\"WF_ITEM\": [");
            }
            boolean firstTime = true;
            Iterator itr = itemList.iterator();
            while(itr.hasNext()) {
                WorkflowItem wfItem = (WorkflowItem)itr.next();
                // Each item opens with "{", so the items are separated by commas. The attribs map
                // is written only once, before the first item, and outside its braces.
                if(!firstTime){
                    json.append(",");
                }else{
                    json.append(HashMapToJSON(prepareAdapterMapForJson(attribs), false));
                }
                firstTime = false;
                json.append("{");
                if(debugJsonStruct) {
                    // The id is assigned here, before recursion into any children. The
                    // post-increment means structureIndex is one past this item's number, which is
                    // why the nested prefix below uses structureIndex-1. For example, the third
                    // item gets id "3", structureIndex becomes 4, and its children are prefixed
                    // "3.".
                    wfItem.setStructureId(structurePreFix + structureIndex++);
                    json.append(jsonName("STRUCTURE_ID", wfItem.getStructureId(), true));
                    // PAUSED replaces the real status only when the testing session's current item
                    // is this same item (matched by id) and has a breakpoint set. Every link in
                    // the chain is null-checked because any session or item along the way may be
                    // absent.
                    if (wfItem.getWfSession() != null
                            && wfItem.getWfSession().getTestingSession() != null
                            && wfItem.getWfSession().getTestingSession().getCurrentWFItem() != null
                            && wfItem.getWfSession().getTestingSession().getCurrentWFItem().getId().equals(wfItem.getId())
                            && wfItem.getWfSession().getTestingSession().getCurrentWFItem().hasBreakPoint()) {
                        json.append(jsonName("STATUS", "PAUSED", true));
                    } else {
                        json.append(jsonName("STATUS", wfItem.getStatus(), true));
                    }
                    if (wfItem.hasBreakPoint()) {
                        json.append(jsonName("BREAKPOINT", "TRUE", true));
                    }
                }
                json.append(HashMapToJSON(prepareAdapterMapForJson(wfItem.getTemplateAttribs()), false));
                StatusContainer sc = wfItem.getStatusContainer();
                // Runtime data is emitted only in debug mode and only for items that actually ran.
                // Items that were never executed or were disabled have no variables, timings or
                // messages worth showing.
                if(debugJsonStruct && wfItem.getStatus() != IWorkflowStatus.STATUS_NOT_EXECUTED
                        && wfItem.getStatus() != IWorkflowStatus.STATUS_DISABLED){
                    Map wfVariables = sc.getWfItemVariables();
                    if(wfVariables.size() > 0) {
                        addComma(json);
                        json.append("\"EXE_PROPERTIES\": {");
                        Iterator itrP = wfVariables.keySet().iterator();
                        while( itrP.hasNext()) {
                            Object obj = itrP.next();
                            // Keys that are not strings are skipped silently. A leading comma is
                            // added before each key after the opening brace.
                            if( obj instanceof String){
                                addComma(json);
                                String key = (String)obj;
                                String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                                Object value = wfVariables.get(key);
                                json.append(quoteJSON(localizedKey) + ":" + quoteJSON(convertToString(value, maxDataSize)));
                            }
                        }
                        json.append("}");
                    }
                    Map<String, String>  varMap = sc.getSessionVarMap();
                    Map wfItemVars = sc.getWfItemVariables();
                    // wfItemVariables are written a second time inside SESSION_DATA. Session
                    // variables go first, and processedKeys drops any item variable whose name is
                    // already used, so session values win on a name clash.
                    boolean hasSessionData = varMap.size() > 0 || wfItemVars.size() > 0;
                    if(hasSessionData) {
                        addComma(json);
                        json.append("\"SESSION_DATA\": {");
                        Set<String> processedKeys = new HashSet<>();
                        Iterator itrVM = varMap.keySet().iterator();
                        while( itrVM.hasNext()) {
                            Object obj = itrVM.next();
                            if( obj instanceof String key){
                                if(!processedKeys.contains(key)) {
                                    addComma(json);
                                    String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                                    Object value = varMap.get(key);
                                    json.append(jsonName(localizedKey, convertToString(value, maxDataSize)));
                                    processedKeys.add(key);
                                }
                            }
                        }
                        Iterator itrWV = wfItemVars.keySet().iterator();
                        while( itrWV.hasNext()) {
                            Object obj = itrWV.next();
                            if( obj instanceof String key){
                                if(!processedKeys.contains(key)) {
                                    addComma(json);
                                    String localizedKey = LocalizedText.getCoreStringDoNotReportMissing(key);
                                    Object value = wfItemVars.get(key);
                                    json.append(jsonName(localizedKey, convertToString(value, maxDataSize)));
                                    processedKeys.add(key);
                                }
                            }
                        }
                        // Global session variables are appended last with a " (GLOBAL_DATA)"
                        // suffix, so they can never collide with a key written above. They appear
                        // only inside SESSION_DATA, so when there are no session or item variables
                        // they are not shown at all.
                        if(wfItem.getWfSession() != null && wfItem.getWfSession().getGlobalSessVarMap() != null
                                && wfItem.getWfSession().getGlobalSessVarMap().size() > 0) {
                            // now use global data
                            Iterator itrGM = wfItem.getWfSession().getGlobalSessVarMap().keySet().iterator();
                            while( itrGM.hasNext()) {
                                Object obj = itrGM.next();
                                if( obj instanceof String){
                                    addComma(json);
                                    String key = (String)obj;
                                    Object value = wfItem.getWfSession().getGlobalSessVarMap().get(key);
                                    json.append(jsonName(key + " (GLOBAL_DATA)", convertToString(value, maxDataSize)));
                                }
                            }
                        }
                        json.append("}");
                    }

                    // create status string
                    StringBuilder status = new StringBuilder(LocalizedText.getLocalizedString("ELAPSED_TIME") + " ");

                    // A running item has no end time yet, so its elapsed time is measured up to
                    // now.
                    if(wfItem.getStatus() == IWorkflowStatus.STATUS_PROCESSING) {
                        // processing already started
                        status.append(DateUtil.formatTimeString(System.currentTimeMillis()-
                                wfItem.getBeginWorkFlowTime()));
                        status.append("<br>" + sc.getRuntimeStatusMessages());
                    }else{
                        // An end time of 0 means no end was recorded, so "now" is used in its
                        // place to avoid a negative or huge duration.
                        long endTime = wfItem.getEndWorkFlowTime(false);
                        if(endTime == 0){
                            endTime = System.currentTimeMillis();
                        }
                        status.append(DateUtil.formatTimeString(endTime -
                                wfItem.getBeginWorkFlowTime()));
                    }

                    status.append("<br>" + LocalizedText.expandCoreSubString(GeneralUtil
                            .tokenize(sc.getStatusMessagesIterable(), "<br>")));

                    String valErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenizeArrayList(sc.getValidationErrors(), "<br>"));
                    String error = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getProcessingErrorsIterable(), "<br>"));
                    String transErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenizeArrayList(sc.getTranslationError(), "<br>"));
                    String procErro = "";
                    // The count is added only when positive, so an error-free item shows no
                    // "Processing Errors Count 0" line.
                    if(sc.getProcessingErrorCount() > 0){
                        procErro = "Processing Errors Count " + sc.getProcessingErrorCount();
                    }
                    addComma(json);
                    // If any of these four appends fails, the exception is only logged. JSON
                    // already appended stays in place, including the comma added above.
                    try {
                        json.append(jsonName("Status Messages", convertToString(removeNewLines(status.toString()), maxDataSize)) + ",");
                        json.append(jsonName("Translation Errors", convertToString(removeNewLines(transErrs + "<br>"), maxDataSize)) + ",");
                        json.append(jsonName("Processing Errors", convertToString(removeNewLines(error + "<br>" + procErro), maxDataSize)) + ",");
                        json.append(jsonName("Validation Errors", convertToString(removeNewLines(valErrs + "<br>"), maxDataSize)));
                    } catch (Exception e) {
                        Log.exception(this.getClass(), e);
                    }
                }

                if(wfItem.getComments() != null && wfItem.getComments().length() > 0){
                    json.append(",\"COMMENTS\":\"" + encodeComments(wfItem.getComments()) + "\"");
                }

                if(wfItem.getConditionList().size() > 0){
                    json.append(getConditionsJSON(wfItem.getConditionList(), null));
                }

                // WS_OPERATIONS_LIST is removed from a cloned map, so the live adapter map keeps
                // the entry. That list is written separately by getWsOperationListJSON.
                if(wfItem instanceof GetData getData){
                    // leave WS_OPERATIONS_LIST out of the attribute map
                    json.append(", \"INBOUND\": {");
                    HashMap inboundMap = (HashMap)((GetData) wfItem).getAdapterAttribMap().clone();
                    inboundMap.remove("WS_OPERATIONS_LIST");
                    json.append(HashMapToJSON(prepareAdapterMapForJson(inboundMap), false));
                    ArrayList list = new ArrayList<>();
                    list.addAll(((GetData)wfItem).getInboundFieldList());
                    list.addAll(((GetData)wfItem).getOutboundFieldList());
                    // remove Duplicates
                    list = (ArrayList) list.stream().distinct().collect(Collectors.toList());
                    json.append(getArgFieldListJSON(list));
                    json.append(getWsOperationListJSON(((GetData)wfItem).getAdapterAttribMap()));
                    json.append("}");

                    // output debug data
                    if(wfItem.performedAction()) {
                        json.append(getData.getGetDataDebugResultsLocationJSON());
                    }

                }else if(wfItem instanceof ErrorHandler eh){
                    if(eh.getWfSession() != null) {
                        addComma(json);
                        json.append("\"result_data\": [");
                        if(eh.getWfSession().getTmpOutboundFileNames() != null) {
                            try {
                                SendData sendData = eh.getSendData();

                                ArrayList<DataStream> ds = null;
                                if(sendData != null) {
                                    // Temporary outbound files are looked up by the SendData's
                                    // outbound id. With no SendData, ds stays null and the
                                    // result_data array is written empty.
                                    ds = (ArrayList<DataStream>) eh.getWfSession().getTmpOutboundFileNames().get(sendData.getOutboundId());
                                }

                                if(ds != null) {
                                    Iterator<DataStream> i = ds.iterator();
                                    while (i.hasNext()){
                                        DataStream dataS = (DataStream)i.next();
                                        String result_msg = "";
                                        String del = "";
                                        String dataType = "";
                                        String encoding = "";
                                        // Inside the loop outTemplate is dereferenced through
                                        // sendData, which cannot be null here because ds is
                                        // non-null only when sendData was present.
                                        OutboundTemplate outTemplate = sendData.getOutboundTemplate();
                                        if(outTemplate != null){
                                            encoding = (String)outTemplate.getAdapterAttributeMap().get("ENCODING");
                                            Tuple2<String, String> tuple = outTemplate.getDataDelimiter();
                                            dataType = tuple.getFirst();
                                            del = tuple.getSecond();
                                        }

                                        if("ENCODING_BYTES".equalsIgnoreCase(encoding)) {
                                            result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES");
                                        }
                                        File d = new File(dataS.getFileAbsolutePath());
                                        // Files that no longer exist on disk are skipped, so the
                                        // array can contain fewer entries than the list.
                                        if(d.exists()) {
                                            addComma(json);
                                            json.append(getJSONFileResult(dataS.getFileAbsolutePath(), result_msg, dataType, del));
                                        }
                                    }
                                }
                            }catch(Exception e){
                                Log.error(this.getClass(), "Error in getting SendData File list", e);
                            }
                        }
                        json.append("]");
                    }
                }else if(wfItem instanceof Translate){
                    json.append(getConditionalTemplatesJSON(wfItem.getCondTemplateList()));
                }else if (wfItem instanceof SendData sendData){
                    // The sync response block is emitted only when a synchronous response workflow
                    // is configured.
                    if(sendData.getSyncWfId() != null) {
                        // get Sync Response
                        json.append(",\"SYNC_RESPONSE\":{");
                        json.append(jsonName("SYNC_WF_ID", sendData.getSyncWfId()));
                        addComma(json);
                        json.append(jsonName("SYNC_WF_NAME", sendData.getSyncWfName()));
                        json.append("}");
                    }

                    if(sendData.getOutboundTemplate() != null) {
                        json.append(",\"OUTBOUND\":{");
                        OutboundTemplate ot = sendData.getOutboundTemplate();
                        json.append(HashMapToJSON(prepareAdapterMapForJson(ot.getAdapterAttributeMap()), false));
                        ArrayList list = new ArrayList<>();
                        list.addAll(ot.getInboundFieldList());
                        list.addAll(ot.getOutboundFieldList());
                        json.append(getArgFieldListJSON(list));
                        json.append("}");

                    }

                    // now get actual outbound data sent
                    if(sendData.getWfSession() != null) {
                        addComma(json);
                        json.append("\"result_data\": [");
                        boolean isFwdOnly = false;
                        // Data counts as forwarded straight from an inbound stream when an inbound
                        // id is set and the source is neither SESSION_DATA nor CALL_WORKFLOW_DATA.
                        // In that case the inbound stream file is shown instead of any outbound
                        // file.
                        if(sendData.getInboundId() != null && sendData.getInboundId().length() > 0
                                && !"SESSION_DATA".equals(sendData.getSourceType()))  {
                            if(!"CALL_WORKFLOW_DATA".equals(sendData.getSourceType())){
                                isFwdOnly = true;
                            }
                        }

                        String encoding = "";
                        HashMap outMap = null;
                        if(isFwdOnly){
                            outMap = sendData.getWfSession().getInboundDataStreamMap();
                            if(outMap != null && outMap.size() > 0) {
                                try {
                                    DataStream ds = (DataStream) outMap.get(sendData.getInboundId());
                                    if(ds != null) {
                                        File d = new File(ds.getFileAbsolutePath());
                                        if (d.exists()) {
                                            // This is the first element of result_data, so no
                                            // comma is added before it.
                                            json.append(getJSONFileResult(ds.getFileAbsolutePath(),
                                                    "", ds.getDataType(), ""));
                                        }
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }else if("CALL_WORKFLOW_DATA".equals(sendData.getSourceType())
                                || "CWF_DATA".equals(sendData.getSourceType())
                                || "SESSION_DATA".equals(sendData.getSourceType())
                                || "LOCAL_FILE_SYSTEM".equals(sendData.getSourceType())) {
                            if(sendData.getFileList() != null && !sendData.getFileList().isEmpty()){
                                // Archived files are found under account/group/archive-date/. Only
                                // the first entry of getFileList() is shown, and only if that
                                // archive directory exists.
                                String dataArchivePath = FileUtil.makeFilePath(sendData.getWfSession().getWorkflow().getAccountName()
                                        + "/" + sendData.getWfSession().getWorkflow().getWfGroup().getName()) +"/"
                                        + FileUtil.getArchiveDateString(sendData.getWfSession().getArchiveDate()) + "/";

                                OutboundTemplate outTemplate = sendData.getOutboundTemplate();
                                String del = "";
                                String dataType = "";
                                if(outTemplate != null && outTemplate.getDataDelimiter() != null){
                                    Tuple2<String, String> tuple = outTemplate.getDataDelimiter();
                                    dataType = tuple.getFirst();
                                    del = tuple.getSecond();
                                }

                                File d = new File(dataArchivePath);
                                if(d.exists()) {
                                    addComma(json);
                                    json.append(getJSONFileResult(dataArchivePath + (String)sendData.getFileList().get(0),
                                            "", dataType, del));
                                }
                            }

                        }else if(sendData.getWfSession().getTmpOutboundFileNames() != null) {
                            try {
                                ArrayList<DataStream> ds = (ArrayList<DataStream>)sendData.getWfSession()
                                        .getTmpOutboundFileNames().get(sendData.getOutboundId());

                                if(ds != null) {
                                    Iterator<DataStream> i = ds.iterator();
                                    while (i.hasNext()){
                                        DataStream dataS = (DataStream)i.next();
                                        String result_msg = "";
                                        String del = "";
                                        String dataType = "";
                                        OutboundTemplate outTemplate = sendData.getOutboundTemplate();
                                        if(outTemplate != null){
                                            // encoding is declared outside the loop, so a value
                                            // read for one file carries over to the next. It stays
                                            // "" when there is no template.
                                            encoding = (String)outTemplate.getAdapterAttributeMap().get("ENCODING");
                                            Tuple2<String, String> tuple = outTemplate.getDataDelimiter();
                                            dataType = tuple.getFirst();
                                            del = tuple.getSecond();
                                        }
                                        if("ENCODING_BYTES".equalsIgnoreCase(encoding)) {
                                            result_msg = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES");
                                        }
                                        File d = new File(dataS.getFileAbsolutePath());
                                        if(d.exists()) {
                                            addComma(json);
                                            json.append(getJSONFileResult(dataS.getFileAbsolutePath(), result_msg, dataType, del));
                                        }
                                    }
                                }
                            }catch(Exception e){
                                Log.error(this.getClass(), "Error in getting SendData File list", e);
                            }
                        }
                        json.append("]");

                        // Nested items of a SendData are rendered recursively into the same
                        // object.
                        if(sendData.getItemList() != null && sendData.getItemList().size() > 0){
                            json.append(getItemListJSON(sendData.getItemList(), "SEND_DATA", null));
                        }
                    }
                }else if(wfItem instanceof CallPlugin){
                    Plugin plugin = ((CallPlugin)wfItem).getPlugin();
                    // The "{" opened here is expected to be closed by pluginToJSON, since no
                    // closing brace is appended in this method.
                    json.append(", \"PLUGIN\": {");
                    json.append(pluginToJSON(plugin));
                }else if(wfItem instanceof CallWorkflow cwf){
                    // A CallWorkflow's own item list is preferred. The called workflow's item list
                    // is used only when the own list is empty. Either way the child numbering is
                    // nested under this item's id, and the outer prefix and index are restored
                    // afterward, so siblings continue from where they were.
                    if(cwf.getCalledWf() != null && cwf.getItemList().size() > 0) {
                        String currentPreFix = structurePreFix;
                        long currentStrucIdx = structureIndex;
                        structurePreFix = structurePreFix + (structureIndex-1) + ".";
                        structureIndex = 1;
                        json.append(getItemListJSON(cwf.getItemList(), "WORKFLOW", null));
                        structurePreFix = currentPreFix;
                        structureIndex = currentStrucIdx;
                    }else if(cwf.getCalledWf() != null && cwf.getCalledWf() != null){
                        String currentPreFix = structurePreFix;
                        long currentStrucIdx = structureIndex;
                        structurePreFix = structurePreFix + (structureIndex-1) + ".";
                        structureIndex = 1;
                        json.append(getItemListJSON(cwf.getCalledWf().getItemList(), "WORKFLOW", null));
                        structurePreFix = currentPreFix;
                        structureIndex = currentStrucIdx;
                    }
                }else if(wfItem instanceof ItemList){
                    json.append(getItemListJSON(wfItem.getItemList(), "IF_ITEM", null));
                    json.append(getItemListJSON(((ItemList)wfItem).getElseItemList(), "ELSE_ITEM", null, true));
                }else if(wfItem instanceof LoopItem){
                    // Same save, nest and restore as for CallWorkflow, so loop body items are
                    // numbered "n.1", "n.2" and so on under the loop's id n.
                    String currentPreFix = structurePreFix;
                    long currentStrucIdx = structureIndex;
                    structurePreFix = structurePreFix + (structureIndex-1) + ".";
                    structureIndex = 1;
                    json.append(getItemListJSON(wfItem.getItemList(), "LOOP_ITEM", null));
                    structurePreFix = currentPreFix;
                    structureIndex = currentStrucIdx;

                }else if(wfItem instanceof VariableItem){
                    VariableList varList = ((VariableItem)wfItem).getVariableList();
                    // ISGLOBAL is written only when it is true, so the FALSE branch of the ternary
                    // never appears in output.
                    if(((VariableItem) wfItem).isGlobal()){
                        addComma(json);
                        json.append(jsonName("ISGLOBAL", ((VariableItem) wfItem).isGlobal() ? "TRUE" : "FALSE"));
                    }
                    json.append(", \"VARIABLE\": [");
                    boolean firstTimeV = true;
                    Iterator itrv = varList.iterator();
                    while(itrv.hasNext()) {
                        Variable variable = (Variable)itrv.next();
                        if(!firstTimeV){
                            json.append(",");
                        }
                        firstTimeV = false;
                        json.append(HashMapToJSON(prepareAdapterMapForJson(variable.getFieldMap()), true));
                    }
                    json.append("]");
                }else if(wfItem instanceof TradingPartnerItem tpi){
                    // The lookup array is emitted only when the item has template attributes and
                    // at least one lookup field. Otherwise the member is left out entirely rather
                    // than written as an empty array.
                    if(tpi != null && tpi.getTemplateAttribs().size() > 0
                            && null != tpi.getTpLookUpFields() && tpi.getTpLookUpFields().size() > 0) {
                        json.append(", \"TRADING_PARTNER_LOOKUP\": [");
                        boolean firstTimeT = true;
                        for (Field tpField : tpi.getTpLookUpFields()) {
                            if (!firstTimeT) {
                                json.append(",");
                            }
                            firstTimeT = false;
                            json.append(HashMapToJSON(prepareAdapterMapForJson(tpField.getTemplateAttribs()), true));
                        }
                        json.append("]");
                    }
                }else if(wfItem instanceof com.norsalor.bridgegate.workflow.TrackingReportItem tri){
                    json.append(", \"TRACKING_REPORT_ITEM\": {");
                    json.append(jsonName("NAME", tri.getName(), true));
                    json.append(jsonName("TRI_STMT_TYPE", tri.getStatementType(), true));
                    json.append(jsonName("TRI_RPT_NAME", tri.getReportName(), true));
                    json.append(jsonName("ON_STATEMENT_ERROR_FLIP", String.valueOf(tri.isStatementInsertUpdateOnError()), true));
                    json.append(jsonName("UNIQUE", String.valueOf(tri.isUnique())));

                    // The key array requires both a field with attributes and a non-empty field
                    // list. The last jsonName inside each element is written without a trailing
                    // comma so the element closes cleanly.
                    if (tri.getField() != null && tri.getField().getTemplateAttribs().size() > 0 &&
                            tri.getTrackingReportFieldList() != null && !tri.getTrackingReportFieldList().isEmpty()) {
                        json.append(", \"TRACKING_REPORT_KEY\": [");
                        boolean firstTimeT = true;
                        for (TrackingReportField tpField : tri.getTrackingReportFieldList()) {
                            if (!firstTimeT) {
                                json.append(",");
                            }
                            firstTimeT = false;
                            json.append("{");
                            json.append(HashMapToJSON(prepareAdapterMapForJson(tpField.getField().getTemplateAttribs()), false));
                            addComma(json);
                            json.append(jsonName("TRF_ID", tpField.getId(), true));
                            json.append(jsonName("TRF_FIELD_NAME", tpField.getFieldName()));
                            json.append("}");
                        }
                        json.append("]");
                    }
                    json.append("}");
                }
                // Closes the item object opened at the top of the loop. Every type-specific branch
                // above must leave its own braces balanced.
                json.append("}");
            }
            json.append("]");
        }
        return json.toString();
    }
}
