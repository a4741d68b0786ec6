package com.norsalor.bridgegate.util;

import java.io.Serializable;

/**
 * The form of the "create keystore" page of the certificate manager: where the new Java keystore
 * goes, its password, and the key pair with its self-signed certificate to put in it. It is sent
 * to the cluster member that creates the keystore, hence serializable.
 */
public class CreateJKSData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileLocation;
	private String newFilePath;
	private String keystorePassword;
	private String keyAlias;
	private String keyPassword;
	/** Distinguished name of the certificate, e.g. "CN=host.example.com, O=Example, C=US". */
	private String distinguishedName;
	private int validityDays = 365;
	private int keySize = 2048;

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public String getNewFilePath() {
		return newFilePath;
	}

	public void setNewFilePath(String newFilePath) {
		this.newFilePath = newFilePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public int getValidityDays() {
		return validityDays;
	}

	public void setValidityDays(int validityDays) {
		this.validityDays = validityDays;
	}

	public int getKeySize() {
		return keySize;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}
}
