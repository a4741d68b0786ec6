package com.norsalor.bridgegate;

import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.util.Crypt;
import com.norsalor.bridgegate.workflow.CallPlugin;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.TradingPartnerItem;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Turns JSON and XML workflow, template and field descriptions into workflow items and their
// attached conditions, templates, plugins, fields and attributes.
public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable {

	private String account = "";
	private boolean encryptedPasswords = false;
	private boolean encryptedCryptoKey = false;
	private Crypt cryptPlug;

	public IWorkflowItem createWfItemFromJson(JSONObject item, Workflow workflow) {
		try {
			HashMap attrMap = this.getAttribsFromJson(item);
			IWorkflowItem wfItem = WorkflowFactory.getWfItem(attrMap);
			JSONObject currNode = item;
			String action = currNode.optString("ACTION");
			if (action == null || wfItem == null) {
				return null;
			}
			wfItem.setParentItem(workflow);
			String archiveData = (String) attrMap.get("ARCHIVE_TRANSACTION_FILES");
			if (archiveData == null) {
				wfItem.setArchiveTransactionData(workflow.archiveTransactionData());
			}
			currNode.keySet().forEach(key -> {
				HashMap itemAttribMap = new HashMap();
				if (currNode.get(key) instanceof JSONObject) {
					itemAttribMap = this.getAttribsFromJson(currNode.getJSONObject(key));
				}
				itemAttribMap.remove("ARGS");
				switch (key.toUpperCase()) {
					case "TRADING_PARTNER_LOOKUP":
						List<Field> tpLokupFields = fillTpListFromJson(currNode);
						((TradingPartnerItem) wfItem).setTpLookUpFields(tpLokupFields);
						break;
					case "TRACKING_REPORT_ITEM":
						HashMap<String, String> attribMap = getAttribsFromJson(currNode.getJSONObject(key));
						TrackingReportFieldList trackingReportFields = this
								.fillTrackingReportFieldListFromJson(currNode.getJSONObject(key));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setTrackingReportFieldList(trackingReportFields);
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setName(attribMap.get("NAME"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setStatementType(attribMap.get("TRI_STMT_TYPE"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setReportName(attribMap.get("TRI_RPT_NAME"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setOnStatementErrorInsertUpdate(attribMap.get("ON_STATEMENT_ERROR_FLIP"));
						(
								(com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem
						).setUnique(attribMap.get("UNIQUE"));
						break;
					case  "CONDITION":
						JSONArray conditions = currNode.optJSONArray(key);
						if (conditions != null) {
							conditions.forEach(c -> {
								wfItem.getConditionList().add(createConditionsFromJson((JSONObject) c));
							});
						}
						break;
					case "INBOUND":
						if (itemAttribMap.get("RUN_ON_PRIMARY") != null) {
			                if ("TRUE".equalsIgnoreCase((String) itemAttribMap.get("RUN_ON_PRIMARY"))) {
			                    (
			                    		(
			                    		GetData) wfItem
			                    ).setRunOnServer((
			                    		(
			                    		GetData) wfItem
			                    ).getRunOnServerCore("LBL_RUN_ON_PRIMARY"));
							}
							itemAttribMap.remove("RUN_ON_PRIMARY");
						}
						customizeEncoding(itemAttribMap);
						(
								(GetData) wfItem
						).setAdapterAttribMap(itemAttribMap);
						ArrayList inFieldList = new ArrayList();
						ArrayList outFieldList = new ArrayList();
						fillFieldLists( currNode.getJSONObject(key).optJSONArray("ARGS"), inFieldList, outFieldList);
						((GetData) wfItem).setInboundFieldList(inFieldList);
						((GetData) wfItem).setOutboundFieldList(outFieldList);
						List<Operation> wsOperationList = new ArrayList<>();
						fillWsOperationList(currNode.getJSONObject(key).optJSONArray("OPERATIONS"), wsOperationList);
						itemAttribMap.put("WS_OPERATIONS_LIST", wsOperationList );
						break;
					case "OUTBOUND":
						if (wfItem instanceof SendData) {
							customizeEncoding(itemAttribMap);
							SendData sendData = (SendData) wfItem;
							HashMap outboundMap = workflow.getOutboundMap();
							OutboundTemplate ot = (OutboundTemplate) outboundMap.get(sendData.getOutboundId());
							String templateFileLocation = (String) itemAttribMap.get("TEMPLATE_LOCATION");
							if (account != null && account.length() > 0 && templateFileLocation != null && templateFileLocation.length() > 0) {
								int idx1 = templateFileLocation.indexOf("/");
			
								String tmpFile = templateFileLocation.substring(idx1 + 1);
								templateFileLocation = account + "/" + tmpFile;
			
								itemAttribMap.put("TEMPLATE_LOCATION", templateFileLocation);
							}
							if (ot != null) {
								ot.setAccountName(account);
								ot.getAdapterAttributeMap().clear();
								ot.getAdapterAttributeMap().putAll(itemAttribMap);
								ot.getAdapterAttributeMap().remove("OUTBOUND_ID");
							} else {
								itemAttribMap.remove("OUTBOUND_ID");
								ot = new OutboundTemplate(account, itemAttribMap);
								outboundMap.put(itemAttribMap.get("ID"), ot);
							}
							sendData.setOutboundTemplate(ot);
							ArrayList outPutResolvedList = new ArrayList();
							ArrayList inFieldList_in = new ArrayList();
							ArrayList outFieldList_in = new ArrayList();
							fillFieldLists(currNode.getJSONObject(key).optJSONArray("ARGS"), inFieldList_in, outFieldList_in);
							ot.setInboundFieldList(inFieldList_in);
							ot.setOutboundFieldList(outFieldList_in);
						}
						break;
					case "CONDITIONAL_TEMPLATE":
						JSONArray condArray = currNode.optJSONArray(key);
						if (condArray != null) {
							condArray.forEach(c -> {
								HashMap itmMap = getAttribsFromJson((JSONObject) c);
								ConditionalTemplate condTemplate = new ConditionalTemplate(account, itmMap);
								if (condTemplate.getTemplateLocation() != null) {
									String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
									int idx = tempLoc.indexOf("/accounts/");
									if (idx > -1) {
										condTemplate.setTemplateLocation(tempLoc.substring(idx + 10));
									}
									if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0)
											&& condTemplate.getLineDelimiter() != null) {
										InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
										inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/"
												+ condTemplate.getTemplateName(), true);
										condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
									}
								}
								// Workflows from older builds need their conditional templates updated.
								if (isBuildPre997(workflow)) {
									updateConditionalTemplate(condTemplate);
								}
								condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, (JSONObject)c, workflow));
								wfItem.getCondTemplateList().add(condTemplate);
							});
						}
						break;
					case "ERROR_CONDITION":
						ErrorCondition ec = new ErrorCondition(getAttribsFromJson(currNode.getJSONObject(key)));
						ec.setConditionList(getConditionsFromJson(currNode));
						wfItem.getErrorConditions().add(ec);
						break;
					case "WF_ITEM":
						currNode.optJSONArray(key).forEach(item1 -> {
							IWorkflowItem innerWfItem = createWfItemFromJson((JSONObject) item1, workflow);
							if (innerWfItem != null) {
								wfItem.getItemList().add(innerWfItem);
							}
						});
						break;
					case "PLUGIN":
						Plugin newPlugin = new Plugin();
						newPlugin = getPluginMap(currNode.optJSONObject("PLUGIN"), newPlugin);
						((CallPlugin) wfItem).setPlugin(newPlugin);
						break;
					case "SYNC_RESPONSE":
						String swfid = (String) itemAttribMap.get("SYNC_WF_ID");
						String swfName = (String) itemAttribMap.get("SYNC_WF_NAME");
						((SendData) wfItem).setSyncWfId(swfid);
						((SendData) wfItem).setSyncWfName(swfName);
						break;
					case "ELSE_WF_ITEM":
						currNode.optJSONArray(key).forEach(item1 -> {
							IWorkflowItem loopItem = createWfItemFromJson((JSONObject) item1, workflow);
							if (((ItemList) wfItem).getElseItem() == null && loopItem != null){
								((ItemList) wfItem).setElseItemList(new ElseItemList());
							}
							((ItemList) wfItem).getElseItem().addItemToList(loopItem);
						});
						break;
					case "VARIABLE":
						if (wfItem instanceof VariableItem) {
							VariableItem varItem = (VariableItem) wfItem;
							String isGlobal = (String) getAttribsFromJson(currNode).get("ISGLOBAL");
							varItem.setIsGlobal(Boolean.parseBoolean(isGlobal));
							JSONArray variableArray = currNode.optJSONArray(key);
							if (variableArray != null) {
								variableArray.forEach(v -> {
									HashMap<String, String> fieldMap = getAttribsFromJson((JSONObject) v);
									Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
									varItem.getVariableList().add(variable);
								});
							}
						}
						break;
					case "COMMENTS":
						wfItem.setComments(decodeComments(currNode.optString("COMMENTS")));
						break;
					case "COMMENT":
						if (wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
							((com.norsalor.bridgegate.workflow.CommentItem) wfItem).setComment(decodeComments(currNode.optString("COMMENT")));
						}
						break;
					case "LOOP_ITEM":
					case "IF_ITEM":
					case "ERROR_HANDLER":
					default:
						break;
				}
			});
			return wfItem;
		 } catch (Exception e) {
         e.printStackTrace();
         return null;
     	}
	}
	
private void handleConditionalTemplate(JSONObject currNode, IWorkflowItem wfItem, Workflow workflow) {
        
        String currNodeName = ((String)currNode.optString("name", "")).toUpperCase();
        
        if (currNodeName.equals("CONDITIONAL_TEMPLATE")) {
            ConditionalTemplate condTemplate = new ConditionalTemplate(account, this.getAttribsFromJson(currNode));
            if (condTemplate.getTemplateLocation() != null) {
                String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
                int idx = tempLoc.indexOf("/accounts/");
                if (idx > -1)
                    condTemplate.setTemplateLocation(tempLoc.substring(idx + 10));
                if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0) && condTemplate.getLineDelimiter() != null) {
                    InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
                    inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/" + condTemplate.getTemplateName(), true);
                    condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
                }
            }
            // Workflows from older builds need their conditional templates updated.
            if (isBuildPre997(workflow)) {
                updateConditionalTemplate(condTemplate);
            }
            condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, currNode, workflow));
            wfItem.getCondTemplateList().add(condTemplate);
        }
    }

