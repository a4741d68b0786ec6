/*
 * Each test builds a one-step workflow whose get-data item carries socket adapter attributes and
 * registers it as a real-time service, so the socket manager opens a listener. It then runs the
 * connection-stats monitor's private check once through reflection and reads the first entry the
 * BAM service returns. The socket manager, real-time manager and monitor are shared singletons, so
 * they are reset after every test. The P3 server is started inside each test and stopped once
 * after the class. Each test listens on a port the operating system has just reported free.
 */
package com.norsalor.bridgegate.web4.bam;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.bam.ConnectionStats;
import com.norsalor.bridgegate.bam.ConnectionStatsMonitor;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.web4.bam.svc.BamServiceImpl;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/** The BAM connection page's figures, as BamMgrController.bamConnView reads them through the BAM service. */
public class BamConnectionMonitorTest {

	/**
	 * Account "acme", group "net" and name "echo" match the workflow group and workflow built in
	 * listenAndCheck, which is why the stats are expected to name account acme and workflow echo.
	 */
	private final Service svc = new Service("acme", "net", "echo");

	/**
	 * Runs after each test, so the next test's refresh and check start with no open listeners, no
	 * registered service and no monitor instance.
	 */
	@After
	public void cleanUp() {
		ServerSocketManager.getInstance().shutdown();
		RealTimeManager.getInstance().unregisterService(svc);
		ConnectionStatsMonitor.stopInstance();
	}

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	/**
	 * Port 0 lets the operating system pick a free port. The probe socket closes when the try
	 * block ends, which leaves that port number for the socket manager to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** Registers the socket service with a get data of these attributes, listens, and runs the monitor's minute check. */
	private ConnectionStats listenAndCheck(HashMap gdAttrs) throws Exception {
		Workflow wf = new Workflow(attrs("NAME", "echo", "ID", "1"));
		new WorkflowGroup("acme", "net").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "receive"));
		gd.setAdapterAttribMap(gdAttrs);
		wf.addItemToList(gd);
		wf.setService(svc);
		RealTimeManager.getInstance().registerService(svc, wf);
		// Refresh has to come after registerService, because it opens listeners only for the
		// services registered at that point.
		ServerSocketManager.getInstance().refresh();

		// Stopping any running monitor first makes getInstance below create a fresh one. Calling
		// the private check through reflection runs it once, synchronously, in the test thread.
		ConnectionStatsMonitor.stopInstance();
		Method check = ConnectionStatsMonitor.class.getDeclaredMethod("check");
		check.setAccessible(true);
		check.invoke(ConnectionStatsMonitor.getInstance());
		// Index 0 relies on the one service registered here being the only connection in the stats
		// list.
		return new BamServiceImpl().getAllConnectionStats().get(0);
	}

	@Test
	public void checkedPortOfAPredefinedConnectionNamesItsService() throws Exception {
		P3Server.start();
		int free = freePort();
		// Saves an inbound predefined connection named "bam port" for account acme, with the free
		// port as its PORT.
		BridgegatePersister.getInstance().saveDataConnection("acme", new DataConnection("bam port", "IN",
				attrs("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "" + free)), null, false, null, null);
		// The get data names the predefined connection instead of carrying a PORT itself, so the
		// reported listening port can only come from the saved connection.
		ConnectionStats cs = listenAndCheck(attrs("ADAPTER_TYPE", "BridgeGateSocket", "PREDEFINED", "bam port"));
		assertEquals("" + free, cs.getListeningPort());
		assertEquals("acme", cs.getAccount());
		assertEquals("echo", cs.getWorkflow());
	}

	@Test
	public void portListenedOnItsBindAddressIsSeenAnswering() throws Exception {
		P3Server.start();
		int free = freePort();
		ConnectionStats cs = listenAndCheck(attrs("ADAPTER_TYPE", "BridgeGateSocket", "PORT", "" + free, "BIND_ADDRESS", "127.0.0.2"));
		assertEquals("" + free, cs.getListeningPort());
		assertEquals("OK", cs.getStatus());
	}
}
