/*
 * Authenticates login attempts and API tokens, and manages the stored Authentication Service
 * records through the AdminPersister singleton. A login first looks the name up as a direct user.
 * If found, it is checked either by the built-in name-and-password lookup or by an external
 * AuthProvider built from that user's service. If not found, each configured service is tried in
 * turn to map the name to a stored group through the provider's group names. Rejected input is
 * counted through BridgeGateController and re-thrown as UserInputValidationException, while other
 * failures become a localized LoginException. The save, modify, delete and test methods return raw
 * maps whose entries carry the outcome. No instance state is kept, so calls are independent.
 */
package com.norsalor.bridgegate.web4.security.auth.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.auth.APIToken;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthProvider;
import com.norsalor.bridgegate.services.auth.AuthProviderException;
import com.norsalor.bridgegate.services.auth.AuthProviderFactory;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.MsgCollector;
import com.norsalor.util.log.Log;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.servlet.http.HttpServletRequest;

/**
 * 
 * class contains all the business logic required to complete the handling of
 * user authentication requests by performing all the necessary steps to
 * authenticate both regular and group users depending on the Authentication
 * Service associated with them.
 * 
 * 
 */
public class AuthServiceImpl implements IAuthService {

	/**
	 * Looks up the given API token and rejects it when it is unknown.
	 * 
	 * @param token
	 * @param locale 
	 * @return the matching API token
	 * @throws LoginException
	 * @throws UserInputValidationException
	 */
	public APIToken authenticateToken(String token, Locale locale )
			throws LoginException, UserInputValidationException {
		
		// The outer try turns every unexpected failure into a database-connection LoginException.
		// The inner try only logs lookup errors and leaves the token null, so a persister failure
		// is reported as an unknown token rather than as a LoginException.
		try {

			APIToken apiToken = null;
        	try{
        		apiToken = AdminPersister.getInstance().getAPIToken(token);
        	}catch(Exception ex){ 
        		Log.debug(getClass(), ()-> " authenticateToken() error getting APIToken error:" + ex.getMessage());
        	}

			// An unknown token gets the same "not activated or inactive" text as an inactive
			// account: three localized fragments, with the raw token inserted after the first.
			if (apiToken == null) {
				throw new UserInputValidationException(
						LocalizedText
								.getLocalizedString("FRG_ACC_WITH_LOGIN_",
										 locale)
								+ " "
								+ token
								+ LocalizedText
										.getLocalizedString("_FRG_HASNT_BEEN_ACTIVATE_OR_IS_INACTIVE",
												 locale)
								+ LocalizedText
										.getLocalizedString("_FRG_CONTACT_SYSADMIN_TO_REACTIVE",
												 locale));
			}else{
				return apiToken;
			}
		} catch (UserInputValidationException e) {

			// This handler comes before the generic one so a rejected token stays a validation
			// error instead of becoming a LoginException; only the message is carried over.
			throw new UserInputValidationException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new LoginException(
					LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN",
							 locale));
		}
	}
	
	/**
	 * Authenticates the user without an account name or request context.
	 * 
	 * @param userName
	 * @param password
	 * @param locale 
	 * @return the authenticated user
	 * @throws LoginException
	 * @throws UserInputValidationException
	 */
	@Override
	public User authenticateUser(String userName, String password,
			Locale locale) throws LoginException, UserInputValidationException {

		// Passes a null account name and request, which are used only by the login-failure
		// counter.
		return authenticateUser(userName, password, locale, null, null);
	}

	/**
	 * A direct account is preferred, and the group path is used only when none exists. Status is
	 * checked after the credential check on either path, so an inactive account with a wrong
	 * password reports invalid credentials. Success clears recorded failures and marks the
	 * returned user logged in. Every UserInputValidationException raised inside increments the
	 * failure count before being re-thrown.
	 */
	@Override
	public User authenticateUser(String userName, String password,
			Locale locale, String accountName, HttpServletRequest request)
			throws LoginException, UserInputValidationException {
		
		// first authenticate using a regular user
		User dbUser = null;		
		
		try {

			// Lookup errors are swallowed, so a persister failure here leads into the group path
			// exactly as an unknown name does.
			try {
				dbUser = AdminPersister.getInstance().getUserWithoutPassword(
						userName);
			} catch (Exception e) {
				//do nothing
			}
			
			//save dbUser in initial state
			User _user = dbUser;			

			// if regular user is null, try group user
			if (_user == null) {
				// Null comes back when no service both accepts the credentials and maps the name
				// to a stored group, for example when every provider throws or none of the user's
				// groups is stored.
				_user = authenticateGroupUser(userName, password, locale);
				// if group user is null, invalid credentials
				if (_user==null){
					throw new UserInputValidationException(
							LocalizedText
									.getLocalizedString("ERR_LOGIN_CRED_INVALID",
											 locale));
				}
				
			} else {
				// The result may be a different object from dbUser: the built-in path reloads the
				// user by name and password, while the external path returns the same instance.
				_user = authenticateStandardUser(userName, password, locale,
						_user);
			}
			// if user is inactive, can't login
			String status = _user.getStatus();
			if (status.equals("INACTIVE")) {
				throw new UserInputValidationException(
						LocalizedText
								.getLocalizedString("FRG_ACC_WITH_LOGIN_",
										 locale)
								+ " "
								+ userName
								+ LocalizedText
										.getLocalizedString("_FRG_HASNT_BEEN_ACTIVATE_OR_IS_INACTIVE",
												 locale)
								+ LocalizedText
										.getLocalizedString("_FRG_CONTACT_SYSADMIN_TO_REACTIVE",
												 locale));
			}

			// at this point, user is valid
			BridgeGateController.getInstance().clearLoginFailure(_user);
			_user.setIsLoggedIn(true);
			
			return _user;
		} catch (UserInputValidationException e) {

			// The counter receives the typed name plus the caller's account name and request,
			// which are null when the three-argument overload is used. Its returned code decides
			// whether the message is replaced.
			String result = BridgeGateController.getInstance()
					.incrementLoginFailures(userName, accountName, request);

			String message = e.getMessage();

			// Only a known direct user qualifies, judged by the pre-authentication snapshot.
			// Example: a direct user whose stored status is INACTIVE types a wrong password; the
			// invalid-credentials message is kept until the counter returns
			// "USR_EXCEEDED_LOGIN_ATTEMPTS_UNDER_ACC", and from then on the inactive-account text
			// is shown instead.
			if (dbUser != null
					&& "USR_EXCEEDED_LOGIN_ATTEMPTS_UNDER_ACC".equals(result)) {
				if ("INACTIVE".equals(dbUser.getStatus())){
					message = LocalizedText.getLocalizedString("FRG_ACC_WITH_LOGIN_", locale) + " "
							+ userName
							+ LocalizedText.getLocalizedString("_FRG_HASNT_BEEN_ACTIVATE_OR_IS_INACTIVE", locale)
							+ LocalizedText.getLocalizedString("_FRG_CONTACT_SYSADMIN_TO_REACTIVE", locale);
				} 
			}				

			throw new UserInputValidationException(message);
		} catch (Exception e) {
			// Everything else, including BridgeGateException and AuthProviderException from the
			// helpers, surfaces as a database-connection LoginException.
			e.printStackTrace();
			throw new LoginException(
					LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN",
							 locale));
		}
		
	}

	/**
	 * The check is chosen by the type of the user's own service: "BRIDGEGATE" means a persister
	 * lookup by name and password, and any other type means an external provider.
	 */
	private User authenticateStandardUser(String userName, String password,
			Locale locale, User _user) throws BridgeGateException,
			UserInputValidationException, AuthProviderException {
		
		AuthService authsvc = _user.getAuthService();		
		
		Log.debug(getClass(), "User [" + _user.getUserName()
				+ "] will be authenticated using [" + authsvc.getName()
				+ "] Auhtentication Service");
	
		if ("BRIDGEGATE".equals(authsvc.getType())){
			//built-in authentication
			_user = authenticateBridgeGateUser(userName, password, locale);
		}else{
			//external authentication service
			_user = authenticateAuthServiceUser(userName, password, locale,
				_user);
		}
		return _user;
	}
	
	/**
	 * A provider is built for the user's service and given that service before authenticating. A
	 * false result becomes an invalid-credentials error; otherwise the stored user is returned
	 * unchanged.
	 */
	private User authenticateAuthServiceUser(String userName, String password,
			Locale locale, User _user) throws AuthProviderException,
			UserInputValidationException {
		
		AuthService authsvc = _user.getAuthService();
		
		AuthProvider ap = getProviderForService(authsvc);
		ap.setAuthService(authsvc);
		boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password,
				locale, ap);
		if (!bIsAuthenticated) {
			Log.error(AuthServiceImpl.class, "User [" + _user.getUserName()
					+ "] FAILED to authenticate...");
			throw new UserInputValidationException(
					LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID",
							 locale));
		}		
		
		return _user;
	}

	/**
	 * authenticates the user against the given provider; SAML providers run
	 * their own authentication flow and are never reported as authenticated here
	 * 
	 * @param userName
	 * @param password
	 * @param locale
	 * @param ap
	 * @return true if user is authenticated otherwise false
	 * @throws AuthProviderException
	 * @throws UserInputValidationException
	 */
	private boolean authenticateUserUsingProvider(String userName, String password,
			Locale locale, AuthProvider ap) throws AuthProviderException,
			UserInputValidationException {
		
		boolean bIsAuthenticated = false;
		
		try {
			if (ap instanceof SamlAuthProvider) {
				ap.authenticate();
			} else {

				bIsAuthenticated = ap.authenticate(userName, password);
			}
			Log.debug(getClass(), "bIsAuthenticated=" + bIsAuthenticated);
			
			return bIsAuthenticated;
			
		} catch (AuthProviderException e) {
			// Only a failure whose cause exists and is not a javax.naming AuthenticationException,
			// such as an unreachable server, gets the extra "not available" debug note and full
			// exception log. A refused login or a failure without a cause gets only the error log.
			// All cases end in the same "service unable" message.
			if ((e.getCause()!=null) && !(e.getCause() instanceof AuthenticationException)){
				Log.debug( getClass(), "Authentication Service ["+ap.getAuthService().getName()+
						"] is not available at this time to validate your credentials! "+
						"Please contact your system administrator.");
				Log.exception(AuthServiceImpl.class, e);
			} 
			Log.error(AuthServiceImpl.class, e);
			// Because this is a validation error, authenticateUser counts it as a failed login
			// attempt, even when the service itself is down.
			throw new UserInputValidationException(
					LocalizedText.getLocalizedString("SORRY",
							 locale)
							+ " "
							+ LocalizedText.getLocalizedString(
									"MSG_AUTH_SVC_UNABLE",
									 locale)
							+ " "
							+ LocalizedText.getLocalizedString(
									"MSG_SEE_ADMIN_FOR_MORE",
									 locale));
		}
		
	}

	private AuthProvider getProviderForService(AuthService authsvc)
			throws AuthProviderException {
		
		AuthProviderFactory apf = new AuthProviderFactory();
		AuthProvider ap = apf.create(authsvc);	
		return ap;
	}

	private User authenticateBridgeGateUser(String userName, String password,
			Locale locale) throws BridgeGateException,
			UserInputValidationException {
		
		// A null result gives the same generic invalid-credentials message whichever of name or
		// password did not match.
		User _user = AdminPersister.getInstance()
				.getUser(userName, password);		
		if (_user == null) {
			throw new UserInputValidationException(
					LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID",
							 locale));
		}
		return _user;
	}

	/**
	 * perform the steps necessary to authenticate and return a group user by
	 * trying each configured Authentication Service in turn.
	 * 
	 * @param userName
	 * @param password
	 * @param locale
	 * @return the matching group user, or null if none was found
	 * @throws BridgeGateException
	 */
	private User authenticateGroupUser( String userName, String password, Locale locale )
			throws BridgeGateException {

		User _user = null;
		// Services are tried in the persister's list order, and the first one that both
		// authenticates and maps the name to a stored group wins. Example: service A accepts the
		// password but none of its groups for the name is stored, so the loop continues; service B
		// accepts and maps group "ops", so B's "ops" record is returned.
		List<AuthService> authServices = AdminPersister.getInstance()
				.getAuthServices();
		for (AuthService service : authServices) {
			// Provider and validation errors skip to the next service, but a BridgeGateException
			// from the group lookup is not caught and ends the whole search.
			try {
				AuthProvider ap = getProviderForService(service);
				boolean bIsAuthenticated = authenticateUserUsingProvider(
						userName, password, locale, ap);
				if (bIsAuthenticated) {
					_user = getGroupUserWithoutPassword(userName, ap);
					if (_user == null) {
						continue;
					} else {
						// The group record is given the typed login name so later steps see the
						// person who logged in rather than the group.
						_user.setUserName( userName );
						break;
					}					
				} 
			} catch (UserInputValidationException e) {
				continue;
			} catch (AuthProviderException e) {
				continue;
			} 			
		}
		
		return _user;
	}

	/**
	 * Performs the same service-by-service group search as the login path but checks no password:
	 * the first service whose provider lists a stored group for the name wins, and null means no
	 * match. Unlike the login path, the login name is not copied onto the result.
	 */
	@Override
	public User getGroupUserWithoutPassword( String userName ) throws BridgeGateException{
		
		User _user = null;
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		for (AuthService service : authServices) {
			try {
				AuthProvider ap = getProviderForService(service);
				_user = getGroupUserWithoutPassword( userName, ap );
				if (_user == null) {
					continue;
				} else {
					break;
				}
			} catch (AuthProviderException e) {
				continue;
			}
		}
		
		return _user;
	}

	/**
	 * Groups are checked in the order the provider returns them, each looked up under the
	 * provider's service. The first stored group is tagged with its name and returned, so a user
	 * in several stored groups maps to the earliest one listed.
	 */
	private User getGroupUserWithoutPassword(String userName, AuthProvider ap)
			throws AuthProviderException, BridgeGateException {
		
		User _user = null;
		List<String> groups = ap.getGroupNamesForUser(userName);
		for (String group : groups) {
			_user = AdminPersister.getInstance().getGroupWithoutPassword(group, ap.getAuthService());
			if (_user != null) {
				_user.setGroupName(group);
				break;
			}
		}
		return _user;
	}

	@Override
	public User getUser(User _sessUser, Locale locale )
			throws LoginException {

		AdminPersister db = AdminPersister.getInstance();
		try {
			// reload from database
			User _user = db.getUser(_sessUser.getId());
			return _user;
		} catch (BridgeGateException e) {
			Log.error(getClass(), e);
			e.printStackTrace();
			throw new LoginException(
					LocalizedText.getLocalizedString("EXCEPTION_LOGIN_DB_CONN",
							 locale));
		}
	}
	
	
	@Override
	public User getUser(String userName, String password ) {

		User user = null;
		try {

			// Runs the full login, including failure counting and the logged-in flag, with a null
			// locale. Any failure is logged at debug level and yields null instead of an
			// exception.
			user = authenticateUser(userName, password, null);

		} catch (Exception e) {
			String err = "An error occurred getting User information for [" + userName + "]: "
					+ e.getLocalizedMessage();
			Log.debug(getClass(), err, e);
		}

		return user;
	}
	
	public APIToken getToken( String token ) {

		APIToken apiToken = null;
		try {

			// Uses the same pattern for tokens: null on an unknown token or any error, with a null
			// locale.
			apiToken = authenticateToken(token, null);

		} catch (Exception e) {
			String err = "An error occurred getting token information: "
					+ e.getLocalizedMessage();
			Log.debug(getClass(), err, e);
		}

		return apiToken;
	}

	/**
	 * Looks up the Authentication Service with the given id.
	 * 
	 * @param authId
	 * @return the Authentication Service, or null if it could not be loaded
	 */
	@Override
	public AuthService setAuthService(String authId) {

		AdminPersister ap = AdminPersister.getInstance();
		Log.debug(getClass(), "selected AuthSvcId=" + authId);

		AuthService authsvc = null;
		try {
			// Only loads the service; nothing is stored. The id must parse as an int, and parse or
			// persister errors are printed and give null.
			authsvc = ap.getAuthService(Integer.parseInt(authId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return authsvc;

	}

	/**
	 * Retrieves the list of all Authentication Services
	 */

	@Override
	public List<AuthService> viewAuthServices(Locale locale)
			throws CommandExecutionException {

		try {
			Log.debug(getClass(), "Starting ViewAuthServicesCommand...");
			AdminPersister ap = AdminPersister.getInstance();

			Log.debug(getClass(), "Retrieving all Auth Services...");
			// Any failure here, from the persister or the size call, becomes a
			// CommandExecutionException carrying the localized prefix and the original message.
			List<AuthService> allAuthSvcs = ap.getAuthServices();
			Log.debug(getClass(),
					"Retrieved [" + allAuthSvcs.size() + "] Auth Services...");
			return allAuthSvcs;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("ERR_DB_OBTAIN_RESOURCES_",
							 locale) + e.getMessage(), e);
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Map saveAuthService( AuthService _authService, Locale locale )
			throws CommandExecutionException, UserInputValidationException {

		Map model = new HashMap();

		MsgCollector mc = new MsgCollector();

		Log.debug(getClass(), "Starting SaveAuthServiceCommand...");
		AuthService authsvc = _authService;

		try {
			AdminPersister db = AdminPersister.getInstance();

			Log.debug(getClass(), "Creating new AuthService --> "
					+ authsvc.toString());
			// The object returned by the persister replaces the argument, and the following log
			// line shows its stored id.
			authsvc = db.createAuthService(authsvc);
			Log.debug(getClass(),
					"Created new AuthService (corrected id) --> "
							+ authsvc.toString());

		} catch (Exception e) {
			e.printStackTrace();
			// Errors are sorted by message text: only those containing "EXCEPTION_DB_CONN" become
			// a CommandExecutionException, and every other failure is shown to the user as a save
			// error.
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText
								.getLocalizedString("EXCEPTION_DB_CONN")
								+ e.getMessage(), e);
			} else {
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString(
								"ERR_AUTH_SVC_SAVE",  locale));
			}
		}

		// mark as saved
		mc.addInfo(LocalizedText.getLocalizedString("AUTH_SVC_SAVED", locale),
				"authentication service saved");

		// The model holds one "STATUS" collector with the saved message; failures never reach here
		// because they all throw.
		model.put("STATUS", mc);
		return model;
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public Map modifyAuthService( AuthService _authService, Locale locale )
			throws CommandExecutionException, UserInputValidationException {

		Map model = new HashMap();

		MsgCollector mc = new MsgCollector();

		Log.debug(getClass(), "Starting ModifyAuthServicesCommand...");
		AuthService authsvc = _authService;

		try {
			AdminPersister db = AdminPersister.getInstance();

			Log.debug(getClass(), "Updating AuthService --> "
					+ authsvc.toString());
			authsvc = db.modifyAuthService(authsvc);
			Log.debug(getClass(), "Updated AuthService --> "
					+ authsvc.toString());

		} catch (Exception e) {
			e.printStackTrace();
			// Uses the same message-based split as saving: connection errors become
			// CommandExecutionException, and anything else becomes a save error.
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText
								.getLocalizedString("EXCEPTION_DB_CONN")
								+ e.getMessage(), e);
			} else {
				throw new UserInputValidationException(
						LocalizedText.getLocalizedString("ERR_AUTH_SVC_SAVE",  locale));
			}
		}

		// mark as saved
		mc.addInfo(LocalizedText.getLocalizedString("AUTH_SVC_SAVED",  locale),
				"authentication service saved");

		model.put("STATUS", mc);
		return model;
	}

	/**
	 * 
	 * @param id
	 * @param locale
	 * @return AuthService object whose id matches parameter passed into this
	 *         method
	 * @throws CommandExecutionException
	 */
	@Override
	public AuthService getAuthService(String id, Locale locale)
			throws CommandExecutionException {

		Log.debug(getClass(), "Starting GetAuthServiceCommand...");

		AuthService authsvc = null;
		try {
			Log.debug(getClass(), "Getting AuthService with id = " + id);

			AdminPersister db = AdminPersister.getInstance();
			// Errors whose message does not mention EXCEPTION_DB_CONN are only printed, and null
			// is returned.
			authsvc = db.getAuthService(Integer.parseInt(id));

			Log.debug(AuthServiceImpl.class, "Got AuthService --> "
					+ authsvc.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText
								.getLocalizedString("EXCEPTION_DB_CONN")
								+ e.getMessage(), e);
			}
		}

		return authsvc;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map deleteAuthService( AuthService _authService, Locale locale )
			throws CommandExecutionException, UserInputValidationException {

		boolean bDeleteSuccess = false;

		MsgCollector mc = new MsgCollector();

		Map models = new HashMap();

		// Deletion is refused while any user is attached; the count is inserted into the localized
		// text through MessageFormat.
		if (_authService.getUsersCount() > 0) {
			throw new UserInputValidationException(MessageFormat.format(
					LocalizedText.getLocalizedString("ERR_ATTACHED_USRS",
							 locale), _authService.getUsersCount()));
		}

		try {
			AdminPersister db = AdminPersister.getInstance();

			bDeleteSuccess = db.deleteAuthService(_authService);

		} catch (Exception e) {
			e.printStackTrace();
			// Non-connection errors leave bDeleteSuccess false, so they show up as an error entry
			// in the status instead of being thrown.
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText
								.getLocalizedString("EXCEPTION_DB_CONN")
								+ e.getMessage(), e);
			}
		}

		// Success and failure both return normally; the outcome is visible only as the collector's
		// info or error entry under "STATUS".
		if (bDeleteSuccess) {

			mc.addInfo(
					MessageFormat.format(LocalizedText
							.getLocalizedString("AUTH_SVC_DELETED", locale),
							_authService.getName()),
					"Succesfully deleted --> " + _authService.toString());
		} else {
			mc.addErr(MessageFormat.format(LocalizedText.getLocalizedString(
					"ERR_DELETING_AUTH_SVC",  locale),
					_authService.getName()),
					"Failed to delete --> " + _authService.toString());
		}

		models.put("STATUS", mc);
		return models;

	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map testAuthService(AuthService authsvc, Locale locale)
			throws CommandExecutionException {

		Map models = new HashMap();
		StringBuilder testTrail = new StringBuilder();

		boolean bIsAuthenticated = false;

		try{ 
			// SAML services are not tested with credentials: the provider's request info is
			// returned alone under "URL". Any error in this branch is printed and falls through to
			// the credential test below.
			if (authsvc.getType().equalsIgnoreCase("SAML") ){
				AuthProviderFactory apf = new AuthProviderFactory();
				AuthProvider ap = apf.create(authsvc);
				SamlAuthProvider provider = (SamlAuthProvider)ap;
				String url = provider.fetchRequestInfo();
				models.put("URL", url);
				return models;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		testTrail.append("Starting Authentication Service test...\n\n");

		try {
			testTrail.append("- Creating AuthProviderFactory...");
			AuthProviderFactory apf = new AuthProviderFactory();
			testTrail.append("SUCCESS\n");

			testTrail.append("- Creating AuthProvider...");
			AuthProvider ap = apf.create(authsvc);
			testTrail.append("SUCCESS\n");

			// The test uses the service's own LDAP_USER and LDAP_PASS parameters. Prefix and
			// postfix appear only in the trail text: with "cn=", "svc" and ",dc=x" the trail shows
			// "cn=svc,dc=x", while authenticate receives just "svc".
			String prefix = (String) authsvc.getParameters().get(
					"LDAP_USER_PREFIX");
			String postfix = (String) authsvc.getParameters().get(
					"LDAP_USER_POSTFIX");
			String ldapUsername = (String) authsvc.getParameters().get(
					"LDAP_USER");
			String ldapPassword = (String) authsvc.getParameters().get(
					"LDAP_PASS");

			testTrail.append("- Authenticating using username=[" + prefix
					+ ldapUsername + postfix + "], password=[**********]...");
			// Each step appends "SUCCESS" after its label, so a failing run's trail ends at the
			// step that threw.
			bIsAuthenticated = ap.authenticate(ldapUsername, ldapPassword);
			Log.debug(getClass(), "bIsAuthenticated=" + bIsAuthenticated);
			if (bIsAuthenticated) {
				testTrail.append("SUCCESS\n");
				testTrail.append("\nTest PASSED for [" + authsvc.getName()
						+ "] !");
				models.put("MESSAGE", testTrail.toString());
			} else {
				testTrail.append("FAILURE\n");
				testTrail
						.append("\nTest FAILED for ["
								+ authsvc.getName()
								+ "]! Incorrect username and/or password!");
				models.put("MESSAGE", testTrail.toString());
			}

		} catch (AuthProviderException e) {

			// Provider errors do not propagate. Their message and cause are appended to the trail
			// so the caller sees them under "MESSAGE".
			Log.exception(AuthServiceImpl.class, e);

			testTrail.append("FAILURE\n");
			testTrail
					.append("\nTest FAILED for ["
							+ authsvc.getName()
							+ "]! (please see log file for entire stacktrace)\n");
			testTrail.append("- Message:\n");
			testTrail.append(e.getMessage());
			testTrail.append("\n- Cause:\n");
			testTrail.append(e.getCause());

			models.put("MESSAGE", testTrail.toString());

		} catch (Exception e) {

			e.printStackTrace();

			// Other errors are thrown only when they mention a database connection; otherwise the
			// map is returned with no "MESSAGE" entry.
			if (e.getMessage().indexOf("EXCEPTION_DB_CONN") != -1) {
				throw new CommandExecutionException(
						LocalizedText
								.getLocalizedString("EXCEPTION_DB_CONN")
								+ e.getMessage(), e);
			}
		}

		// Each non-SAML result that returns carries the tested service under "AUTHSVC_MODEL"
		// beside any trail.
		models.put("AUTHSVC_MODEL", authsvc);
		return models;
	}



}
