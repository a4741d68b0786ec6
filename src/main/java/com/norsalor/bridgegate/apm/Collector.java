/*
 * Sampling runs on one daemon thread, which starts with the first getInstance. shutdownGatherer
 * stops the thread and drops the instance, so a later getInstance starts a new collector with no
 * samples.
 */
package com.norsalor.bridgegate.apm;

import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.util.log.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Gathers the background process figures for the dashboard charts once a minute (running
 * workflow threads and memory in use), keeping the last day; stops on shutdownGatherer.
 */
public class Collector {
	/**
	 * One sample a minute for 24 hours gives 1440 samples at most.
	 */
	private static final int MAX_SAMPLES = 24 * 60;
	private static Collector instance;

	private final ScheduledExecutorService gatherer;
	private final Deque<long[]> samples = new ArrayDeque<long[]>();

	private Collector() {
		// A daemon thread does not keep the JVM running at exit.
		gatherer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "Collector");
			t.setDaemon(true);
			return t;
		});
		gatherer.scheduleAtFixedRate(this::gather, 0, 60, TimeUnit.SECONDS);
	}

	public static synchronized Collector getInstance() {
		if (instance == null) {
			instance = new Collector();
		}
		return instance;
	}

	public static synchronized void shutdownGatherer() {
		if (instance != null) {
			instance.gatherer.shutdownNow();
			instance = null;
		}
	}

	private void gather() {
		// Catching every Throwable keeps the fixed-rate schedule going, because a run that throws
		// would cancel all later runs.
		try {
			Runtime rt = Runtime.getRuntime();
			// Each sample is {time in ms, active workflow threads, heap bytes in use}.
			long[] sample = new long[] { System.currentTimeMillis(), ActiveThreads.getInstance().getActiveCount(), rt.totalMemory() - rt.freeMemory() };
			synchronized (samples) {
				samples.addLast(sample);
				while (samples.size() > MAX_SAMPLES) {
					samples.removeFirst();
				}
			}
		} catch (Throwable t) {
			Log.debug(getClass(), "Unable to gather the background process figures", t);
		}
	}
}
