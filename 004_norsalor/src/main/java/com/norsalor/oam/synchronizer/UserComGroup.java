/*
 * Holds one workflow group's three file sets as FileStats entries for .json files: workflows in
 * the group folder itself, plus the inbound_templates and outbound_templates subfolders. It also
 * merges a remote copy of the group into them. The constructor scans all three folders.
 * synchronize then runs the same two-pass merge on each set: entries present on both sides are
 * compared, and remote-only entries are copied in. Every entry adopted from the remote side is
 * appended to its set and written at once via writeUserSpaceTemplateToFile with the remote member.
 * Scan failures are recorded in the caller-supplied error list.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.cluster.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserComGroup implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	List<FileStats> inbounds = new ArrayList<FileStats>();
	List<FileStats> outbounds = new ArrayList<FileStats>();
	List<FileStats> workflows = new ArrayList<FileStats>();
	List<String> errorFileList = null;

	String name = "";
	String path = "";
	String userName = "";
	
	public UserComGroup(String comGroupName, String accountName, String userName, ArrayList fileList) {
		// The name is lowercased for matching, while path keeps the given case; for example,
		// account Acme and group Orders give name orders and path Acme/Orders, with the platform
		// separator between them.
		this.name = comGroupName.toLowerCase(); // case insensitive
		this.userName = userName;
		this.path = accountName + File.separator + comGroupName;
		this.errorFileList = fileList;
		
		String userRootDir = BridgeGateController.getUserRootDir(userName);        
		
		// Scan from userRootDir
		String wfGroupDir = userRootDir + File.separator + "accounts" + File.separator + accountName + 
			File.separator + comGroupName;
		
		// Scan main workflow directory
		workflows = scanUserWorkspaceDirectory(wfGroupDir, ".json");
		
		// Scan inbound_templates subdirectory
		inbounds = scanUserWorkspaceDirectory(
			wfGroupDir + File.separator + "inbound_templates", ".json");
			
		// Scan outbound_templates subdirectory
		outbounds = scanUserWorkspaceDirectory(
			wfGroupDir + File.separator + "outbound_templates", ".json");
	}

	/**
	 * Returns an empty list when the folder is missing or is not a directory. Only regular files
	 * whose names end with the extension, ignoring case, are kept, so a.JSON matches .json and
	 * subfolders are skipped.
	 */
	private List<FileStats> scanUserWorkspaceDirectory(String dirPath, String extension) {
		List<FileStats> fileStatsList = new ArrayList<FileStats>();
		try {
			File dir = new File(dirPath);
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isFile() && file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
							String userRootDir = BridgeGateController.getUserRootDir(userName);        
							FileStats fs = new FileStats(userRootDir, file.getPath(), file.getName(), 
								file.lastModified(), errorFileList);
							fileStatsList.add(fs);
						}
					}
				}
			}
		} catch (Exception ex) {
			// On any exception the list built so far is still returned, so a failure partway
			// through a folder yields a partial set; the folder is recorded as UserSpace[user]:
			// path when an error list was supplied.
			Log.error(this.getClass(), "Error scanning user workspace directory: " + dirPath + " - " + ex.getMessage());
			if (errorFileList != null) {
				errorFileList.add("UserSpace[" + userName + "]: " + dirPath);
			}
		}
		return fileStatsList;
	}

	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setInbounds(List<FileStats> list) {
		inbounds = list;
	}
	
	public void setOutbounds(List<FileStats> list) {
		outbounds = list;
	}
	
	public void setWorkflows(List<FileStats> list) {
		workflows = list;
	}
	
	public List<FileStats> getInboundList() {
		return inbounds;
	}
	
	public List<FileStats> getOutboundList() {
		return outbounds;
	}
	
	public List<FileStats> getWorkflowList() {
		return workflows;
	}
	
	/**
	 * Linear search by exact name that returns -1 when the name is absent, which synchronize uses
	 * as its "missing" signal. The outbound and workflow variants below work the same way.
	 */
	public int getInboundIndex(String inboundName) {
		for (int i=0; i < inbounds.size(); i++) {
			if (inboundName.equals(inbounds.get(i).getName())) return i;			
		}
		return -1;
	}
	
	public int getOutboundIndex(String outboundName) {
		for (int i=0; i < outbounds.size(); i++) {
			if (outboundName.equals(outbounds.get(i).getName())) return i;			
		}
		return -1;
	}
	
	public int getWorkflowIndex(String workflowName) {
		for (int i=0; i < workflows.size(); i++) {
			if (workflowName.equals(workflows.get(i).getName())) return i;			
		}
		return -1;
	}		
	
	/**
	 * Appends and writes in one step, so the in-memory set and the files on disk grow together;
	 * the three addNew methods differ only in which set they touch.
	 */
	public void addNewInbound(FileStats newInbound, Member remoteIP) {
		this.inbounds.add(newInbound);
		newInbound.writeUserSpaceTemplateToFile(remoteIP, this.userName);
	}
	
	public void addNewOutbound(FileStats newOutbound, Member remoteIP) {
		this.outbounds.add(newOutbound);
		newOutbound.writeUserSpaceTemplateToFile(remoteIP, this.userName);
	}	
	
	public void addNewWorkflow(FileStats newWorkflow, Member remoteIP) {
		this.workflows.add(newWorkflow);
		newWorkflow.writeUserSpaceTemplateToFile(remoteIP, this.userName);
	}
	
	public void writeToFile(Member remoteMember) {	
    	for (FileStats inbound : inbounds) {
    		inbound.writeUserSpaceTemplateToFile(remoteMember, this.userName);
    	}
    	for (FileStats outbound : outbounds) {
    		outbound.writeUserSpaceTemplateToFile(remoteMember, this.userName);
    	}
    	for (FileStats workflow : workflows) {
    		workflow.writeUserSpaceTemplateToFile(remoteMember, this.userName);
    	}
	}
	
	/**
	 * Runs the same pattern for inbounds, outbounds and workflows, in that order. Only additions
	 * happen here: no local entry is removed from or replaced in the lists, even when its name is
	 * absent on the remote side.
	 */
	public void synchronize(UserComGroup remoteComGroup, Member remoteMember) { 
    	
    	// Process local inbounds
    	for (int i=0; i < inbounds.size(); i++) {
			FileStats localInbound = inbounds.get(i);
			int remoteInboundIndex = remoteComGroup.getInboundIndex(localInbound.getName());
			if (remoteInboundIndex != -1) {
				FileStats remoteInbound = remoteComGroup.getInboundList().get(remoteInboundIndex);
				// compareTo is defined by FileStats; only a positive result adopts the remote
				// entry, as a fresh copy appended to the list with its file written. The loop
				// bound re-reads inbounds.size(), so copies appended here are also visited in this
				// loop.
				if (localInbound.compareTo(remoteInbound) > 0) {
					this.addNewInbound(new FileStats(remoteInbound), remoteMember);
				}
			}
    	}
    	
    	// Process remote inbounds - look for any additions!
    	List<FileStats> remoteInboundList = remoteComGroup.getInboundList();    	
    	for (int j=0; j < remoteInboundList.size(); j++) {
    		FileStats remoteInbound = remoteInboundList.get(j);
    		// The name lookup runs against the current list, so an entry appended in the previous
    		// loop or earlier in this one counts as present; a name repeated in the remote list is
    		// copied only once.
    		if (this.getInboundIndex(remoteInbound.getName()) == -1) {
    			// Newly added inbound on remote server
    			this.addNewInbound(new FileStats(remoteInbound), remoteMember);
    		}
    	}
    	
    	// Process local outbounds
    	for (int i=0; i < outbounds.size(); i++) {
			FileStats localOutbound = outbounds.get(i);
			int remoteOutboundIndex = remoteComGroup.getOutboundIndex(localOutbound.getName());
			if (remoteOutboundIndex != -1) {
				FileStats remoteOutbound = remoteComGroup.getOutboundList().get(remoteOutboundIndex);
				if (localOutbound.compareTo(remoteOutbound) > 0) {
					this.addNewOutbound(new FileStats(remoteOutbound), remoteMember); 
				}
			}
    	}
    	
    	// Process remote outbounds - look for any additions!
    	List<FileStats> remoteOutboundList = remoteComGroup.getOutboundList();
    	for (int j=0; j < remoteOutboundList.size(); j++) {
    		FileStats remoteOutbound = remoteOutboundList.get(j);
    		if (this.getOutboundIndex(remoteOutbound.getName()) == -1) {
    			// Newly added outbound on remote server
    			this.addNewOutbound(new FileStats(remoteOutbound), remoteMember); 
    		}
    	}
    	
    	// Process local workflows
    	for (int i=0; i < workflows.size(); i++) {
			FileStats localWorkflow = workflows.get(i);
			int remoteWorkflowIndex = remoteComGroup.getWorkflowIndex(localWorkflow.getName());
			if (remoteWorkflowIndex != -1) {
				FileStats remoteWorkflow = remoteComGroup.getWorkflowList().get(remoteWorkflowIndex);
				if (localWorkflow.compareTo(remoteWorkflow) > 0) {
					this.addNewWorkflow(new FileStats(remoteWorkflow), remoteMember); 
				}
			}
    	}
    	
    	// Process remote workflows - look for any additions!
    	List<FileStats> remoteWorkflowList = remoteComGroup.getWorkflowList();    	
    	for (int j=0; j < remoteWorkflowList.size(); j++) {
    		FileStats remoteWorkflow = remoteWorkflowList.get(j);
    		if (this.getWorkflowIndex(remoteWorkflow.getName()) == -1) {
    			// Newly added workflow on remote server
    			this.addNewWorkflow(new FileStats(remoteWorkflow), remoteMember); 
    		}
    	}
	
	}

	/**
	 * Debug-only dump: a header line, then one line per inbound, outbound and workflow entry,
	 * using FileStats.toString.
	 */
	public void report() {
    	Log.debug( this.getClass(), "User ComGroup: " + this.userName + "/" + this.name );

    	for (FileStats fs : inbounds) {
    		Log.debug( this.getClass(), LocalizedText.getLocalizedString("INBOUND_") + fs.toString() );
    	}
    	
    	for (FileStats fs : outbounds) {
    		Log.debug( this.getClass(), LocalizedText.getLocalizedString("OUTBOUND_") + fs.toString() );
    	}
    	
    	for (FileStats fs : workflows) {
    		Log.debug( this.getClass(), "Workflow: " + fs.toString() );
    	}
		
	}
}
