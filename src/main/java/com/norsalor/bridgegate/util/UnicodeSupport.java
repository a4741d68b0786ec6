package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.atomic.Transaction;
import com.norsalor.bridgegate.atomic.TransactionException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Reading and writing text files in a named encoding ("UTF-8", "UTF8", "ISO-8859-1", ...). A null
 * or empty encoding means the platform default.
 */
public class UnicodeSupport {

	private static Charset charset(String encoding) {
		if (encoding == null || encoding.trim().isEmpty()) {
			return Charset.defaultCharset();
		}
		return Charset.forName(encoding.trim());
	}

	/** A buffered writer that creates (or empties) the file, creating its directories. */
	public static BufferedWriter createBufferWriter(File file, String encoding) throws IOException {
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset(encoding)));
	}

	public static BufferedReader createBufferedReader(File file, String encoding) throws IOException {
		return new BufferedReader(new InputStreamReader(new FileInputStream(file), charset(encoding)));
	}

	/** The whole text of the file, line ends kept as they are. */
	public static StringBuffer readFromFile(File file, String encoding) throws IOException {
		StringBuffer sb = new StringBuffer((int) Math.min(Integer.MAX_VALUE - 8, Math.max(16, file.length())));
		try (BufferedReader in = createBufferedReader(file, encoding)) {
			char[] buffer = new char[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				sb.append(buffer, 0, len);
			}
		}
		return sb;
	}

	public static StringBuffer readFromFile(String path, String encoding) throws IOException {
		return readFromFile(new File(path), encoding);
	}

	/** Writes the text to the file (replacing it), creating its directories. */
	public static void outToFile(String path, StringBuffer text, String encoding) throws IOException {
		outToFile(new File(path), text.toString(), encoding);
	}

	public static void outToFile(File file, String text, String encoding) throws IOException {
		try (BufferedWriter out = createBufferWriter(file, encoding)) {
			out.write(text);
		}
	}

	/**
	 * Writes the text within the transaction: it reaches the file when the transaction commits.
	 * Without a transaction the file is written at once.
	 */
	public static void outToFile(File file, String text, String encoding, Transaction trx) throws IOException, TransactionException {
		if (trx == null) {
			outToFile(file, text, encoding);
			return;
		}
		trx.writeFile(file, text.getBytes(charset(encoding)));
	}
}
