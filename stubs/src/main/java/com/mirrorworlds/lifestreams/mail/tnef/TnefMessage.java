// Stand-in for the JTnef TNEF message: the message and attachments read by Apache POI's HMEF.
package com.mirrorworlds.lifestreams.mail.tnef;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hmef.Attachment;
import org.apache.poi.hmef.HMEFMessage;

/**
 * A TNEF message: its subject, body and attachments.
 */
public class TnefMessage {

	private final HMEFMessage message;
	private final List<TnefAttachment> attachments = new ArrayList<TnefAttachment>();

	TnefMessage(HMEFMessage message) {
		this.message = message;
		for (Attachment a : message.getAttachments()) {
			attachments.add(new TnefAttachment(a));
		}
	}

	public String getSubject() {
		return message.getSubject();
	}

	public String getBody() {
		return message.getBody();
	}

	/** The number of attachments. */
	public int getCount() {
		return attachments.size();
	}

	public TnefAttachment getAttachmentAt(int index) {
		return attachments.get(index);
	}

	/** Writes the subject and the attachment count to standard output. */
	public void printInfo() {
		System.out.println("TNEF message: subject [" + getSubject() + "], " + getCount() + " attachment(s)");
	}
}
