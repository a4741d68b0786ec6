package com.norsalor.as2.app;

import com.norsalor.as2.logging.Level;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AS2 server's log and its known events. Log lines go to the server log and, once the AS2 root
 * folder exists, to AS2Server/logs/as2-log-MMddyyyy.txt under the server root (the log the console's
 * AS2 log page lists); events read back from the events folder are kept by their key.
 */
public final class AS2Server {

	private static final Map<String, List<AS2ServerEvent>> events = new ConcurrentHashMap<String, List<AS2ServerEvent>>();

	private AS2Server() {
	}

	/** Writes a line to the AS2 log (to the server log only while the AS2 root folder does not exist). */
	public static synchronized void write(String message) {
		Log.info(AS2Server.class, message);
		File as2Root = new File(BridgeGateController.getInstance().AS2Root);
		if (!as2Root.isDirectory()) {
			return;
		}
		File logFile = new File(BridgeGateController.getInstance().getBridgeGateRootDir(), "AS2Server" + File.separator + "logs" + File.separator
				+ "as2-log-" + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".txt");
		logFile.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message);
		} catch (IOException e) {
			Log.warn(AS2Server.class, "AS2 log not writable: " + e.getMessage());
		}
	}

	/** Writes a line to the AS2 log at the level; FINEST to FINE go to the debug log only. */
	public static void log(Level level, String message) {
		if (level.compareTo(Level.INFO) < 0) {
			Log.debug(AS2Server.class, message);
		} else {
			write("[" + level + "] " + message);
		}
	}

	/** Reads an event that the event persister wrote and keeps it under its key. */
	public static AS2ServerEvent addEventFromFile(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			AS2ServerEvent event = (AS2ServerEvent) in.readObject();
			String key = String.valueOf(event.getData("AS2ServerEvent-Key"));
			events.computeIfAbsent(key, k -> new ArrayList<AS2ServerEvent>()).add(event);
			return event;
		}
	}

	/** The events known for the key. */
	public static List<AS2ServerEvent> getEvents(String key) {
		List<AS2ServerEvent> l = events.get(key);
		return l != null ? new ArrayList<AS2ServerEvent>(l) : new ArrayList<AS2ServerEvent>();
	}
}
