package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkflowGroup;

import java.util.HashMap;

/**
 * Runs another workflow (WF_GROUP / WF_NAME) as a step. The called workflow runs in its own
 * session whose parent is the calling session, so global variables and the top workflow are
 * shared; the two transactions are linked to each other.
 */
public class CallWorkflow extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private String wfGroupName;
	private String wfName;
	private transient Workflow calledWf;

	public CallWorkflow() {
		setAction("CALL_WORKFLOW");
		setType("CALL_WORKFLOW");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		Workflow target = resolveCalledWorkflow();
		if (target == null) {
			appendErrorMessage("Called workflow not found: " + wfGroupName + "/" + wfName);
			endExecution();
			return wfS;
		}
		Workflow run = (Workflow) target.clone();
		run.setWfGroup(target.getWfGroup());
		WFSession child = new WFSession(run);
		child.setParentSession(wfS);
		child.getGlobalSessVarMap().putAll(wfS.getGlobalSessVarMap());
		child.setTestWorkflow(wfS.isTestWorkflow());
		child.setTestDBAccess(wfS.isTestDBAccess());
		child.setTestingSession(wfS.getTestingSession());

		// the links go on before the called run, which records its transaction when it ends
		Transaction parentTrans = wfS.getTransaction();
		Transaction childTrans = child.startTransaction();
		if (parentTrans != null && childTrans != null) {
			long now = System.currentTimeMillis();
			childTrans.addTransactionLink(new TransactionLink(childTrans.getTransactionId(), parentTrans.getTransactionId(), getId(), TransactionLink.PARENT, now));
			parentTrans.addTransactionLink(new TransactionLink(parentTrans.getTransactionId(), childTrans.getTransactionId(), run.getId(), TransactionLink.SUBWORKFLOW, now));
			wfS.addWfItemVar(getId(), "TRANSACTION_ID", childTrans.getTransactionId());
		}
		// the called run is known while it runs (the debugger shows its items)
		calledWf = run;
		run.execute(child);
		wfS.getGlobalSessVarMap().putAll(child.getGlobalSessVarMap());
		String childStatus = run.getStatus();
		wfS.addWfItemVar(getId(), "STATUS", childStatus);
		if (STATUS_ERROR.equals(childStatus) || STATUS_TRANSLATION_ERRORS.equals(childStatus)) {
			appendErrorMessage("Called workflow " + run.getName() + " ended with status " + childStatus);
		}
		endExecution();
		return wfS;
	}

	/**
	 * The called workflow as loaded now (getCalledWf is only the last run of it): the one of that
	 * name in the calling workflow's group, else the one the server loaded for the account.
	 */
	public Workflow resolveCalledWorkflow() {
		Workflow parent = getParentWorkflow();
		WorkflowGroup group = parent != null ? parent.getWfGroup() : null;
		if (group != null && (wfGroupName == null || wfGroupName.equalsIgnoreCase(group.getName()))) {
			Workflow wf = group.getWorkflowByName(wfName);
			if (wf != null) return wf;
		}
		String account = parent != null ? parent.getAccountName() : null;
		if (account == null || wfName == null) return null;
		return BridgeGateController.getInstance().getWorkflowByName(account, wfGroupName != null ? wfGroupName : (group != null ? group.getName() : null), wfName);
	}

	public Workflow getCalledWf() {
		return calledWf;
	}

	public void setCalledWf(Workflow calledWf) {
		this.calledWf = calledWf;
	}

	public String getWfGroupName() {
		return wfGroupName;
	}

	public void setWfGroupName(String wfGroupName) {
		this.wfGroupName = wfGroupName;
	}

	public String getWfName() {
		return wfName;
	}

	public void setWfName(String wfName) {
		this.wfName = wfName;
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap == null) return;
		if (attribMap.get("WF_GROUP") != null) wfGroupName = String.valueOf(attribMap.get("WF_GROUP"));
		if (attribMap.get("WF_NAME") != null) wfName = String.valueOf(attribMap.get("WF_NAME"));
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		attribMap.put("WF_GROUP", wfGroupName);
		attribMap.put("WF_NAME", wfName);
		return attribMap;
	}

	@Override
	public boolean isDependent(String wfGroup, String wfNameIn) {
		if (wfGroupName != null && wfGroupName.equalsIgnoreCase(wfGroup) && (wfNameIn == null || (wfName != null && wfName.equalsIgnoreCase(wfNameIn)))) {
			return true;
		}
		return super.isDependent(wfGroup, wfNameIn);
	}

	@Override
	public boolean updateDependent(String origGroup, String origName, String newGroup, String newName) {
		if (wfGroupName != null && wfGroupName.equalsIgnoreCase(origGroup) && (origName == null || (wfName != null && wfName.equalsIgnoreCase(origName)))) {
			if (newGroup != null) wfGroupName = newGroup;
			if (newName != null) wfName = newName;
			calledWf = null;
		}
		return super.updateDependent(origGroup, origName, newGroup, newName);
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		if (sc == null) return;
		sc.getWfItemVariables().put("STATUS", "");
	}

	@Override
	public String getImagePath16() {
		return "workflow/callworkflow16.png";
	}
}
