/*
 * Serves the workbench's workflow requests by loading workflow templates from a user's workspace
 * or the shared account directory and turning each workflow's items into a JSON tree of the
 * session variables they expose. When the client posts that tree back, it answers lookups against
 * it. It also validates, copies, moves, renames, deletes and creates workflow template files,
 * trying .json before .xml and checking built paths with isWithinAccount. The single instance from
 * getInstance has no fields, so each call works only from its arguments, the file system, the user
 * session and the controller singletons. Results are GenericServiceResponse objects holding a
 * localized message, an optional payload and a ResponseStatus.
 */
package com.norsalor.bridgegate.workbenchAPI.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.BridgeGateHTTPAdapter;
import com.norsalor.bridgegate.adapter.WebServiceAdapter;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.dto.TreeItemJson;
import com.norsalor.bridgegate.enums.ResponseStatus;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.WorkflowVerifier;
import com.norsalor.bridgegate.util.HtmlDiffGenerator;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workbenchAPI.InboundAPI;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.workbenchAPI.WorkflowAPI;
import com.norsalor.bridgegate.workflow.CommentItem;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.ErrorHandler;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

//Service Implementation
public class WorkflowAPIService {

    /**
     * Lazy holder: the JVM initializes this nested class, and so builds the instance, only when
     * getInstance first reads the field. Class initialization runs once even if several threads
     * make that first call together.
     */
    private static class ResourceHolder {
        public static final WorkflowAPIService instance = new WorkflowAPIService();
    }

    /**
     * Private so that the only instance is the one the holder creates.
     */
    private WorkflowAPIService() {
        // Private Implementation
    }

    /**
     * Returns the same instance on every call; the service has no fields, so callers share no
     * mutable state through it.
     */
    public static WorkflowAPIService getInstance() {
        return ResourceHolder.instance;
    }

    //This method filters at one level. So if a workflow has 2 translates, one in root and another in an if statement
    //both are added.
    private boolean isDupliacate(ArrayList list, WorkflowItem item) {
        // Compares only getName values, so two different items with the same name count as
        // duplicates. Each check scans the whole list, so checking n items one by one costs O(n²).
        Iterator tempItr = list.iterator();
        while (tempItr.hasNext()) {
            WorkflowItem temp_item = (WorkflowItem) tempItr.next();
            if (item.getName().equals(temp_item.getName())) {
                return true;
            }
        }


        return false;
    }

    /**
     * Makes root, root/account and the file absolute and removes '.' and '..' steps. It returns
     * true only when root/account lies strictly below root and the file lies inside root/account.
     * With root /data and account acme, /data/acme/orders/x.json passes. An account of '..'
     * normalizes to /, which is not under /data. An empty account gives /data itself, which the
     * equals test rejects. Path.startsWith compares whole name elements, so /data/acme2/x.json is
     * not inside /data/acme.
     */
    private static boolean isWithinAccount(String root, String account, File file) {
        try {
            Path rootPath = Paths.get(root + File.separator).toAbsolutePath().normalize();
            Path accountPath = Paths.get(root + File.separator + account).toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            return accountPath.startsWith(rootPath) && !accountPath.equals(rootPath) && filePath.startsWith(accountPath);
        } catch (InvalidPathException e) {
            // A string the platform cannot turn into a path counts as outside the account instead
            // of being thrown to the caller.
            return false;
        }
    }

    /**
     * Reduces a path-like string to its bare file name; callers turn the result into an icon name.
     * images/16/send data.png gives send data. With no slash the whole string is kept, because
     * lastIndexOf gives -1 and substring(0) keeps everything. With several dots only the last
     * extension is cut, so a.b.png gives a.b. A null input throws NullPointerException.
     */
    public String extractName(String input) {
        // Extract portion after last slash
        int slashIndex = input.lastIndexOf('/');
        String trimmed = input.substring(slashIndex + 1);

        // Extract portion before last period
        int dotIndex = trimmed.lastIndexOf('.');
        if (dotIndex != -1) {
            trimmed = trimmed.substring(0, dotIndex);
        }

        return trimmed;
    }

