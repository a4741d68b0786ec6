/*
 * Reads one entry of a zip archive. It finds the end-of-central-directory record, walks the
 * central directory headers, and reads the matching entry's bytes through its local header.
 * Encrypted entries (flag bit 0) are decrypted with the traditional PKWARE cipher, and deflated
 * ones (method 8) are inflated. The CRC-32 of the result is then checked against the directory's
 * value.
 */
package com.norsalor.bridgegate.compressor;

import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads single files out of password-protected zip files (traditional PKWARE encryption),
 * as the data history archives are written with the data history zip password.
 */
public class ZipCompressor {

	private static final int EOCD_SIG = 0x06054b50;
	private static final int CEN_SIG = 0x02014b50;

	/** The text of the file in the zip ("" when the zip has no such file). */
	public String getFileAsString(String pathToZipFile, String fileToSearchFor, String password) throws IOException {
		byte[] data = getFileAsBytes(pathToZipFile, fileToSearchFor, password);
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	/** The bytes of the file in the zip, null when the zip has no such file. */
	public byte[] getFileAsBytes(String pathToZipFile, String fileToSearchFor, String password) throws IOException {
		// The wanted path and each entry name go through the same normalising and leading-slash
		// strip, so "/a/b.txt" matches an entry stored as "a/b.txt".
		String wanted = strip(FileUtil.makePathConsistant(fileToSearchFor));
		try (RandomAccessFile raf = new RandomAccessFile(pathToZipFile, "r")) {
			long eocd = findEndOfCentralDirectory(raf);
			// The end record holds the entry count at offset 10 and the directory's start offset
			// at offset 16; the mask reads the offset as unsigned 32 bits.
			int entries = readShort(raf, eocd + 10);
			long pos = readInt(raf, eocd + 16) & 0xFFFFFFFFL;
			for (int i = 0; i < entries; i++) {
				if (readInt(raf, pos) != CEN_SIG) {
					throw new ZipException("Bad central directory entry in " + pathToZipFile);
				}
				int flags = readShort(raf, pos + 8);
				int method = readShort(raf, pos + 10);
				long crc = readInt(raf, pos + 16) & 0xFFFFFFFFL;
				long compSize = readInt(raf, pos + 20) & 0xFFFFFFFFL;
				int nameLen = readShort(raf, pos + 28);
				int extraLen = readShort(raf, pos + 30);
				int commentLen = readShort(raf, pos + 32);
				long localOffset = readInt(raf, pos + 42) & 0xFFFFFFFFL;
				byte[] nameBytes = new byte[nameLen];
				raf.seek(pos + 46);
				raf.readFully(nameBytes);
				String name = strip(FileUtil.makePathConsistant(new String(nameBytes, StandardCharsets.UTF_8)));
				if (name.equals(wanted)) {
					// The data starts after the local header's 30 fixed bytes plus that header's
					// own name and extra lengths, which can differ from the central ones; for
					// example, name length 9 and extra length 0 put the data at localOffset + 39.
					int localNameLen = readShort(raf, localOffset + 26);
					int localExtraLen = readShort(raf, localOffset + 28);
					byte[] data = new byte[(int) compSize];
					raf.seek(localOffset + 30 + localNameLen + localExtraLen);
					raf.readFully(data);
					// Decryption must come before inflating because the cipher covers the
					// compressed bytes, including a 12 byte header that is counted in compSize.
					if ((flags & 1) != 0) {
						data = decrypt(data, password);
					}
					data = method == 8 ? inflate(data) : data;
					CRC32 check = new CRC32();
					check.update(data);
					// The CRC covers the plain uncompressed bytes, so a wrong password yields
					// noise that fails this check.
					if (check.getValue() != crc) {
						throw new ZipException("Wrong password or damaged entry " + name + " in " + pathToZipFile);
					}
					return data;
				}
				pos += 46 + nameLen + extraLen + commentLen;
			}
		}
		Log.debug(getClass(), fileToSearchFor + " not found in " + pathToZipFile);
		return null;
	}

	private static String strip(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static long findEndOfCentralDirectory(RandomAccessFile raf) throws IOException {
		// The 22 byte end record can be followed by a comment of up to 0xFFFF bytes, so only that
		// tail is scanned, backwards; a 1000 byte file is scanned from offset 978 down to 0.
		long min = Math.max(0, raf.length() - 22 - 0xFFFF);
		for (long p = raf.length() - 22; p >= min; p--) {
			if (readInt(raf, p) == EOCD_SIG) {
				return p;
			}
		}
		throw new ZipException("Not a zip file");
	}

	private static int readShort(RandomAccessFile raf, long pos) throws IOException {
		raf.seek(pos);
		return raf.read() | (raf.read() << 8);
	}

	private static int readInt(RandomAccessFile raf, long pos) throws IOException {
		raf.seek(pos);
		return raf.read() | (raf.read() << 8) | (raf.read() << 16) | (raf.read() << 24);
	}

	/** Traditional PKWARE decryption: the keys from the password, then the 12 byte header skipped. */
	private static byte[] decrypt(byte[] data, String password) throws ZipException {
		if (password == null || data.length < 12) {
			throw new ZipException("Encrypted entry and no password");
		}
		int[] keys = { 0x12345678, 0x23456789, 0x34567890 };
		for (byte b : password.getBytes(StandardCharsets.UTF_8)) {
			updateKeys(keys, b);
		}
		// Every byte, the 12 header bytes included, is decrypted and fed back into the keys,
		// because the keystream depends on each plain byte; only bytes from index 12 on are kept.
		byte[] out = new byte[data.length - 12];
		for (int i = 0; i < data.length; i++) {
			int temp = (keys[2] & 0xFFFF) | 2;
			byte c = (byte) (data[i] ^ ((temp * (temp ^ 1)) >>> 8));
			updateKeys(keys, c);
			if (i >= 12) {
				out[i - 12] = c;
			}
		}
		return out;
	}

	private static void updateKeys(int[] keys, byte c) {
		keys[0] = crc(keys[0], c);
		keys[1] = keys[1] + (keys[0] & 0xFF);
		keys[1] = keys[1] * 134775813 + 1;
		keys[2] = crc(keys[2], (byte) (keys[1] >>> 24));
	}

	private static int crc(int crc, byte b) {
		int c = (crc ^ b) & 0xFF;
		for (int k = 0; k < 8; k++) {
			c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
		}
		return (crc >>> 8) ^ c;
	}

	private static byte[] inflate(byte[] data) throws ZipException {
		// nowrap is set because zip entries hold raw deflate data without the zlib header and
		// trailer.
		Inflater inflater = new Inflater(true);
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[] buf = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Without this exit the loop would spin forever on input that ends before the
				// deflate stream does.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new ZipException(e.getMessage());
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
