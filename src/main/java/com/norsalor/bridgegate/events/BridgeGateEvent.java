package com.norsalor.bridgegate.events;

import java.io.Serializable;
import java.util.Date;

/**
 * Something that happened in the engine, published on a topic to the consumers in this server:
 * its type, a status text and when.
 */
public class BridgeGateEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int type;
	private final String status;
	private final Date date;

	public BridgeGateEvent(int type, String status, Date date) {
		this.type = type;
		this.status = status;
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + type + ", " + status + ", " + date + "]";
	}
}
