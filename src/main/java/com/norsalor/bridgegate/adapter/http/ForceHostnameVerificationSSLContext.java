/*
 * Wraps a platform TLS context in an SSLContext whose engines require the server certificate to
 * match a host. The private Spi class forwards socket factories, session contexts and supported
 * parameters to the delegate. It replaces only engine creation and the default parameters, both
 * built by parameters. The constructor initializes the delegate at once, so the context can be
 * used without calling init. A later init call re-initializes the delegate through engineInit.
 */
package com.norsalor.bridgegate.adapter.http;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A TLS context whose engines check that the server certificate names the host connected to
 * (HTTPS endpoint identification) and that send the host name (SNI).
 */
public class ForceHostnameVerificationSSLContext extends SSLContext {

	/**
	 * Host and port used when an engine is created without arguments, and the host named in the
	 * default parameters.
	 */
	private final String hostname;
	private final int port;

	public ForceHostnameVerificationSSLContext(String hostname, int port) throws NoSuchAlgorithmException, KeyManagementException {
		this(hostname, port, SSLContext.getInstance("TLS"));
	}

	private ForceHostnameVerificationSSLContext(String hostname, int port, SSLContext delegate) throws KeyManagementException {
		// The Spi has to exist before super runs, so it receives the delegate directly. The
		// delegate is then initialized with the default key and trust managers.
		super(new Spi(delegate, hostname, port), delegate.getProvider(), delegate.getProtocol());
		delegate.init(null, null, new SecureRandom());
		this.hostname = hostname;
		this.port = port;
	}

	/** Parameters that name the host (SNI) and require the certificate to match it. */
	public SSLParameters getParametersForSNI() {
		return parameters(hostname);
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Endpoint identification is always HTTPS. A null or empty host gives parameters without a
	 * server name, and SNIHostName throws IllegalArgumentException for a host it rejects.
	 */
	private static SSLParameters parameters(String hostname) {
		SSLParameters p = new SSLParameters();
		p.setEndpointIdentificationAlgorithm("HTTPS");
		if (hostname != null && hostname.length() > 0) {
			p.setServerNames(Collections.singletonList(new SNIHostName(hostname)));
		}
		return p;
	}

	/**
	 * Holds its own copy of the host and port, because it is built before the outer fields are
	 * assigned.
	 */
	private static class Spi extends SSLContextSpi {
		private final SSLContext delegate;
		private final String hostname;
		private final int port;

		Spi(SSLContext delegate, String hostname, int port) {
			this.delegate = delegate;
			this.hostname = hostname;
			this.port = port;
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
			delegate.init(km, tm, sr);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return delegate.getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return delegate.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return engineCreateSSLEngine(hostname, port);
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int p) {
			// Each engine checks the host it was created for, not the constructor's host.
			// setSSLParameters leaves protocols and cipher suites unchanged because these
			// parameters leave them null.
			SSLEngine e = delegate.createSSLEngine(host, p);
			e.setSSLParameters(parameters(host));
			return e;
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return delegate.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return delegate.getClientSessionContext();
		}

		@Override
		protected SSLParameters engineGetDefaultSSLParameters() {
			return parameters(hostname);
		}

		@Override
		protected SSLParameters engineGetSupportedSSLParameters() {
			// Supported parameters come unchanged from the delegate.
			return delegate.getSupportedSSLParameters();
		}
	}
}
