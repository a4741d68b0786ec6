package com.norsalor.bridgegate.services.socket;

import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.BridgeGateSocketAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens on the TCP ports of the services whose workflow starts with a BridgeGateSocket get
 * data (PORT, and BIND_ADDRESS, default 127.0.0.1, its own or of its predefined connection;
 * not PROTOCOL UDP, see UDPServerSocketManager). Each connection's data (read until the caller
 * closes its output) starts the workflow; a send data answering the caller writes back on the
 * same connection before it closes.
 */
public class ServerSocketManager {

	private static ServerSocketManager instance = null;

	private final Map<Integer, ServerSocket> listeners = new ConcurrentHashMap<Integer, ServerSocket>();

	public static synchronized ServerSocketManager getInstance() {
		if (instance == null) {
			instance = new ServerSocketManager();
			instance.refresh();
		}
		return instance;
	}

	/**
	 * Opens a listener for each registered socket service that has none, and closes those of
	 * services no longer enabled (or no longer on that port).
	 */
	public synchronized void refresh() {
		List<Integer> wanted = new ArrayList<Integer>();
		for (Map.Entry<Service, Workflow> e : RealTimeManager.getInstance().getServiceWorkflows().entrySet()) {
			GetData gd = e.getValue().getFirstGetData();
			if (gd == null || !"BridgeGateSocket".equals(gd.getAdapterType()) || !e.getKey().isEnabled()
					|| "UDP".equalsIgnoreCase(String.valueOf(attributes(e.getKey(), gd).get("PROTOCOL")))) continue;
			try {
				wanted.add(listen(e.getKey(), gd));
			} catch (IOException ex) {
				Log.error(getClass(), "Cannot listen for service " + e.getKey() + ": " + ex.getMessage(), ex);
			}
		}
		for (Integer port : getPorts()) {
			if (wanted.contains(port)) continue;
			try {
				listeners.remove(port).close();
			} catch (IOException ex) {
				Log.debug(getClass(), "Closing listener: " + ex.getMessage());
			}
		}
	}

	/**
	 * The get data's adapter attributes as its adapter gets them: with those of the predefined
	 * connection it names (PORT, BIND_ADDRESS and PROTOCOL may come from there).
	 */
	public static Map attributes(Service svc, GetData gd) {
		IAdapter adapter = AdapterFactory.getAdapter(gd.getAdapterType());
		if (adapter == null) return gd.getAdapterAttribMap();
		WFSession session = new WFSession();
		session.setWorkflow(RealTimeManager.getInstance().findWorkflow(svc));
		adapter.init(gd, AdapterFactory.getMergedMap(gd.getAdapterAttribMap()), session);
		return adapter.getAdapterAttributeMap();
	}

	/** Starts listening for the service; returns the port (useful when PORT is 0). */
	public int listen(final Service svc, GetData gd) throws IOException {
		Map attrs = attributes(svc, gd);
		int port = Integer.parseInt(String.valueOf(attrs.getOrDefault("PORT", "0")).trim());
		if (port > 0 && listeners.containsKey(port)) return port;
		String bind = String.valueOf(attrs.getOrDefault("BIND_ADDRESS", "127.0.0.1"));
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(bind));
		final int actual = ss.getLocalPort();
		listeners.put(actual, ss);
		Thread t = new Thread(() -> acceptLoop(ss, svc), "SocketService-" + actual);
		t.setDaemon(true);
		t.start();
		Log.info(getClass(), "Listening on port " + actual + " for service " + svc);
		return actual;
	}

	private void acceptLoop(ServerSocket ss, Service svc) {
		while (!ss.isClosed()) {
			try {
				final Socket s = ss.accept();
				Thread t = new Thread(() -> handle(s, svc), "SocketService-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!ss.isClosed()) Log.debug(getClass(), "Accept failed: " + e.getMessage());
			}
		}
	}

	private void handle(Socket s, Service svc) {
		try (Socket socket = s) {
			File data = File.createTempFile("bg_socket_", ".dat");
			// The input stream is not closed: closing it would close the connection the answer
			// goes back on.
			InputStream in = socket.getInputStream();
			Files.write(data.toPath(), in.readAllBytes());
			Workflow wf = RealTimeManager.getInstance().findWorkflow(svc);
			WFSession session = new WFSession();
			if (wf != null && wf.getFirstGetData() != null && !socket.isOutputShutdown()) {
				IAdapter adapter = wf.getFirstGetData().getAdapter(session);
				if (adapter instanceof BridgeGateSocketAdapter) {
					OutputStream out = socket.getOutputStream();
					((BridgeGateSocketAdapter) adapter).setSyncResponseOutPipe(out);
					((BridgeGateSocketAdapter) adapter).putRequestInfo("REMOTE_ADDR", socket.getInetAddress().getHostAddress());
					session.getSyncAdapterMap().put(wf.getFirstGetData().getId(), adapter);
				}
			}
			RealTimeManager.getInstance().processEvent("BridgeGateSocket", data.getAbsolutePath(), svc, session);
			data.delete();
		} catch (IOException e) {
			Log.error(getClass(), "Socket service " + svc + " failed: " + e.getMessage(), e);
		}
	}

	/** The ports listened on. */
	public List<Integer> getPorts() {
		return new ArrayList<Integer>(listeners.keySet());
	}

	public synchronized void shutdown() {
		for (ServerSocket ss : listeners.values()) {
			try {
				ss.close();
			} catch (IOException e) {
				Log.debug(getClass(), "Closing listener: " + e.getMessage());
			}
		}
		listeners.clear();
	}
}
