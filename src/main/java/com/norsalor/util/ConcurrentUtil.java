package com.norsalor.util;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.norsalor.util.log.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The server's shared thread pools: one scheduler for periodic jobs and one pool for tasks that may
 * block (file clean-ups, synchronizers, managers). Their threads are daemons, so they never hold
 * the JVM open; {@link #shutdown()} stops both at server stop.
 */
public class ConcurrentUtil {

	private static ScheduledExecutorService scheduler;
	private static ListeningExecutorService blockingPool;

	private static ThreadFactory threads(String prefix) {
		return new ThreadFactoryBuilder().setNameFormat(prefix + "-%d").setDaemon(true)
				.setUncaughtExceptionHandler((t, e) -> Log.error(ConcurrentUtil.class, "Uncaught in " + t.getName() + ": " + e.getMessage(), e))
				.build();
	}

	private static synchronized ScheduledExecutorService scheduler() {
		if (scheduler == null || scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(4, threads("bg-scheduled"));
		}
		return scheduler;
	}

	private static synchronized ListeningExecutorService blockingPool() {
		if (blockingPool == null || blockingPool.isShutdown()) {
			blockingPool = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(threads("bg-blocking")));
		}
		return blockingPool;
	}

	/**
	 * Runs the task every period after the initial delay. An exception of one run is logged and
	 * does not stop the later runs.
	 */
	public static ScheduledFuture<?> scheduleAtFixedRate(final Runnable task, long initialDelay, long period, TimeUnit unit) {
		return scheduler().scheduleAtFixedRate(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				Log.warn(ConcurrentUtil.class, "Scheduled task failed: " + t.getMessage(), t);
			}
		}, initialDelay, period, unit);
	}

	/** Runs a task that may block on a thread of its own pool. */
	public static ListenableFuture<?> blocking(Runnable task) {
		return blockingPool().submit(task);
	}

	/** Runs the listener once the future is done, whether it succeeded or failed. */
	public static void onComplete(ListenableFuture<?> future, Runnable listener) {
		future.addListener(listener, MoreExecutors.directExecutor());
	}

	/** Stops the periodic jobs and interrupts the blocking tasks. */
	public static synchronized void shutdown() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
		if (blockingPool != null) {
			blockingPool.shutdownNow();
		}
	}
}
