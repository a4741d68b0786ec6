/*
 * Holds one user or group record with its granted rights, its password history and its account and
 * FTP settings, plus static rules that sort permission names into menu sections. Rights live in a
 * map from name to granted flag. setRight keeps permissionNames in step with that map, and the
 * permission checks read the map and the accountsToAdmin list. The password history is one
 * separator-joined string that updatePasswordHistory rewrites and getPasswordHistoryList splits
 * back, newest first. Equality rests on the stored id, and copy() gives an editing copy with its
 * own collections.
 */
package com.norsalor.bridgegate.accountMgt;

import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A user (or a user group, type "group") of the server: login, password and its history, status,
 * rights (permission names), the accounts the user works in and administers, FTP settings and
 * how the user authenticates. Stored in bg_portal_user by {@code AdminPersister}.
 */
public class User implements Serializable {
	/**
	 * Fixed, so serialized users stay readable after compatible field changes; every non-transient
	 * field is written with the user, including the AuthService held in authService, which must
	 * therefore be serializable when set.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Values of the type field; isGroup matches TYPE_GROUP ignoring case, and a new User starts
	 * with the value of TYPE_USER.
	 */
	public static final String TYPE_USER = "user";
	public static final String TYPE_GROUP = "group";
	public static final String TYPE_TRADING_PARTNER_USER = "tpusr";
	/**
	 * isActive compares status with STATUS_ACTIVE ignoring case, so "active" counts too; a new
	 * User starts with this value.
	 */
	public static final String STATUS_ACTIVE = "ACTIVE";
	public static final String STATUS_INACTIVE = "INACTIVE";
	/**
	 * Key in the rights map that isDeletable requires of an account administrator; it sits in none
	 * of the section lists, so getKnownPermissions does not return it.
	 */
	public static final String ACCOUNT_ADMIN_RIGHT = "Account Admin";
	/** How many earlier passwords the password history keeps. */
	public static final int PASSWORD_HISTORY_SIZE = 5;
	/**
	 * The record-separator control character U+001E, placed between entries of passwordHistory by
	 * updatePasswordHistory and split on by getPasswordHistoryList.
	 */
	private static final String HISTORY_SEPARATOR = "\u001E";

	/** The permissions of each menu section (a permission name may sit in more than one). */
	private static final List<String> DASHBOARD = Arrays.asList("DASHBOARD_RIGHTS", "TRACKING_REPORTS_RIGHTS",
			"TRACKING_REPORTS_RIGHTS_VIEW_ONLY", "BAM_RIGHTS", "BAM_RIGHTS_VIEW_ONLY", "ACTIVE_TXN_RIGHTS");
	/**
	 * A name may sit in several lists: SCHEDULE_RIGHTS and DATA_DEPOT_RIGHTS are in both OPERATION
	 * and OTHER, so isOperation and membership in OTHER are not exclusive.
	 */
	private static final List<String> OPERATION = Arrays.asList("EXECUTE_RIGHTS", "EXECUTE_HISTORY_RIGHTS",
			"TRANSACTION_RIGHTS", "TRANSACTION_SEARCH_RIGHTS", "TRANSACTION_SUMMARY_RIGHTS", "QUEUED_TRANSACTION_RIGHTS",
			"SCHEDULE_RIGHTS", "SCHEDULE_ADMIN_RIGHTS", "SCHEDULE_QUEUES_RIGHTS", "SCHEDULE_CALENDAR_RIGHTS",
			"SERVICES_RIGHTS", "MESSAGE_QUEUES_RIGHTS", "MANAGE_WORKFLOW_RIGHTS", "MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY",
			"ACTION_RIGHTS", "UPDATE_DATA_RIGHTS", "DATA_DEPOT_RIGHTS", "RESTORE_RIGHTS");
	/**
	 * Also holds USER_CANNOT_CHANGE_PASSWORD, so getKnownPermissions returns it as well;
	 * SYSTEM_RIGHTS is shared with SUPPORT and CONNECT_ADMIN_RIGHTS with OTHER.
	 */
	private static final List<String> ADMINISTRATION = Arrays.asList("ADMIN_RIGHTS", "TRADING_PARTNER_RIGHTS",
			"TRADING_PARTNER_RIGHTS_VIEW_ONLY", "TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY", "TP_ADMINISTRATOR_RIGHTS",
			"SERVER_CONFIG_RIGHTS", "SERVER_CONFIG_RIGHTS_VIEW", "SERVER_CLUSTER_RIGHTS", "SERVER_POOL_RIGHTS",
			"CERT_MGR_RIGHTS", "CERT_MGR_RIGHTS_VIEW", "CERT_MGR_RIGHTS_ADD", "CERT_MGR_RIGHTS_DELETE",
			"SCHEDULER_ADMIN_RIGHTS", "DATA_CONNECTIONS_RIGHTS", "ACCOUNT_DATA_RIGHTS", "KERBEROS_ADMINISTRATION_RIGHTS",
			"SERVER_LOG_CONFIGURATION_RIGHTS", "WORKFLOW_LOG_CONFIGURATION_RIGHTS", "TEMPLATE_TRANSFER_RIGHTS",
			"MIGRATION_RIGHTS", "SYSTEM_RIGHTS", "FTP_ADMIN_RIGHTS", "CLOUDDRIVE_ADMIN_RIGHTS", "CONNECT_ADMIN_RIGHTS",
			"USER_CANNOT_CHANGE_PASSWORD");
	/**
	 * Read only by getKnownPermissions; no section test checks this list.
	 */
	private static final List<String> OTHER = Arrays.asList("FOLDER_FULL_RIGHTS", "CLOUDDRIVE_RIGHTS", "CONNECT_ADMIN_RIGHTS",
			"SCHEDULE_RIGHTS", "DATA_DEPOT_RIGHTS");
	private static final List<String> SUPPORT = Arrays.asList("VIEW_RIGHTS", "CLIENT_DOWNLOAD_RIGHTS", "SYSTEM_RIGHTS");

