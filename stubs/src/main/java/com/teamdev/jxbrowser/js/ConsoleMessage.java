// Stand-in for the JxBrowser JavaScript API (commercial, not on Maven Central): a message a page wrote to its console.
package com.teamdev.jxbrowser.js;

public final class ConsoleMessage {

	public enum ConsoleMessageLevel { LEVEL_VERBOSE, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR }

	private final ConsoleMessageLevel level;
	private final String message;

	public ConsoleMessage(ConsoleMessageLevel level, String message) {
		this.level = level;
		this.message = message;
	}

	public ConsoleMessageLevel level() {
		return level;
	}

	public String message() {
		return message;
	}
}
