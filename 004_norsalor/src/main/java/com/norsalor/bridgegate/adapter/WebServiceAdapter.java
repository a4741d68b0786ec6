/*
 * Calls a SOAP web service for a workflow item and turns the reply into a DataStream. Separately,
 * it parses a WSDL into JSON listing its SOAP bindings, operations, parameters and service ports.
 * Sends enter through writeDataToAdapter and reads through readDataFromAdapter; both reach
 * execWSCall, which picks either the WS-Security (Rampart) path or the plain Axis2 path. Each path
 * expands session variables in the attributes, builds a ServiceClient and request envelope,
 * optionally archives request and reply, and converts the reply with createWsDataStream. A send's
 * reply waits in syncResponse until it is read or discarded, while the XML factories and Axis2
 * contexts are static and shared.
 */
package com.norsalor.bridgegate.adapter;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.ibm.wsdl.BindingOperationImpl;
import com.ibm.wsdl.PartImpl;
import com.ibm.wsdl.PortImpl;
import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.soap.SOAPBindingImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12BindingImpl;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.adapter.webservices.BasicCredentials;
import com.norsalor.bridgegate.adapter.webservices.Credentials;
import com.norsalor.bridgegate.adapter.webservices.InMemoryPWCBHandler;
import com.norsalor.bridgegate.adapter.webservices.KerberosCredentials;
import com.norsalor.bridgegate.adapter.webservices.NoneCredentials;
import com.norsalor.bridgegate.adapter.webservices.RampartCredentials;
import com.norsalor.bridgegate.adapter.webservices.SpnegoAuthScheme;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.bridgegate.localization.EncodeableMessage;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.CachedWSDL;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.KerberosCachedWSDL;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Address;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.OMXMLParserWrapper;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.NamedValue;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;

import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;
import org.apache.axis2.transport.http.security.SSLProtocolSocketFactory;
import org.apache.axis2.util.ArrayStack;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.params.DefaultHttpParams;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.util.TextUtils;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.rampart.policy.model.CryptoConfig;
import org.apache.rampart.policy.model.RampartConfig;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * attributeMap, wfItem, wfItemId, wfSession and the inbound and outbound field lists used
 * throughout are inherited from WSAdapterInfo. The instance fields below hold per-call and
 * per-WSDL state, while the static ones are shared by every instance.
 */
public class WebServiceAdapter extends WSAdapterInfo implements IAdapter {
	
	
	/**
	 * Suffixes for the archived reply (IN) and request (OUT) envelopes. getSOAPFile swaps the
	 * trailing DAT of a sent file for them, so /arc/T1.DAT becomes /arc/T1.WS-OUT.DAT for the
	 * request and /arc/T1.WS-IN.DAT for the reply.
	 */
	public static final String WS_IN_FILE_EXT = "WS-IN.DAT";
	public static final String WS_OUT_FILE_EXT = "WS-OUT.DAT";
	
	/**
	 * Reply of the last writeDataToAdapter call. The next readDataFromAdapter returns it instead
	 * of calling the service again. It is null when there was none and is reset by clear and
	 * closeDataCollector. Marked transient, so Java serialization leaves it out.
	 */
	private transient DataStream syncResponse;
	
	/**
	 * Created lazily by getXMLInputFactory and getXMLOutputFactory, then reused by every instance
	 * of the class.
	 */
	private static transient XMLInputFactory xmlInputFactory;
	private static transient XMLOutputFactory xmlOutputFactory;
	/**
	 * Axis2 configuration contexts, each built once from the default file-system setup under the
	 * class lock on first use. createSvcClient builds axisDfltConfig for plain and
	 * HTTP-authenticated calls; createSvcClientRampart builds rampartDfltConfig for WS-Security
	 * calls.
	 */
	private static transient ConfigurationContext axisDfltConfig;
	private static transient ConfigurationContext rampartDfltConfig;
	
	ArrayList inValuesList = new ArrayList();
	ArrayList outValuesList = new ArrayList();
	
	/**
	 * WSDL loaded by processWSDL and read again by populateOpAndSrvCombos to find service ports.
	 * resetWSDLInfo sets it back to null, including after any parse error.
	 */
	CachedWSDL cachedWSDL = null;
	/**
	 * Binding style handed to populateInAndOutTreeForOperation. It starts as document and keeps
	 * whatever populateOpAndSrvCombos last assigned; resetWSDLInfo does not reset it.
	 */
	String wsdlStyle = "document";
	
	/**
	 * Cleared together with cachedWSDL and schema by resetWSDLInfo whenever a WSDL is loaded or
	 * fails to parse.
	 */
	ArrayList soapBindingsList = new ArrayList();
	ArrayList operationsList = new ArrayList();
	ArrayList servicePortsList = new ArrayList();

	SchemaImpl schema = null;
	
	/**
	 * Get String name of adapter type.
	 * @return "Web Service"
	 */
	@Override
	public String getAdapterType() {
		return "Web Service";
	}
	
	@Override
	public void clear() {
		// Drops the stored reply after the inherited state is cleared, so a later read calls the
		// service instead of returning an old response.
		super.clear();
		syncResponse = null;
	}
	
	static XMLInputFactory getXMLInputFactory() {
		// Built on the first call; later calls, from any instance, get the same factory.
		if(xmlInputFactory == null) xmlInputFactory = XMLInputFactory.newInstance();
		return xmlInputFactory;
	}
	
	static XMLOutputFactory getXMLOutputFactory() {
		// Same lazy pattern as getXMLInputFactory. The writers in handleWSParams and
		// createWsDataStream come from this factory.
		if(xmlOutputFactory == null) xmlOutputFactory = XMLOutputFactory.newInstance();
		return xmlOutputFactory;
	}

	/**
	 * Return the synchronous response of a previous send if there is one; otherwise,
	 * unless this is a SendData item, call the web service and return its response.
	 * @return DataStream object, or null for a SendData item without a response
	 * @see com.norsalor.bridgegate.adapter.IAdapter#readDataFromAdapter() 
	 */
	@Override
	public DataStream readDataFromAdapter() throws Exception {
		DataStream dataStream = null;
		// A send stores its reply in syncResponse, so a read that follows it gets that reply
		// without a second network call.
		if(syncResponse != null) {
			dataStream = syncResponse;
		} else {
			// A SendData item without a stored reply has nothing to read. Its call already
			// happened in writeDataToAdapter, possibly without waiting for a response.
			if(wfItem instanceof SendData) {
				return null;
			} else {
				// Any other item makes the call here with no send stream, so createPayload fills
				// the request from field values.
				dataStream = execWSCall(null, false);
			}
		}
		return dataStream;
	}

	private void appendStatusMessage(String name, Object value) {
		// Writes a line such as Encoding: UTF-8 to the item's status using the value's toString,
		// so envelopes appear as their full XML text.
		getWorkFlowItem().appendStatusMessage(name + ": " + value);
	}
	
	private void addCustomSchemes() {
		// Registers the SPNEGO scheme under the name Negotiate with the commons-httpclient auth
		// registry. It also makes Negotiate the only entry in the process-wide default priority
		// list. execWSCallInner calls this on every request before the client is built, so
		// Kerberos options in createSvcClient find the scheme registered.
		AuthPolicy.registerAuthScheme("Negotiate", SpnegoAuthScheme.class);
		HttpParams params = DefaultHttpParams.getDefaultParams();
		ArrayList<String> schemes = new ArrayList<String>();
		schemes.add("Negotiate");
		params.setParameter(AuthPolicy.AUTH_SCHEME_PRIORITY, schemes);
	}
	
