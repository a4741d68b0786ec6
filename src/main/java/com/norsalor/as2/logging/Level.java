/*
 * Defines six fixed log levels, each with a name and a number, and orders them by number alone.
 * FINEST to FINE (300 to 500) sort below INFO (800), and SEVERE (1000) is the highest.
 */
package com.norsalor.as2.logging;

import java.io.Serializable;

/**
 * The levels of the AS2 server's log, finest to severe.
 */
public final class Level implements Serializable, Comparable<Level> {

	private static final long serialVersionUID = 1L;

	public static final Level FINEST = new Level("FINEST", 300);
	public static final Level FINER = new Level("FINER", 400);
	public static final Level FINE = new Level("FINE", 500);
	public static final Level INFO = new Level("INFO", 800);
	public static final Level WARNING = new Level("WARNING", 900);
	public static final Level SEVERE = new Level("SEVERE", 1000);

	private final String name;
	private final int value;

	private Level(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int intValue() {
		return value;
	}

	public int compareTo(Level o) {
		// Comparing by value alone means that FINE against INFO (500 against 800) gives a negative
		// result.
		return Integer.compare(value, o.value);
	}

	@Override
	public String toString() {
		return name;
	}
}
