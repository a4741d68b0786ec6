/*
 * Sends project logging to log4j 2 loggers, one per named class, through a single private log
 * path. That path checks whether the level is enabled, prefixes an optional key and passes any
 * throwable along. The Supplier overloads call the supplier only when the level is enabled, and
 * the throwable-only overloads use the throwable's text as the message. The static block runs the
 * log4j set-up on first use, unless a configuration file property is already set.
 */
package com.norsalor.util.log;

import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Project-wide logging front end. Every call names the class it logs for; the message goes to the
 * log4j 2 logger of that class. Calls that also name a key (a workflow key or an item id) prefix
 * the message with that key, so the lines of one workflow run can be found together.
 * The log4j 2 set-up is done once, through {@link LogInitializer}, when this class is first used.
 */
public class Log {

	static {
		// an explicitly given configuration (-Dlog4j.configurationFile=...) is left as it is
		if (System.getProperty("log4j.configurationFile") == null
				&& System.getProperty("log4j2.configurationFile") == null) {
			// This runs during class initialisation, so the first Log call anywhere configures
			// log4j; setting either property before that leaves the set-up alone.
			LogInitializer.initializeLog4j2();
		}
	}

	/**
	 * Only static methods are offered.
	 */
	private Log() {
	}

	private static Logger logger(Class<?> clazz) {
		// A null class falls back to the Log class logger, so such a call still logs.
		return LogManager.getLogger(clazz != null ? clazz : Log.class);
	}

	private static String text(Object message) {
		// A null message is written as the text "null" rather than failing.
		return message == null ? "null" : message.toString();
	}

	/**
	 * A null key, or a key whose text is empty, adds no prefix; key 42 with message "started"
	 * gives "[42] started".
	 */
	private static String keyed(Object key, Object message) {
		if (key == null || "".equals(key.toString()))
			return text(message);
		return "[" + key + "] " + text(message);
	}

	private static void log(Level level, Class<?> clazz, Object key, Object message, Throwable t) {
		Logger logger = logger(clazz);
		// The keyed text is built only after the level check, so disabled levels cost no string
		// building.
		if (logger.isEnabled(level)) {
			if (t == null)
				logger.log(level, keyed(key, message));
			else
				logger.log(level, keyed(key, message), t);
		}
	}

	/**
	 * The supplier is called only when the level is on, and its result then goes through the
	 * Object overload, which checks the level again; a null supplier logs "null".
	 */
	private static void log(Level level, Class<?> clazz, Object key, Supplier<?> message, Throwable t) {
		Logger logger = logger(clazz);
		// the message is only built when the level is on
		if (logger.isEnabled(level))
			log(level, clazz, key, message == null ? null : message.get(), t);
	}

	/**
	 * Used by the overloads that get only a throwable, so its toString becomes the message while
	 * the stack trace is still passed along.
	 */
	private static String throwableText(Throwable t) {
		return t == null ? "null" : t.toString();
	}

	// ------------------------------------------------------------------ level checks

	public static boolean isDebug(Class<?> clazz) {
		return logger(clazz).isDebugEnabled();
	}

	/**
	 * True when the logger of the class logs at the given level. A non-empty key names a sub-logger
	 * of the class logger (class name + "." + key).
	 */
	public static boolean isEnabledFor(Class<?> clazz, Level level, String key) {
		// Unlike log(), which only prefixes the key to the text, here the key selects a different
		// logger: class com.x.Foo with key "wf1" checks logger "com.x.Foo.wf1".
		Logger logger = (key == null || key.isEmpty()) ? logger(clazz)
				: LogManager.getLogger((clazz != null ? clazz : Log.class).getName() + "." + key);
		return logger.isEnabled(level);
	}

	// ------------------------------------------------------------------ debug

	/** Logs for the Log class itself, used where no class is named. */
	public static void debug(Object message) {
		log(Level.DEBUG, Log.class, null, message, null);
	}

	public static void debug(Class<?> clazz, Object message) {
		log(Level.DEBUG, clazz, null, message, null);
	}

	public static void debug(Class<?> clazz, Throwable t) {
		log(Level.DEBUG, clazz, null, throwableText(t), t);
	}

	public static void debug(Class<?> clazz, Object message, Throwable t) {
		log(Level.DEBUG, clazz, null, message, t);
	}

	public static void debug(Class<?> clazz, Supplier<?> message) {
		log(Level.DEBUG, clazz, null, message, null);
	}

	public static void debug(Class<?> clazz, Supplier<?> message, Throwable t) {
		log(Level.DEBUG, clazz, null, message, t);
	}

	/**
	 * Keyed overloads take the key first and the class second.
	 */
	public static void debug(Object key, Class<?> clazz, Object message) {
		log(Level.DEBUG, clazz, key, message, null);
	}

	public static void debug(Object key, Class<?> clazz, Throwable t) {
		log(Level.DEBUG, clazz, key, throwableText(t), t);
	}

	public static void debug(Object key, Class<?> clazz, Object message, Throwable t) {
		log(Level.DEBUG, clazz, key, message, t);
	}

