package com.norsalor.bridgegate.services.auth;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.saml.SamlAuthProvider;
import com.norsalor.util.log.Log;

import java.util.List;
import java.util.Locale;

import javax.naming.AuthenticationException;

public class AuthServiceImpl implements IAuthService
{
 
	/**
	 * @param userName
	 * @param password
	 * @param locale
	 * @return User
	 * @throws Exception
	 */
	public User authenticateUser(String userName,String password, Locale locale) throws Exception
	{
		
		try
		{
			User _user = null;
			
			// Lookup failures are swallowed on purpose, so a missing local user falls through to
			// the group path with _user still null.
			try 
			{
				//Check if the BridgeGate user exists
				_user = AdminPersister.getInstance().getUserWithoutPassword(userName);
			}
			catch (Exception e)
			{
				//Value will be null for above assignment... since if not found in local bridgegate
				//user db, exception will be throw.
			}
			

			// No local record means the user may still get in through an external group
			// membership. The password is then checked by each configured auth service in turn.
			if(_user == null)
			{
				//Check if group user exists
				_user = authenticateGroupUser(userName,password, locale);
				if (_user == null)
				{
					// A failure is counted only when no service authenticated the name as a group
					// user.
					BridgeGateController.getInstance().incrementLoginFailures(userName,null,null);
					
					throw new Exception (LocalizedText.getLocalizedString( "ERR_LOGIN_CRED_INVALID", locale ));
				}
			}
			else
			{
				//BridgeGate user exists
				_user = authenticateStandardUser(userName, password, locale, _user);
			}
	
			String status = _user.getStatus();
			
			// Only the exact string "INACTIVE" blocks login. A null status would throw here and
			// surface as the generic login error.
			if(status.equals("INACTIVE"))
			{
				throw new Exception (LocalizedText.getLocalizedString( "FRG_ACC_WITH_LOGIN_", locale )+ " " + userName + LocalizedText.getLocalizedString( "_FRG_HASNT_BEEN_ACTIVATE_OR_IS_INACTIVE", locale ) + LocalizedText.getLocalizedString( "_FRG_CONTACT_SYSADMIN_TO_REACTIVE", locale ));
			}
			
			// The user can continue...
			_user.setIsLoggedIn(true);
			return _user;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Every failure inside the try, including the invalid-credentials and inactive-account
			// exceptions thrown above, is replaced here by the same database-connection message,
			// so callers never see the specific reason.
			throw new Exception (LocalizedText.getLocalizedString( "EXCEPTION_LOGIN_DB_CONN", locale ));
		}
		
		
	}	
	
	
	private User authenticateStandardUser(String userName, String password, Locale locale, User _user) throws BridgeGateException, Exception, AuthProviderException
	{
		//check if authentication service is not BRIDGEGATE
		AuthService authsvc = _user.getAuthService();
		Log.debug(getClass(), "User ["+_user.getUserName()+"] will be authenticated using ["+authsvc.getName()+"] Auhtentication Service");
		
		
		// Only the type "BRIDGEGATE" uses the local password check. Any other type goes through a
		// provider built from the service.
		if("BRIDGEGATE".equals(authsvc.getType()))
		{
			//use brigegate auth service
			
			_user = authenticateBridgeGateUser(userName,password, locale);
		}
		else
		{
			//use authentication service configured
			_user = authenticateAuthServiceUser(userName,password, locale, _user);
			
		}
	    
		return _user;
	}
	
	private User authenticateAuthServiceUser(String userName, String password, Locale locale, User _user) throws AuthProviderException, Exception {
		AuthService authsvc = _user.getAuthService();
		   
	    AuthProvider ap = getProviderForService(authsvc);
	    
	    boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password, locale, ap);
	    
	    if (!bIsAuthenticated)
	    {
		   BridgeGateController.getInstance().incrementLoginFailures(userName, null, null);
		   Log.error(AuthServiceImpl.class, "User ["+_user.getUserName()+"] FAILED to authenticate...");
		   throw new Exception(LocalizedText.getLocalizedString("ERR_LOGIN_CRED_INVALID", locale)); 
	    }
		
