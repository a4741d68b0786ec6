package com.norsalor.bridgegate.exceptions;

/**
 * A failure to talk to the other servers of the cluster. Unchecked: the cluster calls are made
 * from many places that only log it and go on with the local state.
 */
public class BridgeGateClusterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BridgeGateClusterException(String message) {
		super(message);
	}

	public BridgeGateClusterException(String message, Throwable cause) {
		super(message, cause);
	}

	public BridgeGateClusterException(Throwable cause) {
		super(cause);
	}
}
