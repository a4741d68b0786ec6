/*
 * Runs a DebugSession thread through a workflow and polls its state from the test thread, checking
 * where the run pauses and what the items have done at each pause. Break points reach the
 * session's testing session as JSON: STEP pauses before each item, and ID pauses at the item with
 * a given structure id. Clearing the break points and unpausing lets the run go on to FINISHED,
 * after which the thread is joined. The tests cover a get-then-send workflow, an item in an else
 * branch, and an item inside a called workflow.
 */
package com.norsalor.bridgegate.debug;

import static com.norsalor.bridgegate.TestAttrs.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.Variable;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.VariableItem;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Workbench debugger steps through a workflow item by item, then lets it run to the end. */
public class DebugSessionTest {

	/**
	 * Each test gets fresh archive, input and output folders here, and they are deleted after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polls the condition every 100 ms for at most 100 tries, about ten seconds, then asserts it
	 * once more so that a timeout fails the test.
	 */
	private static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	@Test
	public void workflowIsSteppedThroughAndResumed() throws Exception {
		// The archive root is set to a temporary folder before the run, so the run's archive
		// directory lies inside the test's own folders.
		BridgeGateController.getInstance().setDataArchiveRootDir(tmp.newFolder("archive").getPath());
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		// A single input file containing A|1; the send item must later write exactly these bytes
		// to a.out.
		Files.write(new File(in, "a.txt").toPath(), "A|1".getBytes());
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "tests").addWorkflow(wf);
		GetData gd = (GetData) WorkflowFactory.getWfItem(attrs("ACTION", "GET_DATA", "ID", "2", "NAME", "pick up"));
		gd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", in.getPath(), "FILENAMEMASK", "*.txt"));
		// INBOUND_ID 2 is the get item's id, so the send item delivers what that item picked up.
		SendData sd = (SendData) WorkflowFactory.getWfItem(attrs("ACTION", "SEND_DATA", "ID", "3", "NAME", "drop off", "INBOUND_ID", "2"));
		sd.setAdapterAttribMap(attrs("ADAPTER_TYPE", "FILE", "FILE_LOCATION", out.getPath(), "FILENAME", "a.out"));
		wf.addItemToList(gd);
		wf.addItemToList(sd);

		DebugSession ds = new DebugSession("s1", wf);
		ds.setUser("tester");
		// STEP makes the session pause before each item, so the first pause comes before the get
		// item has run.
		ds.getTestingSession().setBreakPoint("{\"breakpoint\": [{\"breakpoint_type\":\"workflow\", \"break_on\":\"STEP\"}]}");
		ds.setUiEvent("START_WF");
		ds.start();

