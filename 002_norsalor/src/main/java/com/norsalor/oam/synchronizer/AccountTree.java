/*
 * Builds a snapshot of the accounts and workflow groups found on disk, plus the per-user
 * workspaces under users_space, and merges a remote member's snapshot into it. The constructor
 * turns each top-level directory into an Account and each of its subdirectories into a ComGroup,
 * loading file listings for workflow, inbound, outbound, plugin and schedule files. synchronize
 * first updates local accounts that have a same-named remote account, then adds and writes the
 * remote-only ones, and repeats both steps for user workspaces. The same errorFileList is handed
 * to every object and listing the constructor builds; if it holds entries after a synchronize
 * pass, a system-admin email lists them.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AccountTree implements Serializable {
	private static final long serialVersionUID = 20130815L;
	/**
	 * Replaced by a fresh list only when the top-level listing is non-null; otherwise it stays the
	 * empty list set here.
	 */
	private List<Account> accounts = new ArrayList<Account>();
	/**
	 * Holds paths that could not be loaded or synchronized. The instance created in the
	 * constructor is the one passed on to accounts, com groups and user workspaces, so their
	 * failures can land here.
	 */
	private ArrayList<String> errorFileList = new ArrayList<String>();
	private List<UserWorkspace> userWorkspaces = new ArrayList<UserWorkspace>();

	public AccountTree() {
		final String[] accountNames = FileUtil.getDirectoryListing("", 1,
				"DIRECTORY");
		if (accountNames != null) {
			accounts = new ArrayList<Account>();
			errorFileList = new ArrayList<String>();
			for (final String accountName : accountNames) {
				// Names are lower-cased because getAccount matches case-sensitively; a remote tree
				// built the same way then matches regardless of on-disk case.
				final String thisAccountName = accountName.toLowerCase();
				final Account account = new Account(thisAccountName, "",
						errorFileList);
				accounts.add(account);
				final String[] thisComGroups = FileUtil.getDirectoryListing(
						thisAccountName, 1, "DIRECTORY");
				if (thisComGroups != null) {
					// load workflows
					final ArrayList<FileStats> workflowXMLList = new ArrayList<FileStats>();
					for (final String comGroupName : thisComGroups) {
						final String thisComGroupName = comGroupName
								.toLowerCase();
						final ComGroup comGroup = new ComGroup(
								thisComGroupName, thisAccountName,
								errorFileList);
						account.addComGroup(comGroup);
						// Relative path "account/comgroup"; each template, plugin and schedule
						// folder is looked up beneath it.
						final String wfGroupDir = thisAccountName + File.separator
								+ thisComGroupName;
						// load account workflows
						workflowXMLList.addAll(FileUtil.getFileStatsForDirectory(
								wfGroupDir, ".json",
								errorFileList));
						// load inbound templates
						final List<FileStats> thisInbounds = FileUtil
								.getFileStatsForDirectory(wfGroupDir + File.separator
										+ "inbound_templates",
										".json", errorFileList);
						comGroup.setInbounds(thisInbounds);
						// load outbounds
						final List<FileStats> thisOutbounds = FileUtil
								.getFileStatsForDirectory(wfGroupDir
										+ "/outbound_templates",
										".json", errorFileList);
						comGroup.setOutbounds(thisOutbounds);
						// load plugins
						final List<FileStats> thisPlugins = FileUtil
								.getFileStatsForDirectory(wfGroupDir + "/plugin",
										".class", errorFileList);
						comGroup.setPlugins(thisPlugins);
						// load schedules
						final List<FileStats> thisSchedules = FileUtil
								.getFileStatsForDirectory(wfGroupDir
										+ "/" + ScheduleTemplateMaintenance.SCHEDULES_FOLDER,
										".json", errorFileList);
						comGroup.setSchedules(thisSchedules);
					}
					// Only reached when the com-group listing is non-null, so an account without
					// one never gets a workflow list set.
					account.setComGroupXMLList(workflowXMLList);
				}
			}
		}

		// Scan user workspaces from /users_space/{userName}/accounts
		final String usersSpaceDir = BridgeGateController.getRootDir()
				+ File.separator + "users_space";
		File usersSpaceDirFile = new File(usersSpaceDir);
		if (usersSpaceDirFile.exists() && usersSpaceDirFile.isDirectory()) {
			// Get list of user directories (user roots)
			final String[] userNames = FileUtil.getDirectoryListing(
					usersSpaceDir, -1, "DIRECTORY");
			if (userNames != null && userNames.length > 0) {
				Log.error(getClass(),
						"Scanning user workspaces for " + userNames.length
								+ " user(s)...");
				for (final String userName : userNames) {
					final UserWorkspace userWorkspace = new UserWorkspace(
							userName, errorFileList);
					// Only add user workspace if it has at least one user account
					// with workflow groups
					if (userWorkspace.getNumberOfUserAccounts() > 0) {
						userWorkspaces.add(userWorkspace);
					}
				}
				Log.error(getClass(), 
						"User workspace scan complete: "
								+ userWorkspaces.size() + " user workspace(s) ready for synchronization (out of " + userNames.length + " users found)");
			} else {
				Log.error(getClass(),
						"No user directories found in: " + usersSpaceDir);
			}
		} else {
			Log.error(getClass(), 
					"User workspace directory does not exist: "
							+ usersSpaceDir + " - user workspace synchronization disabled");
		}
	}

	/**
	 * No duplicate check; synchronize calls this only after a name lookup has returned null. The
	 * account's files are then fetched from remoteMember and written locally.
	 */
	public void addNewAccount(final Account acct, final Member remoteMember) {
		accounts.add(acct);
		acct.writeToFile(remoteMember);
	}

	/**
	 * Removes the first entry whose name matches ignoring case, then deletes the account's data
	 * even when no entry matched.
	 */
	public void deleteAccount(final Account acct) {
		for (int i = 0; i < accounts.size(); i++) {
			if (accounts.get(i).getName().equalsIgnoreCase(acct.getName())) {
				accounts.remove(i);
				break;
			}
		}
		acct.delete();
	}

	public Account getAccount(final int i) {
		return accounts.get(i);
	}

	/**
	 * Exact, case-sensitive match; returns null when no account has that name.
	 */
	public Account getAccount(final String name) {
		for (final Account acct : accounts) {
			if (acct.getName().equals(name)) {
				return acct;
			}
		}
		return null;
	}

	/**
	 * Returns the live list, so changes made by callers change this tree.
	 */
	public List<Account> getAccountList() {
		return accounts;
	}

	public int getNumberOfAccounts() {
		return accounts.size();
	}

	/**
	 * Returns -1 when absent; a null acctName throws NullPointerException because equals is called
	 * on it.
	 */
	public int getAccountIndex(final String acctName) {
		for (int i = 0; i < accounts.size(); i++) {
			if (acctName.equals(accounts.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	public UserWorkspace getUserWorkspace(final String userName) {
		for (final UserWorkspace uw : userWorkspaces) {
			if (uw.getUserName().equals(userName)) {
				return uw;
			}
		}
		return null;
	}

	public List<UserWorkspace> getUserWorkspaceList() {
		return userWorkspaces;
	}

	public int getNumberOfUserWorkspaces() {
		return userWorkspaces.size();
	}

	public void addNewUserWorkspace(final UserWorkspace userWorkspace,
			final Member remoteMember) {
		userWorkspaces.add(userWorkspace);
		userWorkspace.writeToFile(remoteMember);
	}

	/**
	 * Never removes anything: accounts present only locally are kept. Example: local {a, b},
	 * remote {b, c} gives b synchronized against the remote b, c added and written, and a left
	 * unchanged.
	 */
	public void synchronize(final AccountTree remoteAcctTree,
			final Member remoteMember) {
		// Synchronize regular accounts
		for (final Account localAcct : accounts) {
			final Account remoteAccount = remoteAcctTree.getAccount(localAcct
					.getName());
			// accounts missing on the remote side are left untouched
			if (remoteAccount != null) {
				localAcct.synchronize(remoteAccount, remoteMember);
			}
		}
		// Runs after the matching pass, so newly added accounts are not synchronized again.
		// addNewAccount appends to this tree's list while the loop walks the remote list, so
		// iteration is not disturbed.
		for (final Account remoteAcct : remoteAcctTree.getAccountList()) {
			final Account localAcct = getAccount(remoteAcct.getName());
			if (localAcct == null) {
				addNewAccount(remoteAcct, remoteMember);
			}
		}

		// Synchronize user workspaces (scanned from /users_space/{userName}/accounts)
		if (userWorkspaces.size() > 0 || remoteAcctTree.getNumberOfUserWorkspaces() > 0) {
			Log.error(getClass(), "Synchronizing user workspaces (local: " + userWorkspaces.size() + 
					", remote: " + remoteAcctTree.getNumberOfUserWorkspaces() + ")...");
		} else {
			Log.debug(getClass(), "No user workspaces to synchronize");
		}
		
		// Same two-pass merge as for accounts: matched workspaces first, then remote-only ones are
		// added.
		for (final UserWorkspace localUserWorkspace : userWorkspaces) {
			final UserWorkspace remoteUserWorkspace = remoteAcctTree
					.getUserWorkspace(localUserWorkspace.getUserName());
			// Local has user workspace, remote doesn't - keep local
			if (remoteUserWorkspace != null) {
				localUserWorkspace.synchronize(remoteUserWorkspace,
						remoteMember);
			}
		}
		for (final UserWorkspace remoteUserWorkspace : remoteAcctTree
				.getUserWorkspaceList()) {
			final UserWorkspace localUserWorkspace = getUserWorkspace(remoteUserWorkspace
					.getUserName());
			if (localUserWorkspace == null) {
				// Remote has user workspace, local doesn't - add it
				Log.error(getClass(), "Adding new user workspace from remote: " + remoteUserWorkspace.getUserName());
				addNewUserWorkspace(remoteUserWorkspace, remoteMember);
			}
		}
		
		if (userWorkspaces.size() > 0 || remoteAcctTree.getNumberOfUserWorkspaces() > 0) {
			Log.error(getClass(), "User workspace synchronization completed");
		}

		// The email goes out only when at least one failed path was recorded.
		if (errorFileList != null && !errorFileList.isEmpty()) {
			sendSysAdminEmail();
		}
	}

	/**
	 * The body is a localized heading, one tab-indented line per failed path, then two localized
	 * advisory texts; the subject is the localized ERR_SYNCH text.
	 */
	private void sendSysAdminEmail() {
		final StringBuffer body = new StringBuffer();
		body.append(LocalizedText
				.getLocalizedString("ERR_CANT_SYNCH_FOLLOW_FILES_OR_DIRS")
				+ "\n");
		for (int i = 0; i < errorFileList.size(); i++) {
			body.append("\n\t" + errorFileList.get(i));
		}
		body.append("\n\n"
				+ LocalizedText.getLocalizedString("MSG_READ_ONLY_CHNG_TO_WRITE"));
		body.append("\n\n" + LocalizedText.getLocalizedString("OI_SUPPORT"));

		BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_SYNCH"),
				body.toString());

		Log.debug(getClass(),
				LocalizedText.getLocalizedString("MSG_EMAIL_SENT_TO_ADMIN"));
	}
}
