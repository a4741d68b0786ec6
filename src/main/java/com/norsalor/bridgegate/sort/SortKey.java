package com.norsalor.bridgegate.sort;

import java.math.BigDecimal;

/**
 * A field a loop's output is sorted by: the field's map name in its record type, the data type
 * its values are compared as, and the key's rank among the loop's sort keys (lower ranks are
 * compared first).
 */
public class SortKey {

	private final String fileType;
	private String mapName;
	private String recordType;
	private String dataType;
	private int order;

	public SortKey(String fileType) {
		this.fileType = fileType;
	}

	public String getFileType() {
		return fileType;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getRecordType() {
		return recordType;
	}

	public void setRecordType(String recordType) {
		this.recordType = recordType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Compares two values of this key, ascending: as numbers when the data type is numeric and
	 * both values are numbers, else as texts. A missing value sorts first.
	 */
	public int compare(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (isNumeric()) {
			try {
				return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
			} catch (NumberFormatException e) {
				// not both numbers: compared as texts
			}
		}
		return a.compareTo(b);
	}

	private boolean isNumeric() {
		if (dataType == null)
			return false;
		String t = dataType.toUpperCase();
		return t.startsWith("NUM") || t.startsWith("INT") || t.startsWith("DEC") || t.equals("N")
				|| t.startsWith("FLOAT") || t.startsWith("DOUBLE") || t.startsWith("LONG");
	}
}
