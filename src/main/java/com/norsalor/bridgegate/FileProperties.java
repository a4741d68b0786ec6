package com.norsalor.bridgegate;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A file as listed to the user: name, folder, size, time, a description and the address of the
 * server holding it.
 */
public class FileProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;
	private String filePath;
	private long fileSize;
	private Date fileTime;
	private String description;
	private String ipAddress;

	public FileProperties() {
	}

	/** The properties of an existing file on this server. */
	public FileProperties(File file, String ipAddress) {
		this.fileName = file.getName();
		this.filePath = file.getParent();
		this.fileSize = file.length();
		this.fileTime = new Date(file.lastModified());
		this.ipAddress = ipAddress;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public Date getFileTime() {
		return fileTime;
	}

	public void setFileTime(Date fileTime) {
		this.fileTime = fileTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
