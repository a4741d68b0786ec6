package com.norsalor.bridgegate.workflow;

/**
 * Runs its items (typically a send data that reports the failure) only when an earlier item of
 * the run failed and the handler's conditions hold; at most once per transaction.
 */
public class ErrorHandler extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private transient String handledTransactionId = null;

	public ErrorHandler() {
		setAction("ERROR_HANDLER");
		setType("ERROR_HANDLER");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		if (!wfS.isProcessingFailure()) {
			setStatus(STATUS_NOT_EXECUTED);
			return wfS;
		}
		// A handler already run for this transaction (by an error condition) does not run again.
		String txn = wfS.getTransaction() != null ? wfS.getTransaction().getTransactionId() : null;
		if (txn != null && txn.equals(handledTransactionId)) return wfS;
		handledTransactionId = txn;
		beginExecution();
		if (new ConditionChecker().conditionsMet(conditionList, wfS, this)) {
			wfS.addWfItemVar(getId(), "ERROR_MESSAGES", wfS.getAllStatusMessages());
			executeItemList(itemList, wfS);
		}
		endExecution();
		return wfS;
	}

	/** The first send data among the handler's items. */
	public SendData getSendData() {
		for (Object o : itemList) {
			if (o instanceof SendData) return (SendData) o;
		}
		return null;
	}

	@Override
	public String getImagePath16() {
		return "workflow/errorhandler16.png";
	}
}
