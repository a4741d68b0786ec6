/*
 * A pair with no setters: both values are set in the constructor and only read afterwards. equals
 * and hashCode compare both values through Objects, so null members are allowed.
 */
package com.norsalor.bridgegate.data;

import java.util.Objects;

/**
 * A pair of values.
 */
public class Tuple2<A, B> {

	private A first;
	private B second;

	public Tuple2(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tuple2))
			return false;
		Tuple2<?, ?> other = (Tuple2<?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
