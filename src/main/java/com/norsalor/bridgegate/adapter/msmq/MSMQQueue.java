package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * An open MSMQ queue: opened from MSMQ.MSMQQueueInfo by its format name for receiving or
 * sending; messages are received from it with a time-out.
 */
public class MSMQQueue extends MSMQDispatch {

	/** Access modes of MSMQQueueInfo.Open. */
	public static final int MQ_RECEIVE_ACCESS = 1;
	public static final int MQ_SEND_ACCESS = 2;
	public static final int MQ_DENY_NONE = 0;

	MSMQQueue(String id, IJIDispatch dispatch) {
		super(id, dispatch);
	}

	/** Opens the queue of the format name (such as DIRECT=TCP:host\private$\orders). */
	public static MSMQQueue open(String id, MSMQSessionManager sessionMgr, String formatName, int access) throws BridgeGateException {
		MSMQDispatch info = new MSMQDispatch(id, sessionMgr.getIDispatch("MSMQ.MSMQQueueInfo"));
		info.put("FormatName", new JIVariant(formatName));
		try {
			Object q = info.callProc("Open", new Object[] { Integer.valueOf(access), Integer.valueOf(MQ_DENY_NONE) })[0].getObject();
			return new MSMQQueue(id, (IJIDispatch) JIObjectFactory.narrowObject(((IJIComObject) q).queryInterface(IJIDispatch.IID)));
		} catch (JIException e) {
			throw new BridgeGateException("MSMQ open " + formatName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Receives the next message, in the transaction when given, waiting up to the time-out (ms);
	 * null when none arrived.
	 */
	public MSMQMessage receive(MSMQTransaction transaction, int timeoutMillis) throws BridgeGateException {
		try {
			Object tx = transaction != null ? transaction.getDispatch() : JIVariant.OPTIONAL_PARAM();
			JIVariant[] r = callProc("Receive", new Object[] { tx, Boolean.FALSE, Boolean.TRUE, Integer.valueOf(timeoutMillis) });
			Object m = r != null && r.length > 0 ? r[0].getObject() : null;
			if (!(m instanceof IJIComObject)) return null;
			return new MSMQMessage(getId(), (IJIDispatch) JIObjectFactory.narrowObject(((IJIComObject) m).queryInterface(IJIDispatch.IID)));
		} catch (JIException e) {
			throw new BridgeGateException("MSMQ receive: " + e.getMessage(), e);
		}
	}

	public void close() {
		try {
			callProc("Close", new Object[0]);
		} catch (JIException e) {
			// already closed
		}
	}
}
