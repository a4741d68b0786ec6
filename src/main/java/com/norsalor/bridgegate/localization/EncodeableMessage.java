package com.norsalor.bridgegate.localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A message key with the values for the place holders of its text, to be encoded by
 * {@link LocalizedText#encodeMessage(EncodeableMessage)} and expanded later in the reader's
 * locale.
 */
public class EncodeableMessage {

	private final String key;
	private final List<String> arguments = new ArrayList<String>(2);

	public EncodeableMessage(String key) {
		this.key = key == null ? "" : key;
	}

	public void addArgument(Object argument) {
		arguments.add(String.valueOf(argument));
	}

	public String getKey() {
		return key;
	}

	public List<String> getArguments() {
		return Collections.unmodifiableList(arguments);
	}

	@Override
	public String toString() {
		return LocalizedText.encodeMessage(this);
	}
}
