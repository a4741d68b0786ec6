package com.norsalor.util;

import com.google.common.base.Function;
import com.norsalor.bridgegate.function.Function2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Folds and maps over collections, in the manner of functional collection libraries.
 */
public class CollectionUtil {

	/** Folds the items from the left: f(...f(f(initial, a1), a2)..., an). */
	public static <S, A> S foldLeft(S initial, Iterable<? extends A> items, Function2<S, ? super A, S> f) {
		S acc = initial;
		for (A item : items) {
			acc = f.apply(acc, item);
		}
		return acc;
	}

	/** Folds a non-empty collection from the left, starting with its first item. */
	public static <A> A reduceLeft(Iterable<? extends A> items, Function2<A, ? super A, A> f) {
		Iterator<? extends A> it = items.iterator();
		if (!it.hasNext()) {
			throw new NoSuchElementException("reduceLeft of an empty collection");
		}
		A acc = it.next();
		while (it.hasNext()) {
			acc = f.apply(acc, it.next());
		}
		return acc;
	}

	/** The mapped items in a new list the caller may change. */
	public static <A, B> List<B> mapToMutable(Iterable<? extends A> items, Function<? super A, ? extends B> f) {
		List<B> result = new ArrayList<B>();
		for (A item : items) {
			result.add(f.apply(item));
		}
		return result;
	}

	/** The items' texts joined by the separator. */
	public static String mkString(Iterable<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(separator);
			}
			sb.append(item);
			first = false;
		}
		return sb.toString();
	}
}
