package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.ServiceAdapterBase;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the workflows of services when their listeners receive data (a queue message, a file,
 * a request). The data is handed to the adapter of the workflow's first get data and the
 * workflow runs, in the caller's thread ({@link #processEvent}) or on the worker pool of a
 * worker group ({@link #processMultiEvent}).
 */
public class RealTimeManager {

	private static RealTimeManager instance = null;
	private static final CountDownLatch serviceRegistry = new CountDownLatch(1);
	private static final List<Closeable> fileListeners = new ArrayList<Closeable>();

	private final Map<ServiceKey, Workflow> serviceWorkflows = new ConcurrentHashMap<ServiceKey, Workflow>();
	private final Map<ServiceKey, Service> services = new ConcurrentHashMap<ServiceKey, Service>();
	private final Map<String, ExecutorService> workerGroups = new ConcurrentHashMap<String, ExecutorService>();

	public static synchronized RealTimeManager getInstance() {
		if (instance == null) instance = new RealTimeManager();
		return instance;
	}

	public static void startInstance() {
		getInstance();
	}

	/** Counted down once the services are registered at start; listeners wait on it. */
	public static CountDownLatch getServiceRegistry() {
		return serviceRegistry;
	}

	/** Keeps a file listener so it is closed when the server stops. */
	public static void addFileListener(Closeable listener) {
		synchronized (fileListeners) {
			fileListeners.add(listener);
		}
	}

	public static void closeAllFileListeners() {
		synchronized (fileListeners) {
			for (Closeable c : fileListeners) {
				try {
					c.close();
				} catch (Exception e) {
					Log.debug(RealTimeManager.class, "Closing file listener: " + e);
				}
			}
			fileListeners.clear();
		}
	}

	/** Makes the workflow the one the service runs. */
	public void registerService(Service svc, Workflow wf) {
		serviceWorkflows.put(svc.getServiceKey(), wf);
		services.put(svc.getServiceKey(), svc);
	}

	/**
	 * Each service with its workflow: the services of the workflows the server loaded (a loaded
	 * service takes its account, group and workflow from its workflow, as the service pages do)
	 * and the services registered here.
	 */
	public Map<Service, Workflow> getServiceWorkflows() {
		Map<Service, Workflow> m = new java.util.LinkedHashMap<Service, Workflow>();
		BridgeGateController bgc = BridgeGateController.getInstance();
		if (bgc.getAccountRootDir() != null) {
			for (WorkflowGroup g : bgc.getWfGroups()) {
				for (Workflow wf : g.getWorkFlowMap().values()) {
					Service svc = wf.getService();
					if (svc == null) continue;
					if (svc.getAccountName() == null) svc.setAccountName(g.getAccountName());
					if (svc.getWFGroup() == null) svc.setWFGroup(g.getName());
					if (svc.getContainingWorkflow() == null) svc.setContainingWorkflow(wf.getName());
					if (!services.containsKey(svc.getServiceKey())) m.put(svc, wf);
				}
			}
		}
		for (Map.Entry<ServiceKey, Service> e : services.entrySet()) {
			Workflow wf = serviceWorkflows.get(e.getKey());
			if (wf != null) m.put(e.getValue(), wf);
		}
		return m;
	}

	public void unregisterService(Service svc) {
		serviceWorkflows.remove(svc.getServiceKey());
		services.remove(svc.getServiceKey());
	}

	/** The service's workflow: the one registered for it, else the one of its name loaded by the server. */
	public Workflow findWorkflow(Service svc) {
		if (svc == null) return null;
		Workflow wf = serviceWorkflows.get(svc.getServiceKey());
		if (wf == null && svc.getAccountName() != null && svc.getWFGroup() != null && svc.getWFName() != null) {
			wf = BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getWFName());
		}
		return wf;
	}

	public void processEvent(String adapterType, String filePath, Service svc) {
		processEvent(adapterType, filePath, svc, null);
	}

	/** Runs the service's workflow now, in this thread, with the data of the file (if any). */
	public void processEvent(String adapterType, String filePath, Service svc, WFSession wfs) {
		ServiceThread t = prepare(adapterType, filePath, svc, wfs);
		if (t != null) t.run();
	}

	/** Runs the service's workflow on the worker pool of the worker group. */
	public void processMultiEvent(String adapterType, String filePath, Service svc, WFSession wfs, String workerGroup) {
		final ServiceThread t = prepare(adapterType, filePath, svc, wfs);
		if (t == null) return;
		String group = workerGroup != null ? workerGroup : "default";
		int threads = Math.max(1, svc.getMaxConcurrentWorkflowThreads());
		ExecutorService pool = workerGroups.computeIfAbsent(group, g -> Executors.newFixedThreadPool(threads, r -> {
			Thread th = new Thread(r, "RealTime-" + g);
			th.setDaemon(true);
			return th;
		}));
		pool.execute(t);
	}

	private ServiceThread prepare(String adapterType, String filePath, Service svc, WFSession wfs) {
		Workflow wf = wfs != null && wfs.getWorkflow() != null ? wfs.getWorkflow() : findWorkflow(svc);
		if (wf == null) {
			Log.error(getClass(), adapterType + ": no workflow registered for service " + svc);
			return null;
		}
		WFSession session = wfs != null ? wfs : new WFSession();
		session.setWorkflow(wf);
		GetData gd = wf.getFirstGetData();
		if (gd != null && filePath != null) {
			IAdapter adapter = session.getSyncAdapter(gd.getId());
			if (adapter == null) {
				adapter = gd.getAdapter(session);
				if (adapter != null) session.getSyncAdapterMap().put(gd.getId(), adapter);
			}
			if (adapter instanceof ServiceAdapterBase) {
				((ServiceAdapterBase) adapter).setInboundDataStream(new DataStream(new File(filePath)));
			} else {
				Log.error(getClass(), adapterType + ": the first get data of " + wf.getName() + " has no service adapter");
				return null;
			}
		}
		return new ServiceThread(svc, session);
	}

	/** Stops the worker pools. */
	public void shutdown() {
		for (ExecutorService pool : workerGroups.values()) pool.shutdown();
		workerGroups.clear();
	}
}
