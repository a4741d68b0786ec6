package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.services.QOSManager;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads data through an adapter (ADAPTER_TYPE in the adapter attributes). The data read is kept
 * in the session under this item's id, for translate and send data items to use. Nested items run
 * after the data was read.
 */
public class GetData extends WorkflowItem {

	private static final long serialVersionUID = 1L;

	private HashMap adapterAttribMap = new HashMap();
	private ArrayList inboundFieldList = new ArrayList();
	private ArrayList outboundFieldList = new ArrayList();
	private String runOnServer = null;
	private boolean sendSynchronousResponse = false;
	private String syncSendDataId = null;
	private String syncOutboundId = null;
	private transient IAdapter activeAdapter = null;
	private transient DataStream lastDataStream = null;

	public GetData() {
		setAction("GET_DATA");
		setType("GET_DATA");
	}

	@Override
	public WFSession execute(WFSession wfS) {
		setWfSession(wfS);
		beginExecution();
		// the data read is in the item's ENCODING, which the translation reads it with
		if (getEncoding() != null) wfS.setEncoding(getEncoding());
		IAdapter adapter = getAdapter(wfS);
		if (adapter == null) {
			appendErrorMessage("No adapter of type [" + getAdapterType() + "] for " + getName());
			endExecution();
			return wfS;
		}
		boolean ok = false;
		try {
			DataStream ds = adapter.readDataFromAdapter();
			lastDataStream = ds;
			if (ds != null && ds.getDataStreamSize() > 0) {
				wfS.putInboundDataStream(getId(), ds);
				wfS.addWfItemVar(getId(), "DATA_FOUND", "TRUE");
				wfS.addWfItemVar(getId(), "DATA_SIZE", "" + ds.getDataStreamSize());
				setRecordSize(ds.getDataStreamSize());
			} else {
				wfS.addWfItemVar(getId(), "DATA_FOUND", "FALSE");
				if (!STATUS_ERROR.equals(status)) setStatus(STATUS_SUCCESS_NO_DATA);
			}
			ok = !STATUS_ERROR.equals(status);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("MSG_RETRYING_") && wfS.getWorkflow() != null) {
				// the adapter asks to be tried again later: the workflow is queued and stops here
				appendStatusMessage(e.getMessage());
				setStatus(STATUS_QUEUED);
				wfS.setStopWorkflow(true);
				QOSManager.getInstance().queueRetry(wfS.getWorkflow(), wfS);
				endExecution();
				return wfS;
			}
			Log.error(wfS.getWorkflow() != null ? wfS.getWorkflow().getWfKey() : null, getClass(), getAdapterType() + " get data failed", e);
			appendErrorMessage(getAdapterType() + ": " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		} finally {
			if (!isKeptOpen()) {
				adapter.closeDataCollector(ok);
			}
		}
		if (ok && lastDataStream != null && lastDataStream.getDataStreamSize() > 0) {
			executeItemList(itemList, wfS);
		}
		endExecution();
		return wfS;
	}

	/** An adapter held for a synchronous response (or a commit action) stays open after reading. */
	private boolean isKeptOpen() {
		return sendSynchronousResponse || (wfSession != null && wfSession.getSyncAdapterMap().get(getId()) != null);
	}

	/**
	 * The adapter for this item in the given session: the one the session holds for the item
	 * (a listener hands over its adapter that way), else a new one of the item's adapter type. A
	 * Synchronous Response get data reads with the adapter of its send data (SYNC_SEND_DATA_ID),
	 * which holds the answer that send data received.
	 */
	public IAdapter getAdapter(WFSession wfS) {
		if (wfS != null) {
			Object held = wfS.getSyncAdapterMap().get(getId());
			if (held == null && syncSendDataId != null) held = wfS.getSyncAdapterMap().get(syncSendDataId);
			if (held instanceof IAdapter) {
				activeAdapter = (IAdapter) held;
				return activeAdapter;
			}
		}
		if (activeAdapter != null && (activeAdapter instanceof AdapterBase) && ((AdapterBase) activeAdapter).getWfSession() == wfS) {
			return activeAdapter;
		}
		IAdapter adapter = AdapterFactory.getAdapter(getAdapterType());
		if (adapter != null) {
			HashMap attrs = AdapterFactory.getMergedMap(adapterAttribMap);
			adapter.init(this, attrs, wfS);
			if (adapter instanceof AdapterBase) {
				((AdapterBase) adapter).setInboundFieldList(inboundFieldList);
				((AdapterBase) adapter).setOutboundFieldList(outboundFieldList);
			}
		}
		activeAdapter = adapter;
		return adapter;
	}

	/** The adapter used by the last run, if any. */
	public IAdapter getActiveAdapter() {
		return activeAdapter;
	}

	public DataStream getLastDataStream() {
		return lastDataStream;
	}

	public String getAdapterType() {
		Object t = adapterAttribMap != null ? adapterAttribMap.get("ADAPTER_TYPE") : null;
		return t != null ? String.valueOf(t) : null;
	}

	public boolean isServiceAdapter() {
		return AdapterFactory.isServiceAdapterType(getAdapterType());
	}

