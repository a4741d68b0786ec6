package com.norsalor.bridgegate.services.auth;

/**
 * An authentication service could not be asked (its cause says why) or refused the credentials.
 */
public class AuthProviderException extends Exception {
	private static final long serialVersionUID = 1L;

	public AuthProviderException(String message) {
		super(message);
	}

	public AuthProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
