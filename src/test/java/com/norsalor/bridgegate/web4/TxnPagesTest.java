/*
 * Exercises the console's transaction, run detail, manage-workflow and queue pages against saved
 * workflow runs, with P3Server started once before all tests and stopped after. savedRun builds
 * and executes a one-item workflow whose get data step reads a temp file, then saves its
 * transaction and workflow; loadedWorkflow saves a workflow as a template with its service on and
 * reloads the server's groups. Controllers are wired by hand, each with a
 * PropertiesMethodNameResolver that maps a request URI to a handler method name, and each request
 * is a ServletFakes whose session holds the accounts, and sometimes the user, the page acts for.
 * Results are read back through WorkFlowPersister, the server's in-memory workflows or the
 * scheduler.
 */
package com.norsalor.bridgegate.web4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.P3Server;
import com.norsalor.bridgegate.QueuedItem;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.web4.schedule.mvc.ScheduleMgrController;
import com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.workflow.proc.MngWorkflowParams;
import com.norsalor.bridgegate.web4.workflow.proc.mvc.BGServicesMgrController;
import com.norsalor.bridgegate.web4.workflow.txn.TxnSearchParams;
import com.norsalor.bridgegate.web4.workflow.txn.mvc.TxnFormMgrController;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;

/** Behind the licence gate: runs of a workflow are saved, found on the transaction page and changed there or on the queue page. */
public class TxnPagesTest {

	@BeforeClass
	public static void startBehindTheGate() throws Exception {
		P3Server.start();
	}

	@AfterClass
	public static void giveBackTheServer() {
		P3Server.stop();
	}

