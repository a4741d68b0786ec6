/*
 * Renders the cells of display-tag tables that list user schedules, system schedules and schedule
 * calendars, turning each row object into an HTML fragment. The table library calls init once with
 * the page context, which loads the session locale, the user id, the permission string and the
 * menu action map into fields. It then calls the getter named by each column for every row, and
 * each getter reads the row through getCurrentRowObject and casts it to Schedule or
 * ScheduleCalendar. Action links build a query string by hand, URL-encode the schedule or calendar
 * name, and pass the string through QueryCrypt.encrypt before placing it in an href or onclick.
 * The two run-criteria methods turn a schedule's interval unit and date fields into a readable
 * recurrence summary, and the user-schedule version also adds the row's calendar assignments,
 * which it collects in two maps held on the decorator.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleCalendar;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.WorkflowKey;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

/**
 * Fields set in init stay the same for every row this decorator renders, while per-row data always
 * comes from getCurrentRowObject. Each column getter casts the row to one fixed type: schedule
 * columns need Schedule rows and calendar columns need ScheduleCalendar rows, or the cast throws
 * ClassCastException.
 */
public class ScheduleDecorator extends TableDecorator {

	/**
	 * Taken from the page context in init. QueryCrypt.encrypt receives it for every action link,
	 * so the link getters depend on init having run first.
	 */
	private HttpServletRequest request;
	/**
	 * Holds the JVM default locale until init replaces it with the session locale. Every localized
	 * label, and every date formatted in a locale pattern, uses this value.
	 */
	private Locale currentLocale = Locale.getDefault();
	/**
	 * Set to the request context path in init and placed in front of the popup image path in
	 * getAssignedCal, so the image resolves under whatever root the application is deployed at.
	 */
	private String imagesRoot = "";
	private String currentAccountId = "";
	/**
	 * Read from request attribute ID and sent as the UID parameter of every schedule link. If the
	 * attribute is missing, init stores null and string concatenation writes the text "null" into
	 * the parameters.
	 */
	private String currentUserId = "";

	/**
	 * Filled from page-context attribute MNU_ACTN_GROUP and wrapped with
	 * Collections.synchronizedMap. It stays null when that attribute is absent, and getCalNameLink
	 * reads it without a null check, so tables that use that column need the attribute set.
	 */
	private Map actionsMap = null;
	/**
	 * Maps the row number taken from page attribute parrow_rowNum to the "~"-joined workflow key
	 * strings of that row. Entries build up as rows render, and each one stays for the life of the
	 * decorator.
	 */
	Map totwfkMap = new LinkedHashMap();
	/**
	 * Companion to totwfkMap: maps the same row number to that row's "~"-joined calendar names.
	 * getAssignedCal fills both maps for one row and then reads them together.
	 */
	Map totcalMap = new LinkedHashMap();

	/**
	 * Keeps its initial empty string when no userperm attribute is found in any scope.
	 * isDisabledSched treats that empty value as a restricted user and disables the schedule
	 * links.
	 */
	private String userperm = "";
	/**
	 * Static and shared by every instance. It maps an exact schedule name, case included, to hover
	 * text. Every text is looked up with Locale.US at class load, so the tooltip does not follow
	 * the session locale.
	 */
	static Map<String, String> helpTextMap = null;

