/*
 * Runs as a singleton daemon thread that wraps a TemplateArchiver pointed at the controller's
 * template archive zip location. Its archive methods pass calls to the archiver and log failures
 * instead of throwing. On start, run either copies template, workflow, lock and schedule
 * preferences from the system root to the user root (first run, old schema), or reconciles each
 * file's revision id and last user into user preferences and refreshes the archiver's latest
 * revision history. The MIGRATED preference key chooses between those branches and is written once
 * a branch finishes without exception.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.clustering.BridgeGateLoadBalancePolicy;
import com.norsalor.bridgegate.db.SchemaMigratorUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.Preferences;

public class TemplateArchiveManager extends Thread {

    /**
     * Captured once, when the class loads, and reused by every instance.
     */
    private static BridgeGateController bc = BridgeGateController.getInstance();
    /**
     * Static and reassigned by each constructor call, so all callers share the archiver made most
     * recently.
     */
    private static TemplateArchiver archiver;
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed, started
     * manager.
     */
    private static volatile TemplateArchiveManager theMgr;
    private static final Lock instanceLock = new ReentrantLock();
    private String zipPath;
    /**
     * Cleared by interruptThread, which the shutdown hook calls.
     */
    private AtomicBoolean keepGoing = new AtomicBoolean(true);
    
    public TemplateArchiveManager() {
        super("TemplateArchiveManager");
        // A daemon thread does not keep the JVM alive once the migration work is pending at exit.
        this.setDaemon(true);
        zipPath = bc.templateArchiveZipLocation;
        archiver = new TemplateArchiver();
        archiver.setArchiveLocation(zipPath);

        // Clears keepGoing during JVM shutdown through interruptThread.
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                interruptThread();
            }
        });
    }


    public static TemplateArchiveManager getInstance() {
        // Double-checked locking: the outer check skips the lock once set, and the inner check
        // stops two racing callers from each creating and starting a thread.
        if (theMgr == null) {
	            try {
	                instanceLock.lock();
			if (theMgr == null) {
	                    theMgr = new TemplateArchiveManager();
	                    // start is called exactly once, by whichever caller created the instance,
	                    // which kicks off run's migration.
	                    theMgr.start();
			}
	            } finally {
                    instanceLock.unlock();
	            }           
	    }
        return theMgr;
    }

    public void archiveTemplate(String path, String data, String lastModifiedUser, 
    		String revisionId, String groupId, String comment) {
	    // Any Throwable, errors included, is caught and only its message logged, so callers never
	    // learn the archive failed.
	    try {
                Log.debug(getClass(), "Attempting to add Template to revision history: " + path);
                archiver.archiveTemplate(path, data, lastModifiedUser, revisionId, groupId, comment);
                Log.debug(getClass(), "Added Template to to revision history: " + path);
	    } catch (Throwable th) {
                Log.error(getClass(), th.getMessage());
	    }
    }
    
    public void archiveUserTemplate(String path, String data, String lastModifiedUser,
    		String comment, int srvid) {
	    try {
                Log.debug(getClass(), "Attempting to add User Template to revision history: " + path);
                // The server id is passed on as its decimal string form.
                archiver.archiveUserTemplate(path, data, lastModifiedUser, comment, ""+srvid);
                Log.debug(getClass(), "Added User Template to to revision history: " + path);
	    } catch (Throwable th) {
                Log.error(getClass(), th.getMessage());
	    }
    }    
    
    public void interruptThread() {
        Log.info(getClass(), "interruptThread()");
        this.keepGoing.set(false);
    }

    /**
     * Moves template preferences to the user root and syncs revision ids from the template files.
     */
    @Override
    public void run() {
        // Catching Throwable lets the thread always log its finish line instead of dying silently.
        try {
            runSystemToUserRootMigration();
        } catch (Throwable thx) {
            Log.exception(getClass(), thx);
        }
        Log.info(getClass(), "TemplateArchiveManager finished");
    }

    public String getRevisionHistoryForFile(String path) {
    	return archiver.getRevisionHistoryForFile(path);
    }
    
    public Template retrieveFileByRevisionId(String path, String revId) {
    	return archiver.retrieveFileByRevisionId(path, revId);
    }

	public void updateLatestRevisionHistoryForFile(String path,
			Preferences pref) {
    	archiver.updateLatestRevisionHistoryForFile(path, pref);
	}
	
    private void runSystemToUserRootMigration() {
        try {
	        // Creates the migration node in the user root if absent; its MIGRATED key records
	        // completion.
	        Preferences migratePrep = Preferences.userRoot().node("/bridgegate/server/migration");
            
	        // The "X" default stands for "key absent". Full migration runs only when MIGRATED is
	        // missing or literally "X" and the schema version is below 183; otherwise the
	        // reconcile branch runs.
	        if ( "X".equals(migratePrep.get("MIGRATED", "X")) && SchemaMigratorUtil.schema_version < 183) {
		        migrateAllSystemPrefKeys("/bridgegate/client/transfer/locks");
		        ArrayList<WorkflowGroup> wfGroups = BridgeGateController.getInstance().getWfGroups();
		        if (wfGroups != null) {
		            Iterator<WorkflowGroup> iter = wfGroups.iterator();
		            
		            while (iter.hasNext()) {
		                WorkflowGroup wfGroup = iter.next();
		                String wfGroupName = wfGroup.getName();
		                // Workflow group preference nodes are named by lower-cased account and
		                // group names plus ".xml".
		                migrateAllSystemPrefKeys("/bridgegate/" + wfGroup.getAccountName().toLowerCase() + "/" + wfGroupName.toLowerCase()+ ".xml");
		                String wfGroupDir = wfGroup.getAccountName() + "/" + wfGroupName;
		                Map wfMap = wfGroup.getFullWorkFlowMap();
		                if(wfMap != null) {
							List<String> wfNames =  new ArrayList<String>(wfMap.keySet());
							
							for (Iterator<String> wfNamesIter = wfNames.iterator(); wfNamesIter.hasNext();) {
							    String wfName = wfNamesIter.next();

							    // Each workflow gets its own node under the group path,
							    // lower-cased, with ".xml" appended below.
							    String node = wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase();
							    migrateAllSystemPrefKeys("/bridgegate/" + node + ".xml");

							    Preferences prefsUsr = Preferences.userRoot().node("/bridgegate/" + node + ".xml");          
							    String revId = prefsUsr.get("USERNAME", "unknown");
							}
		                    // Template and schedule subdirectories of the group are migrated file
		                    // by file after the workflows.
		                    migrateFileForWFG(wfGroupDir + "/inbound_templates", "IBT/");
		                    migrateFileForWFG(wfGroupDir + "/outbound_templates", "OBT/");
		                    migrateFileForWFG(wfGroupDir + "/schedules", "SCH/");            
		                }
		            }
		            
		
		        }
	        } else {
		        ArrayList<WorkflowGroup> wfGroups = BridgeGateController.getInstance().getWfGroups();
		        Log.debug(getClass(), "************ Verify revision in File against Prefs then DB" );
	            if (wfGroups != null) {
		            Iterator<WorkflowGroup> iter = wfGroups.iterator();
		            
		            while (iter.hasNext()) {
		                WorkflowGroup wfGroup = iter.next();
		                String wfGroupName = wfGroup.getName();
		                String wfGroupDir = wfGroup.getAccountName() + "/" + wfGroupName;
		                Log.info(getClass(), "runSystemToUserRootMigration - WFG = " + wfGroupDir );
		                Map wfMap = wfGroup.getFullWorkFlowMap();
		                if(wfMap != null) {
							List<String> wfNames =  new ArrayList<String>(wfMap.keySet());
							for (Iterator<String> wfNamesIter = wfNames.iterator(); wfNamesIter.hasNext();) {
							    String wfName = wfNamesIter.next();
							    
							    // Workflow entries ending in ".html" have no revision data to
							    // check and are skipped.
							    if (wfName.endsWith(".html"))
							    	continue;

							    String node = wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase();

							    Preferences prefsUsr = Preferences.userRoot().node("/bridgegate/" + node + ".xml");   
							    
							    

							    Log.debug(getClass(), "************ Checking /bridgegate/" + node + ".xml  USERNAME=" + prefsUsr.get("USERNAME", "unknown"));
							    // The file is read from disk under the account root, using
							    // platform separators and lower-cased names.
							    updateRevisionAndLastFromFile(BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroup.getAccountName().toLowerCase() + 
							    		File.separator + wfGroupName.toLowerCase() + File.separator + wfName.toLowerCase() + ".xml", prefsUsr);
							    
							    // The archiver receives the same path relative to the account
							    // root, after the preferences were updated from the file.
							    archiver.updateLatestRevisionHistoryForFile(wfGroup.getAccountName().toLowerCase() + 
							    		File.separator + wfGroupName.toLowerCase() + File.separator + wfName.toLowerCase() + ".xml", prefsUsr);

							}
		                    
		                    checkRevIdFileForWFG(wfGroupDir + "/inbound_templates", "IBT/");
		                    checkRevIdFileForWFG(wfGroupDir + "/outbound_templates", "OBT/");
		                    // The workflow directory itself is only copied from system preferences
		                    // here, not reconciled against file headers.
		                    migrateFileForWFG(wfGroupDir, "WF/");
		                    checkRevIdFileForWFG(wfGroupDir + "/schedules", "SCH/"); 
		                }
		            }
		
	            }
	        }
            
            // Skipped when either branch throws, so an interrupted migration is attempted again on
            // the next start.
            migratePrep.put("MIGRATED", "9.0.10");
        } catch (Exception exp) {
            Log.exception(BridgeGateLoadBalancePolicy.class, exp);
        }
    }

	/**
	 * Reads up to 30 lines joined without separators, so an attribute split across lines is still
	 * matched. The attribute values are copied into preferences by these rules: the revision id
	 * only if it is numerically higher, the user only if none is recorded.
	 */
	protected void updateRevisionAndLastFromFile(String path, Preferences prefs) {
		String fileRevId = null;
		String fileLastUser = null;
        try
 	    {
 		   String content = null;
 		   BufferedReader bufferedReader  = new BufferedReader(new FileReader(path) ); 
		   int cnt = 0;
		   StringBuffer searchString = new StringBuffer();
		   
 		   while ((( content  =  bufferedReader.readLine()) != null)  && cnt < 30 )
 		    {
 			   cnt++;
			   searchString.append(content);
 		    }
 		   
 		   bufferedReader.close();
 		   
 		   content = searchString.toString();
 		   
		   int i = content.indexOf("REVISION_ID=\"");
		   if ( i > -1)
		   {
		      // 13 is the length of REVISION_ID=" so the value starts right after the quote;
		      // REVISION_ID="12" yields "12".
		      fileRevId = content.substring(i +13, content.indexOf("\"", i +13));
		   }
		   
		   i = content.indexOf("LAST_MODIFIED_USER=\"");
		   if ( i > -1)
		   {
		      // 20 is the length of LAST_MODIFIED_USER=" so the substring starts at the user name.
		      fileLastUser = content.substring(i +20, content.indexOf("\"", i +20));
		   }
		   		   
		   String prefRevId = prefs.get("REVISION_ID", "0");
		   try {
			   
			   // If either id is missing or non-numeric, parseInt throws and the stored revision
			   // id stays as it is. For example, file "12" over pref "9" stores "12", but file "9"
			   // over pref "12" does nothing.
			   if (Integer.parseInt(fileRevId) > Integer.parseInt(prefRevId) )
				   prefs.put("REVISION_ID", fileRevId);
			   
		   } catch (Exception eno) {
			   
		   }
		   
		   String lastUsr = prefs.get("USERNAME", "unknown");
		   // The file's user fills in only when no user is recorded yet and the file names a
		   // non-empty one.
		   if ( lastUsr.equals("unknown") && fileLastUser != null && fileLastUser.length() > 0 )
			   prefs.put("USERNAME", fileLastUser);
		   
		   Log.info(getClass(), "updateRevisionAndLastFromFile - prefs = " + prefs.toString() );
 	    } catch (Exception e) {
 	    }		
	}
	
	
    /**
     * Copies each non-empty value from the system-root node to the same path in the user root,
     * overwriting user values that have the same key. Empty values are skipped, and any
     * preferences failure is ignored.
     */
    private void migrateAllSystemPrefKeys(String node) {
        try {
            Preferences prefs = Preferences.systemRoot().node(node);
            Preferences prefsUser = Preferences.userRoot().node(node);
            String[] keys = prefs.keys();
            for (String key : keys) {
                String value = prefs.get(key, "");
                if (value.length() > 0) {
                    prefsUser.put(key, value);
                }
            }
        } catch (Exception e) {
        }
        
    }

    
    /**
     * For each .xml or HTML file listed in the subdirectory, copies its system preferences into
     * the user root under a lower-cased node path.
     */
    private void migrateFileForWFG(String subDirectory, String prefix) {
        try {
            String[] files = FileUtil.getDirectoryListing(subDirectory, 1, "ALL_FILE_TYPES");
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    String fileName = files[i];
                    if (!fileName.toLowerCase().endsWith(".xml") && !FileUtil.isHTML(fileName))
                        continue;
                    
                    // The node path is built from lower-cased directory and file names so it
                    // matches the nodes the reconcile branch later reads.
                    String node = subDirectory.toLowerCase() + "/" + fileName.toLowerCase();
                    migrateAllSystemPrefKeys("/bridgegate/" + node);
		
		            Preferences prefsUser = Preferences.userRoot().node("/bridgegate/" + node);
		            String revId = prefsUser.get("USERNAME", "unknown");
                    if ("unknown".equals(revId)) {
                    }                    
                }
            }
        } catch (Exception e) {
            Log.exception(BridgeGateLoadBalancePolicy.class, e);
        }
    }
    
    /**
     * For each .xml or HTML file in the subdirectory, reconciles its user preferences from the
     * file on disk under the account root. It then refreshes the archiver's latest revision
     * history for that node path.
     */
    private void checkRevIdFileForWFG(String subDirectory, String prefix) {
        try {
            String[] files = FileUtil.getDirectoryListing(subDirectory, 1, "ALL_FILE_TYPES");
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    String fileName = files[i];
                    if (!fileName.toLowerCase().endsWith(".xml") && !FileUtil.isHTML(fileName))
                        continue;
                    
                    String node = subDirectory.toLowerCase() + "/" + fileName.toLowerCase();
		
		            Preferences prefsUser = Preferences.userRoot().node("/bridgegate/" + node);
		            
		            updateRevisionAndLastFromFile(BridgeGateController.getInstance().getAccountRootDir() + File.separator + node, prefsUser);
							    
					archiver.updateLatestRevisionHistoryForFile(node, prefsUser);
                }
            }
        } catch (Exception e) {
            Log.exception(BridgeGateLoadBalancePolicy.class, e);
        }
    }
}
