package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the server keystore as the certificate manager lists it: its alias, whether it holds
 * a private key or a trusted certificate, and the subject, issuer, serial number and validity of
 * its certificate.
 */
public class KeyStoreProperties implements Serializable {
	private static final long serialVersionUID = 1L;

	private String keyAlias;
	private String entryType;
	private String subject;
	private String issuer;
	private String serialNumber;
	private Date validFrom;
	private Date validTo;
	private int expiryWarnDays = 30;

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	/** "PrivateKeyEntry" or "trustedCertEntry". */
	public String getEntryType() {
		return entryType;
	}

	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public void setExpiryWarnDays(int expiryWarnDays) {
		this.expiryWarnDays = expiryWarnDays;
	}

	/**
	 * "expired" when the certificate has ended, "expiring" when it ends within the warning days,
	 * else null (also for an entry without a validity).
	 */
	public String expiredOrExpiring() {
		if (validTo == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (validTo.getTime() < now) {
			return "expired";
		}
		if (validTo.getTime() < now + expiryWarnDays * 86400000L) {
			return "expiring";
		}
		return null;
	}
}
