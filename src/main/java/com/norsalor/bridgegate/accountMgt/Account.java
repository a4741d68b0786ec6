package com.norsalor.bridgegate.accountMgt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account (a customer of the server): its name and status, its address, its administrator,
 * its users and its trading partner data. Stored in bg_accounts by {@code AdminPersister}.
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String STATUS_ACTIVE = "ACTIVE";
	public static final String STATUS_INACTIVE = "INACTIVE";
	public static final String STATUS_DELETED = "DELETED";

	private ArrayList<User> usersList = new ArrayList<User>();
	private transient List<com.norsalor.bridgegate.WorkflowGroup> wfGroups = new ArrayList<com.norsalor.bridgegate.WorkflowGroup>();
	private ArrayList<User> defaultAccUsersList = new ArrayList<User>();
	/** The account's own keys (no trading partner) and the trading partners, each with its keys. */
	private ArrayList<TradingPartnerInfo> tradingPartnerInfoList = new ArrayList<TradingPartnerInfo>();
	private Map<String, TradingPartnerInfo> accountKeys = new LinkedHashMap<String, TradingPartnerInfo>();

	public Account() {
	}

	public Account(String accountName) {
		this.accountName = accountName;
	}

	public Account(String accountId, String accountName) {
		this.accountId = accountId;
		this.accountName = accountName;
	}

	private String accountId;
	private String accountName;
	private String accountStatus = "ACTIVE";
	private String accountAddressId;
	private String accountAdminUserId;
	private User accountAdminUser;
	private Address address;
	private boolean defAccountFlag;
	private boolean usrAccountFlag;
	private String defaultNewAccount;
	private Boolean confirm;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/** The names of the account's com groups: the folders of its account folder, as the account tree reads them. */
	public ArrayList<String> getComGroups() {
		String[] dirs = accountName == null ? null
				: com.norsalor.util.FileUtil.getDirectoryListing(accountName, com.norsalor.util.FileUtil.ACCOUNT_ROOT, com.norsalor.util.FileUtil.DIRECTORY);
		ArrayList<String> groups = new ArrayList<String>();
		if (dirs != null) {
			for (String d : dirs) {
				groups.add(d);
			}
		}
		return groups;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getAccountAddressId() {
		return accountAddressId;
	}

	public void setAccountAddressId(String accountAddressId) {
		this.accountAddressId = accountAddressId;
	}

	public String getAccountAdminUserId() {
		return accountAdminUserId;
	}

	public void setAccountAdminUserId(String accountAdminUserId) {
		this.accountAdminUserId = accountAdminUserId;
	}

	public User getAccountAdminUser() {
		return accountAdminUser;
	}

	public void setAccountAdminUser(User accountAdminUser) {
		this.accountAdminUser = accountAdminUser;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public boolean getDefAccountFlag() {
		return defAccountFlag;
	}

	public void setDefAccountFlag(boolean defAccountFlag) {
		this.defAccountFlag = defAccountFlag;
	}

	public boolean getUsrAccountFlag() {
		return usrAccountFlag;
	}

	public void setUsrAccountFlag(boolean usrAccountFlag) {
		this.usrAccountFlag = usrAccountFlag;
	}

	public String getDefaultNewAccount() {
		return defaultNewAccount;
	}

	public void setDefaultNewAccount(String defaultNewAccount) {
		this.defaultNewAccount = defaultNewAccount;
	}

	public Boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(Boolean confirm) {
		this.confirm = confirm;
	}

	/** The address of a new account (as the form sets it). */
	public void setAccountAddress(Address address) {
		this.address = address;
		this.accountAddressId = address != null ? address.getId() : null;
	}

	/** The account's workflow groups as a page lists them (set by the page's service). */
	public List<com.norsalor.bridgegate.WorkflowGroup> getWfGroups() {
		if (wfGroups == null) {
			wfGroups = new ArrayList<com.norsalor.bridgegate.WorkflowGroup>();
		}
		return wfGroups;
	}

	public void setWfGroups(List<com.norsalor.bridgegate.WorkflowGroup> wfGroups) {
		this.wfGroups = wfGroups != null ? wfGroups : new ArrayList<com.norsalor.bridgegate.WorkflowGroup>();
	}

	public ArrayList<User> getUsersList() {
		return usersList;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void setUsersList(ArrayList usersList) {
		this.usersList = usersList == null ? new ArrayList<User>() : usersList;
	}

	public List<User> getDefaultAccUsersList() {
		return defaultAccUsersList;
	}

	public void setDefaultAccUsersList(ArrayList<User> list) {
		this.defaultAccUsersList = list == null ? new ArrayList<User>() : list;
	}

	public ArrayList<TradingPartnerInfo> getTradingPartnerInfoList() {
		return tradingPartnerInfoList;
	}

	public void setTradingPartnerInfoList(ArrayList<TradingPartnerInfo> list) {
		this.tradingPartnerInfoList = list == null ? new ArrayList<TradingPartnerInfo>() : list;
	}

	/** The account's own keys (the trading partner data without a trading partner) by key. */
	public Map<String, TradingPartnerInfo> getAccountKeys() {
		return accountKeys;
	}

	public void setAccountKeys(Map<String, TradingPartnerInfo> keys) {
		this.accountKeys = keys == null ? new LinkedHashMap<String, TradingPartnerInfo>() : keys;
	}

	/** The account's own keys as a list. */
	public ArrayList<TradingPartnerInfo> getAccountInfoList() {
		return new ArrayList<TradingPartnerInfo>(accountKeys.values());
	}

	/** The trading partner of this id, or null. */
	public TradingPartnerInfo getTradingPartnerInfoById(String tradingPartnerId) {
		for (TradingPartnerInfo t : tradingPartnerInfoList) {
			if (t.getTradingPartnerId() != null && t.getTradingPartnerId().equals(tradingPartnerId)) {
				return t;
			}
		}
		return null;
	}

	public boolean isActive() {
		return STATUS_ACTIVE.equalsIgnoreCase(accountStatus);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Account)) {
			return false;
		}
		Account a = (Account) o;
		return accountId != null ? accountId.equals(a.accountId) : accountName != null && accountName.equalsIgnoreCase(a.accountName);
	}

	@Override
	public int hashCode() {
		return accountId != null ? accountId.hashCode() : accountName != null ? accountName.toLowerCase().hashCode() : 0;
	}

	@Override
	public String toString() {
		return "Account[" + accountId + ", " + accountName + ", " + accountStatus + "]";
	}
}
