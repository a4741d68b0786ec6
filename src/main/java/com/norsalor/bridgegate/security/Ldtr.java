package com.norsalor.bridgegate.security;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The licence check. A licence is the pair conf/BGLic.xml (the licence terms with their signature)
 * and conf/lic.keystore (the certificate of the key that signed it). A licence is only accepted when
 * its signing certificate is one of the trusted licence certificates and the signature over the
 * terms verifies. This project holds no trusted licence certificate, so every licence is refused
 * with its message and the server stays inactive.
 */
public final class Ldtr {
	public static final String LIC_CONF_FILE = "BGLic.xml";
	public static final String LIC_KEYSTORE_FILE = "lic.keystore";

	/** SHA-256 fingerprints of the certificates trusted to sign licences: none in this project. */
	private static final Set<String> TRUSTED_FINGERPRINTS = Collections.unmodifiableSet(new HashSet<String>());

	private static volatile boolean currentLicenseIsValid = false;
	private static volatile boolean currentLicenseIsDemo = false;
	private static volatile int currentLicenseNumTemplates = -1;
	private static volatile int currentLicenseNumWorkflows = -1;
	private static volatile int currentLicenseNumTemplatesAndWorkflows = -1;
	private static volatile Date currentLicenseExpireDate = null;
	private static volatile String licenseMessage = "";
	private static volatile String licDetails = "";

	private Ldtr() {
	}

	/**
	 * Checks the licence installed under the server's conf folder and sets the server active or
	 * inactive by its result.
	 */
	public static synchronized boolean check() {
		File confDir = new File(BridgeGateController.getRootDir(), "conf");
		LicenseResult result = validate(confDir);
		if (!result.valid) {
			// the terms of a refused licence are not in force
			result = refusedWith(result.message);
		}
		currentLicenseIsValid = result.valid;
		currentLicenseIsDemo = result.demo;
		currentLicenseNumTemplates = result.numTemplates;
		currentLicenseNumWorkflows = result.numWorkflows;
		currentLicenseNumTemplatesAndWorkflows = result.numTemplatesAndWorkflows;
		currentLicenseExpireDate = result.expireDate;
		licDetails = result.details;
		licenseMessage = result.message;
		BridgeGateController.setServerActive(result.valid);
		if (result.valid) {
			Log.info(Ldtr.class, "License accepted: " + result.details);
		} else {
			Log.error(Ldtr.class, "License refused: " + result.message + " The server stays inactive.");
		}
		return result.valid;
	}

	/**
	 * Checks the licence files in the given folder (an uploaded licence) without installing them.
	 * The message of the result is then given by {@link #getLicenseMessage()}.
	 */
	public static synchronized boolean checkLicense(String licenseDir) {
		LicenseResult result = validate(new File(licenseDir));
		licenseMessage = result.message;
		return result.valid;
	}

	/**
	 * Logs the licence state on behalf of a remote server that reported a licence error.
	 */
	public static void checkerrorlog(String server) {
		Log.error(Ldtr.class, "License error reported by server " + server + ": " + licenseMessage);
	}

	private static LicenseResult refusedWith(String message) {
		LicenseResult r = new LicenseResult();
		r.message = message;
		return r;
	}

