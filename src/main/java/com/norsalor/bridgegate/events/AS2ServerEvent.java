package com.norsalor.bridgegate.events;

import com.norsalor.as2.message.AS2MessageMDN;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event of the AS2 server (a message sent or received, an MDN sent or received, ...): its data
 * by name ("AS2ServerEvent-Key" names the message it belongs to, file names, partners) and, for
 * MDN events, the MDN.
 */
public class AS2ServerEvent extends BridgeGateEvent {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> data = new LinkedHashMap<String, Object>();
	private AS2MessageMDN mdn;

	public AS2ServerEvent(int type, String status, Date date) {
		super(type, status, date);
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public Map<String, Object> getDataMap() {
		return data;
	}

	public AS2MessageMDN getMdn() {
		return mdn;
	}

	public void setMdn(AS2MessageMDN mdn) {
		this.mdn = mdn;
	}

	@Override
	public String toString() {
		return super.toString() + data;
	}
}
