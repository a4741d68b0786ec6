package com.norsalor.bridgegate.adapter;

/**
 * The adapter of a workflow started by a socket connection: the listener hands the received data to it, and
 * a send data writing to it answers the caller.
 */
public class BridgeGateSocketAdapter extends ServiceAdapterBase {

	private static final long serialVersionUID = 1L;

	public String getAdapterType() {
		return "BridgeGateSocket";
	}
}
