/*
 * Stores tracking report definitions and their records in the database and reads them back for
 * views and summaries. Each report's fields are rows of the xref table, scoped by account name and
 * data table name, while the report's records live in a separate table whose columns mirror those
 * fields. Lookups rebuild TrackingReport objects from xref rows and keep only tables the catalog
 * lists. Saving a report diffs stored and new fields by id, rewrites xref rows and alters the data
 * table; saving an item syncs field flags from the xref, probes for a matching row by key fields,
 * then inserts or updates with retries.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.TrackingReportFieldList;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.TrackingReportItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Obtained through getInstance; the private constructor keeps callers from making more instances.
 * Helpers such as quote and closeDBObjects are inherited rather than defined here.
 */
public class TrackingReportsPersister extends DBUtils {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared SQL helper, created on the first getBGSQL call and kept for the life of the class;
	 * every schema query and change in this class goes through it.
	 */
	private static TrackingReportBGSQL bgsql = null;

	/**
	 * The instance handed out by getInstance; it stays null until the first construction that does
	 * not throw.
	 */
	private static TrackingReportsPersister theTrackingReportsPersister;

	/**
	 * Controller captured when the instance is built; getBGSQL reads the pool attributes from it
	 * before first use of the helper.
	 */
	BridgeGateController bg = BridgeGateController.getInstance();

	/**
	 * Xref table with one row per report field (name, data type, size and the insert, update and
	 * key flags), scoped by ACCOUNT_NAME and by the data table's name in TABLE_NAME.
	 */
	private final String TR_TABLE = "bg_tracking_report_xref";
	/**
	 * Table of saved per-user report views (tabs): filters, date range, row limit, refresh rate,
	 * page size and column customization.
	 */
	private final String TR_TAB_TABLE = "bg_portal_tracking_report_tab";

	private TrackingReportsPersister() throws Exception {

	}

	/**
	 * Creates the instance on the first call. If the constructor throws, the error is logged and
	 * null is returned, and the next call tries again because the field is still null.
	 */
	public static TrackingReportsPersister getInstance() {
		try {
			if (theTrackingReportsPersister == null) {
				theTrackingReportsPersister = new TrackingReportsPersister();
			}
		} catch (Exception e) {
			Log.exception(TrackingReportsPersister.class, e);
		}

		return theTrackingReportsPersister;
	}

	private void clearCache(String accountName) {

	}

	/**
	 * On first use the database pool is created from the controller's attributes before the helper
	 * is fetched, so the helper has connections to work with. A pool failure is only logged; bgsql
	 * is assigned anyway, so later calls skip pool creation entirely.
	 */
	private TrackingReportBGSQL getBGSQL() {
		if (bgsql == null) {
			try {
				DBPool.createInstance(bg.getDBPoolAttributes());
			} catch (Exception e) {
				Log.exception(TrackingReportsPersister.class, e);
			}

			bgsql = TrackingReportBGSQL.getInstance();
		}

		return bgsql;
	}

	/**
	 * Construct a field cache from the fields of a tracking report.
	 * 
	 * @param tr Tracking report whose fields are added to the field cache
	 */
	private Map<String, TrackingReportField> buildFieldCache(TrackingReport tr) {

		// Keyed by field id so processChanges can match new fields to stored ones; iteration
		// follows the report's field order. A later field with a duplicate id replaces the earlier
		// one, and a null report yields an empty map, which makes every new field count as an
		// addition.
		LinkedHashMap<String, TrackingReportField> fieldCache = new LinkedHashMap<String, TrackingReportField>();

		if (tr != null) {
			for (TrackingReportField field : tr.getFields()) {
				fieldCache.put(field.getId(), field);
			}
		}

		return fieldCache;
	}

	/**
	 * Builds the fixed EDI tracking table for an account if it is absent and reports whether it
	 * exists afterwards. The name comes from the account: spaces become underscores and the result
	 * is lowercased, so "North Region" gives bg_trkrpt_north_region_editracking. A null or empty
	 * account returns false without touching the database; any failure is logged and rethrown as
	 * BridgeGateException. Only the data table is created here; no xref rows are written for it.
	 */
	public boolean createDefaultEDITrackingReportsTableForAccount(String accountName) throws BridgeGateException {
		boolean retVal = false;

		if (accountName != null && !accountName.isEmpty()) {
			try (Connection conn = DBPool.getConnection();) {
				// Only spaces are replaced; any other character in the account name passes into
				// the table name unchanged, apart from case.
				String accountNameTableName = accountName.replaceAll(" ", "_").toLowerCase();
				String accountTrkRptTableName = "bg_trkrpt_" + accountNameTableName + "_editracking";

				Log.info(getClass(), "Checking for table " + accountTrkRptTableName + " ! Please wait...");

				// check if tracking report table exists, if not exist, create
				if (!getBGSQL().tableExists(conn, accountTrkRptTableName)) {
					// create tracking report table
					Log.info(getClass(), "Adding table " + accountTrkRptTableName + " ! Please wait...");
					// Three date columns are datetime, the two comment columns text, TRANS_COUNT
					// int and the rest varchar(200), with ID as an auto-incremented primary key
					// and BG_TIMESTAMP defaulting to the insert time. Each column gets its own
					// index; the text columns index only their first 200 characters because a text
					// column cannot be indexed in full.
					String trackingReportTableSQL = "CREATE TABLE `" + accountTrkRptTableName + "` (" +
							"  `ID` bigint(20) NOT NULL AUTO_INCREMENT," +
							"  `BG_TIMESTAMP` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
							"  `BG_TRANS_ID` bigint(20) DEFAULT NULL," +
							"  `ACK_ACCPT_COUNT` varchar(200) DEFAULT NULL," +
							"  `ACK_BG_ID` varchar(200) DEFAULT NULL," +
							"  `ACK_COUNT` varchar(200) DEFAULT NULL," +
							"  `ACK_DATE` datetime DEFAULT NULL," +
							"  `ACK_FILE_NAME` varchar(200) DEFAULT NULL," +
							"  `ACK_ISA_CNTRL_NUM` varchar(200) DEFAULT NULL," +
							"  `ACK_STATUS` varchar(200) DEFAULT NULL," +
							"  `DIRECTION` varchar(200) DEFAULT NULL," +
							"  `FILE_NAME` varchar(200) DEFAULT NULL," +
							"  `GS_CNTRL_NUM` varchar(200) DEFAULT NULL," +
							"  `GS_RECEIVER_CODE` varchar(200) DEFAULT NULL," +
							"  `GS_SENDER_CODE` varchar(200) DEFAULT NULL," +
							"  `ISA_CNTRL_NUM` varchar(200) DEFAULT NULL," +
							"  `ISA_RECEIVER_ID` varchar(200) DEFAULT NULL," +
							"  `ISA_SENDER_ID` varchar(200) DEFAULT NULL," +
							"  `RESOLVED_BY` varchar(200) DEFAULT NULL," +
							"  `RESOLVED_COMMENT` text," +
							"  `RESOLVED_DATE` datetime DEFAULT NULL," +
							"  `TRANS_COUNT` int(11) DEFAULT NULL," +
							"  `TRANS_DATE` datetime DEFAULT NULL," +
							"  `TRANS_TYPE` varchar(200) DEFAULT NULL," +
							"  `USER_COMMENT` text," +
							"  `VENDOR_NAME` varchar(200) DEFAULT NULL," +
							"  PRIMARY KEY (`ID`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_BG_TIMESTAMP_IDX` (`BG_TIMESTAMP`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_BG_TRANS_ID_IDX` (`BG_TRANS_ID`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_ACCPT_COUNT_IDX` (`ACK_ACCPT_COUNT`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_BG_ID_IDX` (`ACK_BG_ID`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_COUNT_IDX` (`ACK_COUNT`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_DATE_IDX` (`ACK_DATE`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_FILE_NAME_IDX` (`ACK_FILE_NAME`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_ISA_CNTRL_NUM_IDX` (`ACK_ISA_CNTRL_NUM`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ACK_STATUS_IDX` (`ACK_STATUS`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_DIRECTION_IDX` (`DIRECTION`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_FILE_NAME_IDX` (`FILE_NAME`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_GS_CNTRL_NUM_IDX` (`GS_CNTRL_NUM`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_GS_RECEIVER_CODE_IDX` (`GS_RECEIVER_CODE`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_GS_SENDER_CODE_IDX` (`GS_SENDER_CODE`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ISA_CNTRL_NUM_IDX` (`ISA_CNTRL_NUM`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ISA_RECEIVER_ID_IDX` (`ISA_RECEIVER_ID`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_ISA_SENDER_ID_IDX` (`ISA_SENDER_ID`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_RESOLVED_BY_IDX` (`RESOLVED_BY`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_RESOLVED_COMMENT_IDX` (`RESOLVED_COMMENT`(200))," +
							"  KEY `BG_TRKRPT_EDITRACKING_RESOLVED_DATE_IDX` (`RESOLVED_DATE`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_TRANS_COUNT_IDX` (`TRANS_COUNT`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_TRANS_DATE_IDX` (`TRANS_DATE`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_TRANS_TYPE_IDX` (`TRANS_TYPE`)," +
							"  KEY `BG_TRKRPT_EDITRACKING_USER_COMMENT_IDX` (`USER_COMMENT`(200))," +
							"  KEY `BG_TRKRPT_EDITRACKING_VENDOR_NAME_IDX` (`VENDOR_NAME`)" +
							") ENGINE=InnoDB DEFAULT CHARSET=utf8;";

					Log.debug(this.getClass(), trackingReportTableSQL.toString());

					try (PreparedStatement stmt = conn.prepareStatement(trackingReportTableSQL)) {
						stmt.execute(trackingReportTableSQL);
					}
				}

				// Checked again after the create so true covers both a table that already existed
				// and one just made; a create that left no table still yields false.
				if (getBGSQL().tableExists(conn, accountTrkRptTableName)) {
					retVal = true;
				}
			} catch (Exception e) {
				Log.exception(getClass(), e);
				throw new BridgeGateException("Error creating tracking reports table for account= " + accountName, e);
			}
		}

		return retVal;
	}

	/**
	 * Refuses a name already stored for the account, then writes the field xref rows and the data
	 * table on one connection with auto-commit off. A BridgeGateException or SQLException in that
	 * step rolls back and is not rethrown, so the caller sees no error; failures to get a
	 * connection are wrapped and rethrown.
	 */
	public void createTrackingReport(TrackingReport tr) throws BridgeGateException {
		if (tr != null) {
			// The duplicate check only sees reports whose data table is in the catalog, so stored
			// xref rows for a dropped table do not block re-creation.
			TrackingReport dupeCheck = getTrackingReportByName(tr, tr.getAccountName(), tr.getName());

			if (dupeCheck != null) {
				String error = "Tracking Report " + tr.getName() + " for account " + tr.getAccountName()
						+ " already exists";
				Log.error(getClass(), error);
				throw new BridgeGateException(error);
			}

			try {
				String tableName = tr.getTableName();
				tr.setTableName(tableName);

				try (Connection conn = DBPool.getConnection()) {

					try {

						// Auto-commit is turned off so the xref inserts made by saveField commit
						// together once createTrackingReportTable returns, and the original
						// setting is put back after the commit.
						boolean origAutoCommit = conn.getAutoCommit();

						conn.setAutoCommit(false);
						createTrackingReportTable(conn, tr);
						conn.commit();
						conn.setAutoCommit(origAutoCommit);

					} catch (BridgeGateException | SQLException e) {
						conn.rollback();

					} finally {

						// Runs in finally so the history entry is written whether the create
						// committed or rolled back.
						String accountId = AdminPersister.getInstance().getAccountIdForAccountName(tr.getAccountName());

						logUserEvent(tr.getUserName(), accountId, "TRACKING_REPORT_ADDED_HISTORY_",
								"USER_ADDED_TRACKING_REPORT", tr.getName(), tr.getAccountName());
					}
				}
			} catch (Exception e) {
				Log.exception(getClass(), e);
				throw new BridgeGateException("Error saving tracking report " + tr.getName(), e);
			}
		}
	}

	/**
	 * Needs a name, a table name and at least one field; otherwise it does nothing. Each field
	 * gets an xref row through saveField on the caller's connection and a column descriptor; the
	 * data table is created afterwards, and only if information_schema does not list it yet. Any
	 * failure stops the loop and is rethrown wrapped.
	 */
	private void createTrackingReportTable(Connection conn, TrackingReport tr) throws BridgeGateException {
		if (tr.getName() != null && tr.getTableName() != null && tr.getFields().size() > 0) {
			try {
				List<TrackingReportField> fields = tr.getFields();
				DBColumn[] dbColumn = new DBColumn[fields.size()];

				Iterator<TrackingReportField> fieldIterator = fields.iterator();
				int i = 0;

				while (fieldIterator.hasNext()) {
					TrackingReportField newField = fieldIterator.next();
					DBColumn col = getDBColumnFromTrackingReportField(newField);

					// A null old field makes saveField insert a new xref row rather than update
					// one.
					saveField(conn, tr, null, newField);

					dbColumn[i] = col;
					i++;
				}

				// The existence check comes after the xref rows are written, so an existing table
				// keeps its columns while the report still gains its xref rows.
				if (dbColumn.length > 0 && !trackingReportTableExists(tr, true)) {
					getBGSQL().createTable(tr.getTableName(), dbColumn, false);
				}
			} catch (Exception e) {
				Log.exception(getClass(), e);
				throw new BridgeGateException("Error saving tracking report " + tr.getName(), e);
			}
		}
	}

	/**
	 * Converts fields to column descriptors in list order; the array has exactly one entry per
	 * field.
	 */
	private DBColumn[] getDBColumns(List<TrackingReportField> fields) throws BridgeGateException {
		DBColumn[] dbcols = new DBColumn[fields.size()];

		Iterator<TrackingReportField> fieldIterator = fields.iterator();
		int i = 0;

		while (fieldIterator.hasNext()) {
			DBColumn col = getDBColumnFromTrackingReportField(fieldIterator.next());
			dbcols[i] = col;
			i++;
		}

		return dbcols;
	}

	/**
	 * Copies the field name, keeps the size only when TextUtil.isIntegralNumeric accepts it, and
	 * maps the field's data type to an SQL type name and then to its type code through BGSQL. For
	 * example "200" sets size 200, while null, an empty string or the text "null" in any case
	 * leaves the size unset.
	 */
	private DBColumn getDBColumnFromTrackingReportField(TrackingReportField trField) throws BridgeGateException {

		DBColumn col = new DBColumn();

		col.setName(trField.getFieldName());

		String sizeStr = trField.getSize();
		sizeStr = sizeStr == null || sizeStr.isEmpty() || "null".equalsIgnoreCase(sizeStr) ? null : sizeStr;

		if (sizeStr != null) {
			if (TextUtil.isIntegralNumeric(sizeStr)) {
				col.setColumnSize(sizeStr);
			}
		}

		String sqlType = getBGSQL().getSQLTypeNameFromBGType(trField.getDataType());
		int typeInt = getBGSQL().getDataType(sqlType);
		col.setDataType(typeInt);

		col.setTypeName(sqlType);

		return col;
	}

	/**
	 * Get a list of all existing table names in the database. All names are
	 * in lowercase.
	 * 
	 * @return List of table names
	 */
	private ArrayList<String> getLowerCaseTableNames() {
		// Asks BGSQL for the full table list on every call, lowercases each name and drops
		// anything up to the last dot, so "Reports.BG_Foo" becomes "bg_foo". Callers must
		// lowercase the name they look for.
		ArrayList<String> tables = new ArrayList<String>();

		for (String s : getBGSQL().getTables(false)) {
			String table = s.toLowerCase();
			if (table.contains(".")) {
				table = table.substring(table.lastIndexOf(".") + 1);
			}

			tables.add(table);
		}

		return tables;
	}

