/*
 * Builds the column cells of a displaytag table whose rows are API tokens. Each column getter
 * casts the current row to APIToken and returns text or HTML for one column. init must run first,
 * because it stores the request, the session locale and the user that the link builders and
 * localized labels rely on. getApiTokenDetailsLink calls getApiTokenDetails, which packs the token
 * fields and the HTML history table from getActivity into one URL-encoded properties string. The
 * six column getters catch any Throwable, print the stack trace and return whatever was appended
 * before the failure.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.auth.APIToken;
import com.norsalor.bridgegate.auth.APITokenHistory;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.util.HtmlUtils;

/**
 * APITokenDecorator.java
 *
 * Responsible for building individual and constant fields used by display tag tables
 */
public class APITokenDecorator extends TableDecorator {

	/**
	 * Assigned in init and passed to QueryCrypt.encrypt for every action link, so links built
	 * before init have no request to encrypt against.
	 */
	private HttpServletRequest request = null;

	/**
	 * Starts as the JVM default and is replaced in init by the session locale, which then drives
	 * every LocalizedText lookup here.
	 */
	private Locale currentLocale = Locale.getDefault();

	private User _user = null;


	/**
	 * Gets the apiTokenName attribute.
	 * 
	 * @return Returns the apiTokenName.
	 */
	public String getApiTokenName() {
		// The trailing space is appended whether or not a name exists. For example, name "ci"
		// gives "ci ", while a null row or a null name gives " ".
		StringBuffer retVal = new StringBuffer();

		try {

			// build name
			retVal.append((getCurrentRowObject() != null && ((APIToken) getCurrentRowObject()).getName() != null)
					? ((APIToken) getCurrentRowObject()).getName() : "");

			// add space between next item
			retVal.append(" ");

		} catch (Throwable th) {
			th.printStackTrace();
		}

		return retVal.toString();
	}
	
