package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.Record;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column of a tracking report: its name, type and size, whether workflows insert it, update it
 * or find rows by it (key), and how the report tab shows it (visible, sort order). In a tracking
 * report item of a template it also carries the template field whose value fills the column and
 * the attributes the template holds for it (TRF_ID, TRF_FIELD_NAME, ...).
 */
public class TrackingReportField implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The default EDI tracking columns in their display order. */
	private static final Map<String, Integer> EDI_SORT_ORDER;

	static {
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		int i = 0;
		for (String col : TrackingReport.allDefaultEDIColumns) {
			m.put(col, i++);
		}
		EDI_SORT_ORDER = Collections.unmodifiableMap(m);
	}

	private String id;
	private String fieldName;
	private String dataType = "VARCHAR";
	private String size;
	private boolean insert = false;
	private boolean update = false;
	private boolean key = false;
	private boolean show = true;
	private int sortOrder = 999;
	private Field field;
	private HashMap fieldMap = new HashMap();

	public TrackingReportField() {
	}

	public TrackingReportField(String fieldName, String dataType, String size, boolean insert, boolean update, boolean key) {
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.size = size;
		this.insert = insert;
		this.update = update;
		this.key = key;
	}

	/**
	 * A copy for a row of the report: it gets its own template field (a copy of the original's, or
	 * a new one) to hold the row's value, and its own attribute map.
	 */
	public TrackingReportField(TrackingReportField from) {
		this.id = from.id;
		this.fieldName = from.fieldName;
		this.dataType = from.dataType;
		this.size = from.size;
		this.insert = from.insert;
		this.update = from.update;
		this.key = from.key;
		this.show = from.show;
		this.sortOrder = from.sortOrder;
		this.field = from.field != null ? (Field) from.field.clone() : new Field();
		this.fieldMap = from.fieldMap != null ? new HashMap(from.fieldMap) : new HashMap();
	}

	/** Column name -> position of the default EDI tracking columns. */
	public static Map<String, Integer> getEdiSortOrder() {
		return EDI_SORT_ORDER;
	}

	/**
	 * Puts this column's settings into the attribute map as a template stores them (TRF_ID,
	 * TRF_FIELD_NAME, TRF_DATA_TYPE, TRF_SIZE, TRF_IS_INSERT, TRF_IS_UPDATE, TRF_IS_KEY).
	 */
	public void fillFieldMap() {
		if (fieldMap == null) fieldMap = new HashMap();
		fieldMap.put("TRF_ID", id);
		fieldMap.put("TRF_FIELD_NAME", fieldName);
		fieldMap.put("TRF_DATA_TYPE", dataType);
		fieldMap.put("TRF_SIZE", size);
		fieldMap.put("TRF_IS_INSERT", String.valueOf(insert).toUpperCase());
		fieldMap.put("TRF_IS_UPDATE", String.valueOf(update).toUpperCase());
		fieldMap.put("TRF_IS_KEY", String.valueOf(key).toUpperCase());
	}

	/**
	 * Maps the template field of a tracking report column to the inbound field of the same name:
	 * the records of the inbound template are searched in order for a field whose map name equals
	 * the column name (ignoring case), and its map name, record type, parent, field type, pattern
	 * and trim setting are taken over. A field that is mapped already keeps its mapping unless
	 * replaceMapped is set. Without an inbound template nothing is mapped.
	 */
	public void autoMapTrackingReportField(TrackingReportField trf, String inTemplate, String outTemplate, boolean replaceMapped,
			InboundTemplateMaintenance itMaint) {
		if (trf.getField() == null) {
			trf.setField(new Field());
		}
		Field target = trf.getField();
		if (itMaint == null || itMaint.getBody() == null || (!replaceMapped && target.getMapName() != null && target.getMapName().length() > 0)) {
			return;
		}
		Field found = findInboundField(itMaint.getBody(), trf.getFieldName());
		if (found == null) {
			Log.debug(getClass(), "No field of inbound template " + inTemplate + " for tracking column " + trf.getFieldName() + " of " + outTemplate);
			return;
		}
		target.setMapName(found.getMapName());
		target.setRecordType(found.getParentRecord() != null ? found.getParentRecord().getRecordType() : found.getRecordType());
		target.setParent(found.getParentStringSimple());
		target.setFieldType(found.getFieldType());
		target.setPattern(found.getPattern());
		target.getTemplateAttribs().put("TRIM", found.isTrimData() ? "TRUE" : "FALSE");
	}

	private static Field findInboundField(Record record, String name) {
		for (Object item : record.getFieldList()) {
			if (item instanceof Field && name != null && name.equalsIgnoreCase(((Field) item).getMapName())) {
				return (Field) item;
			}
			if (item instanceof Record) {
				Field f = findInboundField((Record) item, name);
				if (f != null) {
					return f;
				}
			}
		}
		for (Record child : record.getRecordList()) {
			Field f = findInboundField(child, name);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Whether the other version of this column differs in name, type, size or its insert/update/key use. */
	public boolean changed(TrackingReportField other) {
		return other == null || !java.util.Objects.equals(fieldName, other.fieldName) || !java.util.Objects.equals(dataType, other.dataType)
				|| !java.util.Objects.equals(size, other.size) || insert != other.insert || update != other.update || key != other.key;
	}

	/** The value of the column in a run: the template field's value. */
	public String getValue() {
		return field != null ? field.getValue() : null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public boolean isInsert() {
		return insert;
	}

	public void setInsert(Boolean insert) {
		this.insert = insert != null && insert;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(Boolean update) {
		this.update = update != null && update;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(Boolean key) {
		this.key = key != null && key;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(Boolean show) {
		this.show = show == null || show;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder != null ? sortOrder : 999;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public HashMap getFieldMap() {
		return fieldMap;
	}

	public void setFieldMap(HashMap fieldMap) {
		this.fieldMap = fieldMap;
	}

	/** Orders columns by name, ignoring case. */
	public static class CASE_INSENSITIVE_COMPARE implements java.util.Comparator<TrackingReportField> {
		public int compare(TrackingReportField a, TrackingReportField b) {
			return String.valueOf(a.getFieldName()).compareToIgnoreCase(String.valueOf(b.getFieldName()));
		}
	}

	@Override
	public String toString() {
		return fieldName;
	}
}
