package com.norsalor.bridgegate.db;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A data depot: a table of an account that workflows write records into (table bg_data_depots,
 * its fields in bg_data_depot_fields, its records in the table {@link #getTableName()}).
 */
public class DataDepot implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = "~";

	private String id;
	private String name;
	private String accountName;
	private List<DataDepotField> fields = new ArrayList<DataDepotField>();

	public DataDepot() {
	}

	public DataDepot(String name) {
		this.name = name;
	}

	/**
	 * A depot from its description account~name~id~field~type~... (as {@link #toString()} writes
	 * it); a description without account and name is refused.
	 */
	public static DataDepot parse(String description) throws ParseException {
		String[] parts = description == null ? new String[0] : description.split(SEPARATOR, -1);
		if (parts.length < 2 || parts[1].isEmpty()) {
			throw new ParseException("Not a data depot description: " + description, 0);
		}
		DataDepot d = new DataDepot(parts[1]);
		d.setAccountName(parts[0]);
		d.setId(parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null);
		for (int i = 3; i + 1 < parts.length; i += 2) {
			d.getFields().add(new DataDepotField(null, parts[i], parts[i + 1]));
		}
		return d;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public List<DataDepotField> getFields() {
		return fields;
	}

	public void setFields(List<DataDepotField> fields) {
		this.fields = fields == null ? new ArrayList<DataDepotField>() : fields;
	}

	/** The table of the depot's records: dd_ACCOUNT_NAME with every other character as _. */
	public String getTableName() {
		return ("dd_" + accountName + "_" + name).toLowerCase().replaceAll("[^a-z0-9_]", "_");
	}

	/** Depots of the same account and name are the same depot (names compared without case). */
	@Override
	public boolean equals(Object o) {
		return o instanceof DataDepot && String.valueOf(accountName).equalsIgnoreCase(String.valueOf(((DataDepot) o).accountName))
				&& String.valueOf(name).equalsIgnoreCase(String.valueOf(((DataDepot) o).name));
	}

	@Override
	public int hashCode() {
		return (String.valueOf(accountName) + SEPARATOR + name).toLowerCase().hashCode();
	}

	/** account~name~id, then each field (a name once) as name~type: what "_RDD"/"_SDD" carry to another server. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(accountName + SEPARATOR + name + SEPARATOR + (id == null ? "" : id));
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (DataDepotField f : fields) {
			if (names.add(f.getFieldName())) {
				sb.append(SEPARATOR).append(f.getFieldName()).append(SEPARATOR).append(f.getDataType());
			}
		}
		return sb.toString();
	}
}
