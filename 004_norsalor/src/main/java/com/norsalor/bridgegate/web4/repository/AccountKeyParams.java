/*
 * Serializable holder of account key form values: an account key, name, value, option string,
 * requested action, and a list of trading partner records. Each string getter returns an empty
 * string instead of null, so callers can compare or print the values without null checks. The list
 * is returned and replaced by reference, not copied.
 */
package com.norsalor.bridgegate.web4.repository;

import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountKeyParams implements Serializable {
	
	private String accountKey = null;
	
	private String accountName = null;
	
	private String accountOptions = null;
	
	private String actionReq = null;
	
	private String accountValue = null;
	
	/**
	 * Starts as an empty list, but setAccountDataList accepts any value including null, after
	 * which the getter returns null.
	 */
	private List<TradingPartnerInfo> accountDataList = new ArrayList<TradingPartnerInfo>();
	
	public String getAccountKey() {
		return accountKey != null ? accountKey : "";
	}
	public String getAccountName() {
		return accountName != null ? accountName : "";
	}
	public String getAccountOptions() {
		return accountOptions != null ? accountOptions : "";
	}
	public String getActionReq() {
		return actionReq != null ? actionReq : "";
	}
	public String getAccountValue() {
		return accountValue != null ? accountValue : "";
	}
	public List<TradingPartnerInfo> getAccountDataList() {
		return accountDataList;
	}
	public void setAccountKey(String accountKey) {
		this.accountKey = accountKey;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public void setAccountOptions(String accountOptions) {
		this.accountOptions = accountOptions;
	}
	public void setActionReq(String actionReq) {
		this.actionReq = actionReq;
	}
	public void setAccountValue(String accountValue) {
		this.accountValue = accountValue;
	}
	public void setAccountDataList(List<TradingPartnerInfo> accountDataList) {
		this.accountDataList = accountDataList;
	}
}
