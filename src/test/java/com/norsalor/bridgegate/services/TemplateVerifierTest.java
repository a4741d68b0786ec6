/*
 * Checks the template verifiers through three entry points: InboundTemplateVerifier.verify on a
 * parsed inbound template, the Workbench CommonAPI action get_unsaved_templates over a session's
 * unsaved edit, and OutboundAPIService.validateOutboundTemplate. Warnings are compared by their
 * full text. The two API tests write templates under the controller's account root and start the
 * P3Server, stopping it in finally.
 */
package com.norsalor.bridgegate.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.workbenchAPI.CommonAPI;
import com.norsalor.bridgegate.workbenchAPI.UserSession;
import com.norsalor.bridgegate.warnings.Warning;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** The Workbench's template check finds the faults of a bad inbound template. */
public class TemplateVerifierTest {

	@Test
	public void inboundTemplateWithoutDelimiterAndWithARepeatedMapNameIsReported() throws Exception {
		// Delimited data with a line delimiter but no field delimiter, and one HDR record whose
		// two fields share the map name ORDER_NO: one fault of each kind.
		String json = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"LINEDELIMITER\": \"CRLF\"},"
				+ " \"BODY\": {\"RECORD\": [{\"TYPE\": \"HDR\", \"CONDITION\": [{\"FIELDNUM\": \"1\", \"COMPARE\": \"EQ\", \"VALUE\": \"H\"}],"
				+ " \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\"}}, {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\"}}]}]}}}";
		InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
		itm.parseJSONTemplateString("acme/sales/inbound_templates/orders.json", true, json);

		List<Warning> warnings = InboundTemplateVerifier.verify(itm, "acme", "orders.json", "sales");

		List<String> texts = new ArrayList<String>();
		for (Warning w : warnings) texts.add(w.toString());
		// Exactly the two warnings are expected; their texts form the failure message.
		assertEquals(texts.toString(), 2, warnings.size());
		assertTrue(texts.toString(), texts.contains("Warning 1005: Inbound template orders.json reads delimited data but has no field delimiter."));
		assertTrue(texts.toString(), texts.contains("Warning 1003: Record HDR has more than one field with the map name ORDER_NO; the data keeps only one of them."));
	}

	/** get_unsaved_templates lists an edited outbound template whose inbound template is named alone, with its check's warnings. */
	@Test
	public void unsavedOutboundTemplateIsListedWithItsWarnings() throws Exception {
		P3Server.start();
		try {
			String out = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DEPENDENCIES\": \"orders_in\"}, \"BODY\": {\"DESCRIPTION\": \"BODY\","
					+ " \"LOOP\": \"SINGLE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"NAME\": \"no\", \"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}]}}}";
			File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/outbound_templates");
			dir.mkdirs();
			// The file on disk names the field "nr"; only the unsaved edit names it "no".
			Files.write(new File(dir, "orders_out.json").toPath(), out.replace("\"no\"", "\"nr\"").getBytes(StandardCharsets.UTF_8));
			final UserSession session = new UserSession("tester");
			session.saveUnsavedChanges("acme/sales/outbound_templates/orders_out.json", out);
			// The instance initializer sets the API's protected userSession to the session holding
			// the unsaved edit.
			CommonAPI api = new CommonAPI() {
				{
					userSession = session;
				}
			};
			HashMap<String, String> request = new HashMap<String, String>();
			request.put("action", "get_unsaved_templates");
			api.setRequest(request);
			String json = api.handleRequest();
			// The warning names field "no", so the check read the session's unsaved text, not the
			// saved file.
			assertTrue(json, json.contains("Warning 2001: Field no of loop BODY maps ORDER_NO of record HDR"));
		} finally {
			P3Server.stop();
		}
	}

	/** An outbound template writing the count of its body loop maps a record the check knows: no warning. */
	@Test
	public void outboundTemplateCountingItsLoopIsNotReported() throws Exception {
		P3Server.start();
		try {
			// The body writes its loop count: the field's record type is LOOP_COUNT and its map
			// name is the loop's type, ORDERS.
			String out = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DEPENDENCIES\": \"orders_in\"}, \"BODY\": {\"DESCRIPTION\": \"BODY\", \"TYPE\": \"ORDERS\","
					+ " \"LOOP_COUNT\": \"TRUE\", \"RECORD_DETAILS\": [{\"FIELD\": {\"NAME\": \"count\", \"MAPNAME\": \"ORDERS\", \"RECORD_TYPE\": \"LOOP_COUNT\"}}]}}}";
			File dir = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales/outbound_templates");
			dir.mkdirs();
			Files.write(new File(dir, "counts.json").toPath(), out.getBytes(StandardCharsets.UTF_8));
			com.norsalor.bridgegate.workbenchAPI.service.GenericServiceResponse r = com.norsalor.bridgegate.workbenchAPI.service.OutboundAPIService.getInstance()
					.validateOutboundTemplate("acme/sales/outbound_templates/counts.json", "sales", out, "acme", new UserSession("tester"));
			// A response printed as "[]" means no warnings; it is also the failure message.
			assertEquals(String.valueOf(r.getResponse()), "[]", String.valueOf(r.getResponse()));
		} finally {
			P3Server.stop();
		}
	}
}
