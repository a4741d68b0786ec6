/*
 * Checks that workflow settings come back from JSON under the keys that both the writer and the
 * reader use, and that they still work once read. Four tests build a Workflow in memory inside a
 * WorkflowGroup "acme"/"sales" and pass it through savedAndRead, which writes it with
 * getTemplateJSON and parses the result with readTemplateString. They then assert on the read
 * copy, or run it. One test starts from stored JSON and saves and reads it a second time. Two
 * others only read stored JSON or XML, so they check the reader alone.
 */
package com.norsalor.bridgegate.workflow;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ErrorCondition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.TrackingReportField;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Settings a workflow keeps under the names its writer and its run-time reader both use, saved in JSON as the Workbench saves them, read back and run. */
public class WorkflowKeysMendsTest {

	/**
	 * Gives each test a fresh folder, removed afterwards, for output files and for paths that are
	 * never created.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every test workflow is named "orders", matching the name passed to readTemplateString here.
	 * The read copy joins the original's group, so a test that executes it runs it inside that
	 * group.
	 */
	private static Workflow savedAndRead(Workflow wf) throws Exception {
		String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
		Workflow read = new WorkFlowTemplateMaintenance().readTemplateString(wf.getWfGroup(), "orders", json);
		wf.getWfGroup().addWorkflow(read);
		return read;
	}

	/**
	 * Builds FILE outbound template "9", which writes alert.txt into out, with one IN field
	 * ORDER_ID and one OUT field FILENAME. A reader can then check that each field list comes
	 * back.
	 */
	private static OutboundTemplate errorTemplate(File out) {
		OutboundTemplate ot = new OutboundTemplate(attrs("ID", "9", "NAME", "alert", "ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(),
				"FILENAME", "alert.txt", "TEMPLATE_LOCATION", "acme/sales/outbound_templates", "TEMPLATE", "alert.xml"));
		ot.getInboundFieldList().add(new Field(attrs("MAPNAME", "ORDER_ID", "ARGTYPE", "IN")));
		ot.getOutboundFieldList().add(new Field(attrs("MAPNAME", "FILENAME", "ARGTYPE", "OUT")));
		return ot;
	}

