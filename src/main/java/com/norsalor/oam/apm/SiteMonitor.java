package com.norsalor.oam.apm;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches the server's own web site (the setting SERVER_URL) once a minute and logs when it stops
 * or starts answering again; stops on shutdown. Started by the load balance policy when
 * SITE_MONITOR_ENABLED is set, and started again by it when it is no longer running.
 */
public class SiteMonitor {
	private static SiteMonitor instance;

	private final ScheduledExecutorService timer;
	private volatile boolean siteUp = true;

	private SiteMonitor() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "SiteMonitor");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::check, 60, 60, TimeUnit.SECONDS);
	}

	public static SiteMonitor getInstance() {
		return getInstance(true);
	}

	/** The running monitor; when there is none, a new one if create is set, else null. */
	public static synchronized SiteMonitor getInstance(boolean create) {
		if (instance == null && create) {
			instance = new SiteMonitor();
		}
		return instance;
	}

	public static synchronized boolean isRunning() {
		return instance != null && !instance.timer.isShutdown();
	}

	public void shutdown() {
		timer.shutdownNow();
		synchronized (SiteMonitor.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void check() {
		String url = BridgeGateController.getInstance().serverUrl;
		if (url == null || url.isEmpty()) {
			return;
		}
		boolean up;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				up = conn.getResponseCode() < 500;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			up = false;
		}
		if (up != siteUp) {
			if (up) {
				Log.info(getClass(), "Site " + url + " answers again");
			} else {
				Log.warn(getClass(), "Site " + url + " does not answer");
			}
			siteUp = up;
		}
	}
}
