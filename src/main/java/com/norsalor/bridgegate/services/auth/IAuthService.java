package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;

import java.util.Locale;

/**
 * Logs users in: the server's users by their password or their authentication service, other
 * users through the groups of the authentication services.
 */
public interface IAuthService {
	User authenticateUser(String userName, String password, Locale locale) throws Exception;

	User getGroupUserWithoutPassword(String userName) throws BridgeGateException;
}
