/*
 * Holds a fixed int and returns it boxed, which INT binding reads as a Number.
 */
package com.norsalor.bridgegate.db.managed.values;

/**
 * A Int parameter value.
 */
public class IntValue implements Value {
	private final int value;

	public IntValue(int value) {
		this.value = value;
	}

	@Override
	public Integer get() {
		return value;
	}
}