	/**
	 * Gets the apiTokenCreatedBy attribute.
	 * 
	 * @return Returns the apiTokenCreatedBy.
	 */
	public String getApiTokenCreatedBy() {
		// Same shape as getApiTokenName: the creator value, or empty, followed by one space.
		StringBuffer retVal = new StringBuffer();

		try {

			// build name
			retVal.append((getCurrentRowObject() != null && ((APIToken) getCurrentRowObject()).getCreated_by() != null)
					? ((APIToken) getCurrentRowObject()).getCreated_by() : "");

			// add space between next item
			retVal.append(" ");

		} catch (Throwable th) {
			th.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * Gets the apiTokenStatus attribute.
	 * 
	 * @return Returns the apiTokenStatus.
	 */
	public String getApiTokenStatus() {
		// Same shape as getApiTokenName: the status text, or empty, followed by one space.
		StringBuffer retVal = new StringBuffer();

		try {
			// build name
			retVal.append((getCurrentRowObject() != null && ((APIToken) getCurrentRowObject()).getStatus() != null)
					? ((APIToken) getCurrentRowObject()).getStatus() : "");

			// add space between next item
			retVal.append(" ");

		} catch (Throwable th) {
			th.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * Gets the apiToken attribute.
	 * 
	 * @return Returns the apiToken.
	 */
	public String getApiToken() {
		StringBuffer retVal = new StringBuffer();

		try {

			String token = (getCurrentRowObject() != null && ((APIToken) getCurrentRowObject()).getToken() != null)
					? ((APIToken) getCurrentRowObject()).getToken() : "";
			// Unlike the token line above, this reads the id with no null check on the row. A null
			// row throws here, and the catch returns an empty string.
			String tokenID = String.valueOf(((APIToken) getCurrentRowObject()).getId());
			
			
			retVal.append("<div class=\"flex-container\" >");
											// Every element id is suffixed with the token id, for
											// example TOKEN42, copyTokenInput42, showtoken42 and
											// copytoken42. This keeps the ids distinct per row,
											// and the same id is passed to showPwd and
											// copyToClipboard.
											retVal.append("<div id=\"TOKEN"+tokenID+"\" class=\"flex-child\" style=\"width:90%;color:#359abc;\">");
											
												// The token is placed in a read-only password input,
												// so it renders masked rather than as visible text.
												retVal.append("<input type=\"password\" id=\"copyTokenInput"+tokenID+"\" name=\"copyTokenInput"+tokenID+"\" class=\"copyTokenInput\" value=\""+token+"\" readonly=\"readonly\" />");

											retVal.append("</div>");
											
											retVal.append("<div id=\"showtoken"+tokenID+"\" class=\"flex-child\" onclick=\"showPwd('"+tokenID+"');\" >");
												retVal.append("<span class=\"fa fa-eye\"></span>");
											retVal.append("</div>");
											
											retVal.append("<div id=\"copytoken"+tokenID+"\" class=\"flex-child\" onclick=\"copyToClipboard('"+tokenID+"');\" >");
												retVal.append("<span class=\"ui-icon ui-icon-copy\"></span>");
											retVal.append("</div>");

										retVal.append("</div>");
			
			

		} catch (Throwable th) {
			th.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * Gets the apiTokenDate attribute.
	 * 
	 * @return Returns the apiTokenDate.
	 */
	public String getApiTokenDate() {
		StringBuffer retVal = new StringBuffer();

		try {

			// Uses the raw value's String.valueOf form, not the DateUtil pattern that
			// getActionDateFmtd applies to history entries.
			retVal.append(
					(getCurrentRowObject() != null && ((APIToken) getCurrentRowObject()).getDate() != null)
							? String.valueOf(((APIToken) getCurrentRowObject()).getDate()) : "");

			// add space between next item
			retVal.append(" ");

		} catch (Throwable th) {
			th.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * Gets the apiTokenActions attribute.
	 * 
	 * @return Returns the apiTokenActions.
	 */
	public String getApiTokenActions() {
		StringBuffer retVal = new StringBuffer();

		try {

			APIToken currentToken = (APIToken) getCurrentRowObject();

			String action = "";
			String eparams = "";

			// start span
			retVal.append("<span style='white-space: nowrap;'>");
			// Delete link
			action = LocalizedText.getLocalizedString("DELETE", currentLocale);

			// The plain parameter string is passed through QueryCrypt.encrypt with the current
			// request, and the result becomes the query after '?'. The href therefore carries only
			// the encrypted form.
			eparams = "MODE=DELETETOKEN&tokenID=" + currentToken.getId() + "&tokenName=" + currentToken.getName();

			// If confirmTokenDelete returns false, the click's default navigation is cancelled and
			// the delete request is never sent.
			retVal.append("<a  href=\"/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(request, eparams)
					+ "\" onclick=\"return confirmTokenDelete(event);\">[" + action + "]</a>&nbsp;");

			// End span
			retVal.append("</span>");

			// Start span
			retVal.append("<span style='white-space: nowrap;'>");
			// The status is compared to "Active" ignoring case. An active token gets a Disable
			// link; any other status, including null, gets an Enable link.
			if ("Active".equalsIgnoreCase(currentToken.getStatus())) {
				// Start span
				retVal.append("<span style='white-space: nowrap;'>");

				action = LocalizedText.getLocalizedString("DISABLE", currentLocale);

				eparams = "MODE=DISABLETOKEN&tokenID=" + currentToken.getId() + "&tokenName="
						+ currentToken.getName();

				retVal.append("<a href=\"/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(request, eparams)
						+ "\" >[" + action + "]</a>&nbsp;");

				// end span
				retVal.append("</span>");
				retVal.append("<span style='white-space: nowrap;'>");

			} else {
				// start span
				retVal.append("<span style='white-space: nowrap;'>");
				
				action = LocalizedText.getLocalizedString("ENABLE", currentLocale);

				eparams = "MODE=ENABLETOKEN&tokenID=" + currentToken.getId() + "&tokenName=" + currentToken.getName();

				// Enable link
				retVal.append("<a href=\"/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(request, eparams)
						+ "\" >[" + action + "]</a>&nbsp;");

				// end span
				retVal.append("</span>");

			}

			// view details icon
			// Start span
			retVal.append("<span style='white-space: nowrap;'>");
			
			action = LocalizedText.getLocalizedString("DET", currentLocale);
			
			eparams = "MODE=TOKENHISTORY&tokenID=" + currentToken.getId() + "&tokenName=" + currentToken.getName();

			// The href is a no-op javascript URL, so clicking does not navigate. The onclick hands
			// the encrypted history URL to tokenHistLink, and data-modal names the modal to open.
			retVal.append("<a href=\"javascript://nop/\" class=\"apimgmt md-trigger\" data-modal=\"modal-tokenhistreport-link\"  onclick=\"tokenHistLink('/bridgegate/admin/apimgmt/token?" + QueryCrypt.encrypt(request, eparams)
					+ "')\" >[" + action + "]</a>&nbsp;");
			
			//end span
			retVal.append("</span>");

		} catch (Throwable th) {
			th.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * Gets the data for the details link
	 *
	 * @param currentToken
	 *            token to build the link for
	 * @return String containing the details link
	 */
	public String getApiTokenDetailsLink(APIToken currentToken) {
		// On any exception the buffer is replaced with an empty one, so the caller gets "" instead
		// of a half-built anchor.
		StringBuffer detailsSb = new StringBuffer();
		String tokenProperties = "";
		
		try {
			
			tokenProperties = getApiTokenDetails(currentToken);

			// The anchor id ends in getViewIndex, which keeps it distinct per row. The value
			// parameter is the localized title, then "~", then the already URL-encoded properties
			// string.
			detailsSb.append("<a id=\"tokenProperties"+getViewIndex()+"\" onclick=\"popWindowCntrdWide(\'fragments/popup_itlists.jsp\',\'field=tokenProperties&localeLang="+currentLocale.getLanguage() +"&localeCntry="+currentLocale.getCountry() +"&value="+LocalizedText.getLocalizedString("API_TOKEN_DETAILS", currentLocale) +"~"+ tokenProperties +"\',\'tokenProperties"+getViewIndex()+"\')\" href=\"javascript://nop/\" class=\"tokenProperties\">" );

			detailsSb.append("["+LocalizedText.getLocalizedString("DET", currentLocale) +"]");			
			detailsSb.append("</a>");

			
		} catch (Exception ex) {
			// set return value to empty
			detailsSb = new StringBuffer();

			Log.debug(getClass(), " getApiTokenDetailsLink() error building details link for properties", ex);

		}

		return detailsSb.toString();
	}
	
	/**
	 * Creates the API Token details
	 * 
	 * @return URL encoded token properties
	 */
	public String getApiTokenDetails(APIToken currentToken) {
		// Returns "" if building or encoding fails; the error is logged at debug level.
		String tokenProperties = "";
		
		try {
			
			Properties tokenProps = new Properties();
			// String.valueOf turns a null field into the text "null". Properties, being a
			// Hashtable, would throw on a null value.
			tokenProps.put("NAME", String.valueOf(currentToken.getName()));
			tokenProps.put("ID", String.valueOf(currentToken.getId()));
			tokenProps.put("Token", String.valueOf(currentToken.getToken()));
			tokenProps.put("CREATED_BY", String.valueOf(currentToken.getCreated_by()));
			tokenProps.put("STATUS", String.valueOf(currentToken.getStatus()));
			tokenProps.put("DATE", String.valueOf(currentToken.getDate()));
			// HISTORY carries the entire HTML table from getActivity, so that table is encoded
			// along with the plain fields.
			tokenProps.put("HISTORY", getActivity(currentToken));

			tokenProperties = TextUtil.formatPropertiesToString(tokenProps);

			// Every '%' becomes "%25" before encoding. For example, "50%" becomes "50%25", and
			// URLEncoder then turns that into "50%2525".
			tokenProperties = tokenProperties.replaceAll("%", "%25");
			// Standard form encoding: spaces become '+', and characters such as '=' and '~' are
			// escaped.
			tokenProperties = URLEncoder.encode(tokenProperties, "UTF-8");
	
		}catch(Exception ex) {
			
			// reset out if error
			tokenProperties = "";
			
			// log error
			Log.debug(getClass(), " getApiTokenDetails() error building details properties", ex);

		}
		
		return tokenProperties;

	}
	
	/**
	 * Gets the activities of API Token
	 * 
	 * @return HTML table of the token history
	 */
	public String getActivity(APIToken currentToken) {
		// Has no catch, so a null token throws to the caller; getApiTokenDetails catches and logs
		// it. A null or empty history list gives a one-cell "Nothing found to display" table.
		StringBuilder sb = new StringBuilder();

		List<APITokenHistory> historyItems = currentToken.getTokenHist();

		if (historyItems != null && !historyItems.isEmpty()) {
			// The wrapper id uses view index plus one, so row index 0 gives "parrowdiv1".
			sb.append("<div id=\"parrowdiv" + (getViewIndex() + 1) + "\">");
			sb.append("<table class=\"tokenHistorylist\">");
			
			// create column headings
			sb.append("<tr>");sb.append("<th>IP Address</th>");
			sb.append("<th>Host</th>");
			sb.append("<th>Account</th>");
			sb.append("<th>Workflow Group</th>");
			sb.append("<th>Workflow</th>");
			sb.append("<th>Date</th>");
			sb.append("</tr>");
			

			for (APITokenHistory api : historyItems) {

				// start new row
				sb.append("<tr>");

				// add IP
				sb.append("<td>" + HtmlUtils.htmlEscape(noNull(api.getIp())) + "</td>");
				
				// add host
				sb.append("<td>" + HtmlUtils.htmlEscape(noNull(api.getHost())) + "</td>");
				
				sb.append("<td>" + HtmlUtils.htmlEscape(noNull(api.getAccount())) + "</td>");
				sb.append("<td>" + HtmlUtils.htmlEscape(noNull(api.getWorkflowGrp())) + "</td>");
				sb.append("<td>" + HtmlUtils.htmlEscape(noNull(api.getWorkflow())) + "</td>");
				sb.append("<td>" + HtmlUtils.htmlEscape(noNull(getActionDateFmtd(api))) + "</td>");
				sb.append("</tr>");


			}
			sb.append("</table>");
			sb.append("</div>");
		}
		
		else {
			sb.append("<div id=\"parrowdiv" + (getViewIndex() + 1) + "\">");
			sb.append("<table class=\"tokenHistorylist\">");

				// create column headings
				sb.append("<tr>");
				sb.append("<th>Nothing found to display</th>");
				sb.append("</tr>");
			
			sb.append("</table>");
			sb.append("</div>");
		}
		
		return sb.toString();
	}
	

	/**
	 * Returns formatted date and time information
	 *
	 * @param api
	 * @return formatted date, or "NA"
	 */
	public String getActionDateFmtd(APITokenHistory api) {
		// Returns "NA" when the entry is null or when DateUtil yields null or an empty string. The
		// pattern gives the same layout as Date.toString.
		String retVal = "NA";

		if (null != api) {
			Date ad = api.getDate();
			String adTime = DateUtil.formatDate(ad, "EEE MMM dd HH:mm:ss zzz yyyy");

			if (null != adTime && adTime.length() > 0) {
				retVal = adTime;
			}

		}

		return retVal;
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel model) {
		// The displaytag base init runs first, so the row and index accessors used by the getters
		// are bound to this page and table model.
		super.init(context, decorated, model);

		// get the server request from the page context
		request = (HttpServletRequest) context.getRequest();

		// Without a request, the locale stays at the JVM default and _user stays null.
		if(null != request) {
			// set the session manager
			SessionManager sm = new SessionManager();
			if(null != sm) {
				// get the locale
				currentLocale = sm.getSessionLocale(request);
				// get the user information
				_user = (User) sm.getUser(request);

			}
		}

	}
	
	/**
	 * Maps null, an empty string, and any value whose text is "null" in any case (for example
	 * "NULL") to "NA"; everything else keeps its String.valueOf form.
	 */
	private String noNull(Object inValue) {
		String retVal = "NA";
		
		if(null != inValue &&
				!"null".equalsIgnoreCase(String.valueOf(inValue)) &&
				!String.valueOf(inValue).isEmpty()) {
			retVal = String.valueOf(inValue);
		}
		
		return retVal;
	}

	
}