		// On success the locally stored record is returned unchanged, because the provider only
		// confirms the password.
		return _user;
	}

	private boolean authenticateUserUsingProvider(String userName, String password, Locale locale, AuthProvider ap) throws AuthProviderException, Exception{
		boolean bIsAuthenticated = false;
		
		try
		{
			if(ap instanceof SamlAuthProvider)
			{
				// For SAML a fresh provider is built and the passed one is unused.
				// bIsAuthenticated stays false, so this branch never reports success.
				SamlAuthProvider samlProvider = new SamlAuthProvider();
				samlProvider.authenticate();
				
			}
			else
			{
				bIsAuthenticated = ap.authenticate(userName, password);
			}
		    Log.debug(getClass() ,"bIsAuthenticated="+bIsAuthenticated);
		}
		catch(AuthProviderException e)
		{
			// A cause that is not a javax.naming AuthenticationException is treated as the service
			// being unreachable and logged in full. Either way the caller gets the same "unable"
			// message.
			if((e.getCause()!=null) && !((e.getCause()) instanceof AuthenticationException))
			{
				Log.debug(getClass(), "Authentication Service ["+ap.getAuthService().getName()+"] is not available at this time to validate your credentials! Please contact your system administrator.");
				Log.exception(AuthServiceImpl.class, e);
			}
			
			Log.error(AuthServiceImpl.class, e);
			throw new Exception(LocalizedText.getLocalizedString("SORRY", locale) + " " + 
		    		LocalizedText.getLocalizedString("MSG_AUTH_SVC_UNABLE", locale) + " " + 
		    		LocalizedText.getLocalizedString("MSG_SEE_ADMIN_FOR_MORE", locale));
			
		}
		return bIsAuthenticated;
	}
	
	

	private AuthProvider getProviderForService(AuthService authsvc) throws AuthProviderException {
		AuthProviderFactory apf = new AuthProviderFactory();
	    AuthProvider ap = apf.create(authsvc);
	    
		return ap;
	}




	private User authenticateBridgeGateUser(String userName, String password, Locale locale) throws BridgeGateException, Exception {
		//User type is BRIDGEGATE, so go check the BridgeGateController
		User _user = AdminPersister.getInstance().getUser(userName, password);
		if(_user ==null)
		{
			BridgeGateController.getInstance().incrementLoginFailures(userName,null,null);
			throw new Exception (LocalizedText.getLocalizedString( "ERR_LOGIN_CRED_INVALID", locale ));
		}
		
		return _user;
	}
	

	private User authenticateGroupUser(String userName, String password, Locale locale) throws BridgeGateException {
 		// 1. Check if UserName is a group name... if not block it off!
		//get list of authentication services, and if connected, okay..

		User _user = null;
		
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		
		// Services are tried in list order and the first one that authenticates the password and
		// maps to a local group wins.
		for(AuthService service : authServices)
		{
			try
			{
       			AuthProvider ap = getProviderForService(service);
				
   				boolean bIsAuthenticated = authenticateUserUsingProvider(userName, password, locale, ap);
    
        	    
				if(bIsAuthenticated)
				{
					
					_user = getGroupUserWithoutPassword(userName, ap); 
					
					if(_user!=null)
					{
					   // The group record stands in for the user, so the login name is copied onto
					   // it. Later code then sees the real user name.
					   _user.setUserName(userName);
					   break;
					}
				}
			}
			catch(AuthProviderException e)
			{
			   //Don't care about exceptions for this service. Hence, keep moving to the next service.
				continue;
			}
			catch(Exception e)
			{
				//Could be user not found, groups not found, etc. etc.
				continue;
			}
			
		}
	   	return _user;
	}
	
	@Override
	public User getGroupUserWithoutPassword(String userName) throws BridgeGateException
	{
		User _user = null;
		
		List<AuthService> authServices = AdminPersister.getInstance().getAuthServices();
		
		for(AuthService service : authServices)
		{
			try
			{
	    	   	AuthProvider ap = getProviderForService(service);
	    		
				_user = getGroupUserWithoutPassword(userName, ap); 
				
				if(_user!=null)
				{
				   break;
				}
	
			}
			catch(AuthProviderException e)
			{
			   //Don't care about exceptions for this service. Hence, keep moving to the next service.
				continue;
			}
		}
	   	return _user;
	}




	/**
	 * @param userName
	 * @param ap
	 * @return
	 * @throws AuthProviderException
	 * @throws BridgeGateException
	 */
	private User getGroupUserWithoutPassword(String userName, AuthProvider ap) throws AuthProviderException, BridgeGateException {
		User _user;
		List<String> groups = ap.getGroupNamesForUser(userName);
		
		//Go through the BridgeGate Groups... if one of the groups exist that the user belongs to... create the user.
		_user = null;
		// The first of the user's external groups that exists locally for this service supplies
		// the user. Group order from the provider decides ties.
		for (String group:groups)
		{
		   _user = AdminPersister.getInstance().getGroupWithoutPassword(group,ap.getAuthService());
		   if(_user!=null)
		   {
			   break;
		   }
		}
		return _user;
	}	
	
}
