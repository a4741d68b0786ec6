package com.norsalor.crypto;

/**
 * Settings of the GnuPG program the server runs to encrypt and decrypt data.
 */
public class GPG {

	/** The folder (or full path) of the gpg program; set from the client preferences. */
	public static String gpgSoftwareLocation = "";
}
