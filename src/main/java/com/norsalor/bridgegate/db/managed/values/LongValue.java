/*
 * Holds a fixed long and returns it boxed, which LONG binding reads as a Number.
 */
package com.norsalor.bridgegate.db.managed.values;

/**
 * A Long parameter value.
 */
public class LongValue implements Value {
	private final long value;

	public LongValue(long value) {
		this.value = value;
	}

	@Override
	public Long get() {
		return value;
	}
}
