package com.norsalor.bridgegate.scheduler;

import java.io.Serializable;

/**
 * Identifies a schedule: account, workflow group, workflow (set only for the legacy schedules
 * that belonged to one workflow, else "null") and schedule name. The key string is
 * "account/group/workflow/name", e.g. "BridgeGateSystem/NONE/null/Data History Purge"; it is also
 * the name of the schedule's Quartz job.
 */
public class ScheduleKey implements Serializable, Comparable<ScheduleKey> {

	private static final long serialVersionUID = 1L;

	private String accountName;
	private String workflowGroup;
	private String workflowName;
	private String scheduleName;

	public ScheduleKey(String accountName, String workflowGroup, String scheduleName) {
		this(accountName, workflowGroup, null, scheduleName);
	}

	public ScheduleKey(String accountName, String workflowGroup, String workflowName, String scheduleName) {
		this.accountName = accountName;
		this.workflowGroup = workflowGroup;
		this.workflowName = workflowName;
		this.scheduleName = scheduleName;
	}

	/**
	 * Parses a key string. "account/group/workflow/name" and "account/group/name" are read; a
	 * string without '/' is taken as the schedule name alone. A workflow of "null" is none.
	 */
	public ScheduleKey(String keyString) {
		if (keyString == null) {
			return;
		}
		String[] parts = keyString.split("/", -1);
		if (parts.length >= 4) {
			accountName = parts[0];
			workflowGroup = parts[1];
			workflowName = "null".equals(parts[2]) || parts[2].isEmpty() ? null : parts[2];
			StringBuilder name = new StringBuilder(parts[3]);
			for (int i = 4; i < parts.length; i++) {
				name.append("/").append(parts[i]);
			}
			scheduleName = name.toString();
		} else if (parts.length == 3) {
			accountName = parts[0];
			workflowGroup = parts[1];
			scheduleName = parts[2];
		} else if (parts.length == 2) {
			accountName = parts[0];
			scheduleName = parts[1];
		} else {
			scheduleName = parts[0];
		}
	}

	public String getAccountName() {
		return accountName;
	}

	public String getWorkflowGroup() {
		return workflowGroup;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public String getKeyString() {
		return accountName + "/" + workflowGroup + "/" + workflowName + "/" + scheduleName;
	}

	/** Accounts, groups and schedule names are compared ignoring case, as their files are. */
	@Override
	public boolean equals(Object o) {
		return o instanceof ScheduleKey && getKeyString().equalsIgnoreCase(((ScheduleKey) o).getKeyString());
	}

	@Override
	public int hashCode() {
		return getKeyString().toLowerCase().hashCode();
	}

	public int compareTo(ScheduleKey o) {
		return getKeyString().compareToIgnoreCase(o.getKeyString());
	}

	@Override
	public String toString() {
		return getKeyString();
	}
}
