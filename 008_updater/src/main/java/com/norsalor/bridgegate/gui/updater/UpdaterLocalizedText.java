/*
 * Looks up display strings by key for a current locale. Each locale's key/value file is loaded
 * once and cached in a static map. getLocalizedString asks getResourceBundle for the locale's map,
 * which calls loadPropertiesFiles on a cache miss. A missing key or an unloadable file makes the
 * lookup return the key itself. setLocale switches which cached map later lookups use, without
 * clearing the cache.
 */
package com.norsalor.bridgegate.gui.updater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

@SuppressWarnings("all")
public class UpdaterLocalizedText {

	private static Locale currentLocale = Locale.getDefault();
	private static Map<Locale, Map<String, String>> allResourceBundles = new HashMap<Locale, Map<String, String>>(
			2);

	/**
	 * A private constructor so this class does not get instantiated.
	 */
	private UpdaterLocalizedText() {
	}

	public static String getLocalizedString(String key) {
		String s = key;
		try {
			if (key == null || key.length() == 0) {
				return "";
			}
			// When no file could be loaded, getResourceBundle returns null and this line throws
			// NullPointerException, which the general catch turns into the key. Null is never
			// cached, so each later lookup tries the load again.
			s = getResourceBundle(currentLocale).get(key);
			if (s == null) {
				throw new Exception("Unable to locate localized key " + key);
			}
		} catch (MissingResourceException me) {
			System.out.println("Unable to locate localized key " + key
					+ "\n" + me.toString());
			s = key;
		} catch (Exception e) {
			System.out
					.println("Unable to locate localized key "
							+ key
							+ "\n "
							+ "Make sure the /bridgegate/conf directory is in your classpath."
							+ " " + "Exception" + e.getMessage() + "\n"
							+ e.toString());
			s = key;
		}
		return s;
	}

	private static Map<String, String> loadPropertiesFiles(Locale locale)
			throws Exception {
		Map<String, String> mp = null;
		try {
			if (locale == null)
				locale = Locale.US;

			// Search order: the classpath file named by the full locale, such as bridgegate_ja_JP,
			// then the language-only name, then a file under ./conf relative to the working
			// directory, named by the full locale.
			InputStream propertiesStream = UpdaterLocalizedText.class
					.getResourceAsStream("/properties/bridgegate_" + locale.toString() + ".properties");
			if (propertiesStream == null) // a locale without its own file (en_US) reads its language's file (bridgegate_en)
				propertiesStream = UpdaterLocalizedText.class.getResourceAsStream("/properties/bridgegate_" + locale.getLanguage() + ".properties");

			if (propertiesStream == null) {
				File file = new File("./conf/bridgegate_"
						+ locale.toString() + ".properties");
				if (!file.exists()) {
					System.err.println("Unsupported Language [" + locale + "]");
					throw new Exception("Unsupported Language");
				} else {
					propertiesStream = new FileInputStream(file);
				}
			}

			try {
				mp = new HashMap<String, String>(5000);
				BufferedReader propReader = new BufferedReader(new InputStreamReader(propertiesStream, "UTF-8"));
				String propLine;
				propLine = "";
				while ((propLine = propReader.readLine()) != null) {
					// Splits at the first '=' only and trims just the key, so 'LBL_ERR_DET = Error
					// details' stores ' Error details' with its leading space. Lines without '='
					// are skipped, and a repeated key keeps its last value.
					int i = propLine.indexOf("=");
					if (i == -1) {
						continue;
					}
					String key = propLine.substring(0, i).trim();
					String fixedStr = UpdaterUtil.replace(propLine.substring(i + 1), "\\n", "\n");
					fixedStr = UpdaterUtil.replace(fixedStr, "\\t", "\t");
					mp.put(key, fixedStr);
				}
			} finally {
				if (propertiesStream != null)
					propertiesStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return mp;
	}

	/**
	 * A null argument resets to the JVM default as it stands when this is called.
	 */
	public static void setLocale(Locale locale) {
		if (locale == null) {
			currentLocale = Locale.getDefault();
		} else {
			currentLocale = locale;
		}
	}

	private static Map<String, String> getResourceBundle(Locale lang) {
		Map<String, String> bundle = null;
		try {
			if (lang == null) {
				lang = currentLocale;
			}
			bundle = allResourceBundles.get(lang);
			if (bundle == null) {
				try {
					bundle = loadPropertiesFiles(lang);
					allResourceBundles.put(lang, bundle);
				} catch (MissingResourceException e) {
					e.printStackTrace();
					System.out.println("Unable to locate Localized resource bundle "
							+ lang + ". Defaulting to en_US");
					currentLocale = Locale.US;
					bundle = loadPropertiesFiles(currentLocale);
					if (bundle != null) {
						allResourceBundles.put(lang, bundle);
					}
				}
			}
		} catch (Exception e) {
			System.err
					.println("Unable to locate Localized resource bundle "
							+ lang.toString());
			e.printStackTrace();
		}

		return bundle;
	}
}
