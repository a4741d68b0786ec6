/*
 * Holds one remote site as a mutable bean: a no-argument constructor and a getter and setter per
 * field, with no checks, so any field stays null, 0 or false until set. Identity rests on siteId
 * alone, through both equals and hashCode. Two instances with the same id but different other
 * fields are therefore equal, and every unsaved site whose id is still 0 equals every other.
 */
package com.norsalor.bridgegate.connect;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A remote site that connects to the server (table bg_connect_sites) with its socket
 * configuration (bg_connect_socket_config) and its file delivery configuration
 * (bg_connect_file_config), each with the account, workflow group and workflow it feeds.
 */
public class ConnectSite implements Serializable {
	/**
	 * Fixed serial version; every field, the Timestamps included, is part of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only field that takes part in equals and hashCode.
	 */
	private long siteId;
	private String orgName;
	private String branchName;
	private String url;
	/**
	 * The Timestamp fields are stored and returned as the same object reference, so a caller that
	 * changes a returned Timestamp changes this site.
	 */
	private Timestamp creationDate;
	private String connectionType;
	private String username;
	private String ipAddress;
	private String macAddress;
	private String osType;
	private String timezone;
	private String status;
	private Timestamp lastAccessTime;
	private Timestamp serviceUpTime;
	private String version;
	private String publicKey;
	private String account;
	private String wfGroup;
	private String workflow;
	/**
	 * Defaults to false; the socket fields that follow keep their defaults (0, false or null)
	 * unless set.
	 */
	private boolean socketConfigured;
	/**
	 * No range check, so any int is accepted here, including values outside 0 to 65535.
	 */
	private int socketPort;
	private boolean socketKeepAlive;
	private boolean socketSynchronous;
	private String eodChar;
	private int timeout;
	/**
	 * Defaults to false; the file delivery fields that follow keep null or false unless set.
	 */
	private boolean fileConfigured;
	private String fileDeliveryScheduleId;
	/**
	 * Kept as text, so no parsing or validation of the time happens in this class.
	 */
	private String timeToExecute;
	private String archiveLocation;
	private String downloadLocation;
	private String sourceLocation;
	private String sourceMask;
	/**
	 * archiveFlag and deleteFlag are independent, and both may be true at once.
	 */
	private boolean archiveFlag;
	private boolean deleteFlag;

	public long getSiteId() {
		return siteId;
	}

	/**
	 * Changing the id changes equality and hash, so do not call this on a site held in a hashed
	 * set or used as a map key.
	 */
	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Timestamp lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public Timestamp getServiceUpTime() {
		return serviceUpTime;
	}

	public void setServiceUpTime(Timestamp serviceUpTime) {
		this.serviceUpTime = serviceUpTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getWfGroup() {
		return wfGroup;
	}

	public void setWfGroup(String wfGroup) {
		this.wfGroup = wfGroup;
	}

	public String getWorkflow() {
		return workflow;
	}

	public void setWorkflow(String workflow) {
		this.workflow = workflow;
	}

	public boolean isSocketConfigured() {
		return socketConfigured;
	}

	public void setSocketConfigured(boolean socketConfigured) {
		this.socketConfigured = socketConfigured;
	}

	public int getSocketPort() {
		return socketPort;
	}

	public void setSocketPort(int socketPort) {
		this.socketPort = socketPort;
	}

	public boolean isSocketKeepAlive() {
		return socketKeepAlive;
	}

	public void setSocketKeepAlive(boolean socketKeepAlive) {
		this.socketKeepAlive = socketKeepAlive;
	}

	public boolean isSocketSynchronous() {
		return socketSynchronous;
	}

	public void setSocketSynchronous(boolean socketSynchronous) {
		this.socketSynchronous = socketSynchronous;
	}

	public String getEodChar() {
		return eodChar;
	}

	public void setEodChar(String eodChar) {
		this.eodChar = eodChar;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isFileConfigured() {
		return fileConfigured;
	}

	public void setFileConfigured(boolean fileConfigured) {
		this.fileConfigured = fileConfigured;
	}

	public String getFileDeliveryScheduleId() {
		return fileDeliveryScheduleId;
	}

	public void setFileDeliveryScheduleId(String fileDeliveryScheduleId) {
		this.fileDeliveryScheduleId = fileDeliveryScheduleId;
	}

	public String getTimeToExecute() {
		return timeToExecute;
	}

	public void setTimeToExecute(String timeToExecute) {
		this.timeToExecute = timeToExecute;
	}

	public String getArchiveLocation() {
		return archiveLocation;
	}

	public void setArchiveLocation(String archiveLocation) {
		this.archiveLocation = archiveLocation;
	}

	public String getDownloadLocation() {
		return downloadLocation;
	}

	public void setDownloadLocation(String downloadLocation) {
		this.downloadLocation = downloadLocation;
	}

	public String getSourceLocation() {
		return sourceLocation;
	}

	public void setSourceLocation(String sourceLocation) {
		this.sourceLocation = sourceLocation;
	}

	public String getSourceMask() {
		return sourceMask;
	}

	public void setSourceMask(String sourceMask) {
		this.sourceMask = sourceMask;
	}

	public boolean isArchiveFlag() {
		return archiveFlag;
	}

	public void setArchiveFlag(boolean archiveFlag) {
		this.archiveFlag = archiveFlag;
	}

	public boolean isDeleteFlag() {
		return deleteFlag;
	}

	public void setDeleteFlag(boolean deleteFlag) {
		this.deleteFlag = deleteFlag;
	}


	/** Sites are the same when their ids are. */
	@Override
	public boolean equals(Object o) {
		// instanceof makes this false for null, and a subclass instance with the same id counts as
		// equal.
		return o instanceof ConnectSite && ((ConnectSite) o).siteId == siteId;
	}

	@Override
	public int hashCode() {
		// Long.hashCode folds the high 32 bits into the low 32 bits, so equal ids give equal
		// hashes; for example, siteId 5 hashes to 5.
		return Long.hashCode(siteId);
	}
}
