package com.norsalor.as2.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

/**
 * An AS2 message: its message id, its attributes (file names, partners, disposition, MIC ...) and
 * its MIME data.
 */
public class AS2Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private String messageID;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	/** MIME parts are not serializable; a persisted message keeps its attributes only. */
	private transient MimeBodyPart data;

	public String getMessageID() {
		return messageID;
	}

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public MimeBodyPart getData() {
		return data;
	}

	public void setData(MimeBodyPart data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + messageID + ", " + attributes + "]";
	}
}
