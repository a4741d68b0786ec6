package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.services.IncompleteWFManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A workflow: an ordered list of workflow items run against one session. Running it starts a
 * transaction, runs the items in order and ends the transaction with the highest-priority status
 * any item reached.
 */
public class Workflow extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private transient WorkflowGroup wfGroup;
	private String revisionId;
	private String lastModBy;
	private String buildNumber;
	private Service service;
	private boolean onDemand = false;
	private HashMap outboundMap = new HashMap();
	private HashMap errorHandlerMap = new HashMap();
	private int loggingLevel = 1;
	private int maxThreads = 1;
	private int maxConcurrentWorkflowThreads = 1;
	private int priority = 5;
	private boolean processOnlyOnce = false;
	private boolean logAdapterDetailsForBAM = false;
	private String workflowState = "ACTIVE";
	private int highVolumeTransactionMax = 0;
	private boolean forceLargeTranslateOption = false;
	private boolean bypassIncompleteWorkflowManager = false;
	private List legacySchedules = null;
	private String transactionId = null;
	private String workflowId = null;

	public Workflow() {
		setAction("WORKFLOW");
		setType("WORKFLOW");
	}

	public Workflow(HashMap attribMap) {
		this();
		init(attribMap);
	}

	/** Reads the workflow attributes of a workflow template. */
	public void init(HashMap attribMap) {
		if (attribMap == null) return;
		setAttribs(attribMap);
		setAction("WORKFLOW");
		revisionId = str(attribMap, "REVISION_ID", revisionId);
		lastModBy = str(attribMap, "LAST_MODIFIED_USER", lastModBy);
		buildNumber = str(attribMap, "BUILD", buildNumber);
		maxThreads = num(attribMap, "MAX_THREADS", maxThreads);
		maxConcurrentWorkflowThreads = num(attribMap, "MAX_CONCURRENT_WF_THREADS", maxConcurrentWorkflowThreads);
		priority = num(attribMap, "PRIORITY", priority);
		loggingLevel = num(attribMap, "TRANSACTION_LOGGING_LEVEL", loggingLevel);
		highVolumeTransactionMax = num(attribMap, "HIGH_VOL_MAX_TRANS", highVolumeTransactionMax);
		workflowState = str(attribMap, "WORKFLOW_STATE", workflowState);
		// a workflow switched off is written with the state INACTIVE (getWorkflowState)
		if ("INACTIVE".equalsIgnoreCase(workflowState)) {
			setEnabled(false);
			workflowState = "ACTIVE";
		}
		processOnlyOnce = bool(attribMap, "PROCESS_ONLY_ONCE", processOnlyOnce);
		logAdapterDetailsForBAM = bool(attribMap, "BAM_LOG_ENABLED", logAdapterDetailsForBAM);
		forceLargeTranslateOption = bool(attribMap, "FORCE_LARGE_XLATE_OPTION", forceLargeTranslateOption);
		bypassIncompleteWorkflowManager = bool(attribMap, "BYPASS_INCOMPLETE_WF_MANAGER", bypassIncompleteWorkflowManager);
	}

	private static String str(Map m, String key, String dflt) {
		Object v = m.get(key);
		return v != null ? String.valueOf(v) : dflt;
	}

	private static int num(Map m, String key, int dflt) {
		Object v = m.get(key);
		if (v == null) return dflt;
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static boolean bool(Map m, String key, boolean dflt) {
		Object v = m.get(key);
		return v != null ? "TRUE".equalsIgnoreCase(String.valueOf(v).trim()) : dflt;
	}

	/**
	 * Runs the workflow in the given session (a new one when null): starts the transaction, runs
	 * the items, and ends the transaction with the resulting status.
	 */
	@Override
	public WFSession execute(WFSession wfS) {
		if (wfS == null) wfS = new WFSession();
		if (wfS.getWorkflow() != this) wfS.setWorkflow(this);
		setWfSession(wfS);
		wfS.setStopWorkflow(false);
		Transaction trans = wfS.startTransaction();
		trans.setStatus(STATUS_PROCESSING);
		beginExecution();
		Log.debug(getWfKey(), getClass(), "Starting workflow " + getName() + " transaction " + trans.getTransactionId());
		IncompleteWFManager.getInstance().started(this, wfS);
		// the running transaction is listed on the transaction pages (where a user can cancel it) while it runs
		if (wfS.logWorkflow()) {
			try {
				WorkFlowPersister.getInstance().saveTransactionItem(trans, wfS);
			} catch (RuntimeException e) {
				Log.warn(getWfKey(), getClass(), "Unable to save transaction " + trans.getTransactionId() + ": " + e.getMessage());
			}
		}
		// the server's counters of running work and of transactions (its statistics and load balancing read them)
		SystemManager.threadStarted();
		try {
			executeItemList(itemList, wfS);
		} finally {
			SystemManager.threadEnded();
			IncompleteWFManager.getInstance().finished(wfS);
		}
		// the items' statuses decide (a run that found no data ends SUCCESS_NO_DATA), read before
		// endExecution marks the workflow itself SUCCESS
		String finalStatus = getHighestPriorityStatus();
		endExecution();
		if (statusContainer.hasErrors() || wfS.isProcessingFailure()) {
			if (!STATUS_ERROR.equals(finalStatus) && !STATUS_TRANSLATION_ERRORS.equals(finalStatus)) {
				finalStatus = STATUS_ERROR;
			}
		}
		setStatus(finalStatus);
		// a status an action item set for the transaction (ACTION_SET_TXN_STATUS) is kept
		trans.end(STATUS_PROCESSING.equals(trans.getStatus()) ? finalStatus : trans.getStatus());
		long inSize = 0, outSize = 0;
		for (Object o : flatItems()) {
			if (o instanceof GetData) inSize += ((GetData) o).getRecordSize();
			if (o instanceof SendData) outSize += ((SendData) o).getRecordSize();
		}
		SystemManager.addTransaction(inSize, outSize);
		// the run is recorded for the transaction pages (not a test, and the workflow logs its runs)
		if (wfS.logWorkflow()) {
			try {
				WorkFlowPersister.getInstance().saveTransactionItem(trans, wfS);
				WorkFlowPersister.getInstance().saveWorkFlowItem(this);
			} catch (RuntimeException e) {
				Log.warn(getWfKey(), getClass(), "Unable to save transaction " + trans.getTransactionId() + ": " + e.getMessage());
			}
		}
		// adapters held open for the run in its session (database connections, ...) end with it
		for (Object o : new ArrayList(wfS.getSyncAdapterMap().values())) {
			((IAdapter) o).finalizeAction();
		}
		if (!wfS.isTestWorkflow() && wfS.getParentSession() == null) {
			wfS.cleanUpFiles();
		}
		Log.debug(getWfKey(), getClass(), "Workflow " + getName() + " ended with status " + finalStatus);
		return wfS;
	}

	/** Sets the session of the next run; a session without a workflow gets this one. */
	@Override
	public void setWfSession(WFSession wfSession) {
		super.setWfSession(wfSession);
		if (wfSession != null && wfSession.getWorkflow() == null) wfSession.setWorkflow(this);
	}

	/** The highest-priority status of the workflow and its items that ran. */
	public String getHighestPriorityStatus() {
		ArrayList flat = new ArrayList();
		flatten(itemList, flat);
		int best = statusRank(STATUS_PROCESSING.equals(status) ? STATUS_NOT_EXECUTED : status);
		String bestStatus = STATUS_PROCESSING.equals(status) ? STATUS_NOT_EXECUTED : status;
		for (Object o : flat) {
			String s = ((IWorkflowItem) o).getStatus();
			int rank = statusRank(s);
			if (rank > best) {
				best = rank;
				bestStatus = s;
			}
		}
		if (STATUS_NOT_EXECUTED.equals(bestStatus) && executed) {
			return STATUS_SUCCESS_NO_DATA;
		}
		return bestStatus;
	}

	private static int statusRank(String s) {
		for (int i = 0; i < STATUS_PRIORITY.length; i++) {
			if (STATUS_PRIORITY[i].equals(s)) return i;
		}
		return -1;
	}

	/** Adds the items of the list, and of their nested lists, in run order. */
	public static void flatten(List items, List out) {
		if (items == null) return;
		for (Object o : items) {
			IWorkflowItem item = (IWorkflowItem) o;
			out.add(item);
			if (item instanceof Workflow) continue;
			flatten(item.getItemList(), out);
			if (item instanceof ItemList && ((ItemList) item).getElseItem() != null) {
				out.add(((ItemList) item).getElseItem());
				flatten(((ItemList) item).getElseItemList(), out);
			}
		}
	}

	private ArrayList flatItems() {
		ArrayList flat = new ArrayList();
		flatten(itemList, flat);
		return flat;
	}

	public IWorkflowItem getWfItemById(String wfItemId) {
		if (wfItemId == null) return null;
		if (wfItemId.equals(getId())) return this;
		for (Object o : flatItems()) {
			if (wfItemId.equals(((IWorkflowItem) o).getId())) return (IWorkflowItem) o;
		}
		return null;
	}

	public IWorkflowItem getWfItemByName(String wfItemName) {
		return getWfItemByNameForELseCondition(wfItemName, itemList);
	}

	/** The item with the given name in the given list or among the items nested in its items. */
	public IWorkflowItem getWfItemByNameForELseCondition(String wfItemName, List items) {
		if (wfItemName == null || items == null) return null;
		ArrayList all = new ArrayList();
		flatten(items, all);
		for (Object o : all) {
			if (wfItemName.equals(((IWorkflowItem) o).getName())) return (IWorkflowItem) o;
		}
		return null;
	}

	/** Item ids to the names of the items having them; more than one name means a duplicate id. */
	public Map<String, List<String>> getWfItemIdMap() {
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		for (Object o : flatItems()) {
			IWorkflowItem item = (IWorkflowItem) o;
			if (item.getId() == null) continue;
			List<String> names = map.get(item.getId());
			if (names == null) {
				names = new ArrayList<String>();
				map.put(item.getId(), names);
			}
			names.add(item.getName());
		}
		return map;
	}

	public ArrayList getWfItemsByStatus(String wfStatus, ArrayList items) {
		ArrayList flat = new ArrayList();
		flatten(items, flat);
		ArrayList found = new ArrayList();
		for (Object o : flat) {
			if (wfStatus != null && wfStatus.equals(((IWorkflowItem) o).getStatus())) found.add(o);
		}
		return found;
	}

	public ArrayList getWfItemsByAction(String wfAction, ArrayList items) {
		ArrayList flat = new ArrayList();
		flatten(items, flat);
		ArrayList found = new ArrayList();
		for (Object o : flat) {
			if (wfAction != null && wfAction.equals(((IWorkflowItem) o).getAction())) found.add(o);
		}
		return found;
	}

	public GetData getFirstGetData() {
		for (Object o : flatItems()) {
			if (o instanceof GetData) return (GetData) o;
		}
		return null;
	}

	public String getFirstAdapterType() {
		GetData gd = getFirstGetData();
		return gd != null ? gd.getAdapterType() : null;
	}

	/** True when the workflow is started by a service: its first get data is a service adapter. */
	public boolean hasServiceGetData() {
		GetData gd = getFirstGetData();
		return gd != null && gd.isServiceAdapter();
	}

	public boolean isService() {
		return service != null || hasServiceGetData();
	}

	public List<CallWorkflow> getAllCallWorkflowItems() {
		List<CallWorkflow> calls = new ArrayList<CallWorkflow>();
		for (Object o : flatItems()) {
			if (o instanceof CallWorkflow) calls.add((CallWorkflow) o);
		}
		return calls;
	}

	/**
	 * The nearest send data (or error handler) before the item with the given id, in run order.
	 */
	public WorkflowItem getPreviousSendDataOrErrorHandler(String wfItemId) {
		WorkflowItem found = null;
		for (Object o : flatItems()) {
			IWorkflowItem item = (IWorkflowItem) o;
			if (wfItemId != null && wfItemId.equals(item.getId())) break;
			if (item instanceof SendData || item instanceof ErrorHandler) found = (WorkflowItem) item;
		}
		return found;
	}

	/** Copies the break points of the given (edited) workflow onto the items with the same id. */
	public void updateBreakPoints(Workflow wf) {
		if (wf == null) return;
		for (Object o : flatItems()) {
			IWorkflowItem item = (IWorkflowItem) o;
			IWorkflowItem other = wf.getWfItemById(item.getId());
			item.setBreakPoint(other != null && other.hasBreakPoint());
		}
	}

	public void setArchiveTransactionDataAllItems(boolean archive) {
		setArchiveTransactionData(archive);
		for (Object o : flatItems()) {
			((IWorkflowItem) o).setArchiveTransactionData(archive);
		}
	}

	/** account/group/workflow, the key of the workflow in log lines and queues. */
	public String getWfKey() {
		return getWorkflowKey().getKeyString();
	}

	public WorkflowKey getWorkflowKey() {
		return new WorkflowKey(getAccountName(), getWorkflowGroupName(), getName());
	}

	public WorkflowGroup getWfGroup() {
		return wfGroup;
	}

	public void setWfGroup(WorkflowGroup wfGroup) {
		this.wfGroup = wfGroup;
	}

	public String getAccountName() {
		return wfGroup != null ? wfGroup.getAccountName() : null;
	}

	public String getWorkflowGroupName() {
		return wfGroup != null ? wfGroup.getName() : null;
	}

	/** The transaction id shown for this workflow: one set explicitly, else the running transaction's. */
	@Override
	public String getTransactionId() {
		if (transactionId != null) return transactionId;
		return wfSession != null && wfSession.getTransaction() != null ? wfSession.getTransaction().getTransactionId() : null;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String getWorkflowId() {
		return workflowId != null ? workflowId : getId();
	}

	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}

	/** Milliseconds the current (or last) run took. */
	public long getWorkFlowElapseTime() {
		return getElapsedTime();
	}

	@Override
	public String getNameAndType() {
		return "Workflow: " + getName();
	}

	public String getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(String revisionId) {
		this.revisionId = revisionId;
	}

	public String getLastModBy() {
		return lastModBy;
	}

	public void setLastModBy(String lastModBy) {
		this.lastModBy = lastModBy;
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(String buildNumber) {
		this.buildNumber = buildNumber;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	public boolean isOnDemand() {
		return onDemand;
	}

	public void setOnDemand(boolean onDemand) {
		this.onDemand = onDemand;
	}

	/** Outbound templates of the workflow's send data items, by outbound id. */
	public HashMap getOutboundMap() {
		return outboundMap;
	}

	public void setOutboundMap(HashMap outboundMap) {
		this.outboundMap = outboundMap;
	}

	/** Outbound templates of the workflow's error handlers, by id. */
	public HashMap getErrorHandlerMap() {
		return errorHandlerMap;
	}

	public void setErrorHandlerMap(HashMap errorHandlerMap) {
		this.errorHandlerMap = errorHandlerMap != null ? errorHandlerMap : new HashMap();
	}

	public int getLoggingLevel() {
		return loggingLevel;
	}

	public void setLoggingLevel(int loggingLevel) {
		this.loggingLevel = loggingLevel;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public int getMaxConcurrentWorkflowThreads() {
		return maxConcurrentWorkflowThreads;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isProcessOnlyOnce() {
		return processOnlyOnce;
	}

	public boolean isLogAdapterDetailsForBAM() {
		return logAdapterDetailsForBAM;
	}

	public String getWorkflowState() {
		return isEnabled() ? workflowState : "INACTIVE";
	}

	public int getHighVolumeTransactionMax() {
		return highVolumeTransactionMax;
	}

	public boolean isForceLargeTranslateOption() {
		return forceLargeTranslateOption;
	}

	public boolean isBypassIncompleteWorkflowManager() {
		return bypassIncompleteWorkflowManager;
	}

	public List getLegacySchedules() {
		return legacySchedules;
	}

	public void setLegacySchedules(List legacySchedules) {
		this.legacySchedules = legacySchedules;
	}

	public boolean hasLegacySchedules() {
		return legacySchedules != null && !legacySchedules.isEmpty();
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		attribMap.put("REVISION_ID", revisionId);
		attribMap.put("LAST_MODIFIED_USER", lastModBy);
		attribMap.put("MAX_THREADS", "" + maxThreads);
		attribMap.put("MAX_CONCURRENT_WF_THREADS", "" + maxConcurrentWorkflowThreads);
		attribMap.put("PRIORITY", "" + priority);
		attribMap.put("TRANSACTION_LOGGING_LEVEL", "" + loggingLevel);
		attribMap.put("PROCESS_ONLY_ONCE", "" + processOnlyOnce);
		return attribMap;
	}

	@Override
	public Object clone() {
		Workflow copy = (Workflow) super.clone();
		copy.outboundMap = new HashMap(outboundMap);
		copy.errorHandlerMap = new HashMap(errorHandlerMap);
		return copy;
	}
}
