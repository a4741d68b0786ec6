package com.norsalor.bridgegate;

import java.util.HashMap;

/** The attribute maps the tests build items, templates and settings from. */
public final class TestAttrs {

	private TestAttrs() {
	}

	/** A map of the given keys and values, in pairs. */
	public static HashMap attrs(String... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}
}