	/**
	 * Make a remote call to a web service.
	 * @param sendDataStream
	 * @param isSendData
	 * @return DataStream object
	 * @throws BridgeGateException
	 * @throws AxisFault
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private DataStream execWSCall(DataStream sendDataStream, boolean isSendData)
			throws BridgeGateException, AxisFault, IOException,
			XMLStreamException 
	{
		try {
			// Only WS_SECURITY in the AUTHENTICATE attribute yields RampartCredentials and the
			// Rampart path. Kerberos, basic and no authentication all go through execWSCallInner,
			// which applies them as HTTP authentication.
			Credentials credentials = (attributeMap != null) ? getCredentials(attributeMap) : new NoneCredentials();
			
			if (credentials instanceof RampartCredentials) {
			
				return execWSCallInnerRampart(sendDataStream, isSendData);
				
			} else {
			
				return execWSCallInner(sendDataStream, isSendData);
				
			}
		} catch(Exception e) {
			// Every failure is logged at debug level and rethrown unchanged, so callers still see
			// the original BridgeGateException, AxisFault or other type.
			Log.debug(getClass(), e);
			throw e;
		}
	}
	
	/**
	 * Make a remote call to a web service.
	 * @param sendDataStream
	 * @param isSendData
	 * @return DataStream object
	 * @throws BridgeGateException
	 * @throws AxisFault
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private DataStream execWSCallInner(DataStream sendDataStream, boolean isSendData)
			throws BridgeGateException, AxisFault, IOException,
			XMLStreamException 
	{
		// Must run before createSvcClient so that the Negotiate scheme used for Kerberos
		// credentials is registered.
		addCustomSchemes();
		DataStream retDataStream = null;
		// Raw attribute values. Most are expanded with session variables further down, after the
		// required-value checks.
		String urlStr = (String)attributeMap.get("CONNECTIONSTRING");
		String targetNamespace = (String)attributeMap.get("TARGET_NAMESPACE");
		String rqstElemName = (String)attributeMap.get("REQUEST_ELEMENT_NAME");
		String soapAction = (String)attributeMap.get("SOAP_ACTION");
		String soapPrefix = (String)attributeMap.get("SOAP_PREFIX");
		String username = (String)attributeMap.get("USERNAME");
		String password = (String)attributeMap.get("PASSWORD");
		String bindingStyle = (String)attributeMap.get("BINDING_STYLE");
		// Defaults to true when MAINTAIN_SESSION is absent. createSvcClient turns it into
		// REUSE_HTTP_CLIENT with Boolean.valueOf, so any text other than true, in any letter case,
		// means false.
		String keepSession = (null != (String)attributeMap.get("MAINTAIN_SESSION")) 
				? (String)attributeMap.get("MAINTAIN_SESSION") : "true";
		String sslType = (String)attributeMap.get("SSL_TYPE");
		// KEY_ALIAS is expanded here with its own name as the third argument, unlike the later
		// expansions, which pass an empty string.
		String alias = expandWithSessionVars(wfItem.getId(), (String)attributeMap.get("KEY_ALIAS"), "KEY_ALIAS");
		
		try
		{
			// The alias check only adds status messages. A missing private-key alias does not stop
			// the call, and any exception from the keystore lookup is logged and ignored.
			if( !TextUtils.isEmpty(alias) && !BridgeGateController.getInstance().hasKeyAlias(alias)) {
				EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
				encMsg.addArgument(alias);
				encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
				
				// A second message is added when the alias fails the private-key check yet is
				// found by the wider keystore lookup; the message key labels it a keystore alias.
				if( BridgeGateController.getInstance().hasKeystoreAlias(alias) ) {
					encMsg = new EncodeableMessage("FRG_KEYSTORE_ALIAS");
					encMsg.addArgument(alias);
					encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
					getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
				}
			}
		}
		catch(Exception ex) {
			Log.error(getClass(), " execWSCallInner() error checking keystore alias: ", ex);
		}
		
		String timeout = (String)attributeMap.get("TIMEOUT");
		
		// Only the exact text TRUE switches these options on; true or yes leave them off.
		boolean writeSOAPBody = "TRUE".equals(attributeMap.get("WRITE_SOAP_BODY"));
		// Sending the source document as the SOAP body applies only to sends; reads always build
		// the request from fields.
		boolean sendSrcAsSOAPBody = isSendData && "TRUE".equals(attributeMap.get("SEND_SOURCE_AS_SOAP_BODY"));
		
		appendStatusMessage("URL", urlStr);
		appendStatusMessage("Target Namespace", targetNamespace);
		appendStatusMessage("SOAPAction", soapAction);
		appendStatusMessage("Write SOAP Body", writeSOAPBody);
		appendStatusMessage("Binding Style", bindingStyle);
		appendStatusMessage("SSL Type", sslType);

		// DATA_SIZE is reset to 0 before the call, so a call that fails leaves 0 rather than an
		// earlier size. setHasMoreData(false) marks the single reply as the whole result.
		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");
		setHasMoreData(false);
		
		// The checks look at the attribute values before session-variable expansion.
		if( urlStr == null || urlStr.length() == 0 ) {
			throw new BridgeGateException( LocalizedText.encodeKey( "ERR_PROPERTIES_NOT_SET" ) );
		}
		// REQUEST_ELEMENT_NAME names the wrapper element that createPayload builds, so it is
		// needed only when the source is not sent as the body.
		if( !sendSrcAsSOAPBody && (rqstElemName == null || rqstElemName.length() == 0) ) {
			throw new BridgeGateException( LocalizedText.encodeKey( "ERR_PROPERTIES_NOT_SET" ) );
		}

		// An ID attribute, when present, replaces the item ID as the scope for the
		// session-variable expansions below.
		String id = (String)attributeMap.get("ID");
		if (id == null) {
			id = wfItem.getId();
		}

		// Substitute session variables
		urlStr = expandWithSessionVars(id, urlStr, "");
		targetNamespace = expandWithSessionVars(id, targetNamespace, "");
		rqstElemName = expandWithSessionVars(id, rqstElemName, "");
		soapAction = expandWithSessionVars(id, soapAction, "");
		username = expandWithSessionVars(id, username, "");
		password = expandWithSessionVars(id, password, "");
		timeout = expandWithSessionVars(id, timeout, "");

		// The expanded URL, and the user name when not empty, are published as item variables; the
		// password is not.
		wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
		if (username != null && username.length() > 0) {
			wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
		}
		
		// getCredentials is called again here, so createSvcClient receives a fresh credentials
		// object built from the current attributes.
		ServiceClient sender = createSvcClient(urlStr, soapAction, getCredentials(attributeMap), timeout, keepSession, sslType);
		AxisConfiguration config = sender.getAxisConfiguration();
		// Custom headers go onto the client options before the call. The handler list then set on
		// the client's AxisConfiguration holds one new WebServiceClientHandler for the inbound
		// phases up to and including post-dispatch.
		addCustomHttpHeaders(sender);
		ArrayList al = new ArrayList();
		al.add(new WebServiceClientHandler());
		config.setInPhasesUptoAndIncludingPostDispatch(al);

		String soapVersionURI = sender.getOptions().getSoapVersionURI();
		appendStatusMessage("SoapVersionURI", soapVersionURI);
		SOAPFactory soapFactory;
		// Only the SOAP 1.2 envelope namespace selects the 1.2 factory. Any other value, null
		// included, gives SOAP 1.1, so the envelope matches the version on the options.
		if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersionURI)) {
			soapFactory = OMAbstractFactory.getSOAP12Factory();
		} else {
			soapFactory = OMAbstractFactory.getSOAP11Factory();
		}
		
		SOAPEnvelope envelope = null;
		// With SEND_SOURCE_AS_SOAP_BODY, the outgoing document becomes the body or the whole
		// envelope. Otherwise createPayload wraps field values in the request element.
		if( sendSrcAsSOAPBody ) {
			envelope = parseSOAPRqstBody(sendDataStream, soapFactory);
		} else {
			envelope = createPayload(targetNamespace, rqstElemName, sendDataStream, bindingStyle, soapPrefix, soapFactory);
		}
		appendStatusMessage("Envelope", envelope);
		// add SOAP headers
		sender.addHeadersToEnvelope(envelope);

		// The request is archived before sending, so it is kept even when the call then fails.
		// serialize is used without consuming, so the envelope can still be sent.
		if( wfItem.archiveTransactionData() ) {
			File soapFile = getSOAPFile(sendDataStream, WS_OUT_FILE_EXT, wfSession, wfItem);
			saveSOAPEnvelope(envelope, soapFile, false);
			wfItem.addFileName(soapFile.getName());
		}
		
		// The envelope is attached directly to a MessageContext and sent through the anonymous
		// out-in operation. What gets sent is therefore the envelope built above, with the headers
		// just added.
		MessageContext messageContext = new MessageContext();
		messageContext.setServiceContext(sender.getServiceContext());
		messageContext.setEnvelope(envelope);
		OperationClient operationClient = sender.createClient(ServiceClient.ANON_OUT_IN_OP);
		operationClient.addMessageContext(messageContext);
		
		// Reads always wait for a reply. A SendData item waits only when it asks for a synchronous
		// response, and that choice is passed as the blocking flag of execute.
		boolean rcvResponse = !isSendData ? true : ((SendData)wfItem).isReceiveSynchronousResponse();
		try { operationClient.execute(rcvResponse);
			OMElement o;
			if(rcvResponse) {
				// The reply is taken from the message context labelled In.
				MessageContext response = operationClient.getMessageContext("In");
				SOAPEnvelope resultEnvelope = response.getEnvelope();
				appendStatusMessage("Response Envelope:", resultEnvelope);
				
				// SOAP_USE_ENVELOPE_AS_RESULT set to exactly TRUE returns the whole envelope.
				// Otherwise the first element of the Body is the result, and an empty Body gives
				// null.
				boolean useEnvelopeAsResult = "TRUE".equals(attributeMap.get("SOAP_USE_ENVELOPE_AS_RESULT"));
				if( useEnvelopeAsResult ) {
					o = resultEnvelope;
				} else {
					o = (OMElement) resultEnvelope.getBody().getFirstElement();
				}

				// getSOAPFile returns a file whenever archiving is on, which this branch has
				// already checked, so soapFile is used without a further null check.
				if( wfItem.archiveTransactionData() ) {
					File soapFile = getSOAPFile(sendDataStream, WS_IN_FILE_EXT, wfSession, wfItem);
					if( soapFile != null ) {
						appendStatusMessage("Response SOAP Filename", soapFile);
					}

					saveSOAPEnvelope(resultEnvelope, soapFile, false);
					wfItem.addFileName(soapFile.getName());
				}
			} else {
				o = null;
			}
			
			// With no result element, reads record DATA_FOUND as FALSE. An error is added only
			// when a reply was awaited, so a send that does not wait ends quietly with a null
			// stream.
			if(o == null) {
				if(! isSendData) {
					wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
				}
				if(rcvResponse) {
					wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_WEBSERVICE_NO_RESPONSE"));
				}
				
			} else {
				// A blank ENCODING falls back to the controller default. Charset.forName throws
				// for unknown names and turns aliases into canonical names, for example utf8 into
				// UTF-8, before the value is used to write the result.
				String encoding = (String)attributeMap.get("ENCODING");
				if( encoding == null || encoding.equals("") ) {
					encoding = BridgeGateController.getDefaultEncoding();
				}
				Charset cs = Charset.forName( encoding );
				encoding = cs.name();
				appendStatusMessage("Encoding", encoding);
				retDataStream = createWsDataStream(writeSOAPBody, o, encoding);
				
				// A failure to measure the stream is only logged. DATA_SIZE then stays at the 0
				// set earlier, and DATA_FOUND is not written.
				try {
					long dataSize = retDataStream.getDataStreamSize();
					if(! isSendData) {
						wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataSize);
						wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", dataSize > 0 ? "TRUE" : "FALSE");
					}
				} catch (Exception e) {
					Log.error(getWfKey(), getClass(), "Couldn't determine size of the data stream, exception: " + e.getMessage());
				}
			}
		} catch(AxisFault axisFault) {
			// The full fault dump goes to the item's error messages. A failure while dumping is
			// printed and does not hide the fault itself.
			try {
				String errStr = dumpToString( axisFault );
				wfItem.appendErrorMessage(errStr);
				Log.debug(getClass(), "AxisFault=" + errStr );
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			Log.debug(getClass(), axisFault);
			StringBuilder bgMsg = new StringBuilder(LocalizedText.encodeKey("ERR_WEBSERVICE_REMOTE_FAULT"));
			// A message containing timeoutexception in any letter case is reported as a timeout
			// and sets COMMUNICATION_ERROR to TRUE for the item.
			String rmtMsg = axisFault.getMessage();
			String rmtDtls = null;
			// A timeout carries no useful detail, so the detail is only read for other faults
			if(StringUtils.contains(rmtMsg.toLowerCase(), "timeoutexception")){
				rmtMsg = LocalizedText.encodeKey("ERR_WS_TIMEOUT");
				wfSession.addWfItemVar(wfItemId, "COMMUNICATION_ERROR", "TRUE");
			} else {
				// The fault detail falls back from getDetail to the SOAP fault detail element, and
				// only its text content is kept.
				Object detail = axisFault.getDetail();
				if(detail == null){
					detail = axisFault.getFaultDetailElement();
				}
				if(detail != null) {
					rmtDtls = ((OMElement)detail).getText();
				}
			}
			// The final text is the remote-fault label, a newline, the message label and the
			// remote message. When there is detail text, a newline and the details label with the
			// detail follow. No extra newline is added when the message already ends with one.
			bgMsg.append("\n" + LocalizedText.encodeKey("ERR_MESSAGE") + " " + rmtMsg);
			if(rmtDtls != null && rmtDtls.length() > 0) {
				if(rmtMsg == null || (! rmtMsg.endsWith("\n"))) bgMsg.append("\n");
				bgMsg.append(LocalizedText.encodeKey("DETAILS") + " " + rmtDtls);
			}
			// The AxisFault is kept as the cause, so its stack trace survives the wrap.
			throw new BridgeGateException(bgMsg.toString(), axisFault);
		} finally { 
			// Runs on success and failure alike, so the transport sender can release what it holds
			// for this message context.
			messageContext.getTransportOut().getSender().cleanup(messageContext);
		}
		// Null when no result element came back.
		return retDataStream;
	}
	

	/**
	 * Make a remote call to a web service.
	 * @param sendDataStream
	 * @param isSendData
	 * @return DataStream object
	 * @throws BridgeGateException
	 * @throws AxisFault
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private DataStream execWSCallInnerRampart(DataStream sendDataStream, boolean isSendData)
			throws BridgeGateException, AxisFault, IOException,
			XMLStreamException 
	{
		// Follows the same steps as execWSCallInner, with four differences. The keystore, its type
		// and its password may come from the WS-Security credentials, and a certificate alias is
		// also checked. The Negotiate scheme and inbound handler are not installed, and the client
		// comes from createSvcClientRampart.
		DataStream retDataStream = null;
		String urlStr = (String)attributeMap.get("CONNECTIONSTRING");
		String targetNamespace = (String)attributeMap.get("TARGET_NAMESPACE");
		String rqstElemName = (String)attributeMap.get("REQUEST_ELEMENT_NAME");
		String soapAction = (String)attributeMap.get("SOAP_ACTION");
		String soapPrefix = (String)attributeMap.get("SOAP_PREFIX");
		String username = (String)attributeMap.get("USERNAME");
		String password = (String)attributeMap.get("PASSWORD");
		String bindingStyle = (String)attributeMap.get("BINDING_STYLE");
		
		String keepSession = (null != (String)attributeMap.get("MAINTAIN_SESSION")) 
				? (String)attributeMap.get("MAINTAIN_SESSION") : "true";
		String sslType = (String)attributeMap.get("SSL_TYPE");
		
		try
		{
			String keyStore = null;
			String keyStoreType = null;
			String keyStorePassword = null;
			// Each keystore setting comes from getRampartKeystoreInfo. When that returns null, it
			// falls back to the controller keystore path, type jks and the controller password.
			// Without Rampart credentials, the controller defaults are used directly.
			Credentials cred =  getCredentials(attributeMap);
			if(cred instanceof RampartCredentials) {
				BridgeGateController controller = BridgeGateController.getInstance();
				RampartCredentials rampartCreds = (RampartCredentials)cred;
				keyStore = (String) GeneralUtil.getOrElse(
						getRampartKeystoreInfo("KEYSTORE", rampartCreds, controller), controller.getKeystore().getAbsolutePath());
				keyStoreType = (String) GeneralUtil.getOrElse(getRampartKeystoreInfo("KEYSTORE_TYPE", rampartCreds, controller), "jks");
				keyStorePassword = (String) GeneralUtil.getOrElse(getRampartKeystoreInfo("KEYSTORE_PWD", rampartCreds, controller), controller.getKeystorePassword());
			}else{
				keyStore = BridgeGateController.getInstance().getKeystore().getAbsolutePath();
				keyStoreType = "jks";
				keyStorePassword = BridgeGateController.getInstance().getKeystorePassword();
			}

			// The private-key alias is checked against the resolved keystore; as in the plain
			// path, this only adds status messages.
			String alias = expandWithSessionVars(wfItem.getId(), (String)attributeMap.get("KEY_ALIAS"), "KEY_ALIAS");
			if(!TextUtils.isEmpty(alias)
					&& !BridgeGateController.getInstance().hasKeyAlias(alias,
							keyStore,
							keyStoreType,
							keyStorePassword)) {
				EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_PRIVATE_ALIAS_");
				encMsg.addArgument(alias);
				encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
				
				if( BridgeGateController.getInstance().hasKeystoreAlias(alias, 
                        keyStore,
                        keyStoreType,
                        keyStorePassword) ) {
					encMsg = new EncodeableMessage("FRG_KEYSTORE_ALIAS");
					encMsg.addArgument(alias);
					encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
					getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
				}
			}
			
			
			// Verify the certificate config for the WS is correct
			alias = expandWithSessionVars(wfItem.getId(), (String)attributeMap.get("USER_CERT_ALIAS"), "USER_CERT_ALIAS");
			// USER_CERT_ALIAS only needs to exist as some keystore entry, so the wider lookup is
			// used here rather than the private-key check.
			if(!TextUtils.isEmpty(alias)
					&& !BridgeGateController.getInstance().hasKeystoreAlias(alias,
							keyStore,
							keyStoreType,
							keyStorePassword)) {
				EncodeableMessage encMsg = new EncodeableMessage("FRG_MISSING_ALIAS_");
				encMsg.addArgument(alias);
				encMsg.addArgument(BridgeGateController.getInstance().getKeystore().getAbsolutePath());
				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeMessage(encMsg));
			}

			
		}
		catch(Exception ex) {
			// Problems while checking aliases are logged and the call goes ahead.
			Log.error(getClass(), " execWSCallInnerRampart() error checking keystore alias: ", ex);
		}

		String timeout = (String)attributeMap.get("TIMEOUT");

		boolean writeSOAPBody = "TRUE".equals(attributeMap.get("WRITE_SOAP_BODY"));
		boolean sendSrcAsSOAPBody = isSendData && "TRUE".equals(attributeMap.get("SEND_SOURCE_AS_SOAP_BODY"));

		appendStatusMessage("URL", urlStr);
		appendStatusMessage("Target Namespace", targetNamespace);
		appendStatusMessage("SOAPAction", soapAction);
		appendStatusMessage("Write SOAP Body", writeSOAPBody);
		appendStatusMessage("Binding Style", bindingStyle);
		appendStatusMessage("SSL Type", sslType);

		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");
		setHasMoreData(false);

		if( urlStr == null || urlStr.length() == 0 ) {
			throw new BridgeGateException( LocalizedText.encodeKey( "ERR_PROPERTIES_NOT_SET" ) );
		}
		if( !sendSrcAsSOAPBody && (rqstElemName == null || rqstElemName.length() == 0) ) {
			throw new BridgeGateException( LocalizedText.encodeKey( "ERR_PROPERTIES_NOT_SET" ) );
		}

		String id = (String)attributeMap.get("ID");
		if (id == null) {
			id = wfItem.getId();
		}

		// Substitute session variables
		urlStr = expandWithSessionVars(id, urlStr, "");
		targetNamespace = expandWithSessionVars(id, targetNamespace, "");
		rqstElemName = expandWithSessionVars(id, rqstElemName, "");
		soapAction = expandWithSessionVars(id, soapAction, "");
		username = expandWithSessionVars(id, username, "");
		password = expandWithSessionVars(id, password, "");
		timeout = expandWithSessionVars(id, timeout, "");

		wfSession.addWfItemVar(wfItem.getId(), "CONNECTIONSTRING", urlStr);
		if (username != null && username.length() > 0) {
			wfSession.addWfItemVar(wfItem.getId(), "USERNAME", username);
		}

		// execWSCall routes only RampartCredentials here, and getCredentials rebuilds the same
		// type from the same attributes. The Rampart branch of createSvcClientRampart is therefore
		// taken.
		ServiceClient sender = createSvcClientRampart(urlStr, soapAction, getCredentials(attributeMap), timeout, keepSession, sslType);
		sender.getAxisConfiguration();
		// Custom HTTP headers are added to the same options that carry the Rampart policy.
		addCustomHttpHeaders(sender);

		String soapVersionURI = sender.getOptions().getSoapVersionURI();
		appendStatusMessage("SoapVersionURI", soapVersionURI);
		SOAPFactory soapFactory;
		if ("http://www.w3.org/2003/05/soap-envelope".equals(soapVersionURI)) {
			soapFactory = OMAbstractFactory.getSOAP12Factory();
		} else {
			soapFactory = OMAbstractFactory.getSOAP11Factory();
		}

		SOAPEnvelope envelope = null;
		if( sendSrcAsSOAPBody ) {
			envelope = parseSOAPRqstBody(sendDataStream, soapFactory);
		} else {
			envelope = createPayload(targetNamespace, rqstElemName, sendDataStream, bindingStyle, soapPrefix, soapFactory);
		}
		appendStatusMessage("Envelope", envelope);
		// add SOAP headers
		sender.addHeadersToEnvelope(envelope);

		if( wfItem.archiveTransactionData() ) {
			File soapFile = getSOAPFile(sendDataStream, WS_OUT_FILE_EXT, wfSession, wfItem);
			saveSOAPEnvelope(envelope, soapFile, false);
			wfItem.addFileName(soapFile.getName());
		}

		MessageContext messageContext = new MessageContext();
		messageContext.setServiceContext(sender.getServiceContext());
		messageContext.setEnvelope(envelope);
		OperationClient operationClient = sender.createClient(ServiceClient.ANON_OUT_IN_OP);
		operationClient.addMessageContext(messageContext);


		boolean rcvResponse = !isSendData ? true : ((SendData)wfItem).isReceiveSynchronousResponse();
		try { operationClient.execute(rcvResponse);
		OMElement o;
		// From here, reply handling matches execWSCallInner: whole envelope or first Body element,
		// optional archive as WS-IN, then DATA_SIZE and DATA_FOUND for reads.
		if(rcvResponse) {
			MessageContext response = operationClient.getMessageContext("In");
			SOAPEnvelope resultEnvelope = response.getEnvelope();
			appendStatusMessage("Response Envelope:", resultEnvelope);

			boolean useEnvelopeAsResult = "TRUE".equals(attributeMap.get("SOAP_USE_ENVELOPE_AS_RESULT"));
			if( useEnvelopeAsResult ) {
				o = resultEnvelope;
			} else {
				o = (OMElement) resultEnvelope.getBody().getFirstElement();
			}

			if( wfItem.archiveTransactionData() ) {
				File soapFile = getSOAPFile(sendDataStream, WS_IN_FILE_EXT, wfSession, wfItem);
				if( soapFile != null ) {
					appendStatusMessage("Response SOAP Filename", soapFile);
				}

				saveSOAPEnvelope(resultEnvelope, soapFile, false);
				wfItem.addFileName(soapFile.getName());
			}
		} else {
			o = null;
		}

		if(o == null) {
			if(! isSendData) {
				wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
			}
			if(rcvResponse) {
				wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_WEBSERVICE_NO_RESPONSE"));
			}

		} else {
			String encoding = (String)attributeMap.get("ENCODING");
			if( encoding == null || encoding.equals("") ) {
				encoding = BridgeGateController.getDefaultEncoding();
			}
			Charset cs = Charset.forName( encoding );
			encoding = cs.name();
			appendStatusMessage("Encoding", encoding);
			retDataStream = createWsDataStream(writeSOAPBody, o, encoding);

			try {
				long dataSize = retDataStream.getDataStreamSize();
				if(! isSendData) {
					wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataSize);
					wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", dataSize > 0 ? "TRUE" : "FALSE");
				}
			} catch (Exception e) {
				Log.error(getWfKey(), getClass(), "Couldn't determine size of the data stream, exception: " + e.getMessage());
			}
		}
		} catch(AxisFault axisFault) {
			// Fault handling is identical to execWSCallInner, so both paths produce the same error
			// text for a given fault.
			try {
				String errStr = dumpToString( axisFault );
				wfItem.appendErrorMessage(errStr);
				Log.debug(getClass(), "AxisFault=" + errStr );
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			Log.debug(getClass(), axisFault);
			StringBuilder bgMsg = new StringBuilder(LocalizedText.encodeKey("ERR_WEBSERVICE_REMOTE_FAULT"));
			String rmtMsg = axisFault.getMessage();
			String rmtDtls = null;
			// A timeout carries no useful detail, so the detail is only read for other faults
			if(StringUtils.contains(rmtMsg.toLowerCase(), "timeoutexception")){
				rmtMsg = LocalizedText.encodeKey("ERR_WS_TIMEOUT");
				wfSession.addWfItemVar(wfItemId, "COMMUNICATION_ERROR", "TRUE");
			} else {
				Object detail = axisFault.getDetail();
				if(detail == null){
					detail = axisFault.getFaultDetailElement();
				}
				if(detail != null) {
					rmtDtls = ((OMElement)detail).getText();
				}
			}
			bgMsg.append("\n" + LocalizedText.encodeKey("ERR_MESSAGE") + " " + rmtMsg);
			if(rmtDtls != null && rmtDtls.length() > 0) {
				if(rmtMsg == null || (! rmtMsg.endsWith("\n"))) bgMsg.append("\n");
				bgMsg.append(LocalizedText.encodeKey("DETAILS") + " " + rmtDtls);
			}
			throw new BridgeGateException(bgMsg.toString(), axisFault);
		} finally { 
			// The transport sender is cleaned up for every outcome, as in the plain path.
			messageContext.getTransportOut().getSender().cleanup(messageContext);
		}
		return retDataStream;
	}
	
	/**
     * Dump the Axis Fault to a string for logging.
     * @param axisFault
     * @return String
     */
    public String dumpToString(AxisFault axisFault) {
    	// Builds one block of text with a labelled line for each part: code, sub-codes, reason
    	// texts, message, node, role and details. Single values pass through getAxisFaultStr, so a
    	// message a<b appears as a&lt;b, while list entries are appended through their toString. A
    	// null fault or null part leaves its label empty, and any exception is printed and the
    	// text built so far returned.
    	StringBuffer buf = new StringBuffer("AxisFault");
    	try {
	       buf.append("\n");
	       buf.append(" faultCode: ");
	       buf.append(getAxisFaultStr(axisFault != null && axisFault.getFaultCode() != null ? axisFault.getFaultCode().toString() : ""));
	       buf.append("\n");
	       buf.append(" faultSubcode: ");
	       if(axisFault != null && axisFault.getFaultSubCodes() != null) {
		       // Each sub-code QName appears on its own line as {namespace}localPart.
		       axisFault.getFaultSubCodes().forEach(qname -> {
		    	   try {
		    		   buf.append("\n");
		    		   buf.append(qname.toString());
		    	   } catch(Exception ex1){
		    		   ex1.printStackTrace();
		    	   }
		       });
	       } else {
	    	   buf.append("");
	       }
	       
	       buf.append("\n");
	       buf.append(" faultReason: ");
	       
	       if(axisFault != null && axisFault.getFaultReasonElement() != null &&
	    		   									axisFault.getFaultReasonElement().getAllSoapTexts() != null) {
	    	   // Every SOAP text of the fault reason is listed, one per line, so reasons given in
	    	   // several languages all appear.
	    	   axisFault.getFaultReasonElement().getAllSoapTexts().forEach(obj -> {
		    	   try {
			       		buf.append("\n");
			       		buf.append(obj.toString());
		    	   } catch(Exception ex1){
		    		   ex1.printStackTrace();
		    	   }
		       });
	       } else {
	    	   buf.append("");
	       }
	       
	       buf.append("\n");
	       buf.append(" faultMessage: ");
	       buf.append(getAxisFaultStr(axisFault != null && axisFault.getMessage() != null ? axisFault.getMessage().toString() : ""));
	       buf.append("\n");
	       buf.append(" faultNode: ");
	       buf.append(getAxisFaultStr(axisFault != null && axisFault.getFaultNode() != null ? axisFault.getFaultNode().toString() : ""));
	       buf.append("\n");
	       buf.append(" faultRole: ");
	       buf.append(getAxisFaultStr(axisFault != null && axisFault.getFaultRole() != null ? axisFault.getFaultRole().toString() : ""));
	       buf.append("\n");
	       buf.append(" faultDetail: ");
	       if(axisFault != null && axisFault.getDetails() != null && !axisFault.getDetails().isEmpty()) {
		       axisFault.getDetails().forEach(e -> {
		    	   try {
			       		buf.append("\n");
			       		buf.append("\t{");
			       	    // Each detail element is written on its own tab-indented line as
			       	    // {namespace}localName: followed by the element's XML.
			       	    buf.append(null == e.getNamespaceURI() ? "" : e.getNamespaceURI());
			       		buf.append("}");
			       		buf.append(null == e.getLocalName() ? "" : e.getLocalName());
			       		buf.append(":");
			       	    buf.append(e.toString());
		    	   } catch(Exception ex1) {
		    		   ex1.printStackTrace();
		    	   }
		       });
	       } else {
	    	   buf.append("");
	       }
	       buf.append("\n");
    	} catch(Exception ex){
    		ex.printStackTrace();
    	}
	    
       return buf.toString();    
    }
    
