/*
 * Reads at most one row with a non-null SITE_ID from the tracking table named by
 * BridgeGateController.getDbConnectTableName(). It returns a list of zero or one entries. An entry
 * holds the site id, timestamp and transaction id, plus a map from every column label of the row
 * to its string value, which exposes the table's columns as a sample.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.connect.ConnectSiteTracking;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class SampleConnectSiteTrackingQuery
implements
ManagedConnection<List<ConnectSiteTracking>> {

	SampleConnectSiteTrackingQuery(BridgegatePersister persister) {
		Objects.requireNonNull(persister);
	}

	@Override
	public List<ConnectSiteTracking> process(Connection conn)
			throws SQLException {

		ManagedStatement query =
				new ManagedStatement(
						"SELECT SITE_ID,BG_TIMESTAMP,TRANS_ID FROM "
								+ BridgeGateController
								.getDbConnectTableName()
								+ " WHERE SITE_ID IS NOT NULL LIMIT 1");

		return query
				.executeQuery(conn, new ManagedResultSet<List<ConnectSiteTracking>>() {

					@Override
					public List<ConnectSiteTracking> process(ResultSet rs)
							throws SQLException {
						List<ConnectSiteTracking> depots = new ArrayList<ConnectSiteTracking>();

						// LIMIT 1 means this loop runs at most once.
						while (rs.next()) {

							// Under JDBC, a NULL TRANS_ID reads as 0 through getLong. SITE_ID
							// cannot be NULL here because of the WHERE clause.
							ConnectSiteTracking depot = new ConnectSiteTracking(
									rs.getInt("SITE_ID"), rs
									.getTimestamp("BG_TIMESTAMP"), rs
									.getLong("TRANS_ID"));


							// The labels come from the result metadata, so the map follows
							// whatever columns the table has. A repeated label would overwrite the
							// earlier value.
							ResultSetMetaData metaData = rs.getMetaData();

							int count = metaData.getColumnCount(); //number of column

							Map<String, String> dataDepots = new HashMap<String, String>(count);

							for (int i = 1; i <= count; i++) {

								dataDepots.put(metaData.getColumnLabel(i),	rs.getString(i));
							}

							depot.setTableData(dataDepots);

							depots.add(depot);
						}

						return depots;
					}

				});
	}

}
