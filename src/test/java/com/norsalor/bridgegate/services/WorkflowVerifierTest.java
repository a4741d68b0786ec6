package com.norsalor.bridgegate.services;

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

	private static HashMap attrs(String... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@After
	public void stopServer() {
		P3Server.stop();
	}

	@Test
	public void sendDataBeforeItsGetDataIsReportedAndUnlinked() throws Exception {
		P3Server.start();
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "2", "NAME", "drop off",
				"INBOUND_ID", "3", "INBOUND_NAME", "pick up"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "out", "FILENAME", "a.txt"));
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "3", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", "in", "FILENAMEMASK", "*"));
		wf.addItemToList(sd);
		wf.addItemToList(gd);

		ArrayList<Warning> warnings = WorkflowVerifier.verify(wf, "acme", new UserSession("tester"));

		List<String> texts = new ArrayList<String>();
		for (Warning w : warnings) texts.add(w.toString());
		assertTrue(texts.toString(), texts.contains("Warning 3002: Send Data drop off reads the data of Get Data pick up, but Send Data drop off runs "
				+ "before Get Data pick up. The link was removed; select the source of Send Data drop off again."));
		assertNull(sd.getInboundId());
		assertEquals(texts.toString(), 1, warnings.size());
	}

	@Test
	public void aWebServiceOperationWithItsGroupsTemplatesAndActionIsNotReported() throws Exception {
		P3Server.start();
		Workflow wf = new Workflow(attrs("NAME", "ws", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "ws in"));
		HashMap adapter = attrs("ADAPTER_TYPE", "BridgeGateWebService", "SERVICE_NAME", "orders", "TARGET_NAMESPACE", "urn:acme");
		List<com.norsalor.bridgegate.Operation> ops = new ArrayList<com.norsalor.bridgegate.Operation>();
		ops.add(new com.norsalor.bridgegate.Operation(attrs("WS_OPERATION_NAME", "place", "WS_OP_SOAP_ACTION", "urn:place",
				"WS_OP_REQ_WF_GROUP", "sales", "WS_OP_REQ_WF_TEMP", "po", "WS_OP_RES_WF_GROUP", "sales", "WS_OP_RES_WF_TEMP", "ack")));
		adapter.put("WS_OPERATIONS_LIST", ops);
		gd.setAdapterAttribMap(adapter);
		wf.addItemToList(gd);

		ArrayList<Warning> warnings = WorkflowVerifier.verify(wf, "acme", new UserSession("tester"));
		for (Warning w : warnings) {
			assertTrue(w.toString(), w.getCode() < 3071 || w.getCode() > 3076);
		}
	}
}
