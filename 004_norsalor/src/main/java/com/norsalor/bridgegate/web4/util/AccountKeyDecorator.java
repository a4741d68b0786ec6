/*
 * Renders displaytag cells for account key/value entries. Existing rows are TradingPartnerInfo
 * objects, shown with a select checkbox, name, key, value and encrypted Edit and Delete links.
 * Rows of the new-entry table are HashMaps, rendered as text inputs. init must run first: it
 * stores the request, the session locale, the context path used in icon URLs, and the menu-action
 * map that decides whether the Delete link appears. Link parameters are assembled as plain query
 * strings and then encrypted by QueryCrypt against the request.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;

/**
 * AccountKeyDecorator.java
 *
 * Responsible for building individual and constant fields used
 * by display tag tables to render UI
 */
public class AccountKeyDecorator extends TableDecorator {

	private HttpServletRequest request = null;

	private Locale currentLocale = Locale.getDefault();

	/**
	 * Holds the request context path and prefixes each icon src. It is empty until init runs.
	 */
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";

	/**
	 * Permission entries read from MNU_ACTN_GROUP. While it is null, getDelAccountKeyLink returns
	 * an empty string.
	 */
	private Map actionsMap = null;

	public String getCheckbox() {
		StringBuffer retVal = new StringBuffer();

		try {

			// Boolean value to verify if select all is pressed or not
			Boolean selectAllValue = ServletRequestUtils.getBooleanParameter(request, "loadAkSelectAll");

			// Only an explicit false in loadAkSelectAll renders the box unchecked. When the
			// parameter is absent the value is null, so the box is checked, as it is for true. If
			// the call throws, the catch leaves the result empty.
			if (null != selectAllValue && !selectAllValue) {
				retVal.append("<input type=\"checkbox\" id=\"" + buildCheckboxValue() + "\" class=\"akName\" name=\"akName\" value=\""
						+ buildCheckboxValue() + "\" />");

			}
			else {
				retVal.append(
						"<input type=\"checkbox\" id=\"" + buildCheckboxValue() + "\" checked=\"checked\" class=\"akName\" name=\"akName\" value=\""
								+ buildCheckboxValue() + "\" />");

			}

		} catch (ServletRequestBindingException e) {
			e.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * The checkbox id and value are both the row object's toString; a null row gives an empty
	 * string.
	 */
	public String buildCheckboxValue() {
		StringBuffer retVal = new StringBuffer();
		
		String value = (getCurrentRowObject() != null) ? getCurrentRowObject().toString() : "";
		
		retVal.append(value);
		return retVal.toString();
	}
	
	/**
	 * Gets the account name of the current row
	 * 
	 * @return account name
	 */
	public String getAccountName() {
		String retVal = "";

		if (getCurrentRowObject() != null) {
			retVal = ((TradingPartnerInfo) getCurrentRowObject()).getAccountName();

		}

		return retVal;
	}

	public String getAccountKey() {
		String retVal = "";

		if (getCurrentRowObject() != null) {
			retVal = ((TradingPartnerInfo) getCurrentRowObject()).getFieldKey();

		}

		return retVal;
	}

	public String getAccountValue() {
		String retVal = "";

		if (getCurrentRowObject() != null) {
			retVal = ((TradingPartnerInfo) getCurrentRowObject()).getFieldValue();

		}

		return retVal;
	}
	
	public String getAction() {
		String retVal = "";

		if (getCurrentRowObject() != null) {
			// Only the field key goes through encodeString. The account name, value and field id
			// are appended as they are before the string is encrypted.
			String eparams = "ACCOUNTKEY=" + encodeString(((TradingPartnerInfo) getCurrentRowObject()).getFieldKey())
					+ "&ACCOUNT_NAME=" + ((TradingPartnerInfo) getCurrentRowObject()).getAccountName() 
					+ "&ACCOUNTVALUE=" + ((TradingPartnerInfo) getCurrentRowObject()).getFieldValue() 
					+ "&ACCOUNTFIELDID=" + ((TradingPartnerInfo) getCurrentRowObject()).getAccountFieldId()
					+ "&actionReq=EDIT";
			
			// Edit link
			retVal = "<a href=\"/bridgegate/admin/repomgmt/accountkeyadmin/edit?" + QueryCrypt.encrypt(request, eparams) + "\" >" + LocalizedText.getLocalizedString("EDIT", currentLocale)
					+ "</a>&nbsp;&nbsp;";
			

		}

		return retVal;
	}

	/**
	 * Returns the row class; no class is added
	 */
	public String addRowClass() {
		String retVal = "";

		return retVal;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.displaytag.decorator.TableDecorator#init(javax.servlet.jsp.PageContext,
	 * java.lang.Object, org.displaytag.model.TableModel)
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);

		// get the server request from the page context
		request = (HttpServletRequest) context.getRequest();

		// If the request is null, the locale stays at the JVM default and imagesRoot stays empty.
		if (request != null) {
			// set the session manager
			SessionManager sm = new SessionManager();

			if (sm != null) {
				// get the locale
				currentLocale = sm.getSessionLocale(request);
			}
			// reset the images root
			imagesRoot = request.getContextPath();
			// reset the current Account ID and user ID
			currentAccountId = (String) request.getAttribute("AID");
			currentUserId = (String) request.getAttribute("ID");
		}

		// get the action items map form the context
		if (null != context && null != context.findAttribute("MNU_ACTN_GROUP")) {
			// reset the actions map
			this.actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}

	}

