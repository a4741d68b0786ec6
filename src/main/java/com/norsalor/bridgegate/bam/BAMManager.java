package com.norsalor.bridgegate.bam;

import com.norsalor.util.log.Log;

/**
 * The business activity monitoring of the server: its rules run as schedules, its connection
 * checks in the ConnectionStatsMonitor.
 */
public class BAMManager {

	/** Stops the business activity monitoring on shutdown. */
	public static void stopInstance() {
		ConnectionStatsMonitor.stopInstance();
		Log.info(BAMManager.class, "Business activity monitoring stopped");
	}
}
