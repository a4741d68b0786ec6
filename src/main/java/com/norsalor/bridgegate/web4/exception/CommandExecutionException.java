package com.norsalor.bridgegate.web4.exception;

/**
 * Thrown by the web console's services and controllers when a command
 * (a read, a store, a server action) could not be carried out. The message
 * is the localized text shown to the user.
 */
public class CommandExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandExecutionException(String message) {
		super(message);
	}

	public CommandExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