    /**
     * Null input and any runtime failure of the XML 1.1 escaping both give an empty string, so
     * dumpToString never appends null here.
     */
    private String getAxisFaultStr(String s) {
    	String retval = "";
    	try {
    		if(s != null) {
    			retval = StringEscapeUtils.escapeXml11(s);
    		}
    	}catch (RuntimeException re) {
    		re.printStackTrace();
    	}
    	return retval;
    }

	/**
	 * Get the archive file for a SOAP envelope, derived from the sent data file when possible.
	 * @param sendDataStream
	 * @param fileExt 
	 * @param wfSession
	 * @param wfItem
	 * @return the SOAP file, or null if transaction data is not archived
	 * @throws IOException 
	 */
	public static File getSOAPFile(DataStream sendDataStream,
			String fileExt, WFSession wfSession, IWorkflowItem wfItem) throws IOException
	{
			if( wfItem.archiveTransactionData() ) {
			File soapFile = null;
			// A sent file whose canonical path ends in .DAT gives an archive path beside it:
			// /arc/T1.DAT minus DAT plus WS-IN.DAT is /arc/T1.WS-IN.DAT. Any other name, or no
			// file, falls through to the generated path.
			if( sendDataStream != null && sendDataStream.getFile() != null ) {
				File archiveFile = sendDataStream.getFile();
				String outFilePath = archiveFile.getCanonicalPath();
				if( outFilePath.endsWith(".DAT") ) {
					String soapFilePath = outFilePath.substring(0, outFilePath.length() - 3) + fileExt;
					soapFile = new File(soapFilePath);
				}
			}
			// The fallback directory is built from account and workflow group plus the archive
			// date. The name is transactionId.account.workflow.itemId.0.suffix; with the sequence
			// number fixed at 0, it depends only on those values and the suffix.
			if( soapFile == null ) {
				Transaction trans = wfSession.getTransaction();
				int sequenceNum = 0;
				String location = FileUtil.makeFilePath(trans.getAccountName() + "/" + trans.getWorkflowGroupName()) + "/" +
					FileUtil.getArchiveDateString(wfSession.getArchiveDate());
				String fileName = trans.getTransactionId() + "." + trans.getAccountName() + "." + 
					wfSession.getWorkflowName() + "." + wfItem.getId() + "." + sequenceNum + "." + fileExt;
				soapFile = new File(location, fileName);
				// Creates any missing directories, so the FileOutputStream in saveSOAPEnvelope can
				// open the file.
				soapFile.getParentFile().mkdirs(); // create all needed directories
			}
			return soapFile;
		}
		return null;
	}

