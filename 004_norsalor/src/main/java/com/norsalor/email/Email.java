/*
 * Holds the settings and content for one outgoing email: server connection details, sender and
 * recipient lists, subject, body, attachments, and username, password and token-related fields.
 * Most members only store and return values. The recipient setters normalize address lists, and
 * the body and subject setters turn null into an empty string. Two methods fetch access tokens
 * through EmailAdapter from fields set earlier, so those fields must be filled before either is
 * called.
 */
package com.norsalor.email;

import com.norsalor.bridgegate.adapter.EmailAdapter;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.Date;
import java.util.HashMap;

public class Email {

	private String mailServer = "";

	private String mailServerPort;

	private String mailFrom = "";

	private String mailTo = "";

	private String mailCC = "";

	private String mailBCC = "";

	private String subject = "";

	private String body = "";

	private String charsetName;

	/**
	 * Raw HashMap. getAttachmentMap returns this same instance, so entries a caller adds change
	 * this message's attachments directly.
	 */
	private HashMap attachmentMap = new HashMap();

	private boolean asAttachment;

	private boolean htmlContent;

	private boolean isAuthRequired;

	private boolean useSsl;

	private boolean useTls;

	private String password = "";

	private String username = "";

	private Date sentDate;

	private String messageIdOverride;

	private String authType;
	private String credentials_json;
	private String refreshToken;

	private String tenantId;

	private String clientId;

	private String clientSecret;

  private String protocol;



	public String getMessageIdOverride() {
		return messageIdOverride;
	}

	public void setMessageIdOverride(String messageIdOverride) {
		this.messageIdOverride = messageIdOverride;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {

		// The field starts as "" and null is mapped to "" here, so getBody never returns null
		// unless the field is never assigned through other code.
		if (body == null) {
			this.body = "";
		} else {
			this.body = body;
		}
	}

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String s) {
		charsetName = s;
	}

	public boolean isHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(boolean htmlContent) {
		this.htmlContent = htmlContent;
	}

	public String getMailBCC() {
		return mailBCC;
	}

	public void setMailBCC(String mailBCC) {
		// The list is normalized by formatEmailString before it is stored, so a null argument ends
		// up as "" and a trailing comma is dropped.
		mailBCC = this.formatEmailString(mailBCC);
		this.mailBCC = mailBCC;
	}

	public String getMailCC() {
		return mailCC;
	}

	public void setMailCC(String mailCC) {
		mailCC = this.formatEmailString(mailCC);
		this.mailCC = mailCC;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {

		this.mailFrom = mailFrom;
	}

	public String getMailServer() {
		return mailServer;
	}

	public void setMailServer(String mailServer) {
		this.mailServer = mailServer;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		mailTo = this.formatEmailString(mailTo);
		this.mailTo = mailTo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		// Same null-to-empty rule as setBody, so the subject can be concatenated without a null
		// check.
		if (subject == null) {
			this.subject = "";
		} else {
			this.subject = subject;
		}
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return Returns the username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username
	 *            The username to set.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isAsAttachment() {
		return asAttachment;
	}

	public void setAsAttachment(boolean asAttachment) {
		this.asAttachment = asAttachment;
	}

	/**
	 * @return Returns the authRequired.
	 */
	public boolean isAuthRequired() {
		return isAuthRequired;
	}

	/**
	 * @param isAuthRequired
	 *            The authRequired to set.
	 */
	public void setAuthRequired(boolean isAuthRequired) {
		this.isAuthRequired = isAuthRequired;
	}

	public HashMap getAttachmentMap() {
		return attachmentMap;
	}

	public void setAttachmentMap(HashMap attachmentMap) {
		this.attachmentMap = attachmentMap;
	}

	/**
	 * @return the sentDate
	 */
	public synchronized Date getSentDate() {
		return sentDate;
	}

	/**
	 * @param sentDate
	 *            the sentDate to set
	 */
	public synchronized void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	/* Util Methods */

	private String formatEmailString(String emailString) {
		// A null argument falls to the else branch and yields an empty string.
		if (emailString != null && emailString != "") {
			// Semicolon separators are rewritten as commas through GeneralUtil.replace, so the
			// stored list uses one delimiter.
			if (emailString.indexOf(";") != -1) {
				emailString = GeneralUtil.replace(emailString, ";", ",");
			}

			int length = emailString.length();
			int position = length - 1;
			if (position > 0) {
				if (emailString.charAt(position) == ',') {
					emailString = emailString.substring(0, position);
				}
			}
		} else {
			emailString = "";
		}

		return emailString;
	}

	/**
	 * The port is kept as a String with no default, so it stays null until set.
	 */
	public void setMailServerPort(String port) {
		this.mailServerPort = port;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public void setUseSsl(boolean useit) {
		this.useSsl = useit;
	}

	public boolean useSsl() {
		return useSsl;
	}

	public void setUseTls(boolean useit) {
		this.useTls = useit;
	}

	public boolean useTls() {
		return useTls;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getCredentials_json() {
		return credentials_json;
	}

	public void setCredentials_json(String credentials_json) {
		this.credentials_json = credentials_json;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getAccessToken() {
    // secrets are masked so they never reach the log
    Log.info(this.getClass(), "refreshToken=" + (refreshToken != null ? "***" : null));
    Log.info(this.getClass(), "credentialJson=" + (credentials_json != null ? "***" : null));
    // The first argument is passed as null. The token comes from the credentials JSON and refresh
    // token, and the adapter is called again on every call because nothing is cached here.
    String acccessToken = EmailAdapter.getAuthTokenGoogle(null, this.getCredentials_json(), this.getRefreshToken());
    return acccessToken;
  }

  public String getAccessTokenOutlook() {
    // The tenant and client ids are logged as they are; only the client secret is masked below.
    Log.info(this.getClass(), "tenantId=" + tenantId);
    Log.info(this.getClass(), "clientId=" + clientId);
    Log.info(this.getClass(), "clientSecret=" + (clientSecret != null ? "***" : null));
    // A new token is requested from the adapter on each call, and its result is returned
    // unchanged.
    String acccessToken = EmailAdapter.getAuthTokenOutlook(tenantId, clientId, clientSecret);
    return acccessToken;
  }
}
