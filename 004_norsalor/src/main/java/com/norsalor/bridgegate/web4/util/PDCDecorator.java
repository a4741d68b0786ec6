/*
 * Supplies the cells of a displaytag table whose rows are PDCWrapper objects, with each public
 * getter reading the current row and returning text or HTML for one column. init must run first:
 * it stores the request, the session locale and the menu action map, and the later getters rely on
 * these for encrypted links and localized labels. getAction builds an encrypted edit link labelled
 * VIEW or EDIT depending on the adapter type. getDetails collects a row's connection settings into
 * a Properties object, masks credential-like keys, relabels entries through overrideText and
 * fixAS2PDCKeyText, and URL-encodes the formatted text into a popup link.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.adapter.AdapterArg;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.compress.utils.Lists;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class PDCDecorator extends TableDecorator
{
	/**
	 * Set in init; getAction passes it to QueryCrypt.encrypt, so links built before init have no
	 * request.
	 */
	private HttpServletRequest request;
	/**
	 * Stays the JVM default until init replaces it with the session locale; it drives labels and
	 * the popup's localeLang/localeCntry parameters.
	 */
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;
	
	public PDCDecorator()
	{
		super();
	}	
	
	/**
	 * Returns "" when there is no current row; the cast assumes every row object is a PDCWrapper.
	 */
	public String getAccountName()
	{
		String retVal = "";			
		if(this.getCurrentRowObject() != null)
		{
	    	retVal = ((PDCWrapper)this.getCurrentRowObject()).getAccountName();
		}
		return retVal;
	}
	
	public String getName()
	{
		String retVal = "";			
		if(this.getCurrentRowObject() != null)
		{
	    	retVal = ((PDCWrapper)this.getCurrentRowObject()).getConnName();
		}
		return retVal;
	}	
	
	public String getAction()
	{		
		String retVal = "";
		String eparams;
		if(this.getCurrentRowObject() != null)
		{
			// The connection name goes through encodeString, while account name and direction are
			// appended as returned; the whole query string is then encrypted with the request.
			eparams = "PDC="+encodeString(((PDCWrapper)this.getCurrentRowObject()).getConnName())+"&ACCOUNT_NAME="+((PDCWrapper)this.getCurrentRowObject()).getAccountName()+"&pdcDirection="+((PDCWrapper)this.getCurrentRowObject()).getDirection()+"&actionReq=EDIT";
			// All three web-service adapter names get the VIEW label; the URL is the same in both
			// branches and only the label differs.
			if("BridgeGate Web Service".equals(((PDCWrapper)this.getCurrentRowObject()).getAdapterType())
					|| "BridgeGateWebService".equals(((PDCWrapper)this.getCurrentRowObject()).getAdapterType())
					|| "Web Service".equals(((PDCWrapper)this.getCurrentRowObject()).getAdapterType()))
			{
				retVal = "<a href=\"/bridgegate/admin/repomgmt/pdcadmin/edit?"+
						QueryCrypt.encrypt(this.request, eparams)+"\" >"+
						LocalizedText.getLocalizedString("VIEW", currentLocale)+
			  		"</a>&nbsp;&nbsp;";
			} else {
				retVal = "<a href=\"/bridgegate/admin/repomgmt/pdcadmin/edit?"+
						QueryCrypt.encrypt(this.request, eparams)+"\" >"+
						LocalizedText.getLocalizedString("EDIT", currentLocale)+
			  		"</a>&nbsp;&nbsp;";
			}
		}
		return retVal;
	}
	
	@SuppressWarnings("deprecation")
	public String getDetails()
	{
		StringBuffer detailsSb = new StringBuffer();
		String pdcProperties = "";
		try
		{
			List<String> keyValueArgs = Lists.newArrayList();
			List<String> pdcKeyList = ((PDCWrapper)this.getCurrentRowObject()).getPDCAdapterKeyList();

			Map<String, String> paramsmap = ((PDCWrapper)this.getCurrentRowObject()).getDataConnection().getProps();
			// With a null key list nothing is collected, pdcProperties stays "", and the link is
			// still built with nothing after the "~".
			if(pdcKeyList != null)
			{
				Properties pdcProps = new Properties();
				for(String pdcKey : pdcKeyList)
				{
					try
					{
						// Keys ending in _CB or _RDO are never shown, and for AS2 connections
						// neither are NAME and SENDER_AS2_IDENTIFIER; the second loop applies the
						// same AS2 exclusion.
						if(pdcKey.endsWith("_CB") || pdcKey.endsWith("_RDO")
								|| ("AS2".equalsIgnoreCase(((PDCWrapper)this.getCurrentRowObject()).getDataConnection().getType())
									&& (pdcKey.equalsIgnoreCase("NAME") || pdcKey.equalsIgnoreCase("SENDER_AS2_IDENTIFIER")))){
							continue;
						}

						// A key such as "HEADERS_KV" is looked up as "HEADERS", and that stripped
						// name is kept in keyValueArgs so the second loop renders the raw
						// parameter the same way.
						if(pdcKey.endsWith("_KV"))
					{
							String fixedKey = pdcKey.substring(0, pdcKey.length() - "_KV".length());
							keyValueArgs.add(fixedKey);
							String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)this.getCurrentRowObject()).getDataConnection(), fixedKey);

							if(paramsmap.get(fixedKey) != null)
							{
							String columnStr = "";
							// An entry is put only when the adapter has an argument for the _KV
							// key; for example columns [A, B] with stored value "x" give A, char
							// 31, B, char 30, then x.
							if(((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null)
							{
									List<String> columns = ((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getColumnList();
								if(columns != null && !columns.isEmpty())
								{
									// columns joined by unit separator, terminated by record separator
									columnStr = String.join((char)31 + "", columns) + (char)30;
								}
									pdcProps.put(overrideText(displayKeyText), overrideText(columnStr + paramsmap.get(fixedKey)));
							}
							}else
							{
								// The parameter is absent from the connection, so the label is
								// listed with an empty value.
								pdcProps.put(overrideText(displayKeyText), "");
						}
							continue;
						}

						// Matching is by lowercase substring, so "DB_PASSWORD" or "SMTP_PWD" both
						// qualify; the value becomes ten asterisks and the key passes through
						// overrideText but not fixAS2PDCKeyText.
						if(pdcKey != null && (pdcKey.toLowerCase().contains("password")
								|| pdcKey.toLowerCase().contains("pwd")
								|| pdcKey.toLowerCase().contains("client_id")
								|| pdcKey.toLowerCase().contains("client_secret")
								|| pdcKey.toLowerCase().contains("secret_key_id")
								|| pdcKey.toLowerCase().contains("tenant_id")
								|| pdcKey.toLowerCase().contains("refresh_token")
								|| pdcKey.toLowerCase().contains("credentials_json")
							))
						{
							pdcProps.put(overrideText(pdcKey), "**********");
						}
						else
						{
							// Value precedence: the stored connection value, then the adapter
							// argument's default, then "".
							String defaultvalue = "";
							if(((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null)
							{
								defaultvalue = ((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getDefaultValue();
								// A default equal to AdapterArg.STATIC_STRING_CHAR28 is masked
								// like a secret; a null default throws here and is caught below,
								// dropping the key.
								if(defaultvalue.equals(AdapterArg.STATIC_STRING_CHAR28))
								{
									defaultvalue = "**********";
								}
							}
							String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)this.getCurrentRowObject()).getDataConnection(), pdcKey);

							// Properties is a Hashtable, so a null key or value throws into the
							// catch; entries are keyed by display text, so a later key with the
							// same label overwrites an earlier one.
							pdcProps.put(overrideText(displayKeyText), 
										 overrideText(paramsmap.get(pdcKey) != null ? paramsmap.get(pdcKey) : defaultvalue));
						}
					}catch(Exception ex)
					{
						ex.printStackTrace();
						continue;
					}
				}

				// Second pass: parameters stored on the connection but not in the adapter key
				// list, handled with the same masking, default and relabeling rules as the first
				// pass.
				if(this.getCurrentRowObject() != null)
				{
					for(String pdcKey : paramsmap.keySet())
					{
						try
						{
							if(!pdcKeyList.contains(pdcKey)
									&& !(("AS2".equalsIgnoreCase(((PDCWrapper)this.getCurrentRowObject()).getDataConnection().getType()))
											&& (pdcKey.equalsIgnoreCase("NAME") || pdcKey.equalsIgnoreCase("SENDER_AS2_IDENTIFIER")))){

								// Matches only the stripped names recorded from _KV keys in the
								// first pass; their column list is looked up with the stripped
								// key.
								if(keyValueArgs.contains(pdcKey))
								{
									String fixedKey = pdcKey;
									String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)this.getCurrentRowObject()).getDataConnection(), fixedKey);

									if(paramsmap.get(fixedKey) != null)
									{
										String columnStr = "";
										if(((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null)
										{
											List<String> columns = ((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getColumnList();
											if(columns != null && !columns.isEmpty())
											{
												columnStr = String.join((char)31 + "", columns) + (char)30;
											}
											pdcProps.put(overrideText(displayKeyText), overrideText(columnStr + paramsmap.get(fixedKey)));
										}
									}else
									{
										pdcProps.put(overrideText(displayKeyText), "");
									}
									continue;
								}

								if(pdcKey != null && (pdcKey.toLowerCase().contains("password")
										|| pdcKey.toLowerCase().contains("pwd")
										|| pdcKey.toLowerCase().contains("client_id")
										|| pdcKey.toLowerCase().contains("client_secret")
										|| pdcKey.toLowerCase().contains("secret_key_id")
										|| pdcKey.toLowerCase().contains("tenant_id")
										|| pdcKey.toLowerCase().contains("refresh_token")
										|| pdcKey.toLowerCase().contains("credentials_json")
									))
								{
									pdcProps.put(overrideText(pdcKey), "**********");
								}
								else
								{
									String defaultvalue = "";
									if(((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey) != null)
									{
										defaultvalue = ((PDCWrapper)this.getCurrentRowObject()).getPDCArgumentForKey(pdcKey).getDefaultValue();
										if(defaultvalue.equals(AdapterArg.STATIC_STRING_CHAR28))
										{
											defaultvalue = "**********";
										}
									}
									String displayKeyText = fixAS2PDCKeyText(((PDCWrapper)this.getCurrentRowObject()).getDataConnection(), pdcKey);

									pdcProps.put(overrideText(displayKeyText),
											overrideText(paramsmap.get(pdcKey) != null ? paramsmap.get(pdcKey) : defaultvalue));
								}
							}
						}catch(Exception ex)
						{
							ex.printStackTrace();
							continue;
						}
					}
				}
				// Percent signs are doubled before URL encoding, so "50%" becomes "50%25" and then
				// "50%2525" in the link.
				pdcProperties = TextUtil.formatPropertiesToString(pdcProps, true);
				pdcProperties = pdcProperties.replaceAll("%", "%25");
				pdcProperties = URLEncoder.encode(pdcProperties,"UTF-8");
			}
			// getViewIndex makes each row's anchor id distinct; the value parameter is the
			// localized PDC_DETAILS title, a "~", then the encoded properties.
			detailsSb.append("<a id=\"pdcProperties"+this.getViewIndex()+"\" onclick=\"popWindowCntrdWide('fragments/popup_itlists.jsp',"+ 
								"'field=pdcProperties"+
								"&localeLang="+currentLocale.getLanguage()+
								"&localeCntry="+currentLocale.getCountry()+
								"&value="+LocalizedText.getLocalizedString("PDC_DETAILS", currentLocale)+"~"+pdcProperties+
								"','pdcProperties"+this.getViewIndex()+"')\" href=\"javascript://nop/\" class=\"pdcProperties\">"+
								LocalizedText.getLocalizedString("DET", currentLocale)+"</a>");
			
		}catch(Exception ex)
		{
			// Resetting the buffer drops any half-built link, so a failure yields an empty cell.
			detailsSb = new StringBuffer();
			Log.debug(this.getClass(), " getDetails() error building details link for properties", ex);
		}
		return detailsSb.toString();
	}
	
	
	/**
	 * Only "IN" maps to the source-connection label; any other direction, including null, gets the
	 * destination label, and lookup uses the default-locale overload.
	 */
	public String getPdcDirection()
	{
		String retVal = "";			
		if(this.getCurrentRowObject() != null)
		{
			
			if("IN".equals(((PDCWrapper)this.getCurrentRowObject()).getDirection()))
			{
				retVal =  LocalizedText.getLocalizedString("PDC_DATA_SRC_CONN");
			} else
			{
				retVal =  LocalizedText.getLocalizedString("PDC_DATA_DEST_CONN");
			}
		}
		return retVal;
	}	
	
	public String getAdapterType()
	{
		String retVal = "";			
		if(this.getCurrentRowObject() != null)
		{
			retVal = ((PDCWrapper)this.getCurrentRowObject()).getAdapterType();
		}
		return retVal;
	}
	
	public String addRowClass()
	{
		String retVal = "";			
		
		return retVal;
	}
	
	/**
	 * super.init must run first so getCurrentRowObject and getViewIndex work; the menu map is
	 * wrapped in a synchronized view rather than copied.
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel)
	{
		super.init(context, decorated, tableModel);		
		request = (HttpServletRequest) context.getRequest();
		if(request != null)
		{		
			SessionManager sm = new SessionManager();
			if(sm != null)
			{			
				this.currentLocale = sm.getSessionLocale(request);
			}
			imagesRoot = request.getContextPath();
			this.currentAccountId = (String)request.getAttribute("AID");
			this.currentUserId = (String)request.getAttribute("ID");			
		}
		if(context != null)
		{
			if(context.findAttribute("MNU_ACTN_GROUP") != null)
			{
				actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));
			}		
		}
	}
	
	/**
	 * Returns the input unchanged if encoding fails; for example, a null input makes
	 * URLEncoder.encode throw, so null is returned.
	 */
	public String encodeString(String inVal)
	{
		String retVal = inVal;
		try
		{
			retVal = URLEncoder.encode(inVal, "UTF-8");
		}catch(Throwable e)
		{
			;
		}
		return retVal;
	}

	/**
	 * Matching is exact and case-sensitive, and it is applied to both labels and values; listed
	 * names are localized under their own key, four value codes map to other keys (e.g. "SINGLE"
	 * to LBL_COMMIT_NO_ERRORS), and anything else is returned as is.
	 */
	public String overrideText(String text)
	{
		String retVal = text;
		if("DB_WRITE_THREADS".equals(text) ||
				"TRANSACTION_TYPE".equals(text) ||
				"CLIENT_ID".equals(text) ||
				"CLIENT_SECRET".equals(text) ||
				"TENANT_ID".equals(text) ||
				"CREDENTIALS_JSON".equals(text) ||
				"REFRESH_TOKEN".equals(text) ||
				"CLIENT_SECRET".equals(text) ||
				"HTML_CONTENT".equals(text) ||
				"OUTPUT_AS_ATTACHMENT".equals(text) ||
				"REQUIRES_AUTHENTICATION".equals(text)
		)
		{
			retVal = LocalizedText.getLocalizedString(text, currentLocale);

		} else if("SINGLE".equals(text)){
			retVal = LocalizedText.getLocalizedString("LBL_COMMIT_NO_ERRORS", currentLocale);

		} else if("SINGLE_NO_ERR".equals(text)){
			retVal = LocalizedText.getLocalizedString("LBL_COMMIT_REGARLESS_OF_ERRORS", currentLocale);

		} else if("SSL_SESSION_REUSE".equals(text)){
			retVal = LocalizedText.getLocalizedString("BTN_SSL_SESSION_REUSE", currentLocale);

		} else if("CACHE_CONNECTION".equals(text)) {
			retVal = LocalizedText.getLocalizedString("BTN_CACHE_CONN", currentLocale);

		}
		return retVal;
	}

	/**
	 * Only AS2 connections are changed. For IN, SENDER_AS2_ID is shown as RECEIVER_AS2_ID and
	 * AS2_ID as SENDER_AS2_ID; for OUT, AS2_ID becomes RECEIVER_AS2_ID. Matching runs
	 * case-insensitively on overrideText output, and a null connection is caught, returning the
	 * text unchanged.
	 */
	public String fixAS2PDCKeyText(DataConnection dc, String pdcKeyText){
		String retVal = pdcKeyText;

		try {
			if (("IN".equalsIgnoreCase(dc.getDirection())) && ("AS2".equalsIgnoreCase(dc.getType()))
				&& (("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) ||
						 "AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText)))
			) {
				if ("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
					retVal = "RECEIVER_AS2_ID";
				} else if ("AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
					retVal = "SENDER_AS2_ID";
				}

			} else if(("OUT".equalsIgnoreCase(dc.getDirection())) && ("AS2".equalsIgnoreCase(dc.getType()))
				&& (("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) ||
						 "AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText)))
			){
				if ("SENDER_AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
					retVal = "SENDER_AS2_ID";
				} else if ("AS2_ID".equalsIgnoreCase(overrideText(pdcKeyText))) {
					retVal = "RECEIVER_AS2_ID";
				}
			}

		}catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return retVal;
	}
}
