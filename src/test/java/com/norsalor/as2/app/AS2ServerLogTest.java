package com.norsalor.as2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AS2 log lines reach the log file the console's AS2 log page lists. */
public class AS2ServerLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void as2LogLinesGoToTheLogTheConsoleLists() throws Exception {
		BridgeGateController.getInstance().AS2Root = tmp.newFolder("as2").getPath();
		BridgeGateController.getInstance().setBridgeGateRootDir(tmp.getRoot().getPath());
		// no events folder: the persister logs its error line through AS2Server
		assertFalse(AS2EventPersister.findEvents("<msg-2@acme>"));

		// AS2MgrController.as2LogView lists the server root's AS2Server/logs for "as2-log*.txt"
		File[] logs = FileUtil.getFileListingFiltered(FileUtil.makePathConsistant(tmp.getRoot().getPath() + "/AS2Server/logs"), "as2-log*.txt");
		assertEquals(1, logs.length);
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("findEvents()3 error"));
	}
}
