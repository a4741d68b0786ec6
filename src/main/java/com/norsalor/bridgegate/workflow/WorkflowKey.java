/*
 * Names a workflow by up to three optional string parts: account, workflow group and workflow
 * name. All comparison ignores case: equals matches each part on its own, hashCode hashes the
 * lowercased parts, and compareTo and toString both go through getKeyString.
 */
package com.norsalor.bridgegate.workflow;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names one workflow: its account, workflow group and workflow name. Used by schedules to list
 * the workflows they run and as the key of workflow log lines.
 */
public class WorkflowKey implements Serializable, Comparable<WorkflowKey> {

	private static final long serialVersionUID = 1L;

	private String accountName;
	private String workflowGroup;
	private String workflowName;

	public WorkflowKey() {
	}

	public WorkflowKey(String workflowName) {
		this.workflowName = workflowName;
	}

	public WorkflowKey(String accountName, String workflowGroup, String workflowName) {
		this.accountName = accountName;
		this.workflowGroup = workflowGroup;
		this.workflowName = workflowName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getWorkflowGroup() {
		return workflowGroup;
	}

	public void setWorkflowGroup(String workflowGroup) {
		this.workflowGroup = workflowGroup;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	/** account/group/workflow, leaving out the parts that are not set. */
	public String getKeyString() {
		// Separators are added only between parts that are set, so ("acme", null, "orders") gives
		// "acme/orders", and a key with no parts set gives "".
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { accountName, workflowGroup, workflowName }) {
			if (part == null || part.length() == 0) continue;
			if (sb.length() > 0) sb.append("/");
			sb.append(part);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof WorkflowKey)) return false;
		WorkflowKey k = (WorkflowKey) o;
		return eq(accountName, k.accountName) && eq(workflowGroup, k.workflowGroup) && eq(workflowName, k.workflowName);
	}

	private static boolean eq(String a, String b) {
		// A null part equals only another null, so "Orders" matches "ORDERS" but a null group does
		// not match "".
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public int hashCode() {
		// The parts are lowercased before hashing so that keys equal under the case-blind equals
		// also get the same hash code.
		return Objects.hash(lower(accountName), lower(workflowGroup), lower(workflowName));
	}

	private static String lower(String s) {
		return s == null ? null : s.toLowerCase();
	}

	public int compareTo(WorkflowKey o) {
		// Orders by the joined key string, ignoring case, so "acme/a" sorts before "ACME/B".
		return getKeyString().compareToIgnoreCase(o.getKeyString());
	}

	@Override
	public String toString() {
		return getKeyString();
	}
}
