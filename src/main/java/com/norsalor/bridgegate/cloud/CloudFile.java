/*
 * Describes one cloud drive file as a serializable bean; every accessor stores or returns its
 * value as given.
 */
package com.norsalor.bridgegate.cloud;

/**
 * A file of the cloud drive: its id, name, folder, account, owner, size (as text) and creation time.
 */
public class CloudFile implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String fileID;
	private String filename;
	/**
	 * The folder is separate from the file name; nothing here joins them into a path.
	 */
	private String directory;
	private String account;
	private String user;
	/**
	 * Size is text here, unlike the long size of CloudFileHistory, so nothing in this class parses
	 * or sums it.
	 */
	private String size;
	/**
	 * The caller's Date object is kept, not a copy.
	 */
	private java.util.Date createTime;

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

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public java.util.Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(java.util.Date createTime) {
		this.createTime = createTime;
	}


}
