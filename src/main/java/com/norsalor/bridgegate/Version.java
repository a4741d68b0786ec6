package com.norsalor.bridgegate;

import java.util.Optional;

/**
 * The version and build of this software. The build is the release date as yyMMdd (service packs
 * are named and dated by it); the version-build string is "version-build".
 */
public class Version {

	private static final String VERSION = "11.0.0";
	private static final String BUILD = "261201";

	private Version() {
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getBuild() {
		return BUILD;
	}

	public static String getVersionBuild() {
		return VERSION + "-" + BUILD;
	}

	public static VersionInfo getVersionInfo() {
		return parse(VERSION).get();
	}

	/**
	 * Reads "major.minor[.patch][-info]" (e.g. "11.0.5" or a version-build "11.0.5-261201"); empty
	 * when the text is no such version.
	 */
	public static Optional<VersionInfo> parse(String text) {
		if (text == null)
			return Optional.empty();
		String s = text.trim();
		Optional<String> info = Optional.empty();
		int dash = s.indexOf('-');
		if (dash >= 0) {
			String rest = s.substring(dash + 1);
			info = rest.isEmpty() ? Optional.<String>empty() : Optional.of(rest);
			s = s.substring(0, dash);
		}
		String[] parts = s.split("\\.");
		if (parts.length == 0 || parts.length > 3)
			return Optional.empty();
		try {
			int major = Integer.parseInt(parts[0]);
			int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
			Optional<Integer> patch = parts.length > 2 ? Optional.of(Integer.parseInt(parts[2])) : Optional.<Integer>empty();
			return Optional.of(new VersionInfo(major, minor, patch, info));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}
}
