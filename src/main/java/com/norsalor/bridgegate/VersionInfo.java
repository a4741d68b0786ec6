package com.norsalor.bridgegate;

import java.util.Objects;
import java.util.Optional;

/**
 * A version number major.minor[.patch][-info]. Versions are ordered by major, minor and patch (an
 * absent patch counts as 0); the info text does not take part in the order.
 */
public class VersionInfo implements Comparable<VersionInfo> {

	public final int major;
	public final int minor;
	public final Optional<Integer> patch;
	public final Optional<String> info;

	public VersionInfo(int major, int minor, Optional<Integer> patch, Optional<String> info) {
		this.major = major;
		this.minor = minor;
		this.patch = patch == null ? Optional.<Integer>empty() : patch;
		this.info = info == null ? Optional.<String>empty() : info;
	}

	private int patchNumber() {
		return patch.orElse(0);
	}

	public boolean newerThan(VersionInfo other) {
		return other != null && compareTo(other) > 0;
	}

	@Override
	public int compareTo(VersionInfo other) {
		if (other == null)
			return 1;
		if (major != other.major)
			return Integer.compare(major, other.major);
		if (minor != other.minor)
			return Integer.compare(minor, other.minor);
		return Integer.compare(patchNumber(), other.patchNumber());
	}

	/**
	 * The version as one number, major.mmpppp (minor two digits, patch four), so that a newer
	 * version gives a larger number and (int) of it is the major version.
	 */
	public float toFloat() {
		return major + minor / 100f + Math.min(patchNumber(), 9999) / 1000000f;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof VersionInfo))
			return false;
		VersionInfo other = (VersionInfo) obj;
		return major == other.major && minor == other.minor && patchNumber() == other.patchNumber()
				&& info.equals(other.info);
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patchNumber(), info);
	}

	@Override
	public String toString() {
		return major + "." + minor + (patch.isPresent() ? "." + patch.get() : "")
				+ (info.isPresent() ? "-" + info.get() : "");
	}
}
