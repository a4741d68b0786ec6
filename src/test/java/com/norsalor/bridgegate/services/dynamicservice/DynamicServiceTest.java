/*
 * Checks that a SOAP call reaches the workflow published as a web service, and that the workflow's
 * send data answers the caller. echoWorkflow builds and registers a two-item workflow, a get data
 * then a send data, both on the web service adapter. call builds an Axis2 MessageContext by hand
 * and invokes DynamicService.dispatchWorkflowInOut directly. The last test instead posts real SOAP
 * over HTTP to WebServiceServlet in an embedded Jetty. The first test also counts service status
 * log rows in the database before and after a call, to see that the run was logged.
 */
package com.norsalor.bridgegate.services.dynamicservice;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.transport.http.HTTPConstants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A web-service call to the dynamic service runs the workflow published for it, which answers the caller. */
public class DynamicServiceTest {

	/**
	 * Gives each test its own temporary folder, used below as the account root, so files written
	 * by one test stay out of the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The web service workflow acme/ws/echo, registered with the server: its send data answers with the data of item answerFrom. */
	private Workflow echoWorkflow(boolean archive, String answerFrom) throws Exception {
		com.norsalor.bridgegate.P2Server.start(); // the service history is read from the test server's database
		// The schema is applied after the server starts, so the tables the service status log uses
		// exist before any call is logged.
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		// tmp.newFolder makes a new folder on each call, so every test gets a fresh account root.
		BridgeGateController.getInstance().setAccountRootDir(tmp.newFolder().getPath());
		// The controller's group map is set to null before this test's group is loaded with
		// reloadWfGroupMap below.
		BridgeGateController.getInstance().setWfGroupMap(null);
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		WorkflowGroup group = new WorkflowGroup("acme", "ws");
		group.addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "request"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateWebService"));
		// The archive flag of the get data is the only thing that differs between the normal and
		// the archived call tests.
		gd.setArchiveTransactionData(archive);
		// INBOUND_ID is the item the answer reads from: 2, the get data, for an echo, or 9, which
		// no item has, for no answer. SYNC_GET_DATA_ID names get data 2 as the item the answer is
		// paired with.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "answer",
				"INBOUND_ID", answerFrom, "SYNC_GET_DATA_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateWebService"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		Service svc = new Service(); // as the workflow file gives it: a name, no account, group or workflow
		svc.setName("echo service");
		wf.setService(svc);
		// Registers the group with the controller. The workflow is complete here, service
		// included, before it becomes visible.
		BridgeGateController.getInstance().reloadWfGroupMap(group);
		return wf;
	}

