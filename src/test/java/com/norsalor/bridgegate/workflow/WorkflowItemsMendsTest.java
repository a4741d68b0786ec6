package com.norsalor.bridgegate.workflow;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.ConditionalTemplate;
import com.norsalor.bridgegate.OutboundCondition;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Get data and send data items run in a workflow, as the workflow loader builds them. */
public class WorkflowItemsMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HashMap attrs(String... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private GetData fileGetData(String id, File dir) {
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", id, "NAME", "pick up " + id));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", dir.getPath(), "FILENAMEMASK", "*.csv"));
		return gd;
	}

	@Test
	public void getDataWithoutEncodingReadsInTheDefaultEncodingAfterAGetDataWithOne() throws Exception {
		File templates = new File(tmp.newFolder("accounts"), "acme/sales/templates");
		templates.mkdirs();
		for (String name : new String[] { "orders_in.json", "orders_out.json" }) {
			try (java.io.InputStream in = WorkflowItemsMendsTest.class.getResourceAsStream("/templates/p5/" + name)) {
				Files.copy(in, new File(templates, name).toPath());
			}
		}
		BridgeGateController.getInstance().setAccountRootDir(templates.getParentFile().getParentFile().getParent());
		File latin = tmp.newFolder("latin");
		Files.write(new File(latin, "old.csv").toPath(), "H,1000,OLD\r\n".getBytes(StandardCharsets.ISO_8859_1));
		GetData first = fileGetData("9", latin);
		first.getAdapterAttribMap().put("ENCODING", "ISO-8859-1");
		File in = tmp.newFolder("in");
		Files.write(new File(in, "orders.csv").toPath(), "H,1001,ACM\u00C9\r\n".getBytes(StandardCharsets.UTF_8));
		Translate tr = (Translate) WorkflowFactory.getWfItem(attrs("ACTION", "TRANSLATE", "ID", "3", "NAME", "map", "INBOUND_ID", "2"));
		tr.getCondTemplateList().add(new ConditionalTemplate("acme", attrs("TEMPLATE", "orders_in.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		((ConditionalTemplate) tr.getCondTemplateList().get(0)).getOutboundConditions().add(new OutboundCondition(attrs("OUTBOUND_ID", "5")));
		File out = tmp.newFolder("out");
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "4", "NAME", "out", "SOURCE_TYPE", "TRANSLATED_DATA", "OUTBOUND_ID", "5"));
		sd.setOutboundTemplate(new OutboundTemplate("acme", attrs("ID", "5", "TEMPLATE", "orders_out.json", "TEMPLATE_LOCATION", "acme/sales/templates")));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "orders.txt", "ENCODING", "UTF-8"));
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.addItemToList(first);
		wf.addItemToList(fileGetData("2", in));
		wf.addItemToList(tr);
		wf.addItemToList(sd);

		wf.execute(null);

		assertEquals("the UTF-8 data of get data 2 is not read as get data 9's ISO-8859-1", "1001|ACM\u00C9\n",
				new String(Files.readAllBytes(new File(out, "orders.txt").toPath()), StandardCharsets.UTF_8));
	}
}
