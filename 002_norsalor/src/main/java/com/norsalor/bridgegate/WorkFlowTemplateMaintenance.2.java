package com.norsalor.bridgegate;

import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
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
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Maps workflow definitions into BridgeGate runtime objects.
 */
public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable {
	private String account = "";

	/**
	 * Creates a runtime outbound-template object from an outbound condition.
	 *
	 * @param oc outbound condition whose settings are copied into the template
	 * @return the created Outbound Template object
	 */
	public OutboundTemplate createTemplateForOutboundCondition(OutboundCondition oc) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		String id = oc.getOutboundId();
		map.put("ID", id);

		map.put("TEMPLATE", oc.getTemplate());
		map.put("TEMPLATE_LOCATION", oc.getTemplateLocation());
		map.put("OUTBOUND_NAME", oc.getOutboundName());
		map.put("STOP_ON_FAILED_OUTBOUND", String.valueOf(oc.isStopTranslatingOnError()));
		map.put("VALIDATE_DATA", String.valueOf(oc.isValidateData()));
		map.put("ELEMENT_VALIDATE_DATA", String.valueOf(oc.isElementValidateData()));
		map.put("SEGMENT_VALIDATE_DATA", String.valueOf(oc.isSegmentValidateData()));
		map.put("TRANSACTIONSET_VALIDATE_DATA", String.valueOf(oc.isTransactionSetValidateData()));
		map.put("FUNCTIONAL_GROUP_VALIDATE_DATA", String.valueOf(oc.isFunctionalGroupValidateData()));
		map.put("SUPPR_EDI_VALID_ELEM_TOO_MANY", String.valueOf(oc.isSuppresEDIExcessElements()));
		OutboundTemplate ot = new OutboundTemplate(map);

		return ot;
	}

	/**
	 * Creates runtime object of OutboundCondition
	 *
	 * @param outCondList existing list of conditions to append to
	 * @param currNode    node holding the child conditions
	 * @param attribMap   map of attributes already parsed from the node
	 * @return the created outbound condition
	 */
	public OutboundCondition createOutboundCondition(Workflow workflow,
													 ArrayList<OutboundCondition> outCondList,
													 Node currNode, HashMap<String, String> attribMap) {
		OutboundCondition oc = new OutboundCondition(account, attribMap);
		if (oc.getTemplateLocation() != null) {
			String tempLoc = oc.getTemplateLocation().toLowerCase();
			int idx = tempLoc.indexOf("/accounts/");
			if (idx > -1) {
				// The offset 10 is the length of "/accounts/", so "C:/Data/Accounts/acme/out"
				// becomes "acme/out". The whole path has been lowercased first, so the kept part
				// loses its original case.
				oc.setTemplateLocation(tempLoc.substring(idx + 10));
			}
		}

		OutboundTemplateMaintenance otMaint = null;
		// For version 3.5 definitions only, validation is switched on exactly when the template
		// has a required field somewhere in its header, body or trailer; DATABASE templates always
		// get it switched off.
		if (isWorkflowVersion35(currNode)) {
			boolean found = false;
			try {
				otMaint = getOutboundTemplate(oc.getTemplateLocation(), oc.getTemplate());
				if ("DATABASE".equals(otMaint.getFileType())) {
					found = false;
				} else {
					Loop loop = otMaint.getHeaderLoop();
					// The sections are checked in order and stop at the first required field
					// found, so a required field in the header skips the body and trailer.
					found = checkForRequiredOutboundFieldsRecurse(loop);
					if (!found) {
						loop = otMaint.getBody();
						found = checkForRequiredOutboundFieldsRecurse(loop);
						if (!found) {
							loop = otMaint.getTrailerLoop();
							found = checkForRequiredOutboundFieldsRecurse(loop);
						}
					}
				}

				// Any exception while loading or scanning the template skips this line, so the
				// validation flag keeps whatever the attribute map gave it.
				oc.setValidateData(found);
			} catch (Exception exc) {
			}
		}

		// Builds older than the EDI phase 2 cutoff pass through the legacy update hook before the
		// conditions are attached.
		if (isBuildPreEDIPhase2(workflow)) {
			updateOutboundCondition(oc);
		}

		oc.setConditionList(getConditionsFromNode(currNode));
		outCondList.add(oc);
		return oc;
	}

	/**
	 * Creates runtime object of OutboundCondition
	 *
	 * @param outCondList existing list of conditions to append to
	 * @param currNode    node holding the child conditions
	 * @param attribMap   map of attributes already parsed from the node
	 * @return the created outbound condition
	 */
	public OutboundCondition createOutboundCondition(Workflow workflow,
													 ArrayList<OutboundCondition> outCondList,
													 JSONObject currNode, HashMap<String, String> attribMap) {
		OutboundCondition oc = new OutboundCondition(account, attribMap);
		if (oc.getTemplateLocation() != null) {
			String tempLoc = oc.getTemplateLocation().toLowerCase();
			int idx = tempLoc.indexOf("/accounts/");
			if (idx > -1) {
				oc.setTemplateLocation(tempLoc.substring(idx + 10));
			}
		}
		OutboundTemplateMaintenance otMaint = null;
		// The JSON form reads VERSION from the condition object itself, while the XML form reads
		// it from the document root element.
		if (isWorkflowVersion35(currNode)) {
			boolean found = false;
			try {
				otMaint = getOutboundTemplate(oc.getTemplateLocation(), oc.getTemplate());
				if ("DATABASE".equals(otMaint.getFileType())) {
					found = false;
				} else {
					Loop loop = otMaint.getHeaderLoop();
					found = checkForRequiredOutboundFieldsRecurse(loop);
					if (!found) {
						loop = otMaint.getBody();
						found = checkForRequiredOutboundFieldsRecurse(loop);
						if (!found) {
							loop = otMaint.getTrailerLoop();
							found = checkForRequiredOutboundFieldsRecurse(loop);
						}
					}

				}
				oc.setValidateData(found);
			} catch (Exception exc) {
			}
		}

		if (isBuildPreEDIPhase2(workflow)) {
			updateOutboundCondition(oc);
		}
		oc.setConditionList(getConditionsFromJson(currNode));
		outCondList.add(oc);
		return oc;
	}

	private boolean isWorkflowVersion35(Node node) {
		boolean result = false;
		// A detached node or one without attributes is treated as not 3.5 rather than raising an
		// error.
		if (node == null || node.getOwnerDocument() == null) {
			//do nothing
		} else {
			try {
				Node wfDefnNode = node.getOwnerDocument().getDocumentElement();
				if (wfDefnNode == null || wfDefnNode.getAttributes() == null) {
					//do nothing
				} else {
					Node versionNode = wfDefnNode.getAttributes().getNamedItem("VERSION");
					if (versionNode != null) {
						String versionValue = versionNode.getNodeValue();
						result = "3.5".equals(versionValue);
					}
				}
			} catch (Exception e) {/*ignore*/}
		}
		return result;
	}

	private boolean isWorkflowVersion35(JSONObject currNode) {
		boolean result = false;
		if (currNode.has("VERSION")) {
			// Only the string "3.5" matches; a numeric 3.5 in the JSON would not equal the string,
			// so it counts as another version.
			result = "3.5".equals(currNode.get("VERSION"));
		}
		return result;
	}

	/**
	 * Checks whether the workflow build predates the 997 build.
	 *
	 * @param wf workflow object to check
	 * @return {@code true} if pre 997 build
	 */
	public boolean isBuildPre997(Workflow wf) {
		boolean result = false;
		try {
			String buildValue = wf.getBuildNumber();
			// The build number is read as a yymmdd date; a missing or non-numeric build, or any
			// parsing error, counts as not older.
			if (buildValue != null && TextUtil.isPositiveIntegralNumeric(buildValue)) {
				result = DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "081208");
			}
		} catch (Exception ignore) {/*no-op*/}
		return result;
	}

	/**
	 * Checks whether the workflow build predates the EDI phase 2 build.
	 *
	 * @param wf workflow object to check
	 * @return 'true' if pre EDIPhase2 build
	 */
	public boolean isBuildPreEDIPhase2(Workflow wf) {
		boolean result = false;
		try {
			String buildValue = wf.getBuildNumber();
			// Unlike the 997 check, this accepts any integral value, not only positive ones,
			// before the date comparison.
			if (buildValue != null && TextUtil.isIntegralNumeric(buildValue)) {
				result = (DateUtil.isDateBeforeCompareDate_yymmdd(buildValue, "101104"));
			}
		} catch (Exception ignore) {/*no-op*/}

		return result;
	}

	/**
	 * Hook for updating conditional templates of older builds; currently does nothing.
	 *
	 * @param condTemplate {@code ConditionalTemplate} to update
	 */
	public void updateConditionalTemplate(ConditionalTemplate condTemplate) {

	}

	/**
	 * Hook for updating outbound conditions of older builds; only reads the validation flag.
	 *
	 * @param oc Outbound condition object to interrogate
	 */
	public void updateOutboundCondition(OutboundCondition oc) {
		if (oc != null) {
			// The return value is discarded, so this call has no effect on the condition.
			oc.isValidateData();
		}
	}

	private OutboundTemplateMaintenance getOutboundTemplate(String templatePath, String templateName) {
		OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();

		try {
			OutboundTemplate ot = new OutboundTemplate();
			ot.setName("INTERNAL_NEW");
			ot.setTemplateLocation(templatePath);
			ot.setTemplateFileName(templateName);
			// If building the maintenance object fails, an empty one is returned, so callers never
			// get null from here.
			otMaint = ot.getOutboundTemplateMaintenance();
		} catch (Exception exc) {
			otMaint = new OutboundTemplateMaintenance();
		}
		return otMaint;
	}

	/**
	 * Depth-first search through nested loops that returns true on the first required field; a
	 * null loop or any exception gives false.
	 */
	private boolean checkForRequiredOutboundFieldsRecurse(Loop loop) {
		boolean found = false;
		try {
			if (loop != null) {
				ArrayList list = loop.getFieldList();
				Iterator itr = list.iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					if (obj instanceof Field) {
						Field field = (Field) obj;
						if (field.isRequired()) {
							found = true;
							break;
						}
					} else if (obj instanceof Loop) {
						Loop childLoop = (Loop) obj;
						found = checkForRequiredOutboundFieldsRecurse(childLoop);
						if (found) {
							break;
						}
					}
				}
			}
		} catch (Exception exc) {
		}

		return found;
	}

	private void customizeEncoding(HashMap attribMap) {
		String encoding = (String) attribMap.get("ENCODING");
		if (encoding != null) {
			// Maps the Japanese encodings to the names used for outbound data; other encodings,
			// and a missing one, are left as they are.
			if (encoding.equals("windows-31j") || encoding.equals("Shift_JIS")) {
				attribMap.put("ENCODING", "OI-Shift_JIS");
			}
			if (encoding.equals("IBM-KANJI")) {
				attribMap.put("ENCODING", "IBM-KANJI_EBCDIC-JP");
			}
		}
	}

	/**
	 * Creates runtime object of IWorkflowItem
	 *
	 * @param node     node with child/nested items to be added to the object
	 * @param workflow Workflow object
	 * @return the created workflow item, or {@code null} if none could be created
	 */
	public IWorkflowItem createWfItem(Node node, Workflow workflow) {
		HashMap itemAttribMap = getAttribs(node);
		IWorkflowItem wfItem = WorkflowFactory.getWfItem(itemAttribMap);
		if (wfItem != null) {
			wfItem.setParentItem(workflow);
			String archiveData = (String)  itemAttribMap.get("ARCHIVE_TRANSACTION_FILES");
			// Only when the item sets no archive flag of its own does it inherit the workflow
			// setting.
			if (archiveData == null){
				wfItem.setArchiveTransactionData(workflow.archiveTransactionData());
			}
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node currNode = nodes.item(i);
				// Node type 1 is an element node, so text and comment children are skipped.
				if (currNode.getNodeType() == 1) {
					String currNodeName = currNode.getNodeName();
					// These two names are matched without regard to case, and the node still falls
					// through to the exact-name chain below.
					if (currNodeName.equalsIgnoreCase("TRADING_PARTNER_LOOKUP")){
						List<Field> tpLokupFields = fillTpList(currNode);
						((TradingPartnerItem) wfItem).setTpLookUpFields(tpLokupFields);
					}else
					if (currNodeName.equalsIgnoreCase("TRACKING_REPORT_ITEM")) {
						HashMap attribMap = getAttribs(currNode);
						TrackingReportFieldList trackingReportFields = fillTrackingReportFieldList(currNode);
						com.norsalor.bridgegate.workflow.TrackingReportItem tri = (com.norsalor.bridgegate.workflow.TrackingReportItem) wfItem;
						tri.setTrackingReportFieldList(trackingReportFields);
						// Concatenating with "" turns a missing attribute into the text "null"
						// rather than null.
						tri.setName(attribMap.get("NAME") + "");
						tri.setStatementType(attribMap.get("TRI_STMT_TYPE") + "");
						tri.setReportName(attribMap.get("TRI_RPT_NAME") + "");
						tri.setOnStatementErrorInsertUpdate(attribMap.get("ON_STATEMENT_ERROR_FLIP") + "");
						tri.setUnique(attribMap.get("UNIQUE") + "");
					}
					// Attributes are read again for every element, so changes made below apply
					// only to this child's own map.
					HashMap attribMap = getAttribs(currNode);
					if (currNodeName.equals("CONDITION")) {
						wfItem.getConditionList().add(createConditions(currNode));
					} else if (currNodeName.equals("ARGUMENT")) {
						// ARGUMENT nodes are skipped
					} else if (currNodeName.equals("INBOUND")) {
						if ((attribMap.get("RUN_ON_PRIMARY")) != null) {
							if ("TRUE".equalsIgnoreCase((String) attribMap.get("RUN_ON_PRIMARY"))) {
								String label = ((GetData) wfItem).getRunOnServerCore("LBL_RUN_ON_PRIMARY");
								((GetData) wfItem).setRunOnServer(label);
							}
							// RUN_ON_PRIMARY is removed before the map goes to the adapter, so the
							// adapter never sees it.
							attribMap.remove("RUN_ON_PRIMARY");
						}
						customizeEncoding(attribMap);
						((GetData) wfItem).setAdapterAttribMap(attribMap);

						ArrayList inFieldList = new ArrayList();
						ArrayList outFieldList = new ArrayList();
						fillFieldLists(currNode, inFieldList, outFieldList);
						((GetData) wfItem).setInboundFieldList(inFieldList);
						((GetData) wfItem).setOutboundFieldList(outFieldList);

						List<Operation> wsOperationList = new ArrayList<Operation>();
						fillWsOperationList(currNode, wsOperationList);
						// The operation list is added after the map has been handed to the item,
						// so it reaches the item only if that call keeps a reference to the same
						// map.
						attribMap.put("WS_OPERATIONS_LIST", wsOperationList);

					} else if (currNodeName.equals("OUTBOUND")) {
						if (wfItem instanceof SendData) {
							customizeEncoding(attribMap);
							SendData sendData = (SendData) wfItem;
							HashMap outboundMap = workflow.getOutboundMap();
							OutboundTemplate ot = (OutboundTemplate) outboundMap.get(sendData.getOutboundId());

							String templateFileLocation = (String) attribMap.get("TEMPLATE_LOCATION");
							// Replaces the first path segment with the current account, so
							// "old/templates" becomes "acct/templates"; a path with no slash gets
							// the account prepended whole.
							if (account != null && account.length() > 0 && templateFileLocation != null && templateFileLocation.length() > 0) {
								int idx1 = templateFileLocation.indexOf("/");
								String tmpFile = templateFileLocation.substring(idx1 + 1);
								templateFileLocation = account + "/" + tmpFile;
								attribMap.put("TEMPLATE_LOCATION", templateFileLocation);
							}
							if (ot != null) {
								ot.setAccountName(account);
								// An existing template's adapter attributes are fully replaced by
								// this node's attributes, minus OUTBOUND_ID.
								ot.getAdapterAttributeMap().clear();
								ot.getAdapterAttributeMap().putAll(attribMap);
								ot.getAdapterAttributeMap().remove("OUTBOUND_ID");

							} else {
								//Build a new one
								attribMap.remove("OUTBOUND_ID");
								ot = new OutboundTemplate(account, attribMap);
								// A new template is registered under this node's ID so later items
								// with the same outbound ID reuse it.
								outboundMap.put(attribMap.get("ID"), ot);
							}
							sendData.setOutboundTemplate(ot);

							ArrayList fieldList = new ArrayList();

							ArrayList inFieldList = new ArrayList();
							ArrayList outFieldList = new ArrayList();
							fillFieldLists(currNode, inFieldList, outFieldList);
							ot.setInboundFieldList(inFieldList);
							ot.setOutboundFieldList(outFieldList);
						}
					} else if (currNodeName.equals("CONDITIONAL_TEMPLATE")) {
						ConditionalTemplate condTemplate = new ConditionalTemplate(account, attribMap);
						if (condTemplate.getTemplateLocation() != null) {
							String tempLoc = condTemplate.getTemplateLocation().toLowerCase();
							int idx = tempLoc.indexOf("/accounts/");
							if (idx > -1) {
								condTemplate.setTemplateLocation(tempLoc.substring(idx + 10));
							}

							// When no data type is stored but a line delimiter is, the type is
							// taken by parsing the inbound template file itself.
							if ((condTemplate.getDataType() == null || condTemplate.getDataType().length() == 0) &&
									condTemplate.getLineDelimiter() != null) {
								InboundTemplateMaintenance inboundTemplateMaintenance = new InboundTemplateMaintenance();
								inboundTemplateMaintenance.parseTemplate(condTemplate.getTemplateLocation() + "/" + condTemplate.getTemplateName(), true);
								condTemplate.setDataType(inboundTemplateMaintenance.getFileType());
							}
						}

						// Builds older than the 997 cutoff go through the conditional-template
						// hook, which currently does nothing.
						if (isBuildPre997(workflow)) {
							updateConditionalTemplate(condTemplate);
						}

						condTemplate.setOutboundConditions(createOutboundConditions(condTemplate, currNode, workflow));
						wfItem.getCondTemplateList().add(condTemplate);
					} else if (currNodeName.equals("ERROR_CONDITION")) {
						ErrorCondition ec = new ErrorCondition(attribMap);
						ec.setConditionList(getConditionsFromNode(currNode));
						wfItem.getErrorConditions().add(ec);
					} else if (currNodeName.equals("WF_ITEM")) {
						// Nested items are built recursively with the same workflow as parent; a
						// child that the factory cannot create is dropped silently.
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							wfItem.getItemList().add(innerWfItem);
						}
					} else if (currNodeName.equals("PLUGIN")) {
						Plugin newPlugin = new Plugin();
						newPlugin = getPluginMap(currNode, newPlugin);
						((CallPlugin) wfItem).setPlugin(newPlugin);
					} else if (currNodeName.equals("SYNC_RESPONSE")) {
						String swfid = (String) attribMap.get("SYNC_WF_ID");
						String swfName = (String) attribMap.get("SYNC_WF_NAME");
						((SendData) wfItem).setSyncWfId(swfid);
						((SendData) wfItem).setSyncWfName(swfName);
					} else if (currNodeName.equals("LOOP_ITEM")) {
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							wfItem.getItemList().add(innerWfItem);
						}
					} else if (currNodeName.equals("IF_ITEM")) {
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							wfItem.getItemList().add(innerWfItem);
						}
					} else if (currNodeName.equals("ELSE_ITEM")) {
						IWorkflowItem innerWfItem = createWfItem(currNode, workflow);
						if (innerWfItem != null) {
							// The else list is created on the first ELSE_ITEM, and later ELSE_ITEM
							// children are added to that same list.
							if (((ItemList) wfItem).getElseItem() == null) {
								((ItemList) wfItem).setElseItemList(new ElseItemList());
							}
							((ItemList) wfItem).getElseItem().addItemToList(innerWfItem);
						}
					} else if (currNodeName.equals("VARIABLE")) {
						if (wfItem instanceof VariableItem) {
							VariableItem varItem = (VariableItem) wfItem;
							String isGlobal = (String) attribMap.get("ISGLOBAL");
							((VariableItem) wfItem).setIsGlobal(Boolean.parseBoolean(isGlobal));
							HashMap fieldMap = getAttribs(currNode);
							Variable var = Variable.createVariable(fieldMap, "VARIABLE");
							varItem.getVariableList().add(var);
						}
					} else if (currNodeName.equals("COMMENTS")) {
						wfItem.setComments(decodeComments(currNode.getChildNodes()));
					} else if (currNodeName.equals("COMMENT")) {
						if (wfItem instanceof com.norsalor.bridgegate.workflow.CommentItem) {
							((com.norsalor.bridgegate.workflow.CommentItem) wfItem).setComment(decodeComments(currNode.getChildNodes()));
						}
					}

				}
			}
		}
		return wfItem;
	}
}
