package com.norsalor.bridgegate.clustering.ftp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The statistics an FTP or SFTP (SSH) server publishes to the cluster (maps "bg_ftp_stats" and
 * "bg_ssh_stats", keyed by its address key "ip:port"): where it runs (address, port, local host as
 * "name/address"), when it started, the last login (as Date.toString() gives it) and the users'
 * file transfers.
 */
public class FtpStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String ipAddress;
	private final String port;
	private final String localhost;
	private final long serverStartTime;
	private String lastLoginDateTime;
	private boolean active;
	private final List<String> alternateIPAddresses = new ArrayList<String>();
	private final List<FtpReportItem> ftpUserReports = new ArrayList<FtpReportItem>();

	public FtpStats(String ipAddress, String port, String localhost, long serverStartTime, String lastLoginDateTime) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.localhost = localhost;
		this.serverStartTime = serverStartTime;
		this.lastLoginDateTime = lastLoginDateTime;
	}

	/** The key of the server in the cluster's map: "address:port". */
	public String getIpAddressKey() {
		return ipAddress + ":" + port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getPort() {
		return port;
	}

	public String getLocalhost() {
		return localhost;
	}

	public long getServerStartTimeAsLong() {
		return serverStartTime;
	}

	/** The last login, e.g. "Tue Mar 05 14:02:11 +0000 2024". */
	public String getLastLoginDateTime() {
		return lastLoginDateTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public List<String> getAlternateIPAddresses() {
		return alternateIPAddresses;
	}

	/** Records another address of the same host (once). */
	public void addAlternateIPAddress(String ip) {
		if (ip != null && !ip.equals(ipAddress) && !alternateIPAddresses.contains(ip)) {
			alternateIPAddresses.add(ip);
		}
	}

	public List<FtpReportItem> getFtpUserReports() {
		return ftpUserReports;
	}
}
