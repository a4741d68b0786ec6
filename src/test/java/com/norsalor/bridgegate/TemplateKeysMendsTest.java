package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.HashMap;

import org.junit.Test;

/** Names an outbound template maps from that the run supplies under the same names. */
public class TemplateKeysMendsTest {

	@Test
	public void systemDataNamesOfTheRunAreWrittenByTheOutboundTemplate() throws Exception {
		OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
		out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ "\"BODY\": {\"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"TRANSACTION_ID\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}},"
				+ " {\"FIELD\": {\"MAPNAME\": \"WORKFLOW_NAME\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}, {\"FIELD\": {\"MAPNAME\": \"ACCOUNT_NAME\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}]}}}");
		HashMap attrs = new HashMap();
		attrs.put("NAME", "orders");
		attrs.put("ID", "1");
		Workflow wf = new Workflow(attrs);
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		WFSession s = new WFSession();
		s.setWorkflow(wf);
		s.setTransaction(new Transaction("T42"));
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setTemplateHeader(out.getTemplateHeader());
		olp.setWfSession(s);
		olp.init();
		olp.processLoop(new Relation(), out.getBody(), true, null);
		assertEquals("T42|orders|acme\n", olp.getOutput());
	}

	@Test
	public void fieldMappedFromAnOutboundVariableWritesTheVariablesValue() throws Exception {
		OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
		out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ "\"BODY\": {\"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [{\"VARIABLE_LIST\": {\"VARIABLE\": [{\"NAME\": \"total\", \"ACTION\": \"SET\", \"VALUE\": \"7\"}]}},"
				+ " {\"FIELD\": {\"MAPNAME\": \"total\", \"RECORD_TYPE\": \"VARIABLE\"}}]}}}");
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setTemplateHeader(out.getTemplateHeader());
		olp.init();
		olp.processLoop(new Relation(), out.getBody(), true, null);
		assertEquals("7\n", olp.getOutput());
	}

	@Test
	public void fieldMappedFromTheStatusMessagesWritesTheMessagesOfTheRun() throws Exception {
		OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
		out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ "\"BODY\": {\"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"MESSAGE_STRING\", \"RECORD_TYPE\": \"STATUS_MESSAGES\"}}]}}}");
		HashMap attrs = new HashMap();
		attrs.put("NAME", "orders");
		Workflow wf = new Workflow(attrs);
		HashMap itemAttrs = new HashMap();
		itemAttrs.put("ACTION", "COMMENT_ITEM");
		itemAttrs.put("ID", "2");
		itemAttrs.put("NAME", "note");
		com.norsalor.bridgegate.workflow.WorkflowItem item = (com.norsalor.bridgegate.workflow.WorkflowItem) com.norsalor.bridgegate.workflow.WorkflowFactory.getWfItem(itemAttrs);
		item.appendStatusMessage("3 orders read");
		wf.addItemToList(item);
		WFSession s = new WFSession();
		s.setWorkflow(wf);
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setTemplateHeader(out.getTemplateHeader());
		olp.setWfSession(s);
		olp.init();
		olp.processLoop(new Relation(), out.getBody(), true, null);
		assertEquals("note: 3 orders read", olp.getOutput().trim());
	}
}
