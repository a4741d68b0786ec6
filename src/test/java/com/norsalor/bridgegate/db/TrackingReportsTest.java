/*
 * Exercises tracking reports against a server started once for the class. The first test creates a
 * report definition through the persister singleton, inserts and then updates a row through
 * workflow items, and reads it back through a filtered tab query. The second checks that the
 * Workbench API call lists a report's INSERT fields in its JSON. The third checks that a running
 * transaction can be found from inside one of its own items, and that it shows the processing
 * status at that moment.
 */
package com.norsalor.bridgegate.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.TrackingReportItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.AfterClass;
import org.junit.Test;

/** Behind the licence gate: a tracking report is created, a workflow writes a row to it, the row is read back. */
public class TrackingReportsTest {
	/**
	 * The persister calls and workflow runs below all run against this server, which is started
	 * once before any test of the class.
	 */
	@BeforeClass
	public static void startBehindTheGate() throws Exception {
		P3Server.start();
	}

	/**
	 * Stopped once, after every test of the class has run.
	 */
	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	@Test
	public void reportRowIsWrittenByAWorkflowAndReadBack() throws Exception {
		TrackingReportsPersister trp = TrackingReportsPersister.getInstance();
		TrackingReport tr = new TrackingReport("orders");
		tr.setAccountName("acme");
		tr.setUserName("admin");
		// The persister's default columns for type OTHER are added first, then the two report
		// columns. The two columns differ only in the last flag, and only ORDER_NO is expected to
		// come back as a key.
		trp.addDefaultDataFields(tr, "OTHER");
		tr.getFields().add(new TrackingReportField("ORDER_NO", "VARCHAR", "50", true, true, true));
		tr.getFields().add(new TrackingReportField("AMOUNT", "VARCHAR", "20", true, true, false));
		trp.createTrackingReport(tr);
		// The report is read back by account and name through a fresh probe object, so the
		// assertion sees what was stored rather than the instance just built.
		TrackingReport probe = new TrackingReport("orders");
		probe.setAccountName("acme");
		TrackingReport read = trp.getTrackingReportByName(probe, "acme", "orders");
		assertNotNull(read);
		assertTrue(read.getFieldByName("ORDER_NO").isKey());

		// a workflow's tracking report item inserts the row
		TrackingReportItem tri = new TrackingReportItem();
		tri.setReportName("orders");
		tri.setStatementType("INSERT");
		// The flag is passed as TRUE. The test asserts only that this first run does not end in
		// STATUS_ERROR, and uses the status container's messages as the failure text.
		tri.setOnStatementErrorInsertUpdate("TRUE");
		tri.getTrackingReportFieldList().add(column("ORDER_NO", "PO-1"));
		tri.getTrackingReportFieldList().add(column("AMOUNT", "12.50"));
		// The workflow is placed in group sales of account acme, the same account the report was
		// created under.
		Workflow wf = new Workflow(new HashMap());
		wf.setName("track");
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		tri.execute(new WFSession(wf));
		assertFalse(tri.getStatusContainer().getAllMessages().toString(), IWorkflowStatus.STATUS_ERROR.equals(tri.getStatus()));

		// an UPDATE finds the row by its key column
		TrackingReportItem upd = new TrackingReportItem();
		upd.setReportName("orders");
		upd.setStatementType("UPDATE");
		upd.getTrackingReportFieldList().add(column("ORDER_NO", "PO-1"));
		upd.getTrackingReportFieldList().add(column("AMOUNT", "99.00"));
		// No status is asserted for the update. Its effect is checked by the read below, where
		// AMOUNT for the row keyed PO-1 must have changed from 12.50 to 99.00.
		upd.execute(new WFSession(wf));

		TrackingReportTab tab = new TrackingReportTab();
		tab.setAccountName("acme");
		tab.setReportName("orders");
		// The filter map is keyed by row index as a string, and TreeMap keeps the rows in key
		// order. Each row holds the filter-by column, the operator and the value under the trfltr
		// keys, and tokenize turns the map into the tab's basic filter text.
		Map<String, Map<String, String>> filter = new TreeMap<String, Map<String, String>>();
		Map<String, String> row = new HashMap<String, String>();
		row.put("trfltrby", "ORDER_NO");
		row.put("trfltrop", "EQ");
		row.put("trfltrval", "PO-1");
		filter.put("0", row);
		tab.setBasicFilterText(TrackingReportTab.tokenize(filter));
		List<TrackingReport> rows = trp.getTrackingReportsForTab(tab);
		// Exactly one row must match ORDER_NO = PO-1, so the UPDATE must have changed the inserted
		// row rather than added a second one.
		assertEquals(1, rows.size());
		assertEquals("99.00", rows.get(0).getFieldByName("AMOUNT").getField().getValue());
	}

	@Test
	public void theWorkbenchListsEachInsertFieldOfAReport() throws Exception {
		TrackingReport tr = new TrackingReport("invoices");
		tr.setAccountName("acme");
		tr.setUserName("admin");
		TrackingReportsPersister.getInstance().addDefaultDataFields(tr, "OTHER");
		tr.getFields().add(new TrackingReportField("AMOUNT", "VARCHAR", "20", true, true, false));
		TrackingReportsPersister.getInstance().createTrackingReport(tr);
		// After the first two arguments, the rest alternate name and value. The JSON reply is
		// searched as plain text for the AMOUNT field entry.
		String json = com.norsalor.bridgegate.workbenchAPI.ApiCall.send("admin", null, "action", "get_tracking_report_fields", "account", "acme", "user", "admin",
				"reportname", "invoices", "statementtype", "INSERT");
		assertTrue(json, json.contains("\"Field_Name\":\"AMOUNT\""));
	}

	/**
	 * Builds a report field that holds only a column name and a value, which is the shape the
	 * tracking report item's field list is given above.
	 */
	private static TrackingReportField column(String name, String value) {
		TrackingReportField trf = new TrackingReportField();
		trf.setFieldName(name);
		Field f = new Field();
		f.setValue(value);
		trf.setField(f);
		return trf;
	}

	@Test
	public void aRunningTransactionIsListedWithItsStatusWhileItRuns() throws Exception {
		// Filled from inside the item while the workflow runs. The final check expects exactly one
		// entry, the transaction's status at that moment.
		final List<String> seen = new java.util.ArrayList<String>();
		Workflow wf = new Workflow(new HashMap());
		wf.setName("slow");
		wf.setId("1");
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// An anonymous item that looks up its own running transaction by id and records its
		// status, or null when no transaction is found.
		wf.addItemToList(new com.norsalor.bridgegate.workflow.WorkflowItem() {
			@Override
			public WFSession execute(WFSession wfS) {
				// as the transaction page finds it to cancel it
				com.norsalor.bridgegate.Transaction t = WorkFlowPersister.getInstance().getTransaction(wfS.getTransaction().getTransactionId());
				seen.add(t != null ? t.getStatus() : null);
				return wfS;
			}
		});
		// The check right after this call relies on execute having run the item before it returns.
		wf.execute(null);
		// The expected text is a one-element list such as [<processing status>], so a transaction
		// that was not found would show as [null].
		assertEquals("[" + IWorkflowStatus.STATUS_PROCESSING + "]", seen.toString());
	}
}
