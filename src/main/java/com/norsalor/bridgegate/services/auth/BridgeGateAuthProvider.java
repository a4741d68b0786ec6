/*
 * Checks a user name and password against the server's own user store through AdminPersister, and
 * reports the single group stored with a user. A login with no credentials is always refused with
 * an exception.
 */
package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's own user table as an authentication service.
 */
public class BridgeGateAuthProvider extends AuthProvider {

	public BridgeGateAuthProvider(AuthService service) {
		super(service);
	}

	@Override
	public boolean authenticate(String userName, String password) throws AuthProviderException {
		try {
			// Any user returned for this name and password counts as a successful login; null
			// means the pair matched no user.
			return AdminPersister.getInstance().getUser(userName, password) != null;
		} catch (Exception e) {
			// A store that cannot be read throws instead of returning false, so callers can tell a
			// failed lookup from a wrong password.
			throw new AuthProviderException("Unable to read user " + userName, e);
		}
	}

	@Override
	public void authenticate() throws AuthProviderException {
		throw new AuthProviderException("The BridgeGate user table needs a user name and password");
	}

	@Override
	public List<String> getGroupNamesForUser(String userName) throws AuthProviderException {
		List<String> groups = new ArrayList<String>();
		try {
			User u = AdminPersister.getInstance().getUserWithoutPassword(userName);
			// A missing user, or one with a null or empty group name, gives an empty list rather
			// than an exception.
			if (u != null && u.getGroupName() != null && !u.getGroupName().isEmpty()) {
				groups.add(u.getGroupName());
			}
		} catch (Exception e) {
			throw new AuthProviderException("Unable to read user " + userName, e);
		}
		return groups;
	}
}
