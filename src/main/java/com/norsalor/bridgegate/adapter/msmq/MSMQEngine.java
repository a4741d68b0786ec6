package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.util.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the messages of one MSMQ queue on a Windows host over DCOM, optionally in
 * transactions.
 */
public class MSMQEngine {

	private final String host;
	private final String queueName;
	private final boolean transactional;
	private final int receiveTimeoutMillis;
	private final MSMQSessionManager sessionMgr;
	private MSMQQueue receiveQueue = null;

	/**
	 * @param queueName the queue path on the host, such as private$\orders
	 */
	public MSMQEngine(String host, String domain, String username, String password, String queueName, boolean transactional, int receiveTimeoutMillis) {
		this.host = host;
		this.queueName = queueName;
		this.transactional = transactional;
		this.receiveTimeoutMillis = receiveTimeoutMillis;
		this.sessionMgr = new MSMQSessionManager(host, domain, username, password);
	}

	public String getHost() {
		return host;
	}

	public String getQueueName() {
		return queueName;
	}

	public boolean isTransactional() {
		return transactional;
	}

	public MSMQSessionManager getSessionManager() {
		return sessionMgr;
	}

	private String formatName() {
		return "DIRECT=TCP:" + host + "\\" + queueName;
	}

	public MSMQTransaction createTransaction() throws BridgeGateException {
		return MSMQTransaction.begin(host + "/" + queueName, sessionMgr);
	}

	/**
	 * The next message as BODY (bytes), LABEL, SENTTIME, ARRIVEDTIME and the other message
	 * properties; an empty map when none arrived within the time-out.
	 */
	public synchronized Map<String, Object> getMessage(MSMQTransaction transaction) throws BridgeGateException {
		if (receiveQueue == null) receiveQueue = MSMQQueue.open(host + "/" + queueName, sessionMgr, formatName(), MSMQQueue.MQ_RECEIVE_ACCESS);
		MSMQMessage msg = receiveQueue.receive(transaction, receiveTimeoutMillis);
		if (msg == null) return new HashMap<String, Object>();
		return new HashMap<String, Object>(msg.getProperties());
	}

	/** Sends a message with the body and properties, in the transaction when given. */
	public void sendMessage(String body, String encoding, Map<String, String> properties, MSMQTransaction transaction) throws Exception {
		MSMQQueue q = MSMQQueue.open(host + "/" + queueName, sessionMgr, formatName(), MSMQQueue.MQ_SEND_ACCESS);
		try {
			MSMQMessage msg = new MSMQMessage(host + "/" + queueName, sessionMgr);
			msg.setBody(body, encoding);
			if (properties != null) msg.setProperties(properties);
			msg.send(q, transaction);
		} finally {
			q.close();
		}
	}

	public void commit(MSMQTransaction transaction) throws BridgeGateException {
		if (transaction != null) transaction.commit();
	}

	public void rollback(MSMQTransaction transaction) throws BridgeGateException {
		if (transaction != null) transaction.abort();
	}

	/** Closes the queue and the DCOM session; the next read opens them again. */
	public synchronized void clean() {
		if (receiveQueue != null) {
			receiveQueue.close();
			receiveQueue = null;
		}
		try {
			sessionMgr.close();
		} catch (RuntimeException e) {
			Log.debug(getClass(), "Closing MSMQ session: " + e.getMessage());
		}
	}
}
