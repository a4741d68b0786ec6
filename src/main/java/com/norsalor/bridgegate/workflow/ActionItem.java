/*
 * A workflow item whose run performs one action chosen by its action name: commit or roll back the
 * adapter of another item, close every synchronous adapter of the session, set the session's
 * transaction status, or flag the session to stop. The action and its settings come in through
 * setAttribs and go back out through getTemplateAttribs under the same four keys. execute records
 * each outcome as a status or error message between beginExecution and endExecution.
 */
package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.adapter.IAdapter;

import java.util.HashMap;

/**
 * Acts on another item or on the run: commits or rolls back the adapter of a get data item,
 * closes all adapters, sets the transaction status, or stops the workflow.
 */
public class ActionItem extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	public static final String ACTION_COMMIT = "ACTION_COMMIT";
	public static final String ACTION_ROLLBACK = "ACTION_ROLLBACK";
	public static final String ACTION_CLOSE_ALL = "ACTION_CLOSE_ALL";
	public static final String ACTION_SET_TXN_STATUS = "ACTION_SET_TXN_STATUS";
	public static final String ACTION_STOP_WORKFLOW = "ACTION_STOP_WORKFLOW";

	/**
	 * Only commit and rollback act on another item, and isWFItemActionType checks against this
	 * list.
	 */
	private static final String[] WF_ITEM_ACTION_TYPES = { ACTION_COMMIT, ACTION_ROLLBACK };

	private String actionName;
	private String sourceWFItemID;
	private String sourceWfItemName;
	private String newTxnStatus;

	public ActionItem() {
		setAction("ACTION");
		setType("ACTION");
	}

	/** The transaction statuses an action may set. */
	public static String[] getStatuses() {
		// Returns a new array on each call.
		return new String[] { STATUS_SUCCESS, STATUS_SUCCESS_NO_DATA, STATUS_WARNING, STATUS_ERROR, STATUS_USER_CANCELLED };
	}

	/** True for the actions that act on another workflow item (commit, rollback). */
	public static boolean isWFItemActionType(String actionType) {
		for (String t : WF_ITEM_ACTION_TYPES) {
			// A null actionType returns false, because equals is called on the constant.
			if (t.equals(actionType)) return true;
		}
		return false;
	}

	/** The name shown for an action type; the action types are their own names. */
	public static String getLocalizedTypeFromActionType(String actionType) {
		return actionType;
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		// The field set from the attributes wins; otherwise the raw ACTION_TYPE is read, and null
		// falls to the unknown-action branch.
		String act = actionName != null ? actionName : (String) workflowItemMap.get("ACTION_TYPE");
		if (ACTION_COMMIT.equals(act) || ACTION_ROLLBACK.equals(act)) {
			// The session's sync adapter is tried first, then the GetData item's active adapter; a
			// null source id skips both lookups.
			IAdapter adapter = sourceWFItemID != null ? wfS.getSyncAdapter(sourceWFItemID) : null;
			if (adapter == null) {
				IWorkflowItem source = sourceWFItemID != null ? wfS.getWfItemById(sourceWFItemID) : null;
				if (source instanceof GetData) adapter = ((GetData) source).getActiveAdapter();
			}
			if (adapter == null) {
				// A missing adapter only adds an error message and leaves the status alone, unlike
				// a failed commit or rollback.
				appendErrorMessage(act + ": no adapter found for item " + (sourceWfItemName != null ? sourceWfItemName : sourceWFItemID));
			} else {
				boolean ok = ACTION_COMMIT.equals(act) ? adapter.commit() : adapter.rollback();
				appendStatusMessage(act + (ok ? " done" : " failed"));
				if (!ok) setStatus(STATUS_ERROR);
			}
		} else if (ACTION_CLOSE_ALL.equals(act)) {
			// Each value of the sync adapter map is cast to IAdapter and closed with
			// closeDataCollector(true).
			for (Object o : wfS.getSyncAdapterMap().values()) {
				((IAdapter) o).closeDataCollector(true);
			}
			appendStatusMessage(act);
		} else if (ACTION_SET_TXN_STATUS.equals(act)) {
			// Without a transaction or a new status nothing changes and no message is added.
			if (wfS.getTransaction() != null && newTxnStatus != null) {
				wfS.getTransaction().setStatus(newTxnStatus);
				appendStatusMessage(act + " " + newTxnStatus);
			}
		} else if (ACTION_STOP_WORKFLOW.equals(act)) {
			// Only sets the session's flag; stopping is left to the code that reads it.
			wfS.setStopWorkflow(true);
			appendStatusMessage(act);
		} else {
			appendErrorMessage("Unknown action [" + act + "]");
		}
		endExecution();
		return wfS;
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		// The parent gets the map first, even when it is null.
		if (attribMap == null) return;
		// Only keys with non-null values overwrite a field, so absent keys keep earlier values.
		if (attribMap.get("ACTION_TYPE") != null) actionName = String.valueOf(attribMap.get("ACTION_TYPE"));
		if (attribMap.get("SOURCE_WF_ITEM_ID") != null) sourceWFItemID = String.valueOf(attribMap.get("SOURCE_WF_ITEM_ID"));
		if (attribMap.get("SOURCE_WF_ITEM_NAME") != null) sourceWfItemName = String.valueOf(attribMap.get("SOURCE_WF_ITEM_NAME"));
		if (attribMap.get("NEW_TXN_STATUS") != null) newTxnStatus = String.valueOf(attribMap.get("NEW_TXN_STATUS"));
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		// Unset fields are written as null, so the map always holds all four keys.
		attribMap.put("ACTION_TYPE", actionName);
		attribMap.put("SOURCE_WF_ITEM_ID", sourceWFItemID);
		attribMap.put("SOURCE_WF_ITEM_NAME", sourceWfItemName);
		attribMap.put("NEW_TXN_STATUS", newTxnStatus);
		return attribMap;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getSourceWFItemID() {
		return sourceWFItemID;
	}

	public void setSourceWFItemID(String sourceWFItemID) {
		this.sourceWFItemID = sourceWFItemID;
	}

	public String getSourceWfItemName() {
		return sourceWfItemName;
	}

	public void setSourceWfItemName(String sourceWfItemName) {
		this.sourceWfItemName = sourceWfItemName;
	}

	public String getNewTxnStatus() {
		return newTxnStatus;
	}

	public void setNewTxnStatus(String newTxnStatus) {
		this.newTxnStatus = newTxnStatus;
	}

	@Override
	public String getImagePath16() {
		return "workflow/action16.png";
	}
}
