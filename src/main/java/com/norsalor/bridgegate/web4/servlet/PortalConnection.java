package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.migrate.MigrationConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Server to server requests to another server's client endpoint
 * (<code>/portal/gui</code>): the request code and its parameters go out as
 * one message, the answer comes back as the list of strings the other server
 * wrote. The wire work is that of <code>MigrationConnection</code>.
 */
public class PortalConnection {

	private PortalConnection() {
	}

	/**
	 * @param serverUrl the URL of the other server's endpoint, or the server's URL as entered
	 * @param code the request code (e.g. "_RDD")
	 * @param parameters the request's parameters, all strings
	 * @return the strings answered
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<String> sendRequest(String serverUrl, String code, List<String> parameters)
			throws Exception {
		if (!serverUrl.endsWith("/portal/gui")) { // migration hands the other server's URL over as entered
			serverUrl = new com.norsalor.bridgegate.migrate.MigrationServices().validateGuiUrl(serverUrl);
		}
		return new MigrationConnection().sendRequest(serverUrl, code, new ArrayList<String>(parameters));
	}
}
