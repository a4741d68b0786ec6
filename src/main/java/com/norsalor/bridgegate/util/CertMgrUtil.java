package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Watches the certificates of the server keystore: once a day the load balancer asks whether one
 * has ended or ends within the warning days, and the system administrator is mailed about those.
 */
public class CertMgrUtil {

	/**
	 * Checks every certificate of the server keystore and mails the administrator a list of those
	 * that have ended or end soon. Returns true when the keystore could be read (whether or not a
	 * certificate was due), false otherwise.
	 */
	public static boolean checkCertExpiry() {
		BridgeGateController bgc = BridgeGateController.getInstance();
		File keystore = bgc.getKeystore();
		if (!keystore.isFile()) {
			Log.warn(CertMgrUtil.class, "No keystore to check for certificate expiry: " + keystore.getAbsolutePath());
			return false;
		}
		try {
			KeyStore ks = KeyStore.getInstance(bgc.getKeystoreType());
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, bgc.getKeystorePassword().toCharArray());
			}
			List<String> due = findExpiring(ks, new Date(), bgc.getCertExpiryWarnDays());
			if (!due.isEmpty()) {
				StringBuilder body = new StringBuilder("Certificates in ").append(keystore.getAbsolutePath())
						.append(" that have expired or expire within ").append(bgc.getCertExpiryWarnDays()).append(" days:\r\n");
				for (String line : due) {
					body.append(line).append("\r\n");
				}
				Log.warn(CertMgrUtil.class, body.toString());
				BridgeGateController.sendSysAdminErrorEmail("Certificate expiry warning (" + bgc.getAliasName() + ")", body.toString());
			}
			return true;
		} catch (Exception e) {
			Log.warn(CertMgrUtil.class, "Unable to check the keystore " + keystore.getAbsolutePath() + ": " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * One line "alias: subject ends yyyy-MM-dd (expired)" for each X.509 certificate (of key and
	 * certificate entries) that ends before now plus warnDays.
	 */
	static List<String> findExpiring(KeyStore ks, Date now, int warnDays) throws Exception {
		List<String> due = new ArrayList<String>();
		Date limit = new Date(now.getTime() + warnDays * 86400000L);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		for (String alias : Collections.list(ks.aliases())) {
			Certificate cert = ks.getCertificate(alias);
			if (cert instanceof X509Certificate) {
				Date end = ((X509Certificate) cert).getNotAfter();
				if (end.before(limit)) {
					due.add(alias + ": " + ((X509Certificate) cert).getSubjectX500Principal().getName() + " ends "
							+ day.format(end) + (end.before(now) ? " (expired)" : ""));
				}
			}
		}
		return due;
	}
}
