package com.norsalor.util;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.util.log.Log;

import java.util.concurrent.Callable;

/**
 * Calls that may fail for a passing reason (network, cluster).
 */
public class CallableUtil {

	/**
	 * Calls up to attempts times until a call returns without an exception. The result is Some of
	 * the first success, or None when every attempt failed (each failure is logged).
	 */
	public static <T> Option<T> retry(int attempts, Callable<T> callable) {
		for (int i = 1; i <= attempts; i++) {
			try {
				return Option.of(callable.call());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Log.warn(CallableUtil.class, "Retry interrupted at attempt " + i);
				break;
			} catch (Exception e) {
				Log.warn(CallableUtil.class, "Attempt " + i + " of " + attempts + " failed: " + e.getMessage(), e);
			}
		}
		return Option.of(null);
	}
}
