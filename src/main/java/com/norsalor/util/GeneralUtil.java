package com.norsalor.util;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.util.log.Log;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Small general helpers: defaults, typed casts, literal replacement, joining, hex, sleeping.
 */
public class GeneralUtil {

	public static final byte[] EMPTY_BYTES = new byte[0];

	public static final boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

	/** Separates the entries of a map made into one string by {@link #tokenize(Map)}. */
	public static final String ENTRY_DELIMITER = "\u001E";
	/** Separates key and value within one entry of {@link #tokenize(Map)}. */
	public static final String KEY_VALUE_DELIMITER = "=";

	/** The value, or the default when the value is null. */
	public static <T> T getOrElse(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/** The object as a Some of the class when it is an instance of it, else None (also for null). */
	public static <T> Option<T> safeCast(Object obj, Class<T> clazz) {
		if (clazz.isInstance(obj)) {
			return Option.of(clazz.cast(obj));
		}
		return Option.of(null);
	}

	/**
	 * Replaces every occurrence of the literal text (no regular expression). A null source gives
	 * null; a null or empty search text leaves the source as it is.
	 */
	public static String replace(String source, String search, String replacement) {
		if (source == null || search == null || search.isEmpty()) {
			return source;
		}
		return source.replace(search, replacement == null ? "" : replacement);
	}

	/** Puts the value only when the map has no value for the key; returns the value now held. */
	public static <K, V> V putIfAbsent(Map<K, V> map, K key, V value) {
		V current = map.get(key);
		if (current == null) {
			map.put(key, value);
			return value;
		}
		return current;
	}

	/** The items' texts joined by the delimiter; "" for null. */
	public static String tokenize(Iterable<?> items, String delimiter) {
		if (items == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}

	public static String tokenizeArrayList(Collection<?> items, String delimiter) {
		return tokenize(items, delimiter);
	}

	/**
	 * A map as one string for the client: "key=value" entries joined by {@link #ENTRY_DELIMITER}
	 * (the record separator), in the map's order. "" for null.
	 */
	public static String tokenize(Map<?, ?> map) {
		if (map == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (sb.length() > 0) {
				sb.append(ENTRY_DELIMITER);
			}
			sb.append(entry.getKey()).append(KEY_VALUE_DELIMITER).append(entry.getValue() == null ? "" : entry.getValue());
		}
		return sb.toString();
	}

	/** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Bytes from hex text such as "0D0A", "0d 0a" or "0x0D0x0A". Throws IllegalArgumentException
	 * for text that is not hex.
	 */
	public static byte[] getBytesFromHex(String hex) {
		if (hex == null) {
			return EMPTY_BYTES;
		}
		String digits = hex.replaceAll("0[xX]", "").replaceAll("[\\s,]", "");
		try {
			return Hex.decodeHex(digits);
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Not hex: " + hex, e);
		}
	}

	/** The bytes as upper-case hex without separators ("0D0A"); "" for null. */
	public static String getBytesInHex(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		return Hex.encodeHexString(bytes, false);
	}

	/**
	 * Escapes the characters a URL may not hold as they are (spaces, non-ASCII, ...) and keeps
	 * its structure. A text that is no URL is returned with its spaces escaped.
	 */
	public static String encodeURL(String url) {
		if (url == null) {
			return null;
		}
		try {
			URL u = new URL(url);
			URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
			return uri.toASCIIString();
		} catch (Exception e) {
			Log.debug(GeneralUtil.class, "Not a URL, only spaces are escaped: " + url);
			return url.replace(" ", "%20");
		}
	}

	/**
	 * A date from a yyyyMMdd day (separators such as "/" or "-" between the parts are allowed)
	 * and an HH:mm:ss time. Null when either does not parse.
	 */
	public static Date parseDateyyyyMMdd(String date, String time) {
		if (date == null || date.trim().isEmpty()) {
			return null;
		}
		String day = date.trim().replaceAll("[^0-9]", "");
		String clock = time == null || time.trim().isEmpty() ? "00:00:00" : time.trim();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		format.setLenient(false);
		try {
			return format.parse(day + " " + clock);
		} catch (ParseException e) {
			Log.debug(GeneralUtil.class, "Invalid date " + date + " " + time);
			return null;
		}
	}

	/** The canonical name of a charset ("utf8" gives "UTF-8"); the name as given if unknown. */
	public static String getCanonicalCharsetName(String charsetName) {
		if (charsetName == null) {
			return Charset.defaultCharset().name();
		}
		try {
			return Charset.forName(charsetName.trim()).name();
		} catch (Exception e) {
			return charsetName;
		}
	}
}