	/**
	 * Write SOAP envelope to file.
	 * @param envelope
	 * @param soapFile
	 * @param consume
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public static void saveSOAPEnvelope(SOAPEnvelope envelope, File soapFile, boolean consume) throws IOException, XMLStreamException {
		// Always writes UTF-8, whatever ENCODING says, and closes the stream even when
		// serialization fails. With consume set, the tree is streamed out and cannot be read
		// again. Both calls here pass false, so the envelope stays usable for sending or reading.
		try( FileOutputStream soapFileOut = new FileOutputStream(soapFile) ) {
			OMOutputFormat format = new OMOutputFormat();
			format.setCharSetEncoding("UTF-8");
			if( consume ) {
				envelope.serializeAndConsume( soapFileOut, format );
			} else {
				envelope.serialize( soapFileOut, format );
			}
		}
	}

	/**
	 * Discard any stored synchronous response.
	 * @param status
	 * @see com.norsalor.bridgegate.adapter.IAdapter#closeDataCollector(boolean)
	 */
	@Override
	public void closeDataCollector(boolean status) {
		// The status flag is ignored; any reply kept from a send is simply dropped.
		syncResponse = null;
	}

    
    /**
     * Send the data of the DataStream object to the web service and keep its response.
     *
     * @param dc DataStream object to retrieve data from.
     * @throws Exception
     */
    @Override
    public boolean writeDataToAdapter(DataStream dc) throws Exception {
		boolean retVal = true;
		// Always reports true; a failed call throws instead. The reply is kept for the next
		// readDataFromAdapter, null when none was awaited or returned.
		syncResponse = execWSCall(dc, true);

		return retVal;
    }
    
	/**
	 * Create SOAPEnvelope from SOAP Body.
	 * @param rqstBodyDataStream
	 * @param factory
	 * @return SOAPEnvelope object
	 * @throws BridgeGateException
	 */
	private SOAPEnvelope parseSOAPRqstBody(DataStream rqstBodyDataStream, SOAPFactory factory) throws BridgeGateException {
		// Picks one of three request shapes by the root element's local name, compared without
		// case and without regard to namespace.
		SOAPEnvelope envelope = null;
		Exception getFromStreamEx = null;
		try {
			StAXOMBuilder builder = getBuilderFromDataStream(rqstBodyDataStream);
			OMElement element = builder.getDocumentElement();
			// A full envelope is re-read from the element's own stream reader by a SOAP model
			// builder, so its header and body become typed SOAP objects.
			if( element.getLocalName().equalsIgnoreCase("Envelope") ) {
				// they specified envelope plus the body
				StAXSOAPModelBuilder soapBuilder =
						new StAXSOAPModelBuilder(element.getXMLStreamReader());
				envelope = (SOAPEnvelope) soapBuilder.getSOAPEnvelope();
			} else if( element.getLocalName().equalsIgnoreCase("Body") ) {
				// they specified body but omitted the envelope
				envelope = factory.createSOAPEnvelope();
				// A bare Body is placed in a new empty envelope, and that envelope is re-parsed.
				// The Body the sender sees is then a SOAP body rather than a plain element.
				envelope.addChild(element);
				
				StAXSOAPModelBuilder soapBuilder =
						new StAXSOAPModelBuilder(envelope.getXMLStreamReader());
				envelope = (SOAPEnvelope) soapBuilder.getSOAPEnvelope();
			} else {
				// body content only, wrap it in a default envelope
				envelope = factory.getDefaultEnvelope();
				// Any other root is treated as body content and added to a default envelope that
				// already has an empty header and body.
				envelope.getBody().addChild(element);
			}
		} catch(Exception ex) {
			// Parse failures are kept as the cause for the error below. This includes the
			// NullPointerException raised when getBuilderFromDataStream finds nothing to parse.
			getFromStreamEx = ex;
		}
		
		// envelope is only null here after a failure, and the message names this adapter.
		if( envelope == null ) {
			EncodeableMessage msg = new EncodeableMessage("ERR_WEBSERVICE_NO_RQST_BODY");
			msg.addArgument(getName());
			if(getFromStreamEx == null)
				throw new BridgeGateException(LocalizedText.encodeMessage(msg));
			else
				throw new BridgeGateException(LocalizedText.encodeMessage(msg),getFromStreamEx);
		}
		return envelope;
	}

	/**
	 * Get builder from DataStream object.
	 * @param rqstBodyDataStream
	 * @return StAXOMBuilder object
	 * @throws XMLStreamException
	 * @throws Exception
	 */
	static StAXOMBuilder getBuilderFromDataStream(
			DataStream rqstBodyDataStream) throws XMLStreamException,
			Exception {
		// An InputStream is preferred, so the parser reads the encoding from the bytes and the XML
		// declaration. Only when none is offered is the text read with getAsString(null). A null
		// or zero-size stream, or empty text, returns null.
		XMLStreamReader soapBodyReader = null;
		if( rqstBodyDataStream != null && rqstBodyDataStream.getDataStreamSize() > 0) { 
			InputStream soapBodyStream = rqstBodyDataStream.getAsInputStream();
			if( soapBodyStream != null ) {
				soapBodyReader = getXMLInputFactory().createXMLStreamReader(soapBodyStream);
			} else {
				String soapBodyStr = rqstBodyDataStream.getAsString(null);
				if(soapBodyStr != null && soapBodyStr.length() > 0) {
					StringReader sr = new StringReader(soapBodyStr);
					soapBodyReader = getXMLInputFactory().createXMLStreamReader(sr);
				}
			}
		}
		if( soapBodyReader != null ) {
			StAXOMBuilder builder = new StAXOMBuilder(soapBodyReader);
			return builder;
		}
		return null;
	}

	/**
	 * Get OMElement from DataStream object.
	 * @param rqstBodyDataStream
	 * @return OMElement object
	 * @throws XMLStreamException
	 * @throws Exception
	 */
	static OMElement getOMElementFromDataStream(DataStream rqstBodyDataStream) throws XMLStreamException, Exception {
		// Null when the stream is missing or empty; otherwise the parsed root element.
		StAXOMBuilder builder = getBuilderFromDataStream(rqstBodyDataStream);
		if( builder != null ) { 
			return builder.getDocumentElement();
		}
		return null;
	}

	/**
	 * Perform any necessary updates to variables needed in the workflow based upon the response of the web service call.
	 * @param writeSOAPBody
	 * @param resultElem XML element containing the root of the SOAP Body response
	 * @param fieldList List of structure fields to process
	 * @param wfSession workflow session object
	 * @param wfItemId workflow item ID
	 * @param encoding
	 * @return Parameter to be included in the return string
	 */
	static String handleWSParams(boolean writeSOAPBody, OMElement resultElem, 
	        List<Field> fieldList, WFSession wfSession, String wfItemId, String encoding)
		throws XMLStreamException, UnsupportedEncodingException
	{
		// Holds the first write-to-response value found; later write-to-response fields are
		// skipped once it is set.
		String response = null;
		// Search the element tree by local name instead of using XPath, so namespaces need not be specified.
		// Check for field values for the root node and for nodes under the root
		for(Field field : fieldList) {
			// Finds the first element in document order whose local name matches the field's
			// argument name, ignoring case, starting with the result element itself. Fields with
			// no match are skipped.
			OMElement element = findElementByName(resultElem, field.getArgName());
    			if( element != null ) {
    				if( field.getWriteToResponse() ) {
    				    if(response == null) {
    					    // A leaf element contributes its text. An element with children
    					    // contributes only its first child element, serialized as a document
    					    // in the requested encoding and consumed in the process.
    					    OMElement child = (OMElement)element.getFirstElement();
    
    				    	if(child == null) {
    					    	response = element.getText();
    						} else {
        						ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    				    XMLStreamWriter streamWriter = getXMLOutputFactory().createXMLStreamWriter(baos, encoding); 
    	    				    streamWriter.writeStartDocument();
    	    				    child.serializeAndConsume(streamWriter);
    
    	    				    // Decodes the bytes with the same encoding the writer was given.
    	    				    response = baos.toString(encoding);
    					    }
    				    }
    				} else {
    					// Other fields store the element text in the session variable named by the
    					// field's map name. For a reply <r><Total>5</Total></r> and a field with
    					// argument name total, that variable becomes 5.
    					wfSession.putSessionVar(wfItemId, field.getMapName(), element.getText());
    				}
    			}
		}
		// Returns an empty string, never null, when no write-to-response field matched.
		return response != null ? response : "";
	}

