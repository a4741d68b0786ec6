/*
 * Holds one service's settings and the state the console shows, as a serializable bean with a
 * getter and setter per field. The workflow it runs is named by account, group and wfName, with
 * containingWorkflow filling in for a missing wfName in both directions. getServiceKey turns the
 * three names into the key that identifies the service. The cluster remaining counts and the
 * history list are live collections that callers fill through their getters.
 */
package com.norsalor.bridgegate.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service: a workflow started by an event (a listener, a web-service call, a queue) rather
 * than by a schedule. It names the workflow it runs and carries the state the console shows.
 */
public class Service implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	/**
	 * A new service is enabled unless set otherwise.
	 */
	private boolean enabled = true;
	private String accountName;
	private String wfGroup;
	private String wfName;
	/**
	 * Stands in for wfName when wfName is null; the three-name constructor sets both to the same
	 * name.
	 */
	private String containingWorkflow;
	private String adapterType;
	/**
	 * Defaults to one thread; the setter stores any value unchecked, zero or negative included.
	 */
	private int maxConcurrentWorkflowThreads = 1;
	private String workerGroup;
	private String errMsg;
	private boolean isExecuting = false;
	private String remainingCount;
	/**
	 * A LinkedHashMap, so the display string lists cluster members in the order their counts were
	 * first put.
	 */
	private Map<String, String> clustrRemainingCount = new LinkedHashMap<String, String>();
	/**
	 * Never null: it starts empty and setSvcLogs replaces null with an empty list.
	 */
	private List<ServiceLog> svcLogs = new ArrayList<ServiceLog>();
	private Calendar lastRunTime;

	public Service() {
	}

	public Service(String accountName, String wfGroup, String wfName) {
		this.accountName = accountName;
		this.wfGroup = wfGroup;
		this.wfName = wfName;
		this.containingWorkflow = wfName;
	}

	/**
	 * A new key on each call, built from the wfName field, not from getWFName, so it holds null
	 * there if wfName was cleared after construction.
	 */
	public ServiceKey getServiceKey() {
		return new ServiceKey(accountName, wfGroup, wfName);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setEnabled(Boolean enabled) {
		// A null Boolean counts as disabled.
		this.enabled = enabled != null && enabled.booleanValue();
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getWFGroup() {
		return wfGroup;
	}

	public void setWFGroup(String wfGroup) {
		this.wfGroup = wfGroup;
	}

	public String getWFName() {
		return wfName != null ? wfName : containingWorkflow;
	}

	public void setWFName(String wfName) {
		this.wfName = wfName;
	}

	public String getContainingWorkflow() {
		return containingWorkflow;
	}

	public void setContainingWorkflow(String containingWorkflow) {
		this.containingWorkflow = containingWorkflow;
		// Fills wfName only when it is null, so a name already given by setWFName or the
		// constructor is kept.
		if (wfName == null) wfName = containingWorkflow;
	}

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public int getMaxConcurrentWorkflowThreads() {
		return maxConcurrentWorkflowThreads;
	}

	public void setMaxConcurrentWorkflowThreads(int maxConcurrentWorkflowThreads) {
		this.maxConcurrentWorkflowThreads = maxConcurrentWorkflowThreads;
	}

	public String getWorkerGroup() {
		return workerGroup;
	}

	public void setWorkerGroup(String workerGroup) {
		this.workerGroup = workerGroup;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public boolean isExecuting() {
		return isExecuting;
	}

	public void setIsExecuting(boolean isExecuting) {
		this.isExecuting = isExecuting;
	}

	public String getRemainingCount() {
		return remainingCount;
	}

	public void setRemainingCount(String remainingCount) {
		this.remainingCount = remainingCount;
	}

	/** Remaining work per cluster member, keyed by "name(url)". */
	public Map<String, String> getClustrRemainingCount() {
		// The live map, so entries a caller puts here show up in
		// getClusterRemainingCountDisplayStr.
		return clustrRemainingCount;
	}

	/** The cluster members' remaining counts as "name(url): count" lines for display. */
	public String getClusterRemainingCountDisplayStr() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : clustrRemainingCount.entrySet()) {
			// The separator goes only between entries: {"a(u1)"="3", "b(u2)"="0"} gives "a(u1):
			// 3<br>b(u2): 0", and an empty map gives "".
			if (sb.length() > 0) sb.append("<br>");
			sb.append(entry.getKey()).append(": ").append(entry.getValue());
		}
		return sb.toString();
	}

	public List<ServiceLog> getSvcLogs() {
		return svcLogs;
	}

	public void setSvcLogs(List<ServiceLog> svcLogs) {
		// Keeps getSvcLogs from ever returning null.
		this.svcLogs = svcLogs != null ? svcLogs : new ArrayList<ServiceLog>();
	}

	public Calendar getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(Calendar lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	@Override
	public String toString() {
		// Uses getWFName, so a service with only a containing workflow still shows a name; null
		// fields print as "null".
		return name + " [" + accountName + "/" + wfGroup + "/" + getWFName() + "]";
	}
}
