/*
 * Runs the workflow engine directly. Each test builds items through WorkflowFactory from attribute
 * maps, attaches adapters and templates by setter, and places them in a workflow in group
 * acme/sales. It then executes the workflow and checks the files written, session variables,
 * statuses or the JSON the Workbench reads. The helpers supply the pieces most tests share: the
 * group and workflow, a file pick-up, the order templates copied into a fresh account root, and
 * the chain from translate 3 through outbound 5 to send data 4. Tests using templates must call
 * ordersTemplates first, because it points the shared controller at their folder.
 */
package com.norsalor.bridgegate.workflow;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.WorkflowAPIService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs workflows built from template attributes, as the workflow loader builds them. */
public class WorkflowEngineTest {

	/**
	 * Each test gets a new temporary root, removed afterwards, so folder names such as in and out
	 * can repeat across tests but not within one.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The workflow, named orders with id 1, is added to a new group acme/sales. Workflows that an
	 * item calls must be added to wf.getWfGroup() for the call to find them. Items run in the
	 * order passed.
	 */
	private Workflow workflow(IWorkflowItem... items) {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		for (IWorkflowItem item : items) wf.addItemToList(item);
		return wf;
	}

	private GetData fileGetData(String id, File dir, String mask) {
		// The item is named "pick up". Conditions in later tests refer to its variables as "pick
		// up.DATA_FOUND".
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", id, "NAME", "pick up"));
		// FILENAMEMASK selects which files in the folder are picked up: "*.txt" leaves a .csv file
		// in place.
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", dir.getPath(), "FILENAMEMASK", mask));
		return gd;
	}

