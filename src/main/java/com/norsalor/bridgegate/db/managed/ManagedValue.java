package com.norsalor.bridgegate.db.managed;

import com.norsalor.bridgegate.db.managed.values.Value;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A parameter of a {@link ManagedStatement}: its type and its value.
 */
public class ManagedValue {
	private final ManagedDataType type;
	private final Value value;

	public ManagedValue(ManagedDataType type, Value value) {
		this.type = type;
		this.value = value;
	}

	public ManagedDataType getType() {
		return type;
	}

	public Object getValue() {
		return value == null ? null : value.get();
	}

	public void bind(PreparedStatement ps, int index) throws SQLException {
		type.bind(ps, index, getValue());
	}

	/** The value's text, as callers write a number value into the text of a where clause. */
	@Override
	public String toString() {
		return String.valueOf(getValue());
	}
}
