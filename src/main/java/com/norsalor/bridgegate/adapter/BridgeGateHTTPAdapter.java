package com.norsalor.bridgegate.adapter;

/**
 * The adapter of a workflow started by an HTTP request to the server: the listener hands the received data to it, and
 * a send data writing to it answers the caller.
 */
public class BridgeGateHTTPAdapter extends ServiceAdapterBase {

	private static final long serialVersionUID = 1L;

	public String getAdapterType() {
		return "BridgeGateHTTP";
	}
}
