/*
 * Picks the provider class by the service's type, case-insensitively, and hands it the service.
 * Null input or an unknown type ends in AuthProviderException.
 */
package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;

/**
 * Makes the provider of an authentication service by its type.
 */
public class AuthProviderFactory {

	public AuthProvider create(AuthService service) throws AuthProviderException {
		if (service == null || service.getType() == null) {
			throw new AuthProviderException("No authentication service given");
		}
		String type = service.getType().toUpperCase();
		// "ACTIVE_DIRECTORY" and "AD" get the LDAP provider too.
		if (AuthService.TYPE_LDAP.equals(type) || "ACTIVE_DIRECTORY".equals(type) || "AD".equals(type)) {
			return new LdapAuthProvider(service);
		}
		if (AuthService.TYPE_SAML.equals(type)) {
			// The SAML provider is built empty and gets its service through the setter.
			SamlAuthProvider p = new SamlAuthProvider();
			p.setAuthService(service);
			return p;
		}
		if (AuthService.TYPE_BRIDGEGATE.equals(type)) {
			return new BridgeGateAuthProvider(service);
		}
		// The message keeps the type as given, not upper-cased.
		throw new AuthProviderException("Unknown authentication service type " + service.getType());
	}
}
