package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.BridgeGateException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;

/**
 * An MSMQ COM object reached over DCOM (j-interop): its properties are read and set and its
 * methods called through the object's IDispatch interface.
 */
public class MSMQDispatch {

	private final String id;
	private final IJIDispatch dispatch;

	protected MSMQDispatch(String id, IJIDispatch dispatch) {
		this.id = id;
		this.dispatch = dispatch;
	}

	/** A name for log lines (host and queue). */
	public String getId() {
		return id;
	}

	public IJIDispatch getDispatch() {
		return dispatch;
	}

	public void put(String property, JIVariant value) throws BridgeGateException {
		try {
			dispatch.put(property, value);
		} catch (JIException e) {
			throw new BridgeGateException(property + ": " + e.getMessage(), e);
		}
	}

	public void put(String property, Object[] values) throws BridgeGateException {
		try {
			dispatch.put(property, values);
		} catch (JIException e) {
			throw new BridgeGateException(property + ": " + e.getMessage(), e);
		}
	}

	/** Calls a method of the object. */
	public JIVariant[] callProc(String method, Object[] args) throws JIException {
		return dispatch.callMethodA(method, args);
	}

	/**
	 * A property as a Java value: byte arrays (the body), strings, numbers and dates as they come;
	 * empty values as null.
	 */
	public Object getProperty(String property) throws BridgeGateException {
		try {
			return toJava(dispatch.get(property));
		} catch (JIException e) {
			throw new BridgeGateException(property + ": " + e.getMessage(), e);
		}
	}

	static Object toJava(JIVariant v) throws JIException {
		if (v == null || v.isNull()) return null;
		Object o = v.getObject();
		if (o instanceof JIVariant) return toJava((JIVariant) o);
		if (o instanceof JIString) return ((JIString) o).getString();
		if (o instanceof JIArray) {
			Object inst = ((JIArray) o).getArrayInstance();
			if (inst instanceof Byte[]) {
				Byte[] b = (Byte[]) inst;
				byte[] out = new byte[b.length];
				for (int i = 0; i < b.length; i++) out[i] = b[i] == null ? 0 : b[i];
				return out;
			}
			return inst;
		}
		return o;
	}
}