	/**
	 * Encodes a String using URLEncoder.
	 *
	 * @param inVal
	 *            string to encode
	 */
	public String encodeString(String inVal) {
		// Returns the input unchanged if encoding throws, including for a null input. For example,
		// "a b&c" becomes "a+b%26c".
		String retVal = inVal;
		// return the encoded string
		try {
			retVal = URLEncoder.encode(inVal, "UTF-8");
		} catch (Throwable e) {
		}

		return retVal;
	}
	
	/**
	 * Creates the URL to delete the account key
	 * 
	 * @return delete link, or empty if not permitted
	 */
	public String getDelAccountKeyLink() {
		String retVal = "";
		
		// build the parameters
		String eparams = "ACCOUNTKEY=" + encodeString(((TradingPartnerInfo) getCurrentRowObject()).getFieldKey())
				+ "&ACCOUNT_NAME=" + ((TradingPartnerInfo) getCurrentRowObject()).getAccountName() 
				+ "&ACCOUNTVALUE=" + ((TradingPartnerInfo) getCurrentRowObject()).getFieldValue() 
				+ "&ACCOUNTFIELDID=" + ((TradingPartnerInfo) getCurrentRowObject()).getAccountFieldId()
				+ "&actionReq=DELETE";

		// Delete link - check if they have access first security item 2_b_5_c
		if (null != this.actionsMap && null != this.actionsMap.get("2_b_5_c")) {
			retVal = "<a href=\"/bridgegate/admin/repomgmt/accountkeyadmin/delete?" + QueryCrypt.encrypt(request, eparams)
					+ "\" "
					+ "onClick=\"return confirmation('accountKeyForm','" + LocalizedText.getLocalizedString("DELETE_ACCOUNTKEY_CONF1", LocaleContextHolder.getLocale()) + "','"
					+ LocalizedText.getLocalizedString("DELETE_ACCOUNTKEY_CONF2", LocaleContextHolder.getLocale()) + "');\">"
					+ "<img src=\"" + imagesRoot + "/images/icons/delete.gif\" border=\"0\"></a>";

		}

		return retVal;

	}
	
	public String getDelNewAccountKeyLink() {
		
		 // Acts only in the browser: removeRow drops the clicked row from table0, and no request
		 // is built.
		 String retVal = "<a href=\"#\" onClick=\"removeRow('table0', this);\"><img src=\"" + imagesRoot + "/images/icons/delete.gif\" border=\"0\"></a>";
		 
		 return retVal;

	}
	
	

	//////NEW ACCOUNT KEY///////////////
	
	public String getNewAccountKey() {
		String retVal = "";
		
		// A null row is treated as an empty map, and the loop then leaves the input value as "".
		HashMap accountKeyMap = (getCurrentRowObject() != null) ? ((HashMap) getCurrentRowObject()) : (new HashMap());
		
		String accountKey = "";
		
		try {
			
			
			// Keeps the last key in the map's iteration order. A non-String key throws
			// ClassCastException, which is logged, and the last assigned key is kept.
			for (Iterator itr = accountKeyMap.keySet().iterator(); itr.hasNext();) {

				Object value = itr.next();
				
				accountKey = (String) value;
			}
			
		} catch(Exception ex) {
			
			Log.debug(getClass(), " getNewAccountKey() " + ex.getMessage());
		}
		
		// accountKey is null only when the map's key is null, which the cast allows; that case
		// gives an empty input value.
		String name = (accountKey != null) ? accountKey : "";
		
		retVal = "<input id=\"NEW_ACCOUNT_KEY\" type=\"text\" MAXLENGTH=\"200\" size=\"50\" name=\"NEW_ACCOUNT_KEY\" " + "value=\"" + name + "\" >";
		
		return retVal;
	}
	
	public String getNewAccountValue() {
		String retVal = "";

		
		// Fills the value from the map's last key in iteration order, the same way
		// getNewAccountKey does, with the same null and empty-map handling.
		HashMap accountValueMap = (getCurrentRowObject() != null) ? ((HashMap) getCurrentRowObject()) : (new HashMap());
		
		
		String accountValue = "";
		
		try {
			
			
			for (Iterator itr = accountValueMap.keySet().iterator(); itr.hasNext();) {

				Object value = itr.next();
				
				accountValue = (String) value;
			}
			
		} catch(Exception ex) {
			
			Log.debug(getClass(), " getNewAccountValue() " + ex.getMessage());
		}
		
		String value = (accountValue != null) ? accountValue : "";
		
		retVal = "<input id=\"NEW_ACCOUNT_VALUE\" type=\"text\" MAXLENGTH=\"200\" size=\"50\" name=\"NEW_ACCOUNT_VALUE\" " + "value=\"" + value + "\" >";


		return retVal;
		
	}

}
