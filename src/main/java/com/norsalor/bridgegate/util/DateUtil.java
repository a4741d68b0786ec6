package com.norsalor.bridgegate.util;

import com.norsalor.util.log.Log;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting for reports, schedules and screens.
 * <p>
 * Dates shown to a user in a locale use the locale's short date pattern with a four-digit year
 * ("12/31/2024" in the US, "31/12/2024" in the UK); {@link #convertDate(String, Locale)} reads
 * what {@link #formatDate(Date, Locale)} writes. Date-times entered in the web console are read
 * by {@link #convertDateTime(String, Locale)}, which takes the locale form and the "yyyy/MM/dd"
 * and "yyyy-MM-dd" forms, with minutes and optional seconds.
 */
public class DateUtil {

	/** The date-time forms the web console and the reports send, tried in this order. */
	private static final String[] DATE_TIME_PATTERNS = {
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy/MM/dd", "yyyy-MM-dd" };

	/** Patterns shown for the "SMART_DATE" test of the date pattern tester. */
	private static final String[] SMART_DATE_PATTERNS = {
			"yyyyMMdd", "yyMMdd", "MMddyyyy", "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "yyyy-MM-dd",
			"dd-MMM-yyyy", "MMM dd, yyyy", "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss" };

	/** Formats a date with the pattern; "" for a null date. */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/** The locale's short date with a four-digit year; "" for a null date. */
	public static String formatDate(Date date, Locale locale) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(getDatePattern(locale), safe(locale)).format(date);
	}

	/** The locale's date with hours and minutes (24-hour clock). */
	public static String formatDateTime(Date date, Locale locale) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(getDatePattern(locale) + " HH:mm", safe(locale)).format(date);
	}

	/** The locale's date with hours, minutes and seconds (24-hour clock). */
	public static String formatDateTimeSS(Date date, Locale locale) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(getDatePattern(locale) + " HH:mm:ss", safe(locale)).format(date);
	}

	public static String formatDateMMddyyyyHHmm(Date date) {
		return formatDate(date, "MM/dd/yyyy HH:mm");
	}

	/** Formats in the time zone with the given id (an unknown id means GMT, as TimeZone has it). */
	public static String format(Date date, String pattern, String timeZoneId) {
		return format(date, pattern, timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
	}

	public static String format(Date date, String pattern, TimeZone timeZone) {
		if (date == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
		return format.format(date);
	}

	/**
	 * An elapsed time in milliseconds as "[d day(s) ]HH:mm:ss.SSS" with the locale's decimal
	 * separator; "" for a negative time.
	 */
	public static String formatTimeString(long millis, Locale locale) {
		if (millis < 0) {
			return "";
		}
		long days = millis / 86400000L;
		long hours = (millis / 3600000L) % 24;
		long minutes = (millis / 60000L) % 60;
		long seconds = (millis / 1000L) % 60;
		long ms = millis % 1000;
		char decimal = DecimalFormatSymbols.getInstance(safe(locale)).getDecimalSeparator();
		String time = String.format("%02d:%02d:%02d%c%03d", hours, minutes, seconds, decimal, ms);
		if (days > 0) {
			return days + (days == 1 ? " day " : " days ") + time;
		}
		return time;
	}

	public static String formatTimeString(long millis) {
		return formatTimeString(millis, Locale.getDefault());
	}

	/** Strictly parses the text with the pattern; null when it does not match. */
	public static Date createDate(String text, String pattern) {
		return parseStrict(text, pattern, Locale.getDefault());
	}

	public static Date convertDate(String text, String pattern) {
		return createDate(text, pattern);
	}

	/**
	 * Reads a date written by {@link #formatDate(Date, Locale)}, or one in the ISO form
	 * (yyyy-MM-dd) or yyyy/MM/dd that date pickers send; null when none matches.
	 */
	public static Date convertDate(String text, Locale locale) {
		Date d = parseStrict(text, getDatePattern(locale), safe(locale));
		if (d == null) {
			d = parseStrict(text, "yyyy-MM-dd", safe(locale));
		}
		if (d == null) {
			d = parseStrict(text, "yyyy/MM/dd", safe(locale));
		}
		return d;
	}

	/** A MM/dd/yyyy date; null when it does not match. */
	public static Date convertDateMMDDYYYY(String text) {
		return parseStrict(text, "MM/dd/yyyy", Locale.US);
	}

	/**
	 * Reads a date-time in the locale's form (date, then HH:mm or HH:mm:ss) or in one of the
	 * yyyy/MM/dd and yyyy-MM-dd forms; a date alone means its start. Null when nothing matches.
	 */
	public static Date convertDateTime(String text, Locale locale) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String datePattern = getDatePattern(locale);
		String[] localePatterns = { datePattern + " HH:mm:ss", datePattern + " HH:mm", datePattern };
		for (String pattern : localePatterns) {
			Date d = parseStrict(text, pattern, safe(locale));
			if (d != null) {
				return d;
			}
		}
		for (String pattern : DATE_TIME_PATTERNS) {
			Date d = parseStrict(text, pattern, safe(locale));
			if (d != null) {
				return d;
			}
		}
		Log.debug(DateUtil.class, "Unrecognised date: " + text);
		return null;
	}

	/** A calendar of a date-time read as by {@link #convertDateTime(String, Locale)} in the default locale. */
	public static Calendar createCalendarFromString(String text) {
		Date d = convertDateTime(text, Locale.getDefault());
		if (d == null) {
			throw new IllegalArgumentException("Unrecognised date: " + text);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	/** True when the text is a date in the pattern. */
	public static boolean checkDate(String text, String pattern) {
		return parseStrict(text, pattern, Locale.getDefault()) != null;
	}

	/** The date in the pattern as a calendar; null when it does not match. */
	public static Calendar convertDateToCalendar(String text, String pattern) {
		Date d = parseStrict(text, pattern, Locale.getDefault());
		if (d == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}

	/**
	 * True when the yyMMdd date (a build number) lies before the yyMMdd compare date. A text
	 * that is no yyMMdd date throws IllegalArgumentException (the callers' failure case).
	 */
	public static boolean isDateBeforeCompareDate_yymmdd(String date, String compareDate) {
		Date d = parseStrict(date, "yyMMdd", Locale.US);
		Date c = parseStrict(compareDate, "yyMMdd", Locale.US);
		if (d == null || c == null)
			throw new IllegalArgumentException("Not a yyMMdd date: " + (d == null ? date : compareDate));
		return d.before(c);
	}

	/**
	 * The "SMART_DATE" entry of the pattern tester: today in each pattern the smart date reading
	 * accepts, one "pattern = value" per line; it replaces the result so far.
	 */
	public static String getSmartDateResults(String result) {
		StringBuilder sb = new StringBuilder();
		Date now = new Date();
		for (String pattern : SMART_DATE_PATTERNS) {
			sb.append(pattern).append(" = ").append(formatDate(now, pattern)).append("\n");
		}
		return sb.toString();
	}

	/** The locale's short date pattern with a four-digit year. */
	public static String getDatePattern(Locale locale) {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, safe(locale));
		String pattern = df instanceof SimpleDateFormat ? ((SimpleDateFormat) df).toPattern() : "MM/dd/yyyy";
		if (!pattern.contains("yyyy")) {
			pattern = pattern.replaceAll("y+", "yyyy");
		}
		return pattern;
	}

	private static Locale safe(Locale locale) {
		return locale == null ? Locale.getDefault() : locale;
	}

	/** Parses the whole text, not leniently; null when it does not match. */
	private static Date parseStrict(String text, String pattern, Locale locale) {
		if (text == null || pattern == null) {
			return null;
		}
		String t = text.trim();
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = format.parse(t, pos);
		if (d == null || pos.getIndex() != t.length()) {
			return null;
		}
		return d;
	}
}
