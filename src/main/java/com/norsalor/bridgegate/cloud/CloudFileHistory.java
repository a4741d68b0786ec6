package com.norsalor.bridgegate.cloud;

/**
 * A cloud drive file with its actions (newest last): the file's id, name, folder, account, owner, size, creation time and status, and for a rename the name it had.
 */
public class CloudFileHistory implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String fileID;
	private String filename;
	private String directory;
	private String account;
	private String user;
	private long size;
	private java.util.Date createTime;
	private String status;
	private String renameFrom;
	private boolean directoryIncludesUserRoot;
	private java.util.List<CloudHistoryItem> cloudHistoryList = new java.util.ArrayList<CloudHistoryItem>();

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public java.util.Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(java.util.Date createTime) {
		this.createTime = createTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRenameFrom() {
		return renameFrom;
	}

	public void setRenameFrom(String renameFrom) {
		this.renameFrom = renameFrom;
	}

	public boolean isDirectoryIncludesUserRoot() {
		return directoryIncludesUserRoot;
	}

	public void setDirectoryIncludesUserRoot(boolean directoryIncludesUserRoot) {
		this.directoryIncludesUserRoot = directoryIncludesUserRoot;
	}

	public java.util.List<CloudHistoryItem> getCloudHistoryList() {
		return cloudHistoryList;
	}

	public void setCloudHistoryList(java.util.List<CloudHistoryItem> cloudHistoryList) {
		this.cloudHistoryList = cloudHistoryList;
	}

	/** The file's folder below the FTP user root (its links carry it as the path beside the file name). */
	public String getFullFileDirectory() {
		return directory;
	}

	/** A folder rather than a file: it has a folder and no file name. */
	public boolean isDirectory() {
		return (filename == null || filename.isEmpty()) && directory != null;
	}

	public void addCloudHistory(CloudHistoryItem item) {
		if (item != null) cloudHistoryList.add(item);
	}

	/** Whether one of the file's actions is of the type. */
	public boolean hasActionOfType(String action) {
		for (CloudHistoryItem i : cloudHistoryList) {
			if (action != null && action.equalsIgnoreCase(i.getAction())) return true;
		}
		return false;
	}

}
