/*
 * Watches JVM memory through the platform management beans. Each instance registers a handler on
 * the memory bean. On a usage or collection threshold notification, the handler reads the used and
 * max values of one heap pool, chosen when the class loads, and passes them to every registered
 * Listener. setPercentageUsageThreshold arms that pool's usage threshold as a fraction of its max.
 * installGCMonitoring separately hooks each garbage collector bean: after non-minor collections it
 * logs per-pool occupancy, asks the given memory manager to check usage when the controller has it
 * enabled, and logs cumulative collection time against uptime.
 */
package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;
import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.logging.log4j.Level;

public class MemoryWarningSystem {
	/**
	 * Callback invoked on the management notification thread with the selected heap pool's used
	 * and max byte counts, read at the time of handling.
	 */
	public interface Listener {
		void memoryUsageLow(long usedMemory, long maxMemory);
	}

	/**
	 * Iterated by the memory handler in registration order; ArrayList keeps duplicates, so a
	 * listener added twice is called twice, and removeListener drops only one occurrence.
	 */
	private final Collection<Listener> listeners = new ArrayList<Listener>();
	/**
	 * Resolved during class initialisation, so if no heap pool supports usage thresholds the
	 * IllegalStateException surfaces as a failure to initialise this class.
	 */
	private static final MemoryPoolMXBean tenuredGenPool = findTenuredGenPool();
	private static MemoryManager _mm = null;

	/**
	 * Each construction adds a separate handler to the platform memory bean, and no shown method
	 * detaches it, so several instances mean several handlers firing per notification.
	 */
	public MemoryWarningSystem() {
		MemoryMXBean mbean = ManagementFactory.getMemoryMXBean();
		// The cast holds because the platform MemoryMXBean also implements NotificationEmitter.
		NotificationEmitter emitter = (NotificationEmitter) mbean;
		NotificationListener l = new NotificationListener() {

			public void handleNotification(Notification n, Object hb) {
				long maxMemory;
				long usedMemory;
				// Usage is re-read from the pool rather than taken from the notification, so the
				// reported values may differ from those at the moment the threshold was crossed.
				if (n.getType()
						.equals(MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED)) {
					maxMemory = tenuredGenPool.getUsage().getMax();
					usedMemory = tenuredGenPool.getUsage().getUsed();
					System.out.println("MEMORY_THRESHOLD_EXCEEDED");
					for (Listener listener : listeners) {
						listener.memoryUsageLow(usedMemory, maxMemory);
					}
				}

				// This literal matches
				// MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED, and this class sets
				// no collection threshold, so this branch fires only if one is set on the pool by
				// other means.
				if (n.getType().equals("java.management.memory.collection.threshold.exceeded")) {
					maxMemory = tenuredGenPool.getUsage().getMax();
	                usedMemory = tenuredGenPool.getUsage().getUsed();
	                System.out.println("MEMORY_COLLECTION_THRESHOLD_EXCEEDED");
	                for (Listener listener : listeners) {
	                    listener.memoryUsageLow(usedMemory, maxMemory);
	                }
	            }
			}
		};
		// A null filter delivers every notification type; the type checks inside the handler do
		// the filtering.
		emitter.addNotificationListener(l, null, null);
	}

	public boolean addListener(Listener listener) {
		return listeners.add(listener);
	}

	public boolean removeListener(Listener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Sets the percentage of heap used which will trigger a notification of
	 * low memory. For example, calling this method with a percentage of
	 * <code>0.9d</code> will result in a low memory notification being sent
	 * when the heap is more than 90% full.
	 * 
	 * @param percentage
	 *            A percentage expressed as a value between 0.0 and 1.0.
	 * @throws IllegalArgumentException
	 *             if <code>percentage &lt;= 0.0 || percentage &gt; 1.0</code>
	 */
	public void setPercentageUsageThreshold(double percentage) {
		if (percentage <= 0.0d || percentage > 1.0d) {
			throw new IllegalArgumentException("Percentage not in range");
		}
		// If the pool reports an undefined max of -1, the product is negative and
		// setUsageThreshold rejects it with IllegalArgumentException.
		long maxMemory = tenuredGenPool.getUsage().getMax();
		// The cast truncates toward zero: a max of 2,000,000,000 bytes at 0.7 gives a threshold of
		// 1,400,000,000 bytes.
		long warningThreshold = (long) (maxMemory * percentage);
		tenuredGenPool.setUsageThreshold(warningThreshold);
	}

	private static MemoryPoolMXBean findTenuredGenPool() {

		// The pick depends on the order the platform returns pools; every pool examined before the
		// match is printed to stdout.
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			System.out.println(pool.getType().toString() + " "
					+ pool.isUsageThresholdSupported() + " "
					+ pool.isCollectionUsageThresholdSupported());

			// first heap pool that supports a usage threshold
			if (pool.getType() == MemoryType.HEAP
					&& pool.isUsageThresholdSupported()) {
				return pool;

			}

		}
		throw new IllegalStateException("Could not find tenured space");
	}

