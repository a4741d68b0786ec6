/*
 * Pulls one message from an MSMQ queue per call and hands it to every workflow scheduled by the
 * owning listener. execute delegates to doExecute, which reads the message (inside a transaction
 * when the engine is transactional) and stages its body either in memory or in a temp file. The
 * first scheduled workflow's archive setting picks which. It then binds each workflow's first
 * adapter to the engine, transaction, body and message attributes and passes the session to the
 * real-time manager. The volatile serviceShutdown flag is checked before and after the read; once
 * true, the message is rolled back and the engine cleaned instead of dispatched.
 */
package com.norsalor.bridgegate.services.mq;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.BridgeGateMSMQAdapter;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.adapter.msmq.MSMQTransaction;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class MSMQWorker implements IWorker {

	private static final Logger logger = Logger.getLogger(MSMQWorker.class);

	private final MSMQListener listener;
	private final MSMQEngine engine;	
	/**
	 * Read at the start of doExecute and again after the queue read; volatile so a value written
	 * by another thread is seen by the thread running the worker.
	 */
	volatile boolean serviceShutdown = false;
	
	public MSMQWorker(MSMQEngine engine, final MSMQListener listener) {
		this.listener = listener;
		this.engine = engine;
	}

	@Override
	public void execute() {
		// No exception leaves execute: doExecute has already called engine.clean() before
		// rethrowing, and the failure is only logged at debug level.
		try {
			doExecute();
		} catch (BridgeGateException e) {
			Log.debug(getClass(), e.getMessage());
		}
	}

	public void doExecute() throws BridgeGateException {
		
		// After shutdown is requested no message is read; the engine is only cleaned.
		if(serviceShutdown) {
			if(engine != null)
				engine.clean();
			return;
		}

		OutputStream outStream = null;
		Map<String,Object> data = null;
		boolean archivingEnabled = false;
		try {
			int bytesRead = 0;
			
			logger.debug("Getting message from MSMQ...");

			// A transaction exists only for transactional engines, otherwise null is passed on;
			// the same transaction object is given to getMessage and to every adapter notified for
			// this message.
			MSMQTransaction transaction = engine.isTransactional() ? engine.createTransaction() : null;
			try {
				File tempFile = null;
				try {
					data = engine.getMessage(transaction);
					
					byte[] bytes = (byte[])data.get("BODY");
					// A missing BODY entry counts as zero bytes, so an empty message still goes on
					// to dispatch.
					bytesRead = bytes != null ? bytes.length :0;
					
					// Only the first scheduled service decides how the body is staged, and every
					// later service receives it the same way. If the list is empty, get(0) throws
					// and is handled like a failed read.
					Service svc = (Service)listener.getWorkflowsToExecute().get(0);
					Workflow wf = BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getWFName(), false);
										
					if(wf.archiveTransactionData()) {
						archivingEnabled = true;
						// Archiving path: the body goes to a temp file whose absolute path is
						// later passed to the real-time manager, and outStream stays null.
						String localFile = FileUtil.getTempFileName("BRIDGEGATE_SERVER_MSMQ", "IN_", ".dat");
						tempFile = new File(localFile);
						try(OutputStream fo = new FileOutputStream(tempFile)) {
							if (bytes != null) {
								fo.write(bytes);
								fo.flush();
							}
						}
					} else {					
						// Direct path: the body is copied into a buffer sized to it, which every
						// adapter then reads through its own DataStream wrapper.
						outStream = new ByteArrayOutputStream(bytesRead);
						if(bytesRead > 0)
							outStream.write(bytes);
					}
					
				} catch(Exception e) {
					// interruption as a result of service shutdown, we want to catch anything if
					// service is not shutting down, otherwise this is stopping the service
					if(!serviceShutdown)
						throw e;
					// if shutting down, ignore it and just log event
					logger.debug("Interrupted on queue read call.");
				}
				logger.debug("# of bytes read: " + bytesRead);
				if(!serviceShutdown) {
					logger.debug("<"+engine.getHost()+"/"+engine.getQueueName()+"> Length of data received: "+bytesRead);
					logger.debug("Number of sch to notify: "+listener.getWorkflowsToExecute().size());

					// Each non-null service gets its own WFSession. The adapter obtained for that
					// session is bound to this engine and transaction and registered under the
					// GetData id.
					for (Service sch : listener.getWorkflowsToExecute()) {
						if(sch == null)
							continue;
						WFSession wfs = new WFSession();
						Workflow wf = BridgeGateController.getInstance().
								getWorkflowByName(sch.getAccountName(), sch.getWFGroup(), sch.getWFName());
						if(wf != null) {
							GetData gd = wf.getFirstGetData();
							BridgeGateMSMQAdapter adapter = (BridgeGateMSMQAdapter)gd.getAdapter(wfs);
							adapter.setMqEng(this.engine);
							adapter.setTransaction(transaction);
							// Set from this workflow's own archive flag, which may differ from the
							// first service's flag that chose how the body was staged.
							adapter.getAdapterAttributeMap().put("INBOUND_DIRECT_MODE", wf.archiveTransactionData() ? "FALSE" : "TRUE" );
							wfs.getSyncAdapterMap().put(gd.getId(), adapter);
							
							// message attributes
							adapter.getAdapterAttributeMap().put("LABEL_DATA",data.get("LABEL"));
							adapter.getAdapterAttributeMap().put("SENTTIME",data.get("SENTTIME"));
							adapter.getAdapterAttributeMap().put("ARRIVEDTIME",data.get("ARRIVEDTIME"));
							adapter.getAdapterAttributeMap().put("ACK",data.get("ACK"));
							adapter.getAdapterAttributeMap().put("APPSPECIFIC",data.get("APPSPECIFIC"));
							adapter.getAdapterAttributeMap().put("AUTHLEVEL",data.get("AUTHLEVEL"));
							adapter.getAdapterAttributeMap().put("DELIVERY",data.get("DELIVERY"));
							adapter.getAdapterAttributeMap().put("JOURNAL",data.get("JOURNAL"));
							adapter.getAdapterAttributeMap().put("MAXTIMETOREACHQUEUE",data.get("MAXTIMETOREACHQUEUE"));
							adapter.getAdapterAttributeMap().put("MAXTIMETORECEIVE",data.get("MAXTIMETORECEIVE"));
							adapter.getAdapterAttributeMap().put("MSGCLASS",data.get("MSGCLASS"));
							adapter.getAdapterAttributeMap().put("PRIVLEVEL",data.get("PRIVLEVEL"));
							adapter.getAdapterAttributeMap().put("SIGNATURE",data.get("SIGNATURE"));							
							adapter.getAdapterAttributeMap().put("TRACE",data.get("TRACE"));
							adapter.getAdapterAttributeMap().put("PRIORITY",data.get("PRIORITY"));
							
							logger.debug("Triggering non blocking asynchronous processing "+"for ["+sch.getName()+"] execution: "+engine.getQueueName());
							
							if(!archivingEnabled) {
								adapter.setInboundDataStream(new DataStream((ByteArrayOutputStream)outStream));
								// Transactional adapters that do not auto-commit, and services
								// limited to one concurrent thread, go through processEvent; all
								// others go through processMultiEvent on the service's worker
								// group.
								if((adapter.isTransactional() && adapter.notAutoCommit()) || sch.getMaxConcurrentWorkflowThreads() == 1)
									RealTimeManager.getInstance().processEvent("BridgeGateMSMQ",null,sch,wfs);
								else
									RealTimeManager.getInstance().processMultiEvent("BridgeGateMSMQ",null,sch,wfs,sch.getWorkerGroup());
								continue;
							}

							if((adapter.isTransactional() && adapter.notAutoCommit()) || sch.getMaxConcurrentWorkflowThreads() == 1)
								RealTimeManager.getInstance().processEvent("BridgeGateMSMQ",tempFile==null ? null:tempFile.getAbsolutePath(),sch,wfs);
							else
								RealTimeManager.getInstance().processMultiEvent("BridgeGateMSMQ",tempFile==null ? null:tempFile.getAbsolutePath(),sch,wfs,sch.getWorkerGroup());
						} else {
							// A missing workflow is logged and skipped; the remaining services are
							// still notified.
							logger.error(new BridgeGateException("sch: " + sch.getName() + " cannot run, " +
									"unable to locate workflow of name: " + sch.getWFName() + "."  +
									"  It's possible the workflow has been renamed or deleted manually from the filesystem"));
						}
					}
				} else {
					// Shutdown arrived during the read: the transaction is rolled back so a
					// transactional receive is undone, then engine resources are released.
					engine.rollback(transaction);
					engine.clean();
				}
			} finally {
				// ByteArrayOutputStream.close has no effect on its contents, so the buffer handed
				// to adapters keeps its data after this.
				if (outStream != null)
					outStream.close();
			}

		} catch (BridgeGateException bge) {
			// Any failure cleans the engine and is rethrown; other throwables are wrapped in a
			// BridgeGateException that keeps only their message.
			engine.clean();
			logger.debug("MSMQWorker read caught exception.",bge);
			throw bge;
		} catch (Throwable e) {
			engine.clean();
			logger.debug("MSMQWorker read caught exception.",e);
			throw new BridgeGateException(e.getMessage());
		}
	}
}
