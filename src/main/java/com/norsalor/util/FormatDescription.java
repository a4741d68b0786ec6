package com.norsalor.util;

/**
 * A file format recognised by {@link FormatIdentification}: a short name ("PDF"), a longer one, the
 * MIME type and whether its content is binary.
 */
public class FormatDescription {

	private final String shortName;
	private final String longName;
	private final String mimeType;
	private final boolean binary;

	public FormatDescription(String shortName, String longName, String mimeType, boolean binary) {
		this.shortName = shortName;
		this.longName = longName;
		this.mimeType = mimeType;
		this.binary = binary;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean isBinary() {
		return binary;
	}

	@Override
	public String toString() {
		return shortName + " (" + longName + ")";
	}
}
