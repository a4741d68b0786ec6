package com.norsalor.bridgegate.firewall;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A rule of the server's firewall (table bg_firewall_rules): the address (an IP or a pattern)
 * allowed on a port and protocol, its description and tag, when and by whom (user id) it was
 * last changed.
 */
public class FirewallRule implements Serializable {
	private static final long serialVersionUID = 1L;

	public FirewallRule() {
	}

	public FirewallRule(String ipaddress, String port, String protocol, String description, String tag, Timestamp bgTimestamp, String id,
			String lastModifiedBy) {
		this.ipaddress = ipaddress;
		this.port = port;
		this.protocol = protocol;
		this.description = description;
		this.tag = tag;
		this.bgTimestamp = bgTimestamp;
		this.id = id;
		this.lastModifiedBy = lastModifiedBy;
	}

	private String id;
	private String ipaddress;
	private String port;
	private String protocol;
	private String description;
	private String tag;
	private Timestamp bgTimestamp;
	private String lastModifiedBy;
	private String lastModifiedByStr;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Timestamp getBgTimestamp() {
		return bgTimestamp;
	}

	public void setBgTimestamp(Timestamp bgTimestamp) {
		this.bgTimestamp = bgTimestamp;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getLastModifiedByStr() {
		return lastModifiedByStr;
	}

	public void setLastModifiedByStr(String lastModifiedByStr) {
		this.lastModifiedByStr = lastModifiedByStr;
	}

	/** True when the rule lets the address in on the port ("*" or an empty field allows any; an address may end in "*"). */
	public boolean allows(String address, String onPort) {
		boolean portOk = port == null || port.isEmpty() || "*".equals(port) || port.equals(onPort);
		if (!portOk || address == null) {
			return false;
		}
		if (ipaddress == null || ipaddress.isEmpty() || "*".equals(ipaddress)) {
			return true;
		}
		if (ipaddress.endsWith("*")) {
			return address.startsWith(ipaddress.substring(0, ipaddress.length() - 1));
		}
		return ipaddress.equals(address);
	}

	@Override
	public String toString() {
		return "FirewallRule[" + id + ", " + ipaddress + ":" + port + "/" + protocol + "]";
	}
}
