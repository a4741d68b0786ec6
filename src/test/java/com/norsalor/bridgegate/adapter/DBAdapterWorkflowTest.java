/*
 * Each test starts from a freshly built p5_dbadapter database on the local MariaDB, holding one
 * order and two order lines. Workflows are assembled by hand from items made by WorkflowFactory,
 * linked by their ID, INBOUND_ID and OUTBOUND_ID attributes, and run in a WorkflowGroup of account
 * acme and group sales. The tests cover reading rows through the DATABASE adapter into a
 * translation written as a file, a template generated from an SQL query, session variables inside
 * the connection settings, and SQL written through the adapter under each transaction setting.
 */
package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workbenchAPI.service.TemplateUtilsAPIService;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Workflows read orders from a MariaDB table and write SQL to it through the DATABASE adapter. */
public class DBAdapterWorkflowTest {

	/**
	 * The database of the tables; db() gives it to the adapter and orderCount() queries it
	 * directly.
	 */
	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/p5_dbadapter";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs before every test, so each test sees exactly the order 1001 and its two lines, whatever
	 * an earlier test wrote.
	 */
	@Before
	public void createTables() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement st = con.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS p5_dbadapter");
			st.execute("CREATE DATABASE p5_dbadapter");
			st.execute("CREATE TABLE p5_dbadapter.ORDERS (ORDER_NO INT PRIMARY KEY, CUSTOMER VARCHAR(20))");
			st.execute("CREATE TABLE p5_dbadapter.ORDER_LINES (ORDER_NO INT, ITEM VARCHAR(20), QTY INT)");
			st.execute("INSERT INTO p5_dbadapter.ORDERS VALUES (1001, 'ACME')");
			// W-2 is inserted before W-1, so output listing W-1 first reflects the ordering of the
			// query or template and not the insertion order.
			st.execute("INSERT INTO p5_dbadapter.ORDER_LINES VALUES (1001, 'W-2', 7), (1001, 'W-1', 5)");
		}
	}

	/**
	 * The group gives the workflow account acme and group sales, the same parts that the
	 * TEMPLATE_LOCATION values below start with; items are added in the order given.
	 */
	private Workflow workflow(IWorkflowItem... items) {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		for (IWorkflowItem item : items) wf.addItemToList(item);
		return wf;
	}

	/**
	 * Extra attributes go in after the defaults, so a repeated key replaces them; db("JDBCURL", x)
	 * points the adapter at x. An odd number of arguments makes TestAttrs.attrs index past the
	 * array.
	 */
	private static HashMap db(String... more) {
		HashMap m = attrs("ADAPTER_TYPE", "DATABASE", "JDBCURL", URL, "USERNAME", "root", "PASSWORD", "");
		m.putAll(attrs(more));
		return m;
	}

	@Test
	public void ordersAreReadFromTheDatabaseAndTranslatedToAFile() throws Exception {
		// The two templates are copied from the test resources into accounts/acme/sales/templates
		// under the temporary root, and the account root is set to that accounts folder.
		File templates = new File(tmp.getRoot(), "accounts/acme/sales/templates");
		templates.mkdirs();
		for (String name : new String[] { "orders_db_in.xml", "orders_out.json" }) {
			try (InputStream in = getClass().getResourceAsStream("/templates/p5/" + name)) {
				Files.copy(in, new File(templates, name).toPath());
			}
		}
		BridgeGateController.getInstance().setAccountRootDir(new File(tmp.getRoot(), "accounts").getPath());
		File out = tmp.newFolder("out");

		// The wiring runs through the IDs: the Translate reads item 2's data through INBOUND_ID 2,
		// and its outbound condition names outbound 5, which is both the SendData's OUTBOUND_ID
		// and the ID of its outbound template.
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "orders db"));
		gd.setAdapterAttribMap(db());
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		tr.getCondTemplateList().add(new ConditionalTemplate("acme", attrs("TEMPLATE", "orders_db_in.xml", "TEMPLATE_LOCATION", "acme/sales/templates")));
		((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out",
				"SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders.txt"));
		Workflow wf = workflow(gd, tr, sd);

		wf.execute(null);

		// The Translate's messages are the failure text, since a template problem is reported
		// there.
		assertEquals(tr.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("1001|ACME\nI|W-1|SMALL\nI|W-2|BIG\n", new String(Files.readAllBytes(new File(out, "orders.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void rowsOfATemplateBuiltBySqlImportAreTranslatedByTheirRecordName() throws Exception {
		File templates = new File(tmp.getRoot(), "accounts/acme/sales/templates");
		templates.mkdirs();
		BridgeGateController.getInstance().setAccountRootDir(new File(tmp.getRoot(), "accounts").getPath());
		// The template is built from the query and returned as the text of getMsg(), then saved as
		// lines.json for the Translate.
		String sqlTemplate = TemplateUtilsAPIService.getInstance().createTemplateFromSQL("acme/sales/templates",
				"SELECT L.ITEM, L.QTY FROM ORDER_LINES L WHERE L.QTY > 4 ORDER BY L.ITEM", "lines", true).getMsg();
		Files.write(new File(templates, "lines.json").toPath(), sqlTemplate.getBytes(StandardCharsets.UTF_8));
		// The generated template names its record with the localized UNNAMED text, so the
		// handwritten outbound template uses that same text as its record TYPE and as each field's
		// RECORD_TYPE; its DELIMITER %7C is the percent-encoding of "|".
		String type = LocalizedText.getLocalizedString("UNNAMED");
		Files.write(new File(templates, "lines_out.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\"},"
				+ " \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"" + type + "\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ITEM\", \"RECORD_TYPE\": \"" + type
				+ "\"}}, {\"FIELD\": {\"MAPNAME\": \"QTY\", \"RECORD_TYPE\": \"" + type + "\"}}]}}]}}}").getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "lines db"));
		gd.setAdapterAttribMap(db());
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		tr.getCondTemplateList().add(new ConditionalTemplate("acme", attrs("TEMPLATE", "lines.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out",
				"SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "lines_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "lines.txt"));
		workflow(gd, tr, sd).execute(null);

		// QTY > 4 keeps both lines (5 and 7), and ORDER BY L.ITEM puts W-1 ahead of W-2.
		assertEquals("W-1|5\nW-2|7\n", new String(Files.readAllBytes(new File(out, "lines.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void theConnectionSettingsTakeSessionVariables() throws Exception {
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "orders db"));
		// The database name is the placeholder %ORDERS_DB%; success shows it was replaced by the
		// session variable set below before connecting.
		gd.setAdapterAttribMap(db("JDBCURL", "jdbc:mariadb://127.0.0.1:3306/%ORDERS_DB%"));
		WFSession s = new WFSession();
		s.putGlobalSessVar("ORDERS_DB", "p5_dbadapter");
		workflow(gd).execute(s);
		assertEquals(gd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, gd.getStatus());
	}

	/**
	 * Counts the orders over a connection of its own, outside any workflow and its transaction.
	 */
	private int orderCount() throws Exception {
		try (Connection con = DriverManager.getConnection(URL, "root", ""); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM ORDERS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * The SendData takes the session variable SQL as its data (SOURCE_TYPE SESSION_DATA,
	 * SOURCE_MAP_NAME SQL) and writes it through the DATABASE adapter with any extra attributes.
	 */
	private void sendSql(String sql, String... adapterAttrs) {
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "2", "NAME", "insert",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "SQL"));
		sd.setAdapterAttribMap(db(adapterAttrs));
		WFSession s = new WFSession();
		s.putGlobalSessVar("SQL", sql);
		workflow(sd).execute(s);
	}

	@Test
	public void statementsAreWrittenAndASingleTransactionIsRolledBackWhole() throws Exception {
		// Two statements split by ";", the second running over a line break: 1 order plus 2
		// inserted gives 3.
		sendSql("INSERT INTO ORDERS VALUES (1002, 'BETA');\nINSERT INTO ORDERS VALUES (1003,\n 'GAMMA');");
		assertEquals(3, orderCount());

		// 1004 is inserted first, then 1001 fails on the primary key; with TRANSACTION_TYPE SINGLE
		// the count stays at 3.
		sendSql("INSERT INTO ORDERS VALUES (1004, 'DELTA');\nINSERT INTO ORDERS VALUES (1001, 'DUPLICATE');", "TRANSACTION_TYPE", "SINGLE");
		assertEquals("the failing second insert takes the first one back", 3, orderCount());

		// TRANSACTIONAL TRUE with no commit action in the workflow: the count stays at 3.
		sendSql("INSERT INTO ORDERS VALUES (1005, 'EPSILON')", "TRANSACTIONAL", "TRUE");
		assertEquals("a write waiting for a commit action is rolled back when the workflow ends", 3, orderCount());
	}
}
