/*
 * Moves template, workflow, schedule and other component files under the account root directory,
 * then rewrites references to them in other files and in the session save cache. The move methods
 * resolve relative paths against the account root and hand the physical move to moveFile. When the
 * target already exists, moveFile asks the user with an SWT Yes/No dialog before going on. When
 * doUpdate is set, the update methods mostly scan every workflow-group folder of the current
 * account. They rewrite modern JSON files through JsonPath and legacy XML files line by line. They
 * append readable notes to the caller's errorMessages buffer and record each changed path in
 * affectedTemplates. Cached objects are patched in place or evicted so the session matches the
 * files, and workflow rewrites also refresh the controller's workflow group map.
 */
package com.norsalor.bridgegate.gui.utils;

import com.google.common.base.Charsets;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.internal.JsonFormatter;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.LoopItem;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import net.minidev.json.JSONArray;

/**
 * Utilities for moving and renaming BridgeGate templates and other components
 * and updating cross references
 *
 */
public class TemplateUtils {

	/**
	 * Dialog parent for the overwrite confirmations in moveFile and copyFile. It is read from the
	 * session attribute "SHELL" once, when the class is initialized, so a later change to that
	 * attribute is not seen here.
	 */
	static Shell shell = (Shell) Session.getAttribute("SHELL");

	/**
	 * Moves an inbound template file. When doUpdate is set and the move reported no critical
	 * error, it also rewrites outbound templates that list the file as a dependency and workflows
	 * whose translate steps use it. Returns true when the user declined to overwrite an existing
	 * target or the file could be neither renamed nor copied.
	 */
	public static boolean moveInboundTemplate(String relativeFromPath, String relativeToPath, StringBuffer errorMessages,
										   ArrayList affectedTemplates, boolean doUpdate) {
		
		// Relative paths use "/" between segments; they are appended as they stand to the account
		// root after the platform separator.
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);
		
		// moveFile may block on a Yes/No dialog when the target already exists, and its result
		// decides whether any reference is touched below.
		boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_INBOUND_TEMPLATE"), errorMessages);		

		if (doUpdate && !hasCriticalError) {
						
			String fromInboundName = absoluteFromPath.getName();
			// Length of the extension to strip: 4 when the source ends in ".xml" (case ignored),
			// otherwise 5 for ".json". For "Orders.json" the name length 11 minus 5 leaves
			// "Orders". The same value is reused for the target name, so source and target are
			// expected to share an extension.
			int ext = (relativeFromPath.toLowerCase().endsWith(".xml")) ? 4 : 5;
			fromInboundName = fromInboundName.substring(0,fromInboundName.length() - ext);			
			
			// The workflow group is the second "/"-separated segment of the relative path.
			// "acct/G1/inbound_templates/Orders.json" becomes "G1/inbound_templates/Orders.json"
			// after the first cut and "G1" after the second. The path needs at least two "/"
			// characters, otherwise substring(0, -1) throws.
			String fromWfGroup = relativeFromPath.substring(relativeFromPath.indexOf("/") + 1);
			fromWfGroup = fromWfGroup.substring(0, fromWfGroup.indexOf("/"));			
						
			String toInboundName = absoluteToPath.getName();
			// Stripped with the extension length taken from the source path.
			toInboundName = toInboundName.substring(0, toInboundName.length() - ext);	
			
			// The same two-step cut on the target path gives the destination group.
			String toWfGroup = relativeToPath.substring(relativeToPath.indexOf("/") + 1);
			toWfGroup = toWfGroup.substring(0, toWfGroup.indexOf("/"));
			
			// update outbound templates, workflows and workflow references
			updateDependentOutboundTemplates(fromInboundName, toInboundName, fromWfGroup, toWfGroup, errorMessages, affectedTemplates);
			// Takes full file names with extension, because that method compares TEMPLATE values
			// in workflows against the whole file name. The call above takes stripped names
			// because DEPENDENCIES entries are matched without the extension.
			updateReferencedWorkflowsForInboundTemplate(absoluteFromPath.getName(), absoluteToPath.getName(), fromWfGroup, toWfGroup, errorMessages, affectedTemplates);
		}
	
		absoluteFromPath = null;
		absoluteToPath = null;
		
