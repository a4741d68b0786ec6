package com.norsalor.bridgegate.adapter;

import org.apache.axis2.engine.Phase;

/**
 * The only inbound phase of the web-service adapter's client: responses are handed straight to
 * the waiting call, without the server-side dispatch phases of the default configuration.
 */
public class WebServiceClientHandler extends Phase {

	public WebServiceClientHandler() {
		super("WebServiceClientHandler");
	}
}
