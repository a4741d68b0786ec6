package com.norsalor.bridgegate.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.ErrorCondition;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A workflow's error handlers, saved in JSON as the Workbench saves them, read back and run. */
public class ErrorHandlerMendsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static HashMap attrs(String... kv) {
		HashMap m = new HashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Workflow savedAndRead(Workflow wf) throws Exception {
		String json = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, IWorkflowStatus.STATUS_NOT_EXECUTED, null);
		Workflow read = new WorkFlowTemplateMaintenance().readTemplateString(wf.getWfGroup(), "orders", json);
		wf.getWfGroup().addWorkflow(read);
		return read;
	}

	private static OutboundTemplate errorTemplate(File out) {
		OutboundTemplate ot = new OutboundTemplate(attrs("ID", "9", "NAME", "alert", "ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(),
				"FILENAME", "alert.txt", "TEMPLATE_LOCATION", "acme/sales/outbound_templates", "TEMPLATE", "alert.xml"));
		ot.getInboundFieldList().add(new Field(attrs("MAPNAME", "ORDER_ID", "ARGTYPE", "IN")));
		ot.getOutboundFieldList().add(new Field(attrs("MAPNAME", "FILENAME", "ARGTYPE", "OUT")));
		return ot;
	}

	@Test
	public void errorHandlerNamedByAFailingItemsErrorConditionRunsItsItemsAfterTheWorkflowIsSavedAndRead() throws Exception {
		File out = tmp.newFolder("errors");
		ErrorHandler eh = (ErrorHandler) WorkflowFactory.getWfItem(attrs("ACTION", "ERROR_HANDLER", "ID", "4", "NAME", "on error"));
		SendData report = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "5", "NAME", "report", "OUTBOUND_ID", "6",
				"SOURCE_TYPE", "SESSION_DATA", "SOURCE_WF_ITEM_NAME", "on error", "SOURCE_MAP_NAME", "ERROR_MESSAGES"));
		report.setOutboundTemplate(new OutboundTemplate(attrs("ID", "6", "ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "error.txt")));
		eh.addItemToList(report);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", new File(tmp.getRoot(), "missing").getPath(), "FILENAMEMASK", "*"));
		ErrorCondition ec = new ErrorCondition(attrs("ERROR_HANDLER_ID", "4", "ERROR_HANDLER_NAME", "on error"));
		ec.getConditionList().add(new Condition(attrs("MAPNAME", "pick up.DATA_FOUND", "COMPARE", "EQ", "VALUE", "FALSE")));
		gd.getErrorConditions().add(ec);
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// the handler stands before the item, so only the item's error condition can run it
		wf.addItemToList(eh);
		wf.addItemToList(gd);
		wf.getErrorHandlerMap().put("9", errorTemplate(out));

		savedAndRead(wf).execute(null);

		String reported = new String(Files.readAllBytes(new File(out, "error.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(reported.contains("Folder not found"));
	}

	@Test
	public void errorHandlerListIsReadBackWithTheFieldsOfEachHandler() throws Exception {
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		wf.getErrorHandlerMap().put("9", errorTemplate(tmp.getRoot()));

		OutboundTemplate read = (OutboundTemplate) savedAndRead(wf).getErrorHandlerMap().get("9");

		assertEquals("ORDER_ID", ((Field) read.getInboundFieldList().get(0)).getMapName());
		assertEquals("FILENAME", ((Field) read.getOutboundFieldList().get(0)).getMapName());
	}
}
