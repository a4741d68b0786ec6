package com.norsalor.bridgegate.util.commandline;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs command lines for the server in a process of their own: a small server on the loopback
 * address (port COMMAND_LINE_PROXY_PORT, default 9099) that takes one command line per connection
 * (a UTF string; words split at blanks, double quotes group), runs it without a shell and answers
 * with its exit code (int) and its joined output (UTF string). Started by the load balance policy
 * when COMMAND_LINE_PROXY_ENABLED is set.
 */
public class CommandLineProxy {
	private static final int MAX_OUTPUT = 60000;
	private static ServerSocket serverSocket;
	private static Thread acceptThread;

	private CommandLineProxy() {
	}

	/** Starts the proxy server, when not yet running. */
	public static synchronized void startProxyServer() {
		if (serverSocket != null && !serverSocket.isClosed()) {
			return;
		}
		int port = Integer.parseInt(BridgeGateController.getInstance().getSetting("COMMAND_LINE_PROXY_PORT", "9099").trim());
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			Log.error(CommandLineProxy.class, "Unable to start the command line proxy on port " + port + ": " + e.getMessage(), e);
			return;
		}
		final ServerSocket ss = serverSocket;
		acceptThread = new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					serve(s);
				} catch (IOException e) {
					if (!ss.isClosed()) {
						Log.warn(CommandLineProxy.class, "Command line proxy: " + e.getMessage());
					}
				}
			}
		}, "CommandLineProxy");
		acceptThread.setDaemon(true);
		acceptThread.start();
		Log.info(CommandLineProxy.class, "Command line proxy listening on " + ss.getLocalSocketAddress());
	}

	/** The port the proxy listens on, -1 when it is not running. */
	public static synchronized int getPort() {
		return serverSocket == null || serverSocket.isClosed() ? -1 : serverSocket.getLocalPort();
	}

	public static synchronized void stopProxyServer() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Log.debug(CommandLineProxy.class, e.getMessage());
			}
			serverSocket = null;
		}
	}

	private static void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		String commandLine = in.readUTF();
		int exit;
		String output;
		try {
			Process p = new ProcessBuilder(split(commandLine)).redirectErrorStream(true).start();
			output = read(p.getInputStream());
			if (!p.waitFor(10, TimeUnit.MINUTES)) {
				p.destroyForcibly();
			}
			exit = p.exitValue();
		} catch (Exception e) {
			exit = -1;
			output = e.getMessage() == null ? e.toString() : e.getMessage();
		}
		Log.debug(CommandLineProxy.class, "Ran '" + commandLine + "': exit " + exit);
		out.writeInt(exit);
		out.writeUTF(output);
		out.flush();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			if (b.size() < MAX_OUTPUT) {
				b.write(buf, 0, Math.min(n, MAX_OUTPUT - b.size()));
			}
		}
		return b.toString();
	}

	/** The words of a command line: split at blanks, a double-quoted part kept as one word. */
	static List<String> split(String commandLine) {
		List<String> words = new ArrayList<String>();
		StringBuilder w = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : commandLine.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any) {
					words.add(w.toString());
					w.setLength(0);
					any = false;
				}
			} else {
				w.append(c);
				any = true;
			}
		}
		if (any) {
			words.add(w.toString());
		}
		return words;
	}
}
