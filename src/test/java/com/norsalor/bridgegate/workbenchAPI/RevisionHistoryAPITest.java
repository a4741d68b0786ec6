/*
 * Two template versions that differ in a single body value are archived, then read back in two
 * ways. Server revisions are listed and diffed through ApiCall with the server revision-history
 * actions. Local revisions are numbered and stored in a LocalRevisionHistory for one user. Both
 * diff checks cut the generated HTML between "const patchData = " and "let currentDiff", so only
 * the embedded patch is inspected. The P3 server is started in each test and stopped once after
 * the class.
 */
package com.norsalor.bridgegate.workbenchAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.templateHistory.LocalRevisionHistory;
import com.norsalor.bridgegate.util.HtmlDiffGenerator;
import com.norsalor.bridgegate.util.TemplateRevisionUtil;
import com.norsalor.oam.Template;
import com.norsalor.oam.TemplateArchiveManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * A template's revisions are kept and compared: on the server (archived as a save does, listed and
 * diffed through the Workbench API) and in the user's local HSQLDB revision history.
 */
public class RevisionHistoryAPITest {
	/**
	 * V1 and V2 differ only in CUSTOMER (ACME and BETA), so a correct patch must contain both
	 * values.
	 */
	private static final String V1 = "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"DELIMITED\"},\"BODY\":{\"CUSTOMER\":\"ACME\"}}}";
	private static final String V2 = "{\"TEMPLATE\":{\"TEMPLATE_HEADER\":{\"FILETYPE\":\"DELIMITED\"},\"BODY\":{\"CUSTOMER\":\"BETA\"}}}";

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void savedRevisionsAreListedAndComparedThroughTheApi() throws Exception {
		P3Server.start();
		String path = "acme/sales/inbound_templates/orders.json";
		// The caller supplies revision ids "1" and "2", and each one is stored with its user and
		// comment.
		TemplateArchiveManager.getInstance().archiveTemplate(path, V1, "tester", "1", "0", "first");
		TemplateArchiveManager.getInstance().archiveTemplate(path, V2, "tester", "2", "0", "customer renamed");

		// The listing path has no ".json", unlike the archive path. The list is newest first, so
		// revision 2 with its comment is at index 0.
		JSONArray revisions = new JSONObject(ApiCall.send("tester", null, "action", "get_server_revision_history", "path", "acme/sales/inbound_templates/orders")).getJSONArray("data");
		assertEquals(2, revisions.length());
		assertEquals("2", revisions.getJSONObject(0).getString("revisionId"));
		assertEquals("customer renamed", revisions.getJSONObject(0).getString("comment"));

		String html = ApiCall.send("tester", null, "action", "get_server_revision_diff", "path", path, "rev_id1", "1", "rev_id2", "2");
		assertTrue(html, html.contains("Server Rev ID 1 Update by: tester") && html.contains("Server Rev ID 2 Update by: tester"));
		// If either marker is missing, indexOf returns -1 and substring throws, so a page without
		// an embedded patch fails the test.
		String patch = html.substring(html.indexOf("const patchData = "), html.indexOf("let currentDiff"));
		assertTrue(patch, patch.contains("ACME") && patch.contains("BETA") && patch.contains("CHANGE"));

		// the revision a client takes back is the one its template folder then reports
		File file = new File(BridgeGateController.getInstance().getAccountRootDir(), path);
		// Writes revision 2's data into the account folder, as a client that takes that revision
		// back would. loadRevisionIds keys each path with a "/bridgegate/" prefix.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), TemplateArchiveManager.getInstance().retrieveFileByRevisionId(path, "2").getData().getBytes(StandardCharsets.UTF_8));
		assertEquals("2", TemplateRevisionUtil.loadRevisionIds().get("/bridgegate/" + path));
	}

	@Test
	public void localRevisionsAreNumberedListedAndCompared() throws Exception {
		P3Server.start();
		LocalRevisionHistory lrv = new LocalRevisionHistory("Tester");
		String path = "/acme/sales/inbound_templates/Orders.json";
		for (String data : new String[] { V1, V2 }) {
			// For the same path and server revision "3", the next local id is 1 for V1 and 2 for
			// V2, because each template is added before the next id is asked for.
			String local = String.valueOf(lrv.getNextTemplateLocalRevisionId(path, "3"));
			lrv.addRevisionHistory(new Template(path, data, "tester", "3", local, 0, "[Enter your comment here]"));
		}
		// The lookup uses backslashes, lower case and no extension, and still finds both revisions
		// stored under the mixed-case ".json" path. The newest, id 2, comes first.
		assertEquals(2, lrv.getRevisionHistory("acme\\sales\\inbound_templates\\orders").size());
		assertEquals("2", lrv.getRevisionHistory(path).get(0).getLocalRevisionId());
		// After two adds, the current local revision for server revision "3" is 2.
		assertEquals(2, lrv.getCurrentTemplateLocalRevisionId(path, "3", null));

		String html = HtmlDiffGenerator.generateHtmlDiff(lrv.getTemplateByLocalRevisionId(path, "3", "1").getData(),
				lrv.getTemplateByLocalRevisionId(path, "3", "2").getData(), true);
		String patch = html.substring(html.indexOf("const patchData = "), html.indexOf("let currentDiff"));
		assertTrue(patch, patch.contains("ACME") && patch.contains("BETA"));
	}
}
