/*
 * Collects one user's accounts found in the accounts folder under that user's root directory and
 * merges a remote copy into them. The constructor lists the account directories, builds a
 * UserAccount for each, and keeps only those with at least one com group. synchronize matches
 * accounts by exact name: matched ones are synchronized, remote-only ones are added and written
 * locally, and local-only ones are kept. The error list it receives is passed on to every
 * UserAccount it builds.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserWorkspace implements Serializable {

	private static final long serialVersionUID = 1L;
	private String userName = "";
	private List<UserAccount> userAccounts = new ArrayList<UserAccount>();
	/**
	 * The caller's list itself is stored, so failures recorded by the accounts reach the caller.
	 */
	private ArrayList<String> errorFileList = null;

	public UserWorkspace(final String userName, final ArrayList fileList) {
		this.userName = userName;
		errorFileList = fileList;

		// Scan user workspace directory structure for accounts
		// Path: /users_space/{userName}/accounts/{account}/{wfgroup}/
		final String userRootDir = BridgeGateController.getUserRootDir(userName);
		final String accountsDir = userRootDir + File.separator
				+ "accounts";
		File accountsDirFile = new File(accountsDir);
		
		if (accountsDirFile.exists() && accountsDirFile.isDirectory()) {
			// Lists the absolute accounts path with -1 as the second argument.
			final String[] accountNames = FileUtil.getDirectoryListing(
					accountsDir, -1, "DIRECTORY");
			
			if (accountNames != null && accountNames.length > 0) {
				// Load all accounts from this user workspace
				for (final String accountName : accountNames) {
					final UserAccount userAccount = new UserAccount(
							accountName, userName, errorFileList);
					// Accounts without com groups are dropped; AccountTree in turn drops a
					// workspace left with no accounts.
					if (userAccount.getNumberOfComGroups() > 0) {
						userAccounts.add(userAccount);
					}
				}
			}
			
			// Also covers a null or empty listing, which leaves the list empty.
			if (userAccounts.size() == 0) {
				Log.error(getClass(), 
						"User workspace synchronization skipped for user '"
								+ userName + "': no accounts with workflow groups found in: " + accountsDir);
			} else {
				Log.error(getClass(), 
						"UserWorkspace initialized for user: " + userName 
						+ " with " + userAccounts.size() + " account(s)");
			}
		} else {
			Log.error(getClass(), 
					"User workspace synchronization skipped for user '"
							+ userName + "': accounts directory does not exist at: " + accountsDir 
							+ ". Required structure: users_space/" + userName + "/accounts/{account}/{wfgroup}/");
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public List<UserAccount> getUserAccountList() {
		return userAccounts;
	}

	/**
	 * Case-sensitive and returns null when absent; account names are not lower-cased here, so
	 * on-disk case must agree on both sides.
	 */
	public UserAccount getUserAccount(final String accountName) {
		for (final UserAccount ua : userAccounts) {
			if (ua.getName().equals(accountName)) {
				return ua;
			}
		}
		return null;
	}

	public int getNumberOfUserAccounts() {
		return userAccounts.size();
	}

	/**
	 * No duplicate check; synchronize calls this only after getUserAccount has returned null.
	 */
	public void addNewUserAccount(final UserAccount userAccount,
			final Member remoteMember) {
		userAccounts.add(userAccount);
		userAccount.writeToFile(remoteMember);
	}

	/**
	 * Writes every account's files from the remote member; AccountTree uses this when a whole
	 * workspace exists only remotely.
	 */
	public void writeToFile(final Member remoteMember) {
		for (final UserAccount ua : userAccounts) {
			ua.writeToFile(remoteMember);
		}
	}

	/**
	 * Example: local {sales}, remote {sales, hr} gives sales synchronized, hr added and written,
	 * and an added count of 1. Matching runs first, so accounts added in the second pass are not
	 * synchronized again.
	 */
	public void synchronize(final UserWorkspace remoteUserWorkspace,
			final Member remoteMember) {
		Log.error(getClass(),
				"Synchronizing user workspace for: '" + userName
						+ "' (local accounts: " + userAccounts.size() + 
						", remote accounts: " + remoteUserWorkspace.getNumberOfUserAccounts() + ")");
		
		// Synchronize existing user accounts
		for (final UserAccount localUserAccount : userAccounts) {
			final UserAccount remoteUserAccount = remoteUserWorkspace
					.getUserAccount(localUserAccount.getName());
			if (remoteUserAccount != null) {
				localUserAccount.synchronize(remoteUserAccount, remoteMember);
			}
			// Local accounts missing on the remote side are kept
		}

		// Add new user accounts from remote that don't exist locally
		final List<UserAccount> remoteUserAccountList = remoteUserWorkspace.getUserAccountList();
		// Counts only additions, and is used just to choose the completion message.
		int newAccountsAdded = 0;
		for (final UserAccount remoteUserAccount : remoteUserAccountList) {
			final UserAccount localUserAccount = getUserAccount(remoteUserAccount.getName());
			if (localUserAccount == null) {
				Log.error(getClass(),
						"Adding new user account from remote for user '" + userName
								+ "': " + remoteUserAccount.getName());
				addNewUserAccount(remoteUserAccount, remoteMember);
				newAccountsAdded++;
			}
		}
		
		// Always log completion, even if no accounts added
		if (newAccountsAdded > 0) {
			Log.error(getClass(),
					"User workspace synchronization completed for: '" + userName
							+ "' - added " + newAccountsAdded + " new account(s)");
		} else {
			Log.error(getClass(),
					"User workspace synchronization completed for: '" + userName
							+ "' - no new accounts to add");
		}
	}

	/**
	 * Logs the user name at debug level, then has each account report itself.
	 */
	public void report() {
		Log.debug(getClass(),
				LocalizedText.getLocalizedString("USER_WORKSPACE_") + userName);
		for (final UserAccount ua : userAccounts) {
			ua.report();
		}
	}
}
