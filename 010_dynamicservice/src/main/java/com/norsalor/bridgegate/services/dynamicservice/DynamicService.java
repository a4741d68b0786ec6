/*
 * Exposes an Axis2 web service that routes each SOAP call to a workflow chosen by the BG_ACCOUNT,
 * BG_WORKFLOW_GROUP and BG_WORKFLOW properties on the current message context. Both public
 * operations read those properties and the HTTP headers, wait on the memory manager, and call
 * processWorkflow, which resolves the workflow's service and hands off to runServiceWorkflow. That
 * method wires the request into the first GetData's adapter inside a new session and checks
 * credentials with doAuthentication. It then opens a pipe when a SendData answers that GetData,
 * records request details and starts the workflow on its own ServiceThread. The in-out operation
 * parses whatever the workflow writes into that pipe as its reply, while the in-only operation
 * ignores the pipe.
 */
package com.norsalor.bridgegate.services.dynamicservice;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.MemoryManager;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.SynchronousResponseAdapter;
import com.norsalor.bridgegate.adapter.WebServiceAdapter;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceThread;
import com.norsalor.bridgegate.services.ws.BGWebServiceRequest;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jws.WebMethod;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * The class keeps no fields; the dispatch operations and runServiceWorkflow read
 * MessageContext.getCurrentMessageContext(), so they depend on running on the thread that serves
 * the Axis2 request.
 */
public class DynamicService
{
	/**
	 * One-way operation: the stream returned by processWorkflow is dropped, so the caller never
	 * waits for the workflow's result.
	 */
	@WebMethod
	public void dispatchWorkflowInOnly (OMElement body) throws AxisFault
	{
		try
		{
		    MessageContext messageContext = 
	               MessageContext.getCurrentMessageContext();
		    // Requires the message to have come over HTTP with a servlet request stored on the
		    // context, because getHeaderValues reads header names straight from it.
		    Map <String, String> headerValues = this.getHeaders(messageContext);
            String accountName = (String) messageContext.getProperty("BG_ACCOUNT");
            String wfGroupName = (String) messageContext.getProperty("BG_WORKFLOW_GROUP");
            String wfName = (String) messageContext.getProperty("BG_WORKFLOW");
            if (accountName == null || wfGroupName == null || wfName == null)
            {
                // Missing routing properties are reported the same way as an invalid workflow
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
            }
            
            // The name only labels the memory wait; for account "sales", group "orders" and
            // workflow "import" it is "DynamicService-sales/orders/import".
            String serviceName = "DynamicService-" + accountName + "/" +
            					  wfGroupName + "/" +
            					  wfName;
            
            // Blocks until enough memory is available
            MemoryManager.getInstance().waitForMoreMemory(serviceName);
            this.processWorkflow(accountName, wfGroupName, wfName, body, headerValues);
		}
		catch (BridgeGateException bgex)
		{
		    // A BridgeGateException becomes a SOAP fault that carries the localized message and
		    // keeps the original as its cause.
		    throw new AxisFault(bgex.getMessage(), bgex);
		}
	}
	
