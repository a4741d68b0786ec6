package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the plugins: it keeps the session and item of the call, collects the status and error
 * messages the plugin reports (they go to the calling item), and answers the argument questions
 * from the plugin's own lists.
 */
public abstract class PluginBase implements Iplugin, Serializable {

	private static final long serialVersionUID = 1L;

	protected transient WFSession wfSession = null;
	protected String wfItemId = null;
	private final ArrayList<String> statusMessages = new ArrayList<String>();
	private final ArrayList<String> errorMessages = new ArrayList<String>();

	public abstract HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException;

	public String getPluginDescription() {
		return getClass().getSimpleName();
	}

	/** The argument names the plugin reads (names, or PluginInboundArg with defaults). */
	public ArrayList getInboundArgumentNames() {
		return new ArrayList();
	}

	/** The result names the plugin returns. */
	public ArrayList getOutboundMapNames() {
		return new ArrayList();
	}

	public ArrayList getInboundArgumentNames(Plugin plugin) {
		return getInboundArgumentNames();
	}

	public ArrayList getOutboundMapNames(Plugin plugin) {
		return getOutboundMapNames();
	}

	public WFSession getWfSession() {
		return wfSession;
	}

	public void setWfSession(WFSession wfSession) {
		this.wfSession = wfSession;
	}

	public String getWfItemId() {
		return wfItemId;
	}

	public void setWfItemId(String wfItemId) {
		this.wfItemId = wfItemId;
	}

	/** Reports a status message to the calling workflow item. */
	public void appendStatusMessage(String message) {
		statusMessages.add(message);
		IWorkflowItem item = callingItem();
		if (item != null) item.appendStatusMessage(message);
	}

	/** Reports an error to the calling workflow item. */
	public void appendErrorMessage(String message) {
		errorMessages.add(message);
		IWorkflowItem item = callingItem();
		if (item != null) item.appendErrorMessage(message);
	}

	/** Records a user event (shown in the account's history) for what the plugin did. */
	public void saveUserEvent(String accountId, String userId, String type, String description) throws BridgeGateException {
		UserEvent event = new UserEvent();
		event.setAccountId(accountId);
		event.setUserId(userId);
		event.setType(type);
		event.setDescription(description);
		UserEventPersister.getInstance().logEvent(event, false);
	}

	private IWorkflowItem callingItem() {
		return wfSession != null && wfItemId != null ? wfSession.getWfItemById(wfItemId) : null;
	}

	public ArrayList<String> getStatusMessages() {
		return statusMessages;
	}

	public ArrayList<String> getErrorMessages() {
		return errorMessages;
	}
}
