package com.norsalor.bridgegate.bam;

import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.util.log.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks once a minute that the server's listening socket ports still take connections, counting
 * the checks and failures of each port and logging when a port stops or starts answering; stops
 * on stopInstance.
 */
public class ConnectionStatsMonitor {
	private static ConnectionStatsMonitor instance;

	private final ScheduledExecutorService timer;
	// port -> {checks, failures, last result (1 = answered)}
	private final Map<Integer, long[]> stats = new HashMap<Integer, long[]>();

	private ConnectionStatsMonitor() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "ConnectionStatsMonitor");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::check, 60, 60, TimeUnit.SECONDS);
	}

	public static synchronized ConnectionStatsMonitor getInstance() {
		if (instance == null) {
			instance = new ConnectionStatsMonitor();
		}
		return instance;
	}

	public static synchronized void stopInstance() {
		if (instance != null) {
			instance.timer.shutdownNow();
			instance = null;
		}
	}

	private void check() {
		for (Integer port : ServerSocketManager.getInstance().getPorts()) {
			boolean answered;
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 5000);
				answered = true;
			} catch (Exception e) {
				answered = false;
			}
			long[] st = stats.computeIfAbsent(port, p -> new long[] { 0, 0, 1 });
			st[0]++;
			if (!answered) {
				st[1]++;
			}
			if ((st[2] == 1) != answered) {
				if (answered) {
					Log.info(getClass(), "Port " + port + " takes connections again");
				} else {
					Log.warn(getClass(), "Port " + port + " does not take connections (" + st[1] + " of " + st[0] + " checks failed)");
				}
				st[2] = answered ? 1 : 0;
			}
		}
	}
}
