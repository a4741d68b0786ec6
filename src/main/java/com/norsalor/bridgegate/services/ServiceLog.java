/*
 * An immutable record of one service run: the constructor sets every field and there are no
 * setters. The timestamp is stored as the Date reference passed in, and getDateTimestamp returns
 * that same object.
 */
package com.norsalor.bridgegate.services;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a service's history: which service ran which workflow, when, and with what result.
 */
public class ServiceLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String accountName;
	private String wfGroup;
	private String wfName;
	private Date dateTimestamp;
	private String status;

	public ServiceLog(String name, String accountName, String wfGroup, String wfName, Date dateTimestamp, String status) {
		this.name = name;
		this.accountName = accountName;
		this.wfGroup = wfGroup;
		this.wfName = wfName;
		this.dateTimestamp = dateTimestamp;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getWFGroup() {
		return wfGroup;
	}

	public String getWFName() {
		return wfName;
	}

	public Date getDateTimestamp() {
		return dateTimestamp;
	}

	public String getStatus() {
		return status;
	}
}
