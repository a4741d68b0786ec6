package com.norsalor.bridgegate.services;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/** A service workflow started by a socket connection answers the caller on the same connection. */
public class SocketServiceTest {

	private static HashMap attrs(String... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private final Service svc = new Service("acme", "net", "echo");

	@After
	public void cleanUp() {
		ServerSocketManager.getInstance().shutdown();
		RealTimeManager.getInstance().unregisterService(svc);
	}

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void connectionStartsWorkflowWhichAnswersTheCaller() throws Exception {
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		new WorkflowGroup("acme", "net").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "0"));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "answer",
				"INBOUND_ID", "2", "SYNC_GET_DATA_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateSocket"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		svc.setName("echo service");
		wf.setService(svc);
		RealTimeManager.getInstance().registerService(svc, wf);

		int port = ServerSocketManager.getInstance().listen(svc, gd);
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			out.write("ping 42".getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			assertEquals("ping 42", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void udpServiceIsLeftToTheUdpListener() throws Exception {
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		new WorkflowGroup("acme", "net").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "0", "PROTOCOL", "UDP"));
		wf.addItemToList(gd);
		wf.setService(svc);
		RealTimeManager.getInstance().registerService(svc, wf);
		ServerSocketManager.getInstance().refresh();
		assertEquals(0, ServerSocketManager.getInstance().getPorts().size());
	}

	@Test
	public void serviceListensOnThePortOfItsPredefinedConnection() throws Exception {
		P3Server.start();
		int free;
		try (ServerSocket probe = new ServerSocket(0)) {
			free = probe.getLocalPort();
		}
		BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection("echo port", "IN",
				attrs("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "" + free)), null, false, null, null);
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		new WorkflowGroup("acme", "net").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateSocket", "PREDEFINED", "echo port"));
		wf.addItemToList(gd);
		wf.setService(svc);
		RealTimeManager.getInstance().registerService(svc, wf);
		ServerSocketManager.getInstance().refresh();
		assertEquals(java.util.Arrays.asList(free), ServerSocketManager.getInstance().getPorts());
	}
}
