package com.norsalor.bridgegate.web4.workflow.txn;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ServerLoadStats;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The criteria of the transaction search page, and what its form keeps between requests (the
 * page size, the total found, the status change and bulk reprocessing asked for).
 * <p>
 * Search types: ID (one transaction), IDRANGE (transaction ids from / to), TXNLIST (the
 * transactions chosen for a status change) and PARAMS (account, workflow group, workflow,
 * statuses and dates).
 */
public class TxnSearchParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The format of the start and end dates on the form. */
	public static final String DATE_FORMAT = "MM/dd/yyyy HH:mm";

	private String accountName;
	/** The session's accounts, which account name "ALL" stands for. */
	private String[] accountNames;
	private String wfAccountName;
	private String wfSrchField;
	private String wfGroup;
	private String wfName;
	private String searchType = "PARAMS";
	private String transactionId;
	private String transactionIdRngFm;
	private String transactionIdRngTo;
	private String[] transactionStatus;
	private String[] transactionsForStatusChange;
	private String dataDirection = "ALL";
	private String srchidType = "ALL";
	private String startDateStr;
	private String endDateStr;
	private Date startDate;
	private Date endDate;
	private int lowerLimit = 0;
	private int qty = 50;
	private String totalRecordsFound = "0";
	private boolean retainValues = false;
	private boolean skipTotalCountQuery = true;
	private String statusChgType;
	private String changeStatus;
	private String bulkReprocess;
	private int maxConcurrent = 1;

	/** The data directions a transaction can be searched by. */
	public static Map<String, String> getDataConnections() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ALL", "ALL");
		m.put("INBOUND", "INBOUND");
		m.put("OUTBOUND", "OUTBOUND");
		return m;
	}

	/** The servers of the cluster (address to name) a transaction can have run on. */
	public static Map<String, String> getHostAddresses() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (ServerLoadStats s : SystemManager.getServerClusterStats()) {
			m.put(s.getIpAddress(), s.getName());
		}
		return m;
	}

	/** The kinds of AS2 id a transaction can be searched by. */
	public static Map<String, String> getIdTypes() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("ALL", "ALL");
		m.put("AS2_FROM", "AS2_FROM");
		m.put("AS2_TO", "AS2_TO");
		m.put("MESSAGE_ID", "MESSAGE_ID");
		return m;
	}

	/** The search type the filled criteria ask for: ID, IDRANGE or PARAMS. */
	public String getSearchTypeForParams() {
		if (transactionId != null && transactionId.trim().length() > 0) {
			return "ID";
		}
		if ((transactionIdRngFm != null && transactionIdRngFm.trim().length() > 0) || (transactionIdRngTo != null && transactionIdRngTo.trim().length() > 0)) {
			return "IDRANGE";
		}
		return "PARAMS";
	}

	/** Sets the dates to today: from midnight to the end of the day. */
	public void initDateRange() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		startDate = c.getTime();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MINUTE, -1);
		endDate = c.getTime();
		SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
		startDateStr = f.format(startDate);
		endDateStr = f.format(endDate);
	}

	private static Date parse(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(s.trim());
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("MM/dd/yyyy").parse(s.trim());
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/** The start date; read from its text when that was set. */
	public Date getStartDate() {
		if (startDateStr != null) {
			startDate = parse(startDateStr);
		}
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		this.startDateStr = startDate == null ? null : new SimpleDateFormat(DATE_FORMAT).format(startDate);
	}

	/** The end date; read from its text when that was set. */
	public Date getEndDate() {
		if (endDateStr != null) {
			endDate = parse(endDateStr);
		}
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
		this.endDateStr = endDate == null ? null : new SimpleDateFormat(DATE_FORMAT).format(endDate);
	}

	public String getStartDateStr() {
		return startDateStr;
	}

	public void setStartDateStr(String startDateStr) {
		this.startDateStr = startDateStr;
	}

	public String getEndDateStr() {
		return endDateStr;
	}

	public void setEndDateStr(String endDateStr) {
		this.endDateStr = endDateStr;
	}

	/** The workflow's name where the form gives it as "account/group/workflow". */
	public String getWfNameSplit() {
		String retVal = wfName != null ? wfName : "";
		String[] theSplit = retVal.split("/");
		if (theSplit.length > 2) {
			retVal = theSplit[2];
		}
		return retVal;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String[] getAccountNames() {
		return accountNames;
	}

	public void setAccountNames(String[] accountNames) {
		this.accountNames = accountNames;
	}

	public String getWfAccountName() {
		return wfAccountName;
	}

	public void setWfAccountName(String wfAccountName) {
		this.wfAccountName = wfAccountName;
	}

	public String getWfSrchField() {
		return wfSrchField;
	}

	public void setWfSrchField(String wfSrchField) {
		this.wfSrchField = wfSrchField;
	}

	public String getWfGroup() {
		return wfGroup;
	}

	public void setWfGroup(String wfGroup) {
		this.wfGroup = wfGroup;
	}

	public String getWfName() {
		return wfName;
	}

	public void setWfName(String wfName) {
		this.wfName = wfName;
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionIdRngFm() {
		return transactionIdRngFm;
	}

	public void setTransactionIdRngFm(String transactionIdRngFm) {
		this.transactionIdRngFm = transactionIdRngFm;
	}

	public String getTransactionIdRngTo() {
		return transactionIdRngTo;
	}

	public void setTransactionIdRngTo(String transactionIdRngTo) {
		this.transactionIdRngTo = transactionIdRngTo;
	}

	public String[] getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(String[] transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public String[] getTransactionsForStatusChange() {
		return transactionsForStatusChange;
	}

	public void setTransactionsForStatusChange(String[] transactionsForStatusChange) {
		this.transactionsForStatusChange = transactionsForStatusChange;
	}

	public String getDataDirection() {
		return dataDirection;
	}

	public void setDataDirection(String dataDirection) {
		this.dataDirection = dataDirection;
	}

	public String getSrchidType() {
		return srchidType;
	}

	public void setSrchidType(String srchidType) {
		this.srchidType = srchidType;
	}

	public int getLowerLimit() {
		return lowerLimit;
	}

	public void setLowerLimit(int lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public String getTotalRecordsFound() {
		return totalRecordsFound;
	}

	public void setTotalRecordsFound(String totalRecordsFound) {
		this.totalRecordsFound = totalRecordsFound;
	}

	public boolean isRetainValues() {
		return retainValues;
	}

	public void setRetainValues(boolean retainValues) {
		this.retainValues = retainValues;
	}

	public boolean isSkipTotalCountQuery() {
		return skipTotalCountQuery;
	}

	public void setSkipTotalCountQuery(boolean skipTotalCountQuery) {
		this.skipTotalCountQuery = skipTotalCountQuery;
	}

	public String getStatusChgType() {
		return statusChgType;
	}

	public void setStatusChgType(String statusChgType) {
		this.statusChgType = statusChgType;
	}

	public String getChangeStatus() {
		return changeStatus;
	}

	public void setChangeStatus(String changeStatus) {
		this.changeStatus = changeStatus;
	}

	public String getBulkReprocess() {
		return bulkReprocess;
	}

	public void setBulkReprocess(String bulkReprocess) {
		this.bulkReprocess = bulkReprocess;
	}

	public int getMaxConcurrent() {
		return maxConcurrent;
	}

	public void setMaxConcurrent(int maxConcurrent) {
		this.maxConcurrent = maxConcurrent;
	}
}
