/*
 * Supplies the web-service adapter's setting keys and session variable names, with one shared list
 * for each serving both directions. It also gives defaults for three session variables and maps
 * names unchanged.
 */
package com.norsalor.bridgegate.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;


/**
 * What the web-service adapter tells about itself: its settings, the session variables it sets
 * and the settings of its predefined connections.
 */
public abstract class WSAdapterInfo extends AbstractSSLAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * Each getter returns a new ArrayList copy, so callers can change it without touching these
	 * fixed-size lists.
	 */
	private static final List<String> KEYS = Arrays.asList("CONNECTIONSTRING", "SOAP_ACTION", "TARGET_NAMESPACE",
			"BINDING_STYLE", "SOAP_PREFIX", "TIMEOUT", "MAINTAIN_SESSION", "AUTHENTICATE", "USERNAME", "PASSWORD", "POLICY",
			"SSL_TYPE", "KEY_ALIAS", "USER_CERT_ALIAS", "HTTP_CUSTOM_HEADER_FIELDS", "DISABLE_CHUNKED_DATA", "ENCODING");

	private static final List<String> SESSION_VARS = Arrays.asList("DATA_FOUND", "DATA_SIZE", "COMMUNICATION_ERROR",
			"CONNECTIONSTRING", "TIMEOUT", "USERNAME");

	public ArrayList getInboundSpecificKeys() {
		return new ArrayList(KEYS);
	}

	public ArrayList getOutboundSpecificKeys() {
		return new ArrayList(KEYS);
	}

	public ArrayList getInboundLocalizedSessionVars() {
		return new ArrayList(SESSION_VARS);
	}

	public ArrayList getOutboundLocalizedSessionVars() {
		return new ArrayList(SESSION_VARS);
	}

	/**
	 * Before a call sets them, DATA_FOUND and COMMUNICATION_ERROR are FALSE and DATA_SIZE is 0;
	 * CONNECTIONSTRING, TIMEOUT and USERNAME have no default.
	 */
	public HashMap getDefaultSessionVarValues() {
		HashMap m = new HashMap();
		m.put("DATA_FOUND", "FALSE");
		m.put("DATA_SIZE", "0");
		m.put("COMMUNICATION_ERROR", "FALSE");
		return m;
	}

	public String getInboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getOutboundCoreSessionVar(String varName) {
		return varName;
	}

	public String getInboundLocalizedSessionVar(String varName) {
		return varName;
	}

	public String getOutboundLocalizedSessionVar(String varName) {
		return varName;
	}

	/**
	 * Returns true with nothing to release at the end of a run.
	 */
	public boolean finalizeAction() {
		return true;
	}
}
