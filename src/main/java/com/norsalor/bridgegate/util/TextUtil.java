package com.norsalor.bridgegate.util;

import com.norsalor.util.log.Log;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Hex;

/**
 * Text checks and formatting used by the web console, the client and the engine.
 */
public class TextUtil {

	private static final Pattern INTEGRAL = Pattern.compile("[-+]?\\d+");
	private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
			+ "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");
	/**
	 * Characters besides letters, digits and spaces that names and passwords may hold: the password
	 * special characters, less those a file or directory name (account names are directories) may
	 * not hold.
	 */
	private static final String ALLOWED_SPECIAL = "~!@#$%^&()_+{}[];,.-";
	private static final Pattern PHONE = Pattern.compile("[0-9+()\\-. /xX]*(ext\\.?\\s*\\d+)?");
	// "password=secret", "PASSWORD: secret", "pwd=secret" and the like, up to the next separator
	private static final Pattern PASSWORD_VALUE = Pattern.compile(
			"(?i)((?:password|passwd|pwd)\\s*[=:]\\s*)([^\\s,;&}\\]]+)");

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	/** A whole number with an optional sign ("0", "-12"). */
	public static boolean isIntegralNumeric(String s) {
		return s != null && INTEGRAL.matcher(s.trim()).matches() && !s.trim().isEmpty();
	}

	/** A whole number greater than zero. */
	public static boolean isPositiveIntegralNumeric(String s) {
		if (!isIntegralNumeric(s)) {
			return false;
		}
		String t = s.trim();
		if (t.startsWith("-")) {
			return false;
		}
		for (char c : t.toCharArray()) {
			if (c >= '1' && c <= '9') {
				return true;
			}
		}
		return false;
	}

	/** A decimal number with an optional sign ("12", "-1.5", ".5"). */
	public static boolean isNumeric(String s) {
		return s != null && NUMERIC.matcher(s.trim()).matches();
	}

	/** Only digits from the given index on, and at least one. */
	public static boolean isDigitsOnly(String s, int fromIndex) {
		if (s == null || fromIndex < 0 || fromIndex >= s.length()) {
			return false;
		}
		for (int i = fromIndex; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** The digits of the text ("(555) 123-4567" gives "5551234567"); null when it has none. */
	public static String stripNonNumerical(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (Character.isDigit(c)) {
				sb.append(c);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * Only letters, digits, spaces and the special characters ~!@#$%^&amp;()_+{}[];,.- (names
	 * and passwords). Characters that cannot stand in a file name (/ \ : * ? " &lt; &gt; |),
	 * quotes, '=', '`' and control characters are refused, as is null.
	 */
	public static boolean isAllowed(String s) {
		if (s == null) {
			return false;
		}
		for (char c : s.toCharArray()) {
			if (!(Character.isLetterOrDigit(c) || c == ' ' || ALLOWED_SPECIAL.indexOf(c) >= 0)) {
				return false;
			}
		}
		return true;
	}

	/** Digits and the usual phone punctuation (+ - ( ) . / space, an "x" or "ext" extension), with at least one digit. */
	public static boolean isAllowedPhone(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches() && stripNonNumerical(phone) != null;
	}

	/** Literal replacement of every occurrence; a null text gives null. */
	public static String replaceString(String s, String find, String replacement) {
		if (s == null || find == null || find.isEmpty()) {
			return s;
		}
		return s.replace(find, replacement == null ? "" : replacement);
	}

	public static String replace(String s, String find, String replacement) {
		return replaceString(s, find, replacement);
	}

	/**
	 * A SUBSTRING instruction written in its old form, its parts separated by commas, in the form the
	 * template attributes hold: the parts separated by the unit separator (char 31).
	 */
	public static String replaceForAttribs(String value) {
		return (value == null) ? null : value.replace(',', (char) 31);
	}

	/** Every character that is not a letter or digit becomes '_' (for table and file names). */
	public static String replaceWithUnderscores(String s) {
		if (s == null) {
			return null;
		}
		return s.replaceAll("[^A-Za-z0-9]", "_");
	}

	/** Line ends made uniform: "\r\n" and "\r" become "\n". */
	public static String replaceNewLines(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** The object's text, "" for null. */
	public static String toString(Object o) {
		return o == null ? "" : o.toString();
	}

	/** A JSON string literal: quoted, with quotes, backslashes and control characters escaped. */
	public static String quoteJSON(String s) {
		if (s == null) {
			return "\"\"";
		}
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append('"');
		return sb.toString();
	}

	public static String quote(String s) {
		return quoteJSON(s);
	}

	/** Cuts a text for a table cell to at most maxLength characters, marking the cut with "...". */
	public static String formatStrForTD(String s, int maxLength) {
		if (s == null) {
			return "";
		}
		if (maxLength > 3 && s.length() > maxLength) {
			return s.substring(0, maxLength - 3) + "...";
		}
		return s;
	}

	/**
	 * A byte count for display with a binary unit ("1.5 KB"), grouped for the locale. A count of
	 * zero or less gives "" unless showZero is set (then "0 B").
	 */
	public static String formatSizeString(long size, boolean showZero, Locale locale) {
		if (size <= 0) {
			return showZero && size == 0 ? "0 " + SIZE_UNITS[0] : "";
		}
		int unit = 0;
		double value = size;
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		nf.setMaximumFractionDigits(unit == 0 ? 0 : 2);
		nf.setMinimumFractionDigits(0);
		return nf.format(value) + " " + SIZE_UNITS[unit];
	}

	public static String formatSizeString(long size, boolean showZero) {
		return formatSizeString(size, showZero, Locale.getDefault());
	}

	/** A memory size in megabytes with two decimals ("512.00 MB"). */
	public static String formatMemorySizeString(long bytes) {
		return new DecimalFormat("#,##0.00").format(bytes / (1024.0 * 1024.0)) + " MB";
	}

	/** A count grouped for the locale ("1,234"); "" for a negative (unknown) count. */
	public static String formatNumber(long n, Locale locale) {
		if (n < 0) {
			return "";
		}
		return NumberFormat.getIntegerInstance(locale == null ? Locale.getDefault() : locale).format(n);
	}

	/**
	 * Map entries as HTML lines "key = value&lt;br&gt;", keys and values escaped, sorted by key when
	 * asked, else in the map's order.
	 */
	public static String formatMapToString(Map<?, ?> map, boolean sorted) {
		if (map == null) {
			return "";
		}
		List<Map.Entry<?, ?>> entries = new ArrayList<Map.Entry<?, ?>>();
		if (sorted) {
			Map<String, Object> byKey = new TreeMap<String, Object>();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				byKey.put(String.valueOf(e.getKey()), e.getValue());
			}
			entries.addAll(byKey.entrySet());
		} else {
			entries.addAll(map.entrySet());
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> e : entries) {
			sb.append(StringEscapeUtils.escapeHtml4(String.valueOf(e.getKey())))
			  .append(" = ")
			  .append(StringEscapeUtils.escapeHtml4(toString(e.getValue())))
			  .append("<br>");
		}
		return sb.toString();
	}

	public static String formatPropertiesToString(Map<?, ?> props, boolean sorted) {
		return formatMapToString(props, sorted);
	}

	public static String formatPropertiesToString(Map<?, ?> props) {
		return formatMapToString(props, false);
	}

	public static String formatHashMapToStringSorted(Map<?, ?> map) {
		return formatMapToString(map, true);
	}

	/** XML text indented for reading; the text as given if it does not parse. */
	public static String formatStringAsXML(String xml) {
		if (xml == null || xml.trim().isEmpty()) {
			return xml;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter out = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(xml.trim())), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			Log.debug(TextUtil.class, "Not formatted as XML: " + e.getMessage());
			return xml;
		}
	}

	/** Masks password values ("password=secret" becomes "password=********") in a text. */
	public static String obfuscatePassword(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = PASSWORD_VALUE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "********"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The regular expression compiled with the given flags, or null when it is not valid. */
	public static Pattern getRegex(String regex, int flags) {
		if (regex == null) {
			return null;
		}
		try {
			return Pattern.compile(regex, flags);
		} catch (IllegalArgumentException e) {
			Log.debug(TextUtil.class, "Invalid regular expression " + regex + ": " + e.getMessage());
			return null;
		}
	}

	/** SHA-512 of the text's UTF-8 bytes; null for null. */
	public static byte[] generateSHA512(String text) {
		if (text == null) {
			return null;
		}
		return digest("SHA-512", text.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 of the bytes as 32 lower-case hex digits. */
	public static String generateMD5(byte[] data) {
		return Hex.encodeHexString(digest("MD5", data == null ? new byte[0] : data));
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(algorithm + " not available", e);
		}
	}
}
