package com.norsalor.bridgegate.workflow;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A step of a workflow: it runs against a workflow session and keeps its own status and status
 * container. Items may hold nested items (loops, conditions, called workflows).
 */
public interface IWorkflowItem extends IWorkflowStatus {

	public WFSession execute(WFSession wfSession);

	public String getId();
	public void setId(String id);
	public String getName();
	public void setName(String name);
	public String getAction();
	public String getType();
	public String getNameAndType();

	public String getStatus();
	public void setStatus(String status);
	public StatusContainer getStatusContainer();
	public void setStatusContainer(StatusContainer statusContainer);

	public WFSession getWfSession();
	public void setWfSession(WFSession wfSession);

	public IWorkflowItem getParentItem();
	public void setParentItem(IWorkflowItem parentItem);

	public boolean isEnabled();
	public void setEnabled(boolean enabled);
	public boolean isConcurrent();
	public boolean archiveTransactionData();
	public void setArchiveTransactionData(boolean archive);

	public ArrayList getItemList();
	public ArrayList getConditionList();
	public ArrayList getCondTemplateList();
	public ArrayList getErrorConditions();

	public String getComments();
	public void setComments(String comments);

	public HashMap getTemplateAttribs();
	public void setAttribs(HashMap attribMap);

	public boolean hasBreakPoint();
	/** Sets the break point of this item and its nested items from the tester's break points (by structure id). */
	public void updateBreakPoints(java.util.ArrayList<com.norsalor.bridgegate.debug.BreakPoint> breakPoints);
	public void setBreakPoint(boolean breakPoint);
	public String getStructureId();
	public void setStructureId(String structureId);

	public boolean performedAction();
	public long getBeginWorkFlowTime();
	public long getEndWorkFlowTime(boolean setIfUnset);
	public long getRecordSize();
	public void setRecordSize(long recordSize);
	public String getTransactionId();
	public String getWorkflowId();

	/** Records the name of a file the item made or used in this run (such as an archived request). */
	public void addFileName(String fileName);
	public java.util.List<String> getFileNames();

	public String getIdentifier();
	public void setIdentifier(String identifier);

	public void appendStatusMessage(String message);
	public void appendErrorMessage(String message);

	/** Appends the message of an exception (its text when it has none) to the item's errors. */
	public default void appendErrorMessage(Throwable t) {
		appendErrorMessage(t.getMessage() != null ? t.getMessage() : t.toString());
	}

	public ArrayList getSessionVarNames(String idIn);
	public void initWorkflowItemDefaultVars(StatusContainer sc);
	public boolean isDependent(String wfGroup, String wfName);
	public boolean updateDependent(String origWorkflowWFGroup, String origWorkflowName, String newWorkflowWFGroup, String newWorkflowName);

	public Object clone();
}
