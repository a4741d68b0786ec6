package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

/**
 * Holds back new work while the heap is nearly full: a service about to start a workflow waits
 * in {@link #waitForMoreMemory(String)} until the used heap is below the allowed share again (at
 * most MEMORY_WAIT_SECONDS). The garbage collector monitor (MemoryWarningSystem) reports each
 * collection through {@link #notifyMemoryUsage()}, which wakes the waiting services.
 */
public class MemoryManager {
	private static MemoryManager instance;

	private final Object lock = new Object();
	private final double maxUsedShare;
	private final long maxWaitMillis;
	private volatile boolean stopped = false;

	private MemoryManager() {
		BridgeGateController bc = BridgeGateController.getInstance();
		maxUsedShare = parse(bc.getSetting("MEMORY_MAX_USED_PERCENT", "85"), 85) / 100.0;
		maxWaitMillis = parse(bc.getSetting("MEMORY_WAIT_SECONDS", "300"), 300) * 1000L;
		if (BridgeGateController.isMemoryManagerEnabled()) {
			try {
				MemoryWarningSystem.installGCMonitoring(this);
			} catch (Throwable t) {
				Log.warn(getClass(), "Unable to install the garbage collector monitor: " + t.getMessage());
			}
		}
	}

	private static long parse(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static synchronized MemoryManager getInstance() {
		if (instance == null) {
			instance = new MemoryManager();
			Log.info(MemoryManager.class, "MemoryManager started");
		}
		return instance;
	}

	/** Wakes the waiting services and stops holding back work. */
	public static synchronized void shutdown() {
		if (instance != null) {
			instance.stopped = true;
			instance.notifyMemoryUsage();
			instance = null;
		}
	}

	/** True when the used heap is below the allowed share of the maximum heap. */
	public boolean isMemoryAvailable() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		long limit = Math.min((long) (rt.maxMemory() * maxUsedShare), BridgeGateController.getInstance().getMaxMemoryUseAllowed());
		return used < limit;
	}

	/** Called after a garbage collection: the waiting services check the heap again. */
	public void notifyMemoryUsage() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/** Waits while the heap is too full (at most the wait time); the service is named in the log. */
	public void waitForMoreMemory(String serviceName) {
		if (!BridgeGateController.isMemoryManagerEnabled() || isMemoryAvailable()) {
			return;
		}
		long deadline = System.currentTimeMillis() + maxWaitMillis;
		Log.warn(getClass(), serviceName + " waits for free memory");
		synchronized (lock) {
			while (!stopped && !isMemoryAvailable()) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					Log.warn(getClass(), serviceName + " continues after waiting " + (maxWaitMillis / 1000) + " s for free memory");
					return;
				}
				try {
					lock.wait(Math.min(wait, 5000L));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
