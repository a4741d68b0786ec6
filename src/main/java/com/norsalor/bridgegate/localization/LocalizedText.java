package com.norsalor.bridgegate.localization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.norsalor.util.log.Log;

/**
 * Loads and returns localized text.
 * <p>
 * The texts of a locale are read from {@code /properties/bridgegate_<locale>.properties} on the
 * class path, else from {@code ./conf/bridgegate_<locale>.properties} (the same files the Installer
 * and the Updater read). A key is looked up in the most specific file of the locale first
 * (language_COUNTRY_variant, language_COUNTRY, language) and then in English; a key found nowhere
 * is returned as it is.
 * <p>
 * Code that runs where the reader's locale is not known (the engine, adapters) does not look texts
 * up; it stores an <em>encoded key</em> ({@link #encodeKey(String)}, {@link #encodeMessage(EncodeableMessage)})
 * inside its messages. The encoded keys travel as they are (status messages, exceptions, the client
 * protocol) and are expanded in the reader's locale by {@link #expandCoreSubString(String)}.
 * An encoded key is {@code [#KEY#]}; one with arguments is {@code [#KEY|arg1|arg2#]}, where a
 * backslash escapes {@code \ | #} inside the key and the arguments.
 */
public class LocalizedText {

	/** opens an encoded key */
	public static final String ENCODE_START = "[#";
	/** closes an encoded key */
	public static final String ENCODE_END = "#]";
	private static final char ARG_SEPARATOR = '|';
	private static final char ESCAPE = '\\';

	private static final String BUNDLE_NAME = "bridgegate_";
	private static final String[] FALLBACK_NAMES = { Locale.ENGLISH.toString(), Locale.US.toString() };

	/** loaded texts by locale name ("en", "ja_JP", ...); a file that does not exist maps to an empty map */
	private static final Map<String, Map<String, String>> allResourceBundles = new ConcurrentHashMap<String, Map<String, String>>();
	/** text to key, per locale, for {@link #getGUIKey(String)} */
	private static final Map<String, Map<String, String>> reverseBundles = new ConcurrentHashMap<String, Map<String, String>>();

	private LocalizedText() {
	}

	// ------------------------------------------------------------------ look-up

	/**
	 * Get identified localized string value in the default locale.
	 *
	 * @param key The key to look up.
	 */
	public static String getLocalizedString(String key) {
		return getLocalizedString(key, null, true);
	}

	public static String getLocalizedString(String key, Locale locale) {
		return getLocalizedString(key, locale, true);
	}

	/**
	 * Looks the key up for the locale (null: the default locale), falling back to English. A key
	 * found nowhere is returned as it is; when it holds encoded keys those are expanded.
	 *
	 * @param reportMissing false to not log a key that is found nowhere
	 */
	public static String getLocalizedString(String key, Locale locale, boolean reportMissing) {
		if (key == null || key.length() == 0)
			return "";

		String text = lookup(key, locale);
		if (text != null)
			return text;

		if (key.contains(ENCODE_START))
			return expandCoreSubString(key, locale, reportMissing);

		if (reportMissing && Log.isDebug(LocalizedText.class))
			Log.debug(LocalizedText.class, "Unable to locate localized key " + key);
		return key;
	}

	/** The English text of a key of the core (engine) texts. */
	public static String getEnglishCoreString(String key) {
		return getLocalizedString(key, Locale.ENGLISH, true);
	}

	/** The English text of a key of the web portal texts (notifications sent to support are English). */
	public static String getEnglishPortalString(String key) {
		return getLocalizedString(key, Locale.ENGLISH, true);
	}

	/** Like {@link #getLocalizedString(String)}, for names that may or may not be keys: nothing is logged for a missing key. */
	public static String getCoreStringDoNotReportMissing(String key) {
		return getLocalizedString(key, null, false);
	}

	/** The language of the default locale as a locale name, e.g. "en_US". */
	public static String getLanguageString() {
		return Locale.getDefault().toString();
	}

	/**
	 * The key whose text in the default locale (or else in English) is the given text, as a GUI
	 * shows texts and stores keys. A text that is no key's text is returned as it is.
	 */
	public static String getGUIKey(String text) {
		if (text == null || text.length() == 0)
			return "";
		for (String name : candidateNames(Locale.getDefault())) {
			String key = reverseBundle(name).get(text);
			if (key != null)
				return key;
		}
		return text;
	}

	// ------------------------------------------------------------------ encoding

	/** The key in its encoded form, to be expanded later in the reader's locale. */
	public static String encodeKey(String key) {
		if (key == null)
			return "";
		return ENCODE_START + escape(key) + ENCODE_END;
	}

	/** The message key with its arguments in encoded form. */
	public static String encodeMessage(EncodeableMessage message) {
		if (message == null)
			return "";
		StringBuilder sb = new StringBuilder(ENCODE_START).append(escape(message.getKey()));
		for (String arg : message.getArguments())
			sb.append(ARG_SEPARATOR).append(escape(arg));
		return sb.append(ENCODE_END).toString();
	}

	public static String expandCoreSubString(String text) {
		return expandCoreSubString(text, null, true);
	}

	public static String expandCoreSubString(String text, Locale locale) {
		return expandCoreSubString(text, locale, true);
	}

