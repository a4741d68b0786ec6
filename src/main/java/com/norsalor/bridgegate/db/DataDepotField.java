package com.norsalor.bridgegate.db;

import java.io.Serializable;

/**
 * A field (a column) of a data depot: its name and data type (a template field type such as
 * STRING, NUMBER, DATE).
 */
public class DataDepotField implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String fieldName;
	private String dataType = "STRING";

	public DataDepotField() {
	}

	public DataDepotField(String id, String fieldName, String dataType) {
		this.id = id;
		this.fieldName = fieldName;
		this.dataType = dataType;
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
}
