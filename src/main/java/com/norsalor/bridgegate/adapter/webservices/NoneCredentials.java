/*
 * Credentials for calls that carry no authentication: an empty value map and the NONE service.
 */
package com.norsalor.bridgegate.adapter.webservices;

import com.norsalor.bridgegate.auth.AuthenticationServices;

import java.util.Collections;
import java.util.Map;

/**
 * No credentials: the call is made without authentication.
 */
public class NoneCredentials implements Credentials {

	/**
	 * The class holds no state, so this one instance can be shared by every caller.
	 */
	public static final NoneCredentials NoCredentials = new NoneCredentials();

	public Map<String, String> toMap() {
		return Collections.emptyMap();
	}

	public AuthenticationServices getAuthenticationService() {
		return AuthenticationServices.NONE;
	}
}
