package com.norsalor.bridgegate.clustering;

import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the map of the accounts to their workflow groups (the folders under the root folder),
 * read again every few minutes while the server runs; stops on shutdown.
 */
public class WfGroupMapLoader {
	private static final long RELOAD_MINUTES = 5;
	private static WfGroupMapLoader instance;

	private final ScheduledExecutorService timer;
	private volatile Map<String, List<String>> wfGroups = new TreeMap<String, List<String>>();

	private WfGroupMapLoader() {
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "WfGroupMapLoader");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::load, 0, RELOAD_MINUTES, TimeUnit.MINUTES);
	}

	public static synchronized WfGroupMapLoader getInstance() {
		if (instance == null) {
			instance = new WfGroupMapLoader();
		}
		return instance;
	}

	public static synchronized void shutdown() {
		if (instance != null) {
			instance.timer.shutdownNow();
			instance = null;
		}
	}

	private void load() {
		try {
			Map<String, List<String>> m = new TreeMap<String, List<String>>();
			String[] accounts = FileUtil.getDirectoryListing("", 1, "DIRECTORY");
			if (accounts != null) {
				for (String account : accounts) {
					String[] groups = FileUtil.getDirectoryListing(account.toLowerCase(), 1, "DIRECTORY");
					m.put(account.toLowerCase(), groups == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(groups)));
				}
			}
			wfGroups = m;
			Log.debug(getClass(), "Workflow groups loaded for " + m.size() + " accounts");
		} catch (Throwable t) {
			Log.warn(getClass(), "Unable to load the workflow groups: " + t.getMessage());
		}
	}
}
