package com.norsalor.bridgegate.workflow;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ErrorCondition;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.TrackingReportField;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/** Settings a workflow keeps under the names its writer and its run-time reader both use. */
public class WorkflowKeysMendsTest {

	private static HashMap attrs(String... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Workflow savedAndRead(Workflow wf) throws Exception {
		String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
		return new WorkFlowTemplateMaintenance().readTemplateString(wf.getWfGroup(), "orders", json);
	}

	@Test
	public void errorConditionOfAnItemIsKeptWhenTheWorkflowIsSavedAndRead() throws Exception {
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "in", "FILENAMEMASK", "*"));
		ErrorCondition ec = new ErrorCondition(attrs("ERROR_HANDLER_ID", "7", "ERROR_HANDLER_NAME", "alert"));
		ec.getConditionList().add(new Condition(attrs("MAPNAME", "pick up.DATA_FOUND", "COMPARE", "EQ", "VALUE", "FALSE")));
		gd.getErrorConditions().add(ec);
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.addItemToList(gd);

		ArrayList read = savedAndRead(wf).getWfItemById("2").getErrorConditions();

		assertEquals(1, read.size());
		assertEquals("7", ((ErrorCondition) read.get(0)).getErrorHandlerId());
		assertEquals("FALSE", ((Condition) ((ErrorCondition) read.get(0)).getConditionList().get(0)).getCompareValue());
	}

	@Test
	public void trackingReportItemKeepsItsKeysWhenTheWorkflowIsSavedAndRead() throws Exception {
		TrackingReportItem tri = (TrackingReportItem) WorkflowFactory.getWfItem(attrs("ACTION", "TRACKING_REPORT_ITEM", "ID", "3", "NAME", "log order"));
		tri.setReportName("orders");
		TrackingReportField key = new TrackingReportField();
		key.setField(new com.norsalor.bridgegate.Field(attrs("MAPNAME", "pick up.FILENAME", "RECORD_TYPE", "SESSION_DATA")));
		key.setFieldName("file");
		key.setId("11");
		tri.getTrackingReportFieldList().add(key);
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.addItemToList(tri);

		TrackingReportItem read = (TrackingReportItem) savedAndRead(wf).getWfItemById("3");

		assertEquals(1, read.getTrackingReportFieldList().size());
		assertEquals("pick up.FILENAME", read.getTrackingReportFieldList().get(0).getField().getMapName());
	}

	@Test
	public void pluginNamedByItsPathIsFoundAfterTheWorkflowIsSavedAndRead() throws Exception {
		CallPlugin call = (CallPlugin) WorkflowFactory.getWfItem(attrs("ACTION", "CALL_PLUGIN", "ID", "4", "NAME", "compare"));
		call.getPlugin().setClassName("DifferencePlugin");
		call.getPlugin().setPluginPath("com.plugin.DifferencePlugin");
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.addItemToList(call);

		CallPlugin read = (CallPlugin) savedAndRead(wf).getWfItemById("4");

		assertEquals("com.plugin.DifferencePlugin", CallPlugin.loadPlugin(read.getPlugin()).getClass().getName());
	}

	@Test
	public void shiftJisChosenForASendDataIsTheEncodingItsOutputIsWrittenIn() throws Exception {
		String json = "{\"WORKFLOW_DEFINITION\": {\"WORKFLOW\": {\"ID\": \"1\", \"NAME\": \"orders\", \"WF_ITEM\": [{\"ACTION\": \"SEND_DATA\", \"ID\": \"3\", \"NAME\": \"drop off\","
				+ " \"OUTBOUND_ID\": \"3\", \"OUTBOUND\": {\"ID\": \"3\", \"ADAPTER_TYPE\": \"FILE\", \"ENCODING\": \"Shift_JIS\"}}]}}}";
		Workflow wf = new WorkFlowTemplateMaintenance().readTemplateString(new WorkflowGroup("acme", "sales"), "orders", json);

		SendData sd = (SendData) wf.getWfItemById("3");

		assertEquals("Shift_JIS", com.norsalor.bridgegate.BridgeGateController.getDefaultEncoding(sd.getEncoding()));
	}
}
