package com.norsalor.bridgegate.services.ws;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;

/**
 * A web-service call received for a workflow: the SOAP envelope, the HTTP header values, facts
 * about the request (caller, URL, operation, ...) and the caller's credentials, taken from a
 * WS-Security UsernameToken in the SOAP header or from an HTTP Basic authorization header.
 */
public class BGWebServiceRequest {

	private final SOAPEnvelope envelope;
	private Map<String, String> requestHeader = new HashMap<String, String>();
	private final LinkedHashMap<String, String> requestInfo = new LinkedHashMap<String, String>();
	private String username;
	private String password;

	public BGWebServiceRequest(SOAPEnvelope envelope) {
		this.envelope = envelope;
		readUsernameToken();
	}

	public SOAPEnvelope getEnvelope() {
		return envelope;
	}

	/** The SOAP header element, or null when the envelope has none. */
	public OMElement getRequestHeader() {
		return envelope != null ? envelope.getHeader() : null;
	}

	/** The HTTP header values (names in lower case). */
	public void setRequestHeader(Map<String, String> headerValues) {
		this.requestHeader = headerValues != null ? headerValues : new HashMap<String, String>();
		if (username == null) readBasicAuthorization();
	}

	public Map<String, String> getHttpHeaders() {
		return requestHeader;
	}

	public void addRequestInfo(String name, String value) {
		requestInfo.put(name, value);
	}

	public Map<String, String> getRequestInfo() {
		return requestInfo;
	}

	public boolean hasCredentials() {
		return username != null && password != null;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	private void readUsernameToken() {
		SOAPHeader header = envelope != null ? envelope.getHeader() : null;
		if (header == null) return;
		OMElement token = find(header, "UsernameToken");
		if (token == null) return;
		OMElement user = find(token, "Username");
		OMElement pw = find(token, "Password");
		if (user != null) username = user.getText();
		if (pw != null) password = pw.getText();
	}

	private void readBasicAuthorization() {
		String auth = null;
		for (Map.Entry<String, String> e : requestHeader.entrySet()) {
			if ("authorization".equalsIgnoreCase(e.getKey())) auth = e.getValue();
		}
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return;
		try {
			String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			if (colon < 0) return;
			username = decoded.substring(0, colon);
			password = decoded.substring(colon + 1);
		} catch (IllegalArgumentException e) {
			// not Base64: no credentials
		}
	}

	/** The first descendant element with the given local name. */
	private static OMElement find(OMElement parent, String localName) {
		Iterator it = parent.getChildElements();
		while (it.hasNext()) {
			OMElement child = (OMElement) it.next();
			if (localName.equals(child.getLocalName())) return child;
			OMElement deeper = find(child, localName);
			if (deeper != null) return deeper;
		}
		return null;
	}
}
