package com.norsalor.bridgegate.adapter;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow gets data over HTTP from a local server and writes it to a folder. */
public class HttpAdapterWorkflowTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/orders", ex -> {
			byte[] body = "ORDER|42\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/broken", ex -> {
			byte[] body = "boom".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	private Workflow httpToFolder(String path, File out) {
		Workflow wf = new Workflow(attrs("NAME", "web", "ID", "1"));
		new WorkflowGroup("acme", "web").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "fetch"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "HTTP", "CONNECTIONSTRING", base + path));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "store",
				"INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "order.txt"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		return wf;
	}

	@Test
	public void getsDataFromHttpServer() throws Exception {
		File out = tmp.newFolder("out");
		Workflow wf = httpToFolder("/orders", out);
		WFSession s = wf.execute(null);
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ORDER|42\n", new String(Files.readAllBytes(new File(out, "order.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("200", String.valueOf(s.getWfItemVar("2", "HTTP_STATUS_CODE")));
	}

	@Test
	public void serverErrorIsReportedOnTheItem() throws Exception {
		File out = tmp.newFolder("out");
		Workflow wf = httpToFolder("/broken", out);
		wf.execute(null);
		GetData gd = wf.getFirstGetData();
		assertEquals(IWorkflowStatus.STATUS_ERROR, gd.getStatus());
		assertTrue(gd.getStatusContainer().getProcessingErrors().contains("HTTP_STATUS_CODE = 500"));
		assertEquals(0, out.list().length);
	}
	@Test
	public void sendsDataToHttpServer() throws Exception {
		String[] posted = new String[1];
		server.createContext("/inbox", ex -> {
			posted[0] = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		File in = tmp.newFolder("in");
		Files.write(new File(in, "order.txt").toPath(), "ORDER|43".getBytes(StandardCharsets.UTF_8));
		Workflow wf = new Workflow(attrs("NAME", "web", "ID", "1"));
		new WorkflowGroup("acme", "web").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt"));
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "post", "INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "HTTP", "CONNECTIONSTRING", base + "/inbox", "REQUEST_TYPE", "POST"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		wf.execute(null);
		assertEquals(sd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("POST ORDER|43", posted[0]);
	}

	@Test
	public void sendDataOfFormDataPostsTheFormsFields() throws Exception {
		String[] posted = new String[1];
		server.createContext("/form", ex -> {
			posted[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		Workflow wf = new Workflow(attrs("NAME", "web", "ID", "1"));
		new WorkflowGroup("acme", "web").addWorkflow(wf);
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "post", "SOURCE_TYPE", "FORM_DATA"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "HTTP", "CONNECTIONSTRING", base + "/form", "REQUEST_TYPE", "POST",
				"CONTENT_TYPE", "multipart/form-data", "FORM_DATA", "customer\u001Facme\u001FText\u001E"));
		wf.addItemToList(sd);
		wf.execute(null);
		assertEquals(sd.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertTrue(posted[0], posted[0] != null && posted[0].contains("name=\"customer\"") && posted[0].contains("acme"));
	}

	@Test
	public void getDataOfAPredefinedConnectionReadsItsUrl() throws Exception {
		P3Server.start();
		BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection("orders feed", "IN",
				attrs("ADAPTER_TYPE", "HTTP", "CONNECTIONSTRING", base + "/orders")), null, false, null, null);
		File out = tmp.newFolder("out");
		Workflow wf = httpToFolder("/none", out);
		wf.getFirstGetData().setAdapterAttribMap(attrs("ADAPTER_TYPE", "HTTP", "PREDEFINED", "orders feed"));
		wf.execute(null);
		assertEquals(wf.getFirstGetData().getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ORDER|42\n", new String(Files.readAllBytes(new File(out, "order.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void synchronousResponseGetDataReadsTheAnswerToItsSendData() throws Exception {
		server.createContext("/answer", ex -> {
			byte[] body = ("ACK|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		File out = tmp.newFolder("out");
		Workflow wf = new Workflow(attrs("NAME", "web", "ID", "1"));
		new WorkflowGroup("acme", "web").addWorkflow(wf);
		SendData post = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "post",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_MAP_NAME", "NOTE", "RECEIVE_SYNC_RESPONSE", "TRUE"));
		post.setAdapterAttribMap(attrs("ADAPTER_TYPE", "HTTP", "CONNECTIONSTRING", base + "/answer", "REQUEST_TYPE", "POST"));
		GetData answer = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "4", "NAME", "answer", "SYNC_SEND_DATA_ID", "3"));
		answer.setAdapterAttribMap(attrs("ADAPTER_TYPE", "Synchronous Response"));
		SendData store = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "store", "INBOUND_ID", "4"));
		store.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "answer.txt"));
		wf.addItemToList(post);
		wf.addItemToList(answer);
		wf.addItemToList(store);
		WFSession s = new WFSession();
		s.putGlobalSessVar("NOTE", "ORDER|43");
		wf.execute(s);
		assertEquals(answer.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("ACK|ORDER|43", new String(Files.readAllBytes(new File(out, "answer.txt").toPath()), StandardCharsets.UTF_8));
	}
}
