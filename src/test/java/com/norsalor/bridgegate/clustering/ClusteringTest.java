/*
 * Exercises two helpers of the load balance loop against a running server. The first test writes a
 * workflow definition into acme/copied, starts the group reader and polls for up to 5 seconds
 * until the controller knows the group. The second runs the load balance policy on its own thread
 * with the server active and the scheduler enabled. It waits for the scheduler to run, pauses
 * processing, and then waits for the loop to stop the scheduler. The finally block puts back the
 * static flags and the cluster type, because they are shared with every later test in the same
 * JVM.
 */
package com.norsalor.bridgegate.clustering;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The helpers the load balance loop starts: the workflow group reader keeps the controller's
 * workflow groups up to date with the folders of the account root.
 */
public class ClusteringTest {

	@AfterClass
	public static void giveBackTheServer() {
		// Shuts the reader down before the server it reads for.
		WfGroupMapLoader.shutdown();
		P3Server.stop();
	}

	@Test
	public void workflowGroupLaidDownOnDiskIsReadByTheLoader() throws Exception {
		P3Server.start();
		BridgeGateController bc = BridgeGateController.getInstance();
		// The map is loaded before the workflow file exists on disk.
		bc.loadWfGroupMap();
		File wf = new File(bc.getAccountRootDir(), "acme/copied/inbox.json");
		wf.getParentFile().mkdirs();
		Files.write(wf.toPath(), "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"inbox\",\"WF_ITEM\":[]}}}".getBytes(StandardCharsets.UTF_8));
		// No other call follows before the poll, so this first getInstance is what the test relies
		// on to set the reader going.
		WfGroupMapLoader.getInstance();
		// At most 50 waits of 100 ms, about 5 seconds.
		for (int i = 0; i < 50 && bc.getWfGroupByName("acme", "copied") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(bc.getWfGroupByName("acme", "copied"));
	}

	/** Processing paused as the server list does it: the loop's next scheduler check stops this server's scheduler. */
	@Test
	public void pausedProcessingStopsTheRunningSchedulerThroughTheLoop() throws Exception {
		P3Server.start();
		BridgeGateLoadBalancePolicy policy = new BridgeGateLoadBalancePolicy();
		// Both flags are set before the loop starts, so its first check sees a server that may run
		// the scheduler.
		BridgeGateController.setServerActive(true);
		BridgeGateController.setBridgeGateSchedulerEnabled(true);
		Thread loop = new Thread(policy, "BridgeGateLoadBalancePolicy");
		// As a daemon, a loop that ignores the interrupt cannot keep the JVM alive.
		loop.setDaemon(true);
		try {
			loop.start();
			// Up to 300 waits of 100 ms, 30 seconds, for the loop to start the scheduler.
			for (int i = 0; i < 300 && !Scheduler.isRunning(); i++) {
				Thread.sleep(100);
			}
			assertTrue(Scheduler.isRunning());
			Utils.pauseBridgeGteProcessing();
			for (int i = 0; i < 700 && Scheduler.isRunning(); i++) { // the loop checks every 30 seconds
				Thread.sleep(100);
			}
			assertFalse(Scheduler.isRunning());
		} finally {
			// The cleanup order is: mark the server inactive, interrupt and join the loop for up
			// to 10 s, stop the scheduler and reader, leave the cluster, then restore standalone
			// mode. The test ends with the scheduler enabled and the server active.
			BridgeGateController.setServerActive(false);
			loop.interrupt();
			loop.join(10000);
			Scheduler.stopInstance();
			WfGroupMapLoader.shutdown();
			SystemManager.leaveCluster();
			// clusterType is a public static field, so it is reset directly.
			SystemManager.clusterType = ClusterType.STANDALONE;
			BridgeGateController.setBridgeGateSchedulerEnabled(true);
			BridgeGateController.setServerActive(true);
		}
	}
}
