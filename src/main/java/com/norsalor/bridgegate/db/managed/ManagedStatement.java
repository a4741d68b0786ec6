package com.norsalor.bridgegate.db.managed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An SQL statement with its parameters, run on a given connection; the statement and its result
 * set are closed when it has run.
 */
public class ManagedStatement {
	private final String sql;
	private final List<ManagedValue> values;

	public ManagedStatement(String sql) {
		this(sql, Collections.<ManagedValue>emptyList());
	}

	public ManagedStatement(String sql, List<ManagedValue> values) {
		this.sql = sql;
		this.values = values == null ? Collections.<ManagedValue>emptyList() : new ArrayList<ManagedValue>(values);
	}

	public String getSql() {
		return sql;
	}

	private PreparedStatement prepare(Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.size(); i++) {
				values.get(i).bind(ps, i + 1);
			}
		} catch (SQLException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	public <T> T executeQuery(Connection conn, ManagedResultSet<T> reader) throws SQLException {
		try (PreparedStatement ps = prepare(conn); ResultSet rs = ps.executeQuery()) {
			return reader.process(rs);
		}
	}

	/** Runs an INSERT, UPDATE or DELETE; returns the number of rows changed. */
	public int executeUpdate(Connection conn) throws SQLException {
		try (PreparedStatement ps = prepare(conn)) {
			return ps.executeUpdate();
		}
	}

	@Override
	public String toString() {
		return sql + " " + values;
	}
}