		waitFor(() -> "PAUSED".equals(ds.getCurrentState()));
		assertSame(gd, ds.getTestingSession().getCurrentWFItem());
		assertEquals(IWorkflowStatus.STATUS_NOT_EXECUTED, gd.getStatus());
		// Unpausing runs the get item. With STEP still set, the session pauses again before the
		// send item, so the output file must not exist yet.
		ds.setPaused(false);
		waitFor(() -> "PAUSED".equals(ds.getCurrentState()) && ds.getTestingSession().getCurrentWFItem() == sd);
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, gd.getStatus());
		assertFalse(new File(out, "a.out").exists());

		// The break points are cleared before unpausing so the rest of the workflow runs without
		// another pause.
		ds.getTestingSession().setBreakPoint(null);
		ds.setPaused(false);
		waitFor(() -> "FINISHED".equals(ds.getCurrentState()));
		// join waits up to five seconds for the session thread, so the workflow's final status and
		// the output file are settled before the checks.
		ds.join(5000);
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, wf.getStatus());
		assertEquals("A|1", new String(Files.readAllBytes(new File(out, "a.out").toPath())));
	}

	@Test
	public void runPausedAtABreakPointInAnElseBranchIsShownPausedThere() throws Exception {
		BridgeGateController.getInstance().setDataArchiveRootDir(tmp.newFolder("archive").getPath());
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "tests").addWorkflow(wf);
		ItemList ifBlock = (ItemList) WorkflowFactory.getWfItem(attrs("ACTION", "IF_ITEM", "ID", "2", "NAME", "rush?"));
		// The condition compares PRIORITY with RUSH. Nothing in this test sets PRIORITY, so the
		// run is expected to take the else branch and reach the break point there.
		ifBlock.getConditionList().add(new Condition(attrs("MAPNAME", "PRIORITY", "COMPARE", "EQ", "VALUE", "RUSH")));
		VariableItem normal = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "4", "NAME", "normal"));
		normal.getVariableList().add(Variable.createVariable(attrs("NAME", "lane", "ACTION", "SET", "VALUE", "normal"), "VARIABLE"));
		ElseItemList elseList = new ElseItemList();
		elseList.addItemToList(normal);
		ifBlock.setElseItemList(elseList);
		wf.addItemToList(ifBlock);

		DebugSession ds = new DebugSession("s2", wf);
		ds.setUser("tester2");
		// as the Workbench's start of a test: the structure ids are given, then the break points set on the items
		new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, ds.getCurrentState(), "");
		ds.getTestingSession().setBreakPoint("{\"breakpoint\": [{\"breakpoint_type\":\"workflow\", \"break_on\":\"ID\", \"structure_id\":\"" + normal.getStructureId() + "\"}]}");
		// The parsed break points are also pushed onto the workflow's items, and the ID break
		// point names the else item's structure id.
		wf.updateBreakPoints(ds.getTestingSession().getBreakPoints());
		ds.setUiEvent("START_WF");
		ds.start();

		waitFor(() -> "PAUSED".equals(ds.getCurrentState()));
		assertSame(normal, ds.getTestingSession().getCurrentWFItem());
		// The template JSON for the paused state must carry the id of the paused item, 4. Spaces
		// are removed before the match so that formatting does not matter.
		String state = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, ds.getCurrentState(), "");
		assertTrue(state, state.replace(" ", "").contains("\"PAUSED_ON_WFITEM\":\"4\""));

		ds.getTestingSession().setBreakPoint(null);
		ds.setPaused(false);
		waitFor(() -> "FINISHED".equals(ds.getCurrentState()));
		ds.join(5000);
	}

	@Test
	public void steppingGoesIntoTheItemsOfACalledWorkflow() throws Exception {
		BridgeGateController.getInstance().setDataArchiveRootDir(tmp.newFolder("archive").getPath());
		Workflow wf = new Workflow(attrs("NAME", "orders", "ID", "1"));
		new WorkflowGroup("acme", "tests").addWorkflow(wf);
		// The call item names its callee by WF_NAME. The callee is added to the same group further
		// down, before the run starts.
		IWorkflowItem call = WorkflowFactory.getWfItem(attrs("ACTION", "CALL_WORKFLOW", "ID", "2", "NAME", "call", "WF_NAME", "notify"));
		wf.addItemToList(call);
		Workflow callee = new Workflow(attrs("NAME", "notify", "ID", "9"));
		VariableItem note = (VariableItem) WorkflowFactory.getWfItem(attrs("ACTION", "VARIABLE_ITEM", "ID", "10", "NAME", "note"));
		note.getVariableList().add(Variable.createVariable(attrs("NAME", "note", "ACTION", "SET", "VALUE", "sent"), "VARIABLE"));
		callee.addItemToList(note);
		wf.getWfGroup().addWorkflow(callee);

		DebugSession ds = new DebugSession("s3", wf);
		ds.setUser("tester3");
		ds.getTestingSession().setBreakPoint("{\"breakpoint\": [{\"breakpoint_type\":\"workflow\", \"break_on\":\"STEP\"}]}");
		ds.setUiEvent("START_WF");
		ds.start();

		waitFor(() -> "PAUSED".equals(ds.getCurrentState()));
		assertSame(call, ds.getTestingSession().getCurrentWFItem());
		ds.setPaused(false);
		// Waits until the session is no longer executing and has moved off the call item. It then
		// expects a pause at the callee's item, so STEP must step into the called workflow.
		waitFor(() -> !"EXECUTING".equals(ds.getCurrentState()) && ds.getTestingSession().getCurrentWFItem() != call);
		assertEquals("PAUSED", ds.getCurrentState());
		assertEquals("note", ds.getTestingSession().getCurrentWFItem().getName());
		// The JSON must show a PAUSED status and the callee item's name, both matched after spaces
		// are removed.
		String state = new WorkFlowTemplateMaintenance().getTemplateJSON(wf.getWfGroup(), wf, ds.getCurrentState(), "").replace(" ", "");
		assertTrue(state, state.contains("\"STATUS\":\"PAUSED\"") && state.contains("\"NAME\":\"note\""));

		ds.getTestingSession().setBreakPoint(null);
		ds.setPaused(false);
		waitFor(() -> "FINISHED".equals(ds.getCurrentState()));
		ds.join(5000);
	}
}
