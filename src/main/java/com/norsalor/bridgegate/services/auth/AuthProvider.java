package com.norsalor.bridgegate.services.auth;

import java.util.List;

/**
 * Checks credentials against one authentication service and tells the groups a user belongs to
 * there.
 */
public abstract class AuthProvider {
	private AuthService authService;

	protected AuthProvider(AuthService authService) {
		this.authService = authService;
	}

	public AuthService getAuthService() {
		return authService;
	}

	public void setAuthService(AuthService authService) {
		this.authService = authService;
	}

	/** True when the service accepts the user name and password. */
	public abstract boolean authenticate(String userName, String password) throws AuthProviderException;

	/** Starts the service's own login flow (for services that log in without a password form). */
	public abstract void authenticate() throws AuthProviderException;

	/** The names of the groups the user belongs to at the service. */
	public abstract List<String> getGroupNamesForUser(String userName) throws AuthProviderException;
}
