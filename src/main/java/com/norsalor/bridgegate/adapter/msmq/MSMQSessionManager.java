package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * The DCOM session with the Windows host running MSMQ: makes the MSMQ COM objects (by their
 * program id, such as MSMQ.MSMQMessage) on that host.
 */
public class MSMQSessionManager {

	private final String host;
	private final JISession session;

	public MSMQSessionManager(String host, String domain, String username, String password) {
		this.host = host;
		this.session = JISession.createSession(domain, username, password);
		this.session.useSessionSecurity(true);
	}

	public String getHost() {
		return host;
	}

	/** A new COM object of the program id on the host, through its IDispatch interface. */
	public IJIDispatch getIDispatch(String progId) throws BridgeGateException {
		try {
			JIComServer server = new JIComServer(JIProgId.valueOf(progId), host, session);
			IJIComObject unknown = server.createInstance();
			return (IJIDispatch) JIObjectFactory.narrowObject(unknown.queryInterface(IJIDispatch.IID));
		} catch (JIException | UnknownHostException e) {
			throw new BridgeGateException("MSMQ " + progId + " on " + host + ": " + e.getMessage(), e);
		}
	}

	/** Ends the DCOM session. */
	public void close() {
		try {
			JISession.destroySession(session);
		} catch (JIException e) {
			// the host is gone already
		}
	}
}
