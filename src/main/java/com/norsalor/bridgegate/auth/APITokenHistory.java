/*
 * Holds one recorded use of a token as a serializable bean. Every accessor stores or returns its
 * value as given, with no checks, so null and any text are kept. Unset texts stay null and tokenId
 * stays 0.
 */
package com.norsalor.bridgegate.auth;

import java.io.Serializable;
import java.util.Date;

/**
 * One use of an API token (table bg_api_token_history): from where, for which account and
 * workflow, and when.
 */
public class APITokenHistory implements Serializable {
	/**
	 * Kept fixed so Java serialization can read instances written with the same value; changing it
	 * makes older serialized copies fail to read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Links this use to an APIToken by id; 0 until set, and nothing here checks that such a token
	 * exists.
	 */
	private int tokenId;
	private String name;
	/**
	 * The ip and host are separate texts; nothing here derives one from the other.
	 */
	private String ip;
	private String host;
	private String account;
	private String workflowGrp;
	private String workflow;
	private String resolvedDetails;
	/**
	 * The caller's Date object is kept as is, not copied, so changing it later changes this
	 * record.
	 */
	private Date date;

	public int getTokenId() {
		return tokenId;
	}

	public void setTokenId(int tokenId) {
		this.tokenId = tokenId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getWorkflowGrp() {
		return workflowGrp;
	}

	public void setWorkflowGrp(String workflowGrp) {
		this.workflowGrp = workflowGrp;
	}

	public String getWorkflow() {
		return workflow;
	}

	public void setWorkflow(String workflow) {
		this.workflow = workflow;
	}

	public String getResolvedDetails() {
		return resolvedDetails;
	}

	public void setResolvedDetails(String resolvedDetails) {
		this.resolvedDetails = resolvedDetails;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

}
