package com.norsalor.bridgegate.web4.cloud;

/**
 * A share link to send for a cloud file: to whom (email), with what message, the link's key and
 * URL, its optional password, whether the file or the link goes once downloaded, and the file
 * (name and folder below the FTP user root).
 */
public class SendLink {
	private String email;
	private boolean addpassword;
	private String password;
	private String link;
	private String url;
	private String message;
	private boolean deleteFileOnDownload;
	private boolean deleteLinkOnDownload;
	private String fileName;
	private String filePath;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isAddpassword() {
		return addpassword;
	}

	public void setAddpassword(boolean addpassword) {
		this.addpassword = addpassword;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isDeleteFileOnDownload() {
		return deleteFileOnDownload;
	}

	public void setDeleteFileOnDownload(boolean deleteFileOnDownload) {
		this.deleteFileOnDownload = deleteFileOnDownload;
	}

	public boolean isDeleteLinkOnDownload() {
		return deleteLinkOnDownload;
	}

	public void setDeleteLinkOnDownload(boolean deleteLinkOnDownload) {
		this.deleteLinkOnDownload = deleteLinkOnDownload;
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
}