	/**
	 * Replaces every encoded key in the text by its localized text, with the arguments filled in
	 * (see {@link #fillArguments(String, List)}). Text outside encoded keys stays as it is; an
	 * encoded key that is not closed stays as it is.
	 */
	public static String expandCoreSubString(String text, Locale locale, boolean reportMissing) {
		if (text == null)
			return "";
		int start = text.indexOf(ENCODE_START);
		if (start < 0)
			return text;

		StringBuilder out = new StringBuilder(text.length() + 64);
		int pos = 0;
		while (start >= 0) {
			List<String> parts = new ArrayList<String>(2);
			int end = parseEncoded(text, start + ENCODE_START.length(), parts);
			if (end < 0)
				break;
			out.append(text, pos, start);
			String localized = getLocalizedString(parts.get(0), locale, reportMissing);
			if (parts.size() > 1) {
				List<String> args = new ArrayList<String>(parts.size() - 1);
				for (int i = 1; i < parts.size(); i++)
					args.add(expandCoreSubString(parts.get(i), locale, reportMissing));
				localized = fillArguments(localized, args);
			}
			out.append(localized);
			pos = end;
			start = text.indexOf(ENCODE_START, pos);
		}
		out.append(text, pos, text.length());
		return out.toString();
	}

	/**
	 * Fills the arguments into a text: a text written for MessageFormat ({0}, {1}, ...) gets
	 * argument i in place of {i}; any other text gets them in its [] place holders, in order.
	 */
	private static String fillArguments(String text, List<String> args) {
		if (text.contains("{0}")) {
			String filled = text;
			for (int i = 0; i < args.size(); i++)
				filled = filled.replace("{" + i + "}", args.get(i));
			return filled;
		}
		DynamicText dt = new DynamicText(text);
		for (String arg : args)
			dt.setNextPlaceHolder(arg);
		return dt.getText();
	}

	/**
	 * Reads the key and the arguments of an encoded key from index i (just after the opening
	 * mark) into parts, unescaped. Returns the index after the closing mark, or -1 when the
	 * encoded key is not closed.
	 */
	private static int parseEncoded(String text, int i, List<String> parts) {
		StringBuilder cur = new StringBuilder();
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == ESCAPE && i + 1 < text.length()) {
				cur.append(text.charAt(i + 1));
				i += 2;
			} else if (text.startsWith(ENCODE_END, i)) {
				parts.add(cur.toString());
				return i + ENCODE_END.length();
			} else if (c == ARG_SEPARATOR) {
				parts.add(cur.toString());
				cur.setLength(0);
				i++;
			} else {
				cur.append(c);
				i++;
			}
		}
		return -1;
	}

	private static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ESCAPE || c == ARG_SEPARATOR || c == '#')
				sb.append(ESCAPE);
			sb.append(c);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ bundles

	private static String lookup(String key, Locale locale) {
		for (String name : candidateNames(locale)) {
			String text = bundle(name).get(key);
			if (text != null)
				return text;
		}
		return null;
	}

	/** The locale names to search, most specific first, English last. */
	private static List<String> candidateNames(Locale locale) {
		if (locale == null)
			locale = Locale.getDefault();
		List<String> names = new ArrayList<String>(4);
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		if (language.length() > 0) {
			if (country.length() > 0 && variant.length() > 0)
				names.add(language + "_" + country + "_" + variant);
			if (country.length() > 0)
				names.add(language + "_" + country);
			names.add(language);
		}
		// English last: the file is bridgegate_en; the Installer and the Updater name it by Locale.US
		for (String fallback : FALLBACK_NAMES) {
			if (!names.contains(fallback))
				names.add(fallback);
		}
		return names;
	}

	private static Map<String, String> bundle(String localeName) {
		Map<String, String> bundle = allResourceBundles.get(localeName);
		if (bundle == null) {
			bundle = loadPropertiesFile(localeName);
			allResourceBundles.put(localeName, bundle);
		}
		return bundle;
	}

	private static Map<String, String> reverseBundle(String localeName) {
		Map<String, String> reverse = reverseBundles.get(localeName);
		if (reverse == null) {
			reverse = new HashMap<String, String>();
			for (Map.Entry<String, String> e : bundle(localeName).entrySet()) {
				String known = reverse.get(e.getValue());
				// where several keys share a text the shortest key (then the first in order) wins
				if (known == null || e.getKey().length() < known.length()
						|| (e.getKey().length() == known.length() && e.getKey().compareTo(known) < 0))
					reverse.put(e.getValue(), e.getKey());
			}
			reverseBundles.put(localeName, reverse);
		}
		return reverse;
	}

	/**
	 * Reads "KEY=text" lines; "\n" and "\t" in a text stand for a line break and a tab. A locale
	 * without a file gives an empty map.
	 */
	private static Map<String, String> loadPropertiesFile(String localeName) {
		Map<String, String> map = new HashMap<String, String>(4096);
		String fileName = BUNDLE_NAME + localeName + ".properties";
		InputStream in = LocalizedText.class.getResourceAsStream("/properties/" + fileName);
		try {
			if (in == null) {
				File file = new File("./conf/" + fileName);
				if (!file.exists())
					return map;
				in = new FileInputStream(file);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("#"))
					continue;
				int i = line.indexOf('=');
				if (i == -1)
					continue;
				String key = line.substring(0, i).trim();
				String text = line.substring(i + 1).replace("\\n", "\n").replace("\\t", "\t");
				map.put(key, text);
			}
		} catch (Exception e) {
			Log.error(LocalizedText.class, "Unable to read localized texts " + fileName, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
		return map;
	}
}
