package com.norsalor.bridgegate.web4.exception;

import java.util.ArrayList;
import java.util.List;

import com.norsalor.bridgegate.web4.handler.MsgCollector;

/**
 * Thrown when the values a user entered (or the request carried) are not
 * acceptable. The message is the localized text shown to the user.
 */
public class UserInputValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The collected messages (<code>MsgCollector.CollectorBean</code>), if made from a list. */
	private final List errors;

	public UserInputValidationException(String message) {
		super(message);
		this.errors = new ArrayList();
	}

	/**
	 * @param errors the <code>MsgCollector.CollectorBean</code>s of the failed checks; the
	 *               message is their user texts, one a line
	 */
	public UserInputValidationException(List errors) {
		super(MsgCollector.joinUserMessages(errors));
		this.errors = (errors == null) ? new ArrayList() : errors;
	}

	public UserInputValidationException(String message, Throwable cause) {
		super(message, cause);
		this.errors = new ArrayList();
	}

	public List getErrors() {
		return errors;
	}
}
