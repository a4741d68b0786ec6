package com.norsalor.oam;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the transaction backup history (bg_trans_backup_history): a backup file of the
 * transaction tables, the day of transactions it holds, whether that data has been purged from the
 * database (only then it can be restored), and its status entries joined by "$".
 */
public class TransBackupHistory implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String fileName;
	private String fileLocation;
	private Date transactionDate;
	private String status;
	private boolean dataPurged;
	private boolean showData = true;
	private String userId;
	private Date lastUpdated;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isDataPurged() {
		return dataPurged;
	}

	public void setDataPurged(boolean dataPurged) {
		this.dataPurged = dataPurged;
	}

	public boolean isShowData() {
		return showData;
	}

	public void setShowData(boolean showData) {
		this.showData = showData;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
