/*
 * Holds one history entry of a cloud drive file as a plain serializable bean: each field is read
 * and written through its own getter and setter, with no checks, so any field may be null until it
 * is set. The getUser and setUser accessors share the actionUser field with getActionUser and
 * setActionUser; they have no field of their own.
 */
package com.norsalor.bridgegate.cloud;

/**
 * One action on a cloud drive file: what was done, by whom (and for whom), when, over which protocol, from which address, in which transaction.
 */
public class CloudHistoryItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String action;
	private String description;
	private String actionUser;
	private String sourceUser;
	private String transactionId;
	private String protocal;
	private String ipaddress;
	private String account;
	private java.util.Date actionDate;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getActionUser() {
		return actionUser;
	}

	public void setActionUser(String actionUser) {
		this.actionUser = actionUser;
	}

	public String getSourceUser() {
		return sourceUser;
	}

	public void setSourceUser(String sourceUser) {
		this.sourceUser = sourceUser;
	}

	/** The user who acted (the history's User column): the action user. */
	public String getUser() {
		return actionUser;
	}

	/**
	 * Writes actionUser, so whichever of setUser and setActionUser runs last wins, and sourceUser
	 * is left untouched.
	 */
	public void setUser(String user) {
		this.actionUser = user;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getProtocal() {
		return protocal;
	}

	public void setProtocal(String protocal) {
		this.protocal = protocal;
	}

	public String getIpaddress() {
		return ipaddress;
	}

	public void setIpaddress(String ipaddress) {
		this.ipaddress = ipaddress;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public java.util.Date getActionDate() {
		return actionDate;
	}

	/**
	 * Keeps the given Date object itself, so any later change the caller makes to it also shows
	 * here.
	 */
	public void setActionDate(java.util.Date actionDate) {
		this.actionDate = actionDate;
	}


}
