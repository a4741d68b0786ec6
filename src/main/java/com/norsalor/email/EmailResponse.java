package com.norsalor.email;

import java.io.Serializable;

/**
 * The outcome of talking to a mail server: whether it completed, the server's message and its
 * reply code (such as 200 or 500).
 */
public class EmailResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean positiveCompletion;
	private final String message;
	private final String code;

	/** No exchange yet: not completed, no message. */
	public EmailResponse() {
		this(false, "", "");
	}

	public EmailResponse(boolean positiveCompletion, String message, String code) {
		this.positiveCompletion = positiveCompletion;
		this.message = message;
		this.code = code;
	}

	public boolean isPositiveCompletion() {
		return positiveCompletion;
	}

	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return code + " " + message;
	}
}
