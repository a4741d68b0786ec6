/*
 * Lists each distinct PORT value found in bg_firewall_rules as strings, in database order. The
 * persister is only null-checked and not kept.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

class DistinctPortQuery implements ManagedConnection<List<String>> {

	DistinctPortQuery(BridgegatePersister persister) {
		Objects.requireNonNull(persister);
	}

	@Override
	public List<String> process(Connection conn) throws SQLException {
		String sql = "SELECT DISTINCT PORT FROM bg_firewall_rules";

		ManagedStatement query = new ManagedStatement(sql);

		return query.executeQuery(conn, new ManagedResultSet<List<String>>() {

			@Override
			public List<String> process(ResultSet rs) throws SQLException {
				List<String> ports = new ArrayList<String>();

				// PORT is read with getString whatever its column type. No rows give an empty
				// list.
				while (rs.next()) {
					ports.add(rs.getString("PORT"));
				}

				return ports;
			}

		});
	}
}
