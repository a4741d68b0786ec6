/*
 * Checks that a listener added to the memory warning system is called with the used heap once
 * usage passes the threshold. A threshold of 1.5 is refused.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/** The memory warning: a listener hears of heap use past the threshold; a threshold outside (0, 1] is refused. */
public class MemoryWarningSystemTest {

	@Test
	public void listenerIsWarnedPastTheThreshold() throws Exception {
		MemoryWarningSystem mws = new MemoryWarningSystem();
		CountDownLatch warned = new CountDownLatch(1);
		AtomicLong used = new AtomicLong();
		mws.addListener((usedMemory, maxMemory) -> {
			used.set(usedMemory);
			warned.countDown();
		});
		// A tiny fraction, so almost any used heap is past the threshold.
		mws.setPercentageUsageThreshold(0.000001);
		List<byte[]> keep = new ArrayList<byte[]>();
		// Up to 50 rounds. Each round keeps 20 × 64 KiB = 1.25 MiB reachable, requests a
		// collection and waits up to 200 ms. The loop stops early once the listener has fired.
		for (int i = 0; i < 50 && warned.getCount() > 0; i++) {
			for (int j = 0; j < 20; j++) keep.add(new byte[64 * 1024]);
			System.gc();
			warned.await(200, TimeUnit.MILLISECONDS);
		}
		assertTrue("no warning past the threshold", warned.await(5, TimeUnit.SECONDS));
		assertTrue(used.get() > 0);
		keep.clear();
	}

	@Test(expected = IllegalArgumentException.class)
	public void thresholdOutsideRangeIsRefused() {
		new MemoryWarningSystem().setPercentageUsageThreshold(1.5);
	}
}