	@Test
	public void errorHandlerNamedByAFailingItemsErrorConditionRunsItsItemsAfterTheWorkflowIsSavedAndRead() throws Exception {
		// The handler's SendData writes error.txt here, and the final assertion reads it back.
		File out = tmp.newFolder("errors");
		ErrorHandler eh = (ErrorHandler) WorkflowFactory.getWfItem(attrs("ACTION", "ERROR_HANDLER", "ID", "4", "NAME", "on error"));
		// The report takes ERROR_MESSAGES from the session data of the item named "on error",
		// which is the handler's own name, so its file carries the failure text.
		SendData report = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "report", "OUTBOUND_ID", "6",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_WF_ITEM_NAME", "on error", "SOURCE_MAP_NAME", "ERROR_MESSAGES"));
		report.setOutboundTemplate(new OutboundTemplate(attrs("ID", "6", "ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "error.txt")));
		eh.addItemToList(report);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		// This folder under the temporary root is never created, so the pick-up fails; the final
		// assertion expects "Folder not found".
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", new File(tmp.getRoot(), "missing").getPath(), "FILENAMEMASK", "*"));
		// The condition names the handler both by id 4 and by its name, and fires when "pick
		// up.DATA_FOUND" equals FALSE, which is the case when the GetData finds nothing.
		ErrorCondition ec = new ErrorCondition(attrs("ERROR_HANDLER_ID", "4", "ERROR_HANDLER_NAME", "on error"));
		ec.getConditionList().add(new Condition(attrs("MAPNAME", "pick up.DATA_FOUND", "COMPARE", "EQ", "VALUE", "FALSE")));
		gd.getErrorConditions().add(ec);
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// the handler stands before the item, so only the item's error condition can run it
		wf.addItemToList(eh);
		wf.addItemToList(gd);

		// Only the read copy is executed, so the handler must be reached through the settings that
		// came back from JSON.
		savedAndRead(wf).execute(null);

		// If the handler never ran, error.txt is missing and readAllBytes throws, so the test
		// fails.
		String reported = new String(Files.readAllBytes(new File(out, "error.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(reported.contains("Folder not found"));
	}

	@Test
	public void errorHandlerListIsReadBackWithTheFieldsOfEachHandler() throws Exception {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// The map key "9" is the same as the template's own ID.
		wf.getErrorHandlerMap().put("9", errorTemplate(tmp.getRoot()));

		OutboundTemplate read = (OutboundTemplate) savedAndRead(wf).getErrorHandlerMap().get("9");

		// Only the first entry of each list is checked, since errorTemplate put exactly one field
		// in each.
		assertEquals("ORDER_ID", ((Field) read.getInboundFieldList().get(0)).getMapName());
		assertEquals("FILENAME", ((Field) read.getOutboundFieldList().get(0)).getMapName());
	}

	@Test
	public void trackingReportItemKeepsItsKeysWhenTheWorkflowIsSavedAndRead() throws Exception {
		TrackingReportItem tri = (TrackingReportItem) WorkflowFactory.getWfItem(attrs("ACTION", "TRACKING_REPORT_ITEM", "ID", "3", "NAME", "log order"));
		tri.setReportName("orders");
		// A tracking key that maps session field "pick up.FILENAME" to report field "file", with
		// id "11".
		TrackingReportField key = new TrackingReportField();
		key.setField(new com.norsalor.bridgegate.Field(attrs("MAPNAME", "pick up.FILENAME", "RECORD_TYPE", "SESSION_DATA")));
		key.setFieldName("file");
		key.setId("11");
		tri.getTrackingReportFieldList().add(key);
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.addItemToList(tri);

		TrackingReportItem read = (TrackingReportItem) savedAndRead(wf).getWfItemById("3");

		// Exactly one key must come back, so the round trip neither drops nor repeats it.
		assertEquals(1, read.getTrackingReportFieldList().size());
		assertEquals("pick up.FILENAME", read.getTrackingReportFieldList().get(0).getField().getMapName());
	}

	@Test
	public void trackingReportKeyOfAReadWorkflowIsSavedOnceAndReadBack() throws Exception {
		// Tracking keys as the reader takes them: MAPNAME for the source field, TRF_ID for the id
		// and TRF_FIELD_NAME for the report field name.
		String json = "{\"WORKFLOW_DEFINITION\": {\"WORKFLOW\": {\"ID\": \"1\", \"NAME\": \"orders\", \"WF_ITEM\": [{\"ACTION\": \"TRACKING_REPORT_ITEM\", \"ID\": \"3\", \"NAME\": \"log order\","
				+ " \"TRACKING_REPORT_ITEM\": {\"NAME\": \"log order\", \"TRI_RPT_NAME\": \"orders\", \"TRACKING_REPORT_KEY\": [{\"MAPNAME\": \"pick up.FILENAME\", \"TRF_ID\": \"11\", \"TRF_FIELD_NAME\": \"file\"}]}}]}}}";
		Workflow wf = new WorkFlowTemplateMaintenance().readTemplateString(new WorkflowGroup("acme", "sales"), "orders", json);

		// The workflow read from JSON is written and read again, so the key has to survive the
		// writer as well as the reader.
		TrackingReportItem read = (TrackingReportItem) savedAndRead(wf).getWfItemById("3");

		assertEquals("file", read.getTrackingReportFieldList().get(0).getFieldName());
	}

	@Test
	public void pluginNamedByItsPathIsFoundAfterTheWorkflowIsSavedAndRead() throws Exception {
		CallPlugin call = (CallPlugin) WorkflowFactory.getWfItem(attrs("ACTION", "CALL_PLUGIN", "ID", "4", "NAME", "compare"));
		call.getPlugin().setClassName("DifferencePlugin");
		// The class name is short and the plugin path is fully qualified; after the round trip,
		// loadPlugin must give an instance of the class named by the path.
		call.getPlugin().setPluginPath("com.plugin.DifferencePlugin");
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.addItemToList(call);

		CallPlugin read = (CallPlugin) savedAndRead(wf).getWfItemById("4");

		assertEquals("com.plugin.DifferencePlugin", CallPlugin.loadPlugin(read.getPlugin()).getClass().getName());
	}

	@Test
	public void shiftJisChosenForASendDataIsTheEncodingItsOutputIsWrittenIn() throws Exception {
		// The encoding is set on the OUTBOUND block of a SEND_DATA item.
		String json = "{\"WORKFLOW_DEFINITION\": {\"WORKFLOW\": {\"ID\": \"1\", \"NAME\": \"orders\", \"WF_ITEM\": [{\"ACTION\": \"SEND_DATA\", \"ID\": \"3\", \"NAME\": \"drop off\","
				+ " \"OUTBOUND_ID\": \"3\", \"OUTBOUND\": {\"ID\": \"3\", \"ADAPTER_TYPE\": \"FILE\", \"ENCODING\": \"Shift_JIS\"}}]}}}";
		Workflow wf = new WorkFlowTemplateMaintenance().readTemplateString(new WorkflowGroup("acme", "sales"), "orders", json);

		SendData sd = (SendData) wf.getWfItemById("3");

		// Passed the item's encoding, getDefaultEncoding must return Shift_JIS unchanged.
		assertEquals("Shift_JIS", com.norsalor.bridgegate.BridgeGateController.getDefaultEncoding(sd.getEncoding()));
	}

	@Test
	public void globalVariableItemOfAnXmlWorkflowStaysGlobalInItsJson() throws Exception {
		String xml = "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\" NAME=\"orders\"><WF_ITEM ACTION=\"VARIABLE_ITEM\" ID=\"3\" NAME=\"vars\" ISGLOBAL=\"TRUE\">"
				+ "<VARIABLE ACTION=\"SET\" NAME=\"V1\" VALUE=\"x\"/></WF_ITEM></WORKFLOW></WORKFLOW_DEFINITION>";
		// The variable item carries ISGLOBAL="TRUE" as an XML attribute, and the conversion to
		// JSON must keep it.
		String json = new WorkFlowTemplateMaintenance().parseWorkflowFromXMLData("acme/sales/orders", xml);

		Workflow wf = new WorkFlowTemplateMaintenance().readTemplateString(new WorkflowGroup("acme", "sales"), "orders", json);

		// The converted JSON is the failure message, so a failed run shows what the converter
		// produced.
		assertTrue(json, ((VariableItem) wf.getWfItemById("3")).isGlobal());
	}
}
