/*
 * Holds one row of the backup restore listing as a plain serializable bean: each field is set and
 * read through its own accessor, nothing is checked or derived, and fields never set stay null.
 */
package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the restore page of the transaction backups: a backup file, the server it lies on, the
 * day of transactions it holds, its status and whether it can be restored.
 */
public class RestoreProperties implements Serializable {
	/**
	 * Fixed at 1 so rows serialized earlier still read back after compatible changes; changing it
	 * makes those rows unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private Long id;
	private String fileName;
	private String fileLocation;
	/**
	 * Kept as text, so a string comparison of sizes would put "900" after "1200".
	 */
	private String fileSize;
	private Date fileDate;
	private Date transactionDate;
	private String ipAddress;
	private String status;
	/**
	 * Primitive, so a row whose flag was never set reads false rather than null.
	 */
	private boolean restore;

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

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public Date getFileDate() {
		return fileDate;
	}

	public void setFileDate(Date fileDate) {
		this.fileDate = fileDate;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isRestore() {
		return restore;
	}

	public void setRestore(boolean restore) {
		this.restore = restore;
	}
}
