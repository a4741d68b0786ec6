package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Base of the adapters of services: a listener (web service, HTTP, socket, queue) receives the
 * data and hands it to the adapter of the workflow's first get data, which gives it to the
 * workflow when read. A send data that writes to the same adapter type answers the caller
 * through the synchronous response pipe.
 */
public abstract class ServiceAdapterBase extends AdapterBase implements SynchronousResponseAdapter {

	private static final long serialVersionUID = 1L;

	private transient DataStream inboundDataStream = null;
	private transient OutputStream syncResponseOutPipe = null;
	private final HashMap<String, String> requestInfo = new HashMap<String, String>();

	/** The data the listener received, read once by the workflow. */
	public void setInboundDataStream(DataStream inboundDataStream) {
		this.inboundDataStream = inboundDataStream;
		setHasMoreData(false);
	}

	public DataStream getInboundDataStream() {
		return inboundDataStream;
	}

	/** Values describing the request (caller address, URL, ...); they become session variables. */
	public void putRequestInfo(String name, String value) {
		requestInfo.put(name, value);
	}

	public Map<String, String> getRequestInfo() {
		return requestInfo;
	}

	public DataStream readDataFromAdapter() throws Exception {
		DataStream ds = inboundDataStream;
		inboundDataStream = null;
		if (wfSession != null) {
			for (Map.Entry<String, String> e : requestInfo.entrySet()) {
				wfSession.addWfItemVar(wfItemId, e.getKey(), e.getValue());
			}
			wfSession.addWfItemVar(wfItemId, "DATA_SIZE", "" + (ds != null ? ds.getDataStreamSize() : 0));
		}
		return ds;
	}

	public void setSyncResponseOutPipe(OutputStream out) {
		this.syncResponseOutPipe = out;
	}

	public boolean hasSyncResponseOutPipe() {
		return syncResponseOutPipe != null;
	}

	/** Writes the data to the waiting caller. */
	public boolean writeDataToAdapter(DataStream dataStream) throws Exception {
		if (syncResponseOutPipe == null) {
			throw new IllegalStateException(getAdapterType() + ": no caller is waiting for a response");
		}
		try (InputStream in = dataStream.getAsInputStream()) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				syncResponseOutPipe.write(buf, 0, n);
			}
		}
		syncResponseOutPipe.flush();
		return true;
	}

	/** Ends the response, so the caller stops waiting. */
	public void closeDataCollector(boolean status) {
		closeResponsePipe();
	}

	private void closeResponsePipe() {
		if (syncResponseOutPipe != null) {
			try {
				syncResponseOutPipe.close();
			} catch (IOException e) {
				Log.debug(getClass(), "Closing the response pipe: " + e);
			}
			syncResponseOutPipe = null;
		}
	}

	public boolean commit() {
		return true;
	}

	public boolean rollback() {
		return true;
	}

	public boolean finalizeAction() {
		closeResponsePipe(); // the run is over: a caller still waiting gets the end of the answer
		return true;
	}

	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("CONNECTIONSTRING"));
	}

	public ArrayList getOutboundSpecificKeys() {
		return new ArrayList(Arrays.asList("SYNC_GET_DATA_ID"));
	}

	public ArrayList getInboundLocalizedSessionVars() {
		return new ArrayList(requestInfo.keySet());
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		return new ArrayList();
	}

	public HashMap getDefaultSessionVarValues() {
		return new HashMap();
	}

	public String getInboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getOutboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getInboundLocalizedSessionVar(String varName) {
		return varName;
	}

	public String getOutboundLocalizedSessionVar(String varName) {
		return varName;
	}
}
