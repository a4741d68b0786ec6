package com.norsalor.util.iterator;

import java.util.Iterator;

/**
 * Base of the project's lazy iterators. It is also its own Iterable, so an iterator can be walked
 * with a for-each loop once: {@code for (Relation r : new RelationListIterator(rel, key))}.
 */
public abstract class RichIterator<A> implements Iterator<A>, Iterable<A> {

	@Override
	public Iterator<A> iterator() {
		return this;
	}
}
