package com.norsalor.bridgegate.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.warnings.Warning;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Workbench's template check finds the faults of a bad inbound template. */
public class TemplateVerifierTest {

	@Test
	public void inboundTemplateWithoutDelimiterAndWithARepeatedMapNameIsReported() throws Exception {
		String json = "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"LINEDELIMITER\": \"CRLF\"},"
				+ " \"BODY\": {\"RECORD\": [{\"TYPE\": \"HDR\", \"CONDITION\": [{\"FIELDNUM\": \"1\", \"COMPARE\": \"EQ\", \"VALUE\": \"H\"}],"
				+ " \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\"}}, {\"FIELD\": {\"MAPNAME\": \"ORDER_NO\"}}]}]}}}";
		InboundTemplateMaintenance itm = new InboundTemplateMaintenance();
		itm.parseJSONTemplateString("acme/sales/inbound_templates/orders.json", true, json);

		List<Warning> warnings = InboundTemplateVerifier.verify(itm, "acme", "orders.json", "sales");

		List<String> texts = new ArrayList<String>();
		for (Warning w : warnings) texts.add(w.toString());
		assertEquals(texts.toString(), 2, warnings.size());
		assertTrue(texts.toString(), texts.contains("Warning 1005: Inbound template orders.json reads delimited data but has no field delimiter."));
		assertTrue(texts.toString(), texts.contains("Warning 1003: Record HDR has more than one field with the map name ORDER_NO; the data keeps only one of them."));
	}
}
