/*
 * Runs the library updater's entry point with a source folder, a target folder and a shell
 * command, then checks that the target's jar now holds the source bytes and that the command was
 * started.
 */
package com.norsalor.bridgegate.gui.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryUpdaterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesEveryFileOverTheOldOnesThenStartsTheNextCommand() throws Exception {
		File src = tmp.newFolder("src");
		File target = tmp.newFolder("target");
		Files.write(new File(src, "lib.jar").toPath(), "new".getBytes());
		// The target file is longer than the new one, so the byte comparison also proves no
		// trailing text of the old file is left.
		Files.write(new File(target, "lib.jar").toPath(), "older and longer".getBytes());
		File marker = new File(tmp.getRoot(), "started");

		LibraryUpdater.main(new String[] { src.getPath(), target.getPath(), "touch " + marker.getPath() });

		assertArrayEquals("new".getBytes(), Files.readAllBytes(new File(target, "lib.jar").toPath()));
		// The command may still be running when main returns, so the test polls for the marker up
		// to 100 times at 50 ms, about five seconds.
		for (int i = 0; i < 100 && !marker.exists(); i++)
			Thread.sleep(50);
		assertTrue("the next command ran", marker.exists());
	}
}
