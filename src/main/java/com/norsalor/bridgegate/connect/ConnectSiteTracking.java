package com.norsalor.bridgegate.connect;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One tracking row of a connect site: the site, when, the transaction (when known) and all
 * columns of the row by name.
 */
public class ConnectSiteTracking implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long siteId;
	private final Timestamp timestamp;
	private final long transId;
	private Map<String, String> tableData = new LinkedHashMap<String, String>();

	public ConnectSiteTracking(long siteId, Timestamp timestamp) {
		this(siteId, timestamp, 0L);
	}

	public ConnectSiteTracking(long siteId, Timestamp timestamp, long transId) {
		this.siteId = siteId;
		this.timestamp = timestamp;
		this.transId = transId;
	}

	public long getSiteId() {
		return siteId;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public long getTransId() {
		return transId;
	}

	public Map<String, String> getTableData() {
		return tableData;
	}

	public void setTableData(Map<String, String> tableData) {
		this.tableData = tableData == null ? new LinkedHashMap<String, String>() : tableData;
	}
}
