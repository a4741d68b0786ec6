package com.norsalor.bridgegate.clustering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a server of the cluster (AS2, FTP, SFTP) publishes about where it runs: its address, port,
 * local host ("name/address"), when it started, whether it is active and the other addresses of
 * its host.
 */
public abstract class ClusterServerStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String ipAddress;
	private final String port;
	private final String localhost;
	protected final long serverStartTime;
	private boolean active;
	private final List<String> alternateIPAddresses = new ArrayList<String>();

	protected ClusterServerStats(String ipAddress, String port, String localhost, long serverStartTime) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.localhost = localhost;
		this.serverStartTime = serverStartTime;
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
}
