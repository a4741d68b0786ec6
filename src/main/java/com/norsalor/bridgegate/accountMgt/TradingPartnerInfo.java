package com.norsalor.bridgegate.accountMgt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One key of an account's trading partner data (a row of bg_trading_partners): the account, the
 * trading partner (empty for the account's own keys), the key and its value, and whether the key
 * is searchable and unique ("Y"/"N"). A trading partner itself is a TradingPartnerInfo that holds
 * its keys in {@link #getTradingPartnerInfoList()}.
 */
public class TradingPartnerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int numberOfTPThatMatchLookup = 0;
	private ArrayList<TradingPartnerInfo> tradingPartnerInfoList = new ArrayList<TradingPartnerInfo>();
	private Map<String, TradingPartnerInfo> tradingPartnerInfoMap = new LinkedHashMap<String, TradingPartnerInfo>();

	public TradingPartnerInfo() {
	}

	public TradingPartnerInfo(String accountId, String fieldKey, String fieldValue, String tradingPartnerId, boolean searchable, boolean unique) {
		this.accountId = accountId;
		this.fieldKey = fieldKey;
		this.fieldValue = fieldValue;
		this.tradingPartnerId = tradingPartnerId;
		this.searchable = searchable ? "Y" : "N";
		this.unique = unique ? "Y" : "N";
	}

	private String accountFieldId;
	private String accountId;
	private String accountName;
	private String tradingPartnerId;
	private String fieldKey;
	private String fieldValue;
	private String searchable = "N";
	private String unique = "N";

	public String getAccountFieldId() {
		return accountFieldId;
	}

	public void setAccountFieldId(String accountFieldId) {
		this.accountFieldId = accountFieldId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getTradingPartnerId() {
		return tradingPartnerId;
	}

	public void setTradingPartnerId(String tradingPartnerId) {
		this.tradingPartnerId = tradingPartnerId;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}

	public String getSearchable() {
		return searchable;
	}

	public void setSearchable(String searchable) {
		this.searchable = searchable;
	}

	public String getUnique() {
		return unique;
	}

	public void setUnique(String unique) {
		this.unique = unique;
	}

	/** How many trading partners matched the lookup that found this one. */
	public int getNumberOfTPThatMatchLookup() {
		return numberOfTPThatMatchLookup;
	}

	public void setNumberOfTPThatMatchLookup(int n) {
		this.numberOfTPThatMatchLookup = n;
	}

	public boolean isSearchable() {
		return "Y".equalsIgnoreCase(searchable);
	}

	public boolean isUnique() {
		return "Y".equalsIgnoreCase(unique);
	}

	/** Adds a key to this trading partner (a later key of the same name replaces the earlier). */
	public void addTradingPartnerInfo(TradingPartnerInfo key) {
		TradingPartnerInfo old = tradingPartnerInfoMap.put(key.getFieldKey(), key);
		if (old != null) {
			tradingPartnerInfoList.remove(old);
		}
		tradingPartnerInfoList.add(key);
	}

	public ArrayList<TradingPartnerInfo> getTradingPartnerInfoList() {
		return tradingPartnerInfoList;
	}

	public Map<String, TradingPartnerInfo> getTradingPartnerInfoMap() {
		return tradingPartnerInfoMap;
	}

	/** The value of one of this trading partner's keys, or null. */
	public String getValue(String key) {
		TradingPartnerInfo t = tradingPartnerInfoMap.get(key);
		return t == null ? null : t.getFieldValue();
	}

	/** The same as {@link #getValue(String)}, under the name workflow variables use. */
	public String getValueByKey(String key) {
		return getValue(key);
	}

	public List<String> getKeys() {
		return new ArrayList<String>(tradingPartnerInfoMap.keySet());
	}

	@Override
	public String toString() {
		return "TradingPartnerInfo[" + accountId + ", " + tradingPartnerId + ", " + fieldKey + "=" + fieldValue + "]";
	}
}
