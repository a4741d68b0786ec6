/*
 * Loads one connect site by its id. The main sites table is left-joined to its file config and
 * socket config, and the id is bound as the only parameter. The first row goes to the persister's
 * fillConnectSite. The result is Some of the site when a row exists and mapping succeeds,
 * otherwise None. A mapping failure is logged rather than thrown, so None can also mean a row was
 * found but could not be turned into a ConnectSite.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Retrieve a connect site, given his site id.
 * Returns either a Some of ConnectSite, or None if none exists.
 */
class ConnectSiteByIdQuery
implements
ManagedConnection<Option<ConnectSite>> {

	/**
	 * Bound as a long to the single placeholder in the WHERE clause.
	 */
	final long id;
	final BridgegatePersister persister;

	ConnectSiteByIdQuery(BridgegatePersister persister, long id) {
		this.id = id;
		this.persister = Objects.requireNonNull(persister);
	}

	@Override
	public Option<ConnectSite> process(Connection conn)
			throws SQLException {

		// The left joins keep the site row even when it has no file or socket config, and the
		// missing config columns then come back null. The two SITE_ID aliases keep the joined ids
		// apart from BCS.SITE_ID.
		ManagedStatement stmt = new ManagedStatement(
				"SELECT BCS.SITE_ID, "
						+ "BCSC.SITE_ID AS socket_site_id, "
						+ "BCFC.SITE_ID AS file_site_id, "
						+ "ORG_NAME, BRANCH_NAME, "
						+ "BCSC.ACCOUNT, BCSC.WFGROUP, BCSC.WORKFLOW, URL, CREATION_DATE, "
						+ "CONNECTION_TYPE, USERNAME, IP_ADDRESS, MAC_ADDRESS, OS_TYPE, "
						+ "TIMEZONE, STATUS, "
						+ "SOCKET_PORT, SOCKET_KEEP_ALIVE, SOCKET_SYNCHRONOUS, EOD_CHAR, "
						+ "TIMEOUT, LAST_ACCESS_TIME, SERVICE_UP_TIME, VERSION, "
						+ "PUBLIC_KEY, FILE_DELIVERY_SCHEDULE_ID, TIME_TO_EXECUTE, "
						+ "ARCHIVE_LOCATION, DOWNLOAD_LOCATION, SOURCE_LOCATION, "
						+ "SOURCE_MASK, ARCHIVE_FLAG, DELETE_FLAG, BCFC.ACCOUNT, "
						+ "BCFC.WFGROUP, BCFC.WORKFLOW FROM bg_connect_sites as BCS "
						+ "LEFT JOIN `bg_connect_file_config` AS BCFC ON "
						+ "BCS.SITE_ID = BCFC.SITE_ID "
						+ "LEFT JOIN `bg_connect_socket_config` AS BCSC ON "
						+ "BCS.SITE_ID = BCSC.SITE_ID "
						+ "WHERE BCS.SITE_ID = ?",

						ImmutableList.of(ManagedValueFactory.longVal(id)));

		return stmt
				.executeQuery(conn, new ManagedResultSet<Option<ConnectSite>>() {

					@Override
					public Option<ConnectSite> process(ResultSet rs)
							throws SQLException {
						// Only the first row is read, and any further rows are ignored.
						if (rs.next()) {
							try {
								ConnectSite site = persister.fillConnectSite(rs);
								return Some.of(site);
							} catch (Exception e) {
								Log.warn(getClass(), "Could not load info for site " + id);
								Log.debug(getClass(), e);
								return None.of();
							}
						} else
							return None.of();
					}

				});
	}

}
