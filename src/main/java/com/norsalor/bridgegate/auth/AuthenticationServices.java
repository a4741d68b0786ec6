package com.norsalor.bridgegate.auth;

/**
 * How a web service call is authenticated (the adapter attribute AUTHENTICATE): not at all, as a
 * user of the server, with fixed basic credentials, by Kerberos or by WS-Security.
 */
public enum AuthenticationServices {
	NONE,
	BRIDGEGATE,
	BASIC,
	KERBEROS,
	WS_SECURITY
}