public VariableList createVariableList(Node node1) {
		VariableList variableList = new VariableList();
		NodeList nodes = node1.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node currNode = nodes.item(i);
			if (currNode.getNodeType() == Node.ELEMENT_NODE) {
				String currNodeName = currNode.getNodeName();
				if (currNodeName.equals("VARIABLE")) {
					HashMap fieldMap = getAttribs(currNode);
					Variable variable = Variable.createVariable(fieldMap, "VARIABLE");
					variableList.add(variable);
				}
			}
		}
		return variableList;
	}
	
	

	public void fillHashMap(Node currNode, HashMap tempMap) {
		NodeList nodes = currNode.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			currNode = nodes.item(i);
			if (currNode.getNodeType() == Node.ELEMENT_NODE) {
				String currNodeName = currNode.getNodeName();
				NamedNodeMap attrs = currNode.getAttributes();
				HashMap attribMap = new HashMap();
				int attrsLength = attrs.getLength();
				if (attrsLength > 0) {
					for (int j = 0; j < attrsLength; j++) {
						Node attr = attrs.item(j);
						String attribName = attr.getNodeName();
						String attribValue = attr.getNodeValue();
						if (attribName.equals("DELIMITER")) {
							try {
								attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
							} catch (Exception e) {
								Log.debug(this.getClass(), "Exception decoding delimiter.");
								e.printStackTrace();
							}
						}
						attribMap.put(attribName.intern(), attribValue.intern());
					}
				}
				tempMap.put(currNodeName, attribMap);
			}
		}
	}

	public HashMap<String, String> getAttribs(Node nodeIn) {
		NamedNodeMap attrs = nodeIn.getAttributes();
		if (attrs.getLength() > 0) {
			HashMap attribTable = new HashMap();
			for (int j = 0; j < attrs.getLength(); j++) {
				Node attr = attrs.item(j);
				String attribName = attr.getNodeName();
				String attribValue = attr.getNodeValue();
				// These attributes are stored URL-encoded; credential attributes may be stored encrypted.
				if (attribName.equals("DELIMITER") || attribName.equals("LINEDELIMITER") ||
						attribName.equals("VALUE") || attribName.equals("CONNECTIONSTRING") ||
						attribName.equals("POST_FTP_SCRIPT") || attribName.equals("PRE_FTP_SCRIPT") ||
						attribName.equals("SSH_SCRIPT") || attribName.equals("BODY")	||
						attribName.equals("BIT_MAP") || attribName.equals("SUBSTRING") ||
						attribName.equals("REPLACE") || attribName.equals("VALUE") ||
						attribName.equals("FILLCHAR") || attribName.equals("START_VALUE") ||
						attribName.equals("SUB") || attribName.equals("MASK") ||
						attribName.equals("PATTERN") || attribName.equals("RANGE_VALUES") ||
						attribName.equals("BY_PASS_VALIDATION_ALLOW_VALUES") || attribName.equals("SHOULD_ALLOW_BY_PASS") ||
						attribName.equals("FIELD_NAMES") || attribName.equals("APP_DEFINED_HEADER_FIELDS") ||
						attribName.equals("SYNC_GET_DATA_EOD_TERMINATOR") || attribName.equals("EOD_TERMINATOR") ||
						attribName.equals("WS_OPERATION_NAME") || attribName.equals("WS_OP_REQ_WF_GROUP") ||
						attribName.equals("WS_OP_REQ_WF_TEMP") || attribName.equals("WS_OP_RES_WF_GROUP") ||
						attribName.equals("WS_OP_RES_WF_TEMP") || attribName.equals("WS_OP_SOAP_ACTION") ||
						attribName.equals("HTTP_CUSTOM_HEADER_FIELDS") || attribName.equals("FORM_DATA") ||
						attribName.equals("PARENT")
				) {
					try {

						attribValue = java.net.URLDecoder.decode(attribValue != null ? attribValue : "", "UTF-8");
						if (attribName.equals("SUBSTRING") && attribValue.indexOf((char) 31) == -1) {
							attribValue = attribValue.replaceAll(",", (String) new Character((char) 31).toString());
						}
					} catch (Exception e) {
						Log.debug(this.getClass(), "Exception decoding " + attribName + ": " + attribValue);
					}
				} else {
					if (attribName.equals("AZURE_ACCOUNT_KEY")){
						if (attribValue != null && attribValue.length()>0) {
							if (this.encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("PASSWORD")) {
						if (attribValue != null && attribValue.length() > 0) {
							if(encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("KEYSTORE_PWD") || attribName.equals("PRIVATE_KEY_PWD")) {
						if (attribValue != null && attribValue.length() > 0) {
							if(encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("ENCRYPTION_PARAM1")) {
						if (attribValue != null && attribValue.length() > 0) {
							if(encryptedCryptoKey) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if (attribName.equals("ZIP_PASSWORD")) {
						if (attribValue != null && attribValue.length() > 0) {
							if (encryptedPasswords) {
								attribValue = cryptPlug.decrypt(attribValue, "CRYPT_KEY_PLACEHOLDER");
							}
						}
					} else if ("MAPNAME".equals(attribName) && "MAP_ERROR_STRING".equals(attribValue)){
						attribValue = "ERROR_STRING";
					}

				}
				attribTable.put(attribName.intern(), attribValue.intern());
			}
			return attribTable;
		} else {
			return null;
		}
	}

}
