/*
 * Deletes every file under the data history root directory (subdirectories included) whose
 * last-modified time is older than a retention period in days, then runs the cloud persister's
 * expired-link file cleanup. The retention period starts at 365, is replaced by the controller's
 * value, and is replaced again by the "Data History Purge" system schedule when that schedule has
 * a retention of zero or more. execute calls initialize first, builds an HTML-style status string
 * with "<br>" breaks, and returns it. Any exception during the purge is reported by email to the
 * system admin and to support, and its message is appended to the status.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.CloudPersister;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.time.DateUtils;

public class DatabaseDataHistoryPurger
{
	/**
	 * Replaced at the start of each execute run and returned at its end, so it holds only the
	 * latest run's messages.
	 */
	private StringBuffer status = new StringBuffer();

	/**
	 * Retention in days, kept as a string and parsed in execute; a non-numeric value makes
	 * parseInt throw into the error-report path.
	 */
	private String dbHistoryPeriod = "365";
	
	/**
	 * Runs a single purge from the command line and discards the returned status text.
	 */
	public static void main(String[] args) throws Exception {
		new DatabaseDataHistoryPurger().execute();
	}
	

	// Picks up the retention days from the Data History Purge system schedule, if one is defined.
	private void initialize() {
		// A pool creation failure is only printed, and the schedule lookup below still runs; its
		// own failure is logged separately.
		try {
			// Initialize db connection,etc
			DBPool.createInstance(BridgeGateController.getInstance().getDBPoolAttributes());
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			BridgeGateController bgc = BridgeGateController.getInstance();
	    	// The controller's period is read first so that it still applies when no matching
	    	// schedule exists.
	    	dbHistoryPeriod = bgc.getDBHistoryPeriod();
			List<Schedule> sysScheds = BridgegatePersister.getInstance()
					.getSystemSchedules();
			for (Schedule sched : sysScheds) {
				// Only the first schedule with this exact name is used, and the method returns
				// there either way. A retention of 30 writes "30" to both the controller and this
				// field, while a retention of -1 leaves the controller's value in place.
				if (sched != null && "Data History Purge".equals(sched.getName()) ) {
					if (sched.getRetentionDays() > -1) { 
						bgc.setDBHistoryPeriod("" + sched.getRetentionDays());
						dbHistoryPeriod = "" + sched.getRetentionDays(); 
					}
					return;
				}
			}		
		} catch (Exception e) {
			Log.exception(getClass(), e);
		}
	}

	public String execute() {
		BridgeGateController bc = BridgeGateController.getInstance();
		Map<String, String> poolMap = bc.getDBPoolAttributes();		
		
		String archiverExceptionMessage = null;
		String pathRelToException = "";
	    try
	    {
	    	initialize();
	    	InetAddress inet = SystemManager.getLocalServer();
			status = new StringBuffer( "Data History Purge started at" +
					Calendar.getInstance().getTime() +
						LocalizedText.encodeKey("_ON_") + inet.getHostName() +
							"<br>");
		            
			String dbHistoryRootDir = bc.getDataHistoryRootDir();
			// Negated so that addDays moves backwards: "365" gives -365, a cutoff one year before
			// now.
			int days = Integer.parseInt(dbHistoryPeriod) * -1;
			
			int i = 0;
			Date oldestAllowedFileDate = DateUtils.addDays(new Date(), days);
			// An empty iterator lets the loop below run zero times when the root is missing or is
			// not a directory.
			Iterator<File> filesToDelete = (new ArrayList<File>(1)).iterator();
			File dbHistoryRootDirFile = new File(dbHistoryRootDir);
			if(dbHistoryRootDirFile.exists() && dbHistoryRootDirFile.isDirectory()) {
				// AgeFileFilter with a date accepts files modified at or before the cutoff; the
				// directory filter takes the search into all subdirectories.
				filesToDelete = FileUtils.iterateFiles(dbHistoryRootDirFile, new AgeFileFilter(oldestAllowedFileDate), TrueFileFilter.INSTANCE);
			}
			while(filesToDelete.hasNext()){
				// This counts matched files rather than confirmed deletions, because deleteQuietly
				// does not throw when a file cannot be removed.
				i++;
				FileUtils.deleteQuietly(filesToDelete.next());				
			}
			Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_WRITE_COMPLETE_HAVE_A_NICE_DAY_"));
			
			if ( i != 0 )
				status.append("Found" + i + "files to Purge.<br>");
			else
				status.append("No files found that need to be purged.");
			
		// Reached only when the file purge completed without throwing.
		CloudPersister.expiredLinksFilesCleanup();
		} catch (Exception e) {
			StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            // Stack trace text is captured into a string so it can have passwords obscured and be
            // placed in the email body.
            String errorMessage = TextUtil.obfuscatePassword("\n\n" + s.toString());
            // A copy is made so that removing PASSWORD does not alter the controller's own pool
            // map.
            Map<String, String> passwordRemovedPoolMap = new HashMap<String, String>();
            passwordRemovedPoolMap.putAll(poolMap);
            passwordRemovedPoolMap.remove("PASSWORD");
            // Falls back to the scheduled-archiver message key when no more specific key was
            // chosen.
            if (archiverExceptionMessage == null) {
            	archiverExceptionMessage = "ERR_BG_SERVER_EXCEPTION_RUNNING_A_SCHEDULED_DB_ARCHIVER_DB_POOL_MAP_";
            }
            // The admin email uses localized strings, while the support notice below uses the
            // English core strings for the same keys.
            BridgeGateController.sendSysAdminErrorEmail(
                    LocalizedText.getLocalizedString("BRIDGEGATE_EXCEPTION_"),
                    LocalizedText.getLocalizedString(archiverExceptionMessage)
                            + pathRelToException + "\n\n" + 
                            LocalizedText.getLocalizedString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                            + passwordRemovedPoolMap + LocalizedText.getLocalizedString("_EXCEPTION_") + errorMessage);
            BridgeGateController.notifyBridgeGateSupport(
                    LocalizedText.getEnglishCoreString("BRIDGEGATE_EXCEPTION_"),
                    LocalizedText.getEnglishCoreString(archiverExceptionMessage)
                            + "\n\n" + pathRelToException
 + LocalizedText.getEnglishCoreString("ERR_BG_SERVER_EXCEPTION_DB_POOL_MAP_")
                            + passwordRemovedPoolMap + LocalizedText.getEnglishCoreString("_EXCEPTION_") + errorMessage);
           Log.debug(getClass(), s);
			// Appended to whatever status was built before the failure, so the caller sees both
			// the progress and the error.
			status.append(LocalizedText.encodeKey("ERR_DATABASE_BACKUP_SCRIPT_ERROR_") + e.getMessage());
		}
	    return status.toString();
	}
	

}
