/*
 * Models one user account as the list of its workflow groups, read from the subdirectories of the
 * account's folder under the user's root directory, and merges a remote copy of the same account
 * into it. Merging matches groups by lowercased name, passes matched pairs to
 * UserComGroup.synchronize, and adopts remote-only groups, writing their files locally. The error
 * list given to the constructor is passed by reference to every group, so scan failures anywhere
 * in the account collect in the caller's list.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserAccount implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	String name = "";
	String userName = "";
	
	List<UserComGroup> comGroups = new ArrayList<UserComGroup>();
	
	ArrayList<String> errorFileList = null;
		
	public UserAccount(String accountName, String userName, ArrayList fileList) {
		
		// The stored name is lowercased for matching, but the directory path below uses
		// accountName as given, so the on-disk case is kept for file access.
		this.name = accountName.toLowerCase(); // case insensitive
		this.userName = userName;
		this.errorFileList = fileList;
		
		String userRootDir = BridgeGateController.getUserRootDir(userName);		
		String accountDir = userRootDir + File.separator + "accounts" + File.separator + accountName;
		// A null listing leaves the account with no groups; each returned directory name becomes
		// one group.
		String comGroupNames[] = FileUtil.getDirectoryListing(accountDir, -1, "DIRECTORY");
		if (comGroupNames != null) {
			for (String comGroupName : comGroupNames) {
				UserComGroup comGroup = new UserComGroup(comGroupName, accountName, userName, errorFileList);
				comGroups.add(comGroup);
			}
		}
		
	}
	
	public String getName() {
		return name;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setName(String newName) {
		this.name = newName.toLowerCase(); // case insensitive
	}
	
	public void addComGroup( UserComGroup cg) {
		comGroups.add(cg);
	}
	
	public UserComGroup getComGroup(int index) {
		return comGroups.get(index);
	}
	
	/**
	 * Exact, case-sensitive match; stored group names are lowercase, so callers must pass a
	 * lowercased name to get a hit, otherwise null is returned.
	 */
	public UserComGroup getComGroup(String comGroupName) {
		for (UserComGroup cg : comGroups) {
			if (cg.getName().equals(comGroupName)) return cg;
		}		
		return null;
	}
	
	public List<UserComGroup> getComGroupList() {
		return comGroups;
	}
	
	public int getNumberOfComGroups() {
		return comGroups.size();
	}
	
	public int getComGroupIndex(String cgName) {
		for (int i=0; i < comGroups.size(); i++) {
			if (cgName.equals(comGroups.get(i).getName())) return i;			
		}
		return -1;
	}
	
	public ArrayList getErrorFileList() {
		return this.errorFileList;
	}
	
	public void addNewComGroup(UserComGroup cg, Member remoteMember) {
		comGroups.add(cg);
		cg.writeToFile(remoteMember);
	}
    
	public void writeToFile(Member remoteMember) {
    	for (UserComGroup cg : comGroups) {
    		cg.writeToFile(remoteMember);
    	}
    }
    
    /**
     * Two passes: matched pairs first, then additions. Because the second pass appends to
     * comGroups, a remote list holding the same name twice adopts it only once, since the second
     * lookup finds the first copy.
     */
    public void synchronize(UserAccount remoteAcct, Member remoteMember) { 
    	Log.error(this.getClass(), "Synchronizing user account: '" + this.userName + "/" + this.name + "' (local workflow groups: " 
    			+ comGroups.size() + ", remote workflow groups: " + remoteAcct.getNumberOfComGroups() + ")");
    	
    	// process local com groups
    	for (int i=0; i < comGroups.size(); i++) {
			UserComGroup localComGroup = comGroups.get(i);
			UserComGroup remoteComGroup = remoteAcct.getComGroup(localComGroup.getName());			
			if (remoteComGroup != null) {
				localComGroup.synchronize(remoteComGroup, remoteMember);
			}
		}
    	
    	// process remote com groups - look for any additions!
    	List<UserComGroup> remoteComGroupList = remoteAcct.getComGroupList();
    	int newComGroupsAdded = 0;
    	for (int j=0; j < remoteComGroupList.size(); j++) {
    		UserComGroup remoteComGroup = remoteComGroupList.get(j);
    		UserComGroup localComGroup = getComGroup(remoteComGroup.getName());
    		if (localComGroup == null) {
    			// this is a newly added com group on remote system
    			Log.error(this.getClass(), "Adding new workflow group from remote: '" + remoteComGroup.getName() + 
    					"' to account '" + this.name + "' for user '" + this.userName + "'");
    			// Adopts the remote object itself, not a copy, and writes all of its inbound,
    			// outbound and workflow files using remoteMember.
    			this.addNewComGroup(remoteComGroup, remoteMember);    				
    			newComGroupsAdded++;
			}    		
    	}
    	
    	if (newComGroupsAdded > 0) {
    		Log.error(this.getClass(), "User account synchronization completed: '" + this.userName + "/" + this.name + 
    				"' - added " + newComGroupsAdded + " new workflow group(s)");
    	}
    }
    
    public void report() {
    	Log.debug( this.getClass(), "User Account: " + this.userName + "/" + this.name );

    	for (UserComGroup cg : comGroups) {
    		cg.report();
    	}
    	
    }
}