	public static void debug(Object key, Class<?> clazz, Supplier<?> message) {
		log(Level.DEBUG, clazz, key, message, null);
	}

	public static void debug(Object key, Class<?> clazz, Supplier<?> message, Throwable t) {
		log(Level.DEBUG, clazz, key, message, t);
	}

	// ------------------------------------------------------------------ info

	public static void info(Object message) {
		log(Level.INFO, Log.class, null, message, null);
	}

	public static void info(Class<?> clazz, Object message) {
		log(Level.INFO, clazz, null, message, null);
	}

	public static void info(Class<?> clazz, Throwable t) {
		log(Level.INFO, clazz, null, throwableText(t), t);
	}

	public static void info(Class<?> clazz, Object message, Throwable t) {
		log(Level.INFO, clazz, null, message, t);
	}

	public static void info(Class<?> clazz, Supplier<?> message) {
		log(Level.INFO, clazz, null, message, null);
	}

	public static void info(Class<?> clazz, Supplier<?> message, Throwable t) {
		log(Level.INFO, clazz, null, message, t);
	}

	public static void info(Object key, Class<?> clazz, Object message) {
		log(Level.INFO, clazz, key, message, null);
	}

	public static void info(Object key, Class<?> clazz, Throwable t) {
		log(Level.INFO, clazz, key, throwableText(t), t);
	}

	public static void info(Object key, Class<?> clazz, Object message, Throwable t) {
		log(Level.INFO, clazz, key, message, t);
	}

	public static void info(Object key, Class<?> clazz, Supplier<?> message) {
		log(Level.INFO, clazz, key, message, null);
	}

	// ------------------------------------------------------------------ warn

	public static void warn(Object message) {
		log(Level.WARN, Log.class, null, message, null);
	}

	public static void warn(Class<?> clazz, Object message) {
		log(Level.WARN, clazz, null, message, null);
	}

	public static void warn(Class<?> clazz, Throwable t) {
		log(Level.WARN, clazz, null, throwableText(t), t);
	}

	public static void warn(Class<?> clazz, Object message, Throwable t) {
		log(Level.WARN, clazz, null, message, t);
	}

	public static void warn(Class<?> clazz, Supplier<?> message) {
		log(Level.WARN, clazz, null, message, null);
	}

	public static void warn(Class<?> clazz, Supplier<?> message, Throwable t) {
		log(Level.WARN, clazz, null, message, t);
	}

	public static void warn(Object key, Class<?> clazz, Object message) {
		log(Level.WARN, clazz, key, message, null);
	}

	public static void warn(Object key, Class<?> clazz, Throwable t) {
		log(Level.WARN, clazz, key, throwableText(t), t);
	}

	public static void warn(Object key, Class<?> clazz, Object message, Throwable t) {
		log(Level.WARN, clazz, key, message, t);
	}

	public static void warn(Object key, Class<?> clazz, Supplier<?> message) {
		log(Level.WARN, clazz, key, message, null);
	}

	// ------------------------------------------------------------------ error

	public static void error(Object message) {
		log(Level.ERROR, Log.class, null, message, null);
	}

	public static void error(Class<?> clazz, Object message) {
		log(Level.ERROR, clazz, null, message, null);
	}

	public static void error(Class<?> clazz, Throwable t) {
		log(Level.ERROR, clazz, null, throwableText(t), t);
	}

	public static void error(Class<?> clazz, Object message, Throwable t) {
		log(Level.ERROR, clazz, null, message, t);
	}

	public static void error(Class<?> clazz, Supplier<?> message) {
		log(Level.ERROR, clazz, null, message, null);
	}

	public static void error(Class<?> clazz, Supplier<?> message, Throwable t) {
		log(Level.ERROR, clazz, null, message, t);
	}

	public static void error(Object key, Class<?> clazz, Object message) {
		log(Level.ERROR, clazz, key, message, null);
	}

	public static void error(Object key, Class<?> clazz, Throwable t) {
		log(Level.ERROR, clazz, key, throwableText(t), t);
	}

	public static void error(Object key, Class<?> clazz, Object message, Throwable t) {
		log(Level.ERROR, clazz, key, message, t);
	}

	public static void error(Object key, Class<?> clazz, Supplier<?> message) {
		log(Level.ERROR, clazz, key, message, null);
	}

	// ------------------------------------------------------------------ exception

	/** Logs a caught exception with its stack trace at error level. */
	public static void exception(Class<?> clazz, Throwable t) {
		// Prefixes "Exception: " to the throwable's text and logs the stack trace at ERROR.
		log(Level.ERROR, clazz, null, "Exception: " + throwableText(t), t);
	}

	public static void exception(Class<?> clazz, Object message, Throwable t) {
		// Same output as error(clazz, message, t).
		log(Level.ERROR, clazz, null, message, t);
	}

	/**
	 * Keyed form of exception(clazz, t): the key prefix comes before "Exception: ".
	 */
	public static void exception(Object key, Class<?> clazz, Throwable t) {
		log(Level.ERROR, clazz, key, "Exception: " + throwableText(t), t);
	}
}
