package com.norsalor.bridgegate.services.auth.saml;

import com.norsalor.bridgegate.services.auth.AuthProvider;
import com.norsalor.bridgegate.services.auth.AuthProviderException;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * An identity provider (SAML) as an authentication service. The login runs in the browser: the
 * identity provider posts its signed response to the portal, which checks it. A password is never
 * checked here, so a password login through this service is always refused.
 */
public class SamlAuthProvider extends AuthProvider {

	public SamlAuthProvider() {
		super(new AuthService(-1, "", AuthService.TYPE_SAML));
	}

	@Override
	public boolean authenticate(String userName, String password) throws AuthProviderException {
		Log.debug(getClass(), "A password login is not possible through the SAML service " + getAuthService().getName());
		return false;
	}

	/** The SAML login is completed by the identity provider's response to the portal. */
	@Override
	public void authenticate() throws AuthProviderException {
		String idp = getAuthService().getParameter("SAML_IDP_URL");
		Log.debug(getClass(), "SAML login is done at the identity provider " + (idp == null ? "(not set)" : idp));
	}

	/** Groups of SAML users come with the identity provider's response, not from a lookup. */
	@Override
	public List<String> getGroupNamesForUser(String userName) throws AuthProviderException {
		return new ArrayList<String>();
	}
}
