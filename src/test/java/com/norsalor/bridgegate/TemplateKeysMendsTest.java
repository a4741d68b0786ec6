package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.HashMap;

import org.junit.Test;

/** Names an outbound template maps from that the run supplies under the same names. */
public class TemplateKeysMendsTest {

	/** The output of a delimited outbound template of these record details, written in the run of the session. */
	private static String output(String recordDetails, WFSession s) throws Exception {
		OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
		out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ "\"BODY\": {\"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [" + recordDetails + "]}}}");
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setTemplateHeader(out.getTemplateHeader());
		olp.setWfSession(s);
		olp.init();
		olp.processLoop(new Relation(), out.getBody(), true, null);
		return olp.getOutput();
	}

	private static WFSession run(Workflow wf) {
		WFSession s = new WFSession();
		s.setWorkflow(wf);
		return s;
	}

	@Test
	public void systemDataNamesOfTheRunAreWrittenByTheOutboundTemplate() throws Exception {
		HashMap attrs = new HashMap();
		attrs.put("NAME", "orders");
		attrs.put("ID", "1");
		Workflow wf = new Workflow(attrs);
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		WFSession s = run(wf);
		s.setTransaction(new Transaction("T42"));
		String written = output("{\"FIELD\": {\"MAPNAME\": \"TRANSACTION_ID\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}, {\"FIELD\": {\"MAPNAME\": \"WORKFLOW_NAME\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}},"
				+ " {\"FIELD\": {\"MAPNAME\": \"WORKFLOW_GROUP_NAME\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}, {\"FIELD\": {\"MAPNAME\": \"ACCOUNT_NAME\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}},"
				+ " {\"FIELD\": {\"MAPNAME\": \"GUID\", \"RECORD_TYPE\": \"SYSTEM_DATA\"}}", s);
		assertTrue(written, written.matches("T42\\|orders\\|sales\\|acme\\|[0-9a-f-]{36}\n"));
	}

	@Test
	public void fieldMappedFromAnOutboundVariableWritesTheVariablesValue() throws Exception {
		assertEquals("7\n", output("{\"VARIABLE_LIST\": {\"VARIABLE\": [{\"NAME\": \"total\", \"ACTION\": \"SET\", \"VALUE\": \"7\"}]}},"
				+ " {\"FIELD\": {\"MAPNAME\": \"total\", \"RECORD_TYPE\": \"VARIABLE\"}}", null));
	}

	@Test
	public void fieldMappedFromTheStatusMessagesWritesTheMessagesOfTheRun() throws Exception {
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
		assertEquals("note: 3 orders read", output("{\"FIELD\": {\"MAPNAME\": \"MESSAGE_STRING\", \"RECORD_TYPE\": \"STATUS_MESSAGES\"}}", run(wf)).trim());
	}
}
