/*
 * Tests real-time services and the retry queue. Socket services are started by a TCP connection,
 * UDP and FILE services are checked, and runs are queued again through QOSManager. Most tests
 * build an in-memory workflow in group acme/net, bind it to the svc field and register it with
 * RealTimeManager. Listeners then open through ServerSocketManager.refresh or listen,
 * UDPServerSocketManager.refresh or SystemBean.checkDisabledServices, which weigh the registered
 * services against what is already listening. After each test the TCP listeners shut down and the
 * service is unregistered; after the class, the P3Server some tests start is stopped.
 */
package com.norsalor.bridgegate.services;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.services.socket.UDPServerSocketManager;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/** A service workflow started by a socket connection answers the caller on the same connection; service runs and queued runs. */
public class SocketServiceTest {

	/**
	 * One service per test instance; cleanUp unregisters it, and tests change its name and enabled
	 * flag.
	 */
	private final Service svc = new Service("acme", "net", "echo");

	/** Registers the service with a workflow of one get data of these settings. */
	private Workflow register(String... settings) {
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		new WorkflowGroup("acme", "net").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		// The settings are name/value pairs handed to attrs for the GET_DATA adapter.
		gd.setAdapterAttribMap(attrs(settings));
		wf.addItemToList(gd);
		wf.setService(svc);
		// The registry maps the service to this workflow, which refresh and checkDisabledServices
		// consult.
		RealTimeManager.getInstance().registerService(svc, wf);
		return wf;
	}