	/** Every permission name the server knows (the menu sections and the other rights). */
	public static List<String> getKnownPermissions() {
		List<String> all = new ArrayList<String>();
		// Sections are walked in the order DASHBOARD, OPERATION, ADMINISTRATION, SUPPORT, OTHER. A
		// shared name keeps its first position, so SYSTEM_RIGHTS lands with the administration
		// names, not the support ones.
		for (List<String> section : Arrays.asList(DASHBOARD, OPERATION, ADMINISTRATION, SUPPORT, OTHER)) {
			for (String p : section) {
				// The contains check drops names already added; a linear search is enough for a
				// few dozen names.
				if (!all.contains(p)) {
					all.add(p);
				}
			}
		}
		// A new list on each call, so callers may change it without touching the sections.
		return all;
	}

	/** Permission names of the transfer protocols (FTP, SFTP, AS2, ...): they end in _PROTOCOL. */
	public static boolean isProtocol(String permission) {
		// Case-insensitive, so "sftp_protocol" gives true; null gives false instead of throwing.
		return permission != null && permission.toUpperCase().endsWith("_PROTOCOL");
	}

	/** Permission names of the folder rights (FOLDER_...). */
	public static boolean isFolder(String permission) {
		return permission != null && permission.toUpperCase().startsWith("FOLDER_");
	}

	/**
	 * Same prefix rule as isFolder: BAM_RIGHTS and BAM_RIGHTS_VIEW_ONLY match, and both are
	 * dashboard names too.
	 */
	public static boolean isBAM(String permission) {
		return permission != null && permission.toUpperCase().startsWith("BAM_");
	}

	public static boolean isCLOUDDRIVE(String permission) {
		return permission != null && permission.toUpperCase().startsWith("CLOUDDRIVE_");
	}

	public static boolean isCONNECT(String permission) {
		return permission != null && permission.toUpperCase().startsWith("CONNECT_");
	}

	/**
	 * Unlike the prefix tests, the section tests are exact and case-sensitive: "dashboard_rights"
	 * gives false, and null gives false.
	 */
	public static boolean isDashboard(String permission) {
		return DASHBOARD.contains(permission);
	}

	public static boolean isOperation(String permission) {
		return OPERATION.contains(permission);
	}