	/**
	 * Find element by its (local) name.
	 * @param element starting point
	 * @param localName element name to search for
	 * @return The element with the appropriate name or null if no element of that name is found.
	 */
	private static OMElement findElementByName(OMElement element, String localName) {
		// Depth-first, pre-order search: each element is tested before its children, and the first
		// match wins. With <a><b><c/></b><c/></a>, the c inside b is returned.
		if( element.getLocalName().equalsIgnoreCase(localName) ) {
			return element;
		} 
   		Iterator<OMElement> childItr = element.getChildElements();
   		while( childItr.hasNext() ) {
   			OMElement child = childItr.next();
   			OMElement matchingChild = findElementByName(child, localName); 
   			if( matchingChild != null ) {
   				return matchingChild;
   			}
   		}
		return null;
	}
	
	/**
	 * Create DataStream file and save returned OMElement object from remote call into it.
	 * @param writeSOAPBody
	 * @param resultElem
	 * @param encoding
	 * @return DataStream object
	 * @throws XMLStreamException
	 * @throws IOException
	 */
	private DataStream createWsDataStream(boolean writeSOAPBody, OMElement resultElem, String encoding)
			throws XMLStreamException, IOException
	{
		// With archiving on, the result goes to a temp file in the transaction's
		// communication-group IO temp directory; otherwise it is kept in memory as text.
		DataStream retDataStream;
		if( wfItem.archiveTransactionData() ) {
			String localFile = FileUtil.getComGroupIOTemp(wfSession.getTransaction()) +
					"/BridgeGateWSIN";
			// The file name is a fixed prefix, then HHmmS, then a random number below 1000000.
			// HHmmS is hours, minutes and milliseconds, without seconds. At 14:05 with 37 ms and
			// random 42, the suffix is -140537-42.
			SimpleDateFormat formatter = new SimpleDateFormat("HHmmS");
		    String dtFmt = formatter.format(new Date()).toString(); 
		    Random r = new Random();
		    int randInt = r.nextInt(1000000);
			localFile += "-" + dtFmt + "-" + randInt;
			File file = new File(localFile);
			try(FileOutputStream fos = new FileOutputStream(file)) {
				// writeSOAPBody writes the whole result element as an XML document in the
				// requested encoding. The writer is closed in finally, and the outer try closes
				// the file stream.
				if(writeSOAPBody) {
				    XMLStreamWriter streamWriter = getXMLOutputFactory().createXMLStreamWriter(fos, encoding);
				    try {
				        streamWriter.writeStartDocument();
					resultElem.serialize(streamWriter);
					} finally {
						streamWriter.close();
					}
				} else {
					// Otherwise only the value that handleWSParams picks out for a
					// write-to-response field is written, as plain text; its other fields set
					// session variables along the way.
					String returnParamsStr = handleWSParams(writeSOAPBody, resultElem, outboundFieldList, wfSession, wfItemId, encoding);
					try( BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, encoding)) ) {
						bw.write(returnParamsStr);
					}
				}
			}
			// The returned DataStream refers to the file just written.
			retDataStream = new DataStream(file);
		} else {
			// In memory, the whole result element is always returned after a fixed UTF-8
			// declaration, whatever writeSOAPBody, the field list or ENCODING say.
			// toStringWithConsume leaves the element unusable afterwards.
			String docHeader = "<?xml version='1.0' encoding='UTF-8'?>";
			StringBuffer docBuf = new StringBuffer(docHeader);
			
			docBuf.append(resultElem.toStringWithConsume());
			retDataStream = new DataStream(docBuf);
		}
		return retDataStream;
	}

	/**
	 * Add Custom Http Header Fields on ServiceClient object.
	 * @param serviceClient
	 */
	private void addCustomHttpHeaders(ServiceClient serviceClient) {
    			
		// Headers come from HTTP_CUSTOM_HEADER_FIELDS as parsed by getCustomHeaderFields; when
		// that yields nothing, the options are left untouched.
		try{
			String httpCustomHeaderFields = (String)getAdapterAttributeMap().get("HTTP_CUSTOM_HEADER_FIELDS");
	    	
	    	Map<String, String> headerFields = getCustomHeaderFields(httpCustomHeaderFields);
	    	
	    	if(headerFields != null &&
	    		!headerFields.isEmpty()){
	    		
				// Get the HTTP headers already set on the service client options
	    		List<NamedValue> headers =  (List<NamedValue>)serviceClient.getOptions().getProperty("HTTP_HEADERS");
	    		
	    		// A missing list is started empty, and new headers are appended after any already
	    		// on the options.
	    		if(headers == null){
	    			headers = new ArrayList<NamedValue>();
	    		}
	    		
	    		StringBuffer sb = new StringBuffer();

	    		Iterator<Map.Entry<String, String>> it = headerFields.entrySet().iterator();	    		
	    		
				while (it.hasNext()) {			
					
	    			Map.Entry<String, String> entry = it.next();	    			    			
	    			
	    			String key = (String) entry.getKey();
	    			String value = (String) entry.getValue();
	    			
	    			if(key != null){		    					    				    				    			
	
				        // Each value is expanded with session variables and also published as an
				        // item variable under the header name, so later workflow steps can read
				        // what was sent.
				        value = "" + expandWithSessionVars(wfItemId, value, key);
				        getWorkFlowItem().getWfSession().addWfItemVar(getWorkFlowItem().getId(), key, value);
				        headers.add(new NamedValue(key, value));

				        // Collects key=value entries separated by <BR> for a single status message
				        // listing every header used.
				        sb.append(key + "=" + value + "<BR>");										
	    				
	    			}	    		        
				}								
								
				getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("FRG_USING_HEADER_FIELDS_") +  sb.toString());											
				
				// Set HTTP Headers Property on ServiceClient
				serviceClient.getOptions().setProperty("HTTP_HEADERS", headers);
	    	}
		}catch(Exception ex){	        
	        // Any failure is logged and the call goes ahead without the custom headers.
	        Log.error(getClass(), " addCustomHttpHeaders() error extracting/setting Custom Header Fields on ServiceClient : ", ex);
		}
	}
	
	/**
	 * Extract custom header fields from a string.
	 * @param httpCustomHeaderFieldValuesByName string containing name value pairs
	 * @return map of custom header fields
	 */
	private Map<String, String> getCustomHeaderFields(String httpCustomHeaderFieldValuesByName){
	        	    	
		Map<String, String> retVal = new HashMap<String, String>();		    		    	
	
	    // if no custom fields supplied return an empty collection
	    if(httpCustomHeaderFieldValuesByName == null){
	    	return retVal;
	    }			    			    	    
	    
	    // Pairs are separated by the control character U+001E, and name from value by U+001F. The
	    // characters A, U+001F, 1, U+001E, B give A=1 and B with an empty value.
	    String[] pairs = httpCustomHeaderFieldValuesByName.split("\u001E");   
	    
	    if(pairs != null){
	    	
	        for(int i = 0 ; i < pairs.length; i++){
	        	
	        	String thisPair = pairs[i];	        	
	
	        	// Text after a second U+001F in a pair is dropped, so only the first value is
	        	// kept.
	        	String[] keyValue = thisPair.split("\u001F");	    	
	    	
	        	String key = "";		        	
	        	if(keyValue.length > 0){
	        		key = keyValue[0];
	        	}
	        	
	        	String value = "";	       
	        	if(keyValue.length > 1){
	        		value = keyValue[1];
	        	}	            
		            	
	            // Pairs with an empty name are skipped, and a repeated name keeps its last value.
	            // HashMap order means headers are not added in the order written.
	            if(key.length() > 0){
	                retVal.put(key, value);
	            }            
	        }
	        
	    }
	    
	    return retVal;
	}

	private Credentials getCredentials(Map<String, String> attributeMap) {
		// A missing AUTHENTICATE attribute means NONE. A name that is not an
		// AuthenticationServices constant makes valueOf throw IllegalArgumentException.
		AuthenticationServices authServ = AuthenticationServices
				.valueOf((String) GeneralUtil.getOrElse(attributeMap.get("AUTHENTICATE"), "NONE"));

		// Each call builds a new credentials object from the attributes. Constants other than the
		// three listed share the single NoCredentials instance.
		switch (authServ) {
		case KERBEROS:
			return new KerberosCredentials(attributeMap);
		case BASIC:
			return new BasicCredentials(attributeMap);
		case WS_SECURITY:
			return new RampartCredentials(attributeMap);
		default:
			return NoneCredentials.NoCredentials;
		}
	}

	public static String getPort(String url) {
		if (!Strings.isNullOrEmpty(url) && url.startsWith("https://")) {
			List<String> list = Arrays.stream(url.split("/")).filter(x -> !Strings.isNullOrEmpty(x)).collect(Collectors.toList());
			if (list != null && list.size() >= 2) {
				if (list.get(1).contains(":")) {
					return list.get(1).substring(list.get(1).indexOf(":") + 1);
				}
			}
		}

		// default port
		return "443";
	}
    
	/**
	 * Add SOAP Action property to options and return ServiceClient object.
	 * @param urlStr
	 * @param soapAction
	 * @return ServiceClient object
	 * @throws AxisFault
	 */
	private ServiceClient createSvcClient(String urlStr, String soapAction, Credentials credentials, String timeout, 
	    String keepSession, String sslType) throws AxisFault
	{
		EndpointReference targetEPR = new EndpointReference(urlStr);
		Options options = new Options();
		// The target address is the expanded URL; the inbound transport is http unless the URL
		// starts with https.
		options.setTo(targetEPR);
		options.setTransportInProtocol("http");
		if(urlStr.startsWith("https")){
			options.setTransportInProtocol("https");
			try{				
			    // SSL_TYPE names the SSLContext protocol, TLSv1.2 when unset. Client keys come
			    // from getKeyManagers over the controller keystore and the expanded KEY_ALIAS.
			    // Null trust managers select the JVM's default trust store.
			    SSLContext sslCtx = SSLContext.getInstance((String)Optional.ofNullable(sslType).orElse("TLSv1.2"));
				BridgeGateController controller = BridgeGateController.getInstance();
			    sslCtx.init(getKeyManagers(controller.getKeystore(), controller.getKeystorePassword(), 
					expandWithSessionVars(wfItemId, (String)attributeMap.get("KEY_ALIAS"), "")),
				  (TrustManager[]) null, 
				  new SecureRandom());
				// The custom protocol handler makes the HTTP transport use this SSL context; 443
				// is the port used when the URL gives none.
				options.setProperty("CUSTOM_PROTOCOL_HANDLER", 
					new Protocol("https", new SSLProtocolSocketFactory(sslCtx), 443));
			}
			catch(Exception e){
				// If SSL setup fails, it is logged and the client is still built without the
				// custom handler.
				Log.debug(getClass(), e);
				e.printStackTrace();
			}
		}
		options.setProperty("REUSE_HTTP_CLIENT", Boolean.valueOf(keepSession));
		// TIMEOUT is in seconds: 30 becomes 30000 ms for the socket timeout, the connection
		// timeout and the overall call timeout. Non-numeric text throws NumberFormatException out
		// of the call.
		if( timeout != null && timeout.trim().length() != 0 ) {
			int milTimout = Integer.parseInt(timeout) * 1000;
			options.setProperty("SO_TIMEOUT", milTimout);
			options.setProperty("CONNECTION_TIMEOUT", milTimout);
			options.setTimeOutInMilliSeconds(milTimout);
		}
		// Chunking is switched off only when DISABLE_CHUNKED_DATA equals TRUE and on for any other
		// value. It is left at the transport default when the attribute is absent.
		if( attributeMap.containsKey("DISABLE_CHUNKED_DATA") ) {
			if( "TRUE".equals(attributeMap.get("DISABLE_CHUNKED_DATA")) ){
				options.setProperty("__CHUNKED__", Boolean.FALSE);
			} else {
				options.setProperty("__CHUNKED__", Boolean.TRUE);
			}
		}
		// Records the timeout in seconds as an item variable: the given text, or the options
		// default divided by 1000 when none was set.
		wfSession.addWfItemVar(wfItem.getId(), "TIMEOUT",
				timeout != null && timeout.trim().length() != 0 ? timeout : 
					options.getTimeOutInMilliSeconds() / 1000);
		// An empty SOAP action leaves the options' action unset.
		if( soapAction != null && soapAction.length() > 0 ) {
			options.setAction(soapAction);
		}

		// Kerberos is sent as HTTP Negotiate, with the user name written as user@realm. Basic
		// credentials are sent preemptively, with the first request rather than after a challenge.
		if (credentials instanceof KerberosCredentials) {
			KerberosCredentials krbCred = (KerberosCredentials) credentials;
			HttpTransportPropertiesImpl.Authenticator auth = new HttpTransportPropertiesImpl.Authenticator();
			auth.setAuthSchemes(ImmutableList.of("Negotiate"));
			auth.setUsername(krbCred.getUsername() + "@" + krbCred.getRealm());
			auth.setPassword(krbCred.getPassword());
			options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", auth);
		} else if (credentials instanceof BasicCredentials) {
			BasicCredentials basicCred = (BasicCredentials) credentials;
			HttpTransportPropertiesImpl.Authenticator basicAuthentication = new HttpTransportPropertiesImpl.Authenticator();
			basicAuthentication.setUsername(basicCred.getUserName());
			basicAuthentication.setPassword(basicCred.getPassword());
			basicAuthentication.setPreemptiveAuthentication(true);
			basicAuthentication.setAuthSchemes(ImmutableList.of("Basic"));
			options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", basicAuthentication);
		}

		// The shared context is created once, under the class lock, from the default Axis2
		// configuration, since no repository or axis2.xml path is given. Every plain client is
		// built on it.
		synchronized(WebServiceAdapter.class) {
			if(axisDfltConfig == null) axisDfltConfig = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null,null);
		}
		// A null AxisService makes the ServiceClient create its own anonymous service, which is
		// where the ANON_OUT_IN_OP operation comes from.
		AxisService axisService = null;
		ServiceClient sender = new ServiceClient(axisDfltConfig, axisService);
		sender.setOptions(options);

		return sender;
	}

	/**
	 * Create a ServiceClient with the rampart module engaged for WS-Security credentials,
	 * otherwise a plain ServiceClient.
	 * @param urlStr
	 * @param soapAction
	 * @return ServiceClient object
	 * @throws AxisFault
	 */
	private ServiceClient createSvcClientRampart(String urlStr, String soapAction, Credentials credentials, String timeout, 
	    String keepSession, String sslType) throws AxisFault
	{
		ServiceClient sender = null;

		// Non-Rampart credentials fall through to createSvcClient at the end. The options set up
		// here repeat createSvcClient, except that the keystore holding the SSL client key comes
		// from the WS-Security settings.
		if (credentials instanceof RampartCredentials) {
			BridgeGateController controller = BridgeGateController.getInstance();
			RampartCredentials rampartCreds = (RampartCredentials)credentials; 
			EndpointReference targetEPR = new EndpointReference(urlStr);
			Options options = new Options();
			options.setTo(targetEPR);
			options.setTransportInProtocol("http");
			if(urlStr.startsWith("https")){
				options.setTransportInProtocol("https");
				try{				
					SSLContext sslCtx = SSLContext.getInstance((String)Optional.ofNullable(sslType).orElse("TLSv1.2"));

					String keyStore = (String) GeneralUtil.getOrElse(
								getRampartKeystoreInfo("KEYSTORE", rampartCreds, controller), controller.getKeystore().getAbsolutePath());
					String keyStoreType = (String) GeneralUtil.getOrElse(
								getRampartKeystoreInfo("KEYSTORE_TYPE", rampartCreds, controller), "jks");
					String keyStorePassword = (String) GeneralUtil.getOrElse(
								getRampartKeystoreInfo("KEYSTORE_PWD", rampartCreds, controller), controller.getKeystorePassword());

					sslCtx.init(getKeyManagers(new File(keyStore), keyStorePassword, 
					expandWithSessionVars(wfItemId, (String)attributeMap.get("KEY_ALIAS"), "")),
				  (TrustManager[]) null,
				  new SecureRandom());
					options.setProperty("CUSTOM_PROTOCOL_HANDLER",
						new Protocol("https", new SSLProtocolSocketFactory(sslCtx), 443));
				}
				catch(Exception e){
					Log.debug(getClass(), e);
					e.printStackTrace();
				}
			}
			options.setProperty("REUSE_HTTP_CLIENT", Boolean.valueOf(keepSession));
			if( timeout != null && timeout.trim().length() != 0 ) {
				int milTimout = Integer.parseInt(timeout) * 1000;
				options.setProperty("SO_TIMEOUT", milTimout);
				options.setProperty("CONNECTION_TIMEOUT", milTimout);
				options.setTimeOutInMilliSeconds(milTimout);
			}
			if( attributeMap.containsKey("DISABLE_CHUNKED_DATA") ) {
				if( "TRUE".equals(attributeMap.get("DISABLE_CHUNKED_DATA")) ){
					options.setProperty("__CHUNKED__", Boolean.FALSE);
				} else {
					options.setProperty("__CHUNKED__", Boolean.TRUE);
				}
			}
			wfSession.addWfItemVar(wfItem.getId(), "TIMEOUT",
					timeout != null && timeout.trim().length() != 0 ? timeout : 
						options.getTimeOutInMilliSeconds() / 1000);
			if( soapAction != null && soapAction.length() > 0 ) {
				options.setAction(soapAction);
			}
			// The raw KEY_ALIAS attribute becomes the private-key alias. initPWCBHandler and
			// generateRampartConfig read it, so this must stay ahead of both.
			rampartCreds.setPrivateKeyAlias((String) attributeMap.get("KEY_ALIAS"));
			initPWCBHandler(rampartCreds);

			Policy initPolicy = null;
			// An explicit POLICY file wins over the policy cached from the WSDL. With neither, or
			// with a file that is missing or cannot be parsed, generateRampartConfig starts from
			// an empty policy.
			if (attributeMap.get("POLICY") != null) {
				initPolicy = loadPolicy(new File( (String) attributeMap.get("POLICY") ));
			} else if (attributeMap.get("WSDL_POLICY_CACHED") != null) {
				String wsdlPolicyCached = (String) getAdapterAttributeMap().get("WSDL_POLICY_CACHED");
				initPolicy = CachedWSDL.getPolicyCached(wsdlPolicyCached);
			}

			Policy clientPolicy = generateRampartConfig(initPolicy, rampartCreds);
			// Rampart reads the client policy from the rampartPolicy property of the options.
			options.setProperty("rampartPolicy", clientPolicy);

			synchronized(WebServiceAdapter.class) {
				// A separate shared context, also created once under the class lock, serves every
				// WS-Security client.
				if(rampartDfltConfig == null) rampartDfltConfig = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null,null);
			}
			
			AxisService axisService = null;
			
            sender = new ServiceClient(rampartDfltConfig, axisService);
    		sender.setOptions(options);
    		// Engaging the rampart module adds WS-Security processing to this client's messages,
    		// using the policy set on the options.
    		sender.engageModule("rampart");

            // Assign UsernameToken parameters
    		Options opts = sender.getOptions();
            // The user name and password on the options supply the UsernameToken values.
            opts.setUserName(rampartCreds.getUserName());
            opts.setPassword(rampartCreds.getPassword());    	
        } else {
        	sender = createSvcClient(urlStr, soapAction, credentials, timeout, keepSession, sslType);
        }
        
        return sender;
    }

	private Policy loadPolicy(File policyFile){
		// Returns null when the file is missing or its XML cannot be parsed into a policy; the
		// cause is only logged at debug level.
		Policy retPolicy = null;
		try {
			if (policyFile != null && policyFile.exists()) {
				try (FileInputStream fis = new FileInputStream(policyFile.getAbsolutePath())) {
					OMXMLParserWrapper builder = OMXMLBuilderFactory.createOMBuilder(fis);
					OMElement documentElement = builder.getDocumentElement();

					retPolicy = PolicyEngine.getPolicy(documentElement);
				}
			}
		} catch(Exception ex) {
			Log.debug(getClass(), "", ex);
		}
		return retPolicy;
	}

	private Policy loadPolicy(String policyString) throws XMLStreamException, FileNotFoundException {
		// The string is turned into bytes with the platform default charset before parsing.
		InputStream in = new ByteArrayInputStream(policyString.getBytes());
		OMXMLParserWrapper builder = OMXMLBuilderFactory.createOMBuilder(in);
		OMElement documentElement = builder.getDocumentElement();
		return PolicyEngine.getPolicy(documentElement);
	}

	private String generatePolicy( String fileAsString )
        throws XMLStreamException,
        FileNotFoundException
    {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }


    public static void initPWCBHandler(RampartCredentials rampartCreds)
    {

        // Registers three name and password pairs with the static in-memory handler that
        // generateRampartConfig names as the password callback class. They are the private-key
        // alias with the private-key password, the user name with its password, and the
        // certificate alias with that same user password. Must run before the call, so the handler
        // can supply these passwords when asked.
        String privateKeyAlias = rampartCreds.getPrivateKeyAlias();
        String privateKeyPassword = rampartCreds.getPrivateKeyPassword();
        String userCertAlias = rampartCreds.getUserCertAlias();
        InMemoryPWCBHandler.addUser(privateKeyAlias, privateKeyPassword);
        InMemoryPWCBHandler.addUser(rampartCreds.getUserName(), rampartCreds.getPassword());
        InMemoryPWCBHandler.addUser(userCertAlias, rampartCreds.getPassword());
   }
 
    public Policy generateRampartConfig(Policy policy, RampartCredentials rampartCreds)
    {
        BridgeGateController controller = BridgeGateController.getInstance();
        String keyStore = (String) GeneralUtil.getOrElse(
                                    getRampartKeystoreInfo("KEYSTORE", rampartCreds, controller), controller.getKeystore().getAbsolutePath());
        String keyStoreType = (String) GeneralUtil.getOrElse(
                                    getRampartKeystoreInfo("KEYSTORE_TYPE", rampartCreds, controller), "jks");
        String keyStorePassword = (String) GeneralUtil.getOrElse(
                                    getRampartKeystoreInfo("KEYSTORE_PWD", rampartCreds, controller), controller.getKeystorePassword());
        
    	String privateKeyAlias = rampartCreds.getPrivateKeyAlias();
    	rampartCreds.getPrivateKeyPassword();
    	
        String userCertAlias = rampartCreds.getUserCertAlias();
    
        // The signing certificate alias is the private-key alias, and the encryption user is the
        // user-certificate alias. Timestamps live 300 seconds, and passwords come from the
        // in-memory handler.
        RampartConfig rampartConfig = new RampartConfig();
        rampartConfig.setUser(rampartCreds.getUserName());
        rampartConfig.setEncryptionUser(userCertAlias);
        rampartConfig.setUserCertAlias(privateKeyAlias);
        rampartConfig.setTimestampTTL("300");      
        rampartConfig.setPwCbClass("com.norsalor.bridgegate.adapter.webservices.InMemoryPWCBHandler");
        
        // Signature and encryption both use Merlin over the same resolved keystore, type and
        // password, without loading the JVM cacerts file. Only certificates in that keystore are
        // therefore available.
        CryptoConfig sigCrypto = new CryptoConfig();
        Properties props = new Properties();
        sigCrypto.setProvider("org.apache.ws.security.components.crypto.Merlin");
        props.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", keyStoreType);
        props.setProperty("org.apache.ws.security.crypto.merlin.file", keyStore);
        props.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", keyStorePassword);
        props.setProperty("org.apache.ws.security.crypto.merlin.load.cacerts", "false");
        sigCrypto.setProp(props);
        rampartConfig.setSigCryptoConfig(sigCrypto);

        CryptoConfig encrCrypto = new CryptoConfig();
        props = new Properties();
    	encrCrypto.setProvider("org.apache.ws.security.components.crypto.Merlin");
        props.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", keyStoreType);
        props.setProperty("org.apache.ws.security.crypto.merlin.file", keyStore);
        props.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", keyStorePassword);
        props.setProperty("org.apache.ws.security.crypto.merlin.load.cacerts", "false");
    	encrCrypto.setProp(props);
        rampartConfig.setEncrCryptoConfig(encrCrypto);

        // With no starting policy, a new empty one is made. Otherwise the given policy gains the
        // RampartConfig assertion in place and is returned.
        if( policy == null ) {
        	policy = new Policy();
        }
        policy.addAssertion(rampartConfig);

        return policy;
    }

    /**
     * Get the current RampartCredentials.keystore values.
     * If none are set on the credentials, then return the defaults.
     * @param key
     * @param rampartCreds
     * @param controller
     * @return new RampartCredential configuration keyStore|keyStoreType|keyStorePassword
     */
    private String getRampartKeystoreInfo(String key, RampartCredentials rampartCreds, BridgeGateController controller) {
    	String retVal = null;
    	
    	try {
    
    	        // The keystore path comes from the credentials, or else the controller keystore.
    	        // It is expanded with session variables, normalized by makePathConsistant and
    	        // returned absolute, so a relative path resolves against the working directory.
    	        if( "KEYSTORE".equalsIgnoreCase( key ) ) {
    	            String keyStore = (String) GeneralUtil.getOrElse(
    	                rampartCreds.getKeyStore(), controller.getKeystore().getAbsolutePath());
    	            try {
    	            	keyStore = expandWithSessionVars(wfItem.getId(), keyStore, "KEYSTORE");
    	            	keyStore = FileUtil.makePathConsistant(keyStore);
    	            	File fileOrDirectory = new File(keyStore);
    	            	retVal = fileOrDirectory.getAbsolutePath();
    	            }
    	            catch(Exception ex){
    	    			Log.debug(getClass(), "getRampartKeystoreInfo() error getting KEYSTORE: ", ex);
    	            }
    	        }        
    	        else if( "KEYSTORE_TYPE".equalsIgnoreCase( key ) ) {
    	        	// The type comes from the credentials or defaults to jks, then is expanded
    	        	// with session variables.
    	        	String keyStoreType = (String) GeneralUtil.getOrElse(
    	                rampartCreds.getKeyStoreType(), "jks");
    	            try {
    	            	keyStoreType = expandWithSessionVars(wfItem.getId(), keyStoreType, "KEYSTORE_TYPE");
    	            	retVal = keyStoreType;
    	            }
    	            catch(Exception ex){
    	    			Log.debug(getClass(), "getRampartKeystoreInfo() error getting KEYSTORE_TYPE: ", ex);
    	            }
    	        }
    	        else if( "KEYSTORE_PWD".equalsIgnoreCase( key ) ) {
    	        	// The password comes from the credentials or the controller, then is expanded;
    	        	// the debug line below prints stars in its place.
    	        	String keyStorePassword = (String) GeneralUtil.getOrElse(
    	                rampartCreds.getKeyStorePassword(), controller.getKeystorePassword());
    	            try {
    	            	keyStorePassword = expandWithSessionVars(wfItem.getId(), keyStorePassword, "KEYSTORE_PWD");
    	            	retVal = keyStorePassword;
    	            }
    	            catch(Exception ex){
    	    			Log.debug(getClass(), "getRampartKeystoreInfo() error getting KEYSTORE_PWD: ", ex);
    	            }
    	        }
    	        
    			// An unknown key, or an exception in any branch, leaves null, which callers
    			// replace with their own default through getOrElse.
    			Log.debug(getClass(), "getRampartKeystoreInfo() " + key + "="
    					+ ("KEYSTORE_PWD".equalsIgnoreCase(key) ? "********" : retVal));

    	}
    	catch(Exception ex){
    		Log.debug(getClass(), "getRampartKeystoreInfo() error getting KEYSTORE: ", ex);
    	}
    	
    	return retVal;
    }

	/**
	 * Create SOAPEnvelope for creating payload.
	 * @param wsdlNamespace
	 * @param operationElemName
	 * @param sendDataStream
	 * @param bindingStyle
	 * @param prefix
	 * @param factory
	 * @return SOAPEnvelope object
	 */
	private SOAPEnvelope createPayload(String wsdlNamespace,
			String operationElemName, DataStream sendDataStream,
			String bindingStyle, String prefix, SOAPFactory factory)
		throws IOException, BridgeGateException
	{
		OMFactory fac = OMAbstractFactory.getOMFactory();
		// An empty or missing SOAP_PREFIX becomes tns, the prefix given to the target namespace on
		// the request element.
		if( prefix == null || prefix.isEmpty() ) {
			prefix = "tns";
		}

		OMNamespace omNs = fac.createOMNamespace(wsdlNamespace, prefix);
		
		OMElement methodElem = fac.createOMElement(operationElemName, omNs);

		if( omNs != null ) {
			appendStatusMessage("Prefix", omNs.getPrefix());
		}

		
		for( int argCount=0; argCount<inboundFieldList.size(); argCount++ ){
			Field field = (Field)inboundFieldList.get(argCount);
			String fldName = field.getArgName();
			OMElement argElem;
			
			// Only the exact text RPC leaves argument elements without a namespace; any other
			// style qualifies them with the target namespace.
			if("RPC".equals(bindingStyle)) {
				argElem = fac.createOMElement(fldName, null); 
			} else {
				argElem = fac.createOMElement(fldName, omNs);
			}
			// A field typed as translated forwarded data carries the whole outgoing document
			// rather than a single value.
			if( "TRANSLATED_FORWARDED_DATA".equals(field.getFieldType()) ||
				"TRANSLATED_FORWARDED_DATA".equals(field.getRecordType()) )
			{
				// With XML escaping turned off, the document is parsed and inserted as a child
				// element. An empty stream adds nothing, and unparseable XML throws with the
				// adapter name in the message.
				if( field.getDontEscapeXML() ) {
					// this isn't actually a field, it is entire request raw XML
					try {
						OMElement argChild = getOMElementFromDataStream(sendDataStream);
						if( argChild != null ) {
							argElem.addChild( argChild );
						}
					} catch(Exception getFromStreamEx) {
						EncodeableMessage msg = new EncodeableMessage("ERR_WEBSERVICE_INVALID_XML_ARG_RQST");
						msg.addArgument(getName());
						throw new BridgeGateException(LocalizedText.encodeMessage(msg), getFromStreamEx);
					}
				} else {
					// Otherwise the document is inserted as text, escaped on output. For
					// forwarded-only data, it is decoded with the encoding of the linked GetData
					// item; otherwise ENCODING is used, then the controller default.
					String encoding = null;
					SendData sendData = (SendData) wfItem;
					String srcType = sendData.getSourceType();
					if( "FORWARD_ONLY_DATA".equals(srcType) ) {
						// we need to find the encoding by searching back for the Get item
						Workflow workflow = wfSession.getWorkflow();
						String getDataID = ""+sendData.getInboundId();
						GetData getData = (GetData) workflow.getWfItemById(getDataID);
						if( getData != null ) {
							encoding = getData.getEncoding();
						}
					} else {
						encoding = (String)attributeMap.get("ENCODING");
					}
					if( encoding == null || encoding.equals("") ) {
						encoding = BridgeGateController.getDefaultEncoding();
					}
					String fldData = sendDataStream.getAsString(encoding);
					argElem.addChild( fac.createOMText( argElem, fldData) );
				}
			} else {
			    // Ordinary fields take their value from the session, with the item's status
			    // container passed along, and are inserted as escaped text.
			    String fldData = wfSession.getDataForField(field, wfItem.getStatusContainer());
			    argElem.addChild( fac.createOMText( argElem, fldData) );
			}
			methodElem.addChild(argElem);
		}

		// The default envelope supplies an empty header and body. The request element becomes the
		// body child, and the caller adds the sender's headers afterwards.
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		envelope.getBody().addChild(methodElem);

		return envelope;
	}
	
	/**
	 * Commit is not supported; always returns false.
	 * @see com.norsalor.bridgegate.adapter.IAdapter#commit() 
	 */
	@Override
	public boolean commit() {
		return false;
	}
	
	/**
	 * Rollback is not supported; always returns false.
	 * @see com.norsalor.bridgegate.adapter.IAdapter#rollback() 
	 */
	@Override
	public boolean rollback() {
		return false;
	}

	@SuppressWarnings("unchecked")
	public JSONObject processWSDL(String wsdlFileOrURL, String oldUrl, String wsdlCache, String auth, boolean refresh) throws Exception {
		// Returns JSON with soapBindings and schemaInfo, plus WSDL_CACHED and WSDL_POLICY_CACHED
		// when the WSDL was fetched, or error when anything failed.
		JSONObject response = new JSONObject();
		
		try {
			resetWSDLInfo();
			
			// A blank location returns an empty object after the old WSDL state has been cleared.
			if (wsdlFileOrURL == null || wsdlFileOrURL.trim().isEmpty()) {
				return response;
			}
			// The cached copy is reused only when three things hold: the location is unchanged
			// ignoring surrounding spaces, a cache was supplied, and no refresh was asked for. No
			// cache keys are then returned.
			if (oldUrl != null && wsdlCache != null && oldUrl.trim().equals(wsdlFileOrURL.trim()) && !refresh) {
				cachedWSDL = new CachedWSDL(wsdlFileOrURL, wsdlCache);
			}
			else {
				// A fresh load uses Kerberos to fetch the WSDL when auth is KERBEROS, and a plain
				// fetch for any other valid value. The zipped WSDL and its policy are returned for
				// the caller to keep as the cache.
				AuthenticationServices authServ = AuthenticationServices.valueOf((String) GeneralUtil.getOrElse(auth, "NONE"));
				
				switch (authServ) {
				case KERBEROS:
					cachedWSDL = new KerberosCachedWSDL(new KerberosCredentials(attributeMap), wsdlFileOrURL);
					break;
				default:
					cachedWSDL = new CachedWSDL(wsdlFileOrURL);
					break;
				}
				
				cachedWSDL.reload();
				response.put("WSDL_CACHED", cachedWSDL.getZippedWSDL());
				response.put("WSDL_POLICY_CACHED", cachedWSDL.getZippedWSDLPolicy());
			}
			
			Definition wsdlDefinition = cachedWSDL.getDefinition();
			ArrayStack stack = new ArrayStack();
			// Keeps only bindings that carry a SOAP 1.1 or SOAP 1.2 binding element, collected in
			// an ArrayStack, which is a list and so fits populateOpAndSrvCombos.
			for (Object binding : wsdlDefinition.getBindings().values()) {
				for (Object obj : ((Binding) binding).getExtensibilityElements()) {
					if (obj instanceof SOAPBindingImpl || obj instanceof SOAP12BindingImpl) {
						stack.add((Binding) binding);
						break;
					}
				}
			}
			JSONObject schemaInfo = new JSONObject();
			Types types = wsdlDefinition.getTypes();
			SchemaImpl typesSchema = null;
			if (types != null) {
				// Only the first schema inside types is used for parameter lookup.
				for (Object obj : types.getExtensibilityElements()) {
					if (obj instanceof SchemaImpl) {
						typesSchema = ((SchemaImpl)obj);
						break;
					}
				}
			}
			
			JSONObject soapData = null;
			// Without such a schema, soapBindings is null and schemaInfo stays empty, even when
			// SOAP bindings were found.
			if (typesSchema != null && typesSchema.getElement() != null) {
				schemaInfo.put("targetNamespace", typesSchema.getElement().getAttribute("targetNamespace"));
				soapData = populateOpAndSrvCombos(stack, typesSchema);
			}
			response.put("soapBindings", soapData);
			response.put("schemaInfo", schemaInfo);
			
		} catch (Exception e) {
			// On any failure, the WSDL state is cleared and the message is returned under error;
			// keys already added stay in the response.
			System.err.println("WebServiceAdapter WSDL Parse Error: " + e.toString());
			resetWSDLInfo();
			response.put("error", e.getMessage());
		}
		
		return response;
	}
	
	private void resetWSDLInfo() {
		cachedWSDL = null;
		schema = null;
		soapBindingsList.clear();
		operationsList.clear();
		servicePortsList.clear();
	}

	
	@SuppressWarnings("unchecked")
	private JSONObject populateOpAndSrvCombos(ArrayList<Binding> soapBindings, SchemaImpl schema) {
		// Builds {bindings:[...]}: for each binding, its local name, its operations with their
		// parameter data, and the service ports that use it.
		JSONObject response = new JSONObject();
		
		try {
			JSONArray bindingsArray = new JSONArray();
		
			if (soapBindings != null) {
				for (Binding binding : soapBindings) {
					JSONObject bindingObject = new JSONObject();
					bindingObject.put("bindingName", binding.getQName().getLocalPart());
					
					// operations
					JSONArray operationsArray = new JSONArray();
					for (Object boi : binding.getBindingOperations()) {
						JSONObject operation = new JSONObject();
						operation.put("operationName", ((BindingOperationImpl) boi).getOperation().getName());
						
						// SOAP style info
						if(binding instanceof SOAPBindingImpl) {
							SOAPBindingImpl sbi = (SOAPBindingImpl) binding;
							wsdlStyle = (sbi.getStyle() != null) ? sbi.getStyle() : "document";
							break;
						}
						if (binding instanceof SOAP12BindingImpl) {
							SOAP12BindingImpl sbi = (SOAP12BindingImpl) binding;
							wsdlStyle = (sbi.getStyle() != null) ? sbi.getStyle() : "document";
							break;
						}
						
						// Populate the inputs and outputs for this operation
						operation.put("fields", populateInAndOutTreeForOperation((BindingOperationImpl) boi, wsdlStyle, schema));
						operationsArray.add(operation);
						
					}
					bindingObject.put("operations", operationsArray);
					
					// service ports
					JSONArray servicePortsArray = new JSONArray();
					// Every port of every service is compared by binding QName, so a binding used
					// by several ports or services lists them all.
					Map<QName, Service> servicesMap = cachedWSDL.getDefinition().getServices();
					for (Service service : servicesMap.values()) {
					
						for (Object port : service.getPorts().values()) {
							if (((PortImpl) port).getBinding().getQName().equals(binding.getQName())) {
								JSONObject portObject = new JSONObject();
								portObject.put("name", ((PortImpl)port).getName());
								List exElems = ((PortImpl) port).getExtensibilityElements();
								
								// find the service_endpoint URI
								for (Iterator exIter = exElems.iterator(); exIter.hasNext();) {
									// The endpoint is the location of the first SOAP 1.1 or 1.2
									// address. A port without one gets no service_endpoint key,
									// and a null location becomes empty text.
									Object obj = exIter.next();
									if (obj instanceof SOAPAddress) {
										SOAPAddress sa = (SOAPAddress) obj;
										portObject.put("service_endpoint", (sa.getLocationURI() != null) ? sa.getLocationURI() : "");
										break;
									} else if (obj instanceof SOAP12Address) {
										SOAP12Address sa = (SOAP12Address) obj;
										portObject.put("service_endpoint", (sa.getLocationURI() != null) ? sa.getLocationURI() : "");
										break;
									}
								}
								servicePortsArray.add(portObject);
							}
						}
					}
					bindingObject.put("servicePorts", servicePortsArray);
					bindingsArray.add(bindingObject);
				}
			}
			response.put("bindings", bindingsArray);
		} catch (Exception e) {
			// A failure clears the WSDL state, cachedWSDL included, and returns only the error.
			System.err.println("WebServiceAdapter WSDL Parse Error: " + e.toString());
			resetWSDLInfo();
			response.put("error", e.getMessage());
		}
		return response;
	}
	
	
	@SuppressWarnings("unchecked")
	private JSONObject populateInAndOutTreeForOperation(BindingOperationImpl operation, String wsdlStyle, SchemaImpl schema) {
		JSONObject operationJson = new JSONObject();
		JSONArray inParams = new JSONArray();
		JSONArray outParams = new JSONArray();
		String requestElementName = "";
		String soapAction = "";
		
		try {
			if (operation == null) {
				operationJson.put("error", "Invalid operation.");
				return operationJson;
			}
			
			// Get SOAPAction from extensibility elements
			List<?> exElem = operation.getExtensibilityElements();
			// When both SOAP 1.1 and 1.2 operation elements are present, the last one listed
			// supplies the action.
			for (Object obj : exElem) {
				if (obj instanceof SOAPOperation) {
					soapAction = ((SOAPOperation)obj).getSoapActionURI();
				} else if (obj instanceof SOAP12Operation) {
					soapAction = ((SOAP12Operation)obj).getSoapActionURI();
				}
			}
			
			operationJson.put("soapAction", (soapAction != null) ? soapAction : "");
			
			// Determine binding style (RPC or Document)
			String bindingStyle = (wsdlStyle.equalsIgnoreCase("document")) ? "document" : "rpc";
			// Any style other than document, in any letter case, is reported as rpc.
			operationJson.put("bindingStyle", bindingStyle);
			
			// Handle document style
			if ("document".equalsIgnoreCase(wsdlStyle) && schema != null && schema.getElement() != null) {
				// See if any of the simpleType elements can be enumerated.
				Map<String, List<String>> enumedTypes = new HashMap<>();
				// Collects, from anywhere in the schema, each simpleType whose first restriction
				// lists enumeration values, keyed by the type's name. A type named Color
				// restricted to RED and BLUE maps to those two values.
				NodeList simpleTypes = schema.getElement().getElementsByTagNameNS("*", "simpleType");
				for (int i = 0; i < simpleTypes.getLength(); i++) {
					Element simpleType = (Element) simpleTypes.item(i);
					NodeList restrictions = simpleType.getElementsByTagNameNS("*", "restriction");
					if (restrictions.getLength() > 0) {
						Element restriction = (Element) restrictions.item(0);
						NodeList enumVals = restriction.getElementsByTagNameNS("*", "enumeration");
						if (enumVals.getLength() > 0) {
							List<String> enumValStrs = new ArrayList<>(enumVals.getLength());
							for (int j = 0; j < enumVals.getLength(); j++) {
								Element enumVal = (Element) enumVals.item(j);
								enumValStrs.add(enumVal.getAttribute("value"));
							}
							String simpleTypeName = simpleType.getAttribute("name");
							enumedTypes.put(simpleTypeName, enumValStrs);
						}
					}
				}
				
				// Recurse the input message for our requestElementName
				Map<?, ?> msgInParts = operation.getOperation().getInput().getMessage().getParts();
				// Each input part is matched to a top-level schema element by the local part of
				// its element name. That element's nested element declarations become the input
				// parameters, and requestElementName is the first part's element name.
				for (Object key : msgInParts.keySet()) {
					PartImpl inPart = (PartImpl)msgInParts.get(key);
					NodeList nl = schema.getElement().getChildNodes();
					// Attempt to find statement like:
					// <xsd:element name="methodName">
					for (int i= 0; i < nl.getLength(); i++) {
						// element nodes only
						if (nl.item(i).getNodeType() == 1) {
							Element elem = (Element)nl.item(i);
							if (inPart.getElementName().getLocalPart().equals(elem.getAttribute("name"))) {
								recurseNodes(elem, "IN", enumedTypes, inParams);
								break;
							}
						}
					}
					if (requestElementName.isEmpty()) {
						requestElementName = inPart.getElementName().getLocalPart();
					}
				}
				
				// Recurse the output message
				Map<?, ?> msgOutParts = operation.getOperation().getOutput().getMessage().getParts();
				// Output parts are matched the same way, but without the enumeration map.
				for (Object key : msgOutParts.keySet()) {
					PartImpl outPart = (PartImpl)msgOutParts.get(key);
					NodeList nl = schema.getElement().getChildNodes();
					for (int i= 0; i < nl.getLength(); i++) {
						// element nodes only
						if (nl.item(i).getNodeType() == 1) {
							Element elem = (Element)nl.item(i);
							if (outPart.getElementName().getLocalPart().equals(elem.getAttribute("name"))) {
								recurseNodes(elem, "IN", null, outParams);
								break;
							}
						}
					}
				}
			} else if ("rpc".equalsIgnoreCase(wsdlStyle)) {
				// RPC style lists message part names in declared order, and the first input part's
				// name serves as the request element name.
				List<?> msgInParts = operation.getOperation().getInput().getMessage().getOrderedParts(null);
				for (Object obj : msgInParts) {
					PartImpl part = (PartImpl) obj;
					inParams.add(part.getName());
					if (requestElementName.isEmpty())
						requestElementName = part.getName();
				}
				List<?> msgOutParts = operation.getOperation().getOutput().getMessage().getOrderedParts(null);
				for (Object obj : msgOutParts) {
					PartImpl part = (PartImpl) obj; 
					outParams.add(part.getName());
				}
			}
			// Document style without a usable schema, or a style that is neither document nor rpc,
			// leaves both parameter lists empty.
			operationJson.put("request_element_name", requestElementName);
			operationJson.put("inputParameters", inParams);
			operationJson.put("outputParameters", outParams);
		} catch (Exception e) {
			// A failure, such as an operation whose output is null, still returns the keys set so
			// far plus error.
			e.printStackTrace();
			operationJson.put("error", "Error processing operation: " + e.getMessage());
		}
		return operationJson;
	}
	
	
	@SuppressWarnings("unchecked")
	private void recurseNodes(Element elem, String inout, Map<String,List<String>> enumedTypes, JSONArray data) {
		// Walks direct child elements. An element declaration contributes its name, else its ref,
		// else the localized UNNAMED text, with any prefix removed, and is not descended into. Any
		// other node, such as complexType or sequence, is searched further. For <element
		// name=Req><complexType><sequence><element name=a/><element
		// ref=tns:b/></sequence></complexType></element>, the list gains a and b.
		NodeList nlInner = elem.getChildNodes();
		for (int j = 0; j < nlInner.getLength(); j++) {
			// element nodes only
			if (nlInner.item(j).getNodeType() == 1) {
				Element elem2 = (Element)nlInner.item(j);
				
				if ("element".equals(elem2.getLocalName())) {
					
					String paramName = elem2.getAttribute("name");
					if (paramName == null || paramName.trim().length() == 0) {
						paramName = elem2.getAttribute("ref");
						if (paramName == null || paramName.trim().length() == 0)
							paramName = LocalizedText.getLocalizedString("UNNAMED");
					}
					int colonIndex = paramName.indexOf(":");
					if (colonIndex != -1)
						paramName = paramName.substring(colonIndex + 1);
					
					List<String> enumVals = null;
					String type = elem2.getAttribute("type");
					colonIndex = type.indexOf(":");
					if (colonIndex != -1)
						type = type.substring(colonIndex + 1);
					if (enumedTypes != null && enumedTypes.containsKey(type))
						enumVals = enumedTypes.get(type);
					
					if ("IN".equals(inout)) {
						data.add(paramName);

					} else {
						data.add(paramName);
					}
				} else {
					recurseNodes(elem2, inout, enumedTypes, data);
				}
			}
		}
	}
	
	
	private void resetInOutLists() {
		inValuesList.clear();
		outValuesList.clear();
	}

}
