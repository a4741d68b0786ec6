/*
 * Checks DateUtil's parsing and formatting: dates in locale formats, the date-time forms the
 * console filters accept, strict parsing, yyMMdd build numbers, smart date text and elapsed time
 * strings. All dates are built through date in the default time zone, so expected values and
 * parsed values share a zone.
 */
package com.norsalor.bridgegate.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

/** The date rules of reports, schedules and the web console filters. */
public class DateUtilTest {

	/**
	 * Takes a month from 1 to 12 and passes month minus 1, since GregorianCalendar counts months
	 * from 0. Seconds and milliseconds are zero.
	 */
	private static Date date(int y, int m, int d, int h, int min) {
		return new GregorianCalendar(y, m - 1, d, h, min).getTime();
	}

	@Test
	public void localeDateRoundTripsWithFourDigitYear() {
		Date d = date(2024, 12, 31, 0, 0);
		assertEquals("12/31/2024", DateUtil.formatDate(d, Locale.US));
		assertEquals("31/12/2024", DateUtil.formatDate(d, Locale.UK));
		// A UK date formatted and parsed again gives back the same instant.
		assertEquals(d, DateUtil.convertDate(DateUtil.formatDate(d, Locale.UK), Locale.UK));
		// A day-first string does not parse under the US locale, where the first field is the
		// month and 31 is no month; the result is null, not an exception.
		assertNull(DateUtil.convertDate("31/12/2024", Locale.US));
	}

	@Test
	public void dateTimeFiltersAcceptConsoleForms() {
		Date expected = date(2024, 3, 5, 14, 30);
		// Month-first with slashes, year-first with slashes and dashes with seconds all give the
		// same instant.
		assertEquals(expected, DateUtil.convertDateTime("03/05/2024 14:30", Locale.US));
		assertEquals(expected, DateUtil.convertDateTime("2024/03/05 14:30", Locale.US));
		assertEquals(expected, DateUtil.convertDateTime("2024-03-05 14:30:00", Locale.US));
		// A date with no time parses to midnight.
		assertEquals(date(2024, 3, 5, 0, 0), DateUtil.convertDateTime("2024/03/05", Locale.US));
		assertNull(DateUtil.convertDateTime("yesterday", Locale.US));
		// createCalendarFromString reads the year-first form; the minutes come back as 30.
		Calendar c = DateUtil.createCalendarFromString("2024/03/05 14:30");
		assertEquals(30, c.get(Calendar.MINUTE));
	}

	@Test
	public void strictParsingRejectsImpossibleDates() {
		// The leap day parses only in a leap year, and text after the pattern is refused, so
		// parsing is not lenient.
		assertNotNull(DateUtil.createDate("20240229", "yyyyMMdd"));
		assertNull(DateUtil.createDate("20230229", "yyyyMMdd"));
		assertNull(DateUtil.createDate("20240101x", "yyyyMMdd"));
		// Month 13 fails checkDate.
		assertFalse(DateUtil.checkDate("2024-13-01", "yyyy-MM-dd"));
	}

	@Test
	public void buildNumbersCompareAsYymmddDates() {
		assertTrue(DateUtil.isDateBeforeCompareDate_yymmdd("081207", "081208"));
		// Equal build numbers are not before each other, so the comparison is strict.
		assertFalse(DateUtil.isDateBeforeCompareDate_yymmdd("081208", "081208"));
		assertFalse(DateUtil.isDateBeforeCompareDate_yymmdd("101105", "101104"));
	}

	/** A numeric build that is no yyMMdd date fails, so the template parser keeps an EDI template marked old. */
	@Test(expected = IllegalArgumentException.class)
	public void buildNumberThatIsNoDateFails() {
		DateUtil.isDateBeforeCompareDate_yymmdd("1234", "081208");
	}

	/** ValidateAPI: SMART_DATE in a piped pattern list replaces the dates formatted before it. */
	@Test
	public void smartDateReplacesTheResultSoFar() {
		// The smart date result starts with the yyyyMMdd pattern and its value, and the word PRIOR
		// is gone from it.
		String smart = DateUtil.getSmartDateResults("PRIOR\n");
		assertFalse(smart.contains("PRIOR"));
		assertTrue(smart.startsWith("yyyyMMdd = "));
	}

	@Test
	public void elapsedTimeFormat() {
		// 3723004 ms is 1 h, 2 min, 3 s and 4 ms. 86401000 ms is one day and one second, and the
		// day is written out in words. A negative time gives an empty string.
		assertEquals("01:02:03.004", DateUtil.formatTimeString(3723004L, Locale.US));
		assertEquals("1 day 00:00:01.000", DateUtil.formatTimeString(86401000L, Locale.US));
		assertEquals("", DateUtil.formatTimeString(-1L, Locale.US));
	}
}
