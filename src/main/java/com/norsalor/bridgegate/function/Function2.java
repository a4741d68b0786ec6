package com.norsalor.bridgegate.function;

/**
 * A function of two arguments.
 */
public interface Function2<A, B, C> {
	C apply(A a, B b);
}
