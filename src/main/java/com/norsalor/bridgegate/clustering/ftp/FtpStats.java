package com.norsalor.bridgegate.clustering.ftp;

import com.norsalor.bridgegate.clustering.ClusterServerStats;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics an FTP or SFTP (SSH) server publishes to the cluster (maps "bg_ftp_stats" and
 * "bg_ssh_stats", keyed by its address key "ip:port"): where it runs (address, port, local host as
 * "name/address"), when it started, the last login (as Date.toString() gives it) and the users'
 * file transfers.
 */
public class FtpStats extends ClusterServerStats {
	private static final long serialVersionUID = 1L;

	private String lastLoginDateTime;
	private final List<FtpReportItem> ftpUserReports = new ArrayList<FtpReportItem>();

	public FtpStats(String ipAddress, String port, String localhost, long serverStartTime, String lastLoginDateTime) {
		super(ipAddress, port, localhost, serverStartTime);
		this.lastLoginDateTime = lastLoginDateTime;
	}

	public long getServerStartTimeAsLong() {
		return serverStartTime;
	}

	/** The last login, e.g. "Tue Mar 05 14:02:11 +0000 2024". */
	public String getLastLoginDateTime() {
		return lastLoginDateTime;
	}

	public List<FtpReportItem> getFtpUserReports() {
		return ftpUserReports;
	}
}
