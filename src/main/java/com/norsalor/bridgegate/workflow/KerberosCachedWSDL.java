package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.adapter.webservices.KerberosCredentials;

import java.io.IOException;
import java.net.Authenticator;

/**
 * A web service description fetched from a server that asks for Kerberos (SPNEGO)
 * authentication: the credentials answer the server's challenge while the description loads.
 */
public class KerberosCachedWSDL extends CachedWSDL {

	private final KerberosCredentials credentials;

	public KerberosCachedWSDL(KerberosCredentials credentials, String wsdlFileOrURL) {
		super(wsdlFileOrURL);
		this.credentials = credentials;
	}

	@Override
	protected String fetch() throws IOException {
		synchronized (Authenticator.class) {
			Authenticator.setDefault(credentials);
			try {
				return super.fetch();
			} finally {
				Authenticator.setDefault(null);
			}
		}
	}
}
