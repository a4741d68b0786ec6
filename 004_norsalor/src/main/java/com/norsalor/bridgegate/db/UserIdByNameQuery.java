/*
 * Finds the ID in bg_portal_user whose username equals the bound name. It returns that ID, or an
 * empty string when no user matches, so callers must test for "" rather than null. The persister
 * is only null-checked and not kept.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.ImmutableList;
import com.norsalor.bridgegate.db.managed.ManagedConnection;
import com.norsalor.bridgegate.db.managed.ManagedResultSet;
import com.norsalor.bridgegate.db.managed.ManagedStatement;
import com.norsalor.bridgegate.db.managed.values.ManagedValueFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

class UserIdByNameQuery implements ManagedConnection<String> {

	final String name;

	UserIdByNameQuery(BridgegatePersister persister, String name) {
		this.name = name;
		Objects.requireNonNull(persister);
	}

	@Override
	public String process(Connection conn) throws SQLException {
		ManagedStatement stmt = new ManagedStatement(
				"SELECT ID FROM bg_portal_user WHERE username=?",
				ImmutableList.of(ManagedValueFactory.stringVal(name)));

		return stmt.executeQuery(conn, new ManagedResultSet<String>() {
			@Override
			public String process(ResultSet rs) throws SQLException {
				// Only the first row is read. If several users share a name, which ID comes back
				// depends on the database row order. A NULL ID column returns null.
				if (rs.next())
					return rs.getString("ID");
				else
					return "";
			}
		});
	}

}
