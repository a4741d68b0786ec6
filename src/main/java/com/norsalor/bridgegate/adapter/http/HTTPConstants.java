package com.norsalor.bridgegate.adapter.http;

/**
 * Names used in HTTP requests made by the adapters.
 */
public final class HTTPConstants {

	private HTTPConstants() {
	}

	/** Request header names. */
	public static final class Headers {
		public static final String SOAP_ACTION = "SOAPAction";
		public static final String CONTENT_TYPE = "Content-Type";

		private Headers() {
		}
	}
}
