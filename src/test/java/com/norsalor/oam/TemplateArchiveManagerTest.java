package com.norsalor.oam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.P3Server;

import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.Test;

/** A saved template is archived in the revision history, listed, and an XML revision comes back as JSON. */
public class TemplateArchiveManagerTest {

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void archivedXmlScheduleIsListedAndComesBackAsJson() throws Exception {
		P3Server.start();
		TemplateArchiveManager tam = TemplateArchiveManager.getInstance();
		String path = "acme/sales/schedules/nightly.xml";
		// Arguments after the XML: user "tester", revision "3", "0" and the comment "nightly run".
		tam.archiveTemplate(path, "<SCHEDULE_DEFINITION VERSION=\"1\"><SCHEDULE NAME=\"nightly\" INTERVAL_UNIT=\"DAY\" INTERVAL_QTY=\"1\" RUN_TIME=\"22:30\"/>"
				+ "</SCHEDULE_DEFINITION>", "tester", "3", "0", "nightly run");

		String history = tam.getRevisionHistoryForFile(path);
		assertTrue(history, history.startsWith("tester\u001f"));
		assertTrue(history, history.endsWith("\u001f3\u001fnightly run\u001f0\u001e"));

		Template t = tam.retrieveFileByRevisionId(path, "3");
		// All whitespace is stripped, so the checks hold whatever layout the JSON has.
		String json = t.getData().replaceAll("\\s", "");
		assertTrue(json, json.startsWith("{") && json.contains("\"LAST_MODIFIED_USER\":\"tester\"") && json.contains("\"INTERVAL_UNIT\":\"DAY\""));
		// A revision id that was never archived returns null.
		assertEquals(null, tam.retrieveFileByRevisionId(path, "4"));
	}

	/** The Workbench revision history dialog asks for a template by its name without the ending ("_RRH"). */
	@Test
	public void revisionsAreListedUnderTheNameWithoutItsEnding() throws Exception {
		P3Server.start();
		TemplateArchiveManager tam = TemplateArchiveManager.getInstance();
		tam.archiveTemplate("acme/sales/inbound_templates/orders.json", "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {}}}", "tester", "2", "0", "new customer");

		String history = tam.getRevisionHistoryForFile("acme/sales/inbound_templates/orders");
		assertTrue(history, history.startsWith("tester\u001f") && history.endsWith("\u001f2\u001fnew customer\u001f0\u001e"));
	}

	/** A template whose revision preference is missing takes the id of its latest server revision. */
	@Test
	public void missingRevisionPreferenceIsTakenFromTheLatestRevision() throws Exception {
		P3Server.start();
		TemplateArchiveManager tam = TemplateArchiveManager.getInstance();
		tam.archiveTemplate("acme/sales/invoices.xml", "<WORKFLOW_DEFINITION LAST_MODIFIED_USER=\"x\"/>", "tester", "5", "0", "");
		// nanoTime makes the node name unique per run; the node is removed in finally so nothing
		// stays in the user's preferences.
		Preferences pref = Preferences.userRoot().node("bridgegate_p3_test_" + System.nanoTime());
		try {
			tam.updateLatestRevisionHistoryForFile("acme/sales/invoices.xml", pref);
			// The default "0" is returned only if the update left REVISION_ID unset.
			assertEquals("5", pref.get("REVISION_ID", "0"));
		} finally {
			pref.removeNode();
		}
	}
}
