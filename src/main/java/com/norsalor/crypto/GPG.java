package com.norsalor.crypto;

/**
 * The GnuPG program that encryption and signing steps run. The Workbench client keeps the
 * location in its preferences (GPG_EXE) and sets it here at start; by default the program is
 * looked up on the PATH.
 */
public class GPG {

	public static String gpgSoftwareLocation = "gpg";
}
