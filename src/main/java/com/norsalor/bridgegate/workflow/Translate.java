/*
 * Runs the translation of the data read by the get-data item named by INBOUND_ID and records the
 * outcome in the item's status and its DATA_TRANSLATED variable. The inbound stream is read from
 * the session, and TranslationRunner parses it and stores the outputs. Afterwards the errors it
 * left in this item's status container decide the status.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.DataStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Translates the data a get data item read (INBOUND_ID) with the item's conditional inbound
 * templates; each template's outbound conditions write the output for the send data items
 * (kept in the session under each outbound id).
 */
public class Translate extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private String inboundId;
	private String inboundName;
	private String customCharMappingName;

	public Translate() {
		setAction("TRANSLATE");
		setType("TRANSLATE");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		DataStream in = wfS.getInboundDataStream(inboundId);
		// Missing or empty data ends the item early with no-data status, and the translation is
		// never attempted.
		if (in == null || in.getDataStreamSize() == 0) {
			wfS.addWfItemVar(getId(), "DATA_TRANSLATED", "FALSE");
			setStatus(STATUS_SUCCESS_NO_DATA);
			endExecution();
			return wfS;
		}
		TranslationRunner.translate(this, in, wfS);
		// Only translation or validation errors change the status and mark the session as failed
		// here; processing errors alone do not.
		if (statusContainer.getTranslationError().size() > 0 || statusContainer.getValidationErrors().size() > 0) {
			setStatus(STATUS_TRANSLATION_ERRORS);
			wfS.setProcessingFailure(true);
		}
		// FALSE only when the item's status equals STATUS_ERROR.
		wfS.addWfItemVar(getId(), "DATA_TRANSLATED", STATUS_ERROR.equals(status) ? "FALSE" : "TRUE");
		endExecution();
		return wfS;
	}

	public String getInboundId() {
		return inboundId;
	}

	public void setInboundId(String inboundId) {
		this.inboundId = inboundId;
	}

	public String getInboundName() {
		return inboundName;
	}

	public void setInboundName(String inboundName) {
		this.inboundName = inboundName;
	}

	public String getCustomCharMappingName() {
		return customCharMappingName;
	}

	public void setCustomCharMappingName(String customCharMappingName) {
		this.customCharMappingName = customCharMappingName;
	}

	/** The outbound conditions of all conditional templates. */
	public ArrayList getOutboundConditions() {
		ArrayList outboundConditions = new ArrayList();
		// The lists of all templates are joined in template order; each entry must be a
		// ConditionalTemplate.
		for (Object ct : condTemplateList) outboundConditions.addAll(((ConditionalTemplate) ct).getOutboundConditions());
		return outboundConditions;
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap == null) return;
		// Only keys that are present overwrite the fields, so absent keys keep the earlier values.
		if (attribMap.get("INBOUND_ID") != null) inboundId = String.valueOf(attribMap.get("INBOUND_ID"));
		if (attribMap.get("INBOUND_NAME") != null) inboundName = String.valueOf(attribMap.get("INBOUND_NAME"));
		if (attribMap.get("CUSTOM_CHAR_MAPPING") != null) customCharMappingName = String.valueOf(attribMap.get("CUSTOM_CHAR_MAPPING"));
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		// Both keys are always written, even when null, while CUSTOM_CHAR_MAPPING is written only
		// when set.
		attribMap.put("INBOUND_ID", inboundId);
		attribMap.put("INBOUND_NAME", inboundName);
		if (customCharMappingName != null) attribMap.put("CUSTOM_CHAR_MAPPING", customCharMappingName);
		return attribMap;
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		if (sc == null) return;
		// FALSE until a run sets it, so references made before the run resolve.
		sc.getWfItemVariables().put("DATA_TRANSLATED", "FALSE");
	}

	@Override
	public String getImagePath16() {
		return "workflow/translate16.png";
	}

	@Override
	public String getImagePath24x16() {
		return "workflow/translate24x16.png";
	}

	@Override
	public String getWithDescrImagePath16() {
		return "workflow/translateWithDescr16.png";
	}
}
