/*
 * Tests the updater's client side against canned server answers: getResult turns a stream of
 * writeUTF lines into SHA entries, and calculateUpdates compares them with files under a root
 * folder to list the paths to fetch. Further tests cover the error for a server that cannot list
 * its service pack, reading the stored last-login server, and installing a downloaded file one
 * folder above the client folder.
 */
package com.norsalor.bridgegate.gui.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each line is written with writeUTF, a two-byte length followed by modified UTF-8 bytes,
	 * which is the format DataInputStream.readUTF reads back.
	 */
	private static DataInputStream answer(String... lines) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			for (String line : lines) {
				out.writeUTF(line);
			}
		}
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void onlyChangedAndMissingFilesOfTheServersListAreUpdated() throws Exception {
		File root = tmp.getRoot();
		new File(root, "lib").mkdir();
		Files.write(new File(root, "lib/same.jar").toPath(), "same".getBytes());
		Files.write(new File(root, "lib/old.jar").toPath(), "old".getBytes());
		// The hash of "same" comes from the updater's own routine, so that entry matches the local
		// file; only lib/old.jar, whose listed hash differs, and lib/new.jar, absent locally, are
		// expected.
		String sameSha = Updater.asHex(Updater.generateSHA(new ByteArrayInputStream("same".getBytes())));

		Updater updater = new Updater();
		// Entries read "path:hexhash"; the answers the updater accepts close with "_X1", while a
		// lone "_X0" makes getResult throw.
		List<SHA> shas = updater.getResult(answer("lib/same.jar:" + sameSha, "lib/old.jar:00ff", "lib/new.jar:00ff", "_X1"));

		assertEquals(Arrays.asList("lib/old.jar", "lib/new.jar"), updater.calculateUpdates(root, shas));
	}

	@Test
	public void filesTheServerListsUnchangedAreNotUpdated() throws Exception {
		File root = tmp.getRoot();
		Files.write(new File(root, "same.jar").toPath(), "same".getBytes());
		// The line is built from the hash FileUtil computes for the tree, keyed by the bare file
		// name, so it agrees with the local file and nothing is listed.
		String line = com.norsalor.util.FileUtil.getSHAsForFileTree(root.toPath())
				.map(t -> t.getFirst().getFileName() + ":" + t.getSecond()).findFirst().get();
		Updater updater = new Updater();
		assertEquals(Arrays.asList(), updater.calculateUpdates(root, updater.getResult(answer(line, "_X1"))));
	}

	@Test
	public void aServerThatCannotListItsServicePackIsReported() throws Exception {
		try {
			new Updater().getResult(answer("_X0"));
			fail("expected an IOException");
		} catch (IOException e) {
			assertEquals("Could not retrieve service pack information", e.getMessage());
		}
	}

	/** The Updater finds the server the client last logged in to where the client stored it (JSON off Windows). */
	@Test
	public void theUpdaterReadsTheServerTheClientStored() {
		// The value is stored under this node and key first; the updater is expected to return it
		// rather than the third argument.
		com.norsalor.bridgegate.prefs.Preferences.of("bridgegate/client/11.0").put("LAST_LOGIN_SERVER", "bg.example:18080");
		assertEquals("bg.example:18080", Updater.getProperty("bridgegate/client/11.0", "LAST_LOGIN_SERVER", "www.updateserver.example"));
	}

	/** A downloaded file goes to the folder above the client folder, also when a folder higher up has "client" in its name. */
	@Test
	public void updatesAreInstalledBesideTheClientFolder() throws Exception {
		File bg = tmp.newFolder("clients", "bg");
		// The path has a "." segment and sits under a folder named "clients"; the file must land
		// in bg, the folder above client, not above "clients".
		File temp = new File(bg, "client" + File.separator + "." + File.separator + "temp");
		new File(temp, "lib").mkdirs();
		Files.write(new File(temp, "lib/new.jar").toPath(), "new".getBytes());
		// installUpdatesRecurse is not public, so it is reached through reflection, and
		// setAccessible lifts the access check.
		java.lang.reflect.Method install = Updater.class.getDeclaredMethod("installUpdatesRecurse", File.class);
		install.setAccessible(true);
		install.invoke(new Updater(), new File(temp, "lib"));
		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(bg, "lib/new.jar").toPath()));
	}
}
