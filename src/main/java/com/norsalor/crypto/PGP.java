package com.norsalor.crypto;

/**
 * The PGP command-line program that encryption and signing steps run. The Workbench client keeps
 * the location in its preferences (PGP_EXE) and sets it here at start; by default the program is
 * looked up on the PATH.
 */
public class PGP {

	public static String pgpSoftwareLocation = "pgp";
}
