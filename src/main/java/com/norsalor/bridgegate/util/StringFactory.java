package com.norsalor.bridgegate.util;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Shares equal strings that many objects hold (EDI segment ids, loop ids, positions), so each text
 * is kept once. Unused texts can be collected (weak references).
 */
public class StringFactory {

	private static final Interner<String> INTERNER = Interners.newWeakInterner();

	/** The shared instance equal to the text; null for null. */
	public static String intern(String s) {
		return s == null ? null : INTERNER.intern(s);
	}
}
