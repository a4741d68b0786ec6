package com.norsalor.as2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File name and stream helpers of the AS2 server.
 */
public final class IOUtilOld {

	private IOUtilOld() {
	}

	/**
	 * The name with every character a file name can't hold (\ / : * ? " < > | and control
	 * characters) replaced by the replacement ("_" when null).
	 */
	public static String cleanFilename(String name, String replacement) {
		if (name == null) return null;
		String r = replacement != null ? replacement : "_";
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? r : String.valueOf(c));
		}
		return sb.toString();
	}

	/** Copies the stream to the end; the bytes copied. The description names the copy in errors. */
	public static long copy(InputStream in, OutputStream out, String description) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		try {
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				total += n;
			}
		} catch (IOException e) {
			throw new IOException("Copy failed (" + description + ") after " + total + " bytes: " + e.getMessage(), e);
		}
		return total;
	}
}
