package com.norsalor.bridgegate.gui.updater;

/**
 * Small text helpers of the Updater, which runs without the server's classes.
 */
public class UpdaterUtil {

	private UpdaterUtil() {
	}

	/**
	 * Replaces every occurrence of find in source with replacement, literally (no patterns).
	 */
	public static String replace(String source, String find, String replacement) {
		if (source == null || find == null || find.isEmpty()) {
			return source;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int at;
		while ((at = source.indexOf(find, from)) >= 0) {
			sb.append(source, from, at).append(replacement);
			from = at + find.length();
		}
		return sb.append(source.substring(from)).toString();
	}
}
