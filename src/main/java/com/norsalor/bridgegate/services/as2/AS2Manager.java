package com.norsalor.bridgegate.services.as2;

import com.norsalor.as2.app.AS2EventPersister;
import com.norsalor.as2.app.AS2FileCleanupUtil;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

/**
 * Starts and stops the AS2 services of a server: the event persister, and the cleanup of old AS2
 * files when AS2_FILE_CLEANUP is set.
 */
public final class AS2Manager {

	private static AS2Manager instance;

	private final AS2EventPersister eventPersister;
	private final AS2FileCleanupUtil fileCleanup;

	private AS2Manager() {
		eventPersister = AS2EventPersister.getInstance();
		fileCleanup = BridgeGateController.isAS2FileCleanup ? AS2FileCleanupUtil.getInstance() : null;
		Log.info(getClass(), "AS2 services started (event persister" + (fileCleanup != null ? ", file cleanup)" : ")"));
	}

	public static synchronized AS2Manager getInstance() {
		if (instance == null) {
			instance = new AS2Manager();
		}
		return instance;
	}

	public static synchronized boolean isRunning() {
		return instance != null;
	}

	/** Stops the AS2 services. */
	public static synchronized void shutdown() {
		if (instance != null) {
			AS2EventPersister.shutdown();
			if (instance.fileCleanup != null) {
				AS2FileCleanupUtil.shutdown();
			}
			instance = null;
			Log.info(AS2Manager.class, "AS2 services stopped");
		}
	}
}