	/**
	 * Each call attaches a fresh listener to every collector bean, so calling it twice doubles the
	 * logging and the memory manager checks.
	 */
	public static void installGCMonitoring(MemoryManager memoryManager) {

		if (Log.isEnabledFor(MemoryWarningSystem.class, Level.INFO, "")) {
			Log.info(MemoryWarningSystem.class, "Installing GC Monitor");
		}
		// get all the GarbageCollectorMXBeans
		List<GarbageCollectorMXBean> gcbeans = ManagementFactory.getGarbageCollectorMXBeans();
		// Install a notification handler for each bean
		for (GarbageCollectorMXBean gcbean : gcbeans) {
			if (Log.isEnabledFor(MemoryWarningSystem.class, Level.INFO, "")) {
				Log.info(MemoryWarningSystem.class, "GarbageCollectorMXBean  Name=" + gcbean.getName()
						+ "   ObjectName=" + gcbean.getObjectName() + "  MemoryPool:" + Arrays.deepToString(gcbean.getMemoryPoolNames()));
			}
			NotificationEmitter emitter = (NotificationEmitter) gcbean;

			// use an anonymous inner class to listen for collection events
			NotificationListener listener = new NotificationListener() {
				// keep a count of the total time spent in GCs
				long totalGcDuration = 0;

				// Puts a line break after each comma and opening brace, so {a=1, b=2} becomes "{",
				// "a=1,", " b=2}" on separate lines.
				private String formatGcData(Map map) {
					String str = map.toString();
					return str.replace(",", ",\n").replace("{", "{\n");
				}

				// implement the notifier callback handler
				public void handleNotification(Notification notification,
						Object handback) {
					// we only handle GARBAGE_COLLECTION_NOTIFICATION
					// notifications
					// here
					if (notification
							.getType()
							.equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
						// get the information associated with this
						// notification
						GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo
								.from((CompositeData) notification
										.getUserData());
						long duration = info.getGcInfo().getDuration();
						String gctype = info.getGcAction();
						// Any action text other than these two keeps its raw value and is
						// therefore treated below as a non-young collection.
						if ("end of minor GC".equals(gctype)) {
							gctype = "Young Gen GC";
						} else if ("end of major GC".equals(gctype)) {
							gctype = "Old Gen GC";
						}

						if (!gctype.equals("Young Gen GC")) {
							
							Log.debug(MemoryWarningSystem.class, () -> "Major GC Complete");
							Log.debug(MemoryWarningSystem.class, () -> toString(info));
							try {
								Map<String, MemoryUsage> membefore = info.getGcInfo().getMemoryUsageBeforeGc();
								Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
								for (Map.Entry<String, MemoryUsage> entry : mem.entrySet()) {
									try {
										String name = entry.getKey();
										MemoryUsage memdetail = entry.getValue();
										long memInit = memdetail.getInit();
										// Non-positive readings, such as an undefined max of -1,
										// are clamped to 1 so the divisions below cannot divide by
										// zero.
										long memCommitted = memdetail.getCommitted() > 0 ? memdetail.getCommitted() : 1;
										long memMax = memdetail.getMax() > 0 ? memdetail.getMax() : 1;
										long memUsed = memdetail.getUsed() > 0 ? memdetail.getUsed() : 1;
										
										// A pool missing from the before-GC map yields null here;
										// the resulting exception is caught by the inner catch,
										// and the loop moves on to the next pool.
										MemoryUsage before = membefore.get(name);
										long beforeCom = ((before.getCommitted() > 0) ? before.getCommitted() : 1);
										long beforeUsed = ((before.getUsed() > 0) ? before.getUsed() : 1);
										
										// Per-mille of committed space before the collection: 300
										// MB used of 400 MB committed gives 750, logged as
										// "75.0%".
										long beforepercent = ((beforeUsed * 1000L) / beforeCom);

										// The after-GC usage is divided by the before-GC committed
										// size, so both figures share one denominator.
										long percent = ((memUsed * 1000L) / beforeCom);

										// The MB figure is integer division plus one: 5,000,000
										// bytes gives 4 + 1 = 5.
										Log.debug(MemoryWarningSystem.class,() -> name
														+ (memCommitted == memMax ? "(fully expanded)" : "(still expandable)")
														+ "used: " + beforepercent / 10L + "." + beforepercent % 10L
														+ "%->" + (percent / 10L) + "." + (percent % 10L) + "%("
														+ ((memUsed / 1048576) + 1) + "MB) / ");
									} catch (Throwable t) {
										Log.debug(MemoryWarningSystem.class, () -> t);
									}
								}

                                // Check for Memory Thresholds
                                if (BridgeGateController.isMemoryManagerEnabled()) {
                                    memoryManager.notifyMemoryUsage();
                                }

							} catch (Throwable t) {
								// Failures here, including any from notifyMemoryUsage, are logged
								// at debug level only, and the overhead calculation still runs.
								Log.debug(MemoryWarningSystem.class, () -> t);
							}

							// cumulated GC time relative to the JVM uptime at the end of this GC
							totalGcDuration += info.getGcInfo().getDuration();
							// GcInfo duration and end time are milliseconds, the end time measured
							// from JVM start: 500 ms total at end time 100,000 gives 5, logged as
							// "0.5%".
							long percent = totalGcDuration
									* 1000L
									/ info.getGcInfo().getEndTime();
						
							Log.debug(MemoryWarningSystem.class, ()-> "GC cumulated overhead " + percent / 10L + "."
									+ percent % 10L + "%");
							
						}else {
							Log.debug(MemoryWarningSystem.class, () -> "gctype=" + info.getGcAction() + " Young Gen GC and no e-mail will be triggered"); 
						}
					}
				}

				private String toString(GarbageCollectionNotificationInfo gcNotifyInfo) {
					GcInfo gcInfo = gcNotifyInfo.getGcInfo();
					StringBuilder sb = new StringBuilder();
					sb.append("Type: ").append(gcNotifyInfo.getGcAction()).append("\n");
					sb.append("Name: ").append(gcNotifyInfo.getGcName()).append("\n");
					sb.append("Cause: ").append(gcNotifyInfo.getGcCause()).append("\n");
					sb.append("Action: ").append(gcNotifyInfo.getGcAction()).append("\n");
					sb.append("Duration: ").append(gcInfo.getDuration()).append("\n");
					sb.append("microseconds; start-end times: ").append((gcInfo.getStartTime() + "-" + gcInfo.getEndTime())).append("\n");
					sb.append("Sequence: ").append(gcInfo.getId()).append("\n");
					sb.append("When: ").append(LocalDateTime.now()).append("\n\n");
					sb.append("BeforeGc: ").append(formatGcData(gcInfo.getMemoryUsageBeforeGc())).append("\n\n");
					sb.append("AfterGc: ").append(formatGcData(gcInfo.getMemoryUsageAfterGc())).append("\n");
					return sb.toString();
				}
			};

			// Add the listener
			emitter.addNotificationListener(listener, null, null);
		}

	}

	/**
	 * Demo run: it arms a 70% threshold, adds a printing listener, then keeps appending random
	 * numbers to a list so heap use grows until notifications fire.
	 */
	public static void main(String[] args) {
		MemoryWarningSystem mws = new MemoryWarningSystem();
		installGCMonitoring(null);

		mws.setPercentageUsageThreshold(0.7);

		mws.addListener(new Listener() {
			public void memoryUsageLow(long usedMemory, long maxMemory) {
				System.out.println(" IN Memory Usage Low Method");
				System.out.println("Memory usage low!!!");
				double percentageUsed = ((double) usedMemory) / maxMemory;
				System.out.println("percentageUsed = " + percentageUsed);
				System.out.println("Maximum memory : " + maxMemory);
				System.out.println("Used memory  : " + usedMemory);
				System.out.println("Free memory    :  " + (maxMemory - usedMemory));
			}
		});

		long l = 0;
		boolean wait = false;
		Collection<Double> numbers = new LinkedList<Double>();

		numbers.clear();
		while (true) {
			if (l % 4000 == 0) {
			}
			l++;

			numbers.add(Math.random());
		}
	}

}
