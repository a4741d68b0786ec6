/*
 * Asks the Workbench for an automatic mapping and checks the change it keeps for the user. It lays
 * an inbound template copied from the test resources and a handwritten outbound template under
 * acme/sales, then sends get_ai_automapping for user mapper. The answer arrives later as an
 * unsaved change in that user's session, so the test polls for it. It then reads the one outbound
 * field and expects the map name ORDER_NO and the record type HDR.
 */
package com.norsalor.bridgegate.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.workbenchAPI.UserSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The Workbench's automatic mapping (get_ai_automapping) maps an outbound field to the inbound
 * field of the same name, with the inbound record it belongs to, so the translation finds its data.
 */
public class AutoMappingTest {

	/**
	 * The test starts the server itself; this stops it once after the class.
	 */
	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void mappedFieldGetsTheRecordOfItsInboundField() throws Exception {
		P3Server.start();
		File group = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales");
		// Both folders are created first, because Files.copy and Files.write fail when the parent
		// folder is missing.
		new File(group, "inbound_templates").mkdirs();
		new File(group, "outbound_templates").mkdirs();
		// Without REPLACE_EXISTING, Files.copy throws if the target already exists, so the account
		// root must not hold this file from an earlier run.
		Files.copy(Paths.get("src/test/resources/templates/p5/orders_in.json"), new File(group, "inbound_templates/orders_in.json").toPath());
		// One record of type HDR with one field named "Order No"; this field is what the mapping
		// must fill in.
		Files.write(new File(group, "outbound_templates/orders_ai.json").toPath(), ("{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\"},"
				+ " \"BODY\": {\"RECORD_DETAILS\": [{\"RECORD\": {\"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"NAME\": \"Order No\"}}]}}]}}}")
				.getBytes(StandardCharsets.UTF_8));
		com.norsalor.bridgegate.workbenchAPI.ApiCall.send("mapper", null, "action", "get_ai_automapping", "account", "acme", "user", "mapper",
				"wfgroupname_in", "sales", "wfgroupname_out", "sales", "inbound", "orders_in.json", "outbound", "orders_ai.json");
		String mapped = null;
		// Stops at the first non-null answer, or after 100 tries of 100 ms each, about 10 seconds.
		for (int i = 0; i < 100 && mapped == null; i++) {
			Thread.sleep(100);
			// The key is the account, group, folder and file name of the outbound template.
			mapped = UserSession.getUserSession("mapper").getUnsavedChanges("acme/sales/outbound_templates/orders_ai.json");
		}
		assertNotNull("the mapping is kept as the template's unsaved change", mapped);
		// Walks TEMPLATE, BODY, the first RECORD_DETAILS entry, RECORD, and its first
		// RECORD_DETAILS entry to FIELD, the same shape that was written above.
		JSONObject field = new JSONObject(mapped).getJSONObject("TEMPLATE").getJSONObject("BODY").getJSONArray("RECORD_DETAILS").getJSONObject(0)
				.getJSONObject("RECORD").getJSONArray("RECORD_DETAILS").getJSONObject(0).getJSONObject("FIELD");
		assertEquals("ORDER_NO", field.getString("MAPNAME"));
		// optString gives an empty string when the key is missing, so a missing record type fails
		// here with the field's JSON as the message.
		assertEquals(field.toString(), "HDR", field.optString("RECORD_TYPE"));
	}
}
