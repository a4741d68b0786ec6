package com.norsalor.bridgegate.workflow;

/**
 * The status values a workflow, a workflow item and a transaction go through.
 */
public interface IWorkflowStatus {

	public static final String STATUS_NOT_EXECUTED = "NOT_EXECUTED";
	public static final String STATUS_QUEUED = "QUEUED";
	public static final String STATUS_PROCESSING = "PROCESSING";
	public static final String STATUS_SUCCESS = "SUCCESS";
	public static final String STATUS_SUCCESS_NO_DATA = "SUCCESS_NO_DATA";
	public static final String STATUS_WARNING = "WARNING";
	public static final String STATUS_TRANSLATION_ERRORS = "TRANSLATION_ERRORS";
	public static final String STATUS_ERROR = "ERROR";
	public static final String STATUS_DISABLED = "DISABLED";
	public static final String STATUS_REMOVED_FROM_QUEUE = "REMOVED_FROM_QUEUE";
	public static final String STATUS_USER_CANCELLED = "USER_CANCELLED";
	public static final String STATUS_INCOMPLETE = "INCOMPLETE";

	/** Statuses from lowest to highest priority; a workflow reports the highest one of its items. */
	public static final String[] STATUS_PRIORITY = { STATUS_NOT_EXECUTED, STATUS_DISABLED, STATUS_SUCCESS_NO_DATA,
			STATUS_SUCCESS, STATUS_QUEUED, STATUS_PROCESSING, STATUS_WARNING, STATUS_REMOVED_FROM_QUEUE,
			STATUS_USER_CANCELLED, STATUS_INCOMPLETE, STATUS_TRANSLATION_ERRORS, STATUS_ERROR };
}
