/*
 * One test drives the Workbench API's AI chat actions through ApiCall as user "chatter" of account
 * "acme", in this order: clear, send, list, save, list, clear. The call helper puts action,
 * account and user in front of every request. The history counts only hold because the history is
 * cleared at the start.
 */
package com.norsalor.bridgegate.workbenchAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.P3Server;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

/** Parts of the first commit that nothing reached, now joined where their siblings are. */
public class UnreferencedPartsMendsTest {

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	private static String call(String action, String... params) {
		// ArrayUtils.addAll joins the fixed pairs with the caller's pairs. ApiCall.send reads
		// parameters two at a time, so params must come as name and value pairs.
		return ApiCall.send("chatter", null, org.apache.commons.lang3.ArrayUtils.addAll(new String[] { "action", action, "account", "acme", "user", "chatter" }, params));
	}

	/** The Workbench API's AI chat actions (ApiAction, routed to AI_API) answer through AIChatAPIService, keep the history and clear it. */
	@Test
	public void aiChatMessageIsAnsweredAndKeptInTheHistory() throws Exception {
		P3Server.start();
		// Clearing first empties any history left by earlier runs, so the counts of 1 and then 2
		// messages hold.
		call("clear_ai_chat_history");
		JSONObject sent = new JSONObject(call("send_ai_chat_message", "message", "map my orders"));
		assertEquals(sent.toString(), "SUCCESS", sent.getString("current_state"));
		assertEquals("map my orders", sent.getJSONObject("data").getString("userMessage"));
		JSONArray history = new JSONObject(call("get_ai_chat_history", "limit", "5")).getJSONObject("data").getJSONArray("messages");
		assertEquals(1, history.length());
		assertEquals("map my orders", history.getJSONObject(0).getString("userMessage"));
		assertTrue(history.getJSONObject(0).getString("aiResponse").length() > 0);
		// Saving stores a message and answer pair as given, with no AI call, so the history grows
		// to two entries.
		call("save_ai_chat_message", "user_message", "and the invoices", "ai_response", "mapped");
		assertEquals(2, new JSONObject(call("get_ai_chat_history")).getJSONObject("data").getJSONArray("messages").length());
		call("clear_ai_chat_history");
		assertEquals(0, new JSONObject(call("get_ai_chat_history")).getJSONObject("data").getJSONArray("messages").length());
	}
}
