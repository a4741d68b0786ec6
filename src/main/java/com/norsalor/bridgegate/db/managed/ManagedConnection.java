package com.norsalor.bridgegate.db.managed;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Work done on one database connection. {@code DBPool.with} hands it a pooled connection and gives
 * the connection back when the work is done.
 */
public interface ManagedConnection<T> {
	T process(Connection conn) throws SQLException;
}
