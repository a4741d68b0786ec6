/*
 * An immutable key of three names, account, group and workflow, compared null-safely on all three.
 * toString writes them joined by "/", and the string constructor reads that form back.
 */
package com.norsalor.bridgegate.services;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a service by the workflow it runs: account, workflow group and workflow name.
 */
public class ServiceKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String accountName;
	private final String workflowGroup;
	private final String workflowName;

	public ServiceKey(String accountName, String workflowGroup, String workflowName) {
		this.accountName = accountName;
		this.workflowGroup = workflowGroup;
		this.workflowName = workflowName;
	}

	/** Reads a key written by {@link #toString()}: account/group/workflow. */
	public ServiceKey(String keyString) {
		// The limit of three lets the workflow name keep its own slashes: "acc/grp/a/b" gives
		// workflow "a/b". Parts left out become null, so "acc" has null group and workflow.
		String[] parts = keyString.split("/", 3);
		this.accountName = parts.length > 0 ? parts[0] : null;
		this.workflowGroup = parts.length > 1 ? parts[1] : null;
		this.workflowName = parts.length > 2 ? parts[2] : null;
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

	@Override
	public boolean equals(Object o) {
		// Also false for null, since instanceof fails on it.
		if (!(o instanceof ServiceKey)) return false;
		ServiceKey k = (ServiceKey) o;
		return Objects.equals(accountName, k.accountName) && Objects.equals(workflowGroup, k.workflowGroup)
				&& Objects.equals(workflowName, k.workflowName);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields equals compares, so equal keys share a hash.
		return Objects.hash(accountName, workflowGroup, workflowName);
	}

	@Override
	public String toString() {
		return accountName + "/" + workflowGroup + "/" + workflowName;
	}
}
