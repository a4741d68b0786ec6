/*
 * Publishes workflows as Axis2 services under the ws path and routes each call to DynamicService.
 * Before Axis2 handles a request, the service list is rebuilt from RealTimeManager, so a service
 * that is enabled, disabled or changed takes effect on the next call. published holds the names
 * this servlet added, so that only those are withdrawn.
 */
package com.norsalor.bridgegate.services.ws;

import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.dynamicservice.DynamicService;
import com.norsalor.bridgegate.services.socket.ServerSocketManager;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.receivers.RawXMLINOutMessageReceiver;
import org.apache.axis2.transport.http.AxisServlet;

/**
 * The endpoint of the workflows published as web services (web.xml maps it to /ws/*): each enabled
 * service whose workflow starts with a BridgeGateWebService get data answers at /ws/ followed by
 * the last part of its CONNECTIONSTRING; a call runs DynamicService.dispatchWorkflowInOut with the
 * service's account, group and workflow (BG_ACCOUNT, BG_WORKFLOW_GROUP, BG_WORKFLOW).
 */
public class WebServiceServlet extends AxisServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Names of the parameters that carry a call's route; refresh sets them on the AxisService and
	 * each call copies them onto its message context.
	 */
	private static final String[] ROUTE = { "BG_ACCOUNT", "BG_WORKFLOW_GROUP", "BG_WORKFLOW" };

	/**
	 * Holds the names published by the last refresh, and is replaced by each new one.
	 */
	private Set<String> published = new HashSet<String>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Makes Axis2 read the service name from the part of the URL after /ws/.
		configContext.setServicePath("ws");
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// refresh runs before every request and is synchronized, so concurrent requests cannot
		// publish the same service twice.
		refresh();
		super.service(req, resp);
	}

	/** Publishes each enabled web service (with its workflow as it is now) and withdraws the others. */
	private synchronized void refresh() throws AxisFault {
		AxisConfiguration ac = configContext.getAxisConfiguration();
		Set<String> wanted = new HashSet<String>();
		for (Map.Entry<Service, Workflow> e : RealTimeManager.getInstance().getServiceWorkflows().entrySet()) {
			GetData gd = e.getValue().getFirstGetData();
			if (gd == null || !"BridgeGateWebService".equals(gd.getAdapterType()) || !e.getKey().isEnabled()) continue;
			String cs = String.valueOf(ServerSocketManager.attributes(e.getKey(), gd).get("CONNECTIONSTRING"));
			String name = cs.substring(cs.lastIndexOf('/') + 1);
			wanted.add(name);
			AxisService as = ac.getService(name);
			// A service already published is reused, and only its route parameters are set again
			// below.
			if (as == null) {
				as = new AxisService(name);
				as.addParameter(Constants.SERVICE_CLASS, DynamicService.class.getName());
				// With a single operation, calls reach dispatchWorkflowInOut even when the request
				// does not name it.
				as.addParameter("supportSingleOperation", "true");
				InOutAxisOperation op = new InOutAxisOperation(new QName("dispatchWorkflowInOut"));
				op.setMessageReceiver(new RawXMLINOutMessageReceiver() {
					@Override
					public void invokeBusinessLogic(MessageContext in, MessageContext out) throws AxisFault {
						// The route is read from the service at call time, so values set by the
						// latest refresh apply.
						for (String p : ROUTE) in.setProperty(p, in.getAxisService().getParameterValue(p));
						super.invokeBusinessLogic(in, out);
					}
				});
				as.addOperation(op);
				ac.addService(as);
			}
			// These are set on every refresh, so a changed account, group or workflow needs no new
			// AxisService.
			as.addParameter(ROUTE[0], e.getKey().getAccountName());
			as.addParameter(ROUTE[1], e.getKey().getWFGroup());
			as.addParameter(ROUTE[2], e.getKey().getWFName());
		}
		// Subtracting wanted leaves only names no longer wanted; e.g. {A,B} before and {B,C} now
		// withdraws only A.
		published.removeAll(wanted);
		for (String name : published) ac.removeService(name);
		published = wanted;
	}
}
