package com.norsalor.bridgegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed choices the Workbench offers.
 */
public class Constants {

	/** The SSL/TLS protocol versions an adapter's SSL type can name, newest first. */
	public static final List<String> SSL_VERSION_LIST = Collections.unmodifiableList(Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1"));

	/** The TLS protocol versions a Kafka connection accepts, newest first. */
	public static final List<String> SSL_VERSION_LIST_KAFKA = Collections.unmodifiableList(Arrays.asList("TLSv1.3", "TLSv1.2"));

	private Constants() {
	}
}
