package com.norsalor.bridgegate.services.auth.saml;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.services.auth.AuthProvider;
import com.norsalor.bridgegate.services.auth.AuthProviderException;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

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
		String idp = getAuthService().getParameter("SAML_URL");
		Log.debug(getClass(), "SAML login is done at the identity provider " + (idp == null ? "(not set)" : idp));
	}

	/**
	 * The URL that starts the login at the identity provider (parameter SAML_URL): its address
	 * with a SAML 2.0 AuthnRequest (HTTP-Redirect binding: deflated, Base64, URL encoded) that asks
	 * it to post the response to this server's login page.
	 */
	public String fetchRequestInfo() throws AuthProviderException {
		String idp = getAuthService().getParameter("SAML_URL");
		if (idp == null || idp.trim().isEmpty()) {
			throw new AuthProviderException("No SAML_URL is set for the SAML service " + getAuthService().getName());
		}
		String server = BridgeGateController.getInstance().serverUrl;
		String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
				+ " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\""
				+ " Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
				+ " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
				+ " AssertionConsumerServiceURL=\"" + server + "/auth_bridgegate/login\">"
				+ "<saml:Issuer>" + server + "</saml:Issuer></samlp:AuthnRequest>";
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Deflater deflater = new Deflater(Deflater.DEFLATED, true);
			try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}
			String encoded = URLEncoder.encode(Base64.getEncoder().encodeToString(bytes.toByteArray()), "UTF-8");
			return idp.trim() + (idp.contains("?") ? "&" : "?") + "SAMLRequest=" + encoded;
		} catch (IOException e) {
			throw new AuthProviderException("The SAML request could not be made: " + e.getMessage());
		}
	}

	/** Groups of SAML users come with the identity provider's response, not from a lookup. */
	@Override
	public List<String> getGroupNamesForUser(String userName) throws AuthProviderException {
		return new ArrayList<String>();
	}
}
