/*
 * Gets an MSMQ transaction object from a transaction dispenser COM object made on the session's
 * host, and reaches it through IDispatch. Commit and abort then call the object's methods by name,
 * and any DCOM failure comes back as a BridgeGateException.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * An MSMQ transaction (from MSMQ.MSMQTransactionDispenser): messages read or sent in it are
 * taken or delivered only when it commits.
 */
public class MSMQTransaction extends MSMQDispatch {

	MSMQTransaction(String id, IJIDispatch dispatch) {
		super(id, dispatch);
	}

	/** Begins a new transaction on the session's host. */
	public static MSMQTransaction begin(String id, MSMQSessionManager sessionMgr) throws BridgeGateException {
		MSMQDispatch dispenser = new MSMQDispatch(id, sessionMgr.getIDispatch("MSMQ.MSMQTransactionDispenser"));
		try {
			// The first value BeginTransaction returns holds the new transaction's COM object. It
			// is narrowed to IDispatch so that Commit and Abort can be called by name.
			Object tx = dispenser.callProc("BeginTransaction", new Object[0])[0].getObject();
			return new MSMQTransaction(id, (IJIDispatch) org.jinterop.dcom.impls.JIObjectFactory.narrowObject(
					((org.jinterop.dcom.core.IJIComObject) tx).queryInterface(IJIDispatch.IID)));
		} catch (JIException e) {
			throw new BridgeGateException("MSMQ BeginTransaction: " + e.getMessage(), e);
		}
	}

	public void commit() throws BridgeGateException {
		try {
			callProc("Commit", new Object[0]);
		} catch (JIException e) {
			throw new BridgeGateException("MSMQ Commit: " + e.getMessage(), e);
		}
	}

	public void abort() throws BridgeGateException {
		try {
			callProc("Abort", new Object[0]);
		} catch (JIException e) {
			throw new BridgeGateException("MSMQ Abort: " + e.getMessage(), e);
		}
	}
}
