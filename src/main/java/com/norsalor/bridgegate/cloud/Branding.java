/*
 * Holds the cloud drive's branding settings as a serializable bean whose accessors store and
 * return values unchanged. Colours, URLs and the default message are plain texts, none checked or
 * formatted here.
 */
package com.norsalor.bridgegate.cloud;

/**
 * The look of the cloud drive's share pages and mails: site URL, default message, sender address (or the portal user's own), header colours and logo.
 */
public class Branding implements java.io.Serializable {

	/**
	 * Kept fixed so Java serialization can read instances written with the same value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The field is named in capitals, and its accessors getURL and setURL map, under the JavaBeans
	 * naming rules, to a property called URL.
	 */
	private String URL;
	private String defaultMessage;
	/**
	 * Kept even when usePortalUserEmail is true; nothing in this class chooses between the two.
	 */
	private String shareFromEmail;
	/**
	 * Starts false until set.
	 */
	private boolean usePortalUserEmail;
	/**
	 * Four independent colour texts: font and background for the left header, then for the top
	 * header.
	 */
	private String headerLeftFontColor;
	private String headerLeftBGColor;
	private String headerTopFontColor;
	private String headerTopBGColor;
	/**
	 * The logo's address, kept apart from the site URL.
	 */
	private String imageURL;

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	public String getShareFromEmail() {
		return shareFromEmail;
	}

	public void setShareFromEmail(String shareFromEmail) {
		this.shareFromEmail = shareFromEmail;
	}

	public boolean isUsePortalUserEmail() {
		return usePortalUserEmail;
	}

	public void setUsePortalUserEmail(boolean usePortalUserEmail) {
		this.usePortalUserEmail = usePortalUserEmail;
	}

	public String getHeaderLeftFontColor() {
		return headerLeftFontColor;
	}

	public void setHeaderLeftFontColor(String headerLeftFontColor) {
		this.headerLeftFontColor = headerLeftFontColor;
	}

	public String getHeaderLeftBGColor() {
		return headerLeftBGColor;
	}

	public void setHeaderLeftBGColor(String headerLeftBGColor) {
		this.headerLeftBGColor = headerLeftBGColor;
	}

	public String getHeaderTopFontColor() {
		return headerTopFontColor;
	}

	public void setHeaderTopFontColor(String headerTopFontColor) {
		this.headerTopFontColor = headerTopFontColor;
	}

	public String getHeaderTopBGColor() {
		return headerTopBGColor;
	}

	public void setHeaderTopBGColor(String headerTopBGColor) {
		this.headerTopBGColor = headerTopBGColor;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}


}