	@Test
	public void fileIsPickedUpAndSentToAnotherFolder() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "order1.txt").toPath(), "A|1\n".getBytes(StandardCharsets.UTF_8));
		// Not matched by "*.txt", so it must still be there after the run.
		Files.write(new File(in, "skip.csv").toPath(), "x".getBytes(StandardCharsets.UTF_8));

		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "drop off",
				"INBOUND_ID", "2"));
		// %2.FILENAME% is replaced by the FILENAME variable of item 2. For order1.txt the target
		// becomes order1.txt.out.
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "%2.FILENAME%.out"));
		Workflow wf = workflow(fileGetData("2", in, "*.txt"), sd);

		// With null the run creates and returns its own session, which holds the transaction and
		// each item's variables.
		WFSession s = wf.execute(null);

		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("A|1\n", new String(Files.readAllBytes(new File(out, "order1.txt.out").toPath()), StandardCharsets.UTF_8));
		assertFalse("a file read is removed from the pick-up folder", new File(in, "order1.txt").exists());
		assertTrue(new File(in, "skip.csv").exists());
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, s.getTransaction().getStatus());
		assertEquals("TRUE", s.getWfItemVar("3", "DATA_SENT"));
	}

	private static void copyTemplate(String name, File dir) throws Exception {
		// Copies a classpath resource from /templates/p5. A missing resource makes the stream
		// null, and Files.copy then throws.
		try (java.io.InputStream in = WorkflowEngineTest.class.getResourceAsStream("/templates/p5/" + name)) {
			Files.copy(in, new File(dir, name).toPath());
		}
	}

	/** The orders templates in the account folder acme/sales/templates, which the server's account root holds. */
	private File ordersTemplates() throws Exception {
		// newFolder fails if "accounts" already exists, so this may be called at most once per
		// test. It also clashes with a test making its own "accounts" folder.
		File accounts = tmp.newFolder("accounts");
		File templates = new File(accounts, "acme/sales/templates");
		templates.mkdirs();
		copyTemplate("orders_in.json", templates);
		copyTemplate("orders_out.json", templates);
		// The controller is a shared singleton. Templates are found through TEMPLATE_LOCATION
		// relative to this root, and it stays set for later tests until replaced.
		BridgeGateController.getInstance().setAccountRootDir(accounts.getPath());
		return templates;
	}

	/** Translate "map" of get data 2's data with orders_in.json, its output for outbound 5. */
	private static Translate ordersTranslate() {
		// Translate 3 reads the data that get data 2 picked up.
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		// The outbound condition sends the translation's output to outbound 5. Only a send data
		// with OUTBOUND_ID 5 receives it.
		tr.getCondTemplateList().add(new ConditionalTemplate("acme", attrs("TEMPLATE", "orders_in.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		return tr;
	}

	@Test
	public void fileIsTranslatedWithInboundAndOutboundTemplates() throws Exception {
		ordersTemplates();
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		// One header line and two lines with quantities 5 and 7, ended by CRLF.
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACME\r\nL,W-1,5\r\nL,W-2,7\r\n".getBytes(StandardCharsets.UTF_8));

		Translate tr = ordersTranslate();
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out",
				"SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders.txt"));
		// the send data of another translate's outbound gets nothing of this translation
		SendData other = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "6", "NAME", "other",
				"SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "7"));
		other.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "7", "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		other.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "other.txt"));
		Workflow wf = workflow(fileGetData("2", in, "*.csv"), tr, sd, other);

		wf.execute(null);

		// The translate's messages are the assertion text, so a template error appears in the
		// failure.
		assertEquals(tr.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("1001|ACME\nI|W-1|SMALL\nI|W-2|BIG\n",
				new String(Files.readAllBytes(new File(out, "orders.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(new File(out, "other.txt").exists());
	}

	@Test
	public void dataIsTranslatedFromTheEncodingOfItsGetDataToThatOfItsSendData() throws Exception {
		ordersTemplates();
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		// É is written as a single ISO-8859-1 byte. Decoding it as UTF-8 would not give back the
		// same character.
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACM\u00C9\r\n".getBytes(StandardCharsets.ISO_8859_1));
		GetData gd = fileGetData("2", in, "*.csv");
		// Declares the input encoding on the adapter map the get data already holds.
		gd.getAdapterAttribMap().put("ENCODING", "ISO-8859-1");
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out",
				"SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders.txt", "ENCODING", "UTF-16BE"));
		workflow(gd, ordersTranslate(), sd).execute(null);
		// Reading the output as UTF-16BE gives the same text, so the data was decoded from the get
		// data's encoding and re-encoded in the send data's.
		assertEquals("1001|ACM\u00C9\n", new String(Files.readAllBytes(new File(out, "orders.txt").toPath()), StandardCharsets.UTF_16BE));
	}

	@Test
	public void sendDataOfStaticDataSendsItsOutboundTemplateWrittenWithoutData() throws Exception {
		File templates = ordersTemplates();
		// A template with one record of two constant fields. The delimiter is given
		// percent-encoded, and the output "PING|1" shows it read as |.
		Files.write(new File(templates, "ping.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ " \"BODY\": {\"DESCRIPTION\": \"BODY\", \"RECORD_DETAILS\": [{\"RECORD\": {\"DESCRIPTION\": \"PING\", \"RECORD_DETAILS\": ["
				+ "{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"PING\"}}, {\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"1\"}}]}}]}}}").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");
		// STATIC_DATA uses no get data or translate: the template is written with no input.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "ping", "SOURCE_TYPE", "STATIC_DATA", "OUTBOUND_ID", "5"));
		// The adapter attributes come with the outbound template's attributes rather than through
		// setAdapterAttribMap.
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "ping.json", "TEMPLATE_LOCATION", "acme/sales/templates",
				"ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "ping.txt")));
		workflow(sd).execute(null);
		assertEquals(sd.getStatusContainer().getAllMessages().toString(), "PING|1\n", new String(Files.readAllBytes(new File(out, "ping.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void sendInALoopSendsOnlyTheTranslationOfItsIteration() throws Exception {
		ordersTemplates();
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACME\r\nL,W-1,5\r\nL,W-2,7\r\n".getBytes(StandardCharsets.UTF_8));
		Translate tr = ordersTranslate();
		SendData sd = translatedSendData("orders_out.json");
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", tmp.newFolder("out").getPath(), "FILENAME", "orders.txt"));
		// LOOP_TYPE_VALUE over "a,b" runs its items twice, so the translate and send data both run
		// once per value.
		LoopItem loop = (LoopItem) WorkflowFactory.getWfItem(attrs("ACTION", "LOOP_ITEM", "ID", "6", "NAME", "twice", "LOOP_TYPE", "LOOP_TYPE_VALUE", "LOOP_OVER_VALUE", "a,b"));
		loop.addItemToList(tr);
		loop.addItemToList(sd);

		WFSession s = workflow(fileGetData("2", in, "*.csv"), loop).execute(null);

		// The session keeps both translations for outbound 5, one per iteration.
		assertEquals("the run keeps both translations", 2, s.getTmpOutboundFiles("5").size());
		// DATA_SIZE is the length of one translation: 10 + 12 + 10 = 32 characters, not 64. This
		// shows the second send took only its own iteration's output.
		assertEquals("" + "1001|ACME\nI|W-1|SMALL\nI|W-2|BIG\n".length(), String.valueOf(s.getWfItemVar("4", "DATA_SIZE")));
	}

	@Test
	public void emptyTranslationIsSentWhenItsTemplateSaysSendDataIfEmptyBody() throws Exception {
		File templates = ordersTemplates();
		String out = ordersOut();
		// Adds SEND_DATA_IF_EMPTY_BODY to the header. It also renames every "TYPE": "HDR" to a
		// type no input line has, so the translation's body comes out empty.
		out = out.replace("\"LINEDELIMITER\": \"LF\"", "\"LINEDELIMITER\": \"LF\", \"SEND_DATA_IF_EMPTY_BODY\": \"TRUE\"").replace("\"TYPE\": \"HDR\"", "\"TYPE\": \"NO_SUCH\"");
		Files.write(new File(templates, "orders_empty_out.json").toPath(), out.getBytes(StandardCharsets.UTF_8));
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACME\r\nL,W-1,5\r\n".getBytes(StandardCharsets.UTF_8));
		Translate tr = ordersTranslate();
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out", "SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		File outDir = tmp.newFolder("out");
		// the adapter attributes are those of the outbound template, as the workflow reader sets them
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "orders_empty_out.json", "TEMPLATE_LOCATION", "acme/sales/templates",
				"ADAPTER_TYPE", "FILE", "FILE_LOCATION", outDir.getPath(), "FILENAME", "orders.txt")));
		workflow(fileGetData("2", in, "*.csv"), tr, sd).execute(null);

		assertEquals("TRUE", sd.getStatusContainer().getWfItemVariables().get("DATA_SENT"));
		// File.length is also 0 for a missing file. The exists check below is what shows an empty
		// file was written.
		assertEquals(0, new File(outDir, "orders.txt").length());
		assertTrue(new File(outDir, "orders.txt").exists());
	}

	@Test
	public void fileHeaderAndTrailerOfTheOutboundTemplateEncloseTheTranslation() throws Exception {
		File templates = ordersTemplates();
		String out = ordersOut();
		// Inserts a file header and trailer, each one constant field, ahead of the "BODY": key of
		// the template.
		out = out.replace("\"BODY\":", "\"FILE_HEADER\": {\"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"BEGIN\"}}]},\n"
				+ " \"FILE_TRAILER\": {\"RECORD_DETAILS\": [{\"FIELD\": {\"FIELDTYPE\": \"CONSTANT\", \"VALUE\": \"END\"}}]},\n \"BODY\":");
		Files.write(new File(templates, "orders_hdr_out.json").toPath(), out.getBytes(StandardCharsets.UTF_8));
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACME\r\nL,W-1,5\r\n".getBytes(StandardCharsets.UTF_8));
		Translate tr = ordersTranslate();
		SendData sd = translatedSendData("orders_hdr_out.json");
		File outDir = tmp.newFolder("out");
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", outDir.getPath(), "FILENAME", "orders.txt"));
		workflow(fileGetData("2", in, "*.csv"), tr, sd).execute(null);

		// The header's BEGIN comes before the translated records and the trailer's END after them,
		// each on its own line.
		assertEquals("BEGIN\n1001|ACME\nI|W-1|SMALL\nEND\n", new String(Files.readAllBytes(new File(outDir, "orders.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void logFieldsOfTheTranslationFillARowOfTheirDataDepot() throws Exception {
		// Starts the server and applies the schema, so the data depot table can be created and the
		// log field can write to the database.
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		com.norsalor.bridgegate.db.DataDepotPersister dp = com.norsalor.bridgegate.db.DataDepotPersister.getInstance();
		com.norsalor.bridgegate.db.DataDepot depot = new com.norsalor.bridgegate.db.DataDepot("orders");
		depot.setAccountName("acme");
		// The depot has one string field, ORDER_NO. getTableName then gives the table the log
		// field writes to.
		depot.getFields().add(new com.norsalor.bridgegate.db.DataDepotField(null, "ORDER_NO", "STRING"));
		dp.createDataDepotTable(depot);
		File templates = ordersTemplates();
		String out = ordersOut();
		// Marks the ORDER_NO mapping as a log field of depot orders.
		Files.write(new File(templates, "orders_log_out.json").toPath(), out.replace("{\"MAPNAME\": \"ORDER_NO\",", "{\"MAPNAME\": \"ORDER_NO\", \"LOG_FIELD\": \"TRUE\", \"DATA_DEPOT\": \"orders\",").getBytes(StandardCharsets.UTF_8));
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACME\r\nL,W-1,5\r\n".getBytes(StandardCharsets.UTF_8));
		Translate tr = ordersTranslate();
		SendData sd = translatedSendData("orders_log_out.json");
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", tmp.newFolder("out").getPath(), "FILENAME", "orders.txt"));
		workflow(fileGetData("2", in, "*.csv"), tr, sd).execute(null);

		// Exactly one row is expected, holding 1001 from the single header line of the input.
		try (java.sql.Connection c = com.norsalor.bridgegate.db.DBPool.getConnection(); java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT ORDER_NO FROM " + depot.getTableName())) {
			assertTrue(rs.next());
			assertEquals("1001", rs.getString(1));
			assertFalse(rs.next());
		}
	}

	@Test
	public void failingAdapterReportsItsErrorAndErrorHandlerRuns() throws Exception {
		File out = tmp.newFolder("errors");
		// The pick-up folder does not exist, so the get data fails with "Folder not found".
		GetData gd = fileGetData("2", new File(tmp.getRoot(), "missing"), "*");
		ErrorHandler eh = (ErrorHandler) WorkflowFactory.getWfItem(attrs("ACTION", "ERROR_HANDLER", "ID", "4", "NAME", "on error"));
		// The report reads ERROR_MESSAGES from the session data of the item named "on error",
		// which is the handler it sits in.
		SendData report = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "report",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_WF_ITEM_NAME", "on error", "SOURCE_MAP_NAME", "ERROR_MESSAGES"));
		report.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "error.txt"));
		eh.addItemToList(report);
		Workflow wf = workflow(gd, eh);

		wf.execute(null);

		assertEquals(IWorkflowStatus.STATUS_ERROR, gd.getStatus());
		assertTrue(gd.getStatusContainer().getProcessingErrors().toString().contains("Folder not found"));
		// The workflow stays in ERROR even though the error handler ran.
		assertEquals(IWorkflowStatus.STATUS_ERROR, wf.getStatus());
		String reported = new String(Files.readAllBytes(new File(out, "error.txt").toPath()), StandardCharsets.UTF_8);
		// The error text reaches the handler's send data, which proves the handler ran after the
		// failure.
		assertTrue(reported.contains("Folder not found"));
	}

	@Test
	public void equalsConditionAsTheWorkbenchNamesItHolds() throws Exception {
		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "3", "NAME", "none?"));
		// EQUALS is the compare name the Workbench uses, while other tests use EQ. Both must work.
		// The folder is empty, so DATA_FOUND is FALSE and the condition holds.
		ifBlock.getConditionList().add(new Condition(attrs("MAPNAME", "pick up.DATA_FOUND", "COMPARE", "EQUALS", "VALUE", "FALSE")));
		WFSession s = new WFSession();
		workflow(fileGetData("2", tmp.newFolder("empty"), "*"), ifBlock).execute(s);
		assertEquals("TRUE", s.getWfItemVar("3", "CONDITION_MET"));
	}

	@Test
	public void sendDataFileNameTakesTheWorkbenchFormOfASessionValue() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "order7.txt").toPath(), "A|7".getBytes(StandardCharsets.UTF_8));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "drop off", "INBOUND_ID", "2"));
		// %WF_DATA,2,FILENAME% is the Workbench's form of %2.FILENAME%. It must give the same
		// substitution: order7.txt.bak.
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "%WF_DATA,2,FILENAME%.bak"));
		workflow(fileGetData("2", in, "*.txt"), sd).execute(null);
		assertTrue(new File(out, "order7.txt.bak").exists());
	}

	@Test
	public void conditionReadsTheValueOfTheItemItNames() throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "3", "NAME", "second empty?"));
		// WF_ITEM_ID_1 names item 5, whose folder is empty. Item 2 found a.txt, so CONDITION_MET
		// is TRUE only if the value is read from item 5.
		ifBlock.getConditionList().add(new Condition(attrs("MAPNAME", "DATA_FOUND", "RECORD_TYPE", "SESSION_DATA", "WF_ITEM_ID_1", "5",
				"COMPARE", "EQ", "VALUE", "FALSE")));
		WFSession s = new WFSession();
		workflow(fileGetData("2", in, "*"), fileGetData("5", tmp.newFolder("empty"), "*"), ifBlock).execute(s);
		assertEquals("TRUE", s.getWfItemVar("3", "CONDITION_MET"));
	}

	@Test
	public void conditionReadsTheValueOfAVariableItem() throws Exception {
		IWorkflowItem counter = WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "counter"));
		((VariableItem) counter).getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(attrs("NAME", "count", "ACTION", "INCREMENT"), "VARIABLE"));
		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "4", "NAME", "first?"));
		ifBlock.getConditionList().add(new Condition(attrs("MAPNAME", "VALUE", "RECORD_TYPE", "SESSION_DATA", "WF_ITEM_ID_1", "3",
				"COMPARE", "EQ", "VALUE", "1")));
		WFSession s = new WFSession();
		workflow(counter, ifBlock).execute(s);
		assertEquals(counter.getStatusContainer().getAllMessages().toString(), "TRUE", s.getWfItemVar("4", "CONDITION_MET"));
	}

	@Test
	public void variableItemSetsItsConstantValue() throws Exception {
		VariableItem status = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "status"));
		// SET with a constant stores "open" as the item's VALUE session variable.
		status.getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(attrs("NAME", "state", "ACTION", "SET", "VALUE", "open"), "VARIABLE"));
		WFSession s = workflow(status).execute(null);
		assertEquals(status.getStatusContainer().getAllMessages().toString(), "open", s.getWfItemVar("3", "VALUE"));
	}

	@Test
	public void pluginArgumentTakesTheValueOfTheVariableItemItNames() throws Exception {
		VariableItem counter = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "counter"));
		counter.getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(attrs("NAME", "count", "ACTION", "INCREMENT"), "VARIABLE"));
		CallPlugin compare = (CallPlugin) WorkflowFactory.getWfItem(attrs("ACTION", "CALL_PLUGIN", "ID", "4", "NAME", "compare"));
		compare.getPlugin().setClassName("DifferencePlugin");
		compare.getPlugin().setPluginPath("com.plugin.DifferencePlugin");
		// The plugin argument EXCLUDE_STRING takes the VALUE of item 3, which the increment makes
		// 1.
		compare.getPlugin().getInboundFieldList().add(new com.norsalor.bridgegate.Field(attrs("ARGNAME", "EXCLUDE_STRING", "MAPNAME", "VALUE", "WF_ITEM_ID", "3")));
		// The plugin needs two compare files and a results file; each gets a new empty temporary
		// file.
		for (String arg : new String[] { "COMPARE_FILE_1", "COMPARE_FILE_2", "RESULTS_FILE" }) compare.getPlugin().getInboundArgMap().put(arg, tmp.newFile().getPath());
		workflow(counter, compare).execute(null);
		// The item's messages must show the argument resolved to 1, as "EXCLUDE_STRING=1".
		assertTrue(compare.getStatusContainer().getAllMessages().toString(), compare.getStatusContainer().getAllMessages().contains("EXCLUDE_STRING=1"));
	}

	@Test
	public void transactionEndsWithTheStatusAnActionItemSets() throws Exception {
		// An action item that sets the transaction's status to WARNING.
		IWorkflowItem action = WorkflowFactory.getWfItem(attrs("ACTION", "ACTION", "ID", "3", "NAME", "flag",
				"ACTION_TYPE", ActionItem.ACTION_SET_TXN_STATUS, "NEW_TXN_STATUS", IWorkflowStatus.STATUS_WARNING));
		WFSession s = workflow(fileGetData("2", tmp.newFolder("empty"), "*"), action).execute(null);
		// The get data before it finds nothing, yet the transaction ends with the status the
		// action set.
		assertEquals(IWorkflowStatus.STATUS_WARNING, s.getTransaction().getStatus());
	}

	@Test
	public void elseBranchKeepsItsNameWhenTheWorkflowIsSavedAndRead() throws Exception {
		// ELSE_NAME is the label of the else branch. It must survive being written to JSON and
		// read back.
		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "3", "NAME", "found?", "ELSE_NAME", "No orders"));
		ElseItemList elseList = new ElseItemList();
		elseList.addItemToList(WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "notify")));
		ifBlock.setElseItemList(elseList);
		Workflow wf = workflow(ifBlock);
		// Writes the workflow as template JSON with status NOT_EXECUTED. readTemplateString then
		// rebuilds it in the same group.
		String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
		Workflow read = new WorkFlowTemplateMaintenance().readTemplateString(wf.getWfGroup(), "orders", json);
		assertEquals("No orders", ((ItemList) read.getWfItemById("3")).getElseName());
	}

	@Test
	public void aCalledWorkflowDeployedAgainIsTheOneRunNext() throws Exception {
		File out = tmp.newFolder("notes");
		Workflow wf = workflow(WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "notify")));
		// The same workflow runs twice. Each time a new callee named notify is added, writing a
		// file named after that round.
		for (String note : new String[] { "first", "second" }) {
			Workflow callee = new Workflow(attrs("NAME", "notify", "ID", "9"));
			SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "10", "NAME", "note",
					"SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "NOTE"));
			sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", note + ".txt"));
			callee.addItemToList(sd);
			// The second callee has the same name as the first. The call must run the one added
			// last, so second.txt is written.
			wf.getWfGroup().addWorkflow(callee);
			WFSession s = new WFSession();
			// NOTE is a global session variable. The callee's send data reads it as SESSION_DATA.
			s.putGlobalSessVar("NOTE", note);
			wf.execute(s);
			assertTrue(note, new File(out, note + ".txt").exists());
		}
	}

	@Test
	public void globalVariableItemOfAWorkflowNotCalledSetsItsGlobalValue() throws Exception {
		VariableItem counter = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "counter"));
		// The item is global, so its variable goes to the global session map under its own name.
		counter.setIsGlobal(true);
		counter.getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(attrs("NAME", "count", "ACTION", "INCREMENT"), "VARIABLE"));
		WFSession s = workflow(counter).execute(null);
		// The workflow runs on its own, not through a call, yet "count" is still set globally to
		// "1".
		assertEquals(counter.getStatusContainer().getAllMessages().toString(), "1", s.getGlobalSessVarMap().get("count"));
	}

	@Test
	public void replyNamingItsGetDataAmongItsOutboundAttributesGoesToTheWaitingAdapter() throws Exception {
		File held = tmp.newFolder("held");
		SendData reply = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "reply",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "NOTE"));
		// SYNC_GET_DATA_ID 2 in the outbound attributes names the get data waiting for a reply.
		// Its own FILE_LOCATION "own" must not receive the file.
		reply.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "ADAPTER_TYPE", "FILE", "FILE_LOCATION", tmp.newFolder("own").getPath(),
				"FILENAME", "r.txt", "SYNC_GET_DATA_ID", "2")));
		WFSession s = new WFSession();
		s.putGlobalSessVar("NOTE", "ok");
		com.norsalor.bridgegate.adapter.IAdapter waiting = com.norsalor.bridgegate.adapter.AdapterFactory.getAdapter("FILE");
		waiting.init(reply, attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", held.getPath(), "FILENAME", "r.txt"), s);
		// The waiting adapter is stored in the session under get data id 2. It is set up on the
		// held folder, so the reply is written there.
		s.getSyncAdapterMap().put("2", waiting);
		workflow(reply).execute(s);
		assertTrue(new File(held, "r.txt").exists());
	}

	@Test
	public void commentItemKeepsItsTextWhenTheWorkflowIsSavedAndRead() throws Exception {
		CommentItem note = (CommentItem) WorkflowFactory.getWfItem(attrs("ACTION", "COMMENT_ITEM", "ID", "3", "NAME", "note"));
		// The text has + and = in it; it must come back unchanged after saving and reading.
		note.setComment("1+1 = 2");
		Workflow wf = workflow(note);
		String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
		Workflow read = new WorkFlowTemplateMaintenance().readTemplateString(wf.getWfGroup(), "orders", json);
		assertEquals("1+1 = 2", ((CommentItem) read.getWfItemById("3")).getComment());
	}

	@Test
	public void falseConditionRunsElseBranchWhichCallsAnotherWorkflow() throws Exception {
		File out = tmp.newFolder("notes");
		Workflow callee = new Workflow(attrs("NAME", "notify", "ID", "9"));
		SendData note = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "10", "NAME", "note",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "NOTE"));
		note.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "note.txt"));
		callee.addItemToList(note);

		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "3", "NAME", "found?"));
		// The folder is empty, so DATA_FOUND is FALSE and this EQ TRUE condition fails. The else
		// branch calling notify then runs.
		ifBlock.getConditionList().add(new Condition(attrs("MAPNAME", "pick up.DATA_FOUND", "COMPARE", "EQ", "VALUE", "TRUE")));
		ElseItemList elseList = new ElseItemList();
		elseList.addItemToList(WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "notify")));
		ifBlock.setElseItemList(elseList);
		Workflow wf = workflow(fileGetData("2", tmp.newFolder("empty"), "*"), ifBlock);
		wf.getWfGroup().addWorkflow(callee);
		WFSession s = new WFSession();
		s.putGlobalSessVar("NOTE", "no orders today");

		wf.execute(s);

		assertEquals("FALSE", s.getWfItemVar("3", "CONDITION_MET"));
		assertEquals("no orders today", new String(Files.readAllBytes(new File(out, "note.txt").toPath()), StandardCharsets.UTF_8));
		// The call is recorded as the transaction's first link, of type SUBWORKFLOW.
		TransactionLink link = s.getTransaction().getTransactionLinks().get(0);
		assertEquals(TransactionLink.SUBWORKFLOW, link.getType());
		// The call item's STATUS session variable holds the callee's outcome, SUCCESS.
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, s.getWfItemVar("4", "STATUS"));
	}

	@Test
	public void theWorkbenchFindsTheVariableOfEachNameAGetDataLists() {
		// The names listed for get data 2 are localized. FILENAME must be among them in its
		// localized form.
		ArrayList names = fileGetData("2", tmp.getRoot(), "*").getSessionVarNames("2");
		assertTrue(names.toString(), names.contains(LocalizedText.getLocalizedString("FILENAME")));
		for (Object name : names) {
			// Each listed name must be one the Workbench can resolve, since it looks variables up
			// by these names.
			assertTrue(name.toString(), WorkflowAPIService.getInstance().returnLocalizedString(name.toString()) != null);
		}
	}

	@Test
	public void trackingReportItemIsMadeAgainFromTheAttributesItIsSavedWith() {
		// The attributes an item is saved with carry enough for the factory to build the same item
		// type again.
		assertTrue(WorkflowFactory.getWfItem(new TrackingReportItem().getTemplateAttribs()) instanceof TrackingReportItem);
	}

	@Test
	public void xmlWorkflowIsMigratedToJsonAndTheJsonRuns() throws Exception {
		File accounts = tmp.newFolder("accounts");
		File group = new File(accounts, "acme/sales");
		group.mkdirs();
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "a.txt").toPath(), "A|2".getBytes(StandardCharsets.UTF_8));
		// An XML workflow whose get data copies *.txt to send data 3. The send data's target is
		// given in an OUTBOUND element with id 4.
		String xml = "<WORKFLOW_DEFINITION><WORKFLOW ID=\"1\" NAME=\"orders\">"
				+ "<WF_ITEM ACTION=\"GET_DATA\" ID=\"2\" NAME=\"pick up\"><INBOUND ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + in.getPath() + "\" FILENAMEMASK=\"*.txt\"/></WF_ITEM>"
				+ "<WF_ITEM ACTION=\"SEND_DATA\" ID=\"3\" NAME=\"drop off\" INBOUND_ID=\"2\" OUTBOUND_ID=\"4\">"
				+ "<OUTBOUND ID=\"4\" ADAPTER_TYPE=\"FILE\" FILE_LOCATION=\"" + out.getPath() + "\" FILENAME=\"a.out\"/></WF_ITEM>"
				+ "</WORKFLOW></WORKFLOW_DEFINITION>";
		Files.write(new File(group, "orders.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		BridgeGateController.getInstance().setAccountRootDir(accounts.getPath());

		// Run with no arguments, main migrates the XML workflows under the controller's account
		// root to JSON.
		WorkFlowTemplateMaintenance.main(new String[0]);

		assertFalse(new File(group, "orders.xml").exists());
		// The XML is moved to a sibling folder named after the root plus _xml_bk, keeping its path
		// relative to the root.
		assertTrue(new File(accounts.getPath() + "_xml_bk/acme/sales/orders.xml").exists());
		WorkflowGroup sales = new WorkflowGroup("acme", "sales");
		// The migrated JSON is read into a fresh group and run. Copying a.txt to a.out shows the
		// adapters survived the migration.
		Workflow loaded = new WorkFlowTemplateMaintenance().readTemplate(sales, new File(group, "orders.json").getPath());
		sales.addWorkflow(loaded);
		loaded.execute(null);
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, loaded.getStatus());
		assertEquals("A|2", new String(Files.readAllBytes(new File(out, "a.out").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void unknownAdapterTypeIsAnError() {
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "x"));
		// An adapter type the factory does not know makes the item end in ERROR.
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "NO_SUCH"));
		workflow(gd).execute(null);
		assertEquals(IWorkflowStatus.STATUS_ERROR, gd.getStatus());
	}

	@Test
	public void transactionIdInAFileNameIsTheRunsOwnAfterACalledWorkflow() throws Exception {
		File out = tmp.newFolder("out");
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "note", "SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "NOTE"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "%TRANSACTION_ID%.txt"));
		Workflow wf = workflow(WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "notify")), sd);
		// The callee has no items. The call only needs to run so the transaction id can be checked
		// after it.
		wf.getWfGroup().addWorkflow(new Workflow(attrs("NAME", "notify", "ID", "9")));
		WFSession s = new WFSession();
		s.putGlobalSessVar("NOTE", "done");
		wf.execute(s);
		// The file name must use the caller's own transaction id. The message lists the folder's
		// files if it does not.
		assertTrue(java.util.Arrays.toString(out.list()), new File(out, s.getTransaction().getTransactionId() + ".txt").exists());
	}

	@Test
	public void aRunIsCountedInTheServersStatistics() throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "a.txt").toPath(), "A|1\n".getBytes(StandardCharsets.UTF_8));
		// Written inside the probe item, so the value seen while the run is active can be checked
		// after it.
		final long[] running = new long[1];
		IWorkflowItem probe = new WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				running[0] = com.norsalor.bridgegate.SystemManager.getThreadCount().get();
				return wfS;
			}
		};
		// These counters are static and shared with other runs, so the test compares before and
		// after values.
		long txns = com.norsalor.bridgegate.SystemManager.getTransactionCount();
		long inbound = com.norsalor.bridgegate.SystemManager.getInboundDataSize();
		workflow(fileGetData("2", in, "*.txt"), probe).execute(null);
		assertEquals(txns + 1, com.norsalor.bridgegate.SystemManager.getTransactionCount());
		// The input "A|1\n" is 4 bytes, so the inbound data size grows by 4.
		assertEquals(inbound + 4, com.norsalor.bridgegate.SystemManager.getInboundDataSize());
		assertTrue("the run counts as running work while it runs", running[0] > 0);
	}

	@Test
	public void aRunCancelledOnTheTransactionPageStopsAndStaysCancelled() {
		final boolean[] nextRan = new boolean[1];
		IWorkflowItem cancel = new WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				// Stops the transaction by its id as the transaction page does. The next item must
				// not run.
				new com.norsalor.bridgegate.threadqueue.ActiveThreads.ActiveThreadStopper(java.util.Arrays.asList(wfS.getTransaction().getTransactionId()), null);
				return wfS;
			}
		};
		IWorkflowItem next = new WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				nextRan[0] = true;
				return wfS;
			}
		};
		Workflow wf = workflow(cancel, next);
		// The session is bound to the workflow and its transaction started before execute. This
		// gives the id to register as a scheduled run would.
		WFSession s = new WFSession(wf);
		wf.setWfSession(s);
		String id = s.startTransaction().getTransactionId();
		com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance().register(id, wf); // as a scheduled run registers
		try {
			wf.execute(s);
		} finally {
			// Unregistered in finally so a failed run does not leave the id among the active
			// threads.
			com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance().unregister(id);
			Thread.interrupted(); // the cancel interrupts the run's thread, here the test's
		}
		assertFalse("the items after the cancel do not run", nextRan[0]);
		assertEquals(IWorkflowStatus.STATUS_USER_CANCELLED, s.getTransaction().getStatus());
	}

	@Test
	public void theDebuggerShowsTheSentSessionDataKeptInTheDaysArchive() throws Exception {
		BridgeGateController bgc = BridgeGateController.getInstance();
		String archiveRoot = bgc.getDataArchiveRootDir();
		// The archive root is on the shared controller, so the old value is kept and restored in
		// finally.
		bgc.setDataArchiveRootDir(tmp.newFolder("archive").getPath());
		try {
			SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "note", "SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "NOTE"));
			sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", tmp.newFolder("out").getPath(), "FILENAME", "note.txt"));
			Workflow wf = workflow(sd);
			wf.setArchiveTransactionDataAllItems(true); // as the Workbench's debug run sets it
			WFSession s = new WFSession();
			s.putGlobalSessVar("NOTE", "hello");
			wf.execute(s);
			String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, wf.getStatus(), null);
			// Takes the first result_location from the debugger JSON. That file must hold the data
			// sent, "hello".
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"result_location\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
			assertTrue(json, m.find());
			assertEquals("hello", new String(Files.readAllBytes(new File(m.group(1)).toPath()), StandardCharsets.UTF_8));
		} finally {
			bgc.setDataArchiveRootDir(archiveRoot);
		}
	}

	@Test
	public void sendDataOfCallWorkflowDataSendsTheVariableOfTheCalledRun() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.write(new File(in, "order1.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
		Workflow callee = new Workflow(attrs("NAME", "notify", "ID", "9"));
		callee.addItemToList(fileGetData("10", in, "*.txt"));
		// CALL_WORKFLOW_DATA reads FILENAME from the run called just before, whose get data 10
		// picked up order1.txt.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "name", "SOURCE_TYPE", "CALL_WORKFLOW_DATA", "SOURCE_MAP_NAME", "FILENAME"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "name.txt"));
		Workflow wf = workflow(WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "notify")), sd);
		wf.getWfGroup().addWorkflow(callee);
		wf.execute(null);
		assertEquals("order1.txt", new String(Files.readAllBytes(new File(out, "name.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void variableItemReadsTheItemOfTheWorkflowItsFieldCalls() throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "order1.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
		Workflow callee = new Workflow(attrs("NAME", "notify", "ID", "9"));
		callee.addItemToList(fileGetData("10", in, "*.txt"));
		VariableItem name = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "5", "NAME", "name"));
		// The variable reads FILENAME of item 10 in workflow notify of group sales, which the call
		// item has just run.
		name.getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(attrs("NAME", "file", "ACTION", "SET", "MAPNAME", "FILENAME",
				"RECORD_TYPE", "SESSION_DATA", "WF_ITEM_ID", "10", "CALL_WORKFLOW_GROUP", "sales", "CALL_WORKFLOW", "notify"), "VARIABLE"));
		Workflow wf = workflow(WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "notify")), name);
		wf.getWfGroup().addWorkflow(callee);
		WFSession s = wf.execute(null);
		assertEquals(name.getStatusContainer().getAllMessages().toString(), "order1.txt", s.getWfItemVar("5", "VALUE"));
	}

	@Test
	public void theDebuggerShowsTheValueOfAVariableItemThatRan() throws Exception {
		VariableItem status = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "status"));
		status.getVariableList().add(com.norsalor.bridgegate.Variable.createVariable(attrs("NAME", "state", "ACTION", "SET", "VALUE", "open"), "VARIABLE"));
		Workflow wf = workflow(status);
		wf.execute(null);
		String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, wf.getStatus(), null);
		// Requires "open" inside the EXE_PROPERTIES object. [^}]* stops the match at that object's
		// first closing brace.
		assertTrue(json, java.util.regex.Pattern.compile("\"EXE_PROPERTIES\"\\s*:\\s*\\{[^}]*\"open\"").matcher(json).find());
	}

	@Test
	public void numberFieldWithAPatternIsWrittenEmptyWhenItsDataIsEmpty() throws Exception {
		File templates = ordersTemplates();
		String out = ordersOut();
		// Adds an INTEGER field QTY with pattern 000 after the ITEM field.
		out = out.replace("{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}},",
				"{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"LINE\"}}, {\"FIELD\": {\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"LINE\", \"FIELDTYPE\": \"INTEGER\", \"PATTERN\": \"000\"}},");
		Files.write(new File(templates, "orders_qty_out.json").toPath(), out.getBytes(StandardCharsets.UTF_8));
		File in = tmp.newFolder("in");
		// The second line has an empty quantity.
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACME\r\nL,W-1,5\r\nL,W-2,\r\n".getBytes(StandardCharsets.UTF_8));
		Translate tr = ordersTranslate();
		SendData sd = translatedSendData("orders_qty_out.json");
		File outDir = tmp.newFolder("out");
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", outDir.getPath(), "FILENAME", "orders.txt"));
		Workflow wf = workflow(fileGetData("2", in, "*.csv"), tr, sd);
		wf.execute(null);

		assertEquals(tr.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		// 5 is padded to 005. The empty quantity stays an empty field between two delimiters
		// instead of taking the pattern.
		assertEquals("1001|ACME\nI|W-1|005|SMALL\nI|W-2||SMALL\n", new String(Files.readAllBytes(new File(outDir, "orders.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void hl7SubcomponentsEndWithTheirComponent() throws Exception {
		File templates = ordersTemplates();
		// An HL7 inbound template. The NAME group holds LAST, a GIVEN subgroup of FIRST and
		// MIDDLE, and SUFFIX. Field, component, repetition and subcomponent delimiters are given
		// percent-encoded.
		Files.write(new File(templates, "adt_in.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"HL7\", \"DELIMITER\": \"%7C\", \"GROUP_SEPARATOR\": \"%5E\","
				+ " \"REPETITION_DELIMITER\": \"%7E\", \"SUBCOMPONENT_DELIMITER\": \"%26\", \"LINEDELIMITER\": \"CR\"}, \"BODY\": {\"RECORD\": [{\"TYPE\": \"PID\", \"RECORD_DETAILS\": ["
				+ "{\"FIELD\": {\"MAPNAME\": \"SEG\"}}, {\"FIELD\": {\"MAPNAME\": \"SET_ID\"}}, {\"FIELD_GROUP\": {\"TYPE\": \"NAME\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"LAST\"}},"
				+ " {\"FIELD_GROUP\": {\"TYPE\": \"GIVEN\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"FIRST\"}}, {\"FIELD\": {\"MAPNAME\": \"MIDDLE\"}}]}},"
				+ " {\"FIELD\": {\"MAPNAME\": \"SUFFIX\"}}]}}, {\"FIELD\": {\"MAPNAME\": \"SEX\"}}]}]}}}").getBytes(StandardCharsets.UTF_8));
		StringBuilder fields = new StringBuilder();
		// Joins the six field entries with ", ". Only the first has no leading separator.
		for (String name : new String[] { "SET_ID", "LAST", "FIRST", "MIDDLE", "SUFFIX", "SEX" })
			fields.append(fields.length() > 0 ? ", " : "").append("{\"FIELD\": {\"MAPNAME\": \"" + name + "\", \"RECORD_TYPE\": \"PID\"}}");
		Files.write(new File(templates, "adt_out.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"},"
				+ " \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"PID\", \"RECORD_DETAILS\": [" + fields + "]}}]}}}").getBytes(StandardCharsets.UTF_8));
		File in = tmp.newFolder("in");
		// In "Doe^John&Q^Jr", John&Q is the GIVEN subgroup. The ^ after Q must end that subgroup
		// so Jr goes to SUFFIX.
		Files.write(new File(in, "adt.hl7").toPath(), "PID|7|Doe^John&Q^Jr|F\r".getBytes(StandardCharsets.UTF_8));
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		tr.getCondTemplateList().add(new ConditionalTemplate("acme", attrs("TEMPLATE", "adt_in.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		SendData sd = translatedSendData("adt_out.json");
		File outDir = tmp.newFolder("out");
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", outDir.getPath(), "FILENAME", "adt.txt"));
		workflow(fileGetData("2", in, "*.hl7"), tr, sd).execute(null);

		// Each component and subcomponent becomes its own field: 7, Doe, John, Q, Jr, F.
		assertEquals(tr.getStatusContainer().getAllMessages().toString(), "7|Doe|John|Q|Jr|F\n",
				new String(Files.readAllBytes(new File(outDir, "adt.txt").toPath()), StandardCharsets.UTF_8));
	}

	/** The orders outbound template (templates/p5/orders_out.json) as text. */
	private static String ordersOut() throws Exception {
		// Reads the resource through a file URI. This works only while it is a plain file on the
		// classpath, not an entry inside a jar.
		return new String(Files.readAllBytes(new File(WorkflowEngineTest.class.getResource("/templates/p5/orders_out.json").toURI()).toPath()), StandardCharsets.UTF_8);
	}

	/** A send data (ID 4) of the translated data of outbound 5 through the outbound template of acme/sales/templates. */
	private static SendData translatedSendData(String template) {
		// Sets no adapter attributes, so each caller must set them on the returned send data.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out", "SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", template, "TEMPLATE_LOCATION", "acme/sales/templates")));
		return sd;
	}
}
