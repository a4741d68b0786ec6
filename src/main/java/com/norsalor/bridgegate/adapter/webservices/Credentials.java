package com.norsalor.bridgegate.adapter.webservices;

import com.norsalor.bridgegate.auth.AuthenticationServices;

import java.util.Map;

/**
 * The credentials a web-service call presents, by the kind of authentication.
 */
public interface Credentials {

	/** The credential values by their attribute names (USERNAME, PASSWORD, ...). */
	public Map<String, String> toMap();

	public AuthenticationServices getAuthenticationService();
}
