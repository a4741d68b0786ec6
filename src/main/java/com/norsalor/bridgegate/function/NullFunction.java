package com.norsalor.bridgegate.function;

/**
 * The function that yields null: the fall-back of an Option that is to give null when empty.
 */
public class NullFunction<A> implements Function0<A> {
	@Override
	public A apply() {
		return null;
	}
}
