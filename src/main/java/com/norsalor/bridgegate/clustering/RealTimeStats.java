package com.norsalor.bridgegate.clustering;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * The live counters of a server read at one moment: its running threads, the memory in use and
 * the time it was last given work. The load balance policy ranks servers by them.
 */
public class RealTimeStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long threadCount;
	private final long memoryUsed;
	private final long lastTimeCalled;

	public RealTimeStats(long threadCount, long memoryUsed, long lastTimeCalled) {
		this.threadCount = threadCount;
		this.memoryUsed = memoryUsed;
		this.lastTimeCalled = lastTimeCalled;
	}

	public long getThreadCount() {
		return threadCount;
	}

	public long getMemoryUsed() {
		return memoryUsed;
	}

	public long getLastTimeCalled() {
		return lastTimeCalled;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("threadCount", threadCount)
				.add("memoryUsed", memoryUsed)
				.add("lastTimeCalled", lastTimeCalled)
				.toString();
	}
}
