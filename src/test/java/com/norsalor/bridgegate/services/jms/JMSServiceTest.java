/*
 * Checks JMS-started workflows against an ActiveMQ broker running inside the JVM. Each test puts a
 * workflow with a JMS get data in a group, gives it the field svc as its Service, and loads the
 * group with reloadWfGroupMap. Only after that does it call JMSManager.refreshRealTimeQueues, so
 * the manager sees the service. The first test sends a message and waits for the run's status log
 * row before checking the file it wrote. The second takes its JMS settings from a saved predefined
 * connection. cleanUp unregisters every listener and stops the server after each test.
 */
package com.norsalor.bridgegate.services.jms;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A message put on a queue of an in-VM broker starts the workflow of a loaded service, and the run is logged. */
public class JMSServiceTest {

	/**
	 * The vm transport runs the broker in this JVM. Persistence and JMX are off, so nothing goes
	 * to disk and no management beans are registered.
	 */
	private static final String BROKER = "vm://p5jms?broker.persistent=false&broker.useJmx=false";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance of the class for each test, so every test gets a fresh Service.
	 * Its key is used both to read the status log and to find the listener.
	 */
	private final Service svc = new Service();

	@After
	public void cleanUp() {
		// Listeners are unregistered before the server stops, so none of them outlives this test.
		JMSManager.getInstance().unregisterAll();
		P3Server.stop();
	}

	@Test
	public void messageStartsTheWorkflowWhichWritesItToAFolder() throws Exception {
		P3Server.start();
		File out = tmp.newFolder("out");
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		WorkflowGroup group = new WorkflowGroup("acme", "queues");
		group.addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		// The JNDI context factory, broker URL, connection factory name, queue orders.in and
		// destination type are the settings the listener connects with.
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateJMS", "CTX_FACTORY", "org.apache.activemq.jndi.ActiveMQInitialContextFactory",
				"INIT_URL", BROKER, "CONNECTION_FACTORY_LOOKUP", "ConnectionFactory", "QUEUE_OR_TOPIC_NAME", "orders.in", "DESTINATION_TYPE", "QUEUE"));
		// The send data reads from get data 2, so the message text becomes the content of the
		// file.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "store", "INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "order.txt"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);
		svc.setName("order queue");
		// The service's adapter type is the same as the get data's.
		svc.setAdapterType("BridgeGateJMS");
		wf.setService(svc);
		BridgeGateController.getInstance().reloadWfGroupMap(group);
		// Must come after reloadWfGroupMap, so the manager finds this workflow's service when it
		// refreshes.
		JMSManager.getInstance().refreshRealTimeQueues();

		// A separate producer connection to the same in-VM broker, named by the same URL.
		Connection con = new ActiveMQConnectionFactory(BROKER).createConnection();
		try {
			// A non-transacted session with automatic acknowledgement, so the send takes effect
			// without a commit.
			Session s = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
			s.createProducer(s.createQueue("orders.in")).send(s.createTextMessage("ORDER|7"));
			File written = new File(out, "order.txt");
			// Waits up to 100 times, 100 ms apart, until the service's log has a row, which marks
			// the run as finished, before the file is read.
			for (int i = 0; i < 100 && BridgegatePersister.getInstance().getServiceStatusLog(svc, 1).isEmpty(); i++) Thread.sleep(100);
			// The file must hold exactly the message text, read back as UTF-8.
			assertEquals("ORDER|7", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
		} finally {
			// Closes the producer connection even when the assertion fails.
			con.close();
		}
		// Reads up to 5 rows, so an extra run would show as a size above 1.
		List<ServiceLog> log = BridgegatePersister.getInstance().getServiceStatusLog(svc, 5);
		assertEquals(1, log.size());
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, log.get(0).getStatus());
		// The service's key, as text, must be among the services the manager listens for.
		assertTrue(JMSManager.getInstance().getListeningServices().contains(svc.getServiceKey().toString()));
	}

	@Test
	public void serviceListensWithTheSettingsOfItsPredefinedConnection() throws Exception {
		P3Server.start();
		// Saves a predefined IN connection named orders broker for acme, holding all the JMS
		// settings. The get data below names only that connection through PREDEFINED.
		BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection("orders broker", "IN", attrs("ADAPTER_TYPE", "BridgeGateJMS",
				"CTX_FACTORY", "org.apache.activemq.jndi.ActiveMQInitialContextFactory", "INIT_URL", BROKER, "CONNECTION_FACTORY_LOOKUP", "ConnectionFactory",
				"QUEUE_OR_TOPIC_NAME", "orders.pdc")), null, false, null, null);
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		WorkflowGroup group = new WorkflowGroup("acme", "queues");
		group.addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateJMS", "PREDEFINED", "orders broker"));
		wf.addItemToList(gd);
		svc.setName("order queue");
		wf.setService(svc);
		BridgeGateController.getInstance().reloadWfGroupMap(group);
		JMSManager.getInstance().refreshRealTimeQueues();
		// The listener is registered from the predefined connection's settings; this test sends no
		// message.
		assertTrue(JMSManager.getInstance().getListeningServices().contains(svc.getServiceKey().toString()));
	}
}
