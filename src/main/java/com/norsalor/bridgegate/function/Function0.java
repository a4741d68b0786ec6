package com.norsalor.bridgegate.function;

/**
 * A function of no arguments: a value computed when asked for.
 */
public interface Function0<A> {
	A apply();
}