	public String getEncoding() {
		Object e = adapterAttribMap != null ? adapterAttribMap.get("ENCODING") : null;
		return e != null ? String.valueOf(e) : null;
	}

	public HashMap getAdapterAttribMap() {
		return adapterAttribMap;
	}

	public void setAdapterAttribMap(HashMap adapterAttribMap) {
		this.adapterAttribMap = adapterAttribMap != null ? adapterAttribMap : new HashMap();
	}

	public ArrayList getInboundFieldList() {
		return inboundFieldList;
	}

	public void setInboundFieldList(ArrayList inboundFieldList) {
		this.inboundFieldList = inboundFieldList;
	}

	public ArrayList getOutboundFieldList() {
		return outboundFieldList;
	}

	public void setOutboundFieldList(ArrayList outboundFieldList) {
		this.outboundFieldList = outboundFieldList;
	}

	public String getRunOnServer() {
		return runOnServer;
	}

	public void setRunOnServer(String runOnServer) {
		this.runOnServer = runOnServer;
	}

	/** The setting value behind a run-on label key: LBL_RUN_ON_PRIMARY gives PRIMARY. */
	public String getRunOnServerCore(String label) {
		if (label == null) return null;
		return label.startsWith("LBL_RUN_ON_") ? label.substring("LBL_RUN_ON_".length()) : label;
	}

	public boolean isSendSynchronousResponse() {
		return sendSynchronousResponse;
	}

	public void setSendSynchronousResponse(boolean sendSynchronousResponse) {
		this.sendSynchronousResponse = sendSynchronousResponse;
	}

	public String getSyncSendDataId() {
		return syncSendDataId;
	}

	public void setSyncSendDataId(String syncSendDataId) {
		this.syncSendDataId = syncSendDataId;
	}

	public String getSyncOutboundId() {
		return syncOutboundId;
	}

	public void setSyncOutboundId(String syncOutboundId) {
		this.syncOutboundId = syncOutboundId;
	}

	/** ,"result_data": [...] naming the file the last run read, for the debugger; "" when none. */
	public String getGetDataDebugResultsLocationJSON() {
		if (lastDataStream == null || lastDataStream.getFileAbsolutePath() == null) return "";
		String path = lastDataStream.getFileAbsolutePath().replace("\\", "/");
		return ",\"result_data\": [{\"result_msg\": \"\",\"data_type\": \""
				+ (lastDataStream.getDataType() != null ? lastDataStream.getDataType() : "")
				+ "\",\"delimiter\": \"\",\"result_location\": \"" + path.replace("\"", "\\\"") + "\"}]";
	}

	@Override
	public void setAttribs(HashMap attribMap) {
		super.setAttribs(attribMap);
		if (attribMap == null) return;
		if (attribMap.get("SEND_SYNC_RESPONSE") != null) sendSynchronousResponse = "TRUE".equalsIgnoreCase(String.valueOf(attribMap.get("SEND_SYNC_RESPONSE")));
		if (attribMap.get("SYNC_SEND_DATA_ID") != null) syncSendDataId = String.valueOf(attribMap.get("SYNC_SEND_DATA_ID"));
		if (attribMap.get("SYNC_OUTBOUND_ID") != null) syncOutboundId = String.valueOf(attribMap.get("SYNC_OUTBOUND_ID"));
		if (attribMap.get("RUN_ON_SERVER") != null) runOnServer = String.valueOf(attribMap.get("RUN_ON_SERVER"));
	}

	@Override
	public HashMap getTemplateAttribs() {
		HashMap attribMap = super.getTemplateAttribs();
		attribMap.put("SEND_SYNC_RESPONSE", sendSynchronousResponse ? "TRUE" : "FALSE");
		if (syncSendDataId != null) attribMap.put("SYNC_SEND_DATA_ID", syncSendDataId);
		if (syncOutboundId != null) attribMap.put("SYNC_OUTBOUND_ID", syncOutboundId);
		if (runOnServer != null) attribMap.put("RUN_ON_SERVER", runOnServer);
		return attribMap;
	}

	/** The item's own variables and those its adapter sets. */
	@Override
	public ArrayList getSessionVarNames(String idIn) {
		IAdapter adapter = AdapterFactory.getAdapter(getAdapterType());
		return addLocalizedNames(super.getSessionVarNames(idIn), adapter != null ? adapter.getInboundLocalizedSessionVars() : null);
	}

	@Override
	public void initWorkflowItemDefaultVars(StatusContainer sc) {
		if (sc == null) return;
		sc.getWfItemVariables().put("DATA_FOUND", "FALSE");
		sc.getWfItemVariables().put("DATA_SIZE", "0");
	}

	@Override
	public Object clone() {
		GetData copy = (GetData) super.clone();
		copy.adapterAttribMap = new HashMap(adapterAttribMap);
		copy.inboundFieldList = new ArrayList(inboundFieldList);
		copy.outboundFieldList = new ArrayList(outboundFieldList);
		copy.activeAdapter = null;
		copy.lastDataStream = null;
		return copy;
	}

	@Override
	public String getImagePath16() {
		return "workflow/getdata16.png";
	}
}
