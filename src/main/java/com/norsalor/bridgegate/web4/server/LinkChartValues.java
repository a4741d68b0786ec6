package com.norsalor.bridgegate.web4.server;

/**
 * One workflow of the server's workflow chart: the server, the workflow group and name, the
 * workflow key shown as the chart's label, and how many transactions it ran.
 */
public class LinkChartValues {
	private final String ipAddress;
	private final String workflowGroup;
	private final String workflowName;
	private final String wfKey;
	private final long count;

	public LinkChartValues(String ipAddress, String workflowGroup, String workflowName, String wfKey, String count) {
		this.ipAddress = ipAddress;
		this.workflowGroup = workflowGroup;
		this.workflowName = workflowName;
		this.wfKey = wfKey;
		this.count = count == null || count.trim().isEmpty() ? 0L : Long.parseLong(count.trim());
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getWorkflowGroup() {
		return workflowGroup;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getWfKey() {
		return wfKey;
	}

	public long getCount() {
		return count;
	}
}
