package com.norsalor.bridgegate.localization;

/**
 * A localized text with place holders "[]" that are filled in order: each
 * {@link #setNextPlaceHolder(Object)} replaces the first place holder left; when none is left the
 * value is appended.
 */
public class DynamicText {

	private static final String PLACE_HOLDER = "[]";

	private String message;

	public DynamicText(String message) {
		this.message = message == null ? "" : message;
	}

	/** The text with the given values filled in, in order. */
	public DynamicText(String message, String... values) {
		this(message);
		if (values != null) {
			for (String value : values)
				setNextPlaceHolder(value);
		}
	}

	public void setNextPlaceHolder(Object value) {
		String m = String.valueOf(value);
		int i = message.indexOf(PLACE_HOLDER);
		if (i >= 0)
			message = message.substring(0, i) + m + message.substring(i + PLACE_HOLDER.length());
		else
			message = message + m;
	}

	public String getText() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