	/** A workflow whose one item notes the active workflows while it runs. */
	private static Workflow recordingActiveWorkflows(final List<Workflow> active) {
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		new WorkflowGroup("acme", "net").addWorkflow(wf);
		wf.addItemToList(new WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				// Taken while the item runs, so after the run the list shows whether this workflow
				// counted as active.
				active.addAll(ActiveThreads.getInstance().getActiveWorkflows());
				return wfS;
			}
		});
		return wf;
	}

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
		// Port 0 lets the system choose a free port; listen returns the actual one.
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "0"));
		// SYNC_GET_DATA_ID 2 ties the answer to the connection item 2 received, so it goes back on
		// the caller's socket.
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
			// Closing the output side ends the request, so the service sees the end of input.
			// readAllBytes then reads until the service closes its side.
			s.shutdownOutput();
			InputStream in = s.getInputStream();
			assertEquals("ping 42", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void udpServiceIsLeftToTheUdpListener() throws Exception {
		register("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "0", "PROTOCOL", "UDP");
		ServerSocketManager.getInstance().refresh();
		// The TCP manager opens no port for a UDP service.
		assertEquals(0, ServerSocketManager.getInstance().getPorts().size());
	}

	@Test
	public void aDisabledServiceStopsListening() throws Exception {
		register("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "0");
		ServerSocketManager.getInstance().refresh();
		assertEquals(1, ServerSocketManager.getInstance().getPorts().size());
		svc.setEnabled(false);
		ServerSocketManager.getInstance().refresh();
		assertEquals(0, ServerSocketManager.getInstance().getPorts().size());
	}

	@Test
	public void aDisabledUdpServiceStopsListening() throws Exception {
		int port;
		// Binding port 0 finds a free UDP port; the probe closes before the service binds it.
		try (java.net.DatagramSocket probe = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		register("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "" + port, "PROTOCOL", "UDP");
		UDPServerSocketManager.getInstance().refresh();
		svc.setEnabled(false);
		new com.norsalor.bridgegate.ejb.system.SystemBean().checkDisabledServices();
		// the port is free again (a socket closed while its listener waits is let go when that thread wakes)
		for (int i = 0;; i++) {
			try {
				new java.net.DatagramSocket(port, java.net.InetAddress.getLoopbackAddress()).close();
				break;
			} catch (java.net.BindException e) {
				// Retries up to 51 times, 20 ms apart, about one second, then rethrows the last
				// BindException.
				if (i == 50) throw e;
				Thread.sleep(20);
			}
		}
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
		// The service names the saved connection through PREDEFINED instead of giving a port.
		register("ADAPTER_TYPE", "BridgeGateSocket", "PREDEFINED", "echo port");
		ServerSocketManager.getInstance().refresh();
		// Exactly one listener, on the connection's port.
		assertEquals(java.util.Arrays.asList(free), ServerSocketManager.getInstance().getPorts());
	}

	/** The console's count of the files waiting for a FILE service whose folder is its predefined connection's. */
	@Test
	public void filesWaitingInTheFolderOfAPredefinedConnectionAreCounted() throws Exception {
		P3Server.start();
		java.io.File in = Files.createTempDirectory("bg_in").toFile();
		Files.write(new java.io.File(in, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));
		BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection("inbox", "IN",
				attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt")), null, false, null, null);
		register("ADAPTER_TYPE", "FILE", "PREDEFINED", "inbox");
		// The inbox holds one *.txt file, so the first value of the result is 1.
		assertEquals(Long.valueOf(1), new com.norsalor.bridgegate.ejb.system.SystemBean().getRemainingFilesForRealTimeFileAdapterServiceWithErrors(svc).getFirst());
	}

	@Test
	public void aFileDroppedIntoTheFolderOfAFileServiceIsRunThroughItsWorkflow() throws Exception {
		java.io.File in = Files.createTempDirectory("bg_in").toFile(), out = Files.createTempDirectory("bg_out").toFile();
		Workflow wf = register("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt");
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "drop off", "INBOUND_ID", "2"));
		// The output name is the input file name plus ".out", so a.txt yields a.txt.out.
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "%WF_DATA,2,FILENAME%.out"));
		wf.addItemToList(sd);
		RealTimeManager.getServiceRegistry().countDown();
		// Starts the FILE service's listener for the registered, enabled service.
		new com.norsalor.bridgegate.ejb.system.SystemBean().checkDisabledServices();
		// The file is written as a.tmp, which the *.txt mask skips, then renamed, so the listener
		// sees a.txt only with its content in place.
		Files.move(Files.write(new java.io.File(in, "a.tmp").toPath(), "A".getBytes(StandardCharsets.UTF_8)), new java.io.File(in, "a.txt").toPath());
		java.io.File sent = new java.io.File(out, "a.txt.out");
		// Polls up to 100 times at 100 ms, about 10 seconds, for the output file.
		for (int i = 0; i < 100 && !sent.exists(); i++) Thread.sleep(100);
		// The service is stopped before the assertions, so its listener is gone even when they
		// fail.
		svc.setEnabled(false);
		new com.norsalor.bridgegate.ejb.system.SystemBean().checkDisabledServices();
		assertEquals("A", new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8));
		assertTrue(FileServiceManager.getInstance().getListeningServices().isEmpty());
	}

	@Test
	public void aServiceRunIsAmongTheActiveTransactionsWhileItRuns() {
		List<Workflow> active = new ArrayList<Workflow>();
		Workflow wf = recordingActiveWorkflows(active);
		ServiceThread t = new ServiceThread(svc, new WFSession(wf));
		// run is called on this thread, so the item's snapshot is taken before the assertion.
		t.run();
		assertTrue(active.contains(t.getExecutedWorkflow()));
	}

	@Test
	public void aQueuedRunRunAgainIsAmongTheActiveTransactionsWhileItRuns() throws Exception {
		P3Server.start();
		List<Workflow> active = new ArrayList<Workflow>();
		Workflow wf = recordingActiveWorkflows(active);
		// A first run gives a session to queue; its own record of active workflows is then
		// cleared.
		WFSession s = wf.execute(null);
		active.clear();
		long delay = QOSManager.RETRY_DELAY_MILLIS;
		// The static delay is zeroed only while queuing, so the retry is due at once, then put
		// back for other code.
		QOSManager.RETRY_DELAY_MILLIS = 0;
		QOSManager.getInstance().queueRetry(wf, s);
		QOSManager.RETRY_DELAY_MILLIS = delay;
		// The assertion right after shows the due retry ran within this call.
		QOSManager.getInstance().reprocessDue();
		assertTrue(active.contains(wf));
	}

	@Test
	public void aQueuedRunTakenOutOfTheQueueOnTheConsoleIsNotRunAgain() throws Exception {
		P3Server.start();
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", Files.createTempDirectory("bg_qos").toString()));
		wf.addItemToList(gd);
		WFSession s = wf.execute(null);
		// saved as a run whose get data was asked to try again, and queued to run again
		gd.setStatus(IWorkflowStatus.STATUS_QUEUED);
		// Saves the item's queued status so the transaction exists for the console removal to act
		// on.
		WorkFlowPersister.getInstance().saveWorkFlowItem(wf);
		long delay = QOSManager.RETRY_DELAY_MILLIS;
		QOSManager.RETRY_DELAY_MILLIS = 0;
		QOSManager.getInstance().queueRetry(wf, s);
		QOSManager.RETRY_DELAY_MILLIS = delay;
		User jo = new User();
		jo.setUserName("jo");
		String id = s.getTransaction().getTransactionId();
		// Removes the queued run by its transaction id and item id "2" on behalf of user jo.
		new ScheduleServiceImpl().removeQueuedItem(jo, id, "2", Locale.US);

		QOSManager.getInstance().reprocessDue();

		// The queued run is not run again after removal; the transaction keeps the removed status.
		assertEquals(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE, WorkFlowPersister.getInstance().getTransaction(id).getStatus());
	}
}
