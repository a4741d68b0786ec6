/*
 * Describes one share link of a cloud drive file as a serializable bean, holding the file's
 * details beside the link's own. The accessors store and return values unchanged and do no checks.
 */
package com.norsalor.bridgegate.cloud;

/**
 * A share link of a cloud drive file: link id and URL, the file, who shared it, when, its status, and whether the link or the file goes at the first download.
 */
public class CloudFileLink implements java.io.Serializable {

	/**
	 * Kept fixed so Java serialization can read instances written with the same value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The link's own id; the link's URL is held separately in the field below, and fileID names
	 * the shared file.
	 */
	private String linkID;
	private String link;
	private String fileID;
	private String filename;
	private String directory;
	private String account;
	/**
	 * The user and actionUser fields are separate texts, each set on its own.
	 */
	private String user;
	private String actionUser;
	/**
	 * Size is text, as in CloudFile, and is never parsed here.
	 */
	private String size;
	private String status;
	/**
	 * The caller's Date object is kept by reference.
	 */
	private java.util.Date createTime;
	/**
	 * Both flags start false and are independent, so either, both or neither may be set; nothing
	 * in this class acts on them at a download.
	 */
	private boolean deleteLinkOnDownload;
	private boolean deleteFileOnDownload;

	public String getLinkID() {
		return linkID;
	}

	public void setLinkID(String linkID) {
		this.linkID = linkID;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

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

	public String getActionUser() {
		return actionUser;
	}

	public void setActionUser(String actionUser) {
		this.actionUser = actionUser;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public java.util.Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(java.util.Date createTime) {
		this.createTime = createTime;
	}

	public boolean isDeleteLinkOnDownload() {
		return deleteLinkOnDownload;
	}

	public void setDeleteLinkOnDownload(boolean deleteLinkOnDownload) {
		this.deleteLinkOnDownload = deleteLinkOnDownload;
	}

	public boolean isDeleteFileOnDownload() {
		return deleteFileOnDownload;
	}

	public void setDeleteFileOnDownload(boolean deleteFileOnDownload) {
		this.deleteFileOnDownload = deleteFileOnDownload;
	}


}
