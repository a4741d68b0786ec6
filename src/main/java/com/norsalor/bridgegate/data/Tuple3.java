/*
 * A triple whose first two values are fixed at construction while the third can be replaced;
 * equals and hashCode use all three values and accept nulls.
 */
package com.norsalor.bridgegate.data;

import java.util.Objects;

/**
 * Three values; the third can be replaced.
 */
public class Tuple3<A, B, C> {

	private A first;
	private B second;
	private C third;

	public Tuple3(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public C getThird() {
		return third;
	}

	/**
	 * Replacing the third value changes equals and hashCode, so do not call this on a tuple stored
	 * as a hash key.
	 */
	public void setThird(C third) {
		this.third = third;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Tuple3))
			return false;
		Tuple3<?, ?, ?> other = (Tuple3<?, ?, ?>) obj;
		return Objects.equals(first, other.first) && Objects.equals(second, other.second)
				&& Objects.equals(third, other.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
