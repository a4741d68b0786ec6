package com.norsalor.bridgegate.function;

/**
 * A function of one argument; it is a Guava function, so it serves wherever Guava's is taken
 * (Option.map, FluentIterable.transform, ...).
 */
public interface Function<A, B> extends com.google.common.base.Function<A, B> {
	@Override
	B apply(A input);
}
