// Plain stand-in for the outside AI chat service (no such service is reachable here): it answers every message itself.
package com.norsalor.bridgegate.ai;

/**
 * Answers a Workbench chat message. The real service hands the message to an outside AI chat
 * provider; this stand-in answers locally so the chat and its history work without one.
 */
public class AIChatService {

	public static String processChatMessage(String message) {
		if (message == null || message.trim().isEmpty())
			throw new IllegalArgumentException("empty chat message");
		return "No AI chat service is connected to this server. Your message was: " + message.trim();
	}
}
