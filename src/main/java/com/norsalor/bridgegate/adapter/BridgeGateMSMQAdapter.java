package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.adapter.msmq.MSMQTransaction;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The adapter of a workflow started by an MSMQ message: the queue listener hands the message
 * (and its properties) to it. The message read in a transaction is taken from the queue when the
 * adapter commits (at once unless AUTO_COMMIT is FALSE, then by a commit action). Written data
 * is sent as a message to the queue (HOST, DOMAIN, USERNAME, PASSWORD, QUEUE_NAME).
 */
public class BridgeGateMSMQAdapter extends ServiceAdapterBase {

	private static final long serialVersionUID = 1L;

	private transient MSMQEngine mqEng = null;
	private transient MSMQTransaction transaction = null;

	public String getAdapterType() {
		return "BridgeGateMSMQ";
	}

	public void setMqEng(MSMQEngine mqEng) {
		this.mqEng = mqEng;
	}

	public void setTransaction(MSMQTransaction transaction) {
		this.transaction = transaction;
	}

	public boolean isTransactional() {
		return transaction != null || (mqEng != null && mqEng.isTransactional());
	}

	/** True when the workflow commits the message itself (AUTO_COMMIT is FALSE). */
	public boolean notAutoCommit() {
		Object v = attributeMap.get("AUTO_COMMIT");
		return v != null && "FALSE".equalsIgnoreCase(String.valueOf(v));
	}

	private MSMQEngine engine() {
		if (mqEng == null) {
			mqEng = new MSMQEngine(attr("HOST"), attr("DOMAIN"), attr("USERNAME"), attr("PASSWORD"), attr("QUEUE_NAME"),
					"TRUE".equalsIgnoreCase(attr("TRANSACTIONAL")), 1000);
		}
		return mqEng;
	}

	private String attr(String key) {
		Object v = attributeMap.get(key);
		return v == null ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/** Answers a waiting caller, else sends the data as a message to the queue. */
	@Override
	public boolean writeDataToAdapter(DataStream dataStream) throws Exception {
		if (hasSyncResponseOutPipe()) return super.writeDataToAdapter(dataStream);
		String enc = attr("ENCODING") != null ? attr("ENCODING") : "UTF-8";
		Map<String, String> props = new HashMap<String, String>();
		for (Object k : attributeMap.keySet()) {
			Object v = attributeMap.get(k);
			if (v instanceof String) props.put(String.valueOf(k), (String) v);
		}
		engine().sendMessage(dataStream.getAsString(enc), enc, props, transaction);
		return true;
	}

	@Override
	public void closeDataCollector(boolean status) {
		super.closeDataCollector(status);
		if (transaction != null && !notAutoCommit()) {
			if (status) commit(); else rollback();
		}
	}

	@Override
	public boolean commit() {
		try {
			if (transaction != null) engine().commit(transaction);
			transaction = null;
			return true;
		} catch (BridgeGateException e) {
			Log.error(getWfKey(), getClass(), "MSMQ commit failed", e);
			return false;
		}
	}

	@Override
	public boolean rollback() {
		try {
			if (transaction != null) engine().rollback(transaction);
			transaction = null;
			return true;
		} catch (BridgeGateException e) {
			Log.error(getWfKey(), getClass(), "MSMQ rollback failed", e);
			return false;
		}
	}

	@Override
	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("HOST", "DOMAIN", "USERNAME", "PASSWORD", "QUEUE_NAME", "TRANSACTIONAL", "AUTO_COMMIT"));
	}

	@Override
	public ArrayList getOutboundSpecificKeys() {
		return getInboundSpecificKeys();
	}
}
