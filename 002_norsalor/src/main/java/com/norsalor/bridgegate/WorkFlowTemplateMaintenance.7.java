package com.norsalor.bridgegate;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.TransactionException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.JSONUtils;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WorkFlowTemplateMaintenance extends JSONUtils implements Serializable
{
	private long structureIndex = 1L;
	private String account = "";

	private boolean debugJsonStruct = false;

	BridgeGateController bgc = BridgeGateController.getInstance();

	public void saveConditionalTemplates(Document doc, ArrayList condTempList, Element parentElement) throws Exception
	{
		Iterator conItr = condTempList.iterator();
		while (conItr.hasNext())
		{
			ConditionalTemplate conTemp = (ConditionalTemplate) conItr.next();
			Element conElement = doc.createElement("CONDITIONAL_TEMPLATE");
			createAttribute(conElement, "NAME", conTemp.getName());
			createAttribute(conElement, "COMPARE", conTemp.getCompare());
			createAttribute(conElement, "LEVEL", conTemp.getLevel());
			// Free-text fields are URL-encoded as UTF-8, so readers of this XML must decode VALUE,
			// DELIMITER, LINEDELIMITER and SUBSTRING before use. A null value skips the attribute
			// entirely through createAttribute.
			createAttribute(conElement, "VALUE", conTemp.getCompareValue() != null ? URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null);
			createAttribute(conElement, "FIELDNUM", "" + conTemp.getFieldNum());
			createAttribute(conElement, "FIELD_OUTLINE_LEVEL", "" + conTemp.getFieldOutlineLevel());

			// BEGIN and END are written as a pair only when either is positive; when both are zero
			// or negative neither attribute appears.
			if (conTemp.getBegin() > 0 || conTemp.getEnd() > 0)
			{
				createAttribute(conElement, "BEGIN", "" + conTemp.getBegin());
				createAttribute(conElement, "END", "" + conTemp.getEnd());
			}

			createAttribute(conElement, "TEMPLATE", conTemp.getTemplateName());
			createAttribute(conElement, "TEMPLATE_LOCATION", conTemp.getTemplateLocation());
			createAttribute(conElement, "RECORD_NUMBER", "" + conTemp.getRecordNumber());
			createAttribute(conElement, "VALIDATE_DATA", "" + conTemp.isValidateData());

			// These flags are written only when true, so a missing attribute stands for false.
			// This differs from the outbound condition flags below, which are always written as
			// TRUE or FALSE.
			if (conTemp.isIgnoreInboundMappingError())
			{
				createAttribute(conElement, "IGNORE_INBOUND_DATA_MAPPING_ERROR", "" + conTemp.isIgnoreInboundMappingError());
			}

			if (conTemp.isStopTranslatingOnError())
			{
				createAttribute(conElement, "STOP_ON_FAILED_INBOUND", "" + conTemp.isStopTranslatingOnError());
			}
			if (conTemp.isElementValidateData())
			{
				createAttribute(conElement, "ELEMENT_VALIDATE_DATA", "" + conTemp.isElementValidateData());
			}
			if (conTemp.isSegmentValidateData())
			{
				createAttribute(conElement, "SEGMENT_VALIDATE_DATA", "" + conTemp.isSegmentValidateData());
			}
			if (conTemp.isTransactionSetValidateData())
			{
				createAttribute(conElement, "TRANSACTIONSET_VALIDATE_DATA", "" + conTemp.isTransactionSetValidateData());
			}
			if (conTemp.isFunctionalGroupValidateData())
			{
				createAttribute(conElement, "FUNCTIONAL_GROUP_VALIDATE_DATA", "" + conTemp.isFunctionalGroupValidateData());
			}

			createAttribute(conElement, "DELIMITER", conTemp.getDelimiter() != null ? URLEncoder.encode(conTemp.getDelimiter(), "UTF-8") : null);
			createAttribute(conElement, "LINEDELIMITER", conTemp.getLineDelimiter() != null ? URLEncoder.encode(conTemp.getLineDelimiter(), "UTF-8") : null);
			createAttribute(conElement, "DEFAULT", conTemp.isDefault() ? "TRUE" : "FALSE");
			createAttribute(conElement, "DATA_TYPE", conTemp.getDataType());
			createAttribute(conElement, "SUBSTRING", conTemp.getSubstring() != null ? URLEncoder.encode(conTemp.getSubstring(), "UTF-8") : null);
			createAttribute(conElement, "RECORD_TYPE", conTemp.getRecordType());
			createAttribute(conElement, "ELEMENT_NAME", conTemp.getElementName());
			createAttribute(conElement, "RECORD_TYPE2", conTemp.getRecordType2());
			createAttribute(conElement, "MAPNAME", conTemp.getMapName());
			createAttribute(conElement, "MAPNAME2", conTemp.getMapName2());
			createAttribute(conElement, "MAP_REPETITION_INDEX", conTemp.getMapRepetitionIndex());
			createAttribute(conElement, "OPERATOR", conTemp.getOperator());
			// VALUE was already written from the same getter above, so this second call rewrites
			// the attribute with the same encoded text and the element still holds one VALUE.
			createAttribute(conElement, "VALUE", conTemp.getCompareValue() != null ? URLEncoder.encode(conTemp.getCompareValue(), "UTF-8") : null);
			createAttribute(conElement, "WF_ITEM_1", conTemp.getWfItemName1());
			createAttribute(conElement, "WF_ITEM_2", conTemp.getWfItemName2());
			createAttribute(conElement, "OUTBOUND_1", conTemp.getOutboundName1());
			createAttribute(conElement, "OUTBOUND_2", conTemp.getOutboundName2());
			createAttribute(conElement, "WF_ITEM_ID_2", conTemp.getWfItemId2());
			createAttribute(conElement, "WF_ITEM_ID_1", conTemp.getWfItemId1());
			createAttribute(conElement, "WF_ITEM_DEPENDENCY_TIMEOUT", "" + conTemp.getWfitemDependTimeout());
			createAttribute(conElement, "INBOUND_PATTERN", conTemp.getInboundDatePattern());
			createAttribute(conElement, "INBOUND_PATTERN_2", conTemp.getInboundDatePattern2());
			createAttribute(conElement, "PATTERN", conTemp.getPattern());
			createAttribute(conElement, "CALL_WORKFLOW_ACCOUNT_ONE", conTemp.getCalledWorkFlowAccountNameOne());
			createAttribute(conElement, "CALL_WORKFLOW_ACCOUNT_TWO", conTemp.getCalledWorkFlowAccountNameTwo());
			createAttribute(conElement, "CALL_WORKFLOW_GROUP_ONE", conTemp.getCalledWorkFlowGroupOne());
			createAttribute(conElement, "CALL_WORKFLOW_GROUP_TWO", conTemp.getCalledWorkFlowGroupTwo());
			createAttribute(conElement, "CALL_WORKFLOW_NAME_ONE", conTemp.getCalledWorkFlowOne());
			createAttribute(conElement, "CALL_WORKFLOW_NAME_TWO", conTemp.getCalledWorkFlowTwo());

			createAttribute(conElement, "COMPARE_ACTION_TRIM", conTemp.getCompareActionTrim() ? "TRUE" : "FALSE");
			createAttribute(conElement, "COMPARE_ACTION_IGNORECASE", conTemp.getCompareActionIgnoreCase() ? "TRUE" : "FALSE");
			createAttribute(conElement, "COMPARE_ACTION_NOT", conTemp.getCompareActionNot() ? "TRUE" : "FALSE");

			createAttribute(conElement, "BIT_MAP", conTemp.getBitMap());

			Iterator ocItr = conTemp.getOutboundConditions().iterator();
			while (ocItr.hasNext())
			{
				OutboundCondition oc = (OutboundCondition) ocItr.next();
				Element outCondElement = doc.createElement("OUTBOUND_CONDITION");
				createAttribute(outCondElement, "NAME", oc.getName());
				createAttribute(outCondElement, "OUTBOUND_ID", oc.getOutboundId());
				createAttribute(outCondElement, "OUTBOUND_NAME", oc.getOutboundName());
				createAttribute(outCondElement, "TEMPLATE_LOCATION", oc.getTemplateLocation());
				createAttribute(outCondElement, "TEMPLATE", oc.getTemplate());

				outCondElement.setAttribute("VALIDATE_DATA", oc.isValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("ELEMENT_VALIDATE_DATA", oc.isElementValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("SEGMENT_VALIDATE_DATA", oc.isSegmentValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("TRANSACTIONSET_VALIDATE_DATA", oc.isTransactionSetValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("FUNCTIONAL_GROUP_VALIDATE_DATA", oc.isFunctionalGroupValidateData() ? "TRUE" : "FALSE");
				outCondElement.setAttribute("STOP_ON_FAILED_OUTBOUND", oc.isStopTranslatingOnError() ? "TRUE" : "FALSE");
				// An empty or null bit map leaves BIT_MAP off the outbound condition; when present
				// it is URL-encoded, unlike the conditional template's BIT_MAP, which is written
				// raw.
				if (oc.getBitMap() != null && oc.getBitMap().length() > 0)
				{
					createAttribute(outCondElement, "BIT_MAP", URLEncoder.encode(oc.getBitMap(), "UTF-8"));
				}
				saveConditions(doc, outCondElement, oc.getConditionList(), null);
				conElement.appendChild(outCondElement);
			}
			parentElement.appendChild(conElement);
		}
	}

	/**
	 * Setting nothing on null keeps optional attributes out of the XML instead of writing the text
	 * "null".
	 */
	public void createAttribute(Element element, String attribName, String value)
	{
		if (value != null)
		{
			element.setAttribute(attribName, value);
		}
	}

	public void setAccount(String acc)
	{
		this.account = acc;
	}

	public String saveWorkflow(WorkflowGroup wfGroup, Workflow wf)
	{
		return saveWorkflow(wfGroup, wf, true);
	}

	/**
	 * Any Throwable, errors included, is swallowed and reported only as the string "ERROR", so
	 * callers cannot tell a failed save from content by type. This saves the JSON form, not the
	 * XML form.
	 */
	public String saveWorkflow(WorkflowGroup wfGroup, Workflow wf, boolean doSave)
	{
		try {
			return saveWorkflowExJSON(wfGroup, wf, null, doSave);
		} catch (Throwable e) {
			return "ERROR";
		}
	}

	public String saveWorkflowEx(WorkflowGroup wfGroup, Workflow wf, com.norsalor.bridgegate.atomic.Transaction trx, boolean doSave) throws IOException, InconsistentStateException, TransactionException
	{
		String workflowName = wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";
		String physicalFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
		File outFile = new File(physicalFileName);

		String xmlStr = getTemplateXML(wfGroup, wf);

		if (doSave) {
			UnicodeSupport.outToFile(outFile, xmlStr, "UTF8", trx);

			// Legacy schedules are dropped only after the file has been written, and the revision
			// id is updated against the written file.
			wf.setLegacySchedules(null);
			// The revision path uses forward slashes whatever the platform separator is; for
			// example a Windows path acct\grp\wf.xml becomes /bridgegate/acct/grp/wf.xml.
			workflowName = workflowName.replaceAll("\\\\", "\\/");
			TemplateRevisionUtil.updateRevisionId(new File(physicalFileName), "/bridgegate/" + workflowName);
		}

		return xmlStr;
	}

	public String saveWorkflowExJSON(WorkflowGroup wfGroup, Workflow wf, com.norsalor.bridgegate.atomic.Transaction trx, boolean doSave) throws Exception
	{
		String workflowName = wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".json";
		String physicalFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + workflowName;
		File outFile = new File(physicalFileName);

		String xmlStr = getTemplateJSON(wfGroup, wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);

		if (doSave) {
			UnicodeSupport.outToFile(outFile, xmlStr, "UTF8", trx);

			wf.setLegacySchedules(null);
			workflowName = workflowName.replaceAll("\\\\", "\\/");
			TemplateRevisionUtil.updateRevisionId(new File(physicalFileName), "/bridgegate/" + workflowName);

		}

		return xmlStr;
	}

	public static boolean fileExists(String path)
	{
		try
		{
			File file = new File(path);
			return file.exists();
		}
		catch (Exception e)
		{
			return false;
		}

	}
	
	/**
	 * Any failure while building the path counts as the name already existing, so a caller
	 * checking for a free name will refuse it rather than overwrite.
	 */
	public static boolean doesWorkflowFileNameExist(WorkflowGroup wfGroup, String name)
	{
		try
		{
			File f = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + name + ".json");
			return f.exists();
		}
		catch (Exception e)
		{
			return true;
		}
	}

	public String renameWorkflow(WorkflowGroup wfGroup, Workflow wf, String newName)
	{

		// The old path is captured before the name changes, because the file under the new name is
		// written first and the old file is deleted only afterwards.
		String oldName = bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml";

		try
		{
			// The map entry is removed before the rename and put back under the new name only
			// after the write succeeds. If the write throws, the workflow is left out of the map
			// with its name already changed.
			wfGroup.getWorkFlowMap().remove(wf.getName());
			wf.setName(newName);

			String xmlStr = getTemplateXML(wfGroup, wf);
			String encoding = "UTF-8";

			StringBuffer sb = new StringBuffer(xmlStr);

			UnicodeSupport.outToFile(bgc.getAccountRootDir() + File.separator + wfGroup.getAccountName() + File.separator + wfGroup.getName() + File.separator + wf.getName() + ".xml", sb, encoding);

			wfGroup.getWorkFlowMap().put(newName, wf);

		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
			return e.getMessage();
		}

		try
		{
			File delFile = new File(oldName);
			// A null return means success; any other return is a message for the user. If the
			// delete fails, the new file stays in place alongside the old one.
			boolean didDelete = delFile.delete();
			if (didDelete)
			{
				return null; // has successfully been renamed
			}
			else
			{
				return LocalizedText.getLocalizedString("UNABLE_TO_RENAME");
			}
		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
			return e.getMessage();
		}
	}

	public String getTemplateJSON(WorkflowGroup cGroup, Workflow wf, String currentState, String breakPoints) throws Exception
	{
		StringBuilder json = new StringBuilder();
		try
		{
			// Any state other than not-executed turns on debug output. The flag is a field and is
			// never reset here, so once set it stays on for later calls on this instance,
			// including saves.
			if (!IWorkflowStatus.STATUS_NOT_EXECUTED.equals(currentState))
			{
				debugJsonStruct = true;
			}


			json.append("{\"WORKFLOW_DEFINITION\": {");

			// A null state also turns on debug output, since it is not equal to the not-executed
			// constant, yet CURRENT_STATUS and STATUS are still written only when a state is
			// given.
			if (currentState != null && debugJsonStruct)
			{
				wf.setStatus(currentState);
				json.append(jsonName("CURRENT_STATUS", currentState, true));
			}
			json.append(jsonName("BUILD", Version.getBuild(), true));
			json.append(jsonName("VERSION", Version.getVersion(), true));
			json.append(jsonName("ENCRYPTED_PASSWORDS", "TRUE", true));
			json.append(jsonName("ENCRYPTED_CRYPTOKEY", "TRUE", true));
			json.append(jsonName("REVISION_ID", wf.getRevisionId(), true));
			json.append(jsonName("LAST_MODIFIED_USER", wf.getLastModBy(), true));

			if (wf.getWfSession() != null && wf.getWfSession().getTestingSession() != null && wf.getWfSession().getTestingSession().getCurrentWFItem() != null
				&& wf.getWfSession().getTestingSession().getCurrentWFItem().hasBreakPoint())
			{
				json.append(jsonName("PAUSED_ON_WFITEM", wf.getWfSession().getTestingSession().getCurrentWFItem().getId(), true));
			}

			json.append("\"WORKFLOW\": {");

			json.append(jsonName("ID", wf.getId(), true));
			if (debugJsonStruct)
			{
				// Each debug render hands out the next structure id from this instance's counter,
				// which starts at 1, so ids grow with every render: 1, 2, 3 and so on.
				wf.setStructureId("" + structureIndex++);
				json.append(jsonName("STRUCTURE_ID", wf.getStructureId(), true));
			}
			json.append(jsonName("NAME", wf.getName(), true));
			json.append(jsonName("MAX_THREADS", "" + wf.getMaxThreads(), true));
			json.append(jsonName("MAX_CONCURRENT_WF_THREADS", "" + wf.getMaxConcurrentWorkflowThreads(), true));
			json.append(jsonName("PROCESS_ONLY_ONCE", "" + wf.isProcessOnlyOnce(), true));
			json.append(jsonName("PRIORITY", "" + wf.getPriority(), true));
			json.append(jsonName("ARCHIVE_TRANSACTION_FILES", "" + wf.archiveTransactionData(), true));
			json.append(jsonName("TRANSACTION_LOGGING_LEVEL", "" + wf.getLoggingLevel(), true));
			json.append(jsonName("BAM_LOG_ENABLED", ("" + wf.isLogAdapterDetailsForBAM()).toUpperCase(), true));
			json.append(jsonName("WORKFLOW_STATE", "" + wf.getWorkflowState(), true));
			json.append(jsonName("HIGH_VOL_MAX_TRANS", "" + wf.getHighVolumeTransactionMax(), true));
			json.append(jsonName("FORCE_LARGE_XLATE_OPTION", ("" + wf.isForceLargeTranslateOption()).toUpperCase(), true));
			// This is the last pair with no trailing comma; every later section adds its own
			// leading comma before appending.
			json.append(jsonName("BYPASS_INCOMPLETE_WF_MANAGER", ("" + wf.isBypassIncompleteWorkflowManager()).toUpperCase()));

			if (currentState != null && debugJsonStruct)
			{
				addComma(json);
				if ("EXECUTING".equals(currentState))
				{
					json.append(jsonName("STATUS", "PROCESSING"));
				}
				else if (IWorkflowStatus.STATUS_NOT_EXECUTED.equals(currentState))
				{
					json.append(jsonName("STATUS", IWorkflowStatus.STATUS_NOT_EXECUTED));
				}
				else
				{
					json.append(jsonName("STATUS", wf.getHighestPriorityStatus()));
				}
				addComma(json);
				// The timestamp is the current epoch time in milliseconds, so output made with a
				// state set differs on every call.
				json.append(jsonName("last_access_time", "" + System.currentTimeMillis()));
			}

			if (wf.getComments() != null && wf.getComments().length() > 0)
			{
				json.append(",");
				json.append(jsonName("COMMENTS", encodeComments(wf.getComments())));
			}

			json.append(getItemListJSON(wf.getItemList(), "WF_ITEM", null));

			if (wf.getErrorHandlerMap().size() > 0)
			{
				json.append(",\"ERROR_HANDLER_LIST\": [");
				boolean firstTime = true;
				Iterator itr = wf.getErrorHandlerMap().values().iterator();
				while (itr.hasNext())
				{
					OutboundTemplate ot = (OutboundTemplate) itr.next();

					if (!firstTime)
					{
						json.append(",");
					}
					firstTime = false;
					// Each error handler emits its adapter map followed by its inbound and
					// outbound field lists, and the firstTime flag keeps a comma between handlers
					// but not before the first.
					json.append(HashMapToJSON(prepareAdapterMapForJson(ot.getAdapterAttributeMap()), true));
					json.append(getArgFieldListJSON(ot.getInboundFieldList()));
					json.append(getArgFieldListJSON(ot.getOutboundFieldList()));
				}
				json.append("]");
			}
			json.append("}");


			List<Service> schedList = null;
			Service rtp = wf.getService();
			if (rtp != null)
			{
				json.append(", \"SERVICE\": {");
				json.append(jsonName("NAME", rtp.getName()) + ",");
				json.append(jsonName("DESCRIPTION", rtp.getDescription()) + ",");
				if (rtp.isEnabled())
					json.append(jsonName("ENABLED", "TRUE"));
				else
					json.append(jsonName("ENABLED", "FALSE"));

				json.append("}");
			}
			// The break-point text is inserted verbatim as the value of SESSION, so it must
			// already be valid JSON.
			if (breakPoints != null && breakPoints.length() > 0)
			{
				json.append(",\"SESSION\":");
				json.append(breakPoints);
			}

			json.append("} }");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.exception(getClass(), e);
			// On failure the method returns an empty string rather than partial JSON, and the save
			// paths would then write that empty text to disk.
			return "";
		}
		// Item attributes are sorted before pretty-printing, so key order in the output does not
		// follow the order of the appends above.
		return JsonFormatter.prettyPrint(sortWorkflowItemAttributes(json.toString()));

	}

	public String getItemListJSON(ArrayList itemList, String elementName, HashMap attribs) throws Exception
	{
		return getItemListJSON(itemList, elementName, attribs, false);
	}
}
