package com.norsalor.bridgegate.db.managed;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The SQL types a {@link ManagedValue} binds as.
 */
public enum ManagedDataType {
	STRING(Types.VARCHAR),
	INT(Types.INTEGER),
	LONG(Types.BIGINT),
	TIMESTAMP(Types.TIMESTAMP);

	private final int sqlType;

	ManagedDataType(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}

	/** Binds the value (null binds SQL NULL of this type) as parameter index of the statement. */
	void bind(PreparedStatement ps, int index, Object value) throws SQLException {
		if (value == null) {
			ps.setNull(index, sqlType);
			return;
		}
		switch (this) {
			case STRING:
				ps.setString(index, value.toString());
				break;
			case INT:
				ps.setInt(index, ((Number) value).intValue());
				break;
			case LONG:
				ps.setLong(index, ((Number) value).longValue());
				break;
			case TIMESTAMP:
				ps.setTimestamp(index, value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Number) value).longValue()));
				break;
			default:
				ps.setObject(index, value);
		}
	}
}