	static {
		// Keys must equal Key.getScheduleName exactly, because getScheduleName looks them up with
		// a plain map get. A schedule whose name differs only in case gets no tooltip.
		helpTextMap = new HashMap<String, String>();
		helpTextMap.put("BAM Adapter History Purge",
				LocalizedText.getLocalizedString("BAM_ADAPTER_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("BAM Event History Purge",
				LocalizedText.getLocalizedString("BAM_EVENT_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("BridgeGate Connect History Purge",
				LocalizedText.getLocalizedString("BRIDGEGATE_CONNECT_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Cloud History Purge",
				LocalizedText.getLocalizedString("CLOUD_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Data Depot History Purge",
				LocalizedText.getLocalizedString("DATA_DEPOT_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Tracking Report History Purge", LocalizedText.getLocalizedString("TRACKING_REPORT_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Workflow Data Archive Retention",
				LocalizedText.getLocalizedString("WORKFLOW_DATA_ARCHIVE_RETENTION_HOVER", Locale.US));
		helpTextMap.put("Database Backup Administrative Tables", LocalizedText
				.getLocalizedString("DATABASE_BACKUP_ADMINISTRATIVE_TABLES_HOVER", Locale.US));
		helpTextMap.put("Database Transaction History Purge",
				LocalizedText.getLocalizedString("DATABASE_TRANSACTION_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("User Interaction History Purge",
				LocalizedText.getLocalizedString("USER_INTERACTION_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Server Stats History Purge",
				LocalizedText.getLocalizedString("SERVER_STATS_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Database Backup Transaction Tables", LocalizedText
				.getLocalizedString("DATABASE_BACKUP_TRANSACTION_TABLES_HOVER", Locale.US));
		helpTextMap.put("Data History Purge", LocalizedText.getLocalizedString("DATABASE_HISTORY_HOVER", Locale.US));
		helpTextMap.put("Schedule History Purge",
				LocalizedText.getLocalizedString("SCHEDULE_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Transaction Summary Purge",
				LocalizedText.getLocalizedString("TRANSACTION_SUMMARY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Service History Purge",
				LocalizedText.getLocalizedString("SERVICE_HISTORY_PURGE_HOVER", Locale.US));
		helpTextMap.put("Tracking Report History Purge", LocalizedText.getLocalizedString("TRACKING_REPORT_HISTORY_PURGE_HOVER", Locale.US));
	}

	/**
	 * Builds the edit link plus one enable or disable link for a user schedule row. Example: key
	 * string "grp/s1", account "acct" and user "u1" give the parameters
	 * "SCHED=grp%2Fs1&AID=acct&UID=u1" before encryption.
	 */
	public String getAction() {
		String retVal = "";
		// Only the key string passes through encodeString. The account name and user id are
		// concatenated as they are.
		String eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
				+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId;
		// The edit link navigates directly through href. The class attribute from isDisabledSched
		// goes into the same tag, so restricted users get a link styled as disabled.
		retVal = "<a href=\"/bridgegate/ops/schedadmin/sched/edit?" + QueryCrypt.encrypt(request, eparams) + "\" "
				+ isDisabledSched() + " >"
				+ LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>&nbsp;&nbsp;";
		// The link offered is the opposite of the current state: an enabled row gets MODE=DISABLE
		// and a disabled row gets MODE=ENABLE. Both variants repeat the base parameters so that
		// each link carries the full set.
		boolean enabled = ((Schedule) getCurrentRowObject()).getEnabled();

		if (enabled) {
			eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
					+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId + "&"
					+ "MODE=DISABLE";
			// Calls the page function formActionSubmit with the form id schedform and the
			// encrypted URL. Pages that use this column must therefore define both the function
			// and a form with that id.
			retVal += "<a href=\"#\" onclick=\"formActionSubmit('schedform','/bridgegate/ops/schedadmin/sched/chngstat?"
					+ QueryCrypt.encrypt(request, eparams) + "');\" " + isDisabledSched() + " >"
					+ LocalizedText.getLocalizedString("DISABLE", currentLocale) + "</a>";
		} else {
			eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
					+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId + "&"
					+ "MODE=ENABLE";
			retVal += "<a href=\"#\" onclick=\"formActionSubmit('schedform','/bridgegate/ops/schedadmin/sched/chngstat?"
					+ QueryCrypt.encrypt(request, eparams) + "');\" " + isDisabledSched() + " >"
					+ LocalizedText.getLocalizedString("ENABLE", currentLocale) + "</a>";
		}

		return retVal;
	}

	/**
	 * This method is used to check given user is having any operation and based on that button functionality will
	 * decide.
	 */
	private String isDisabledSched() {
		// Only a null permission, or "admin" or "schedadmin" in any letter case, leaves the links
		// enabled. Examples: "ADMIN" gives "", while "viewOnly" or the empty default gives
		// class="disabled".
		if (!(userperm == null || "admin".equalsIgnoreCase(userperm) || "schedadmin".equalsIgnoreCase(userperm))) {
			return "class=\"disabled\"";
		}
		return "";
	}

	/**
	 * This method is used to check given user is having any operation and based on that button functionality will
	 * decide.
	 */
	private String isDisabledCal() {
		// This test is the inverse of isDisabledSched: only "viewOnly" or "modifyValue" in any
		// case returns the disabled class. Every other value, including the empty default, returns
		// "".
		if (null != userperm
				&& (userperm.equalsIgnoreCase("viewOnly") || userperm.equalsIgnoreCase("modifyValue"))) {
			return "class=\"disabled\"";
		}
		return "";
	}

	/**
	 * Builds a calendar edit link with no permission test, unlike getCalNameLink. The calendar
	 * name is URL-encoded and the account name is appended as it is, and the text Edit is followed
	 * by two non-breaking spaces inside the anchor.
	 */
	public String getCalAction() {
		String retVal = "";

		String eparams = "" + "CAL=" + encodeString(((ScheduleCalendar) getCurrentRowObject()).getCalendarName())
				+ "&" + "accountName=" + ((ScheduleCalendar) getCurrentRowObject()).getAccountName();
		retVal = "<a href=\"/bridgegate/ops/schedadmin/cal/edit?" + QueryCrypt.encrypt(request, eparams) + "\" >"
				+ LocalizedText.getLocalizedString("EDIT", currentLocale) + "&nbsp;&nbsp;</a>";

		return retVal;
	}

	public String getCalDesc() {
		// Escapes the description so that markup typed into it shows as text in the cell instead
		// of rendering.
		return StringEscapeUtils.escapeHtml(((ScheduleCalendar) getCurrentRowObject()).getDescription());
	}

	public String getCalName() {
		return StringEscapeUtils.escapeHtml(((ScheduleCalendar) getCurrentRowObject()).getCalendarName());
	}

	/**
	 * Makes the calendar name a link to the edit page only when actionsMap holds a non-null entry
	 * for key "1_b_3_b". Otherwise the cell is empty, not a plain name.
	 */
	public String getCalNameLink() {
		String retVal = "";
		String eparams = "" + "CAL=" + encodeString(((ScheduleCalendar) getCurrentRowObject()).getCalendarName())
				+ "&" + "accountName=" + ((ScheduleCalendar) getCurrentRowObject()).getAccountName();
		if (actionsMap.get("1_b_3_b") != null) {
			// The link text is the HTML-escaped name, while the URL carries the URL-encoded name
			// inside the encrypted query.
			retVal = "<a href=\"/bridgegate/ops/schedadmin/cal/edit?" + QueryCrypt.encrypt(request, eparams) + "\" >"
					+ StringEscapeUtils.escapeHtml(((ScheduleCalendar) getCurrentRowObject()).getCalendarName()) + "</a>";
		}

		return retVal;
	}

	/**
	 * Combines the quantity with a localized unit label. Example: qty 5 and unit MINUTE give "5 "
	 * followed by the text for INTERVAL_MINUTE. Unit ONCE gives only the INTERVAL_ONCE label, and
	 * a null unit gives "".
	 */
	public String getInterval() {
		String retVal = "";
		String intervalUnit = ((Schedule) getCurrentRowObject()).getIntervalUnit();
		// Prefixing the empty string converts the quantity to text up front, so it can be
		// prepended with a space later.
		String intervalQty = "" + ((Schedule) getCurrentRowObject()).getIntervalQty();
		if (intervalUnit != null) {
			if (!intervalUnit.equals("ONCE")) {
				retVal = intervalQty + " ";
			}
			retVal += LocalizedText.getLocalizedString("INTERVAL_" + intervalUnit, currentLocale);
		}
		return retVal;
	}

	/**
	 * Shows the last run in the session locale and adds a bold Executing marker while the schedule
	 * runs. A row with no last run shows only the marker or nothing at all.
	 */
	public String getLastRunTime() {
		String retVal = "";
		try {
			Calendar aCal = ((Schedule) getCurrentRowObject()).getLastRunTime();
			if (aCal != null) {
				retVal = DateUtil.formatDateTime(aCal.getTime(), currentLocale);
			}

			// System schedules also get a line break and their executing status text, which is
			// appended without escaping. User schedules get only the marker.
			if (((Schedule) getCurrentRowObject()).isSystemSchedule()) {
				if (((Schedule) getCurrentRowObject()).isExecuting()) {
					retVal += " - <b>Executing</b>" + "<br>" + ((Schedule) getCurrentRowObject()).getExecutingStatus();
				}
			} else {
				if (((Schedule) getCurrentRowObject()).isExecuting()) {
					retVal += " - <b>Executing</b>";
				}
			}
		} catch (Exception ex) {
			// Any exception is printed to standard error, and the text built so far is still
			// returned, so the cell shows a partial value instead of failing the page.
			ex.printStackTrace();
		}
		return retVal;
	}

	public String getRemainingCount() {
		String retVal = "";
		try {
			// Returns "" for a null row object. Any exception is printed and also leaves "", or
			// whatever value was already assigned.
			if (this != null)
				if ((Schedule) getCurrentRowObject() != null) {
					retVal = ((Schedule) getCurrentRowObject()).getRemainingCount();
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retVal;
	}

	public String getNextRunTime() {
		String retVal = "";
		// A null next-run calendar yields an empty cell. Otherwise the value is formatted as date
		// and time in the session locale.
		Calendar aCal = ((Schedule) getCurrentRowObject()).getNextRunTime();
		if (aCal != null) {
			retVal = DateUtil.formatDateTime(aCal.getTime(), currentLocale);
		}
		return retVal;
	}

	private String runAtTime(Schedule sched) {
		// Formats only the time of day with the fixed 24-hour pattern HH:mm. For example, a run
		// time at 2:05 PM gives " at 14:05", and a null run time gives "", so callers can always
		// append the result.
		if (sched.getRunTime() != null) {
			return " at " + DateUtil.formatDate(sched.getRunTime().getTime(), "HH:mm");
		} else {
			return "";
		}

	}

	/**
	 * Produces the Run Dates line followed by the Recurrence line and the calendar section for a
	 * user schedule. It is used for user-schedule tables, and getSysSchedRunCriteria is the
	 * system-schedule counterpart.
	 */
	public String getRunCriteria() {
		StringBuffer sb = new StringBuffer();
		Schedule sched = (Schedule) getCurrentRowObject();
		// Writes monthRadio and yearRadio on the row object itself, because the MONTH and YEAR
		// branches below read them back. Interval unit type 0 gives month1 and year1, and any
		// other type gives month2 and year2, so the two always change together.
		if (sched.getIntervalUnitType() == 0) {
			sched.setMonthRadio("month1");
		} else {
			sched.setMonthRadio("month2");
		}
		if (sched.getIntervalUnitType() == 0) {
			sched.setYearRadio("year1");
		} else {
			sched.setYearRadio("year2");
		}

		// Start date in locale format, then the HH:mm of getTime, then "-" and the end date with
		// the HH:mm of getEndTime. Both halves are skipped when their calendar is null.
		sb.append("<b>" + LocalizedText.getLocalizedString("RUN_DATES", currentLocale) + ":</b>");
		try {
			if (sched.getStartDate() != null) {
				if (sched.getStartDate().getTime() != null) {
					sb.append(DateUtil.formatDate(sched.getStartDate().getTime(), currentLocale));
				}
				if (sched.getTime() != null) {
					sb.append(" ").append(DateUtil.formatDate(sched.getTime().getTime(), "HH:mm"));
				}
			}
			if (sched.getEndDate() != null) {
				if (sched.getEndDate().getTime() != null) {
					sb.append("-" + DateUtil.formatDate(sched.getEndDate().getTime(), currentLocale));
				}
				if (sched.getEndTime() != null) {
					sb.append(" ").append(DateUtil.formatDate(sched.getEndTime().getTime(), "HH:mm"));
				}
			}
		} catch (Exception e) {
		}

		// The recurrence lead text is always appended. Each unit test below uses equalsIgnoreCase,
		// so a null or unknown unit matches no branch and the line ends after the lead text.
		sb.append("<br/>");
		// append recurrence
		sb.append("<b>" + LocalizedText.getLocalizedString("LBL_RECURRENCE", currentLocale) + ":</b>")
				.append(LocalizedText.getLocalizedString("BTN_RUN_EVERY_DAY", currentLocale) + " ");

		// SECOND, MINUTE and HOUR print only "qty label". For example, 15 with MINUTE gives "15 "
		// plus the unit label. The label comes from the one-argument lookup, not from
		// currentLocale.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "SECOND")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "MINUTE")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "HOUR")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		// DAY also appends the time of day, for example "1 Day at 06:00" when the run time is set.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "DAY")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append(runAtTime(sched));
		}
		// Weekday flags run from index 1 for Sunday to index 7 for Saturday. Example: flags 2 and
		// 4 set give "( Monday Wednesday)" with localized names, followed by the run time.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "WEEK")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append("(");
			if (sched.getIncludeDays(1))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
			if (sched.getIncludeDays(2))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
			if (sched.getIncludeDays(3))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
			if (sched.getIncludeDays(4))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
			if (sched.getIncludeDays(5))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
			if (sched.getIncludeDays(6))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
			if (sched.getIncludeDays(7))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
			sb.append(")");
			sb.append(runAtTime(sched));
		}

		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "MONTH")) {

			// month1 with a positive day of month prints an ordinal built from fixed English
			// suffixes: 1, 21 and 31 take "st"; 2 and 22 take "nd"; 3 and 23 take "rd"; all others
			// take "th", so 11 gives "11th". Trace for day 15, qty 1 and run time 08:30: "15th at
			// " plus getRunTimeString, then " 1 " plus the unit label, then " at 08:30" from
			// runAtTime.
			if (sched.getMonthRadio().equals("month1")) {

				if (sched.getDayOfMonth() > 0) {
					if (sched.getDayOfMonth() == 1)
						sb.append(sched.getDayOfMonth() + "st");
					else if (sched.getDayOfMonth() == 2)
						sb.append(sched.getDayOfMonth() + "nd");
					else if (sched.getDayOfMonth() == 3)
						sb.append(sched.getDayOfMonth() + "rd");
					else if (sched.getDayOfMonth() == 21)
						sb.append(sched.getDayOfMonth() + "st");
					else if (sched.getDayOfMonth() == 22)
						sb.append(sched.getDayOfMonth() + "nd");
					else if (sched.getDayOfMonth() == 23)
						sb.append(sched.getDayOfMonth() + "rd");
					else if (sched.getDayOfMonth() == 31)
						sb.append(sched.getDayOfMonth() + "st");
					else
						sb.append(sched.getDayOfMonth() + "th");
					sb.append(" at ");
					sb.append(sched.getRunTimeString());
				} else if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
				}
				// Quantity and unit label follow either form. When both day of month and week of
				// month are 0, only this part and the run time appear.
				sb.append(" ");
				sb.append(sched.getIntervalQty());
				sb.append(" ");
				sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));

			} else {

				// month2 ignores the day of month and shows only the week-and-weekday form,
				// guarded by a positive week of month.
				if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
				}
				sb.append(" ");
				sb.append(sched.getIntervalQty());
				sb.append(" ");
				sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));

			}

			// The time of day is added after both month forms, whichever radio value applies.
			sb.append(runAtTime(sched));

		}

		// YEAR with year1 and a positive day of month prints the month name and then the day
		// number. For example, month 3 and day 17 give " Mar 17" using the TXT_MAR text.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "YEAR")) {

			if (sched.getYearRadio().equals("year1")) {
				if (sched.getDayOfMonth() > 0) {
					if (sched.getMonthOfYear() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if (sched.getMonthOfYear() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if (sched.getMonthOfYear() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if (sched.getMonthOfYear() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if (sched.getMonthOfYear() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if (sched.getMonthOfYear() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if (sched.getMonthOfYear() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if (sched.getMonthOfYear() == 8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if (sched.getMonthOfYear() == 9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if (sched.getMonthOfYear() == 10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if (sched.getMonthOfYear() == 11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if (sched.getMonthOfYear() == 12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
					sb.append(" ").append(sched.getDayOfMonth());
				} else if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					if (sched.getMonthOfYear() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if (sched.getMonthOfYear() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if (sched.getMonthOfYear() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if (sched.getMonthOfYear() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if (sched.getMonthOfYear() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if (sched.getMonthOfYear() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if (sched.getMonthOfYear() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if (sched.getMonthOfYear() == 8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if (sched.getMonthOfYear() == 9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if (sched.getMonthOfYear() == 10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if (sched.getMonthOfYear() == 11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if (sched.getMonthOfYear() == 12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
				}

			} else {
				// year2 shows only the week, weekday and month form. A week of month of 0 leaves
				// just the run time for the YEAR unit.
				if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					if (sched.getMonthOfYear() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if (sched.getMonthOfYear() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if (sched.getMonthOfYear() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if (sched.getMonthOfYear() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if (sched.getMonthOfYear() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if (sched.getMonthOfYear() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if (sched.getMonthOfYear() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if (sched.getMonthOfYear() == 8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if (sched.getMonthOfYear() == 9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if (sched.getMonthOfYear() == 10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if (sched.getMonthOfYear() == 11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if (sched.getMonthOfYear() == 12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
				}
			}

			sb.append(runAtTime(sched));
		}

		// ADVANCED prints the seven cron fields from getCronExprBuilder, separated by spaces, in
		// the order seconds, minutes, hours, day of month, month, day of week and year. No run
		// time is added.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "ADVANCED")) {

			sb.append(sched.getCronExprBuilder().getSeconds());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMinutes());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getHours());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfWeek());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getYear());
		}
		// The calendar section starts with its own line break. The system-schedule version does
		// not include it.
		sb.append(getAssignedCal());

		return sb.toString();
	}

	public String getSchedCalendars() {
		String retVal = "";
		// The cast requires getCalendarNames to return an ArrayList. More than one name gives an
		// ellipsis link with class schedCalendars, one name gives that name escaped, and null or
		// empty gives "".
		ArrayList<String> calendarNames = (ArrayList<String>) ((Schedule) getCurrentRowObject()).getCalendarNames();
		if (calendarNames != null && calendarNames.size() > 1) {
			retVal = "<a href=\"javascript://nop/\" class=\"schedCalendars\">&hellip;</a>";
		} else if (calendarNames != null && calendarNames.size() == 1) {
			retVal = StringEscapeUtils.escapeHtml(calendarNames.get(0));
		}
		return retVal;
	}

	public String getScheduleName() {
		String retVal = "";
		StringBuilder builder = new StringBuilder();
		// Both branches read the same name, so the result does not depend on the enabled flag.
		boolean enabled = ((Schedule) getCurrentRowObject()).getEnabled();
		if (enabled) {
			retVal = ((Schedule) getCurrentRowObject()).getKey().getScheduleName();
		} else {
			retVal = ((Schedule) getCurrentRowObject()).getKey().getScheduleName();
		}

		// Names found in helpTextMap render as a tooltip anchor holding the escaped name and a
		// span of hover text. For example, "Schedule History Purge" gets the
		// SCHEDULE_HISTORY_PURGE_HOVER text.
		if (null != helpTextMap.get(retVal)) {
			builder.append("<a href=\"javascript:void(0);\" class=\"tooltip\" >");
			builder.append(StringEscapeUtils.escapeHtml(retVal));
			builder.append("<span class=\"tooltiptext\">");
			// The hover text is appended as LocalizedText returned it, so any markup in that
			// resource renders as HTML.
			builder.append(helpTextMap.get(retVal));
			builder.append("</span>");
			builder.append("</a>");
			return builder.toString();
		}

		return StringEscapeUtils.escapeHtml(retVal);
	}

	/**
	 * The table library places this value in the row class attribute. An enabled schedule returns
	 * null for no class, a disabled one returns "disabled", and a non-Schedule row such as a
	 * calendar returns "".
	 */
	public String addRowClass() {
		String retVal = "";
		if (getCurrentRowObject() instanceof Schedule) {
			retVal = ((Schedule) getCurrentRowObject()).getEnabled() ? null : "disabled";
		}
		return retVal;
	}

	public String getStatus() {
		String retVal = "";
		boolean enabled = ((Schedule) getCurrentRowObject()).getEnabled();
		// Wraps the localized enabled or disabled label in a span whose CSS class selects the
		// color.
		if (enabled) {
			retVal = "<span class=\"greenEnabled\">"
					+ LocalizedText.getLocalizedString("FRG_SCHED_ENABLED", currentLocale) + "</span>";
		} else {
			retVal = "<span class=\"redDisabled\">"
					+ LocalizedText.getLocalizedString("FRG_SCHED_DISABLED", currentLocale) + "</span>";
		}
		return retVal;
	}

	public String getWillRunTime() {
		String retVal = "";
		// Reads the same getTime calendar that supplies the start time of day in the Run Dates
		// line, but formats it here as a full date and time in the session locale.
		Calendar aCal = ((Schedule) getCurrentRowObject()).getTime();
		if (aCal != null) {
			retVal = DateUtil.formatDateTime(aCal.getTime(), currentLocale);
		}
		return retVal;
	}

	public String getWorkflowGroup() {
		// Escapes the workflow group from the schedule key for safe display as cell text.
		return StringEscapeUtils.escapeHtml(((Schedule) getCurrentRowObject()).getKey().getWorkflowGroup());
	}

	public String getWorkflowName() {
		String retVal = "";
		// Shows only the first workflow. The row's workflow list must be a non-empty ArrayList, or
		// the cast or get(0) throws.
		ArrayList<WorkflowKey> workflows = (ArrayList<WorkflowKey>) ((Schedule) getCurrentRowObject()).getWorkflows();
		retVal = StringEscapeUtils.escapeHtml(workflows.get(0).getWorkflowName());
		return retVal;
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		// super.init must run first, because getCurrentRowObject and getPageContext in the getters
		// rely on state that the base class sets up.
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();

		if (request != null) {
			// A new SessionManager is created on every init call, and the locale it reads from the
			// request replaces the default.
			SessionManager sm = new SessionManager();
			if (sm != null) {
				currentLocale = sm.getSessionLocale(request);
			}

			imagesRoot = request.getContextPath();

			// Both attributes are read from request scope only and may be null. Only currentUserId
			// is used by the link builders in this code.
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}
		if (context != null) {
			// findAttribute searches page, request, session and application scopes in that order,
			// so the first scope that holds userperm supplies the value.
			if (context.findAttribute("userperm") != null) {
				userperm = (String) context.findAttribute("userperm");
			}

			if (context.findAttribute("MNU_ACTN_GROUP") != null) {
				// The menu action map is wrapped, not replaced. The same lookup runs twice, once
				// for the null test and once for the value.
				actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
			}
		}
	}

	/**
	 * URL-encodes with UTF-8 in form encoding. For example, "grp/s 1" becomes "grp%2Fs+1". Any
	 * Throwable, such as the NullPointerException that URLEncoder throws for null input, is
	 * swallowed and the input is returned unchanged, so null comes back as null.
	 */
	public String encodeString(String inVal) {
		String retVal = inVal;
		try {
			retVal = URLEncoder.encode(inVal, "UTF-8");
		} catch (Throwable th) {
		}
		return retVal;
	}
	/**
	 * Admin-page counterpart of getAction. It points at the sysscheds URLs, adds no permission
	 * class, wraps all the links in a nowrap span, and toggles through the page function
	 * changeStat instead of formActionSubmit.
	 */
	public String getSysSchedAction() {
		String retVal = "";
		String eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
				+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId;
		retVal = "<span style=\"white-space: nowrap;\"><a href=\"/bridgegate/admin/servmgmt/sysscheds/edit?"
				+ QueryCrypt.encrypt(request, eparams) + "\" >"
				+ LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>&nbsp;&nbsp;";
		boolean enabled = ((Schedule) getCurrentRowObject()).getEnabled();
		// As in getAction, MODE names the state to switch to, so an enabled row gets MODE=DISABLE.
		if (enabled) {
			eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
					+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId + "&"
					+ "MODE=DISABLE";
			retVal += "<a href=\"#\" onclick=\"changeStat('/bridgegate/admin/servmgmt/sysscheds/chngstat?"
					+ QueryCrypt.encrypt(request, eparams) + "');\" >"
					+ LocalizedText.getLocalizedString("DISABLE", currentLocale) + "</a>";
		} else {
			eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
					+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId + "&"
					+ "MODE=ENABLE";
			retVal += "<a href=\"#\" onclick=\"changeStat('/bridgegate/admin/servmgmt/sysscheds/chngstat?"
					+ QueryCrypt.encrypt(request, eparams) + "');\" >"
					+ LocalizedText.getLocalizedString("ENABLE", currentLocale) + "</a>";
		}
		// Only the two database backup schedules get a Backup Now link, matched by name in any
		// case. It sends MODE=BACKUPNOW as a plain GET to the sysscheds list URL.
		if ("Database Backup Administrative Tables"
				.equalsIgnoreCase(((Schedule) getCurrentRowObject()).getKey().getScheduleName())
				|| "Database Backup Transaction Tables"
						.equalsIgnoreCase(((Schedule) getCurrentRowObject()).getKey().getScheduleName())) {
			eparams = "" + "SCHED=" + encodeString(((Schedule) getCurrentRowObject()).getKeyString()) + "&" + "AID="
					+ ((Schedule) getCurrentRowObject()).getAccountName() + "&" + "UID=" + currentUserId + "&"
					+ "MODE=BACKUPNOW";
			retVal += "&nbsp;&nbsp;<a href=\"/bridgegate/admin/servmgmt/sysscheds?" + QueryCrypt.encrypt(request, eparams)
					+ "\" >" + LocalizedText.getLocalizedString("BACKUP_NOW", currentLocale) + "</a>&nbsp;&nbsp;";
		}

		// The closing span is added on every path, so the nowrap wrapper always balances.
		retVal += "</span>";

		return retVal;
	}

	/**
	 * Builds the system-schedule summary: execute time, the retention and row limits that apply to
	 * each named schedule, an optional masked password, and the same recurrence text as
	 * getRunCriteria, but with no run-date or calendar section.
	 */
	public String getSysSchedRunCriteria() {
		StringBuffer sb = new StringBuffer();
		Schedule sched = (Schedule) getCurrentRowObject();
		// Sets the radio fields from interval unit type in the same way as getRunCriteria, because
		// the MONTH and YEAR branches below depend on them.
		if (sched.getIntervalUnitType() == 0) {
			sched.setMonthRadio("month1");
		} else {
			sched.setMonthRadio("month2");
		}

		if (sched.getIntervalUnitType() == 0) {
			sched.setYearRadio("year1");
		} else {
			sched.setYearRadio("year2");
		}

		sb.append("<b>" + LocalizedText.getLocalizedString("LBL_EXECUTE_TIME", currentLocale) + ":");
		// HOUR and ADVANCED schedules show "n/a" as the execute time. Every other unit shows
		// runAtTime, which is empty when no run time is set.
		if (!StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "HOUR")
				&& !StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "ADVANCED")) {
			sb.append(runAtTime(sched));
		} else {
			sb.append("n/a");
		}

		sb.append("<br/>");
		// append retentionPeriod
		if (!("Database Backup Transaction Tables".equals(sched.getKey().getScheduleName()))) {
			// Retention days are left out only for Database Backup Transaction Tables, which shows
			// its two separate retention values further down. Names here are compared
			// case-sensitively, unlike the Backup Now check in getSysSchedAction.
			sb.append("<b>" + LocalizedText.getLocalizedString("LBL_RETENTION_DAYS", currentLocale) + ":")
					.append(sched.getRetentionDays()).append("<br/>");
		}

		// append min rows
		if (!("Database Backup Administrative Tables".equals(sched.getKey().getScheduleName())
				|| "Database Backup Transaction Tables".equals(sched.getKey().getScheduleName())
				|| "Workflow Data Archive Retention".equals(sched.getKey().getScheduleName())
				|| "Data History Purge".equals(sched.getKey().getScheduleName()))) {
			// Minimum rows appear for every schedule except the two database backup schedules,
			// Workflow Data Archive Retention and Data History Purge.
			sb.append("<b>" + LocalizedText.getLocalizedString("LBL_MIN_ROWS", currentLocale) + ":")
					.append(sched.getMinRows()).append("<br/>");
		}
		// appending retentionperiod for sched.getKey().getScheduleName() =
		// "Database Backup Transaction Tables")
		if ("Database Backup Transaction Tables".equals(sched.getKey().getScheduleName())) {
			// The transaction-table backup shows its active and historical retention days on
			// separate lines in place of the single retention value.
			sb.append(
					"<b>" + LocalizedText.getLocalizedString("ACTIVE_TRANSACTION_RETENTION_DAYS", currentLocale) + ":")
					.append(sched.getActiveTransRetentionDays()).append("<br/>");

			sb.append("<b>" + LocalizedText.getLocalizedString("HISTORICAL_TRANSACTION_RETENTION_DAYS", currentLocale)
					+ ":").append(sched.getHistoricalTransRetentionDays()).append("<br/>");
		}

		// The three schedules that write archives show a password line. A set password always
		// shows as nine asterisks and a null or empty one as nothing, so the stored value never
		// reaches the page.
		if ("Database Backup Administrative Tables".equals(sched.getKey().getScheduleName())
				|| "Workflow Data Archive Retention".equals(sched.getKey().getScheduleName())
				|| "Database Backup Transaction Tables".equals(sched.getKey().getScheduleName())) {

			// append zip file password
			sb.append("<b>" + LocalizedText.getLocalizedString("LBL_ZIP_PASSWORD", currentLocale) + ":")
					.append((sched.getZipPassword() == null || sched.getZipPassword().isEmpty() ? "" : "*********"))
					.append("<br/>");
		}

		// append recurrence
		sb.append("<b>" + LocalizedText.getLocalizedString("LBL_RECURRENCE", currentLocale) + ":</b>")
				.append(LocalizedText.getLocalizedString("BTN_RUN_EVERY_DAY", currentLocale) + " ");

		// The recurrence rules from here on match getRunCriteria: SECOND, MINUTE and HOUR give
		// "qty label", and DAY adds the time of day.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "SECOND")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "MINUTE")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "HOUR")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
		}
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "DAY")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append(runAtTime(sched));
		}
		// Weekly flags use 1 for Sunday through 7 for Saturday, listed inside parentheses and
		// followed by the run time.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "WEEK")) {
			sb.append(sched.getIntervalQty());
			sb.append(" ");
			sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));
			sb.append("(");
			if (sched.getIncludeDays(1))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
			if (sched.getIncludeDays(2))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
			if (sched.getIncludeDays(3))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
			if (sched.getIncludeDays(4))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
			if (sched.getIncludeDays(5))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
			if (sched.getIncludeDays(6))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
			if (sched.getIncludeDays(7))
				sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
			sb.append(")");
			sb.append(runAtTime(sched));
		}

		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "MONTH")) {

			// Month day ordinals and week phrases follow the same rules as in getRunCriteria. For
			// example, day 23 gives "23rd at " plus the run time string.
			if (sched.getMonthRadio().equals("month1")) {

				if (sched.getDayOfMonth() > 0) {
					if (sched.getDayOfMonth() == 1)
						sb.append(sched.getDayOfMonth() + "st");
					else if (sched.getDayOfMonth() == 2)
						sb.append(sched.getDayOfMonth() + "nd");
					else if (sched.getDayOfMonth() == 3)
						sb.append(sched.getDayOfMonth() + "rd");
					else if (sched.getDayOfMonth() == 21)
						sb.append(sched.getDayOfMonth() + "st");
					else if (sched.getDayOfMonth() == 22)
						sb.append(sched.getDayOfMonth() + "nd");
					else if (sched.getDayOfMonth() == 23)
						sb.append(sched.getDayOfMonth() + "rd");
					else if (sched.getDayOfMonth() == 31)
						sb.append(sched.getDayOfMonth() + "st");
					else
						sb.append(sched.getDayOfMonth() + "th");
					sb.append(" at ");
					sb.append(sched.getRunTimeString());
				} else if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
				}
				sb.append(" ");
				sb.append(sched.getIntervalQty());
				sb.append(" ");
				sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));

			} else {

				if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
				}
				sb.append(" ");
				sb.append(sched.getIntervalQty());
				sb.append(" ");
				sb.append(LocalizedText.getLocalizedString(sched.getIntervalUnit()));

			}

			sb.append(runAtTime(sched));

		}

		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "YEAR")) {

			// Yearly text is built as in getRunCriteria: year1 prints month and day, or week,
			// weekday and month, and year2 prints only the week form.
			if (sched.getYearRadio().equals("year1")) {
				if (sched.getDayOfMonth() > 0) {
					if (sched.getMonthOfYear() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if (sched.getMonthOfYear() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if (sched.getMonthOfYear() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if (sched.getMonthOfYear() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if (sched.getMonthOfYear() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if (sched.getMonthOfYear() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if (sched.getMonthOfYear() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if (sched.getMonthOfYear() == 8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if (sched.getMonthOfYear() == 9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if (sched.getMonthOfYear() == 10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if (sched.getMonthOfYear() == 11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if (sched.getMonthOfYear() == 12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
					sb.append(" ").append(sched.getDayOfMonth());
				} else if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					if (sched.getMonthOfYear() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if (sched.getMonthOfYear() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if (sched.getMonthOfYear() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if (sched.getMonthOfYear() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if (sched.getMonthOfYear() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if (sched.getMonthOfYear() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if (sched.getMonthOfYear() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if (sched.getMonthOfYear() == 8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if (sched.getMonthOfYear() == 9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if (sched.getMonthOfYear() == 10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if (sched.getMonthOfYear() == 11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if (sched.getMonthOfYear() == 12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
				}

			} else {
				if (sched.getWeekOfMonth() > 0) {
					if (sched.getWeekOfMonth() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIRST", currentLocale));
					if (sched.getWeekOfMonth() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SECOND", currentLocale));
					if (sched.getWeekOfMonth() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_THIRD", currentLocale));
					if (sched.getWeekOfMonth() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FOURTH", currentLocale));
					if (sched.getWeekOfMonth() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FIFTH", currentLocale));
					if (sched.getDayOfWeek() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SUNDAY", currentLocale));
					if (sched.getDayOfWeek() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_MONDAY", currentLocale));
					if (sched.getDayOfWeek() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_TUESDAY", currentLocale));
					if (sched.getDayOfWeek() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_WEDNESDAY", currentLocale));
					if (sched.getDayOfWeek() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_THURSDAY", currentLocale));
					if (sched.getDayOfWeek() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_FRIDAY", currentLocale));
					if (sched.getDayOfWeek() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("BTN_SATURDAY", currentLocale));
					if (sched.getMonthOfYear() == 1)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JAN", currentLocale));
					if (sched.getMonthOfYear() == 2)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_FEB", currentLocale));
					if (sched.getMonthOfYear() == 3)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAR", currentLocale));
					if (sched.getMonthOfYear() == 4)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_APR", currentLocale));
					if (sched.getMonthOfYear() == 5)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_MAY", currentLocale));
					if (sched.getMonthOfYear() == 6)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUN", currentLocale));
					if (sched.getMonthOfYear() == 7)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_JUL", currentLocale));
					if (sched.getMonthOfYear() == 8)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_AUG", currentLocale));
					if (sched.getMonthOfYear() == 9)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_SEP", currentLocale));
					if (sched.getMonthOfYear() == 10)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_OCT", currentLocale));
					if (sched.getMonthOfYear() == 11)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_NOV", currentLocale));
					if (sched.getMonthOfYear() == 12)
						sb.append(" ").append(LocalizedText.getLocalizedString("TXT_DEC", currentLocale));
				}
			}

			sb.append(runAtTime(sched));
		}

		// Advanced schedules show the raw cron fields from seconds to year, separated by spaces.
		if (StringUtils.equalsIgnoreCase(sched.getIntervalUnit(), "ADVANCED")) {
			sb.append(sched.getCronExprBuilder().getSeconds());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMinutes());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getHours());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getMonth());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getDayOfWeek());
			sb.append(" ");
			sb.append(sched.getCronExprBuilder().getYear());
		}

		return sb.toString();
	}

	/**
	 * Builds the calendar section of a user schedule's run criteria. It shows "n/a" when no
	 * calendars are assigned, the escaped name when there is one, and a popup link carrying the
	 * workflow keys and calendar names when there are several.
	 */
	private String getAssignedCal() {
		StringBuffer retSB = new StringBuffer();
		try {
			retSB.append("<br/>");
			retSB.append(
					"<span style=\"white-space:nowrap;display:inline-block;vertical-align:middle;\">");
			retSB.append("<b>" + LocalizedText.getLocalizedString("SCHED_CALENDARS", currentLocale) + ":</b>&nbsp;");

			Schedule sched = ((Schedule) getCurrentRowObject());
			List<String> calendarNames = sched.getCalendarNames();
			if (calendarNames != null && !calendarNames.isEmpty()) {
				StringBuffer sb = new StringBuffer();

				// The row number comes from page attribute parrow_rowNum and keys both maps. If
				// the attribute is absent the key is null, and every row then overwrites the same
				// entry.
				Integer rowCount = (Integer) getPageContext().getAttribute("parrow_rowNum");

				// The workflows must form an ArrayList. The loop joins their key strings with "~",
				// so keys A, B and C become "A~B~C".
				ArrayList<WorkflowKey> workflows = (ArrayList<WorkflowKey>) sched.getWorkflows();
				for (int i = 0; i < workflows.size(); i++) {
					if (i != 0)
						sb.append("~");
					sb.append(workflows.get(i).getKeyString());
				}
				totwfkMap.put(rowCount, sb.toString());
				// A fresh buffer is needed so that the calendar names are not appended to the
				// workflow string just stored.
				sb = new StringBuffer();

				// Calendar names are joined with "~" in list order. For example, Holidays and
				// Weekends give "Holidays~Weekends".
				for (int i = 0; i < calendarNames.size(); i++) {
					if (i != 0)
						sb.append("~");
					sb.append(calendarNames.get(i));
				}
				totcalMap.put(rowCount, sb.toString());

				// Map.put returns the previous value for the key, which is the string stored one
				// step earlier, so the suffix equals the joined calendar names. Trace: "A~B" +
				// "CALENDAR_VALUE" + "Holidays~Weekends" gives
				// "A~BCALENDAR_VALUEHolidays~Weekends".
				String finalValue = totwfkMap.get(rowCount) + "CALENDAR_VALUE"
						+ totcalMap.put(rowCount, sb.toString());

				if (calendarNames != null && calendarNames.size() > 1) {

					// The value is escaped for JavaScript first and then for HTML, because it sits
					// in a single-quoted script string inside an onclick attribute. The anchor id
					// and class both carry the row number, so the popup can find the anchor for
					// its own row.
					retSB.append("<a id=\"calendarName" + rowCount + "\" "
							+ "onclick=\"popWindowCntrd('fragments/popup_itlists.jsp','field=adapterParms&localeLang="
							+ currentLocale.getLanguage() + "&localeCntry=" + currentLocale.getCountry() + "&value="
							+ StringEscapeUtils.escapeHtml(StringEscapeUtils.escapeJavaScript(finalValue))
							+ "','calendarName" + rowCount + "')\" "
							+ "href=\"javascript://nop/\" class=\"workflowName" + rowCount
							+ "\"> <img src=\"" + imagesRoot
							+ "/images/popup.gif\" border=\"0\" style=\"display:inline-block;vertical-align:middle;\"></a>");

				} else if (calendarNames != null && calendarNames.size() == 1) {
					// A single calendar is shown as escaped plain text with no popup, but it is
					// still recorded in both maps above.
					retSB.append(StringEscapeUtils.escapeHtml(calendarNames.get(0)));
				}
			} else {
				// "n/a" is written only when the calendar list is null or empty. In that case the
				// maps receive nothing for this row.
				retSB.append("n/a");
			}
			retSB.append("</span>");

		} catch (Exception ex) {
			// Exceptions are printed and the HTML built so far is returned, which may lack the
			// closing span.
			ex.printStackTrace();
		}
		return retSB.toString();
	}
}