    /**
     * Walks one level of workflow items in order and hangs a node for each under parentTreeJson,
     * or under topTreeJson when parentTreeJson is null. It then adds leaf nodes naming the session
     * variables the item produces, and container items recurse with their own node as the new
     * parent. When currentItemId is set, items after the matching one at this level are skipped,
     * so the tree shows data available up to the selected item. The flag is local to one call, so
     * items after an enclosing container at outer levels are still listed.
     */
    private TreeItemJson populateSessionDataTreeRecurse(ArrayList itemList, TreeItemJson topTreeJson, TreeItemJson parentTreeJson, String accountName, String currentItemId, UserSession userSession) {
        //Iterate WorkflowItems and all their children and populate it into returned json
        ArrayList temp_arraylist = new ArrayList();
        // temp_arraylist holds the items already seen at this level and is new on every call, so a
        // name repeated inside a nested list is not filtered. foundCurrentItem is likewise per
        // level.
        boolean foundCurrentItem = false;
        Iterator itemItr = itemList.iterator();
        while (itemItr.hasNext()) {
            WorkflowItem wfItem = (WorkflowItem) itemItr.next();

            //If looking for selected item then skip the items after it
            if (currentItemId != null && foundCurrentItem) {
                continue;
            }

            //Check if the workflowItem is the one we are looking for
            if (!(currentItemId == null || !wfItem.getId().equals(currentItemId))) {
                foundCurrentItem = true;
            }


            //This filter is at one level only right now so we don't filter other levels
            if (isDupliacate(temp_arraylist, wfItem)) {
                continue;
            }
            temp_arraylist.add(wfItem);

            //Remove error handlers and comments
            if (wfItem instanceof ErrorHandler || wfItem instanceof CommentItem) {
                continue;
            }

            TreeItemJson treeItem = new TreeItemJson();
            // Top-level items attach directly to the root node; nested ones attach to their
            // container's node.
            if (parentTreeJson == null) {
                topTreeJson.children.add(treeItem);
            } else {
                parentTreeJson.children.add(treeItem);
            }

            treeItem.setText(wfItem.getNameAndType());
            // Icon names are the image's file name without folders or extension, with spaces
            // turned into underscores, e.g. send data.png becomes send_data.
            treeItem.setIconName(extractName(wfItem.getImagePath16()).replace(" ", "_"));

            // add unique id to track items
            treeItem.setId(wfItem.getId());

            // Holds String names or HashMap entries with VALUE and TYPE keys. The per-type
            // branches below fill it, and the shared code after them dedupes, sorts and renders
            // it.
            ArrayList varList = new ArrayList();
            OutboundTemplate ot = null;
            OutboundTemplateMaintenance otMaint;
            // A Translate gets one child node per non-null outbound condition, built from a
            // temporary OutboundTemplate that carries the condition's id, location and file name.
            // Each condition node starts with a TRANSLATION_OUTPUT leaf, followed by the
            // template's map-style variables and then trading partner keys. A condition without a
            // name shows the localized UNNAMED label.
            if (wfItem instanceof Translate) {
                //Treat translates as a special case
                Translate translate = (Translate) wfItem;
                ArrayList outboundConditions = translate.getOutboundConditions();
                if (outboundConditions != null && outboundConditions.size() > 0) {
                    for (int i = 0; i < outboundConditions.size(); i++) {
                        OutboundCondition oc = (OutboundCondition) outboundConditions.get(i);
                        if (oc == null) {
                            continue;
                        }
                        ot = new OutboundTemplate();
                        ot.setOutboundId(oc.getOutboundId());
                        ot.setTemplateLocation(oc.getTemplateLocation());
                        ot.setTemplateFileName(oc.getTemplate());
                        TreeItemJson ocItem = new TreeItemJson();
                        ocItem.setText(oc.getOutboundName() != null ? oc.getOutboundName() : LocalizedText.getLocalizedString("UNNAMED"));
                        ocItem.setIconName(extractName(ImageUtil.imgOutboundTemplate16).replace(" ", "_"));
                        treeItem.children.add(ocItem);

                        TreeItemJson ocItemSubItem = new TreeItemJson();
                        ocItemSubItem.setText("TRANSLATION_OUTPUT");
                        ocItemSubItem.setData("WF_DATA");
                        ocItemSubItem.setIconName(extractName(ImageUtil.imgBlackDot16).replace(" ", "_"));
                        ocItem.children.add(ocItemSubItem);

                        // Prefers the user's unsaved edits of the template, then a copy in the
                        // user's workspace, and only then the saved server template, so the tree
                        // follows what the user is editing.
                        ArrayList vars = getSessionVarNamesWithSearchOrder(ot, userSession, accountName);
                        for (int j = 0; j < vars.size(); j++) {
                            Object object = vars.get(j);
                            // Only HashMap entries become nodes here; plain String names in the
                            // template's list are not shown under the condition. The TYPE value
                            // doubles as an image path and is reduced to an icon name.
                            if (object instanceof HashMap) {
                                HashMap hm = (HashMap) object;
                                String varName = (String) hm.get("VALUE");
                                String iconType = (String) hm.get("TYPE");
                                TreeItemJson subItem = new TreeItemJson();
                                subItem.setText(varName);
                                subItem.setData("WF_DATA");
                                subItem.setIconName(extractName(iconType).replace(" ", "_"));
                                ocItem.children.add(subItem);
                            }
                        }

                        // Any failure while reading the template maintenance or the trading
                        // partner keys is printed and skipped. The condition node keeps the leaves
                        // already added.
                        try {
                            otMaint = ot.getOutboundTemplateMaintenance();
                            ArrayList tradingPartners = otMaint.getTradingPartnerList();
                            // A non-null partner list, even an empty one, is enough to list every
                            // distinct trading partner key of the whole account, not only the
                            // template's partners.
                            if (tradingPartners != null) {
                                TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                                ArrayList keys = db.getDistinctTradingPartnerKeysForAccountName(accountName);
                                // When the persister returns no key list, it is treated as empty,
                                // so only the TRADING_PARTNER_NAME header leaf is added.
                                if (keys == null) {
                                    keys = new ArrayList();
                                }
                                TreeItemJson item = new TreeItemJson();
                                item.setText("TRADING_PARTNER_NAME");
                                item.setData("TP_DATA");
                                item.setIconName(extractName(ImageUtil.imgGlobalSubstitution16).replace(" ", "_"));
                                ocItem.children.add(item);
                                // Sorts case-insensitively, so beta and Alpha are listed Alpha,
                                // beta. The keys are added as siblings of the TRADING_PARTNER_NAME
                                // leaf, directly under the condition node.
                                Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
                                for (int j = 0; j < keys.size(); j++) {
                                    String key = (String) keys.get(j);
                                    TreeItemJson subItem = new TreeItemJson();
                                    subItem.setText(key);
                                    subItem.setData("WF_DATA");
                                    subItem.setIconName(extractName(ImageUtil.imgGlobalSubstitution16).replace(" ", "_"));
                                    ocItem.children.add(subItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (wfItem instanceof SendData) {
                // A SendData lists its own variables. When a template is set and the source type
                // is STATIC_DATA, the template's variables are added first.
                SendData sendData = (SendData) wfItem;

                ot = sendData.getOutboundTemplate();
                if (ot != null && "STATIC_DATA".equals(sendData.getSourceType())) {
                    //If ot is static map vars from the template maintenance
                    varList.addAll(ot.getSessionVarNames());
                }

                varList.addAll(wfItem.getSessionVarNames(wfItem.getId()));

                // For translated data with a template, or for session data, the localized
                // OUT_RECORD_COUNT name is removed from the list. List.remove(Object) drops the
                // first equal entry, and entries are cast to String, so this branch expects only
                // String names.
                if ((ot != null && "TRANSLATED_DATA".equals(sendData.getSourceType())) || "SESSION_DATA".equals(sendData.getSourceType())) {
                    if (varList != null) {
                        for (int i = 0; i < varList.size(); i++) {
                            String keyValue = (String) varList.get(i);
                            if (LocalizedText.getLocalizedString("OUT_RECORD_COUNT").equals(keyValue)) {
                                varList.remove(keyValue);
                            }
                        }
                    }
                }
            } else if (wfItem instanceof GetData) {
                // A GetData lists the variables it reports for its own id.
                varList = wfItem.getSessionVarNames(wfItem.getId());
                GetData getData = (GetData) wfItem;

                // The adapter is resolved with the item's own workflow session. Only the HTTP
                // adapter adds the map name of each inbound field that is not written to the
                // response.
                if (getData.getAdapter(getData.getWfSession()) instanceof BridgeGateHTTPAdapter) {
                    ArrayList<Field> list = getData.getInboundFieldList();
                    for (Field field : list) {
                        if (field.getWriteToResponse() == false) {
                            varList.add(field.getMapName());
                        }
                    }
                }

            } else if (wfItem instanceof ItemList) {
                // Handle WorkflowItems that can have Children
                ItemList wfItemList = (ItemList) wfItem;
                // Containers list their children under their own node by recursing with treeItem
                // as parent; their own variables are never read.
                ArrayList myItems = wfItemList.getItemList();
                // The recursion returns the same shared topTreeJson, so this early return fires
                // only while the root has no children.
                TreeItemJson keepPopulating = populateSessionDataTreeRecurse(myItems, topTreeJson, treeItem, accountName, currentItemId, userSession);
                if (keepPopulating.children.size() == 0) {
                    return keepPopulating;
                }

                // Else branch items
                ElseItemList elseList = wfItemList.getElseItem();
                // An else branch with at least one item gets its own node beside the container's
                // node, under the same parent, with its items recursed beneath it. An empty or
                // absent else branch adds nothing.
                if (elseList != null) {
                    ArrayList elseItems = elseList.getItemList();
                    if (elseItems.size() > 0) {
                        TreeItemJson elseTreeItem = new TreeItemJson();
                        if (parentTreeJson == null) {
                            topTreeJson.children.add(elseTreeItem);
                        } else {
                            parentTreeJson.children.add(elseTreeItem);
                        }
                        elseTreeItem.setText(wfItemList.getElseName());
                        elseTreeItem.setIconName(extractName(elseList.getImagePath16()).replace(" ", "_"));
                        keepPopulating = populateSessionDataTreeRecurse(elseItems, topTreeJson, elseTreeItem, accountName, currentItemId, userSession);
                        if (keepPopulating.children.size() == 0) {
                            return keepPopulating;
                        }
                    }
                }

                // Containers only list their children
                continue;

            } else if (wfItem instanceof LoopItem) {
                // Handle WorkflowItems that can have Children
                LoopItem wfItemList = (LoopItem) wfItem;
                // A LoopItem is handled like a container without an else branch: its children
                // recurse under its node, and the loop itself gets no variable leaves.
                ArrayList myItems = wfItemList.getItemList();
                TreeItemJson keepPopulating = populateSessionDataTreeRecurse(myItems, topTreeJson, treeItem, accountName, currentItemId, userSession);
                if (keepPopulating.children.size() == 0) {
                    return keepPopulating;
                }

                // Containers only list their children
                continue;

            } else if (wfItem instanceof TradingPartnerItem) {
                // This section is required to fetch the trading partner keys only
                varList = wfItem.getSessionVarNames(wfItem.getId());
                // A TradingPartnerItem adds, after its own variables, one entry for each distinct
                // trading partner key of the account, fetched together with a searchable flag.
                TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                ArrayList keyValueList = db.getDistinctTradingPartnerKeysAndSeachableForAccountName(accountName);

                if (keyValueList != null) {
                    for (int i = 0; i < keyValueList.size(); i++) {
                        // Each map is cloned before VALUE and TYPE are put in, so the maps in the
                        // persister's list are not altered. The first key the clone's iterator
                        // yields becomes the shown name. TYPE is set to TRADING_PARTNER_KEYS,
                        // which later passes through extractName as the icon name.
                        HashMap keyValue = (HashMap) ((HashMap) keyValueList.get(i)).clone();
                        Iterator it = keyValue.keySet().iterator();
                        String key = (String) it.next();
                        keyValue.put("VALUE", key);
                        keyValue.put("TYPE", "TRADING_PARTNER_KEYS");
                        varList.add((HashMap) keyValue);
                    }
                }
            } else {
                // Every other item type lists the variables it reports for its own id.
                varList = wfItem.getSessionVarNames(wfItem.getId());
            }

            // Translates stop here because their condition nodes already carry their leaves. Going
            // on would add the no-data placeholder, since varList is still empty for them.
            if (wfItem instanceof Translate) {
                continue;
            }

            // Names are deduplicated through a map keyed by name: a String keys itself and a
            // HashMap entry keys its VALUE, so a later entry replaces an earlier one with the same
            // name. The remaining names are sorted case-insensitively, and varList is cleared and
            // refilled in that order. For example, [b, {VALUE:A}, b] becomes [{VALUE:A}, b].
            if (varList != null && !varList.isEmpty()) {
                //Remove duplicates and sort
                HashMap removeDuplicates = new HashMap();
                for (int i = 0; i < varList.size(); i++) {
                    Object object = varList.get(i);
                    if (object instanceof String) {
                        String varName = (String) object;
                        removeDuplicates.put(varName, varName);
                    } else if (object instanceof HashMap) {
                        HashMap hm = (HashMap) object;
                        String varName = (String) hm.get("VALUE");
                        removeDuplicates.put(varName, hm);
                    }
                }

                //Sort List
                ArrayList keyNamesOrdered = new ArrayList();
                Iterator it = removeDuplicates.values().iterator();
                while (it.hasNext()) {
                    Object object = it.next();
                    if (object instanceof String) {
                        String varName = (String) object;
                        keyNamesOrdered.add(varName);
                    } else if (object instanceof HashMap) {
                        HashMap hm = (HashMap) object;
                        String varName = (String) hm.get("VALUE");
                        keyNamesOrdered.add(varName);
                    }
                }

                Collections.sort(keyNamesOrdered, String.CASE_INSENSITIVE_ORDER);

                //Change order of varList
                varList.clear();
                for (int i = 0; i < keyNamesOrdered.size(); i++) {
                    String key = (String) keyNamesOrdered.get(i);
                    varList.add(removeDuplicates.get(key));
                }

                // String names become WF_DATA leaves with a black-dot icon and a localizedString
                // set to the key from returnLocalizedString; later lookups prefer that key over
                // the text. HashMap entries become WF_DATA leaves whose icon comes from their
                // TYPE.
                Iterator itr = varList.iterator();
                while (itr.hasNext()) {
                    Object object = itr.next();
                    if (object instanceof String) {
                        String varName = (String) object;
                        // A VariableItem gets no leaves for String names. Its own node is instead
                        // marked VARIABLE_ITEM_DATA=WF_VARIABLE, which isVariableItem looks for
                        // when the client sends the tree back.
                        if (!(wfItem instanceof VariableItem)) {
                            TreeItemJson subItem = new TreeItemJson();
                            subItem.setText(varName);
                            subItem.setLocalizedString(returnLocalizedString(varName));
                            subItem.setIconName(extractName(ImageUtil.imgBlackDot16).replace(" ", "_"));
                            subItem.setData("WF_DATA");
                            treeItem.children.add(subItem);
                        } else {
                            // for variables item we are not using the string vars
                            treeItem.setData("VARIABLE_ITEM_DATA" + "=" + "WF_VARIABLE");
                        }
                    } else if (object instanceof HashMap) {
                        HashMap hm = (HashMap) object;
                        String varName = (String) hm.get("VALUE");
                        String iconType = (String) hm.get("TYPE");
                        TreeItemJson subItem = new TreeItemJson();
                        subItem.setText(varName);
                        subItem.setIconName(extractName(iconType).replace(" ", "_"));
                        subItem.setData("WF_DATA");
                        treeItem.children.add(subItem);
                    }
                }
            } else {
                // An item without variables gets a single localized NO_SESSION_DATA_AVAILABLE
                // leaf. A VariableItem whose names were all Strings gets neither leaves nor this
                // placeholder.
                TreeItemJson subItem = new TreeItemJson();
                subItem.setText(LocalizedText.getLocalizedString("NO_SESSION_DATA_AVAILABLE"));
                treeItem.children.add(subItem);
            }
        }
        // Returns the root shared by all levels, not the subtree built in this call.
        return topTreeJson;
    }

    /**
     * Builds the session data tree for one workflow. The workflow comes from unsavedJson when
     * isUnsaved is set. If the flag is not set, or unsavedJson parses to null, it is read from
     * <user root>/accounts/<account>/<group>/<workflow>.json. Only when that file is missing,
     * unreadable or not a regular file is <account root>/<account>/<group>/<workflow>.json used.
     * For account acme, group orders and workflow inbound, the user copy is
     * .../accounts/acme/orders/inbound.json.
     */
    public GenericServiceResponse getVarsNames(String account, String wfGroupName, String workflowName, String unsavedJson, boolean isUnsaved, String user, String currentItemId, UserSession userSession) {

        Workflow workflow = null;
        WorkFlowTemplateMaintenance workFlowTemplateMaintenance = new WorkFlowTemplateMaintenance();

        // The group only gives the template reader an account and a group name; its name is
        // account plus separator plus group, e.g. acme/orders.
        WorkflowGroup dummyWFGroup = new WorkflowGroup();
        dummyWFGroup.setAccountName(account);
        dummyWFGroup.setName(account + File.separator + wfGroupName);
        // if unsaved data was sent, read the workflow from it first
        if (isUnsaved) {
            workflow = workFlowTemplateMaintenance.readTemplateString(dummyWFGroup, workflowName, unsavedJson);
        }

        // if the unsaved string could not be read, or the unsaved flag was not set,
        // read the saved template from the user workspace, then from the server
        if (!isUnsaved || (workflow == null)) {
            BridgeGateController bc = BridgeGateController.getInstance();
            String path = bc.getUserRootDir(user) + File.separator + "accounts" + File.separator + account + File.separator + wfGroupName + File.separator + workflowName + ".json";
            File f = new File(path);
            if (f.exists() && f.canRead() && f.isFile()) {
                // If the user copy exists but cannot be read or parses to null, the server copy is
                // not tried and the call ends with NO_WF_EXIST.
                try {
                    String json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
                    workflow = workFlowTemplateMaintenance.readTemplateString(dummyWFGroup, workflowName, json);
                } catch (IOException e) {
                    //ignored
                }
            } else {
                // The server fallback is reached only when the user copy does not exist, cannot be
                // read or is not a regular file.
                path = bc.getAccountRootDir() + File.separator + account + File.separator + wfGroupName + File.separator + workflowName + ".json";
                f = new File(path);
                if (f.exists() && f.canRead() && f.isFile()) {
                    try {
                        String json = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
                        workflow = workFlowTemplateMaintenance.readTemplateString(dummyWFGroup, workflowName, json);
                    } catch (IOException e) {
                        //ignored
                    }
                }
            }
        }

        // The tree starts from an empty root. A non-null currentItemId limits each level to the
        // items up to the selected one.
        if (workflow != null) {
            ArrayList<IWorkflowItem> itemList = workflow.getItemList();
            TreeItemJson topTreeJson = new TreeItemJson();
            topTreeJson = populateSessionDataTreeRecurse(itemList, topTreeJson, null, account, currentItemId, userSession);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), topTreeJson, ResponseStatus.SUCCESS);
        } else {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("NO_WF_EXIST"), null, ResponseStatus.FAILED);
        }

    }

    /**
     * Maps a shown label back to its key. Each call builds a table from each key's localized text
     * to the key itself and returns null for labels not in the table. If getLocalizedString of
     * FILENAME gave, say, File name, then File name would map to FILENAME. Keys listed more than
     * once just rewrite their own entry; if two different keys localize to the same text, the
     * later put wins.
     */
    public String returnLocalizedString(String varname) {
        HashMap<String, String> retval = new HashMap<String, String>();
        retval.put(LocalizedText.getLocalizedString("COMMUNICATION_ERROR"), "COMMUNICATION_ERROR");
        retval.put(LocalizedText.getLocalizedString("CREATED_DATE"), "CREATED_DATE");
        retval.put(LocalizedText.getLocalizedString("TIMED_OUT"), "TIMED_OUT");
        retval.put(LocalizedText.getLocalizedString("DATA_FOUND"), "DATA_FOUND");
        retval.put(LocalizedText.getLocalizedString("DATA_STRING"), "DATA_STRING");
        retval.put(LocalizedText.getLocalizedString("DATA_TYPE"), "DATA_TYPE");
        retval.put(LocalizedText.getLocalizedString("DATA_SENT"), "DATA_SENT");
        retval.put(LocalizedText.getLocalizedString("DATA_SIZE"), "DATA_SIZE");
        retval.put(LocalizedText.getLocalizedString("DATA_STREAM"), "DATA_STREAM");
        retval.put(LocalizedText.getLocalizedString("ELAPSED_TIME"), "ELAPSED_TIME");
        retval.put(LocalizedText.getLocalizedString("OUT_RECORD_COUNT"), "OUT_RECORD_COUNT");
        retval.put(LocalizedText.getLocalizedString("TRADING_PARTNER_FOUND"), "TRADING_PARTNER_FOUND");
        retval.put(LocalizedText.getLocalizedString("LOOKUP_KEY_USED"), "LOOKUP_KEY_USED");
        retval.put(LocalizedText.getLocalizedString("NUMBER_OF_TRADING_PARTNERS_FOUND"), "NUMBER_OF_TRADING_PARTNERS_FOUND");
        retval.put(LocalizedText.getLocalizedString("ACTION_TYPE"), "ACTION_TYPE");
        retval.put(LocalizedText.getLocalizedString("PROCESSING_ERRORS"), "PROCESSING_ERRORS");
        retval.put(LocalizedText.getLocalizedString("TRANSLATION_ERRORS"), "TRANSLATION_ERRORS");
        retval.put(LocalizedText.getLocalizedString("VALIDATION_ERRORS"), "VALIDATION_ERRORS");
        retval.put(LocalizedText.getLocalizedString("FILE_LOCATION"), "FILE_LOCATION");
        retval.put(LocalizedText.getLocalizedString("FILE_TYPE"), "FILE_TYPE");
        retval.put(LocalizedText.getLocalizedString("FILE_DATE"), "FILE_DATE");
        retval.put(LocalizedText.getLocalizedString("FILENAME"), "FILENAME");
        retval.put(LocalizedText.getLocalizedString("STATUS"), "STATUS");
        retval.put(LocalizedText.getLocalizedString("DATA_SIZE"), "DATA_SIZE");
        retval.put(LocalizedText.getLocalizedString("LOOP_COUNT"), "LOOP_COUNT");
        retval.put(LocalizedText.getLocalizedString("LOOP_TYPE_LIST"), "LOOP_TYPE_LIST");
        retval.put(LocalizedText.getLocalizedString("TRADING_PARTNER_FOUND"), "TRADING_PARTNER_FOUND");
        retval.put(LocalizedText.getLocalizedString("NUMBER_OF_TRADING_PARTNERS_FOUND"), "NUMBER_OF_TRADING_PARTNERS_FOUND");
        retval.put(LocalizedText.getLocalizedString("VALUE"), "VALUE");
        retval.put(LocalizedText.getLocalizedString("LOOKUP_KEY_USED"), "LOOKUP_KEY_USED");
        retval.put(LocalizedText.getLocalizedString("REMAINING_FILES"), "REMAINING_FILES");
        retval.put(LocalizedText.getLocalizedString("FILENAME"), "FILENAME");
        retval.put(LocalizedText.getLocalizedString("FILE_LOCATION"), "FILE_LOCATION");
        retval.put(LocalizedText.getLocalizedString("FILE_DATE"), "FILE_DATE");
        retval.put(LocalizedText.getLocalizedString("CONTENT_TYPE"), "CONTENT_TYPE");
        retval.put(LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION"), "AS2_ARCHIVE_LOCATION");
        retval.put(LocalizedText.getLocalizedString("AS2_MDN_FILENAME"), "AS2_MDN_FILENAME");
        retval.put(LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME"), "AS2_ARCHIVE_FILENAME");
        retval.put(LocalizedText.getLocalizedString("AS2_RECEIVER_ID"), "AS2_RECEIVER_ID");
        retval.put(LocalizedText.getLocalizedString("AS2_SENDER_ID"), "AS2_SENDER_ID");
        retval.put(LocalizedText.getLocalizedString("AS2_DECOMPRESSED_DATA"), "AS2_DECOMPRESSED_DATA");
        retval.put(LocalizedText.getLocalizedString("AS2_DECRYPTED_DATA"), "AS2_DECRYPTED_DATA");
        retval.put(LocalizedText.getLocalizedString("AS2_VERIFIED_SIGNATURE"), "AS2_VERIFIED_SIGNATURE");
        retval.put(LocalizedText.getLocalizedString("AS2_FILE_NAME"), "AS2_FILE_NAME");
        retval.put(LocalizedText.getLocalizedString("AS2_COMPRESSED_DATA"), "AS2_COMPRESSED_DATA");
        retval.put(LocalizedText.getLocalizedString("AS2_ENCRYPTED_DATA"), "AS2_ENCRYPTED_DATA");
        retval.put(LocalizedText.getLocalizedString("AS2_SIGNED_DATA"), "AS2_SIGNED_DATA");
        retval.put(LocalizedText.getLocalizedString("AS2_MDN_RECEIVED"), "AS2_MDN_RECEIVED");
        retval.put(LocalizedText.getLocalizedString("AS2_MDN_VERIFIED_SIGNATURE"), "AS2_MDN_VERIFIED_SIGNATURE");
        retval.put(LocalizedText.getLocalizedString("AS2_CONTENT_DISPOSITION"), "AS2_CONTENT_DISPOSITION");
        retval.put(LocalizedText.getLocalizedString("MDN_DISPOSITION"), "MDN_DISPOSITION");
        retval.put(LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID"), "MDN_ORIG_MSG_ID");
        retval.put(LocalizedText.getLocalizedString("MDN_FILENAME"), "MDN_FILENAME");
        retval.put(LocalizedText.getLocalizedString("MDN_BODY"), "MDN_BODY");
        retval.put(LocalizedText.getLocalizedString("MDN_MESSAGE_ID"), "MDN_MESSAGE_ID");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_ID"), "MESSAGE_ID");
        retval.put(LocalizedText.getLocalizedString("TIMEOUT"), "TIMEOUT");
        retval.put(LocalizedText.getLocalizedString("RECEIPT_HANDLE"), "RECEIPT_HANDLE");
        retval.put(LocalizedText.getLocalizedString("CONTENT_TYPE"), "CONTENT_TYPE");
        retval.put(LocalizedText.getLocalizedString("REFERRER"), "REFERRER");
        retval.put(LocalizedText.getLocalizedString("SOAP_ACTION"), "SOAP_ACTION");
        retval.put(LocalizedText.getLocalizedString("REMOTE_ADDR"), "REMOTE_ADDR");
        retval.put(LocalizedText.getLocalizedString("REMOTE_HOST"), "REMOTE_HOST");
        retval.put(LocalizedText.getLocalizedString("REQUEST_TYPE"), "REQUEST_TYPE");
        retval.put(LocalizedText.getLocalizedString("CONTENT_LENGTH"), "CONTENT_LENGTH");
        retval.put(LocalizedText.getLocalizedString("CONNECTIONSTRING"), "CONNECTIONSTRING");
        retval.put(LocalizedText.getLocalizedString("AZURE_ACCOUNT_NAME"), "AZURE_ACCOUNT_NAME");
        retval.put(LocalizedText.getLocalizedString("AZURE_FILESYSTEM"), "AZURE_FILESYSTEM");
        retval.put(LocalizedText.getLocalizedString("AZURE_DIRECTORY"), "AZURE_DIRECTORY");
        retval.put(LocalizedText.getLocalizedString("AZURE_FILENAME"), "AZURE_FILENAME");
        retval.put(LocalizedText.getLocalizedString("FILENAME"), "FILENAME");
        retval.put(LocalizedText.getLocalizedString("FILE_LOCATION"), "FILE_LOCATION");
        retval.put(LocalizedText.getLocalizedString("DATA_SIZE"), "DATA_SIZE");
        retval.put(LocalizedText.getLocalizedString("FILE_DATE"), "FILE_DATE");
        retval.put(LocalizedText.getLocalizedString("REMAINING_FILES"), "REMAINING_FILES");
        retval.put(LocalizedText.getLocalizedString("ZIP"), "ZIP");
        retval.put(LocalizedText.getLocalizedString("IS_COMPRESSED"), "IS_COMPRESSED");
        retval.put(LocalizedText.getLocalizedString("COMPRESSED_FILE_NAME"), "COMPRESSED_FILE_NAME");
        retval.put(LocalizedText.getLocalizedString("COMPRESSED_FILE_LOCATION"), "COMPRESSED_FILE_LOCATION");
        retval.put(LocalizedText.getLocalizedString("COMPRESSED_FILE_SIZE"), "COMPRESSED_FILE_SIZE");
        retval.put(LocalizedText.getLocalizedString("COMPRESSED_FILE_DATE"), "COMPRESSED_FILE_DATE");
        retval.put(LocalizedText.getLocalizedString("NUM_OF_DECOMPRESSED_FILES"), "NUM_OF_DECOMPRESSED_FILES");
        retval.put(LocalizedText.getLocalizedString("DECOMPRESSED_FILES_LOCATION"), "DECOMPRESSED_FILES_LOCATION");
        retval.put(LocalizedText.getLocalizedString("DECOMPRESSED_FILE_DATE"), "DECOMPRESSED_FILE_DATE");
        retval.put(LocalizedText.getLocalizedString("DECOMPRESSED_FILE_NAME"), "DECOMPRESSED_FILE_NAME");
        retval.put(LocalizedText.getLocalizedString("DECOMPRESSED_FILE_SIZE"), "DECOMPRESSED_FILE_SIZE");
        retval.put(LocalizedText.getLocalizedString("CREATE_FILESYS"), "CREATE_FILESYS");
        retval.put(LocalizedText.getLocalizedString("CREATE_DIRS"), "CREATE_DIRS");
        retval.put(LocalizedText.getLocalizedString("REQUEST_ELEMENT_NAME"), "REQUEST_ELEMENT_NAME");
        retval.put(LocalizedText.getLocalizedString("REQUEST_ELEMENT_NAMESPACE"), "REQUEST_ELEMENT_NAMESPACE");
        retval.put(LocalizedText.getLocalizedString("REQUEST_URL"), "REQUEST_URL");
        retval.put(LocalizedText.getLocalizedString("SOAP_ACTION"), "SOAP_ACTION");
        retval.put(LocalizedText.getLocalizedString("SOAP_HEADER"), "SOAP_HEADER");
        retval.put(LocalizedText.getLocalizedString("USERNAME"), "USERNAME");
        retval.put(LocalizedText.getLocalizedString("OPERATION_NAME"), "OPERATION_NAME");
        retval.put(LocalizedText.getLocalizedString("PASSWORD"), "PASSWORD");
        // These entries use the raw key on both sides, so the key maps to itself whatever the
        // locale.
        retval.put("RESPONSE_ELEMENT_NAME", "RESPONSE_ELEMENT_NAME");
        retval.put(LocalizedText.getLocalizedString("SEND_SOURCE_AS_SOAP_BODY"), "SEND_SOURCE_AS_SOAP_BODY");
        retval.put("TARGET_NAMESPACE", "TARGET_NAMESPACE");
        retval.put(LocalizedText.getLocalizedString("WRITE_SOAP_BODY"), "WRITE_SOAP_BODY");
        retval.put(LocalizedText.getLocalizedString("TRADING_PARTNER_NAME"), "TRADING_PARTNER_NAME");
        retval.put(LocalizedText.getLocalizedString("SSH"), "SSH");
        retval.put(LocalizedText.getLocalizedString("DATA_SIZE"), "DATA_SIZE");
        retval.put(LocalizedText.getLocalizedString("QUEUE_OR_TOPIC_NAME"), "QUEUE_OR_TOPIC_NAME");
        retval.put(LocalizedText.getLocalizedString("QUEUE_MANAGER"), "QUEUE_MANAGER");
        retval.put(LocalizedText.getLocalizedString("HOSTNAME"), "HOSTNAME");
        retval.put(LocalizedText.getLocalizedString("PORT"), "PORT");
        retval.put(LocalizedText.getLocalizedString("COMMIT_TYPE"), "COMMIT_TYPE");
        retval.put(LocalizedText.getLocalizedString("CCSID"), "CCSID");
        retval.put(LocalizedText.getLocalizedString("MQ_ENCODING"), "MQ_ENCODING");
        retval.put(LocalizedText.getLocalizedString("EXPIRY"), "EXPIRY");
        retval.put(LocalizedText.getLocalizedString("PERSISTENCE"), "PERSISTENCE");
        retval.put(LocalizedText.getLocalizedString("PRIORITY"), "PRIORITY");
        retval.put(LocalizedText.getLocalizedString("TARGET_CLIENT"), "TARGET_CLIENT");
        retval.put(LocalizedText.getLocalizedString("CORRELATION_ID"), "CORRELATION_ID");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_ID"), "MESSAGE_ID");
        retval.put(LocalizedText.getLocalizedString("ACCOUNTING_TOKEN"), "ACCOUNTING_TOKEN");
        retval.put(LocalizedText.getLocalizedString("APPLICATION_ID_DATA"), "APPLICATION_ID_DATA");
        retval.put(LocalizedText.getLocalizedString("APPLICATION_ORIGIN_DATA"), "APPLICATION_ORIGIN_DATA");
        retval.put(LocalizedText.getLocalizedString("BACKOUT_COUNT"), "BACKOUT_COUNT");
        retval.put(LocalizedText.getLocalizedString("CCSID"), "CCSID");
        retval.put(LocalizedText.getLocalizedString("CORRELATION_ID"), "CORRELATION_ID");
        retval.put(LocalizedText.getLocalizedString("ENCODING"), "ENCODING");
        retval.put(LocalizedText.getLocalizedString("EXPIRY"), "EXPIRY");
        retval.put(LocalizedText.getLocalizedString("FEEDBACK"), "FEEDBACK");
        retval.put(LocalizedText.getLocalizedString("FORMAT"), "FORMAT");
        retval.put(LocalizedText.getLocalizedString("GROUP_ID"), "GROUP_ID");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_ID"), "MESSAGE_ID");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_FLAGS"), "MESSAGE_FLAGS");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_SEQ_NUM"), "MESSAGE_SEQ_NUM");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_TYPE"), "MESSAGE_TYPE");
        retval.put(LocalizedText.getLocalizedString("OFFSET"), "OFFSET");
        retval.put(LocalizedText.getLocalizedString("ORIGINAL_LENGTH"), "ORIGINAL_LENGTH");
        retval.put(LocalizedText.getLocalizedString("PERSISTENCE"), "PERSISTENCE");
        retval.put(LocalizedText.getLocalizedString("PRIORITY"), "PRIORITY");
        retval.put(LocalizedText.getLocalizedString("PUT_APPLICATION_NAME"), "PUT_APPLICATION_NAME");
        retval.put(LocalizedText.getLocalizedString("PUT_DATE_TIME"), "PUT_DATE_TIME");
        retval.put(LocalizedText.getLocalizedString("REPLYTO_QUEUENAME"), "REPLYTO_QUEUENAME");
        retval.put(LocalizedText.getLocalizedString("REPLYTO_QUEUEMANAGERNAME"), "REPLYTO_QUEUEMANAGERNAME");
        retval.put(LocalizedText.getLocalizedString("REPORT"), "REPORT");
        retval.put(LocalizedText.getLocalizedString("USER_ID"), "USER_ID");
        retval.put(LocalizedText.getLocalizedString("VERSION"), "VERSION");
        retval.put(LocalizedText.getLocalizedString("DATA_SIZE"), "DATA_SIZE");
        retval.put(LocalizedText.getLocalizedString("QUEUE_OR_TOPIC_NAME"), "QUEUE_OR_TOPIC_NAME");
        retval.put(LocalizedText.getLocalizedString("QUEUE_MANAGER"), "QUEUE_MANAGER");
        retval.put(LocalizedText.getLocalizedString("HOSTNAME"), "HOSTNAME");
        retval.put(LocalizedText.getLocalizedString("PORT"), "PORT");
        retval.put(LocalizedText.getLocalizedString("COMMIT_TYPE"), "COMMIT_TYPE");
        retval.put(LocalizedText.getLocalizedString("ACCOUNTING_TOKEN"), "ACCOUNTING_TOKEN");
        retval.put(LocalizedText.getLocalizedString("APPLICATION_ID_DATA"), "APPLICATION_ID_DATA");
        retval.put(LocalizedText.getLocalizedString("APPLICATION_ORIGIN_DATA"), "APPLICATION_ORIGIN_DATA");
        retval.put(LocalizedText.getLocalizedString("BACKOUT_COUNT"), "BACKOUT_COUNT");
        retval.put(LocalizedText.getLocalizedString("CCSID"), "CCSID");
        retval.put(LocalizedText.getLocalizedString("CORRELATION_ID"), "CORRELATION_ID");
        retval.put(LocalizedText.getLocalizedString("ENCODING"), "ENCODING");
        retval.put(LocalizedText.getLocalizedString("EXPIRY"), "EXPIRY");
        retval.put(LocalizedText.getLocalizedString("FEEDBACK"), "FEEDBACK");
        retval.put(LocalizedText.getLocalizedString("FORMAT"), "FORMAT");
        retval.put(LocalizedText.getLocalizedString("GROUP_ID"), "GROUP_ID");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_ID"), "MESSAGE_ID");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_FLAGS"), "MESSAGE_FLAGS");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_SEQ_NUM"), "MESSAGE_SEQ_NUM");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_TYPE"), "MESSAGE_TYPE");
        retval.put(LocalizedText.getLocalizedString("OFFSET"), "OFFSET");
        retval.put(LocalizedText.getLocalizedString("ORIGINAL_LENGTH"), "ORIGINAL_LENGTH");
        retval.put(LocalizedText.getLocalizedString("PERSISTENCE"), "PERSISTENCE");
        retval.put(LocalizedText.getLocalizedString("PRIORITY"), "PRIORITY");
        retval.put(LocalizedText.getLocalizedString("PUT_APPLICATION_NAME"), "PUT_APPLICATION_NAME");
        retval.put(LocalizedText.getLocalizedString("PUT_DATE_TIME"), "PUT_DATE_TIME");
        retval.put(LocalizedText.getLocalizedString("REPLYTO_QUEUENAME"), "REPLYTO_QUEUENAME");
        retval.put(LocalizedText.getLocalizedString("REPLYTO_QUEUEMANAGERNAME"), "REPLYTO_QUEUEMANAGERNAME");
        retval.put(LocalizedText.getLocalizedString("REPORT"), "REPORT");
        retval.put(LocalizedText.getLocalizedString("USER_ID"), "USER_ID");
        retval.put(LocalizedText.getLocalizedString("VERSION"), "VERSION");
        // The entries from here to TRACE are raw keys and match only when the variable name is the
        // key itself.
        retval.put("ACK", "ACK");
        retval.put("APPSPECIFIC", "APPSPECIFIC");
        retval.put("ARRIVEDTIME", "ARRIVEDTIME");
        retval.put("AUTHLEVEL", "AUTHLEVEL");
        retval.put("BODYLENGTH", "BODYLENGTH");
        retval.put("MSGCLASS", "MSGCLASS");
        retval.put("DELIVERY", "DELIVERY");
        retval.put("JOURNAL", "JOURNAL");
        retval.put("LABEL", "LABEL");
        retval.put("MAXTIMETOREACHQUEUE", "MAXTIMETOREACHQUEUE");
        retval.put("MAXTIMETORECEIVE", "MAXTIMETORECEIVE");
        retval.put("ID", "ID");
        retval.put("PRIORITY", "PRIORITY");
        retval.put("PRIVLEVEL", "PRIVLEVEL");
        retval.put("SENTTIME", "SENTTIME");
        retval.put("SIGNATURE", "SIGNATURE");
        retval.put("TRACE", "TRACE");
        retval.put(LocalizedText.getLocalizedString("IP_ADDRESS"), "IP_ADDRESS");
        retval.put(LocalizedText.getLocalizedString("LOCAL_PORT"), "LOCAL_PORT");
        retval.put(LocalizedText.getLocalizedString("REMOTE_PORT"), "REMOTE_PORT");
        retval.put(LocalizedText.getLocalizedString("INSERT_COUNT"), "INSERT_COUNT");
        retval.put(LocalizedText.getLocalizedString("UPDATE_COUNT"), "UPDATE_COUNT");
        retval.put(LocalizedText.getLocalizedString("TO_EMAIL"), "TO_EMAIL");
        retval.put(LocalizedText.getLocalizedString("FROM_EMAIL"), "FROM_EMAIL");
        retval.put(LocalizedText.getLocalizedString("CC_DISPLAY_EMAIL"), "CC_DISPLAY_EMAIL");
        retval.put(LocalizedText.getLocalizedString("FROM_DISPLAY_EMAIL"), "FROM_DISPLAY_EMAIL");
        retval.put(LocalizedText.getLocalizedString("CC_EMAIL"), "CC_EMAIL");
        retval.put(LocalizedText.getLocalizedString("SUBJECT"), "SUBJECT");
        retval.put(LocalizedText.getLocalizedString("EMAIL_DATE"), "EMAIL_DATE");
        retval.put(LocalizedText.getLocalizedString("MESSAGE_ID"), "MESSAGE_ID");
        retval.put(LocalizedText.getLocalizedString("EMAIL_ATTACHMENT_FOLDER"), "EMAIL_ATTACHMENT_FOLDER");
        retval.put(LocalizedText.getLocalizedString("BCC_EMAIL"), "BCC_EMAIL");
        retval.put(LocalizedText.getLocalizedString("LAST_FILE_DIRECTORY"), "LAST_FILE_DIRECTORY");
        retval.put(LocalizedText.getLocalizedString("LAST_ROOT_DIRECTORY"), "LAST_ROOT_DIRECTORY");
        retval.put(LocalizedText.getLocalizedString("ROOT_DIRECTORY"), "ROOT_DIRECTORY");
        retval.put(LocalizedText.getLocalizedString("BATCH_MODE"), "BATCH_MODE");
        retval.put(LocalizedText.getLocalizedString("BATCH_DOWNLOAD_LOC"), "BATCH_DOWNLOAD_LOC");
        retval.put(LocalizedText.getLocalizedString("HTTP_STATUS_CODE"), "HTTP_STATUS_CODE");
        retval.put(LocalizedText.getLocalizedString("HTTP_STATUS_MESSAGE"), "HTTP_STATUS_MESSAGE");
        retval.put(LocalizedText.getLocalizedString("HTTP_HEADER_ALLOW"), "HTTP_HEADER_ALLOW");
        retval.put(LocalizedText.getLocalizedString("CONTENT_TYPE"), "CONTENT_TYPE");
        retval.put(LocalizedText.getLocalizedString("REQUEST_TYPE"), "REQUEST_TYPE");
        // The result feeds a tree leaf's localizedString; null means the label has no key in the
        // table.
        return retval.get(varname);
    }

    /**
     * Checks a proposed workflow name and returns SUCCESS with the message Valid, or FAILED with
     * the reason. A blank or null name fails first. Otherwise the name is trimmed and runs of
     * whitespace collapse to one space, so '  my   flow ' becomes 'my flow'. The name then faces
     * the 50-character limit and FileUtil's file-name check. Uniqueness is tested against the
     * lowercased name, with .json then .xml, in both the account directory and the user's
     * workspace, so MyFlow clashes with an existing myflow.json.
     */
    public GenericServiceResponse isValidWorkflowName(String workflowGroupName, String workflowName, String account, String user) {
        JSONObject retVal = new JSONObject();
        boolean isValid = true;
        String msg = "";
        // checking valid workflow names
        if (workflowName == null || workflowName.trim().length() == 0) {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_ENTER_NEW_NM_FOR_WF"), null, ResponseStatus.FAILED);
        } else {
            //normalize template name so that multiple spaces are replaced to a single space only.
            //trim the value also coming from UI to make it accurate.
            workflowName = workflowName.trim().replaceAll("\\s+", " ");
            // The limit counts characters after whitespace is collapsed. A 51-character name
            // fails, with 50 filled into the message.
            if (!(workflowName.trim().length() <= 50)) {
                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MAX_LENGTH_FOR_NAME_IS"));
                dt.setNextPlaceHolder("50");
                return new GenericServiceResponse(dt.getText(), null, ResponseStatus.FAILED);
            } else if (!FileUtil.validateFileName(workflowName)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_WF_NAMES_CANNOT_CONTAIN_CERTAIN_CHARS_OR_SPACES"), null, ResponseStatus.FAILED);
            } else {

                //check whether new name is unique
                BridgeGateController bc = BridgeGateController.getInstance();

                // The server folder is <account root>/<account>/<group>, and the workspace folder
                // is <user root>/accounts/<account>/<group>.
                String path = bc.getAccountRootDir() + File.separator + account + File.separator + workflowGroupName;
                File workflowNameOnServer = new File(path + File.separator + workflowName.toLowerCase().trim() + ".json");
                String userSpacePath = bc.getUserRootDir(user) + File.separator + "accounts/" + account + File.separator + workflowGroupName;
                File workflowNameOnUserSpace = new File(userSpacePath + File.separator + workflowName.toLowerCase().trim() + ".json");
                if (workflowNameOnServer.exists() || workflowNameOnUserSpace.exists()) {
                    return new GenericServiceResponse("'" + workflowName.toLowerCase().trim() + "' " + LocalizedText.getLocalizedString("BOX_WF_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"), null, ResponseStatus.FAILED);

                } else {
                    workflowNameOnServer = new File(path + File.separator + workflowName.toLowerCase().trim() + ".xml");
                    workflowNameOnUserSpace = new File(userSpacePath + File.separator + workflowName.toLowerCase().trim() + ".xml");
                    if (workflowNameOnServer.exists() || workflowNameOnUserSpace.exists()) {
                        return new GenericServiceResponse("'" + workflowName.toLowerCase().trim() + "' " + LocalizedText.getLocalizedString("BOX_WF_NM_ALREADY_EXISTS__CHOOSE_ANOTHER"), null, ResponseStatus.FAILED);

                    } else {
                        return new GenericServiceResponse("Valid", null, ResponseStatus.SUCCESS);
                    }
                }

            }
        }
    }

    /**
     * Copies, or moves when move is true, one workflow template into another group under a new
     * name. Only one source file is used, searched in the order workspace .json, server .json,
     * workspace .xml, server .xml, and the copy keeps that file's extension. isUserSpace picks the
     * workspace or the server as destination. The response payload carries the normalized new
     * name.
     */
    public GenericServiceResponse copyWorkflow(String sourceWFGName, String destinationWFGName, String sourceWorkflowName, String destWorkflowName, String account, String is_overwrite, String user, Boolean isUserSpace, Boolean isServer, Boolean move) {
        JSONObject msg = new JSONObject();
        BridgeGateController bc = BridgeGateController.getInstance();

        // A null or blank is_overwrite counts as NO, so the destination name is validated in the
        // destination group unless the caller asks to overwrite.
        if (is_overwrite == null || is_overwrite.trim().equals("")) {
            is_overwrite = "NO";
        }

        if (is_overwrite.equalsIgnoreCase("NO")) {
            GenericServiceResponse obj = isValidWorkflowName(destinationWFGName, destWorkflowName, account, user);
            if (!obj.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
                return obj;
            }
        }

        try {
            String extenstion = ".json";
            boolean isExist = false;
            // The name is lowercased, trimmed and whitespace-collapsed the same way
            // isValidWorkflowName checks it, e.g. 'New  Flow' becomes 'new flow'.
            destWorkflowName = destWorkflowName.toLowerCase().trim().replaceAll("\\s+", " ");
            String userSpaceBase = bc.getUserRootDir(user) + File.separator + "accounts/" + account + File.separator;
            String userSpacePath = userSpaceBase + sourceWFGName + File.separator + sourceWorkflowName;
            String path = bc.getAccountRootDir() + File.separator + account + File.separator + sourceWFGName + File.separator + sourceWorkflowName;
            String userSpaceRoot = bc.getUserRootDir(user) + File.separator + "accounts";
            // Both possible sources must lie inside the account in their roots before any file is
            // touched. A group or name that climbs out with '..' ends the call with a FAILED
            // response.
            if (!isWithinAccount(userSpaceRoot, account, new File(userSpacePath + extenstion))
                    || !isWithinAccount(bc.getAccountRootDir(), account, new File(path + extenstion))) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS"), null, ResponseStatus.FAILED);
            }
            List<File> pathList = new ArrayList<>();
            File fromPath = new File(userSpacePath + extenstion);
            if (fromPath.exists()) {
                pathList.add(fromPath);
                isExist = true;
            } else {
                fromPath = new File(path + extenstion);
                if (fromPath.exists()) {
                    pathList.add(fromPath);
                    isExist = true;
                }
            }
            // .xml is tried only when neither location has a .json copy.
            if (!isExist) {
                extenstion = ".xml";
                fromPath = new File(userSpacePath + extenstion);
                if (fromPath.exists()) {
                    pathList.add(fromPath);
                } else {
                    fromPath = new File(path + extenstion);
                    if (fromPath.exists()) {
                        pathList.add(fromPath);
                    }
                }
            }
            // Held in an effectively final variable so the lambda below can use it.
            String finalDestTemplateName = destWorkflowName;
            // With no source in any location, the call returns a FAILED response.
            if (pathList.isEmpty()) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS"), null, ResponseStatus.FAILED);
            }
            // Exceptions inside the lambda are wrapped in RuntimeException so they leave forEach
            // and reach the outer catch, which turns them into the copy or move failure message.
            pathList.forEach(p -> {
                try {
                    File toPath;
                    if (isUserSpace) {
                        // The destination must also pass isWithinAccount, so a destination group
                        // containing '..' is rejected through the IOException below.
                        toPath = new File(userSpaceBase + destinationWFGName + File.separator + finalDestTemplateName + "." + FilenameUtils.getExtension(p.getPath()));
                        if (!isWithinAccount(userSpaceRoot, account, toPath)) {
                            throw new IOException("Invalid destination: " + destinationWFGName + File.separator + finalDestTemplateName);
                        }
                    } else {
                        toPath = new File(bc.getAccountRootDir() + File.separator + account + File.separator + destinationWFGName + File.separator + finalDestTemplateName + "." + FilenameUtils.getExtension(p.getPath()));
                        if (!isWithinAccount(bc.getAccountRootDir(), account, toPath)) {
                            throw new IOException("Invalid destination: " + destinationWFGName + File.separator + finalDestTemplateName);
                        }
                    }
                    toPath.mkdirs();
                    Path source = Paths.get(p.getAbsolutePath());
                    if (!move) {
                        // resolveSibling with an absolute argument returns that argument, so the
                        // target is exactly toPath. REPLACE_EXISTING lets an existing destination
                        // be overwritten, which the overwrite mode relies on.
                        Files.copy(source, source.resolveSibling(toPath.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.move(source, source.resolveSibling(toPath.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // The normalized destination name goes back under workflow_name.
            msg.put("workflow_name", destWorkflowName);
            if (!move) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_COPY_WORKFLOW_COMPLETE"), msg, ResponseStatus.SUCCESS);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_MOVE_WORKFLOW_COMPLETE"), msg, ResponseStatus.SUCCESS);
            }
        } catch (Exception e) {
            // Failures are logged at debug level only and reported with a generic localized copy
            // or move message.
            if (!move) {
                Log.debug(WorkflowAPI.class, "Copy Workflow Exception :   " + e.getMessage());
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_COPY_WF"), null, ResponseStatus.FAILED);
            } else {
                Log.debug(WorkflowAPI.class, "move Workflow Exception :   " + e.getMessage());
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_MOVE_WF"), null, ResponseStatus.FAILED);

            }
        }
    }

    /**
     * Renames a workflow within its group: in the server folder when isServer is set, and in the
     * user's workspace when isUserSpace is set. Every .json and .xml copy found in a chosen
     * location is renamed in its own folder, so up to four files can change. Each renamed .json
     * also gets the new name written inside it. The new name is normalized as in copyWorkflow,
     * e.g. 'Order  Feed' becomes 'order feed'.
     */
    public GenericServiceResponse renameWorkflow(String wfgName, String workflowName, String workflowRename, String accountName, String user, boolean isUserSpace, boolean isServer, UserSession userSession, String is_overwrite) {
        JSONObject msg = new JSONObject();
        BridgeGateController bc = BridgeGateController.getInstance();
        String path = bc.getAccountRootDir() + File.separator + accountName + File.separator + wfgName;
        String userSpacePath = bc.getUserRootDir(user) + File.separator + "accounts/" + accountName + File.separator + wfgName;

        // As in copyWorkflow, a null or blank is_overwrite means the new name must pass
        // isValidWorkflowName in the same group.
        if (is_overwrite == null || is_overwrite.trim().equals("")) {
            is_overwrite = "NO";
        }

        //in overwrite case we will not perform check.
        if (is_overwrite.equalsIgnoreCase("NO")) {
            GenericServiceResponse obj = isValidWorkflowName(wfgName, workflowRename, accountName, user);
            if (!obj.getResponseStatus().equals(ResponseStatus.SUCCESS)) {
                return obj;
            }
        }
        try {
            workflowRename = workflowRename.toLowerCase().trim().replaceAll("\\s+", " ");
            String extention = ".json";
            String userSpaceRoot = bc.getUserRootDir(user) + File.separator + "accounts";
            // The old and new names are checked in both roots before anything is renamed,
            // whichever locations were requested.
            if (!isWithinAccount(bc.getAccountRootDir(), accountName, new File(path + File.separator + workflowName + extention))
                    || !isWithinAccount(bc.getAccountRootDir(), accountName, new File(path + File.separator + workflowRename + extention))
                    || !isWithinAccount(userSpaceRoot, accountName, new File(userSpacePath + File.separator + workflowName + extention))
                    || !isWithinAccount(userSpaceRoot, accountName, new File(userSpacePath + File.separator + workflowRename + extention))) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_RENAME_FILE"), null, ResponseStatus.FAILED);
            }
            List<File> paths = new ArrayList<>();
            boolean saveOnServer = false;
            boolean saveOnUserspace = false;
            File fromLocation = new File(path + File.separator + workflowName + extention);
            // A location is used only when the caller asked for it, even if the file exists there.
            if (fromLocation.exists() && isServer) {
                paths.add(fromLocation);
                saveOnServer = true;
            }
            extention = ".xml";
            fromLocation = new File(path + File.separator + workflowName + extention);
            if (fromLocation.exists() && isServer) {
                paths.add(fromLocation);
                saveOnServer = true;
            }
            extention = ".json";
            fromLocation = new File(userSpacePath + File.separator + workflowName + extention);
            if (fromLocation.exists() && isUserSpace) {
                paths.add(fromLocation);
                saveOnUserspace = true;
            }
            extention = ".xml";
            fromLocation = new File(userSpacePath + File.separator + workflowName + extention);
            if (fromLocation.exists() && isUserSpace) {
                paths.add(fromLocation);
                saveOnUserspace = true;
            }
            String finalNewWorkflowName = workflowRename;
            // When no file is found, the message names the locations that were searched.
            if (paths.isEmpty()) {
                if (isServer && isUserSpace) {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS_SERVER_USERSPACE"), null, ResponseStatus.FAILED);
                } else if (isServer) {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS_SERVER"), null, ResponseStatus.FAILED);
                } else {
                    return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_EXISTS_USERSPACE"), null, ResponseStatus.FAILED);
                }
            }
            paths.forEach(p -> {
                // The new file keeps the old extension and stays in the same folder.
                File toLocation = new File(p.getParentFile() + File.separator + finalNewWorkflowName + "." + FilenameUtils.getExtension(p.getPath()));
                p.renameTo(toLocation);
                // Only JSON templates carry the name inside the file; XML copies are renamed on
                // disk only. An exception while rewriting the name leaves forEach as a
                // RuntimeException and ends in the rename failure message.
                if (toLocation.toString().endsWith(".json")) {
                    try {
                        updateWorkflowNameInFile(toLocation.toString(), finalNewWorkflowName);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            String pathForUserSession = accountName + File.separator + wfgName;
            // Unsaved edits are keyed by account/group/workflow, so those stored under the old
            // name are dropped after the rename.
            userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession + File.separator + workflowName));
            msg.put("workflow_name", workflowRename);
            // The success message names where files were found and renamed.
            if (saveOnUserspace && saveOnServer) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE_SERVER_USERSPACE"), msg, ResponseStatus.SUCCESS);
            } else if (saveOnServer) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE_SERVER"), msg, ResponseStatus.SUCCESS);
            } else {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("LBL_RENAME_COMPLETE_USERSPACE"), msg, ResponseStatus.SUCCESS);
            }
        } catch (Exception e) {
            Log.debug(InboundAPI.class, "Rename Workflow Exception :   " + e.getMessage());
            return new GenericServiceResponse(LocalizedText.getLocalizedString("MSG_UNABLE_TO_RENAME_FILE"), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Deletes one workflow file from the server, the user's workspace, or both, as the flags ask.
     * ext gives the extension without its dot, so xml targets .xml, while a blank or null ext
     * keeps .json. When a file is found in a requested location, the unsaved edits for the
     * workflow are cleared too.
     */
    public GenericServiceResponse deleteWorkflow(String workflowGroupName, String workflowName, String account, String user, boolean isUserSpace, boolean isServer, UserSession userSession, String ext) {
        String extension = ".json";
        if (!StringUtils.isEmpty(ext)) {
            extension = "." + ext;
        }
        BridgeGateController bc = BridgeGateController.getInstance();
        String path = bc.getAccountRootDir() + File.separator + account + File.separator + workflowGroupName;
        String accountRoot = bc.getUserRootDir(user) + File.separator + "accounts";
        File userSpaceTemplateLocation = new File(accountRoot + "/" + account + File.separator + workflowGroupName + File.separator + workflowName + extension);
        File templateLocation = new File(path + File.separator + workflowName + extension);
        // Both candidate paths must lie inside the account before anything is deleted; otherwise
        // the not-found message is returned.
        if (!isWithinAccount(bc.getAccountRootDir(), account, templateLocation)
                || !isWithinAccount(accountRoot, account, userSpaceTemplateLocation)) {
            return new GenericServiceResponse("'" + workflowName + "' " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_TEMP_EXISTS"), null, ResponseStatus.FAILED);
        }
        boolean isDeleted = false;
        try {
            if (templateLocation.exists() && isServer) {
                templateLocation.delete();
                isDeleted = true;
            }
            if (userSpaceTemplateLocation.exists() && isUserSpace) {
                userSpaceTemplateLocation.delete();
                isDeleted = true;
            }
            // When nothing is found in the requested locations, a FAILED response naming the
            // workflow is returned.
            if (isDeleted) {
                String pathForUserSession = account + File.separator + workflowGroupName;
                userSession.removeUnsavedChanges(FileUtil.makePathConsistant(pathForUserSession + File.separator + workflowName));
                return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_MSG_WF_DELETE_SUCCESS"), null, ResponseStatus.SUCCESS);
            } else {
                return new GenericServiceResponse("'" + workflowName + "' " + LocalizedText.getLocalizedString("BOX_MSG_WORKFLOW_TEMP_EXISTS"), null, ResponseStatus.FAILED);
            }
        } catch (Exception e) {
            // An exception while deleting is logged at debug level and reported with the workflow
            // name filled into the error message.
            Log.debug(WorkflowAPIService.class, "Delete Workflow Exception :   " + e.getMessage());
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_MSG_WF_DELETE_ERROR"));
            dt.setNextPlaceHolder(workflowName);
            return new GenericServiceResponse(dt.getText(), null, ResponseStatus.FAILED);
        }
    }

    /**
     * Builds a new, empty workflow in memory and returns its template JSON without writing
     * anything to disk. The name is lowercased and the id is 0. The workflow is registered under
     * that name in a temporary group before being serialized with status not executed.
     */
    public String createWorkflow(String workflowName, String wfgName) throws Exception {
        WorkflowGroup wfGroup = new WorkflowGroup();
        wfGroup.setName(wfgName);
        HashMap map = new HashMap();
        map.put("NAME", workflowName.toLowerCase());
        map.put("ID", "0");

        Workflow newWorkflow = new Workflow(map);
        newWorkflow.setWfGroup(wfGroup);
        wfGroup.getWorkFlowMap().put(workflowName.toLowerCase(), newWorkflow);
        WorkFlowTemplateMaintenance wtm = new WorkFlowTemplateMaintenance();
        String jsonStr = wtm.getTemplateJSON(wfGroup, newWorkflow, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
        return jsonStr;

    }

    /**
     * Builds template JSON for a new workflow from an existing one, without writing it. The source
     * is searched in the order workspace .json, server .json, workspace .xml, server .xml. JSON
     * sources go through readTemplateString and XML sources through readTemplate, so an XML source
     * also comes back as JSON. The copy gets revision 1 and the lowercased new name; its id is 1
     * for a workspace source and 0 for a server source. When no source exists, the result is null.
     */
    public String createWorkflowUsingCopyFunctionality(String sourceWorkflowName, String sourceWfg, String sourceAccount, String workflowName, String wfgName, String user) throws Exception {
        WorkFlowTemplateMaintenance wtm = new WorkFlowTemplateMaintenance();
        WorkflowGroup wfGroup = new WorkflowGroup();
        wfGroup.setName(wfgName);


        BridgeGateController bc = BridgeGateController.getInstance();
        String path = bc.getAccountRootDir() + File.separator + sourceAccount + File.separator + sourceWfg;
        String accountRoot = bc.getUserRootDir(user) + File.separator + "accounts";

		/* File's Source Locations */
        File userSpaceTemplateLocationJSON = new File(accountRoot + "/" + sourceAccount + File.separator + sourceWfg + File.separator + sourceWorkflowName + ".json");
        if (userSpaceTemplateLocationJSON.exists()) {
            String jsonTemplate = Files.readString(Paths.get(userSpaceTemplateLocationJSON.toString()), StandardCharsets.UTF_8);
            // The source is parsed under its own name, then renamed before it is registered in the
            // new group.
            Workflow wf = wtm.readTemplateString(wfGroup, sourceWorkflowName, jsonTemplate);
            wf.setRevisionId(String.valueOf(1));
            wf.setName(workflowName.toLowerCase());
            wf.setId("1");
            wfGroup.getWorkFlowMap().put(workflowName.toLowerCase(), wf);
            wf.setWfGroup(wfGroup);
            String jsonStr = wtm.getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
            return jsonStr;
        }
        File templateLocationJSON = new File(path + File.separator + sourceWorkflowName + ".json");
        if (templateLocationJSON.exists()) {
            String jsonTemplate = Files.readString(Paths.get(templateLocationJSON.toString()), StandardCharsets.UTF_8);
            Workflow wf = wtm.readTemplateString(wfGroup, sourceWorkflowName, jsonTemplate);
            wf.setRevisionId(String.valueOf(1));
            wf.setName(workflowName.toLowerCase());
            wf.setId("0");
            wfGroup.getWorkFlowMap().put(workflowName.toLowerCase(), wf);
            wf.setWfGroup(wfGroup);
            String jsonStr = wtm.getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
            return jsonStr;
        }
        File userSpaceTemplateLocationXML = new File(accountRoot + "/" + sourceAccount + File.separator + sourceWfg + File.separator + sourceWorkflowName + ".xml");
        if (userSpaceTemplateLocationXML.exists()) {
            String xmlTemplate = Files.readString(Paths.get(userSpaceTemplateLocationXML.toString()), StandardCharsets.UTF_8);
            Workflow wf = wtm.readTemplate(xmlTemplate, wfGroup);
            wf.setRevisionId(String.valueOf(1));
            wf.setName(workflowName.toLowerCase());
            wf.setId("1");
            wfGroup.getWorkFlowMap().put(workflowName.toLowerCase(), wf);
            wf.setWfGroup(wfGroup);
            String jsonStr = wtm.getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
            return jsonStr;
        }
        File templateLocationXml = new File(path + File.separator + sourceWorkflowName + ".xml");
        if (templateLocationXml.exists()) {
            Workflow wf = wtm.readTemplate(Files.readString(Paths.get(templateLocationXml.toString()), StandardCharsets.UTF_8), wfGroup);
            wf.setRevisionId(String.valueOf(1));
            wf.setName(workflowName.toLowerCase());
            wf.setId("0");
            wfGroup.getWorkFlowMap().put(workflowName.toLowerCase(), wf);
            wf.setWfGroup(wfGroup);
            String jsonStr = wtm.getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, "");
            return jsonStr;
        }
        return null;
    }

    /**
     * Delegates to the controller, which builds the listing and its response.
     */
    public GenericServiceResponse getWorkflows(String account, String user) {
        return BridgeGateController.getInstance().getWorkflowListJSON(account, user);
    }

    /**
     * Replaces WORKFLOW_DEFINITION.WORKFLOW.NAME in a JSON template with the lowercased new name
     * and saves the file pretty-printed in place, so the stored name matches the file name after a
     * rename. IOExceptions are printed and swallowed. A file lacking those two objects raises an
     * unchecked exception instead.
     */
    public static void updateWorkflowNameInFile(String filePath, String newName) throws IOException {

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            File file = new File(filePath);
            ObjectNode root = (ObjectNode) objectMapper.readTree(file);

            // Navigate to WORKFLOW_DEFINITION and WORKFLOW objects
            ObjectNode workflowDefinition = (ObjectNode) root.get("WORKFLOW_DEFINITION");
            ObjectNode workflow = (ObjectNode) workflowDefinition.get("WORKFLOW");

            // Update the NAME field
            workflow.put("NAME", newName.toLowerCase());

            // Write back the updated content to the file
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(file, root);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists the standard error outbound templates, taken from the .json files in a fixed folder
     * under the account root. The extension check ignores case and the last five characters are
     * cut, so ErrorNotice.JSON gives errornotice. A missing folder makes listFiles return null,
     * giving an empty list that still comes back with SUCCESS. The order is whatever listFiles
     * returns.
     */
    public GenericServiceResponse getStandardErrorTemp() {
        ArrayList retVal = new ArrayList();
        BridgeGateController bc = BridgeGateController.getInstance();
        String accountRoot = bc.getAccountRootDir();
        File errDir = new File(accountRoot + "/" + "STANDARD_TEMPLATE_LIBRARY/STANDARD_ERROR_TEMPLATES/outbound_templates");
        File files[] = errDir.listFiles();
        if (files != null) {
            for (int j = 0; j < files.length; j++) {
                File file = files[j];
                if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
                    String templateName = file.getName().substring(0, file.getName().length() - 5);
                    retVal.add(templateName.toLowerCase());
                }
            }
        }
        return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_SUCCESS"), retVal, ResponseStatus.SUCCESS);
    }

    /**
     * Wraps WebServiceAdapter.processWSDL. Any exception is logged at debug level and returned as
     * FAILED with the WSDL file or URL in the message, so no exception reaches the caller.
     */
    public GenericServiceResponse getWSDlCombos(String wsdlFileOrURL, String oldPath, String wsdlCache, String auth, boolean refresh) {
        WebServiceAdapter webServiceAdapter = new WebServiceAdapter();
        try {
            return new GenericServiceResponse(LocalizedText.getLocalizedString("BOX_SUCCESS"), webServiceAdapter.processWSDL(wsdlFileOrURL, oldPath, wsdlCache, auth, refresh), ResponseStatus.SUCCESS);
        } catch (Exception e) {
            Log.debug(WorkflowAPIService.class, "WebServiceAdapter WSDL Parse Error: " + e.getMessage());
            return new GenericServiceResponse("WebServiceAdapter WSDL Parse Error: " + wsdlFileOrURL, null, ResponseStatus.FAILED);
        }
    }

    /**
     * Parses fileData with readTemplate into a workflow of a temporary group for the account and
     * runs WorkflowVerifier over it. The response is SUCCESS even when warnings exist; its payload
     * is the warnings as strings, and an empty list means none were raised. Exceptions from
     * parsing or verifying are not caught here.
     */
    public GenericServiceResponse validateWorkflow(String templateName, String wfGroupName, String fileData, String account, UserSession userSession) throws ParseException, ParseException {
        WorkflowGroup wfGroup = new WorkflowGroup();
        wfGroup.setAccountName(account);
        wfGroup.setName(wfGroupName);
        Workflow wf = new WorkFlowTemplateMaintenance().readTemplate(fileData, wfGroup);
        List<Warning> warningListJson = WorkflowVerifier.verify(wf, account, userSession);
        List<String> filteredData = new ArrayList<>(warningListJson)
                .stream()
                .map(warning -> warning.toString())
                .collect(Collectors.toList());
        return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), filteredData, ResponseStatus.SUCCESS);
    }

    /**
     * Answers a picker lookup by source type. Possible answers are fixed name lists for error,
     * status and system sources, account-wide key names, names found in a session data tree the
     * client sends as data, or names below an Execute Plugin node in dataForPlugin. An unknown
     * source type returns FAILED; a null one throws NullPointerException, as a switch on a null
     * String does.
     */
    public GenericServiceResponse getSessionData(String sourceRecordName, String wfItemName, String outboundConditionName, String account, Map data, JSONObject dataForPlugin, String variableName) {
        List list = new ArrayList<>();
        switch (sourceRecordName) {
            case "accounts_keys":
                TradingPartnerPersister db = TradingPartnerPersister.getInstance();
                ArrayList keys = db.getAccountKeysAndValuesForAccountName(account);
                // Each element is a map, and every key of every map is added in the maps'
                // iteration order, duplicates included.
                for (Object obj : keys) {
                    HashMap map = (HashMap) obj;
                    for (Object key : map.keySet()) {
                        list.add(key);
                    }
                }
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "call_workflow_data":
                // A one-element array works as an output flag, set by getSessionDataList when it
                // passes a Translate Data node.
                boolean[] istranslate = new boolean[]{false};

                list = getSessionDataList(data, wfItemName, outboundConditionName, istranslate);
                // For a translate item with a named outbound condition, the standard translate
                // names from getSessionVarNames are appended where missing, after the names from
                // the tree.
                if (istranslate[0] && !StringUtils.isEmpty(outboundConditionName)) {
                    List varList = getSessionVarNames();
                    for (Object ele : varList) {
                        if (!list.contains(ele)) {
                            list.add(ele);
                        }
                    }
                }
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "element_validation_errors":
                // Arrays.asList gives fixed-size lists; these are only returned, never added to.
                list = Arrays.asList("ERROR_STRING", "MAP_ERROR_EXIST");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "functional_group_validation_errors":
                list = Arrays.asList("FNCT_GRP_ACKT_CODE", "ERROR_STRING", "MAP_ERROR_EXIST");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "plugin":
                // ELAPSED_TIME is dropped and duplicates are removed, keeping first-seen order,
                // e.g. [A, ELAPSED_TIME, B, A] becomes [A, B].
                list = collectPluginValues(dataForPlugin, variableName);
                List newList = new ArrayList<>();
                for (Object ele : list) {
                    if (!ele.equals("ELAPSED_TIME")) {
                        if (!newList.contains(ele)) newList.add(ele);
                    }
                }
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), newList, ResponseStatus.SUCCESS);

            case "processing_errors":
                list = Arrays.asList("ERROR_STRING");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "segment_validation_errors":
                list = Arrays.asList("ERROR_STRING", "MAP_ERROR_EXIST");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            // Does the same lookup as call_workflow_data.
            case "session_data":
                boolean[] istranslatee = new boolean[]{false};
                list = getSessionDataList(data, wfItemName, outboundConditionName, istranslatee);
                if (istranslatee[0] && !StringUtils.isEmpty(outboundConditionName)) {
                    List varListt = getSessionVarNames();
                    for (Object ele : varListt) {
                        if (!list.contains(ele)) {
                            list.add(ele);
                        }
                    }
                }
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "status_messages":
                list = Arrays.asList("MESSAGE_STRING");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "system_data":
                // A fixed list of system variable names in a set order.
                list = Arrays.asList("ACCOUNT_NAME", "BRIDGEGATE_HOME", "COMMUNICATION_ERROR", "GUID", "HOSTNAME", "IN_GROUP_COMP_DELIMITER", "IN_EDI_VERSION", "IN_ESCAPE_DELIMITER", "IN_FIELD_DELIMITER", "IN_RECORD_DELIMITER", "IN_REPETITION_DELIMITER", "IN_COMP_DELIMITER", "IN_TRANS_SET", "IN_CHAR_COUNT", "IN_RECORD_COUNT", "IP_ADDRESS", "IS_PROCESS_INCOMPLETE", "IS_REALTIME", "IS_REPROCESS", "IS_RUNNING_IN_WORKBENCH", "OUT_GROUP_COMP_DELIMITER", "OUT_EDI_VERSION", "OUT_ESCAPE_DELIMITER", "OUT_FIELD_DELIMITER", "OUT_RECORD_DELIMITER", "OUT_REPETITION_DELIMITER", "OUT_COMP_DELIMITER", "OUT_TRANS_SET", "OUT_CHAR_COUNT", "OUT_RECORD_COUNT", "PROCESSING_ERRORS", "SERVER_CONFIG_ALIAS", "SERVER_CONFIG_SERVER_URLS", "SERVER_VERSION_BUILD", "TODAY", "TOMORROW", "TRANSACTION_ID", "TRANSLATION_ERRORS", "VALIDATION_ERRORS", "SERVER_CONFIG_SERVER_URL", "SERVER_CONFIG_EXTERNAL_URL", "WFG_HOME", "WORKFLOW_GROUP_NAME", "WORKFLOW_NAME", "XML_VERSION_TAG", "YESTERDAY");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "transaction_set_validation_errors":
                list = Arrays.asList("FNCT_GRP_ACKT_CODE", "ERROR_STRING", "MAP_ERROR_EXIST");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "translation_errors":
                list = Arrays.asList("ERROR_STRING");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            case "validation_errors":
                list = Arrays.asList("ERROR_STRING");
                return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), list, ResponseStatus.SUCCESS);

            // Any other source type returns FAILED with a null payload.
            default:
                return new GenericServiceResponse("unable to fetch the list", null,
                        ResponseStatus.FAILED);
        }
    }

    /**
     * Returns a new list of the twelve standard names a translate step exposes, in fixed order.
     * getSessionData adds these to its result for translate items.
     */
    public ArrayList getSessionVarNames() {
        ArrayList retList = new ArrayList();

        retList.add("VALIDATION_ERRORS");
        retList.add("SEG_VAL_ERR");
        retList.add("ELEM_VAL_ERR");
        retList.add("TRN_SET_VAL_ERR");
        retList.add("FNCT_GRP_VAL_ERR");
        retList.add("TRANSLATION_ERRORS");

        retList.add("OUT_CHAR_COUNT");
        retList.add("OUT_RECORD_COUNT");
        retList.add("DATA_TYPE");

        retList.add("ELAPSED_TIME");
        retList.add("STOPPED_BY_VALIDATION_ERROR");
        retList.add("TRANSLATION_OUTPUT");
        return retList;
    }

    /**
     * Searches the client's tree depth-first for the node whose text, after its first ': ', equals
     * wfItemName, and returns the names under it from extractChildTexts. If a matching node has no
     * names and is marked as a variable item, the result is a single localized VALUE; if it is not
     * marked, the empty result lets the search continue with the next sibling. The istranslate
     * flag is set by any Translate Data: node met on the way and stays set for the rest of the
     * search. An empty list means no match.
     */
    private static List getSessionDataList(Map obj, String wfItemName, String outboundConditionName, boolean[] istranslate) {

        if (obj.containsKey("children")) {

            List children = (List) obj.get("children");

            for (int i = 0; i < children.size(); i++) {
                Map child = (Map) children.get(i);

                if (child.containsKey("text")) {
                    String textValue = (String) child.get("text");

                    // Split the text to check if it contains "workflow name: session data"

                    if (textValue.contains(": ")) {
                        if (textValue.contains("Translate Data:")) istranslate[0] = true;
                        // Splitting with a limit of 2 keeps any later ': ' in the name, so A: b: c
                        // yields b: c.
                        String extractedText = textValue.split(": ", 2)[1];


                        // Compare the extracted text with the target string
                        if (extractedText.equals(wfItemName)) {
                            List result = extractChildTexts(child, outboundConditionName, istranslate[0]);

                            // Check if no result and there's an isVariableItem property
                            if (result.isEmpty() && isVariableItem(child)) {
                                List<String> variableResult = new ArrayList<>();
                                variableResult.add(LocalizedText.getLocalizedString("VALUE"));
                                return variableResult;
                            }

                            return result;
                        }
                    }
                }

                // Nodes that did not match are searched below, and the first non-empty result ends
                // the whole search.
                List list = getSessionDataList(child, wfItemName, outboundConditionName, istranslate);
                if (!list.isEmpty()) return list;
            }
        }

        return new ArrayList();
    }

    //Method to check if the children of the search string will contain the the variable session array list
    private static boolean isVariableItem(Map wfItemData) {
        // True when the node's data string contains VARIABLE_ITEM_DATA, the marker
        // populateSessionDataTreeRecurse puts on VariableItem nodes. A node with no data key or
        // null data is not a variable item.
        if (wfItemData.containsKey("data")) {
            String data = (String) wfItemData.get("data");
            return data != null && data.contains("VARIABLE_ITEM_DATA");
        }
        return false;
    }

    // Method to extract text fields from the child nodes matching the outbound condition name
    private static List<String> extractChildTexts(Map parent, String outboundConditionName, boolean isTranslate) {
        List<String> result = new ArrayList<>();

        if (parent.containsKey("children")) {
            List<Map<String, Object>> children = (List<Map<String, Object>>) parent.get("children");


            for (Map<String, Object> child : children) {
                // Compare each child text with the outbound condition name
                if (child.containsKey("text") && child.get("text").equals(outboundConditionName)) {
                    // If a match is found, extract texts from its children
                    if (child.containsKey("children")) {
                        List<Map<String, Object>> targetChildren = (List<Map<String, Object>>) child.get("children");
                        for (Map<String, Object> targetChild : targetChildren) {
                            if (targetChild.containsKey("text")) {
                                // localizedString holds the key returnLocalizedString gave when
                                // the tree was built, so the result contains keys instead of shown
                                // labels wherever one exists.
                                if (targetChild.containsKey("localizedString")) {
                                    result.add((String) targetChild.get("localizedString"));
                                } else
                                    result.add((String) targetChild.get("text"));
                            }
                        }

                    }

                } else if (StringUtils.isEmpty(outboundConditionName)) {
                    if (child.containsKey("text")) {
                        if (child.containsKey("localizedString")) {
                            result.add((String) child.get("localizedString"));
                        } else
                            result.add((String) child.get("text"));

                    }


                }
            }
        }

        return result;
    }

    /**
     * Collects the names below the first Execute Plugin node in the tree and stops the walk at the
     * item named stopKey.
     */
    public static List<String> collectPluginValues(JSONObject json, String stopKey) {
        List<String> result = new ArrayList<>();

        // Start the traversal with false for `collect`, `foundPlugin`, and `pluginParent`
        traverseAndCollect(json, stopKey, result, false, false, false);

        return result;
    }

    /**
     * Walks the tree depth-first. Outside an Execute Plugin subtree, a node whose text after ': '
     * equals stopKey ends the whole walk, with false travelling up. Below a node whose text
     * contains Execute Plugin, every node is collected, though not the plugin node itself, and
     * stopKey is no longer checked. The flags are passed by value, so collecting stops when the
     * walk leaves that subtree. For Get Data: in, then Execute Plugin: p with children x and y,
     * then Send Data: out, and stopKey out, the result is x, y.
     */
    private static boolean traverseAndCollect(JSONObject obj, String stopKey, List<String> result, boolean collect, boolean foundPlugin, boolean pluginParent) {
        // Check for the "Execute Plugin" node
        if (obj.containsKey("text")) {
            String textValue = (String) obj.get("text");
            if (textValue.contains("Execute Plugin")) {
                foundPlugin = true; // Start collecting below the "Execute Plugin" node
                pluginParent = true;
                collect = true;
            }
            // Check if the text contains a colon and extract the value after it
            if (!foundPlugin && textValue.contains(": ") && textValue.split(": ").length > 1) {
                // split without a limit keeps only the text between the first and second ': ', so
                // A: b: c yields b.
                String afterColon = textValue.split(": ")[1];

                // If the part after ':' matches stopKey, stop the traversal
                if (afterColon.equals(stopKey)) {
                    return false;  // Stop further traversal
                }
            }
        }

        // If collecting, add the localizedString or the text to the result
        if (collect && obj.containsKey("text") && !pluginParent) {
            // Reached only below the plugin node, since pluginParent is true just for the plugin
            // node and children are always called with false. localizedString is preferred over
            // text.
            if (obj.containsKey("localizedString")) {
                result.add((String) obj.get("localizedString"));
            } else
                result.add((String) obj.get("text"));
        }

        // If there are children, traverse them recursively
        if (obj.containsKey("children")) {
            JSONArray children = (JSONArray) obj.get("children");
            for (Object child : children) {
                // Recursively traverse each child
                if (!traverseAndCollect((JSONObject) child, stopKey, result, collect, foundPlugin, false)) {
                    return false;  // Stop further traversal if "stopKey" is found
                }
            }
        }

        return true;  // Continue traversal if "stopKey" is not found
    }

    /**
     * Compares original workflow with unsaved workflow and returns HTML diff.
     */
    public GenericServiceResponse getWorkflowDiffHtml(String account, String wfGroupName, String workflowName, String user, UserSession userSession) {
        // Diffs the saved template against the user's unsaved edits for the same workflow. The
        // saved text comes from getTemplate and the unsaved one from the session, under the
        // account/group/workflow key also used by renameWorkflow and deleteWorkflow. No unsaved
        // edits gives SUCCESS with a no-changes message and no payload. Any exception is logged
        // with account, group, workflow and user, and its message becomes the payload of a FAILED
        // response.
        try {
            WorkFlowTemplateMaintenance wtm = new WorkFlowTemplateMaintenance();

            // Retrieve original version
            String path = account + File.separator + wfGroupName;
            String originalJson = wtm.getTemplate(user, path + File.separator + workflowName, false, workflowName, wfGroupName, account);

            // Retrieve unsaved version from user session
            String unsavedJson = userSession.getUnsavedChanges(FileUtil.makePathConsistant(path + File.separator + workflowName));

            // If unsaved version is null or empty, there are no changes to compare
            if (StringUtils.isEmpty(unsavedJson)) {
                return new GenericServiceResponse(LocalizedText.getLocalizedString("NO_CHANGES_TO_COMPARE"), null, ResponseStatus.SUCCESS);
            }

            // Generate HTML diff
            String diffHtml = HtmlDiffGenerator.generateHtmlDiff(originalJson, unsavedJson, true);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("SUCCESS"), diffHtml, ResponseStatus.SUCCESS);

        } catch (Exception e) {
            Log.error(this.getClass(), "Unable to diff workflow: Account=" + account + " WFG=" + wfGroupName + " Workflow=" + workflowName + " User=" + user);
            Log.exception(this.getClass(), e);
            return new GenericServiceResponse(LocalizedText.getLocalizedString("ERR_GENERATING_DIFF"), e.getMessage(), ResponseStatus.FAILED);
        }
    }

    private ArrayList getSessionVarNamesWithSearchOrder(OutboundTemplate ot, UserSession userSession, String accountName) {
        try {
            String templatePath = ot.getTemplateLocation() + "/" + ot.getTemplateFileName();
            String unsavedTemplate = userSession.getUnsavedChanges(FileUtil.makePathConsistant(templatePath));

            if (unsavedTemplate != null && !unsavedTemplate.isEmpty()) {
                OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
                try {
                    otMaint.parseJSONTemplateString(templatePath, true, unsavedTemplate);
                    Loop header = otMaint.getHeaderLoop();
                    Loop body = otMaint.getBody();
                    Loop trailer = otMaint.getTrailerLoop();
                    ArrayList retVal = new ArrayList();
                    retVal.addAll(header.getSessionVarNames());
                    retVal.addAll(body.getSessionVarNames());
                    retVal.addAll(trailer.getSessionVarNames());
                    return retVal;
                } catch (Exception e) {
                    Log.error(this.getClass(), "Failed to parse unsaved template: " + templatePath + " - " + e.getMessage());
                    return new ArrayList();
                }
            }

            // The workspace copy mirrors the template path below the user's accounts folder.
            String userSpacePath = BridgeGateController.getUserRootDir(userSession.getUser()) + File.separator + "accounts" + File.separator + templatePath;
            File userSpaceFile = new File(userSpacePath);
            if (userSpaceFile.exists()) {
                String userSpaceContent = FileUtils.readFileToString(userSpaceFile, StandardCharsets.UTF_8);
                if (userSpaceContent != null && !userSpaceContent.isEmpty()) {
                    OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
                    try {
                        otMaint.parseJSONTemplateString(templatePath, true, userSpaceContent);
                        Loop header = otMaint.getHeaderLoop();
                        Loop body = otMaint.getBody();
                        Loop trailer = otMaint.getTrailerLoop();
                        ArrayList retVal = new ArrayList();
                        retVal.addAll(header.getSessionVarNames());
                        retVal.addAll(body.getSessionVarNames());
                        retVal.addAll(trailer.getSessionVarNames());
                        return retVal;
                    } catch (Exception e) {
                        Log.error(this.getClass(), "Failed to parse userspace template: " + templatePath + " - " + e.getMessage());
                        return new ArrayList();
                    }
                }
            }

            return ot.getSessionVarNames();
        } catch (Exception e) {
            Log.debug(this.getClass(), "Error loading template with search order for session vars, falling back to server: " + e.getMessage());
            return ot.getSessionVarNames();
        }
    }
}