	public static boolean isAdministration(String permission) {
		return ADMINISTRATION.contains(permission);
	}

	public static boolean isSupport(String permission) {
		return SUPPORT.contains(permission);
	}

	/**
	 * Puts the user's current password in front of its password history (keeping the last
	 * {@link #PASSWORD_HISTORY_SIZE}) and sets the new password; the callers set the change date where
	 * it changes. The caller names itself for the log.
	 */
	public static User updatePasswordHistory(String caller, User user, String newPassword) {
		// Works on a parsed copy; the user's passwordHistory string changes only at
		// setPasswordHistory below, and the same User object is returned, not a copy.
		List<String> history = new ArrayList<String>(user.getPasswordHistoryList());
		// Removing before inserting keeps each password once: with history [a,b,c] and current
		// password b the list becomes [b,a,c]. A null or empty current password is not recorded,
		// and the list is only trimmed.
		if (user.getPassword() != null && !user.getPassword().isEmpty()) {
			history.remove(user.getPassword());
			history.add(0, user.getPassword());
		}
		// Drops the oldest entries from the end: with five stored [a,b,c,d,e] and current password
		// f, [f,a,b,c,d,e] becomes [f,a,b,c,d].
		while (history.size() > PASSWORD_HISTORY_SIZE) {
			history.remove(history.size() - 1);
		}
		// The separator goes only between entries, so an empty list yields "", which
		// getPasswordHistoryList reads back as empty.
		StringBuilder sb = new StringBuilder();
		for (String h : history) {
			if (sb.length() > 0) {
				sb.append(HISTORY_SEPARATOR);
			}
			sb.append(h);
		}
		user.setPasswordHistory(sb.toString());
		// Must come after the history is built, since the history is made from the password being
		// replaced.
		user.setPassword(newPassword);
		// Logs the caller and the user name only, never a password.
		Log.debug(User.class, caller + ": password history updated for user " + user.getUserName());
		return user;
	}

	/**
	 * Public fields set and read directly, without accessors.
	 */
	public String mfaMode;
	public String totpCode;

	/**
	 * Right name to granted flag. The field is final, so copy() fills the copy's own map with
	 * putAll, and getRights hands out this live map.
	 */
	private final Map<String, Boolean> rights = new HashMap<String, Boolean>();
	/**
	 * setAccounts stores a copy and turns null into an empty list, so getAccountIDs and
	 * getAccountNames iterate without a null check.
	 */
	private List<Account> accounts = new ArrayList<Account>();
	/**
	 * setTradingPartners turns null into an empty list, so getTradingPartners does not return null
	 * after a set.
	 */
	private ArrayList<TradingPartnerInfo> tradingPartners = new ArrayList<TradingPartnerInfo>();
	private String id;
	private String userName;
	private String password;
	private String cpassword;
	private String opassword;
	private String email;
	private String status = "ACTIVE";
	private String type = "user";
	private String groupName;
	private long groupId;
	private AuthService authService;
	private String authType;
	private String samlResponse;
	private String secretKey;
	private boolean require2FA;
	private String landingPage;
	private Date lastLoginTimestamp;
	private Date loginDate;
	private Locale localePref;
	/**
	 * Starts empty, so a new user has no history; the format is described at HISTORY_SEPARATOR.
	 */
	private String passwordHistory = "";
	private Date pwdChangeDate;
	private int pwdExpiry;
	private boolean passwordExpires;
	private boolean resetOnLogin;
	private boolean permanent;
	private boolean preserveAccount;
	private String preservedAccountId;
	private String portalAccountIdToSelect;
	private Integer selectedId;
	private String selGroupName;
	private String sinDefaultAccountId;
	private String defaultAccountId;
	private String[] defaultAccountIds;
	private String defaultAccount;
	private Account activeAccount;
	/**
	 * Raw list read by canAdminAccount with contains(accountId), so only elements equal to the
	 * account id string match. It is kept apart from the hasAccountToAdmin flag.
	 */
	private ArrayList accountsToAdmin = new ArrayList();
	private boolean hasAccountToAdmin;
	private ArrayList permissionIds = new ArrayList();
	/**
	 * setRight adds and removes names here; setPermissionNames replaces the list without touching
	 * the rights map.
	 */
	private ArrayList permissionNames = new ArrayList();
	private ArrayList userPermissions = new ArrayList();
	/**
	 * Selections from edit forms; hasPermission searches these after the rights map, and each may
	 * be null.
	 */
	private String[] usrPermissions;
	private String[] usrTPPermissions;
	private String[] usrServerPermissions;
	private String[] usrMWPermissions;
	private String[] usrCertPermissions;
	private String[] usrBAMPermissions;
	private String[] usrTrackingPermissions;
	private String[] usrAccounts;
	private List<String> ftpDirs = new ArrayList<String>();
	private List<String> assignSites = new ArrayList<String>();
	private int ftpQuota;
	private boolean ftpQuotaUnlimited;
	private String FTPStartDirectory;
	private boolean ftpStartDirGroupSetting;
	/**
	 * When true, getFtpStartDirectoryWithGroupSetting appends the user name to FTPStartDirectory.
	 */
	private boolean addUserToFtpStartDir;
	private boolean FTPPermission;
	private boolean createNewTP;
	private String ipAddressAction;
	private boolean isLoggedIn;
	/**
	 * A Boolean that is null until set; isConfirm returns it as is, so a caller that unboxes it
	 * must handle null.
	 */
	private Boolean confirm;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCpassword() {
		return cpassword;
	}

