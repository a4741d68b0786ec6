package com.norsalor.bridgegate.web4.ftp;

import com.norsalor.bridgegate.clustering.ftp.FtpReportItem;

/**
 * A row of the FTP and SSH transfer reports' script grid (written as JSON): the transfer's user,
 * kind, result, path, size, download count and time.
 */
public class ReportGridCell {
	private final FtpReportItem item;

	public ReportGridCell(FtpReportItem item) {
		this.item = item;
	}

	public String getUsername() {
		return item.getUsername();
	}

	public String getType() {
		return item.getType();
	}

	public String getSuccess() {
		return item.getSuccess();
	}

	public String getPath() {
		return item.getReal_path();
	}

	public long getSize() {
		return item.getSize();
	}

	public long getDownloadCount() {
		return item.getDownload_count();
	}

	public String getDate() {
		return item.getDate();
	}
}
