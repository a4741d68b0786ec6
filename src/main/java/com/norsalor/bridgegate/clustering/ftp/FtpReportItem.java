package com.norsalor.bridgegate.clustering.ftp;

import java.io.Serializable;

/**
 * One file transfer an FTP or SFTP server reports for a user: upload or download, whether it
 * succeeded ("TRUE"/"FALSE"), the file's path and size, how many downloads it counts and when.
 */
public class FtpReportItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String type;
	private final String success;
	private final String real_path;
	private final long size;
	private final long download_count;
	private final String date;

	public FtpReportItem(String username, String type, String success, String real_path, long size, long download_count, String date) {
		this.username = username;
		this.type = type;
		this.success = success;
		this.real_path = real_path;
		this.size = size;
		this.download_count = download_count;
		this.date = date;
	}

	public String getUsername() {
		return username;
	}

	/** "upload" or "download". */
	public String getType() {
		return type;
	}

	/** "TRUE" or "FALSE". */
	public String getSuccess() {
		return success;
	}

	public String getReal_path() {
		return real_path;
	}

	public long getSize() {
		return size;
	}

	public long getDownload_count() {
		return download_count;
	}

	public String getDate() {
		return date;
	}
}