	public void setCpassword(String cpassword) {
		this.cpassword = cpassword;
	}

	public String getOpassword() {
		return opassword;
	}

	public void setOpassword(String opassword) {
		this.opassword = opassword;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public AuthService getAuthService() {
		return authService;
	}

	public void setAuthService(AuthService authService) {
		this.authService = authService;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getSamlResponse() {
		return samlResponse;
	}

	public void setSamlResponse(String samlResponse) {
		this.samlResponse = samlResponse;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * Two getters for one flag, so both the get and the is property styles find it.
	 */
	public boolean getRequire2FA() {
		return require2FA;
	}

	public boolean isRequire2FA() {
		return require2FA;
	}

	public void setRequire2FA(boolean require2FA) {
		this.require2FA = require2FA;
	}

	public String getLandingPage() {
		return landingPage;
	}

	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}

	public Date getLastLoginTimestamp() {
		return lastLoginTimestamp;
	}

	public void setLastLoginTimestamp(Date lastLoginTimestamp) {
		this.lastLoginTimestamp = lastLoginTimestamp;
	}

	public Date getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(Date loginDate) {
		this.loginDate = loginDate;
	}

	public Locale getLocalePref() {
		return localePref;
	}

	public void setLocalePref(Locale localePref) {
		this.localePref = localePref;
	}

	public String getPasswordHistory() {
		return passwordHistory;
	}

	public void setPasswordHistory(String passwordHistory) {
		this.passwordHistory = passwordHistory;
	}

	public Date getPwdChangeDate() {
		return pwdChangeDate;
	}

	public void setPwdChangeDate(Date pwdChangeDate) {
		this.pwdChangeDate = pwdChangeDate;
	}

	public int getPwdExpiry() {
		return pwdExpiry;
	}

	public void setPwdExpiry(int pwdExpiry) {
		this.pwdExpiry = pwdExpiry;
	}

	public boolean isPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(boolean passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	public boolean isResetOnLogin() {
		return resetOnLogin;
	}

	public void setResetOnLogin(boolean resetOnLogin) {
		this.resetOnLogin = resetOnLogin;
	}

	public boolean isPermanent() {
		return permanent;
	}

	public void setPermanent(boolean permanent) {
		this.permanent = permanent;
	}

	public boolean isPreserveAccount() {
		return preserveAccount;
	}

	public void setPreserveAccount(boolean preserveAccount) {
		this.preserveAccount = preserveAccount;
	}

	public String getPreservedAccountId() {
		return preservedAccountId;
	}

	public void setPreservedAccountId(String preservedAccountId) {
		this.preservedAccountId = preservedAccountId;
	}

	public String getPortalAccountIdToSelect() {
		return portalAccountIdToSelect;
	}

	public void setPortalAccountIdToSelect(String portalAccountIdToSelect) {
		this.portalAccountIdToSelect = portalAccountIdToSelect;
	}

	public Integer getSelectedId() {
		return selectedId;
	}

	public void setSelectedId(Integer selectedId) {
		this.selectedId = selectedId;
	}

	public String getSelGroupName() {
		return selGroupName;
	}

	public void setSelGroupName(String selGroupName) {
		this.selGroupName = selGroupName;
	}

	public String getSinDefaultAccountId() {
		return sinDefaultAccountId;
	}

	public void setSinDefaultAccountId(String sinDefaultAccountId) {
		this.sinDefaultAccountId = sinDefaultAccountId;
	}

	public String getDefaultAccountId() {
		return defaultAccountId;
	}

	public void setDefaultAccountId(String defaultAccountId) {
		this.defaultAccountId = defaultAccountId;
	}

	public String[] getDefaultAccountIds() {
		return defaultAccountIds;
	}

	public void setDefaultAccountIds(String[] defaultAccountIds) {
		this.defaultAccountIds = defaultAccountIds;
	}

	public String getDefaultAccount() {
		return defaultAccount;
	}

	public void setDefaultAccount(String defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public Account getActiveAccount() {
		return activeAccount;
	}

	public void setActiveAccount(Account activeAccount) {
		this.activeAccount = activeAccount;
	}

	public ArrayList getAccountsToAdmin() {
		return accountsToAdmin;
	}

	public void setAccountsToAdmin(ArrayList accountsToAdmin) {
		this.accountsToAdmin = accountsToAdmin;
	}

	/**
	 * Returns the stored flag only; it is set through setHasAccountToAdmin and can differ from
	 * whether accountsToAdmin is empty.
	 */
	public boolean hasAccountToAdmin() {
		return hasAccountToAdmin;
	}

	public void setHasAccountToAdmin(boolean hasAccountToAdmin) {
		this.hasAccountToAdmin = hasAccountToAdmin;
	}

	public ArrayList getPermissionIds() {
		return permissionIds;
	}

	public void setPermissionIds(ArrayList permissionIds) {
		this.permissionIds = permissionIds;
	}

	public ArrayList getPermissionNames() {
		return permissionNames;
	}

	public void setPermissionNames(ArrayList permissionNames) {
		this.permissionNames = permissionNames;
	}

	public ArrayList getUserPermissions() {
		return userPermissions;
	}

	public void setUserPermissions(ArrayList userPermissions) {
		this.userPermissions = userPermissions;
	}

	public String[] getUsrPermissions() {
		return usrPermissions;
	}

	public void setUsrPermissions(String[] usrPermissions) {
		this.usrPermissions = usrPermissions;
	}

	public String[] getUsrTPPermissions() {
		return usrTPPermissions;
	}

	public void setUsrTPPermissions(String[] usrTPPermissions) {
		this.usrTPPermissions = usrTPPermissions;
	}

	public String[] getUsrServerPermissions() {
		return usrServerPermissions;
	}

	public void setUsrServerPermissions(String[] usrServerPermissions) {
		this.usrServerPermissions = usrServerPermissions;
	}

	public String[] getUsrMWPermissions() {
		return usrMWPermissions;
	}

	public void setUsrMWPermissions(String[] usrMWPermissions) {
		this.usrMWPermissions = usrMWPermissions;
	}

	public String[] getUsrCertPermissions() {
		return usrCertPermissions;
	}

	public void setUsrCertPermissions(String[] usrCertPermissions) {
		this.usrCertPermissions = usrCertPermissions;
	}

	public String[] getUsrBAMPermissions() {
		return usrBAMPermissions;
	}

	public void setUsrBAMPermissions(String[] usrBAMPermissions) {
		this.usrBAMPermissions = usrBAMPermissions;
	}

	public String[] getUsrTrackingPermissions() {
		return usrTrackingPermissions;
	}

	public void setUsrTrackingPermissions(String[] usrTrackingPermissions) {
		this.usrTrackingPermissions = usrTrackingPermissions;
	}

	public String[] getUsrAccounts() {
		return usrAccounts;
	}

	public void setUsrAccounts(String[] usrAccounts) {
		this.usrAccounts = usrAccounts;
	}

	public List<String> getFtpDirs() {
		return ftpDirs;
	}

	public void setFtpDirs(List<String> ftpDirs) {
		this.ftpDirs = ftpDirs;
	}

	public List<String> getAssignSites() {
		return assignSites;
	}

	public void setAssignSites(List<String> assignSites) {
		this.assignSites = assignSites;
	}

	public int getFtpQuota() {
		return ftpQuota;
	}

	public void setFtpQuota(int ftpQuota) {
		this.ftpQuota = ftpQuota;
	}

	public boolean isFtpQuotaUnlimited() {
		return ftpQuotaUnlimited;
	}

	public void setFtpQuotaUnlimited(boolean ftpQuotaUnlimited) {
		this.ftpQuotaUnlimited = ftpQuotaUnlimited;
	}

	public String getFTPStartDirectory() {
		return FTPStartDirectory;
	}

	public void setFTPStartDirectory(String FTPStartDirectory) {
		this.FTPStartDirectory = FTPStartDirectory;
	}

	public boolean isFtpStartDirGroupSetting() {
		return ftpStartDirGroupSetting;
	}

	public void setFtpStartDirGroupSetting(boolean ftpStartDirGroupSetting) {
		this.ftpStartDirGroupSetting = ftpStartDirGroupSetting;
	}

	public boolean isAddUserToFtpStartDir() {
		return addUserToFtpStartDir;
	}

	public void setAddUserToFtpStartDir(boolean addUserToFtpStartDir) {
		this.addUserToFtpStartDir = addUserToFtpStartDir;
	}

	public boolean isFTPPermission() {
		return FTPPermission;
	}

	public void setFTPPermission(boolean FTPPermission) {
		this.FTPPermission = FTPPermission;
	}

	public boolean isCreateNewTP() {
		return createNewTP;
	}

	public void setCreateNewTP(boolean createNewTP) {
		this.createNewTP = createNewTP;
	}

	public String getIpAddressAction() {
		return ipAddressAction;
	}

	public void setIpAddressAction(String ipAddressAction) {
		this.ipAddressAction = ipAddressAction;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setIsLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
	}

	public Boolean isConfirm() {
		return confirm;
	}

	public void setConfirm(Boolean confirm) {
		this.confirm = confirm;
	}

	/** The earlier passwords, newest first. */
	public List<String> getPasswordHistoryList() {
		List<String> list = new ArrayList<String>();
		// setPasswordHistory accepts null, which is read as an empty history.
		if (passwordHistory != null) {
			for (String h : passwordHistory.split(HISTORY_SEPARATOR)) {
				// split drops trailing empty strings but not leading or adjacent ones, and an
				// empty string splits to one empty entry; this check removes all of them, so ""
				// gives an empty list.
				if (!h.isEmpty()) {
					list.add(h);
				}
			}
		}
		return list;
	}

	/** True when the password is the current one or one in the password history. */
	public boolean isPasswordUsedBefore(String pwd) {
		// Plain string equality with the stored values, so pwd matches only in the same form as
		// stored. A null pwd gives false even when password is null.
		return pwd != null && (pwd.equals(password) || getPasswordHistoryList().contains(pwd));
	}

	public boolean hasRight(String right) {
		// A right missing from the map counts as not granted, the same as one stored as false.
		Boolean b = rights.get(right);
		return b != null && b.booleanValue();
	}

	public void setRight(String right, boolean granted) {
		// Granting adds the name to permissionNames once, because of the contains check; revoking
		// removes it.
		rights.put(right, Boolean.valueOf(granted));
		if (granted && !permissionNames.contains(right)) {
			permissionNames.add(right);
		} else if (!granted) {
			permissionNames.remove(right);
		}
	}

	/** A permission the user edits in a form: its permission lists (names) hold it. */
	public boolean hasPermission(String permission) {
		// The rights map is checked first, then each form array in turn. Null arrays are skipped,
		// and a match in any one of them is enough.
		if (hasRight(permission)) {
			return true;
		}
		for (String[] list : new String[][] {usrPermissions, usrTPPermissions, usrServerPermissions, usrMWPermissions,
				usrCertPermissions, usrBAMPermissions, usrTrackingPermissions}) {
			if (list != null && Arrays.asList(list).contains(permission)) {
				return true;
			}
		}
		return false;
	}

	/** The names of the granted rights. */
	public List<String> permissionIds() {
		// Built from the rights map, not from the permissionIds field, and holds only rights
		// stored as true. The order follows HashMap iteration and is not fixed.
		List<String> l = new ArrayList<String>();
		for (Map.Entry<String, Boolean> e : rights.entrySet()) {
			if (e.getValue().booleanValue()) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	public Map<String, Boolean> getRights() {
		// The live map: changes made through it bypass setRight and leave permissionNames as it
		// was.
		return rights;
	}

	public boolean isActive() {
		return STATUS_ACTIVE.equalsIgnoreCase(status);
	}

	public boolean isGroup() {
		return TYPE_GROUP.equalsIgnoreCase(type);
	}

	/** A system administrator or the administrator of the account. */
	public boolean canAdminAccount(String accountId) {
		// ADMIN_RIGHTS admits any account, even a null id; otherwise the id must be in
		// accountsToAdmin.
		return hasRight("ADMIN_RIGHTS") || (accountId != null && accountsToAdmin != null && accountsToAdmin.contains(accountId));
	}

	public boolean canUseCloud() {
		// Any one of the three rights is enough, and status is not checked here, unlike in
		// canUseBGWebSvc.
		return hasRight("CLOUDDRIVE_RIGHTS") || hasRight("CLOUDDRIVE_ADMIN_RIGHTS") || hasRight("ADMIN_RIGHTS");
	}

	/** The web services of the server may be called by active users with execute rights. */
	public boolean canUseBGWebSvc() {
		// An inactive user is refused even with ADMIN_RIGHTS.
		return isActive() && (hasRight("EXECUTE_RIGHTS") || hasRight("ADMIN_RIGHTS"));
	}

	/**
	 * Whether the given (session) user may delete this user: never oneself nor a permanent user;
	 * a system administrator may delete any other, an account administrator (scope "ALL") only
	 * users whose accounts are all ones he administers.
	 */
	public boolean isDeletable(User by, String scope) {
		// Refusals come first: no acting user, a permanent target, or the same id. A target with a
		// null id is not recognised as the acting user.
		if (by == null || permanent || (id != null && id.equals(by.getId()))) {
			return false;
		}
		// A system administrator may delete any other non-permanent user, including another system
		// administrator.
		if (by.hasRight("ADMIN_RIGHTS")) {
			return true;
		}
		// Otherwise the acting user needs ACCOUNT_ADMIN_RIGHT, and a target holding ADMIN_RIGHTS
		// is out of reach.
		if (!by.hasRight(ACCOUNT_ADMIN_RIGHT) || hasRight("ADMIN_RIGHTS")) {
			return false;
		}
		// Only scope "ALL", in any case, checks accounts; any other scope, or null, passes once
		// the rights checks do. Example: acting user administers [A1] and the target is in A1 and
		// A2; "all" gives false at A2, "ONE" gives true. A target with no accounts passes.
		if ("ALL".equalsIgnoreCase(scope)) {
			for (String accountId : getAccountIDs()) {
				if (!by.canAdminAccount(accountId)) {
					return false;
				}
			}
		}
		return true;
	}

	/** The trading partners the user (a trading partner user) may work with. */
	public ArrayList<TradingPartnerInfo> getTradingPartners() {
		return tradingPartners;
	}

	public void setTradingPartners(ArrayList<TradingPartnerInfo> tradingPartners) {
		this.tradingPartners = tradingPartners == null ? new ArrayList<TradingPartnerInfo>() : tradingPartners;
	}

	public List<Account> getAccounts() {
		return accounts;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void setAccounts(List accounts) {
		// Stores a new list, so later changes to the caller's list do not reach this user; null
		// becomes an empty list.
		this.accounts = accounts == null ? new ArrayList<Account>() : new ArrayList<Account>(accounts);
	}

	public ArrayList<String> getAccountIDs() {
		// A new list on each call, in the order of accounts, one entry per Account.
		ArrayList<String> ids = new ArrayList<String>();
		for (Account a : accounts) {
			ids.add(a.getAccountId());
		}
		return ids;
	}

	public ArrayList<String> getAccountNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (Account a : accounts) {
			names.add(a.getAccountName());
		}
		return names;
	}

	/** The FTP start folder; for a member of a group that sets one, the group's folder with the user name. */
	public String getFtpStartDirectoryWithGroupSetting() {
		// Depends only on FTPStartDirectory, addUserToFtpStartDir and userName; a null folder
		// counts as empty.
		String dir = FTPStartDirectory == null ? "" : FTPStartDirectory;
		// The endsWith check stops the name being added twice. With user name user1: "/ftp/in" and
		// "/ftp/in/" both give "/ftp/in/user1", "" gives "/user1", and "/ftp/in/user1" stays as it
		// is.
		if (addUserToFtpStartDir && userName != null && !dir.endsWith("/" + userName)) {
			dir = (dir.endsWith("/") ? dir : dir + "/") + userName;
		}
		return dir;
	}

	/** A copy for editing: the same values, its own lists. */
	public User copy() {
		// Fields not assigned below keep the defaults of a new User in the copy.
		User u = new User();
		u.id = id;
		u.userName = userName;
		u.password = password;
		u.email = email;
		u.status = status;
		u.type = type;
		u.groupName = groupName;
		u.groupId = groupId;
		u.authService = authService;
		u.authType = authType;
		u.secretKey = secretKey;
		u.require2FA = require2FA;
		u.landingPage = landingPage;
		u.lastLoginTimestamp = lastLoginTimestamp;
		u.loginDate = loginDate;
		u.localePref = localePref;
		u.passwordHistory = passwordHistory;
		u.pwdChangeDate = pwdChangeDate;
		u.pwdExpiry = pwdExpiry;
		u.passwordExpires = passwordExpires;
		u.resetOnLogin = resetOnLogin;
		u.permanent = permanent;
		u.preserveAccount = preserveAccount;
		u.preservedAccountId = preservedAccountId;
		u.defaultAccountId = defaultAccountId;
		u.defaultAccount = defaultAccount;
		u.sinDefaultAccountId = sinDefaultAccountId;
		u.activeAccount = activeAccount;
		// Lists are copied into new ones and the rights map into the copy's own map, so editing
		// them leaves the source alone. Account, Date, Locale and AuthService objects are shared
		// by reference.
		u.accounts = new ArrayList<Account>(accounts);
		u.accountsToAdmin = new ArrayList(accountsToAdmin);
		u.hasAccountToAdmin = hasAccountToAdmin;
		u.permissionIds = new ArrayList(permissionIds);
		u.permissionNames = new ArrayList(permissionNames);
		u.userPermissions = new ArrayList(userPermissions);
		u.rights.putAll(rights);
		u.ftpDirs = new ArrayList<String>(ftpDirs);
		u.assignSites = new ArrayList<String>(assignSites);
		u.ftpQuota = ftpQuota;
		u.ftpQuotaUnlimited = ftpQuotaUnlimited;
		u.FTPStartDirectory = FTPStartDirectory;
		u.addUserToFtpStartDir = addUserToFtpStartDir;
		u.FTPPermission = FTPPermission;
		u.createNewTP = createNewTP;
		return u;
	}

	/** Users of the same stored id are the same user (as the user lists that merge accounts' users compare them). */
	@Override
	public boolean equals(Object o) {
		// Two users with null ids are equal only when they are the same object, and a user with an
		// id never equals one without.
		return o == this || (o instanceof User && id != null && id.equals(((User) o).id));
	}

	@Override
	public int hashCode() {
		// Consistent with equals: the id's hash when set, else the identity hash. An id that
		// changes while the user is in a hash set or is a map key leaves it under the old hash, so
		// set the id before inserting.
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		// Shows only id, user name, type and status, so logging a User prints no password or keys.
		return "User[" + id + ", " + userName + ", " + type + ", " + status + "]";
	}
}
