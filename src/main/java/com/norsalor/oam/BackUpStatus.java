package com.norsalor.oam;

/**
 * The states of a transaction backup file in the backup history (bg_trans_backup_history). A
 * state is stored as "yyMMdd HH:mm:ss - text"; an error as "... - Error: message".
 */
public enum BackUpStatus {
	ACTIVE_TRANSACTION_BACKUP("Active Transaction Backup"),
	PENDING_RESTORE("Pending Restore"),
	RESTORING("Restoring"),
	RESTORE_SUCCESSFUL("Restore Successful"),
	ERROR("Error");

	private final String status;

	BackUpStatus(String status) {
		this.status = status;
	}

	/** The text of the state as stored and shown. */
	public String getStatus() {
		return status;
	}
}
