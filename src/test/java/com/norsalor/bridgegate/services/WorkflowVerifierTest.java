/*
 * Checks the workflow check by two routes. One calls WorkflowVerifier.verify on a Workflow built
 * in memory from WorkflowFactory items. The other sends workflow JSON to
 * WorkflowAPIService.validateWorkflow, which the helper checked wraps for most tests. Each test
 * starts P3Server itself, and the @After method stops it after every test, whether it passed or
 * failed. Assertions match whole warning texts, so a change to a message's wording or code number
 * fails the test that names it.
 */
package com.norsalor.bridgegate.services;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The Workbench's workflow check reports a send data placed before the get data it reads. */
public class WorkflowVerifierTest {

	/**
	 * Runs after each test, including failed ones, so a server started by one test is stopped
	 * before the next test starts it again.
	 */
	@After
	public void stopServer() {
		P3Server.stop();
	}

	@Test
	public void sendDataBeforeItsGetDataIsReportedAndUnlinked() throws Exception {
		P3Server.start();
		// The workflow is put in group sales of account acme; the verify call below is given the
		// same account name, acme.
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// The send data names get data ID 3 as its source through INBOUND_ID and INBOUND_NAME, so
		// it reads that item's data.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "2", "NAME", "drop off",
				"INBOUND_ID", "3", "INBOUND_NAME", "pick up"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "out", "FILENAME", "a.txt"));
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "3", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "in", "FILENAMEMASK", "*"));
		// The send data is added to the item list before the get data it reads from. That ordering
		// is the case under test: the reader comes before its source.
		wf.addItemToList(sd);
		wf.addItemToList(gd);

		// verify gets the workflow, the account name and a session, and returns the warnings as a
		// list.
		ArrayList<Warning> warnings = WorkflowVerifier.verify(wf, "acme", new UserSession("tester"));

		// Each warning is turned into its text, so the assertions compare plain strings and a
		// failure message shows every warning produced.
		List<String> texts = new ArrayList<String>();
		for (Warning w : warnings) texts.add(w.toString());
		// The exact text of warning 3002 must be among the texts. The whole list is the failure
		// message, so a mismatch shows what was produced instead.
		assertTrue(texts.toString(), texts.contains("Warning 3002: Send Data drop off reads the data of Get Data pick up, but Send Data drop off runs "
				+ "before Get Data pick up. The link was removed; select the source of Send Data drop off again."));
		// The check also changes the workflow: after verify, the send data's inbound ID is null,
		// as the warning's text says.
		assertNull(sd.getInboundId());
		// Exactly one warning: no other check may fire on this file-in, file-out workflow.
		assertEquals(texts.toString(), 1, warnings.size());
	}

	@Test
	public void aWebServiceOperationWithItsGroupsTemplatesAndActionIsNotReported() throws Exception {
		P3Server.start();
		Workflow wf = new Workflow(attrs("NAME", "ws", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "ws in"));
		// A web service adapter with a service name and target namespace. attrs gives a raw
		// HashMap, so a List can be put into it below.
		HashMap adapter = attrs("ADAPTER_TYPE", "BridgeGateWebService", "SERVICE_NAME", "orders", "TARGET_NAMESPACE", "urn:acme");
		List<com.norsalor.bridgegate.Operation> ops = new ArrayList<com.norsalor.bridgegate.Operation>();
		// One operation with its SOAP action and both request and response groups and templates,
		// the full set the check could look for.
		ops.add(new com.norsalor.bridgegate.Operation(attrs("WS_OPERATION_NAME", "place", "WS_OP_SOAP_ACTION", "urn:place",
				"WS_OP_REQ_WF_GROUP", "sales", "WS_OP_REQ_WF_TEMP", "po", "WS_OP_RES_WF_GROUP", "sales", "WS_OP_RES_WF_TEMP", "ack")));
		// The operations go into the adapter map as a List under WS_OPERATIONS_LIST, not as a
		// string.
		adapter.put("WS_OPERATIONS_LIST", ops);
		gd.setAdapterAttribMap(adapter);
		wf.addItemToList(gd);

		ArrayList<Warning> warnings = WorkflowVerifier.verify(wf, "acme", new UserSession("tester"));
		for (Warning w : warnings) {
			// The test passes when no warning has a code from 3071 to 3076; warnings with other
			// codes are allowed. With no warnings at all, the loop checks nothing and the test
			// passes.
			assertTrue(w.toString(), w.getCode() < 3071 || w.getCode() > 3076);
		}
	}

	/** A socket-started workflow with its real-time service, checked as the Workbench checks it, gets no warning 4008. */
	@Test
	public void socketWorkflowWithItsServiceIsNotReported() throws Exception {
		P3Server.start();
		// JSON in the Workbench's shape: an enabled SERVICE block beside the WORKFLOW, whose one
		// get data uses a socket adapter on a port.
		String json = "{\"WORKFLOW_DEFINITION\":{\"SERVICE\":{\"ENABLED\":\"TRUE\"},\"WORKFLOW\":{\"NAME\":\"orders_svc\","
				+ "\"WF_ITEM\":[{\"ACTION\":\"GET_DATA\",\"ID\":\"1\",\"NAME\":\"receive\",\"INBOUND\":{\"ADAPTER_TYPE\":\"BridgeGateSocket\",\"PORT\":\"9100\"}}]}}}";
		// The check goes through the same service the Workbench API calls, with workflow name,
		// group, JSON, account and a session.
		Object texts = com.norsalor.bridgegate.workbenchAPI.service.WorkflowAPIService.getInstance()
				.validateWorkflow("orders_svc", "sales", json, "acme", new UserSession("tester")).getResponse();
		// Only the absence of warning 4008 is checked; the response is read through toString,
		// whatever its type.
		assertTrue(texts.toString(), !texts.toString().contains("Warning 4008"));
	}

	/** A send data placed before the translate whose output it sends is reported naming both in their places. */
	@Test
	public void sendDataBeforeTheTranslateItSendsIsReported() throws Exception {
		// The send data (ID 5) comes first. The translate (ID 3) follows, and its
		// OUTBOUND_CONDITION names OUTBOUND_ID 5, so the send data sends output that is produced
		// only after it has run.
		String texts = checked("wf_tr", "{\"ACTION\":\"SEND_DATA\",\"ID\":\"5\",\"NAME\":\"drop off\",\"OUTBOUND_ID\":\"5\",\"OUTBOUND\":{\"ADAPTER_TYPE\":\"FILE\",\"ID\":\"5\",\"FILE_LOCATION\":\"out\",\"FILENAME\":\"a.txt\"}},"
				+ "{\"ACTION\":\"TRANSLATE\",\"ID\":\"3\",\"NAME\":\"map\",\"CONDITIONAL_TEMPLATE\":[{\"TEMPLATE_LOCATION\":\"acme/sales/inbound_templates\",\"TEMPLATE\":\"orders_in.json\","
				+ "\"OUTBOUND_CONDITION\":[{\"OUTBOUND_ID\":\"5\",\"OUTBOUND_NAME\":\"drop off\",\"TEMPLATE_LOCATION\":\"acme/sales/outbound_templates\",\"TEMPLATE\":\"orders_out.json\"}]}]}");
		// The warning names both items and tells the user either to move the translate up or to
		// pick another source.
		assertTrue(texts, texts.contains("Warning 3003: Send Data drop off sends the output of Translate map, but Send Data drop off runs "
				+ "before Translate map. Move the translate above Send Data drop off or select another source."));
	}

	/** An email get data with no mail server is told it lacks its host, not a file name mask. */
	@Test
	public void emailGetDataWithoutItsServerIsToldItHasNoHost() throws Exception {
		// The EMAIL inbound gives a MAIL_TYPE and a USERNAME but no host or connection string.
		// Warning 3029 must name the host.
		String texts = checked("wf_mail", "{\"ACTION\":\"GET_DATA\",\"ID\":\"1\",\"NAME\":\"mail in\","
				+ "\"INBOUND\":{\"ADAPTER_TYPE\":\"EMAIL\",\"MAIL_TYPE\":\"IMAP\",\"USERNAME\":\"orders\"}}");
		assertTrue(texts, texts.contains("Warning 3029: Get Data mail in has no host or connection string."));
	}

	/** A JMS get data with no user name or password is told so as a get data. */
	@Test
	public void jmsGetDataWithoutItsLoginIsToldAsAGetData() throws Exception {
		// The JMS inbound has its connection factory lookup, context factory, URL and queue name,
		// but neither user name nor password. Both warning 3030 and warning 3031 must appear,
		// worded for a get data.
		String texts = checked("wf_jms", "{\"ACTION\":\"GET_DATA\",\"ID\":\"1\",\"NAME\":\"jms in\","
				+ "\"INBOUND\":{\"ADAPTER_TYPE\":\"JMS\",\"CONNECTION_FACTORY_LOOKUP\":\"cf\",\"CTX_FACTORY\":\"ctx\",\"INIT_URL\":\"tcp://mq:61616\",\"QUEUE_OR_TOPIC_NAME\":\"orders\"}}");
		assertTrue(texts, texts.contains("Warning 3030: Get Data jms in has no user name.")
				&& texts.contains("Warning 3031: Get Data jms in has no password."));
	}

	/** A send data file name naming a missing item after a system variable is reported once, naming that item's variable. */
	@Test
	public void missingItemNamedAfterASystemVariableIsReportedByItsOwnVariable() throws Exception {
		// The FILENAME holds the system variable %TODAY% followed by %WF_DATA,9,FILENAME%, a
		// reference to item 9, an ID no item in this workflow has.
		String texts = checked("wf_vars", "{\"ACTION\":\"SEND_DATA\",\"ID\":\"5\",\"NAME\":\"drop off\",\"OUTBOUND_ID\":\"5\","
				+ "\"SOURCE_TYPE\":\"SESSION_DATA\",\"SOURCE_MAP_NAME\":\"TODAY\",\"OUTBOUND\":{\"ADAPTER_TYPE\":\"FILE\",\"ID\":\"5\",\"FILE_LOCATION\":\"out\",\"FILENAME\":\"%TODAY%_%WF_DATA,9,FILENAME%.txt\"}}");
		// assertEquals on the whole response makes warning 3042 the only warning. It names the
		// reference to item 9, not %TODAY%, and it appears once.
		assertEquals(texts, "[Warning 3042: Send data [drop off] refers to a workflow item that does not exist in this workflow: %WF_DATA,9,FILENAME%]", texts);
	}

	/** A commit action inside an item list naming a get data of the same list keeps its source and is not reported. */
	@Test
	public void actionNamingAGetDataOfItsItemListIsNotReported() throws Exception {
		// An ITEM_LIST with one condition holds a get data (ID 2) and a commit action whose
		// SOURCE_WF_ITEM_ID is 2, so the action's source lies inside the same nested list.
		String texts = checked("wf_act", "{\"ACTION\":\"ITEM_LIST\",\"ID\":\"1\",\"NAME\":\"if found\","
				+ "\"CONDITION\":[{\"MAPNAME\":\"TODAY\",\"COMPARE\":\"EQ\",\"VALUE\":\"x\"}],\"WF_ITEM\":["
				+ "{\"ACTION\":\"GET_DATA\",\"ID\":\"2\",\"NAME\":\"pick up\",\"INBOUND\":{\"ADAPTER_TYPE\":\"FILE\",\"FILE_LOCATION\":\"in\",\"FILENAMEMASK\":\"*\"}},"
				+ "{\"ACTION\":\"ACTION\",\"ID\":\"3\",\"NAME\":\"commit\",\"ACTION_TYPE\":\"ACTION_COMMIT\",\"SOURCE_WF_ITEM_ID\":\"2\",\"SOURCE_WF_ITEM_NAME\":\"pick up\"}]}");
		// An empty warning list must come back as exactly the text [].
		assertEquals("[]", texts);
	}

	/** The Workbench's check (validate_workflow) of workflow NAME of acme/sales holding the given items, as its warnings' texts. */
	private static String checked(String name, String items) throws Exception {
		// Starts the server here, so the tests that use checked do not start it themselves.
		P3Server.start();
		// Wraps the items in a WORKFLOW_DEFINITION with no SERVICE block. The items argument must
		// be JSON objects joined by commas, since it goes straight between the brackets.
		String json = "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"" + name + "\",\"WF_ITEM\":[" + items + "]}}}";
		// String.valueOf also copes with a null response, which gives the text null instead of
		// throwing.
		return String.valueOf(com.norsalor.bridgegate.workbenchAPI.service.WorkflowAPIService.getInstance()
				.validateWorkflow(name, "sales", json, "acme", new UserSession("tester")).getResponse());
	}
}