		return hasCriticalError;		
		
	}
					
	/**
	 * Moves an outbound template file and, when doUpdate is set, repoints workflow references to
	 * it in translate outbound conditions, error handlers and send-data steps. References are
	 * rewritten whenever doUpdate is true, whatever moveFile returned. The return value is
	 * moveFile's critical-error flag.
	 */
	public static boolean moveOutboundTemplate(String relativeFromPath, String relativeToPath, StringBuffer errorMessages, 
		                                    ArrayList affectedTemplates, boolean doUpdate) {
		
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);

		String fromWfGroup;
		String toWfGroup;
		
		boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_OUTBOUND_TEMPLATE"), errorMessages);		

		if (doUpdate) {
												
			// Group names come from the second "/" segment as in moveInboundTemplate, e.g.
			// "acct/G2/outbound_templates/T1.json" gives "G2". They are computed only when an
			// update follows.
			fromWfGroup = relativeFromPath.substring(relativeFromPath.indexOf("/") + 1);
			fromWfGroup = fromWfGroup.substring(0, fromWfGroup.indexOf("/"));
		
			toWfGroup = relativeToPath.substring(relativeToPath.indexOf("/") + 1);
			toWfGroup = toWfGroup.substring(0, toWfGroup.indexOf("/"));
				  
			// Passes full file names with extension. The called method compares them with the
			// TEMPLATE values of workflow items and writes the new name back as given.
			updateReferencedWorkflowsForOutboundTemplate(absoluteFromPath.getName(), absoluteToPath.getName(), fromWfGroup, toWfGroup, errorMessages, affectedTemplates);
		}
	
		absoluteFromPath = null;
		absoluteToPath = null;		
		
		return hasCriticalError;
		
	}

	/**
	 * Moves a workflow file in four steps: rename the workflow inside the file, drop its cached
	 * copy, move the file, then (when doUpdate is set) rewrite calling workflows and schedules.
	 * Group names are derived before anything else, so a path with fewer than two "/" characters
	 * throws before the file is touched.
	 */
	public static boolean moveWorkflow(String relativeFromPath, String relativeToPath, StringBuffer errorMessages, 
            						    ArrayList affectedTemplates, boolean doUpdate) {
        
        File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
        File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);

        String fromWfGroup;
        String toWfGroup;

        fromWfGroup = relativeFromPath.substring(relativeFromPath.indexOf("/") + 1);
        fromWfGroup = fromWfGroup.substring(0, fromWfGroup.indexOf("/"));
    
        toWfGroup = relativeToPath.substring(relativeToPath.indexOf("/") + 1);
        toWfGroup = toWfGroup.substring(0, toWfGroup.indexOf("/"));
        
        // 4 for ".xml", otherwise 5 for ".json"; used to cut the extension off both names below.
        int ext = (relativeFromPath.toLowerCase().endsWith(".xml")) ? 4 : 5;
        
        // The workflow name is the last path segment minus the extension. For "acct/G1/Main.json",
        // lastIndexOf("/") + 1 is 8 and length 17 minus 5 is 12, giving "Main". The target name
        // uses the source's extension length.
        String fromWfName = relativeFromPath.substring(relativeFromPath.lastIndexOf("/") + 1,( relativeFromPath.length() - ext));
        String toWfName = relativeToPath.substring(relativeToPath.lastIndexOf("/")+1,(relativeToPath.length() - ext));

        // The rename inside the file is done at the old path before moveFile, so the changed
        // content travels with the file. Any exception here is printed and the move still goes
        // ahead.
        try { 
		    // JSON workflows are rewritten through updateWorkflowName. It sets WORKFLOW.NAME and,
		    // when no reference update will follow, also renames calls inside the file that point
		    // to this workflow.
		    if (absoluteFromPath.getAbsolutePath().toLowerCase().endsWith(".json")) {
		         updateWorkflowName(absoluteFromPath.getAbsolutePath(), absoluteFromPath.getName(), absoluteToPath.getName(), errorMessages, affectedTemplates, fromWfGroup, doUpdate);	        
		     }
			else if (absoluteFromPath.getAbsolutePath().toLowerCase().endsWith(".xml")) {
				// Legacy XML workflows are copied line by line into a buffer that is written back
				// over the same file. Every line is re-terminated with "\r\n", so line endings
				// become CRLF.
				BufferedReader in = UnicodeSupport.createBufferedReader(absoluteFromPath,"UTF-8");
				StringBuffer buf = new StringBuffer();
		
				String str=""; 
				while ( (str = in.readLine()) != null) {
					// WF_NAME is tested first, so a line holding both WF_NAME and NAME for the old
					// name only has WF_NAME changed. Only the first occurrence on a line is
					// replaced: with new name "Daily", WF_NAME="Main" becomes WF_NAME="Daily",
					// with pre and post kept around it.
					if (str.indexOf("WF_NAME=\"" + fromWfName + "\"") != -1) {
						String pre = str.substring(0,str.indexOf("WF_NAME=\"" + fromWfName + "\""));
						String post = str.substring(str.indexOf("WF_NAME=\"" + fromWfName + "\"")+("WF_NAME=\"" + fromWfName + "\"").length());
						buf.append(pre+"WF_NAME=\""+toWfName+"\""+post+"\r\n");
					}
					else if (str.indexOf(" NAME=\"" + fromWfName + "\"") != -1) {
						// The leading space keeps this test from matching inside WF_NAME=, where
						// the character before NAME is an underscore.
						String pre = str.substring(0,str.indexOf(" NAME=\"" + fromWfName + "\""));
						String post = str.substring(str.indexOf(" NAME=\"" + fromWfName + "\"")+(" NAME=\"" + fromWfName + "\"").length());
						buf.append(pre+" NAME=\""+toWfName+"\""+post+"\r\n");
					}
					else {buf.append(str + "\r\n");}			
				}
				// The reader is closed before the writer opens the same file, so the whole content
				// is already in the buffer when the file is overwritten.
				in.close();
				in = null;
				System.out.println("<TemplateUtils> updating Workflow: " + absoluteFromPath);
				BufferedWriter out = UnicodeSupport.createBufferWriter(absoluteFromPath,"UTF-8");
				out.write(buf.toString());
				out.flush();
				out.close();
				
			    out=null;
			}		
		
            // The cached workflow is looked up under the old name and group of the current
            // account. It is removed with the flag that the code marks as forcing a refresh.
            Workflow workflow = Session.getWorkflowFromCache(fromWfName, fromWfGroup, (String)Session.getAttribute("ACCOUNT_NAME"));
            if (workflow != null) {
                Session.removeFromSaveCache(workflow,true);  // force refresh           
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
                
        // Reached even when the rewrite above failed. Returns true when the user declines an
        // overwrite or neither rename nor copy works.
        boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_WORKFLOW"), errorMessages);     
        
        if (doUpdate) {
            
            // Both updates run whenever doUpdate is set, whatever moveFile returned. They take
            // file names with extension and strip it themselves.
            updateReferencedWorkflowsForWorkflow(absoluteFromPath.getName(), absoluteToPath.getName(), fromWfGroup, toWfGroup, errorMessages, affectedTemplates);
            updateReferencedSchedulesForWorkflow(absoluteFromPath.getName(), absoluteToPath.getName(), fromWfGroup, toWfGroup, errorMessages, affectedTemplates);  
        }
    
        absoluteFromPath = null;
        absoluteToPath = null;     
        
        return hasCriticalError;
    
    }
	
    
    /**
     * Moves a schedule file. When doUpdate is set and the move succeeded, updateSchedule rewrites
     * the workflow group stored in schedules and removes any copy left at the source path.
     */
    public static boolean moveSchedule(String relativeFromPath, String relativeToPath, StringBuffer errorMessages, 
		                               ArrayList affectedTemplates, boolean doUpdate) {
		
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);
		
		String fromWfGroup;
		String toWfGroup;
				
		// Same second-segment rule as the other moves: "acct/G1/schedules/Nightly.json" gives
		// "G1".
		fromWfGroup = relativeFromPath.substring(relativeFromPath.indexOf("/") + 1);
		fromWfGroup = fromWfGroup.substring(0, fromWfGroup.indexOf("/"));
		
		toWfGroup = relativeToPath.substring(relativeToPath.indexOf("/") + 1);
		toWfGroup = toWfGroup.substring(0, toWfGroup.indexOf("/"));
		
		boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_SCHEDULE"), errorMessages);		
		
		if (doUpdate && !hasCriticalError) {
			 // The source File is passed so updateSchedule can delete it if a copy-based move left
			 // it behind.
			 updateSchedule(absoluteFromPath, fromWfGroup, toWfGroup, errorMessages, affectedTemplates);  
		}
			
		absoluteFromPath = null;
		absoluteToPath = null;				
		
		return hasCriticalError;		
		
	}
	
	/**
	 * Move an entire Recycle Bin sub folder to another location in the 
	 * Recycle Bin, e.g. from inbound_templates to outbound_templates folder
	 *
	 * @param relativeFromPath 
	 * Relative path of FROM folder (relative to account root dir)
	 * @param relativeToPath   
	 * Relative path of TO folder (relative to account root dir)
	 * @param errorMessages    
	 * Information about errors and what was done if no error
	 * @return boolean hasCriticalError TRUE if encountered fatal error
	 * @throws Nothing
	 */
	public static boolean moveRecycleBinFolder(String relativeFromPath, String relativeToPath, StringBuffer errorMessages) {
		
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);
				
		// Only the physical move is done; no references are rewritten for recycle-bin folders.
		// WRN_RECYCLE_BIN is the type label used in any message.
		boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_RECYCLE_BIN"), errorMessages);		
	
		absoluteFromPath = null;
		absoluteToPath = null;
				
		return hasCriticalError;		
		
	}
	
	/**
	 * Move an entire Schedules folder to the Recycle Bin
	 *
	 * @param relativeFromPath 
	 * Relative path of FROM folder (relative to account root dir)
	 * @param relativeToPath   
	 * Relative path of TO folder (relative to account root dir)
	 * @param errorMessages    
	 * Information about errors and what was done if no error
	 * @return boolean hasCriticalError TRUE if encountered fatal error
	 * @throws Nothing
	 */
	public static boolean moveScheduleFolder(String relativeFromPath, String relativeToPath, StringBuffer errorMessages) {
		
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);
				
		// Shares the WRN_SCHEDULE label with moveSchedule. No update step runs here, so schedules
		// inside the folder keep their stored workflow group.
		boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_SCHEDULE"), errorMessages);		
	
		absoluteFromPath = null;
		absoluteToPath = null;
				
		return hasCriticalError;		
		
	}
	
	/**
	 * Move a Workflow Group file (e.g. HTML file) to a different location 
	 *
	 * @param relativeFromPath 
	 * Relative path of FROM folder (relative to account root dir)
	 * @param relativeToPath   
	 * Relative path of TO folder (relative to account root dir)
	 * @param errorMessages    
	 * Information about errors and what was done if no error
	 * @return boolean hasCriticalError TRUE if encountered fatal error
	 * @throws Nothing
	 */
	public static boolean moveMiscFile(String relativeFromPath, String relativeToPath, StringBuffer errorMessages) {
		
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);
		
		String fromWfGroup;
		String toWfGroup;
		

		fromWfGroup = relativeFromPath.substring(relativeFromPath.indexOf("/") + 1);
		fromWfGroup = fromWfGroup.substring(0, fromWfGroup.indexOf("/"));
		
		toWfGroup = relativeToPath.substring(relativeToPath.indexOf("/") + 1);
		toWfGroup = toWfGroup.substring(0, toWfGroup.indexOf("/"));
		
		// Only the file is moved; no other file is rewritten for this type.
		boolean hasCriticalError = moveFile(absoluteFromPath, absoluteToPath, LocalizedText.getLocalizedString("WRN_HTML_FILE"), errorMessages);		
						
		absoluteFromPath = null;
		absoluteToPath = null;
				
		return hasCriticalError;
		
	}
	
	/**
	 * Move a file to a different location 
	 *
	 * @param absoluteFromPath 
	 * Absolute path of FROM file
	 * @param absoluteToPath   
	 * Absolute path of TO file
	 * @param fileType
	 * File type used in the messages
	 * @param errorMessages    
	 * Information about errors and what was done if no error
	 * @return boolean hasCriticalError TRUE if encountered fatal error
	 * @throws Nothing
	 */
	private static boolean moveFile(File absoluteFromPath, File absoluteToPath, String fileType, StringBuffer errorMessages) {
				
		// Starts as a successful move; only a declined overwrite or a failed rename-and-copy sets
		// it to true.
		boolean hasCriticalError = false;
		boolean doMove = true;
		
		// check to see if target file already exists
		if (absoluteToPath.exists()) {
			// The question names the existing target without its extension, e.g. "Orders" for
			// "Orders.json", filled into the first placeholder of the localized text.
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_FILE_ALREADY_EXISTS"));
			int ext = (absoluteToPath.getName().toLowerCase().endsWith(".xml")) ? 4 : 5;
			dt.setNextPlaceHolder(absoluteToPath.getName().substring(0, absoluteToPath.getName().length() - ext));
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			box.setMessage(dt.getText());
			box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
			// open() blocks until the user answers. Yes proceeds with the target still in place.
			// Any other answer counts as a critical error, so moveInboundTemplate and moveSchedule
			// skip their reference updates.
			int result = box.open();
			if (result == SWT.YES) {
				doMove = true;
			}
			else {
				doMove = false;
				hasCriticalError = true;
			}			 		 		 	
		}
		
		
		if (doMove) {
		
		    // File.renameTo returns false rather than throwing, and how it treats an existing
		    // target depends on the platform. A false result falls through to copying.
		    boolean success = absoluteFromPath.renameTo(absoluteToPath);
		
			if (!success) {
				// Fallback is to copy to the target, then delete the source. On copy success, the
				// WRN_FILE_MOVED_UNABLE_TO_DELETE_ORIGINAL note with the file type is appended
				// before deleting. The delete result is not checked and hasCriticalError stays
				// false.
				success = FileUtil.copyFile(absoluteFromPath.getAbsolutePath(), absoluteToPath.getAbsolutePath());	
				if (success) {
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_FILE_MOVED_UNABLE_TO_DELETE_ORIGINAL"));
		    	    dt.setNextPlaceHolder(fileType);
		    	    errorMessages.append(dt.getText() + "\r\n");
		    	    absoluteFromPath.delete();
				}
				else {
					// Neither rename nor copy worked: the source stays where it was, a note is
					// appended and the move is reported as critical.
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_MOVE_FILE"));
		    	    dt.setNextPlaceHolder(fileType);
		    	    errorMessages.append(dt.getText() + "\r\n");   	    
	    	        hasCriticalError = true; 
				}	
		    }
		}
		
		return hasCriticalError;
		
	}
	
	/**
	 * Copy a file to a different location 
	 *
	 * @param relativeFromPath 
	 * Relative path of FROM folder (relative to account root dir)
	 * @param relativeToPath   
	 * Relative path of TO folder (relative to account root dir)
	 * @param errorMessages    
	 * Information about errors and what was done if no error
	 * @return boolean hasCriticalError TRUE if encountered fatal error
	 * @throws Nothing
	 */
	public static boolean copyFile(String relativeFromPath, String relativeToPath, String fileType, StringBuffer errorMessages) {
		
		// Same outcome flag as moveFile: true only when the user declines to overwrite or the copy
		// fails.
		boolean hasCriticalError = false;
		
		// Paths are relative to the account root, as in the move methods. fileType only labels the
		// failure message.
		File absoluteFromPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeFromPath);
		File absoluteToPath = new File(BridgeGateController.getInstance().getAccountRootDir() + File.separator + relativeToPath);
		
		boolean doCopy = true;
		
		// check to see if target file already exists
		if (absoluteToPath.exists()) {
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_FILE_ALREADY_EXISTS"));
			int ext = (absoluteToPath.getName().toLowerCase().endsWith(".xml")) ? 4 : 5;
			dt.setNextPlaceHolder(absoluteToPath.getName().substring(0, absoluteToPath.getName().length() - ext));
			MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			box.setMessage(dt.getText());
			box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
			int result = box.open();
			if (result == SWT.YES) {
				doCopy = true;
				// Unlike moveFile, a confirmed overwrite deletes the existing target first, with
				// the delete result ignored, and the copy then writes the target anew.
				absoluteToPath.delete();
			}
			else {
				doCopy = false;
				hasCriticalError = true;
			}			 		 		 	
		}
		
		
		if (doCopy) {		
			// FileUtil.copyFile reports failure only through its boolean result, which alone sets
			// the critical flag. No message is added on success.
			boolean success = FileUtil.copyFile(absoluteFromPath.getAbsolutePath(), absoluteToPath.getAbsolutePath());
                    
			if (!success) {
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_COPY_FILE"));
		        dt.setNextPlaceHolder(fileType);
		        errorMessages.append(dt.getText() + "\r\n");   	    
	            hasCriticalError = true; 
			}			
		}
		
		absoluteFromPath = null;
		absoluteToPath = null;
		
		return hasCriticalError;		
		
	}
	
	

		

	/**
	 * Finds outbound templates whose DEPENDENCIES header names the moved inbound template and
	 * replaces that header value with the new group and name. It first rewrites JSON and XML files
	 * under every group's outbound_templates folder, then unsaved templates held in the session
	 * save cache. Each changed file or cache key is added to affectedTemplates, and the cache pass
	 * skips names already listed there.
	 */
	private static void updateDependentOutboundTemplates(String oldInboundTemplateName, String newInboundTemplateName, 
	        String oldInboundWorkflowGroup, String newInboundWorkflowGroup, StringBuffer errorMessages, ArrayList affectedTemplates) {
	    
	    // Dependencies have the form "group/inbound_templates/name", with no account and no
	    // extension. Moving G1's "Orders" to G2 as "Orders2" turns "G1/inbound_templates/Orders"
	    // into "G2/inbound_templates/Orders2".
	    String dependency = oldInboundWorkflowGroup + "/inbound_templates/" + oldInboundTemplateName;
        String newDependency = newInboundWorkflowGroup + "/inbound_templates/" + newInboundTemplateName;
	    String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
	    String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
	    // The account folder is the account root plus the session's ACCOUNT_NAME, and each
	    // subfolder is treated as a workflow group.
	    File acctRootDir = new File(accountRoot + "/" + accountName);
	    // listFiles returns null when the folder is missing or cannot be read; the null check
	    // below then does nothing.
	    File[] workflowGroupDirs = acctRootDir.listFiles();
	
	    // find all OutboundTemplates that have this specific InboundTemplate
	    // as a dependency
	    if (workflowGroupDirs != null) {
	        for (int i=0; i<workflowGroupDirs.length; i++) {
	        	File workflowGroupDir = (File) workflowGroupDirs[i];
	        	if (workflowGroupDir.isDirectory()) {
	        		// Only the outbound_templates subfolder of each group is searched. A group
	        		// without one lists as null and is skipped.
	        		File outboundDir = new File(workflowGroupDir.getAbsolutePath() + "/outbound_templates");
	        		File[] files = outboundDir.listFiles();
	        		if (files != null) {
	        			for (int j=0; j<files.length; j++) {
	        				File file = (File) files[j];	        				
	        				// modern Templates
	        				if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
	        					try {
	        						
	        						boolean updateThisFile = false;
	        		 		    			        		 					        		 		    	        		 		    		
		        					String thisDependency = "";
	        		 		        DocumentContext parsed;
	        		  			 	
	        		 		        try {
	        		 		        	
	        					        // A fresh configuration for each file. With
	        					        // SUPPRESS_EXCEPTIONS, a read of a missing definite path
	        					        // returns null instead of throwing.
	        					        Configuration configuration = Configuration.builder()
	        					        .options(Option.SUPPRESS_EXCEPTIONS)
	        					        .build();

		        					    parsed = JsonPath.using(configuration).parse(file);
		        					    
		        					    // Reads the whole DEPENDENCIES header value as one string.
		        					    // A parse or read failure is swallowed by the empty catch
		        					    // below.
		        					    thisDependency = parsed.read("$.TEMPLATE.TEMPLATE_HEADER.DEPENDENCIES");
		        					    
	        					    
	        					    } catch (Exception e) {
	        					    }	
	        					    
	        					    // Matching is a case-insensitive containment test against the
	        					    // header text, so a header listing several dependencies still
	        					    // matches when one of them is the moved template.
	        					    if (thisDependency.toLowerCase().indexOf(dependency.toLowerCase()) != -1) {updateThisFile = true;}		        					    
		        					    
	        					    
	        					    if (updateThisFile) {
				        		 		try {
				        					System.out.println("<TemplateUtils> updating OT: " + file.getAbsolutePath());
				        					errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
				        					affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/outbound_templates/" + file.getName());
			        					
				        					// updateJSONTemplate replaces the stored DEPENDENCIES
				        					// value as a whole with newDependency, and the file is
				        					// rewritten pretty-printed.
				        					updateAndSaveJSONTemplate(file, "DEPENDENCIES", newDependency);
				        							        					
				        					// update the OT in cache if in the save cache
				        					if (Session.isOutboundTemplateInSaveCache(workflowGroupDir.getName(), file.getName())) {
				        						// When this template is also open in the save cache,
				        						// its header map is changed in place so the cached
				        						// copy agrees with the file.
				        						OutboundTemplateMaintenance otMaint = 
				        					    Session.getOutboundTemplate(accountName + "/" + workflowGroupDir.getName() + "/outbound_templates", file.getName(), false);				            				        				
				        						HashMap hm = otMaint.getTemplateHeader();
				        						hm.put("DEPENDENCIES", newDependency);	            				            
				        					}	        				
				        		 		}
				        				catch (Exception e) {
				        					// The localized warning takes two placeholders in
				        					// order: the template type label, then the file path.
				        					// The stack trace is printed and the scan continues
				        					// with the next file.
				        					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
				        		    	    dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_OUTBOUND_TEMPLATE"));
				        		    	    dt.setNextPlaceHolder(file.getAbsolutePath());
				        		    	    errorMessages.append(dt.getText() + "\r\n"); 
				        		    	    e.printStackTrace();
				        				}
	        					    }
	        					} 
	        					  catch (Exception e) {
	        				    	e.printStackTrace();
	        				      }
	        				} 
		        			// Legacy Templates
	        				else if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
	        					try {
	        
	        						// Legacy XML templates are copied line by line into a buffer,
	        						// and only lines containing DEPENDENCIES are rebuilt.
	        						BufferedReader in = UnicodeSupport.createBufferedReader(file,"UTF-8");
	        						StringBuffer buf = new StringBuffer();
	        		        	
	        						boolean updateThisFile = false;
	        						String thisDependency = "";        						        					    
	        					    
	        					    // Look for any use of the inbound template name
	        	        			while ( (thisDependency = in.readLine()) != null) {        				        				
	        	        				if (thisDependency.indexOf("DEPENDENCIES") == -1) {
	        	        					buf.append(thisDependency + "\r\n");	
	        	        				}
	        	        				else {
	        							
	        	        					// 14 is the length of DEPENDENCIES=" including the
	        	        					// equals sign and opening quote. pre therefore ends
	        	        					// just after the quote, and thisDependency starts at
	        	        					// the value.
	        	        					String pre = thisDependency.substring(0, thisDependency.indexOf("DEPENDENCIES=\"") + 14);
	        	        					thisDependency = thisDependency.substring(thisDependency.indexOf("DEPENDENCIES=\"") + 14);
	        			    			        			    
	        	        					// post starts at the closing quote, and thisDependency
	        	        					// is cut to the value between the quotes.
	        	        					String post = thisDependency.substring(thisDependency.indexOf("\""));
	        	        					thisDependency = thisDependency.substring(0, thisDependency.indexOf("\""));
	        			    			        			    
	        	        					// A single trailing comma is dropped before comparing,
	        	        					// so "Orders," is compared as "Orders".
	        	        					if (thisDependency.endsWith(",")) {thisDependency = thisDependency.substring(0,thisDependency.length() - 1);}	
        	        					        			        					        		        			    
	        	        			        // A bare name without "/" is taken to belong to the
	        	        			        // old group: with old group G1, "Orders" becomes
	        	        			        // "G1/inbound_templates/Orders".
	        	        			        if (thisDependency.indexOf("/") == -1) {
	        	        			        	thisDependency =  oldInboundWorkflowGroup + "/inbound_templates/" + thisDependency;
	        	        			        }
	        			
	        	        			        // not a dependent template, stop reading
	        	        			        if (thisDependency.toLowerCase().indexOf(dependency.toLowerCase()) == -1) {break;}	
	        	        			        
	        	        			        // A non-matching DEPENDENCIES line has already left
	        	        			        // the loop through break. When no earlier line
	        	        			        // matched, updateThisFile is still false and the
	        	        			        // partial buffer is never written.
	        	        			        updateThisFile = true;
	        			        
	        	        			        String newStr = newDependency;       			        			        
	        			        
	        	        			        // The whole quoted value is replaced by newDependency,
	        	        			        // so a bare name or trailing comma comes back in the
	        	        			        // qualified "group/inbound_templates/name" form.
	        	        			        buf.append(pre + newStr + post + "\r\n");
	        	        				}
	        	        			}
	        	        			in.close();
	        	        			in = null;
	        	        			
	        	        			if (updateThisFile) {
				        		 		try {
				        					System.out.println("<TemplateUtils> updating OT: " + file.getAbsolutePath());
				        					errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
				        					affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/outbound_templates/" + file.getName());
			        					
				        					// The buffer replaces the file's content, with CRLF
				        					// line endings.
				        					BufferedWriter out = UnicodeSupport.createBufferWriter(file,"UTF-8");
				        					out.write(buf.toString());
				        					out.flush();
				        					out.close();
				
				        					out = null;
				        							        					
				        					// update the OT in cache if in the save cache
				        					if (Session.isOutboundTemplateInSaveCache(workflowGroupDir.getName(), file.getName())) {
				        						OutboundTemplateMaintenance otMaint = 
				        					    Session.getOutboundTemplate(accountName + "/" + workflowGroupDir.getName() + "/outbound_templates", file.getName(), false);				            				        				
				        						HashMap hm = otMaint.getTemplateHeader();
				        						hm.put("DEPENDENCIES", newDependency);	            				            
				        					}	        				
				        		 		}
				        				catch (IOException e) {
				        					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
				        		    	    dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_OUTBOUND_TEMPLATE"));
				        		    	    dt.setNextPlaceHolder(file.getAbsolutePath());
				        		    	    errorMessages.append(dt.getText() + "\r\n"); 
				        		    	    e.printStackTrace();
				        				}
	        			    	        			        	        	
	        			        	}
	        					}	
	        					catch (Exception e) {
	        				    	e.printStackTrace();
	        				    }					    
	        				} 
	        				
	        			} 
	        		} 
	        	}
	        }
	    }
	    
	    
	    
	    // now look in the cached OutboundTemplates... if in the save cache
        // update the OTs in memory (cache)	    
	    HashMap outboundTemplates = (HashMap)Session.saveCache.get("OUTBOUND_TEMPLATES"); 	    
	    // Nothing is done when the save cache has no OUTBOUND_TEMPLATES map or that map is empty.
	    if (outboundTemplates != null && !outboundTemplates.isEmpty()) {
	    	
	    	Iterator it = outboundTemplates.keySet().iterator();
	    	while (it.hasNext()) {
	    		// Keys are path strings whose last "/" segment is the template file name. They are
	    		// added to affectedTemplates as they stand.
	    		String cacheKey = (String)it.next();
	    		try {
	    			OutboundTemplate ot = (OutboundTemplate)outboundTemplates.get(cacheKey);
	    			// A null template, maintenance object or header map is skipped rather than
	    			// treated as an error.
	    			if (ot == null) {
	    				continue;
	    			}
	    			
	    			OutboundTemplateMaintenance otMaint = ot.getOutboundTemplateMaintenance();
	    			if (otMaint == null) {
	    				continue;
	    			}
	     			
	    			HashMap hm = otMaint.getTemplateHeader();
	    			if (hm == null) {
	    				continue;
	    			}
	    			
	    			String dependencies = (String)hm.get("DEPENDENCIES");
	    			if (dependencies != null) {
	    				// Same case-insensitive containment test as the disk pass.
	    				if (dependencies.toLowerCase().indexOf(dependency.toLowerCase()) != -1) {
	    				    
	    				    boolean alreadyUpdatedOnDisk = false;
	    				    
	    				    // get template name from cache key
	    				    String templateName = cacheKey.substring(cacheKey.lastIndexOf("/")+1);
	    				    
	    				    // A cached template counts as already done when any affectedTemplates
	    				    // entry ends with its name, ignoring case. Entries added by the disk
	    				    // pass above and entries the caller passed in both count.
	    				    for (int idx=0; idx<affectedTemplates.size(); idx++) {
	    				        String affectedPath = (String)affectedTemplates.get(idx);
	    				        if (affectedPath.toLowerCase().endsWith(templateName.toLowerCase())) {
	    				            alreadyUpdatedOnDisk = true;
	    				            break;
	    				        }		    				        
	    				    }
	    				    
	    				    if (!alreadyUpdatedOnDisk) {
                                System.out.println("<TemplateUtils> updating cached (unsaved) OT: " + cacheKey);
                                errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + cacheKey + " (in-memory, unsaved)\r\n");                                                            
                                // Only the in-memory header changes, and the appended note marks
                                // it as unsaved.
                                hm.put("DEPENDENCIES", newDependency);
                                affectedTemplates.add(cacheKey);
	    				    }
	    				}
	    			}
	    		}
	    		catch (Exception e) {
	    			// A failure on one cache entry is logged and the loop moves on to the next
	    			// key.
	    			Log.exception(TemplateUtils.class,e);
	    		}
	    	}
	    }	    
	    
	    
	}
	
	
	/**
	 * Rewrites WF_GROUP to the new group in the moved JSON schedule (in the new group's folder,
	 * its WF_GROUP equal to the old group, ignoring case), and in every legacy XML schedule. The file at
	 * absoluteFromPath is deleted if it is still present, and it is not rewritten.
	 */
	private static void updateSchedule(File absoluteFromPath, String oldWorkflowGroup, String newWorkflowGroup, 
	        							StringBuffer errorMessages, ArrayList affectedTemplates) {
	    
        // Same account folder as the other scans: account root, then the session's ACCOUNT_NAME.
        String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
        File acctRootDir = new File(accountRoot + "/" + accountName);    
               
        // ALWAYS_RETURN_LIST makes the WF_GROUP read below return a list, which the for loop
        // expects. With SUPPRESS_EXCEPTIONS, a missing path gives an empty list.
        Configuration configuration = Configuration.builder()
                .options(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST)
                .build();
        
        DocumentContext parsed = null;
                         
        // find all Schedules
        File[] workflowGroupDirs = acctRootDir.listFiles();
        if (workflowGroupDirs != null) {
            for (int i=0; i<workflowGroupDirs.length; i++) {
                File workflowGroupDir = (File) workflowGroupDirs[i];
                if (workflowGroupDir.isDirectory()) {
                    // schedules folder
                    File scheduleDir = new File(workflowGroupDir.getAbsolutePath() + "/schedules");
                    File[] files = scheduleDir.listFiles();
                    if (files != null) {
                        for (int j=0; j<files.length; j++) {
                            File file = (File) files[j];
                            
                            // the moved schedule may still be present here, so force delete it
                            boolean isMovedSchedNotYetDeleted = false;
                            // A copy-based move in moveFile can leave the source behind. When the
                            // scan meets that path (compared ignoring case), it tries delete,
                            // falls back to deleteOnExit, then calls FileUtils.forceDelete. Every
                            // exception from these calls is ignored, and the file is kept out of
                            // the JSON rewrite below.
                            if (absoluteFromPath != null) {
                                if (file.getAbsolutePath().toLowerCase().equals(absoluteFromPath.getAbsolutePath().toLowerCase())) {
                                    isMovedSchedNotYetDeleted = true;
                                    try {
                                        boolean delres = absoluteFromPath.delete();
                                        if (!delres) {
                                            absoluteFromPath.deleteOnExit();
                                        }
                                        FileUtils.forceDelete(absoluteFromPath);
                                    } catch (Exception e) {}
                                }
                            }
                            
                            // schedule file
                            if (file.getAbsolutePath().toLowerCase().endsWith(".json") && !isMovedSchedNotYetDeleted) {
                                try {
                                    
                                    boolean updateThisFile = false;
               
                                    try {

                                        // parsed is reused across files and reassigned for each
                                        // one. A parse failure is swallowed and the file is left
                                        // as it is.
                                        parsed = JsonPath.using(configuration).parse(file);
                                        // Returns every WF_GROUP value found under SCHEDULE, in
                                        // document order.
                                        List<String> wfGroups = parsed.read("$.SCHEDULE_DEFINITION.SCHEDULE.WF_GROUP");
                                    
                                        for (String thisWFGroup : wfGroups) {
                                            // Any single WF_GROUP equal to the old group marks the
                                            // file for update, in the new group's folder (the moved one).
                                            if (thisWFGroup != null && thisWFGroup.equalsIgnoreCase(oldWorkflowGroup) && workflowGroupDir.getName().equalsIgnoreCase(newWorkflowGroup)) {
                                                updateThisFile = true;
                                            }
                                        }

                                    } catch (Exception e) {
                                    }  

                                  
                                    if (updateThisFile) {
                                        try {
                                            System.out.println("<TemplateUtils> updating Schedule: " + file.getAbsolutePath());
                                            errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
                                            // The recorded path uses the new group, which equals
                                            // the folder name ignoring case, because only such
                                            // folders pass the test above.
                                            affectedTemplates.add(accountName + "/" + newWorkflowGroup + "/schedules/" + file.getName());
                                        
                                            // "WFGROUP" is the action updateJSONSchedule acts on.
                                            // It sets SCHEDULE.WF_GROUP to the new group and
                                            // rewrites the file pretty-printed.
                                            updateAndSaveJSONSchedule(file, "WFGROUP", newWorkflowGroup);
                                                                                
                                            // update the Schedule in cache if in the save cache
                                            if (Session.isScheduleInSaveCache(FilenameUtils.getBaseName(file.getName()), oldWorkflowGroup, accountName)) {
                                                // The cached schedule is found under the old group
                                                // and its group is changed in memory, so the session
                                                // stays consistent with the file; it is kept under its new place.
                                                Schedule schedule = Session.getScheduleFromCache(FilenameUtils.getBaseName(file.getName()), oldWorkflowGroup, accountName);
                                                Session.removeFromSaveCache(schedule, false);
                                                schedule.setWfGroup(newWorkflowGroup);
                                                Session.addToSaveCache(schedule);
                                            }   
                                    
                                        }
                                        catch (Exception e) {
                                            // The message template is a literal rather than a
                                            // localized key. Its two placeholders are filled with
                                            // the type label and the path, as elsewhere.
                                            DynamicText dt = new DynamicText("Unable to renamed the Workflow Group in Schedule");
                                            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_SCHEDULE_TEMPLATE"));
                                            dt.setNextPlaceHolder(file.getAbsolutePath());
                                            errorMessages.append(dt.getText() + "\r\n"); 
                                            e.printStackTrace();
                                        }
                                    }
                                } 
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } 
                            else if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
                                try {
                                    // Rebuilt line by line with CRLF endings. The file is
                                    // rewritten as soon as one line carries a WF_GROUP attribute.
                                    BufferedReader in = UnicodeSupport.createBufferedReader(file,"UTF-8");
                                    StringBuffer buf = new StringBuffer();
                                    
                                    boolean updateThisFile = false;
                                    String str = "";
                                    
                                    // Look for the WF_GROUP attribute of legacy schedules
                                    while ( (str = in.readLine()) != null) {                                     
                                        String searchStr = "WF_GROUP=\"";
                                        if (str.indexOf(searchStr) != -1) {
                                            updateThisFile = true;
                                            // pre runs through the opening quote of WF_GROUP=" and
                                            // post starts at the closing quote, so WF_GROUP="G1"
                                            // becomes WF_GROUP="G2". Only the first such attribute
                                            // on a line is touched.
                                            String pre = str.substring(0, str.indexOf(searchStr) + searchStr.length());
                                            str = str.substring(str.indexOf(searchStr) + searchStr.length());
                                            
                                            String post = str.substring(str.indexOf("\""));                                             
                                            buf.append(pre + newWorkflowGroup + post + "\r\n");                                             
                                        }
                                        else {
                                            buf.append(str + "\r\n");
                                        }
                                    }
                                    in.close();
                                    in = null;
                                    
                                    if (updateThisFile) {
                                        try {
                                            System.out.println("<TemplateUtils> updating Schedule: " + file.getAbsolutePath());
                                            errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
                                            affectedTemplates.add(accountName + "/" + newWorkflowGroup + "/schedules/" + file.getName());
                                        
                                            BufferedWriter out = UnicodeSupport.createBufferWriter(file,"UTF-8");
                                            out.write(buf.toString());
                                            out.flush();
                                            out.close();
                                    
                                            out = null;
                                                                                
                                            // update the Schedule in cache if in the save cache
                                            if (Session.isScheduleInSaveCache(FilenameUtils.getBaseName(file.getName()), oldWorkflowGroup, accountName)) {
                                                Schedule schedule = Session.getScheduleFromCache(FilenameUtils.getBaseName(file.getName()), oldWorkflowGroup, accountName);
                                                schedule.setWfGroup(newWorkflowGroup);
                                            }   
                                    
                                        }
                                        catch (IOException e) {
                                        
                                            DynamicText dt = new DynamicText("Unable to renamed the Workflow Group in Schedule");
                                            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_SCHEDULE_TEMPLATE"));
                                            dt.setNextPlaceHolder(file.getAbsolutePath());
                                            errorMessages.append(dt.getText() + "\r\n"); 
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
	}		
	
	
	
	
	
	/**
	 * Repoints schedules that run the moved workflow. The controller supplies the schedules for
	 * the old group and name, and each matching WorkflowKey is swapped for one with the new group
	 * and name. Each changed schedule is then saved and dropped from the save cache. Unlike the
	 * other update methods, this one does not scan the file system itself.
	 */
	private static void updateReferencedSchedulesForWorkflow(String oldWorkflowName, String newWorkflowName, 
        											  String oldWorkflowGroupName, String newWorkflowGroupName,
		                                              StringBuffer errorMessages, ArrayList affectedTemplates) {

        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
        
        // Names arrive with their extension: 4 or 5 characters are cut, so "Main.json" becomes
        // "Main".
        int ext = (oldWorkflowName.toLowerCase().endsWith(".xml")) ? 4 : 5;
		oldWorkflowName = oldWorkflowName.substring(0, oldWorkflowName.length() - ext);
		
		ext = (newWorkflowName.toLowerCase().endsWith(".xml")) ? 4 : 5;
		newWorkflowName = newWorkflowName.substring(0, newWorkflowName.length() - ext);
		
		// get schedules that use this workflow
		ArrayList list = (ArrayList)BridgeGateController.getInstance().getSchedulesForWorkflow(accountName, oldWorkflowGroupName, oldWorkflowName);
	
		// for each schedule reference, update the reference
		for (int i=0; i<list.size(); i++) {
				
			Schedule s = (Schedule)list.get(i);
				
			// first remove the old reference and re-add the new reference
			ArrayList wfKeys = (ArrayList)s.getWorkflows();
				
			// Keys are compared with WorkflowKey.equals against a key built from the schedule's
			// own account name and the old group and name.
			WorkflowKey testKey = new WorkflowKey(s.getAccountName(), oldWorkflowGroupName, oldWorkflowName);
			boolean scheduleUpdated = false;
				
			for (int j=0; j<wfKeys.size(); j++) {
					
				WorkflowKey wfKey = (WorkflowKey)s.getWorkflows().get(j);
					
				if (wfKey.equals(testKey)) {					
					s.removeWorkflow(wfKey);
					s.addWorkflow(new WorkflowKey(s.getAccountName(), newWorkflowGroupName, newWorkflowName));
					scheduleUpdated = true;
				}	
			} 
				
			// The schedule is reported as updated before the save is tried, and a failed save adds
			// a second note with the exception message. In either case the schedule is then
			// removed from the save cache with the true flag.
			if (scheduleUpdated) {
						
				// The reported path uses the schedule's own group, not the workflow's.
				String updatedSchedule = accountName + "/" + s.getWfGroup() + "/schedules/" + s.getName();	
				errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + updatedSchedule + "\r\n"); 				
				affectedTemplates.add(updatedSchedule);
                    
				try {
					ScheduleTemplateMaintenance.saveSchedule(s);
				}
				catch (Exception e) {
						
				    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
		            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("SCHEDULE"));
		            dt.setNextPlaceHolder(s.getName());
		            errorMessages.append(dt.getText() + "\r\n"); 
					errorMessages.append(e.getMessage() + "\r\n"); 	
					e.printStackTrace();
				}
					
				// remove updated Schedule from save cache to force it to reload
				Session.removeFromSaveCache(s, true);									
			}							
		}       
    }
	
    
        
	/**
	 * Rewrites CALL_WORKFLOW steps that call the moved workflow, in every workflow file lying
	 * directly in a group folder of the account. JSON files are found with a JsonPath filter and
	 * rewritten through updateJSONWorkflow; XML files are rebuilt line by line. After each written
	 * file, the controller's group map is refreshed. A cached copy, looked up under the folder's
	 * group or the new group, has its CallWorkflow items repointed.
	 */
	private static void updateReferencedWorkflowsForWorkflow(String oldWorkflowName, String newWorkflowName, 
															  String oldWorkflowGroupName, String newWorkflowGroupName,
																   StringBuffer errorMessages, ArrayList affectedTemplates) {
		
		String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
		String accountRoot = BridgeGateController.getInstance().getAccountRootDir(); 	
		
		// Both names lose their extension, so the comparisons below use bare names like "Main".
		int ext = (newWorkflowName.toLowerCase().endsWith(".xml")) ? 4 : 5;
		newWorkflowName = newWorkflowName.substring(0, newWorkflowName.length() - ext);
		
        ext = (oldWorkflowName.toLowerCase().endsWith(".xml")) ? 4 : 5;
		oldWorkflowName = oldWorkflowName.substring(0, oldWorkflowName.length() - ext);
		
		// ALWAYS_RETURN_LIST makes the filter read below return a JSONArray even when only one
		// item or none matches.
		Configuration configuration = Configuration.builder()
		.options(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST)
		.build();

        DocumentContext parsed = null;
		
		// find all Workflows that are using this changed Workflow 
		// check by looking within every Workflow file for CALL_WORKFLOW use
		File acctRootDir = new File(accountRoot + "/" + accountName);
		File[] workflowGroupDirs = acctRootDir.listFiles();
		if (workflowGroupDirs != null) {
		    for (int i=0; i<workflowGroupDirs.length; i++) {
		        File workflowGroupDir = (File) workflowGroupDirs[i];
		        if (workflowGroupDir.isDirectory()) {
		            // Only files lying directly in the group folder are considered. Subfolders
		            // such as inbound_templates fail the extension tests below.
		            File[] workflows = workflowGroupDir.listFiles();
		            if (workflows != null) {
		                for (int j=0; j<workflows.length; j++) {
		                    File file = (File) workflows[j];
		                    // modern Workflows	                    
		                    if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
			                    try {
			                    	
			                    	boolean updateThisFile = false;
			                    	String updateFileName = "";			                    	
			                    		                    	
			                        try {
			                        						    
						        		parsed = JsonPath.using(configuration).parse(file);
						        									 
						        		// The filter selects every WF_ITEM whose ACTION is
						        		// CALL_WORKFLOW, each as a map.
						        		Object callWorkflows = parsed.read("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'CALL_WORKFLOW')]");

							        	if (callWorkflows instanceof JSONArray) {
							        		
							        		String wfname = null;
							        		String wfGroupName = null;
							        		LinkedHashMap lhm = null;
							         						         						        	        							 
							         		// iterate over all the map entries
							        		Iterator<Object> it = ((JSONArray) callWorkflows).iterator();
		    	        					while (it.hasNext()) {
		    	        						try {		        						
		    	        				    		lhm = (LinkedHashMap) it.next();
		    	        				    		// A call counts only when WF_NAME and WF_GROUP are
		    	        				    		// both present and equal the old values, ignoring
		    	        				    		// case. The first such call ends the search. An
		    	        				    		// entry that is not a map fails the cast, is printed
		    	        				    		// and is skipped.
		    	        				    		if (lhm.containsKey("WF_NAME") && lhm.containsKey("WF_GROUP")) {	
		    	        				    			wfname = (String) lhm.get("WF_NAME");
		    	        				    			wfGroupName = (String) lhm.get("WF_GROUP");
		    	        				    			if (wfname != null && wfGroupName != null) {
		    	        				    			    if (wfGroupName.equalsIgnoreCase(oldWorkflowGroupName) &&
		    	        				    			        wfname.equalsIgnoreCase(oldWorkflowName)) {
		    	        			                            // got one
		    	        				    			   			updateThisFile = true;		    	        				    			      
		    	        				    			   			break;	    	        				    			      
		    	        				    			    }	    	        				    			   			    	    	        				    			      
		    	        				    			}   
		    	        				    		}
							         		    } catch (Exception e) {
							         		    	e.printStackTrace();								                
							        		    }
		    	        					}		    	        						    	        				
							        	
			                        	}
							        	
							        	// Cache lookups below use the file name without ".json".
							        	if (updateThisFile) { updateFileName = file.getName().substring(0, file.getName().length() - 5);}
			                            
							        	
			                        } catch (Exception e) {
						            	e.printStackTrace();
			                        }
                
							    if (updateThisFile) {		
								 	try {
										System.out.println("<TemplateUtils> updating Workflow: " + file.getAbsolutePath());
										errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
										// Recorded as account, group folder and file name joined
										// with "/".
										affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/" + file.getName());
									
									    // Old and new references are passed as "group/name" and
									    // split again at the last "/" inside updateJSONWorkflow,
									    // so "G1/Main" gives group "G1" and name "Main".
									    updateAndSaveJSONWorkflow(file, "WF4WF", oldWorkflowGroupName + "/" + oldWorkflowName, newWorkflowGroupName + "/" + newWorkflowName);
									
									    // The controller's group map is refreshed after every
									    // rewritten file, not once at the end.
									    refreshBridgeGateControllerWfGroup();
				        							        					
									    // update the Workflow in cache if in the save cache
									    if (Session.isWorkflowInSaveCache(updateFileName, workflowGroupDir.getName(), accountName) ||
									        Session.isWorkflowInSaveCache(updateFileName, newWorkflowGroupName, accountName)) {
				        						
                                    	    // The cached copy may be keyed under the folder's
                                    	    // group or under the new group, so both are tried, in
                                    	    // that order.
                                    	    Workflow workflow = Session.getWorkflowFromCache(updateFileName, workflowGroupDir.getName(), accountName);
			                                if (workflow == null) {		                                  
						    	                workflow = Session.getWorkflowFromCache(updateFileName, newWorkflowGroupName, accountName);
			                                }
					                        if (workflow != null) {				                        
					            	            // get Call Workflow items within this Workflow					            	
					            	            ArrayList callWorkflows = getAllWfItemsByType(workflow.getItemList(), CallWorkflow.class);					            	    
					            	    
					            	            // reset the WF_Group Name for each CallWorkflow
		    		                            for (int k=0; k<callWorkflows.size(); k++) {
		    		                    	        // Only calls whose group and name equal the old
		    		                    	        // values (ignoring case) are repointed.
		    		                    	        // getAllWfItemsByType has already collected calls
		    		                    	        // from nested item lists and else lists too.
		    		                    	        CallWorkflow callWorkflow = (CallWorkflow) callWorkflows.get(k);
		    		                	            if (callWorkflow.getWfGroupName() != null &&
		        		            	                callWorkflow.getWfGroupName().equalsIgnoreCase(oldWorkflowGroupName) && oldWorkflowName.equalsIgnoreCase(callWorkflow.getWfName())) {			                	   			                	
		    					            	            callWorkflow.setWfGroupName(newWorkflowGroupName);
		    					            	            callWorkflow.setWfName(newWorkflowName);				            	   			                	    			        
		    		                	            }
		    		                            }				    			                    	
					                        }
									     }
									
									}	
									catch (IOException e) {
										
										DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
										dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_WORKFLOW"));
										dt.setNextPlaceHolder(file.getAbsolutePath());
										errorMessages.append(dt.getText() + "\r\n");
										e.printStackTrace();		    	    	
									}
								}	
						    } 		
		        			catch (Exception e) {
		        				e.printStackTrace();
		        			}
		                   
		                    } // legacy Workflows
		                    else if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
		                        try {
		                            BufferedReader in = UnicodeSupport.createBufferedReader(file,"UTF-8");
		                            StringBuffer buf = new StringBuffer();
		                                
		                            boolean updateThisFile = false;
		                            String updateFileName = "";
		                                
		                            String str="";                               
		                            // Look for any use of the CALL_WORKFLOW
		                            while ( (str = in.readLine()) != null) {                                                                        	                            	
		                                // Only lines containing the exact text <WF_ITEM
		                                // ACTION="CALL_WORKFLOW" are examined, so the attribute
		                                // order and spacing must match it.
		                                if (str.indexOf("<WF_ITEM ACTION=\"CALL_WORKFLOW\"") != -1) {			                            			                                    				                                    
		                                    String wfGroupName = str.substring(str.indexOf("<WF_ITEM ACTION=\"CALL_WORKFLOW\"") + "<WF_ITEM ACTION=\"CALL_WORKFLOW\"".length());
		                                    // "WF_GROUP".length() + 2 skips the equals sign and
		                                    // opening quote. For <WF_ITEM ACTION="CALL_WORKFLOW"
		                                    // WF_GROUP="G1" WF_NAME="Main"> the value read is
		                                    // "G1".
		                                    wfGroupName = wfGroupName.substring(wfGroupName.indexOf("WF_GROUP") + "WF_GROUP".length() + 2);
		                                    wfGroupName = wfGroupName.substring(0, wfGroupName.indexOf("\""));			
		    			    
		                                    if (wfGroupName.toLowerCase().equals(oldWorkflowGroupName.toLowerCase())) {			                                	
		                                        // pre and post split the line at its first WF_GROUP,
		                                        // and post is then moved to the closing quote.
		                                        // WF_NAME must come after WF_GROUP on the same line
		                                        // to be found; other layouts throw, and the outer
		                                        // catch leaves the file unchanged.
		                                        String pre = str.substring(0, str.indexOf("WF_GROUP") + "WF_GROUP".length() + 2);
		                                        String post = str.substring(str.indexOf("WF_GROUP") + "WF_GROUP".length() + 2);
		                                        post = post.substring(post.indexOf("\""));
		                                        // post1 ends just after WF_NAME=" and post2 begins
		                                        // at its value, so wfName is "Main" in the example
		                                        // above.
		                                        String post1 = post.substring(0,  post.indexOf("WF_NAME=\"") + "WF_NAME=\"".length());
		                                        String post2 = post.substring(post.indexOf("WF_NAME=\"") + "WF_NAME=\"".length());
		                                        String wfName = post2.substring(0, post2.indexOf("\""));
		                                        if (wfName.toLowerCase().equals(oldWorkflowName.toLowerCase())) {
		                                        	updateThisFile = true;
		                                        	// Cache lookups below use the file name without
		                                        	// ".xml".
		                                        	updateFileName = file.getName().substring(0, file.getName().length() - 4);
		                                        	// The line is rebuilt with both values replaced.
		                                        	// With new group G2 and name Daily, the example
		                                        	// becomes ...WF_GROUP="G2" WF_NAME="Daily">.
		                                        	post2 = post2.substring(post2.indexOf("\""));
		                                        	post = post1 + newWorkflowName + post2;
		                                            buf.append(pre + newWorkflowGroupName + post + "\r\n");		                                       
		                                        }
		                                        else {
		                                            // The group matched but the name did not, so the
		                                            // line is copied unchanged.
		                                            buf.append(str + "\r\n");
		                                        }
		                                    }
		                                	else {
		                                        buf.append(str + "\r\n");
		                                    }			    	
		                                }			
		                                else {
		                                    buf.append(str + "\r\n");
		                                }
		                            }
		                            in.close();
		                            in = null;
		                        
		                            if (updateThisFile) {		
								 	    try {
										    System.out.println("<TemplateUtils> updating Workflow: " + file.getAbsolutePath());
										    errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
										    affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/" + file.getName());
									
		                                    // The buffer replaces the file's content, with CRLF
		                                    // line endings.
		                                    BufferedWriter out = UnicodeSupport.createBufferWriter(file,"UTF-8");
										    out.write(buf.toString());
										    out.flush();
										    out.close();
								        
										    out = null;
									
									        refreshBridgeGateControllerWfGroup();
				        							        					
			                                // update the Workflow in cache if in the save cache
			                                if (Session.isWorkflowInSaveCache(updateFileName, workflowGroupDir.getName(), accountName) ||
				        				        Session.isWorkflowInSaveCache(updateFileName, newWorkflowGroupName, accountName)) {
	                                	        Workflow workflow = Session.getWorkflowFromCache(updateFileName, workflowGroupDir.getName(), accountName);
						                        if (workflow == null) {		                                  
						                        	workflow = Session.getWorkflowFromCache(updateFileName, newWorkflowGroupName, accountName);
						                        }
						        	            if (workflow != null) {
						        		            // get Call Workflow items within this Workflow					            	
						        		            ArrayList callWorkflows = getAllWfItemsByType(workflow.getItemList(), CallWorkflow.class);					            	    
					            	    
						        		            // reset the WF_Group Name for each CallWorkflow
		    					                    for (int k=0; k<callWorkflows.size(); k++) {
		    					        	            CallWorkflow callWorkflow = (CallWorkflow) callWorkflows.get(k);
		    					    	                if (callWorkflow.getWfGroupName() != null &&
		        					            	        callWorkflow.getWfGroupName().equalsIgnoreCase(oldWorkflowGroupName) && oldWorkflowName.equalsIgnoreCase(callWorkflow.getWfName())) {				    			   			                	
		    						            	        callWorkflow.setWfGroupName(newWorkflowGroupName);
		    						            	        callWorkflow.setWfName(newWorkflowName);
		    					    	                }	    				    			                    	
		    					                    }				    			                    	
			        				            }
			        			            }										
									    }
									    catch (IOException e) {
										    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
								            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_WORKFLOW"));
								            dt.setNextPlaceHolder(file.getAbsolutePath());
								            errorMessages.append(dt.getText() + "\r\n");
								            e.printStackTrace();								
									    }
								    }
	                                		
		                        } 
		                        catch (Exception e) {
		                            e.printStackTrace();
		                        }    			   
		                    } 
		                }
		            }
		        }
		    }
		}
		

	}  
    
        
	/**
	 * Finds workflows that use the moved outbound template in a translate outbound condition, an
	 * error handler or a send-data step, and repoints those references on disk and in any cached
	 * copy. A reference matches when TEMPLATE equals the old file name and TEMPLATE_LOCATION
	 * equals the old account/group/outbound_templates folder, both ignoring case.
	 */
	private static void updateReferencedWorkflowsForOutboundTemplate(String oldOutboundTemplateName, String newOutboundTemplateName, 
													 String oldOutboundWorkflowGroup, String newOutboundWorkflowGroup,
													 StringBuffer errorMessages, ArrayList affectedTemplates) {
		
		String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
		// With account "acct" and old group "G1", the location compared is
		// "acct/G1/outbound_templates". The new location differs only in the group.
		String reference = accountName + "/" + oldOutboundWorkflowGroup + "/outbound_templates";
		String newReference = accountName + "/" + newOutboundWorkflowGroup + "/outbound_templates";
		String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
		
		Configuration configuration = Configuration.builder()
		.options(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST)
		.build();

        DocumentContext parsed = null;
         
		// find all Workflows that are using this OutboundTemplate:
		// check the outbound conditions inside translate, the error handlers
		// and the Send Data outbound template use within every Workflow file
		File acctRootDir = new File(accountRoot + "/" + accountName);
		File[] workflowGroupDirs = acctRootDir.listFiles();
		if (workflowGroupDirs != null) {
		    for (int i=0; i<workflowGroupDirs.length; i++) {
		        File workflowGroupDir = (File) workflowGroupDirs[i];
		        if (workflowGroupDir.isDirectory()) {
		            File[] workflows = workflowGroupDir.listFiles();
		            if (workflows != null) {
		                for (int j=0; j<workflows.length; j++) {		
		                	// Each file has its own try, so a failure on one file does not stop
		                	// the scan of the others.
		                	try {
		                        File file = (File) workflows[j];
		                        // modern Workflows	                    
		                        if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
			                        try {
			                        	
			                        	boolean updateThisFile = false;		    		                          		
	
		    	        				try {
		
		    	        					// A parse failure is printed by the catch that closes
		    	        					// this block and leaves updateThisFile false.
		    	        					parsed = JsonPath.using(configuration).parse(file);
		    	        					
		    	        					// check Translate Logic
		    	        					try {
			    	        					// Each translate item yields one OUTBOUND_CONDITION
			    	        					// array per conditional template, and
			    	        					// ALWAYS_RETURN_LIST returns them as a list of
			    	        					// arrays.
			    	        					List<JSONArray> outboundConditions = parsed.read("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'TRANSLATE')].CONDITIONAL_TEMPLATE[*].OUTBOUND_CONDITION");
			    	        					
			    	        					for (JSONArray outboundCondition: outboundConditions) {
			    	        						try {
			    	        							
			    	        							String template = null;
			    	        							String templateLocation = null;
			    	        							
			    		        						// iterate over all the map entries
			        		    						Iterator<Object> it = ((JSONArray) outboundCondition).iterator();
			        	        						while (it.hasNext()) {
			        	        							try {		        						
			        	        								LinkedHashMap lhm = (LinkedHashMap) it.next();
			        	        								template = (String) lhm.get("TEMPLATE");
		    	        							            templateLocation = (String) lhm.get("TEMPLATE_LOCATION");
			        	        							} catch (Exception e) {
			        	        								e.printStackTrace();
			        	        							}
			        	        						}
			        	        						
			        	        						// Both values must be present; a missing TEMPLATE or
			        	        						// TEMPLATE_LOCATION leaves the condition unmatched.
			        	        						if (template != null && templateLocation != null) {
			        	        							if (templateLocation.equalsIgnoreCase(reference) &&
			        	        								template.equalsIgnoreCase(oldOutboundTemplateName)) {
			        	        								
			        	        								updateThisFile = true;
			        	        								// The first match ends this section. The
			        	        								// error-handler and send-data sections are then
			        	        								// skipped through their !updateThisFile checks.
			        	        								break;
			        	        							}
			        	        						}				 	
			        	        						
			        	        					} catch (Exception e) {
			        	        						e.printStackTrace();
			        	        					}		        						    	        						    	        						
			    	        					}					 	
		    	        					} catch (Exception e) {
		    	        						e.printStackTrace();
		    	        					}
		    	        					
		    	        					// check Error Handler Logic
		    	        					if (!updateThisFile) {
			    	        					try {
			        	        					// Error handler lists are checked only when no
			        	        					// translate condition matched, using the same
			        	        					// two-value test.
			        	        					List<JSONArray> errorHandlers = parsed.read("$.WORKFLOW_DEFINITION.WORKFLOW.ERROR_HANDLER_LIST");
		    	        					
			        	        					for (JSONArray errorHandler : errorHandlers) {
			        	        						try {
			        	        							
			        	        							String template = null;
			        	        							String templateLocation = null;
			        	        							
			        		        						// iterate over all the map entries
						        		    				Iterator<Object> it = ((JSONArray) errorHandler).iterator();			        	        							
		    	        		        				    while (it.hasNext()) {
  			        	        							    try {		        						
  		    	        				    					    LinkedHashMap lhm = (LinkedHashMap) it.next();
  		    	        				    					    template = (String) lhm.get("TEMPLATE");
		    	        				    					    templateLocation = (String) lhm.get("TEMPLATE_LOCATION");
  			        	        							    } catch (Exception e) {
  			        	        								    e.printStackTrace();
  			        	        							    }
  			        	        						    }
			        	        						
			        	        						    if (template != null && templateLocation != null) {
			        	        							    if (templateLocation.equalsIgnoreCase(reference) &&
			        	        								    template.equalsIgnoreCase(oldOutboundTemplateName)) {
			        	        								
			        	        								    updateThisFile = true;
			        	        								    break;
			        	        							    }
			        	        						    }				 	
			        	        						
			        	        					    } catch (Exception e) {
			        	        						    e.printStackTrace();
			        	        					    }		        						    	        						    	        						
			    	        					    }					 	
		    	        					    } catch (Exception e) {
		    	        						    e.printStackTrace();
		    	        					    }
		    	        					}
		    	        					
		    	        					// check Static Send Logic
		    	        					if (!updateThisFile) {
			    	        					try {
		    	        							
		        	        						// SEND_DATA items hold their template in OUTBOUND,
		        	        						// read here as one entry per item.
		        	        						List<Object> staticTemplates = parsed.read("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'SEND_DATA')].OUTBOUND");
			        	        															
			        	        					for (Object staticTemp : staticTemplates) {
			        	        						try {
			        	        							
			        	        							String template = null;
			        	        							String templateLocation = null;
		    	        					            
			        		       						    // Each entry is cast to a map. Any other shape
			        		       						    // throws; it is printed and the loop goes on.
			        		       						    LinkedHashMap lhm = (LinkedHashMap) staticTemp;
			        		       						    template = (String) lhm.get("TEMPLATE");
	    	        				    					templateLocation = (String) lhm.get("TEMPLATE_LOCATION");
			        	        							
			        	        						    if (template != null && templateLocation != null) {			        	        							    
			        	        							    if (templateLocation.equalsIgnoreCase(reference) &&
			        			        	        			    template.equalsIgnoreCase(oldOutboundTemplateName)) {			        	        								   
			        	        							    	updateThisFile = true;			        	        								   
			        	        				            	    break;			        	        							    
			        	        							    }
			        	        						    }				 	
			        	        						
			        	        					    } catch (Exception e) {
			        	        						    e.printStackTrace();
			        	        					    }		        						    	        						    	        						
			        	        				    }					 	
		    	        					    } catch (Exception e) {
		    	        						    e.printStackTrace();
		    	        					    }
		    	        					}
		    	        					
		    	        				} catch (Exception e) {
			    	        				e.printStackTrace();
			    	        			}
		    	        					
		    	        						    	        															    								                
				        				if (updateThisFile) {	        					
								        	try {
								        		System.out.println("<TemplateUtils> updating Workflow: " + file.getAbsolutePath());
								        		errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
								        		
								        		affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/" + file.getName());
								 					
								        		// One rewrite covers all three places.
								        		// updateJSONWorkflow splits
								        		// "acct/G1/outbound_templates/T1.json" at the last
								        		// "/" into location and template name.
								        		updateAndSaveJSONWorkflow(file, "OUTBND_COND_ERR_HNDLR", reference + "/" + oldOutboundTemplateName, newReference + "/" + newOutboundTemplateName);
								        			
								        	    refreshBridgeGateControllerWfGroup();
							 				        							 							 				    
								        	    // Cache lookups use the file name without ".json".
								        	    String workflowName = file.getName().substring(0,file.getName().length() - 5);
							        				        							        					
							        			// update the Workflow in cache if in the save cache
							 				    if (Session.isWorkflowInSaveCache(workflowName, workflowGroupDir.getName(), accountName) ||
							        				Session.isWorkflowInSaveCache(workflowName, newOutboundWorkflowGroup, accountName)) {
							                        Workflow workflow = Session.getWorkflowFromCache(workflowName, workflowGroupDir.getName(), accountName);
								                    if (workflow == null) {		                                  
									    	            workflow = Session.getWorkflowFromCache(workflowName, newOutboundWorkflowGroup, accountName);
								                    }
								        	        if (workflow != null) {
								        		        // get Translate items within this Workflow					            	
								        		        ArrayList translates = getAllWfItemsByType(workflow.getItemList(), Translate.class);					            	    
					                                                
								        		     	for (int k=0; k<translates.size(); k++) {
								        		     		Translate translate = (Translate) translates.get(k);
								        		     		ArrayList condTemps = translate.getCondTemplateList();
								        		     		if (condTemps != null) {
								        		     			for (int m=0; m<condTemps.size(); m++) {
								        		     				ConditionalTemplate condTemp = (ConditionalTemplate) condTemps.get(m);
								        		     				ArrayList outConds = condTemp.getOutboundConditions();
								        		     				for (int n=0; n<outConds.size(); n++) {
								        		     					OutboundCondition oc = (OutboundCondition) outConds.get(n);
								        		     	        		String thisTemplateName = oc.getTemplate();
								        		     	    	        String thisTemplateLocation = oc.getTemplateLocation();
								        		     	    	        if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldOutboundTemplateName.toLowerCase()) && 
								        		     	    	        	thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {							    
								        		     	 				    oc.setTemplateLocation(newReference);
								        		     	    	        }					        		     	    	        
								        		     	 			}
								        		     	 	 	}
								        		     		}  
								        		     	}
								                                
								        		     	// Send-data steps keep their template reference in
								        		     	// the adapter attribute map of their
								        		     	// OutboundTemplate; matching maps get the new
								        		     	// location.
								        		     	ArrayList sendDatas = getAllWfItemsByType(workflow.getItemList(), SendData.class);
									                                
									                    for (int k=0; k<sendDatas.size(); k++) {
									                        SendData sendData = (SendData) sendDatas.get(k);
									                        OutboundTemplate ot = sendData.getOutboundTemplate();	
									                        if (ot != null) {
									                            HashMap adapMap = ot.getAdapterAttributeMap();
									        	                String thisTemplateName = (String)adapMap.get("TEMPLATE");
										                        String thisTemplateLocation = (String)adapMap.get("TEMPLATE_LOCATION");			        	                		      
										                        if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldOutboundTemplateName.toLowerCase()) && 
										                            thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {			        	                		 
					                		     		            adapMap.put("TEMPLATE_LOCATION", newReference);	   		        			                               
										                        }
									                        }					                        				 					 				
										                }
				                                    }
									        	}
									        		    
				        					} catch (IOException e) {
									            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
									            dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_WORKFLOW"));
									            dt.setNextPlaceHolder(file.getAbsolutePath());
									            errorMessages.append(dt.getText() + "\r\n"); 
									            e.printStackTrace();
								            }
								        }
	        						    
			    	        	    
			                        } catch (Exception e) {
							            e.printStackTrace();
			                        }
			                        
		                        } //legacy Workflows
		                        else if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
			                        try {
			        
			                            BufferedReader in = UnicodeSupport.createBufferedReader(file,"UTF-8");
			                            StringBuffer buf = new StringBuffer();
			                                	        					       	        	
			                            boolean updateThisFile = false;
			                                    					    
			                            String str="";
			                               
			                            // Look for any use of the Template_Location
			        				    while ( (str = in.readLine()) != null) {			        				   
			        					    // Legacy lines that open an OUTBOUND_CONDITION element
			        					    // are parsed for TEMPLATE and TEMPLATE_LOCATION, and
			        					    // both must be on the same line.
			        					    if (str.indexOf("<OUTBOUND_CONDITION ") != -1) {
			        						    
			        				            String template = str.substring(str.indexOf("<OUTBOUND_CONDITION") + "<OUTBOUND_CONDITION".length());
			        		                    // Length plus 2 skips the equals sign and opening
			        		                    // quote, so TEMPLATE="T1.json" yields "T1.json".
			        		                    template = template.substring(template.indexOf("TEMPLATE") + "TEMPLATE".length() + 2);
			        		                    template = template.substring(0, template.indexOf("\""));
			        		                        		                    
			        		                    String templateLocation = str.substring(str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
			   	    					        templateLocation = templateLocation.substring(0, templateLocation.indexOf("\""));
			   	    					        			    
			   	    					        // check the custom reference
			   	    					        if (templateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {
			   	    					            if (template.toLowerCase().equalsIgnoreCase(oldOutboundTemplateName.toLowerCase())) {
			   	    					                updateThisFile = true;	   	    					        	
			   	    						            // pre runs to just after TEMPLATE_LOCATION=" and
			   	    						            // post starts at its closing quote. The TEMPLATE
			   	    						            // value inside pre is then replaced, which requires
			   	    						            // TEMPLATE to come before TEMPLATE_LOCATION on the
			   	    						            // line.
			   	    						            String pre = str.substring(0, str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
			   	    						            String post = str.substring(str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
			   	    						            post = post.substring(post.indexOf("\""));
			   	    						        					   	    						        
			   	    						            String pre1 = pre.substring(0, pre.indexOf("TEMPLATE=\"") + "TEMPLATE=\"".length());
			   	    						            String pre2 = pre.substring(pre.indexOf("TEMPLATE=\"") + "TEMPLATE=\"".length());
			   	    						            pre2 = pre2.substring(pre2.indexOf("\""));
			   	    						            // Example: <OUTBOUND_CONDITION TEMPLATE="T1.json"
			   	    						            // TEMPLATE_LOCATION="acct/G1/outbound_templates"/>
			   	    						            // becomes <OUTBOUND_CONDITION TEMPLATE="T2.json"
			   	    						            // TEMPLATE_LOCATION="acct/G2/outbound_templates"/>.
			   	    						            pre = pre1 + newOutboundTemplateName + pre2;
			   	    						            buf.append(pre + newReference + post + "\r\n");   	    						            
			   	    					            }
			   	    					            else {buf.append(str + "\r\n");}
			   	    					        }
			   	    					        else {buf.append(str + "\r\n");}   	    					   
			   	    				        }
			   	    					    else if (str.indexOf("<OUTBOUND ") != -1) {
			   	    					        // Send-data OUTBOUND elements get the same
			   	    					        // extraction and rebuild as outbound conditions. The
			   	    					        // trailing space in the marker keeps
			   	    					        // OUTBOUND_CONDITION lines out of this branch.
			   	    					        String template = str.substring(str.indexOf("<OUTBOUND ") + "<OUTBOUND ".length());
			   	    					        template = template.substring(template.indexOf("TEMPLATE") + "TEMPLATE".length() + 2);
			   	    					        template = template.substring(0, template.indexOf("\""));
			   	    					        			    
			   	    					        String templateLocation = str.substring(str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
			   	    					        templateLocation = templateLocation.substring(0, templateLocation.indexOf("\""));
			   	    					        			    
			   	    					        // check the custom reference
			   	    					 	    if (templateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {
			   	    					 		    if (template.toLowerCase().equalsIgnoreCase(oldOutboundTemplateName.toLowerCase())) {
			   	    					 			    updateThisFile = true;	   	    					        	
			   	    							        String pre = str.substring(0, str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
			   	    							        String post = str.substring(str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
			   	    							        post = post.substring(post.indexOf("\""));
			  	    						        					   	    						        			    	    						        
			   	    							        String pre1 = pre.substring(0, pre.indexOf("TEMPLATE=\"") + "TEMPLATE=\"".length());
			   	    							        String pre2 = pre.substring(pre.indexOf("TEMPLATE=\"") + "TEMPLATE=\"".length());
			   	    							        pre2 = pre2.substring(pre2.indexOf("\""));
			   	    							        pre = pre1 + newOutboundTemplateName + pre2;
			   	    							        buf.append(pre + newReference + post + "\r\n");   	    						            
			   	    						        }
			   	    						        else {buf.append(str + "\r\n");}
			   	    					 	    }
			   	    					        else {buf.append(str + "\r\n");}   	    					   	   					    
			   	    				        }
			     	    					 
			   	    				        else {
				        					    buf.append(str + "\r\n");					      	    					    
				        				    } 				        						        				
			        				    }
			        			        in.close();
			        			        in = null;
			        			        
			        			        if (updateThisFile) {	        					
								 	        try {
								        	    System.out.println("<TemplateUtils> updating Workflow: " + file.getAbsolutePath());
								        	    errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
								        		
											    affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/" + file.getName());
											
								                BufferedWriter out = UnicodeSupport.createBufferWriter(file,"UTF-8");
								                out.write(buf.toString());
								                out.flush();
								                out.close();
								        
								                out = null;
								            
								                refreshBridgeGateControllerWfGroup();
							 				        							 							 				    
								                // Cache lookups use the file name without ".xml".
								                String workflowName = file.getName().substring(0,file.getName().length() - 4);
							        				        							        					
							        		    // update the Workflow in cache if in the save cache
							        		    if (Session.isWorkflowInSaveCache(workflowName, workflowGroupDir.getName(), accountName) ||
							        			    Session.isWorkflowInSaveCache(workflowName, newOutboundWorkflowGroup, accountName)) {
	                                	            Workflow workflow = Session.getWorkflowFromCache(workflowName, workflowGroupDir.getName(), accountName);
						                            if (workflow == null) {		                                  
						    	                        workflow = Session.getWorkflowFromCache(workflowName, newOutboundWorkflowGroup, accountName);
						                            }
						        	                if (workflow != null) {
						        		                // get Translate items within this Workflow					            	
						        		                ArrayList translates = getAllWfItemsByType(workflow.getItemList(), Translate.class);					            	    
					                                
						        		     		    for (int k=0; k<translates.size(); k++) {
						        		     			    Translate translate = (Translate) translates.get(k);
						        		     			    ArrayList condTemps = translate.getCondTemplateList();
						        		     			    if (condTemps != null) {
						        		     				    for (int m=0; m<condTemps.size(); m++) {
						        		     					    ConditionalTemplate condTemp = (ConditionalTemplate) condTemps.get(m);
						        		     					    ArrayList outConds = condTemp.getOutboundConditions();
						        		     					    for (int n=0; n<outConds.size(); n++) {
						        		     					        OutboundCondition oc = (OutboundCondition) outConds.get(n);
						        		     	        		        String thisTemplateName = oc.getTemplate();
						        		     	    	                String thisTemplateLocation = oc.getTemplateLocation();
						        		     	    	                if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldOutboundTemplateName.toLowerCase()) && 
						        		     	    	        		    thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {							    
						        		     	 				            oc.setTemplateLocation(newReference);
						        		     	    	                }					        		     	    	        
						        		     	 				    }
						        		     	 	 			    }
						        		     				    }  
						        		     		    }
					                                
						        		     	 	    ArrayList sendDatas = getAllWfItemsByType(workflow.getItemList(), SendData.class);
		                                
						        		     	 	    for (int k=0; k<sendDatas.size(); k++) {
						        		     	 		    SendData sendData = (SendData) sendDatas.get(k);
						        		     	 		    OutboundTemplate ot = sendData.getOutboundTemplate();	
						        		     	 		    if (ot != null) {
						        		     	 			    HashMap adapMap = ot.getAdapterAttributeMap();
										        		        String thisTemplateName = (String)adapMap.get("TEMPLATE");
											                    String thisTemplateLocation = (String)adapMap.get("TEMPLATE_LOCATION");			        	                		      
											                    if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldOutboundTemplateName.toLowerCase()) && 
											                        thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {			        	                		 
						        		     	 				    adapMap.put("TEMPLATE_LOCATION", newReference);	   		        			                               
											                    }
						        		     	 		    } 					                        				 					 				
										                }
		                                            } 
									            }
								    		        
						        		    } catch (IOException e) {

											    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
											    dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_WORKFLOW"));
											    dt.setNextPlaceHolder(file.getAbsolutePath());
											    errorMessages.append(dt.getText() + "\r\n"); 
											    e.printStackTrace();
										    }
									    }			        	        	
			                        } catch (Exception e1) {
							            e1.printStackTrace();
			                        }			    
		                        } 
		                	} catch (Exception e) {
		                		e.printStackTrace();
		                	}		            
		                }            
		            }                     
				}
			}
		}
		

	}      
	
	
    /**
     * Finds workflows whose translate conditional templates use the moved inbound template and
     * repoints both name and location, on disk and in cached copies. It then patches unsaved
     * workflows in the save cache that the disk pass did not cover. Matching uses the old file
     * name and the old account/group/inbound_templates location, both ignoring case.
     */
    private static void updateReferencedWorkflowsForInboundTemplate(String oldInboundTemplateName, String newInboundTemplateName, 
            													String oldInboundWorkflowGroup, String newInboundWorkflowGroup,
            													StringBuffer errorMessages, ArrayList affectedTemplates) {

        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
        // With account "acct" and old group "G1", this is "acct/G1/inbound_templates".
        String reference = accountName + "/" + oldInboundWorkflowGroup + "/inbound_templates";
        String newReference = accountName + "/" + newInboundWorkflowGroup + "/inbound_templates";
        String accountRoot = BridgeGateController.getInstance().getAccountRootDir();

        Configuration configuration = Configuration.builder()
                .options(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST)
                .build();
        
        DocumentContext parsed = null;
                 
        // find all Workflows that are using this InboundTemplate 
        // by looking within every Workflow file for the Conditional Template use inside translate
        File acctRootDir = new File(accountRoot + "/" + accountName);
        File[] workflowGroupDirs = acctRootDir.listFiles();
        if (workflowGroupDirs != null) {
            for (int i=0; i<workflowGroupDirs.length; i++) {
                File workflowGroupDir = (File) workflowGroupDirs[i];
                if (workflowGroupDir.isDirectory()) {
                    File[] workflows = workflowGroupDir.listFiles();
                    if (workflows != null) {
                        for (int j=0; j<workflows.length; j++) {
                            try {
                                File file = (File) workflows[j];
                                // modern Workflows                     
                                if (file.getAbsolutePath().toLowerCase().endsWith(".json")) {
                                    try {
                                        
                                        boolean updateThisFile = false;
                
                                        try {
                                            parsed = JsonPath.using(configuration).parse(file);
                                            
                                            // check Translate Logic
                                            try {
                                                // Yields each translate item's CONDITIONAL_TEMPLATE
                                                // array, whose entries are maps carrying TEMPLATE
                                                // and TEMPLATE_LOCATION.
                                                List<JSONArray> conditionalTemplates = parsed.read("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'TRANSLATE')].CONDITIONAL_TEMPLATE");
                                                
                                                for (JSONArray conditionalTemp : conditionalTemplates) {
                                                    try {
                                                        
                                                        String template = null;
                                                        String templateLocation = null;
                                                        
                                                         // iterate over all the map entries
                                                        Iterator<Object> it = ((JSONArray) conditionalTemp).iterator();
                                                        while (it.hasNext()) {
                                                            try {                                                           
                                                                LinkedHashMap lhm = (LinkedHashMap) it.next();
                                                                // Read errors are ignored.
                                                                template = (String) lhm.get("TEMPLATE");
                                                                templateLocation = (String) lhm.get("TEMPLATE_LOCATION");
                                                                // Breaking on a match keeps template and
                                                                // templateLocation at the matching entry. Without
                                                                // the break, later entries would overwrite them
                                                                // before the check below.
                                                                if (reference.equalsIgnoreCase(templateLocation) && oldInboundTemplateName.equalsIgnoreCase(template)) break;
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                        
                                                        // check InboundTemplate ref                                        
                                                        if (template != null && templateLocation != null) {
                                                            if (templateLocation.equalsIgnoreCase(reference) &&
                                                                template.equalsIgnoreCase(oldInboundTemplateName)) {
                                                                    
                                                                    updateThisFile = true;
                                                                    // Leaves the loop over conditional templates once
                                                                    // one of them matches.
                                                                    break;
                                                            }
                                                        }                            
                                                        
                                                    } catch (Exception e) {
                                                    }                                    
                                                }                    
                                            } catch (Exception e) {
                                            }                 
                                    
                                        } catch (Exception e) {
                                        }
                                    
                                    
                                        if (updateThisFile) {                               
                                            try {
                                                System.out.println("<TemplateUtils> updating Workflow: " + file.getAbsolutePath());
                                                errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
                                                affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/" + file.getName());
                                            
                                                // The CONDITIONAL_TEMPLATE action replaces both
                                                // location and name in every matching entry of the
                                                // file.
                                                updateAndSaveJSONWorkflow(file, "CONDITIONAL_TEMPLATE", reference + "/" + oldInboundTemplateName, newReference + "/" + newInboundTemplateName);
                                            
                                                refreshBridgeGateControllerWfGroup();
                                                                                          
                                                String workflowName = file.getName().substring(0,file.getName().length() - 5);
                                                                                  
                                                // update the Workflow in cache if in the save cache
                                                if (Session.isWorkflowInSaveCache(workflowName, workflowGroupDir.getName(), accountName) || 
                                                    Session.isWorkflowInSaveCache(workflowName, newInboundWorkflowGroup, accountName)) {
                                                        
                                                    Workflow workflow = Session.getWorkflowFromCache(workflowName, workflowGroupDir.getName(), accountName);
                                                    if (workflow == null) {                                           
                                                        workflow = Session.getWorkflowFromCache(workflowName, newInboundWorkflowGroup, accountName);
                                                    }
                                                    if (workflow != null) {
                                                        // get translate items within this Workflow                                    
                                                        ArrayList translates = getAllWfItemsByType(workflow.getItemList(), Translate.class);                                                   
                                        
                                                        for (int k=0; k<translates.size(); k++) {
                                                            Translate translate = (Translate) translates.get(k);
                                                            ArrayList condTemps = translate.getCondTemplateList();
                                                            if (condTemps != null) {
                                                                for (int m=0; m<condTemps.size(); m++) {
                                                                    ConditionalTemplate condTemp = (ConditionalTemplate) condTemps.get(m);                                         
                                                                                     
                                                                    // In the cached copy, both name and location of
                                                                    // matching conditional templates are replaced.
                                                                    String thisTemplateName = condTemp.getTemplateName();
                                                                    String thisTemplateLocation = condTemp.getTemplateLocation();
                                                                    if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldInboundTemplateName.toLowerCase()) && 
                                                                        thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {                               
                                                                        condTemp.setTemplateLocation(newReference);
                                                                        condTemp.setTemplateName(newInboundTemplateName);
                                                                    }                       
                                                                }
                                                            }
                                                        }                                            
                                                    }
                                                }
                                            
                                            }   
                                            catch (Exception e) {                            
                                                // This catch takes any exception, so a failure while
                                                // patching the cached copy is also reported as a
                                                // failed dependent update.
                                                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
                                                dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_WORKFLOW"));
                                                dt.setNextPlaceHolder(file.getAbsolutePath());
                                                errorMessages.append(dt.getText() + "\r\n"); 
                                                e.printStackTrace();
                                            } 
                                        }                                   
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                        
                                } 
                                // Legacy Workflows
                                else if (file.getAbsolutePath().toLowerCase().endsWith(".xml")) {
                                    try {
                                
                                        BufferedReader in = UnicodeSupport.createBufferedReader(file,"UTF-8");
                                        StringBuffer buf = new StringBuffer();
                                            
                                            boolean updateThisFile = false;
                                                            
                                        String str="";
                                            
                                        // Look for any use of the InboundTemplate
                                        while ( (str = in.readLine()) != null) {                                                                        
                                            // Legacy lines opening a CONDITIONAL_TEMPLATE element
                                            // are handled like outbound conditions: TEMPLATE must
                                            // come before TEMPLATE_LOCATION on the same line.
                                            if (str.indexOf("<CONDITIONAL_TEMPLATE ") != -1) {
                                                
                                                String template = str.substring(str.indexOf("<CONDITIONAL_TEMPLATE") + "<CONDITIONAL_TEMPLATE".length());
                                                template = template.substring(template.indexOf("TEMPLATE") + "TEMPLATE".length() + 2);
                                                template = template.substring(0, template.indexOf("\""));
                                                    
                                                String templateLocation = str.substring(str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
                                                templateLocation = templateLocation.substring(0, templateLocation.indexOf("\""));
                                                        
                                                // check the custom reference
                                                if (templateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {
                                                    if (template.toLowerCase().equalsIgnoreCase(oldInboundTemplateName.toLowerCase())) {
                                                        updateThisFile = true;                                          
                                                        String pre = str.substring(0, str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
                                                        String post = str.substring(str.indexOf("TEMPLATE_LOCATION") + "TEMPLATE_LOCATION".length() + 2);
                                                        post = post.substring(post.indexOf("\""));
                                                                                                
                                                        String pre1 = pre.substring(0, pre.indexOf("TEMPLATE=\"") + "TEMPLATE=\"".length());
                                                        String pre2 = pre.substring(pre.indexOf("TEMPLATE=\"") + "TEMPLATE=\"".length());
                                                        pre2 = pre2.substring(pre2.indexOf("\""));
                                                        // Example: <CONDITIONAL_TEMPLATE
                                                        // TEMPLATE="Orders.json"
                                                        // TEMPLATE_LOCATION="acct/G1/inbound_templates">
                                                        // becomes TEMPLATE="Orders2.json"
                                                        // TEMPLATE_LOCATION="acct/G2/inbound_templates">.
                                                        pre = pre1 + newInboundTemplateName + pre2;
                                                        buf.append(pre + newReference + post + "\r\n");                                                
                                                    }
                                                    else {buf.append(str + "\r\n");}
                                                }
                                                else {buf.append(str + "\r\n");}                                           
                                            }                           
                                            else {
                                                buf.append(str + "\r\n");                               
                                            } 
                                        }
                                        
                                        in.close();
                                        in = null;                                           
                                                                                    
                                        if (updateThisFile) {                               
                                            try {
                                            
                                                System.out.println("<TemplateUtils> updating Workflow: " + file.getAbsolutePath());
                                                errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + file.getAbsolutePath() + "\r\n");
                                                        
                                                affectedTemplates.add(accountName + "/" + workflowGroupDir.getName() + "/" + file.getName());
                                                    
                                                BufferedWriter out = UnicodeSupport.createBufferWriter(file,"UTF-8");
                                                out.write(buf.toString());
                                                out.flush();
                                                out.close();
                                                                    
                                                out = null;
                                                    
                                                refreshBridgeGateControllerWfGroup();
                                                                                                                 
                                                String workflowName = file.getName().substring(0,file.getName().length() - 4);
                                                                                        
                                                // update the Workflow in cache if in the save cache
                                                if (Session.isWorkflowInSaveCache(workflowName, workflowGroupDir.getName(), accountName) ||
                                                    Session.isWorkflowInSaveCache(workflowName, newInboundWorkflowGroup, accountName)) {
                                                        
                                                    Workflow workflow = Session.getWorkflowFromCache(workflowName, workflowGroupDir.getName(), accountName);
                                                    if (workflow == null) {                                           
                                                        workflow = Session.getWorkflowFromCache(workflowName, newInboundWorkflowGroup, accountName);
                                                    }
                                                    if (workflow != null) {
                                                        // get translate items within this Workflow                                    
                                                        ArrayList translates = getAllWfItemsByType(workflow.getItemList(), Translate.class);                                                   
                                        
                                                        for (int k=0; k<translates.size(); k++) {
                                                            Translate translate = (Translate) translates.get(k);
                                                            ArrayList condTemps = translate.getCondTemplateList();
                                                            if (condTemps != null) {
                                                                for (int m=0; m<condTemps.size(); m++) {
                                                                    ConditionalTemplate condTemp = (ConditionalTemplate) condTemps.get(m);                                         
                                                                                     
                                                                    String thisTemplateName = condTemp.getTemplateName();
                                                                    String thisTemplateLocation = condTemp.getTemplateLocation();
                                                                    if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldInboundTemplateName.toLowerCase()) && 
                                                                        thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {                               
                                                                        condTemp.setTemplateLocation(newReference);
                                                                        condTemp.setTemplateName(newInboundTemplateName);
                                                                    }                       
                                                                }
                                                            }
                                                        }                                            
                                                    }
                                                }
                                            }   
                                            catch (IOException e) {                            
                                                DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("WRN_UNABLE_TO_UPDATE_DEPENDENT_FILE"));
                                                dt.setNextPlaceHolder(LocalizedText.getLocalizedString("WRN_WORKFLOW"));
                                                dt.setNextPlaceHolder(file.getAbsolutePath());
                                                errorMessages.append(dt.getText() + "\r\n"); 
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                    
                                }
                            } catch (Exception e) {                 
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        
        
        
        // now look in the cached Workflows... if in the save cache
        // update the unsaved Workflows in memory (cache)     
        HashMap workflows = (HashMap)Session.saveCache.get("WORKFLOWS");        
        // Nothing is done when the save cache has no WORKFLOWS map or that map is empty.
        if (workflows != null && !workflows.isEmpty()) {
            
            Iterator it = workflows.values().iterator();
            while (it.hasNext()) {                
                try {
                    Workflow workflow = (Workflow)it.next();                    
                    if (workflow == null) {
                        continue;
                    }
                    
                    // has it been updated already on disk?
                    boolean updateThisWorkflow = false;
                    boolean alreadyUpdatedOnDisk = false;
                    // A cached workflow counts as already updated when an affectedTemplates entry
                    // ends with its name plus ".json", ignoring case.
                    String workflowFileName = workflow.getName() + ".json";
                    for (int idx=0; idx<affectedTemplates.size(); idx++) {
                        String affectedPath = (String)affectedTemplates.get(idx);
                        if (affectedPath.toLowerCase().endsWith(workflowFileName.toLowerCase())) {
                            alreadyUpdatedOnDisk = true;
                            break;
                        }                           
                    }
                    
                    if (!alreadyUpdatedOnDisk) {
                        ArrayList translates = getAllWfItemsByType(workflow.getItemList(), Translate.class);

                        for (int k=0; k<translates.size(); k++) {
                            Translate translate = (Translate) translates.get(k);
                            ArrayList condTemps = translate.getCondTemplateList();
                            if (condTemps != null) {
                                for (int m=0; m<condTemps.size(); m++) {
                                    ConditionalTemplate condTemp = (ConditionalTemplate) condTemps.get(m);

                                    String thisTemplateName = condTemp.getTemplateName();
                                    String thisTemplateLocation = condTemp.getTemplateLocation();
                                    if (thisTemplateName != null && thisTemplateName.toLowerCase().equalsIgnoreCase(oldInboundTemplateName.toLowerCase()) && 
                                        thisTemplateLocation != null && thisTemplateLocation.toLowerCase().equalsIgnoreCase(reference.toLowerCase())) {                               
                                        // The conditional templates are changed as they are found;
                                        // the flag only decides whether the workflow is reported.
                                        updateThisWorkflow = true;                                       
                                        condTemp.setTemplateLocation(newReference);
                                        condTemp.setTemplateName(newInboundTemplateName);                                    
                                    }                                    
                                }
                            }
                        }
                    
                    
                        if (updateThisWorkflow) {                                                               
                            // The key is built as account/group/name.json, the same form as the
                            // entries the disk pass records.
                            String cacheKey = accountName + "/" + workflow.getWfGroup().getName() + "/" + workflow.getName() + ".json";
                            System.out.println("<TemplateUtils> updating cached (unsaved) Workflow: " + cacheKey);
                            errorMessages.append(LocalizedText.getLocalizedString("LBL_UPDATED") + " " + cacheKey + " (in-memory, unsaved)\r\n");                                                            
                            affectedTemplates.add(cacheKey);
                        }
                    }
                }
                catch (Exception e) {
                    // A failure on one cached workflow is logged and the loop moves on to the
                    // next.
                    Log.exception(TemplateUtils.class,e);
                }
            }
        }         
        

    }  		
    
	/**
	 * Collects, depth first, every workflow item whose class is exactly clazz. It descends into
	 * both the item list and the else list of ItemList items and into the item list of LoopItem
	 * items. The exact class comparison leaves subclasses of clazz out. Each item is checked
	 * before its children, so results follow document order. The returned list is new, but it
	 * holds the workflow's own item objects, which the callers change in place.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static ArrayList getAllWfItemsByType(ArrayList wfItems, Class clazz) {
		
		ArrayList retVal = new ArrayList();
		
		for (int i=0; i<wfItems.size(); i++) {
			
			WorkflowItem wfItem = (WorkflowItem)wfItems.get(i);
			
			if (wfItem.getClass() == clazz) {				
				retVal.add(wfItem);				
			}
			
			// An item that is both an ItemList and a LoopItem has all of its lists searched.
			if (wfItem instanceof ItemList) { 
				ItemList itemList = (ItemList)wfItem;
				ArrayList items = itemList.getItemList();
				retVal.addAll(getAllWfItemsByType(items, clazz));
				
                // find updates in else item list too
                ArrayList elseItems = itemList.getElseItemList();
                retVal.addAll(getAllWfItemsByType(elseItems, clazz));
			}
			
            if (wfItem instanceof LoopItem) {
                LoopItem loopItem = ((LoopItem)wfItem);
                ArrayList items = loopItem.getItemList();
                retVal.addAll(getAllWfItemsByType(items, clazz));                    
            }
		}
		
		return retVal;		
	}

	/**
	 * Update a JSON template on disk
	 * @param file
	 * @param action 
	 * @param updateStr
	 * @throws IOException 
	 */
	public static void updateAndSaveJSONTemplate(File file, String action, String updateStr) throws IOException {
        // The file is read fully into memory before the writer is opened on the same path, so the
        // new content is computed from the old. The finally block flushes and closes the writer
        // even when the write throws, and the exception then reaches the caller.
        BufferedWriter bw = null;
        StringBuffer sb = null;
        try {
        	sb = UnicodeSupport.readFromFile(file, Charsets.UTF_8.name());        	
        	bw = UnicodeSupport.createBufferWriter(file,"UTF-8");
    	    if (sb != null && bw != null) {
    	    	bw.write(updateJSONTemplate(sb.toString(), action, updateStr));
        	    bw.flush();
            }
        }
        finally {     	
            if (bw != null) {
            	bw.flush();     
        	    bw.close();
            }             
        }    
	}
	
	/**
	 * Update JSON template string as per params
	 * @param json
	 * @param action
	 * @param updateStr
	 * @return
	 */
	public static String updateJSONTemplate(String json, String action, String updateStr) {
		
		// The input is the fallback: if parsing or formatting throws, the original string is
		// returned unchanged.
		String result = json;		
		
		try {	
			Configuration configuration = Configuration.builder()
        			.options(Option.SUPPRESS_EXCEPTIONS)
        			.build();

		    DocumentContext parsed = JsonPath.using(configuration).parse(json);
			
			// header
			if ("DEPENDENCIES".equals(action)) {
				// Only "DEPENDENCIES" is acted on; put sets or replaces that key in
				// TEMPLATE_HEADER. Any other action leaves the parsed document as it is.
				parsed.put("$.TEMPLATE.TEMPLATE_HEADER", "DEPENDENCIES", updateStr);
			}

		    // The output is re-formatted by JsonFormatter.prettyPrint, so its layout can differ
		    // from the input even when no value changed.
		    result = JsonFormatter.prettyPrint(parsed.jsonString());
		    
	    } catch (Exception e) {
	    	e.printStackTrace();		    	
        } 			
		
		return result;
	}
	
	/**
	 * Update a JSON workflow on disk
	 * @param file
	 * @param action 
	 * @param oldStr
	 * @param newStr
	 * @throws IOException 
	 */
	public static void updateAndSaveJSONWorkflow(File file, String action, String oldStr, String newStr) throws IOException {
        // Same read-then-rewrite pattern as updateAndSaveJSONTemplate: the content is in memory
        // before the writer opens, and the writer is flushed and closed in finally.
        BufferedWriter bw = null;
        StringBuffer sb = null;
        try {
        	sb = UnicodeSupport.readFromFile(file, Charsets.UTF_8.name());        	
        	bw = UnicodeSupport.createBufferWriter(file,"UTF-8");
    	    if (sb != null && bw != null) {
    	    	bw.write(updateJSONWorkflow(sb.toString(), action, oldStr, newStr));
        	    bw.flush();
            }
        } 
        finally {     	
            if (bw != null) {
            	bw.flush();     
        	    bw.close();
            }             
        }    
	}
	
	/**
	 * Update a JSON Workflow string
	 * @param json
	 * @return
	 */
	public static String updateJSONWorkflow(String json, String action, String oldStr, String newStr) {
		
		// Handles three actions. WF4WF repoints CALL_WORKFLOW steps, CONDITIONAL_TEMPLATE repoints
		// translate conditional templates, and OUTBND_COND_ERR_HNDLR repoints translate outbound
		// conditions, error handlers and send-data outputs. oldStr and newStr are split at the
		// last "/" into group and name, or into location and template. If an exception escapes,
		// the input string is returned.
		String result = json;		
		
		try {	
		Configuration configuration = Configuration.builder()
		         .options(Option.SUPPRESS_EXCEPTIONS, Option.ALWAYS_RETURN_LIST)
		         .build();

          DocumentContext parsed = JsonPath.using(configuration).parse(json);
          // All eight locals are final so the lambdas below can capture them. Each branch assigns
          // every one, nulls included, to satisfy Java's definite-assignment rule.
          final String oldWorkflowGroup;
          final String oldWorkflowName;
          final String newWorkflowGroup;
          final String newWorkflowName;
          final String oldTemplateLocation;
          final String oldTemplate;
          final String newTemplateLocation;
          final String newTemplate;
          
          // update the call sub workflow
          if ("WF4WF".equals(action)) {
       	    // "G1/Main" splits into group "G1" and name "Main". A string without "/" makes
       	    // lastIndexOf return -1 and substring(0, -1) throw, which the outer catch turns into
       	    // returning the input.
       	    oldWorkflowGroup = oldStr.substring(0,oldStr.lastIndexOf("/"));
       	    newWorkflowGroup = newStr.substring(0,newStr.lastIndexOf("/"));
       	    oldWorkflowName = oldStr.substring(oldStr.lastIndexOf("/") + 1);
       	    newWorkflowName = newStr.substring(newStr.lastIndexOf("/") + 1);
              
       	    oldTemplateLocation = null;
       	    newTemplateLocation = null;
       	    oldTemplate = null;
       	    newTemplate = null;
       	    
            // update the call workflows
            if ("WF4WF".equals(action)) {
			    // DocumentContext.map calls the function for each matched item and stores what it
			    // returns. Here the maps are changed in place and the same object is returned.
			    parsed.map("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'CALL_WORKFLOW')]", 
			        			       (currentValue, configuration1) -> {
			        			           
			            if (currentValue instanceof LinkedHashMap) {                
				            try {     
				                LinkedHashMap lhm = (LinkedHashMap)currentValue;

					            if (lhm.containsKey("WF_GROUP") && lhm.containsKey("WF_NAME")) {					                
					                    
					                // Two cases apply. A call with the old group and old name gets
					                // both replaced. A call already in the new group but still
					                // using the old name gets only its name replaced. Calls in
					                // other groups are left alone.
					                if (oldWorkflowGroup.equalsIgnoreCase(lhm.get("WF_GROUP").toString()) && 
					                    oldWorkflowName.equalsIgnoreCase(lhm.get("WF_NAME").toString())) {					                        
					                        
					                    ((LinkedHashMap)currentValue).put("WF_GROUP", newWorkflowGroup);
					                    ((LinkedHashMap)currentValue).put("WF_NAME", newWorkflowName);							            				        				        							            							            							            							        
					                } 							                    
					                else if (oldWorkflowName.equalsIgnoreCase(lhm.get("WF_NAME").toString()) && 
						                     newWorkflowGroup.equalsIgnoreCase(lhm.get("WF_GROUP").toString())) {
						                        
						                ((LinkedHashMap)currentValue).put("WF_NAME", newWorkflowName);						                       			        							            							            							            							            								        				        							            							            							            							        							        						                        							
				                    }
				                }                                            
				            } 
				            catch (Exception e1) {
				                // A null WF_GROUP or WF_NAME value throws on toString; the
				                // exception is printed and the item is returned unchanged.
				                e1.printStackTrace();
				            }    				    
		                }
			        
		                return currentValue;
	                });						
	        }	
                        
	    } else {
		  
       	    oldWorkflowGroup = null;
       	    newWorkflowGroup = null;
       	    oldWorkflowName = null;
       	    newWorkflowName = null;
            
	  	    // "acct/G1/inbound_templates/Orders.json" splits into location
	  	    // "acct/G1/inbound_templates" and template "Orders.json".
	  	    oldTemplateLocation = oldStr.substring(0,oldStr.lastIndexOf("/"));
	  	    newTemplateLocation = newStr.substring(0,newStr.lastIndexOf("/"));
	  	    oldTemplate =  oldStr.substring(oldStr.lastIndexOf("/") + 1);
	  	    newTemplate = newStr.substring(newStr.lastIndexOf("/") + 1);
 		    
	  	    // update conditional template locations
            if ("CONDITIONAL_TEMPLATE".equals(action)) {
			
	            // Each translate item's CONDITIONAL_TEMPLATE value is passed in whole. Only
	            // JSONArray values are processed, entry by entry.
	            parsed.map("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'TRANSLATE')].CONDITIONAL_TEMPLATE", 
		 		          (currentValue, configuration1) -> {
					          
	    		    if (currentValue instanceof JSONArray) {
		    				
			            LinkedHashMap lhm = null;
			        	  
         		        // iterate over all the map entries
		        	    Iterator<Object> it = ((JSONArray) currentValue).iterator();
		        	    while (it.hasNext()) {
		        		  
			                try {						        						        				        	
				        	    lhm = (LinkedHashMap) it.next();
				        				        	    
				        	    if (lhm.containsKey("TEMPLATE_LOCATION") && lhm.containsKey("TEMPLATE")) {
				        					        	    		
				        	        // Same two-case rule as for calls. Old location with old name
				        	        // replaces both values; new location with old name replaces
				        	        // only the name.
				        	        if (oldTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString()) && 
				        			    oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString())) {				        				        							        				        		    
				        							        						        				        		        	       
					                    lhm.put("TEMPLATE_LOCATION", newTemplateLocation);
				        		        lhm.put("TEMPLATE", newTemplate);
				        		    
				        	        } 
				        	        else if (oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString()) && 
				        			         newTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString())) {
									        				        						        				        		        	       
					        	        lhm.put("TEMPLATE", newTemplate);							        							        				        		    
				        	        }						        			     				 				        						        	    
				        	    }				 
				 				    
			                } 
			                catch (Exception e1) {
			                    e1.printStackTrace();
		                    }   
	                    
		    			}					
	    		    }
        					
	                return currentValue;
                });
           }
           else if ("OUTBND_COND_ERR_HNDLR".equals(action)) {
			
	        // OUTBOUND_CONDITION[*] hands over single conditions rather than arrays. Arrays and
	        // strings are returned untouched, and anything else is treated as a map.
	        try {	  
		        // update outbound conditions
		        parsed.map("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'TRANSLATE')].CONDITIONAL_TEMPLATE[*].OUTBOUND_CONDITION[*]", 
			                   (currentValue, configuration1) -> {
			        			           
			    		
			    		if (!(currentValue instanceof JSONArray) && !(currentValue instanceof String)) {
	    		        	
						 	LinkedHashMap lhm = (LinkedHashMap)currentValue;
							
							if (lhm.containsKey("TEMPLATE_LOCATION") && lhm.containsKey("TEMPLATE")) {
				        				        				        	
				        	    if (oldTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString()) && 
				        			    oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString())) {				        				        							        				        		    
				        							        						        				        		        	       
					                ((LinkedHashMap)currentValue).put("TEMPLATE_LOCATION", newTemplateLocation);
				        		    ((LinkedHashMap)currentValue).put("TEMPLATE", newTemplate);
				        		    
				        	    } 
				        	    else if (oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString()) && 
				        			         newTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString())) {
									        				        						        				        		        	       
					        	    ((LinkedHashMap)currentValue).put("TEMPLATE", newTemplate);							        							        				        		    
				        	    }						        			     				 				        						        	    
				        	}						    	        						
				        }
                                    
				        return currentValue;
		         });
	        }
	        catch (Exception e) {
			   e.printStackTrace(); 
			}
    
		    // update error handlers
	        try {
		        // The whole ERROR_HANDLER_LIST array is passed in, and its map entries are checked
		        // with the same two-case rule.
		        parsed.map("$.WORKFLOW_DEFINITION.WORKFLOW.ERROR_HANDLER_LIST", 
			                   (currentValue, configuration1) -> {
			        			           
			    
	    		     if (currentValue instanceof JSONArray) {
			    	
				         LinkedHashMap lhm = null;
		        	  
	         		     // iterate over all the map entries
			        	 Iterator<Object> it = ((JSONArray) currentValue).iterator();
	        			 while (it.hasNext()) {
		        		  
	        				 try {						        						        				        	
	        					 lhm = (LinkedHashMap) it.next();
				        				        	    
	        					 if (lhm.containsKey("TEMPLATE_LOCATION") && lhm.containsKey("TEMPLATE")) {
				        					        	    		
	        						 if (oldTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString()) && 
	        								 oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString())) {				        				        							        				        		    
				        							        						        				        		        	       
	        							 lhm.put("TEMPLATE_LOCATION", newTemplateLocation);
	        							 lhm.put("TEMPLATE", newTemplate);
				        		    				        		    
	        						 } 
	        						 else if (oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString()) && 
	        								   newTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString())) {
									        				        						        				        		        	       
	        							 lhm.put("TEMPLATE", newTemplate);							        							        				        		    
	        						 }						        			     				 				        						        	    
				        			}				 
				 		    
	        					} 
	        					catch (Exception e1) {
	        			            e1.printStackTrace();
	        			        }   
                    
	        				}					
	        			}
			        		
			        		return currentValue;
			    	    });		
	        }
	        catch (Exception e) {
			   e.printStackTrace();
			}
	        
	        //update static templates
	        try {
		        // Only JSONArray values of OUTBOUND are walked; null entries are passed over by
		        // the lhm != null test.
		        parsed.map("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'SEND_DATA')].OUTBOUND", 
			                   (currentValue, configuration1) -> {
			        			           
			    
	    		     if (currentValue instanceof JSONArray) {
			    	
				         LinkedHashMap lhm = null;
		        	  
	         		     // iterate over all the map entries
			        	 Iterator<Object> it = ((JSONArray) currentValue).iterator();
	        			 while (it.hasNext()) {
		        		  
	        				 try {						        						        				        	
	        					 lhm = (LinkedHashMap) it.next();
				        				        	    
	        					 if (lhm != null && lhm.containsKey("TEMPLATE_LOCATION") && lhm.containsKey("TEMPLATE")) {
				        					        	    		
	        						 if (oldTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString()) && 
	        								 oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString())) {	        						    
				        							        						        				        		        	       
	        							 lhm.put("TEMPLATE_LOCATION", newTemplateLocation);
	        							 lhm.put("TEMPLATE", newTemplate);
				        		    				        		    
	        						 } 
	        						 else if (oldTemplate.equalsIgnoreCase(lhm.get("TEMPLATE").toString()) && 
	        								   newTemplateLocation.equalsIgnoreCase(lhm.get("TEMPLATE_LOCATION").toString())) {
									        				        						        				        		        	       
	        							 lhm.put("TEMPLATE", newTemplate);							        							        				        		    
	        						 }						        			     				 				        						        	    
				        			}				 
				 		 		    
	        					} 
	        					catch (Exception e1) {
	        				          e1.printStackTrace();
	        				    }   
                    
	        				  }					
	        			  }
			        		
			        		return currentValue;
			    	    });		
                }
		        catch (Exception e) {
			      e.printStackTrace();
			    }
	        }
	    }	
	    // The result is pretty-printed even for an action not handled above, which changes no
	    // value.
	    result = JsonFormatter.prettyPrint(parsed.jsonString());
		    
	    } catch (Exception e) {
	    	e.printStackTrace();		    	
        } 			
		
		return result;
	}
	
	/**
	 * Sets WORKFLOW.NAME in the JSON workflow at absoluteFromPath to the new name. When
	 * willBeUpdated is false, it also renames calls in the same file that point to this workflow
	 * in fromWfGroup. When willBeUpdated is true, those calls are left to
	 * updateReferencedWorkflowsForWorkflow, which moveWorkflow runs after the move over every
	 * group folder, the new location included. Non-JSON paths and missing files are ignored, and
	 * errors are printed.
	 */
	private static void updateWorkflowName(String absoluteFromPath, String oldWorkflowName, String newWorkflowName, 
            							   StringBuffer errorMessages, ArrayList affectedTemplates, String fromWfGroup,
            							   boolean willBeUpdated) {

        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
        String accountRoot = BridgeGateController.getInstance().getAccountRootDir();
        
        if (absoluteFromPath.toLowerCase().endsWith(".json")) {
		    // ".json" is stripped from each name only when present, case ignored, so "Main.json"
		    // becomes "Main".
		    if (newWorkflowName.toLowerCase().endsWith(".json")) {
		        newWorkflowName = newWorkflowName.substring(0, newWorkflowName.length() - 5);
		    }
		    if (oldWorkflowName.toLowerCase().endsWith(".json")) {
		        oldWorkflowName = oldWorkflowName.substring(0, oldWorkflowName.length() - 5);
		    }

	        File acctRootDir = new File(accountRoot + "/" + accountName);
	        
	        File wfFile = new File(absoluteFromPath);
	        if (wfFile != null && wfFile.exists()) {
		            try {
		                Configuration configuration = Configuration.builder()
		                        .options(Option.SUPPRESS_EXCEPTIONS)
		                        .build();

                        DocumentContext parsed = JsonPath.using(configuration).parse(wfFile);
		    
                        // put sets or replaces the NAME key on the WORKFLOW object.
                        parsed.put("$.WORKFLOW_DEFINITION.WORKFLOW", "NAME", newWorkflowName);   
                        
                        if (!willBeUpdated) {
	                        // also update any call workflows within the work flow itself 
	                        final String newWfName = newWorkflowName;
	                        final String oldWfName = oldWorkflowName;
	                        parsed.map("$.WORKFLOW_DEFINITION.WORKFLOW.WF_ITEM[?(@.ACTION == 'CALL_WORKFLOW')]", 
	                                   (currentValue, configuration1) -> {
                                    
	                            if (currentValue instanceof LinkedHashMap) {                
	                                try {     
	                                    LinkedHashMap lhm = (LinkedHashMap)currentValue;
	                
	                                    if (lhm.containsKey("WF_GROUP") && lhm.containsKey("WF_NAME")) {                   
	                                        // Calls inside the file keep their group; only the
	                                        // name is replaced, and only when both group and name
	                                        // match ignoring case.
	                                        if ((fromWfGroup.equalsIgnoreCase(lhm.get("WF_GROUP").toString())) && 
	                                            (oldWfName.equalsIgnoreCase(lhm.get("WF_NAME").toString()))) {                                                  
	                                            
	                                            ((LinkedHashMap)currentValue).put("WF_NAME", newWfName);                                                           
	                                        }                                                               
	                                    }
	                                }                                            
	                                catch (Exception e1) {
	                                    e1.printStackTrace();
	                                }                               
	                            }
			        
	                            return currentValue;
	                        }); 
                        }
                                               
                        // The new text is built before the file is reopened; the content read
                        // below only gates the write.
                        String result = JsonFormatter.prettyPrint(parsed.jsonString());
                        
                        BufferedWriter bw = null;
                        StringBuffer sb = null;

                        try {
		            	    // The text read here is used only as a non-null check before the file
		            	    // is overwritten with result.
		            	    sb = UnicodeSupport.readFromFile(wfFile, Charsets.UTF_8.name());        	
		            	    bw = UnicodeSupport.createBufferWriter(wfFile,"UTF-8");
		        	        if (sb != null && bw != null) {
		        	    	    bw.write(result);
		            	        bw.flush();
		                    }
                        }
                        finally {
                            if (bw != null) {
                                bw.flush();
                                bw.close();
                            }
                        }
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }   
		                                    
	        }            
        }        
    }
	
	/**
	 * Update a JSON schedule on disk
	 * @param file
	 * @param action 
	 * @param updateStr
	 * @throws IOException 
	 */
	public static void updateAndSaveJSONSchedule(File file, String action, String updateStr) throws IOException {
        // Same read-then-rewrite pattern as the template and workflow savers, applying
        // updateJSONSchedule.
        BufferedWriter bw = null;
        StringBuffer sb = null;
        try {
        	sb = UnicodeSupport.readFromFile(file, Charsets.UTF_8.name());        	
        	bw = UnicodeSupport.createBufferWriter(file,"UTF-8");
    	    if (sb != null && bw != null) {
    	    	bw.write(updateJSONSchedule(sb.toString(), action, updateStr));
        	    bw.flush();
            }
        }
        finally {     	
            if (bw != null) {
            	bw.flush();     
        	    bw.close();
            }             
        }    
	}
	
	/**
	 * Update JSON schedule string as per params
	 * @param json
	 * @param action
	 * @param updateStr
	 * @return
	 */
	public static String updateJSONSchedule(String json, String action, String updateStr) {
		
		// The input is the fallback: if parsing or formatting throws, the original string is
		// returned unchanged.
		String result = json;		
		
		try {	
			Configuration configuration = Configuration.builder()
        			.options(Option.SUPPRESS_EXCEPTIONS)
        			.build();

		    DocumentContext parsed = JsonPath.using(configuration).parse(json);
			
			// header
			if ("WFGROUP".equals(action)) {
				// Only "WFGROUP" is acted on, setting WF_GROUP on the SCHEDULE object; other
				// actions only re-format the text.
				parsed.put("$.SCHEDULE_DEFINITION.SCHEDULE", "WF_GROUP", updateStr);
			}

		    result = JsonFormatter.prettyPrint(parsed.jsonString());
		    
	    } catch (Exception e) {
	    	e.printStackTrace();		    	
        } 			
		
		return result;
	}
	
	/**
	 * Called after each workflow file is rewritten. It calls refreshWfGroupMap and then
	 * loadWfGroupMap on the controller singleton, in that order.
	 */
	private static void refreshBridgeGateControllerWfGroup() {	    
        BridgeGateController.getInstance().refreshWfGroupMap();
        BridgeGateController.getInstance().loadWfGroupMap(); 
    }
	
}
