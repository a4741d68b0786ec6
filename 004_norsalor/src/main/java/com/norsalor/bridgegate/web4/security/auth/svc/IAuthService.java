/*
 * Declares the login and Authentication Service operations used by the web layer, implemented by
 * AuthServiceImpl. Login methods return a user or throw LoginException for infrastructure errors
 * and UserInputValidationException for rejected input. The service-management methods return the
 * service, a list, or raw maps describing the outcome, and throw CommandExecutionException on
 * connection failures.
 */
package com.norsalor.bridgegate.web4.security.auth.svc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IAuthService {

	public User authenticateUser(String userName, String password,
			Locale locale) throws LoginException, UserInputValidationException;

	public User authenticateUser(String userName, String password,
			Locale locale, String accountName, HttpServletRequest request)
			throws LoginException, UserInputValidationException;

	public List<AuthService> viewAuthServices(Locale locale)
			throws CommandExecutionException;

	/**
	 * Loads, rather than stores, the service whose numeric id is given as a string.
	 */
	public AuthService setAuthService(String authId);

	public User getUser(User _sessUser, Locale locale)
			throws LoginException;

	public User getUser(String userName, String password )
			throws LoginException;

	@SuppressWarnings("rawtypes")
	public Map saveAuthService( AuthService _authService, Locale locale )
			throws CommandExecutionException, UserInputValidationException;

	@SuppressWarnings("rawtypes")
	public Map modifyAuthService( AuthService _authService, Locale locale )
			throws CommandExecutionException, UserInputValidationException;

	public AuthService getAuthService(String id, Locale locale)
			throws CommandExecutionException;

	public Map deleteAuthService( AuthService _authService, Locale locale )
			throws CommandExecutionException, UserInputValidationException;

	public Map testAuthService(AuthService authsvc, Locale locale)
			throws CommandExecutionException;

	/**
	 * Resolves a name to the stored group account it belongs to across all services, without any
	 * password check; null when nothing matches.
	 */
	public User getGroupUserWithoutPassword(String userName);

}
