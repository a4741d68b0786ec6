package com.norsalor.bridgegate.atomic;

/**
 * A commit failed part way and the files written before the failure could not be put back: some
 * of the transaction's files are new, others old.
 */
public class InconsistentStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public InconsistentStateException(String message) {
		super(message);
	}

	public InconsistentStateException(String message, Throwable cause) {
		super(message, cause);
	}
}
