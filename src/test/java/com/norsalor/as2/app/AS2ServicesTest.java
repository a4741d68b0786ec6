/*
 * Checks that the AS2 services started by the AS2 manager do two jobs together: an event added to
 * the persister's queue becomes a file under the events folder of the AS2 root and can be found
 * and read back, and cleanup deletes an archive file older than the archive age but keeps a newer
 * one. The test points the controller at a temporary AS2 root and turns the static cleanup flag on
 * before the manager starts. The finally block undoes both the manager and the flag.
 */
package com.norsalor.as2.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.services.as2.AS2Manager;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The AS2 services the AS2 manager starts: events are persisted and found again; old AS2 files are cleaned up. */
public class AS2ServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void eventsArePersistedAndOldFilesCleanedUp() throws Exception {
		File as2 = tmp.newFolder("as2");
		BridgeGateController.getInstance().AS2Root = as2.getPath();
		BridgeGateController.getInstance().setBridgeGateRootDir(tmp.getRoot().getPath());
		BridgeGateController.isAS2FileCleanup = true;
		File archive = new File(as2, "archive");
		archive.mkdirs();
		File old = new File(archive, "old.msg");
		File recent = new File(archive, "recent.msg");
		Files.write(old.toPath(), new byte[] { 1 });
		Files.write(recent.toPath(), new byte[] { 2 });
		// The archive age is treated as seconds: adding 3600 makes the file one hour past the
		// limit, and multiplying by 1000L turns seconds into milliseconds as a long, so a large
		// age cannot overflow int.
		old.setLastModified(System.currentTimeMillis() - (BridgeGateController.AS2ArchiveAge + 3600) * 1000L);

		// Called only to start the services, so the queue and the cleanup are running before the
		// event is added.
		AS2Manager.getInstance();
		try {
			AS2ServerEvent event = new AS2ServerEvent(4, "RECEIVED", new Date());
			event.setData("AS2ServerEvent-Key", "<msg-1@acme>");
			event.setData("IN_FILENAME", "order.edi");
			AS2EventPersister.getInstance().addToQueue("<msg-1@acme>", event);
			// The test expects the file name to be the message id with its angle brackets turned
			// into underscores, followed by the event type 4.
			File written = new File(as2, "events/_msg-1@acme_-4");
			// The writes happen apart from this thread, so the test polls every 100 ms, for at
			// most 50 × 100 ms = 5 seconds, until the event file exists and the old file is gone.
			for (int i = 0; i < 50 && (!written.exists() || old.exists()); i++) Thread.sleep(100);

			assertTrue(written.exists());
			assertTrue(AS2EventPersister.findEvents("<msg-1@acme>"));
			assertEquals("order.edi", AS2Server.getEvents("<msg-1@acme>").get(0).getData("IN_FILENAME"));
			assertFalse("an AS2 file older than the archive age is deleted", old.exists());
			assertTrue(recent.exists());
		} finally {
			// Runs even when an assertion fails, so later tests find neither running services nor
			// cleanup still switched on.
			AS2Manager.shutdown();
			BridgeGateController.isAS2FileCleanup = false;
		}
	}
}
