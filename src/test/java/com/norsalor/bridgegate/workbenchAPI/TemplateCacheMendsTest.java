package com.norsalor.bridgegate.workbenchAPI;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

/** A template saved to the server through the Workbench API is the one the next run uses. */
public class TemplateCacheMendsTest {

	/** An outbound template writing ORDER_NO and the given fields of each HDR record. */
	public static String outbound(String fields) {
		return "{\"TEMPLATE\": {\"TEMPLATE_HEADER\": {\"FILETYPE\": \"DELIMITED\", \"DELIMITER\": \"%7C\", \"LINEDELIMITER\": \"LF\"}, \"BODY\": {\"DESCRIPTION\": \"BODY\", \"RECORD_DETAILS\": ["
				+ "{\"RECORD\": {\"DESCRIPTION\": \"ORDER\", \"TYPE\": \"HDR\", \"RECORD_DETAILS\": [{\"FIELD\": {\"MAPNAME\": \"ORDER_NO\", \"RECORD_TYPE\": \"HDR\"}}" + fields + "]}}]}}}";
	}

	/** Runs get data, translate (p5 orders_in) and send data (orders_out) of group sales on the data; the output. */
	public static String run(File work) throws Exception {
		File in = new File(work, "in"), out = new File(work, "out");
		in.mkdirs();
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACM\r\n".getBytes(StandardCharsets.UTF_8));
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.csv"));
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		ConditionalTemplate ct = new ConditionalTemplate("acme", attrs("TEMPLATE", "orders_in.json", "TEMPLATE_LOCATION", "acme/sales/inbound_templates"));
		ct.getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		tr.getCondTemplateList().add(ct);
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out", "SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/outbound_templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders.txt", "ENCODING", "UTF-8"));
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		for (WorkflowItem item : new WorkflowItem[] { gd, tr, sd }) wf.addItemToList(item);
		wf.execute(null);
		byte[] written = Files.readAllBytes(new File(out, "orders.txt").toPath());
		new File(out, "orders.txt").delete();
		return new String(written, StandardCharsets.UTF_8);
	}

	/** A server (P2) whose group acme/sales has the p5 inbound template orders_in and the outbound template orders_out writing ORDER_NO. */
	public static void startServerWithTemplates() throws Exception {
		com.norsalor.bridgegate.P2Server.start();
		com.norsalor.bridgegate.db.SchemaMigratorUtil.applySchema();
		File group = new File(BridgeGateController.getInstance().getAccountRootDir(), "acme/sales");
		new File(group, "inbound_templates").mkdirs();
		new File(group, "outbound_templates").mkdirs();
		Files.copy(TemplateCacheMendsTest.class.getResourceAsStream("/templates/p5/orders_in.json"), new File(group, "inbound_templates/orders_in.json").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File(group, "outbound_templates/orders_out.json").toPath(), outbound("").getBytes(StandardCharsets.UTF_8));
		// as a server started with these files (another test may have run orders_out before)
		com.norsalor.bridgegate.OutputTemplateJSONParser.resetCache();
	}

	@Test
	public void outboundTemplateSavedToTheServerIsTheOneTheNextRunUses() throws Exception {
		startServerWithTemplates();
		File work = Files.createTempDirectory("bg_tcache").toFile();
		assertEquals("1001\n", run(work));

		// the Workbench saves the outbound template with a field added straight to the server (save_outbound_template, save_to_server)
		HashMap<String, String> req = new HashMap<String, String>();
		req.put("save_to_server", "true");
		String answer = new CommonAPI().saveTemplate("acme/sales/outbound_templates", "orders_out", "admin", "sales", "save_outbound_template", req, new UserSession("admin"),
				outbound(", {\"FIELD\": {\"MAPNAME\": \"CUSTOMER\", \"RECORD_TYPE\": \"HDR\"}}"));
		assertEquals(answer, "1001|ACM\n", run(work));
	}
}
