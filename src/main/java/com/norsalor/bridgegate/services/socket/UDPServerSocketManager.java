/*
 * Keeps one datagram socket per UDP socket service, keyed by local port, and passes each datagram
 * to RealTimeManager as a temporary file. refresh opens the sockets that enabled services need and
 * closes the rest. listen starts a daemon thread per socket that runs receiveLoop until the socket
 * is closed.
 */
package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on the UDP ports of the services whose workflow starts with a BridgeGateSocket get
 * data with PROTOCOL UDP (PORT, BIND_ADDRESS default 127.0.0.1): each datagram starts the
 * workflow with its contents.
 */
public class UDPServerSocketManager {

	private static UDPServerSocketManager instance = null;

	/**
	 * Keyed by the port actually bound, which for PORT 0 is the one the system picked.
	 */
	private final Map<Integer, DatagramSocket> listeners = new ConcurrentHashMap<Integer, DatagramSocket>();

	public static synchronized UDPServerSocketManager getInstance() {
		if (instance == null) {
			instance = new UDPServerSocketManager();
			// The first call to getInstance also opens the listeners.
			instance.refresh();
		}
		return instance;
	}

	/** Listens for each registered UDP socket service, and stops listening for those no longer enabled (or moved). */
	public synchronized void refresh() {
		java.util.List<Integer> wanted = new java.util.ArrayList<Integer>();
		for (Map.Entry<Service, Workflow> e : RealTimeManager.getInstance().getServiceWorkflows().entrySet()) {
			GetData gd = e.getValue().getFirstGetData();
			// Only BridgeGateSocket get data whose PROTOCOL is UDP in any case are taken; a
			// missing PROTOCOL becomes "null" and does not match.
			if (gd == null || !"BridgeGateSocket".equals(gd.getAdapterType()) || !e.getKey().isEnabled()
					|| !"UDP".equalsIgnoreCase(String.valueOf(ServerSocketManager.attributes(e.getKey(), gd).get("PROTOCOL")))) continue;
			try {
				wanted.add(listen(e.getKey(), gd));
			} catch (IOException ex) {
				Log.error(getClass(), "Cannot listen for service " + e.getKey() + ": " + ex.getMessage(), ex);
			}
		}
		for (Integer port : new java.util.ArrayList<Integer>(listeners.keySet())) {
			// Closing a socket makes its pending receive throw; the loop then sees isClosed and
			// ends.
			if (!wanted.contains(port)) listeners.remove(port).close();
		}
	}

	/** Starts listening for the service; returns the port. */
	public int listen(final Service svc, GetData gd) throws IOException {
		Map attrs = ServerSocketManager.attributes(svc, gd);
		// A missing PORT becomes 0, which lets the system choose a free port.
		int port = Integer.parseInt(String.valueOf(attrs.getOrDefault("PORT", "0")).trim());
		// A fixed port that is already open keeps its socket, and returning it tells refresh the
		// port is still wanted.
		if (port > 0 && listeners.containsKey(port)) return port;
		String bind = String.valueOf(attrs.getOrDefault("BIND_ADDRESS", "127.0.0.1"));
		final DatagramSocket ds = new DatagramSocket(port, InetAddress.getByName(bind));
		final int actual = ds.getLocalPort();
		listeners.put(actual, ds);
		Thread t = new Thread(() -> receiveLoop(ds, svc), "UdpService-" + actual);
		t.setDaemon(true);
		t.start();
		return actual;
	}

	private void receiveLoop(DatagramSocket ds, Service svc) {
		// 65535 bytes holds any UDP datagram; the one buffer is reused because each datagram is
		// written out before the next receive.
		byte[] buf = new byte[65535];
		while (!ds.isClosed()) {
			try {
				// A new packet each time restores the full buffer length, which the previous
				// receive shrank to that datagram's size.
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				ds.receive(p);
				File data = File.createTempFile("bg_udp_", ".dat");
				// Only offset to offset+length is written, e.g. a 12-byte datagram gives a 12-byte
				// file, not 65535 bytes.
				Files.write(data.toPath(), Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength()));
				// Processing runs on the receive thread, so the next datagram waits until this
				// one's workflow returns.
				RealTimeManager.getInstance().processEvent("BridgeGateSocket", data.getAbsolutePath(), svc, null);
				data.delete();
			} catch (IOException e) {
				// An exception after the socket is closed is the normal end of the loop and is not
				// logged.
				if (!ds.isClosed()) Log.debug(getClass(), "UDP receive failed: " + e.getMessage());
			}
		}
	}

	public synchronized void shutdown() {
		for (DatagramSocket ds : listeners.values()) ds.close();
		listeners.clear();
	}
}
