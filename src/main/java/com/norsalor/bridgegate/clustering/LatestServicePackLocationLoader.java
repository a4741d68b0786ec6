/*
 * Fetches a text body from a configured URL on a daemon timer and hands it to the controller,
 * trimmed, as the latest service pack location. The first getInstance call creates the single
 * instance. Its constructor schedules the first read at once, and each later read a day after the
 * previous one ends. shutdown stops the timer and clears the instance, so a later getInstance
 * starts again.
 */
package com.norsalor.bridgegate.clustering;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Reads the locations of the latest service packs (one per line) from the setting
 * SERVICE_PACK_LOCATION_URL once a day into BridgeGateController.getLatestServicePackLocation();
 * reads nothing when the setting is empty. Stops on shutdown.
 */
public class LatestServicePackLocationLoader {
	private static LatestServicePackLocationLoader instance;

	private final ScheduledExecutorService timer;

	private LatestServicePackLocationLoader() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "LatestServicePackLocationLoader");
			t.setDaemon(true);
			return t;
		});
		// Counts the 24 hours from the end of each read, so on this single thread a slow read
		// pushes the next one back instead of overlapping it.
		timer.scheduleWithFixedDelay(this::load, 0, 24, TimeUnit.HOURS);
	}

	public static synchronized LatestServicePackLocationLoader getInstance() {
		if (instance == null) {
			instance = new LatestServicePackLocationLoader();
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
		// A missing controller reads as an empty URL, so the load is skipped instead of failing.
		String url = BridgeGateController.getInstance() == null ? "" : BridgeGateController.getInstance().servicePackLocationURL;
		if (url == null || url.isEmpty()) {
			return;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			try (InputStream in = conn.getInputStream()) {
				BridgeGateController.setLatestServicePackLocation(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			// Any failure, including a connect taking over 10 s or a read silent for 30 s, is only
			// logged. The previous location stays, and the next try comes a day later.
			Log.warn(getClass(), "Unable to read the latest service pack location from " + url + ": " + e.getMessage());
		}
	}
}