	/**
	 * Returns null when no SendData in the workflow answers the first GetData; otherwise this
	 * thread reads the reply that the workflow thread writes into the pipe.
	 */
	@WebMethod
	public OMElement dispatchWorkflowInOut (OMElement body)throws AxisFault
	{
	    OMElement bgResponse = null;
	    try
	    {
	        MessageContext messageContext = 
	               MessageContext.getCurrentMessageContext();
	        Map <String, String> headerValues = this.getHeaders(messageContext);
            String accountName = (String) messageContext.getProperty("BG_ACCOUNT");
            String wfGroupName = (String) messageContext.getProperty("BG_WORKFLOW_GROUP");
            String wfName = (String) messageContext.getProperty("BG_WORKFLOW");
            if (accountName == null || wfGroupName == null || wfName == null)
            {
                // Missing routing properties are reported the same way as an invalid workflow
                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
            }
            
            String serviceName = "DynamicService-" + accountName + "/" +
			  wfGroupName + "/" +
			  wfName;
	    
            // Blocks until enough memory is available
            MemoryManager.getInstance().waitForMoreMemory(serviceName);
	        // The workflow is already running on another thread here, so reads from this piped
	        // stream block until that thread writes data or closes its end.
	        InputStream syncResponseInPipe = this.processWorkflow(accountName, wfGroupName, wfName, body, headerValues);
	        if (syncResponseInPipe == null)
	        {
	            bgResponse = null;
	        }
	        else
	        {
	            try
	            {
	                XMLInputFactory inFactory = XMLInputFactory.newInstance();
	                XMLStreamReader parser; 
	                parser = inFactory.createXMLStreamReader(syncResponseInPipe);
	    		    StAXOMBuilder builder = new StAXOMBuilder(parser);
	    		    // The root element of the piped document becomes the SOAP response body.
	    		    bgResponse = builder.getDocumentElement();
	            }
	            catch(XMLStreamException ex)
	            {
	                // Parse failures are reported with the same generic system error; the stream
	                // exception itself is not attached.
	                throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
	            }
	        }
	    }
	    catch (BridgeGateException bgex)
	    {
	        throw new AxisFault(bgex.getMessage(), bgex);
	    }
	    
	    return bgResponse;
	}
	
    /**
     * Looks up the group by account and name, then the workflow, then its service; a miss at any
     * step gives the same ERR_BG_SYS error. An AxisFault, such as the 401 authentication fault,
     * reaches the client unchanged, while any other Throwable is logged and replaced by the
     * generic error.
     */
    private InputStream processWorkflow(String accountName, String wfGroupName, String wfName, OMElement body,
                                       Map <String, String> headerValues) 
           throws AxisFault
    {
        Workflow wf = null;
        Service bgService = null;
        WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(accountName, wfGroupName);
        if (wfGroup != null)
        {
            wf = wfGroup.getWorkflowByName(wfName);
        }
        
        if (wf != null)
        {
            bgService = wf.getService();
        }
        
        if (bgService == null)
        {
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
        }
        
        try
        {
            return runServiceWorkflow(bgService, wf, body, headerValues);
        }
        catch (AxisFault af)
        {
            // Pass These along!
            throw af;
        }
        catch (Throwable th)
        {
            // The full exception stays in the server log; the client only sees the localized
            // generic message.
            Log.error(this.getClass(), "Exception processing BridgeGate Web Service: " + th.getMessage(), th);
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
        }        }
    
