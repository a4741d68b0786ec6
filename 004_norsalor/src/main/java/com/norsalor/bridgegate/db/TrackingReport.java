/*
 * Holds one tracking report definition: its name, account, user, type and a list of
 * TrackingReportField column definitions. It converts that definition to and from a text form,
 * builds it from an API request map, and derives its database table name. getFields lazily creates
 * the shared field list and sorts it in place on each call, so every lookup sees and reorders that
 * same list. Static helpers build the default EDI columns, taking each one's data type, size and
 * insert/update/key flags from fixed column lists. Customization replaces the field list with a
 * clone whose entries carry sort order and visibility.
 */
package com.norsalor.bridgegate.db;

import com.google.common.collect.Lists;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.data.Tuple3;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.text.Collator;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class TrackingReport implements Serializable {
	/**
	 * Stays null for a report that is not yet stored; parse turns the literal text "null" back
	 * into null.
	 */
	private String id = null;
	private String type;
	private String name;
	private String tableName;
	private String accountName;
	/**
	 * Created lazily by getFields and replaced as a whole by applyCustomization; read it through
	 * getFields rather than directly.
	 */
	private ArrayList<TrackingReportField> properties;
	/**
	 * Example: account "North Region" and report "Orders" give the table name
	 * "bg_trkrpt_north_region_orders" (see generateTableName).
	 */
	public final static String tablePrefix = "bg_trkrpt_";
	public final static String defaultEDIName = "editracking";
	private String userName;
	public TrackingReport() {
	}

	public TrackingReport(String name) {
		this.name = name;
	}
	
	/**
	 * Copies each non-null string and deep-copies each field through the TrackingReportField copy
	 * constructor. userName is not carried over, so the copy's user name is null.
	 */
	public TrackingReport(TrackingReport copyFrom) {
		if(copyFrom.getName() != null) {
			this.name = new String(copyFrom.getName());
		}
		if(copyFrom.getAccountName() != null) {
			this.accountName = new String(copyFrom.getAccountName());
		}
		if(copyFrom.getId() != null) {
			this.id = new String(copyFrom.getId());
		}
		if(copyFrom.getType() != null) {
			this.type = new String(copyFrom.getType());
		}
		if(copyFrom.getTableName() != null) {
			this.tableName = new String(copyFrom.getTableName());
		}
		// Reading copyFrom.getFields() also creates or re-sorts the source's list, so the copy
		// receives the fields in sorted order.
		Iterator<TrackingReportField> i = copyFrom.getFields().iterator();
		while(i.hasNext()) {
			TrackingReportField origField = (TrackingReportField)i.next();
			this.getFields().add(new TrackingReportField(origField));
		}
		
	}
	
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Duplicates are detected by field id, not by name. A null field, or a field with a null id,
	 * is silently ignored.
	 */
	public void addFieldIfNotExists(TrackingReportField trf) {
		if (trf != null && trf.getId() != null) {
			boolean addField = true;
			for (TrackingReportField f : getFields()) {
				if (trf.getId().equals(f.getId())) {
					addField = false;
					break;
				}
			}
			if (addField) {
				getFields().add(trf);
			}
		}
	}

	public ArrayList<TrackingReportField> getProperties() {
		return getFields();
	}

	public ArrayList<TrackingReportField> getFields() {
		return getFields(false);
	}
	
	/**
	 * The first call only creates an empty list. Later calls sort the stored list in place. With
	 * hideReserved, ID and BG_TIMESTAMP are removed from the stored list itself, so they stay gone
	 * for all later callers, not just this one.
	 */
	public ArrayList<TrackingReportField> getFields(boolean hideReserved) {
		if (properties == null) {
			properties = new ArrayList<TrackingReportField>();
		}
		else {
			if(hideReserved) {
				properties.removeIf(trField -> trField.getFieldName().equals("ID") || trField.getFieldName().equals("BG_TIMESTAMP"));
			}
			Collections.sort(properties, new TrackingReportField.CASE_INSENSITIVE_COMPARE());
		}
		return properties;
	}

	/**
	 * Sets the value on the first field whose name matches. If none matches, it builds a field
	 * with the default EDI settings for that name. Example: updateField("ACK_STATUS", "ok") on a
	 * report without that column adds a VARCHAR field of size "200" with insert and update true
	 * and key false.
	 */
	public void updateField(String name, String value) {
		if (name != null) {
			Iterator<TrackingReportField> fieldIterator = getFields().iterator();
			boolean found = false;
			while (!found && fieldIterator.hasNext()) {
				TrackingReportField field = fieldIterator.next();
				if (name.equals(field.getFieldName())) {
					field.getField().setValue(value);
					found = true;
				}
			}
			if (!found) {
				TrackingReportField newField = new TrackingReportField(name, getDataTypeForCol(name),
						getSizeForCol(name), getIsInsert(name), getIsUpdate(name), getIsKey(name));

				// The six-argument constructor may leave the inner Field unset, so one is created
				// before the value is stored.
				if (newField.getField() == null) {
					newField.setField(new Field());
				}
				newField.getField().setValue(value);
				// Goes through addDefaultDataField so that a sized type with no numeric size gets
				// a default size before it is added.
				addDefaultDataField(this, newField);
			}
		}
	}

	/**
	 * Returns the first field with this exact name in the current sort order, or null when the
	 * name is null or absent.
	 */
	public TrackingReportField getFieldByName(String name) {
		TrackingReportField retField = null;
		if (name != null) {
			Iterator<TrackingReportField> fieldIterator = getFields().iterator();
			boolean found = false;
			while (!found && fieldIterator.hasNext()) {
				TrackingReportField field = fieldIterator.next();
				if (name.equals(field.getFieldName())) {
					found = true;
					retField = field;
				}
			}
		}
		return retField;
	}
	/**
	 * Same search as getFieldByName but matches on id.
	 */
	public TrackingReportField getFieldByID(String id) {
		TrackingReportField retField = null;
		if (id != null) {
			Iterator<TrackingReportField> fieldIterator = getFields().iterator();
			boolean found = false;
			while (!found && fieldIterator.hasNext()) {
				TrackingReportField field = fieldIterator.next();
				if (id.equals(field.getId())) {
					found = true;
					retField = field;
				}
			}
		}
		return retField;
	}
	

	
	
	/**
	 * The stored name is kept only if it is non-empty and contains the report name; otherwise a
	 * fresh name is generated. Example: stored "bg_trkrpt_x_old" with name "new" yields
	 * "bg_trkrpt_x_new". If generation gives "" (name or account missing), the stored value,
	 * possibly null, is returned.
	 */
	public String getTableName() {
		String retVal = tableName;
		
		if (this.tableName == null || this.tableName.isEmpty() || !this.tableName.contains(this.getName())) {
			String generatedTableName = generateTableName(this);
			if (generatedTableName != null && !generatedTableName.isEmpty()) {
				retVal = generatedTableName;
			}
		}
		return retVal;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getAccountName() {
		return this.accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Reads the format written by toString. The first record holds id, type, account, user, name
	 * and the field count; each of the next count records holds seven values. A missing record or
	 * value becomes a ParseException at offset 0. Records beyond the count are ignored, and the
	 * table name is derived rather than read.
	 */
	public static TrackingReport parse(String in) throws ParseException {
		TrackingReport tr = new TrackingReport();
		// Records are separated by '|', values within a record by the unit separator.
		StringTokenizer recordTokenizer = new StringTokenizer(in, "|");
		if (recordTokenizer.hasMoreTokens()) {
			try {
				String firstRecord = recordTokenizer.nextToken();
				StringTokenizer fieldTokenizer = new StringTokenizer(firstRecord, "\u001F");

				tr.setId(fieldTokenizer.nextToken());

				// toString writes a null id as the text "null"; this restores it.
				if (tr.getId().equals("null")) {
					tr.setId(null);
				}
				tr.setType(fieldTokenizer.nextToken());
				tr.setAccountName(fieldTokenizer.nextToken());
				tr.setUserName(fieldTokenizer.nextToken());
				tr.setName(fieldTokenizer.nextToken());
				tr.setTableName(generateTableName(tr));
				// A non-numeric count throws NumberFormatException, which is not converted to
				// ParseException.
				int numFields = Integer.parseInt(fieldTokenizer.nextToken());
				for (int i = 0; i < numFields; i++) {
					String fieldRecord = recordTokenizer.nextToken();
					TrackingReportField field = new TrackingReportField();
					fieldTokenizer = new StringTokenizer(fieldRecord, "\u001F");
					field.setId(fieldTokenizer.nextToken());
					field.setFieldName(fieldTokenizer.nextToken());
					field.setDataType(fieldTokenizer.nextToken());
					field.setSize(fieldTokenizer.nextToken());
					field.setInsert(Boolean.parseBoolean(fieldTokenizer.nextToken()));
					field.setUpdate(Boolean.parseBoolean(fieldTokenizer.nextToken()));
					field.setKey(Boolean.parseBoolean(fieldTokenizer.nextToken()));
					tr.getFields().add(field);
				}
			} catch (NoSuchElementException e) {
				throw new ParseException(in, 0);
			}
		} else {
			throw new ParseException(in, 0);
		}
		return tr;
	}

	/**
	 * Parses a tracking report from API request data.
	 */
	public static TrackingReport apiRequestParser(Map requestData, boolean update) throws ParseException {
		// Expects "fields" to be a list of string maps with the keys name, id, data_type, size,
		// set_insert, set_update and set_key. A missing "type" fails with NullPointerException at
		// toUpperCase.
		TrackingReport tr = new TrackingReport();
		ArrayList fieldArray = (ArrayList) requestData.get("fields");

		try {
			tr.setType(((String) requestData.get("type")).toUpperCase());
			tr.setAccountName((String) requestData.get("account_name"));
			tr.setUserName((String) requestData.get("user_name"));

			tr.setName((String) requestData.get("report_name"));
			tr.setTableName(generateTableName(tr));

			Iterator fieldArrayItr = fieldArray.iterator();
			while (fieldArrayItr.hasNext()) {
				Object fields = fieldArrayItr.next();
				HashMap<String, String> fieldMap = (HashMap<String, String>) fields;
				TrackingReportField field = new TrackingReportField();
				
				// for getting back existing id for the existing fields based on
				// name match for edit call
                TrackingReportField retField = null;
                // On an update, the stored report with the same account and name is loaded once
                // per incoming field. Its field id is reused when the names match, so edited
                // columns keep their ids; otherwise the id from the request is used.
                if (update) {
                    TrackingReport oldReport = TrackingReportsPersister.getInstance().getTrackingReportByName(tr, tr.getAccountName(), tr.getName());

                    if (oldReport != null) {
                        retField = oldReport.getFieldByName(fieldMap.get("name"));
                    }
                }
                
                if (retField != null) {
                    field.setId(retField.getId());
                } else {
                    field.setId(fieldMap.get("id"));
                }

                field.setFieldName(fieldMap.get("name"));
				field.setDataType(fieldMap.get("data_type"));
				field.setSize(fieldMap.get("size"));
				// Boolean.parseBoolean treats a missing flag or any text other than "true"
				// (case-insensitive) as false.
				field.setInsert(Boolean.parseBoolean(fieldMap.get("set_insert")));
				field.setUpdate(Boolean.parseBoolean(fieldMap.get("set_update")));
				field.setKey(Boolean.parseBoolean(fieldMap.get("set_key")));
				tr.getFields().add(field);
			}
		} catch (NoSuchElementException e) {
			// Only NoSuchElementException is converted; cast failures on the request map propagate
			// unchanged.
			throw new ParseException(e.toString(), 0);
		}
		return tr;
	}

	/**
	 * Writes the header values separated by the unit separator and ending in the field count plus
	 * "|", then one seven-value record per field, each ending in "|". Example: a report with two
	 * fields gives a header ending "2|" followed by two records. Null values appear as "null".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		TrackingReportField f;

		sb.append(this.id).append("\u001F");
		sb.append(this.type).append("\u001F");
		sb.append(this.accountName).append("\u001F");
		sb.append(this.userName).append("\u001F");
		sb.append(this.name).append("\u001F");
		sb.append(this.getFields().size()).append("|");
		Iterator<TrackingReportField> it = getFields().iterator();
		while (it.hasNext()) {
			f = it.next();
			sb.append(f.getId()).append("\u001F");
			sb.append(f.getFieldName()).append("\u001F");
			sb.append(f.getDataType()).append("\u001F");
			sb.append(f.getSize()).append("\u001F");
			sb.append(f.isInsert()).append("\u001F");
			sb.append(f.isUpdate()).append("\u001F");
			sb.append(f.isKey());
			sb.append("|");
		}
		return sb.toString();
	}

	/**
	 * Strips the prefix and account part. Example: "bg_trkrpt_north_region_orders" with account
	 * "North Region" gives "orders". On any exception (for example a null account), the stack
	 * trace is printed and the table name is returned unchanged.
	 */
	public static String getNameFromTable(String tableName, String accountname) {

		String trackingReportName = tableName;
		try {
			if (tableName != null && !tableName.isEmpty()) {
				String accountNameTableName = accountname.replaceAll(" ", "_").toLowerCase();
				String preTrTableName =tablePrefix + accountNameTableName + "_";
				trackingReportName = tableName.substring(tableName.indexOf(preTrTableName) + preTrTableName.length());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return trackingReportName;

	}

	/**
	 * Returns "" unless both name and account are non-empty. The whole result is lowercased, so
	 * the report name's case is folded as well.
	 */
	public static String generateTableName(TrackingReport tr) {
		String generatedTableName = "";
		try {
			if (tr.getName() != null && !tr.getName().isEmpty() && tr.getAccountName() != null
					&& !tr.getAccountName().isEmpty()) {
				String accountNameTableName = tr.getAccountName().replaceAll(" ", "_").toLowerCase();
				generatedTableName =tablePrefix + accountNameTableName + "_" + tr.getName();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return generatedTableName.toLowerCase();

	}

	public boolean isEDI() {
		boolean isEDI = false;
		try {
			// getType may infer and store "EDI" from the fields on this call.
			if ("EDI".equalsIgnoreCase(this.getType())) {
				isEDI = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isEDI;
	}

	/**
	 * False when there are no fields, when a VARCHAR, BIGINT or INTEGER field lacks an integral
	 * size, or when any other field has no data type. Once false, the flag stays false for the
	 * rest of the loop. An exception is printed and whatever result was reached so far is
	 * returned.
	 */
	public boolean isValid() {
		boolean isValid = true;
		try {
			if (this.getFields() == null || this.getFields().isEmpty()) {
				isValid = false;
			} else {
				for (TrackingReportField trf : this.getFields()) {
					if (trf != null
							&& ("VARCHAR".equalsIgnoreCase(trf.getDataType()) || "BIGINT".equalsIgnoreCase(trf.getDataType()) || "INTEGER".equalsIgnoreCase(trf.getDataType()))) {

						if (trf.getSize() == null || trf.getSize().isEmpty() || !TextUtil.isIntegralNumeric(trf.getSize())) {
							isValid = false;
						}
					} else if (trf.getDataType() == null || trf.getDataType().isEmpty()) {
						isValid = false;
					}

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return isValid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Orders reports by name with the default-locale Collator, created anew for each comparison.
	 */
	public static class CASE_INSENSITIVE_COMPARE implements Comparator<TrackingReport> {
		public int compare(TrackingReport a, TrackingReport b) {
			Collator c = Collator.getInstance();
			return c.compare(a.getName(), b.getName());
		}
	}

	private final static long serialVersionUID = -3862515538799147751L;

	/**
	 * Fields without a name are dropped. For VARCHAR, INTEGER or BIGINT with a missing or
	 * non-numeric size, the size defaults to "200", "11" or "20" respectively. Example: an INTEGER
	 * field with size null is stored with size "11". Other types are added unchanged.
	 */
	private static void addDefaultDataField(TrackingReport tr, TrackingReportField newField) {
		if (newField != null && newField.getFieldName() != null) {
			if ("VARCHAR".equalsIgnoreCase(newField.getDataType()) || "INTEGER".equalsIgnoreCase(newField.getDataType())
					|| "BIGINT".equalsIgnoreCase(newField.getDataType())) {

				String sizeStr = newField.getSize();
				if(sizeStr == null || !TextUtil.isIntegralNumeric(sizeStr)) {
					sizeStr = "200";	
					if("INTEGER".equalsIgnoreCase(newField.getDataType())) {
						sizeStr = "11";
					}
					if("BIGINT".equalsIgnoreCase(newField.getDataType())) {
						sizeStr = "20";
					}
				}
				
				newField.setSize(sizeStr);

			}
			tr.getFields().add(newField);
		}

	}

	/**
	 * Lists every column that addDefaultEDIDataFields creates. The three lists below choose which
	 * of these get the insert, key and update flags.
	 */
	public static String[] allDefaultEDIColumns = new String[] {
			"ID", "BG_TIMESTAMP", "BG_TRANS_ID", "ACK_ACCPT_COUNT", "ACK_BG_ID", "ACK_COUNT", "ACK_DATE",
			"ACK_FILE_NAME", "ACK_ISA_CNTRL_NUM", "ACK_STATUS", "DIRECTION", "FILE_NAME", "GS_CNTRL_NUM",
			"GS_RECEIVER_CODE", "GS_SENDER_CODE", "ISA_CNTRL_NUM", "ISA_RECEIVER_ID", "ISA_SENDER_ID", "RESOLVED_BY",
			"RESOLVED_COMMENT", "RESOLVED_DATE", "TRANS_COUNT", "TRANS_DATE", "TRANS_TYPE", "USER_COMMENT",
			"VENDOR_NAME"

	};

	/**
	 * Membership in these lists is checked with contains, so matching is case-sensitive, unlike
	 * the equalsIgnoreCase checks in getDataTypeForCol and getSizeForCol.
	 */
	public static List<String> insertColumns = Lists.newArrayList("ID", "BG_TRANS_ID", "TRANS_DATE", "ISA_SENDER_ID",
			"ISA_RECEIVER_ID", "ISA_CNTRL_NUM", "GS_SENDER_CODE", "GS_RECEIVER_CODE", "GS_CNTRL_NUM", "TRANS_TYPE",
			"TRANS_COUNT", "DIRECTION", "BG_TIMESTAMP", "ACK_BG_ID", "ACK_ISA_CNTRL_NUM", "ACK_STATUS", "ACK_DATE",
			"ACK_COUNT", "ACK_ACCPT_COUNT");

	public static List<String> keyColumns = Lists.newArrayList("ISA_SENDER_ID", "DIRECTION", "GS_RECEIVER_CODE",
			"GS_SENDER_CODE", "GS_CNTRL_NUM", "ISA_RECEIVER_ID", "TRANS_TYPE");

	public static List<String> updateColumns = Lists.newArrayList("ACK_BG_ID", "ACK_ISA_CNTRL_NUM", "ACK_STATUS",
			"ACK_DATE", "ACK_COUNT", "ACK_ACCPT_COUNT");

	/**
	 * Adds every default column without checking for existing names, so a second call on the same
	 * report adds each column again.
	 */
	public static TrackingReport addDefaultEDIDataFields(TrackingReport tr) {

		for (String columnName : allDefaultEDIColumns) {

			TrackingReportField newField = new TrackingReportField(columnName, getDataTypeForCol(columnName),
					getSizeForCol(columnName), getIsInsert(columnName), getIsUpdate(columnName), getIsKey(columnName));

			addDefaultDataField(tr, newField);

		}
		return tr;
	}

	/**
	 * The three date columns map to DATETIME and the two comment columns map to TEXT; every other
	 * name, including unknown ones, maps to VARCHAR.
	 */
	public static String getDataTypeForCol(String columnName) {
		String dataType = "VARCHAR";
		if ("TRANS_DATE".equalsIgnoreCase(columnName) || "RESOLVED_DATE".equalsIgnoreCase(columnName) || "ACK_DATE".equalsIgnoreCase(columnName)) {
			dataType = "DATETIME";
		} else if ("USER_COMMENT".equalsIgnoreCase(columnName) || "RESOLVED_COMMENT".equalsIgnoreCase(columnName) ) {
			dataType = "TEXT";
		}
		return dataType;
	}

	public static TrackingReportField getDefaultDataFieldForColumn(String columnName) {
		return new TrackingReportField(columnName, getDataTypeForCol(columnName), getSizeForCol(columnName),
				getIsInsert(columnName), getIsUpdate(columnName), getIsKey(columnName));
	}

	/**
	 * Returns null exactly for the DATETIME and TEXT columns; addDefaultDataField leaves those
	 * null sizes alone because it only fills sizes for VARCHAR, INTEGER and BIGINT.
	 */
	public static String getSizeForCol(String columnName) {
		String sizeStr = "200";
		if ("TRANS_DATE".equalsIgnoreCase(columnName) || "RESOLVED_DATE".equalsIgnoreCase(columnName) || "ACK_DATE".equalsIgnoreCase(columnName)) {
			sizeStr = null;
		} else if ("USER_COMMENT".equalsIgnoreCase(columnName) || "RESOLVED_COMMENT".equalsIgnoreCase(columnName) ) {
			sizeStr = null;
		}
		return sizeStr;
	}

	
	public static boolean getIsInsert(String columnName) {
		boolean retVal = false;
		try {
			if (insertColumns.contains(columnName)) {
				retVal = true;
			}
		} catch (Exception e) {
			Log.error(TrackingReport.class, " ", e);
		}
		return retVal;
	}
	public static boolean getIsUpdate(String columnName) {
		boolean retVal = false;
		try {
			if (updateColumns.contains(columnName)) {
				retVal = true;
			}
		} catch (Exception e) {
			Log.error(TrackingReport.class, " ", e);
		}
		return retVal;
	}
	public static boolean getIsKey(String columnName) {
		boolean retVal = false;
		try {
			if (keyColumns.contains(columnName)) {
				retVal = true;
			}
		} catch (Exception e) {
			Log.error(TrackingReport.class, " ", e);
		}
		return retVal;
	}

	/**
	 * When no type is set and the list holds TRANS_TYPE, DIRECTION and TRANS_COUNT fields, the
	 * type is stored as "EDI" and stays set. These lookups also re-sort the field list.
	 */
	public String getType() {

		if (type == null && properties != null && !properties.isEmpty() && this.getFieldByName("TRANS_TYPE") != null
				&& this.getFieldByName("DIRECTION") != null && this.getFieldByName("TRANS_COUNT") != null) {
			type = "EDI";
		}
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Does nothing when the tab supplies no customization for this report.
	 */
	public void applyCustomization(TrackingReportTab trt) {
		Map<String, Tuple3<TrackingReportField, Boolean, Integer>> mp = trt.getCustomizationMap(this);
		
		if (mp != null && !mp.isEmpty()) {
			applyCustomization(mp);
		}
	}

	/**
	 * The clone is shallow, so setting sort order and visibility changes the same field objects
	 * the report already holds. Each entry updates only the first field with a matching id.
	 * Because of the finally block, properties is replaced by the clone even if an exception, such
	 * as an entry whose field has a null id, stops the loop partway.
	 */
	public void applyCustomization(Map<String, Tuple3<TrackingReportField, Boolean, Integer>> customizationMap) {
		ArrayList<TrackingReportField> flds = null;
		
		try {
			flds = (ArrayList<TrackingReportField>) this.getFields().clone();
			if (customizationMap != null && !customizationMap.isEmpty()) {
				for (Tuple3<TrackingReportField, Boolean, Integer> t3 : customizationMap.values()) {

					for (TrackingReportField trf : flds) {

						if (trf != null && (t3.getFirst().getId()).equals(trf.getId())) {
							trf.setSortOrder(t3.getThird());
							trf.setShow(t3.getSecond());
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (flds != null) {
				properties = flds;
			}
		}
	}
}