	/**
	 * Picks a column size from catalog values in priority order: character maximum length, then
	 * numeric precision, then an integer inside the first parentheses of the type. For
	 * ("varchar(50)", null, "50") it returns 50; for ("int(11)", "", "") it falls through to "11"
	 * and returns 11. A result of 0 means none of the three gave an integer; errors are logged and
	 * also leave 0.
	 */
	private Integer getSizeForColumn(String columnType, String numericPrecision, String charMaxLen) {
		Integer size = 0;
		try {
			if (size == 0) {
				if (charMaxLen != null && !charMaxLen.isEmpty() && TextUtil.isIntegralNumeric(charMaxLen)) {
					size = Integer.valueOf(charMaxLen);
				}
			}

			if (size == 0) {
				if (numericPrecision != null && !numericPrecision.isEmpty()
						&& TextUtil.isIntegralNumeric(numericPrecision)) {
					size = Integer.valueOf(numericPrecision);
				}
			}

			if (size == 0) {
				try {
					// Only the text between the first '(' and the next ')' is read; a type with
					// '(' but no ')' makes substring throw, which is logged and leaves size 0.
					int columnSize_idx1 = columnType.indexOf("(");
					if (columnSize_idx1 > -1) {
						String columnSize = columnType.substring(columnSize_idx1 + 1,
								columnType.indexOf(')', columnSize_idx1));

						if (TextUtil.isIntegralNumeric(columnSize)) {
							size = Integer.valueOf(columnSize);
						}
					}
				} catch (Exception ex) {
					Log.error(SchemaMigratorUtil.class, ex.getMessage(), ex);
				}
			}

		} catch (Exception ex) {
			Log.error(SchemaMigratorUtil.class, ex.getMessage(), ex);
		}

		return size;
	}

	/**
	 * Returns the report as a map filtered for one statement type: INSERT keeps fields flagged
	 * insert, UPDATE keeps fields flagged update or key, and ID and BG_TIMESTAMP are always left
	 * out. An empty statement type falls back to the unfiltered map. The map holds Name,
	 * TableName, AccountName and FieldNames, a list of per-field maps whose values are all
	 * strings. When no row passes the filter, including for any other statement type, the final
	 * lookup by table name yields null rather than an empty map.
	 */
	public HashMap<String, Object> getTrackingReportByReportName(TrackingReport trkRpt, String accountName,
			String statementType) {
		if (StringUtils.isEmpty(statementType))
			return getTrackingReportByName(trkRpt, accountName);
		HashMap<String, HashMap<String, Object>> details = new HashMap();
		HashMap<String, Object> trDetails = new HashMap();
		ArrayList<HashMap<String, String>> FieldNames = new ArrayList();
		HashMap<String, String> fieldDetails = new HashMap();
		String table = "";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			if (accountName != null && !accountName.isEmpty()) {
				String sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY  FROM "
						+ TR_TABLE + " where ACCOUNT_NAME=? and TABLE_NAME=? ORDER BY ACCOUNT_NAME ASC";
				conn = DBPool.getConnection();
				pstmt = conn.prepareStatement(sql);

				pstmt.setString(1, accountName);
				pstmt.setString(2, TrackingReport.generateTableName(trkRpt));

				rs = pstmt.executeQuery();
				if (rs != null) {
					ArrayList<String> tables = getLowerCaseTableNames();

					while (rs.next()) {

						table = rs.getString("TABLE_NAME");
						boolean isExisted = false;
						// A row counts only if its data table is in the catalog; the comparison
						// uses the lowercased name because getLowerCaseTableNames lowercases its
						// entries.
						if (tables != null && tables.contains(table.toLowerCase())
								&& !"ID".equalsIgnoreCase(rs.getString("FIELD_NAME"))
								&& !"BG_TIMESTAMP".equalsIgnoreCase(rs.getString("FIELD_NAME"))
								&& ((statementType.equalsIgnoreCase("INSERT")
										&& rs.getBoolean("IS_INSERT"))
										|| (statementType.equalsIgnoreCase("UPDATE")
												&& (rs.getBoolean("IS_UPDATE")
														|| rs.getBoolean("IS_KEY"))))) {
							// The first passing row registers the table and adds its field; the
							// scan that follows then finds that field, so it is not added twice.
							// Later rows add their field only if no earlier entry has the same
							// name, compared case-sensitively.
							if (!details.containsKey(table)) {
								trDetails.put("Name", TrackingReport.getNameFromTable(table, accountName));
								trDetails.put("TableName", table);
								trDetails.put("AccountName", accountName);
								fieldDetails = new HashMap();
								fieldDetails.put("Field_Name", rs.getString("FIELD_NAME"));
								fieldDetails.put("Size", rs.getString("SIZE"));
								fieldDetails.put("Is_Insert", Boolean.valueOf(rs.getBoolean("IS_INSERT")).toString());
								fieldDetails.put("Is_Update", Boolean.valueOf(rs.getBoolean("IS_UPDATE")).toString());
								fieldDetails.put("Is_Key", Boolean.valueOf(rs.getBoolean("IS_KEY")).toString());
								fieldDetails.put("Data_Type", rs.getString("DATA_TYPE"));
								FieldNames.add(fieldDetails);
								details.put(table, trDetails);
							}
							// check if field name is existed
							for (HashMap<String, String> fieldDetail : FieldNames) {
								if (fieldDetail.get("Field_Name").equals(rs.getString("FIELD_NAME")))
									isExisted = true;
							}
							if (!isExisted) {
								fieldDetails = new HashMap();
								fieldDetails.put("Field_Name", rs.getString("FIELD_NAME"));
								fieldDetails.put("Size", rs.getString("SIZE"));
								fieldDetails.put("Is_Insert", Boolean.valueOf(rs.getBoolean("IS_INSERT")).toString());
								fieldDetails.put("Is_Update", Boolean.valueOf(rs.getBoolean("IS_UPDATE")).toString());
								fieldDetails.put("Is_Key", Boolean.valueOf(rs.getBoolean("IS_KEY")).toString());
								fieldDetails.put("Data_Type", rs.getString("DATA_TYPE"));
								FieldNames.add(fieldDetails);
							}
						}
					}
					// FieldNames is attached after the scan; trDetails is the same object stored
					// in details, so the returned map carries the list.
					trDetails.put("FieldNames", FieldNames);
				}
			}
			trDetails = details.get(table);
		} catch (Exception ex) {
			new BridgeGateException("Error retrieving Tracking Reports", ex);
			Log.error(getClass(), ex);
		}

