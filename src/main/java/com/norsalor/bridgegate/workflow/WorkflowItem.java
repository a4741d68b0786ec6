package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.ErrorCondition;
import com.norsalor.bridgegate.debug.BreakPoint;
import com.norsalor.bridgegate.debug.TestingSession;
import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base of every workflow step. It keeps the item's attributes (as read from the workflow
 * template), its status and status container, and the session it runs in. Items that hold nested
 * items (conditions, loops, called workflows) run them through {@link #executeItemList}.
 */
public class WorkflowItem implements IWorkflowItem, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	protected String name = "";
	protected String id = null;
	protected String action = null;
	protected String type = null;
	protected String status = STATUS_NOT_EXECUTED;
	protected StatusContainer statusContainer = new StatusContainer();
	protected transient WFSession wfSession = null;
	protected boolean isEnabled = true;
	protected boolean concurrent = false;
	protected boolean global = false;
	protected boolean logWfItemDetails = true;
	protected boolean archiveTransactionData = true;
	protected String visualLocation = null;
	protected String visualLink = null;
	protected String comments = null;
	protected transient IWorkflowItem parentItem = null;
	protected boolean executed = false;
	protected boolean complete = false;
	protected boolean breakPoint = false;
	protected String structureId = "0";
	protected ArrayList itemList = new ArrayList();
	protected ArrayList conditionList = new ArrayList();
	protected ArrayList condTemplateList = new ArrayList();
	protected ArrayList errorConditions = new ArrayList();
	protected HashMap workflowItemMap = new HashMap();
	protected long beginWorkFlowTime = 0;
	protected long endWorkFlowTime = 0;
	protected long recordSize = 0;
	protected String identifier = null;
	protected ArrayList<String> fileNames = new ArrayList<String>();
	/** The id of the item's row of a saved run, when the item was read back from one. */
	protected String savedRowId = null;

	public WorkflowItem() {
	}

	/**
	 * Runs the nested items in order. Subclasses that do work of their own override this and
	 * call {@link #executeItemList} for their children.
	 */
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		executeItemList(itemList, wfS);
		endExecution();
		return wfSession;
	}

	/** Marks the item as started: clears what an earlier run left and sets PROCESSING. */
	protected void beginExecution() {
		statusContainer.clear();
		fileNames.clear();
		initWorkflowItemDefaultVars(statusContainer);
		executed = true;
		complete = false;
		beginWorkFlowTime = System.currentTimeMillis();
		endWorkFlowTime = 0;
		status = STATUS_PROCESSING;
		if (wfSession != null) {
			wfSession.setCurrentItem(this);
		}
	}

	/** Marks the item as finished, with an error status when the container holds errors. */
	protected void endExecution() {
		complete = true;
		endWorkFlowTime = System.currentTimeMillis();
		if (STATUS_PROCESSING.equals(status)) {
			status = statusContainer.hasErrors() ? STATUS_ERROR : STATUS_SUCCESS;
		}
	}

	/**
	 * Runs the given items one after the other in the session. Disabled items are marked and
	 * skipped. The run stops when the session is told to stop.
	 */
	public WFSession executeItemList(ArrayList items, WFSession wfS) {
		if (items == null) return wfS;
		for (int i = 0; i < items.size(); i++) {
			if (wfS != null && wfS.isStopWorkflow()) break;
			IWorkflowItem item = (IWorkflowItem) items.get(i);
			if (item.getParentItem() == null) item.setParentItem(this);
			if (!item.isEnabled()) {
				item.setStatus(STATUS_DISABLED);
				continue;
			}
			// a test run (Workbench debugger) is told of each item first; it may hold the run there
			if (wfS != null && wfS.getTestingSession() != null
					&& wfS.getTestingSession().notify(item, TestingEvent.PRE_EXECUTION, "PRE") == TestingSession.STOP) break;
			try {
				if (wfS != null) wfS.beforeItem(item);
				item.execute(wfS);
			} catch (RuntimeException e) {
				Log.error(wfS != null && wfS.getWorkflow() != null ? wfS.getWorkflow().getWfKey() : null, getClass(), "Workflow item " + item.getName() + " failed", e);
				item.setStatus(STATUS_ERROR);
				item.appendErrorMessage(e.toString());
			}
			String itemStatus = item.getStatus();
			if (STATUS_ERROR.equals(itemStatus) || STATUS_TRANSLATION_ERRORS.equals(itemStatus)) {
				if (wfS != null) wfS.setProcessingFailure(true);
			}
			if (wfS != null) runErrorConditions(item, wfS);
		}
		return wfS;
	}

	/**
	 * Checks the item's error conditions; for each that holds, the run counts as failed and the
	 * error handler the condition names runs.
	 */
	protected void runErrorConditions(IWorkflowItem item, WFSession wfS) {
		if (item.getErrorConditions() == null || item.getErrorConditions().isEmpty()) return;
		ConditionChecker checker = new ConditionChecker();
		for (Object o : item.getErrorConditions()) {
			ErrorCondition ec = (ErrorCondition) o;
			if (!checker.conditionsMet(ec.getConditionList(), wfS, item)) continue;
			wfS.setProcessingFailure(true);
			IWorkflowItem handler = wfS.getWfItemById(ec.getErrorHandlerId());
			if (handler == null && wfS.getWorkflow() != null) handler = wfS.getWorkflow().getWfItemByName(ec.getErrorHandlerName());
			if (handler != null) {
				handler.execute(wfS);
			} else {
				item.appendErrorMessage("Error handler not found: " + ec.getErrorHandlerName());
			}
		}
	}

	/** "Label: name" with the label of the item type (key TIT_ + type, as the Workbench API reads it: "Translate Data", "Execute Plugin"), else the type. */
	public String getNameAndType() {
		String t = type != null ? type : getClass().getSimpleName();
		String label = LocalizedText.getLocalizedString("TIT_" + t, null, false);
		return (label.equals("TIT_" + t) ? t : label) + ": " + getName();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public String getStatusAsString() {
		return String.valueOf(getStatus());
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public StatusContainer getStatusContainer() {
		return statusContainer;
	}

	public void setStatusContainer(StatusContainer statusContainer) {
		this.statusContainer = statusContainer;
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	public void setWfSession(WFSession wfSession) {
		this.wfSession = wfSession;
	}

	public IWorkflowItem getParentItem() {
		return parentItem;
	}

	public void setParentItem(IWorkflowItem parentItem) {
		this.parentItem = parentItem;
	}

	/** The workflow this item belongs to: the nearest parent that is a workflow. */
	public Workflow getParentWorkflow() {
		IWorkflowItem p = this instanceof Workflow ? this : parentItem;
		while (p != null && !(p instanceof Workflow)) {
			p = p.getParentItem();
		}
		return (Workflow) p;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}

	public boolean isConcurrent() {
		return concurrent;
	}

	public void setConcurrent(boolean concurrent) {
		this.concurrent = concurrent;
	}

	public boolean isGlobal() {
		return global;
	}

	public void setIsGlobal(boolean global) {
		this.global = global;
	}

	public boolean isLogWfItemDetails() {
		return logWfItemDetails;
	}

	public void setLogWfItemDetails(boolean logWfItemDetails) {
		this.logWfItemDetails = logWfItemDetails;
	}

	public boolean archiveTransactionData() {
		return archiveTransactionData;
	}

	public void setArchiveTransactionData(boolean archive) {
		this.archiveTransactionData = archive;
	}

	public String getVisualLocation() {
		return visualLocation;
	}

	public void setVisualLocation(String visualLocation) {
		this.visualLocation = visualLocation;
	}

	public String getVisualLink() {
		return visualLink;
	}

	public void setVisualLink(String visualLink) {
		this.visualLink = visualLink;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public boolean isExecuted() {
		return executed;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
		if (complete && endWorkFlowTime == 0) endWorkFlowTime = System.currentTimeMillis();
		// an item that completes on its own (a variable item) has run: SUCCESS unless it marked an error
		if (complete && !STATUS_ERROR.equals(status)) status = STATUS_SUCCESS;
	}

	public boolean hasBreakPoint() {
		return breakPoint;
	}

	public void setBreakPoint(boolean breakPoint) {
		this.breakPoint = breakPoint;
	}

	public void updateBreakPoints(ArrayList<BreakPoint> breakPoints) {
		boolean found = false;
		if (breakPoints != null) {
			for (BreakPoint bp : breakPoints) {
				if (structureId != null && structureId.equals(bp.getStructureId())) found = true;
			}
		}
		setBreakPoint(found);
		for (Object o : itemList) {
			((IWorkflowItem) o).updateBreakPoints(breakPoints);
		}
	}

	public String getStructureId() {
		return structureId;
	}

	public void setStructureId(String structureId) {
		this.structureId = structureId;
	}

	public ArrayList getItemList() {
		return itemList;
	}

	public void setItemList(ArrayList itemList) {
		this.itemList = itemList;
	}

	public void addItemToList(IWorkflowItem item) {
		itemList.add(item);
		item.setParentItem(this);
	}

	public ArrayList getConditionList() {
		return conditionList;
	}

	public void setConditionList(ArrayList conditionList) {
		this.conditionList = conditionList;
	}

	public ArrayList getCondTemplateList() {
		return condTemplateList;
	}

	public void setCondTemplateList(ArrayList condTemplateList) {
		this.condTemplateList = condTemplateList;
	}

	public ArrayList getErrorConditions() {
		return errorConditions;
	}

	public void setErrorConditions(ArrayList errorConditions) {
		this.errorConditions = errorConditions;
	}

	/** The attributes the item was created from. */
	public HashMap getWorkflowItemMap() {
		return workflowItemMap;
	}

	public boolean performedAction() {
		return executed;
	}

	public long getBeginWorkFlowTime() {
		return beginWorkFlowTime;
	}

	public long getEndWorkFlowTime(boolean setIfUnset) {
		if (endWorkFlowTime == 0 && setIfUnset) {
			endWorkFlowTime = System.currentTimeMillis();
		}
		return endWorkFlowTime == 0 ? System.currentTimeMillis() : endWorkFlowTime;
	}

	/** Milliseconds the item ran, or has been running so far. */
	public long getElapsedTime() {
		if (beginWorkFlowTime == 0) return 0;
		return getEndWorkFlowTime(false) - beginWorkFlowTime;
	}

	public long getRecordSize() {
		return recordSize;
	}

	public void setRecordSize(long recordSize) {
		this.recordSize = recordSize;
	}

	public String getTransactionId() {
		if (wfSession != null && wfSession.getTransaction() != null) {
			return wfSession.getTransaction().getTransactionId();
		}
		return null;
	}

	/** The id of the item's row of a saved run; else the id of its workflow. */
	public String getWorkflowId() {
		if (savedRowId != null) return savedRowId;
		Workflow wf = getParentWorkflow();
		return wf != null ? wf.getId() : null;
	}

	public void setSavedRowId(String savedRowId) {
		this.savedRowId = savedRowId;
	}

	public void addFileName(String fileName) {
		if (fileName != null) fileNames.add(fileName);
	}

	public java.util.List<String> getFileNames() {
		return fileNames;
	}

	/** What the data of this run is about (such as a mail's sender and recipients), for the transaction list. */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void appendStatusMessage(String message) {
		statusContainer.addStatusMessage(message);
	}

	public void appendErrorMessage(String message) {
		statusContainer.addProcessingError(message);
		if (!STATUS_DISABLED.equals(status)) {
			status = STATUS_ERROR;
		}
	}

	public void appendErrorMessage(Throwable t) {
		appendErrorMessage(t.getMessage() != null ? t.getMessage() : t.toString());
	}

	/**
	 * Reads the attributes of the workflow template: NAME, ID, ACTION, ENABLED, CONCURRENT,
	 * LOG_WFITEM_DETAILS, ARCHIVE_TRANSACTION_FILES, VLOC and VLINK.
	 */
	public void setAttribs(HashMap attribMap) {
		if (attribMap == null) return;
		workflowItemMap = new HashMap(attribMap);
		if (attribMap.get("NAME") != null) name = String.valueOf(attribMap.get("NAME"));
		if (attribMap.get("ID") != null) id = String.valueOf(attribMap.get("ID"));
		if (attribMap.get("ACTION") != null) action = String.valueOf(attribMap.get("ACTION"));
		if (attribMap.get("ENABLED") != null) isEnabled = !"FALSE".equalsIgnoreCase(String.valueOf(attribMap.get("ENABLED")));
		if (attribMap.get("CONCURRENT") != null) concurrent = "TRUE".equalsIgnoreCase(String.valueOf(attribMap.get("CONCURRENT")));
		if (attribMap.get("LOG_WFITEM_DETAILS") != null) logWfItemDetails = !"FALSE".equalsIgnoreCase(String.valueOf(attribMap.get("LOG_WFITEM_DETAILS")));
		if (attribMap.get("ARCHIVE_TRANSACTION_FILES") != null) archiveTransactionData = !"FALSE".equalsIgnoreCase(String.valueOf(attribMap.get("ARCHIVE_TRANSACTION_FILES")));
		if (attribMap.get("VLOC") != null) visualLocation = String.valueOf(attribMap.get("VLOC"));
		if (attribMap.get("VLINK") != null) visualLink = String.valueOf(attribMap.get("VLINK"));
	}

	/** The attributes written back to the workflow template. */
	public HashMap getTemplateAttribs() {
		HashMap attribMap = new HashMap();
		attribMap.put("NAME", getName());
		attribMap.put("ID", getId());
		attribMap.put("ACTION", getAction());
		attribMap.put("ENABLED", isEnabled() ? "TRUE" : "FALSE");
		attribMap.put("CONCURRENT", isConcurrent() ? "TRUE" : "FALSE");
		attribMap.put("LOG_WFITEM_DETAILS", isLogWfItemDetails() ? "TRUE" : "FALSE");
		attribMap.put("ARCHIVE_TRANSACTION_FILES", archiveTransactionData() ? "TRUE" : "FALSE");
		attribMap.put("VLOC", getVisualLocation());
		attribMap.put("VLINK", getVisualLink());
		return attribMap;
	}

	/** The names of the session variables this item sets (those it presets before running), in the user's language as the Workbench lists them. */
	public ArrayList getSessionVarNames(String idIn) {
		StatusContainer sc = new StatusContainer();
		initWorkflowItemDefaultVars(sc);
		return addLocalizedNames(new ArrayList(), new ArrayList(sc.getWfItemVariables().keySet()));
	}

	/** The names with the given variable names added in the user's language (each once), for getSessionVarNames. */
	protected static ArrayList addLocalizedNames(ArrayList names, List varNames) {
		if (varNames != null) {
			for (Object name : varNames) {
				String localized = LocalizedText.getLocalizedString(String.valueOf(name), null, false);
				if (!names.contains(localized)) names.add(localized);
			}
		}
		return names;
	}

	/** Presets the variables the item always sets, so they exist before the item runs. */
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
	}

	/** True when a nested item calls the given workflow group (or the given workflow in it). */
	public boolean isDependent(String wfGroup, String wfName) {
		for (Object item : itemList) {
			if (((IWorkflowItem) item).isDependent(wfGroup, wfName)) return true;
		}
		return false;
	}

	/** Points nested items that call the original workflow at the new one. */
	public boolean updateDependent(String origWorkflowWFGroup, String origWorkflowName, String newWorkflowWFGroup, String newWorkflowName) {
		boolean success = true;
		for (Object item : itemList) {
			success &= ((IWorkflowItem) item).updateDependent(origWorkflowWFGroup, origWorkflowName, newWorkflowWFGroup, newWorkflowName);
		}
		return success;
	}

	public String getImagePath16() {
		return "workflow/item16.png";
	}

	public String getImagePath24x16() {
		return "workflow/item24x16.png";
	}

	public String getWithDescrImagePath16() {
		return "workflow/itemWithDescr16.png";
	}

	public String getImagePath32() {
		return "workflow/item32.png";
	}

	/** The status icon for a status, relative to the image root. */
	public static String getStatusImagePath16(String status) {
		if (status == null) status = STATUS_NOT_EXECUTED;
		return "/status/" + status.toLowerCase() + "16.gif";
	}

	@Override
	public Object clone() {
		try {
			WorkflowItem copy = (WorkflowItem) super.clone();
			copy.statusContainer = (StatusContainer) statusContainer.clone();
			copy.workflowItemMap = new HashMap(workflowItemMap);
			copy.conditionList = new ArrayList(conditionList);
			copy.condTemplateList = new ArrayList(condTemplateList);
			copy.errorConditions = new ArrayList(errorConditions);
			copy.fileNames = new ArrayList<String>();
			copy.itemList = new ArrayList();
			Iterator itr = itemList.iterator();
			while (itr.hasNext()) {
				IWorkflowItem child = (IWorkflowItem) ((IWorkflowItem) itr.next()).clone();
				child.setParentItem(copy);
				copy.itemList.add(child);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getNameAndType();
	}
}
