/*
 * Checks template synchronization between two members of a Hazelcast cluster inside one process.
 * Each test points a new BridgeGateController at a temporary root, whose settings file gives the
 * cluster's name and port. It builds a remote and a local AccountTree, joins this server with
 * SystemManager.getCluster and a second member with Cluster.join, and then calls synchronize with
 * that member. leave() removes both members and puts back the controller root that was in place
 * before the test.
 */
package com.norsalor.oam.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.Cluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The template synchronization of a server with another member of its Hazelcast cluster: the
 * templates the other member has newer, or only it has, are fetched through its file service.
 */
public class TemplateSynchronizationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test object is built, before a test replaces the controller, so leave() can
	 * restore it.
	 */
	private final String previousRoot = BridgeGateController.getInstance().getBridgeGateRootDir();
	private Cluster other;

	@After
	public void leave() {
		// other stays null in the test that never joins a second member.
		if (other != null) other.leave();
		SystemManager.leaveCluster();
		BridgeGateController.createInstance(previousRoot);
	}

	/**
	 * Sets the modification time after writing, because the write itself moves it to the present.
	 */
	private static File write(File root, String path, String text, long modified) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(modified);
		return f;
	}

	@Test
	public void newerAndMissingTemplatesComeFromTheOtherMember() throws Exception {
		// Rounded down to whole seconds (for example 1234567 becomes 1234000), so times read back
		// from disk compare equal.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// Each test uses its own cluster name.
		write(tmp.getRoot(), BridgeGateController.SETTINGS_FILE, "CLUSTER_NAME=bg-p3-sync-test\nCLUSTER_PORT=5791\n", now);
		BridgeGateController.createInstance(tmp.getRoot().getPath());
		File remoteRoot = tmp.newFolder("remote");
		write(remoteRoot, "acme/sales/inbound_templates/po.json", "{\"v\":2}", now);
		write(remoteRoot, "acme/sales/schedules/nightly.json", "{\"s\":1}", now);
		File localRoot = tmp.newFolder("local");
		// The local po.json is one minute older and holds different text, so the remote copy must
		// win.
		File localPo = write(localRoot, "acme/sales/inbound_templates/po.json", "{\"v\":1}", now - 60000);
		File localOnly = write(localRoot, "acme/sales/outbound_templates/inv.json", "{}", now);

		// Each AccountTree is built while the account root points at its own folder.
		BridgeGateController.getInstance().setAccountRootDir(remoteRoot.getPath());
		AccountTree remoteTree = new AccountTree();
		BridgeGateController.getInstance().setAccountRootDir(localRoot.getPath());
		AccountTree localTree = new AccountTree();

		// This server joins first, and the second member joins after it.
		SystemManager.getCluster();
		other = Cluster.join();
		for (Member m : SystemManager.getCluster().getMembers()) {
			// Only the member whose UUID matches the second instance is synchronized with, never
			// this server itself.
			if (m.getUuid().equals(other.getSelf().getUuid())) localTree.synchronize(remoteTree, m);
		}

		assertEquals("{\"v\":2}", new String(Files.readAllBytes(localPo.toPath()), StandardCharsets.UTF_8));
		// The fetched file also takes the remote modification time.
		assertEquals(now, localPo.lastModified());
		assertEquals("{\"s\":1}", new String(Files.readAllBytes(new File(localRoot, "acme/sales/schedules/nightly.json").toPath()), StandardCharsets.UTF_8));
		assertTrue("a local-only template stays", localOnly.exists());
	}

	/** A user's workspace file the other member has newer is fetched (user names keep their case on disk). */
	@Test
	public void aUsersNewerWorkspaceFileComesFromTheOtherMember() throws Exception {
		long now = System.currentTimeMillis() / 1000 * 1000;
		write(tmp.getRoot(), BridgeGateController.SETTINGS_FILE, "CLUSTER_NAME=bg-p3-sync-user\nCLUSTER_PORT=5791\n", now);
		BridgeGateController.createInstance(tmp.getRoot().getPath());
		// The user name keeps its capital letter in the path on disk.
		File po = write(new File(BridgeGateController.getUserRootDir("Bob")), "accounts/acme/sales/inbound_templates/po.json", "{}", now);
		// Both trees are built over the same file: the remote tree while it is dated now, the
		// local tree after it is set back one minute. Synchronizing must date it now again.
		AccountTree remoteTree = new AccountTree();
		po.setLastModified(now - 60000);
		AccountTree localTree = new AccountTree();

		SystemManager.getCluster();
		other = Cluster.join();
		for (Member m : SystemManager.getCluster().getMembers()) {
			if (m.getUuid().equals(other.getSelf().getUuid())) localTree.synchronize(remoteTree, m);
		}

		assertEquals(now, po.lastModified());
	}

	@Test
	public void theTreeFindsAUsersWorkspaceWhereTheServerKeepsIt() throws Exception {
		BridgeGateController.createInstance(tmp.getRoot().getPath());
		write(new File(BridgeGateController.getUserRootDir("bob")), "accounts/acme/sales/wf.json", "{}", System.currentTimeMillis());
		// The lowercase user's workspace holds one account.
		assertEquals(1, new AccountTree().getUserWorkspace("bob").getNumberOfUserAccounts());
	}
}
