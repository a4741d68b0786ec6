package com.norsalor.bridgegate.connection.as2;

import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Calls the administration pages of a BridgeGate AS2 server over HTTP: its status page (state,
 * inbox and outbox sizes), and the clearing of its message totals. The port is given as text; a
 * port that is not a number throws NumberFormatException.
 */
public final class AS2Connection {
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 15000;

	private AS2Connection() {
	}

	/** Whether the AS2 server answers its status page with 200 OK. */
	public static boolean ping(String host, String port) throws IOException {
		HttpURLConnection conn = open(host, port, "/status");
		try {
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The AS2 server's status: the status line of its answer (e.g. "HTTP/1.1 200 OK") followed by
	 * the status page, which gives "Inbox Total Size:" and "Outbox Total Size:" paragraphs.
	 */
	public static String status(String host, String port) throws IOException {
		HttpURLConnection conn = open(host, port, "/status");
		try {
			int code = conn.getResponseCode();
			String statusLine = conn.getHeaderField(0);
			if (statusLine == null) {
				statusLine = "HTTP/1.1 " + code + " " + conn.getResponseMessage();
			}
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = "";
			if (in != null) {
				try {
					body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} finally {
					in.close();
				}
			}
			return statusLine + "\r\n" + body;
		} finally {
			conn.disconnect();
		}
	}

	/** Has the AS2 server set its message totals back to zero; whether it did. */
	public static boolean clearStats(String host, String port) {
		try {
			HttpURLConnection conn = open(host, port, "/clearstats");
			try {
				return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				conn.disconnect();
			}
		} catch (IOException | NumberFormatException e) {
			Log.debug(AS2Connection.class, "clearStats " + host + ":" + port + " error: " + e.getMessage());
			return false;
		}
	}

	private static HttpURLConnection open(String host, String port, String path) throws IOException {
		URL url = new URL("http", host, Integer.parseInt(port.trim()), path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("GET");
		return conn;
	}
}
