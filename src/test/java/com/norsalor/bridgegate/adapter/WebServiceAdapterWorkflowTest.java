/*
 * Runs a three-item workflow end to end against a local HTTP server that answers one SOAP
 * operation. The GetData item picks up order.txt from a temporary folder. The first SendData item
 * posts that text as the order argument to /orders and keeps the result element of the reply under
 * the map name RESULT. The second SendData item reads that value from the call item's session data
 * and writes it to answer.txt. The server handler records the SOAPAction header and request body
 * into a shared array, so the test can check what was sent once execute returns. A fresh server is
 * bound for each test and stopped after it.
 */
package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow sends the data it picked up to a SOAP operation of a local service and writes the answer to a folder. */
public class WebServiceAdapterWorkflowTest {

	/**
	 * Gives each test its own in and out folders, which are deleted when the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;
	/**
	 * Index 0 holds the SOAPAction header and index 1 the request body. The server thread writes
	 * them and the test reads them after execute. Both stay null if the service is never called,
	 * which is why the assertions wrap them in String.valueOf.
	 */
	private final String[] request = new String[2];

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so runs never collide on a fixed one; a backlog
		// of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/orders", ex -> {
			request[0] = ex.getRequestHeaders().getFirst("SOAPAction");
			request[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The fixed reply: the text of its result element, OK 43, is what must end up in
			// answer.txt.
			byte[] body = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ "<o:placeOrderResponse xmlns:o=\"urn:orders\"><o:result>OK 43</o:result></o:placeOrderResponse>"
					+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
			// The exact body length is sent with the headers, which must go out before the body is
			// written.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Built from the port actually bound, which is only known after create.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 closes the server at once without waiting for open exchanges.
		server.stop(0);
	}

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void sendDataCallsTheSoapOperationAndTheNextItemReadsTheResult() throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "order.txt").toPath(), "ORDER|43".getBytes(StandardCharsets.UTF_8));
		Workflow wf = new Workflow(attrs("NAME", "soap", "ID", "1"));
		new WorkflowGroup("acme", "soap").addWorkflow(wf);
		// The factory picks the item class from ACTION, so the cast holds only while GET_DATA
		// yields a GetData.
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		// The file adapter reads *.txt from the in folder, so the picked-up data is the text
		// ORDER|43.
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt"));
		// INBOUND_ID 2 matches the ID of gd, and the item's NAME "call" is what the store item
		// names as its source.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "call",
				"INBOUND_ID", "2", "SOURCE_TYPE", "FORWARD_ONLY_DATA", "RECEIVE_SYNC_RESPONSE", "TRUE"));
		// as the workflow parser builds a send data's OUTBOUND: its attributes and ARG children on the outbound template
		OutboundTemplate ot = new OutboundTemplate(attrs("ADAPTER_TYPE", "Web Service", "CONNECTIONSTRING", base + "/orders",
				"TARGET_NAMESPACE", "urn:orders", "REQUEST_ELEMENT_NAME", "placeOrder", "SOAP_ACTION", "urn:orders/placeOrder"));
		ArrayList args = new ArrayList();
		// The one IN argument is named order and carries the forwarded data, so the body must hold
		// an order element wrapping ORDER|43, as the later check expects.
		args.add(new Field(attrs("ARGNAME", "order", "ARGTYPE", "IN", "FIELDTYPE", "TRANSLATED_FORWARDED_DATA")));
		ot.setInboundFieldList(args);
		ArrayList results = new ArrayList();
		// The OUT argument reads the reply's result element and files it under RESULT, the map
		// name the store item asks for.
		results.add(new Field(attrs("ARGNAME", "result", "ARGTYPE", "OUT", "MAPNAME", "RESULT")));
		ot.setOutboundFieldList(results);
		sd.setOutboundTemplate(ot);
		File out = tmp.newFolder("out");
		// Takes session data from the item named call under map name RESULT instead of the data
		// picked up at the start.
		SendData store = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "store",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_WF_ITEM_NAME", "call", "SOURCE_MAP_NAME", "RESULT"));
		store.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "answer.txt"));
		// Items are added in the order the data flows: pick up, call, store.
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		wf.addItemToList(store);
		// The assertions that follow read the results right after this call returns.
		wf.execute(null);
		// The call item's messages are the failure text, so a failed SOAP call shows its reason.
		assertEquals(sd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertTrue(String.valueOf(request[0]), String.valueOf(request[0]).contains("urn:orders/placeOrder"));
		assertTrue(request[1], request[1].contains("placeOrder") && request[1].contains("order>ORDER|43</"));
		// The file must hold only the result text, OK 43, with no envelope around it.
		assertEquals("OK 43", new String(Files.readAllBytes(new File(out, "answer.txt").toPath()), StandardCharsets.UTF_8));
	}
}
