package com.norsalor.bridgegate.warnings;

import com.norsalor.bridgegate.localization.DynamicText;

/**
 * A problem a verifier found in a workflow, template or schedule: a number, a severity, the
 * workflow (or template) and group it was found in, and a text whose [] place holders are filled
 * with {@link #setNextPlaceHolder(String)} in order.
 */
public class Warning {

	private final int code;
	private final int severity;
	private final String name;
	private final String groupName;
	private final DynamicText text;

	public Warning(int code, int severity, String name, String groupName, String message) {
		this.code = code;
		this.severity = severity;
		this.name = name;
		this.groupName = groupName;
		this.text = new DynamicText(message);
	}

	public void setNextPlaceHolder(String value) {
		text.setNextPlaceHolder(value);
	}

	public int getCode() {
		return code;
	}

	public int getSeverity() {
		return severity;
	}

	/** The workflow, template or schedule the warning is about. */
	public String getName() {
		return name;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getMessage() {
		return text.getText();
	}

	/** "Warning <number>: <text>", as the verifiers' callers list them. */
	@Override
	public String toString() {
		return "Warning " + code + ": " + getMessage();
	}
}
