/*
 * Runs the controller's loadWfGroupMap on one daemon thread, at once and then five minutes after
 * each run ends, and logs how many groups it returned. getInstance lazily creates the single
 * instance and starts its timer. shutdown stops the timer and clears the instance, so the next
 * getInstance starts again.
 */
package com.norsalor.bridgegate.clustering;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads the controller's map of the workflow groups (BridgeGateController.loadWfGroupMap) again
 * every few minutes while the server runs; stops on shutdown.
 */
public class WfGroupMapLoader {
	private static final long RELOAD_MINUTES = 5;
	private static WfGroupMapLoader instance;

	private final ScheduledExecutorService timer;

	private WfGroupMapLoader() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "WfGroupMapLoader");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::load, 0, RELOAD_MINUTES, TimeUnit.MINUTES);
	}

	public static synchronized WfGroupMapLoader getInstance() {
		if (instance == null) {
			instance = new WfGroupMapLoader();
		}
		return instance;
	}

	public static synchronized void shutdown() {
		if (instance != null) {
			instance.timer.shutdownNow();
			instance = null;
		}
	}

	private void load() {
		try {
			Log.debug(getClass(), "Workflow groups loaded: " + BridgeGateController.getInstance().loadWfGroupMap().size());
		} catch (Throwable t) {
			// Catching Throwable keeps the schedule alive: an exception escaping load, for example
			// when there is no controller yet, would cancel every later run.
			Log.warn(getClass(), "Unable to load the workflow groups: " + t.getMessage());
		}
	}
}
