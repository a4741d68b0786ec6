package com.norsalor.as2.message;

/**
 * The MDN (receipt) of an AS2 message; its message id is the id of the message it answers.
 */
public class AS2MessageMDN extends AS2Message {

	private static final long serialVersionUID = 1L;

	private final AS2Message message;

	public AS2MessageMDN(AS2Message message) {
		this.message = message;
	}

	/** The message the MDN answers. */
	public AS2Message getMessage() {
		return message;
	}
}