		finally {
			closeDBObjects(rs, pstmt, conn);
		}
		return trDetails;
	}

	/**
	 * Looks a report up by the table name generated from trkRpt, first as generated and then
	 * lowercased if nothing matched. Rows whose data table is missing from the catalog are
	 * skipped, so a report with xref rows but no table comes back null. Null is also returned when
	 * the account id does not parse or the query fails; errors are logged, not thrown.
	 */
	public TrackingReport getTrackingReportByName(TrackingReport trkRpt, String accountName, String name) {
		TrackingReport retVal = null;

		try {
			List<TrackingReport> trList = Lists.newArrayList();

			try {
				Map<String, TrackingReport> trackingReportMap = Maps.newHashMap();

				ArrayList<String> tables = getLowerCaseTableNames();

				// The parsed id is discarded; the call acts as a gate, since parseInt throws on a
				// null or non-numeric id and the catch below then leaves the result null.
				Integer.parseInt(AdminPersister.getInstance().getAccountIdForAccountName(accountName));

				if (accountName != null && !accountName.isEmpty()) {
					String sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY  FROM "
							+ TR_TABLE + " where ACCOUNT_NAME=? and TABLE_NAME=? ORDER BY ACCOUNT_NAME ASC";

					try (Connection conn = DBPool.getConnection();
							PreparedStatement pstmt = conn.prepareStatement(sql);) {
						pstmt.setString(1, accountName);
						pstmt.setString(2, TrackingReport.generateTableName(trkRpt));

						try (ResultSet rs = pstmt.executeQuery();) {
							// Reading the first row here consumes it, which is why the found case
							// uses do-while: the row already under the cursor is processed before
							// next is called again.
							if (!rs.next()) {
								// retry with the lowercase table name
								pstmt.setString(2,
										TrackingReport.generateTableName(trkRpt).toLowerCase());
								// The first result set is closed before the same statement reruns
								// with the lowercased table name as its only changed parameter.
								rs.close();

								try (ResultSet rs2 = pstmt.executeQuery();) {
									while (rs2.next()) {
										String id = rs2.getString(1);
										String fname = rs2.getString(2);
										String table = rs2.getString(3);
										String dataType = rs2.getString(4);
										String size = rs2.getString(5);
										boolean isInsert = rs2.getBoolean(6);
										boolean isUpdate = rs2.getBoolean(7);
										boolean isKey = rs2.getBoolean(8);

										if (tables.contains(table.toLowerCase())) {
											TrackingReportField trf = new TrackingReportField();
											trf.setId(id);
											trf.setFieldName(fname);
											trf.setDataType(dataType);
											trf.setSize(size);
											trf.setInsert(Boolean.valueOf(isInsert));
											trf.setUpdate(Boolean.valueOf(isUpdate));
											trf.setKey(Boolean.valueOf(isKey));

											// The first row for a table creates the report, naming
											// it from the table and account and setting both;
											// later rows for the same table only add their field,
											// and addFieldIfNotExists handles repeats.
											if (!trackingReportMap.containsKey(table)) {
												TrackingReport tr = trackingReportMap.get(table);

												if (tr == null) {
													tr = new TrackingReport(
															TrackingReport.getNameFromTable(table, accountName));
													trackingReportMap.put(table, tr);
												}

												tr.setTableName(table);
												tr.setAccountName(accountName);
												trackingReportMap.put(table, tr);
											}
											TrackingReport tr = trackingReportMap.get(table);
											tr.addFieldIfNotExists(trf);
										}
									}
								}
							} else {
								do {
									String id = rs.getString(1);
									String fname = rs.getString(2);
									String table = rs.getString(3);
									String dataType = rs.getString(4);
									String size = rs.getString(5);

									boolean isInsert = rs.getBoolean(6);
									boolean isUpdate = rs.getBoolean(7);
									boolean isKey = rs.getBoolean(8);

									if (tables.contains(table.toLowerCase())) {
										TrackingReportField trf = new TrackingReportField();
										trf.setId(id);
										trf.setFieldName(fname);
										trf.setDataType(dataType);
										trf.setSize(size);
										trf.setInsert(Boolean.valueOf(isInsert));
										trf.setUpdate(Boolean.valueOf(isUpdate));
										trf.setKey(Boolean.valueOf(isKey));

										if (!trackingReportMap.containsKey(table)) {
											TrackingReport tr = trackingReportMap.get(table);

											if (tr == null) {
												tr = new TrackingReport(
														TrackingReport.getNameFromTable(table, accountName));
												trackingReportMap.put(table, tr);
											}

											tr.setTableName(table);
											tr.setAccountName(accountName);
											trackingReportMap.put(table, tr);
										}
										TrackingReport tr = trackingReportMap.get(table);
										tr.addFieldIfNotExists(trf);
									}
								} while (rs.next());
							}

							// Only the first report of this list is returned; if the rows named
							// more than one table, HashMap order decides which one that is.
							trList.addAll(trackingReportMap.values());
						}
					} catch (Exception e) {
						new BridgeGateException("Error retrieving Tracking Reports", e);
						Log.error(getClass(), e);
					}
				}
			} catch (Exception ex) {
				Log.exception(getClass(), ex);
			}

			if (trList != null && !trList.isEmpty()) {
				retVal = trList.get(0);
			}

		} catch (Exception e) {
			new BridgeGateException("Error retrieving Tracking Reports", e);
			Log.error(getClass(), e);
		}

		return retVal;
	}

	private List<TrackingReportField> getTrackingReportFields(TrackingReport tr) {
		List<TrackingReportField> fields = new ArrayList<TrackingReportField>();

		if (tr.getId() != null) {
			DBColumn[] trColumns = getBGSQL().getColumns(tr.getTableName());
			Map<String, String> fieldNameMap = Maps.newHashMap();
			for (DBColumn trColumn : trColumns) {
				String id = fieldNameMap.get(trColumn.getName());
				if (id != null) {
					TrackingReportField trf = new TrackingReportField();
					trf.setFieldName(trColumn.getName());
					trf.setId(id);
					trf.setDataType(trColumn.getDataType());
					fields.add(trf);
				} else {
					Log.debug(getClass(), "<TrackingReportPersister> Unknown data field: " + trColumn.getName());
				}
			}

		}

		return fields;
	}

	/**
	 * Returns the FIELD_NAME column of each xref row as plain strings, not TrackingReport objects.
	 * For "ALL" in any case the query binds no parameter and groups by ACCOUNT_NAME, so one row
	 * comes back per account.
	 */
	public ArrayList getTrackingReportsByAccount(String accountName) {
		ArrayList<String> trList = new ArrayList();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		String sql;
		if ("ALL".equalsIgnoreCase(accountName)) {
			sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY, ACCOUNT_NAME  FROM "
					+ TR_TABLE + " GROUP BY ACCOUNT_NAME ORDER BY ACCOUNT_NAME ASC";
		} else {
			sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY, ACCOUNT_NAME  FROM "
					+ TR_TABLE + " where ACCOUNT_NAME=? ORDER BY ACCOUNT_NAME ASC";
		}

		// This parse sits outside the try, so a null or non-numeric account id escapes to the
		// caller as NumberFormatException before any query runs; the value itself is discarded.
		Integer.parseInt(AdminPersister.getInstance().getAccountIdForAccountName(accountName));

		try {
			conn = DBPool.getConnection();
			pstmt = conn.prepareStatement(sql);
			if (!"ALL".equalsIgnoreCase(accountName)) {
				pstmt.setString(1, accountName);
			}
			rs = pstmt.executeQuery();

			while (rs.next()) {
				trList.add(rs.getString(2));
			}

		} catch (Exception e) {
			// Query errors are printed and the list gathered so far is returned; the finally block
			// closes whatever was opened.
			e.printStackTrace();
		}

		finally {
			closeDBObjects(rs, pstmt, conn);
		}
		return trList;
	}

	/**
	 * Query DB and return all tracking reports of an account, or of all accounts.
	 * 
	 * @return List of tracking reports
	 */
	public List<TrackingReport> getTrackingReports(String accountName) {
		// Builds reports for one account, or for every account when the name is "ALL" in any case,
		// grouping xref rows by TABLE_NAME. Only tables the catalog lists become reports, and each
		// report's account name comes from the row's own ACCOUNT_NAME. For "ALL" the query groups
		// by ACCOUNT_NAME, so each account contributes one row and its report holds only that
		// row's field. Errors outside the per-row handling are logged and leave the list empty.
		List<TrackingReport> trList = Lists.newArrayList();

		try {
			AdminPersister ap = AdminPersister.getInstance();
			Map<String, TrackingReport> trackingReportMap = Maps.newHashMap();

			ArrayList<String> tables = getLowerCaseTableNames();

			int accountId = -1;
			if (!"ALL".equalsIgnoreCase(accountName)) {
				// For a named account the id must parse; an unknown account makes
				// getAccountByName's result or parseInt throw, and the outer catch turns that into
				// an empty result.
				accountId = Integer.parseInt(ap.getAccountByName(accountName).getAccountId());
			}

			if (accountName != null && !accountName.isEmpty()) {
				String sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY, ACCOUNT_NAME  FROM "
						+ TR_TABLE + " where ACCOUNT_NAME=? ORDER BY ACCOUNT_NAME ASC";

				if ("ALL".equalsIgnoreCase(accountName)) {
					sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY, ACCOUNT_NAME  FROM "
							+ TR_TABLE + " GROUP BY ACCOUNT_NAME ORDER BY ACCOUNT_NAME ASC";
				}

				try (Connection conn = DBPool.getConnection();
						PreparedStatement pstmt = conn.prepareStatement(sql);) {

					if (!"ALL".equalsIgnoreCase(accountName)) {
						pstmt.setString(1, accountName);
					}

					try (ResultSet rs = pstmt.executeQuery();) {

						while (rs.next()) {
							try {
								String id = rs.getString(1);
								String fname = rs.getString(2);
								String table = rs.getString(3);
								String dataType = rs.getString(4);
								String size = rs.getString(5);

								boolean isInsert = rs.getBoolean(6);
								boolean isUpdate = rs.getBoolean(7);
								boolean isKey = rs.getBoolean(8);
								String accntName = rs.getString(9);

								// The account is fetched per row; a null ACCOUNT_NAME gives a
								// blank Account, and the blank-name fallbacks below cover accounts
								// that are not found.
								Account accnt = accntName != null ? ap.getAccountByName(accntName) : new Account();

								if (tables.contains(table.toLowerCase())) {
									TrackingReportField trf = new TrackingReportField();
									trf.setId(id);
									trf.setFieldName(fname);
									trf.setDataType(dataType);
									trf.setSize(size);
									trf.setInsert(Boolean.valueOf(isInsert));
									trf.setUpdate(Boolean.valueOf(isUpdate));
									trf.setKey(Boolean.valueOf(isKey));

									if (!trackingReportMap.containsKey(table)) {
										TrackingReport tr = trackingReportMap.get(table);

										if (tr == null) {
											// With "ALL" there is no single caller-supplied
											// account, so the report name is derived with the
											// row's account name, or an empty string when it is
											// unknown.
											String trAccountName = accountName;
											if ("all".equalsIgnoreCase(trAccountName)) {
												trAccountName = (accnt != null && accnt.getAccountName() != null
														? accnt.getAccountName()
														: "");
											}
											tr = new TrackingReport(
													TrackingReport.getNameFromTable(table, trAccountName));
											trackingReportMap.put(table, tr);
										}

										tr.setTableName(table);
										tr.setAccountName((
												accnt != null && accnt.getAccountName() != null ? accnt.getAccountName()
														: ""));
										trackingReportMap.put(table, tr);
									}
									TrackingReport tr = trackingReportMap.get(table);
									tr.addFieldIfNotExists(trf);
								} else {
									Log.debug(getClass(), "<TrackingReportPersister> Tracking Report Table " + table
											+ " does not exist");

								}
							} catch (NullPointerException npe) {
								Log.info(getClass(),
										" getTrackingReports(" + accountName + ") error:" + npe.getMessage());
							}
						}

						trList.addAll(trackingReportMap.values());
					}
				} catch (Exception e) {
					new BridgeGateException("Error retrieving Tracking Reports", e);
					Log.error(getClass(), e);
				}
			}
		} catch (Exception ex) {
			Log.exception(getClass(), ex);
		}

		return trList;
	}

	/**
	 * Proposes a data table name of account and report joined by an underscore, each passed
	 * through TextUtil.replaceWithUnderscores, and appends _1, _2 and so on until the lowercased
	 * candidate is not in the catalog. If "north_orders" exists, the next try is "north_orders_1",
	 * then "north_orders_2". The first candidate keeps its original case while suffixed ones are
	 * lowercase.
	 */
	private String getTrackingReportTableName(TrackingReport tr) {
		List<String> tables = getLowerCaseTableNames();

		String newTableName = TextUtil.replaceWithUnderscores(tr.getAccountName()) + "_"
				+ TextUtil.replaceWithUnderscores(tr.getName());
		String baseName = newTableName.toLowerCase();

		int count = 1;
		while (tables.contains(newTableName.toLowerCase())) {
			newTableName = baseName + "_" + count;
			count++;
		}

		return newTableName;
	}

	/**
	 * Compares ignoring case, so changing "Status" to "STATUS" is not treated as a column rename;
	 * a null name on the stored field throws NullPointerException.
	 */
	private boolean nameChanged(TrackingReportField origColumn, TrackingReportField newColumn) {
		return !origColumn.getFieldName().equalsIgnoreCase(newColumn.getFieldName());
	}

	/**
	 * Applies a report edit by matching new fields to stored ones by id. A field with no stored
	 * match gets an xref row and a new column; a matched field that changed gets its xref row
	 * updated, its column renamed if the name differs, and its definition altered; stored fields
	 * absent from the new report lose their xref row and, if present, their column. Schema changes
	 * run in a fixed order: drops, then alters, then adds. The modification history event is
	 * logged even on failure.
	 */
	private void processChanges(TrackingReport oldReport, TrackingReport newReport) throws BridgeGateException {
		if (newReport != null) {
			Map<String, TrackingReportField> fieldCache = buildFieldCache(oldReport);

			ArrayList<TrackingReportField> createList = new ArrayList<TrackingReportField>();
			ArrayList<TrackingReportField> modifyList = new ArrayList<TrackingReportField>();
			ArrayList<TrackingReportField> deleteList = new ArrayList<TrackingReportField>();

			ArrayList<TrackingReportField> newReportFields = new ArrayList<TrackingReportField>();
			newReportFields.addAll(newReport.getFields());
			Iterator<TrackingReportField> fieldIterator = newReportFields.iterator();

			Connection conn = null;
			try {
				conn = DBPool.getConnection();

				while (fieldIterator.hasNext()) {
					TrackingReportField newField = fieldIterator.next();
					// A field added in the editor that has no id yet finds nothing here, since a
					// LinkedHashMap lookup with a null key returns null, and is handled as an
					// addition.
					TrackingReportField oldField = fieldCache.get(newField.getId());

					if (oldField == null) { // Add
						this.saveField(conn, newReport, oldField, newField);
						createList.add(newField);
						continue;
					} else if (oldField.getId().equals(newField.getId()) && oldField.changed(newField)) {
						this.saveField(conn, newReport, oldField, newField);

						// Modify
						modifyList.add(newField);

						// The rename runs right after the xref update and before the batched
						// alter, so the later modify step addresses the column by its new name.
						if (nameChanged(oldField, newField)) {
							Log.debug(getClass(), "Renaming " + oldField.getFieldName() + " field");
							getBGSQL().alterTableRenameColumn(newReport.getTableName(), oldField.getFieldName(),
									newField.getFieldName());
						}

					}

					// Every matched field, changed or not, leaves the cache here; additions skip
					// this through continue, so whatever remains afterwards are the stored fields
					// that were removed from the report.
					fieldCache.remove(oldField.getId());
				}

				// fields left in the cache were removed from the report
				Iterator iterator = fieldCache.keySet().iterator();
				while (iterator.hasNext()) {
					String fieldId = (String) iterator.next();
					TrackingReportField trf = fieldCache.get(fieldId);

					// ID and BG_TIMESTAMP are never removed, even if the edited report no longer
					// lists them.
					if (trf != null && !"BG_TIMESTAMP".equalsIgnoreCase(trf.getFieldName())
							&& !"ID".equalsIgnoreCase(trf.getFieldName())) {
						this.removeField(conn, trf.getId());

						// The column drop is queued only when information_schema shows the column,
						// so a field whose column is already gone loses just its xref row.
						if (tableContainsField(newReport, trf)) {
							// Delete
							deleteList.add(trf);
						}

					}
				}

				if (deleteList.size() > 0) {
					Log.debug(this.getClass(), "Deleting " + deleteList.size() + " tracking report fields");
					// The first argument to alterTable is paired with each list: 1 with deletions,
					// 3 with modifications and 0 with additions.
					getBGSQL().alterTable(1, newReport.getTableName(), getDBColumns(deleteList));
				}

				if (modifyList.size() > 0) {
					Log.debug(this.getClass(), "Modifying " + modifyList.size() + " fields");
					getBGSQL().alterTable(3, newReport.getTableName(), getDBColumns(modifyList));
				}

				if (createList.size() > 0) {
					Log.debug(this.getClass(), "Creating " + createList.size() + " fields");
					getBGSQL().alterTable(0, newReport.getTableName(), getDBColumns(createList));
				}

			} catch (SQLException e) {
				throw new BridgeGateException("Could not modify tracking report " + newReport.getName(), e);
			} catch (Exception e) {
				throw new BridgeGateException("Error saving tracking report", e);
			} finally {
				// Closing the connection and logging the history event sit in nested finally
				// blocks so the event is recorded even if closing fails.
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {

					String accountId = AdminPersister.getInstance()
							.getAccountIdForAccountName(newReport.getAccountName());
					logUserEvent(newReport.getUserName(), accountId, "TRACKING_REPORT_MODIFIED_HISTORY_",
							"USER_MODIFIED_TRACKING_REPORT", newReport.getName(), newReport.getAccountName());
				}
			}
		}
	}

	/**
	 * Add default data fields to the Tracking Report
	 * 
	 * @param tr Tracking report to modify
	 */
	public void addDefaultDataFields(TrackingReport tr, String proposedType) {
		// Every report starts with ID, BG_TRANS_ID and BG_TIMESTAMP, then gets a set chosen by
		// proposedType, compared ignoring case: "EDI" gives the EDI columns, "HL7" the HL7 set,
		// and anything else, null included, the generic set. The booleans follow the order of the
		// getIsInsert, getIsUpdate and getIsKey arguments in addDefaultEDIDataFields; only
		// BG_TRANS_ID has the first one set.
		TrackingReportField newField = new TrackingReportField("ID", "BIGINT", "20", false, false, false);
		addDefaultDataField(tr, newField);

		newField = new TrackingReportField("BG_TRANS_ID", "BIGINT", "20", true, false, false);
		addDefaultDataField(tr, newField);

		newField = new TrackingReportField("BG_TIMESTAMP", "TIMESTAMP", null, false, false, false);
		addDefaultDataField(tr, newField);

		if ("EDI".equalsIgnoreCase(proposedType)) {
			addDefaultEDIDataFields(tr);
		} else if ("HL7".equalsIgnoreCase(proposedType)) {
			addDefaultHL7DataFields(tr);
		} else {
			addDefaultOtherDataFields(tr);
		}
	}

	/**
	 * Walks TrackingReport.allDefaultEDIColumns, skipping the three base columns
	 * addDefaultDataFields has already added. TRANS_DATE, ACK_DATE and RESOLVED_DATE become
	 * DATETIME and the two comment columns TEXT, all without size; every other column is VARCHAR
	 * of size 200. The flags come from TrackingReport's per-column lookups.
	 */
	private void addDefaultEDIDataFields(TrackingReport tr) {
		for (String name : TrackingReport.allDefaultEDIColumns) {
			String dataType = "VARCHAR";
			String size = "200";

			if ("ID".equals(name) || "BG_TRANS_ID".equals(name) || "BG_TIMESTAMP".equals(name)) {
				continue;
			}

			if ("TRANS_DATE".equals(name) || "ACK_DATE".equals(name) || "RESOLVED_DATE".equals(name)) {
				dataType = "DATETIME";
				size = null;
			} else if ("USER_COMMENT".equals(name) || "RESOLVED_COMMENT".equals(name)) {
				dataType = "TEXT";
				size = null;
			}

			addDefaultDataField(tr, new TrackingReportField(name, dataType, size, TrackingReport.getIsInsert(name),
					TrackingReport.getIsUpdate(name), TrackingReport.getIsKey(name)));
		}
	}

	/**
	 * HL7 reports get only the three resolution columns: a DATETIME date, a VARCHAR(200) resolver
	 * and a TEXT comment, none of them flagged.
	 */
	private void addDefaultHL7DataFields(TrackingReport tr) {
		TrackingReportField newField = new TrackingReportField("RESOLVED_DATE", "DATETIME", null, false, false, false);
		addDefaultDataField(tr, newField);

		newField = new TrackingReportField("RESOLVED_BY", "VARCHAR", "200", false, false, false);
		addDefaultDataField(tr, newField);

		newField = new TrackingReportField("RESOLVED_COMMENT", "TEXT", null, false, false, false);
		addDefaultDataField(tr, newField);
	}

	/**
	 * Adds the same three resolution columns with the same types and flags as the HL7 set.
	 */
	private void addDefaultOtherDataFields(TrackingReport tr) {
		TrackingReportField newField = new TrackingReportField("RESOLVED_DATE", "DATETIME", null, false, false, false);
		addDefaultDataField(tr, newField);

		newField = new TrackingReportField("RESOLVED_BY", "VARCHAR", "200", false, false, false);
		addDefaultDataField(tr, newField);

		newField = new TrackingReportField("RESOLVED_COMMENT", "TEXT", null, false, false, false);
		addDefaultDataField(tr, newField);
	}

	/**
	 * Skips a null field or one without a name; otherwise appends to the report's own field list
	 * without checking for a field of the same name.
	 */
	private void addDefaultDataField(TrackingReport tr, TrackingReportField newField) {
		if (newField != null && newField.getFieldName() != null) {
			tr.getFields().add(newField);
		}
	}

	/**
	 * Deletes one xref row by id on the caller's connection. Only the statement is closed, leaving
	 * the connection open for the rest of processChanges; failures are rethrown wrapped.
	 */
	private void removeField(Connection conn, String fieldId) throws BridgeGateException {
		PreparedStatement pstmt = null;

		try {
			String sql = "DELETE FROM " + TR_TABLE + " WHERE ID=?";
			pstmt = conn.prepareStatement(sql);

			pstmt.setString(1, fieldId);

			pstmt.executeUpdate();
		} catch (Exception e) {
			Log.exception(getClass(), e);
			throw new BridgeGateException("Error saving data field " + fieldId, e);
		} finally {
			DBUtils.closeDBObjects(null, pstmt, null);
		}
	}

	/**
	 * Writes one field's xref row: a null oldField inserts a row for the report's table and
	 * account, otherwise the row with newField's id is updated and its BG_TIMESTAMP set to NOW().
	 * The flags are written as 1 or 0. An SQLException from executing the statement is logged and
	 * swallowed, so callers carry on; errors while building it are rethrown wrapped.
	 */
	private void saveField(Connection conn, TrackingReport tr, TrackingReportField oldField, TrackingReportField newField)
			throws BridgeGateException {
		try {
			BridgegatePersister bridgegatePersister = BridgegatePersister.getInstance();

			StringBuilder sqlSB = null;

			// A missing or non-integral size is stored as 0. An integral string beyond int range
			// makes Integer.valueOf throw, which the outer catch rethrows as BridgeGateException.
			int size = Integer.valueOf(newField.getSize() != null && TextUtil.isIntegralNumeric(newField.getSize())
					? newField.getSize() : "0");

			int isInsert = newField.isInsert() ? 1 : 0;
			int isUpdate = newField.isUpdate() ? 1 : 0;
			int isKey = newField.isKey() ? 1 : 0;

			if (oldField == null) {
				// Insert into datafields
				sqlSB = new StringBuilder("INSERT INTO " + TR_TABLE
						+ " (FIELD_NAME, TABLE_NAME, ACCOUNT_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY) values (");

				// The insert quotes through BridgegatePersister while the update below uses the
				// inherited quote.
				sqlSB.append(bridgegatePersister.quote(newField.getFieldName())).append(", ");
				sqlSB.append(bridgegatePersister.quote(tr.getTableName())).append(", ");
				sqlSB.append(bridgegatePersister.quote(tr.getAccountName())).append(", ");
				sqlSB.append(bridgegatePersister.quote(newField.getDataType())).append(", ");
				sqlSB.append(size).append(", ");
				sqlSB.append(isInsert).append(", ");
				sqlSB.append(isUpdate).append(", ");
				sqlSB.append(isKey).append(")");
			} else {
				// Update datafields
				sqlSB = new StringBuilder("UPDATE " + TR_TABLE + "  SET ");

				sqlSB.append(" FIELD_NAME = " + quote(newField.getFieldName()));
				sqlSB.append(", TABLE_NAME = " + quote(tr.getTableName()));
				sqlSB.append(", ACCOUNT_NAME = " + quote(tr.getAccountName()));
				sqlSB.append(", DATA_TYPE = " + quote(newField.getDataType()));
				sqlSB.append(", SIZE = " + size);
				sqlSB.append(", IS_INSERT = " + isInsert);
				sqlSB.append(", IS_UPDATE = " + isUpdate);
				sqlSB.append(", IS_KEY = " + isKey);
				sqlSB.append(", BG_TIMESTAMP = " + "NOW()");
				// Appended unquoted; on the processChanges path it equals the stored field's id,
				// since that is how the two were matched.
				sqlSB.append(" WHERE ID = " + newField.getId());
			}

			if (sqlSB != null) {
				Log.debug(getClass(), sqlSB.toString());

				try (PreparedStatement stmt = conn.prepareStatement(sqlSB.toString());) {
					stmt.executeUpdate();
				} catch (SQLException sqle) {
					Log.error(SchemaMigratorUtil.class, "saveField() error= " + sqle.getMessage(), sqle);
				}
			}
		} catch (Exception e) {
			Log.exception(getClass(), e);
			throw new BridgeGateException("Error saving data field " + newField, e);
		}

	}

	/**
	 * Saves a tracking report. Will only save the entire tracking report if the
	 * report is a new tracking report (representing a new table). Otherwise - only
	 * the field changes will be saved.
	 * 
	 * @param tr Tracking report to save
	 * @throws BridgeGateException
	 */
	public void saveTrackingReport(TrackingReport tr) throws BridgeGateException {
		// The choice rests on information_schema listing tr.getTableName(); a null table name
		// finds nothing and goes to createTrackingReport, which rejects a name already stored.
		if (trackingReportTableExists(tr, true)) {
			updateTrackingReport(tr);
		} else {
			createTrackingReport(tr);
		}

	}

	/**
	 * Removes a tracking report.
	 * 
	 * @param tr Tracking report to delete
	 */
	public void deleteTrackingReport(TrackingReport tr) throws BridgeGateException {
		// Removes the report's xref rows, matched by account and the generated table name, logs
		// the deletion event, then drops the data table named by tr.getTableName() if it exists.
		// Errors are only logged at debug level, so the caller gets no exception. An account id
		// that does not parse stops everything before the delete.
		try {
			if (tr != null && tr.getAccountName() != null) {
				int accountId = Integer
						.parseInt(AdminPersister.getInstance().getAccountIdForAccountName(tr.getAccountName()));
				String sql = "DELETE FROM " + TR_TABLE + " WHERE ACCOUNT_NAME=? and TABLE_NAME=? ";

				try (Connection conn = DBPool.getConnection();
						PreparedStatement pstmt = conn.prepareStatement(sql);) {
					pstmt.setString(1, tr.getAccountName());
					pstmt.setString(2, TrackingReport.generateTableName(tr));
					pstmt.execute();
				} catch (SQLException sqlex) {
					Log.debug(this.getClass(), "deleteTrackingReport() error deleting xref for table.", sqlex);
				} finally {
					// The event is logged in finally, after the xref delete whether or not it
					// failed.
					logUserEvent(tr.getUserName(), "" + accountId, "TRACKING_REPORT_DELETED_HISTORY_",
							"USER_DELETED_TRACKING_REPORT", tr.getName(), tr.getAccountName());
				}

				// The drop is tried even when the xref delete failed.
				try {
					if (trackingReportTableExists(tr, true)) {
						getBGSQL().dropTable(tr.getTableName());
					}
				} catch (SQLException sqlex) {
					Log.debug(this.getClass(), "deleteTrackingReport() error deleting table.", sqlex);
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), "deleteTrackingReport() error deleting Tracking Report .", ex);
		}
	}

	/**
	 * Removes a tracking report.
	 * 
	 * @param tr Tracking report to delete
	 */
	public String deleteTrackingReport(TrackingReport tr, String user, String account) throws BridgeGateException {
		// Same steps as the single-argument form, but the account and the user named in the event
		// come from the arguments, and the outcome is returned as "success" or "failure". A
		// failure in the xref delete or the drop, or an account id that does not parse, gives
		// "failure"; a null report or account returns "success" without doing anything.
		String retval = "success";
		try {
			if (tr != null && account != null) {
				int accountId = Integer.parseInt(AdminPersister.getInstance().getAccountIdForAccountName(account));
				String sql = "DELETE FROM " + TR_TABLE + " WHERE ACCOUNT_NAME=? and TABLE_NAME=? ";

				try (Connection conn = DBPool.getConnection();
						PreparedStatement pstmt = conn.prepareStatement(sql)) {
					pstmt.setString(1, account);
					pstmt.setString(2, TrackingReport.generateTableName(tr));
					pstmt.execute();
				} catch (SQLException sqlex) {
					Log.debug(this.getClass(), "deleteTrackingReport() error deleting xref for table.", sqlex);
					retval = "failure";
				}

				finally {
					logUserEvent(user, "" + accountId, "TRACKING_REPORT_DELETED_HISTORY_",
							"USER_DELETED_TRACKING_REPORT", tr.getName(), account);
				}

				try {
					if (trackingReportTableExists(tr, true)) {
						getBGSQL().dropTable(tr.getTableName());
					}
				} catch (SQLException sqlex) {
					Log.debug(this.getClass(), "deleteTrackingReport() error deleting table.", sqlex);
					retval = "failure";
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), "deleteTrackingReport() error deleting Tracking Report .", ex);
			retval = "failure";
		}
		return retval;
	}

	/**
	 * Builds an UPDATE, not a DELETE: it writes the report's RESOLVED_ fields that carry values
	 * into the row with the given ID, with RESOLVED_DATE set to now() whatever its value. Fields
	 * go in report order, so RESOLVED_BY then RESOLVED_DATE gives "set RESOLVED_BY = <quoted
	 * value>, RESOLVED_DATE = now() where ID = <quoted id>". If no RESOLVED_ field has a value the
	 * SET list is empty, execution fails, and the error is only logged.
	 */
	public void deleteTrackingReportRecord(TrackingReport tr, String recordId) throws BridgeGateException {
		PreparedStatement stmt = null;
		try {
			// The table name comes from TrackingReport.generateTableName, not from
			// tr.getTableName().
			StringBuffer query = new StringBuffer("update " + TrackingReport.generateTableName(tr) + " set ");
			boolean isFirst = true;
			for (TrackingReportField trf : tr.getFields()) {

				if (trf.getField() != null && trf.getField().getValue() != null
						&& trf.getFieldName().toUpperCase().startsWith("RESOLVED_")) { // only update fields with values

					if (!isFirst) {
						query.append(", ");
					} else {
						isFirst = false;
					}

					if ("RESOLVED_DATE".equalsIgnoreCase(trf.getFieldName())) {
						query.append(trf.getFieldName()).append(" = ").append("now()");
					} else {
						query.append(trf.getFieldName()).append(" = ").append(quote(trf.getField().getValue()));
					}
				}
			}

			query.append(" where ID = ").append(quote(recordId));

			Log.debug(getClass(), "updateTrackingReportItem() sql=" + query.toString());
			try (Connection conn = DBPool.getConnection();) {
				stmt = conn.prepareStatement(query.toString());
				stmt.executeUpdate();
			}

		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
			String errMsg = "Error deleting tracking report record, " + sqlEx.getLocalizedMessage();
			return;
		} finally {
			closeDBObjects(null, stmt, null);
		}
	}

	/**
	 * Has the same body as deleteTrackingReportRecord: stamps the resolution fields of one row,
	 * with RESOLVED_DATE taking the database's current time. Failures are logged and the method
	 * returns normally.
	 */
	public void resolveTrackingReportRecord(TrackingReport tr, String recordId) throws BridgeGateException {
		PreparedStatement stmt = null;
		try {
			StringBuffer query = new StringBuffer("update " + TrackingReport.generateTableName(tr) + " set ");
			boolean isFirst = true;
			for (TrackingReportField trf : tr.getFields()) {

				if (trf.getField() != null && trf.getField().getValue() != null
						&& trf.getFieldName().toUpperCase().startsWith("RESOLVED_")) { // only update fields with values

					if (!isFirst) {
						query.append(", ");
					} else {
						isFirst = false;
					}

					if ("RESOLVED_DATE".equalsIgnoreCase(trf.getFieldName())) {
						query.append(trf.getFieldName()).append(" = ").append("now()");
					} else {
						query.append(trf.getFieldName()).append(" = ").append(quote(trf.getField().getValue()));
					}
				}
			}

			query.append(" where ID = ").append(quote(recordId));

			Log.debug(getClass(), "updateTrackingReportItem() sql=" + query.toString());
			try (Connection conn = DBPool.getConnection();) {
				stmt = conn.prepareStatement(query.toString());
				stmt.executeUpdate();
			}

		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
			String errMsg = "Error deleting tracking report record, " + sqlEx.getLocalizedMessage();
			return;
		} finally {
			closeDBObjects(null, stmt, null);
		}
	}

	/**
	 * Checks information_schema for the column in the current schema; a query error counts as
	 * absent.
	 */
	private boolean tableContainsField(TrackingReport tr, TrackingReportField trf) {
		boolean exists = false;
		try {
			String sql = "SELECT * FROM information_schema.COLUMNS  WHERE table_schema= DATABASE() AND TABLE_NAME=? AND COLUMN_NAME=? LIMIT 1";

			try (Connection conn = DBPool.getConnection();
					PreparedStatement pstmt = conn.prepareStatement(sql);) {

				pstmt.setString(1, tr.getTableName());
				pstmt.setString(2, trf.getFieldName());
				try (ResultSet rs = pstmt.executeQuery();) {
					if (rs.next()) {
						exists = true;
					}
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), "tableContainsField() error checking if Tracking Report column exists in table.",
					ex);
		}

		return exists;
	}

	/**
	 * With useSchemaInfo the current schema is queried for the exact name; otherwise the
	 * lowercased catalog list is searched for the name as given, so a mixed-case name like
	 * "North_Orders" is found only through the schema query. Every caller in this class passes
	 * true. Any error yields false.
	 */
	private boolean trackingReportTableExists(TrackingReport tr, boolean useSchemaInfo) {
		boolean exists = false;
		try {
			if (useSchemaInfo) {
				String sql = "SELECT * FROM information_schema.tables  WHERE table_schema= DATABASE() AND table_name=? LIMIT 1";

				try (Connection conn = DBPool.getConnection();
						PreparedStatement pstmt = conn.prepareStatement(sql);) {

					pstmt.setString(1, tr.getTableName());
					try (ResultSet rs = pstmt.executeQuery();) {
						if (rs.next()) {
							exists = true;
						}
					}
				}
			} else {
				List<String> tables = getLowerCaseTableNames();
				if (tables.contains(tr.getTableName())) {
					exists = true;
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), "trackingReportTableExists() error checking if Tracking Report table exists.",
					ex);
		}

		return exists;
	}

	/**
	 * Saves the tracking report by applying its changes to the stored version, or
	 * creates it if no stored version exists.
	 * 
	 * @param tr Tracking report to save
	 */
	public void updateTrackingReport(TrackingReport tr) {
		// A stored version that getTrackingReportByName cannot see, for instance because its data
		// table is gone from the catalog, sends the report down the create path.
		if (tr != null) {
			TrackingReport oldReport = getTrackingReportByName(tr, tr.getAccountName(), tr.getName());

			if (oldReport != null) {

				processChanges(oldReport, tr);
			} else {

				// Creates the tracking report
				createTrackingReport(tr);
			}
		}
	}

	/**
	 * Saves one record into a report's data table from an outbound workflow step and returns
	 * (success, SQL or message). Test sessions only echo the field assignments. Otherwise the
	 * stored flags are copied onto the fields, the row is looked up by its key fields, and an
	 * UPDATE runs only when the statement type is UPDATE and a row matches; every other case goes
	 * to the insert path. If the report is not found the initial (false, "") comes back.
	 */
	public Tuple2 saveOutboundTrackingReportItem(String accountId, String accountName, TrackingReportFieldList trfList,
			String statementType, String reportName, WFSession wfSession, String wfItemId, boolean isUnique,
			boolean isStatementInsertUpdateOnError) {
		// result of success true/false AND insert sql OR error msg
		Tuple2 result = new Tuple2(Boolean.valueOf(false), "");
		try {
			if (wfSession.isTestWorkflow() || wfSession.isTestDBAccess()) {
				String retMsg = "TESTING";
				StringBuilder sb = new StringBuilder();
				try {
					for (TrackingReportField trf : trfList) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						// The test echo lists each field as name=value, so STATUS=ok and NOTE=x
						// give "TESTING~STATUS=ok, NOTE=x"; a field with no Field object throws,
						// which is logged, and the pairs gathered so far are kept.
						sb.append(trf.getFieldName()).append("=").append(trf.getField().getValue());
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), "saveOutboundTrackingReportItem() error: ", e);
				}

				if (sb.length() > 0) {
					retMsg += ("~" + sb.toString());
				}
				return new Tuple2(Boolean.valueOf(true), retMsg);
			}
			// Whichever of account id and account name is missing is looked up from the other; the
			// name is what the report lookup needs.
			if (accountId == null && accountName != null) {
				accountId = AdminPersister.getInstance().getAccountIdForAccountName(accountName);
			}
			if (accountName == null && accountId != null) {
				accountName = AdminPersister.getAccountNameById(accountId);
			}
			TrackingReport tempTr = new TrackingReport(reportName);
			tempTr.setAccountName(accountName);
			TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

			if (tr != null) {
				try {
					/// make sure attributes are same
					trfList = syncTrackingReportList(accountName, reportName, trfList);

					try (Connection conn = DBPool.getConnection()) {

						/// should see if any entries are already existing or not
						Tuple2 t2 = rowExists(conn, tr, trfList);
						boolean rowExists = Boolean.parseBoolean(String.valueOf(t2.getFirst()));
						boolean isAcked = Boolean.parseBoolean(String.valueOf(t2.getSecond()));
						if ("UPDATE".equalsIgnoreCase(statementType) && rowExists) {// a matching row exists, update it

							// A unique item whose matching row already has an acknowledgement
							// status is left alone but still reported as success.
							if (isUnique && isAcked) {
								result = new Tuple2(Boolean.valueOf(true),
										"Ignore Update if already Acknowledged = true and row Acknowledged , update skipped.");
							} else {
								result = updateTrackingReportItem(conn, tr, trfList, wfSession, result, wfItemId);
							}

						} else {// If a match does not exist (INSERT), a regular INSERT occurs.

							// The insert path runs only when isStatementInsertUpdateOnError is
							// set; otherwise success is returned with a skip note. This applies to
							// INSERT statements too, so statementType "INSERT" with the flag off
							// writes nothing.
							if (!isStatementInsertUpdateOnError) {
								result = new Tuple2(Boolean.valueOf(true),
										"Perform INSERT if UPDATE fails = false  , insert skipped.");
							} else {
								result = insertTrackingReportItem(conn, tr, trfList, wfSession, result, wfItemId);
							}

						}

					}

				} catch (SQLException sqlex) {
					// A failure to get a connection is logged and the result so far is returned.
					Log.debug(this.getClass(), "saveOutboundTrackingReportItem() 1 error: ", sqlex);
				}
			}

		} catch (Exception ex) {
			Log.debug(this.getClass(), " saveOutboundTrackingReportItem() 2 error:", ex);
		}

		return result;
	}

	/**
	 * Same flow as saveOutboundTrackingReportItem, with report name, statement type, uniqueness
	 * and insert-on-miss taken from the TrackingReportItem; the initial result (false, "CALLED")
	 * comes back when the report is not found.
	 */
	public Tuple2 saveTrackingReportItem(String accountName, TrackingReportItem tri, WFSession wfSession,
			String wfItemId, TrackingReportFieldList trfList) {
		// result of success true/false AND insert sql OR error msg
		Tuple2 result = new Tuple2(Boolean.valueOf(false), "CALLED");
		try {

			if (wfSession.isTestWorkflow() || wfSession.isTestDBAccess()) {
				String retMsg = "TESTING";
				StringBuilder sb = new StringBuilder();
				try {
					for (TrackingReportField trf : trfList) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(trf.getFieldName()).append("=").append(trf.getField().getValue());
					}
				} catch (Exception e) {
					Log.debug(this.getClass(), "saveTrackingReportItem() error: ", e);
				}

				if (sb.length() > 0) {
					retMsg += ("~" + sb.toString());
				}
				return new Tuple2(Boolean.valueOf(true), retMsg);
			}

			TrackingReport tempTr = new TrackingReport(tri.getReportName());
			tempTr.setAccountName(accountName);
			TrackingReport tr = getTrackingReportByName(tempTr, accountName, tri.getReportName());

			if (tr != null) {
				try {
					/// make sure attributes are same
					trfList = syncTrackingReportList(accountName, tri.getReportName(), trfList);

					try (Connection conn = DBPool.getConnection()) {

						/// should see if any entries are already existing or not
						Tuple2 t2 = rowExists(conn, tr, trfList);
						boolean rowExists = Boolean.parseBoolean(String.valueOf(t2.getFirst()));
						boolean isAcked = Boolean.parseBoolean(String.valueOf(t2.getSecond()));
						if ("UPDATE".equalsIgnoreCase(tri.getStatementType()) && rowExists) {

							if (tri.isUnique() && isAcked) {
								result = new Tuple2(Boolean.valueOf(true),
										"Ignore Update if already Acknowledged = true and row Acknowledged , update skipped.");
							}

							/// update the entry
							else {
								result = updateTrackingReportItem(conn, tr, trfList, wfSession, result, wfItemId);
							}

						} else {

							if (!tri.isStatementInsertUpdateOnError()) {
								result = new Tuple2(Boolean.valueOf(true),
										"Perform INSERT if UPDATE fails = false  , insert skipped.");
							}

							/// do the insert
							else {
								result = insertTrackingReportItem(conn, tr, trfList, wfSession, result, wfItemId);
							}

						}

					}

				} catch (SQLException sqlex) {
					Log.debug(this.getClass(), "saveTrackingReportItem() 1 error: ", sqlex);
				}
			}

		} catch (Exception ex) {
			Log.debug(this.getClass(), " saveTrackingReportItem() 2 error:", ex);
		}

		return result;
	}

	/// updates the incoming trackingReportFieldList using current DB information
	/// so that keys, isInsert, isUpdate attributes are in sync with DB
	public TrackingReportFieldList syncTrackingReportList(String accountName, String reportName,
			TrackingReportFieldList trfList) {
		// The stored definition is fetched by report name, and each incoming field with a
		// same-named stored field receives that field's id along with its flags, so rowExists and
		// the item writers act on the database's choices rather than the caller's. Field objects
		// are changed in place and the same list is returned; unmatched fields keep their values,
		// and a missing report or an empty list leaves everything as is. Errors are logged at each
		// nesting level.
		try {
			TrackingReport tempTr = new TrackingReport(reportName);
			tempTr.setAccountName(accountName);
			TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

			try {
				if (tr != null && tr.getFields() != null && !tr.getFields().isEmpty() && trfList != null
						&& !trfList.isEmpty()) {

					// An unmodifiable view over the same list: the loop cannot change which fields
					// the list holds, while the field objects inside stay writable.
					List<TrackingReportField> tempTrfList = Collections.unmodifiableList(trfList);

					for (TrackingReportField tempTRF : tempTrfList) {
						try {
							for (TrackingReportField dbTrf : tr.getFields()) {
								try {
									// Names match ignoring case, but the field to change is then
									// fetched by the stored name through trfList.getField; if that
									// returns null nothing is copied.
									if (tempTRF.getFieldName().equalsIgnoreCase(dbTrf.getFieldName())) {
										TrackingReportField trf = trfList.getField(dbTrf.getFieldName());

										if (trf != null) {
											trf.setKey(dbTrf.isKey());
											trf.setUpdate(dbTrf.isUpdate());
											trf.setInsert(dbTrf.isInsert());
											trf.setId(dbTrf.getId());
										}
									}
								} catch (Exception ex) {
									Log.debug(this.getClass(), "syncTrackingReportList() syncing with DB xref 1 error: ",
											ex);
								}
							}
						} catch (Exception ex) {
							Log.debug(this.getClass(), "syncTrackingReportList() syncing with DB xref 2 error: ", ex);
						}
					}
				}
			} catch (Exception ex) {
				Log.debug(this.getClass(), "syncTrackingReportList() syncing with DB xref 3 error: ", ex);
			}

		} catch (Exception ex) {
			Log.debug(this.getClass(), "syncTrackingReportList() syncing with DB xref 3 error: ", ex);
		}
		return trfList;
	}

	/**
	 * Builds and runs an INSERT from fields that have a value, leaving out ID and BG_TIMESTAMP.
	 * Both passes use the same test so the column list and value list line up. A value of "null"
	 * in any case becomes SQL NULL: STATUS=ok and NOTE=NULL give "insert into T (STATUS, NOTE)
	 * VALUES (<quoted ok>, NULL)". Zero rows affected returns false and appends the SQL and any
	 * warnings to the session; an exception keeps the passed-in result and appends the error.
	 */
	public Tuple2 insertTrackingReportItem(Connection conn, TrackingReport tr, TrackingReportFieldList trfList,
			WFSession wfSession, Tuple2 result, String wfItemId) {
		PreparedStatement stmt = null;
		StringBuffer query = new StringBuffer();
		try {

			query = new StringBuffer("insert into " + TrackingReport.generateTableName(tr) + " (");

			boolean isFirst = true;
			for (TrackingReportField trf : trfList) {

				if (trf.getField() != null && trf.getField().getValue() != null
						&& !"ID".equalsIgnoreCase(trf.getFieldName())
						&& !"BG_TIMESTAMP".equalsIgnoreCase(trf.getFieldName())) { // only insert fields with values
					if (!isFirst) {
						query.append(", ");
					} else {
						isFirst = false;
					}

					query.append(trf.getFieldName());
				}
			}

			query.append(") VALUES (");
			isFirst = true;
			for (TrackingReportField trf : trfList) {

				if (trf.getField() != null && trf.getField().getValue() != null
						&& !"ID".equalsIgnoreCase(trf.getFieldName())
						&& !"BG_TIMESTAMP".equalsIgnoreCase(trf.getFieldName())) { // only insert fields with values

					if (!isFirst) {
						query.append(", ");
					} else {
						isFirst = false;
					}

					if ("null".equalsIgnoreCase(trf.getField().getValue())) {
						query.append("NULL");
					} else {
						query.append(quote(trf.getField().getValue()));
					}
				}
			}

			query.append(")");

			Log.debug(this.getClass(), "insertTrackingReportItem() sql=" + query.toString());
			// Test sessions return the SQL prefixed with TESTING~ without executing it.
			if (!wfSession.isTestWorkflow() && !wfSession.isTestDBAccess()) {
				stmt = conn.prepareStatement(query.toString());

				// Retries according to the controller's settings and throws once they run out; the
				// outer catch then records the error on the session.
				int execResult = this.executeUpdateWithRetry(stmt);

				if (execResult > 0) {
					result = new Tuple2(Boolean.valueOf(true), query.toString());
				} else {// log error

					result = new Tuple2(Boolean.valueOf(false), query.toString());

					StringBuilder errSB = new StringBuilder();
					errSB.append("Error inserting tracking report Sql= " + query.toString());
					SQLWarning warning = stmt.getWarnings();
					if (warning != null) {
						while (warning != null) {
							errSB.append("\r\nMessage: " + warning.getMessage());
							errSB.append(" SQLState: " + warning.getSQLState());
							errSB.append(" Vendor error code: ");
							errSB.append(warning.getErrorCode());
							warning = warning.getNextWarning();
						}
					} else {
						errSB.append("\r\nZero rows inserted.");
					}
					wfSession.appendErrorMessage(errSB.toString(), wfItemId);
				}
			} else {// just return success , this is a TEST run
				result = new Tuple2(Boolean.valueOf(true), "TESTING~" + query.toString());
			}
		} catch (Exception sqlEx) {
			Log.error(getClass(), " insertTrackingReportItem() error: " + sqlEx.getMessage(), sqlEx);
			String errMsg = "Error inserting tracking report, Sql= " + query.toString() + " \r\n Exception="
					+ sqlEx.getLocalizedMessage();
			wfSession.appendErrorMessage(errMsg, wfItemId);
		}

		finally {
			closeDBObjects(null, stmt, null);
		}

		return result;
	}

	/**
	 * Builds and runs an UPDATE: the SET list takes fields that have a value, are flagged update
	 * and are not ID or BG_TIMESTAMP, and the WHERE list ANDs every key field that has a value. A
	 * value "null" becomes "= NULL" in SET and "is null" in WHERE. For STATUS (update) = ok and
	 * ORDER_NO (key) = 7 it yields "update T set STATUS = <quoted ok> where ORDER_NO = <quoted
	 * 7>". Results and errors are reported as in insertTrackingReportItem.
	 */
	public Tuple2 updateTrackingReportItem(Connection conn, TrackingReport tr, TrackingReportFieldList trfList,
			WFSession wfSession, Tuple2 result, String wfItemId) {
		PreparedStatement stmt = null;
		StringBuffer query = new StringBuffer();
		try {

			query = new StringBuffer("update " + TrackingReport.generateTableName(tr) + " set ");

			boolean isFirst = true;

			for (TrackingReportField trf : trfList) {

				try {

					// A key field also flagged for update appears in both lists, which sets it to
					// the value it is matched on.
					if (trf.getField() != null && trf.getField().getValue() != null && trf.isUpdate()
							&& !"ID".equalsIgnoreCase(trf.getFieldName())
							&& !"BG_TIMESTAMP".equalsIgnoreCase(trf.getFieldName())) { // only update fields with
																						// values and if able to update
																						// and NOT BG_Timestamp

						if (!isFirst) {
							query.append(", ");
						} else {
							isFirst = false;
						}

						if ("null".equalsIgnoreCase(trf.getField().getValue())) {
							query.append(trf.getFieldName()).append(" = ").append("NULL");
						} else {
							query.append(trf.getFieldName()).append(" = ").append(quote(trf.getField().getValue()));

						}
					}

				} catch (Exception sqlEx) {
					Log.exception(getClass(), sqlEx);
				}
			}

			// Both save methods call this only after rowExists found a row, which requires at
			// least one key field with a value, so the WHERE list is not empty on that path.
			query.append(" where ");
			isFirst = true;

			for (TrackingReportField trf : trfList) {
				if (trf.getField() != null && trf.isKey() && trf.getField().getValue() != null) {

					if (!isFirst) {
						query.append(" and ");
					} else {
						isFirst = false;
					}

					if ("null".equalsIgnoreCase(trf.getField().getValue())) {
						query.append(trf.getFieldName()).append(" is null ");
					} else {
						query.append(trf.getFieldName()).append(" = ").append(quote(trf.getField().getValue()));
					}
				}
			}

			Log.debug(this.getClass(), "updateTrackingReportItem() sql=" + query.toString());

			if (!wfSession.isTestWorkflow() && !wfSession.isTestDBAccess()) {
				stmt = conn.prepareStatement(query.toString());

				int execResult = this.executeUpdateWithRetry(stmt);

				if (execResult > 0) {
					result = new Tuple2(Boolean.valueOf(true), query.toString());
				} else {// log error

					result = new Tuple2(Boolean.valueOf(false), query.toString());

					StringBuilder errSB = new StringBuilder();
					errSB.append("Error updating tracking report Sql= " + query.toString());
					SQLWarning warning = stmt.getWarnings();
					if (warning != null) {
						while (warning != null) {
							errSB.append("\r\nMessage: " + warning.getMessage());
							errSB.append(" SQLState: " + warning.getSQLState());
							errSB.append(" Vendor error code: ");
							errSB.append(warning.getErrorCode());
							warning = warning.getNextWarning();
						}
					} else {
						errSB.append("\r\nZero rows updated.");
					}
					wfSession.appendErrorMessage(errSB.toString(), wfItemId);

				}
			} else {// just return success , this is a TEST run
				result = new Tuple2(Boolean.valueOf(true), "TESTING~" + query.toString());
			}
		} catch (Exception sqlEx) {
			Log.error(getClass(), " updateTrackingReportItem() error: " + sqlEx.getMessage(), sqlEx);
			String errMsg = "Error updating tracking report, Sql= " + query.toString() + " \r\n Exception="
					+ sqlEx.getLocalizedMessage();
			wfSession.appendErrorMessage(errMsg, wfItemId);
		}

		finally {
			closeDBObjects(null, stmt, null);
		}

		return result;
	}

	/**
	 * Returns (row exists, acknowledged). Key fields with a value form an AND match; with none,
	 * (false, false) is returned without a query. A found row counts as acknowledged when it has
	 * an ACK_STATUS column whose value is neither empty nor "null" in any case: "A" is
	 * acknowledged, "" and "NULL" are not, and a table without the column never is. Errors leave
	 * (false, false).
	 */
	public Tuple2 rowExists(Connection conn, TrackingReport tr, TrackingReportFieldList trfList) {
		Tuple2 result = new Tuple2(Boolean.valueOf(false), Boolean.valueOf(false));// rowExists, isAcked
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<TrackingReportField> keyList = Lists.newArrayList();

			for (TrackingReportField trf : trfList) {
				if (trf.getField() != null && trf.isKey() && trf.getField().getValue() != null) {
					keyList.add(trf);
				}
			}

			if (keyList != null && !keyList.isEmpty()) {

				StringBuffer query = new StringBuffer(
						"select * from " + TrackingReport.generateTableName(tr) + " where ");

				boolean isFirst = true;
				for (TrackingReportField trf : keyList) {

					// The same test as the filter above, so every key-list entry passes it.
					if (trf.getField() != null && trf.isKey() && trf.getField().getValue() != null) {

						if (!isFirst) {
							query.append(" and ");
						} else {
							isFirst = false;
						}

						if ("null".equalsIgnoreCase(trf.getField().getValue())) {
							query.append(trf.getFieldName()).append(" is null ");
						} else {
							query.append(trf.getFieldName()).append(" = ").append(quote(trf.getField().getValue()));
						}
					}
				}

				// Only the first matching row is examined.
				stmt = conn.prepareStatement(query.toString());
				Log.debug(this.getClass(), "rowExists() sql=" + query.toString());
				rs = stmt.executeQuery();

				if (rs.next()) {
					boolean rowExists = true;
					boolean isAcked = false;

					try {
						if (hasColumn(rs, "ACK_STATUS")) {
							String ackStatus = rs.getString("ACK_STATUS");

							if (ackStatus != null && !ackStatus.isEmpty() && !"null".equalsIgnoreCase(ackStatus)) {

								isAcked = true;
							} else {
								isAcked = false;
							}
						}
					} catch (Exception ex) {
						Log.exception(getClass(), ex);
					}

					result = new Tuple2(Boolean.valueOf(rowExists), Boolean.valueOf(isAcked));
				}
			}
		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
		}

		finally {
			closeDBObjects(rs, stmt, null);
		}

		return result;
	}

	/**
	 * Matches the name exactly, case included, against the driver's reported column names;
	 * "ack_status" would not match a column reported as ACK_STATUS.
	 */
	public static boolean hasColumn(ResultSet rs, String columnName) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columns = rsmd.getColumnCount();
		for (int x = 1; x <= columns; x++) {
			if (columnName.equals(rsmd.getColumnName(x))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads one record of a tab's report by ID into a copy of the report definition, one field
	 * value per column; the definition is looked up first so column types drive the conversion.
	 * Returns null when the tab lacks an account or report name, the report is not found, or the
	 * ID matches no row. If getFieldByName returns null for a column, the call below throws and
	 * the outer catch logs it, also leaving null.
	 */
	public TrackingReport getTrackingReportsRecordById(TrackingReportTab tab, String rowID) {
		TrackingReport retVal = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String accountName = tab.getAccountName();
			String reportName = tab.getReportName();

			if (accountName != null && !accountName.isEmpty() && reportName != null && !reportName.isEmpty()) {
				TrackingReport tempTr = new TrackingReport(reportName);
				tempTr.setAccountName(accountName);
				TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

				if (tr != null) {

					try (Connection conn = DBPool.getConnection();) {

						StringBuilder query = new StringBuilder("Select * from " + tr.getTableName() + " where ID = ");
						query.append(quote(rowID));

						stmt = conn.prepareStatement(query.toString());
						Log.debug(this.getClass(), "getTrackingReportsRecordById() sql=" + query.toString());
						rs = stmt.executeQuery();

						if (rs.next()) {
							TrackingReport rsTr = new TrackingReport(tr);

							ResultSetMetaData rsmd = rs.getMetaData();
							rsmd.getColumnCount();

							for (int i = 1; i <= rsmd.getColumnCount(); i++) {

								String name = rsmd.getColumnName(i);
								TrackingReportField trf = rsTr.getFieldByName(name);
								// Fields of a fresh copy may carry no Field object yet, so one is
								// created to receive the name and value.
								if (trf.getField() == null) {
									trf.setField(new Field());
								}

								String value = "";
								// Conversions by declared type: ID and BG_TRANS_ID keep SQL NULL
								// as a null value, while other BIGINTs and INTEGERs read NULL as
								// "0" because getLong and getInt return 0; DATETIME is formatted
								// with the field's pattern or yyyy/MM/dd HH:mm:ss and stays ""
								// when NULL; TIMESTAMP and anything else are stringified, so NULL
								// becomes the text "null".
								if ("BIGINT".equalsIgnoreCase(trf.getDataType())) {
									if ("BG_TRANS_ID".equalsIgnoreCase(trf.getFieldName())
											|| "ID".equalsIgnoreCase(trf.getFieldName())) {

										if (rs.getObject(i) == null) {
											value = null;
										} else {
											value = rs.getLong(i) + "";
										}
									} else {
										value = rs.getLong(i) + "";
									}
								} else if ("DATETIME".equalsIgnoreCase(trf.getDataType())) {
									LocalDateTime dateTm = rs.getObject(i, LocalDateTime.class);

									if (dateTm != null) {
										DateTimeFormatter formatter = DateTimeFormatter.ofPattern(
												trf.getField().getPattern() != null ? trf.getField().getPattern()
														: "yyyy/MM/dd HH:mm:ss");
										String formatDateTime = formatter.format(dateTm);
										value = formatDateTime + "";
									}
								} else if ("INTEGER".equalsIgnoreCase(trf.getDataType())) {
									value = rs.getInt(i) + "";
								} else if ("TIMESTAMP".equalsIgnoreCase(trf.getDataType())) {
									value = rs.getTimestamp(i) + "";
								} else {// default is VARCHAR
									value = rs.getString(i) + "";
								}

								Field f = trf.getField();
								f.setName(name);
								f.setValue(value);
							}

							retVal = rsTr;

						}

					}

					catch (SQLException sqlex) {
						Log.debug(this.getClass(), "getTrackingReportsRecordById() error: ", sqlex);
					}

				}
			}
		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
		}

		finally {
			closeDBObjects(rs, stmt, null);
		}

		return retVal;
	}

	/**
	 * Reads the rows of a tab's report for display, newest BG_TIMESTAMP first and capped at the
	 * tab's limit. A start date adds a lower bound and, together with an end date, an upper bound;
	 * an end date alone adds nothing. An advanced filter string is appended as written; otherwise
	 * the basic filter text is parsed into conditions. Each row becomes a copy of the report with
	 * values filled as in getTrackingReportsRecordById and the tab's customization applied.
	 */
	public List<TrackingReport> getTrackingReportsForTab(TrackingReportTab tab) {
		List<TrackingReport> trList = Lists.newArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String accountName = tab.getAccountName();
			String reportName = tab.getReportName();

			if (accountName != null && !accountName.isEmpty() && reportName != null && !reportName.isEmpty()) {
				TrackingReport tempTr = new TrackingReport(reportName);
				tempTr.setAccountName(accountName);
				TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

				if (tr != null) {

					try (Connection conn = DBPool.getConnection();) {

						StringBuilder query = new StringBuilder("Select * from " + tr.getTableName() + " ");

						Date startDate = tab.getStartDate();
						Date endDate = tab.getEndDate();

						boolean hasWhere = false;
						if (startDate != null && endDate != null) {
							hasWhere = true;
							BridgegatePersister bp = BridgegatePersister.getInstance();
							// The bounds are added through BridgegatePersister.addDate with
							// midnight for the start and 23:59:59 for the end; the end test is
							// strictly less than.
							bp.addDate(query, startDate, false, " WHERE BG_TIMESTAMP >= ", " 00:00:00 ");
							bp.addDate(query, endDate, false, " AND BG_TIMESTAMP < ", " 23:59:59 ");
						} else if (startDate != null) {
							hasWhere = true;
							BridgegatePersister bp = BridgegatePersister.getInstance();
							bp.addDate(query, startDate, false, " WHERE BG_TIMESTAMP >= ", " 00:00:00 ");
						}

						// add filters
						if (tab.getAdvFilterStr() != null && !tab.getAdvFilterStr().isEmpty() && tab.isAdvanced()) {

							if (!hasWhere) {
								hasWhere = true;
								query.append(" WHERE ");
							} else {
								query.append(" AND ");
							}

							query.append(tab.getAdvFilterStr()).append(" ");
						} else if (tab.getBasicFilterText() == null || tab.getBasicFilterText().isEmpty()) {
						} else {
							// untokenize gives one map per filter keyed by a string index; a
							// TreeMap orders those keys as strings, so "10" comes before "2" once
							// there are ten or more filters.
							TreeMap<String, Map<String, String>> treeMap = TrackingReportTab
									.untokenize(tab.getBasicFilterText());
							boolean orFound = false;
							for (String keyIdx : treeMap.keySet()) {
								Map<String, String> map = treeMap.get(keyIdx);

								if (((map == null) || map.isEmpty())) {
									continue;
								}

								// Each filter names a column (trfltrby), an operator (trfltrop), a
								// value (trfltrval), a negation flag (trfltrnot) and a connector
								// to the previous filter (trfltrwhr). Filters without a column,
								// with the placeholder "SELECT", or without an operator are
								// skipped.
								String trfltrwhr = map.getOrDefault("trfltrwhr", "");
								String trfltrby = map.getOrDefault("trfltrby", "");

								if (((trfltrby == null) || trfltrby.isEmpty()) || "SELECT".equalsIgnoreCase(trfltrby)) {
									continue;
								}

								String trfltrnot = map.getOrDefault("trfltrnot", "FALSE");
								boolean trfltrnotBol = false;
								if ("TRUE".equalsIgnoreCase(trfltrnot)) {
									trfltrnotBol = true;
								}

								String trfltrop = map.getOrDefault("trfltrop", "");
								String trfltrval = map.getOrDefault("trfltrval", "");

								if (((trfltrop == null) || trfltrop.isEmpty()) || (trfltrval == null)) {
									continue;
								}

								// The first condition of the query opens WHERE and its filter's
								// connector is ignored; after a date bound every filter uses its
								// connector. An OR connector opens a parenthesis closed once at
								// the end, so filters a, b (OR) and c (AND) read "a OR ( b AND c
								// )".
								if (!hasWhere) {
									hasWhere = true;
									query.append(" WHERE ");
								} else {
									if ("OR".equalsIgnoreCase(trfltrwhr.toUpperCase())) {
										orFound = true;
										query.append(" OR ( ");
									} else {
										query.append(" AND ");
									}
								}

								// operators: EQ, GT, LT, CONTAINS, EMPTY
								if ("CONTAINS".equalsIgnoreCase(trfltrop)) {

									// Negated CONTAINS and EQ also match NULL and empty values;
									// negated GT and LT flip to <= and >=. Column names are
									// lowercased, so STATUS EQ ok becomes "status = <quoted ok>".
									if (trfltrnotBol) {
										query.append(" (" + trfltrby.toLowerCase() + " is NULL OR "
												+ trfltrby.toLowerCase() + " = '' OR " + trfltrby.toLowerCase()
												+ " NOT LIKE " + quote("%" + trfltrval + "%") + ") ");
									} else {
										query.append(trfltrby.toLowerCase() + " LIKE " + quote("%" + trfltrval + "%"));
									}

								} else if ("EMPTY".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(" (" + trfltrby.toLowerCase() + " is NOT NULL AND "
												+ trfltrby.toLowerCase() + " != '' ) ");
									} else {
										query.append(" (" + trfltrby.toLowerCase() + " is NULL OR "
												+ trfltrby.toLowerCase() + " = '' )");
									}

								} else if ("EQ".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(" (" + trfltrby.toLowerCase() + " is NULL OR "
												+ trfltrby.toLowerCase() + " = '' OR " + trfltrby.toLowerCase() + " != "
												+ quote(trfltrval) + ") ");
									} else {
										query.append(trfltrby.toLowerCase() + " = " + quote(trfltrval));
									}

								} else if ("GT".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(trfltrby.toLowerCase() + " <= " + quote(trfltrval));
									} else {
										query.append(trfltrby.toLowerCase() + " > " + quote(trfltrval));
									}

								} else if ("LT".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(trfltrby.toLowerCase() + " >= " + quote(trfltrval));
									} else {
										query.append(trfltrby.toLowerCase() + " < " + quote(trfltrval));
									}
								}
							}

							if (orFound) {
								query.append(" )");
							}
						}

						// add limit
						query.append(" ORDER BY BG_TIMESTAMP DESC");

						query.append(" limit " + tab.getLimit());

						stmt = conn.prepareStatement(query.toString());
						Log.debug(this.getClass(), "getTrackingReportsForTab() sql=" + query.toString());
						rs = stmt.executeQuery();

						String name = "";
						String value = "";
						TrackingReportField trf = null;
						LocalDateTime dateTm = null;
						DateTimeFormatter formatter = null;

						// Each row gets its own copy of the report so values set on its fields do
						// not overwrite those of earlier rows.
						while (rs.next()) {
							TrackingReport rsTr = new TrackingReport(tr);

							ResultSetMetaData rsmd = rs.getMetaData();
							rsmd.getColumnCount();

							for (int i = 1; i <= rsmd.getColumnCount(); i++) {

								name = rsmd.getColumnName(i);
								trf = rsTr.getFieldByName(name);
								if (trf.getField() == null) {
									trf.setField(new Field());
								}

								value = "";
								if ("BIGINT".equalsIgnoreCase(trf.getDataType())) {
									if ("BG_TRANS_ID".equalsIgnoreCase(trf.getFieldName())
											|| "ID".equalsIgnoreCase(trf.getFieldName())) {

										if (rs.getObject(i) == null) {
											value = null;
										} else {
											value = rs.getLong(i) + "";
										}
									} else {
										value = rs.getLong(i) + "";
									}
								} else if ("DATETIME".equalsIgnoreCase(trf.getDataType())) {
									dateTm = rs.getObject(i, LocalDateTime.class);

									if (dateTm != null) {
										formatter = DateTimeFormatter.ofPattern(
												trf.getField().getPattern() != null ? trf.getField().getPattern()
														: "yyyy/MM/dd HH:mm:ss");
										value = formatter.format(dateTm) + "";
									}
								} else if ("INTEGER".equalsIgnoreCase(trf.getDataType())) {
									value = rs.getInt(i) + "";
								} else if ("TIMESTAMP".equalsIgnoreCase(trf.getDataType())) {
									value = rs.getTimestamp(i) + "";
								} else {// default is VARCHAR
									value = rs.getString(i) + "";
								}

								Field f = trf.getField();
								f.setName(name);
								f.setValue(value);

							}

							// apply customization
							rsTr.applyCustomization(tab);
							trList.add(rsTr);
						}

					}

					catch (SQLException sqlex) {
						Log.debug(this.getClass(), "getTrackingReports() error: ", sqlex);
					}

				}
			}
		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
		}

		finally {
			closeDBObjects(rs, stmt, null);
		}

		return trList;
	}

	/**
	 * Summarizes a tab's report per TRANS_TYPE and DIRECTION: sums of TRANS_COUNT, ACK_COUNT and
	 * ACK_ACCPT_COUNT cast to unsigned, plus the row count as the file count. Date and filter
	 * clauses are built the same way as in getTrackingReportsForTab; there is no ORDER BY or
	 * limit. A row that fails to convert is logged and skipped.
	 */
	public List<EDITrackingReportSummary> getTrackingReportSummaryForTab(TrackingReportTab tab) {
		List<EDITrackingReportSummary> trSummaryList = org.apache.commons.compress.utils.Lists.newArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String accountName = tab.getAccountName();
			String reportName = tab.getReportName();

			if (accountName != null && !accountName.isEmpty() && reportName != null && !reportName.isEmpty()) {
				TrackingReport tempTr = new TrackingReport(reportName);
				tempTr.setAccountName(accountName);
				TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

				if (tr != null) {

					try (Connection conn = DBPool.getConnection();) {

						StringBuilder query = new StringBuilder(
								"Select TRANS_TYPE, DIRECTION, SUM(CAST(TRANS_COUNT AS UNSIGNED)), SUM(CAST(ACK_COUNT AS UNSIGNED)), SUM(CAST(ACK_ACCPT_COUNT AS UNSIGNED)), COUNT(*) from "
										+ tr.getTableName() + " ");

						Date startDate = tab.getStartDate();
						Date endDate = tab.getEndDate();

						boolean hasWhere = false;
						if (startDate != null && endDate != null) {
							hasWhere = true;
							BridgegatePersister bp = BridgegatePersister.getInstance();
							bp.addDate(query, startDate, false, " WHERE BG_TIMESTAMP >= ", " 00:00:00 ");
							bp.addDate(query, endDate, false, " AND BG_TIMESTAMP < ", " 23:59:59 ");
						} else if (startDate != null) {
							hasWhere = true;
							BridgegatePersister bp = BridgegatePersister.getInstance();
							bp.addDate(query, startDate, false, " WHERE BG_TIMESTAMP >= ", " 00:00:00 ");
						}

						// add filters
						if (tab.getAdvFilterStr() != null && !tab.getAdvFilterStr().isEmpty() && tab.isAdvanced()) {

							if (!hasWhere) {
								hasWhere = true;
								query.append(" WHERE ");
							} else {
								query.append(" AND ");
							}

							query.append(tab.getAdvFilterStr()).append(" ");
						} else if (tab.getBasicFilterText() == null || tab.getBasicFilterText().isEmpty()) {
						} else {
							TreeMap<String, Map<String, String>> treeMap = TrackingReportTab
									.untokenize(tab.getBasicFilterText());
							boolean orFound = false;
							for (String keyIdx : treeMap.keySet()) {
								Map<String, String> map = treeMap.get(keyIdx);

								if (((map == null) || map.isEmpty())) {
									continue;
								}

								String trfltrwhr = map.getOrDefault("trfltrwhr", "");
								String trfltrby = map.getOrDefault("trfltrby", "");

								if (((trfltrby == null) || trfltrby.isEmpty()) || "SELECT".equalsIgnoreCase(trfltrby)) {
									continue;
								}

								String trfltrnot = map.getOrDefault("trfltrnot", "FALSE");
								boolean trfltrnotBol = false;
								if ("TRUE".equalsIgnoreCase(trfltrnot)) {
									trfltrnotBol = true;
								}

								String trfltrop = map.getOrDefault("trfltrop", "");
								String trfltrval = map.getOrDefault("trfltrval", "");

								if (((trfltrop == null) || trfltrop.isEmpty()) || (trfltrval == null)) {
									continue;
								}

								if (!hasWhere) {
									hasWhere = true;
									query.append(" WHERE ");
								} else {
									if ("OR".equalsIgnoreCase(trfltrwhr.toUpperCase())) {
										orFound = true;
										query.append(" OR ( ");
									} else {
										query.append(" AND ");
									}
								}

								// operators: EQ, GT, LT, CONTAINS, EMPTY
								if ("CONTAINS".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(" (" + trfltrby.toLowerCase() + " is NULL OR "
												+ trfltrby.toLowerCase() + " = '' OR " + trfltrby.toLowerCase()
												+ " NOT LIKE " + quote("%" + trfltrval + "%") + ") ");
									} else {
										query.append(trfltrby.toLowerCase() + " LIKE " + quote("%" + trfltrval + "%"));
									}

								} else if ("EMPTY".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(" (" + trfltrby.toLowerCase() + " is NOT NULL AND "
												+ trfltrby.toLowerCase() + " != '' ) ");
									} else {
										query.append(" (" + trfltrby.toLowerCase() + " is NULL OR "
												+ trfltrby.toLowerCase() + " = '' )");
									}

								} else if ("EQ".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(" (" + trfltrby.toLowerCase() + " is NULL OR "
												+ trfltrby.toLowerCase() + " = '' OR " + trfltrby.toLowerCase() + " != "
												+ quote(trfltrval) + ") ");
									} else {
										query.append(trfltrby.toLowerCase() + " = " + quote(trfltrval));
									}

								} else if ("GT".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(trfltrby.toLowerCase() + " <= " + quote(trfltrval));
									} else {
										query.append(trfltrby.toLowerCase() + " > " + quote(trfltrval));
									}

								} else if ("LT".equalsIgnoreCase(trfltrop)) {

									if (trfltrnotBol) {
										query.append(trfltrby.toLowerCase() + " >= " + quote(trfltrval));
									} else {
										query.append(trfltrby.toLowerCase() + " < " + quote(trfltrval));
									}
								}
							}

							if (orFound) {
								query.append(" )");
							}
						}

						query.append(" group by TRANS_TYPE, DIRECTION");

						stmt = conn.prepareStatement(query.toString());
						Log.debug(this.getClass(), "getTrackingReportSummaryForTab() sql=" + query.toString());
						rs = stmt.executeQuery();

						EDITrackingReportSummary trSum = null;
						String transType = "";
						String direction = "";
						int transCount = 0;
						int ackCount = 0;
						int ackAccptCount = 0;
						int rowCount = 0;

						while (rs.next()) {
							try {
								trSum = new EDITrackingReportSummary();

								// A NULL group key becomes the text "null" through string
								// concatenation.
								transType = rs.getString(1) + "";// TRANS_TYPE
								direction = rs.getString(2) + "";// DIRECTION
								// Sums over all-NULL groups read as 0 through getInt, and
								// getIntChecked turns negatives into 0 as well.
								transCount = getIntChecked(
										rs.getInt(3));
								/// SUM(CAST(TRANS_COUNT AS UNSIGNED))
								ackCount = getIntChecked(
										rs.getInt(4));
								/// SUM(CAST(ACK_COUNT AS UNSIGNED))
								ackAccptCount = getIntChecked(
										rs.getInt(5)); /// SUM(CAST(ACK_ACCPT_COUNT AS UNSIGNED))
								rowCount = getIntChecked(
										rs.getInt(6)); // COUNT(*)

								try {
									if (Log.isDebug(getClass())) {
										Log.debug(getClass(),
												"EDITrackingReportSummary -  transType=" + transType + " direction="
														+ direction + " transCount=" + transCount + " ackCount="
														+ ackCount + " ackAccptCount=" + ackAccptCount + " rowCount="
														+ rowCount + " rowCount=" + (transCount - (ackAccptCount)));
									}
								} catch (Exception ex) {
								}

								trSum.setTransType(transType);
								trSum.setDirection(direction);
								trSum.setTransCount(transCount);
								trSum.setFileCount(rowCount);
								trSum.setAckCount(ackCount);
								trSum.setAckAccptCount(ackAccptCount);
								// Rejects are transactions minus accepted acknowledgements,
								// floored at 0: 10 and 7 give 3, while 10 and 12 give 0.
								trSum.setAckReject(this.getIntChecked(
										(transCount - (ackAccptCount))));

								trSummaryList.add(trSum);
							} catch (Exception ex) {
								Log.exception(getClass(), ex);
							}
						}
					}

					catch (SQLException sqlex) {
						Log.debug(this.getClass(), "getTrackingReportSummaryForTab() error: ", sqlex);
					}

				}
			}
		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
		}

		finally {
			closeDBObjects(rs, stmt, null);
		}

		return trSummaryList;
	}

	/**
	 * Returns the value if positive, else 0; -5 and 0 both give 0.
	 */
	private int getIntChecked(int inVal) {
		int retVal = 0;

		try {
			if (inVal > 0) {
				retVal = inVal;
			}
		} catch (Exception sqlEx) {
			Log.exception(getClass(), sqlEx);
		}

		return retVal;
	}

	/// TAB METHODS

	/**
	 * Checks if a tracking report tab exists.
	 * 
	 * @return True if the tab exists. Otherwise, false.
	 */
	private boolean trackingReportTabExists(TrackingReportTab trt) {
		// Looks a tab up by id when it has one, otherwise by name, account and user; with neither
		// key set, or a null tab, it returns false without a query. The user id is parsed as an
		// int, so a non-numeric one throws, is logged, and reads as false.
		boolean exists = false;
		try {
			String sql = null;
			if (trt != null && (trt.getId() != null
					|| (trt.getAccountName() != null && trt.getUserId() != null && trt.getName() != null))) {
				if (trt.getId() != null) {
					sql = "SELECT * FROM " + this.TR_TAB_TABLE + "  WHERE id=? LIMIT 1";
				} else {
					sql = "SELECT * FROM " + this.TR_TAB_TABLE
							+ "  WHERE name=? AND account_name=? AND user_id=? LIMIT 1";
				}
			}

			if (sql != null) {
				try (Connection conn = DBPool.getConnection();
						PreparedStatement pstmt = conn.prepareStatement(sql);) {

					if (trt.getId() != null) {
						pstmt.setString(1, trt.getId());

					} else {
						pstmt.setString(1, trt.getName());
						pstmt.setString(2, trt.getAccountName());
						pstmt.setInt(3, Integer.parseInt(trt.getUserId()));
					}

					try (ResultSet rs = pstmt.executeQuery();) {

						if (rs.next()) {
							exists = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), " trackingReportTabExists() error checking if Tracking Report Tab exists.", ex);
		}

		return exists;
	}

	/**
	 * Saves a tracking report tab, updating it if it already exists and creating
	 * it otherwise.
	 * 
	 * @param trt Tracking report tab to save
	 * @throws BridgeGateException
	 */
	public void saveTrackingReportTab(TrackingReportTab trt) throws BridgeGateException {
		// The existence check picks the path; updateTrackingReportTab looks the tab up again and
		// can still fall back to creating it.
		if (trackingReportTabExists(trt)) {
			updateTrackingReportTab(trt);
		} else {
			createTrackingReportTab(trt);
		}

	}

	/**
	 * Removes a tracking report tab.
	 * 
	 * @param trt Tracking report tab to delete
	 */
	public void deleteTrackingReportTab(TrackingReportTab trt) throws BridgeGateException {
		// Deletes by id only; a tab without an id is ignored, and errors are logged, not thrown.
		try {
			if (trt != null && trt.getId() != null) {

				String sql = "DELETE FROM " + this.TR_TAB_TABLE + " WHERE ID=? ";

				try (Connection conn = DBPool.getConnection();
						PreparedStatement pstmt = conn.prepareStatement(sql);) {

					pstmt.setString(1, trt.getId());
					pstmt.execute();
				} catch (SQLException sqlex) {
					Log.debug(this.getClass(), "deleteTrackingReportTab() error deleting TrackingReportTab 1.", sqlex);
				}
			}
		} catch (Exception ex) {
			Log.debug(this.getClass(), "deleteTrackingReportTab() error deleting TrackingReportTab 2.", ex);
		}
	}

	/**
	 * Query DB and return a user's tracking report tab, looked up by id or by name.
	 * 
	 * @return The tracking report tab, or null if not found
	 */
	public TrackingReportTab getTrackingReportTab(TrackingReportTab trkRptTab, String accountName, String name,
			int userId) {
		// Finds one tab of a user in an account, by the tab's id when trkRptTab carries one,
		// otherwise by name. Rows come newest first and each overwrites the last, so with several
		// matches the oldest is returned. Stored dates are reformatted as yyyy/MM/dd HH:mm:ss,
		// empty when missing; then the column customization is reconciled with the report and the
		// report type set. Null is returned when nothing matches, the account id does not parse,
		// or the query fails.
		TrackingReportTab retVal = null;

		try {
			try {
				getLowerCaseTableNames();

				AdminPersister ap = AdminPersister.getInstance();
				// Parsed only as a gate: an account with no numeric id throws here and the method
				// returns null.
				Integer.parseInt(ap.getAccountIdForAccountName(accountName));

				if (accountName != null && !accountName.isEmpty()) {
					String sql = "SELECT ID, USER_ID, ACCOUNT_NAME, NAME, REPORT_NAME, TABLE_NAME, REFRESH_RATE, QTY, START_DT, END_DT, IS_ADV, ADV_WHERE, BASIC_FILTER, BG_TIMESTAMP, RETAIN, SORTBY, PAGESIZE, CUSTOMIZATION  FROM "
							+ this.TR_TAB_TABLE
							+ " where ACCOUNT_NAME=? and USER_ID=? and NAME=? ORDER BY BG_TIMESTAMP DESC";
					if (trkRptTab != null && trkRptTab.getId() != null) {
						sql = "SELECT ID, USER_ID, ACCOUNT_NAME, NAME, REPORT_NAME, TABLE_NAME, REFRESH_RATE, QTY, START_DT, END_DT, IS_ADV, ADV_WHERE, BASIC_FILTER, BG_TIMESTAMP, RETAIN, SORTBY, PAGESIZE, CUSTOMIZATION  FROM "
								+ this.TR_TAB_TABLE
								+ " where ACCOUNT_NAME=? and USER_ID=? and ID=? ORDER BY BG_TIMESTAMP DESC";
					}

					try (Connection conn = DBPool.getConnection();
							PreparedStatement pstmt = conn.prepareStatement(sql);) {
						pstmt.setString(1, accountName);
						pstmt.setInt(2, userId);

						if (trkRptTab != null && trkRptTab.getId() != null) {
							// The tab id is bound as an int, so a non-numeric id throws and is
							// logged, leaving null.
							pstmt.setInt(3, Integer.parseInt(trkRptTab.getId()));
						} else {
							pstmt.setString(3, name);
						}

						try (ResultSet rs = pstmt.executeQuery();) {

							while (rs.next()) {

								String id = rs.getString(1);
								String userIdStr = rs.getString(2);

								String dbAccountName = rs.getString(3);

								String dbAccountId = "";
								if (dbAccountName != null && !dbAccountName.isEmpty()) {
									Account accnt = ap.getAccountByName(dbAccountName);
									dbAccountId = accnt != null ? accnt.getAccountId() : "";
								}

								String dbName = rs.getString(4);
								String reportName = rs.getString(5);
								String tableName = rs.getString(6);
								String refreshRate = rs.getString(7);
								int qty = rs.getInt(8);
								LocalDateTime startDateTm = rs.getObject(9, LocalDateTime.class);
								LocalDateTime endDateTm = rs.getObject(10, LocalDateTime.class);

								boolean isAdvanced = rs.getBoolean(11);
								String advFilterStr = rs.getString(12);
								String basicFilter = rs.getString(13);
								// A NULL timestamp turns into the text "null".
								String bgTimestamp = rs.getTimestamp(14) + "";

								boolean retain = rs.getBoolean(15);
								String sortby = rs.getString(16);
								int pageSize = rs.getInt(17);
								String customization = rs.getString(18);

								TrackingReportTab trTab = new TrackingReportTab();
								trTab.setId(id);
								trTab.setUserId(userIdStr);
								trTab.setAccountId(dbAccountId);
								trTab.setAccountName(dbAccountName);
								trTab.setName(dbName);
								trTab.setReportName(reportName);
								trTab.setTableName(tableName);
								trTab.setRefreshRate(refreshRate);

								trTab.setLimit(qty);

								String value = "";
								// startDateTime endDateTime
								if (startDateTm != null) {
									DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
									value = formatter.format(startDateTm) + "";
								}
								trTab.setStartDateStr(value);

								if (endDateTm != null) {
									DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
									value = formatter.format(endDateTm) + "";
								} else {
									value = "";
								}
								trTab.setEndDateStr(value);

								trTab.setAdvanced(isAdvanced);
								trTab.setAdvFilterStr(advFilterStr);
								trTab.setBasicFilterText(basicFilter);
								trTab.setBgTimestamp(bgTimestamp);
								trTab.setRetainValues(retain);
								trTab.setSortby(sortby);
								trTab.setPageSize(pageSize);
								trTab.setCustomization(customization);
								trTab = syncTabCustomization(trTab);
								retVal = trTab;
							}
						}
					} catch (Exception e) {
						new BridgeGateException("Error retrieving Tracking Reports", e);
						Log.error(getClass(), e);
					}
				}
			} catch (Exception ex) {
				Log.exception(getClass(), ex);
			}
		} catch (Exception e) {
			new BridgeGateException("Error retrieving Tracking Reports", e);
			Log.error(getClass(), e);
		} finally {
			try {
				// Runs in finally so the type is set whenever a tab was found, even if a later
				// step threw.
				if (retVal != null) {
					retVal.setType(getTabReportType(retVal));
				}
			} catch (Exception e) {
				Log.error(getClass(), e);
			}
		}

		return retVal;
	}

	/**
	 * Takes the type of the report the tab points at; "OTHER" when the tab, account or report name
	 * is missing, the report is not found, or the lookup fails.
	 */
	public String getTabReportType(TrackingReportTab trTab) {
		String type = "OTHER";
		try {
			if (trTab != null) {
				String accountName = trTab.getAccountName();
				String reportName = trTab.getReportName();

				if (accountName != null && !accountName.isEmpty() && reportName != null && !reportName.isEmpty()) {
					TrackingReport tempTr = new TrackingReport(reportName);
					tempTr.setAccountName(accountName);
					TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

					if (tr != null) {
						type = tr.getType();
					}
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), e);
		}

		return type;
	}

	/**
	 * Query DB and return all tracking report tabs of a user.
	 * 
	 * @return List of tracking report tabs
	 */
	public List<TrackingReportTab> getTrackingReportTabsForUser(String accountName, int userId) {
		// Lists every tab of a user in an account, newest BG_TIMESTAMP first, converting each row
		// as getTrackingReportTab does, including type and customization. Unlike that method it
		// does not check that the account id parses. A failing query is logged and the tabs read
		// so far are returned.
		List<TrackingReportTab> retVal = Lists.newArrayList();

		try {
			AdminPersister ap = AdminPersister.getInstance();

			if (accountName != null && !accountName.isEmpty()) {
				String sql = "SELECT ID, USER_ID, ACCOUNT_NAME, NAME, REPORT_NAME, TABLE_NAME, REFRESH_RATE, QTY, START_DT, END_DT, IS_ADV, ADV_WHERE, BASIC_FILTER, BG_TIMESTAMP, RETAIN, SORTBY, PAGESIZE, CUSTOMIZATION  FROM "
						+ this.TR_TAB_TABLE
						+ " where ACCOUNT_NAME=? and USER_ID=? ORDER BY BG_TIMESTAMP DESC";

				try (Connection conn = DBPool.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
					pstmt.setString(1, accountName);
					pstmt.setInt(2, userId);

					try (ResultSet rs = pstmt.executeQuery()) {
						while (rs.next()) {

							String id = rs.getString(1);
							String userIdStr = rs.getString(2);

							String dbAccountName = rs.getString(3);

							String dbAccountId = "";
							if (dbAccountName != null && !dbAccountName.isEmpty()) {
								Account accnt = ap.getAccountByName(dbAccountName);
								dbAccountId = accnt != null ? accnt.getAccountId() : "";
							}

							String dbName = rs.getString(4);
							String reportName = rs.getString(5);
							String tableName = rs.getString(6);
							String refreshRate = rs.getString(7);
							int qty = rs.getInt(8);
							LocalDateTime startDateTm = rs.getObject(9, LocalDateTime.class);
							LocalDateTime endDateTm = rs.getObject(10, LocalDateTime.class);

							boolean isAdvanced = rs.getBoolean(11);
							String advFilterStr = rs.getString(12);
							String basicFilter = rs.getString(13);
							String bgTimestamp = rs.getTimestamp(14) + "";

							boolean retain = rs.getBoolean(15);
							String sortby = rs.getString(16);
							int pageSize = rs.getInt(17);
							String customization = rs.getString(18);

							TrackingReportTab trTab = new TrackingReportTab();
							trTab.setId(id);
							trTab.setUserId(userIdStr);
							trTab.setAccountId(dbAccountId);
							trTab.setAccountName(dbAccountName);
							trTab.setName(dbName);
							trTab.setReportName(reportName);
							trTab.setTableName(tableName);
							trTab.setRefreshRate(refreshRate);
							trTab.setReportName(reportName);
							trTab.getSelectedTrackingReport();
							trTab.setLimit(qty);

							String value = "";
							// startDateTime endDateTime
							if (startDateTm != null) {
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
								value = formatter.format(startDateTm) + "";
							}
							trTab.setStartDateStr(value);

							if (endDateTm != null) {
								DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
								value = formatter.format(endDateTm) + "";
							} else {
								value = "";
							}
							trTab.setEndDateStr(value);

							trTab.setAdvanced(isAdvanced);
							trTab.setAdvFilterStr(advFilterStr);
							trTab.setBasicFilterText(basicFilter);
							trTab.setBgTimestamp(bgTimestamp);
							trTab.setRetainValues(retain);
							trTab.setSortby(sortby);

							try {
								if (trTab != null) {
									trTab.setType(getTabReportType(trTab));
								}
							} catch (Exception e) {
								Log.error(getClass(), e);
							}
							trTab.setPageSize(pageSize);
							trTab.setCustomization(customization);
							trTab = syncTabCustomization(trTab);
							retVal.add(trTab);
						}
					}
				} catch (Exception e) {
					new BridgeGateException("Error retrieving Tracking Reports", e);
					Log.error(getClass(), e);
				}
			}
		} catch (Exception ex) {
			Log.exception(getClass(), ex);
		}

		return retVal;
	}

	/**
	 * Updates the tracking report tab if a stored version exists, otherwise
	 * creates it.
	 * 
	 * @param trt Tracking report tab to save
	 */
	private void updateTrackingReportTab(TrackingReportTab trt) {
		// Parses the user id before the lookup, so a non-numeric id reaches the caller as
		// NumberFormatException. A stored match is overwritten in place; otherwise the tab is
		// created.
		if (trt != null) {
			TrackingReportTab oldTab = getTrackingReportTab(trt, trt.getAccountName(), trt.getName(),
					Integer.parseInt(trt.getUserId()));

			if (oldTab != null) {

				saveUpdatedTrackingReportTab(oldTab, trt);
			} else {
				// Creates the tracking report tab
				createTrackingReportTab(trt);
			}
		}
	}

	/**
	 * Writes the values of an updated tracking report tab to the database.
	 * 
	 * @param oldTab     Stored version of the tab
	 * @param updatedTab Updated version of the tab
	 * @throws BridgeGateException
	 */
	private void saveUpdatedTrackingReportTab(TrackingReportTab oldTab, TrackingReportTab updatedTab)
			throws BridgeGateException {
		// Rewrites every listed column of the tab row with updatedTab's ID. Strings are quoted
		// when present; a null one is concatenated as the word null, which SQL reads as NULL. The
		// table name is regenerated from report and account names and stored back on the tab.
		// Dates are kept only when the retain flag is set and cleared otherwise; booleans go in as
		// true or false. An SQLException from executing is logged, not thrown; other errors are
		// rethrown wrapped.
		if (updatedTab != null) {
			try {
				StringBuilder sqlSB = new StringBuilder("UPDATE " + this.TR_TAB_TABLE + "  SET ");

				sqlSB.append(" USER_ID = " + updatedTab.getUserId());

				String accountName = (updatedTab.getAccountName() != null ? quote(updatedTab.getAccountName()) : null);
				sqlSB.append(", ACCOUNT_NAME = " + accountName);

				String name = (updatedTab.getName() != null ? quote(updatedTab.getName()) : null);
				sqlSB.append(", NAME = " + name);

				String reportName = (updatedTab.getReportName() != null ? quote(updatedTab.getReportName()) : null);
				sqlSB.append(", REPORT_NAME = " + reportName);

				String tableName = null;
				if (updatedTab.getReportName() != null && updatedTab.getAccountName() != null) {
					TrackingReport tr = new TrackingReport(updatedTab.getReportName());
					tr.setAccountName(updatedTab.getAccountName());

					tableName = TrackingReport.generateTableName(tr);
					updatedTab.setTableName(tableName);
				}
				sqlSB.append(", TABLE_NAME = " + (tableName != null ? quote(tableName) : tableName));

				String refreshRate = (updatedTab.getRefreshRate() != null ? quote(updatedTab.getRefreshRate()) : null);
				sqlSB.append(", REFRESH_RATE = " + refreshRate);

				sqlSB.append(", QTY = " + updatedTab.getLimit());

				if (updatedTab.isRetainValues()) {
					String startDateStr = (updatedTab.getStartDateStr() != null ? quote(updatedTab.getStartDateStr())
							: null);
					sqlSB.append(", START_DT = " + startDateStr);

					String endDateStr = (updatedTab.getEndDateStr() != null ? quote(updatedTab.getEndDateStr()) : null);
					sqlSB.append(", END_DT = " + endDateStr);
				} else {
					sqlSB.append(", START_DT = null");
					sqlSB.append(", END_DT = null");
				}
				sqlSB.append(", IS_ADV = " + updatedTab.isAdvanced());

				String advFilterStr = (updatedTab.getAdvFilterStr() != null ? quote(updatedTab.getAdvFilterStr())
						: null);
				sqlSB.append(", ADV_WHERE = " + advFilterStr);

				String basicFilterText = (updatedTab.getBasicFilterText() != null
						? quote(updatedTab.getBasicFilterText()) : null);
				sqlSB.append(", BASIC_FILTER = " + basicFilterText);

				sqlSB.append(", RETAIN = " + updatedTab.isRetainValues());
				String sortby = (updatedTab.getSortby() != null ? quote(updatedTab.getSortby()) : null);
				sqlSB.append(", SORTBY = " + sortby);
				sqlSB.append(", PAGESIZE = " + updatedTab.getPageSize());

				String customization = (updatedTab.getCustomization() != null ? quote(updatedTab.getCustomization())
						: null);
				sqlSB.append(", CUSTOMIZATION = " + customization);

				// The id goes in unquoted; a null id produces "WHERE ID = null", which matches no
				// row.
				sqlSB.append(" WHERE ID = " + updatedTab.getId());

				if (sqlSB != null) {
					Log.debug(this.getClass(), sqlSB.toString());

					try (Connection conn = DBPool.getConnection();
							PreparedStatement stmt2 = conn.prepareStatement(sqlSB.toString());) {
						stmt2.executeUpdate();
					} catch (SQLException sqle) {
						Log.error(SchemaMigratorUtil.class, "saveUpdatedTrackingReportTab() error= " + sqle.getMessage(),
								sqle);
					}
				}

			} catch (Exception e) {
				Log.exception(getClass(), e);
				throw new BridgeGateException("Error saving report Tab " + updatedTab, e);
			}
		}
	}

	/**
	 * Create a tracking report tab in the database that will be used as the layout
	 * for the default tab when reports are being viewed.
	 * 
	 * @param trt Tracking report tab to create
	 * @throws BridgeGateException Upon error creating tracking report tab
	 */

	private void createTrackingReportTab(TrackingReportTab trt) throws BridgeGateException {

		// Inserts a new tab row; account name, tab name and user id are required, otherwise the
		// call only logs. Values follow the column list one to one, fifteen in all, with null
		// strings written as SQL NULL and dates stored only when the retain flag is set. The table
		// name is generated from report and account names and also set on the tab. SORTBY is not
		// written here.
		if (trt != null && trt.getAccountName() != null && trt.getName() != null && trt.getUserId() != null) {
			try (Connection conn = DBPool.getConnection()) {

				try {
					BridgegatePersister bridgegatePersister = BridgegatePersister.getInstance();
					StringBuilder sqlSB = null;

					// Insert into bg_portal_tracking_report_tab
					sqlSB = new StringBuilder("INSERT INTO " + TR_TAB_TABLE
							+ " (USER_ID, ACCOUNT_NAME, NAME, REPORT_NAME, TABLE_NAME, REFRESH_RATE, QTY, START_DT, END_DT, IS_ADV, ADV_WHERE, BASIC_FILTER, RETAIN, PAGESIZE, CUSTOMIZATION) values (");

					sqlSB.append(trt.getUserId()).append(", ");
					sqlSB.append(bridgegatePersister.quote(trt.getAccountName())).append(", ");
					sqlSB.append(bridgegatePersister.quote(trt.getName())).append(", ");

					String reportName = (trt.getReportName() != null ? bridgegatePersister.quote(trt.getReportName())
							: null);
					sqlSB.append(reportName).append(", ");

					String tableName = null;
					if (trt.getReportName() != null && trt.getAccountName() != null) {
						TrackingReport tr = new TrackingReport(trt.getReportName());
						tr.setAccountName(trt.getAccountName());

						tableName = TrackingReport.generateTableName(tr);// generate table name from account AND
																			// report name
						trt.setTableName(tableName);
					}
					sqlSB.append((tableName != null ? bridgegatePersister.quote(tableName) : tableName)).append(", ");

					String refreshRate = (trt.getRefreshRate() != null ? bridgegatePersister.quote(trt.getRefreshRate())
							: null);
					sqlSB.append(refreshRate).append(", ");

					sqlSB.append(trt.getLimit()).append(", ");

					String startDateStr = (trt.getStartDateStr() != null && trt.isRetainValues())
							? bridgegatePersister.quote(trt.getStartDateStr())
							: null;
					String endDateStr = (trt.getEndDateStr() != null && trt.isRetainValues())
							? bridgegatePersister.quote(trt.getEndDateStr())
							: null;

					sqlSB.append(startDateStr).append(", ");
					sqlSB.append(endDateStr).append(", ");
					sqlSB.append(trt.isAdvanced()).append(", ");

					String advFilterStr = (trt.getAdvFilterStr() != null
							? bridgegatePersister.quote(trt.getAdvFilterStr())
							: null);
					sqlSB.append(advFilterStr).append(", ");

					String basicFilterText = (trt.getBasicFilterText() != null
							? bridgegatePersister.quote(trt.getBasicFilterText())
							: null);

					sqlSB.append(basicFilterText).append(", ");
					sqlSB.append(trt.isRetainValues()).append(", ");

					sqlSB.append(trt.getPageSize()).append(", ");

					String customization = (trt.getCustomization() != null ? quote(trt.getCustomization()) : null);
					sqlSB.append(customization).append(")");

					if (sqlSB != null) {
						Log.debug(this.getClass(), sqlSB.toString());

						try (PreparedStatement stmt2 = conn.prepareStatement(sqlSB.toString());) {
							stmt2.executeUpdate();
						} catch (SQLException sqle) {
							Log.error(SchemaMigratorUtil.class, "createTrackingReportTab() error= " + sqle.getMessage(),
									sqle);
						}
					}

				} catch (Exception se) {
					// A failure while building the statement triggers a rollback and is then
					// swallowed; execution errors are logged inside.
					conn.rollback();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.debug(this.getClass(), "createTrackingReportTab() unable to create TrackingReportTab trt=" + trt);
		}
	}

	/**
	 * Records a history event for a report action. The user name is split at '@': the part before
	 * looks up the user, whose id is stored or -999 if not found, and the part after fills the
	 * second placeholder, or "UNKNOWN" when there is none. The four placeholders of the localized
	 * logType text are, in order, the user's name, that suffix, the decoded report name and the
	 * account name. Any failure, such as a null user or report name, is logged and the event
	 * dropped.
	 */
	private void logUserEvent(String userName, String accountId, String eventType, String logType,
			String trackingReportName, String accountName) {
		UserEvent userEvent = new UserEvent();

		try {
			// Report names may arrive URL-encoded: "Daily%20Orders" and "Daily+Orders" both decode
			// to "Daily Orders".
			String trName = URLDecoder.decode(trackingReportName, "UTF-8");
			userEvent.setAccountId(accountId);

			String[] userNameComps = userName.split("@");
			User user = AdminPersister.getInstance().getUserByUserName(userNameComps[0]);

			userEvent.setUserId((user != null && user.getId() != null ? user.getId() : "-999"));
			userEvent.setType(eventType);

			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(logType, LocaleContextHolder.getLocale()));

			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(userNameComps != null && userNameComps.length > 1 ? userNameComps[1] : "UNKNOWN");

			dt.setNextPlaceHolder(trName);
			dt.setNextPlaceHolder(accountName);

			userEvent.setDescription(dt.getText());

			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			Log.error(getClass(), "Error logging Event for Tracking Report", e);
		}
	}

	/**
	 * Reconciles the tab's column layout with the report's current fields and writes it back as
	 * text. Fields missing from the layout are added as shown, ordered by
	 * TrackingReportField.getEdiSortOrder or 999; entries for fields no longer in the report are
	 * dropped. Each entry serializes as name~~show~~order, joined by ~~~, so a new field NOTE with
	 * no sort order becomes "NOTE~~true~~999". If the layout ends up empty the stored text is left
	 * as it was. Errors are logged and the tab returned.
	 */
	public TrackingReportTab syncTabCustomization(TrackingReportTab trTab) {
		try {
			if (trTab != null) {
				String accountName = trTab.getAccountName();
				String reportName = trTab.getReportName();

				if (accountName != null && !accountName.isEmpty() && reportName != null && !reportName.isEmpty()) {
					TrackingReport tempTr = new TrackingReport(reportName);
					tempTr.setAccountName(accountName);
					TrackingReport tr = getTrackingReportByName(tempTr, accountName, reportName);

					if (tr != null) {
						List<TrackingReportField> trfields = tr.getFields();
						// Names are collected once so the removal pass below can test membership;
						// that test compares exactly, case included.
						List<String> names = trfields.stream()
								.map(TrackingReportField::getFieldName)
								.collect(Collectors.toList());

						if (trfields != null) {
							Map<String, Tuple3<String, Boolean, Integer>> mp = trTab.getCustomizationDataMap();
							Map<String, Tuple3<String, Boolean, Integer>> addMap = Maps.newHashMap();

							for (TrackingReportField trf : trfields) {
								try {
									if (!mp.containsKey(trf.getFieldName())) {
										String name = trf.getFieldName();
										Integer order = 999;

										if (name != null && TrackingReportField.getEdiSortOrder().containsKey(name)) {
											order = (Integer) TrackingReportField.getEdiSortOrder().getOrDefault(name,
													999);
										}

										addMap.put(trf.getFieldName(),
												new Tuple3<String, Boolean, Integer>(trf.getFieldName(), Boolean.TRUE,
														order));
									}
								} catch (Exception e) {
									Log.error(getClass(), e);
								}
							}

							mp.putAll(addMap);

							// Keys are copied to a list first so entries can be removed from the
							// map while iterating.
							List<String> mapNames = mp.keySet().stream()
									.collect(Collectors.toList());

							for (String trField : mapNames) {
								try {
									if (!names.contains(trField)) {
										mp.remove(trField);
									}
								} catch (Exception e) {
									Log.error(getClass(), e);
								}
							}

							if (mp != null && !mp.isEmpty()) {
								StringBuilder customization = new StringBuilder();
								try {
									String name = null;
									String show = null;
									String order = null;

									// Entries appear in the map's iteration order; a null entry
									// would fall back to shown and 999 but is skipped because its
									// name is null.
									for (Tuple3<String, Boolean, Integer> t3 : mp.values()) {
										name = (t3 != null ? t3.getFirst() + "" : null);
										show = (t3 != null ? t3.getSecond() + "" : Boolean.TRUE + "");
										order = (t3 != null ? t3.getThird() + "" : "999");

										if (name != null) {
											if (!customization.isEmpty()) {
												customization.append("~~~");
											}

											customization
													.append(name + "~~" + show + "~~" + order);
										}
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								} finally {
									if (customization != null && !customization.isEmpty()) {
										trTab.setCustomization(customization.toString());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.error(getClass(), e);
		}

		return trTab;
	}

	/**
	 * Runs the update up to getTrkRptRetryAttempt() + 1 times, sleeping getTrkRptRetryDelay()
	 * milliseconds after each failure except the last, and returns the affected row count. With a
	 * setting of 2, failures on tries 0 and 1 pause and retry, and a failure on try 2 is logged
	 * and rethrown. Both settings are reread each pass. A negative setting skips the loop and
	 * returns -999 without executing.
	 */
	private int executeUpdateWithRetry(PreparedStatement stmt) throws SQLException {
		int retryCount = 0;
		int execResult = -999;
		while (retryCount <= BridgeGateController.getInstance().getTrkRptRetryAttempt()) {
			try {
				// returns the number of rows affected
				execResult = stmt.executeUpdate();
				return execResult;
			} catch (SQLException sqle) {
				if (retryCount == BridgeGateController.getInstance().getTrkRptRetryAttempt()) {
					Log.error(getClass(), " executeUpdateWithRetry() error: " + sqle.getMessage(), sqle);

					throw sqle;
				}
			}

			try {
				if (Log.isDebug(getClass())) {
					Log.debug(getClass(), " executeUpdateWithRetry() retry=" + retryCount + " pausing="
							+ BridgeGateController.getInstance().getTrkRptRetryDelay() + "ms");
				}
				// An interrupted or failed sleep is logged and the retry goes ahead anyway.
				Thread.sleep(BridgeGateController.getInstance().getTrkRptRetryDelay());
			} catch (Exception ex) {
				Log.debug(TrackingReportsPersister.class, () -> "TrackingReportsPersister.executeUpdateWithRetry() error:", ex);
			}
			retryCount++;
		}

		return execResult;
	}

	/**
	 * Returns every xref row for the table generated from trkRpt as a map of Name, TableName,
	 * AccountName and FieldNames, without statement-type filtering, catalog check or removal of
	 * repeated field names. With no rows it returns an empty map, unlike the filtered form, which
	 * returns null. Errors are logged and whatever was read is returned.
	 */
	public HashMap<String, Object> getTrackingReportByName(TrackingReport trkRpt, String accountName) {
		ArrayList FieldNames = new ArrayList();
		HashMap trDetails = new HashMap();
		try {
			try {
				getLowerCaseTableNames();

				if (accountName != null && !accountName.isEmpty()) {
					String sql = "SELECT ID, FIELD_NAME, TABLE_NAME, DATA_TYPE, SIZE, IS_INSERT, IS_UPDATE, IS_KEY  FROM "
							+ TR_TABLE + " where ACCOUNT_NAME=? and TABLE_NAME=? ORDER BY ACCOUNT_NAME ASC";

					try (Connection conn = DBPool.getConnection();
							PreparedStatement pstmt = conn.prepareStatement(sql);) {
						pstmt.setString(1, accountName);
						pstmt.setString(2, TrackingReport.generateTableName(trkRpt));

						try (ResultSet rs = pstmt.executeQuery();) {

							while (rs.next()) {

								String id = rs.getString(1);
								String fname = rs.getString(2);
								String table = rs.getString(3);
								String dataType = rs.getString(4);
								String size = rs.getString(5);

								boolean isInsert = rs.getBoolean(6);
								boolean isUpdate = rs.getBoolean(7);
								boolean isKey = rs.getBoolean(8);

								// The report-level keys are rewritten on every row with the same
								// values; FieldNames is put once per row but is the same list each
								// time.
								trDetails.put("Name", TrackingReport.getNameFromTable(table, accountName));
								trDetails.put("TableName", table);
								trDetails.put("AccountName", accountName);
								HashMap fieldDetails = new HashMap();
								fieldDetails.put("Field_Name", rs.getString("FIELD_NAME"));
								fieldDetails.put("Size", rs.getString("SIZE"));
								fieldDetails.put("Is_Insert", Boolean.valueOf(rs.getBoolean("IS_INSERT")).toString());

								fieldDetails.put("Is_Update", Boolean.valueOf(rs.getBoolean("IS_UPDATE")).toString());
								fieldDetails.put("Is_Key", Boolean.valueOf(rs.getBoolean("IS_KEY")).toString());
								fieldDetails.put("Data_Type", rs.getString("DATA_TYPE"));
								FieldNames.add(fieldDetails);
								trDetails.put("FieldNames", FieldNames);
							}
						}
					} catch (Exception e) {
						new BridgeGateException("Error retrieving Tracking Reports", e);
						Log.error(getClass(), e);
					}
				}
			} catch (Exception ex) {
				Log.exception(getClass(), ex);
			}
		} catch (Exception e) {
			new BridgeGateException("Error retrieving Tracking Reports", e);
			Log.error(getClass(), e);
		}
		return trDetails;
	}
}
