/*
 * Finds a known binary file format by comparing fixed byte signatures against the first bytes of a
 * file or of a byte array. The file overload reads at most 512 leading bytes and hands them to the
 * array overload, which walks the SIGNATURES table in order and returns the first entry whose
 * bytes all match at that entry's offset. Each table entry is built through the sig helpers, which
 * mark every format as binary. Null is the answer for no match, and also for a missing, unreadable
 * or non-regular file.
 */
package com.norsalor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Recognises binary file formats by the signature bytes at the start of a file (documents, images,
 * archives, programs), so a data file of such a format is not handled as text.
 */
public class FormatIdentification {

	/**
	 * One table entry: the bytes that must appear at the given offset for the format to be
	 * recognised.
	 */
	private static final class Signature {
		final int offset;
		final byte[] bytes;
		final FormatDescription format;

		Signature(int offset, byte[] bytes, FormatDescription format) {
			this.offset = offset;
			this.bytes = bytes;
			this.format = format;
		}
	}

	/**
	 * The order matters, because identify returns the first match; a signature that starts
	 * another, longer one would have to come after it.
	 */
	private static final Signature[] SIGNATURES = {
			sig(0, "%PDF", "PDF", "Portable Document Format", "application/pdf"),
			sig(0, new byte[] { 'P', 'K', 3, 4 }, "ZIP", "ZIP archive", "application/zip"),
			sig(0, new byte[] { 'P', 'K', 5, 6 }, "ZIP", "ZIP archive (empty)", "application/zip"),
			sig(0, new byte[] { 0x1F, (byte) 0x8B }, "GZIP", "GZIP compressed data", "application/gzip"),
			sig(0, new byte[] { 'B', 'Z', 'h' }, "BZIP2", "BZIP2 compressed data", "application/x-bzip2"),
			sig(0, new byte[] { 'R', 'a', 'r', '!', 0x1A, 0x07 }, "RAR", "RAR archive", "application/vnd.rar"),
			sig(0, new byte[] { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C }, "7Z", "7-Zip archive", "application/x-7z-compressed"),
			sig(257, "ustar", "TAR", "TAR archive", "application/x-tar"),
			sig(0, new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A }, "PNG", "Portable Network Graphics", "image/png"),
			sig(0, new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF }, "JPEG", "JPEG image", "image/jpeg"),
			sig(0, "GIF87a", "GIF", "Graphics Interchange Format", "image/gif"),
			sig(0, "GIF89a", "GIF", "Graphics Interchange Format", "image/gif"),
			sig(0, new byte[] { 'I', 'I', 0x2A, 0 }, "TIFF", "Tagged Image File Format (little endian)", "image/tiff"),
			sig(0, new byte[] { 'M', 'M', 0, 0x2A }, "TIFF", "Tagged Image File Format (big endian)", "image/tiff"),
			sig(0, new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1 }, "OLE2",
					"Microsoft Office document (DOC, XLS, PPT, MSG)", "application/x-ole-storage"),
			sig(0, new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE }, "CLASS", "Java class file", "application/java-vm"),
			sig(0, new byte[] { 0x7F, 'E', 'L', 'F' }, "ELF", "ELF executable", "application/x-executable"),
			sig(0, new byte[] { 0x78, (byte) 0x9F, 0x3E, 0x22 }, "TNEF", "Transport Neutral Encapsulation Format", "application/vnd.ms-tnef"),
	};

	/**
	 * Turns a readable signature text into its US-ASCII bytes, so "%PDF" and the byte-array
	 * entries are compared the same way.
	 */
	private static Signature sig(int offset, String ascii, String shortName, String longName, String mime) {
		return sig(offset, ascii.getBytes(StandardCharsets.US_ASCII), shortName, longName, mime);
	}

	private static Signature sig(int offset, byte[] bytes, String shortName, String longName, String mime) {
		// Every format in the table is marked binary here.
		return new Signature(offset, bytes, new FormatDescription(shortName, longName, mime, true));
	}

	/** The binary format of the file, or null when the file is not one of the known formats (or unreadable). */
	public static FormatDescription identify(File file) {
		// Directories and paths that do not exist give null without any attempt to open them.
		if (file == null || !file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			// A shorter file just yields a shorter array; 512 bytes covers the deepest signature,
			// the TAR text at offset 257 that needs 262 bytes.
			return identify(in.readNBytes(512));
		} catch (IOException e) {
			// A read failure is reported like an unknown format.
			return null;
		}
	}

	/** The binary format whose signature the leading bytes carry, or null. */
	public static FormatDescription identify(byte[] head) {
		for (Signature s : SIGNATURES) {
			// Skips signatures that would reach past the head, so a 3-byte head cannot match the
			// 4-byte PDF entry, and a head under 262 bytes never reaches the TAR check.
			if (head.length >= s.offset + s.bytes.length) {
				boolean match = true;
				// The loop stops at the first differing byte.
				for (int i = 0; i < s.bytes.length && match; i++) {
					match = head[s.offset + i] == s.bytes[i];
				}
				if (match) {
					return s.format;
				}
			}
		}
		// No entry matched, including for an empty head.
		return null;
	}
}
