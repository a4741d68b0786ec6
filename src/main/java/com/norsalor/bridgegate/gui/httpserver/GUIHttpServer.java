package com.norsalor.bridgegate.gui.httpserver;

import com.norsalor.bridgegate.workbenchRequest.WorkbenchRequestHandler;
import com.norsalor.util.log.Log;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP server inside the Workbench client, on a local port of this machine only: it serves the
 * web pages of the client's screens (the files under the client's workbench_react, workbench_js
 * and docs folders) and hands their Workbench API requests (/workbench...) to a
 * WorkbenchRequestHandler. The screens open their pages at http://localhost:httpPort.
 */
public class GUIHttpServer
{
	/** The port the server listens on (0 while it is not started). */
	public static int httpPort = 0;

	private static HttpServer server;
	private static ExecutorService executor;

	private GUIHttpServer()
	{
	}

	/**
	 * Starts the server unless it runs already; its port is then in httpPort.
	 */
	public static synchronized void start() throws IOException
	{
		if (server != null)
		{
			return;
		}
		// a free port of the loopback address, picked by the system
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// a handler keeps the state of one request (its answer code, the file uploaded), so each
		// request gets its own
		httpServer.createContext("/", exchange -> new WorkbenchRequestHandler().handle(exchange));
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "GUIHttpServer");
			thread.setDaemon(true);
			return thread;
		});
		httpServer.setExecutor(executor);
		httpServer.start();
		server = httpServer;
		httpPort = httpServer.getAddress().getPort();
		Log.info(GUIHttpServer.class, "Workbench HTTP server listening on localhost:" + httpPort);
	}

	/**
	 * Stops the server (when the client closes).
	 */
	public static synchronized void stop()
	{
		if (server != null)
		{
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
			httpPort = 0;
		}
	}
}