	/** Calls acme/ws/echo through DynamicService with an order, as the endpoint hands it a call. */
	private OMElement call() throws Exception {
		// A SOAP 1.1 envelope whose body holds one element, order in namespace urn:orders, with
		// the text 7.
		SOAPFactory f = OMAbstractFactory.getSOAP11Factory();
		SOAPEnvelope env = f.getDefaultEnvelope();
		OMElement order = f.createOMElement(new QName("urn:orders", "order"));
		order.setText("7");
		env.getBody().addChild(order);
		MessageContext mc = new MessageContext();
		mc.setEnvelope(env);
		// The operation context names dispatchWorkflowInOut with no service context. An InOut
		// operation is used because the call expects an answer.
		mc.setOperationContext(new OperationContext(new InOutAxisOperation(new QName("dispatchWorkflowInOut")), null));
		// These three properties name the account, group and workflow to run: acme/ws/echo, the
		// one echoWorkflow registered.
		mc.setProperty("BG_ACCOUNT", "acme");
		mc.setProperty("BG_WORKFLOW_GROUP", "ws");
		mc.setProperty("BG_WORKFLOW", "echo");
		// A dynamic proxy plays the servlet request. getHeaderNames gives an empty enumeration,
		// any method returning int gives 0, and every other method gives null.
		mc.setProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getHeaderNames") ? Collections.emptyEnumeration()
						: m.getReturnType() == int.class ? 0 : null));
		// The context is set as the current one on this thread before dispatchWorkflowInOut is
		// called with the order element.
		MessageContext.setCurrentMessageContext(mc);
		return new DynamicService().dispatchWorkflowInOut(order);
	}

	@Test
	public void callRunsTheWorkflowWhichAnswersWithTheRequest() throws Exception {
		echoWorkflow(false, "2");
		Service named = new Service("acme", "ws", "echo"); // the service as the console reads its history
		named.setName("echo service");
		// Counts the log rows, reading up to 1000, before the call. The test then checks for one
		// added row rather than an absolute count, so rows left by earlier runs do not matter.
		int before = BridgegatePersister.getInstance().getServiceStatusLog(named, 1000).size();

		OMElement answer = call();

		// The answer is the request's own element, name and text, since the send data reads from
		// the get data.
		assertEquals("order", answer.getLocalName());
		assertEquals("7", answer.getText());
		// The log row may be written after the answer returns, so this polls up to 100 times, 100
		// ms apart, about ten seconds in all, until the count changes.
		for (int i = 0; i < 100 && BridgegatePersister.getInstance().getServiceStatusLog(named, 1000).size() == before; i++) Thread.sleep(100);
		// Exactly one new row for this one call.
		assertEquals(before + 1, BridgegatePersister.getInstance().getServiceStatusLog(named, 1000).size());
	}

	@Test
	public void anArchivedCallGivesTheWorkflowTheRequestElement() throws Exception {
		echoWorkflow(true, "2"); // archived, as a get data is by default
		OMElement answer = call();
		// Only the element's name is checked here.
		assertEquals("order", answer.getLocalName());
	}

	/**
	 * The timeout turns a call that never returns into a failure after 30 seconds.
	 */
	@Test(timeout = 30000)
	public void aWorkflowThatSendsNoAnswerEndsTheCall() throws Exception {
		// fail throws AssertionError, which is an Error and not an Exception, so the catch below
		// does not swallow it. The test passes only when call throws an Exception.
		try {
			echoWorkflow(false, "9"); // the send data reads from no item: nothing is sent
			call();
			fail("an empty answer is not an element");
		} catch (Exception expected) {
		}
	}

	@Test(timeout = 60000)
	public void aSoapPostToTheEndpointRunsTheEnabledServicesWorkflow() throws Exception {
		Workflow wf = echoWorkflow(false, "2");
		// The get data's CONNECTIONSTRING ends in the path /ws/OrderSvc, the same path the request
		// below posts to.
		wf.getFirstGetData().getAdapterAttribMap().put("CONNECTIONSTRING", "http://localhost/ws/OrderSvc");
		// The service is enabled after registration, on the same workflow object that echoWorkflow
		// returned.
		wf.getService().setEnabled(true);

		// Port 0 lets Jetty pick a free port; jetty.getURI then gives the address actually in use.
		org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server(0);
		org.eclipse.jetty.servlet.ServletContextHandler ctx = new org.eclipse.jetty.servlet.ServletContextHandler();
		// Resources are read from src/main/webapp, a path relative to the working directory, so
		// the test must run from the project directory.
		ctx.setResourceBase("src/main/webapp");
		ctx.addServlet(com.norsalor.bridgegate.services.ws.WebServiceServlet.class, "/ws/*"); // as web.xml maps it
		jetty.setHandler(ctx);
		jetty.start();
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) jetty.getURI().resolve("/ws/OrderSvc").toURL().openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			// The SOAPAction header value is in double quotes, as SOAP 1.1 clients send it.
			c.setRequestProperty("SOAPAction", "\"urn:place\"");
			c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ "<order xmlns=\"urn:orders\">7</order></s:Body></s:Envelope>").getBytes("UTF-8"));
			// The body is read before the status is checked. For an error status, getInputStream
			// throws instead of returning the body.
			String answer = new String(org.apache.commons.io.IOUtils.toByteArray(c.getInputStream()), "UTF-8");
			assertEquals(answer, 200, c.getResponseCode());
			// The answer must carry the order element with its text 7.
			assertTrue(answer, answer.contains(">7</order>"));
		} finally {
			// Stops Jetty even when an assertion fails, which frees the port and its threads.
			jetty.stop();
		}
	}
}
