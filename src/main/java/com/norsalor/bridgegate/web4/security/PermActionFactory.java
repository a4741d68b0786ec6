package com.norsalor.bridgegate.web4.security;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the menu and permission mapping for a locale, built once per
 * locale and then shared.
 */
public class PermActionFactory {

	private static final PermActionFactory INSTANCE = new PermActionFactory();

	private final Map<Locale, PermActionMapping> mappings = new ConcurrentHashMap<Locale, PermActionMapping>();

	private PermActionFactory() {
	}

	public static PermActionFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param locale the user's locale (the default locale when null)
	 * @return the filled mapping for the locale
	 */
	public PermActionMapping getLocalizedMapping(Locale locale) {
		Locale key = (locale == null) ? Locale.getDefault() : locale;
		return mappings.computeIfAbsent(key, l -> {
			PermActionMapping mapping = new PermActionMapping(l);
			mapping.createGlobalMaps();
			return mapping;
		});
	}
}
