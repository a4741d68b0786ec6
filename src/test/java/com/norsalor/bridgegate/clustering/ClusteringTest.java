package com.norsalor.bridgegate.clustering;

import static org.junit.Assert.assertNotNull;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;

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
		WfGroupMapLoader.shutdown();
		P3Server.stop();
	}

	@Test
	public void workflowGroupLaidDownOnDiskIsReadByTheLoader() throws Exception {
		P3Server.start();
		BridgeGateController bc = BridgeGateController.getInstance();
		bc.loadWfGroupMap();
		File wf = new File(bc.getAccountRootDir(), "acme/copied/inbox.json");
		wf.getParentFile().mkdirs();
		Files.write(wf.toPath(), "{\"WORKFLOW_DEFINITION\":{\"WORKFLOW\":{\"NAME\":\"inbox\",\"WF_ITEM\":[]}}}".getBytes(StandardCharsets.UTF_8));
		WfGroupMapLoader.getInstance();
		for (int i = 0; i < 50 && bc.getWfGroupByName("acme", "copied") == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull(bc.getWfGroupByName("acme", "copied"));
	}
}
