package com.norsalor.crypto;

/**
 * Settings of the PGP program the server runs to encrypt and decrypt data.
 */
public class PGP {

	/** The folder (or full path) of the pgp program; set from the client preferences. */
	public static String pgpSoftwareLocation = "";
}
