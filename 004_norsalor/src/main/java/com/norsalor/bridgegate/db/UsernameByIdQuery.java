/*
 * Finds the USERNAME in bg_portal_user whose id equals the bound value. It returns that name, or
 * an empty string when no user matches. The persister is only null-checked and not kept.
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

/**
 * Retrieve username by id.
 */
class UsernameByIdQuery implements ManagedConnection<String> {

	/**
	 * Bound as a string parameter even though it is an id.
	 */
	final String id;

	UsernameByIdQuery(BridgegatePersister persister, String id) {
		this.id = id;
		Objects.requireNonNull(persister);
	}

	@Override
	public String process(Connection conn) throws SQLException {
		ManagedStatement stmt = new ManagedStatement(
				"SELECT USERNAME FROM bg_portal_user WHERE id=?",
				ImmutableList.of(ManagedValueFactory.stringVal(id)));

		return stmt.executeQuery(conn, new ManagedResultSet<String>() {
			@Override
			public String process(ResultSet rs) throws SQLException {
				// Only the first row is read. No match gives "" rather than null, and a NULL
				// USERNAME column gives null.
				if (rs.next())
					return rs.getString("USERNAME");
				else
					return "";
			}
		});
	}
}