	/** A run of acme/sales/orders that picks up a file, saved as the engine saves a run. */
	private static Transaction savedRun(String getDataStatus) throws Exception {
		// A fresh temp directory per call holds one file, whose name the tests later expect in the
		// step's FILENAME variable.
		File in = Files.createTempDirectory("bg_txn_in").toFile();
		Files.write(new File(in, "order1.txt").toPath(), "A|1".getBytes());
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "orders");
		wfAttrs.put("ID", "1");
		Workflow wf = new Workflow(wfAttrs);
		// Adding the workflow to a group gives the run its account and group, which the searches
		// by account, group and name below rely on.
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		HashMap gdAttrs = new HashMap();
		gdAttrs.put("ACTION", "GET_DATA");
		gdAttrs.put("ID", "2");
		gdAttrs.put("NAME", "pick up");
		// WorkflowFactory picks the item type from ACTION; the cast relies on GET_DATA yielding a
		// GetData.
		GetData gd = (GetData) WorkflowFactory.getWfItem(gdAttrs);
		HashMap adapter = new HashMap();
		adapter.put("ADAPTER_TYPE", "FILE");
		adapter.put("FILE_LOCATION", in.getPath());
		gd.setAdapterAttribMap(adapter);
		wf.addItemToList(gd);
		WFSession s = wf.execute(null);
		// The forced status is set after the run and before saving, so the stored item carries it,
		// e.g. STATUS_QUEUED, in place of the run's own result; null keeps the run's result.
		if (getDataStatus != null) {
			gd.setStatus(getDataStatus);
		}
		WorkFlowPersister.getInstance().saveTransactionItem(s.getTransaction(), s);
		WorkFlowPersister.getInstance().saveWorkFlowItem(wf);
		return s.getTransaction();
	}

	@Test
	public void aRunIsRecordedWhenItEnds() {
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "invoices");
		Workflow wf = new Workflow(wfAttrs);
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// Nothing in this test saves the run, so finding it by id shows that execute records it
		// itself.
		Transaction trans = wf.execute(null).getTransaction();
		assertEquals("invoices", WorkFlowPersister.getInstance().getTransaction(trans.getTransactionId()).getWorkflowName());
	}

	@Test
	public void aRunStillGoingWhenTheServerStopsIsSavedRolledBack() {
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "orders");
		Workflow wf = new Workflow(wfAttrs);
		new WorkflowGroup("acme", "sales").addWorkflow(wf);
		// The session and transaction are started by hand so the run is left PROCESSING, as if
		// still going.
		WFSession s = new WFSession(wf);
		wf.setWfSession(s);
		Transaction trans = s.startTransaction();
		trans.setStatus(IWorkflowStatus.STATUS_PROCESSING);
		WorkFlowPersister.getInstance().saveTransactionItem(trans, s); // as a run saves itself when it starts
		com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance().register(trans.getTransactionId(), wf);
		try {
			com.norsalor.bridgegate.threadqueue.ActiveThreads.rollbackAllTransactions(); // the server's stop
		} finally {
			com.norsalor.bridgegate.threadqueue.ActiveThreads.getInstance().unregister(trans.getTransactionId());
		}
		assertEquals(IWorkflowStatus.STATUS_ERROR, WorkFlowPersister.getInstance().getTransaction(trans.getTransactionId()).getStatus());
	}

	@Test
	public void runIsFoundOnTheTransactionPageAndItsStatusChangedThere() throws Exception {
		Transaction trans = savedRun(null);

		TxnSearchParams search = new TxnSearchParams();
		search.setAccountName("acme");
		search.setWfGroup("acme/sales"); // as the group list gives it when the session has several accounts
		search.setWfName("acme/sales/orders");
		search.setSkipTotalCountQuery(false);
		Map model = new TxnServiceImpl().getTransactionsBy(new HashMap(), search, Locale.US);
		List<Transaction> found = (List<Transaction>) model.get("TRANSACTION_SEARCH_LIST");
		// Takes the first row as this run, so it relies on the search putting this run ahead of
		// other runs of the same workflow.
		assertEquals(trans.getTransactionId(), found.get(0).getTransactionId());
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, found.get(0).getStatus());
		assertEquals("orders", found.get(0).getWorkflowName());
		Workflow read = new TxnServiceImpl().getWorkFlowByTxnId(trans.getTransactionId(), Locale.US);
		// Item "2" is the get data step; its status and FILENAME are read from the workflow saved
		// with the run.
		assertEquals(IWorkflowStatus.STATUS_SUCCESS, read.getWfItemById("2").getStatus());
		assertEquals("order1.txt", read.getWfItemById("2").getStatusContainer().getWfItemVariable("FILENAME"));

		// the run's page (the transactions' links), for the accounts of the session only
		BGServicesMgrController dtl = new BGServicesMgrController();
		PropertiesMethodNameResolver dtlResolver = new PropertiesMethodNameResolver();
		Properties dp = new Properties();
		dp.setProperty("/bridgegate/ops/txn/dtl/view", "viewTxnDtl");
		dtlResolver.setMappings(dp);
		dtl.setMethodNameResolver(dtlResolver);
		dtl.setSessionMgr(new SessionManager());
		dtl.setTxnService(new TxnServiceImpl());
		dtl.setViewTxnDtlView("ops/txn/dtl/view");
		// The same run is asked for under two sessions: with its own account the model holds the
		// workflow, with another account it holds none.
		for (String account : new String[] { "acme", "globex" }) {
			ServletFakes v = new ServletFakes("GET", "/bridgegate/ops/txn/dtl/view");
			// The run's id is given as a request attribute, not a parameter.
			v.attributes.put("TRANS_ID", trans.getTransactionId());
			v.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(new Account(account))));
			Workflow shown = (Workflow) dtl.handleRequest(v.request(), v.response()).getModel().get("workflow");
			assertEquals("acme".equals(account) ? "orders" : null, shown == null ? null : shown.getName());
		}

		cancelOnTheTransactionPage(trans);

		Transaction changed = WorkFlowPersister.getInstance().getTransaction(trans.getTransactionId());
		assertEquals(IWorkflowStatus.STATUS_USER_CANCELLED, changed.getStatus());
		// The comment must include the user name followed by "->"; it is also the failure message,
		// so a failure prints it.
		assertTrue(changed.getComment(), changed.getComment().contains("jo->"));
		// The status change must also reach the workflow saved with the run, not only its
		// transaction.
		assertEquals(IWorkflowStatus.STATUS_USER_CANCELLED, WorkFlowPersister.getInstance().getWorkFlow(trans.getTransactionId()).getStatus());
	}

	@Test
	public void allAccountsOfTheSessionAreSearchedAndNoOther() throws Exception {
		Transaction ours = savedRun(null);
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", "orders");
		Workflow wf = new Workflow(wfAttrs);
		new WorkflowGroup("initech", "sales").addWorkflow(wf);
		// This run belongs to an account that the session below does not hold, and is recorded by
		// execute alone.
		Transaction theirs = wf.execute(null).getTransaction();

		ServletFakes f = new ServletFakes("POST", "/bridgegate/ops/txn/search");
		f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(new Account("acme"), new Account("globex"))));
		// A POST with no parameters; the handler is expected to leave its search parameters in the
		// session, read on the next line.
		transactionPage().handleRequest(f.request(), f.response());
		TxnSearchParams searched = (TxnSearchParams) f.sessionAttributes.get("TRANSACTION_SEARCH_PARAMS");
		assertEquals("ALL", searched.getAccountName());
		List<String> found = new ArrayList<String>();
		// Searching with the stored parameters finds the session's run but not the other
		// account's, so "ALL" covers the session's accounts only.
		for (Transaction t : (List<Transaction>) new TxnServiceImpl().getTransactionsBy(new HashMap(), searched, Locale.US).get("TRANSACTION_SEARCH_LIST")) {
			found.add(t.getTransactionId());
		}
		assertTrue(found.contains(ours.getTransactionId()));
		assertFalse(found.contains(theirs.getTransactionId()));
	}

	@Test
	public void workflowAndItsItemAreDisabledOnTheManageWorkflowsTab() throws Exception {
		loadedWorkflow("returns");

		BGServicesMgrController c = new BGServicesMgrController();
		PropertiesMethodNameResolver resolver = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		p.setProperty("/bridgegate/ops/proc/mngworkflow", "listMngWorkflows");
		p.setProperty("/bridgegate/ops/proc/mngworkflow/chngwfs", "chngWfsStatus");
		p.setProperty("/bridgegate/ops/proc/mngworkflow/chngwfdtls", "chngWfDetails");
		resolver.setMappings(p);
		c.setMethodNameResolver(resolver);
		c.setSessionMgr(new SessionManager());
		c.setScheduleService(new ScheduleServiceImpl());
		c.setMngWorkflowView("ops/proc/mngworkflow");
		c.setMngWorkflowDtlsView("ops/proc/mngworkflow/details");
		// Three requests go through one controller in order: list the workflows, change the
		// workflow's status, then change its details, where the third names item 2 in both
		// parameter name and value.
		ServletFakes[] steps = { new ServletFakes("GET", "/bridgegate/ops/proc/mngworkflow"),
				new ServletFakes("POST", "/bridgegate/ops/proc/mngworkflow/chngwfs", "wfchgstat", "acme/sales/returns"),
				new ServletFakes("POST", "/bridgegate/ops/proc/mngworkflow/chngwfdtls", "wfGroup", "acme/sales", "workflowName", "returns", "wfisenable2", "disable2") };
		// The requested status is given as a request attribute, not a parameter.
		steps[1].attributes.put("WORKFLOW_STATUS", "DISABLE");
		List<Boolean> serviceOn = new ArrayList<Boolean>();
		for (ServletFakes f : steps) {
			f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(new Account("acme"))));
			ModelAndView shown = c.handleRequest(f.request(), f.response());
			// Only the listing step's model is checked, for the workflow among the command's
			// workflows.
			if (f == steps[0]) {
				assertTrue(((MngWorkflowParams) shown.getModel().get("command")).getWorkflows().stream().anyMatch(w -> "returns".equals(w.getName())));
			}
			// The service flag is read after each step, giving the three values checked below.
			serviceOn.add(BridgeGateController.getInstance().getWorkflowByName("acme", "sales", "returns").getService().isEnabled());
		}
		// a disabled workflow's service is switched off (read again from its file); the item is saved disabled
		assertEquals(Arrays.asList(true, false, false), serviceOn);
		assertFalse(BridgeGateController.getInstance().getWorkflowByName("acme", "sales", "returns").getWfItemById("2").isEnabled());
		// The four-argument lookup with true must also report the workflow disabled.
		assertFalse(BridgeGateController.getInstance().getWorkflowByName("acme", "sales", "returns", true).isEnabled());
	}

	/** Workflow acme/sales/NAME (a file get data), its service on, saved as its template and loaded on the server. */
	private static Workflow loadedWorkflow(String name) throws Exception {
		HashMap wfAttrs = new HashMap();
		wfAttrs.put("NAME", name);
		wfAttrs.put("ID", "1");
		Workflow wf = new Workflow(wfAttrs);
		WorkflowGroup group = new WorkflowGroup("acme", "sales");
		group.addWorkflow(wf);
		HashMap gdAttrs = new HashMap();
		gdAttrs.put("ACTION", "GET_DATA");
		gdAttrs.put("ID", "2");
		gdAttrs.put("NAME", "pick up");
		GetData gd = (GetData) WorkflowFactory.getWfItem(gdAttrs);
		HashMap adapter = new HashMap();
		adapter.put("ADAPTER_TYPE", "FILE");
		gd.setAdapterAttribMap(adapter);
		wf.addItemToList(gd);
		Service svc = new Service("acme", "sales", name);
		svc.setEnabled(true);
		wf.setService(svc);
		new WorkFlowTemplateMaintenance().saveWorkflow(group, wf);
		BridgeGateController.getInstance().loadWfGroupMap();
		return BridgeGateController.getInstance().getWorkflowByName("acme", "sales", name);
	}

	@Test
	public void chosenRunsAreReprocessedFromTheTransactionPage() throws Exception {
		Workflow wf = loadedWorkflow("resend");
		WFSession s = wf.execute(null);
		WorkFlowPersister.getInstance().saveTransactionItem(s.getTransaction(), s);
		WorkFlowPersister.getInstance().saveWorkFlowItem(wf);
		ServletFakes f = new ServletFakes("POST", "/bridgegate/ops/txn/search", "bulkReprocess", "bulk-reprocess", "statusChgType", "SELECTED_WFS",
				"txnchgstat", s.getTransaction().getTransactionId());
		f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(new Account("acme"))));
		f.sessionAttributes.put("ACTIVE_USER_MODEL", new User());
		transactionPage().handleRequest(f.request(), f.response());
		// the run is made again in the background
		long until = System.currentTimeMillis() + 10000;
		while (runs("resend") < 2 && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertEquals(2, runs("resend"));
	}

	private static long runs(String wfName) {
		// Counts runs of the named workflow in the account's sales group; the other six filters
		// are left null.
		return WorkFlowPersister.getInstance().countTransactions(java.util.Collections.singletonList("acme"), "sales", wfName, null, null, null, null, null, null);
	}

	/** The transaction page's controller as the console sets it up. */
	private static TxnFormMgrController transactionPage() {
		TxnFormMgrController c = new TxnFormMgrController();
		PropertiesMethodNameResolver resolver = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		p.setProperty("/bridgegate/ops/txn/search", "listTxns");
		resolver.setMappings(p);
		c.setMethodNameResolver(resolver);
		// The single mapping means every request to this controller must use
		// /bridgegate/ops/txn/search.
		c.setCommandName("command");
		c.setSessionMgr(new SessionManager());
		c.setTxnService(new TxnServiceImpl());
		return c;
	}

	/** jo sets the run's status to USER_CANCELLED on the transaction page. */
	private static void cancelOnTheTransactionPage(Transaction trans) throws Exception {
		TxnFormMgrController c = transactionPage();
		// One run id is sent, and the session user's name is what ends up in the run's comment.
		ServletFakes f = new ServletFakes("POST", "/bridgegate/ops/txn/search", "changeStat", "changestat", "statusChgType", "SELECTED_WFS",
				"txnchgstat", trans.getTransactionId(), "changeStatus", IWorkflowStatus.STATUS_USER_CANCELLED);
		f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(new Account("acme"))));
		User jo = new User();
		jo.setUserName("jo");
		f.sessionAttributes.put("ACTIVE_USER_MODEL", jo);
		c.handleRequest(f.request(), f.response());
	}

	@Test
	public void statusChangeTakesOnlyThatRunsItemsOutOfTheQueue() throws Exception {
		Transaction chosen = savedRun(IWorkflowStatus.STATUS_QUEUED);
		Transaction other = savedRun(IWorkflowStatus.STATUS_QUEUED);
		cancelOnTheTransactionPage(chosen);
		assertEquals(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE, WorkFlowPersister.getInstance().getWorkFlow(chosen.getTransactionId()).getWfItemById("2").getStatus());
		assertEquals(IWorkflowStatus.STATUS_QUEUED, WorkFlowPersister.getInstance().getWorkFlow(other.getTransactionId()).getWfItemById("2").getStatus());
		// The second run is cancelled as well so it does not stay queued: the queue page test
		// expects exactly one queued run of this workflow.
		cancelOnTheTransactionPage(other);
	}

	@Test
	public void queuedItemIsListedAndRemovedOnTheQueuePage() throws Exception {
		Transaction kept = savedRun(IWorkflowStatus.STATUS_QUEUED);
		ScheduleServiceImpl svc = new ScheduleServiceImpl();
		Map queueMap = (Map) svc.queManagerList(new ArrayList<Account>(Arrays.asList(new Account("acme"))), Locale.US).get("QUEUE_MAP");
		// The map is keyed by "account/group/workflow" and the list must hold exactly the kept
		// run, so no other queued run of this workflow may be left by earlier tests.
		assertEquals(Arrays.asList(kept.getTransactionId()), ids((List<QueuedItem>) queueMap.get("acme/sales/orders")));

		// the queued transactions tab takes each chosen workflow's items out of the queue: orders' saved run and refunds' run waiting in the scheduler
		WorkflowGroup sales = new WorkflowGroup("acme", "sales");
		sales.addWorkflow(new Workflow(new HashMap(java.util.Collections.singletonMap("NAME", "refunds"))));
		// The new group, holding only refunds, replaces whatever the server held under acme/sales.
		BridgeGateController.getInstance().getWfGroupMap().put("acme/sales", sales);
		com.norsalor.bridgegate.scheduler.Schedule sched = new com.norsalor.bridgegate.scheduler.Schedule();
		sched.setAccountName("acme");
		sched.setWfGroup("sales");
		sched.setName("hourly");
		// A scheduled run of refunds now waits in the scheduler's queue; it must be gone after the
		// request.
		com.norsalor.bridgegate.scheduler.Scheduler.addQueuedSchedule(
				new com.norsalor.bridgegate.scheduler.ScheduleThread(sched, new com.norsalor.bridgegate.workflow.WorkflowKey("acme", "sales", "refunds")));
		ScheduleMgrController c = new ScheduleMgrController();
		PropertiesMethodNameResolver resolver = new PropertiesMethodNameResolver();
		Properties p = new Properties();
		p.setProperty("/bridgegate/ops/txn/txnqueued", "listQueues");
		resolver.setMappings(p);
		c.setMethodNameResolver(resolver);
		c.setSessionMgr(new SessionManager());
		c.setScheduleService(svc);
		ServletFakes f = new ServletFakes("POST", "/bridgegate/ops/txn/txnqueued");
		f.sessionAttributes.put("ACTIVE_ACCOUNTS_MODEL", new ArrayList<Account>(Arrays.asList(new Account("acme"))));
		User jo = new User();
		jo.setUserName("jo");
		f.sessionAttributes.put("ACTIVE_USER_MODEL", jo);
		// The wrapper is needed because ServletFakes gives one value per name, while txnqueued
		// must carry two workflows; every other name gets null here.
		c.handleRequest(new javax.servlet.http.HttpServletRequestWrapper(f.request()) {
			public String[] getParameterValues(String name) {
				return "txnqueued".equals(name) ? new String[] { "acme/sales/orders", "acme/sales/refunds" } : null;
			}
		}, f.response());

		// Both chosen workflows leave the queue: the scheduler's waiting run is gone and the saved
		// run and its item are marked REMOVED_FROM_QUEUE.
		assertTrue(com.norsalor.bridgegate.scheduler.Scheduler.getQueuedSchedules().isEmpty());
		Workflow read = WorkFlowPersister.getInstance().getWorkFlow(kept.getTransactionId());
		assertEquals(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE, read.getWfItemById("2").getStatus());
		assertEquals(IWorkflowStatus.STATUS_REMOVED_FROM_QUEUE, read.getWfSession().getTransaction().getStatus());
		assertTrue(WorkFlowPersister.getInstance().getQueuedItemsByWorkflow("acme").isEmpty());
	}

	/**
	 * Keeps the list's order, so the equality check above also checks the count and order of the
	 * ids.
	 */
	private static List<String> ids(List<QueuedItem> items) {
		List<String> ids = new ArrayList<String>();
		for (QueuedItem q : items) {
			ids.add(q.getTransId());
		}
		return ids;
	}
}
