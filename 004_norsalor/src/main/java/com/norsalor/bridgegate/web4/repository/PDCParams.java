/*
 * Serializable holder for the filter and action values of a data connection list, with two static
 * builders of choice maps for the direction and adapter type filters. Account name, options and
 * requested action read back as empty strings when unset, while connection name, adapter type and
 * direction can read back as null. Each static map is rebuilt on every call, keyed by internal
 * code with display text as the value, and each starts with an "ALL" entry.
 */
package com.norsalor.bridgegate.web4.repository;

import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDCParams implements Serializable {
	
	private String accountName = null;
	
	private String pdcAdapterType = null;
	
	private String pdcDirection = null;
	
	private String actionReq = null;
	
	private String accountOptions = null;
	
	private String connName = null;
	
	private List<PDCWrapper> pdcList = new ArrayList<PDCWrapper>();
	
	public String getAccountName() {
		return accountName != null ? accountName : "";
	}
	public String getAccountOptions() {
		return accountOptions != null ? accountOptions : "";
	}
	public String getActionReq() {
		return actionReq != null ? actionReq : "";
	}
	public String getConnName() {
		return connName;
	}
	public String getPdcAdapterType() {
		return pdcAdapterType;
	}
	public String getPdcDirection() {
		return pdcDirection;
	}
	public List<PDCWrapper> getPdcList() {
		return pdcList;
	}
	public void setPdcList(List<PDCWrapper> pdcList) {
		this.pdcList = pdcList;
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
	public void setConnName(String connName) {
		this.connName = connName;
	}
	public void setPdcAdapterType(String pdcAdapterType) {
		this.pdcAdapterType = pdcAdapterType;
	}
	public void setPdcDirection(String pdcDirection) {
		this.pdcDirection = pdcDirection;
	}
	
	/**
	 * The IN and OUT labels come from localized text lookups, so their display values follow the
	 * active language while the keys stay fixed.
	 */
	public static Map<String, String> getPdcDirections() {
		Map<String, String> pdcDirections = new HashMap<String, String>();
		pdcDirections.put("ALL", "ALL");
		pdcDirections.put("IN", LocalizedText.getLocalizedString("PDC_DATA_SRC_CONN"));
		pdcDirections.put("OUT", LocalizedText.getLocalizedString("PDC_DATA_DEST_CONN"));
		return pdcDirections;
	}
	
	/**
	 * Keys are recovered from each localized name through AdapterFactory, and null names are
	 * skipped. If two names map to the same key, only the later one stays in the map.
	 */
	public static Map<String, String> getPdcAdapterTypes() {
		Map<String, String> pdcAdapterTypes = new HashMap<String, String>();
		String[] adapters = AdapterFactory.getLocalizedDataTypes();
		pdcAdapterTypes.put("ALL", "ALL");
		for(String adapterType : adapters) {
			if(adapterType != null) {
				pdcAdapterTypes.put(AdapterFactory.getDataTypeFromLocalizedType(adapterType), adapterType);
			}
		}
		return pdcAdapterTypes;
	}
}
