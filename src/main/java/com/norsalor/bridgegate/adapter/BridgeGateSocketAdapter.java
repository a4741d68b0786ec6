package com.norsalor.bridgegate.adapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The adapter of a workflow started by a socket connection: the listener hands the received data to it, and
 * a send data writing to it answers the caller.
 */
public class BridgeGateSocketAdapter extends ServiceAdapterBase {

	private static final long serialVersionUID = 1L;

	public String getAdapterType() {
		return "BridgeGateSocket";
	}

	/** The listener's settings, its own or of its predefined connection (see ServerSocketManager). */
	@Override
	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(Arrays.asList("PORT", "BIND_ADDRESS", "PROTOCOL"));
	}
}
