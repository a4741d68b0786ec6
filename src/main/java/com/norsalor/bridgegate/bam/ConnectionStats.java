package com.norsalor.bridgegate.bam;

import java.io.Serializable;
import java.util.Date;

/**
 * The checks of one listening socket port as the connection monitor counted them: the service
 * (account, workflow group, workflow) listening there, how many checks ran and failed, and its
 * status: OK while it answers and never failed, WARN when it answers again after failures, ALERT
 * while it does not answer.
 */
public class ConnectionStats implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String listeningPort;
	private String account;
	private String wfGroup;
	private String workflow;
	private String serverName;
	private boolean onPrimary = true;
	private long checks;
	private long failures;
	private boolean answering;
	private Date lastCheck;

	public ConnectionStats(String listeningPort) {
		this.listeningPort = listeningPort;
	}

	public String getListeningPort() {
		return listeningPort;
	}

	/** ALERT while the port does not answer, WARN when some checks failed, else OK. */
	public String getStatus() {
		if (!answering && checks > 0) {
			return "ALERT";
		}
		return failures > 0 ? "WARN" : "OK";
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

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/** True when the stats come from the server the service primarily runs on (this one). */
	public boolean isOnPrimary() {
		return onPrimary;
	}

	public void setOnPrimary(boolean onPrimary) {
		this.onPrimary = onPrimary;
	}

	public long getChecks() {
		return checks;
	}

	public void setChecks(long checks) {
		this.checks = checks;
	}

	public long getFailures() {
		return failures;
	}

	public void setFailures(long failures) {
		this.failures = failures;
	}

	public boolean isAnswering() {
		return answering;
	}

	public void setAnswering(boolean answering) {
		this.answering = answering;
	}

	public Date getLastCheck() {
		return lastCheck;
	}

	public void setLastCheck(Date lastCheck) {
		this.lastCheck = lastCheck;
	}
}
