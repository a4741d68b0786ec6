/*
 * Checks that workflow items built by WorkflowFactory from attribute maps behave correctly when
 * run inside a Workflow. The items covered are file get data with encodings, translate with
 * conditional outbound templates, send data written to files, if items that read variables of a
 * called workflow, and a trading partner lookup. The helpers attach file adapters under a
 * TemporaryFolder and add the items in order to a workflow in group sales of account acme. Each
 * test runs execute and then checks the files written or the session variables. ordersTranslate
 * sets the controller singleton's account root, so it must run before execute.
 */
package com.norsalor.bridgegate.workflow;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.WorkflowGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Workflow items (get data, translate, send data, conditions, called workflows) run in a workflow, as the workflow loader builds them. */
public class WorkflowItemsMendsTest {

	/**
	 * Each test gets its own root folder, so folder names such as in and out can be reused across
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads every file matching *.csv in dir. No ENCODING is set here, so a caller that needs one
	 * puts it into the adapter map afterwards.
	 */
	private GetData fileGetData(String id, File dir) {
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", id, "NAME", "pick up " + id));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", dir.getPath(), "FILENAMEMASK", "*.csv"));
		return gd;
	}

	/** A translate of get data 2's orders with the p5 templates, copied into account acme's group sales. */
	private Translate ordersTranslate() throws Exception {
		// This builds the path tmp/accounts/acme/sales/templates, which the templates'
		// TEMPLATE_LOCATION values name relative to the account root.
		File templates = new File(tmp.newFolder("accounts"), "acme/sales/templates");
		templates.mkdirs();
		for (String name : new String[] { "orders_in.json", "orders_out.json" }) {
			try (java.io.InputStream in = WorkflowItemsMendsTest.class.getResourceAsStream("/templates/p5/" + name)) {
				Files.copy(in, new File(templates, name).toPath());
			}
		}
		// Going up from templates (parent sales, then acme, then the parent's path) gives the
		// accounts folder, so the root plus acme/sales/templates leads back to the copied files.
		BridgeGateController.getInstance().setAccountRootDir(templates.getParentFile().getParentFile().getParent());
		// INBOUND_ID 2 ties the translate to the get data whose ID is 2.
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		tr.getCondTemplateList().add(new ConditionalTemplate("acme", attrs("TEMPLATE", "orders_in.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		return tr;
	}

	/** A send data of the translated output of outbound outboundId to file orders<outboundId>.txt in out. */
	private static SendData send(String id, String outboundId, File out) {
		// TRANSLATED_DATA together with OUTBOUND_ID picks the translate's output for that
		// outbound. For example, outboundId 5 writes orders5.txt.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", id, "NAME", "out " + outboundId, "SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", outboundId));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", outboundId, "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders" + outboundId + ".txt", "ENCODING", "UTF-8"));
		return sd;
	}

	private static Workflow workflow(WorkflowItem... items) {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		// The workflow must belong to a group. The called-workflow test later reaches this group
		// through getWfGroup to add the callee.
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		for (WorkflowItem item : items) wf.addItemToList(item);
		return wf;
	}

	private static String text(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void getDataWithoutEncodingReadsInTheDefaultEncodingAfterAGetDataWithOne() throws Exception {
		// Outbound 5 gets an outbound condition with no conditions, so send 4 receives the
		// translated data.
		Translate tr = ordersTranslate();
		((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		File latin = tmp.newFolder("latin");
		// Get data 9 reads an ISO-8859-1 file and runs first. The UTF-8 file of get data 2 checks
		// that the encoding does not carry over to the next item.
		Files.write(new File(latin, "old.csv").toPath(), "H,1000,OLD\r\n".getBytes(StandardCharsets.ISO_8859_1));
		GetData first = fileGetData("9", latin);
		first.getAdapterAttribMap().put("ENCODING", "ISO-8859-1");
		File in = tmp.newFolder("in");
		// In UTF-8, É takes two bytes. Decoding them as ISO-8859-1 would give two characters, and
		// the assertion would fail.
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACM\u00C9\r\n".getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		workflow(first, fileGetData("2", in), tr, send("4", "5", out)).execute(null);

		// The line layout of the expected text comes from the orders_out.json template.
		assertEquals("the UTF-8 data of get data 2 is not read as get data 9's ISO-8859-1", "1001|ACM\u00C9\n", text(new File(out, "orders5.txt")));
	}

	@Test
	public void outboundWhoseConditionsDoNotHoldForTheDataGetsNoOutput() throws Exception {
		Translate tr = ordersTranslate();
		// outbound 8's condition names no record, as a field name typed in the Workbench's dialog
		for (String[] idCustomer : new String[][] { { "5", "ACM", "HDR" }, { "6", "XYZ", "" }, { "8", "ACM", "" } }) {
			// Each row holds an outbound id, a CUSTOMER value and a record type. The input's
			// customer is ACM, so outbound 6 (XYZ) fails, while outbound 8 matches even with an
			// empty record type.
			OutboundCondition oc = new OutboundCondition(attrs("OUTBOUND_ID", idCustomer[0]));
			oc.getConditionList().add(new Condition(attrs("RECORD_TYPE", idCustomer[2], "MAPNAME", "CUSTOMER", "COMPARE", "EQ", "VALUE", idCustomer[1])));
			((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(oc);
		}
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACM\r\n".getBytes(StandardCharsets.UTF_8));
		File out = tmp.newFolder("out");

		// Each outbound has its own send data, and each writes its own file, so a missing file
		// shows that an outbound got no output.
		workflow(fileGetData("2", in), tr, send("4", "5", out), send("7", "6", out), send("9", "8", out)).execute(null);

		assertEquals("1001|ACM\n", text(new File(out, "orders5.txt")));
		assertEquals("1001|ACM\n", text(new File(out, "orders8.txt")));
		assertFalse("the outbound whose condition (CUSTOMER EQ XYZ) does not hold gets nothing", new File(out, "orders6.txt").exists());
	}

	@Test
	public void conditionReadsTheVariableOfAnItemOfTheWorkflowItNamesAsCalled() throws Exception {
		// The called workflow check has an item with ID 3 that sets result to passed. The caller's
		// own item 3 sets pending, so a condition read from the wrong workflow compares pending
		// and fails.
		Workflow callee = new Workflow(attrs("NAME", "check", "ID", "9"));
		VariableItem checked = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "result"));
		checked.getVariableList().add(Variable.createVariable(attrs("NAME", "result", "ACTION", "SET", "VALUE", "passed"), "VARIABLE"));
		callee.addItemToList(checked);
		// the calling workflow has an item 3 of its own
		VariableItem own = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "3", "NAME", "own"));
		own.getVariableList().add(Variable.createVariable(attrs("NAME", "own", "ACTION", "SET", "VALUE", "pending"), "VARIABLE"));
		VariableItem wanted = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "6", "NAME", "wanted"));
		wanted.getVariableList().add(Variable.createVariable(attrs("NAME", "wanted", "ACTION", "SET", "VALUE", "passed"), "VARIABLE"));
		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "5", "NAME", "passed?"));
		// The CALL_WORKFLOW_*_ONE attributes point the first value at item 3 of check in group
		// sales rather than at the caller's item 3.
		ifBlock.getConditionList().add(new Condition(attrs("MAPNAME", "VALUE", "RECORD_TYPE", "SESSION_DATA", "WF_ITEM_ID_1", "3",
				"CALL_WORKFLOW_NAME_ONE", "check", "CALL_WORKFLOW_GROUP_ONE", "sales", "COMPARE", "EQ", "VALUE", "passed")));
		// the same as a second value: item 3 of the called workflow compared with item 6
		ItemList secondIf = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "7", "NAME", "as wanted?"));
		// The first value is the caller's item 6 (passed). The *_TWO attributes point the second
		// value at item 3 of the called workflow.
		secondIf.getConditionList().add(new Condition(attrs("MAPNAME", "VALUE", "RECORD_TYPE", "SESSION_DATA", "WF_ITEM_ID_1", "6", "COMPARE", "EQ",
				"MAPNAME2", "VALUE", "RECORD_TYPE2", "SESSION_DATA", "WF_ITEM_ID_2", "3", "CALL_WORKFLOW_NAME_TWO", "check", "CALL_WORKFLOW_GROUP_TWO", "sales")));
		// The call item, ID 4, runs before both if items, so the callee's variables exist when the
		// conditions are evaluated.
		Workflow wf = workflow(own, wanted, (WorkflowItem) WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "4", "NAME", "call", "WF_NAME", "check")), ifBlock, secondIf);
		// The callee is added to the caller's group so the call item can find it by WF_NAME check.
		wf.getWfGroup().addWorkflow(callee);
		WFSession s = new WFSession();

		wf.execute(s);

		// Each if item stores its result in the session under its own item ID.
		assertEquals("TRUE", s.getWfItemVar("5", "CONDITION_MET"));
		assertEquals("TRUE", s.getWfItemVar("7", "CONDITION_MET"));
	}

	@Test
	public void tradingPartnerLookupTellsHowManyPartnersMatched() throws Exception {
		// The lookup reads partners from the database, so the server and schema must be ready
		// before the account is created.
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		// The timestamp suffix gives a new account on each run, so partners left over from earlier
		// runs are not counted.
		String account = "wftp" + System.currentTimeMillis();
		com.norsalor.bridgegate.db.AdminPersister.getInstance().createAccount(new com.norsalor.bridgegate.accountMgt.Account(account));
		com.norsalor.bridgegate.db.TradingPartnerPersister db = com.norsalor.bridgegate.db.TradingPartnerPersister.getInstance();
		// Both partners get CITY Oslo, so the lookup on CITY Oslo should match exactly two.
		for (String tp : new String[] { "ACME", "BETA" }) {
			db.createNewTradingPartner(tp, account, null);
			db.updateValueForSpecificTradingPartnerKey("CITY", "Oslo", tp, account);
		}
		TradingPartnerItem lookup = (TradingPartnerItem) WorkflowFactory.getWfItem(attrs("ACTION", "TRADING_PARTNER_LOOKUP", "ID", "2", "NAME", "partner"));
		lookup.getTpLookUpFields().add(new com.norsalor.bridgegate.Field(attrs("ARGNAME", "CITY", "VALUE", "Oslo")));
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup(account, "sales").addWorkflow(wf);
		wf.addItemToList(lookup);
		WFSession s = new WFSession();

		wf.execute(s);

		// The count is stored as a string in the session under the lookup's item ID 2.
		assertEquals("2", s.getWfItemVar("2", "NUMBER_OF_TRADING_PARTNERS_FOUND"));
	}
}
