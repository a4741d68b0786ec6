/*
 * Searches the tracking rows of one site in the table named by getDbConnectTableName. The search
 * can be narrowed by a date range and by a LIKE match on a column the caller names, and results
 * come newest first with no row limit. Filters come from the map keys startdate, enddate,
 * trackingField and trackingMessageFilter. The SQL text and the bound values are built in two
 * separate passes that must test the same conditions in the same order, because the placeholders
 * are positional. Each row becomes a ConnectSiteTracking with the site's id, timestamp and a map
 * of every column to its string value.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.connect.ConnectSiteTracking;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.ManagedValue;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.bridgegate.util.DateUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

class SiteTrackingSearch
implements
ManagedConnection<List<ConnectSiteTracking>> {

	/**
	 * A raw map whose values are cast to String, so a non-String value under one of the filter
	 * keys throws ClassCastException.
	 */
	final Map trackingFilters;
	final ConnectSite site;

	SiteTrackingSearch(BridgegatePersister persister, Map trackingFilters, ConnectSite site) {
		this.trackingFilters = trackingFilters;
		this.site = site;
		Objects.requireNonNull(persister);
	}

	@Override
	public List<ConnectSiteTracking> process(Connection conn)
			throws SQLException {

		StringBuilder querySB = new StringBuilder();

		querySB.append("SELECT * FROM "
				+ BridgeGateController.getDbConnectTableName() + " WHERE SITE_ID = ? ");

		DateTime limitStartDT = null;
		DateTime limitEndDT = null;

		if (trackingFilters.get("startdate") != null
				&& !((String) trackingFilters.get("startdate")).isEmpty()) {
			// A missing or empty date sets no bound. The text is parsed with Locale.US.
			limitStartDT = new DateTime(DateUtil.convertDateTime((String) trackingFilters.get("startdate"),
							Locale.US));
		}

		if (trackingFilters.get("enddate") != null
				&& !((String) trackingFilters.get("enddate")).isEmpty()) {
			limitEndDT = new DateTime(DateUtil.convertDateTime((String) trackingFilters.get("enddate"),
							Locale.US));
		}

		// Only an end date gives BG_TIMESTAMP < end. A start date, with or without an end date,
		// gives BETWEEN start AND end.
		if (limitStartDT != null || limitEndDT != null) {
			if (limitStartDT == null && limitEndDT != null) {
				querySB.append(" AND BG_TIMESTAMP < ?");
			} else {
				querySB.append(" AND BG_TIMESTAMP BETWEEN "
						+ "? AND ?");
			}
		}

		String trackingField = (String) trackingFilters.get("trackingField");
		String trackingMessageFilter = (String) trackingFilters
				.get("trackingMessageFilter");

		// Both values must be non-empty. Example: a trackingField of MSG and a filter of err give
		// " AND `MSG` like ?" with "%err%" bound further down, and any backtick inside the field
		// name is doubled.
		if (trackingField != null && !trackingField.isEmpty()
				&& trackingMessageFilter != null
				&& !trackingMessageFilter.isEmpty()) {
			// Quote the column name as an identifier
			querySB.append(" AND `" + trackingField.replace("`", "``") + "` like ?");
		}

		querySB.append(" ORDER BY BG_TIMESTAMP DESC ");

		// The values are added in the same order as the placeholders: site id first, then the
		// dates, then the LIKE pattern.
		ImmutableList.Builder<ManagedValue> builder2 = ImmutableList.builder();

		builder2.add(ManagedValueFactory.longVal(site.getSiteId()));

		if (limitStartDT != null || limitEndDT != null) {
			if (limitStartDT == null && limitEndDT != null) {
				// The end-only bound is strict, and formatting to whole seconds drops any fraction
				// of a second.
				String eDtStr = DateUtil.formatDate(limitEndDT.toDate(),
						"yyyy-MM-dd HH:mm:ss");

				builder2.add(ManagedValueFactory.stringVal(eDtStr));
			} else {
				if (limitEndDT == null) {
					// Example: a startdate with an empty enddate searches from the start up to the
					// current time, and BETWEEN includes both ends.
					limitEndDT = new DateTime();
				}

				String sDtStr = DateUtil.formatDate(limitStartDT.toDate(),
						"yyyy-MM-dd HH:mm:ss");
				String eDtStr = DateUtil.formatDate(limitEndDT.toDate(),
						"yyyy-MM-dd HH:mm:ss");

				builder2.add(ManagedValueFactory.stringVal(sDtStr));
				builder2.add(ManagedValueFactory.stringVal(eDtStr));
			}
		}

		if (trackingField != null && !trackingField.isEmpty()
				&& trackingMessageFilter != null
				&& !trackingMessageFilter.isEmpty()) {
			builder2.add(ManagedValueFactory.stringVal("%"
					+ trackingMessageFilter + "%"));
		}

		ManagedStatement query = new ManagedStatement(querySB.toString(),	builder2.build());

		return query
				.executeQuery(conn, new ManagedResultSet<List<ConnectSiteTracking>>() {

					@Override
					public List<ConnectSiteTracking> process(ResultSet rs)
							throws SQLException {
						List<ConnectSiteTracking> depots = new ArrayList<ConnectSiteTracking>();

						while (rs.next()) {

							// The site id comes from the site field rather than from the row, and
							// no transaction id is passed here.
							ConnectSiteTracking depot = new ConnectSiteTracking(
									site.getSiteId(),
									rs.getTimestamp("BG_TIMESTAMP"));

							// SELECT * means the map holds every column of the tracking table.
							ResultSetMetaData metaData = rs.getMetaData();

							int count = metaData.getColumnCount(); //number of column

							Map<String, String> dataDepots = new HashMap<String, String>(count);

							for (int i = 1; i <= count; i++) {
								dataDepots.put(metaData.getColumnLabel(i), rs.getString(i));
							}

							depot.setTableData(dataDepots);

							depots.add(depot);
						}

						return depots;
					}

				});
	}

}
