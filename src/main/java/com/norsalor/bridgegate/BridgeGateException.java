package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * The project's exception. It is unchecked: the adapters throw it from methods that declare
 * nothing, other code declares and catches it where it wants to. Its message may hold encoded
 * message keys ({@link LocalizedText#encodeKey(String)}); {@link #getMessage()} keeps them for the
 * receiver to expand in its own locale, {@link #getLocalizedMessage()} expands them in the default
 * locale.
 */
public class BridgeGateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BridgeGateException() {
		super();
	}

	public BridgeGateException(String message) {
		super(message);
	}

	public BridgeGateException(String message, Throwable cause) {
		super(message, cause);
	}

	public BridgeGateException(Throwable cause) {
		super(cause);
	}

	@Override
	public String getLocalizedMessage() {
		String message = getMessage();
		return message == null ? null : LocalizedText.expandCoreSubString(message);
	}
}