	static LicenseResult validate(File dir) {
		LicenseResult result = new LicenseResult();
		File licFile = new File(dir, LIC_CONF_FILE);
		File keyFile = new File(dir, LIC_KEYSTORE_FILE);
		if (!licFile.isFile() || !keyFile.isFile()) {
			result.message = LocalizedText.getLocalizedString("LIC_NOT_FOUND") + " " + licFile.getPath();
			return result;
		}
		try {
			String licXml = new String(Files.readAllBytes(licFile.toPath()), StandardCharsets.UTF_8);
			Properties terms = parseTerms(licXml);
			result.details = terms.getProperty("CUSTOMER", "") + " " + terms.getProperty("TYPE", "");
			result.demo = "DEMO".equalsIgnoreCase(terms.getProperty("TYPE"));
			result.numTemplates = toInt(terms.getProperty("TEMPLATES"));
			result.numWorkflows = toInt(terms.getProperty("WORKFLOWS"));
			result.numTemplatesAndWorkflows = toInt(terms.getProperty("TEMPLATES_AND_WORKFLOWS"));
			String expires = terms.getProperty("EXPIRES");
			if (expires != null && expires.length() > 0) {
				result.expireDate = new SimpleDateFormat("yyyy-MM-dd").parse(expires);
			}

			Certificate signer = loadSigner(keyFile);
			if (signer == null) {
				result.message = LocalizedText.getLocalizedString("LIC_NT_VALID");
				return result;
			}
			String fingerprint = fingerprint(signer);
			if (!TRUSTED_FINGERPRINTS.contains(fingerprint)) {
				result.message = LocalizedText.getLocalizedString("LIC_UNTRUSTED_KEY") + " " + fingerprint;
				return result;
			}
			if (!verifySignature(licXml, signer.getPublicKey())) {
				result.message = LocalizedText.getLocalizedString("LIC_NT_VALID");
				return result;
			}
			if (result.expireDate != null && result.expireDate.before(new Date())) {
				result.message = "The license has expired.";
				return result;
			}
			result.valid = true;
			result.message = "";
		} catch (Exception e) {
			Log.debug(Ldtr.class, "License could not be read", e);
			result.message = LocalizedText.getLocalizedString("LIC_NT_VALID") + " " + e.getMessage();
		}
		return result;
	}

	/** Reads the simple elements of the licence terms (e.g. TYPE, EXPIRES) into properties. */
	private static Properties parseTerms(String licXml) {
		Properties p = new Properties();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<([A-Z_]+)>([^<]*)</\\1>").matcher(licXml);
		while (m.find()) {
			p.setProperty(m.group(1), m.group(2).trim());
		}
		return p;
	}

	private static Certificate loadSigner(File keyFile) throws Exception {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyFile)) {
			ks.load(in, null);
		}
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			Certificate c = ks.getCertificate(aliases.nextElement());
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static String fingerprint(Certificate c) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(c.getEncoded());
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/** The signature is the base64 SIGNATURE element over the licence text without that element. */
	private static boolean verifySignature(String licXml, PublicKey key) throws Exception {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<SIGNATURE>([^<]*)</SIGNATURE>").matcher(licXml);
		if (!m.find()) {
			return false;
		}
		String signed = licXml.substring(0, m.start()) + licXml.substring(m.end());
		Signature sig = Signature.getInstance("SHA256with" + key.getAlgorithm());
		sig.initVerify(key);
		sig.update(signed.getBytes(StandardCharsets.UTF_8));
		return sig.verify(Base64.getDecoder().decode(m.group(1).trim()));
	}

	private static int toInt(String s) {
		try {
			return s == null ? -1 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static boolean getCurrentLicenseIsValid() {
		return currentLicenseIsValid;
	}

	public static boolean getCurrentLicenseIsDemo() {
		return currentLicenseIsDemo;
	}

	public static int getCurrentLicenseNumTemplates() {
		return currentLicenseNumTemplates;
	}

	public static int getCurrentLicenseNumWorkflows() {
		return currentLicenseNumWorkflows;
	}

	public static int getCurrentLicenseNumTemplatesAndWorkflows() {
		return currentLicenseNumTemplatesAndWorkflows;
	}

	public static Date getCurrentLicenseExpireDate() {
		return currentLicenseExpireDate;
	}

	public static String getLicenseMessage() {
		return licenseMessage;
	}

	public static String getLicDetails() {
		return currentLicenseIsValid ? licDetails : "not licensed: " + licenseMessage;
	}

	static final class LicenseResult {
		boolean valid = false;
		boolean demo = false;
		int numTemplates = -1;
		int numWorkflows = -1;
		int numTemplatesAndWorkflows = -1;
		Date expireDate = null;
		String message = "";
		String details = "";
	}
}
