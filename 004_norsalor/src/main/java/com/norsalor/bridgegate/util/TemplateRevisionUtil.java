/*
 * Builds a map from each template file's logical path to the revision id found inside it,
 * mirroring every value into a Preferences node. loadRevisionIds walks the account root, then each
 * account folder, then each workflow-group folder inside it. It picks up .xml and .json files
 * lying directly in the group folder or in its inbound_templates, outbound_templates and schedules
 * folders. For each such file, updateRevisionId writes DATE and REVISION_ID into a node named by
 * the lowercased path "/bridgegate/account/group/...", and checkRevisionId then reads REVISION_ID
 * back into the map. Errors are logged per file and never stop the scan.
 */
package com.norsalor.bridgegate.util;

import com.google.common.collect.Maps;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class TemplateRevisionUtil {
	/**
	 * Pattern yields an abbreviated month, two-digit day, year and 12-hour time with an AM/PM
	 * marker; one static instance serves every call.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
	
	/**
	 * Returns an empty map when the root directory is missing or unreadable, since listFiles then
	 * gives null.
	 */
	public static Map<String,String> loadRevisionIds(){
		Map<String,String> map = Maps.newHashMap();
		
		BridgeGateController bc = BridgeGateController.getInstance();
		String accountRoot = bc.getAccountRootDir();
		File accountRootDir = new File(accountRoot);
		
		File[] accountDirs = accountRootDir.listFiles();
		if (accountDirs != null) {
			for (int h = 0; h < accountDirs.length; h++) {
				File thisAcctRootDir = accountDirs[h];
				if(thisAcctRootDir.isDirectory()){
					checkAccount(thisAcctRootDir, map);
				}
			}
		}
		
		return map;
		
	}

	/**
	 * The account folder's name becomes the second segment of every node path built below it.
	 */
	private static void checkAccount(File accountDir, Map<String,String> map) {
		File[] workflowGroupDirs = accountDir.listFiles();
		if (workflowGroupDirs != null) {
			for (int i = 0; i < workflowGroupDirs.length; i++) {
				File thisWorkflowGroupDir = workflowGroupDirs[i];
				if(thisWorkflowGroupDir.isDirectory()){
					checkWorkflowGroup(thisWorkflowGroupDir, accountDir.getName(), map);
				}
			}
		}
	}

	private static void checkWorkflowGroup(File workflowGroupDir, String accountName, Map<String,String> map) {
		
		File[] files = workflowGroupDir.listFiles();
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				if(file.isFile()){
					// Only regular files are taken at this level, and the extension check ignores
					// case, so "A.XML" qualifies.
					if(file.getName().toLowerCase().endsWith(".xml") || file.getName().toLowerCase().endsWith(".json")){
						checkRevisionId(file, "/bridgegate/" + accountName + "/" + workflowGroupDir.getName() + "/" + file.getName(), map);
					}
				}
			}
		}
		
		
		// An absent subfolder lists as null and is skipped; in the subfolder loops below, the
		// extension is the only filter.
		File inboundDir = new File(workflowGroupDir.getAbsolutePath() + "/inbound_templates");
		files = inboundDir.listFiles();
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				if(file.getAbsolutePath().toLowerCase().endsWith(".xml") || file.getAbsolutePath().toLowerCase().endsWith(".json")){
					checkRevisionId(file, "/bridgegate/" + accountName + "/" + workflowGroupDir.getName() + "/inbound_templates/" + file.getName(), map);
				}
			}
		}

		File outboundDir = new File(workflowGroupDir.getAbsolutePath() + "/outbound_templates");
		files = outboundDir.listFiles();
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				if(file.getAbsolutePath().toLowerCase().endsWith(".xml") || file.getAbsolutePath().toLowerCase().endsWith(".json")){
					checkRevisionId(file, "/bridgegate/" + accountName + "/" + workflowGroupDir.getName() + "/outbound_templates/" + file.getName(), map);
				}
			}
		}
		
		File schedulesDir = new File(workflowGroupDir.getAbsolutePath() + "/" + ScheduleTemplateMaintenance.SCHEDULES_FOLDER );
		files = schedulesDir.listFiles();
		if (files != null) {
			for (int j = 0; j < files.length; j++) {
				File file = files[j];
				if(file.getAbsolutePath().toLowerCase().endsWith(".xml") || file.getAbsolutePath().toLowerCase().endsWith(".json")){
					checkRevisionId(file, "/bridgegate/" + accountName + "/" + workflowGroupDir.getName() + "/" + ScheduleTemplateMaintenance.SCHEDULES_FOLDER + "/" + file.getName(), map);
				}
			}
		}
		
	}

	public static void updateRevisionId(File file, String node) {
		try{
			// Defaults are stored before reading, so a file with no REVISION_ID marker keeps "0"
			// with its last-modified date.
			Preferences prefs = Preferences.of(node.toLowerCase());
			prefs.put("REVISION_ID", "0");
			prefs.put("DATE", dateFormat.format(new Date(file.lastModified())));
			
			BufferedReader in = UnicodeSupport.createBufferedReader(file, "UTF-8");
			try{
				String str="";
				// The first line mentioning REVISION_ID holds the quoted value that follows it
				while ((str = in.readLine()) != null){
					if(str.indexOf("REVISION_ID") == -1){
						continue;
					}
					// For a JSON line such as "REVISION_ID": "17", the steps cut to ": "17", then
					// to "17", then to 17", and finally to 17.
					if(file != null && file.getAbsolutePath().endsWith(".json")){
						str = str.substring(str.indexOf("REVISION_ID")+"REVISION_ID".length());
						str = str.substring(str.indexOf(":")+1);					
						str = str.substring(str.indexOf("\"")+1);		
						str = str.substring(0, str.indexOf("\""));		
						
						prefs.put("REVISION_ID", str);
					} else {
						// For XML, REVISION_ID="17" becomes ="17", then 17", then 17. A missing
						// closing quote makes substring throw; the catch below logs it and the
						// earlier defaults remain.
						str = str.substring(str.indexOf("REVISION_ID")+"REVISION_ID".length());
						str = str.substring(str.indexOf("\"")+1);
						str = str.substring(0, str.indexOf("\""));
						
						prefs.put("REVISION_ID", str);
					}
					// Only the first line containing the marker is used.
					break;
				}
			}finally{
				// Closes the reader even when parsing throws, before the outer catch logs the
				// error.
				in.close();
			}
		}catch (Exception e1){
			Log.error(TemplateRevisionUtil.class, "Unable to update windows registry " + node.toLowerCase() + "  The History and Versioning of your templates and schema will not be saved.");
		}
	}
	private static void checkRevisionId(File file, String node, Map<String, String> map) {

		try{
			updateRevisionId(file, node);
			
			Preferences prefs = Preferences.of(node.toLowerCase());

			// Map keys use the same lowercased path as the node name; "0" covers a node that has
			// no value.
			map.put(node.toLowerCase(), prefs.get("REVISION_ID", "0"));
			
		}catch (Exception e1){
			Log.error(TemplateRevisionUtil.class, "Unable to update windows registry " + node.toLowerCase() + "  The History and Versioning of your templates and schema will not be saved.");
		}
	}	
}
