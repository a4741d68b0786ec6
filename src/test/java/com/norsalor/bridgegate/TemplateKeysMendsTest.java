/*
 * Checks outbound templates against the names a workflow run supplies: system data, variables,
 * status messages, time-zoned XML attributes, default number patterns and data depot fields.
 * translate() saves an outbound template the way the Workbench does and runs the shared orders
 * workflow with it through a file send adapter. It then returns the file written. ordersRun()
 * builds that workflow and is also used by GraphQLMendsTest. output() skips the workflow and runs
 * a single delimited template straight through an OutboundLoopProcessor with a given session.
 */
package com.norsalor.bridgegate;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Names an outbound template maps from that the run supplies under the same names, and settings read as the Workbench saves them. */
public class TemplateKeysMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The file a workflow writes translating the orders data with the outbound template as the Workbench saves it (OutboundTemplateMaintenance). */
	private String translate(String data, String outTemplate) throws Exception {
		File root = tmp.newFolder();
		File templates = new File(root, "acme/sales/templates");
		templates.mkdirs();
		Files.copy(TemplateKeysMendsTest.class.getResourceAsStream("/templates/p5/orders_in.json"), new File(templates, "orders_in.json").toPath());
		OutboundTemplateMaintenance otm = new OutboundTemplateMaintenance();
		// The template is parsed and written out again as OutboundTemplateMaintenance produces it,
		// so the run reads what the Workbench would save.
		otm.parseJSONTemplateString("acme/sales/templates/keys_out.json", true, outTemplate);
		Files.write(new File(templates, "keys_out.json").toPath(), otm.getTemplateJSON().getBytes(StandardCharsets.UTF_8));
		BridgeGateController.getInstance().setAccountRootDir(root.getPath());
		// Every call writes the same file name keys_out.json with new content. Resetting the cache
		// keeps a template parsed by an earlier test from being reused.
		OutputTemplateJSONParser.resetCache();
		File in = tmp.newFolder(), out = tmp.newFolder();
		Files.write(new File(in, "orders.csv").toPath(), data.getBytes(StandardCharsets.UTF_8));
		// The send data item writes orders.out into the out folder, which is read back below.
		ordersRun(in, "keys_out.json", "drop off", attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders.out"));
		return new String(Files.readAllBytes(new File(out, "orders.out").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The run of workflow acme/sales/orders: a file get data (ID 2) of the *.csv in IN, a translate (ID 3) with
	 * orders_in.json of acme/sales/templates, and a send data (ID 4, NAME) of its output through the outbound
	 * template TEMPLATE of acme/sales/templates with the send adapter's settings.
	 */
	static Workflow ordersRun(File in, String template, String name, HashMap sendAdapter) throws Exception {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.csv"));
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		ConditionalTemplate ct = new ConditionalTemplate("acme", attrs("TEMPLATE", "orders_in.json", "TEMPLATE_LOCATION", "acme/sales/templates"));
		// Outbound ID 5 links this translate condition to the send data item and its outbound
		// template, which both use ID 5.
		ct.getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		tr.getCondTemplateList().add(ct);
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", name, "SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", template, "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(sendAdapter);
		wf.addItemToList(gd);
		wf.addItemToList(tr);
		wf.addItemToList(sd);
		// Runs the items in the order added: get data picks up the .csv, translate maps it, and
		// send data writes or posts the result.
		wf.execute(null);
		return wf;
	}

	/** The output of a delimited outbound template of these record details, written in the run of the session. */
	private static String output(String recordDetails, WFSession s) throws Exception {
		OutputTemplateJSONParser out = new OutputTemplateJSONParser(new OutboundTemplate(), null, true);
		// %7C is the URL-encoded "|", so fields are joined with "|" and each line ends with a line
		// feed.
		out.readTemplate("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ "\"BODY\": {\"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [" + recordDetails + "]}}}");
		OutboundLoopProcessor olp = new OutboundLoopProcessor();
		olp.setTemplateHeader(out.getTemplateHeader());
		olp.setWfSession(s);
		// init comes after the header and session are set and before processLoop.
		olp.init();
		// An empty Relation, so only system data, variables and status messages can fill the
		// fields.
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
		// Traced: transaction T42, workflow orders, group sales, account acme, then a GUID of 36
		// hex digits and dashes, each separated by "|".
		assertTrue(written, written.matches("T42\\|orders\\|sales\\|acme\\|[0-9a-f-]{36}\n"));
	}

	@Test
	public void fieldMappedFromAnOutboundVariableWritesTheVariablesValue() throws Exception {
		// The variable is set to 7 and the next field writes it. A null session is enough for
		// that.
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
		// Written as the item's name, a colon and the message. trim drops the line end.
		assertEquals("note: 3 orders read", output("{\"FIELD\": {\"MAPNAME\": \"MESSAGE_STRING\", \"RECORD_TYPE\": \"STATUS_MESSAGES\"}}", run(wf)).trim());
	}

	@Test
	public void xmlAttributeOfAFieldKeepsTheTimeZoneItWasSavedWith() throws Exception {
		// TIMEZONE is URL-encoded GMT+05:00. The pattern XXX prints the offset with a colon, so
		// the attribute is "+05:00" whatever zone the machine is in.
		assertEquals("<orders><order><customer zone=\"+05:00\">ACME</customer></order></orders>", translate("H,1001,ACME\r\n",
				"{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"XML\", \"XML_BODY_NAME\": \"orders\"}, \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"DESCRIPTION\": \"order\", \"TYPE\": \"HDR\","
				+ " \"RECORD_DETAILS\": [{\"FIELD\": {\"ELEMENT_NAME\": \"customer\", \"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\"}, \"ATTRIBUTE_LIST\": [{\"FIELD\": {\"ATTRIBUTE_NAME\": \"zone\","
				+ " \"FIELDTYPE\": \"DATE\", \"MAPNAME\": \"TODAY\", \"RECORD_TYPE\": \"SYSTEM_DATA\", \"PATTERN\": \"XXX\", \"TIMEZONE\": \"GMT%2B05%3A00\"}}]}]}}]}}}"));
	}

	@Test
	public void defaultNumberPatternOfTheTemplateKeepsItsPlusSign() throws Exception {
		// The L line's QTY 3 takes the header's default FLOAT pattern +0.00 and gives "+3.00". The
		// HDR record maps no fields, so it adds no line.
		assertEquals("+3.00\n", translate("H,1001,ACME\r\nL,W1,3\r\n",
				"{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"LINEDELIMITER\": \"LF\", \"FIELDTYPE\": [{\"TYPE\": \"FLOAT\", \"PATTERN\": \"+0.00\"}]},"
				+ " \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"LINE\","
				+ " \"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"FLOAT\", \"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\"}}]}}]}}]}}}"));
	}

	@Test
	public void logFieldThatIsAlsoAReportFieldFillsItsDataDepot() throws Exception {
		P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		// The depot's table must exist with an ORDER_NO column before the run writes into it.
		com.norsalor.bridgegate.db.DataDepot depot = new com.norsalor.bridgegate.db.DataDepot("keyed_orders");
		depot.setAccountName("acme");
		depot.getFields().add(new com.norsalor.bridgegate.db.DataDepotField(null, "ORDER_NO", "STRING"));
		com.norsalor.bridgegate.db.DataDepotPersister.getInstance().createDataDepotTable(depot);
		// ORDER_NO is both a report field and a log field with this depot, so the run stores 1001
		// in the depot's table.
		translate("H,1001,ACME\r\n", "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\"}, \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": ["
				+ "{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\", \"REPORT_FIELD\": \"TRUE\", \"LOG_FIELD\": \"TRUE\", \"DATA_DEPOT\": \"keyed_orders\"}}]}}]}}}");
		// The table name comes from the depot itself.
		try (java.sql.Connection c = com.norsalor.bridgegate.db.DBPool.getConnection(); java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT ORDER_NO FROM " + depot.getTableName())) {
			assertTrue(rs.next());
			assertEquals("1001", rs.getString(1));
		}
	}
}
