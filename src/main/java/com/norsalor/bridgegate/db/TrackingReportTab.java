/*
 * Turns a dashboard tab's stored texts into usable values. tokenize and untokenize are a pair:
 * rows and pairs are sorted, URL-encoded and joined with tilde separators, and reading splits at
 * those separators before decoding, so keys and values may hold tildes, ampersands or equals
 * signs. getCustomizationMap builds on getCustomizationDataMap, and getStartDate and getEndDate
 * share one parser; nothing is cached, so each call reads the current fields.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.data.Tuple3;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A user's tab on the tracking reports dashboard: which report of which account it shows, the
 * rows it selects (date range, a basic filter or an advanced WHERE text, a row limit), paging and
 * refresh, and its column customization. It is stored in bg_portal_tracking_report_tab.
 *
 * The customization is "FIELD~~show~~order" entries joined by "~~~". The basic filter is its
 * numbered filter rows (each a map such as trfltrby, trfltrwhr, trfltrnot) as "index~~key=value&..."
 * entries (URL-encoded) joined by "~~~".
 */
public class TrackingReportTab implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Tried in this order by parse and the first one that reads the whole text wins, so a time
	 * with minutes but no seconds fails the seconds pattern of its separator style and matches the
	 * next.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	private String id;
	private String userId;
	private String accountId;
	private String accountName;
	private String name;
	private String reportName;
	private String tableName;
	private String type;
	private String refreshRate;
	/** Rows shown at most (QTY). */
	private int limit = 100;
	private String startDateStr;
	private String endDateStr;
	private String startTimeStr;
	private String endTimeStr;
	private boolean advanced = false;
	private String advFilterStr;
	private String basicFilterText;
	private String bgTimestamp;
	private boolean retainValues = false;
	private String sortby;
	private int pageSize = 0;
	private String customization;

	public TrackingReportTab() {
	}

	/** The basic filter rows as text (see the class comment); "" for none. */
	public static String tokenize(Map<String, Map<String, String>> filterMap) {
		StringBuilder sb = new StringBuilder();
		// Copying into TreeMaps sorts row indexes and keys so equal filters give equal text; the
		// sort is by string, so row "10" comes before row "2". A null map, row key or row map
		// throws NullPointerException.
		for (Map.Entry<String, Map<String, String>> row : new TreeMap<String, Map<String, String>>(filterMap).entrySet()) {
			if (sb.length() > 0) sb.append("~~~");
			sb.append(enc(row.getKey())).append("~~");
			boolean first = true;
			for (Map.Entry<String, String> kv : new TreeMap<String, String>(row.getValue()).entrySet()) {
				if (!first) sb.append("&");
				first = false;
				// enc writes null as "", so a null value comes back from untokenize as an empty
				// string.
				sb.append(enc(kv.getKey())).append("=").append(enc(kv.getValue()));
			}
		}
		return sb.toString();
	}

	/** The basic filter rows of a text made by tokenize, by row index. */
	public static TreeMap<String, Map<String, String>> untokenize(String text) {
		TreeMap<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
		if (text == null || text.isEmpty()) return rows;
		// split drops trailing empty entries and an entry without "~~" is skipped, so an empty or
		// damaged text yields fewer rows rather than an error.
		for (String entry : text.split("~~~")) {
			int sep = entry.indexOf("~~");
			if (sep < 0) continue;
			Map<String, String> map = new HashMap<String, String>();
			// A row written with no pairs leaves an empty string here, which has no '=' and gives
			// an empty map; the row itself is kept.
			for (String kv : entry.substring(sep + 2).split("&")) {
				int eq = kv.indexOf('=');
				// eq > 0 drops pairs with an empty key, so a null or empty key written by tokenize
				// is lost on the way back.
				if (eq > 0) map.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
			}
			rows.put(dec(entry.substring(0, sep)), map);
		}
		return rows;
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 on every platform, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String dec(String s) {
		try {
			// A '%' not followed by two hex digits, which tokenize never writes, makes decode
			// throw IllegalArgumentException.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The customization by field name: (field name, shown, sort order). */
	public Map<String, Tuple3<String, Boolean, Integer>> getCustomizationDataMap() {
		Map<String, Tuple3<String, Boolean, Integer>> map = new LinkedHashMap<String, Tuple3<String, Boolean, Integer>>();
		if (customization == null || customization.isEmpty()) return map;
		for (String entry : customization.split("~~~")) {
			String[] p = entry.split("~~");
			// Entries with fewer than three parts or an empty name are skipped; parts past the
			// third are ignored.
			if (p.length < 3 || p[0].isEmpty()) continue;
			int order;
			try {
				order = Integer.parseInt(p[2].trim());
			} catch (NumberFormatException e) {
				// An unreadable order becomes 999, the same default TrackingReportField gives
				// sortOrder.
				order = 999;
			}
			// Anything but "true" in any case means not shown. Example: "A~~true~~2~~~B~~x~~y"
			// gives A (true, 2) and B (false, 999). A repeated name replaces the earlier tuple but
			// keeps its first position.
			map.put(p[0], new Tuple3<String, Boolean, Integer>(p[0], Boolean.parseBoolean(p[1].trim()), order));
		}
		return map;
	}

	/** The customization by field name, with the report's own fields: (field, shown, sort order). */
	public Map<String, Tuple3<TrackingReportField, Boolean, Integer>> getCustomizationMap(TrackingReport tr) {
		Map<String, Tuple3<TrackingReportField, Boolean, Integer>> map = new LinkedHashMap<String, Tuple3<TrackingReportField, Boolean, Integer>>();
		for (Tuple3<String, Boolean, Integer> t : getCustomizationDataMap().values()) {
			// Names the report does not resolve to a field are left out of the result, while the
			// stored text keeps them.
			TrackingReportField trf = tr.getFieldByName(t.getFirst());
			if (trf != null) {
				map.put(t.getFirst(), new Tuple3<TrackingReportField, Boolean, Integer>(trf, t.getSecond(), t.getThird()));
			}
		}
		return map;
	}

	/** "account~report" of the report the tab shows. */
	public String getSelectedTrackingReport() {
		return accountName + "~" + reportName;
	}

	/** Takes "account~report" (or a report name alone). */
	public void setSelectedTrackingReport(String selected) {
		if (selected == null) return;
		// Only the first '~' separates, so "A~R~x" gives account A and report "R~x"; text without
		// '~' sets the report and leaves the account as it was.
		int sep = selected.indexOf('~');
		if (sep >= 0) {
			accountName = selected.substring(0, sep);
			reportName = selected.substring(sep + 1);
		} else {
			reportName = selected;
		}
	}

	/** The start of the date range, null when none or unreadable. */
	public Date getStartDate() {
		return parse(startDateStr, startTimeStr);
	}

	/** The end of the date range, null when none or unreadable. */
	public Date getEndDate() {
		return parse(endDateStr, endTimeStr);
	}

	private static Date parse(String date, String time) {
		if (date == null || date.trim().isEmpty()) return null;
		String text = date.trim();
		// The time is appended only when the date text is at most ten characters, holding no time
		// of its own; a longer date text keeps its time and the time field is ignored.
		if (time != null && !time.trim().isEmpty() && text.length() <= 10) {
			text = text + " " + time.trim();
		}
		for (String p : DATE_PATTERNS) {
			// A new formatter per pattern and call, as SimpleDateFormat is not thread-safe;
			// non-lenient parsing rejects values such as month 13 instead of rolling them over.
			SimpleDateFormat f = new SimpleDateFormat(p);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(text, pos);
			// parse with a ParsePosition returns null instead of throwing, and the index check
			// rejects texts with anything left after the pattern's end.
			if (d != null && pos.getIndex() == text.length()) return d;
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(String refreshRate) {
		this.refreshRate = refreshRate;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public String getStartDateStr() {
		return startDateStr;
	}

	public void setStartDateStr(String startDateStr) {
		// Stored as given; only getStartDate reads it, giving null for text that no pattern fully
		// reads.
		this.startDateStr = startDateStr;
	}

	public String getEndDateStr() {
		return endDateStr;
	}

	public void setEndDateStr(String endDateStr) {
		this.endDateStr = endDateStr;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr) {
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr) {
		this.endTimeStr = endTimeStr;
	}

	public boolean isAdvanced() {
		return advanced;
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced;
	}

	public String getAdvFilterStr() {
		return advFilterStr;
	}

	public void setAdvFilterStr(String advFilterStr) {
		this.advFilterStr = advFilterStr;
	}

	public String getBasicFilterText() {
		return basicFilterText;
	}

	public void setBasicFilterText(String basicFilterText) {
		this.basicFilterText = basicFilterText;
	}

	public String getBgTimestamp() {
		return bgTimestamp;
	}

	public void setBgTimestamp(String bgTimestamp) {
		this.bgTimestamp = bgTimestamp;
	}

	public boolean isRetainValues() {
		return retainValues;
	}

	public void setRetainValues(boolean retainValues) {
		this.retainValues = retainValues;
	}

	public String getSortby() {
		return sortby;
	}

	public void setSortby(String sortby) {
		this.sortby = sortby;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getCustomization() {
		return customization;
	}

	/**
	 * Parsed anew on every getCustomizationDataMap call, so a new value applies at once.
	 */
	public void setCustomization(String customization) {
		this.customization = customization;
	}

	@Override
	public String toString() {
		return name;
	}
}
