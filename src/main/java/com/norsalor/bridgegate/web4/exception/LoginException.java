package com.norsalor.bridgegate.web4.exception;

/**
 * Thrown when a login can not be carried out (the user store can not be
 * reached, the authentication service fails). The message is the localized
 * text shown to the user.
 */
public class LoginException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoginException(String message) {
		super(message);
	}

	public LoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
