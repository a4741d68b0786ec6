/*
 * Builds a per-user view of the accounts folder under the user's root directory, keeping each
 * account that has at least one workflow group, and merges a remote user's workspace into it. The
 * constructor walks the account folders, and each account builds its groups and files in turn.
 * synchronize matches accounts by name, passes matched pairs to UserAccount.synchronize, and
 * adopts remote-only accounts by writing all their files locally. One error list is passed down to
 * every account and group, so all scan failures land in the caller's list.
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
	private ArrayList<String> errorFileList = null;
	
	public UserWorkspace(String userName, ArrayList fileList) {
		
		this.userName = userName;
		this.errorFileList = fileList;
		
		// Scan the user's accounts directory
		String userRootDir = BridgeGateController.getUserRootDir(userName);
		String accountsDir = userRootDir + File.separator + "accounts";
		
		// Check if accounts directory exists before processing
		File accountsDirFile = new File(accountsDir);
		// A missing accounts folder is not an error: the workspace stays empty, and only a debug
		// message explains the expected layout.
		if (accountsDirFile.exists() && accountsDirFile.isDirectory()) {
			String[] accountNames = FileUtil.getDirectoryListing(accountsDir, -1, "DIRECTORY");
			if (accountNames != null && accountNames.length > 0) {
				for (String accountName : accountNames) {
					UserAccount userAccount = new UserAccount(accountName, userName, this.errorFileList);
					// Accounts with no group folders are dropped here, so they take no part in
					// matching or adoption.
					if (userAccount.getNumberOfComGroups() > 0) {
						userAccounts.add(userAccount);
					}
				}
			}
			
			if (userAccounts.size() == 0) {
				Log.debug(this.getClass(), "User workspace synchronization skipped for user '" + userName + "': " +
					"no accounts with workflow groups found in: " + accountsDir);
			} else {
				Log.debug(this.getClass(), "UserWorkspace initialized for user: " + userName + 
					" with " + userAccounts.size() + " account(s)");
			}
		} else {
			Log.debug(this.getClass(), "User workspace synchronization skipped for user '" + userName + "': " +
				"accounts directory does not exist at: " + accountsDir + 
				". Required structure: users_space/" + userName + "/accounts/{account}/{wfgroup}/");
		}
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName( String userName) {
		this.userName = userName;
	}
	
	public List<UserAccount> getUserAccountList() {
		return userAccounts;
	}
	
	/**
	 * Case-sensitive match against the lowercased stored names; a mixed-case name returns null.
	 */
	public UserAccount getUserAccount(String accountName) {
		for (UserAccount ua : userAccounts) {
			if (ua.getName().equals(accountName)) return ua;
		}
		return null;		
	}
	
	public int getNumberOfUserAccounts() {
		return userAccounts.size();
	}
	
	public void addNewUserAccount( UserAccount userAccount, Member remoteMember) {
		userAccounts.add(userAccount);
		userAccount.writeToFile(remoteMember);
	}
	
	public void writeToFile(Member remoteMember) {
    	for (UserAccount ua : userAccounts) {
    		ua.writeToFile(remoteMember);
    	}
	}
    
    /**
     * Local accounts without a remote twin are left as they are. Matched accounts are merged first
     * and remote-only accounts are added afterwards, so an adopted account is never merged in the
     * same call.
     */
    public void synchronize(UserWorkspace remoteUserWorkspace, Member remoteMember) { 
    	// Process local accounts
    	Log.debug(this.getClass(), "Synchronizing user workspace for: '" + userName + "' " +
    			"(local accounts: " + userAccounts.size() + ", remote accounts: " + remoteUserWorkspace.getNumberOfUserAccounts() + ")");
    	
    	for (UserAccount localUserAccount : userAccounts) {
    		UserAccount remoteUserAccount = remoteUserWorkspace.getUserAccount(localUserAccount.getName());			
    		if (remoteUserAccount == null) continue;
			
    		localUserAccount.synchronize(remoteUserAccount, remoteMember);
    	}
    	
    	// Process remote accounts - look for any additions!
    	List<UserAccount> remoteUserAccountList = remoteUserWorkspace.getUserAccountList();
    	int newAccountsAdded = 0;
    	for (UserAccount remoteUserAccount : remoteUserAccountList) {
    		UserAccount localUserAccount = this.getUserAccount(remoteUserAccount.getName());
    		if (localUserAccount == null) {
    			// Newly added account
    			Log.debug(this.getClass(), "Adding new user account from remote for user '" + userName + "': " + 
    				remoteUserAccount.getName());
				// Adds the remote object itself and writes every group's files; later lookups in
				// this loop then find it, so a repeated remote name is added only once.
				this.addNewUserAccount(remoteUserAccount, remoteMember);    				
				newAccountsAdded++;
			}
    	}
    	
    	if (newAccountsAdded > 0) {
    		Log.debug(this.getClass(), "User workspace synchronization completed for: '" + userName + "' - " +
    			"added " + newAccountsAdded + " new account(s)");
    	} else {
    		Log.debug(this.getClass(), "User workspace synchronization completed for: '" + userName + "' - " +
    			"no new accounts to add");
    	}
    } 
    
    /**
     * Logs the workspace header, then each account with its groups and files through their report
     * methods.
     */
    public void report() {
    	Log.debug(this.getClass(),LocalizedText.getLocalizedString("USER_WORKSPACE_") + this.userName);
    	
    	for (UserAccount ua : userAccounts) {
    		ua.report();
    	}    	
    }
    
}
