package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow reads a file and its send step hands it as an AS2 message to a partner's AS2 URL. */
public class AS2AdapterWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer partner;
	/**
	 * Filled by the server's handler and read by the test methods once execute returns. Each new
	 * message overwrites the previous entries.
	 */
	private final Map<String, String> received = new HashMap<>();

	@Before
	public void startPartner() throws Exception {
		// Port 0 lets the OS choose any free port, and backlog 0 asks for the system default. The
		// chosen port is read back when the AS2 URL is built.
		partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		partner.createContext("/as2", ex -> {
			for (String h : new String[] { "AS2-From", "AS2-To", "Content-Type", "Message-ID" }) {
				received.put(h, ex.getRequestHeaders().getFirst(h));
			}
			received.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Any path ending in "refuse", such as "/as2/refuse", is answered with 500, and every
			// other path with 200. The -1 means the response has no body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("refuse") ? 500 : 200, -1);
			ex.close();
		});
		partner.start();
	}

	@After
	public void stopPartner() {
		partner.stop(0);
	}

	private Workflow folderToAS2(String path) throws Exception {
		File in = tmp.newFolder("in");
		Files.write(new File(in, "po.edi").toPath(), "ISA*00*PO~".getBytes(StandardCharsets.UTF_8));
		Workflow wf = new Workflow(attrs("NAME", "as2", "ID", "1"));
		new WorkflowGroup("acme", "as2").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "read"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.edi"));
		// INBOUND_ID "2" matches the read step's ID, which ties the send step's input to that
		// step.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "send",
				"INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "AS2", "AS2_URL", "http://127.0.0.1:" + partner.getAddress().getPort() + path,
				"SENDER_AS2_ID", "BridgeGateAS2", "AS2_ID", "XYZWidgetAS2", "CONTENT_TYPE", "application/EDI-X12"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		return wf;
	}

	@Test
	public void theSendStepPostsTheDataAsAnAS2MessageToThePartner() throws Exception {
		Workflow wf = folderToAS2("/as2");
		wf.execute(null);
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ISA*00*PO~", received.get("body"));
		assertEquals("BridgeGateAS2", received.get("AS2-From"));
		assertEquals("XYZWidgetAS2", received.get("AS2-To"));
		assertEquals("application/EDI-X12", received.get("Content-Type"));
		// Only the form is checked, angle brackets around any text ending in @ and the sender AS2
		// ID, because the rest of the ID varies.
		assertTrue(received.get("Message-ID").matches("<.+@BridgeGateAS2>"));
	}

	@Test
	public void aPartnerThatRefusesTheMessageFailsTheSendStep() throws Exception {
		Workflow wf = folderToAS2("/as2/refuse");
		wf.execute(null);
		SendData sd = (SendData) wf.getWfItemByName("send");
		assertEquals(IWorkflowStatus.STATUS_ERROR, sd.getStatus());
		// The step's processing errors must mention the partner's status code.
		assertTrue(String.valueOf(sd.getStatusContainer().getProcessingErrors()).contains("answered HTTP 500"));
	}
}
