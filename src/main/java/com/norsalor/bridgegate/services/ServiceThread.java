package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

/**
 * Runs the workflow of a service in its own thread, in the session the listener prepared (it
 * holds the received data in the get data's adapter). A copy of the workflow runs, so calls to
 * the same service can run at the same time.
 */
public class ServiceThread extends Thread {

	private final Service service;
	private final WFSession wfSession;
	private volatile Workflow executedWorkflow;

	public ServiceThread(Service service, WFSession wfSession) {
		super("Service-" + (service != null ? service.getName() : "?"));
		this.service = service;
		this.wfSession = wfSession;
		setDaemon(true);
	}

	@Override
	public void run() {
		Workflow wf = wfSession.getWorkflow();
		if (wf == null) wf = RealTimeManager.getInstance().findWorkflow(service);
		if (wf == null) {
			Log.error(getClass(), "No workflow for service " + service);
			return;
		}
		// a service read from its workflow's file has only a name: its history goes under the workflow's names, as the console reads it
		if (service.getAccountName() == null) service.setAccountName(wf.getAccountName());
		if (service.getWFGroup() == null) service.setWFGroup(wf.getWorkflowGroupName());
		if (service.getContainingWorkflow() == null) service.setContainingWorkflow(wf.getName());
		Workflow run = (Workflow) wf.clone();
		run.setWfGroup(wf.getWfGroup());
		// the run is listed on the active transactions page (where it can be cancelled) while it runs, as scheduled runs are
		wfSession.setWorkflow(run);
		run.setWfSession(wfSession);
		try {
			ActiveThreads.execute(run, wfSession);
			logServiceStatus(run.getStatus());
		} catch (RuntimeException e) {
			Log.error(run.getWfKey(), getClass(), "Service " + service + " failed", e);
			logServiceStatus(IWorkflowStatus.STATUS_ERROR);
		} finally {
			executedWorkflow = run;
		}
	}

	/** Records the run in the service history (bg_service_status) that the service pages show. */
	private void logServiceStatus(String status) {
		try {
			BridgegatePersister.getInstance().logServiceStatus(service, status);
		} catch (Exception e) {
			Log.warn(getClass(), "Cannot record the run of service " + service + ": " + e.getMessage());
		}
	}

	/** The workflow copy that ran, once the thread is done. */
	public Workflow getExecutedWorkflow() {
		return executedWorkflow;
	}

	public Service getService() {
		return service;
	}
}
