/*
 * Holds a text parameter as given; a null text binds as SQL NULL of VARCHAR.
 */
package com.norsalor.bridgegate.db.managed.values;

/**
 * A String parameter value.
 */
public class StringValue implements Value {
	private final String value;

	public StringValue(String value) {
		this.value = value;
	}

	@Override
	public String get() {
		return value;
	}
}
