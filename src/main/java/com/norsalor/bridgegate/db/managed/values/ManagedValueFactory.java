/*
 * Pairs each parameter type with its value holder, so callers build a bindable ManagedValue in one
 * call.
 */
package com.norsalor.bridgegate.db.managed.values;

import com.norsalor.bridgegate.db.managed.ManagedDataType;
import com.norsalor.bridgegate.db.managed.ManagedValue;

/**
 * Creates the parameters of managed statements.
 */
public final class ManagedValueFactory {
	private ManagedValueFactory() {
	}

	public static ManagedValue stringVal(String s) {
		return new ManagedValue(ManagedDataType.STRING, new StringValue(s));
	}

	public static ManagedValue intVal(int i) {
		return new ManagedValue(ManagedDataType.INT, new IntValue(i));
	}

	public static ManagedValue longVal(long l) {
		return new ManagedValue(ManagedDataType.LONG, new LongValue(l));
	}

	/** A number given as text; an empty or null text binds NULL. */
	public static ManagedValue longVal(String s) {
		// Null or blank text keeps a null value, which binds as SQL NULL of BIGINT.
		if (s == null || s.trim().isEmpty()) {
			return new ManagedValue(ManagedDataType.LONG, null);
		}
		// The text is trimmed first, so " 42 " binds 42; other text throws NumberFormatException.
		return longVal(Long.parseLong(s.trim()));
	}

	public static ManagedValue timestampVal(long millis) {
		return new ManagedValue(ManagedDataType.TIMESTAMP, new TimestampValue(millis));
	}
}