    /**
     * The steps run in a fixed order: the session and adapter are set up before authentication,
     * because doAuthentication reads the AUTHENTICATE attribute from the adapter. The thread is
     * started last, after all request info has been added.
     */
    private InputStream runServiceWorkflow(Service bgService, Workflow wf, OMElement body,
                                            Map <String, String> headerValues) 
            throws IOException, XMLStreamException
    {
        MessageContext messageContext =      
           MessageContext.getCurrentMessageContext();

        // First Build Request...
        BGWebServiceRequest rqst = new BGWebServiceRequest(messageContext.getEnvelope());
        rqst.setRequestHeader(headerValues);

        // Now associate BridgeGate's WSA with the getData in the workflow
        WFSession wfs = new WFSession();
        // The session is attached to the workflow before gd.getAdapter(wfs), so the adapter is
        // resolved for this request's session; the headers become session-only variables.
        wf.setWfSession(wfs);
        wfs.addSessionOnlyVariables(headerValues);
        // Assumes the first GetData exists and uses a BridgeGateWebServiceAdapter; otherwise the
        // cast fails and processWorkflow turns the error into ERR_BG_SYS.
        GetData gd = wf.getFirstGetData();
        String getDataId = gd.getId();
        BridgeGateWebServiceAdapter bgAdap = 
                (BridgeGateWebServiceAdapter) gd.getAdapter(wfs);
        // "TRUE" when the workflow does not archive transaction data, "FALSE" when it does.
        bgAdap.getAdapterAttributeMap().put("INBOUND_DIRECT_MODE", wf.archiveTransactionData() ? "FALSE" : "TRUE");
        bgAdap.setHoldRequest(rqst);
        
        // Registers the adapter under the GetData id so that items in the same session can find
        // the synchronous adapter for that GetData.
        wfs.getSyncAdapterMap().put(getDataId, bgAdap);

        PipedInputStream syncResponseInPipe = null;
        
        // Make Sure this one's allowed to access the Workflow...
		Boolean isAuthenticated = doAuthentication(wf, rqst, bgAdap, messageContext);
		// On failure nothing is started: no pipe, no thread, and a fault with code "401" is
		// thrown.
		if (isAuthenticated)
		{
	        // If this SendData has same id as getDataId
            ArrayList sendDatas = wf.getWfItemsByAction("SEND_DATA", wf.getItemList());
	        // Only the first SendData whose sync GetData id matches gets the pipe; if none
	        // matches, the method returns null.
	        for (int j = 0; j < sendDatas.size(); j++)
	        {
	            SendData sd = (SendData) sendDatas.get(j);
	            if (getDataId.equals(sd.getSyncGetDataId()))
	            {
	                syncResponseInPipe = new PipedInputStream();
	                // The adapter owns the writing end and the caller reads the connected input
	                // end.
	                PipedOutputStream syncResponseOutPipe = new PipedOutputStream(syncResponseInPipe);
	                bgAdap.setSyncResponseOutPipe(syncResponseOutPipe);
	                break;
	            }
	        }
            
	        
	        // If other Properties not over-ridden by anything, we may need to set defaults from GetData here...  Such as 
	        // error handler GetData fields...
	        Iterator it = wf.getErrorHandlerMap().values().iterator();
	        // Error handlers that send a synchronous response for this same GetData
	        // (SYNC_GET_DATA_ID equals its id) get copies of the GetData's inbound and outbound
	        // field lists. The clones are new lists, but their elements are shared with the
	        // GetData. Any exception from a handler is swallowed so that a misconfigured handler
	        // does not stop the request.
	        while (it.hasNext()) {
	       
	            Object handler = it.next();
	            
	            if (handler instanceof OutboundTemplate) {
	                OutboundTemplate ot = (OutboundTemplate) handler;
	            
	                try {
	                    IAdapter errAdapter = ot.getAdapter(wfs, "");
	                    if (errAdapter != null && 
	                        errAdapter instanceof SynchronousResponseAdapter && 
	                        errAdapter.getAdapterAttributeMap().containsKey("SYNC_GET_DATA_ID") &&
	                        getDataId.equals(errAdapter.getAdapterAttributeMap().get("SYNC_GET_DATA_ID")))
	                    {
	                        ot.setInboundFieldList((ArrayList) gd.getInboundFieldList().clone());
	                        ot.setOutboundFieldList((ArrayList) gd.getOutboundFieldList().clone());
	                    }
	                }
	                catch (Exception ex) { }  // just in case the error handler is not assigned properly, so here we don't want it to bomb as well...
	            }
	        } 
	        
	        // Add other relevant Information to Web Service Request...
	        Object remoteAddr = messageContext.getProperty("REMOTE_ADDR");
	        // Taken from the context first; when a servlet request is present, REMOTE_ADDR is
	        // added again below from the servlet's own value.
	        rqst.addRequestInfo("REMOTE_ADDR", (remoteAddr == null ? "" : remoteAddr.toString()));
	        EndpointReference toEPR = messageContext.getTo();
	        rqst.addRequestInfo("REQUEST_URL", (toEPR == null ? "" : toEPR.getAddress()));
	        String soapAction = messageContext.getSoapAction();
	        rqst.addRequestInfo("SOAP_ACTION", (soapAction == null ? "" : soapAction));
	        String operationName = messageContext.getOperationContext().getOperationName();
	        rqst.addRequestInfo("OPERATION_NAME", (operationName == null ? "" : operationName));
	        // Element name and namespace are recorded only when a body was passed; a missing
	        // namespace is stored as an empty string.
	        if (body != null)
	        {
	            rqst.addRequestInfo("REQUEST_ELEMENT_NAME", body.getLocalName());    
                OMNamespace ns = body.getNamespace();
                if (ns != null && ns.getNamespaceURI() != null)
                {
                    rqst.addRequestInfo("REQUEST_ELEMENT_NAMESPACE", ns.getNamespaceURI());
                }
                else
                {
                    rqst.addRequestInfo("REQUEST_ELEMENT_NAMESPACE", "");
                }
	        }
	        OMElement soapHeader = rqst.getRequestHeader();
	        // The header element is stored as its serialized XML text, or as an empty string when
	        // the request has none.
	        rqst.addRequestInfo("SOAP_HEADER", (soapHeader == null) ? "" : soapHeader.toString());
	        Object srvltRqstObj = messageContext.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_SERVLETREQUEST);
	        if (srvltRqstObj instanceof HttpServletRequest)
	        {
	            HttpServletRequest srvltRqst = (HttpServletRequest) srvltRqstObj;
                rqst.addRequestInfo("CONTENT_TYPE", (String) DataFormatter.nvl(srvltRqst.getContentType(), ""));
                // The servlet API returns -1 when the length is unknown, so this can record "-1".
                rqst.addRequestInfo("CONTENT_LENGTH", "" + srvltRqst.getContentLength());
                rqst.addRequestInfo("REFERRER", (String) DataFormatter.nvl(srvltRqst.getHeader("Referer"), ""));
                rqst.addRequestInfo("REMOTE_HOST", (String) DataFormatter.nvl(srvltRqst.getRemoteHost(), ""));
                rqst.addRequestInfo("REMOTE_ADDR", (String) DataFormatter.nvl(srvltRqst.getRemoteAddr(), ""));
	        }
	        
            // Tell the adapter where the File resides...
            if (gd.archiveTransactionData())
            {
                // Only when the first GetData archives data is the envelope written to a temp
                // file; its canonical path is recorded under BGWSA_RQST_TMP_FILE for the adapter.
                String localFile = FileUtil.getTempFileName("BRIDGEGATE_WEB_SERVICE", "bg-dynamic_ws-rqst", "xml");
                    File tmpRqstFile = new File(localFile);
                    WebServiceAdapter.saveSOAPEnvelope(rqst.getEnvelope(), tmpRqstFile, false);
                    rqst.addRequestInfo("BGWSA_RQST_TMP_FILE", tmpRqstFile.getCanonicalPath());
            }
            
	        // Serializes the envelope into a discarded buffer
            OMOutputFormat format = new OMOutputFormat();
            format.setCharSetEncoding("UTF-8");
            rqst.getEnvelope().serialize(new ByteArrayOutputStream(), format);
	        
	        Log.info(this.getClass(), "Initiating workflow for [" + bgService.getName() + "].");
	        // start() returns at once, so this method returns the pipe while the workflow may
	        // still be running.
	        ServiceThread svcThread = new ServiceThread(bgService, wfs);
	        
	        // Start the workflow thread...
	        svcThread.start();
	        
		}
		else
		{
            AxisFault fault = new AxisFault("Authentication failed : Username or Password is incorrect or User does not have security rights");
		    fault.setFaultCode("401");
			throw fault;
		}
		
