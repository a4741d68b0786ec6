package com.norsalor.bridgegate.db.managed.values;

/**
 * The value of a managed statement parameter.
 */
public interface Value {
	Object get();
}
