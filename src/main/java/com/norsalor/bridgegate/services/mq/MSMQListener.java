package com.norsalor.bridgegate.services.mq;

import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.services.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One MSMQ queue being listened on and the services whose workflows each of its messages starts.
 * The worker of the thread queue ({@link MSMQWorker}) takes the messages one at a time.
 */
public class MSMQListener {

	private final MSMQEngine engine;
	private final List<Service> workflowsToExecute = new CopyOnWriteArrayList<Service>();

	public MSMQListener(MSMQEngine engine) {
		this.engine = engine;
	}

	public MSMQEngine getEngine() {
		return engine;
	}

	/** The services started by each message. */
	public List<Service> getWorkflowsToExecute() {
		return workflowsToExecute;
	}

	public void addService(Service svc) {
		if (!workflowsToExecute.contains(svc)) workflowsToExecute.add(svc);
	}

	public void removeService(Service svc) {
		workflowsToExecute.remove(svc);
	}
}
