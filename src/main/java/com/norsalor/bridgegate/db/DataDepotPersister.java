package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data depots of the accounts: their definitions (bg_data_depots, bg_data_depot_fields) and
 * their record tables. Records of an outbound translation are collected per transaction and
 * outbound and written by {@link #writeRecord(String, boolean, String)}.
 */
public class DataDepotPersister extends DBUtils {
	private static volatile DataDepotPersister instance;

	/** The depots of each account (lower case name), read on first use. */
	private final Map<String, List<DataDepot>> cache = new ConcurrentHashMap<String, List<DataDepot>>();
	/** The columns of each depot table. */
	private final Map<String, DBColumn[]> columnCache = new ConcurrentHashMap<String, DBColumn[]>();
	/** The records waiting to be written: transaction id + "/" + outbound id to (depot to field values). */
	private final Map<String, Map<DataDepot, Map<String, String>>> pending = new ConcurrentHashMap<String, Map<DataDepot, Map<String, String>>>();

	protected DataDepotPersister() {
	}

	public static DataDepotPersister getInstance() {
		if (instance == null) {
			synchronized (DataDepotPersister.class) {
				if (instance == null) {
					instance = new DataDepotPersister();
				}
			}
		}
		return instance;
	}

	public void clearCache(String accountName) {
		if (accountName != null) {
			cache.remove(accountName.toLowerCase());
		}
	}

	/** The account's depots with their fields. */
	public List<DataDepot> getDataDepots(String accountName) throws BridgeGateException {
		List<DataDepot> depots = cache.get(accountName.toLowerCase());
		if (depots != null) {
			return depots;
		}
		depots = new ArrayList<DataDepot>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("SELECT ID, ACCOUNT_NAME, NAME FROM bg_data_depots WHERE LOWER(ACCOUNT_NAME) = LOWER(?) ORDER BY NAME");
			ps.setString(1, accountName);
			rs = ps.executeQuery();
			while (rs.next()) {
				DataDepot d = new DataDepot(rs.getString("NAME"));
				d.setId(rs.getString("ID"));
				d.setAccountName(rs.getString("ACCOUNT_NAME"));
				depots.add(d);
			}
			closeDBObjects(rs, ps, null);
			rs = null;
			ps = conn.prepareStatement("SELECT ID, FIELD_NAME, DATA_TYPE FROM bg_data_depot_fields WHERE DEPOT_ID = ? ORDER BY ID");
			for (DataDepot d : depots) {
				ps.setLong(1, Long.parseLong(d.getId()));
				rs = ps.executeQuery();
				while (rs.next()) {
					d.getFields().add(new DataDepotField(rs.getString("ID"), rs.getString("FIELD_NAME"), rs.getString("DATA_TYPE")));
				}
				rs.close();
			}
			rs = null;
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		cache.put(accountName.toLowerCase(), depots);
		return depots;
	}

	/** A copy of the depot of the name (changes to it leave the cached depot as stored), or null (a database error is logged). */
	public DataDepot getDataDepotByName(String accountName, String name) {
		try {
			for (DataDepot d : getDataDepots(accountName)) {
				if (d.getName().equalsIgnoreCase(name)) {
					DataDepot copy = new DataDepot(d.getName());
					copy.setId(d.getId());
					copy.setAccountName(d.getAccountName());
					copy.getFields().addAll(d.getFields());
					return copy;
				}
			}
		} catch (BridgeGateException e) {
			Log.error(getClass(), "Unable to read the data depots of " + accountName, e);
		}
		return null;
	}

	/** The depot of the name; when withTable is true only if its record table exists. */
	public DataDepot getDataDepotByName(String accountName, String name, boolean withTable) {
		DataDepot d = getDataDepotByName(accountName, name);
		if (d != null && withTable) {
			try {
				if (!BGSQL.getInstance().tableExists(d.getTableName())) {
					return null;
				}
			} catch (BridgeGateException e) {
				Log.error(getClass(), "Unable to check the table of depot " + name, e);
				return null;
			}
		}
		return d;
	}

	public List<DataDepotField> getDataDepotFields(String accountName, String name) throws BridgeGateException {
		DataDepot d = getDataDepotByName(accountName, name);
		if (d == null) {
			throw new BridgeGateException("No data depot " + name + " in account " + accountName);
		}
		return new ArrayList<DataDepotField>(d.getFields());
	}

	/** Stores a new depot (its fields too); a name the account has already is refused. */
	public DataDepot createDataDepot(DataDepot depot) throws BridgeGateException {
		if (getDataDepotByName(depot.getAccountName(), depot.getName()) != null) {
			throw new BridgeGateException("The data depot " + depot.getName() + " exists already");
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("INSERT INTO bg_data_depots (ACCOUNT_NAME, NAME, BG_TIMESTAMP) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
			ps.setString(1, depot.getAccountName());
			ps.setString(2, depot.getName());
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			depot.setId(rs.getString(1));
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		for (DataDepotField f : depot.getFields()) {
			saveFieldName(depot.getId(), null, f.getFieldName(), f.getDataType());
		}
		clearCache(depot.getAccountName());
		return depot;
	}

	/**
	 * Stores the depot's fields that are not stored yet (a field without id named as a stored one is
	 * that one); the depot's record table gets their columns (it is made with the first field).
	 */
	public void saveDataDepot(DataDepot depot) throws BridgeGateException {
		List<DataDepotField> added = new ArrayList<DataDepotField>();
		if (depot.getId() == null) {
			createDataDepot(depot);
			added.addAll(depot.getFields());
		} else {
			DataDepot stored = getDataDepotByName(depot.getAccountName(), depot.getName());
			for (DataDepotField f : depot.getFields()) {
				for (DataDepotField s : stored == null || f.getId() != null ? new ArrayList<DataDepotField>() : stored.getFields()) {
					if (s.getFieldName().equalsIgnoreCase(f.getFieldName())) {
						f.setId(s.getId());
					}
				}
				if (f.getId() == null) {
					f.setId(saveFieldName(depot.getId(), null, f.getFieldName(), f.getDataType()));
					added.add(f);
				}
			}
			clearCache(depot.getAccountName());
		}
		if (!added.isEmpty()) {
			if (BGSQL.getInstance().tableExists(depot.getTableName())) {
				BGSQL.getInstance().alterTable(BGSQL.ADD_COLUMN, depot.getTableName(), getDBColumns(added));
			} else {
				BGSQL.getInstance().createTable(depot.getTableName(), getDBColumns(getDataDepotFields(depot.getAccountName(), depot.getName())));
			}
			refreshCachedDBColumns(depot.getTableName(), false);
		}
	}

	/** Creates the depot's record table with its fields (and stores the fields not stored yet). */
	public void createDataDepotTable(DataDepot depot) throws BridgeGateException {
		saveDataDepot(depot);
		BGSQL.getInstance().createTable(depot.getTableName(), getDBColumns(depot.getFields()));
		refreshCachedDBColumns(depot.getTableName(), false);
	}

	/** Deletes the depot, its fields and its record table. */
	public void deleteDataDepot(DataDepot depot) throws BridgeGateException {
		if (depot == null || depot.getId() == null) {
			throw new BridgeGateException("No such data depot");
		}
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("DELETE FROM bg_data_depot_fields WHERE DEPOT_ID = ?");
			ps.setLong(1, Long.parseLong(depot.getId()));
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("DELETE FROM bg_data_depots WHERE ID = ?");
			ps.setLong(1, Long.parseLong(depot.getId()));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
		BGSQL.getInstance().dropTable(depot.getTableName());
		columnCache.remove(depot.getTableName());
		clearCache(depot.getAccountName());
	}

	/** Stores the field's (new) name and, when given, its type; a field without id is added. Gives the field's id. */
	public String saveFieldName(String depotId, String fieldId, String fieldName, String dataType) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = DBPool.getConnection();
			if (fieldId == null) {
				ps = conn.prepareStatement("INSERT INTO bg_data_depot_fields (DEPOT_ID, FIELD_NAME, DATA_TYPE) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				ps.setLong(1, Long.parseLong(depotId));
				ps.setString(2, fieldName);
				ps.setString(3, dataType == null ? "STRING" : dataType);
				ps.executeUpdate();
				rs = ps.getGeneratedKeys();
				rs.next();
				fieldId = rs.getString(1);
			} else {
				// a renamed field renames its column in the depot table (which the caller then changes to the field's type)
				ps = conn.prepareStatement("SELECT f.FIELD_NAME, d.ACCOUNT_NAME, d.NAME FROM bg_data_depot_fields f JOIN bg_data_depots d ON d.ID = f.DEPOT_ID "
						+ "WHERE f.ID = ? AND f.DEPOT_ID = ?");
				ps.setLong(1, Long.parseLong(fieldId));
				ps.setLong(2, Long.parseLong(depotId));
				rs = ps.executeQuery();
				if (rs.next() && !rs.getString(1).equals(fieldName)) {
					DataDepot d = new DataDepot(rs.getString(3));
					d.setAccountName(rs.getString(2));
					if (BGSQL.getInstance().tableExists(d.getTableName())) {
						TrackingReportBGSQL.getInstance().alterTableRenameColumn(d.getTableName(), rs.getString(1), fieldName);
					}
				}
				closeDBObjects(rs, ps, null);
				rs = null;
				ps = conn.prepareStatement("UPDATE bg_data_depot_fields SET FIELD_NAME = ?, DATA_TYPE = COALESCE(?, DATA_TYPE) WHERE ID = ? AND DEPOT_ID = ?");
				ps.setString(1, fieldName);
				ps.setString(2, dataType);
				ps.setLong(3, Long.parseLong(fieldId));
				ps.setLong(4, Long.parseLong(depotId));
				ps.executeUpdate();
			}
		} catch (SQLException | NumberFormatException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(rs, ps, conn);
		}
		cache.clear();
		return fieldId;
	}

	public void removeField(String depotId, String fieldId) throws BridgeGateException {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DBPool.getConnection();
			ps = conn.prepareStatement("DELETE FROM bg_data_depot_fields WHERE ID = ? AND DEPOT_ID = ?");
			ps.setLong(1, Long.parseLong(fieldId));
			ps.setLong(2, Long.parseLong(depotId));
			ps.executeUpdate();
		} catch (SQLException | NumberFormatException e) {
			throw new BridgeGateException(e.getMessage(), e);
		} finally {
			closeDBObjects(null, ps, conn);
		}
		cache.clear();
	}

	/** The table columns of the fields. */
	public List<DBColumn> getDBColumns(List<DataDepotField> fields) {
		List<DBColumn> cols = new ArrayList<DBColumn>();
		BGSQL sql = BGSQL.getInstance();
		for (DataDepotField f : fields) {
			DBColumn c = new DBColumn();
			c.setName(f.getFieldName());
			String type = sql.getSQLTypeNameFromBGType(f.getDataType());
			c.setTypeName(type);
			c.setDataType(sql.getDataType(type));
			if ("VARCHAR".equals(type)) {
				c.setColumnSize("1024");
			}
			cols.add(c);
		}
		return cols;
	}

	/**
	 * Reads the columns of the table again after a change; a missing table is an error only when
	 * mustExist is true.
	 */
	public void refreshCachedDBColumns(String table, boolean mustExist) throws BridgeGateException {
		DBColumn[] cols = BGSQL.getInstance().getColumns(table);
		if (cols.length == 0 && mustExist) {
			throw new BridgeGateException("No table " + table);
		}
		columnCache.put(table, cols);
	}

	/** The columns of the depot table as last read. */
	public DBColumn[] getCachedDBColumns(String table) throws BridgeGateException {
		DBColumn[] cols = columnCache.get(table);
		if (cols == null) {
			refreshCachedDBColumns(table, false);
			cols = columnCache.get(table);
		}
		return cols;
	}

	/** Keeps a field value of the depot's record of the transaction's outbound, for writeRecord. */
	public void addRecordValue(String transactionId, String outboundId, DataDepot depot, String field, String value) {
		pending.computeIfAbsent(transactionId + "/" + outboundId, k -> new ConcurrentHashMap<DataDepot, Map<String, String>>())
				.computeIfAbsent(depot, k -> new LinkedHashMap<String, String>()).put(field, value);
	}

	/**
	 * Writes the records kept for the transaction's outbound into their depot tables (or drops
	 * them when discard is true).
	 */
	public void writeRecord(String transactionId, boolean discard, String outboundId) {
		Map<DataDepot, Map<String, String>> records = pending.remove(transactionId + "/" + outboundId);
		if (records == null || discard) {
			return;
		}
		for (Map.Entry<DataDepot, Map<String, String>> e : records.entrySet()) {
			String table = e.getKey().getTableName();
			StringBuilder cols = new StringBuilder("BG_TIMESTAMP");
			StringBuilder marks = new StringBuilder("?");
			List<String> values = new ArrayList<String>();
			try {
				for (Map.Entry<String, String> v : e.getValue().entrySet()) {
					cols.append(", `").append(BGSQL.name(v.getKey())).append('`');
					marks.append(", ?");
					values.add(v.getValue());
				}
				try (Connection conn = DBPool.getConnection();
						PreparedStatement ps = conn.prepareStatement("INSERT INTO " + BGSQL.name(table) + " (" + cols + ") VALUES (" + marks + ")")) {
					ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
					for (int i = 0; i < values.size(); i++) {
						ps.setString(i + 2, values.get(i));
					}
					ps.executeUpdate();
				}
			} catch (Exception ex) {
				Log.error(getClass(), "Unable to write the data depot record of transaction " + transactionId + " into " + table, ex);
			}
		}
	}
}