		// Null unless a matching SendData was found above.
		return syncResponseInPipe;
    } 
    
	/**
	 * Chooses the check from the adapter's AUTHENTICATE attribute. BRIDGEGATE checks the user
	 * store, BASIC compares with credentials in the adapter attributes, and any other constant is
	 * accepted without credentials. Any exception, including valueOf on a name that is not a
	 * constant, is printed and leaves the result false.
	 */
	private Boolean doAuthentication(Workflow wf, BGWebServiceRequest rqst, BridgeGateWebServiceAdapter bgwsa, MessageContext messageContext) 
	{
		
		Boolean isAuthenticated = false;
		String username = null;
		try {

			String accountName = (String) messageContext.getProperty("BG_ACCOUNT");
			String wfGroupName = (String) messageContext.getProperty("BG_WORKFLOW_GROUP");
			String wfName = (String) messageContext.getProperty("BG_WORKFLOW");
 	        String serviceName = "DynamicService-" + accountName + "/" +
						  wfGroupName + "/" +
						  wfName;    		    
        	
        	HashMap<String, Object> attributeMap = bgwsa.getAdapterAttributeMap();
			// Enum valueOf is case-sensitive, so the attribute must match a constant name exactly.
			AuthenticationServices authServ = AuthenticationServices.valueOf((String)GeneralUtil.getOrElse((String)attributeMap.get("AUTHENTICATE"), 
													"NONE"));
	
			switch (authServ) {
	
	    		case BRIDGEGATE:
					
					if (rqst.hasCredentials()) {
		
                        try {
	            
                        	username = rqst.getUsername();
    		
                        	IAuthService authService = new AuthServiceImpl();
			            	User user = authService.authenticateUser(username,
                        	                                            rqst.getPassword(),
                        	                                            null);
                        	// A valid login alone is not enough; the user must also have web
                        	// service rights.
                        	if (user != null && user.canUseBGWebSvc()) {
						
								isAuthenticated = true;
                            	Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " User [" + username + "] PASSED authentication using BRIDGEGATE... "); 
							}
							else {
								
                            	Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " User [" + username + "] FAILED to authenticate using BRIDGEGATE..."); 
								
							}
						}
						catch (LoginException lex) {
							
                            Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " User [" + username + "] FAILED to authenticate using BRIDGEGATE..."); 
						}
						catch (UserInputValidationException ex) {
							
                            Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " User [" + username + "] FAILED to authenticate using BRIDGEGATE..."); 
						}						
					}
					else {
		
                        Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " No Credentials provided, FAILED to authenticate using BRIDGEGATE...");
					}
					break;
	
	    		case BASIC:
					if (rqst.hasCredentials()) {
		
                    	// Looked up ignoring case, so attribute keys "USERNAME" or "username" also
                    	// match.
                    	String expectdUsername = getValueFromMap(attributeMap, "Username");
						String expectdPassword = getValueFromMap(attributeMap, "Password");

                        username = rqst.getUsername();
            	        // Plain string equality: a missing expected value never matches, and a
            	        // null request username throws into the outer catch, giving false.
            	        if (username.equals(expectdUsername) && 
                	        rqst.getPassword().equals(expectdPassword)) {
		
							isAuthenticated = true;    
                        	Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " User [" + username + "] PASSED authentication using BASIC... "); 
						}
						else {
	
                            Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " User [" + username + "] FAILED to authenticate using BASIC..."); 
						}
					}
					else {
	
                        Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " No Credentials provided, FAILED to authenticate using BASIC...");
					}
	
					break;
			
				default:
					
					isAuthenticated = true;
                	Log.debug(this.getClass(), "Recieved Request for " + serviceName + " from IP=" + messageContext.getProperty("REMOTE_ADDR") + " No Authentication performed.");
					break;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	    // Recorded whether the check passed or failed; it is empty when no credentials were read.
	    rqst.addRequestInfo("USERNAME", (username == null ? "" : username));
        
		return isAuthenticated;
	}


	/**
	 * Scans every key linearly and returns the value of the first key equal to lookupKey ignoring
	 * case, or null when none matches. When several keys differ only by case, the HashMap's
	 * iteration order decides which one wins. A non-String key or value is caught and yields null.
	 */
	private String getValueFromMap(HashMap<String, Object> attributeMap, String lookupKey) {
	
		String retVal = null;
		
		try {
			
			Iterator iterator = attributeMap.keySet().iterator();
		
			while (iterator.hasNext()) {
				
				String key = (String) iterator.next();
				if (key.equalsIgnoreCase(lookupKey)) {
				
					retVal = (String) attributeMap.get(key);
					break;					
				}
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return retVal;		
	}
	
	
	/**
	 * Takes the servlet request that the HTTP transport stored on the message context.
	 */
	public Map<String,String> getHeaders(MessageContext msgCtx) {

        HttpServletRequest servletRequest = 
                (HttpServletRequest) msgCtx
                .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

        return getHeaderValues(servletRequest);
    
    }
	
	
	public  Map<String,String> getHeaderValues(HttpServletRequest request){

		Map<String,String> map = new CaseInsensitiveMap<>();

		// A header sent several times gives one entry holding only the value returned by
		// getHeader(name).
		for (Enumeration headers =request.getHeaderNames(); headers.hasMoreElements();) {

			String  name =(String) headers.nextElement();

			String   value =request.getHeader(name);

			// Keys are lower-cased, and because the map also ignores case, "Content-Type" and
			// "content-type" are the same entry.
			map.put(name.toLowerCase(), value);
		}

		return map;
	}
}
