package com.norsalor.bridgegate.clustering.as2;

import com.norsalor.bridgegate.events.AS2ServerEvent;

import java.io.Serializable;

/**
 * One AS2 message of the AS2 statistics page's message list: its message id and the AS2 server's
 * event of it, whose data "AS2Message" holds the message details as "name=value" lines separated
 * by "&lt;br&gt;" (AS2_SENDER_ID, AS2_RECEIVER_ID, file name ...).
 */
public class AS2MessageStats implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String messageId;
	private final AS2ServerEvent event;

	public AS2MessageStats(String messageId, AS2ServerEvent event) {
		this.messageId = messageId;
		this.event = event;
	}

	public String getMessageId() {
		return messageId;
	}

	public AS2ServerEvent getEvent() {
		return event;
	}
}
