package com.norsalor.bridgegate.gui.updater;

/**
 * Merges values into a message at placeholders.
 * 
 *      Usage: use [] alone where you need to inject a value, and it will
 *      replace at the first occurrence. When no placeholder is left, the
 *      value is appended.
 */
public class UpdaterDynamicText {

	String message;

	public UpdaterDynamicText(String message) {
		this.message = message;
	}

	/**
	 * Replaces only the first "[]"; with none left, m is appended. Example: "Copied [] of []" with
	 * "3" gives "Copied 3 of []".
	 */
	public void setNextPlaceHolder(String m) {
		if (message.contains("[]")) {
			final String part1 = message.substring(0, message.indexOf("[]"));
			final String part2 = message.substring(message.indexOf("[]") + 2);
			message = part1 + m + part2;
		} else
			message += m;
	}

	public String getText() {
		return message;
	}
}
