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
	// port -> {checks, failures, last result (1 = answered), time of the last check}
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
			// the address the port is listened on (BIND_ADDRESS of its service, as ServerSocketManager binds it)
			java.util.Map.Entry<com.norsalor.bridgegate.services.Service, com.norsalor.bridgegate.workflow.Workflow> svc = serviceOf(port);
			String host = svc == null ? "127.0.0.1" : String.valueOf(ServerSocketManager.attributes(svc.getKey(), svc.getValue().getFirstGetData()).getOrDefault("BIND_ADDRESS", "127.0.0.1"));
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), 5000);
				answered = true;
			} catch (Exception e) {
				answered = false;
			}
			long[] st;
			synchronized (stats) {
				st = stats.computeIfAbsent(port, p -> new long[] { 0, 0, 1, 0 });
			}
			st[0]++;
			st[3] = System.currentTimeMillis();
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

	/** The service of a listening port: the registered socket service whose first get data has that PORT (its own or of its predefined connection). */
	private static java.util.Map.Entry<com.norsalor.bridgegate.services.Service, com.norsalor.bridgegate.workflow.Workflow> serviceOf(int port) {
		for (java.util.Map.Entry<com.norsalor.bridgegate.services.Service, com.norsalor.bridgegate.workflow.Workflow> e
				: com.norsalor.bridgegate.services.RealTimeManager.getInstance().getServiceWorkflows().entrySet()) {
			com.norsalor.bridgegate.workflow.GetData gd = e.getValue() != null ? e.getValue().getFirstGetData() : null;
			if (gd != null && "BridgeGateSocket".equals(gd.getAdapterType()) && String.valueOf(port).equals(String.valueOf(ServerSocketManager.attributes(e.getKey(), gd).get("PORT")).trim())) {
				return e;
			}
		}
		return null;
	}

	/** The counted checks of every port, with the service listening there. */
	public java.util.List<ConnectionStats> getAllConnectionStats() {
		java.util.List<ConnectionStats> list = new java.util.ArrayList<ConnectionStats>();
		java.util.Map<Integer, long[]> copy;
		synchronized (stats) {
			copy = new java.util.TreeMap<Integer, long[]>(stats);
		}
		String serverName = com.norsalor.bridgegate.BridgeGateController.getInstance().getAliasName();
		for (Map.Entry<Integer, long[]> e : copy.entrySet()) {
			long[] st = e.getValue();
			ConnectionStats cs = new ConnectionStats(String.valueOf(e.getKey()));
			cs.setChecks(st[0]);
			cs.setFailures(st[1]);
			cs.setAnswering(st[2] == 1);
			cs.setLastCheck(st[3] > 0 ? new java.util.Date(st[3]) : null);
			cs.setServerName(serverName);
			java.util.Map.Entry<com.norsalor.bridgegate.services.Service, com.norsalor.bridgegate.workflow.Workflow> svc = serviceOf(e.getKey());
			if (svc != null) {
				cs.setAccount(svc.getKey().getAccountName());
				cs.setWfGroup(svc.getKey().getWFGroup());
				cs.setWorkflow(svc.getKey().getWFName());
			}
			list.add(cs);
		}
		return list;
	}

	/** Forgets the counted checks of a port, or of all ports for "ALL". */
	public void clearConnectionStats(String portKey) {
		synchronized (stats) {
			if ("ALL".equalsIgnoreCase(portKey)) {
				stats.clear();
			} else {
				try {
					stats.remove(Integer.valueOf(portKey.trim()));
				} catch (NumberFormatException e) {
					Log.debug(getClass(), "No port " + portKey);
				}
			}
		}
	}

	/**
	 * For each listening port of the account's socket services (all accounts for "ALL" or null):
	 * "port~true" when the port is listened on but its last check was refused (its connection
	 * backlog is full), else "port~false".
	 */
	public java.util.List<String> getSocketsExceedMax(String accountName) {
		java.util.List<String> list = new java.util.ArrayList<String>();
		for (Integer port : ServerSocketManager.getInstance().getPorts()) {
			java.util.Map.Entry<com.norsalor.bridgegate.services.Service, com.norsalor.bridgegate.workflow.Workflow> svc = serviceOf(port);
			if (accountName != null && !"ALL".equals(accountName) && (svc == null || !accountName.equalsIgnoreCase(svc.getKey().getAccountName()))) {
				continue;
			}
			long[] st;
			synchronized (stats) {
				st = stats.get(port);
			}
			list.add(port + "~" + (st != null && st[0] > 0 && st[2] == 0));
		}
		return list;
	}
}
