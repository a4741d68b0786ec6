package com.norsalor.bridgegate.web4.servlet.gui;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.util.log.Log;

/**
 * The credentials and the version a Workbench client sent in the AUTH_DATA
 * header of its request to the <code>GUIServlet</code>.
 */
public class ClientAuthentication {

	private final String userName;
	private final String password;
	private final String clientVersion;
	private final IAuthService authService;

	public ClientAuthentication(String userName, String password, String clientVersion) {
		this.userName = userName;
		this.password = password;
		this.clientVersion = clientVersion;
		this.authService = new AuthServiceImpl();
	}

	public String getUserName() {
		return userName;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	/**
	 * Authenticates the client's user with the user's authentication service.
	 *
	 * @return the user, or null if the request carried no credentials or they
	 *         were refused
	 */
	public User authenticate() {
		if (userName == null || userName.isEmpty() || password == null) {
			return null;
		}
		try {
			return authService.authenticateUser(userName, password, null);
		} catch (LoginException | UserInputValidationException e) {
			Log.error(ClientAuthentication.class, "User [" + userName + "] FAILED to authenticate: " + e.getMessage());
			return null;
		}
	}
}
