package com.norsalor.bridgegate.db.managed;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the result of a {@link ManagedStatement} query; the result set is closed afterwards.
 */
public interface ManagedResultSet<T> {
	T process(ResultSet rs) throws SQLException;
}
