/*
 * Holds one row of the group users report, fixed at construction: the group, the user's name,
 * status, type and service, the two-factor flag and the last login time.
 */
package com.norsalor.bridgegate.web4.util;

import java.util.Date;

/**
 * One row of the group users report: a user of a (SAML) group, for the
 * report's table.
 */
public class GroupUserWrapper {

	private final String groupName;
	private final String userName;
	private final String status;
	private final String userType;
	private final String serviceName;
	/**
	 * May be null; isTwoFAEnabled reads null as false.
	 */
	private final Boolean twoFAEnabled;
	private final Date lastLoginTimestamp;

	public GroupUserWrapper(String groupName, String userName, String status, String userType, String serviceName,
			Boolean twoFAEnabled, Date lastLoginTimestamp) {
		this.groupName = groupName;
		this.userName = userName;
		this.status = status;
		this.userType = userType;
		this.serviceName = serviceName;
		this.twoFAEnabled = twoFAEnabled;
		this.lastLoginTimestamp = lastLoginTimestamp;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getUserName() {
		return userName;
	}

	public String getStatus() {
		return status;
	}

	public String getUserType() {
		return userType;
	}

	public String getServiceName() {
		return serviceName;
	}

	public boolean isTwoFAEnabled() {
		return Boolean.TRUE.equals(twoFAEnabled);
	}

	/**
	 * Null when built with null; the same Date object that was passed in is handed out, not a
	 * copy.
	 */
	public Date getLastLoginTimestamp() {
		return lastLoginTimestamp;
	}
}
