package com.norsalor.bridgegate.atomic;

/**
 * A transaction could not stage or commit its writes; nothing of it was applied.
 */
public class TransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
