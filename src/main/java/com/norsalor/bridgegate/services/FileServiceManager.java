package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.Closeable;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the folders of the services whose workflow starts with a FILE get data (FILE_LOCATION
 * and FILENAMEMASK, its own or of its predefined connection): each file that arrives starts the
 * workflow, whose FILE adapter reads that file (and deletes it unless DELETE is FALSE).
 */
public class FileServiceManager {

	/** How often the folders are looked at. */
	private static final long POLL_MILLIS = 1000;

	private static FileServiceManager instance = null;

	private final Map<ServiceKey, FileListener> listeners = new ConcurrentHashMap<ServiceKey, FileListener>();

	public static synchronized FileServiceManager getInstance() {
		if (instance == null) instance = new FileServiceManager();
		return instance;
	}

	/** Starts a listener for each enabled FILE service that has none, and stops the others. */
	public synchronized void refresh() {
		List<ServiceKey> wanted = new ArrayList<ServiceKey>();
		for (Map.Entry<Service, Workflow> e : RealTimeManager.getInstance().getServiceWorkflows().entrySet()) {
			GetData gd = e.getValue().getFirstGetData();
			if (gd == null || !"FILE".equals(gd.getAdapterType()) || !e.getKey().isEnabled()) continue;
			ServiceKey key = e.getKey().getServiceKey();
			wanted.add(key);
			FileListener l = listeners.get(key);
			if (l == null || l.closed) {
				l = new FileListener(e.getKey());
				listeners.put(key, l);
				RealTimeManager.addFileListener(l);
				l.start();
			}
		}
		for (ServiceKey key : new ArrayList<ServiceKey>(listeners.keySet())) {
			if (!wanted.contains(key)) listeners.remove(key).close();
		}
	}

	/** The keys of the services whose folders are watched. */
	public List<ServiceKey> getListeningServices() {
		return new ArrayList<ServiceKey>(listeners.keySet());
	}

	/**
	 * The files of the folder that the FILENAMEMASK takes (every file without a mask), as a FILE
	 * service reads them and the console counts them; null when the folder cannot be listed.
	 */
	public static List<File> maskedFiles(File dir, Object mask) {
		File[] files = dir.listFiles();
		if (files == null) return null;
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + (mask == null || String.valueOf(mask).isEmpty() ? "*" : mask));
		List<File> taken = new ArrayList<File>();
		for (File f : files) {
			if (f.isFile() && matcher.matches(f.toPath().getFileName())) taken.add(f);
		}
		return taken;
	}

	private static class FileListener extends Thread implements Closeable {

		private final Service svc;
		private volatile boolean closed = false;
		/** The files already handed to a run, with their time: a file left in the folder is not run again. */
		private final Map<String, Long> handled = new HashMap<String, Long>();

		FileListener(Service svc) {
			super("FileService-" + svc.getName());
			this.svc = svc;
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (!closed) {
					// as the other real-time services, it starts once the services are registered
					try {
						if (RealTimeManager.getServiceRegistry().getCount() == 0) poll();
					} catch (RuntimeException e) {
						Log.error(getClass(), "File service " + svc + " failed: " + e.getMessage(), e);
					}
					Thread.sleep(POLL_MILLIS);
				}
			} catch (InterruptedException e) {
				Log.debug(getClass(), "File service " + svc + " stopped");
			}
		}

		private void poll() {
			Workflow wf = RealTimeManager.getInstance().findWorkflow(svc);
			GetData gd = wf != null ? wf.getFirstGetData() : null;
			if (gd == null) return;
			Map attrs = ServerSocketManager.attributes(svc, gd);
			Object location = attrs.get("FILE_LOCATION");
			List<File> files = location != null ? maskedFiles(new File(String.valueOf(location)), attrs.get("FILENAMEMASK")) : null;
			List<File> arrived = new ArrayList<File>();
			List<String> paths = new ArrayList<String>();
			long settled = System.currentTimeMillis() - POLL_MILLIS;
			for (File f : files != null ? files : new ArrayList<File>()) {
				paths.add(f.getAbsolutePath());
				// a file changed since the last look may still be being written: it waits for the next
				if (f.lastModified() < settled) arrived.add(f);
			}
			arrived.sort((a, b) -> a.lastModified() != b.lastModified() ? Long.compare(a.lastModified(), b.lastModified()) : a.getName().compareTo(b.getName()));
			handled.keySet().retainAll(paths);
			for (File f : arrived) {
				if (closed || Long.valueOf(f.lastModified()).equals(handled.get(f.getAbsolutePath()))) continue;
				handled.put(f.getAbsolutePath(), f.lastModified());
				// the other files count as read in this run, so its FILE adapter reads this one
				WFSession session = new WFSession();
				session.getProcessedFiles(gd.getId()).addAll(paths);
				session.getProcessedFiles(gd.getId()).remove(f.getAbsolutePath());
				RealTimeManager.getInstance().processEvent("FILE", null, svc, session);
			}
		}

		public void close() {
			closed = true;
		}
	}
}
