package com.norsalor.bridgegate.db.managed.values;

/**
 * A timestamp (milliseconds since 1970) parameter value.
 */
public class TimestampValue implements Value {
	private final long value;

	public TimestampValue(long value) {
		this.value = value;
	}

	@Override
	public Long get() {
		return value;
	}
}
