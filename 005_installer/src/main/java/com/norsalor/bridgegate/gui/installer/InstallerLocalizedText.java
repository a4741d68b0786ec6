package com.norsalor.bridgegate.gui.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.prefs.Preferences;

/**
*
*  This instance is used to load and return localized text.
*
*/

public class InstallerLocalizedText {
	private static Locale currentLocale = Locale.getDefault();
	private static HashMap allResourceBundles = new HashMap(2);


	private InstallerLocalizedText() {
		try
		{
			Preferences prefs = Preferences.systemRoot().node("/bridgegate/client/11.0/language");
			
			List<String> knownLocales = Utils.listOf(new String[]{"en", "jp", "cn"});
			String resourcePath = currentLocale.getLanguage();

			if (!knownLocales.contains(resourcePath))
			{
				try 
				{
					currentLocale = Locale.US;
					Locale.setDefault(currentLocale);
					if (prefs != null)
						prefs.put("LANGUAGE", currentLocale.toString());
					resourcePath = currentLocale.getLanguage();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 *  Get identified localized string value.
	 *
	 *  @param key The key to look up.
	 */
	public static String getLocalizedString(String key) {
		String s = key;

		try {
			HashMap bundle = null;
			if (key == null || key.length() == 0) {
				return "";
			}



			// Create a base resource bundle, based on the applications
			// required locale.
			bundle = getResourceBundle(currentLocale.toString());
			s = (String) bundle.get(key);

			// Check to see if the key was found
			// in the resource bundle's map.
			if (s == null) {
				throw new Exception("Unable to locate localized key " + key);
			}
		} catch (MissingResourceException me) {
			System.out.println("Unable to locate localized key " + key +
			                   "\n" +
			                   me.toString());
			s = key;

		} catch (Exception e) {
			System.out.println("Unable to locate localized key " + key +
			                   "\n Make sure the bridgegate properties files are in your classpath. Exception" + e.getMessage() +
			                   "\n" + e.toString());
			s = key;

		}
		return s;
	}


	/**
	 * Set the new current locale
	 *
	 * @param  locale the new locale to use
	 */

	public static void setLocale(Locale locale) {
		if (locale == null) {
			currentLocale = Locale.getDefault();
		} else {
			currentLocale = locale;
		}
	}


	/**
	 *  Get the resource for the language passed in.
	 *
	 *  @param lang language code
	 */
	private static HashMap getResourceBundle(String lang) {
		HashMap bundle = null;

		try {
			if (lang == null) {
				lang = currentLocale.toString();
			}

			bundle = (HashMap) allResourceBundles.get(lang);
			if (bundle == null) {
				try {
					// attempt to load the requested bundle
					bundle = loadPropertiesFiles(lang);
					allResourceBundles.put(lang, bundle);
				} catch (MissingResourceException e) {
					e.printStackTrace();
					// If the requested resource is missing, default to US.
					System.out.println(
					    "Unable to locate Localized resource bundle " + lang +
					    ". Defaulting to en_US");
					currentLocale = Locale.US;
					bundle = loadPropertiesFiles(currentLocale.toString());
					if (bundle != null) {
						allResourceBundles.put(lang, bundle);
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Unable to locate Localized resource bundle " +
			                   lang);
			e.printStackTrace();
		}

		return bundle;
	}

	private static HashMap loadPropertiesFiles(String locale) throws Exception {
		HashMap mp = null;
		InputStream propertiesStream;
		try {
			if (locale == null) {
				locale = Locale.US.toString();
			}
			propertiesStream = InstallerLocalizedText.class.getResourceAsStream("/properties/bridgegate_" + locale.toString() + ".properties");
			if (propertiesStream == null) // a locale without its own file (en_US) reads its language's file (bridgegate_en)
				propertiesStream = InstallerLocalizedText.class.getResourceAsStream("/properties/bridgegate_" + locale.split("_")[0] + ".properties");
			if (propertiesStream == null) {
				// fallback onto filesystem version
				File file = new File("./conf/bridgegate_" + locale.toString() + ".properties");
				if (!file.exists()) {
					System.err.println("Unsupported Language [" + locale + "]");
					throw new Exception("Unsupported Language");
				} else
					propertiesStream = new FileInputStream(file);
			}

			mp = new HashMap(5000);

			BufferedReader propReader = new BufferedReader(new InputStreamReader(propertiesStream, "UTF-8"));
			// grab the lines and auto-wire them up in the map
			String propLine = "";

			while ( (propLine = propReader.readLine()) != null) {
				int i = propLine.indexOf("=");
				if (i == -1) {
					continue;
				}
				String key = propLine.substring(0, i).trim();

				String fixedStr = replace(propLine.substring(i + 1), "\\n", "\n");
				fixedStr = replace(fixedStr, "\\t", "\t");

				mp.put(key, fixedStr);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return mp;
	}

	/**
	 *  Replace a substring, at multiple places in a string, with another substring
	 */
	public static String replace(String s,
	                             String s1,
	                             String s2) {
		int i = 0;
		int j = 0;
		int k = s1.length();
		StringBuffer stringbuffer = null;
		String s3 = s;

		while ( (j = s.indexOf(s1, i)) >= 0) {
			if (stringbuffer == null) {
				stringbuffer = new StringBuffer(s.length() * 2);
			}

			stringbuffer.append(s.substring(i, j));
			stringbuffer.append(s2);
			i = j + k;
		}

		if (i != 0) {
			stringbuffer.append(s.substring(i));
			s3 = stringbuffer.toString();
		}

		return s3;
	}

}
