package com.norsalor.bridgegate.firewall;

import java.io.Serializable;
import java.util.Date;

/**
 * One connection the firewall decided on: when, from which host to which port, whether it was
 * let in, and the message logged.
 */
public class FirewallStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Date date;
	private final String hostIP;
	private final String port;
	private final boolean allowed;
	private final String message;

	public FirewallStats(Date date, String hostIP, String port, boolean allowed, String message) {
		this.date = date;
		this.hostIP = hostIP;
		this.port = port;
		this.allowed = allowed;
		this.message = message;
	}

	public Date getDate() {
		return date;
	}

	public String getHostIP() {
		return hostIP;
	}

	public String getPort() {
		return port;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public String getMessage() {
		return message;
	}
}
